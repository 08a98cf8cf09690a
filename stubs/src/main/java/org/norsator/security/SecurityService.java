/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.norsator.util.AppUtils;
import org.norsator.util.FormatUtils;

/**
 * Keeps its keys in two PKCS12 files under the working directory: security/keystore holds the AES
 * secret (alias "sym.secret", made on first use), the server's SSL certificate ("sym") and the
 * SAML certificate ("saml"); security/cacerts holds the trusted certificates and starts from the
 * JDK's list. The store password is the system property javax.net.ssl.keyStorePassword (which may
 * be obfuscated, "obf:..."), else "changeit".
 */
public class SecurityService implements ISecurityService {

    static final String ALIAS_SECRET = "sym.secret";

    static final String ALIAS_SSL = "sym";

    static final String ALIAS_SAML = "saml";

    private static final Pattern PEM_BLOCK = Pattern
            .compile("-----BEGIN ([A-Z ]+)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");

    private static final Object LOCK = new Object();

    private final File keyStoreFile = new File("security", "keystore");

    private final File trustStoreFile = new File("security", "cacerts");

    private final SecureRandom random = new SecureRandom();

    private char[] password() {
        return StringUtils.defaultIfBlank(unobfuscateIfNeeded("javax.net.ssl.keyStorePassword"), "changeit")
                .toCharArray();
    }

    @Override
    public String encrypt(String plainText) {
        try {
            return Base64.getEncoder()
                    .encodeToString(getCipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decrypt(String encryptedText) {
        try {
            return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encryptedText)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES/CBC with the secret of the keystore; the IV is derived from the secret, so a cipher of
     * one mode undoes the other across runs.
     */
    @Override
    public Cipher getCipher(int cipherMode) {
        try {
            KeyStore keyStore = getKeyStore();
            SecretKey key = (SecretKey) keyStore.getKey(ALIAS_SECRET, password());
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(cipherMode, key, new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String obfuscate(String plainText) {
        byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0x5A;
        }
        return HexFormat.of().formatHex(bytes);
    }

    @Override
    public String unobfuscate(String obfuscatedText) {
        byte[] bytes = HexFormat.of().parseHex(obfuscatedText);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0x5A;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String unobfuscateIfNeeded(String systemPropertyName) {
        String value = System.getProperty(systemPropertyName);
        return value != null && value.startsWith("obf:") ? unobfuscate(value.substring(4)) : value;
    }

    @Override
    public String nextSecureHexString(int length) {
        byte[] bytes = new byte[(length + 1) / 2];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes).substring(0, length);
    }

    /**
     * Loads the keystore, creating the file with a new AES secret when it is missing.
     */
    @Override
    public KeyStore getKeyStore() {
        synchronized (LOCK) {
            try {
                KeyStore keyStore = load(keyStoreFile, password());
                if (!keyStore.containsAlias(ALIAS_SECRET)) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    keyStore.setEntry(ALIAS_SECRET, new KeyStore.SecretKeyEntry(generator.generateKey()),
                            new KeyStore.PasswordProtection(password()));
                    save(keyStore, keyStoreFile);
                }
                return keyStore;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public KeyStore getTrustStore() {
        synchronized (LOCK) {
            if (trustStoreFile.exists()) {
                return load(trustStoreFile, password());
            }
            return load(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
        }
    }

    @Override
    public void saveTrustStore(KeyStore trustStore) {
        synchronized (LOCK) {
            save(trustStore, trustStoreFile);
        }
    }

    @Override
    public KeyManagerFactory getKeyManagerFactory() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            KeyStore source = getKeyStore();
            for (String alias : Collections.list(source.aliases())) {
                if (source.isKeyEntry(alias) && source.getCertificate(alias) != null) {
                    keyStore.setKeyEntry(alias, source.getKey(alias, password()), password(),
                            source.getCertificateChain(alias));
                }
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password());
            return factory;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public X509Certificate getCurrentSslCert() {
        return certificate(ALIAS_SSL);
    }

    @Override
    public X509Certificate getCurrentSamlSslCert() {
        return certificate(ALIAS_SAML);
    }

    private X509Certificate certificate(String alias) {
        try {
            return (X509Certificate) getKeyStore().getCertificate(alias);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String exportCurrentSslCert(boolean includePrivateKey) {
        X509Certificate cert = getCurrentSslCert();
        if (cert == null) {
            return null;
        }
        String pem;
        try {
            pem = FormatUtils.convertToPem(cert);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (includePrivateKey) {
            try {
                PrivateKey key = (PrivateKey) getKeyStore().getKey(ALIAS_SSL, password());
                pem = "-----BEGIN PRIVATE KEY-----\n"
                        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.getEncoded())
                        + "\n-----END PRIVATE KEY-----\n" + pem;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return pem;
    }

    @Override
    public KeyStore.Entry createSslCert(byte[] data, String fileType, String alias, String password) {
        try {
            String type = StringUtils.defaultString(fileType).toLowerCase();
            if (List.of("p12", "pfx", "pkcs12", "jks").contains(type)) {
                char[] pass = password == null ? new char[0] : password.toCharArray();
                KeyStore store = KeyStore.getInstance(type.equals("jks") ? "JKS" : "PKCS12");
                store.load(new ByteArrayInputStream(data), pass);
                List<String> aliases = alias != null ? List.of(alias) : Collections.list(store.aliases());
                for (String a : aliases) {
                    if (store.isKeyEntry(a)) {
                        return store.getEntry(a, new KeyStore.PasswordProtection(pass));
                    } else if (store.isCertificateEntry(a)) {
                        return new KeyStore.TrustedCertificateEntry(store.getCertificate(a));
                    }
                }
                return null;
            }
            List<Certificate> certs = new ArrayList<>();
            PrivateKey key = null;
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Matcher matcher = PEM_BLOCK.matcher(new String(data, StandardCharsets.ISO_8859_1));
            while (matcher.find()) {
                byte[] der = Base64.getMimeDecoder().decode(matcher.group(2).trim());
                if (matcher.group(1).equals("CERTIFICATE")) {
                    certs.add(factory.generateCertificate(new ByteArrayInputStream(der)));
                } else if (matcher.group(1).equals("PRIVATE KEY")) {
                    key = privateKey(der);
                }
            }
            if (certs.isEmpty() && data.length > 0 && data[0] == 0x30) {
                certs.add(factory.generateCertificate(new ByteArrayInputStream(data)));
            }
            if (certs.isEmpty()) {
                return null;
            } else if (key != null) {
                return new KeyStore.PrivateKeyEntry(key, certs.toArray(new Certificate[0]));
            }
            return new KeyStore.TrustedCertificateEntry(certs.get(0));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not read the certificate: " + e.getMessage(), e);
        }
    }

    private PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        GeneralSecurityException last = null;
        for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Installs the entry as the server's SSL certificate; alias is the name it had where it came
     * from.
     */
    @Override
    public void installSslCert(KeyStore.PrivateKeyEntry entry, String alias) {
        setKeyStoreEntry(ALIAS_SSL, entry);
    }

    @Override
    public void installDefaultSslCert(String host) {
        setKeyStoreEntry(ALIAS_SSL, selfSigned(host, 3650));
    }

    /**
     * A lifetime of zero or less gives 9125 days.
     */
    @Override
    public void installDefaultSamlSslCert(String host, int lifetimeInDays) {
        setKeyStoreEntry(ALIAS_SAML, selfSigned(host, lifetimeInDays > 0 ? lifetimeInDays : 9125));
    }

    @SuppressWarnings("deprecation")
    private KeyStore.PrivateKeyEntry selfSigned(String host, int days) {
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
            keyGenerator.initialize(2048);
            KeyPair pair = keyGenerator.generateKeyPair();
            X500Principal name = new X500Principal("CN=" + (host != null ? host : AppUtils.getHostName()));
            X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
            generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            generator.setIssuerDN(name);
            generator.setSubjectDN(name);
            generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
            generator.setNotAfter(new Date(System.currentTimeMillis() + days * 86400000L));
            generator.setPublicKey(pair.getPublic());
            generator.setSignatureAlgorithm("SHA256withRSA");
            X509Certificate cert = generator.generate(pair.getPrivate(), random);
            return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { cert });
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setKeyStoreEntry(String alias, KeyStore.Entry entry) {
        synchronized (LOCK) {
            try {
                KeyStore keyStore = getKeyStore();
                keyStore.setEntry(alias, entry, new KeyStore.PasswordProtection(password()));
                save(keyStore, keyStoreFile);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public KeyStore.TrustedCertificateEntry createTrustedCert(byte[] data, String fileType, String alias,
            String password) {
        KeyStore.Entry entry = createSslCert(data, fileType, alias, password);
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            return new KeyStore.TrustedCertificateEntry(((KeyStore.PrivateKeyEntry) entry).getCertificate());
        }
        return (KeyStore.TrustedCertificateEntry) entry;
    }

    /**
     * Stored under the certificate's subject name in lower case.
     */
    @Override
    public void installTrustedCert(KeyStore.TrustedCertificateEntry entry) {
        synchronized (LOCK) {
            try {
                KeyStore trustStore = getTrustStore();
                X509Certificate cert = (X509Certificate) entry.getTrustedCertificate();
                trustStore.setEntry(cert.getSubjectX500Principal().getName().toLowerCase(), entry, null);
                saveTrustStore(trustStore);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String exportTrustedCert(String alias) {
        try {
            Certificate cert = getTrustStore().getCertificate(alias);
            return cert == null ? null : FormatUtils.convertToPem((X509Certificate) cert);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void deleteKeystoreEntry(String alias) {
        synchronized (LOCK) {
            try {
                KeyStore keyStore = getKeyStore();
                keyStore.deleteEntry(alias);
                save(keyStore, keyStoreFile);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public boolean supportsImportCertificate() {
        return true;
    }

    @Override
    public boolean supportsBackupCertificate() {
        return true;
    }

    @Override
    public boolean supportsExportCertificate() {
        return true;
    }

    @Override
    public boolean supportsGenerateSelfSignedCertificate() {
        return true;
    }

    private static KeyStore load(File file, char[] password) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, password);
                }
            } else {
                keyStore.load(null, password);
            }
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    private void save(KeyStore keyStore, File file) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }
}
