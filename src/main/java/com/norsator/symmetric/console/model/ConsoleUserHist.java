package com.norsator.symmetric.console.model;

import java.io.Serializable;

/**
 * One earlier password of a console user, kept so that it can't be used again. Each entry keeps
 * the hash, salt and method it was stored with.
 */
public class ConsoleUserHist implements Serializable {

    private static final long serialVersionUID = 1L;

    private int histId;

    private String userId;

    private String hashedPassword;

    private String salt;

    private String encryptionMethod;

    private String authenticationMethod;

    public ConsoleUserHist() {
    }

    /**
     * Takes the user's current password as the entry with the given id.
     */
    public ConsoleUserHist(ConsoleUser user, int histId) {
        this.histId = histId;
        this.userId = user.getUserId();
        this.hashedPassword = user.getHashedPassword();
        this.salt = user.getSalt();
        this.encryptionMethod = user.getEncryptionMethod();
        this.authenticationMethod = user.getAuthenticationMethod();
    }

    public int getHistId() {
        return histId;
    }

    public void setHistId(int histId) {
        this.histId = histId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(String encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

}
