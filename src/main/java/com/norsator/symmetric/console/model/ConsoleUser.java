/*
 * Holds a console user account: its profile and last-login details, a privilege map, break-glass
 * and reset flags, and the password state used for internal login. The clear-text password, the
 * salt and the encryption method feed the static hashPassword. setPassword and updateEncryption
 * call it to keep hashedPassword current, so the salt and method must be set before the password.
 * Privilege checks read the map by privilege id. Identity for equals and hashCode rests on userId
 * alone.
 */
package com.norsator.symmetric.console.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.norsator.symmetric.model.IModelObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleUser implements IModelObject {

    static final Logger log = LoggerFactory.getLogger(ConsoleUser.class);

    private static final long serialVersionUID = 1L;

    public static final String AUTH_METHOD_INTERNAL = "INTERNAL";
    public static final String AUTH_METHOD_LDAP = "LDAP";
    public static final String AUTH_METHOD_SAML = "SAML";
    public static final String AUTH_METHOD_OAUTH2 = "OAUTH2";

    private String firstName;

    private String lastName;

    private String email;

    private String userId;

    /**
     * Clear-text password. It starts empty rather than null, and cleanupClearTextPassword resets
     * it to empty while hashedPassword is kept.
     */
    private String password = "";

    /**
     * Hex-encoded salt, which hashPassword decodes before digesting; when it is null or empty the
     * hash is unsalted.
     */
    private String salt;

    /**
     * Defaults to internal login; setAuthenticationMethod ignores null, so the setter cannot clear
     * this value.
     */
    private String authenticationMethod = AUTH_METHOD_INTERNAL;

    private String role;

    private Date createTime;

    private Date lastLoginTime;

    private Date confirmCreateTime;
    
    private String lastLoginIpAddr;

    private String lastLoginNodeId;

    private Date lastUpdateTime;
    
    private Date lastPasswordTime;

    private String lastUpdateBy;

    /**
     * Algorithm name handed to MessageDigest. New users default to SHA-512, but hashPassword
     * itself falls back to SHA-1 when given null or empty.
     */
    private String encryptionMethod = "SHA-512";

    private int failedLoginAttempts;
    
    private boolean resetRequired;
    
    private boolean glassBreakRequired;
    
    private Date breakGlassStartTime; 
    
    private Date breakGlassEndTime; 
    
    private String breakGlassUserId; 

    /**
     * Keyed by privilege id and may be null, which both privilege checks treat as having no
     * privileges.
     */
    private Map<String, ConsolePrivilege> privileges;

    private boolean enabled = true;
    
    /**
     * Hex digest of the salt plus the password. It is stored directly when set from outside, or
     * recomputed by setPassword and updateEncryption.
     */
    private String hashedPassword;
    
    private String otpKey; // one time password key
    
    private String confirmCode;
 
    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }
    
    public String getHashedPassword() {
       return hashedPassword;
    }
    
    public void setOtpKey(String otpKey) {
		this.otpKey = otpKey;
	}

	public String getOtpKey() {
		return otpKey;
	}

	public void setConfirmCode(String confirmCode) {
		this.confirmCode = confirmCode;
	}

	public String getConfirmCode() {
		return confirmCode;
	}

	public void setPrivileges(Map<String, ConsolePrivilege> privileges) {
        this.privileges = privileges;
    }

    public Map<String, ConsolePrivilege> getPrivileges() {
        return privileges;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    
    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    
    public String getLastName() {
        return lastName;
    }

    /**
     * Drops the clear-text copy but leaves hashedPassword alone; a later updateEncryption would
     * then hash the empty string, so rehash before calling this if the method or salt must change.
     */
    public void cleanupClearTextPassword() {
        password = "";
    }

    /**
     * Hashes at once with the current encryptionMethod and salt. A later setSalt or
     * setEncryptionMethod therefore leaves hashedPassword computed from the old values.
     */
    public void setPassword(String password) {
        this.password = password;
        hashedPassword = hashPassword(password, encryptionMethod, salt);
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Date getConfirmCreateTime() {
		return confirmCreateTime;
	}

	public void setConfirmCreateTime(Date confirmCreateTime) {
		this.confirmCreateTime = confirmCreateTime;
	}

	public Date getLastPasswordTime() {
		return lastPasswordTime;
	}

	public void setLastPasswordTime(Date lastPasswordTime) {
		this.lastPasswordTime = lastPasswordTime;
	}

	/**
	 * Digests the hex-decoded salt bytes and then the password bytes, and returns the digest as
	 * lowercase hex; SHA-512 gives 128 hex characters. A null password, an unknown algorithm name
	 * or a salt that is not valid hex is logged and rethrown as an IllegalStateException.
	 */
	public static String hashPassword(String password, String encryptionMethod, String salt) {
        try {
            if (encryptionMethod == null || encryptionMethod.equals("")) {
                encryptionMethod = "SHA-1";
            }

            MessageDigest md = MessageDigest.getInstance(encryptionMethod);
            byte[] shaHash = new byte[40];
            // The salt enters the digest ahead of the password, so one password under two
            // different salts gives two different hashes.
            if (salt != null && !salt.equals("")) {
                md.update(Hex.decodeHex(salt));
            }
            // Uses ISO-8859-1 when every character fits and UTF-8 otherwise, so an ASCII-only
            // password yields the same bytes either way.
            shaHash = md.digest(password.getBytes(StandardCharsets.ISO_8859_1.newEncoder().canEncode(password)
                    ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
            return new String(Hex.encodeHex(shaHash));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    public String getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(String encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    /**
     * Replaces the salt with 8 random bytes, kept as 16 hex characters; it does not rehash, which
     * is why updateEncryption hashes after calling it.
     */
    public void generateSalt() {
        SecureRandom sr = new SecureRandom();
        byte[] saltBytes = new byte[8];
        sr.nextBytes(saltBytes);
        salt = new String(Hex.encodeHex(saltBytes));
    }

    /**
     * Re-salts or drops the salt, switches to the given algorithm, then rehashes the in-memory
     * clear-text password. Each call with useSalt true draws a new salt, so the same password gets
     * a new hash. The argument is dereferenced whenever a method is already set, so it must not be
     * null then.
     */
    public void updateEncryption(boolean useSalt, String encryptionMethod) {

        if (useSalt) {
            generateSalt();
        } else {
            salt = null;
        }

        if (this.encryptionMethod == null || !encryptionMethod.equals(this.encryptionMethod)) {
            this.encryptionMethod = encryptionMethod;
        }

        hashedPassword = hashPassword(password, this.encryptionMethod, salt);

    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        if(authenticationMethod != null) {
            this.authenticationMethod = authenticationMethod;
        }
    }

    public int getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    public void setFailedLoginAttempts(int failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }
    
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
    
    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String getLastLoginIpAddr() {
        return lastLoginIpAddr;
    }

    public void setLastLoginIpAddr(String lastLoginIpAddr) {
        this.lastLoginIpAddr = lastLoginIpAddr;
    }
    
    public String getLastLoginNodeId() {
        return lastLoginNodeId;
    }

    public void setLastLoginNodeId(String lastLoginNodeId) {
        this.lastLoginNodeId = lastLoginNodeId;
    }

    /**
     * Write access implies read, so a privilege with only the write flag set still passes. A null
     * map or an unknown id gives false.
     */
    public boolean hasPrivilegeRead(String privilegeId) {
        ConsolePrivilege priv = null;
        if(privileges != null) {
            priv = privileges.get(privilegeId);
        }

        return (priv != null && (priv.isReadFlag() || priv.isWriteFlag()));
    }

    /**
     * Only the write flag counts, so a read-only privilege gives false here.
     */
    public boolean hasPrivilegeWrite(String privilegeId) {
        ConsolePrivilege priv = null;
        if(privileges != null) {
            priv = privileges.get(privilegeId);
        }

        return (priv != null && priv.isWriteFlag());
    }

	public boolean isResetRequired() {
		return resetRequired;
	}

	public void setResetRequired(boolean resetRequired) {
		this.resetRequired = resetRequired;
	}

	public boolean isGlassBreakRequired() {
		return glassBreakRequired;
	}

	public void setGlassBreakRequired(boolean glassBreakRequired) {
		this.glassBreakRequired = glassBreakRequired;
	}

	public Date getBreakGlassStartTime() {
		return breakGlassStartTime;
	}

	public void setBreakGlassStartTime(Date breakGlassStartTime) {
		this.breakGlassStartTime = breakGlassStartTime;
	}

	public Date getBreakGlassEndTime() {
		return breakGlassEndTime;
	}

	public void setBreakGlassEndTime(Date breakGlassEndTime) {
		this.breakGlassEndTime = breakGlassEndTime;
	}

	public String getBreakGlassUserId() {
		return breakGlassUserId;
	}

	public void setBreakGlassUserId(String breakGlassUserId) {
		this.breakGlassUserId = breakGlassUserId;
	}

	public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Uses userId alone, to match equals; with a null userId the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    /**
     * Two users are equal when their runtime classes match and their userIds are equal, two null
     * ids counting as equal; every other field is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConsoleUser other = (ConsoleUser) obj;
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        return true;
    }

}
