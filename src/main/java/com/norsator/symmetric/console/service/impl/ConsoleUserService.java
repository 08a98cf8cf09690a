/*
 * Stores and reads console users, roles, privileges and password history through the engine's SQL
 * template, using statements looked up by key in a SQL map. setSymmetricEngine must run before any
 * other call, because it sets the engine and the SQL map that every query needs. Lookups catch
 * their exceptions and return null. The first ten failures, counted across all lookups together,
 * log at debug and later ones log at error. Saves try an update and fall back to an insert when no
 * row changed, and multi-statement role and privilege changes run in one SQL transaction that is
 * rolled back on failure. Password rules combine parameter-driven complexity checks, a history of
 * earlier hashes and a count of changed characters.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.impl.ConsoleSecurityRegistry;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ConsoleUserHist;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.db.ProConsoleUpgradeListener;
import com.vaadin.flow.server.VaadinSession;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being a built-in extension point that is aware of its engine, the engine hands itself over
 * through setSymmetricEngine. The row mappers declared inside turn query rows into the model
 * objects that this class returns.
 */
public class ConsoleUserService
implements IConsoleUserService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Assigned only in setSymmetricEngine, and every data method reads through it, so the service
     * is unusable until the engine has been injected.
     */
    private ISymmetricEngine engine;

    protected ISqlTemplate sqlTemplate;

    /**
     * Built for the engine's database platform and table prefix. getSql passes it one or more
     * keys, such as a prefix key and a where key, to get the statement to run.
     */
    private ISqlMap sql;

    /**
     * One counter shared by every lookup method. Each logged failure while it is positive uses
     * debug and takes one off, and once it reaches zero every later failure logs at error. Nothing
     * in the shown code resets it.
     */
    private int logErrorsCountdown = 10;

    /**
     * Returns null when the query yields no user or throws. For a found user, the role's
     * privileges are loaded and then adjusted for this server by findConsolePrivilegesForServer,
     * and they are attached as a map keyed by privilege id.
     */
    @Override
    public ConsoleUser findConsoleUser(String userId) {
        ConsoleUser user = null;
        try {
            user = engine.getSqlTemplate().queryForObject(
                    getSql("findConsoleUserSqlPrefix",
                            "findConsoleUserSqlWhere"),
                    new ConsoleUserRowMapper(), new Object[] { userId });

            if (user != null) {
                List<ConsolePrivilege> privileges = findConsolePrivileges(user.getRole());
                user.setPrivileges(findConsolePrivilegesForServer(user.getRole(), privileges));
            }
        } catch (Exception ex) {
            // The countdown is shared with the other lookups, so ten failures anywhere in this
            // service switch every later failure here to error logging.
            if (logErrorsCountdown > 0) {
                log.debug("Failed to lookup the console user", ex);
                logErrorsCountdown--;
            }
            else {
                log.error("Failed to lookup the console user", ex);
            }
        }
        return user;
    }

    /**
     * Returns the role with the given id, or null when the query fails. The failure is logged
     * through the same shared countdown.
     */
    @Override
    public ConsoleRole findConsoleRole(String roleId) {
        try {
            return engine.getSqlTemplate().queryForObject(
                    getSql("findConsoleRoleSqlPrefix", "findConsoleRoleSqlWhere"),
                    new ConsoleRoleRowMapper(), new Object[] { roleId });
        } catch (Exception ex) {
            if (logErrorsCountdown > 0) {
                log.debug("Failed to lookup the console role", ex);
                logErrorsCountdown--;
            }
            else {
                log.error("Failed to lookup the console role", ex);
            }
        }
        return null;
    }

    /**
     * Runs the prefix statement with no where key and no arguments, so every stored user row is
     * mapped. On failure it returns null rather than an empty list, so callers must check for
     * null.
     */
    @Override
    public List<ConsoleUser> findConsoleUsers() {
        try {
            return engine.getSqlTemplate().query(
                    getSql("findConsoleUserSqlPrefix"),
                    new ConsoleUserRowMapper(), new Object[] { });
        } catch (Exception ex) {
            if (logErrorsCountdown > 0) {
                log.debug("Failed to lookup the console users", ex);
                logErrorsCountdown--;
            }
            else {
                log.error("Failed to lookup the console users", ex);
            }
        }
        return null;
    }

    /**
     * Returns all stored roles using the prefix statement alone. As with users, it returns null,
     * not an empty list, when the query fails.
     */
    @Override
    public List<ConsoleRole> findConsoleRoles() {
        try {
            return engine.getSqlTemplate().query(
                    getSql("findConsoleRoleSqlPrefix"),
                    new ConsoleRoleRowMapper(), new Object[] { });
        } catch (Exception ex) {
            if (logErrorsCountdown > 0) {
                log.debug("Failed to lookup the console roles", ex);
                logErrorsCountdown--;
            }
            else {
                log.error("Failed to lookup the console roles", ex);
            }
        }
        return null;
    }

    /**
     * The three built-in role ids ADMIN, WRITE and READ, matched ignoring case, never touch the
     * database and take their lists from ConsoleSecurityRegistry. Any other id is looked up in the
     * privilege table. A null roleId throws inside the try, so it yields null, the same as a query
     * failure.
     */
    @Override
    public List<ConsolePrivilege> findConsolePrivileges(String roleId) {
        try {
            if (roleId.equalsIgnoreCase("ADMIN")) {
                return ConsoleSecurityRegistry.getAdminPrivileges();
            } else if (roleId.equalsIgnoreCase("WRITE")) {
                return ConsoleSecurityRegistry.getWritePrivileges();
            } else if (roleId.equalsIgnoreCase("READ")) {
                return ConsoleSecurityRegistry.getReadPrivileges();
            } else {
                return engine.getSqlTemplate().query(
                        getSql("findConsolePrivilegeSqlPrefix", "findConsolePrivilegeSqlWhere"),
                        new ConsolePrivilegeRowMapper(), new Object[] { roleId });
            }
        } catch (Exception ex) {
            if (logErrorsCountdown > 0) {
                log.debug("Failed to lookup the console user hist table", ex);
                logErrorsCountdown--;
            }
            else {
                log.error("Failed to lookup the console user hist table", ex);
            }
        }
        return null;
    }

    /**
     * Builds a map from privilege id to privilege. When override is on, write privileges are cut
     * back to read-only according to the role. The flags are changed on the passed privilege
     * objects themselves, so the caller's list reflects the adjustment too.
     */
    @Override
    public Map<String,ConsolePrivilege> findConsolePrivilegesForServer(String roleId, List<ConsolePrivilege> privileges) {
        IParameterService parameterService = engine.getParameterService();

        // Defaults to false, so the override applies on non-registration nodes unless this
        // parameter turns on client-side configuration.
        boolean clientConfig = parameterService.is("console.auth.config.client", false);
        boolean isOnRegServer = parameterService.isRegistrationServer();
        // The loop variable shadows the engine field. Any engine in this process that is a
        // registration server is enough to mark this node as one and skip the override.
        for (ISymmetricEngine engine : AbstractSymmetricEngine.findEngines()) {
            if (engine.getParameterService().isRegistrationServer()) {
                isOnRegServer = true;
            }
        }
        // Example: a non-registration node with console.auth.config.client unset gets override
        // true. A registration server, or a node with that parameter true, keeps every flag
        // exactly as loaded.
        boolean override = !isOnRegServer && !clientConfig;

        Map<String,ConsolePrivilege> privMap = new HashMap<String,ConsolePrivilege>();
        for (ConsolePrivilege priv : privileges) {
            // Only privileges whose write flag is set are touched, and read-only ones pass through
            // unchanged. Write privileges outside the default set become read-only for every role,
            // ADMIN included.
            if (override && priv.isWriteFlag()) {
                if (ConsoleSecurityRegistry.getDefaultPrivileges().contains(priv.getPrivilegeId())) {
                    // ADMIN keeps write. WRITE keeps write except for privileges in the restricted
                    // set, which drop to read. Any other role, READ or custom, drops to read. In
                    // each case read and write end up as opposite flags, for example write false
                    // and read true for a restricted privilege under WRITE.
                    if (roleId.equalsIgnoreCase("ADMIN")) {
                        priv.setWriteFlag(true);
                        priv.setReadFlag(false);
                    } else if (roleId.equalsIgnoreCase("WRITE")) {
                        if (ConsoleSecurityRegistry.getRestrictedPrivileges().contains(priv.getPrivilegeId())) {
                            priv.setWriteFlag(false);
                            priv.setReadFlag(true);
                        } else {
                            priv.setWriteFlag(true);
                            priv.setReadFlag(false);
                        }
                    } else {
                        priv.setWriteFlag(false);
                        priv.setReadFlag(true);
                    }
                } else {
                    priv.setWriteFlag(false);
                    priv.setReadFlag(true);
                }
            }
            // When a privilege id appears twice, put replaces the earlier entry, so the last one
            // in the list wins.
            privMap.put(priv.getPrivilegeId(), priv);
        }
        return privMap;
    }

    /**
     * Returns every history row for the user, or null when the query fails. isPreviousPassword
     * appends to the returned list, and updateUserHistory sorts it and inserts into it.
     */
    public List<ConsoleUserHist> findConsoleUserHist(String userId) {
        try {
            return engine.getSqlTemplate().query(
                    getSql("findConsoleUserHistSqlPrefix",
                            "findConsoleUserHistSqlWhere"),
                    new ConsoleUserHistRowMapper(), new Object[] { userId });
        } catch (Exception ex) {
            if (logErrorsCountdown > 0) {
                log.debug("Failed to lookup the console user hist table", ex);
                logErrorsCountdown--;
            }
            else {
                log.error("Failed to lookup the console user hist table", ex);
            }
        }
        return null;
    }

    @Override
    public void delete(ConsoleUser user) {
        // Removes the user row first and then every password history row of that user id.
        engine.getSqlTemplate().update(getSql("deleteConsoleUserSql"), new Object[] { user.getUserId() });
        deleteHist(user);
    }

    /**
     * Passes the user id and a hist_id cutoff to the cutoff delete statement. updateUserHistory
     * computes the cutoff from its history list, which is sorted newest first.
     */
    protected void deleteHist(ConsoleUser user, int histCutoff) {
        engine.getSqlTemplate().update(getSql("deleteConsoleUserHistCutoffSql"),
                new Object[] { user.getUserId(), histCutoff });
    }

    /**
     * Deletes all history rows for the user id. In the shown code this runs only from
     * delete(ConsoleUser).
     */
    protected void deleteHist(ConsoleUser user) {
        engine.getSqlTemplate().update(getSql("deleteConsoleUserHistSql"), new Object[] { user.getUserId() });
    }

    /**
     * Stamps the update time and calls cleanupClearTextPassword before anything is written. It
     * then tries an update keyed by user id and inserts the user only when that update changed no
     * row. Booleans are written as 1 or 0 in both statements.
     */
    @Override
    public void save(ConsoleUser user) {
        user.setLastUpdateTime(new Date());
        user.cleanupClearTextPassword();
        // Placeholders bind by position, so this order must follow updateConsoleUserSql exactly,
        // with the user id last as the key.
        if (0 >= engine.getSqlTemplate()
                .update(getSql("updateConsoleUserSql"),
                        new Object[] {
                                user.getFirstName(),
                                user.getLastName(),
                                user.getEmail(),
                                user.getHashedPassword(),
                                user.getSalt(),
                                user.getEncryptionMethod(),
                                user.getFailedLoginAttempts(),
                                user.getAuthenticationMethod(),
                                user.getRole(),
                                user.getLastLoginTime(),
                                user.getLastLoginIpAddr(),
                                user.getLastLoginNodeId(),
                                user.getLastUpdateTime(),
                                user.getLastUpdateBy(),
                                user.getLastPasswordTime(),
                                user.getOtpKey(),
                                user.isResetRequired() ? 1 : 0,
                                user.getConfirmCode(),
                                user.getConfirmCreateTime(),
                                user.isGlassBreakRequired() ? 1 : 0,
                                user.getBreakGlassStartTime(),
                                user.getBreakGlassEndTime(),
                                user.getBreakGlassUserId(),
                                user.isEnabled() ? 1 : 0,
                                user.getUserId() })) {
            // Reached when the update touched no row, such as a user id not stored yet. The insert
            // puts the user id eighth and adds the create time. It leaves out the otp key, confirm
            // code and confirm create time that the update writes, so a newly inserted user gets
            // those three only on a later save.
            engine.getSqlTemplate()
                    .update(getSql("insertConsoleUserSql"),
                            new Object[] {
                                    user.getFirstName(),
                                    user.getLastName(),
                                    user.getEmail(),
                                    user.getHashedPassword(),
                                    user.getSalt(),
                                    user.getEncryptionMethod(),
                                    user.getFailedLoginAttempts(),
                                    user.getUserId(),
                                    user.getAuthenticationMethod(),
                                    user.getRole(),
                                    user.getLastLoginTime(),
                                    user.getLastLoginIpAddr(),
                                    user.getLastLoginNodeId(),
                                    user.getLastUpdateTime(),
                                    user.getLastUpdateBy(),
                                    user.getCreateTime(),
                                    user.getLastPasswordTime(),
                                    user.isResetRequired() ? 1 : 0,
                                    user.isGlassBreakRequired() ? 1 : 0,
                                    user.getBreakGlassStartTime(),
                                    user.getBreakGlassEndTime(),
                                    user.getBreakGlassUserId(),
                                    user.isEnabled() ? 1 : 0 });
        }
    }

    /**
     * Finds a free user id by appending _2, _3 and so on to the requested id, overwrites the
     * passed user's id with it and saves. Example: asking for bob when bob and bob_2 exist tries
     * bob, then bob_2, and settles on bob_3. The LIKE query on the id followed by % only narrows
     * the candidates, and exact matches are checked in the list.
     */
    @Override
    public void saveAsCopy(ConsoleUser user) {
        String newId = user.getUserId();
        List<ConsoleUser> users = engine.getSqlTemplate().query(
                getSql("findConsoleUserSqlPrefix",
                        "findConsoleUserSqlWhereLike"),
                new ConsoleUserRowMapper(),
                new Object[] { newId + "%" });
        List<String> ids = users.stream().map(ConsoleUser::getUserId).collect(Collectors.toList());
        String suffix = "";
        int i = 2;
        // The empty suffix is tried first, so an id that is not taken is kept exactly as given.
        while (ids.contains(newId + suffix)) {
            suffix = "_" + i;
            i++;
        }
        user.setUserId(newId + suffix);
        save(user);
    }

    @Override
    public void rename(String oldId, ConsoleUser user) {
        ConsoleUser oldUser = new ConsoleUser();
        oldUser.setUserId(oldId);
        delete(oldUser);
        save(user);
    }

    /**
     * Records the login time, the browser address from the current Vaadin session and this
     * engine's node id on the user. It then writes just those three columns for the user id. It
     * needs a current Vaadin session on the calling thread.
     */
    @Override
    public void login(ConsoleUser user) {
        user.setLastLoginTime(new Date());
        String ip = VaadinSession.getCurrent().getBrowser().getAddress();
        // IPv6 addresses can come wrapped in square brackets, which are stripped here, so [::1] is
        // stored as ::1.
        if (ip.startsWith("[") && ip.endsWith("]")) {
            ip = ip.substring(1, ip.length() - 1);
        }
        user.setLastLoginIpAddr(ip);
        user.setLastLoginNodeId(engine.getNodeId());
        engine.getSqlTemplate().update(getSql("loginConsoleUserSql"),
                new Object[] {
                        user.getLastLoginTime(),
                        user.getLastLoginIpAddr(),
                        user.getLastLoginNodeId(),
                        user.getUserId() });
    }

    /**
     * Every statement in this class goes through here. sql is null until setSymmetricEngine has
     * run.
     */
    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    /**
     * Uses the same update-then-insert pattern as save(ConsoleUser), with the role id as the
     * update key and the create time written only by the insert. Only the description, update
     * stamp and parent role id are stored, since privileges are saved separately.
     */
    @Override
    public void save(ConsoleRole role) {
        role.setLastUpdateTime(new Date());
        if (0 >= engine.getSqlTemplate()
                .update(getSql("updateConsoleRoleSql"),
                        new Object[] {
                                role.getRoleDescription(),
                                role.getLastUpdateTime(),
                                role.getLastUpdateBy(),
                                role.getParentRoleId(),
                                role.getRoleId() })) {
            engine.getSqlTemplate()
                    .update(getSql("insertConsoleRoleSql"),
                            new Object[] {
                                    role.getRoleId(),
                                    role.getRoleDescription(),
                                    role.getCreateTime(),
                                    role.getLastUpdateBy(),
                                    role.getLastUpdateTime(),
                                    role.getParentRoleId() });
        }
    }

    /**
     * Saves the role under a free id found the same way as for a user copy. It then copies the
     * privileges of originalId to that id in one transaction. The role row is saved before the
     * transaction starts, so a failure while copying rolls back only the privilege inserts.
     */
    @Override
    public void saveAsCopy(String originalId, ConsoleRole role) {
        String newId = role.getRoleId();
        List<ConsoleRole> roles = engine.getSqlTemplate().query(
                getSql("findConsoleRoleSqlPrefix",
                        "findConsoleRoleSqlWhereLike"),
                new ConsoleRoleRowMapper(),
                new Object[] { newId + "%" });
        List<String> ids = roles.stream().map(ConsoleRole::getRoleId).collect(Collectors.toList());
        String suffix = "";
        int i = 2;
        while (ids.contains(newId + suffix)) {
            suffix = "_" + i;
            i++;
        }
        role.setRoleId(newId + suffix);
        save(role);

        ISqlTransaction transaction = null;
        try {
            transaction = engine.getSqlTemplate().startSqlTransaction();
            // When originalId is ADMIN, WRITE or READ, the copied rows come from
            // ConsoleSecurityRegistry rather than the privilege table, so the copy becomes an
            // editable custom role.
            for (ConsolePrivilege privilege : findConsolePrivileges(originalId)) {
                transaction.prepareAndExecute(getSql("insertConsolePrivilegeSql"),
                        new Object[] {
                                newId + suffix,
                                privilege.getPrivilegeId(),
                                privilege.isReadFlag()? 1 : 0,
                                privilege.isWriteFlag()? 1 : 0 });
            }
            transaction.commit();
        } catch (Exception ex) {
            // Rollback runs only if the transaction was started. Close runs after either commit or
            // rollback.
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    /**
     * Saves the role under its new id and repoints users and privileges from oldId inside one
     * transaction. It then deletes the role under oldId. That delete also removes privileges under
     * oldId, but it runs after they were repointed.
     */
    @Override
    public void rename(String oldId, ConsoleRole role) {
        save(role);

        ISqlTransaction transaction = null;
        try {
            transaction = engine.getSqlTemplate().startSqlTransaction();
            transaction.prepareAndExecute(getSql("updateConsoleUserRoleIdSql"),
                    new Object[] { role.getRoleId(), oldId });
            transaction.prepareAndExecute(getSql("updateConsolePrivilegeRoleIdSql"),
                    new Object[] { role.getRoleId(), oldId });
            transaction.commit();
        } catch (Exception ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
        // The caller's role object is left holding oldId when this returns, because the id is
        // reused to delete the old row.
        role.setRoleId(oldId);
        delete(role);
    }

    /**
     * Replaces a role's privileges in one transaction by deleting every row for roleId and then
     * inserting each given privilege. The inserts use each privilege's own role id, not roleId, so
     * they must match for the list to replace that role's set. An empty list simply clears the
     * role.
     */
    @Override
    public void save(List<ConsolePrivilege> privilegeList, String roleId) {
        ISqlTransaction transaction = null;
        try {
            transaction = engine.getSqlTemplate().startSqlTransaction();
            transaction.prepareAndExecute(getSql("deleteConsolePrivilegeSql"),
                    new Object[] { roleId });
            if (privilegeList.size() != 0) {
                for (ConsolePrivilege privilege : privilegeList) {
                    transaction.prepareAndExecute(getSql("insertConsolePrivilegeSql"),
                            new Object[] {
                                    privilege.getRoleId(),
                                    privilege.getPrivilegeId(),
                                    privilege.isReadFlag()? 1 : 0,
                                    privilege.isWriteFlag()? 1 : 0 });
                }
            }
            transaction.commit();
        } catch (Error ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } catch (RuntimeException ex) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    @Override
    public void delete(String privilegeRoleId) {
        // Deletes every privilege of the given role id and leaves the role row itself in place.
        engine.getSqlTemplate().update(getSql("deleteConsolePrivilegeSql"), new Object[] { privilegeRoleId });
    }

    @Override
    public void delete(ConsoleRole role) {
        // Deletes the role's privileges first, then the role row, as two separate statements
        // outside any transaction.
        engine.getSqlTemplate().update(getSql("deleteConsolePrivilegeSql"), new Object[] { role.getRoleId() });
        engine.getSqlTemplate().update(getSql("deleteConsoleRoleSql"), new Object[] { role.getRoleId() });
    }

    /**
     * Maps one row of the user query by column name, so findConsoleUserSqlPrefix must select every
     * column read here. Flag columns are read as booleans, matching the 1 or 0 that save writes.
     */
    class ConsoleUserRowMapper implements ISqlRowMapper<ConsoleUser> {
        @Override
        public ConsoleUser mapRow(Row rs) {
            ConsoleUser user = new ConsoleUser();
                user.setUserId(rs.getString("user_id"));
                user.setFirstName(rs.getString("first_name"));
                user.setLastName(rs.getString("last_name"));
                user.setEmail(rs.getString("email"));
                user.setHashedPassword(rs.getString("hashed_password"));
                user.setSalt(rs.getString("salt"));
                user.setEncryptionMethod(rs.getString("encrypt_meth"));
                user.setFailedLoginAttempts(rs.getInt("failed_logins"));
                user.setAuthenticationMethod(rs.getString("auth_meth"));
                user.setRole(rs.getString("user_role"));
                user.setLastLoginTime(rs.getDateTime("last_login_time"));
                user.setLastLoginIpAddr(rs.getString("last_login_ip_addr"));
                user.setLastLoginNodeId(rs.getString("last_login_node_id"));
                user.setLastUpdateBy(rs.getString("last_update_by"));
                user.setLastUpdateTime(rs.getDateTime("last_update_time"));
                user.setCreateTime(rs.getDateTime("create_time"));
                user.setLastPasswordTime(rs.getDateTime("last_password_time"));
                user.setOtpKey(rs.getString("otp_key"));
                user.setResetRequired(rs.getBoolean("is_reset_required"));
                user.setConfirmCode(rs.getString("confirm_code"));
                user.setConfirmCreateTime(rs.getDateTime("confirm_create_time"));
                user.setGlassBreakRequired(rs.getBoolean("is_glass_break_required"));
                user.setBreakGlassStartTime(rs.getDateTime("break_glass_start_time"));
                user.setBreakGlassEndTime(rs.getDateTime("break_glass_end_time"));
                user.setBreakGlassUserId(rs.getString("break_glass_user_id"));
                user.setEnabled(rs.getBoolean("enabled"));
            return user;
        }
    }

    class ConsoleRoleRowMapper implements ISqlRowMapper<ConsoleRole> {
        @Override
        public ConsoleRole mapRow(Row rs) {
            // The role is built with null constructor arguments, and each field is then set from
            // the row.
            ConsoleRole role = new ConsoleRole(null, null);
                role.setRoleId(rs.getString("role_id"));
                role.setRoleDescription(rs.getString("role_description"));
                role.setParentRoleId(rs.getString("parent_role_id"));
                role.setLastUpdateBy(rs.getString("last_update_by"));
                role.setLastUpdateTime(rs.getDateTime("last_update_time"));
                role.setCreateTime(rs.getDateTime("create_time"));
            return role;
        }
    }

    class ConsolePrivilegeRowMapper implements ISqlRowMapper<ConsolePrivilege> {
        @Override
        public ConsolePrivilege mapRow(Row rs) {
            // The privilege id comes from the privilege_name column. is_read and is_write become
            // the flags that findConsolePrivilegesForServer may overwrite later.
            ConsolePrivilege privilege = new ConsolePrivilege(null, null, false, false);
                privilege.setPrivilegeId(rs.getString("privilege_name"));
                privilege.setReadFlag(rs.getBoolean("is_read"));
                privilege.setWriteFlag(rs.getBoolean("is_write"));
                privilege.setRoleId(rs.getString("role_id"));
            return privilege;
        }
    }

    class ConsoleUserHistRowMapper implements ISqlRowMapper<ConsoleUserHist> {
        @Override
        public ConsoleUserHist mapRow(Row rs) {
            // Maps the hist id, user id and stored credential fields. isPreviousPassword needs the
            // hash, salt and encryption method to rehash a candidate in the same way each entry
            // was hashed.
            ConsoleUserHist userHist = new ConsoleUserHist();
                userHist.setHistId(rs.getInt("hist_id"));
                userHist.setUserId(rs.getString("user_id"));
                userHist.setHashedPassword(rs.getString("hashed_password"));
                userHist.setSalt(rs.getString("salt"));
                userHist.setEncryptionMethod(rs.getString("encrypt_meth"));
                userHist.setAuthenticationMethod(rs.getString("auth_meth"));
            return userHist;
        }
    }

    /**
     * Must run before any other method. It keeps the engine and builds the SQL map for its
     * platform and table prefix. It also adds a ProConsoleUpgradeListener extension point and has
     * the security service install a default SAML SSL certificate for the bind host.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        sql = new ConsoleUserServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
        engine.getExtensionService().addExtensionPoint(new ProConsoleUpgradeListener());

        // Both the lookup and its fallback read the host.bind.name system property.
        TypedProperties serverProperties = new TypedProperties(System.getProperties());
        String host = serverProperties.get("host.bind.name",
                System.getProperty("host.bind.name", null));
        // When the parameter is unset, the certificate lifetime defaults to 25 * 365 = 9125 days.
        engine.getSecurityService().installDefaultSamlSslCert(host,
                engine.getParameterService().getInt(
                        "console.auth.saml.sp.cert.lifetime.days", 25 * 365));
    }


    @Override
    public void updateUserEncryption(ConsoleUser user) {
        IParameterService parameterService = engine.getParameterService();
        // Rereads parameters first so that values changed in the database are seen. The salt flag
        // and encryption method come from the database parameters scoped ALL and ALL, falling back
        // to the console defaults.
        parameterService.rereadParameters();
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleProperties.getDefaultParameters();
        DefaultParameterParser.ParameterMetaData saltParam = map.get("console.password.salt");
        DefaultParameterParser.ParameterMetaData encryptParam = map.get("console.password.encrypt.method");

        TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
        Object value = params.get(saltParam.getKey(), saltParam.getDefaultValue());
        // Boolean.valueOf gives true only for the string true, ignoring case, so any other value,
        // or null, turns salting off.
        boolean useSalt = Boolean.valueOf((String) value);
        String encryptionMethod = params.get(encryptParam.getKey(), encryptParam.getDefaultValue());

        user.updateEncryption(useSalt, encryptionMethod);
    }

    /**
     * Runs the complexity checks, then two rules that can each replace the result with INVALID:
     * reuse of a previous password and too few changed characters. The later rule wins, so when
     * both fail the message reports the changed characters.
     */
    @Override
    public ValidationResult validatePasswordComplexity(ConsoleUser user, String password, String newPassword) {
        IParameterService parameterService = engine.getParameterService();
        boolean symbol = parameterService.is("console.password.require.symbol");
        boolean alphanum = parameterService.is("console.password.require.alphanum");
        boolean mixedCase = parameterService.is("console.password.require.mixed.case");
        int minLength = parameterService.getInt("console.password.min.length");
        boolean prohibitCommon =  parameterService.is("console.password.prohibit.common.words");

        ConsoleUserServiceHelper service = new ConsoleUserServiceHelper();
        ValidationResult result = service.validatePasswordComplexity(user, symbol, alphanum,
                mixedCase, prohibitCommon, minLength);
        // isPreviousPassword hashes user.getPassword(), not newPassword, so the user must already
        // carry the candidate password.
        if (parameterService.getInt("console.password.prohibit.previous") != 0
                && isPreviousPassword(user)) {
            result = new ValidationResult(ValidationResult.ValidationStatus.INVALID,
                    "Previous passwords are prohibited");
        }

        int minChangeChars = parameterService.getInt("console.password.min.change.chars");
        // Skipped when no old password is supplied, since there is nothing to compare with.
        if (minChangeChars > 0 && password != null) {
            if (!minCharsHaveChanged(minChangeChars, password, newPassword)) {
                result = new ValidationResult(ValidationResult.ValidationStatus.INVALID,
                        String.format("A minimum of %s characters must be changed from your old password",
                                minChangeChars));
            }
        }
        return result;
    }

    /**
     * Hashes the user's candidate password with each entry's own encryption method and salt and
     * compares it with that entry's stored hash. The entries are the history rows plus, appended
     * at the end with hist id 0, the credentials currently stored for the user.
     */
    protected boolean isPreviousPassword(ConsoleUser user) {
        ConsoleUser lastUser = findConsoleUser(user.getUserId());

        // Force a refresh of our parameter service before reading anything from it
        IParameterService parameterService = engine.getParameterService();
        parameterService.rereadParameters();
        TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleProperties.getDefaultParameters();
        DefaultParameterParser.ParameterMetaData histParam = map.get("console.password.prohibit.previous");
        Object value = params.get(histParam.getKey(), histParam.getDefaultValue());
        // A limit of -1 means no limit, 0 turns the check off, and a positive n checks at most the
        // first n list entries. Example: with a limit of 3 and two history rows, both rows and the
        // stored current password are checked.
        int prohibitPrevious = Integer.parseInt((String) value);

        boolean result = false;
        if (prohibitPrevious != 0 && lastUser != null) {
            List<ConsoleUserHist> history = findConsoleUserHist(user.getUserId());
            ConsoleUserHist lastUserHist = new ConsoleUserHist(lastUser, 0);
            history.add(lastUserHist);

            // The loop keeps going after a match, and result only ever changes from false to true.
            for (int histIndex = 0; histIndex < history.size() &&
                    (histIndex < prohibitPrevious || prohibitPrevious == -1); histIndex++) {
                ConsoleUserHist userHist = history.get(histIndex);
                String newHashedPassword = ConsoleUser.hashPassword(user.getPassword(),
                        userHist.getEncryptionMethod(), userHist.getSalt());
                if (userHist.getHashedPassword().equals(newHashedPassword)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Marks each position of newPassword covered by a two-character sequence that also appears
     * anywhere in the old password, and counts the unmarked positions as changed. Example: old
     * abcd and new abxd share ab, which covers positions 0 and 1, so 4 - 2 = 2 characters changed.
     * A new password of one character has no pairs, so its whole length counts as changed.
     */
    protected boolean minCharsHaveChanged(int minChangeChars, String password, String newPassword) {
        Set<Integer> matches = new HashSet<Integer>();
        for (int i = 0; i < password.length() - 1; i++) {
            String searchString = password.substring(i, i + 2);
            for (int j = 0; j < newPassword.length() - 1; j++) {
                if (searchString.equals(newPassword.substring(j, j + 2))) {
                    matches.add(j);
                    matches.add(j + 1);
                }
            }
        }
        // The set holds positions, so a character covered by several matching pairs is subtracted
        // only once.
        return (newPassword.length() - matches.size()) >= minChangeChars;
    }

    /**
     * Copies the credentials currently stored for the user into a new history row, then trims
     * older rows when a positive limit is set. It must run before new credentials are saved, since
     * it records whatever the stored row holds. A limit of 0 or a user not yet stored writes
     * nothing.
     */
    @Override
    public void updateUserHistory(ConsoleUser user) {
        ConsoleUser lastUser = findConsoleUser(user.getUserId());
        // Force a refresh of our parameter service before reading anything from it
        IParameterService parameterService = engine.getParameterService();
        parameterService.rereadParameters();
        TypedProperties params = parameterService.getDatabaseParameters("ALL", "ALL");
        Map<String, DefaultParameterParser.ParameterMetaData> map = ConsoleProperties.getDefaultParameters();
        DefaultParameterParser.ParameterMetaData histParam = map.get("console.password.prohibit.previous");
        Object value = params.get(histParam.getKey(), histParam.getDefaultValue());
        int prohibitPrevious = Integer.parseInt((String) value);

        if (prohibitPrevious != 0 && lastUser != null) {
            List<ConsoleUserHist> history = findConsoleUserHist(user.getUserId());
            Collections.sort(history, new Comparator<ConsoleUserHist>() {
                public int compare(ConsoleUserHist user1, ConsoleUserHist user2) {
                    // Subtracting the first id from the second sorts by hist id descending, so
                    // index 0 holds the highest id.
                    return user2.getHistId() - user1.getHistId();
                }
            });
            // Example: stored ids 2, 1 and 0 give a next id of 3, and an empty history starts at
            // 0.
            int nextHistId = 0;
            if (history.size() > 0) {
                nextHistId = history.get(0).getHistId() + 1;
            }
            ConsoleUserHist lastUserHist = new ConsoleUserHist(lastUser, nextHistId);
            history.add(0, lastUserHist);
            engine.getSqlTemplate().update(getSql("insertConsoleUserHistSql"),
                    new Object[] { lastUserHist.getHistId(), lastUserHist.getHashedPassword(),
                            lastUserHist.getSalt(), lastUserHist.getEncryptionMethod(),
                            lastUserHist.getUserId(), lastUserHist.getAuthenticationMethod() });

            // Example: with a limit of 3 and ids 3, 2, 1 and 0 in the list, the cutoff is the id
            // at index 2, which is 1, and that id is passed to the cutoff delete. With -1 nothing
            // is trimmed.
            if (prohibitPrevious != -1 && history.size() >= prohibitPrevious) {
                int histCutoff = history.get(prohibitPrevious - 1).getHistId();
                deleteHist(user, histCutoff);
            }
        }
    }

    /**
     * A password counts as expired once now is after the last password time plus expireDays
     * calendar days. Example: with 90 days, a password set at day 0 expires once more than 90 days
     * have passed. A setting of zero or less, or a user with no recorded password time, never
     * expires.
     */
    @Override
    public boolean isUserPasswordExpired(ConsoleUser user) {
        int expireDays = engine.getParameterService().getInt("console.password.expire.days");
        boolean result = false;
        if (expireDays > 0) {
            Calendar userCal = Calendar.getInstance();
            if (user.getLastPasswordTime() != null) {
                userCal.setTime(user.getLastPasswordTime());
                userCal.add(Calendar.DAY_OF_MONTH, expireDays);
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTime(new Date());
                if (nowCal.after(userCal)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns a new authenticator on each call, chosen by the user's authentication method with an
     * exact, case-sensitive match. Any other value, including null, returns null, so callers must
     * check for it.
     */
    @Override
    public IConsoleUserAuthentication getConsoleUserAuthentication(ConsoleUser user) {
        IConsoleUserAuthentication authenticationMethod = null;
        if ("INTERNAL".equals(user.getAuthenticationMethod())) {
            authenticationMethod = new UserAuthenticationInternal();
        } else if ("LDAP".equals(user.getAuthenticationMethod())) {
            authenticationMethod = new UserAuthenticationLDAP();
        } else if ("SAML".equals(user.getAuthenticationMethod())) {
            authenticationMethod = new UserAuthenticationSAML();
        } else if ("OAUTH2".equals(user.getAuthenticationMethod())) {
            authenticationMethod = new UserAuthenticationOAUTH2();
        }
        return authenticationMethod;
    }
}
