/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

import java.security.GeneralSecurityException;

/**
 * A licence is refused.
 */
public class r extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public r(String message) {
        super(message);
    }
}
