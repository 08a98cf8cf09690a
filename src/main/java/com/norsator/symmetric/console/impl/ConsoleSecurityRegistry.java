/*
 * Defines the console's privilege catalogue as static data. String constants name each privilege,
 * and a static initializer arranges them into a tree of tabs, screens and per-screen privilege
 * lists. It also fills flat lists for the restricted, break-glass, complete and default sets. The
 * role methods turn the complete list into ConsolePrivilege objects tagged ADMIN, WRITE or READ,
 * choosing the two boolean constructor arguments by checking each name against the break-glass and
 * restricted lists. Everything is built once when the class initializes, and the five plain list
 * getters return those shared lists themselves. getDisplayName maps a handful of privilege keys to
 * other labels and otherwise falls back to the key.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleScreen;
import com.norsator.symmetric.console.model.ConsoleTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state and methods are static. The lists are filled by the static block below, which the JVM
 * runs before any static method or field of the class is first used, so callers never need to set
 * anything up first.
 */
public class ConsoleSecurityRegistry {
    /**
     * Tree of tabs, in the order the static block adds them: Manage, Configure, Help, Explore,
     * Wizard. It is initialized at its declaration, ahead of the static block in source order,
     * because static initializers run top to bottom and the block calls tabs.add right away.
     */
    static List<ConsoleTab> tabs = new ArrayList<>();

    /**
     * Flat list iterated by getAdminPrivileges, getWritePrivileges and getReadPrivileges, so its
     * order sets the order of their results. It has no initializer and is assigned in the static
     * block.
     */
    static List<String> allPrivileges;
    /**
     * Names that receive different boolean arguments in the WRITE and READ lists. Membership is
     * tested with contains, so a name counts only if it equals a constant's value exactly.
     */
    static List<String> restrictedPrivileges;
    /**
     * Holds only BREAK_GLASS. Every role builder tests this list before the restricted list, so
     * any name here always gets false for both boolean arguments.
     */
    static List<String> breakGlassPrivileges;
    /**
     * Subset of the names in allPrivileges, assigned in the static block; the comment there lists
     * what it leaves out.
     */
    static List<String> defaultPrivileges;
    /**
     * Overrides from a privilege key to the label shown for it; keys without an entry fall back to
     * themselves in getDisplayName. It is initialized here so the static block can put into it.
     */
    static Map<String,String> displayNames = new HashMap<>();

    /**
     * Each constant's value is both the privilege key held in the lists and its default label. The
     * lists are searched with contains, which compares by equals, so changing a value changes the
     * identity of that privilege everywhere. A different label for an existing privilege belongs
     * in displayNames instead.
     */
    public final static String MANAGE_TAB = "Manage Tab";
    public final static String NODES_SCREEN = "Nodes Screen";
    public final static String ADD_NODE = "Add Node";
    /**
     * Filed under the Outgoing Loads screen. It is a separate key from LOAD_DATA_SCREEN, which
     * belongs to the Wizard tab.
     */
    public final static String LOAD_DATA = "Load Data";
    public final static String START_STOP_NODE = "Start/Stop Node";
    public final static String PAUSE_RESUME_NODE = "Pause/Resume Node";
    public final static String UNINSTALL_NODE = "Uninstall Node";
    public final static String UNLOCK_NODE = "Unlock Node";
    public final static String TOGGLE_NODE_PRIORITY = "Toggle Node's Priority";
    public final static String ALLOW_REJECT_REGISTRATION = "Allow/Reject Registration";
    public final static String REOPEN_REGISTRATION = "Reopen Registration";
    public final static String UNREGISTER_NODE = "Unregister Node";
    public final static String SEND_SQL_SCRIPTS = "Send SQL Scripts";
    public final static String SEND_BSH_SCRIPTS = "Send BSH Scripts";
    public final static String TABLE_SCHEMA = "Table Schema";
    public final static String CONFIGURATION = "Configuration";
    public final static String SEND_CA_CERTIFICATE = "Send CA Certificate";
    public final static String TEST_CONNECTION = "Test Connection";
    public final static String TEST_DATABASE = "Test Database";
    public final static String TERMINAL = "Terminal";
    public final static String MANAGE_JOBS_SCREEN = "Manage Jobs Screen";
    public final static String START_STOP_JOBS = "Start/Stop Jobs";
    public final static String RUN_JOBS = "Run Jobs";
    public final static String INSTALLED_TRIGGERS_SCREEN = "Installed Triggers Screen";
    public final static String REBUILD_ALL_TRIGGERS = "Rebuild all Triggers";
    public final static String REBUILD_TRIGGERS = "Rebuild Triggers";
    public final static String DROP_TRIGGERS = "Drop Triggers";
    public final static String CONSOLE_EVENTS_SCREEN = "Console Events Screen";
    public final static String OUTGOING_LOADS_SCREEN = "Outgoing Loads Screen";
    public final static String CANCEL_OUTGOING_LOAD = "Cancel Outgoing Load";
    public final static String INCOMING_LOADS_SCREEN = "Incoming Loads Screen";
    public final static String CANCEL_INCOMING_LOAD = "Cancel Incoming Load";
    public final static String OUTGOING_BATCHES_SCREEN = "Outgoing Batches Screen";
    public final static String IGNORE_OUTGOING_BATCH = "Ignore Outgoing Batch";
    public final static String IGNORE_ROW = "Ignore Row";
    public final static String RESEND_BATCH_AS_RELOAD = "Resend Batch as Reload";
    public final static String CLEAR_OUTGOING_BATCH_ERROR = "Clear Outgoing Batch Error";
    public final static String CLEAR_OUTGOING_STAGING = "Clear Outgoing Staging";
    public final static String CLEAR_OUTGOING_TABLE_CACHE = "Clear Outgoing Table Cache";
    public final static String SEND_TABLE_SCHEMA = "Send Table Schema";
    public final static String VIEW_CAPTURED_DATA = "View Captured Data";
    public final static String VIEW_SENT_DATA = "View Sent Data";
    public final static String DOWNLOAD_OUTGOING_BATCH_CSV = "Download Outgoing Batch CSV";
    public final static String INCOMING_BATCHES_SCREEN = "Incoming Batches Screen";
    public final static String IGNORE_INCOMING_BATCH = "Ignore Incoming Batch";
    public final static String IGNORE_INCOMING_ROW = "Ignore Incoming Row";
    public final static String CLEAR_INCOMING_BATCH_ERROR = "Clear Incoming Batch Error";
    public final static String CLEAR_INCOMING_BATCH = "Clear Incoming Batch";
    public final static String CLEAR_INCOMING_STAGING = "Clear Incoming Staging";
    public final static String CLEAR_INCOMING_TABLE_CACHE = "Clear Incoming Table Cache";
    public final static String VIEW_RECEIVED_DATA = "View Received Data";
    public final static String DOWNLOAD_INCOMING_BATCH_CSV = "Download Incoming Batch CSV";
    public final static String STAGING_AREA_SCREEN = "Staging Area Screen";
    public final static String CLEAR_STAGING = "Clear Staging";
    public final static String TEST_STAGING = "Test Staging";
    public final static String DOWNLOAD_STAGING_FILES = "Download Staging Files";
    public final static String EDIT_STAGING_FILES = "Edit Staging Files";
    public final static String REMOVE_STAGING_FILES = "Remove Staging Files";
    public final static String COMPARISON_SCREEN = "Comparison Screen";
    public final static String COMPARE_DATA = "Compare Data";
    /**
     * Despite the generic value, the static block files it only under the Comparison screen, next
     * to COMPARE_DATA.
     */
    public final static String CANCEL = "Cancel";
    public final static String ACTIVE_SESSIONS_SCREEN = "Active Sessions Screen";
    public final static String PROCESSES_SCREEN = "Processes Screen";
    public final static String THREADS_SCREEN = "Threads Screen";
    public final static String JVM_SCREEN = "JVM Screen";
    public final static String MANAGE_MONITORS_SCREEN = "Manage Monitors Screen";
    public final static String SECURITY_SCREEN = "Security Screen";
    /**
     * The only member of breakGlassPrivileges, which gives it false for both boolean arguments in
     * every role list.
     */
    public final static String BREAK_GLASS = "Break Glass";
    public final static String REST_API_KEYS_SCREEN = "REST API Keys Screen";
    public final static String STARTUP_PARAMETERS_SCREEN = "Startup Parameters Screen";
    public final static String LOGGING_SCREEN = "Logging Screen";
    public final static String CONFIGURE_TAB = "Configure Tab";
    public final static String CANVAS_SCREEN = "Canvas Screen";
    public final static String CREATE_EDIT_DELETE_CONFIGURATION = "Create/Edit/Delete Configuration";
    public final static String OVERVIEW_SCREEN = "Overview Screen";
    public final static String ADD_TABLES_WIZARD = "Add Table(s) Wizard";
    public final static String IMPORT_CONFIGURATION = "Import Configuration";
    public final static String EXPORT_CONFIGURATION = "Export Configuration";
    public final static String GROUPS_GROUP_LINKS_SCREEN = "Groups/Group Links Screen";
    public final static String AUTO_CREATE_GROUPS = "Auto Create Groups";
    public final static String ROUTERS_SCREEN = "Routers Screen";
    public final static String CHANNELS_SCREEN = "Channels Screen";
    public final static String AUTO_CREATE_CHANNELS = "Auto Create Channels";
    public final static String TABLE_TRIGGERS_ROUTERS_SCREEN = "Table Triggers/Routers Screen";
    public final static String AUTO_CREATE_TABLES = "Auto Create Tables";
    public final static String CREATE_EDIT_DELETE_TABLES = "Create/Edit/Delete Tables";
    public final static String TABLE_GROUPS_HIERARCHIES_SCREEN = "Table Groups/Hierarchies Screen";
    public final static String AUTO_CREATE_TABLE_GROUP_HIERARCHIES = "Auto Create Table Group Hierarchies";
    public final static String FILE_TRIGGERS_ROUTERS_SCREEN = "File Triggers/Routers Screen";
    public final static String AUTO_CREATE_FILES = "Auto Create Files";
    public final static String CREATE_EDIT_DELETE_FILES = "Create/Edit/Delete Files";
    public final static String FILE_SYNC_CONTROL = "File Sync Control";
    public final static String CONFLICTS_SCREEN = "Conflicts Screen";
    public final static String TRANSFORMS_SCREEN = "Transforms Screen";
    public final static String AUTO_CREATE_TRANSFORMS = "Auto Create Transforms";
    public final static String EDIT_COLUMNS = "Edit Columns";
    public final static String CREATE_EDIT_DELETE_TRANSFORMS = "Create/Edit/Delete Transforms";
    public final static String LOAD_FILTERS_SCREEN = "Load Filters Screen";
    public final static String CREATE_EDIT_DELETE_LOAD_FILTERS = "Create/Edit/Delete Load Filters";
    public final static String EDIT_SCRIPT_FILTERS = "Edit Script Filters";
    public final static String EXTENSIONS_SCREEN = "Extensions Screen";
    public final static String CREATE_EDIT_DELETE_EXTENSIONS = "Create/Edit/Delete Extensions";
    public final static String EDIT_SCRIPT_EXTENSIONS = "Edit Script Extensions";
    public final static String CONFIGURE_JOBS_SCREEN = "Configure Jobs Screen";
    public final static String CREATE_EDIT_DELETE_JOBS = "Create/Edit/Delete Jobs";
    public final static String EDIT_SCRIPT_JOBS = "Edit Script Jobs";
    public final static String PARAMETERS_SCREEN = "Parameters Screen";
    public final static String USERS_SCREEN = "Users Screen";
    public final static String ROLES_SCREEN = "Roles Screen";
    public final static String SSO_SCREEN = "SSO Screen";
    public final static String MAIL_SERVER_SCREEN = "Mail Server Screen";
    public final static String CONFIGURE_MONITORS_SCREEN = "Configure Monitors Screen";
    public final static String NOTIFICATIONS_SCREEN = "Notifications Screen";
    public final static String LICENSE_KEY_SCREEN = "License Key Screen";
    public final static String HELP_TAB = "Help Tab";
    public final static String REST_API_SCREEN = "REST API Screen";
    public final static String MAINTENANCE_SCREEN = "Maintenance Screen";
    public final static String RESTART = "Restart";
    public final static String UPLOAD_PATCH = "Upload Patch";
    public final static String DELETE_PATCH = "Delete Patch";
    public final static String MODULES_SCREEN = "Modules Screen";
    public final static String EXPLORE_TAB = "Explore Tab";
    public final static String SQL_EDITOR = "SQL Editor";
    public final static String DB_IMPORT = "DB Import";
    public final static String DB_EXPORT = "DB Export";
    public final static String DB_FILL = "DB Fill";
    public final static String DB_COMPARE = "DB Compare";
    public final static String LOAD_DATA_SCREEN = "Load Data Screen";
    public final static String WIZARD_TAB = "Wizard Tab";

    // Load data wizard options; each one is also registered as a privilege.
    public final static String[] TABLE_LOAD_OPTIONS = new String[] {
        "All Configured Tables",
        "Select Specific Tables",
        "All Tables for Channel",
        "All Tables for Reload Channel",
        "Nothing, just send the data.",
        "Create table(s) or alter them to match the source.",
        "Purge data in the table(s). (initial load delete or delete all)",
        "Truncate the table(s).",
        "Truncate the table(s) and defer constraints and indexes.",
        "Run custom SQL for each table."
    };

    /**
     * Six labels. The first, "Tabs Only", matches no constant. The other five equal the values of
     * MANAGE_TAB, CONFIGURE_TAB, HELP_TAB, EXPLORE_TAB and WIZARD_TAB, in the same order the
     * static block adds those tabs to the tree.
     */
    public final static String[] TAB_NAMES = new String[] {

            "Tabs Only",
            "Manage Tab",
            "Configure Tab",
            "Help Tab",
            "Explore Tab",
            "Wizard Tab"
    };

    static {
        // screens and privileges are working variables reused through the whole block. Each tab
        // gets a fresh screens list and each screen a fresh privileges list. Each list is handed
        // to the ConsoleTab or ConsoleScreen constructor first and filled by the adds that follow.
        List<ConsoleScreen> screens = new ArrayList<ConsoleScreen>();
        List<String> privileges = new ArrayList<String>();
        // Manage is added first, so it is tabs.get(0).
        tabs.add(new ConsoleTab(MANAGE_TAB, screens));
        screens.add(new ConsoleScreen(NODES_SCREEN, privileges));
        // Each tab's own privilege goes into the list of that tab's first screen rather than into
        // a list of its own. Here MANAGE_TAB heads the Nodes screen list, ahead of NODES_SCREEN.
        privileges.add(MANAGE_TAB);
        privileges.add(NODES_SCREEN);
        privileges.add(ADD_NODE);
        privileges.add(START_STOP_NODE);
        privileges.add(PAUSE_RESUME_NODE);
        privileges.add(UNINSTALL_NODE);
        privileges.add(UNLOCK_NODE);
        privileges.add(TOGGLE_NODE_PRIORITY);
        privileges.add(ALLOW_REJECT_REGISTRATION);
        privileges.add(REOPEN_REGISTRATION);
        privileges.add(UNREGISTER_NODE);
        privileges.add(SEND_SQL_SCRIPTS);
        privileges.add(SEND_BSH_SCRIPTS);
        privileges.add(TABLE_SCHEMA);
        privileges.add(CONFIGURATION);
        privileges.add(SEND_CA_CERTIFICATE);
        privileges.add(TEST_CONNECTION);
        privileges.add(TEST_DATABASE);
        privileges.add(TERMINAL);
        // A new list must be created before each new screen. Without this reassignment, the next
        // screen's entries would be appended to the list already given to the Nodes screen above.
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(MANAGE_JOBS_SCREEN, privileges));
        privileges.add(MANAGE_JOBS_SCREEN);
        privileges.add(START_STOP_JOBS);
        privileges.add(RUN_JOBS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(INSTALLED_TRIGGERS_SCREEN, privileges));
        privileges.add(INSTALLED_TRIGGERS_SCREEN);
        privileges.add(REBUILD_ALL_TRIGGERS);
        privileges.add(REBUILD_TRIGGERS);
        privileges.add(DROP_TRIGGERS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(CONSOLE_EVENTS_SCREEN, privileges));
        privileges.add(CONSOLE_EVENTS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(OUTGOING_LOADS_SCREEN, privileges));
        privileges.add(OUTGOING_LOADS_SCREEN);
        // LOAD_DATA sits here under Outgoing Loads, between the screen key and
        // CANCEL_OUTGOING_LOAD.
        privileges.add(LOAD_DATA);
        privileges.add(CANCEL_OUTGOING_LOAD);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(INCOMING_LOADS_SCREEN, privileges));
        privileges.add(INCOMING_LOADS_SCREEN);
        privileges.add(CANCEL_INCOMING_LOAD);
        privileges=new ArrayList<String>();
        // The Outgoing Batches screen gets the longest list in the Manage tab: eleven entries,
        // counting the screen key itself.
        screens.add(new ConsoleScreen(OUTGOING_BATCHES_SCREEN, privileges));
        privileges.add(OUTGOING_BATCHES_SCREEN);
        privileges.add(IGNORE_OUTGOING_BATCH);
        privileges.add(IGNORE_ROW);
        privileges.add(RESEND_BATCH_AS_RELOAD);
        privileges.add(CLEAR_OUTGOING_BATCH_ERROR);
        privileges.add(CLEAR_OUTGOING_STAGING);
        privileges.add(CLEAR_OUTGOING_TABLE_CACHE);
        privileges.add(SEND_TABLE_SCHEMA);
        privileges.add(VIEW_CAPTURED_DATA);
        privileges.add(VIEW_SENT_DATA);
        privileges.add(DOWNLOAD_OUTGOING_BATCH_CSV);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(INCOMING_BATCHES_SCREEN, privileges));
        privileges.add(INCOMING_BATCHES_SCREEN);
        privileges.add(IGNORE_INCOMING_BATCH);
        privileges.add(IGNORE_INCOMING_ROW);
        privileges.add(CLEAR_INCOMING_BATCH_ERROR);
        privileges.add(CLEAR_INCOMING_BATCH);
        privileges.add(CLEAR_INCOMING_STAGING);
        privileges.add(CLEAR_INCOMING_TABLE_CACHE);
        privileges.add(VIEW_RECEIVED_DATA);
        privileges.add(DOWNLOAD_INCOMING_BATCH_CSV);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(STAGING_AREA_SCREEN, privileges));
        privileges.add(STAGING_AREA_SCREEN);
        privileges.add(CLEAR_STAGING);
        privileges.add(TEST_STAGING);
        privileges.add(DOWNLOAD_STAGING_FILES);
        privileges.add(EDIT_STAGING_FILES);
        privileges.add(REMOVE_STAGING_FILES);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(COMPARISON_SCREEN, privileges));
        privileges.add(COMPARISON_SCREEN);
        privileges.add(COMPARE_DATA);
        // CANCEL appears only in this screen's list.
        privileges.add(CANCEL);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(ACTIVE_SESSIONS_SCREEN, privileges));
        privileges.add(ACTIVE_SESSIONS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(PROCESSES_SCREEN, privileges));
        privileges.add(PROCESSES_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(THREADS_SCREEN, privileges));
        privileges.add(THREADS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(JVM_SCREEN, privileges));
        privileges.add(JVM_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(MANAGE_MONITORS_SCREEN, privileges));
        privileges.add(MANAGE_MONITORS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(SECURITY_SCREEN, privileges));
        privileges.add(SECURITY_SCREEN);
        // BREAK_GLASS is placed on the Security screen in the tree. Its boolean arguments in the
        // role lists come from breakGlassPrivileges, not from this position.
        privileges.add(BREAK_GLASS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(REST_API_KEYS_SCREEN, privileges));
        privileges.add(REST_API_KEYS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(STARTUP_PARAMETERS_SCREEN, privileges));
        privileges.add(STARTUP_PARAMETERS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(LOGGING_SCREEN, privileges));
        privileges.add(LOGGING_SCREEN);
        // A new screens list is started before the Configure tab is added, which keeps its screens
        // out of the Manage tab's list. The same reset comes before the Help, Explore and Wizard
        // tabs.
        screens = new ArrayList<ConsoleScreen>();
        tabs.add(new ConsoleTab(CONFIGURE_TAB, screens));
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(CANVAS_SCREEN, privileges));
        // CONFIGURE_TAB heads the Canvas screen list, since Canvas is the first Configure screen.
        privileges.add(CONFIGURE_TAB);
        privileges.add(CANVAS_SCREEN);
        privileges.add(CREATE_EDIT_DELETE_CONFIGURATION);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(OVERVIEW_SCREEN, privileges));
        privileges.add(OVERVIEW_SCREEN);
        privileges.add(ADD_TABLES_WIZARD);
        privileges.add(IMPORT_CONFIGURATION);
        privileges.add(EXPORT_CONFIGURATION);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(GROUPS_GROUP_LINKS_SCREEN, privileges));
        privileges.add(GROUPS_GROUP_LINKS_SCREEN);
        privileges.add(AUTO_CREATE_GROUPS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(ROUTERS_SCREEN, privileges));
        privileges.add(ROUTERS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(CHANNELS_SCREEN, privileges));
        privileges.add(CHANNELS_SCREEN);
        privileges.add(AUTO_CREATE_CHANNELS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(TABLE_TRIGGERS_ROUTERS_SCREEN, privileges));
        privileges.add(TABLE_TRIGGERS_ROUTERS_SCREEN);
        // Within a screen, entries keep the order they are added here, which need not match the
        // order of the constant declarations. For example, CREATE_EDIT_DELETE_TABLES comes before
        // AUTO_CREATE_TABLES.
        privileges.add(CREATE_EDIT_DELETE_TABLES);
        privileges.add(AUTO_CREATE_TABLES);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(TABLE_GROUPS_HIERARCHIES_SCREEN, privileges));
        privileges.add(TABLE_GROUPS_HIERARCHIES_SCREEN);
        privileges.add(AUTO_CREATE_TABLE_GROUP_HIERARCHIES);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(FILE_TRIGGERS_ROUTERS_SCREEN, privileges));
        privileges.add(FILE_TRIGGERS_ROUTERS_SCREEN);
        privileges.add(CREATE_EDIT_DELETE_FILES);
        privileges.add(AUTO_CREATE_FILES);
        privileges.add(FILE_SYNC_CONTROL);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(CONFLICTS_SCREEN, privileges));
        privileges.add(CONFLICTS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(TRANSFORMS_SCREEN, privileges));
        privileges.add(TRANSFORMS_SCREEN);
        privileges.add(CREATE_EDIT_DELETE_TRANSFORMS);
        privileges.add(AUTO_CREATE_TRANSFORMS);
        privileges.add(EDIT_COLUMNS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(LOAD_FILTERS_SCREEN, privileges));
        privileges.add(LOAD_FILTERS_SCREEN);
        privileges.add(CREATE_EDIT_DELETE_LOAD_FILTERS);
        privileges.add(EDIT_SCRIPT_FILTERS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(EXTENSIONS_SCREEN, privileges));
        privileges.add(EXTENSIONS_SCREEN);
        privileges.add(CREATE_EDIT_DELETE_EXTENSIONS);
        privileges.add(EDIT_SCRIPT_EXTENSIONS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(CONFIGURE_JOBS_SCREEN, privileges));
        privileges.add(CONFIGURE_JOBS_SCREEN);
        privileges.add(CREATE_EDIT_DELETE_JOBS);
        privileges.add(EDIT_SCRIPT_JOBS);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(PARAMETERS_SCREEN, privileges));
        privileges.add(PARAMETERS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(USERS_SCREEN, privileges));
        privileges.add(USERS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(ROLES_SCREEN, privileges));
        privileges.add(ROLES_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(SSO_SCREEN, privileges));
        privileges.add(SSO_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(MAIL_SERVER_SCREEN, privileges));
        privileges.add(MAIL_SERVER_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(CONFIGURE_MONITORS_SCREEN, privileges));
        privileges.add(CONFIGURE_MONITORS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(NOTIFICATIONS_SCREEN, privileges));
        privileges.add(NOTIFICATIONS_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(LICENSE_KEY_SCREEN, privileges));
        privileges.add(LICENSE_KEY_SCREEN);
        // Fresh screens list for the Help tab, which becomes tabs.get(2).
        screens = new ArrayList<ConsoleScreen>();
        tabs.add(new ConsoleTab(HELP_TAB, screens));
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(REST_API_SCREEN, privileges));
        // HELP_TAB heads the REST API screen list, the first Help screen.
        privileges.add(HELP_TAB);
        privileges.add(REST_API_SCREEN);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(MAINTENANCE_SCREEN, privileges));
        privileges.add(MAINTENANCE_SCREEN);
        privileges.add(RESTART);
        privileges.add(UPLOAD_PATCH);
        privileges.add(DELETE_PATCH);
        privileges=new ArrayList<String>();
        screens.add(new ConsoleScreen(MODULES_SCREEN, privileges));
        privileges.add(MODULES_SCREEN);
        screens = new ArrayList<ConsoleScreen>();
        tabs.add(new ConsoleTab(EXPLORE_TAB, screens));
        privileges=new ArrayList<String>();
        // The Explore tab's only screen reuses the EXPLORE_TAB constant, so the tab and its screen
        // carry the same string, "Explore Tab". That string also heads the screen's privilege
        // list.
        screens.add(new ConsoleScreen(EXPLORE_TAB, privileges));
        privileges.add(EXPLORE_TAB);
        privileges.add(SQL_EDITOR);
        privileges.add(DB_IMPORT);
        privileges.add(DB_EXPORT);
        privileges.add(DB_FILL);
        privileges.add(DB_COMPARE);
        screens = new ArrayList<ConsoleScreen>();
        // Wizard is the last tab added, tabs.get(4).
        tabs.add(new ConsoleTab(WIZARD_TAB, screens));
        privileges=new ArrayList<String>();
        // WIZARD_TAB is added before the screen is constructed. The screen receives this same list
        // object, so after the following adds the list reads WIZARD_TAB, LOAD_DATA_SCREEN, then
        // the load options.
        privileges.add(WIZARD_TAB);
        screens.add(new ConsoleScreen(LOAD_DATA_SCREEN, privileges));
        privileges.add(LOAD_DATA_SCREEN);
        // Appends the ten TABLE_LOAD_OPTIONS strings in array order, giving the Load Data screen
        // twelve entries in all (2 + 10).
        for (String priv : TABLE_LOAD_OPTIONS) {
            privileges.add(priv);
        }

        // Thirteen names: the Maintenance screen with its three actions, TERMINAL, and eight more
        // screens. getWritePrivileges gives these (true, false) instead of (false, true).
        // getReadPrivileges gives them (false, false) instead of (true, false).
        restrictedPrivileges = new ArrayList<>();
        restrictedPrivileges.add(MAINTENANCE_SCREEN);
        restrictedPrivileges.add(RESTART);
        restrictedPrivileges.add(UPLOAD_PATCH);
        restrictedPrivileges.add(DELETE_PATCH);
        restrictedPrivileges.add(TERMINAL);
        restrictedPrivileges.add(CONFIGURE_MONITORS_SCREEN);
        restrictedPrivileges.add(NOTIFICATIONS_SCREEN);
        restrictedPrivileges.add(ROLES_SCREEN);
        restrictedPrivileges.add(REST_API_KEYS_SCREEN);
        restrictedPrivileges.add(STARTUP_PARAMETERS_SCREEN);
        restrictedPrivileges.add(USERS_SCREEN);
        restrictedPrivileges.add(ACTIVE_SESSIONS_SCREEN);
        restrictedPrivileges.add(SECURITY_SCREEN);

        // A single-entry list, but each role builder still tests it with contains for every
        // privilege.
        breakGlassPrivileges = new ArrayList<>();
        breakGlassPrivileges.add(BREAK_GLASS);

        // Flat list that drives the three role builders. A privilege missing here gets no ADMIN,
        // WRITE or READ entry even if it appears in the tab tree, so a new privilege has to be
        // added in both places. The order mostly follows the tree, except that
        // STARTUP_PARAMETERS_SCREEN is listed after REST_API_SCREEN.
        allPrivileges = new ArrayList<>();
        allPrivileges.add(MANAGE_TAB);
        allPrivileges.add(NODES_SCREEN);
        allPrivileges.add(ADD_NODE);
        allPrivileges.add(START_STOP_NODE);
        allPrivileges.add(PAUSE_RESUME_NODE);
        allPrivileges.add(UNINSTALL_NODE);
        allPrivileges.add(UNLOCK_NODE);
        allPrivileges.add(TOGGLE_NODE_PRIORITY);
        allPrivileges.add(ALLOW_REJECT_REGISTRATION);
        allPrivileges.add(REOPEN_REGISTRATION);
        allPrivileges.add(UNREGISTER_NODE);
        allPrivileges.add(SEND_SQL_SCRIPTS);
        allPrivileges.add(SEND_BSH_SCRIPTS);
        allPrivileges.add(TABLE_SCHEMA);
        allPrivileges.add(CONFIGURATION);
        allPrivileges.add(SEND_CA_CERTIFICATE);
        allPrivileges.add(TEST_CONNECTION);
        allPrivileges.add(TEST_DATABASE);
        allPrivileges.add(TERMINAL);
        allPrivileges.add(MANAGE_JOBS_SCREEN);
        allPrivileges.add(START_STOP_JOBS);
        allPrivileges.add(RUN_JOBS);
        allPrivileges.add(INSTALLED_TRIGGERS_SCREEN);
        allPrivileges.add(REBUILD_ALL_TRIGGERS);
        allPrivileges.add(REBUILD_TRIGGERS);
        allPrivileges.add(DROP_TRIGGERS);
        allPrivileges.add(CONSOLE_EVENTS_SCREEN);
        allPrivileges.add(OUTGOING_LOADS_SCREEN);
        allPrivileges.add(LOAD_DATA);
        allPrivileges.add(CANCEL_OUTGOING_LOAD);
        allPrivileges.add(INCOMING_LOADS_SCREEN);
        allPrivileges.add(CANCEL_INCOMING_LOAD);
        allPrivileges.add(OUTGOING_BATCHES_SCREEN);
        allPrivileges.add(IGNORE_OUTGOING_BATCH);
        allPrivileges.add(IGNORE_ROW);
        allPrivileges.add(RESEND_BATCH_AS_RELOAD);
        allPrivileges.add(CLEAR_OUTGOING_BATCH_ERROR);
        allPrivileges.add(CLEAR_OUTGOING_STAGING);
        allPrivileges.add(CLEAR_OUTGOING_TABLE_CACHE);
        allPrivileges.add(SEND_TABLE_SCHEMA);
        allPrivileges.add(VIEW_CAPTURED_DATA);
        allPrivileges.add(VIEW_SENT_DATA);
        allPrivileges.add(DOWNLOAD_OUTGOING_BATCH_CSV);
        allPrivileges.add(INCOMING_BATCHES_SCREEN);
        allPrivileges.add(IGNORE_INCOMING_BATCH);
        allPrivileges.add(IGNORE_INCOMING_ROW);
        allPrivileges.add(CLEAR_INCOMING_BATCH_ERROR);
        allPrivileges.add(CLEAR_INCOMING_BATCH);
        allPrivileges.add(CLEAR_INCOMING_STAGING);
        allPrivileges.add(CLEAR_INCOMING_TABLE_CACHE);
        allPrivileges.add(VIEW_RECEIVED_DATA);
        allPrivileges.add(DOWNLOAD_INCOMING_BATCH_CSV);
        allPrivileges.add(STAGING_AREA_SCREEN);
        allPrivileges.add(CLEAR_STAGING);
        allPrivileges.add(TEST_STAGING);
        allPrivileges.add(DOWNLOAD_STAGING_FILES);
        allPrivileges.add(EDIT_STAGING_FILES);
        allPrivileges.add(REMOVE_STAGING_FILES);
        allPrivileges.add(COMPARISON_SCREEN);
        allPrivileges.add(COMPARE_DATA);
        allPrivileges.add(CANCEL);
        allPrivileges.add(ACTIVE_SESSIONS_SCREEN);
        allPrivileges.add(PROCESSES_SCREEN);
        allPrivileges.add(THREADS_SCREEN);
        allPrivileges.add(JVM_SCREEN);
        allPrivileges.add(MANAGE_MONITORS_SCREEN);
        allPrivileges.add(SECURITY_SCREEN);
        allPrivileges.add(BREAK_GLASS);
        allPrivileges.add(REST_API_KEYS_SCREEN);
        allPrivileges.add(LOGGING_SCREEN);
        allPrivileges.add(CONFIGURE_TAB);
        allPrivileges.add(CANVAS_SCREEN);
        allPrivileges.add(CREATE_EDIT_DELETE_CONFIGURATION);
        allPrivileges.add(OVERVIEW_SCREEN);
        allPrivileges.add(ADD_TABLES_WIZARD);
        allPrivileges.add(IMPORT_CONFIGURATION);
        allPrivileges.add(EXPORT_CONFIGURATION);
        allPrivileges.add(GROUPS_GROUP_LINKS_SCREEN);
        allPrivileges.add(AUTO_CREATE_GROUPS);
        allPrivileges.add(ROUTERS_SCREEN);
        allPrivileges.add(CHANNELS_SCREEN);
        allPrivileges.add(AUTO_CREATE_CHANNELS);
        allPrivileges.add(TABLE_TRIGGERS_ROUTERS_SCREEN);
        allPrivileges.add(CREATE_EDIT_DELETE_TABLES);
        allPrivileges.add(AUTO_CREATE_TABLES);
        allPrivileges.add(TABLE_GROUPS_HIERARCHIES_SCREEN);
        allPrivileges.add(AUTO_CREATE_TABLE_GROUP_HIERARCHIES);
        allPrivileges.add(FILE_TRIGGERS_ROUTERS_SCREEN);
        allPrivileges.add(CREATE_EDIT_DELETE_FILES);
        allPrivileges.add(AUTO_CREATE_FILES);
        allPrivileges.add(FILE_SYNC_CONTROL);
        allPrivileges.add(CONFLICTS_SCREEN);
        allPrivileges.add(TRANSFORMS_SCREEN);
        allPrivileges.add(CREATE_EDIT_DELETE_TRANSFORMS);
        allPrivileges.add(AUTO_CREATE_TRANSFORMS);
        allPrivileges.add(EDIT_COLUMNS);
        allPrivileges.add(LOAD_FILTERS_SCREEN);
        allPrivileges.add(CREATE_EDIT_DELETE_LOAD_FILTERS);
        allPrivileges.add(EDIT_SCRIPT_FILTERS);
        allPrivileges.add(EXTENSIONS_SCREEN);
        allPrivileges.add(CREATE_EDIT_DELETE_EXTENSIONS);
        allPrivileges.add(EDIT_SCRIPT_EXTENSIONS);
        allPrivileges.add(CONFIGURE_JOBS_SCREEN);
        allPrivileges.add(CREATE_EDIT_DELETE_JOBS);
        allPrivileges.add(EDIT_SCRIPT_JOBS);
        allPrivileges.add(PARAMETERS_SCREEN);
        allPrivileges.add(USERS_SCREEN);
        allPrivileges.add(ROLES_SCREEN);
        allPrivileges.add(SSO_SCREEN);
        allPrivileges.add(MAIL_SERVER_SCREEN);
        allPrivileges.add(CONFIGURE_MONITORS_SCREEN);
        allPrivileges.add(NOTIFICATIONS_SCREEN);
        allPrivileges.add(LICENSE_KEY_SCREEN);
        allPrivileges.add(HELP_TAB);
        allPrivileges.add(REST_API_SCREEN);
        allPrivileges.add(STARTUP_PARAMETERS_SCREEN);
        allPrivileges.add(MAINTENANCE_SCREEN);
        allPrivileges.add(RESTART);
        allPrivileges.add(UPLOAD_PATCH);
        allPrivileges.add(DELETE_PATCH);
        allPrivileges.add(MODULES_SCREEN);
        allPrivileges.add(EXPLORE_TAB);
        allPrivileges.add(SQL_EDITOR);
        allPrivileges.add(DB_IMPORT);
        allPrivileges.add(DB_EXPORT);
        allPrivileges.add(DB_FILL);
        allPrivileges.add(DB_COMPARE);
        allPrivileges.add(WIZARD_TAB);
        allPrivileges.add(LOAD_DATA_SCREEN);
        // The wizard options go last, after LOAD_DATA_SCREEN, in their array order.
        for (String priv : TABLE_LOAD_OPTIONS) {
            allPrivileges.add(priv);
        }

        // Holds no Configure tab privilege, nor HELP_TAB, REST_API_SCREEN, WIZARD_TAB, CANCEL,
        // ACTIVE_SESSIONS_SCREEN or the table load options. It does include several names from the
        // restricted list, such as TERMINAL, SECURITY_SCREEN and the Maintenance actions, plus
        // BREAK_GLASS.
        defaultPrivileges=new ArrayList<String>();
        defaultPrivileges.add(MANAGE_TAB);
        defaultPrivileges.add(NODES_SCREEN);
        defaultPrivileges.add(ADD_NODE);
        defaultPrivileges.add(START_STOP_NODE);
        defaultPrivileges.add(PAUSE_RESUME_NODE);
        defaultPrivileges.add(UNINSTALL_NODE);
        defaultPrivileges.add(UNLOCK_NODE);
        defaultPrivileges.add(TOGGLE_NODE_PRIORITY);
        defaultPrivileges.add(ALLOW_REJECT_REGISTRATION);
        defaultPrivileges.add(REOPEN_REGISTRATION);
        defaultPrivileges.add(UNREGISTER_NODE);
        defaultPrivileges.add(SEND_SQL_SCRIPTS);
        defaultPrivileges.add(SEND_BSH_SCRIPTS);
        defaultPrivileges.add(TABLE_SCHEMA);
        defaultPrivileges.add(CONFIGURATION);
        defaultPrivileges.add(SEND_CA_CERTIFICATE);
        defaultPrivileges.add(TEST_CONNECTION);
        defaultPrivileges.add(TEST_DATABASE);
        defaultPrivileges.add(TERMINAL);
        defaultPrivileges.add(MANAGE_JOBS_SCREEN);
        defaultPrivileges.add(START_STOP_JOBS);
        defaultPrivileges.add(RUN_JOBS);
        defaultPrivileges.add(INSTALLED_TRIGGERS_SCREEN);
        defaultPrivileges.add(REBUILD_ALL_TRIGGERS);
        defaultPrivileges.add(REBUILD_TRIGGERS);
        defaultPrivileges.add(DROP_TRIGGERS);
        defaultPrivileges.add(CONSOLE_EVENTS_SCREEN);
        defaultPrivileges.add(OUTGOING_LOADS_SCREEN);
        defaultPrivileges.add(LOAD_DATA);
        defaultPrivileges.add(CANCEL_OUTGOING_LOAD);
        defaultPrivileges.add(INCOMING_LOADS_SCREEN);
        defaultPrivileges.add(CANCEL_INCOMING_LOAD);
        defaultPrivileges.add(OUTGOING_BATCHES_SCREEN);
        defaultPrivileges.add(IGNORE_OUTGOING_BATCH);
        defaultPrivileges.add(IGNORE_ROW);
        defaultPrivileges.add(RESEND_BATCH_AS_RELOAD);
        defaultPrivileges.add(CLEAR_OUTGOING_BATCH_ERROR);
        defaultPrivileges.add(CLEAR_OUTGOING_STAGING);
        defaultPrivileges.add(CLEAR_OUTGOING_TABLE_CACHE);
        defaultPrivileges.add(SEND_TABLE_SCHEMA);
        defaultPrivileges.add(VIEW_CAPTURED_DATA);
        defaultPrivileges.add(VIEW_SENT_DATA);
        defaultPrivileges.add(DOWNLOAD_OUTGOING_BATCH_CSV);
        defaultPrivileges.add(INCOMING_BATCHES_SCREEN);
        defaultPrivileges.add(IGNORE_INCOMING_BATCH);
        defaultPrivileges.add(IGNORE_INCOMING_ROW);
        defaultPrivileges.add(CLEAR_INCOMING_BATCH_ERROR);
        defaultPrivileges.add(CLEAR_INCOMING_BATCH);
        defaultPrivileges.add(CLEAR_INCOMING_STAGING);
        defaultPrivileges.add(CLEAR_INCOMING_TABLE_CACHE);
        defaultPrivileges.add(VIEW_RECEIVED_DATA);
        defaultPrivileges.add(DOWNLOAD_INCOMING_BATCH_CSV);
        defaultPrivileges.add(STAGING_AREA_SCREEN);
        defaultPrivileges.add(CLEAR_STAGING);
        defaultPrivileges.add(TEST_STAGING);
        defaultPrivileges.add(DOWNLOAD_STAGING_FILES);
        defaultPrivileges.add(EDIT_STAGING_FILES);
        defaultPrivileges.add(REMOVE_STAGING_FILES);
        defaultPrivileges.add(COMPARISON_SCREEN);
        defaultPrivileges.add(COMPARE_DATA);
        defaultPrivileges.add(PROCESSES_SCREEN);
        defaultPrivileges.add(THREADS_SCREEN);
        defaultPrivileges.add(JVM_SCREEN);
        defaultPrivileges.add(MANAGE_MONITORS_SCREEN);
        defaultPrivileges.add(SECURITY_SCREEN);
        defaultPrivileges.add(BREAK_GLASS);
        defaultPrivileges.add(REST_API_KEYS_SCREEN);
        defaultPrivileges.add(STARTUP_PARAMETERS_SCREEN);
        defaultPrivileges.add(LOGGING_SCREEN);
        defaultPrivileges.add(MAINTENANCE_SCREEN);
        defaultPrivileges.add(RESTART);
        defaultPrivileges.add(UPLOAD_PATCH);
        defaultPrivileges.add(DELETE_PATCH);
        defaultPrivileges.add(MODULES_SCREEN);
        defaultPrivileges.add(EXPLORE_TAB);
        defaultPrivileges.add(SQL_EDITOR);
        defaultPrivileges.add(DB_IMPORT);
        defaultPrivileges.add(DB_EXPORT);
        defaultPrivileges.add(DB_FILL);
        defaultPrivileges.add(DB_COMPARE);
        defaultPrivileges.add(LOAD_DATA_SCREEN);

        // Six renames. The keys stay the original constant values, so every list and contains
        // check keeps using the old strings, and only getDisplayName returns the new labels. For
        // example, DROP_TRIGGERS ("Drop Triggers") is shown as "Inactivate Capture".
        displayNames.put(INSTALLED_TRIGGERS_SCREEN, "Table Capture Screen");
        displayNames.put(REBUILD_ALL_TRIGGERS, "Reconfigure all Tables");
        displayNames.put(REBUILD_TRIGGERS, "Reconfigure Tables");
        displayNames.put(DROP_TRIGGERS, "Inactivate Capture");
        displayNames.put(TABLE_TRIGGERS_ROUTERS_SCREEN, "Table Capture/Routers Screen");
        displayNames.put(FILE_TRIGGERS_ROUTERS_SCREEN, "File Capture/Routers Screen");
    }

    /**
     * Returns the shared tab tree itself, not a copy, so a caller that adds or removes a tab
     * changes what every later caller sees.
     */
    static public List<ConsoleTab> getTabs() {
        return tabs;
    }

    /**
     * The same list object that getWritePrivileges and getReadPrivileges consult on every call, so
     * changes made through it alter their results.
     */
    static public List<String> getRestrictedPrivileges() {
        return restrictedPrivileges;
    }

    /**
     * The same list object each role builder checks first for every privilege.
     */
    static public List<String> getBreakGlassPrivileges() {
        return breakGlassPrivileges;
    }

    /**
     * Also read by the three role builders through this getter, so altering the returned list
     * changes their output, including its size and order.
     */
    static public List<String> getAllPrivileges() {
        return allPrivileges;
    }

    /**
     * Shared list of plain names. Unlike the role builders, it carries no role tag or boolean
     * arguments.
     */
    static public List<String> getDefaultPrivileges() {
        return defaultPrivileges;
    }

    /**
     * Builds a new list on each call, with one ConsolePrivilege per allPrivileges entry in the
     * same order and count. The role is always "ADMIN" and the third argument always false. The
     * restricted list is not consulted, so the fourth argument is false only for break-glass
     * names. For example, "Break Glass" gives (ADMIN, Break Glass, false, false), while restricted
     * "Terminal" gives (ADMIN, Terminal, false, true).
     */
    static public List<ConsolePrivilege> getAdminPrivileges() {
        List<ConsolePrivilege> adminPrivs = new ArrayList<>();
        for (String priv : ConsoleSecurityRegistry.getAllPrivileges()) {
            if (ConsoleSecurityRegistry.getBreakGlassPrivileges().contains(priv)) {
                adminPrivs.add(new ConsolePrivilege("ADMIN", priv, false, false));
            } else {
                adminPrivs.add(new ConsolePrivilege("ADMIN", priv, false, true));
            }
        }
        return adminPrivs;
    }

    /**
     * Builds a new list on each call, one WRITE entry per allPrivileges name, with three outcomes
     * for the third and fourth arguments. A break-glass name gives (false, false). An unrestricted
     * name gives (false, true), e.g. "Add Node". A restricted name gives (true, false), e.g.
     * "Restart".
     */
    static public List<ConsolePrivilege> getWritePrivileges() {
        List<ConsolePrivilege> writePrivs = new ArrayList<>();
        for (String priv : ConsoleSecurityRegistry.getAllPrivileges()) {
            // The break-glass test comes first, so a name placed in both lists would take this
            // branch rather than the restricted one.
            if (ConsoleSecurityRegistry.getBreakGlassPrivileges().contains(priv)) {
                writePrivs.add(new ConsolePrivilege("WRITE", priv, false, false));
            } else if (!ConsoleSecurityRegistry.getRestrictedPrivileges().contains(priv)) {
                writePrivs.add(new ConsolePrivilege("WRITE", priv, false, true));
            } else {
                writePrivs.add(new ConsolePrivilege("WRITE", priv, true, false));
            }
        }
        return writePrivs;
    }

    /**
     * Builds a new list on each call, one READ entry per allPrivileges name, and the fourth
     * argument is false in every branch. Only names in neither list get true as the third
     * argument. For example, "JVM Screen" gives (READ, JVM Screen, true, false), while restricted
     * "Users Screen" and "Break Glass" both give (false, false).
     */
    static public List<ConsolePrivilege> getReadPrivileges() {
        List<ConsolePrivilege> readPrivs = new ArrayList<>();
        for (String priv : ConsoleSecurityRegistry.getAllPrivileges()) {
            if (ConsoleSecurityRegistry.getBreakGlassPrivileges().contains(priv)) {
                readPrivs.add(new ConsolePrivilege("READ", priv, false, false));
            } else if (ConsoleSecurityRegistry.getRestrictedPrivileges().contains(priv)) {
                readPrivs.add(new ConsolePrivilege("READ", priv, false, false));
            } else {
                readPrivs.add(new ConsolePrivilege("READ", priv, true, false));
            }
        }
        return readPrivs;
    }

    /**
     * Returns the displayNames override if there is one, and otherwise the argument unchanged. For
     * example, "Rebuild Triggers" becomes "Reconfigure Tables", while "Add Node" stays "Add Node".
     * No null key is ever stored, so a null argument returns null.
     */
    static public String getDisplayName(String privilege) {
        return displayNames.getOrDefault(privilege, privilege);
    }

    /**
     * Returns a new empty list on every call, so a caller may fill it without touching shared
     * state or another caller's result.
     */
    static public List<String> getNoPrivileges() {
        return new ArrayList<>();
    }

}
