/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

/**
 * A cipher parameter holding its password.
 */
public class c implements b {

    private final String password;

    public c(String password) {
        this.password = password;
    }
}
