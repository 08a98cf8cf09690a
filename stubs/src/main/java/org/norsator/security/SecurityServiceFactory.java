/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.security;

import org.norsator.properties.TypedProperties;

public final class SecurityServiceFactory {

    public enum SecurityServiceType {
        CLIENT, SERVER
    }

    private SecurityServiceFactory() {
    }

    public static ISecurityService create() {
        return create(SecurityServiceType.SERVER, new TypedProperties(System.getProperties()));
    }

    /**
     * Both types share the keystore files under the working directory's security folder.
     */
    public static ISecurityService create(SecurityServiceType type, TypedProperties properties) {
        return new SecurityService();
    }
}
