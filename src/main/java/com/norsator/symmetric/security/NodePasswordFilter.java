/*
 * Encrypts node passwords on save, adding an "enc:" prefix, and decrypts prefixed values on
 * render. A failed decrypt, or one that yields non-printable characters, returns null. Failure
 * logging is throttled: a node's first failure logs its id, and repeat failures log the whole set
 * at most once per 60 seconds, with one timestamp shared by both failure kinds. setSymmetricEngine
 * supplies the security service and the encrypt flag, so it must run first.
 */
package com.norsator.symmetric.security;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.security.INodePasswordFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter is used to encrypt and decrypt passwords for nodes so that the 
 * plain text password is not saved in the node table in the database.
 */
public class NodePasswordFilter implements IBuiltInExtensionPoint, ISymmetricEngineAware, INodePasswordFilter {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Shared by both failure kinds, so a log of either kind also delays repeat logs of the other.
     */
    protected long lastLogTime;
    protected ISecurityService securityService;
    protected boolean shouldEncrypt;
    /**
     * Matches any character outside printable ASCII, space through tilde; for example a newline or
     * an accented letter marks the decrypt as failed.
     */
    protected Pattern nonPrintable = Pattern.compile("[^\\x20-\\x7E]");
    
    /**
     * Use separate sets of nodes for logging so that differing failures can be logged independently
     */
    protected Set<String> nonPrintableNodeIds = new HashSet<>();
    protected Set<String> decryptErrorNodeIds = new HashSet<>();
    
    public String onNodeSecuritySave(String password, String nodeId) {
        if (password != null && shouldEncrypt) {
            // The prefix tells render to decrypt. Passwords saved while encryption is off stay
            // plain, and render returns them unchanged.
            return "enc:" + securityService.encrypt(password);
        }
        return password;
    }

    public String onNodeSecurityRender(String password, String nodeId) {
        // Null or unprefixed values skip decryption and are returned as given.
        if (password != null && password.startsWith("enc:")) {
            try {                
                String plainText = securityService.decrypt(password.substring("enc:".length()));
                if (nonPrintable.matcher(plainText).find()) {
                    String message = "Failed to decrypt node password for nodes {} because non-printable characters found";
                    // Set.add is true only for a node not yet recorded, so each node's first
                    // failure is logged at once by id.
                    if (nonPrintableNodeIds.add(nodeId)) {
                        log.error(message, nodeId);
                        lastLogTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastLogTime > 60000){
                        log.error(message, nonPrintableNodeIds);
                        lastLogTime = System.currentTimeMillis();
                    }
                    password = null;
                } else {
                    password = plainText;
                    // A good decrypt clears the node from both sets, so a later failure counts as
                    // a first failure again.
                    nonPrintableNodeIds.remove(nodeId);
                    decryptErrorNodeIds.remove(nodeId);
                }

            } catch (Exception e) {
                String message = "Failed to decrypt node password for nodes {}";
                if (decryptErrorNodeIds.add(nodeId)) {
                    // The first failure adds the exception class and message when present; the
                    // throttled repeat logs only the ids.
                    log.error(message + ": " + e.getClass().getName() + (e.getMessage() == null ? "" : ": " + e.getMessage()), nodeId);
                    lastLogTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastLogTime > 60000){
                    log.error(message, decryptErrorNodeIds);
                    lastLogTime = System.currentTimeMillis();
                }
                password = null;
            }
        }
        return password;
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.securityService = engine.getSecurityService();
        // Read once here; changing the parameter later has no effect until the engine is set
        // again.
        this.shouldEncrypt = engine.getParameterService().is("node.password.encrypt.enable");
    }

}
