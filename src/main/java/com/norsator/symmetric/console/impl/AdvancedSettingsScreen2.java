/*
 * Shows a header with the endpoint's icon and engine name above a loader settings panel for one
 * database endpoint. The anonymous panel subclass passes platform lookup and local-infile state
 * straight to that endpoint. Edits are saved only when the wizard asks this screen for its next
 * step. Next is never blocked, and the screen reports itself skippable only when nothing else is
 * left to deploy or configure.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.db.platform.IDatabasePlatform;

public class AdvancedSettingsScreen2 extends AbstractWizardScreen3 {

    private static final long serialVersionUID = 1L;

    private AbstractLoaderSettingsLayout settingsPanel;

    public AdvancedSettingsScreen2(final DeployWizard wizard, 
        final ConsoleController controller, DatabaseEndpoint endpoint) {
        super(wizard, controller);
        
        // Kept in the inherited field because isSkippable reads the endpoint's group ID after
        // construction.
        this.endpoint = endpoint;
        DatabaseTypes.DatabaseType type = endpoint.getType();

        H4 headerStart = new H4(controller.getMessage("Advanced Settings for"));
        headerStart.getStyle().set("padding-right", "10px");
        Component endpointIcon = ButtonFactory.getEndpointIcon(controller.getContextPath(), type);
        endpointIcon.getStyle().set("height", "32px")
                .set("width", "32px");
        H4 headerEnd = new H4(endpoint.getEngineName());
        headerEnd.getStyle().set("padding-left", "6px");
        
        HorizontalLayout headerLayout = new HorizontalLayout(headerStart, endpointIcon, headerEnd);
        headerLayout.setSpacing(false);

        // Calling equals on the literal means a null capture type yields false instead of
        // throwing, and any value other than exactly "Log-based" is treated as not log-based.
        boolean isLogBased = "Log-based".equals(endpoint.getCaptureType());
        settingsPanel = new AbstractLoaderSettingsLayout(controller, type, isLogBased,
                endpoint.getAdvancedProperties(), true, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected IDatabasePlatform getDatabasePlatform() {
                return endpoint.getDatabasePlatform();
            }

            @Override
            protected void loadLocalInfileStatus() {
                endpoint.initLocalInfileSetting();
            }

            @Override
            protected boolean isLocalInfileEnabled() {
                return endpoint.isLocalInfile();
            }

            @Override
            protected boolean isLocalInfileCheckRequired() {
                return endpoint.isLocalInfileNeedsSet();
            }

            @Override
            protected void setLocalInfileEnabled(boolean localInfileNeedsSet) {
                endpoint.setLocalInfileNeedsSet(localInfileNeedsSet);
            }

            @Override
            protected boolean isAzureManagedStorageOnly() {
                return endpoint.isBcpAvailable(true);
            }
        };

        add(headerLayout, settingsPanel);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        // DeployWizard.showScreen labels the button "Finish" when this is true. That happens only
        // if not everything is deployable, the context has nothing to deploy, and all three
        // findGroupIdForScreen lookups (this endpoint's group, then two lookups with null) find no
        // further screen.
        return !wizard.getContext().isAllDeployable() && 
            wizard.getContext().isNothingToDeploy() && 
            findGroupIdForScreen(endpoint.getGroupId(), true, false) == null &&
            findGroupIdForScreen(null, false, false) == null &&
            findGroupIdForScreen(null, false, true) == null;
    }
    
    @Override
    public WizardStep2 getNextStep() {
        // DeployWizard.advance calls this when Next is clicked, so saving first keeps the panel's
        // edits even if the inherited navigation moves on or deploys.
        settingsPanel.saveSettings();
        return super.getNextStep();
    }

    @Override
    public String getHelpUrl() {
        return "/doc/html/user-guide.html#_advanced_endpoint_settings";
    }
    
}
