/* Stand-in for the obfuscated licence classes of an outside library, not the real ones: every verification refuses. */
package de.schlichtherle.license;

import de.schlichtherle.xml.GenericCertificate;

/**
 * Turns licence key bytes into a certificate; no key is ever accepted.
 */
public class t {

    private final b cipherParam;

    public t(b cipherParam) {
        this.cipherParam = cipherParam;
    }

    public GenericCertificate a(byte[] key) throws r {
        throw new r("no valid licence key");
    }
}
