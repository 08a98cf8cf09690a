/*
 * Turns a Base64-encoded license key string into a LicenseKey that holds a LicenseContent.
 * loadLicenseKey hands off to the generic parseLicenseKey. That method creates the requested key
 * class through its no-argument constructor and fills it from extractLicenseContent.
 * extractLicenseContent builds key store and cipher parameters from StringConstants, decodes the
 * text and reads the certificate's content. Blank text and any failure along the way end in null,
 * with the stack trace printed.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.xml.GenericCertificate;

import org.apache.commons.codec.binary.Base64;

public class LicenseKeys {

    /**
     * Parses a license key from its text form; returns null if the text is blank or invalid.
     */
    public static LicenseKey loadLicenseKey(String keyText) {
        // Builds a LicenseKey, the class every other caller parses keys into.
        LicenseKey key = parseLicenseKey(keyText, LicenseKey.class);
        return key;
    }

    /**
     * clazz needs an accessible no-argument constructor. Any reflection or parsing exception is
     * caught and turned into null, so callers only ever receive a key that has content set.
     */
    public static <T extends LicenseKey> T parseLicenseKey(String keyText, Class<T> clazz) {

        T licenseKey = null;
        if (keyText != null && !keyText.trim().equals("")) {
            try {
                licenseKey = clazz.getDeclaredConstructor().newInstance();
                LicenseContent content = extractLicenseContent(keyText);
                if (content != null) {
                    licenseKey.setContent(content);
                } else {
                    // The freshly built instance is thrown away when no content could be
                    // extracted, rather than being returned empty.
                    licenseKey = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                licenseKey = null;
            }
        }
        return licenseKey;
    }
    
    static LicenseContent extractLicenseContent(String keyText) {
        
        LicenseContent content = null;
        if (keyText != null && !keyText.trim().equals("")) {
            // Key store resource, alias and password all come from StringConstants, and the last
            // constructor argument is null. These objects are rebuilt on every call.
            de.schlichtherle.license.g keyStoreParam = new de.schlichtherle.license.d(LicenseKeys.class,
                    StringConstants.KEY_STORE_RESOURCE,
                    StringConstants.KEY_STORE_ALIAS,
                    StringConstants.KEY_STORE_PASSWORD, null);
            de.schlichtherle.license.n notary = new de.schlichtherle.license.n(keyStoreParam);
            de.schlichtherle.license.b cipherParam = new de.schlichtherle.license.c(StringConstants.CIPHER_PASSWORD);
            de.schlichtherle.license.t privacyGuard = new de.schlichtherle.license.t(cipherParam);
            // The key text is Base64, so it decodes to the raw bytes passed to privacyGuard.a.
            byte[] key = Base64.decodeBase64(keyText.getBytes());
            try
            {
                GenericCertificate certificate = privacyGuard.a(key);
                // notary.a runs before getContent, so if it throws, the content is never read and
                // the method returns null.
                notary.a(certificate);
                content = (LicenseContent)certificate.getContent();
            }
            catch (Exception certificateException)
            {
                certificateException.printStackTrace();
            }
        }
        
        return content;
    }
}
