/*
 * Builds the Configure side menu, adding one entry per configuration screen the current console
 * user is allowed to read. The constructor, after the base layout is set up, can put the canvas
 * navigation layout above the menu when the user may read the Canvas Screen. initMenu overrides
 * the base hook and adds section titles and items in display order; each panel is built at the
 * moment its item is added. Privileges are looked up by exact screen-name strings, so renaming one
 * on either side hides the matching entries.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.SideMenuLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class ConfigureMenu extends SideMenuLayout {
    private static final long serialVersionUID = 1L;

    public ConfigureMenu(ConsoleController controller, ConfigScreen configScreen) {
        super(controller, controller.getMessage("Configure"));
        if (controller.getConsoleUser().hasPrivilegeRead("Canvas Screen")) {
            VerticalLayout navigationLayout = configScreen.createNavigationLayout(false);
            // The padding and bottom border set the navigation block apart from the menu items
            // below it.
            navigationLayout.getStyle().set("padding", "10px").set("border-bottom", "1px solid var(--lumo-contrast-20pct)");
            // addComponentAsFirst puts the navigation block at the top of menuParent, ahead of
            // anything the base layout has already added.
            menuParent.addComponentAsFirst(navigationLayout);
        }
    }

    @Override
    protected void initMenu() {
        addSectionTitle("Synchronization");
        if (controller.getConsoleUser().hasPrivilegeRead("Overview Screen")) {
            addMenuItem("Overview", new OverviewScreen(controller));
        }
        // The Groups and Group Links items share one privilege, so a user sees both of them or
        // neither.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            addMenuItem("Groups", new GroupEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            addMenuItem("Group Links", new GroupLinkPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Routers Screen")) {
            addMenuItem("Routers", new RouterPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Channels Screen")) {
            addMenuItem("Channels", new ChannelEditPanel(controller));
        }
        // One privilege covers both table items; the same pattern is used for table groups and for
        // file capture and routing.
        if (controller.getConsoleUser().hasPrivilegeRead("Table Triggers/Routers Screen")) {
            addMenuItem("Table Capture", new TableCaptureEditPanel(controller));
            addMenuItem("Table Routing", new TableRoutingEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Table Groups/Hierarchies Screen")) {
            addMenuItem("Table Groups", new TableGroupPanel(controller));
            addMenuItem("Table Group Hierarchies", new TableGroupHierEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("File Triggers/Routers Screen")) {
            addMenuItem("File Capture", new FileCaptureEditPanel(controller));
            addMenuItem("File Routing", new FileRoutingEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Conflicts Screen")) {
            addMenuItem("Conflicts", new ConflictEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Transforms Screen")) {
            addMenuItem("Transforms", new TransformEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Load Filters Screen")) {
            addMenuItem("Load Filters", new LoadFilterEditPanel(controller));
        }
        // Grouplets depends on the engine parameter alone and not on any user privilege, so every
        // user sees it once "grouplet.enable" is true.
        if (controller.getSymmetricEngine().getParameterService().is("grouplet.enable")) {
            addMenuItem("Grouplets", new GroupletEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Extensions Screen")) {
            addMenuItem("Extensions", new ExtensionEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Configure Jobs Screen")) {
            addMenuItem("Jobs", new JobEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Parameters Screen")) {
            // The second argument is the description shown with the parameter list.
            addMenuItem("Parameters", new ParameterEditPanel(controller,
                    "The following list of parameters can be modified to configure SymmetricDS or tune performance."));
        }
        // The Console heading needs write privilege on the SSO Screen, while each item after it
        // checks only its own read privilege.
        if (controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
            addSectionTitle("Console");
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Users Screen")) {
            addMenuItem("Users", new ConsoleUserEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Roles Screen")) {
            addMenuItem("Roles", new RoleEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("SSO Screen")) {
            addMenuItem("Single Sign-On", new SingleSignOnPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Mail Server Screen")) {
            addMenuItem("Mail Server", new MailServerEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Configure Monitors Screen")) {
            addMenuItem("Monitors", new MonitorScreen(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Notifications Screen")) {
            addMenuItem("Notifications", new NotificationEditPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("License Key Screen")) {
            addMenuItem("License Key", new LicenseKeyEditPanel(controller));
        }
    }

    @Override
    public String getDocAnchor() {
        // Path and anchor of the configuration section in the user guide, as a relative link.
        return "/doc/html/user-guide.html#_configuration";
    }

}
