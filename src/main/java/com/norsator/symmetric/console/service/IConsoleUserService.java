/*
 * Declares the console's user and role store: finding, saving, copying, renaming and deleting
 * users and roles, saving a role's privileges, and password-related checks such as complexity,
 * history, expiry and login. getConsoleUserAuthentication returns the authenticator to use for a
 * given user.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;

import java.util.List;
import java.util.Map;

import org.norsator.extension.IExtensionPoint;

public interface IConsoleUserService extends IExtensionPoint {

    public abstract ConsoleUser findConsoleUser(String loginId);

    public abstract List<ConsoleUser> findConsoleUsers();

    public abstract void save(ConsoleUser user);

    public abstract void saveAsCopy(ConsoleUser user);

    /**
     * Takes the old user id alongside the user object; the role rename takes the old role id the
     * same way.
     */
    public abstract void rename(String userId, ConsoleUser user);

    public abstract void delete(ConsoleUser user);

    public abstract void updateUserEncryption(ConsoleUser user);

    /**
     * Receives both the current and the proposed password and reports the outcome as a
     * ValidationResult.
     */
    public abstract ValidationResult validatePasswordComplexity(ConsoleUser user,
            String password, String newPassword);

    public abstract void updateUserHistory(ConsoleUser user);

    public abstract boolean isUserPasswordExpired(ConsoleUser user);

    public abstract void login(ConsoleUser user);

    public abstract ConsoleRole findConsoleRole(String roleId);

    public abstract List<ConsoleRole> findConsoleRoles();

    public abstract List<ConsolePrivilege> findConsolePrivileges(String roleId);

    /**
     * Returns a map keyed by string, built from a category and a given privilege list.
     */
    public abstract Map<String, ConsolePrivilege> findConsolePrivilegesForServer(
            String category, List<ConsolePrivilege> privileges);

    public abstract void save(ConsoleRole role);

    public abstract void saveAsCopy(String roleId, ConsoleRole role);

    public abstract void rename(String roleId, ConsoleRole role);

    public abstract void save(List<ConsolePrivilege> privileges, String roleId);

    public abstract void delete(ConsoleRole role);

    public abstract void delete(String roleId);

    public abstract IConsoleUserAuthentication getConsoleUserAuthentication(ConsoleUser user);

}
