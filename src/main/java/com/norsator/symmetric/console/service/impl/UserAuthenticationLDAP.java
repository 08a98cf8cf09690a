/*
 * Checks console users against an LDAP directory with a simple bind, then maps their group
 * membership to a console role. authenticate reads the host, the base DN list, the search
 * attribute and the principal template from the engine parameters. It passes them to
 * doAuthenticate, which builds a bind DN for each base DN with getSecurityPrincipal and binds
 * through getDirContext. getRole reuses the same parameters and can bind as an admin DN once the
 * user's own bind has succeeded, then reads group or memberOf attributes. Both loops keep the last
 * failure and rethrow it only when the final pass failed.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * UserAuthenticationLDAP authenticates console users by binding to an LDAP server with the
 * user's credentials, trying each configured base DN in turn.
*/
public class UserAuthenticationLDAP implements IConsoleUserAuthentication {

    final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public AuthenticationStatus authenticate(String user, String password,
            ISymmetricEngine engine) throws ConsoleAuthenticationException {
        IConsoleUserService userService = engine.getExtensionService()
                .getExtensionPoint(IConsoleUserService.class);
        // The enabled check runs before any LDAP traffic, so a disabled account gets DISABLED
        // without its password being tried.
        if (!userService.findConsoleUser(user).isEnabled()) {
            return AuthenticationStatus.DISABLED;
        }
        IParameterService parameterService = engine.getParameterService();
        TypedProperties allProperties = parameterService.getAllParameters();
        String hostName = allProperties.getProperty("console.auth.ldap.host");
        String baseDN = allProperties.getProperty("console.auth.ldap.baseDN");
        String searchAtr = allProperties.getProperty("console.auth.ldap.searchAttribute");
        String securityPrincipal = allProperties
                .getProperty("console.auth.ldap.securityPrincipal");
        // doAuthenticate throws on a rejected bind or an unreachable server instead of returning
        // null. INVALID therefore only comes back when no base DN was tried at all, for example
        // when baseDN is just "|", which splits into an empty array.
        boolean result = doAuthenticate(user, password, hostName, baseDN, searchAtr, securityPrincipal, engine) != null;
        if (result) {
            return AuthenticationStatus.VALID;
        }
        return AuthenticationStatus.INVALID;
    }

    
    /**
     * Runs the same bind as the engine-driven authenticate, using explicitly supplied settings and
     * skipping the enabled-user check; failures propagate as ConsoleAuthenticationException
     * subclasses.
     */
    public boolean authenticate(String user, String password, String hostName, String baseDN,
            String searchAtr, String securityPrincipal, ISymmetricEngine engine) {
        return doAuthenticate(user, password, hostName, baseDN, searchAtr, securityPrincipal, engine) != null;
    }
    
    /**
     * Returns the bind DN that succeeded, so getRole can later compare it with group members.
     * Example: "ou=a,dc=x|ou=b,dc=x" gives two attempts; if the first bind is rejected and the
     * second succeeds, e is cleared and the second DN is returned.
     */
    private String doAuthenticate(String user, String password, String hostName,
            String baseDNParameter, String searchAtr, String securityPrincipal,
            ISymmetricEngine engine) {
        // Validation happens before any connection, so a simple bind is never sent with an empty
        // password or a missing setting.
        checkParameters(hostName, baseDNParameter, searchAtr, password);
        String ret = null;
        ConsoleAuthenticationException e = null;
        String originalSecurityPrincipal = securityPrincipal;
        // The base DN setting holds several roots separated by "|", which are tried in the order
        // given.
        List<String> baseDNList = Arrays.asList(baseDNParameter.split("\\|"));
        for (String baseDN : baseDNList) {
            // The principal is rebuilt from the untouched template on each pass, so values filled
            // in for one base DN do not carry over to the next.
            securityPrincipal = getSecurityPrincipal(originalSecurityPrincipal, searchAtr, user, baseDN);
            // The catches run from most to least specific, since AuthenticationException and
            // CommunicationException both extend NamingException. Each maps to its own console
            // exception, so callers can tell bad credentials from an unreachable server.
            try {
                DirContext ctx = getDirContext(hostName, securityPrincipal, password);
                // A constructor never yields null, so reaching here means the bind succeeded; the
                // context only serves as proof and is closed at once.
                boolean result = (ctx != null);
                if (result) {
                    ctx.close();
                    ret = securityPrincipal;
                }
                // Clearing e means a failure on an earlier base DN is forgotten once a later one
                // binds.
                e = null;
                if (ret != null) {
                    break;
                }
            } catch (AuthenticationException ex) {
                logException(ex, user, hostName, baseDN, searchAtr, securityPrincipal, false);
                e = new ConsoleAuthenticationCredentialException(ex, false);
            } catch (CommunicationException ex) {
                logException(ex, user, hostName, baseDN, searchAtr, securityPrincipal, false);
                e = new ConsoleAuthenticationConnectionException(ex);
            } catch (NamingException ex) {
                logException(ex, user, hostName, baseDN, searchAtr, securityPrincipal, false);
                e = new ConsoleAuthenticationException(ex);
            }
        }
        // e can only be set here when every base DN failed, because a success breaks out with e
        // cleared; the last failure is the one thrown.
        if (e != null) {
            throw e;
        }
        return ret;
    }
    
    /**
     * Each missing setting raises a ConsoleAuthenticationException. A missing password raises the
     * credential subclass instead, the same type a rejected bind produces.
     */
    private void checkParameters(String hostName, String baseDNParameter, String searchAtr,
            String password) {
        if (StringUtils.isEmpty(hostName)) {
            throw new ConsoleAuthenticationException("LDAP hostName is not configured.");
        }
        if (StringUtils.isEmpty(baseDNParameter)) {
            throw new ConsoleAuthenticationException("LDAP baseDN is not configured.");
        }
        if (StringUtils.isEmpty(searchAtr)) {
            throw new ConsoleAuthenticationException("LDAP searchAtr is not configured.");
        }
        if (StringUtils.isEmpty(password)) {
            throw new ConsoleAuthenticationCredentialException("No Password Provided.");
        }
    }
    
    // replace ${} in securityPrincipal with baseDN, searchAttribute, and username
    private String getSecurityPrincipal(String securityPrincipal, String searchAtr, String user, String baseDN) {
        // The user name is escaped by RDN rules, so characters such as "," or "+" cannot split the
        // DN: "a,b" becomes "a\,b". baseDN and searchAtr are inserted as given.
        String escapedUser = Rdn.escapeValue(user);
        // Without a template the DN is "attr=user,baseDN", so uid, jdoe and ou=people,dc=corp give
        // "uid=jdoe,ou=people,dc=corp". A template such as "cn=${username},${baseDN}" is instead
        // filled by case-sensitive literal replacement, and any placeholder it lacks is simply
        // unused.
        if (StringUtils.isEmpty(securityPrincipal)) {
            securityPrincipal = String.format("%s=%s,%s", searchAtr, escapedUser, baseDN);
        } else {
            securityPrincipal = Strings.CS.replace(securityPrincipal, "${baseDN}", baseDN);
            securityPrincipal = Strings.CS.replace(securityPrincipal, "${searchAttribute}", searchAtr);
            securityPrincipal = Strings.CS.replace(securityPrincipal, "${username}", escapedUser);
        }
        return securityPrincipal;
    }  
    
    /**
     * The InitialDirContext constructor performs the bind, so wrong credentials surface as
     * AuthenticationException and an unreachable host as CommunicationException; hostName is
     * passed as the provider URL.
     */
    private DirContext getDirContext(String hostName, String securityPrincipal, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, hostName);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        DirContext ctx = new InitialDirContext(env);
        return ctx;
    }

    public boolean authenticate(String user, String password, String hostName, String baseDN,
            String searchAtr, ISymmetricEngine engine) throws ConsoleAuthenticationException {
        // A null template means the bind DN is always built as "searchAtr=user,baseDN".
        return doAuthenticate(user, password, hostName, baseDN, searchAtr, null, engine) != null;
    }

    /*
     * getRole attempts to connect to the LDAP server with the configured credentials
     * and attempts to find an LDAP group from the role group map that contains the user.
     *
     * It binds either as the user or, when an admin DN is configured, as the admin user
     * with the admin password.
     */
    public String getRole(String user, String password, ISymmetricEngine engine) {

        IParameterService parameterService = engine.getParameterService();
        TypedProperties allProperties = parameterService.getAllParameters();

        String roleGroupMapString = allProperties
                .getProperty("console.auth.ldap.role.group.map");

        if (StringUtils.isBlank(roleGroupMapString)) {
            return null;
        }

        // Entries are "group==role" tokens kept in configuration order, and that order decides
        // which role wins when a user is in several groups. A token that does not split into
        // exactly two parts, such as "a==b==c", is skipped.
        Map<String, String> roleGroupMap = new LinkedHashMap<String, String>();
        for (String roleGroupEntryString : CsvUtils.tokenizeCsvData(roleGroupMapString)) {
            String[] roleGroup = roleGroupEntryString.split("==");
            if (roleGroup.length == 2) {
                roleGroupMap.put(roleGroup[0], roleGroup[1]);
            }
        }

        if (roleGroupMap.isEmpty()) {
            return null;
        }

        // host name for ldap server
        String hostName = allProperties.getProperty("console.auth.ldap.host");
        // company's or other organization's root
        String baseDNParameter = allProperties.getProperty("console.auth.ldap.baseDN");
        String searchAtr = allProperties.getProperty("console.auth.ldap.searchAttribute");

        // Settings are only checked once a usable role map exists; with no map the method returns
        // null without touching LDAP.
        checkParameters(hostName, baseDNParameter, searchAtr, password);
        
        String securityPrincipal = allProperties.getProperty("console.auth.ldap.securityPrincipal");

        // The distinguished name to use as the security principal when connecting to the LDAP service
        String adminDN = allProperties.getProperty("console.auth.ldap.adminDN");

        // With an admin DN, the user's own bind is done first to prove the password and learn the
        // DN to look for; the directory is then read with the admin credentials.
        boolean useAdmin = StringUtils.isNotBlank(adminDN);

        String adminPassword = null;
        String userDN = null;
        if (useAdmin) {
            userDN = doAuthenticate(user, password, hostName, baseDNParameter, searchAtr, securityPrincipal, engine);
            // doAuthenticate throws on a rejected bind, so this null return only happens when no
            // base DN was tried.
            if (userDN == null) {
                return null;
            }
            adminPassword = allProperties.getProperty("console.auth.ldap.admin.password");
            // An "enc:" prefix marks a value stored encrypted; the rest is decrypted by the
            // engine's security service.
            if (adminPassword != null && (adminPassword.startsWith("enc:"))) {
                adminPassword = engine.getSecurityService().decrypt(adminPassword.substring("enc:".length()));
            }
        }
        
        // In memberOf mode the groups are read from the user's own entry. Otherwise each mapped
        // group entry is read, and the attribute named by console.auth.ldap.memberAttribute is
        // scanned for the user's DN.
        boolean useMemberOf = allProperties.is("console.auth.ldap.use.memberOf");
        String memberAttributeParameter = allProperties.get("console.auth.ldap.memberAttribute");
       
        ConsoleAuthenticationException e = null;
        String originalSecurityPrincipal = securityPrincipal;
        List<String> baseDNList = Arrays.asList(baseDNParameter.split("\\|"));
        for (String baseDN : baseDNList) {
            // The admin DN does not depend on the base DN, so admin mode binds once and the loop
            // breaks after the first pass.
            if (useAdmin) {
                securityPrincipal = adminDN;
            } else {
                securityPrincipal = getSecurityPrincipal(originalSecurityPrincipal, searchAtr, user, baseDN);
            }

            DirContext ctx = null;
            try {
                ctx = getDirContext(hostName, securityPrincipal, (useAdmin ? adminPassword : password));
                if (ctx != null) {
                    if (!useMemberOf) {
                        for (String group : roleGroupMap.keySet()) {
                            Attributes attributes = ctx.getAttributes(group);
    
                            Attribute memberAttribute = attributes.get(memberAttributeParameter);
                            if (memberAttribute != null) {
                                NamingEnumeration<?> ae = memberAttribute.getAll();
                                while (ae.hasMore()) {
                                    Object member = ae.next();
                                    // Members are compared by exact String equality with the DN
                                    // that bound, so a value that differs only in case or spacing
                                    // does not match.
                                    if ((member != null)
                                            && (member.equals((useAdmin ? userDN
                                                    : securityPrincipal)))) {
                                        ae.close();
                                        ctx.close();
                                        return roleGroupMap.get(group);
                                    }
                                }
                                ae.close();
                            }
                        }
                    } else {
                        // Only memberOf is requested, and each of its values is looked up as a
                        // role map key with exact matching.
                        Attributes attributes = ctx.getAttributes((useAdmin ? userDN
                                : securityPrincipal), new String[] { "memberOf" });
                        Attribute memberOfAttribute = attributes.get("memberOf");
                        if (memberOfAttribute != null) {
                            NamingEnumeration<?> ae = memberOfAttribute.getAll();
                            while (ae.hasMore()) {
                                Object memberOf = ae.next();
                                if ((memberOf != null)
                                        && (roleGroupMap.containsKey(memberOf))) {
                                    ae.close();
                                    ctx.close();
                                    return roleGroupMap.get(memberOf);
                                }
                            }
                            ae.close();
                        }
                    }
                    ctx.close();
                }
                // A pass that bound but found no group clears the error, so an exception is thrown
                // only when the last pass failed.
                e = null;
            } catch (AuthenticationException ex) {
                logException(ex, user, hostName, baseDN, searchAtr, securityPrincipal, useAdmin);
                e = new ConsoleAuthenticationCredentialException(ex, useAdmin);
            } catch (CommunicationException ex) {
                logException(ex, user, hostName, baseDN, searchAtr, securityPrincipal, useAdmin);
                e = new ConsoleAuthenticationConnectionException(ex);
            } catch (NamingException ex) {
                logException(ex, user, hostName, baseDN, searchAtr, securityPrincipal, useAdmin);
                e = new ConsoleAuthenticationException(ex);
            } finally {
                // This finally closes the context on every path, including the early returns and
                // the exceptions above.
                if (ctx != null) {
                    try {
                        ctx.close();
                    } catch (NamingException ex) {
                        log.debug("Failed to close LDAP context", ex);
                    }
                }
            }
            if (useAdmin) {
                break;
            }
        }
        if (e != null) {
            throw e;
        }
        // Null means no configured group contains the user.
        return null;
    }
    
    protected void logException(Exception ex, String user, String hostName, String baseDN,
            String searchAtr, String securityPrincipal, boolean useAdmin) {
        // Admin-mode messages omit the user and base DN because the bind used the admin DN; both
        // branches pass the exception so its stack trace is logged.
        if (useAdmin) {
            log.warn("LDAP AuthenticationException as admin (adminDN= '" + securityPrincipal + "', hostname= '"
                    + hostName + "')", ex);
        } else {
            log.warn("LDAP AuthenticationException (securityPrincipal= '" + securityPrincipal
                    + "', hostname= '" + hostName + "',searchAtr= '" + searchAtr + "', baseDN='"
                    + baseDN + "', user='" + user + "')", ex);
        }
    }
}
