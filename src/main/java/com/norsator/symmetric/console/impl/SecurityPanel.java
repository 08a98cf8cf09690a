/*
 * Security screen with three tabs: server certificate, trusted authorities and, for users with
 * read privilege on "Break Glass", break glass access. The first init builds the restart notice,
 * the restart button and the tabs; the tabs == null check stops later init calls from rebuilding
 * them. A tab change or an onRefresh call refreshes only the visible tab. The child panels receive
 * this panel so they can call setRestartRequired, which shows the notice; onRefresh then reveals
 * the restart button.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * Security screen with tabs for the server certificate, trusted authorities
 * and break glass access.
 */
public class SecurityPanel extends PanelLayout
        implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    private TabbedApplicationPanel tabs;
    
    private Span restartNotice;
    
    private Button restartButton;
    
    private CertificatePanel serverPanel;

    private SecurityPanelTabAuthorities authoritiesPanel;
    
    private SecurityPanelTabBreakGlass breakGlassPanel;
    
    public SecurityPanel(ConsoleController controller) {
        super(controller, null,
                "Server certificate enables encrypted transport of data over HTTPS, while authorities are trusted certificates used to verify signatures.");
    }

    @Override
    public void init() {
        // init must have run before setRestartRequired or onRefresh, because both use
        // restartNotice, which is created here.
        if (tabs == null) {
            
            HorizontalLayout hlay = new HorizontalLayout();
            
            restartNotice = new Span("Settings have changed and require a restart to take effect.");
            restartNotice.setVisible(false);
            hlay.add(restartNotice);
            
            restartButton = new Button("Restart");
            restartButton.setVisible(false);
            hlay.add(restartButton);
            // The restart runs only after the dialog is confirmed. Cancel does nothing, and the
            // button stays hidden until onRefresh reveals it.
            restartButton.addClickListener(clickEvent -> {
                new ConfirmDialog(controller.getMessage("Confirm"), "Restart the service?",
                        controller.getMessage("Ok"), confirmEvent -> {
                    ButtonFactory.restartSymmetric(controller, "Manage Security screen");
                }, controller.getMessage("Cancel"), cancelEvent -> {
                    // nothing
                }).open();
            });
            
            content.add(hlay);
            
            serverPanel = new CertificatePanel(controller, this);
            authoritiesPanel = new SecurityPanelTabAuthorities(controller, this);
            // The break glass panel is always constructed, but it is added as a tab only when the
            // user has read privilege. Without the tab, refreshSelectedTab never reaches its
            // branch.
            breakGlassPanel = new SecurityPanelTabBreakGlass(controller, this);

            tabs = new TabbedApplicationPanel();

            tabs.add(serverPanel, "Server", new Icon(VaadinIcon.USER_CARD));
            tabs.add(authoritiesPanel, "Authorities", new Icon(VaadinIcon.SHIELD));
            if (controller.getConsoleUser().hasPrivilegeRead("Break Glass")) {
                tabs.add(breakGlassPanel, controller.getMessage("Break Glass"), new Icon(VaadinIcon.HAMMER));
            }

            tabs.setSizeFull();

            tabs.addSelectedTabChangeListener(selectedChange -> {
                refreshSelectedTab();
            });

            content.addAndExpand(tabs);
        }
    }

    @Override
    public String getTitleKey() {
        return "Security";
    }
    
    public void setRestartRequired(boolean isRestartRequired) {
        if (isRestartRequired) {
            restartNotice.setVisible(true);
        } else {
            restartNotice.setVisible(false);
        }
    }

    @Override
    public void onRefresh(Object... params) {
        // The restart button is shown only when a restart is pending, the user has write privilege
        // on "Security Screen" and the controller reports standalone mode.
        if (restartNotice.isVisible() && controller.getConsoleUser().hasPrivilegeWrite("Security Screen") && controller.isRunningStandalone()) {
            restartButton.setVisible(true);
        }
        
        refreshSelectedTab(params);
    }
    
    /**
     * Tabs are matched by identity against the stored panel instances, so only the visible panel
     * is refreshed and the params pass through unchanged.
     */
    protected void refreshSelectedTab(Object... params) {
        if (tabs.getSelectedTab().getComponent() == serverPanel) {
            serverPanel.refresh(params);
        } else if (tabs.getSelectedTab().getComponent() == authoritiesPanel) {
            authoritiesPanel.refresh(params);
        } else if (tabs.getSelectedTab().getComponent() == breakGlassPanel) {
            breakGlassPanel.refresh(params);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Returning true lets navigation leave the screen without any check, and exitClosure is
        // never called.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_security";
    }
}
