package com.norsator.symmetric.console.authentication;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.INodeRegistrationAuthenticator;
import org.norsator.symmetric.ext.ISymmetricEngineAware;

public class NodeRegistrationSecretAuthenticator implements IBuiltInExtensionPoint, INodeRegistrationAuthenticator, ISymmetricEngineAware {
    
    protected ISymmetricEngine engine;

    @Override
    public boolean authenticate(String userId, String password) {
        String secret = engine.getParameterService().getString("registration.secret");
        // A blank or unset secret makes every password fail.
        if (StringUtils.isNotBlank(secret)) {
            if (secret.startsWith("enc:")) {
                secret = engine.getSecurityService().decrypt(secret.substring("enc:".length()));
            } else if (secret.startsWith("obf:")) {
                secret = engine.getSecurityService().unobfuscate(secret.substring("obf:".length()));
            }            
            // The userId is not used; the match is exact and case-sensitive, and a null secret
            // fails.
            if (secret != null && secret.equals(password)) {
                return true;
            }        
        }
        return false;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

}
