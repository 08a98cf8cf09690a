/*
 * Tabbed console view that groups the LDAP, SAML and OAuth 2.0/OIDC single sign-on settings tabs.
 * init builds the three tabs once, using ldapPanel as the guard, so calling it again adds no
 * duplicate tabs. The refresh and closing hooks do nothing, and onExit returns true without
 * running its closure.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.Describable;

import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

public class SingleSignOnPanel extends TabbedApplicationPanel
        implements Describable, ConsoleView {

    private static final long serialVersionUID = 1L;
    private ConsoleController controller;
    private LdapSsoTab ldapPanel;
    private SamlSsoTab samlPanel;
    private OAuth2SsoTab oauthPanel;
    
    public SingleSignOnPanel(final ConsoleController controller) {
        this.controller = controller;
    }
    
    @Override 
    public void init() {
        // A single null check covers all three tabs, because they are always created together.
        if (ldapPanel == null) {
            ldapPanel = new LdapSsoTab(controller);
            samlPanel = new SamlSsoTab(controller);
            // Only the OAuth tab also receives this panel.
            oauthPanel = new OAuth2SsoTab(controller, this);
            add(ldapPanel, controller.getMessage("LDAP"));
            add(samlPanel, controller.getMessage("SAML"));
            add(oauthPanel, controller.getMessage("OAuth 2.0/OIDC"));
        }
    }

    @Override
    public void onRefresh(Object... params) {
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDescriptionKey() {
        // Returns text that has already been translated through getMessage, not a raw key.
        return controller.getMessage("Users can utilize single sign-on using LDAP, SAML, or OAuth 2.0/OIDC authentication.");
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_single_sign_on";
    }
    
}
