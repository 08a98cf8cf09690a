/*
 * Builds the Manage side menu by adding each screen panel under an Operations, Data or System
 * section, but only when the console user has the read privilege for that screen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.SideMenuLayout;

public class ManageMenu extends SideMenuLayout {
    private static final long serialVersionUID = 1L;

    /**
     * The menu's own title is localized through the controller, but the section titles and item
     * labels below are passed as literal strings.
     */
    public ManageMenu(ConsoleController controller) {
        super(controller, controller.getMessage("Manage"));
    }

    @Override
    protected void initMenu() {
        // Section titles are added without any privilege check, so a section can appear with no
        // items under it if the user lacks every privilege in it.
        addSectionTitle("Operations");
        // Each panel is built here when its check passes, so the user's privileges at this moment
        // decide which screens exist in this menu.
        if (controller.getConsoleUser().hasPrivilegeRead("Nodes Screen")) {
            addMenuItem("Nodes", new NodesPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Manage Jobs Screen")) {
            addMenuItem("Jobs", new JobManagePanel(controller));
        }
        // The privilege name and the menu label differ here: the installed-triggers privilege
        // gates the Table Capture item.
        if (controller.getConsoleUser().hasPrivilegeRead("Installed Triggers Screen")) {
            addMenuItem("Table Capture", new TableCapturePanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Console Events Screen")) {
            addMenuItem("Console Events", new ConsoleEventsPanel(controller));
        }
        addSectionTitle("Data");
        if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Loads Screen")) {
            addMenuItem("Outgoing Loads", new OutgoingLoadPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Incoming Loads Screen")) {
            addMenuItem("Incoming Loads", new IncomingLoadsPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Batches Screen")) {
            addMenuItem("Outgoing Batches", new OutgoingBatchPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Incoming Batches Screen")) {
            addMenuItem("Incoming Batches", new IncomingBatchPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Staging Area Screen")) {
            addMenuItem("Staging Area", new StagingAreaScreen(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Comparison Screen")) {
            addMenuItem("Comparison", new CompareRepairPanel(controller));
        }
        addSectionTitle("System");
        if (controller.getConsoleUser().hasPrivilegeRead("Active Sessions Screen")) {
            addMenuItem("Active Sessions", new ActiveSessionsScreen(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Processes Screen")) {
            addMenuItem("Processes", new ProcessInfoPanel(controller));
        }
        // One privilege gates two items, so pull and push threads are always shown or hidden
        // together.
        if (controller.getConsoleUser().hasPrivilegeRead("Threads Screen")) {
            addMenuItem("Pull Threads", new PullActivityPanel(controller));
            addMenuItem("Push Threads", new PushActivityPanel(controller));
        }
        // As with threads, the JVM privilege shows or hides both the properties and the thread
        // panels as a pair.
        if (controller.getConsoleUser().hasPrivilegeRead("JVM Screen")) {
            addMenuItem("JVM Properties", new SystemPropertiesPanel(controller));
            addMenuItem("JVM Threads", new JvmThreadsPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Manage Monitors Screen")) {
            addMenuItem("Monitors", new MonitorPanel2(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Security Screen")) {
            addMenuItem("Security", new SecurityPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("REST API Keys Screen")) {
            addMenuItem("REST API Keys", new RestApiKeyPanel(controller));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Startup Parameters Screen")) {
            // This panel is the only one here that is given a localized description text as well
            // as the controller.
            addMenuItem("Startup Parameters",
                    new StartupParameterPanel(controller,
                            controller.getMessage("Startup parameters are used by each node during startup. They are stored in a properties file in the engines sub-directory.")));
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Logging Screen")) {
            addMenuItem("Logging", new LoggingPanel(controller));
        }
    }
    
    @Override
    public String getDocAnchor() {
        // Path plus fragment into the user guide, returned for this menu's documentation link.
        return "/doc/html/user-guide.html#_manage";
    }
}
