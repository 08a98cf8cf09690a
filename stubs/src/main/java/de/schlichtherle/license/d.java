/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

/**
 * A key store parameter: the class that loads the store resource, the resource name, the alias
 * and the passwords.
 */
public class d implements g {

    private final Class<?> loader;

    private final String resource;

    private final String alias;

    private final String storePassword;

    private final String keyPassword;

    public d(Class<?> loader, String resource, String alias, String storePassword, String keyPassword) {
        this.loader = loader;
        this.resource = resource;
        this.alias = alias;
        this.storePassword = storePassword;
        this.keyPassword = keyPassword;
    }
}
