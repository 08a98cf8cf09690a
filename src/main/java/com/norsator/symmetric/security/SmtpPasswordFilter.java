package com.norsator.symmetric.security;

import com.norsator.symmetric.console.impl.ConsoleProperties;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.security.ISmtpPasswordFilter;

/**
 * This filter is used to encrypt and decrypt the SMTP password so that the 
 * plain text password is not saved when the parameter is of encrypted type.
 */
public class SmtpPasswordFilter extends NodePasswordFilter 
    implements IBuiltInExtensionPoint, ISymmetricEngineAware, ISmtpPasswordFilter {

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        super.setSymmetricEngine(engine);
    }

    /**
     * Encrypts only when the default metadata for smtp.password is of encrypted type. That
     * metadata entry must exist, or the look-up returns null and the call throws.
     */
    public String onSmtpPasswordSave(String password) {
        if (password != null) {
            DefaultParameterParser.ParameterMetaData passwordMetaData = ConsoleProperties
                    .getDefaultParameters().get("smtp.password");
            if (passwordMetaData.isEncryptedType()) {
                password = "enc:" + securityService.encrypt(password);
            }
        }
        return password;
    }

    public String onSmtpPasswordRender(String password) {
        if (password != null && password.startsWith("enc:")) {
            try {
                // Unlike node passwords, the decrypted text is not checked for non-printable
                // characters.
                password = securityService.decrypt(password.substring("enc:".length()));
            } catch (Exception e) {

                // Uses the inherited lastLogTime, so decrypt failures log at most once per 60 s
                // and null is returned.
                if (System.currentTimeMillis() - lastLogTime > 60000){
                    log.error("Failed to decrypt node password: {}", e.getMessage());
                    lastLogTime = System.currentTimeMillis();
                }
                password = null;
            }
        }
        return password;
    }

}
