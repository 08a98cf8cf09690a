/*
 * Serializable holder for LDAP settings: the host, the base DN, the attribute to search on and the
 * security principal. Every field starts null. The setters store values as given, with no checks.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConfiguration implements Serializable {
	
	static final Logger log = LoggerFactory.getLogger(LdapConfiguration.class);

    private static final long serialVersionUID = 1L;

    private String ldapHost;
    private String baseDN;
    private String searchAttribute;
    private String securityPrincipal;

    public String getLdapHost() {
        return ldapHost;
    }

    public void setLdapHost(String ldapHost) {
        this.ldapHost = ldapHost;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    public String getSearchAttribute() {
        return searchAttribute;
    }

    public void setSearchAttribute(String searchAttribute) {
        this.searchAttribute = searchAttribute;
    }

    public String getSecurityPrincipal() {
        return securityPrincipal;
    }

    public void setSecurityPrincipal(String securityPrincipal) {
        this.securityPrincipal = securityPrincipal;
    }
}
