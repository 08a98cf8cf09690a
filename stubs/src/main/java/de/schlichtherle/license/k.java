/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

import java.util.Date;

/**
 * A licence manager. It never makes, installs or verifies a licence: every such call refuses
 * with r.
 */
public class k {

    /**
     * The start of the distinguished name given to a licence holder.
     */
    protected static final String b = "CN=";

    private p params;

    protected k() {
    }

    public synchronized void a(p params) {
        this.params = params;
    }

    protected synchronized p b() {
        return params;
    }

    /**
     * The licence key installed in the preferences; none is ever installed.
     */
    protected byte[] f() {
        return null;
    }

    /**
     * The current time.
     */
    protected Date a() {
        return new Date();
    }

    /**
     * Verifies the installed licence.
     */
    protected synchronized LicenseContent a(n notary) throws Exception {
        throw new r("no licence installed");
    }

    /**
     * Makes a licence key from the content.
     */
    protected synchronized byte[] a(LicenseContent content, n notary) throws Exception {
        throw new r("licence keys are not made");
    }

    /**
     * Installs a licence key.
     */
    protected synchronized LicenseContent a(byte[] key, n notary) throws Exception {
        throw new r("licence key not accepted");
    }

    /**
     * Checks the content of a licence.
     */
    protected synchronized void b(LicenseContent content) {
        throw new IllegalArgumentException("licence content not accepted");
    }
}
