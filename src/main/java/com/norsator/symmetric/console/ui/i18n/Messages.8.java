package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

// UI text constants for panels, dialogs, wizards and menus.
public abstract class Messages extends ListResourceBundle implements Serializable {

    /**
     * Every field here is a compile-time constant, so the literal is copied into the code that
     * reads it, and a changed value shows up only after that code is recompiled. The class is
     * abstract and does not implement getContents(), so only a subclass that supplies that array
     * can be loaded as a bundle.
     */
    public static final String FileCaptureEditPanel_Help_TriggerId = "The file id is a unique user provided id by which the file capture definition can be referenced.  It is usually named after the file or directory itself.";
    /**
     * The single %s sits inside quotes. Formatting this without an argument throws
     * MissingFormatArgumentException.
     */
    public static final String FileRouterEditPanel_Title = "Edit '%s' File Routing";
    public static final String FileRouterNewPanel_Title = "New File Router";
    public static final String FileRouterEditPanel_Description = "File routing will link file capture and routers";
    public static final String TableCapturePanel_MissingTableCapture = "Missing Table Capture";
    /**
     * The two trailing spaces are part of the value, so any text appended directly follows them.
     */
    public static final String TableCapturePanel_Description = "Below is a list of tables that are expected to be set up for capture on this node.  If the table capture is missing or could not be set up there will be an indication.  ";
    public static final String TableCapturePanel_Show_Sym_Tables = "Show sym_ tables";
    public static final String TableCapturePanel_Reconfigure_Confirm_Title = "Confirm Reconfigure Table Capture";
    /**
     * %s takes any object. For example, String.format(TableCapturePanel_Reconfigure_Confirm, 3)
     * gives "Do you want to reconfigure the selected 3 table(s) for capture?".
     */
    public static final String TableCapturePanel_Reconfigure_Confirm = "Do you want to reconfigure the selected %s table(s) for capture?";
    public static final String TableCapturePanel_ReconfigureAll_Confirm = "Do you want to reconfigure all tables for capture?";
    public static final String TableCapturePanel_Reconfigure_Confirm_Force = "Force reconfigure even if no changes are detected";
    /**
     * Same pattern as the reconfigure prompt: the table count fills %s, and "table(s)" covers both
     * one table and many.
     */
    public static final String TableCapturePanel_Inactivate_Confirm = "Do you want to inactivate capture for %s table(s)?";
    /**
     * The trigger id fills %s and is shown in single quotes.
     */
    public static final String TableCapturePanel_View_Text_Title = "View Text of '%s' Trigger";
    public static final String TableCapturePanel_View_Text_No_Triggers = "There are no insert, update, or delete triggers associated with the id '%s'.";
    public static final String TableCapturePanel_Active = "Active";
    /**
     * The value ends in two spaces, as the table capture description does.
     */
    public static final String ConsoleEventsPanel_Description = "Below is a list of events that have occurred in the web console.  ";
    public static final String DbExportDialog_Title = "Database Export";
    public static final String DbExportDialog_Tables_Description = "Please select from the following tables";
    public static final String DbExportDialog_Options_Description = "Please choose from the following options";
    public static final String DbExportDialog_Format = "Format";
    public static final String DbExportDialog_Compatibility = "Compatibility";
    public static final String DbExportDialog_Create_Info = "Create Tables";
    public static final String DbExportDialog_DropTables = "Drop Tables";
    public static final String DbExportDialog_Data = "Insert Data";
    public static final String DbExportDialog_Foreign_Keys = "Create Foreign Keys";
    public static final String DbExportDialog_Indices = "Create Indices";
    public static final String DbExportDialog_Quoted_Identifiers = "Qualify with Quoted Identifiers";
    public static final String DbExportDialog_FormatAction = "Format is required";
    public static final String DbExportDialog_CompatibilityAction = "Compatiblity for SQL Format";
    public static final String DbExportDialog_File_Button = "Export as a file";
    public static final String DbExportDialog_Editor_Button = "Export to the SQL Editor";
    public static final String DbExportDialog_Export_Options = "Export Options";
    public static final String DbImportDialog_Title = "Database Import";
    public static final String DbImportDialog_Description = "Please select from the following options";
    public static final String DbImportDialog_Force = "Force";
    public static final String DbImportDialog_Ignore = "Ignore";
    public static final String DbImportDialog_Replace = "Replace";
    public static final String DbImportDialog_Alter = "Alter";
    public static final String DbImportDialog_Alter_Case = "Alter Case";
    public static final String DbFillDialog_Title = "Database Fill";
    public static final String DbFillDialog_Tables_Description = "Please select from the following tables";
    public static final String DbFillDialog_Options_Description = "Please choose from the following options";
    public static final String DbFillDialog_Continue = "Continue (ignore ANY errors and continue to modify)";
    public static final String DbFillDialog_Cascade = "Cascade (include FK dependent tables not included in selected tables)";
    public static final String DbFillDialog_Confirm_Window_Caption = "Confirm";
    /**
     * The window caption, message and two button captions for this confirmation are separate
     * constants, so each can be reworded alone.
     */
    public static final String DbFillDialog_Confirm_Message = "Are you sure?  Please note that this will effect data in the selected tables.  Make sure you have a backup of your data.";
    public static final String DbFillDialog_Confirm_Ok_Caption = "Fill...";
    public static final String DbFillDialog_Confirm_Cancel_Caption = "Cancel";
    public static final String TableSelectionPanel_Description = "Please select from the following tables";
    /**
     * The text matches TableCapturePanel_Show_Sym_Tables, but the constants are separate, so
     * changing one leaves the other as it is.
     */
    public static final String TableSelectionPanel_Show_Sym_Tables = "Show sym_ tables";
    public static final String TableSelectionPanel_Show_Configured_Tables = "Show configured tables only";
    public static final String ViewPropertiesWindow_Title = "View Properties";
    public static final String InsertDialog_Title = "Insert Into";
    public static final String SettingsDialog_Title = "Sql Explorer Settings";
    public static final String FileSyncPanel_FileSync_Disabled = "File Sync is currently disabled.";
    /**
     * The two newline characters set the note apart from the question. The text names the
     * parameter file.sync.enable literally, so renaming that parameter means editing this string
     * too.
     */
    public static final String FileSyncPanel_FileSync_ConfirmEnable = "Enable file sync for all nodes?\n\n  (For only certain nodes, use the Configure->Parameters screen to enable them with the file.sync.enable parameter.)";
    public static final String FileSyncPanel_No_FileSync_Channels = "There are no channels configured for File Sync.";
    public static final String BuiltInVariables = "Built-in Variables";
    /**
     * Each entry reads "name - Type". Entries that begin with a colon keep the colon as part of
     * the shown name. These are display text only, so editing them renames nothing.
     */
    public static final String BuiltInVariable_BshContext = "bshContext - Map<String, Object>";
    public static final String BuiltInVariable_ChannelId = "channelId - String";
    public static final String BuiltInVariable_Context = "context - DataContext";
    public static final String BuiltInVariable_CurrentValue = "currentValue - String";
    public static final String BuiltInVariable_Data = "data - CsvData";
    public static final String BuiltInVariable_DataEventType = ":DATA_EVENT_TYPE - String";
    public static final String BuiltInVariable_DataMetaData = "dataMetaData - DataMetaData";
    public static final String BuiltInVariable_Engine = "engine - ISymmetricEngine";
    public static final String BuiltInVariable_Error = "error - Exception";
    public static final String BuiltInVariable_ExternalData = ":EXTERNAL_DATA - String";
    public static final String BuiltInVariable_IdentityNodeId = "identityNodeId - String";
    public static final String BuiltInVariable_IncludeOn = "includeOn - IncludeOnType";
    public static final String BuiltInVariable_InitialLoad = "initialLoad - boolean";
    public static final String BuiltInVariable_Log = "log - Logger";
    public static final String BuiltInVariable_NodeGroupId = ":NODE_GROUP_ID - String";
    public static final String BuiltInVariable_NodeIds = "nodeIds - Set<String>";
    public static final String BuiltInVariable_Nodes = "nodes - Set<Node>";
    public static final String BuiltInVariable_OldValue = "oldValue - String";
    public static final String BuiltInVariable_SourceCatalogName = "sourceCatalogName - String";
    public static final String BuiltInVariable_SourceDmlType = "sourceDmlType - DataEventType";
    public static final String BuiltInVariable_SourceDmlTypeString = "sourceDmlTypeString - String";
    public static final String BuiltInVariable_SourceNode = "sourceNode - Object";
    public static final String BuiltInVariable_SourceNodeExternalId = "sourceNodeExternalId - Object";
    public static final String BuiltInVariable_SourceNodeGroupId = "sourceNodeGroupId - Object";
    public static final String BuiltInVariable_SourceNodeId = "sourceNodeId - Object";
    public static final String BuiltInVariable_SourceSchemaName = "sourceSchemaName - String";
    public static final String BuiltInVariable_SourceTableName = "sourceTableName - String";
    public static final String BuiltInVariable_SqlTemplate = "sqlTemplate - ISqlTemplate";
    public static final String BuiltInVariable_Table = "table - Table";
    public static final String BuiltInVariable_TableName = ":TABLE_NAME - String";
    public static final String BuiltInVariable_TargetNode = "targetNode - Object";
    public static final String BuiltInVariable_TargetNodeExternalId = "targetNodeExternalId - Object";
    public static final String BuiltInVariable_TargetNodeGroupId = "targetNodeGroupId - Object";
    public static final String BuiltInVariable_TargetNodeId = "targetNodeId - Object";
    public static final String BuiltInVariable_TargetNodes = "targetNodes - Set<String>";
    public static final String BuiltInVariable_TransformColumn = "transformColumn - TransformColumn";
    public static final String BuiltInVariable_TransformedData = "transformedData - TransformedData";
    public static final String Variables = "Variables";
    /**
     * Same "name - Type" layout as the built-in variable entries above. Note that context is
     * listed here with a different type than in that list.
     */
    public static final String Variables_Context = "context - SimpleRouterContext";
    public static final String Variables_DataMetaData = "dataMetaData - DataMetaData";
    public static final String Variables_Engine = "engine - ISymmetricEngine";
    public static final String Variables_InitialLoad = "initialLoad - boolean";
    public static final String Variables_InitialLoadSelectUsed = "initialLoadSelectUsed - boolean";
    public static final String Variables_Log = "log - Logger";
    public static final String Variables_Nodes = "nodes - Set<Node>";
    public static final String Variables_TriggerRouter = "triggerRouter - TriggerRouter";
    public static final String Snippets = "Snippets";
    /**
     * These snippets are literal code text, so the argument names, parentheses and trailing
     * semicolons are all part of the value.
     */
    public static final String SnippetsAddNodeId = "addNodeId(nodeId, routeToNodes, nodes);";
    public static final String SnippetsGetDataMap = "Map<String, String> map = getDataMap(dataMetaData, symmetricDialect);";
    public static final String SnippetsGetDataObjectMap = "Map<String, Object> map = getDataObjectMap(dataMetaData, symmetricDialect, true);";
    public static final String SnippetsToNodeIds = "toNodeIds(nodes, routeToNodes);";
    public static final String SnippetsToExternalsIds = "toExternalIds(nodes);";
    public static final String DataVariables = "Data Variables";
    public static final String DataVariable_ExternalData = "EXTERNAL_DATA";
    public static final String ViolationPanel_Title = "Violation";
    public static final String LicensePanel_Title = "License";
    public static final String Menu_Dashboard = "Dashboard";
    public static final String Menu_Configure = "Configure";
    public static final String Menu_Explore = "Explore";
    public static final String Menu_Manage = "Manage";
    public static final String Menu_Wizards = "Wizards";
    public static final String Menu_Help = "Help";
    public static final String SubMenu_Wizards_ConnectNode = "Connect A Node";
    public static final String SubMenu_Wizards_Table = "Add Table(s) Wizard";
    public static final String Menu_QuickStart = "Quick Start";
    public static final String ConfigScreen_Menu_Overview = "Overview";
    public static final String ConfigScreen_Menu_Synchronization = "Synchronization";
    public static final String ConfigScreen_Menu_Tools = "Tools";
    public static final String ConfigScreen_Menu_Synchronization_Export = "Export";
    public static final String ConfigScreen_Menu_Synchronization_Import = "Import";
    public static final String ConfigScreen_Menu_Synchronization_Uninstall = "Uninstall";
    public static final String ConfigScreen_Menu_Console = "Console";
    public static final String ConfigScreen_Menu_Console_Users = "Users";
    public static final String ConfigScreen_Menu_Console_Roles = "Roles";
    public static final String ConfigScreen_SSO = "Single Sign-On";
    public static final String ConfigScreen_Mail_Server = "Mail Server";
    public static final String ConfigScreen_Monitors = "Monitors";
    public static final String ConfigScreen_Notifications = "Notifications";
    public static final String ConfigScreen_Menu_Console_LicenseKey = "License Key";
    public static final String ProgressBar_PreparingReplication = "Preparing replication";
    /**
     * The trailing space separates this word from whatever is appended. For example, "Installing "
     * + name gives "Installing " followed by the name.
     */
    public static final String ProgressBar_InstallingNode = "Installing ";
    public static final String ProgressBar_TakingSnapshot = "Taking snapshot";
    public static final String ProgressBar_IgnoringBatches = "Ignoring batches";
    public static final String ProgressBar_BalancingChannels = "Balancing channels";
    public static final String ProgressBar_ImportingConfig = "Importing config";
    public static final String DashboardScreen_Alerts = "Alerts";
    public static final String DashboardScreen_Errors = "Log Errors";
    public static final String DashboardScreen_Warnings = "Log Warnings";
    public static final String DashboardScreen_Informational = "Informational";
    public static final String InsightManager_Title = "System Insights";
    public static final String InsightManager_Description = "System Insights are proactive algorithmic recommendations that can help you optimize and enhance your system.";
    /**
     * The singular form has a fixed "1" and no placeholder, while the plural form below takes the
     * count.
     */
    public static final String InsightManager_Insight = "1 Insight";
    /**
     * %d needs an integral argument, and passing a String throws IllegalFormatConversionException.
     * String.format(InsightManager_Insights, 5) gives "5 Insights".
     */
    public static final String InsightManager_Insights = "%d Insights";
    /**
     * Also takes an integral count through %d.
     */
    public static final String InsightManager_Dismissed = "%d Dismissed";
    public static final String InsightManager_Disabled = "%d Disabled";
    public static final String InsightManager_WhatsHappening = "What's happening";
    public static final String InsightManager_Error = "Error";
    public static final String InsightManager_Warning = "Warning";
    public static final String InsightManager_Info = "Info";
    /**
     * These count labels have no plural form, so String.format(InsightManager_ErrorCount, 2) gives
     * "2 Error".
     */
    public static final String InsightManager_ErrorCount = "%d Error";
    public static final String InsightManager_WarningCount = "%d Warning";
    public static final String InsightManager_InfoCount = "%d Info";
    public static final String InsightManager_ViewDetails = "View details";
    public static final String InsightManager_RemindMeIn = "Remind me in...";
    public static final String InsightManager_1Day = "1 day";
    public static final String InsightManager_1Week = "1 week";
    public static final String InsightManager_1Month = "1 month";
    /**
     * %s takes already-formatted text, so any date formatting has to happen before this string is
     * filled.
     */
    public static final String InsightManager_LastAnalyzed = "Last automatically analyzed on %s.";
    public static final String InsightsDialog_Title = "Insights";
    /**
     * A singular and plural pair with no placeholder, so the count comes from elsewhere. Both are
     * lowercase and end with a period.
     */
    public static final String InsightsDialog_Insight = "insight.";
    public static final String InsightsDialog_Insights = "insights.";
    public static final String InsightsDialog_Search = "Search insights";
    public static final String InsightsDialog_Find = "Find an insight";
    public static final String InsightsDialog_LastGenerated = "Last Generated";
    public static final String InsightsDialog_Recommendation = "Recommendation";
    public static final String InsightsDialog_RemindMe = "Remind me";
    public static final String InsightsDialog_ImpactedNodes = "Impacted Nodes";
    public static final String InsightsDialog_DetailFailure = "Failed to retrieve details";
    public static final String ManageScreen_Menu_Manage = "Manage";
    public static final String ManageScreen_Menu_Operations = "Operations";
    public static final String ManageScreen_Menu_Operations_TableCapture = "Table Capture";
    public static final String ManageScreen_Menu_Operations_Console_Events = "Console Events";
    public static final String ManageScreen_Menu_Operations_Nodes = "Nodes";
    public static final String ManageScreen_Menu_Operations_Processing = "Processes";
    public static final String ManageScreen_Menu_Operations_Jobs = "Jobs";
    public static final String ManageScreen_Menu_Active_Sessions = "Active Sessions";
    public static final String ManageScreen_Menu_Data = "Data";    
    public static final String ManageScreen_Menu_Data_UnsentSummary = "Unsent Summary";
    public static final String ManageScreen_Menu_Data_OutgoingLoads = "Outgoing Loads";
    public static final String ManageScreen_Menu_Data_IncomingLoads = "Incoming Loads";
    public static final String ManageScreen_Menu_Data_ActiveLoads = "Active Loads";
    public static final String ManageScreen_Menu_Data_OutgoingBatches = "Outgoing Batches";    
    public static final String ManageScreen_Menu_Data_IncomingBatches = "Incoming Batches";
    public static final String ManageScreen_Menu_Data_Staging = "Staging Area";
    public static final String ManageScreen_Menu_Data_Comparison = "Comparison";
    public static final String ManageScreen_Menu_System = "System";
    public static final String ManageScreen_Menu_System_Logging = "Logging";
    public static final String ManageScreen_Menu_System_Monitors = "Monitors";
    public static final String ManageScreen_Menu_System_Pull = "Pull Threads";
    public static final String ManageScreen_Menu_System_Push = "Push Threads";
    public static final String ManageScreen_Menu_System_Properties = "JVM Properties";
    public static final String ManageScreen_Menu_System_ActiveThreads = "JVM Threads";    
    public static final String ManageScreen_Menu_System_Security = "Security";
    public static final String ManageScreen_Menu_System_StartupParameters = "Startup Parameters";
    public static final String ManageScreen_Menu_System_Rest_Api_Keys = "REST API Keys";
    public static final String ManageScreen_Menu_System_SqlExplorer = "SQL Explorer";
    public static final String HelpScreen_Menu_Help = "Help";
    public static final String HelpScreen_Menu_Help_About = "About";
    public static final String HelpScreen_Menu_Help_Extensions = "Extensions";
    public static final String HelpScreen_Menu_REST_API = "REST API";
    public static final String HelpScreen_Menu_Help_Support = "Support";
    public static final String HelpScreen_Menu_Help_Maintenance = "Maintenance";
    public static final String HelpScreen_Menu_Help_Modules = "Modules";
    public static final String HelpScreen_Menu_Help_Statistics = "Statistics";
    /**
     * The field label fills %s. For example, String.format(Validator_RequiredField, "Name") gives
     * "Name is required.".
     */
    public static final String Validator_RequiredField = "%s is required.";
    public static final String Validator_PasswordCanotBeSameAsUser = "Password value can not be the same as the user value.";
    public static final String AddTablesWizardTitle = "Add Table(s) Wizard";
    /**
     * The value ends with a colon and no space, so any detail appended follows the colon directly.
     */
    public static final String AddTablesWizard_CannotOpen = "Cannot open the Add Table(s) Wizard:";
    /**
     * This is HTML with a span carrying a CSS class name. The tags show up as literal text
     * wherever the string is not rendered as HTML. The "+" joins two literals, so the field is
     * still a compile-time constant.
     */
    public static final String AddTablesWizard_WelcomeScreen = "<span class='wizard-welcome-question'>Would you like to configure tables?</span></br>"
            + "This will set up tables for synchronization. Afterwards, the Load Data Wizard will help you load existing data.";
    /**
     * The singular form hard-codes "1" inside the span. The plural form on the next line puts its
     * %s in the same spot.
     */
    public static final String AddTablesWizard_WelcomeScreen_TableSummary = "<span>1</span> Table configured";
    public static final String AddTablesWizard_WelcomeScreen_TablesSummary = "<span>%s</span> Tables configured";
    /**
     * The same singular and plural split as the table summary, here for connected databases.
     */
    public static final String AddTablesWizard_WelcomeScreen_DatabaseSummary = "<span>1</span> Database connected";
    public static final String AddTablesWizard_WelcomeScreen_DatabasesSummary = "<span>%s</span> Databases connected";
    public static final String AddTablesWizard_DoNotShowAgain = "Do not show this again.";
    public static final String AddTablesWizard_NodeGroupNotEntered = "Please provide a valid node group.";
    public static final String AddTablesWizard_NodeGroupDescription = "Node group generated through Add Tables Wizard";
    public static final String AddTablesWizardTables_Header = "Select The Tables To Synchronize.";
    public static final String AddTablesWizardDirection_Header = "Select The Direction To Synchronize";
    public static final String AddTablesWizardInitialLoad_Header = "Would you like to load existing data?";
    public static final String AddTablesWizardInitialLoad_Description = "";
    /**
     * The arguments fill in order. The first %s follows "from the" and the second follows "into
     * the", so swapping them reverses the stated direction.
     */
    public static final String AddTablesWizardInitialLoad_Caption = "Yes, load tables from the %s into the %s with exisiting data";
    /**
     * The one %s names where the tables get created.
     */
    public static final String AddTablesWizardInitialLoadCreateFirst_Caption = "Also create the tables on the %s before loading if they do not exist.";
    /**
     * The one %s goes before "nodes".
     */
    public static final String AddTablesWizardInitialLoad_Caption2 = "Yes, load %s nodes with exisiting data";
    /**
     * Two %s placeholders, each wrapped in a span: the first is the "from" side and the second the
     * "to" side.
     */
    public static final String AddTablesWizardSummary_Router_Header = "<span>%s</span> to <span>%s</span>";
    /**
     * The escaped quotes keep the class attribute valid inside the Java literal. The placeholder
     * order is the same as the line above.
     */
    public static final String AddTablesWizardSummary_Router_Header_Bidirectional = "<span>%s</span> to <span>%s</span> <span class=\"successGreen\">(Bidirectional)</span>";
    /**
     * The count fills %s inside a span.
     */
    public static final String AddTablesWizardSummary_Table_Count = "<span>%s</span> Table(s)";
    public static final String AddTablesWizardNoRoutersFound = "Unable to find any routers, please cancel out and setup some routers first.";
    /**
     * Three %s placeholders in order: the source, the target, and the router name in quotes. The
     * push and pull variants hold the same text, so either can be reworded alone.
     */
    public static final String AddTablesWizardRouterHeaderPush = "Would you like to sync data from <span class='standout'>%s</span> to <span class='standout'>%s</span> using the <span class='standout'>'%s'</span> router?";
    public static final String AddTablesWizardRouterHeaderPull = "Would you like to sync data from <span class='standout'>%s</span> to <span class='standout'>%s</span> using the <span class='standout'>'%s'</span> router?";
    public static final String AddTablesWizardRouterSelectTables = "Select tables to synchronize by moving them from the available list to the selected list.";
    /**
     * The leading asterisk is literal text. The router name fills %s inside a span.
     */
    public static final String AddTablesWizardMultipleRoutersLabel= "*Using the <span class='standout'>%s</span> router.";
    /**
     * The node group name fills %s and is shown in quotes.
     */
    public static final String AddTablesWizardNoMetadata = "Remote metadata is unavailable for the '%s' node group. Try adding tables via the source node's web console instead.";
    public static final String AddTablesWizardCheckingForeignKeys = "Checking foreign keys...";
    public static final String AddTablesWizardForeignKey_Header = "Missing Foreign Key Parent Tables";
    public static final String AddTablesWizardForeignKey_Description = "The following parent tables are not configured for replication. These tables will be added to replication in order to prevent foreign key constraint errors.";
    public static final String AddTablesWizardBidirectional_Header = "Configure Tables Bidirectionally";
    public static final String AddTablesWizardTimeBased_Header = "Time-Based Column Per Table";
    public static final String AddTablesWizardBidirectional_Description = "Do you want to set up tables in one direction or bidirectionally?";
    public static final String AddTablesWizardBidirectional_OneDirection = "In one direction";
    public static final String AddTablesWizardBidirectional_Bidirectionally = "Bidirectionally";
    public static final String AddTablesWizardSummary_Header = "Configuration Summary";
    public static final String AddTablesWizardSubsetHeader = "Subset Table Configuration";
    public static final String AddTablesWizardSubsetDescription = "Choose the type of subsetting";
    public static final String AddTablesWizardSelectGroupLink_Header = "Choose the direction the data will sync by selecting the group link below.";
    public static final String AddTablesWizardSelectGroupLink_Header_With_Router = "Choose the direction the data will sync by selecting the group link and router below.";
    public static final String Wizard_Connect_Description = "Connect a new REMOTE or LOCAL node to your SymmetricDS network.";
    public static final String Wizard_Config_Description = "Configure data for synchronization quickly with default settings through a few simple screens.";
    public static final String Configure_Mail_Server_Saved = "Mail server settings saved.";
    public static final String Configure_Mail_Server_Test_Success = "Mail server test was successful.";
    public static final String Configure_Mail_Server_Test_Error = "Mail server test failed.";
    public static final String Configure_Mail_Server_Test_Email_Success = "Mail server test email was sent successfully.";
    public static final String Configure_Mail_Server_Test_Email_Error = "Mail server test email failed to send.";
    public static final String Button_EnableNow = "Turn on File Sync";
    public static final String MainWindow_MetaData_Loading = "Metadata Still Loading";
    public static final String MainWindow_MetaData_Not_Ready = "Not all metadata about catalogs, schemas, and table names are available yet.";
    public static final String Validator_RecordExists = "A record with this ID already exists.  Please specify a different ID.";
    public static final String JobCantBeRunItIsAlreadyRunning = "Cannot invoke the job.  It is already running.";
}
