/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.security;

import java.security.KeyStore;

public interface ISecurityService {

    String encrypt(String plainText);

    String decrypt(String encryptedText);

    KeyStore getKeyStore();

    String unobfuscateIfNeeded(String systemPropertyName);
}
