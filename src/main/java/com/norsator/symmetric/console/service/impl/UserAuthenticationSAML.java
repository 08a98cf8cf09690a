/*
 * Lets SAML-authenticated users into the console when their stored account is enabled, and maps a
 * SAML group attribute to a console role through a configured group==role list.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.vaadin.flow.server.VaadinSession;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.service.IParameterService;

/*
 * UserAuthenticationSAML provides an authenticate() that returns an AuthenticationStatus indicating
 * whether the console user is enabled, and maps SAML group attributes to console roles.
*/

public class UserAuthenticationSAML implements IConsoleUserAuthentication {

    @Override
    public AuthenticationStatus authenticate(String userName, String password, ISymmetricEngine engine)
            throws ConsoleAuthenticationException {
        IConsoleUserService userService = engine.getExtensionService()
                .getExtensionPoint(IConsoleUserService.class);
        // The password is not checked here; only the enabled flag of the stored console user
        // decides the status.
        if (!userService.findConsoleUser(userName).isEnabled()) {
            return AuthenticationStatus.DISABLED;
        }
        return AuthenticationStatus.VALID;
    }

    public String getRole(ISymmetricEngine engine) {
        return getRole(engine, null);
    }

    /**
     * Uses the given attribute map, or the session's "attributeMap" attribute when none is passed;
     * a missing session, map or group value returns null.
     */
    public String getRole(ISymmetricEngine engine, Map<String, List<String>> attributeMap) {
        IParameterService parameterService = engine.getParameterService();
        TypedProperties allProperties = parameterService.getAllParameters();
        String roleGroupMapString = allProperties.getProperty("console.auth.saml.role.group.map");
        if (StringUtils.isBlank(roleGroupMapString)) {
            return null;
        }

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

        if (attributeMap == null) {
            VaadinSession session = VaadinSession.getCurrent();
            if (session == null) {
                return null;
            }
            attributeMap = (Map<String, List<String>>) session.getSession().getAttribute("attributeMap");
        }

        if (attributeMap == null || attributeMap.isEmpty()) {
            return null;
        }

        // The group attribute name defaults to "group" when console.auth.saml.groupAttribute is
        // unset.
        String groupAttribute = allProperties.get("console.auth.saml.groupAttribute", "group");
        List<String> attributeValue = attributeMap.get(groupAttribute);
        if (attributeValue == null || attributeValue.isEmpty()) {
            return null;
        }

        // Groups are tried in configured order, so "staff==viewer,admins==admin" with group values
        // [admins, staff] gives "viewer".
        for (String groupName : roleGroupMap.keySet()) {
            if (attributeValue.contains(groupName)) {
                return roleGroupMap.get(groupName);
            }
        }

        return null;
    }
}
