/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

import de.schlichtherle.xml.GenericCertificate;

/**
 * Verifies a licence certificate against the key store; no certificate ever verifies.
 */
public class n {

    private final g keyStoreParam;

    public n(g keyStoreParam) {
        this.keyStoreParam = keyStoreParam;
    }

    public void a(GenericCertificate certificate) throws r {
        throw new r("licence certificate not verified");
    }
}
