package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

import org.norsator.symmetric.Version;

/**
 * Base bundle holding the English text as public constants. It is abstract because
 * ListResourceBundle leaves getContents to subclasses. Placeholders use java.util.Formatter syntax
 * (%s, %d), so a literal percent sign in any formatted entry has to be written as %%.
 */
public abstract class Messages extends ListResourceBundle implements Serializable {

    /**
     * Each name encodes its offset, with the part after the underscore giving minutes. For
     * example, UTCPlus5_45 is "+05:45". The text keeps a fixed sign and two-digit "HH:MM" form,
     * and the constants run in ascending offset order.
     */
    public static final String DisplaySettingsTab_UTCMinus5 = "UTC -05:00";
    public static final String DisplaySettingsTab_UTCMinus4 = "UTC -04:00";
    public static final String DisplaySettingsTab_UTCMinus3_30 = "UTC -03:30";
    public static final String DisplaySettingsTab_UTCMinus3 = "UTC -03:00";
    public static final String DisplaySettingsTab_UTCMinus2 = "UTC -02:00";
    public static final String DisplaySettingsTab_UTCMinus1 = "UTC -01:00";
    public static final String DisplaySettingsTab_UTC0 = "UTC +00:00";
    public static final String DisplaySettingsTab_UTCPlus1 = "UTC +01:00";
    public static final String DisplaySettingsTab_UTCPlus2 = "UTC +02:00";
    public static final String DisplaySettingsTab_UTCPlus3 = "UTC +03:00";
    public static final String DisplaySettingsTab_UTCPlus3_30 = "UTC +03:30";
    public static final String DisplaySettingsTab_UTCPlus4 = "UTC +04:00";
    public static final String DisplaySettingsTab_UTCPlus4_30 = "UTC +04:30";
    public static final String DisplaySettingsTab_UTCPlus5 = "UTC +05:00";
    public static final String DisplaySettingsTab_UTCPlus5_30 = "UTC +05:30";
    public static final String DisplaySettingsTab_UTCPlus5_45 = "UTC +05:45";
    public static final String DisplaySettingsTab_UTCPlus6 = "UTC +06:00";
    public static final String DisplaySettingsTab_UTCPlus6_30 = "UTC +06:30";
    public static final String DisplaySettingsTab_UTCPlus7 = "UTC +07:00";
    public static final String DisplaySettingsTab_UTCPlus8 = "UTC +08:00";
    public static final String DisplaySettingsTab_UTCPlus8_45 = "UTC +08:45";
    public static final String DisplaySettingsTab_UTCPlus9 = "UTC +09:00";
    public static final String DisplaySettingsTab_UTCPlus9_30 = "UTC +09:30";
    public static final String DisplaySettingsTab_UTCPlus10 = "UTC +10:00";
    public static final String DisplaySettingsTab_UTCPlus10_30 = "UTC +10:30";
    public static final String DisplaySettingsTab_UTCPlus11 = "UTC +11:00";
    public static final String DisplaySettingsTab_UTCPlus12 = "UTC +12:00";
    public static final String DisplaySettingsTab_UTCPlus12_45 = "UTC +12:45";
    public static final String DisplaySettingsTab_UTCPlus13 = "UTC +13:00";
    public static final String DisplaySettingsTab_UTCPlus14 = "UTC +14:00";

    public static final String EditEmail_Title = "Edit Email";

    public static final String ChangePassword_Title = "Change Password";
    public static final String ChangePassword_InvalidPassword = "Invalid Original Password";
    public static final String ChangePassword_PasswordsDoNotMatch = "Passwords Do Not Match";
    public static final String ChangePassword_ConfirmButton = "Confirm";
    public static final String ChangePassword_RequiresSymbol = "Contains a Symbol";
    public static final String ChangePassword_RequiresNumber = "Contains a Number";
    public static final String ChangePassword_RequiresMixedCase = "Contains Mixed Case";
    public static final String ChangePassword_RequiresCommonWord = "Does Not Contain Common Words";
    /**
     * One %s slot for the configured minimum length. %s accepts a number as well as text.
     */
    public static final String ChangePassword_Length = "Minimum Password Length: %s";
    /**
     * The trailing space separates this label from the strength level text placed after it.
     */
    public static final String ChangePassword_PasswordStrength = "Password Strength: ";
    public static final String ChangePassword_PasswordStrengthLevel_Poor = "Poor";
    public static final String ChangePassword_PasswordStrengthLevel_Fair = "Fair";
    public static final String ChangePassword_PasswordStrengthLevel_Good = "Good";
    public static final String ChangePassword_PasswordStrengthLevel_Excellent = "Excellent";

    public static final String ConsoleUserForm_PasswordSymbolFailed = "Password must contain a symbol";
    public static final String ConsoleUserForm_PasswordAlphaNumFailed = "Password must contain both letters and numbers";
    public static final String ConsoleUserForm_PasswordMixedCaseFailed = "Password must contain both lower and upper case";
    public static final String ConsoleUserForm_PasswordMinLengthFailed = "Password doesn't meet minimum length requirement";
    public static final String ConsoleUserForm_PasswordCommonWordsFailed = "Password must not contain common words";
    public static final String ConsoleUserForm_PasswordUserIdFailed = "Password must not contain User Id";
    public static final String ConsoleUserForm_PasswordNameFailed = "Password must not contain User's first or last name";
    public static final String ConsoleUserForm_PasswordProhibitPreviousFailed = "Previous passwords are prohibited";
    /**
     * One %s slot for the required count of changed characters.
     */
    public static final String ConsoleUserForm_PasswordMinChangeCharsFailed = "A minimum of %s characters must be changed from your old password";
    public static final String ConsoleUserForm_PasswordBlank = "Password must not be blank ";

    /**
     * Markup text with two %s slots. The first goes inside the style attribute as the colour and
     * the second is the version shown. Swapping them puts the version into the CSS. Tags must stay
     * balanced or the rest of the message renders wrongly.
     */
    public static final String UpdateReminder_Message = "<b>SymmetricDS version <span style=\"color:%s;\">%s</span> is now available!</b>";
    public static final String UpdateReminder_NextReminder = "Remind me again:";
    public static final String UpdateReminder_Day = "Tomorrow";
    public static final String UpdateReminder_Week = "Next Week";
    public static final String UpdateReminder_Month = "Next Month";
    public static final String UpdateReminder_SixMonth = "in 6 Months";
    public static final String UpdateReminder_Never = "Never";
    public static final String UpdateReminder_Custom = "Later";

    /**
     * Takes four arguments in this order: whole days, a plural suffix, whole hours, a plural
     * suffix. For example, 3, "s", 1, "" gives "3 days and 1 hour". A %d slot throws
     * IllegalFormatConversionException if it is given a String.
     */
    public static final String LicenseExpirationReminder_Message = "<b>Your license will expire in %d day%s and %d hour%s.</b>";

    /**
     * Same four-argument order as the license message: days, suffix, hours, suffix. For example,
     * 0, "s", 5, "s" gives "0 days and 5 hours".
     */
    public static final String CertExpirationReminder_Message = "<b>Your TLS certificate will expire in %d day%s and %d hour%s.</b>";
    public static final String RestApiPanel_Title = "REST API";
    public static final String RestApiPanel_Caption = "Call REST API operations to manage this server or test functionality.";

    /**
     * This is the only constant here that is not a compile-time constant, because it calls
     * Version.getBuildYear(). Its value is fixed once, when this class is initialized. The literal
     * constants are instead copied into the classes that use them, so changing one of those means
     * rebuilding its callers.
     */
    public static final String AboutPanel_Copyright = "Copyright (c) " + Version.getBuildYear() + " Example Vendor, Inc. All rights reserved.";
    public static final String AboutPanel_Title = "About";
    public static final String AboutPanel_ConsoleVersion = "SymmetricDS Pro Version";
    public static final String AboutPanel_Name = "Name";
    public static final String AboutPanel_SymmetricDSVersion = "SymmetricDS Version";
    public static final String AboutPanel_BuildNumber = "Build Number";
    public static final String AboutPanel_LastRestart = "Last Restart";
    public static final String AboutPanel_HeapSize = "Total Heap Size";
    public static final String AboutPanel_UsedHeap = "Used Heap Size";
    public static final String AboutPanel_LoadAverage = "Load Average";

    public static final String SupportPanel_Title = "Support";
    /**
     * Holds markup with an anchor and a paragraph. Keep the tags balanced when editing, because
     * the whole string is rendered as one block.
     */
    public static final String Support_Description = "You can open support tickets with <a href='https://support.vendor.example'>Example Vendor Support</a>.<p>When submitting support tickets it is helpful to provide as much information about your synchronization scenario as possible.  The snapshot function will capture information about the SymmetricDS engine installation in a zip file in the tmp/snapshots directory.  When entering a support ticket, please attach the resulting zip file to the ticket.</p>";
    public static final String Support_TakeSnapshotButton = "Take Snapshot";
    public static final String Support_ClearSnapshotsButton = "Clear All";
    public static final String Support_ConfirmClear_Title = "Clear All Snapshots?";
    public static final String Support_ConfirmClear_Description = "All snapshots will be deleted.  Are you sure you want to clear all snapshots?";
    public static final String Support_OldSnapshot_Title = "Old Snapshot";
    /**
     * The four-hour age appears only as literal wording. Any change to the age limit has to be
     * mirrored here by hand.
     */
    public static final String Support_OldSnapshot_Description = "This snapshot is older than 4 hours.  Are you sure you want to download this instead of taking a new one?";
    public static final String Support_Snapshot = "Snapshot";
    public static final String Support_FileSize = "File Size";
    public static final String Support_Created = "Created";
    public static final String Support_CreateTime = "Create Time";

    public static final String MaintenancePanel_Title = "Maintenance";
    public static final String Maintenance_Patch = "Patch";
    public static final String Maintenance_Description = "This screen allows you to upload patches and restart SymmetricDS.  The restart capability relies on the fact that SymmetricDS is installed as a standalone application and is running as a service.";
    public static final String Maintenance_UploadPatch = "Upload Patch";
    public static final String Maintenance_DownloadPatch = "Download Patch";
    public static final String Maintenance_DeletePatch = "Delete Patch";
    
    public static final String Modules_Description = "This screen allows you to install, upgrade and remove modules.";
    public static final String Modules_ListFiles = "List Files";
    public static final String Modules_ListDependencies = "List Dependencies";
    public static final String Modules_ModuleId = "Module Id";

    /**
     * The 24-hour span is literal wording, not a placeholder.
     */
    public static final String Statistics_Description = "This screen displays the current statistics of the replication over the past 24 hours";
    public static final String Statistics_Title = "Statistics";

    public static final String AbstractEditPanel_ConfirmCancelDialog_Title = "Cancel Editing?";
    public static final String AbstractEditPanel_ConfirmCancelDialog_Description = "Changes will be lost.  Are you sure you want to leave edit mode?";
    public static final String AbstractEditPanel_FinishEditingDialog_Message = "Please save or cancel changes before leaving screen.";

    /**
     * The quotes around %s are plain text under Formatter rules. MessageFormat would treat them as
     * quoting and drop them, so these titles depend on Formatter-style substitution.
     */
    public static final String ChannelEditPanel_Title = "Edit '%s' Channel";
    public static final String ChannelNewPanel_Title = "New Channel";
    public static final String ChannelEditPanel_Description = "Channels group captured data by sets of tables that will be batched up together and transported together.  Once an error occurs on a channel, in order to perserve data consistency, data flow will stop until the error is resolved.  Other channels will continue to be processed.  It is normally a good idea to put related tables together in the same channel.  Channels can also be used to segregate data so deadlocks can be avoided.";

    public static final String EditColumnsPanel_Title = "Transform Columns for '%s'";

    public static final String ConsoleUsersEditPanel_Title = "Edit '%s' User";
    public static final String ConsoleUsersNewPanel_Title = "New User";
    /**
     * Markup text with one %s slot for the list of authentication methods in use.
     */
    public static final String ConsoleUsersEditPanel_Description = "<b>Current authentication methods in use are %s.</b><br/><br/>  User credentials are used to secure the SymmetricDS Pro console.";
    
    public static final String ConsoleRestKeyEditPanel_Description = "REST API Keys are used to authenticate usage of the REST API for read-only or read-write access. ";
    public static final String ConsoleRestKeyEditPanel_Title = "Edit '%' REST API Key";
    public static final String ConsoleRestKeyNewPanel_Title = "New REST API Key";

    public static final String ConsoleRolesEditPanel_Title = "Edit '%s' Role";
    public static final String ConsoleRolesNewPanel_Title = "New Role";
    public static final String ConsoleRolesEditPanel_Description = "Role credentials are used to customize the SymmetricDS Pro user roles.";

    public static final String DatabaseNotConfiguredPanel_Title = "Database Not Configured";
    public static final String DatabaseNotConfiguredPanel_Caption = "NOTE: A SYSTEM RESTART IS REQUIRED WHEN CHANGING DATABASE PROPERTIES.";
    /**
     * One %s slot, filled with the location where the properties are to be set.
     */
    public static final String DatabaseNotConfiguredPanel_NoSettings = "The database settings have not been configured yet.  Please set the following properties in %s";

    public static final String DatabasePanel_Title = "Database";
    public static final String DatabasePanel_JdbcVersion = "JDBC Version";
    public static final String DatabasePanel_DatabaseVersion = "Database Version";
    public static final String DatabasePanel_DatabaseURL = "Database URL";
    public static final String DatabasePanel_DatabaseUser = "Database User";
    public static final String DatabasePanel_DatabaseTime = "Database Time";
    public static final String DatabasePanel_PoolConnections = "Connections in Pool";
    public static final String DatabasePanel_UsedConnections = "Connections in Use";
    public static final String DatabasePanel_IdleConnections = "Connections Idle";

    public static final String DatabaseVerificationPanel_Title = "Database Found!";
    public static final String DatabaseVerificationPanel_Question = "The database settings have been modified and we have successfully connected to a database.  Are these settings correct?";
    public static final String DatabaseVerificationPanel_Configured = "THE DATABASE WE CONNECTED TO HAS SYMMETRIC TABLES THAT HAVE ALREADY BEEN CONFIGURED.";

    public static final String DataListTable_ScrollToError = "Scroll to error";
    /**
     * One %s slot for the batch identifier.
     */
    public static final String DataListTable_DataForBatch = "Data for batch %s";
    public static final String DataListTable_InsertDataFor = "Insert data for %s";
    public static final String DataListTable_DeletedDataFor = "Deleted data for %s";
    /**
     * Two %s slots, filled in order. For example, "Update" and "X" give "Update for X".
     */
    public static final String DataListTable_AForB = "%s for %s";
    public static final String DataListTable_NewOldUpdateFor = "New and old update data for %s";

    public static final String LightDataListTable_ScrollToError = "Scroll to error";
    public static final String LightDataListTable_DataForBatch = "Data for batch %s";
    /**
     * These two messages cover the missing-stage case. The first suggests a refresh, and the
     * second says a load batch cannot be refreshed.
     */
    public static final String LightDataListTable_DataForBatch_NotFound = "The stage data is missing.  Use the 'Refresh' button to extract to staging.";
    public static final String LightDataListTable_DataForLoad_NotFound = "The stage data is missing.  This batch is part of a load, which is not eligible for refreshing.";
    public static final String LightDataListTable_InsertDataFor = "Insert data for row %s";
    public static final String LightDataListTable_DeletedDataFor = "Deleted data for row %s";
    /**
     * Two %s slots that read as row identifiers. For example, 4 and 9 give "Row 4 for row 9".
     */
    public static final String LightDataListTable_AForB = "Row %s for row %s";
    public static final String LightDataListTable_NewOldUpdateFor = "New and old update data for row %s";

    public static final String ExportPanel_Title = "Export";
    public static final String ExportPanel_Caption = "Exports the SymmetricDS configuration to a file.  Export as CSV if you intend to import the configuration later.  Export as SQL if you intend to configure another system using database SQL tools.";
    
    public static final String ExtensionsPanel_Title = "Installed Extensions";
    public static final String ExtensionsPanel_Caption = "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.";
    public static final String ExtensionsPanel_Installed = "Installed";
    public static final String ExtensionsPanel_Name = "Name";
    public static final String ExtensionsPanel_Type = "Type";
    public static final String ExtensionsPanel_Implementation = "Implementation";
    public static final String ExtensionsPanel_BuiltIn = "Built In";
    public static final String ExtensionsPanel_ExtraInfo = "Extra Info.";
    public static final String ExtensionsPanel_ConfirmClose_Title = "Close Editor?";
    public static final String ExtensionsPanel_ConfirmClose_Description = "Changes will be lost.  Are you sure you want to close the script editor?";
    
    public static final String SqlExporerPanel_Title = "SQL Explorer";
    public static final String SqlExporerPanel_RunAsScript = "Run as script";
    public static final String SqlExporerPanel_ConfigureSettings = "Configure settings";
    public static final String SqlExporerPanel_ExportToExcel = "Export to Excel";
    public static final String SqlExporerPanel_SqlHistory = "Sql History";
    public static final String SqlExporerPanel_RunWhereCursorIs = "Run the statement the cursor is over";
    public static final String SqlExporerPanel_Results = "Results";
    /**
     * %d requires an integral argument, such as an int or long count.
     */
    public static final String SqlExporerPanel_RowsAffected = "Rows Affected: %d";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_MaxResults = "Max Results";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_Delimiter = "Delimiter";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_NullText = "Dispaly Null Text As";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_ResultsAsText = "Results As Text";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_Title = "Settings";
    public static final String SqlExporerPanel_Import = "Import";
    public static final String SqlExporerPanel_Export = "Export";
    public static final String SqlExporerPanel_Settings = "Settings";
    
    public static final String CurrentActivityPanel_Caption = "Current running threads on this JVM.";
    public static final String CurrentActivityPanel_Title = "JVM Threads";
    public static final String CurrentActivityPanel_Thread = "Thread";
    public static final String CurrentActivityPanel_Trace = "Trace";
    
    public static final String Logging_Caption = "Tail the SymmetricDS log file.  You can specify the number of lines to tail below.";
    public static final String ShowPanel_Title = "Logging";
    public static final String ShowPanel_DebugOn_Tooltip = "Temporarily turn on detailed logging for SymmetricDS";

    public static final String OverviewPanel_Title = "Overview";
    public static final String OverviewPanel_Description = "Below is an overview of the SymmetricDS configuration.  Configuration that is required for synchronization and is missing will be indicated by a warning symbol.  The Add Table(s) Wizard is also available from this screen.  You can also Export and Import your configuration from this screen.";
    public static final String OverviewPanel_GroupsDescription = "Nodes are assigned to a group. Groups are used to designate which tables that data will be captured for and which tables the captured data will be targeted for.";
    public static final String OverviewPanel_GroupLinksDescription = "Group links define which groups will be the source of data capture and which groups the data will be targeted for. They also define the way data will be moved from the source to the target.";
    public static final String OverviewPanel_RoutersDescription = "Routers define more specifically which captured data from a source node should be sent to which specific nodes in a target group, all within the context of the group link.";
    public static final String OverviewPanel_ChannelsDescription = "Channels group captured data by sets of tables that will be batched up together and transported together.";
    public static final String OverviewPanel_TableCaptureDescription = "Table capture is a representation of tables for which data is captured to be routed to another system.";
    public static final String OverviewPanel_TableRoutingDescription = "Table routing will link table capture and routers.";
    public static final String OverviewPanel_TableGroupsDescription = "Table groups are used to sync tables together as a dependent unit.";
    public static final String OverviewPanel_TableGroupHiersDescription = "Table group hierarchies are relationships between tables used to find dependent data.";
    public static final String OverviewPanel_FileCaptureDescription = "File capture is a representation of the files monitored for changes to be captured and routed to another system.";
    public static final String OverviewPanel_FileRoutingDescription = "File routing will link file capture and routers.";
    /**
     * The escaped quotes keep the word conflict quoted in the displayed text.
     */
    public static final String OverviewPanel_ConflictsDescription = "Conflicts determine if an insert, update or delete is in \"conflict\" due to the target data row not being consistent with the source data prior to the insert/update/delete.";
    public static final String OverviewPanel_TransformsDescription = "Transforms allow you to manipulate data on a source or target node, as the data is being loaded or extracted.";
    public static final String OverviewPanel_LoadFiltersDescription = "Load filters are a way to take a specific action when a row of data is loaded by SymmetricDS at a destination database node.";
    public static final String OverviewPanel_GroupletsDescription = "Grouplets are used to designate that synchronization should only affect an explicit subset of nodes in a group.";
    public static final String OverviewPanel_ExtensionsDescription = "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.";

    public static final String GroupsEditPanel_Title = "Configure Groups";
    public static final String GroupsEditPanel_Description = "Nodes are assigned to a group.  Groups are used to designate which tables that data will be captured for and which tables the captured data will be targeted for.";
    /**
     * Three %s slots: the node being deleted, then the two groups of the link that references it.
     */
    public static final String GroupsEditPanel_DeleteError = "The node '%s' is referenced by the node group link (%s, %s).";

    public static final String MonitorEditPanel_Title = "Configure Monitors";
    public static final String MonitorEditPanel_Description = "Monitors watch the system for problems and record an event when a configured threshold is exceeded.";
    public static final String MonitorForm_ConfirmInsight_Header = "Confirm Changes";
    /**
     * The escaped quotes keep "Is Insight" quoted in the displayed text.
     */
    public static final String MonitorForm_ConfirmInsight_Description = "You checked the \"Is Insight\" box. Insights don't trigger notifications and they're displayed via the Dashboard tab's Insight Manager and Insights Dialog instead of the Manage Monitors screen. Are you sure that you want to save your changes?";

    public static final String GroupLinksEditPanel_Title = "Configure Group Links";
    public static final String GroupLinksEditPanel_Description = "A group link defines which groups will be the source of data capture and which groups the captured data will be targeted for.  The link defines the way data will be moved from the source to the target.";

    public static final String TableGroupsEditPanel_Title = "Configure Table Groups";
    public static final String TableGroupsEditPanel_Description = "Table groups are used to sync tables together as a dependent unit.";

    public static final String TableGroupHiersEditPanel_Title = "Configure Table Group Hierarchies";
    public static final String TableGroupHiersEditPanel_Description = "Table group hierarchies are relationships between tables used to find dependent data.";

    public static final String IncomingBatchPanel_Title = "Incoming Batches";
    public static final String IncomingBatchPanel_Browse = "Browse incoming batches that are being loaded or have been loaded.";
    public static final String IncomingBatchPanel_ErrorFor = "Error for Batch %s";

    /**
     * %d requires an integral argument for the node limit.
     */
    public static final String BatchPanel_MaxNodesToDisplay = "Only %d nodes can be selected at a time";
    public static final String BatchPanel_StagingCleared = "Staging was cleared for the selected batches.";
    public static final String BatchPanel_StagingNotCleared = "Unable to clear staging.  A selected batch may currently be processing.";
    public static final String BatchPanel_TableCacheCleared = "Table metadata cache was cleared.";
    public static final String BatchPanel_ShowSymBatches = "Show system channels";

    /**
     * %d requires an integral conflict count. For example, 2 gives "Conflict (2)".
     */
    public static final String ConflictStatus = "Conflict (%d)";

    /**
     * %d requires an integral statement number.
     */
    public static final String IncomingConflictDescription = "A conflict occured on statement %d in the batch";
    /**
     * %d requires an integral data id. A long is accepted.
     */
    public static final String OutgoingConflictDescription = "A conflict occured for data id %d in the batch.  Conflicts can be resolved on the incoming batch.";

    public static final String UninstallPanel_Title = "Uninstall";
    public static final String UninstallPanel_Caption = "Uninstalls all SymmetricDS objects from the database of the current node.";
    public static final String UninstallPanel_Failure = "The uninstall failed.  Please check the log file for details.";
    /**
     * One %s slot for the node name. The embedded \n starts a new line before the question.
     */
    public static final String UninstallPanel_Confirm = "About to uninstall '%s'.   This will remove all SymmetricDS artifacts from the database and data will no longer be captured.\n Are you sure?";
    /**
     * One %s slot for the node count. It is %s rather than %d, so it accepts either a number or
     * text.
     */
    public static final String UninstallPanel_Confirm_All = "About to uninstall %s nodes on this instance.   This will remove all SymmetricDS artifacts from the database and data will no longer be captured.\n Are you sure?";

    
    public static final String ImportPanel_Title = "Import";
    public static final String ImportPanel_Caption = "Imports a SymmetricDS configuration from a CSV file.";
    public static final String ImportPanel_Warning = "There is an existing configuration in place.  If you import a new configuration it will replace the current configuration.";
    public static final String ImportPanel_Success = "The import succeeded.";


}
