package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * Each field is a compile-time constant, so the Java compiler copies its text into every class
 * that reads it. Editing a value here has no effect on callers until they are recompiled as well.
 * The class is abstract because ListResourceBundle leaves getContents to a subclass. Values
 * containing %s are format strings. Any literal percent sign added to one must be written as %%,
 * or String.format will throw when it reaches the stray %.
 */
public abstract class Messages extends ListResourceBundle implements Serializable {

    /**
     * Each concatenated piece ends with a space. Without it, the joined sentences would run
     * together. The compiler joins these pieces into one constant.
     */
    public static final String AutoCreateGroup_Instructions = "Each node belongs to a node group.  " +
            "Configuration is done at the level of node group, " +
            "and all the nodes in the group will have the same synchronization behavior.";
    public static final String AutoCreateGroup_NodeGroup = "Node Group";
    public static final String AutoCreateGroup_GroupAlreadyExists = "The specified group already exists.";
    /**
     * Ends with a colon, so it reads as a label for a value shown next to it.
     */
    public static final String AutoCreateGroup_RegistrationServer = "Registration Server:";
    /**
     * Takes two arguments: the initiating group, then the group it pushes to and pulls from. For
     * example, formatting with "corp" and "store" gives: Group "corp" will initiate push and pull
     * to "store". Swapping the arguments reverses the stated direction.
     */
    public static final String AutoCreateGroup_OneGroupInitiates = "Group \"%s\" will initiate push and pull to \"%s\"";
    /**
     * Takes two group names. The sentence is symmetric, so their order does not change its
     * meaning.
     */
    public static final String AutoCreateGroup_BothGroupsPush = "Groups \"%s\" and \"%s\" will push to each other";
    /**
     * This value is HTML and only reads correctly where markup is rendered. It takes two arguments
     * in order. The first is the registration target named in the sentence. The second goes inside
     * the href attribute, so it must not contain an unescaped double quote.
     */
    public static final String AutoCreateGroup_Warning = "Registering to %s will create another tier. Make sure you want <a href=\"%s\" target=\"_blank\">tiered replication.</a>";
    public static final String AutoCreateGroup_NoGroups = "At least one group must exist before you can auto create a group.";

    public static final String NodeGroupLink_SourceNodeGroupId = "Source Group Id";
    public static final String NodeGroupLink_TargetNodeGroupId = "Target Group Id";
    public static final String NodeGroupLink_SyncConfigEnabled = "Sync Configuration";
    public static final String NodeGroupLink_SyncSqlEnabled = "Sync SQL/DDL";
    public static final String NodeGroupLink_IsReversible = "Reversible";
    public static final String NodeGroupLink_DataEventAction = "Link";
    /**
     * Takes three arguments in order: source group, target group, then the referencing router.
     * Formatting with "corp", "store", "r1" gives: The group link (corp, store) is being
     * referenced by the router 'r1'.
     */
    public static final String NodeGroupLink_DeleteErrorRouter = "The group link (%s, %s) is being referenced by the router '%s'.";
    /**
     * Same argument order as the router variant, with the transform in third place.
     */
    public static final String NodeGroupLink_DeleteErrorTransform = "The group link (%s, %s) is being referenced by the transform '%s'.";

    public static final String TableGroup_Id = "Table Group Id";
    public static final String TableGroup_WriterType = "Writer Type";

    public static final String TableGroupHier_Id = "Table Group Hierarchy Id";
    public static final String TableGroupHier_ParentId = "Parent Id";
    public static final String TableGroupHier_RelationType = "Relation Type";
    public static final String TableGroupHier_PrimaryColumnNames = "Primary Column Names";
    public static final String TableGroupHier_LocalColumnNames = "Local Column Names";
    public static final String TableGroupHier_ParentColumnNames = "Parent Column Names";
    /**
     * Validation text: the relation type is required only when the writer type is not the default.
     */
    public static final String TableGroupHier_Validation_RelationTypeRequired = "Relation Type is required when the table group has a non-default writer type.";

    public static final String AutoCreateTableGroupHiers_Title = "Auto Create Table Group Hierarchies";
    public static final String AutoCreateTableGroupHiers_FirstHeader = "Create a table group";
    public static final String AutoCreateTableGroupHiers_SecondHeader = "Choose the root table";
    public static final String AutoCreateTableGroupHiers_ThirdHeader = "Choose the child tables to include in the group";
    public static final String AutoCreateTableGroupHiers_ThirdDescription = "The below tables will be included in the table group. Configure their relation types and remove any tables that you want to exclude.";
    public static final String AutoCreateTableGroupHiers_Restore = "Restore Removed Tables";

    public static final String Parameter_Key = "Key";
    public static final String Parameter_Value = "Value";

    /**
     * Takes one argument, the load filter id, which is shown in quotes.
     */
    public static final String LoadFilterEditPanel_Title = "Edit '%s' Load Filter";
    public static final String LoadFilterNewPanel_Title = "New Load Filter";
    public static final String LoadFilterEditPanel_Description = "Dynamic actions taken during the data load can be configured here.  " +
            "Bean shell scripts can be provided to take specific actions when events come through the data loader.";

    public static final String Extension_Title = "Extensions";
    /**
     * Takes one argument, the extension id, which is shown in quotes.
     */
    public static final String ExtensionEditPanel_Title = "Edit '%s' Extension";
    public static final String ExtensionNewPanel_Title = "New Extension";
    public static final String ExtensionEditPanel_Description = "Extensions are custom code written to a plug-in interface, " +
            "which allows them to run inside the engine and change its default behavior.";

    public static final String Extension_Id = "Extension ID";
    public static final String Extension_Type = "Type";
    public static final String Extension_Interface_Name = "Interface Name";
    public static final String Extension_Node_Group_Id = "Node Group";
    public static final String Extension_Enabled = "Enabled";
    public static final String Extension_Order = "Order";
    public static final String Extension_Text = "Extension Code";

    public static final String LoadFilter_Scripts = "Scripts";
    public static final String LoadFilter_Id = "Filter Id";
    public static final String LoadFilter_Type = "Type";
    public static final String LoadFilter_OnInsert = "Filter on Insert";
    public static final String LoadFilter_OnUpdate = "Filter on Update";
    public static final String LoadFilter_OnDelete = "Filter on Delete";
    public static final String LoadFilter_Order = "Filter Order";
    public static final String LoadFilter_BeforeWriteScript = "Before Write";
    public static final String LoadFilter_AfterWriteScript = "After Write";
    public static final String LoadFilter_BatchCompleteScript = "Batch Complete";
    public static final String LoadFilter_BatchCommitScript = "Batch Commit";
    public static final String LoadFilter_BatchRollbackScript = "Batch Rollback";
    public static final String LoadFilter_HandleErrorScript = "Handle Error";
    public static final String LoadFilter_ScriptDialog_Title = "Configure Bean Shell Script";
    public static final String LoadFilter_ScriptDialog_ValidSQL = "Valid SQL script.";
    public static final String LoadFilter_ScriptDialog_InvalidSQL = "Invalid SQL script.";

    public static final String Conflict_DetectType = "Detection Type";
    public static final String Conflict_ResolveType = "Resolution Type";
    public static final String Conflict_PingBack = "Ping Back";
    public static final String Conflict_DetectExpression = "Detection Expression";
    public static final String Conflict_ResolveChangesOnly = "Resolve Changes Only";
    public static final String Conflict_ResolveRowOnly = "Resolve Row Only";
    public static final String Conflict_TimestampColumnName = "Timestamp Column Name";
    public static final String Conflict_VersionColumnName = "Version Column Name";
    public static final String Conflict_ExcludedColumnNames = "Excluded Column Names";
    public static final String Conflict_Validation_ConflictColumnRequired = "Please specify the column to be used in conflict detection and resolution";

    public static final String TransformTable_Title = "Edit Transform Table";
    public static final String TransformTable_SourceNodeGroupId = "Source Group Id";
    public static final String TransformTable_TargetNodeGroupId = "Target Group Id";
    public static final String TransformTable_TransformPoint = "Transform Point";
    public static final String TransformTable_DeleteAction = "Delete Action";
    public static final String TransformTable_UpdateAction = "Update Action";
    public static final String TransformTable_ColumnPolicy = "Column Policy";
    public static final String TransformTable_UpdateFirst = "Update First";
    public static final String TransformTable_TransformOrder = "Transform Order";
    /**
     * Paired with the Transform Order label above; shown when that field does not hold an integer.
     */
    public static final String TransformTable_TransformOrderError = "Transform Order must be an integer.";
    /**
     * Takes one argument, the transform being validated.
     */
    public static final String TransformTable_MustHavePrimaryKey = "Transform %s must have at least one primary key column";
    public static final String TransformTable_MustHaveTarget = "A target must be specified for every column";

    /**
     * Takes one argument, the grouplet id, which is shown in quotes.
     */
    public static final String GroupletEditPanel_Title = "Edit '%s' Grouplet";
    public static final String GroupletNewPanel_Title = "New Grouplet";
    public static final String GroupletEditPanel_Description = "Grouplets are user defined sub " +
            "groups of nodes as defined by a node's external id. They are used to " +
            "enable or disable synchronization at a finer grained level than group. " +
            "Grouplets are typically used to accomplish piloting or rolling out partial " +
            "synchronization functionality to a smaller group of nodes in a large network of nodes.";
    public static final String Grouplet_LinkPolicy = "Link Policy";
    public static final String Grouplet_Externalids = "External Ids";
    public static final String Grouplet_TableRouting = "Table Routing";
    public static final String GroupletEditPanel_UploadExternalIdsDialog_Title = "Enter External Ids";
    /**
     * Tells the user that commas and line feeds are both accepted as separators. The text must be
     * kept in step with whatever splits the pasted list.
     */
    public static final String GroupletEditPanel_UploadExternalIdsDialog_Description = "Please paste in a list of external ids.  " +
            "They can either be comma separated or line feed separated.";
    public static final String GroupletEditPanel_SelectExternalIdsDialog_Title = "Select External Ids";
    /**
     * Takes one argument, the grouplet name, which is inserted mid-sentence.
     */
    public static final String GroupletEditPanel_SelectExternalIdsDialog_Description = "Please select external ids that should be linked to the %s grouplet.";

    public static final String GroupletEditPanel_SelectTableRoutingDialog_Title = "Select Table Routing Links";
    /**
     * Takes one argument, the grouplet name.
     */
    public static final String GroupletEditPanel_SelectTableRoutingDialog_Description = "Please select the table routing that should be linked to the %s grouplet.";

    public static final String SyncOnInsert = "Sync on Insert";
    public static final String SyncOnUpdate = "Sync on Update";
    public static final String SyncOnDelete = "Sync on Delete";
    public static final String SyncOnCtl = "Sync on Ctl File";
    public static final String DeleteAfterSync = "Delete After Sync";
    public static final String SyncOnInsertCond = "Sync on Insert Condition";
    public static final String SyncOnUpdateCond = "Sync on Update Condition";
    public static final String SyncOnDeleteCond = "Sync on Delete Condition";
    public static final String UseSourceCatalogSchema = "Use Source Catalog/Schema";
    public static final String CustomOnInsertText = "Custom Insert Trigger Text";
    public static final String CustomOnUpdateText = "Custom Update Trigger Text";
    public static final String CustomOnDeleteText = "Custom Delete Trigger Text";
    public static final String InitialLoadOrder = "Initial Load Order";
    public static final String InitialLoadSelect = "Initial Load Select";
    public static final String InitialLoadDeleteStmt = "Initial Load Delete";
    public static final String PingBackEnabled = "Ping Back Enabled";
    /**
     * The same caption text appears under several keys. Each key can be reworded for its own
     * screen without affecting the others.
     */
    public static final String Enabled = "Enabled";
    public static final String DataRefreshType = "Data Refresh Type";

    public static final String Router_RouterType = "Router Type";
    public static final String Router_RouterExpression = "Router Expression";
    public static final String Router_SourceNodeIds = "Source Node Ids";

    public static final String TriggerRouter_InitialLoadOrder = "Initial Load Order";
    /**
     * Shown when the Initial Load Order field does not hold an integer.
     */
    public static final String TriggerRouter_InitialLoadOrderError = "Initial Load Order must be an integer";
    public static final String TriggerRouter_EnabledForInitialLoad = "Enabled for initial load";
    public static final String TriggerRouter_Enabled = "Enabled";
    public static final String TriggerRouter_InitialLoadSelect = "Initial Load Select";
    public static final String TriggerRouter_InitialLoadDeleteStmt = "Initial Load Delete SQL";
    public static final String TriggerRouter_PingBackEnabled = "Ping Back Enabled";

    public static final String Reload_InitialLoadSelect = "Load Where Clause";
    /**
     * The trailing space is part of the value, so any text joined directly after it stays
     * separated from the keyword.
     */
    public static final String Reload_InitialLoadSelectWhere = "where ";
    public static final String Reload_InitialLoadOrder = "Load Order";

    public static final String TargetCatalogName = "Target Catalog";
    public static final String TargetSchemaName = "Target Schema";
    public static final String TargetTableName = "Target Table";

    public static final String SourceCatalogName = "Source Catalog";
    public static final String SourceSchemaName = "Source Schema";
    public static final String SourceTableName = "Source Table";

    public static final String Trigger_ExternalSelect = "External Select";
    public static final String Trigger_ChannelExpression = "Channel Expression";
    public static final String Trigger_ExcludedColumnNames = "Excluded Column Names";
    public static final String Trigger_IncludedColumnNames = "Included Column Names";
    public static final String Trigger_SyncKeyNames = "Sync Key Names";
    public static final String Trigger_TimeBasedCaptureColumn = "Time-Based Capture Column";
    public static final String Trigger_SyncOnIncomingBatch = "Sync on Incoming";
    public static final String UseStreamRow = "Stream Row";
    public static final String UseStreamLob = "Stream Lobs";
    public static final String UseCaptureLob = "Capture Row As Lob";
    public static final String UseCaptureOldData = "Capture Old Data";
    public static final String CustomTriggerText = "Custom Trigger SQL";

    public static final String CustomInsertTrigText = "After Insert";
    public static final String CustomInsertTrigText_Description = "Text to be included as part of the Symmetric insert trigger.";

    public static final String CustomUpdateTrigText = "After Update";
    public static final String CustomUpdateTrigText_Description = "Text to be included as part of the Symmetric update trigger.";

    public static final String CustomDeleteTrigText = "After Delete";
    public static final String CustomDeleteTrigText_Description = "Text to be included as part of the Symmetric delete trigger.";

    public static final String CustomBeforeInsertTrigText = "Before Insert";
    public static final String CustomBeforeInsertTrigText_Description = "Text to be included as part of the Symmetric insert trigger.";

    public static final String CustomBeforeUpdateTrigText = "Before Update";
    public static final String CustomBeforeUpdateTrigText_Description = "Text to be included as part of the Symmetric update trigger.";

    public static final String CustomBeforeDeleteTrigText = "Before Delete";
    public static final String CustomBeforeDeleteTrigText_Description = "Text to be included as part of the Symmetric delete trigger.";

    /**
     * Both trigger indicators end with a colon. A value placed right after one has no separating
     * space unless the caller adds it.
     */
    public static final String CustomAfterTriggerIndicator = "After:"; 
    public static final String CustomBeforeTriggerIndicator = "Before:"; 
    public static final String CustomTriggerIndicators = "IUD";

    /**
     * Takes two arguments: the locking server id, then the lock time. Formatting with %s calls
     * toString on each argument, so a date object appears in its default toString form unless it
     * is formatted first.
     */
    public static final String SyncingTriggersLockFound = "Sync triggers was locked by the cluster service. The locking server id was: %s. The lock time was: %s";
    public static final String SyncingTriggersLockNotFound = "Sync triggers was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime.";

    public static final String BaseDirectory = "Base Directory";
    public static final String Recurse = "Recurse";
    public static final String IncludeFiles = "Include Files";
    public static final String ExcludeFiles = "Exclude Files";
    public static final String SyncOnCreate = "Sync on Create";
    public static final String SyncOnModified = "Sync on Modified";

    public static final String BeforeCopyScript = "Before Copy Script";
    public static final String BeforeCopyScript_Description = "A bsh script that is run right before the file copy";

    public static final String AfterCopyScript = "After Copy Script";
    public static final String AfterCopyScript_Description = "A bsh script that is run right after the file copy";

    public static final String FileTriggerRouter_InitialLoadEnabled = "Initial Load Enabled";
    public static final String FileTriggerRouter_TargetBaseDirectory = "Target Base Directory";
    public static final String FileTriggerRouter_ConflictStrategy = "Conflict Strategy";

    public static final String TriggerHistory_Id = "Hist Id";
    public static final String TriggerHistory_NameForInsertCapture = "Insert Capture";
    public static final String TriggerHistory_NameForUpdateCapture = "Update Capture";
    public static final String TriggerHistory_NameForDeleteCapture = "Delete Capture";
    public static final String TriggerHistory_ColumnNames = "Column Names";
    public static final String TriggerHistory_LastRebuildReason = "Last Rebuild Reason";
    public static final String TriggerHistory_ErrorMessage = "Error Message";

    public static final String Event_UserId = "User Id";
    public static final String Event_Code = "Event";
    public static final String Event_Node = "Event Node";
    public static final String Event_Source_Node = "Source Node";
    public static final String Event_Target_Node = "Target Node";
    public static final String Event_Value = "Value";
    public static final String Event_CreateTime = "Created";

    public static final String User_LastName = "Last Name";
    public static final String User_Email = "Email";
    public static final String User_Email_Verified = "Email Verified";
    public static final String User_Email_UnVerified = "Email Not Verified";
    public static final String User_FirstName = "First Name";
    /**
     * The entries ending in _Default hold values rather than captions. The user id is lower case,
     * the role id is upper case, and both name parts share one value. Any code that compares
     * against these values sees only the exact case written here.
     */
    public static final String User_FirstName_Default = "Administrator";
    public static final String User_LastName_Default = "Administrator";
    public static final String User_UserId = "User Id";
    /**
     * The six-digit length is stated in this label. If the passcode length changes, this text must
     * change with it.
     */
    public static final String User_OTPCode = "6-digit Passcode";
    public static final String User_OTPSecret = "Scan this QR code";

    /**
     * Concatenated pieces: the space before "been" keeps the words apart.
     */
    public static final String User_CheckFields = "Please check that a user id and password have " +
            "been specified";
    public static final String User_UserId_Default = "admin";
    public static final String User_Password = "Password";
    public static final String User_ConfirmPassword = "Confirm Password";
    public static final String User_NewPassword = "New Password";
    public static final String User_Role = "Role";
    public static final String User_ConfirmNewPassword = "Confirm New Password";
    public static final String User_Authenticate_Method = "Authenticantion Method";
    public static final String User_Reset_Required = "Password Reset Required";
    public static final String User_LastLoginTime = "Last Login Time";
    public static final String User_LastLoginIpAddr = "Last Login IP Address";
    public static final String User_FailedLoginAttempts = "Failed Login Attempts";
    public static final String User_Glass_Break_Required = "Glass Break Required";
    public static final String User_Break_Glass_Start_Time = "Break Glass Start Time";
    public static final String User_Break_Glass_End_Time = "Break Glass End Time";
    public static final String User_Break_Glass_User_Id = "Break Glass User Id";
    /**
     * Takes one argument, the user id.
     */
    public static final String User_DeleteError = "The user '%s' cannot delete themself.";

    public static final String Role_RoleId = "Role Id";
    public static final String Role_ParentRoleId = "Parent Role Id";
    /**
     * Upper case, unlike the lower-case default user id defined above.
     */
    public static final String Role_RoleId_Default = "ADMIN";
    public static final String Role_Admin_Default_Description = "Built-in Administration Role";
    public static final String Role_Read_Default_Description = "Built-in Read Role";
    public static final String Role_Write_Default_Description = "Built-in Write Role";
    public static final String Role_Description = "Role Description";
    public static final String Role_Privileges = "Role Privileges";
    public static final String Role_Privileges_Description = "Privileges";
    /**
     * Takes one argument, the role id of the current user.
     */
    public static final String Role_PrivError = "Your role '%s' does not have the privileges needed" +
            " for this action.";
    /**
     * Takes one argument, the role being deleted.
     */
    public static final String Role_HasUsers = "The role '%s' is assigned to users, and cannot be" +
            " deleted.";

    public static final String Rest_Key_Name = "Key Name";
    public static final String Rest_Key_Description = "Key Description";
    public static final String Rest_Key_KeyValue = "Key Value";
    public static final String Rest_Key_Access_Level = "Access Level";
    public static final String Rest_RoleID_Default = "Administration";
    public static final String Rest_RoleDescription_Default = "Standard administrative key";
    /**
     * The single argument is inserted before the words "REST API Key" in the title.
     */
    public static final String Rest_Key_Dialog_Title = "%s REST API Key";
    /**
     * The single argument is the key text itself. The message tells the user this dialog is the
     * only time the key is shown.
     */
    public static final String Rest_Key_Dialog = "The REST API key is \"%s\".  " +
            "This key is hashed and cannot be retrieved again.";

    public static final String Notification = "Notification";
    public static final String NotificationId = "Notification Id";
    public static final String NotificationType = "Notification Type";
    public static final String Expression = "Expression";
    public static final String EmailAddress = "Email Address";
    public static final String Subject = "Subject";
    public static final String BodyBefore = "Body Before";
    public static final String BodyAfter = "Body After";
    public static final String Unresolved = "Unresolved";
    public static final String Resolved = "Resolved";
    public static final String Default = "Default";
    /**
     * Takes one argument, which is shown in quotes.
     */
    public static final String Template = "Template for '%s'";
    public static final String ConfirmClose_Title = "Close Editor?";
    /**
     * The two spaces after the first sentence are part of the joined value.
     */
    public static final String ConfirmClose_Description = "Changes will be lost.  " +
            "Are you sure you want to close the template editor?";
    public static final String TargetNodes = "Target Nodes";
    public static final String Threshold = "Threshold";
    public static final String RunPeriod = "Run Period";
    public static final String RunPeriodSeconds = "Run Period (seconds)";
    public static final String RunCount = "Run Count";
    public static final String SeverityLevel = "Severity Level";
    public static final String DisplayOrder = "Display Order";
    public static final String isInsight = "Is Insight";
    public static final String isPinned = "Is Pinned";

    public static final String EmailAddressRequirement = "At least one Email Address is required.";
    public static final String UnaddedEmailAddress = "Did you mean to add this Email Address?";

    public static final String Monitor = "Monitor";
    public static final String MonitorId = "Monitor Id";
    public static final String MonitorType = "Monitor Type";

    /**
     * Takes two arguments: the count found, then the count allowed. The line breaks are literal
     * newline characters in the value. Formatting with 12 and 10 gives a first sentence, a blank
     * line, "Found 12", and "Allowed 10" on its own line.
     */
    public static final String Violation_MaxNodes_Over = "You are over the maximum number of nodes this license " +
            "allows. \n\nFound %s\nAllowed %s";
    /**
     * Takes one argument, the allowed maximum.
     */
    public static final String Violation_MaxNodes_Add = "You have already configured the maximum number of nodes " +
            "this license allows, %s.";
    public static final String Violation_MaxNodes_Uninstall = "Please uninstall nodes from the list below in " +
            "order to become compliant with the license again.";
    /**
     * The value begins with a newline, so text placed before it ends up on a separate line. Its
     * arguments are found, then allowed, as with the node variant.
     */
    public static final String Violation_MaxTables_Over = "\nYou are over the maximum number of tables this " +
            "license allows. \nFound %s\nAllowed %s.";
    public static final String Violation_MaxTables_Add = "Adding more tables will exceed maximum number of tables " +
            "this license allows, %s..";
    public static final String Violation_MaxTables_Uninstall = "Please remove some tables from replication in " +
            "order to become compliant with the license.";
    /**
     * Takes the rows replicated, then the rows allowed, each on its own line after a blank line.
     */
    public static final String Violation_MaxRows_Over = "You are over the maximum number of rows replicated this " +
            "license allows in a 24 hour period. \n\nRows Replicated %s\nAllowed %s.";
    /**
     * The limit of three resets per year is written into this text and into the "cannot reset"
     * text that follows. Both must change together if the limit changes.
     */
    public static final String Violation_MaxRows_Reset = "You are allowed to reset the row replication statistics three times per year.";
    public static final String Violation_MaxRows_ResetButton = "Reset Statistics";
    public static final String Violation_MaxRows_CantReset = "You have already reset the statistics three times in the past year.";
    /**
     * Begins with two newlines, so whatever it is appended to is followed by a blank line before
     * this sentence.
     */
    public static final String Violation_Contact_Sales = "\n\nPlease contact sales@vendor.example to upgrade your license.";
    /**
     * Takes two arguments: found, then allowed.
     */
    public static final String Violation_MaxGroups_Over = "You are over the maximum number of node groups this license allows. "
            + "Found %s, but allowed %s.";
    /**
     * Takes one argument, the allowed maximum.
     */
    public static final String Violation_MaxGroups_Add = "You have already configured the maximum number of node groups this license allows, %s.";
    public static final String Violation_MaxGroups_Remove = "Please remove some groups to continue. This will also delete "
            + "the associated group links and routers";

    public static final String NoticeDialog_MessageLabel = "Error Message";
    /**
     * Ends with a colon and a space, so a value placed right after it is already separated.
     */
    public static final String AbstractAdminUserLayout_PasswordComplexity = "Adjust Password Complexity: ";
    /**
     * Strength labels run from weakest to strongest, in the order Weak, Fair, Good, Excellent.
     */
    public static final String AbstractAdminUserLayout_PasswordStrengthWeak = "Weak";
    public static final String AbstractAdminUserLayout_PasswordStrengthFair = "Fair";
    public static final String AbstractAdminUserLayout_PasswordStrengthGood = "Good";
    public static final String AbstractAdminUserLayout_PasswordStrengthExcellent = "Excellent";
    public static final String AbstractAdminUserLayout_PasswordMismatch = "Passwords do not match.";

    public static final String ConnectDatabaseWizard_Title = "Connect Database Wizard";
    public static final String ConnectDatabaseWizard_CannotOpen = "Cannot open the Connect Database Wizard:";
    public static final String SyncSetupWizard_Title = "Select Tables for Synchronization";
    /**
     * This value is HTML; the span class and the line-break tag are part of the text. Shown as
     * plain text, the tags would appear literally.
     */
    public static final String ConnectDatabaseWizard_Landing = "<span class='wizard-welcome-question'>Would you like to create a second node for "
            + "connecting to another database?</span></br>Select next to continue, cancel to exit.";
    public static final String ConnectDatabaseWizard_Welcome_Title = "Welcome to SymmetricDS Pro";
    /**
     * The trailing paragraph tag is part of the value and only has an effect where the text is
     * rendered as HTML.
     */
    public static final String ConnectDatabaseWizard_Welcome_Description = "This will setup a new node to synchronize a database and/or file "
            + "system with other nodes.<p/>";

}
