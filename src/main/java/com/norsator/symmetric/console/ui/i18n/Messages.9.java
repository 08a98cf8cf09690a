package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * These fields are compile-time constants, so javac copies their text into every class that uses
 * them. Editing a value takes effect only after those classes are recompiled as well. Reading a
 * field directly always gives this English text whatever the locale; only lookups through the
 * bundle can vary. Concrete subclasses must implement getContents(), which ListResourceBundle
 * leaves abstract. If they are loaded through ResourceBundle.getBundle, they also need a public
 * no-argument constructor. The fields are static, so they are not part of any serialized instance.
 */
public abstract class Messages extends ListResourceBundle implements Serializable {
	/**
	 * This takes two %s values, filled in order: the locking server id first, then the lock time.
	 */
	public static final String JobCantBeRunLockFound = "The job was locked by the cluster service. The locking server id was: %s. The lock time was: %s";
	public static final String JobCantBeRunLockNotFound = "The job was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime.";

	public static final String AdvancedFilter_Title = "Advanced Filter";

	public static final String ComparisonPanel_Description = "Compare, report, and repair data between one or more nodes.";
	public static final String ComparisonPanel_InvalidLicenseDescription = "This feature is not enabled in your license key.  Please contact sales@vendor.example for assistance.";
	public static final String ComparisonPanel_Title = "Compare and Repair";
	public static final String ComparisonPanel_CompareButton = "Compare Data...";
	public static final String ComparisonPanel_ResubmitButton = "Resubmit";
	public static final String ComparisonPanel_BeforeRepair = "Before Repair";
	public static final String ComparisonPanel_AfterRepair = "After Repair";
	public static final String ComparisonWizard_Title = "Compare Wizard";
	public static final String ComparisonWizard_ScheduleTitle = "Comparison - Schedule";
	public static final String ComparisonWizard_ScheduleDescription = "When to start comparison:";
	/**
	 * The square brackets mark the fractional seconds as optional, with at most nine digits. This
	 * text only describes the pattern, so it must stay in step with whatever check parses the
	 * scheduled time.
	 */
	public static final String ComparisonWizard_InvalidDateTime = "Scheduled time must be a valid timestamp, with a format of yyyy-mm-dd hh:mm:ss[.fffffffff]";
	public static final String ComparisonWizard_EmptyScheduleTime = "Scheduled time cannot be empty.";
	public static final String ComparisonWizard_BeSource = "be source of comparison to";
	public static final String ComparisonWizard_BeTarget = "be target of comparison from";

	public static final String File_Trigger_Azure_Blob_Account_Name = "Account Name";
	public static final String File_Trigger_Azure_Blob_SAS_Token = "Shared Access Signature (SAS) Token";
	public static final String File_Trigger_Azure_Blob_Test_Button_DESC = "Test connection, this may take a moment";
	public static final String File_Trigger_Azure_Blob_Test_Button = "Test";
	/**
	 * The fields named in this text must match the inputs labelled on the lines above: Account
	 * Name and SAS Token.
	 */
	public static final String File_Trigger_Azure_Blob_NULL_PARAMS = "Please set the account name and SAS token";
	public static final String File_Trigger_Azure_Blob_SUCCESS = "The connection with the provided values was successful";
	public static final String File_Trigger_Azure_Blob_FAILURE = "Could not establish connection. Verify parameters then try again";

	public static final String File_Trigger_S3_Bucket_Access_Key = "Access Key";
	public static final String File_Trigger_S3_Bucket_Secret_Key = "Secret Key";
	public static final String File_Trigger_S3_Bucket_Region = "Region";
	/**
	 * This lists the three S3 inputs labelled above. If a required field is added or dropped, the
	 * text must change with it.
	 */
	public static final String File_Trigger_S3_Bucket_NULL_PARAMS = "Please set the Access Key, Secret Key, and Region";

	public static final String ConfigCanvas_Ribbon = "You're editing the Configure Canvas. Changes made here will not take effect unless deployed.";
	public static final String ConfigCanvas_Canvas = "Canvas";
	public static final String ConfigCanvas_Details = "Details";
	public static final String ConfigCanvas_GoToCanvas = "Go to the Configure Canvas";
	public static final String ConfigCanvas_GoToDetails = "Go to the Configure Details screens";
	public static final String ConfigCanvas_DetailsUnavailable_Header = "Details Unavailable";
	public static final String ConfigCanvas_DetailsUnavailable_Description = "The Configure Details screens are unavailable until an endpoint has been deployed.";
	/**
	 * Each of these counters takes one %d that goes before the status word, for example 2 gives "2
	 * Undeployed".
	 */
	public static final String ConfigCanvas_Undeployed = "%d Undeployed";
	public static final String ConfigCanvas_RemotePending = "%d Remote Pending";
	/**
	 * Both %d slots are filled positionally: the pending count first, then the config change
	 * count. For example, 3 and 5 give "3 Pending with 5 config change".
	 */
	public static final String ConfigCanvas_Pending = "%d Pending with %d config change";
	public static final String ConfigCanvas_Deployed = "%d Deployed";
	public static final String ConfigCanvas_Source = "Source";
	public static final String ConfigCanvas_Target = "Target";
	public static final String ConfigCanvas_Tables = "Tables";
	public static final String ConfigCanvas_Subset = "Subset";
	public static final String ConfigCanvas_Transform = "Transform";
	public static final String ConfigCanvas_Endpoint = "Endpoint";
	/**
	 * Unlike the labels on the following lines, these contain underscores instead of spaces.
	 */
	public static final String ConfigCanvas_Endpoint1 = "Endpoint_1";
	public static final String ConfigCanvas_Endpoint2 = "Endpoint_2";
	public static final String ConfigCanvas_New_Endpoint = "New_Endpoint";
	public static final String ConfigCanvas_FirstEndpoint = "First Endpoint";
	public static final String ConfigCanvas_SecondEndpoint = "Second Endpoint";
	public static final String ConfigCanvas_Select_New_Or_Existing_Endpoint = "Select New or Existing Endpoint";
	/**
	 * The leading space lets this be concatenated directly onto a name, for example "Endpoint_1"
	 * becomes "Endpoint_1 (remote)".
	 */
	public static final String ConfigCanvas_Remote_Suffix = " (remote)";
	public static final String ConfigCanvas_AddNewReplication = "Add a new link between new or existing endpoints";
	public static final String ConfigCanvas_Delete = "Delete the selected endpoint or link";
	public static final String ConfigCanvas_FinishInitialSetup = "Finish initial setup first";
	public static final String ConfigCanvas_AlreadyAddingNewReplication = "You're already adding a new replication";
	public static final String ConfigCanvas_SelectEndpointOrLink = "Select an undeployed endpoint or a link first";
	public static final String ConfigCanvas_RequiresWritePermission = "Requires write permission";
	public static final String ConfigCanvas_RequiresValidConnection = "Requires valid connection details";
	public static final String ConfigCanvas_LinkCannotBeConfigured = "This link cannot be configured";
	/**
	 * The name of the failed endpoint fills %s. The WithMessage variant below takes the endpoint
	 * name first and the error text second. The 2Failures and 2Remote forms each take two names,
	 * in the order the endpoints should read.
	 */
	public static final String ConfigCanvas_LinkCannotBeConfigured_1Failure = "The connection to the '%s' endpoint has failed.";
	public static final String ConfigCanvas_LinkCannotBeConfigured_1FailureWithMessage = "The connection to the '%s' endpoint has failed because of the following error: %s";
	public static final String ConfigCanvas_LinkCannotBeConfigured_2Failures = "The connections to the '%s' and '%s' endpoints have failed.";
	public static final String ConfigCanvas_LinkCannotBeConfigured_1Remote = "The '%s' endpoint is remote and connection details are unavailable.";
	public static final String ConfigCanvas_LinkCannotBeConfigured_2Remote = "The '%s' and '%s' endpoints are remote and connection details are unavailable.";
	/**
	 * The leading space lets this be appended straight after one of the failure or remote
	 * sentences above. For example, a single failed endpoint "A" reads "The connection to the 'A'
	 * endpoint has failed. This link cannot be configured without valid connection details."
	 */
	public static final String ConfigCanvas_LinkCannotBeConfigured_Explanation = " This link cannot be configured without valid connection details.";
	public static final String ConfigCanvas_EndpointRequired = "This endpoint is required because advanced configuration outside of the Configure Canvas is using it";
	public static final String ConfigCanvas_LinkRequired = "This link is required because advanced configuration outside of the Configure Canvas is using it";
	public static final String ConfigCanvas_TestingConnections = "Testing connections...";
	public static final String ConfigCanvas_ConfirmContinueDialog_Header = "Do you want to continue where you left off?";
	/**
	 * %s receives an elapsed-time phrase that is placed directly before "ago". It has to be a span
	 * of time, not a point in time.
	 */
	public static final String ConfigCanvas_ConfirmContinueDialog_Description = "You last made changes %s ago. If you choose to reset the Configure Canvas, then your changes will be lost.";
	public static final String ConfigCanvas_Reset = "Discard your changes and restore the Canvas to its original state. You will be prompted to confirm this action.";
	public static final String ConfigCanvas_ConfirmResetDialog_Header = "Are you sure you want to reset the Configure Canvas?";
	public static final String ConfigCanvas_ConfirmResetDialog_Description = "Your changes will be lost and the Canvas will display the current configuration as it exists in the database. You cannot undo this action.";
	public static final String ConfigCanvas_ConfirmResetDialog_Description_InitialSetup = "Your changes will be lost and you will be sent back to the Welcome screen. You cannot undo this action.";
	public static final String ConfigCanvas_Deploy = "Open the Deploy Wizard";
	public static final String ConfigCanvas_NoEndpoints = "Add a new replication first";
	public static final String ConfigCanvas_NoChanges = "There are no pending changes to deploy";
	public static final String ConfigCanvas_CloseSidebar = "Close the sidebar";
	public static final String ConfigCanvas_NextScreen = "Proceed to the next screen";
	public static final String ConfigCanvas_PreviousScreen = "Go back to the previous screen";
	public static final String ConfigCanvas_ConfirmNoLinksDialog_Header = "Are you sure you want to deploy with no links or tables?";
	public static final String ConfigCanvas_ConfirmNoLinksDialog_Description = "You have not configured any links between endpoints or any tables. If you proceed with deployment, then no data will be replicated.";
	public static final String ConfigCanvas_ConfirmNoTablesDialog_Header = "Are you sure you want to deploy with no tables?";
	public static final String ConfigCanvas_ConfirmNoTablesDialog_Description = "You have not configured any tables for replication. If you proceed with deployment, then no data will be replicated.";
	public static final String ConfigCanvas_LicenseViolation = "License Violation";
	/**
	 * The first %d is the number configured and the second is the limit, for example 12 and 10
	 * give "You have configured 12 endpoints, but your license only allows 10 nodes". The two
	 * lines below use the same order.
	 */
	public static final String ConfigCanvas_TooManyEndpoints = "You have configured %d endpoints, but your license only allows %d nodes";
	public static final String ConfigCanvas_TooManyGroups = "You have configured %d node groups, but your license only allows %d node groups";
	public static final String ConfigCanvas_TooManyTables = "You have configured %d tables, but your license only allows %d tables";
	public static final String ConfigCanvas_RecommendedActions = "Recommended Actions";
	/**
	 * This takes a single %d, the number to remove. With 12 configured and 10 allowed, a count of
	 * 2 reads "Delete 2 or more endpoints ...". The table message after the next line follows the
	 * same pattern.
	 */
	public static final String ConfigCanvas_DeleteEndpoints = "Delete %d or more endpoints to be within your node and/or node group limits";
	public static final String ConfigCanvas_RemoveTables = "Remove %d or more tables to be within your table limit";
	public static final String ConfigCanvas_ContactSales = "Or contact sales@vendor.example to upgrade your license";
	public static final String ConfigCanvas_LicenseViolationDialog_Header = "Warning";
	public static final String ConfigCanvas_ConfirmLeaveDialog_Header = "Are you sure you want to leave the Configure Canvas?";
	public static final String ConfigCanvas_ConfirmLeaveDialog_Description = "If you leave the Canvas without deploying your changes, then they will not take effect.";
	public static final String ConfigCanvas_Help = "Open the SymmetricDS Pro User Guide in a new tab";

	public static final String DefineEndpointSidebar_Header = "Define Endpoint";
	public static final String DefineEndpointSidebar_FirstHeader = "Define First Endpoint";
	public static final String DefineEndpointSidebar_SecondHeader = "Define Second Endpoint";
	public static final String DefineEndpointSidebar_Description = "Enter the user and connection information for this endpoint. SymmetricDS uses metadata from this endpoint to define tables for replication.";
	public static final String DefineEndpointSidebar_Description_Deployed = "SymmetricDS uses metadata from this endpoint to define tables for replication. The connection information for a deployed node can be edited via the Manage Startup Parameters screen.";
	/**
	 * The angle brackets here are literal text, so this value must go to a plain-text field.
	 * Anywhere HTML is rendered, "<New Endpoint>" would be read as a tag.
	 */
	public static final String DefineEndpointSidebar_NewEndpoint = "<New Endpoint>";
	public static final String DefineEndpointSidebar_ChooseNewOrExisting = "Choose a new or existing endpoint (start typing to filter)";
	public static final String DefineEndpointSidebar_EndpointType = "Endpoint Type";
	public static final String DefineEndpointSidebar_EnterSourceType = "Enter a source type (start typing to filter)";
	public static final String DefineEndpointSidebar_FrequentlyUsed = "Frequently used";
	public static final String DefineEndpointSidebar_AllTypes = "All types";
	public static final String DefineEndpointSidebar_DisplayName = "Display Name/Group";
	public static final String DefineEndpointSidebar_DisplayNameBlank = "The display name can't be blank";
	public static final String DefineEndpointSidebar_DisplayNameTooLong = "The display name is too long";
	public static final String DefineEndpointSidebar_DisplayNameExists = "An endpoint with this display name already exists";
	/**
	 * %s receives the group name shared by all the multi-primary endpoints.
	 */
	public static final String DefineEndpointSidebar_MultiPrimary = "This is multi-primary replication where all '%s' endpoints have matching tables and data.";
	public static final String DefineEndpointSidebar_RemoteWithoutFile = "This endpoint is remote and its connection information is unavailable.";
	public static final String DefineEndpointSidebar_ConnectionFailed = "Endpoint connection failed";
	/**
	 * The error text goes after the colon. When no message is available, the plain form on the
	 * line above is the one without a slot.
	 */
	public static final String DefineEndpointSidebar_ConnectionFailedWithMessage = "Endpoint connection failed: %s";
	public static final String DefineEndpointSidebar_Basic = "Basic";
	public static final String DefineEndpointSidebar_Custom = "Custom";
	public static final String DefineEndpointSidebar_Host = "Hostname or IP Address";
	public static final String DefineEndpointSidebar_Port = "Port";
	public static final String DefineEndpointSidebar_DatabaseName = "Database Name";
	public static final String DefineEndpointSidebar_ServiceName = "Service Name";
	public static final String DefineEndpointSidebar_SID = "System ID (SID)";
	public static final String DefineEndpointSidebar_Authentication = "Authentication";
	public static final String DefineEndpointSidebar_Native = "Database Native";
	public static final String DefineEndpointSidebar_Windows = "Windows";
	public static final String DefineEndpointSidebar_BigQueryLocation = "DataSet Data Location";
	public static final String DefineEndpointSidebar_BigQueryProjectId = "Project ID";
	public static final String DefineEndpointSidebar_BigQuerySecurityPath = "JSON Local Security File Path";
	public static final String DefineEndpointSidebar_UserId = "User ID";
	public static final String DefineEndpointSidebar_Password = "Password";
	public static final String DefineEndpointSidebar_Url = "URL";
	public static final String DefineEndpointSidebar_NextScreen = "Save any changes and proceed to the next screen";
	public static final String DefineEndpointSidebar_Incomplete = "This endpoint's details are incomplete";
	public static final String DefineEndpointSidebar_PreviousScreen = "Save any changes and go back to the previous screen";
	public static final String DefineEndpointSidebar_CloseSidebar = "Discard any unsaved changes and close the sidebar";
	public static final String DefineEndpointSidebar_CloseSidebarSave = "Save any changes and close the sidebar";
	public static final String DefineEndpointSidebar_TestConnection = "Test this endpoint's connection without saving any changes";
	public static final String DefineEndpointSidebar_TestingConnection = "Testing connection...";
	public static final String DefineEndpointSidebar_VerifyingConfig = "Verifying configuration...";
	public static final String DefineEndpointSidebar_ConfirmSave_Header = "Unsaved Changes";
	public static final String DefineEndpointSidebar_ConfirmSave_Description = "The Define Endpoint sidebar has unsaved changes. Would you like to save these changes or discard them?";
	public static final String DefineEndpointSidebar_SymmetricDetected_Header = "Found Existing Installation";
	/**
	 * %s is the endpoint name and is quoted in the output.
	 */
	public static final String DefineEndpointSidebar_SymmetricDetected_Description = "SymmetricDS is already installed on the '%s' endpoint. During deployment, if you choose this as the runtime database, any existing configuration will be overwritten.";
	public static final String DefineEndpointSidebar_TableRemoval_Header = "Table Configuration Removed";
	/**
	 * The text ends in a colon because the list of removed table names is shown after it. No table
	 * names are formatted into this string.
	 */
	public static final String DefineEndpointSidebar_TableRemoval_Description = "The following tables do not exist in the '%s' endpoint, so their configuration has been removed:";

	public static final String SelectTablesSidebar_Header = "Select Tables";
	public static final String SelectTablesSidebar_Description = "Determine which link between endpoints to transfer tables between.";
	public static final String SelectTablesSidebar_NoTablesSelected = "No tables selected";
	/**
	 * The count is wrapped in <b>, so this needs an HTML-rendering component.
	 */
	public static final String SelectTablesSidebar_SendingTables = "Sending <b>%d</b> table";
	public static final String SelectTablesSidebar_Incomplete = "Select at least one table first";
	/**
	 * The two %s slots read as "from" then "to". Pass the link's source endpoint first and its
	 * target second. The Remove and Add variants below use the same order.
	 */
	public static final String SelectTablesSidebar_View = "Open the View Tables dialog for '%s' to '%s'";
	public static final String SelectTablesSidebar_Remove = "Open the Remove Tables dialog for '%s' to '%s'";
	public static final String SelectTablesSidebar_Add = "Open the Add Tables dialog for '%s' to '%s'";
	public static final String SelectTablesSidebar_RemoveTable = "Remove table(s)";

	public static final String TablesDialog_FilterTables = "Filter Tables";
	public static final String TablesDialog_SelectAll = "Select all tables";
	public static final String TablesDialog_Select = "Select tables";
	public static final String TablesDialog_DeselectAll = "Deselect all tables";
	public static final String TablesDialog_Deselect = "Deselect tables";
	public static final String TablesDialog_Toggle = "Toggle table selection";

	public static final String ViewTablesDialog_Header = "View Tables";

	public static final String RemoveTablesDialog_Header = "Remove Tables";
	public static final String RemoveTablesDialog_TablesToKeep = "Tables to Keep";
	public static final String RemoveTablesDialog_TablesToRemove = "Tables to Remove";
	public static final String RemoveTablesDialog_Close = "Close the dialog without removing any tables";
	public static final String RemoveTablesDialog_Save = "Remove the selected table(s) and close the dialog";

	public static final String AddTablesDialog_Header = "Add Tables";
	public static final String AddTablesDialog_CaptureIdPrefix = "Capture ID Prefix";
	public static final String AddTablesDialog_IncludeForeignKeyParentTables = "Include Foreign Key Parent Tables";
	public static final String AddTablesDialog_MatchSourceCatalogSchema = "Match Source Catalog/Schema";
	/**
	 * This value and the next one carry HTML markup, so they need a component that renders HTML or
	 * the tags will show as text. The singular form has the 1 written in, while the plural takes
	 * the count through %d. The caller picks between them, for example 1 gives "1 table" and 5
	 * gives "5 tables".
	 */
	public static final String AddTablesDialog_Table = "<span style=\"color:green; font-weight:bold; padding-right:2px;\">1</span> table";
	public static final String AddTablesDialog_Tables = "<span style=\"color:green; font-weight:bold; padding-right:2px;\">%d</span> tables";
	/**
	 * The first %d is the total after adding and the second is the allowed count. This pattern
	 * matches the canvas limit messages.
	 */
	public static final String AddTablesDialog_LicenseViolation = "You have configured %d total tables, but your license only allows %d tables. You will not be able to deploy these changes because they violate your license.";
	/**
	 * %s is the endpoint whose database is read again, and it is quoted in the output.
	 */
	public static final String AddTablesDialog_RefreshTables = "Re-read the tables from the '%s' endpoint's database";
	public static final String AddTablesDialog_Close = "Close the dialog without adding any tables";
	public static final String AddTablesDialog_NextOrSave = "Check foreign keys, then either proceed to the next screen or add the table(s) and close";
	public static final String AddTablesDialog_Save = "Add the selected table(s) and close the dialog";
	public static final String AddTablesDialog_SaveBidirectional = "Add the selected table(s) bidirectionally and close the dialog";

	public static final String MissingTableDialog_Keep = "Keep the table configuration and close the dialog";
	public static final String MissingTableDialog_Remove = "Remove the table configuration and close the dialog";

	public static final String SubsetDataSidebar_Header = "Subset Data";
	public static final String SubsetDataSidebar_Description = "Optionally define subsets of data that get routed to different target endpoints.";
	public static final String SubsetDataSidebar_NewRule = "Create a new rule to define specific data that gets pulled from tables.";
	public static final String SubsetDataSidebar_OpenDialog = "Open the Define Subset Rule dialog";
	public static final String SubsetDataSidebar_NotConfigured = "No subset rules are configured.";
	public static final String SubsetDataSidebar_Unavailable = "Subsetting must be configured post-deployment for the selected endpoint types.";
	public static final String SubsetDataSidebar_ByColumn = "Subset by Column";
	public static final String SubsetDataSidebar_ByTable = "Subset by Table";
	public static final String SubsetDataSidebar_BySql = "Subset by SQL";
	/**
	 * Singular and plural forms are split the same way as the Add Tables pair, except here without
	 * markup. The singular form has no placeholder, so formatting it with a count leaves the count
	 * unused.
	 */
	public static final String SubsetDataSidebar_Table = "1 table";
	public static final String SubsetDataSidebar_Tables = "%d tables";
	/**
	 * From here to the rule name, each value puts one %s inside <b> tags. The inserted text is not
	 * escaped here, so any markup in a column name or SQL would be rendered along with the
	 * wrapper.
	 */
	public static final String SubsetDataSidebar_ColumnName = "Column name: <b>%s</b>";
	public static final String SubsetDataSidebar_Represents = "Represents: <b>%s</b>";
	public static final String SubsetDataSidebar_TableName = "Table name: <b>%s</b>";
	public static final String SubsetDataSidebar_LookupColumnName = "Lookup column name: <b>%s</b>";
	public static final String SubsetDataSidebar_ExternalIdColumnName = "External ID column name: <b>%s</b>";
	public static final String SubsetDataSidebar_ReplicatedColumnName = "Replicated column name: <b>%s</b>";
	public static final String SubsetDataSidebar_Sql = "SQL: <b>%s</b>";
	public static final String SubsetDataSidebar_RuleName = "Rule Name: <b>%s</b>";
	public static final String SubsetDataSidebar_RuleNameLabel = "Rule Name";
	public static final String SubsetDataSidebar_EmptyRuleName = "Rule Name cannot be empty";
	/**
	 * The 47 is written into the text and is not a placeholder. If the enforced length changes,
	 * this string has to be edited by hand to match.
	 */
	public static final String SubsetDataSidebar_LongRuleName = "Rule Name cannot exceed 47 characters";
	public static final String SubsetDataSidebar_DuplicateRuleName = "Rule Name must be unique";
	public static final String SubsetDataSidebar_RemoveRule = "Remove this rule";
	public static final String SubsetDataSidebar_EditRuleName = "Edit this rule's name";

	public static final String SubsetRuleDialog_Header = "Define Subset Rule";
	public static final String SubsetRuleDialog_MyRuleName = "My rule name";
	public static final String SubsetRuleDialog_NodeLink = "Node Link";
	public static final String SubsetRuleDialog_ChooseNodeLink = "Choose a node link";
	public static final String SubsetRuleDialog_Question = "How would you like to subset tables?";
	public static final String SubsetRuleDialog_SameTable = "Subset by a column on <b>the same table</b> to determine target endpoints.";
	public static final String SubsetRuleDialog_RelatedTable = "Subset by a column on <b>a related table</b> to determine target endpoints.";
	public static final String SubsetRuleDialog_Lookup = "Subset by joining on a <b>lookup table</b> to determine target endpoints.";
	public static final String SubsetRuleDialog_Subselect = "Subset based on a <b>subselect SQL</b> to determine target endpoints.";
	public static final String SubsetRuleDialog_ColumnHeader = "Subset by Columns Rule";
	public static final String SubsetRuleDialog_ColumnDescription = "Specify a column that represents a value. The column name will be used to find tables for you to select from.";
	public static final String SubsetRuleDialog_JoinColumnHeader = "Subset Using a Related Table";
	public static final String SubsetRuleDialog_JoinColumnDescription = "Specify a column on a related table to join to. The column name will be used to find tables for you to select from.";
	public static final String SubsetRuleDialog_ColumnName = "Column name";
	public static final String SubsetRuleDialog_EnterColumn = "Enter a column";
	public static final String SubsetRuleDialog_NoTablesFound = "No tables were found with this column";
	public static final String SubsetRuleDialog_NoTablesFoundFk = "No tables were found with a foreign key that references this column";
	public static final String SubsetRuleDialog_ChooseColumn = "Choose a column";
	public static final String SubsetRuleDialog_ChooseTable = "Choose a table";
	public static final String SubsetRuleDialog_Represents = "Represents";
	public static final String SubsetRuleDialog_ChooseValue = "Choose a value";
	public static final String SubsetRuleDialog_LoadingMetadata = "Loading table metadata...";
}
