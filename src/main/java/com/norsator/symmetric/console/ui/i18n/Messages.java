package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.HashMap;
import java.util.ListResourceBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because ListResourceBundle leaves getContents() unimplemented, so a concrete subclass
 * must supply it before any lookup can be built. Each constant below is a compile-time constant: a
 * static final String with a literal initializer. The Java compiler copies that text into every
 * class that reads it, so an edited value shows up elsewhere only after those classes are
 * recompiled too.
 */
abstract public class Messages extends ListResourceBundle implements Serializable {
    
    /**
     * ResourceBundle is not Serializable, so only fields declared from this class down, such as
     * messages, go into the stream. On reading, the superclass state comes from
     * ListResourceBundle's no-argument constructor instead. Keep this value fixed: a different
     * number makes streams written before the change fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    static final Logger logger = LoggerFactory.getLogger(Messages.class);

    /**
     * Instance field, created empty for each bundle and written out with the object when
     * serialized. HashMap is not synchronized, so if one instance is read by several threads, all
     * writes must finish before it is shared. get() on an absent key returns null rather than
     * throwing.
     */
    protected HashMap<String, String> messages = new HashMap<String, String>();

    /**
     * Pass-through pattern that yields its single argument's text. String.format(Message, 42)
     * gives "42", and a null argument gives "null". With no argument, java.util.Formatter throws
     * MissingFormatArgumentException.
     */
    public static final String Message                                  = "%s";

    /**
     * Constants.
     */
    public static final String SymmetricDS                              = "SymmetricDS";
    public static final String SymmetricDS_Pro                          = "SymmetricDS Pro";
    public static final String All                                      = "All";
    public static final String Local                                    = "Local";
    public static final String Channel                                  = "Channel";
    public static final String Channels                                 = "Channels";
    public static final String Database                                 = "Database";
    public static final String Filter                                   = "Filter";
    public static final String Idle                                     = "Idle";
    public static final String Link                                     = "Link";
    public static final String Node                                     = "Node";
    public static final String Nodes                                    = "Nodes";
    /**
     * The identifier says NodeGroup, but the shown text is "Group". Several constants differ this
     * way, such as Displayed ("Rows Returned"), Routed ("Routed Rows") and TableRouters ("Table
     * Routing"), so search by identifier rather than by visible text.
     */
    public static final String NodeGroup                                = "Group";
    public static final String NodeGroups                               = "Groups";
    public static final String NodeGroupLink                            = "Group Link";
    public static final String NodeGroupLinks                           = "Group Links";
    public static final String TableGroups                              = "Table Groups";
    public static final String TableGroupHiers                              = "Table Group Hierarchies";
    public static final String Parameter                                = "Parameter";
    public static final String Parameters                               = "Parameters";
    public static final String Extensions                               = "Extensions";
    public static final String Jobs                                     = "Jobs";
    public static final String Paused                                   = "Paused";
    public static final String Router                                   = "Router";
    public static final String Routers                                  = "Routers";
    public static final String TableRouters       = "Table Routing";
    public static final String Grouplets                                = "Grouplets";
    public static final String Monitors                                 = "Monitors";
    public static final String Running                                  = "Running";
    public static final String Displayed                                = "Rows Returned";
    public static final String Limited_To                               = "Limited To";
    public static final String Schema                                   = "Schema";
    public static final String Catalog                                  = "Catalog";
    public static final String Stopped                                  = "Stopped";
    public static final String Starting                                 = "Starting";
    public static final String Conflicts                                = "Conflicts";
    public static final String LoadFilters                              = "Load Filters";
    public static final String Transform                                = "Transform";
    public static final String Transforms                               = "Transforms";
    public static final String TableCapture       = "Table Capture";
    public static final String FileCapture        = "File Capture";
    public static final String FileRouters        = "File Routing";
    public static final String Unrouted                                 = "Unrouted";
    
    public static final String User                                     = "User";
    public static final String Role                                     = "Role";
    
    public static final String Value                                    = "Value";
    
    public static final String Version_2  = "Version";
    /**
     * Download and Button_Download carry the same text but are separate constants, so changing one
     * leaves the other unchanged. The same holds for Button_Clear and Button_Notification_Clear,
     * Button_Import and Button_DbImport, Database and Button_Database, and New and Button_New.
     */
    public static final String Download   = "Download";
    public static final String Activity   = "Activity";
    public static final String FailOnError                              = "Fail On Error";
    public static final String Events                                   = "Events";
    public static final String Confirm                                  = "Confirm";
    
    public static final String ShowAllChannels  = "Show All Channels";
    public static final String ShowAllGroupLinks  = "Show All Group Links";
    public static final String ShowAllRouterIds  = "Show All Router IDs";
    
    public static final String InvalidInteger  = "Value must be an integer";
    public static final String Beanshell_Script_Valid  = "Valid Bean Shell script.";
    public static final String Beanshell_Script_Invalid  = "Invalid Bean Shell script.";
    public static final String Java_Code_Valid  = "Valid Java code.";
    public static final String Java_Code_Invalid  = "Invalid Java code.";

    public static final String Checkbox_ShowAll                       = "Show built-in extensions also";
    public static final String Checkbox_ResultsAsText                 = "Results As Text";
    public static final String Checkbox_RunAsScript                   = "Run As Script";
    public static final String Checkbox_AutoCommit                    = "Auto Commit";
    public static final String Checkbox_AutoRefresh                   = "Auto Refresh";
    public static final String Checkbox_ViewSyncDetails               = "Log Sync Details";
    public static final String Checkbox_ViewSqlDetails                = "Log Sql Details";
    
    /*
     * Button titles
     */
    public static final String Button_Set                             = "Set";
    public static final String Button_Remove                          = "Remove";
    public static final String Button_Resolve                         = "Resolve";
    public static final String Button_Clear                           = "Clear";
    public static final String Button_Next                            = "Next";
    public static final String Button_Previous                        = "Previous";
    public static final String Button_Finish                          = "Finish";
    public static final String Button_No                              = "No";
    public static final String Button_Yes                             = "Yes";
    public static final String Button_Allow                           = "Allow";
    public static final String Button_Apply                           = "Apply";
    public static final String Button_Upload                          = "Upload";
    public static final String Button_Download                        = "Download";
    public static final String Button_Up                              = "Up";
    public static final String Button_Down                            = "Down";
    public static final String Button_AutoCreate                      = "Auto Create...";
    public static final String Button_LinkRouters                     = "Link";
    public static final String Button_EditColumns                     = "Edit Columns";
    public static final String Button_EditScripts                     = "Edit Scripts";
    public static final String Button_EditScript                     = "Edit Script";
    public static final String Button_EditPrivileges                     = "Edit Privileges";
    public static final String Button_EditTemplate                     = "Edit Template";
    public static final String Button_ResetTwoFactorAuth                     = "Reset 2FA";
    public static final String Button_ChangeEmail                     = "Change Email";
    public static final String Button_ViewPrivileges                     = "View Privileges";
    public static final String Button_LinkFiles                       = "Link Files";
    public static final String Button_LinkTableRouting         = "Link Table Routing";
    public static final String Button_LinkExternalIds                 = "Link External Ids";
    public static final String Button_Cancel                          = "Cancel";
    public static final String Button_Close                           = "Close";
    public static final String Button_Continue                        = "Continue";
    public static final String Button_Customize                       = "Customize";
    public static final String Button_Delete                          = "Delete";
    public static final String Button_Edit                            = "Edit";
    public static final String Button_Export                          = "Export";
    public static final String Button_Import                          = "Import";
    public static final String Button_Import_Cert_From_Registration_Url = "Import Certificate from Registration URL";
    public static final String Button_Reject                          = "Reject";
    public static final String Button_Show_Rejected                   = "Show Rejected";
    public static final String Button_Reopen                          = "Reopen";
    public static final String Button_DbImport                        = "Import";
    public static final String Button_DbFill                          = "Fill...";
    public static final String Button_InstallLicense                  = "Install License...";
    public static final String Button_Manage                          = "Manage";
    public static final String Button_New                             = "New";
    public static final String Button_Okay                            = "OK";
    public static final String Button_Add                             = "Add";
    public static final String Button_Plus                            = "+";
    public static final String Button_Minus                           = "-";
    public static final String Button_AddNode                         = "Add...";
    public static final String Button_LoadData                        = "Load Data...";
    public static final String Button_Refresh                         = "Refresh";
    public static final String Button_SQL_Script                      = "SQL Script";
    public static final String Button_Table_Schema                    = "Table Schema";
    public static final String Button_Table_Data                      = "Table Data";
    public static final String Button_BSH_Script                      = "BSH Script";
    public static final String Button_Control                         = "Control";
    public static final String Button_Initial_Load                    = "Initial Load";
    public static final String Button_Send_Load_To                    = "Send Load To";
    public static final String Button_Send_Partial_Load_To            = "Send Partial Load To";
    public static final String Button_Receive_Partial_Load_From       = "Receive Partial Load From";
    public static final String Button_Receive_Load_From               = "Receive Load From";
    public static final String Button_Registration                    = "Registration";
    public static final String Button_Dismiss                         = "Dismiss";
    public static final String Button_Undo_Dismissal                  = "Undo Dismissal";
    public static final String Button_Unlock                          = "Unlock";
    public static final String Button_Toggle_Priority                 = "Toggle Priority";
    public static final String Button_Config                          = "Configuration";
    public static final String Button_CA_Certificate                  = "CA Certificate";
    public static final String Button_Unregister                      = "Unregister";
    public static final String Button_Upgrade                         = "Upgrade";
    public static final String Button_Install                         = "Install";
    public static final String Button_Uninstall                       = "Uninstall";
    public static final String Button_Save                            = "Save";
    public static final String Button_Parse_Discovery_URI             = "Parse Discovery URI";
    public static final String Button_Save_And_Close                  = "Save and Close";
    public static final String Button_Save_As_Copy                    = "Save as Copy";
    public static final String Button_SelectAll                       = "Select All";
    public static final String Button_SelectAllTables                 = "Select all tables";
    public static final String Button_Show                            = "Show";
    public static final String Button_ShowAll                         = "Show All";
    public static final String Button_ShowMore                         = "Show More";
    public static final String Button_SelectNone                      = "Select None";
    public static final String Button_Start                           = "Start";
    public static final String Button_Send                            = "Send";
    public static final String Button_Send_Ellipsis                   = "Send ...";
    public static final String Button_Stop                            = "Stop";
    public static final String Button_Pause_Resume                    = "Pause/Resume";
    public static final String Button_Interrupt                       = "Interrupt";
    public static final String Button_Disconnect                      = "Disconnect";
    public static final String Button_RunNow                          = "Run Now";
    public static final String Button_ReconfigureAll                  = "Reconfigure All";
    public static final String Button_Inactivate                      = "Inactivate";
    public static final String Button_Reconfigure                     = "Reconfigure";
    public static final String Button_Test_Connection                 = "Test Connection";
    public static final String Button_Test                            = "Test";
    public static final String Button_Connection                      = "Connection";
    public static final String Button_Database                        = "Database";
    public static final String Button_Test_Email                      = "Send Test Email";
    public static final String Button_Validate                        = "Validate";
    public static final String Button_View                            = "View";
    public static final String Button_View_Text                       = "View Text";
    public static final String Button_UserOptions                     = "User Options";
    public static final String Button_Logout                          = "Logout";
    public static final String Button_ChangePassword                  = "Change Password";
    public static final String Button_Select_Import_File              = "Select File";
    public static final String Button_Insert                          = "Insert";
    public static final String Button_More_Info                       = "More Information";
    public static final String Button_Help                            = "More Help";
    public static final String Button_Help_Show                       = "Show Help";
    public static final String Button_Help_Hide                       = "Hide Help";
    public static final String Button_Advanced                        = "Advanced options";
    public static final String Button_Advanced_Show                   = "Show Advanced Options";
    public static final String Button_Advanced_Hide                   = "Hide Advanced Options";
    /**
     * Lower-case twin of Button_Advanced_Hide. The two are independent, so a change of wording or
     * case in one does not reach the other.
     */
    public static final String Button_Advanced_Hide_Lowercase          = "Hide advanced options";
    public static final String Button_Auto_Register                   = "Turn On Auto Registration";
    public static final String Button_AutoFix                         = "Fix";
    public static final String Button_Notification_Clear              = "Clear";
    public static final String Button_Notification_Settings           = "Settings";
    public static final String Button_Notification_Restore            = "Restore";
    public static final String Button_RestoreDefault                  = "Restore Default";
    public static final String Button_TryAgain                        = "Try Again";
    public static final String Button_CheckAgain                      = "Check Again";
    public static final String Button_DownloadLog                     = "Download Log";
    public static final String Button_Enable                          = "Enable";
    public static final String Button_Take_Ownership                  = "Take Ownership";
    public static final String Button_Expire                          = "Expire";
    public static final String Button_Details                         = "Details";
    public static final String Button_View_Details                    = "View Details";
    public static final String Button_Disable                         = "Disable";
    public static final String Button_Approve                         = "Approve";
    public static final String Button_New_Replication                 = "New Replication";
    public static final String Button_Discard                         = "Discard";
    public static final String Button_Reset                           = "Reset";
    public static final String Button_Deploy                          = "Deploy";
    public static final String Button_AdvancedSettings                  = "Advanced settings";
    public static final String Button_New_Subset_Rule                    = "New Subset Rule";
    public static final String Button_Collapse_All                    = "Collapse all";
    public static final String Button_Add_New                         = "Add new";
    public static final String Button_Add_Transform                   = "Add transform";
    public static final String Button_Add_Extract_Transform                   = "Add extract transform";
    public static final String Button_Add_Load_Transform                   = "Add load transform";
    public static final String Button_Refresh_Tables                  = "Refresh tables";
    public static final String Button_Map_Columns                     = "Map Columns";
    public static final String Button_View_Columns                    = "View Columns";
    public static final String Button_Add_Target_Column               = "Add Target Column";
    public static final String Button_Switch_To_Specified             = "Switch to Specified";
    public static final String Button_Switch_To_Implied               = "Switch to Implied";
    public static final String Button_Leave                           = "Leave";
    public static final String Button_Stay                            = "Stay";

    /**
     * Ends in a comma and a space so that text appended directly reads naturally. For example,
     * "Welcome, " + "admin" gives "Welcome, admin".
     */
    public static final String ConsoleApplication_Welcome             = "Welcome, ";
    public static final String ConsoleApplication_Starting            = "Starting SymmetricDS";
    public static final String ConsoleApplication_DB_Connect_Error    = "Attempting to connect to database...";
    public static final String ConsoleApplication_Logout              = "Logging Off";
    public static final String ConsoleApplication_NoUsersConfiguredYet = "There are no users configured yet.  Please setup an administrator user.";
 
    public static final String ExtractedBytes                   = "Extracted Bytes";
    public static final String SentBytes                        = "Sent Bytes ";
    public static final String LoadedBytes                      = "Loaded Bytes ";
    public static final String RoutedEvents                     = "Routed Events";
    public static final String ExtractedRows                    = "Extracted Rows";
    public static final String ExtractedErrors                  = "Extracted Errors";
    public static final String LoadedRows                       = "Loaded Rows";
    public static final String LoadedErrors                     = "Loaded Errors";
    public static final String Routed                           = "Routed Rows";
    public static final String UnRoutedRows                     = "Unrouted Rows";
    public static final String DataEventInserted                = "Data Event Rows Inserted";
    public static final String SentRows                         = "Sent Rows";
    public static final String SentErrors                       = "Sent Errors";
    public static final String NodesPulled                      = "Nodes Pulled";
    public static final String TotalNodesPullTime               = "Total Nodes Pull Time";
    public static final String NodesPushed                      = "Nodes Pushed";
    public static final String TotalNodesPushTime               = "Total Nodes Push Time";
    public static final String NodesLoaded                      = "Nodes Loaded";
    public static final String NodesDisabled                    = "Nodes Disabled";
    public static final String PurgedDataRows                   = "Purged Data Rows";
    public static final String PurgedDataEventRows              = "Purged Data Event Rows";
    public static final String PurgedBatchOutgoingRows          = "Outgoing Batch Rows Purged";
    public static final String PurgedBatchIncomingRows          = "Incoming Batch Rows Purged";
    public static final String TableCaptureCreatedCount         = "Table Capture Created";
    public static final String TableCaptureRebuiltCount         = "Table Capture Rebuilt";
    public static final String TableCaptureRemovedCount         = "Table Capture Removed";
   
    public static final String Routing                          = "Routing";
    public static final String New                              = "New";
    public static final String Querying                         = "Querying";
    public static final String Sending                          = "Sending";
    public static final String Loading                          = "Loading";
    public static final String Skipped                          = "Skipped";
    public static final String Skippped                         = "Skippped";
    public static final String Error                            = "Error";
    public static final String Ok                               = "Ok";
    public static final String Ignored                          = "Ignored";
    public static final String Unknown                          = "Unknown";
    public static final String Resend                          = "Resend";      

    /**
     * The \n escape splits the statement from the question, and the space after it stays at the
     * start of the second line. The multiple-row variant below has the same shape.
     */
    public static final String AbstractForm_ConfirmDeleteSingle       = "About to delete this row.\n Are you sure?";
    public static final String AbstractForm_ConfirmDeleteMultiple     = "About to delete these rows.\n Are you sure?";
    public static final String AbstractForm_FailedToSave              = "Failed to save.  Please check settings and try again.";
    public static final String AbstractForm_BulkEditDescription1      = "Bulk editing allows a user to modify multiple table rows.";
    public static final String AbstractForm_BulkEditDescription2      = "Only selected fields will be updated.";
  
    /**
     * Texts for input that does not parse as an integer. The Max. KB/s range has its own, separate
     * message below.
     */
    public static final String ChannelForm_ProcessingOrderError       = "Processing Order must be an integer.";
    public static final String ChannelForm_MaxBatchSizeError          = "Max. Batch Size must be an integer.";
    public static final String ChannelForm_MaxBatchToSendError        = "Max. Batch to Send must be an integer.";
    public static final String ChannelForm_MaxDataToRouteError        = "Max. Data to Route must be an integer.";
    public static final String ChannelForm_MaxKBytesPerSecondError    = "Max. KB/s must be an integer.";
    /**
     * States the limit only as prose. Nothing in this class enforces 0 to 1,000,000,000, so the
     * figures must be kept in step by hand with whatever check rejects the value. The commas are
     * part of the text.
     */
    public static final String ChannelForm_MaxKBytesPerSecondRangeError    = "Max. KB/s must be between 0 and 1,000,000,000.";
    /**
     * Two placeholders, filled in order: first the channel id, then the capture name.
     * String.format(ChannelForm_ReloadFlag_TableCapture_Error, "default", "orders") gives "The
     * 'default' channel's Reload Channel flag ... by the 'orders' table capture." Fewer than two
     * arguments throws MissingFormatArgumentException, and extra ones are ignored.
     */
    public static final String ChannelForm_ReloadFlag_TableCapture_Error    = "The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' table capture.";
    /**
     * Same argument order as the line above: channel id, then capture name.
     */
    public static final String ChannelForm_ReloadFlag_FileCapture_Error    = "The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' file capture.";
    /**
     * Same argument order: channel id, then the table capture's name.
     */
    public static final String ChannelForm_FileSyncFlag_TableCapture_Error    = "The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' table capture.";
    /**
     * Same argument order: channel id, then the file capture's name.
     */
    public static final String ChannelForm_FileSyncFlag_FileCapture_Error    = "The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' file capture.";
    
    public static final String ChannelAssist_Title       = "Table Segments";
    public static final String ChannelAssist_Caption     = "Tables with with a foreign key relationship should generally be located in the same channel.  The following tree is a grouping of the tables found in the connected database by foreign key relationships.";
    public static final String ChannelAssist_Button       = "Table Segments...";
    public static final String ChooseTablesForm_Title       = "Auto Create Table Capture";

    public static final String ExtensionForm_InterfaceNameRequired    = "Interface Name is required for BeanShell extensions.";
    public static final String ExtensionForm_ExtensionOrderError      = "Order must be an integer.";
    public static final String ExtensionForm_ConfirmInterfaceChange_Title = "Confirm Interface Change";
    /**
     * One placeholder for the extension's name. The _Bulk variant below has none and speaks of
     * several extensions at once, so it must not be given a name argument expecting it to appear.
     */
    public static final String ExtensionForm_ConfirmInterfaceChange_Description = "The Interface Name field has changed.  This will replace the below code with a template for the new interface.  Are you sure you want to change the '%s' extension's interface?";
    public static final String ExtensionForm_ConfirmInterfaceChange_Description_Bulk = "The Interface Name field has changed.  This will replace the existing code for the extensions you are editing.  Are you sure you want to change the extensions' interfaces?";
    public static final String ExtensionForm_ConfirmTypeChange_Title = "Confirm Extension Type Change";
    /**
     * One placeholder for the extension's name. Like the interface-change pair above, the _Bulk
     * text takes no argument.
     */
    public static final String ExtensionForm_ConfirmTypeChange_Description = "The Extension Type field has changed.  This will replace the below code with a template for the interface using the new extension type.  Are you sure you want to change the '%s' extension's type?";
    public static final String ExtensionForm_ConfirmTypeChange_Description_Bulk = "The Extension Type field has changed.  This will replace the existing code for the extensions you are editing.  Are you sure you want to change the extensions' types?";
    public static final String ExtensionForm_ConfirmChange_Copy = "Copy Existing Code";
    
    public static final String LoadFilterForm_LoadFilterOrderError    = "Filter Order must be an integer.";
    
    /**
     * The "Edit" titles take one argument, the item's name, shown in single quotes, and the
     * matching "New" titles take none. For example, String.format(NodeGroupForm_Title, "corp")
     * gives "Edit 'corp' Group". The same holds for the group link, table group, hierarchy,
     * monitor, notification and router titles below.
     */
    public static final String NodeGroupForm_Title                    = "Edit '%s' Group";
    public static final String NodeGroupFormNew_Title                 = "New Group";
    public static final String NodeGroup_GroupIdError                 = "Group Id Error";
    public static final String NodeGroup_GroupIdError_Description     = "Group Id cannot be modified. Group has a group link";
    
    public static final String NodeGroupLinkForm_Title                = "Edit '%s' Group Link";
    public static final String NodeGroupLinkFormNew_Title             = "New Group Link";
    
    public static final String TableGroupForm_Title                = "Edit '%s' Table Group";
    public static final String TableGroupFormNew_Title             = "New Table Group";
    
    public static final String TableGroupHierForm_Title                = "Edit '%s' Table Group Hierarchy";
    public static final String TableGroupHierFormNew_Title             = "New Table Group Hierarchy";
    
    public static final String MonitorsForm_Title                     = "Edit '%s' Monitor";
    public static final String MonitorsFormNew_Title                  = "New Monitor";
    public static final String MonitorsForm_ThresholdError            = "Threshold must be an integer.";
    public static final String MonitorsForm_DaysError                 = "Days must be an integer.";
    public static final String MonitorsForm_RunCountError             = "Run Count must be an integer.";
    public static final String MonitorsForm_RunCountAvg               = "Take an average from multiple runs";
    public static final String MonitorsForm_DisplayOrderError         = "Display Order must be an integer.";
    
    public static final String NotificationForm_Title                 = "Edit '%s' Notification";
    public static final String NotificationFormNew_Title              = "New Notification";
    public static final String NotificationForm_FilterForMonitors     = "Filter for Monitors (to Include)";
    
    public static final String RouterForm_Title                       = "Edit '%s' Router";
    /**
     * The \" escapes put literal double quotes around Target Table in the shown text.
     */
    public static final String RouterForm_TargetTableWarning          = "The \"Target Table\" field is deprecated and will be removed in the future. Use a table transform to rename the table instead.";
    public static final String RouterFormColumnDialog_Title           = "Configure Column Router Expression";
    /**
     * The quoted ':' is literal text, and the string holds no format placeholder.
     */
    public static final String RouterFormColumnDialog_Description     = "The column match router is used to limit when data is routed.  The first value in the table is the column name.  The second value can be either a token expression choosen from the drop down list, another column name preceded with a ':' character, or a constant value to compare against.";
    public static final String RouterFormColumnDialog_ValueRequired   = "Column Value is required.";
    public static final String RouterFormColumnDialog_NameRequired    = "Column Name is required.";
    public static final String RouterForm_ToggleRouterExpressionView  = "View As Text";
    public static final String RouterForm_ToggleRouterBuilderView     = "View In Builder";
    public static final String RouterForm_JavaDialogTitle             = "Edit Java Router";
    public static final String RouterForm_JavaDialog_Description      = "The specified Java code will be used to make routing decisions.";
    public static final String RouterForm_InvalidExpressionError      = "Invalid Router Expression";
    public static final String RouterFormBshDialog_Title              = "Configure Bean Shell Router Expression";
    public static final String RouterFormBshDialog_Description        = "The Bean Shell router uses the Bean Shell scripting language to determine if and where data should be routed.";
    public static final String RouterFormJavaDialog_Title             = "Configure Java Router Expression";
    public static final String RouterFormJavaDialog_Description       = "The Java router uses the Java language to determine if and where data should be routed.";
    public static final String RouterFormLookupDialog_Title           = "Configure Lookup Table Router Expression";
    public static final String RouterFormLookupDialog_Description     = "The Lookup Table router is used to determine where data should be routed.";
    public static final String RouterFormSubselectDialog_Title        = "Configure Subselect Router Expression";
    /**
     * Literal SQL text, not a format pattern. It ends with "and", so anything shown after it reads
     * as the rest of the WHERE condition. ":NODE_GROUP_ID" is plain text here, and nothing in this
     * class binds it.
     */
    public static final String RouterFormSubselectDialog_Description           = "select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and";
    
    public static final String TableRoutingDisableWarningTitle          = "Disable Table Routing?";
    public static final String TableRoutingDisableWarning               = "Disabled table routing means that changes will no longer be captured or routed for this table capture/router combination.  Are you sure it should be disabled?";
    
	public static final String Channel_ChannelId                      = "Channel Id";
	public static final String Channel_ProcessingOrder                = "Processing Order";
	public static final String Channel_Enabled                        = "Enabled";
	public static final String Channel_MaxBatchSize                   = "Max. Batch Size";
	public static final String Channel_MaxBatchToSend                 = "Max. Batch to Send";
	public static final String Channel_MaxDataToRoute                 = "Max. Data to Route";
	public static final String Channel_MaxKBytesPerSecond             = "Max. KB/s";
	public static final String Channel_ExtractPeriodMillis            = "Extract Period (ms)";
	public static final String Channel_UseOldDataToRoute              = "Use Old Data to Route";
	public static final String Channel_UseRowDataToRoute              = "Use Row Data to Route";

}
