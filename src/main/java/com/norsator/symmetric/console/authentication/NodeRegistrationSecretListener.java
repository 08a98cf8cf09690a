/*
 * Supplies the registration secret as the regPassword request property when a node registers. It
 * reads registration.secret and turns an enc: or obf: prefixed value into plain text the same way
 * the authenticator does, so both sides compare the same text. All other registration callbacks
 * are empty. The engine must be set through setSymmetricEngine before getRequestProperties is
 * called.
 */
package com.norsator.symmetric.console.authentication;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;

public class NodeRegistrationSecretListener implements IBuiltInExtensionPoint, INodeRegistrationListener, ISymmetricEngineAware {

    protected ISymmetricEngine engine;

    @Override
    public void registrationUrlUpdated(String url) {
    }

    @Override
    public void registrationNextAttemptUpdated(int seconds) {
    }

    @Override
    public Map<String, String> getRequestProperties() {
        String secret = engine.getParameterService().getString("registration.secret");
        // When no secret is configured, null is returned and no properties are added to the
        // request.
        if (StringUtils.isNotBlank(secret)) {
            if (secret.startsWith("enc:")) {
                secret = engine.getSecurityService().decrypt(secret.substring("enc:".length()));
            } else if (secret.startsWith("obf:")) {
                secret = engine.getSecurityService().unobfuscate(secret.substring("obf:".length()));
            }
            // A new map is built on every call, so callers get a map with exactly one entry,
            // regPassword.
            Map<String, String> map = new HashMap<>();
            map.put("regPassword", secret);
            return map;
        } else {
            return null;
        }
    }

    @Override
    public void registrationStarting(Thread thread) {
    }

    @Override
    public void registrationFailed(String message) {
    }

    @Override
    public void registrationSyncTriggers() {
    }

    @Override
    public void registrationSuccessful() {
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }
    
}
