/*
 * Checks a console user's password against the stored hash and returns a status. Besides valid and
 * invalid, the status covers disabled accounts, break-glass windows, expired passwords and
 * required resets.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;

/**
 * 
 * This is the built-in Internal authentication module used to authenticate console users
 * that were created internally.
 *
 */
public class UserAuthenticationInternal implements IConsoleUserAuthentication {
    

    public UserAuthenticationInternal() {
    }

    @Override
    public AuthenticationStatus authenticate(String userName, String password, ISymmetricEngine engine) {
        IConsoleUserService userService = engine.getExtensionService().getExtensionPoint(
        		IConsoleUserService.class);
        // userName must name an existing user, because the result is used without a null check.
        ConsoleUser user = userService.findConsoleUser(userName);
        // A disabled account gets DISABLED whatever password is supplied.
        if (!user.isEnabled()) {
            return AuthenticationStatus.DISABLED;
        }

        long time = new Date().getTime();

        // A break-glass user passes only inside the half-open window from start to end. For
        // example, start 09:00 and end 10:00 allows 09:00 but not 10:00, and a missing bound
        // always blocks.
        if (user.isGlassBreakRequired()) {
            if (user.getBreakGlassStartTime() == null || user.getBreakGlassEndTime() == null ||
                    time < user.getBreakGlassStartTime().getTime() || 
                    time >= user.getBreakGlassEndTime().getTime()) {
                return AuthenticationStatus.GLASS_BREAK_REQUIRED;
            }
        }        

        // A match is either a blank stored hash with a blank password, or the password hashed with
        // the user's own method and salt equalling the stored hash.
        if ((StringUtils.isBlank(user.getHashedPassword()) && StringUtils.isBlank(password))
                || (user.getHashedPassword() != null && user.getHashedPassword().equals(
                        ConsoleUser.hashPassword(password,user.getEncryptionMethod(), user.getSalt())))) {
            // A match resets the failure counter, saving only when it was non-zero. This happens
            // before the expiry and reset checks, so those statuses still clear earlier failures.
            if (user.getFailedLoginAttempts() > 0) {
                user.setFailedLoginAttempts(0);
                userService.save(user);
            }
            if (userService.isUserPasswordExpired(user)) {
                return AuthenticationStatus.EXPIRED;
            }
            
            if (user.isResetRequired()) {
                return AuthenticationStatus.RESET_REQUIRED;
            }

            return AuthenticationStatus.VALID;
        }
        
        // The default of 0 turns lockout off, and failures are then neither counted nor saved.
        // With a limit of 3, the first two failures only increment the counter and the third
        // disables the account.
        int maxFailedLoginAttempts = engine.getParameterService().getInt("console.password.failed.attempts", 0);
        if (maxFailedLoginAttempts > 0) {
            int failedLoginAttempts  = user.getFailedLoginAttempts() + 1;
            user.setFailedLoginAttempts(failedLoginAttempts);
            if (failedLoginAttempts >= maxFailedLoginAttempts) {
                user.setEnabled(false);
            }
            
            userService.save(user);
        }
    
        return AuthenticationStatus.INVALID;
    }
    
}
