/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.security;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;

public interface ISecurityService {

    String encrypt(String plainText);

    String decrypt(String encryptedText);

    String obfuscate(String plainText);

    String unobfuscate(String obfuscatedText);

    /**
     * The value of the system property, unobfuscated when it starts with "obf:".
     */
    String unobfuscateIfNeeded(String systemPropertyName);

    String nextSecureHexString(int length);

    Cipher getCipher(int cipherMode);

    KeyStore getKeyStore();

    KeyStore getTrustStore();

    void saveTrustStore(KeyStore trustStore);

    KeyManagerFactory getKeyManagerFactory();

    X509Certificate getCurrentSslCert();

    String exportCurrentSslCert(boolean includePrivateKey);

    /**
     * Reads a certificate, with its private key when the data hold one, from PEM text or from a
     * keystore file (p12, pfx, pkcs12, jks); alias picks the entry of a keystore file.
     */
    KeyStore.Entry createSslCert(byte[] data, String fileType, String alias, String password);

    void installSslCert(KeyStore.PrivateKeyEntry entry, String alias);

    void installDefaultSslCert(String host);

    KeyStore.TrustedCertificateEntry createTrustedCert(byte[] data, String fileType, String alias, String password);

    void installTrustedCert(KeyStore.TrustedCertificateEntry entry);

    String exportTrustedCert(String alias);

    void deleteKeystoreEntry(String alias);

    X509Certificate getCurrentSamlSslCert();

    void installDefaultSamlSslCert(String host, int lifetimeInDays);

    boolean supportsImportCertificate();

    boolean supportsBackupCertificate();

    boolean supportsExportCertificate();

    boolean supportsGenerateSelfSignedCertificate();
}
