/*
 * Help side menu. About, Extensions, Support and Statistics are added for every user. REST API,
 * Maintenance and Modules are added only when the current console user holds the matching
 * privilege.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.SideMenuLayout;

public class HelpMenu extends SideMenuLayout {

    private static final long serialVersionUID = 1L;

    public HelpMenu(ConsoleController controller) {
        super(controller, controller.getMessage("Help"));
    }

    @Override
    protected void initMenu() {
        addSectionTitle("Help");
        addMenuItem("About", new AboutPanel(controller));
        addMenuItem("Extensions", new ExtensionsPanel(controller));
        
        // REST API needs write privilege, while Maintenance and Modules below need only read
        // privilege.
        if (controller.getConsoleUser().hasPrivilegeWrite("REST API Screen")) {
            addMenuItem("REST API", new RestApiPanel(controller));  
        }
        
        addMenuItem("Support", new SupportPanel(controller));
        if (controller.getConsoleUser().hasPrivilegeRead("Maintenance Screen")) {
            addMenuItem("Maintenance", new SupportPatchPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Modules Screen")) {
            addMenuItem("Modules", new ModulesPanel(controller));
        }
        addMenuItem("Statistics", new StatisticsPanel(controller));
    }
    
    @Override
    public String getDocAnchor() {
        return null;
    }   

}
