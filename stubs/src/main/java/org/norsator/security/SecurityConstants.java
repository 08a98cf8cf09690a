/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.security;

public final class SecurityConstants {

    /** System property that names the security service class. */
    public static final String CLASS_NAME_SECURITY_SERVICE = "security.service.class.name";

    private SecurityConstants() {
    }
}
