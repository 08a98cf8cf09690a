/*
 * Extends the update check with console details. When a license key parses, its holder, dates,
 * tier, node count and max build are added to the reported properties. The usage report gains the
 * total number of console users and the counts for LDAP, SAML and OAUTH2 login. Both map overrides
 * call the base version first and then add their own entries to the same map.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.impl.LicenseKey;
import com.norsator.symmetric.console.impl.LicenseKeys;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IUpdateService;
import org.norsator.symmetric.service.impl.UpdateService;

public class ConsoleUpdateService extends UpdateService implements IUpdateService {

    public ConsoleUpdateService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    protected Map<String, Object> getProperties() {
        Map<String, Object> prop = super.getProperties();
        // The key text comes from the PACKED_TEXT_ONE parameter; if parsing yields null, the
        // properties stay as the base version built them.
        String keyStr = engine.getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
        LicenseKey key = LicenseKeys.parseLicenseKey(keyStr, LicenseKey.class);
        if (key != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");
            // The holder's string form has every CN= removed.
            prop.put("lic_holder", key.getHolder().toString().replaceAll("CN=", ""));
            prop.put("lic_start", df.format(key.getNotAfter()));
            prop.put("lic_end", df.format(key.getIssueDate()));
            prop.put("lic_tier", key.getLicenseTier());
            prop.put("lic_nodes", key.getMaxNodes());
            try {
                // The consumer amount is read as a yyyyMMdd number and rewritten in yyyy-MM-dd
                // form; if it doesn't parse, the exception is swallowed and lic_max_build is
                // simply left out.
                prop.put("lic_max_build", df.format(df2.parse("" + key.getConsumerAmount())));
            } catch (ParseException e) {
            }
        }
        return prop;
    }

    @Override
    protected void addUsageProperties(Map<String, Object> prop) {
        super.addUsageProperties(prop);

        IConsoleUserService consoleUserService = engine.getExtensionService()
                .getExtensionPoint(IConsoleUserService.class);
        // Users with any other authentication method count only toward the overall users figure.
        List<ConsoleUser> users = consoleUserService.findConsoleUsers();

        int ldapUserCount = 0;
        int samlUserCount = 0;
        int oAuth2UserCount = 0;

        for (ConsoleUser user : users) {
            if (user.getAuthenticationMethod().equals("LDAP")) {
                ldapUserCount++;
            } else if (user.getAuthenticationMethod().equals("SAML")) {
                samlUserCount++;
            } else if (user.getAuthenticationMethod().equals("OAUTH2")) {
                oAuth2UserCount++;
            }
        }

        prop.put("users", users.size());
        prop.put("users_ldap", ldapUserCount);
        prop.put("users_saml", samlUserCount);
        prop.put("users_oAuth2", oAuth2UserCount);
    }

    /**
     * Does nothing with the connection's response headers.
     */
    protected void parseHeaders(HttpURLConnection conn) {
    }

    /**
     * Returns a fixed endpoint rather than one read from configuration.
     */
    protected URL getUpdateUrl() throws MalformedURLException {
        return new URL("https://status.updates.example/api/getlatest.php");
    }
}
