package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.ListResourceBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource bundle whose entries come from the public String constants below plus any overrides a
 * subclass adds. Each key is the constant's English text, not the field name, so lookups must pass
 * the text itself. Subclasses call overrideProperty from their own constructor, which runs after
 * this one has loaded the defaults.
 */
public abstract class Messages extends ListResourceBundle implements Serializable {

    final static Logger logger = LoggerFactory.getLogger(Messages.class);

    /**
     * Map from the default text to the text shown. The constructor fills it, overrideProperty
     * replaces or adds entries, and getContents copies it. Duplicate texts share one entry.
     */
    protected HashMap<String, String> messages = new HashMap<String, String>();

    // CONSTRUCTOR for loading properties from the static values

    protected Messages() {

        // This is Messages.class rather than getClass(), so only the constants declared here, and
        // public fields of its supertypes, are loaded. A public String constant declared in a
        // subclass does not become an entry unless the subclass adds it with overrideProperty.
        Class consoleMessagesClass = Messages.class;
        // getFields returns public fields only, so the package-private logger and the protected
        // map are skipped. Their order is unspecified, which does not matter because every entry
        // is independent.
        Field[] fields = consoleMessagesClass.getFields();

        for (Field f : fields) {
            // test to see if this is a String
            if (f.getType().isInstance("")) {
                try {
                    // using initial value from original field as both key and message
                    messages.put((String) f.get(this), (String) f.get(this));

                } catch (IllegalAccessException e) {
                    // The failed field is skipped and loading continues. The message is written
                    // only at debug level, so a missing default shows up only as a missing key at
                    // lookup.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unable to load message with key: "+f.getName());
                    }
                }
            }
        }
    }

    /**
     * key must match a default text exactly, including placeholders, HTML tags, quotes and
     * trailing spaces, to replace it. Any other key adds a new entry. ListResourceBundle builds
     * its lookup table once, on first use, so a call made after the first lookup has no effect. A
     * null key or value makes that build throw NullPointerException.
     */
    protected void overrideProperty(String key, String value) {
        messages.put(key, value);

    }

    /**
     * Called by ListResourceBundle, which caches the result. Each row is {key, value}.
     */
    @Override
    protected Object[][] getContents() {

        // One row per map entry. An empty map gives a zero-length array, which is a valid empty
        // bundle.
        Object[][] temp = new Object[messages.size()][2];
        int count = 0;
        // Row order follows HashMap iteration order, which is unspecified. The bundle looks
        // entries up by key, so order does not matter.
        for (String key : messages.keySet()) {
            temp[count][0] = key;
            // count advances only after both cells of the row are written. With 3 entries it runs
            // 0, 1, 2 and ends at 3, the array length.
            temp[count++][1] = messages.get(key);
        }
        return temp;
    }

    // Subset Rule Dialog
    public static final String SubsetRuleDialog_TablesDescription = "Choose tables that will be impacted by this subset rule. The below tables all have a column named <b>%s</b>.";
    /**
     * The %s placeholders in this and other texts are part of the key. An override is keyed on the
     * text with the placeholder unexpanded.
     */
    public static final String SubsetRuleDialog_TablesDescriptionFk = "Choose tables that will be impacted by this subset rule. The below tables all have a foreign key that references a column named <b>%s</b>.";
    public static final String SubsetRuleDialog_LookupHeader = "Subset by Lookup Table Rule";
    public static final String SubsetRuleDialog_LookupDescription = "Choose a table and column to look up the target endpoint's external ID from.";
    public static final String SubsetRuleDialog_OneTable = "Join to <b>one</b> external table to determine target endpoints.";
    public static final String SubsetRuleDialog_MultipleTables = "Join to <b>multiple</b> external tables to determine target endpoints.";
    public static final String SubsetRuleDialog_TableName = "Table Name";
    public static final String SubsetRuleDialog_JoinColumnName = "Join Column Name";
    public static final String SubsetRuleDialog_ExternalIdColumnName = "External ID Column Name";
    public static final String SubsetRuleDialog_SubselectHeader = "Subset by Subselect SQL Rule";
    /**
     * The escaped quotes are part of the text, so an override key must contain the literal ":"
     * with its quote characters.
     */
    public static final String SubsetRuleDialog_SubselectDescription = "Write a SQL select statement which returns a result set of the node IDs that need routed to. Column names preceded with a colon character \":\" can be used in the SQL expression and will be replaced with row column data.";
    public static final String SubsetRuleDialog_SubselectSql = "Subselect SQL";
    /**
     * This text ends in "and" on purpose. It is stored as is, and an override key must match it
     * exactly, including that ending.
     */
    public static final String SubsetRuleDialog_SubselectSqlHelperText = "select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and";
    public static final String SubsetRuleDialog_ValidSql = "Valid SQL Script";
    public static final String SubsetRuleDialog_InvalidSql = "Invalid SQL Script";
    public static final String SubsetRuleDialog_Validate = "Verify that the subselect SQL is valid";
    public static final String SubsetRuleDialog_Close = "Close the dialog without saving the new rule";
    public static final String SubsetRuleDialog_Incomplete = "This rule's details are incomplete or invalid";
    public static final String SubsetRuleDialog_Save = "Save the new rule and close the dialog";

    // TransformDataSidebar
    public static final String TransformDataSidebar_Header = "Transform Data";
    public static final String TransformDataSidebar_Description = "Optionally transform data as it gets extracted from the source or loaded into the target.";
    public static final String TransformDataSidebar_NoTransformsConfigured = "No transforms configured";
    /**
     * %d and the singular noun are part of the key. Overrides must be keyed on this exact string,
     * not on a plural form.
     */
    public static final String TransformDataSidebar_TransformingTables = "Transforming <b>%d</b> table";
    public static final String TransformDataSidebar_AddExtractTransform = "Open the Define Table Extract Transform dialog";


    public static final String TransformDataSidebar_Remove = "Remove transform(s)";
    public static final String TransformDataSidebar_Edit = "Edit transform(s)";
    public static final String TransformDataSidebar_View = "View transform(s)";


    // TransformDialog
    public static final String TransformDialog_ExtractHeader = "Define Table Extract Transform";
    public static final String TransformDialog_ExtractHeader_ReadOnly = "View Table Extract Transform";
    public static final String TransformDialog_LoadHeader = "Define Table Load Transform";
    public static final String TransformDialog_LoadHeader_ReadOnly = "View Table Load Transform";
    public static final String TransformDialog_ShowAll = "Show all";
    public static final String TransformDialog_ShowMappedOnly = "Show mapped only";
    public static final String TransformDialog_ShowUnmappedOnly = "Show unmapped only";
    public static final String TransformDialog_Edit = "Edit the selected transform's details";
    public static final String TransformDialog_View = "View the selected transform's details";
    public static final String TransformDialog_MapColumns = "Map the selected transform's columns";
    public static final String TransformDialog_ViewColumns = "View the selected transform's columns";
    public static final String TransformDialog_Delete = "Delete the selected transform(s) (excluding auto mappings)";
    public static final String TransformDialog_Select1TransformFirst = "Select exactly 1 transform first";
    public static final String TransformDialog_SelectATransformFirst = "Select 1 or more transforms first";
    public static final String TransformDialog_MissingTable = "The source or target table is missing from the database";
    public static final String TransformDialog_TableMapping = "Table Mapping";
    public static final String TransformDialog_AutoMapped = "Auto Mapped";
    /**
     * The trailing space after the semicolon is outside the string and not part of the key.
     */
    public static final String TransformDialog_UserMapped = "User Mapped"; 
    public static final String TransformDialog_Close = "Close the dialog without saving any transforms";
    public static final String TransformDialog_Save = "Save the transform(s) and close the dialog";

    // TransformDetailsDialog
    public static final String TransformDetailsDialog_Header = "Edit Details of '%s to %s' Transform";
    public static final String TransformDetailsDialog_Header_ReadOnly = "View Details of '%s to %s' Transform";
    public static final String TransformDetailsDialog_Close = "Close the dialog without saving the transform's details";
    public static final String TransformDetailsDialog_Save = "Save the transform's details and close the dialog";
    public static final String TransformDetailsDialog_InvalidTransformOrder = "Transform Order is invalid";


    // TransformColumnsDialog
    public static final String TransformColumnsDialog_Header = "Edit Columns for '%s to %s' Transform";
    public static final String TransformColumnsDialog_Header_ReadOnly = "View Columns for '%s to %s' Transform";
    public static final String TransformColumnsDialog_FilterColumns = "Filter Columns";
    public static final String TransformColumnsDialog_Delete = "Delete the selected transform(s) or added column";
    public static final String TransformColumnsDialog_Select1NonRemoveTransformFirst = "Select exactly 1 transform first (excluding remove transforms)";
    public static final String TransformColumnsDialog_SelectATransformOrColumnFirst = "Select 1 or more transforms or an added column first";
    public static final String TransformColumnsDialog_SwitchToSpecified = "Remove the automatic column mappings";
    public static final String TransformColumnsDialog_SwitchToImplied = "Automatically map columns with matching names";
    public static final String TransformColumnsDialog_TransformColumnPolicy = "Transform Column Policy";
    public static final String TransformColumnsDialog_Implied = "Implied";
    public static final String TransformColumnsDialog_Specified = "Specified";

    // TransformColumnDetailsDialog
    public static final String TransformColumnDetailsDialog_Header = "Edit '%s' Column for '%s to %s' Transform";
    public static final String TransformColumnDetailsDialog_Header_ReadOnly = "View '%s' Column for '%s to %s' Transform";
    /**
     * The angle brackets are literal characters of the key. They are not a placeholder.
     */
    public static final String TransformColumnDetailsDialog_Disabled = "<disabled>";
    /**
     * The two trailing spaces belong to the key. EnabledFor1 at 141 ends in a single space, so
     * keys that look alike differ by whitespace.
     */
    public static final String TransformColumnDetailsDialog_EnabledForAll = "Enabled for insert, update, and delete.  ";
    public static final String TransformColumnDetailsDialog_EnabledForIUD = "Enabled for insert, update, and delete, separately.  ";
    /**
     * Both %s placeholders are kept literally in the key. An override must match this text
     * exactly.
     */
    public static final String TransformColumnDetailsDialog_EnabledFor2 = "Enabled for %s and %s only.  ";
    public static final String TransformColumnDetailsDialog_EnabledFor1 = "Enabled for %s only. ";
    public static final String TransformColumnDetailsDialog_DisabledForAll = "Disabled for insert, update, and delete.  ";
    public static final String TransformColumnDetailsDialog_EnableForAll = "Select a transform type on the left to enable one transform for insert, update, and delete.";
    public static final String TransformColumnDetailsDialog_EnableForIUD = "Select a transform type on the left to enable a transform for %s.";
    public static final String TransformColumnDetailsDialog_EnableForIUDOnly = "Select a transform type on the left to enable a transform for %s only.";
    public static final String TransformColumnDetailsDialog_NoneEnabled = "Transform must be enabled for insert, update, and/or delete.";
    public static final String TransformColumnDetailsDialog_ColumnTransformOrder = "Column Transform Order";
    public static final String TransformColumnDetailsDialog_ColumnTransformOrderError = "Column Transform Order must be an integer.";
    public static final String TransformColumnDetailsDialog_Validate = "Verify that the BeanShell script is valid";
    public static final String TransformColumnDetailsDialog_Close = "Close the dialog without saving the transform";
    public static final String TransformColumnDetailsDialog_Apply = "Save the transform and close the dialog";

    // AddTargetColumnDialog
    public static final String AddTargetColumnDialog_Header = "Add Target Column";
    public static final String AddTargetColumnDialog_ColumnExists = "Column name already exists";
    public static final String AddTargetColumnDialog_MapToNoSourceColumn = "Map this to \"(no source column)\"";
    public static final String AddTargetColumnDialog_Close = "Close the dialog without adding the new target column";
    public static final String AddTargetColumnDialog_Save = "Save the new target column and close the dialog";
    public static final String AddTargetColumnDialog_InvalidName = "Column name is invalid";

    // DeployWizard
    public static final String DeployWizard_Header = "Deploy Wizard";
    public static final String DeployWizard_Loading = "Loading Deploy Wizard...";
    public static final String DeployWizard_Close = "Close the wizard without deploying anything";
    public static final String DeployWizard_Finish = "Deploy your changes and close the wizard";
    public static final String DeployWizard_MissingTableScreen_Keep = "Keep the table configuration and proceed to the next screen";
    public static final String DeployWizard_MissingTableScreen_Remove = "Remove the table configuration and proceed to the next screen or close the wizard";

    // DeployWizard: EndpointScreen
    public static final String DeployWizard_EndpointScreen_Header = "Endpoint Summary";
    public static final String DeployWizard_EndpointScreen_Description = "Determine how the following endpoints will be deployed and ensure that the required permissions have been granted.";
    public static final String DeployWizard_EndpointScreen_RootRegistrationServer = "The '%s' endpoint is the root registration server.";
    public static final String DeployWizard_EndpointScreen_ShowAdvanced = "Show advanced";
    public static final String DeployWizard_EndpointScreen_Location = "Location";
    public static final String DeployWizard_EndpointScreen_Remote = "Remote";
    public static final String DeployWizard_EndpointScreen_CaptureType = "Capture Type";
    public static final String DeployWizard_EndpointScreen_NotApplicable = "N/A";
    public static final String DeployWizard_EndpointScreen_NotSpecified = "Not specified";
    /**
     * The same text as PermissionsDialog_Runtime at 235. Both share one map entry.
     */
    public static final String DeployWizard_EndpointScreen_RuntimeDatabase = "Runtime Database";
    public static final String DeployWizard_EndpointScreen_Permissions = "Permissions";
    public static final String DeployWizard_EndpointScreen_Checking = "Checking";
    public static final String DeployWizard_EndpointScreen_Passed = "Passed";
    public static final String DeployWizard_EndpointScreen_Failed = "Failed";
    public static final String DeployWizard_EndpointScreen_Performance = "Performance";
    public static final String DeployWizard_EndpointScreen_Performance_RequiresPermissions = "Requires permissions";
    public static final String DeployWizard_EndpointScreen_Performance_Error = "Error when running performance test: %s";
    public static final String DeployWizard_EndpointScreen_RegistrationServer = "Registration Server";
    public static final String DeployWizard_EndpointScreen_RegistersWith = "Registers With";
    public static final String DeployWizard_EndpointScreen_EditExternalId = "Edit External Id";
    public static final String DeployWizard_EndpointScreen_EditCaptureType = "Edit Capture Type";
    public static final String DeployWizard_EndpointScreen_ViewPermissions = "View permissions check results";
    public static final String DeployWizard_EndpointScreen_ViewPerformance = "View performance test results";
    public static final String DeployWizard_EndpointScreen_SwitchToRemote = "Switch the Location to Remote";
    public static final String DeployWizard_EndpointScreen_SwitchToLocal = "Switch the Location to Local";
    public static final String DeployWizard_EndpointScreen_EditSyncUrl = "Edit Sync URL";
    public static final String DeployWizard_EndpointScreen_EditRuntimeDatabase = "Edit Runtime Database";
    public static final String DeployWizard_EndpointScreen_EditRegistersWith = "Edit Registers With";
    public static final String DeployWizard_EndpointScreen_NoLocalEndpoints = "At least one endpoint must be local";
    public static final String DeployWizard_EndpointScreen_PermissionsCheckNotPassed = "All local endpoints must pass their permissions checks";
    public static final String DeployWizard_EndpointScreen_LicenseViolation = "Deploying these endpoints would violate your license";

    // External ID Dialog
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Header = "Change External Id of '%s' Endpoint";
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Description = "This is a name used to refer to this node. For example, you might use a location number, application name, or database name.";
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Invalid = "The external id can't be blank";
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Close = "Close the dialog without saving the External Id";
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Save = "Save the External Id and close the dialog";

    // Sync URL Dialog
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Header = "Change Sync URL of '%s' Endpoint";
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Invalid = "Invalid URL";
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Close = "Close the dialog without saving the Sync URL";
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Save = "Save the Sync URL and close the dialog";

    // Capture Type Dialog
    public static final String DeployWizard_EndpointScreen_CaptureTypeDialog_Header = "Change Capture Type of '%s' Endpoint";
    /**
     * The pieces are constant and join at compile time. The whole joined text, with its <br> and
     * <b> tags, is one key.
     */
    public static final String DeployWizard_EndpointScreen_CaptureTypeDialog_Description = 
            "<b>Trigger-based:</b> SymmetricDS will capture data by installing triggers on the tables that you configure for replication.<br>"
            +"<b>Log-based:</b> SymmetricDS will capture data by extracting it from your endpoint's log.<br>"
            +"<b>Time-based (read-only):</b> SymmetricDS will capture data using a timestamp column or a single column numeric value.<br>"
            +"<b>None (write-only):</b> Use this when you want to only load data into the endpoint. This is not typical.";
    public static final String DeployWizard_EndpointScreen_CaptureTypeDialog_Close = "Close the dialog without saving the Capture Type";
    public static final String DeployWizard_EndpointScreen_CaptureTypeDialog_Save = "Save the Capture Type and close the dialog";

    // Runtime Database Dialog
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Header = "Change Runtime Database of '%s' Endpoint";
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Type = "Database Type";
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Close = "Close the dialog without saving the Runtime Database";
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Save = "Save the Runtime Database and close the dialog";
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Incomplete = "The Database Type and URL must be specified";

    // Permissions Dialog
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Header = "View Permissions Check Results for '%s' Endpoint";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Application = "Application Database";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Runtime = "Runtime Database";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Permission = "Permission";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Status = "Status";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Checking = "Checking database permissions...";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_NoneRequired = "No permissions checks required";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_CheckAgain = "Run the permissions check again";

    // Performance Dialog
    public static final String DeployWizard_EndpointScreen_PerformanceDialog_Header = "View Performance Test Results for '%s' Endpoint";
    public static final String DeployWizard_EndpointScreen_PerformanceDialog_Passed = "This endpoint scored high on the performance test. Consider making the Location Local.";
    public static final String DeployWizard_EndpointScreen_PerformanceDialog_Failed = "This endpoint scored low on the performance test. Consider making the Location Remote.";

    // Registers With Dialog
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Header = "Change Registration Server of '%s' Endpoint";
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Description = "This is the endpoint that the '%s' endpoint will connect to in order to register and receive its configuration.";
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Close = "Close the dialog without saving the Registers With";
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Save = "Save the Registers With and close the dialog";

    // DeployWizard: AdvancedEndpointScreen
    public static final String DeployWizard_AdvancedEndpointScreen_Header = "Advanced Settings for";

    /**
     * The braces are literal characters. They are not a %-placeholder, so nothing in this class
     * fills them in.
     */
    public static final String DeployWizard_AdvancedEndpointScreen_SingleStore_AuditLogsDir_Placeholder = "/var/lib/memsql/{cluster-id}/auditlogs";

    public static final String DeployWizard_AdvancedEndpointScreen_SNOWFLAKE_INTERNAL_STAGE = "Snowflake internal stage name";
    /**
     * This default value is also a key. Overriding it changes only what the bundle returns, not
     * the constant.
     */
    public static final String DeployWizard_AdvancedEndpointScreen_SNOWFLAKE_INTERNAL_STAGE_Default = "SYMMETRICDS_STAGE";

    public static final String DeployWizard_AdvancedEndpointScreen_Azure_AccountName = "Azure Storage Account Name";
    public static final String DeployWizard_AdvancedEndpointScreen_Azure_AccountKey = "Azure Storage Account Key";
    public static final String DeployWizard_AdvancedEndpointScreen_Azure_SasToken = "Azure Blob Container SAS Token";
    public static final String DeployWizard_AdvancedEndpointScreen_Azure_BlobContainerName = "Azure Blob Container Name";

    public static final String DeployWizard_AdvancedEndpointScreen_RabbitMQ_Output_Format = "Output Message Format:";
    public static final String DeployWizard_AdvancedEndpointScreen_RabbitMQ_Message_By = "Message By:";
    public static final String DeployWizard_AdvancedEndpointScreen_RabbitMQ_Queue_By = "Queue By:";

    /**
     * The short texts "csv" and "json" are keys too. Any other constant with the same text shares
     * their entry.
     */
    public static final String DeployWizard_AdvancedEndpointScreen_AWS_S3_Csv = "csv";
    public static final String DeployWizard_AdvancedEndpointScreen_AWS_S3_Json = "json";

    /**
     * Like the stage default above, this value is a key as well. A bundle override leaves the
     * constant unchanged.
     */
    public static final String DeployWizard_AdvancedEndpointScreen_DB2AS400_Journal_Library_Default = "SYM";

    public static final String DeployWizard_AdvancedEndpointScreen_DB2AS400_Journal_Name_Default = "QSQJRN";

    // DeployWizard: SymmetricDetectedScreen
    public static final String DeployWizard_SymmetricDetected_Header = "Overwrite Existing Installation?";
    public static final String DeployWizard_SymmetricDetected_Header_Error = "Cannot Proceed with Deployment";
    public static final String DeployWizard_SymmetricDetected_Description = "SymmetricDS is already installed on the '%s' database with the following properties:";
    public static final String DeployWizard_SymmetricDetected_Description_Endpoint = "You have configured the '%s' endpoint with the same URL and user id as the '%s' endpoint.";
    public static final String DeployWizard_SymmetricDetected_Warning = "If you proceed with deployment, any existing configuration in the '%s' database will be overwritten.";

    // DeployWizard: TimeBasedScreen
    public static final String DeployWizard_TimeBased_Header = "Time-Based Column Per Table in the '%s' Endpoint";


    // DeployWizard: ConfigChangeScreen
    public static final String DeployWizard_ConfigChangeScreen_Header = "Configuration Summary";
    public static final String DeployWizard_ConfigChangeScreen_ImportInfo = "Configuration was imported from the following file: %s";
    public static final String DeployWizard_ConfigChangeScreen_ImportInfo_NoFile = "Configuration was imported from a file";
    /**
     * The bold markup and %d are part of the key, as in the other count texts of this screen.
     */
    public static final String DeployWizard_ConfigChangeScreen_Table = "<b>%d</b> table";
    public static final String DeployWizard_ConfigChangeScreen_SubsetRule = "<b>%d</b> subset rule";
    public static final String DeployWizard_ConfigChangeScreen_Transform = "<b>%d</b> transform";
    public static final String DeployWizard_ConfigChangeScreen_More = "+ %d more";

    // DeployWizard
    public static final String DeployWizard_Deploying = "Deploying...";
    public static final String DeployWizard_Deploying_Description = "This might take a while.";
    public static final String DeployWizard_Deploying_1stTimeDescription = " The login screen will appear after deployment.";
    public static final String DeployWizard_InstallFailed = "The installation of the '%s' node failed.  Please check the log files for details about the failure.";
    public static final String DeployWizard_DeployFailed = "An error occurred during deployment";
    public static final String DeployWizard_DeployFailed_CheckLog = "An error occurred during deployment.  Please check the log files for details about the error.";

    // MissingTableScreen
    public static final String MissingTableScreen_Header = "Tables Missing from Database";
    /**
     * The long text is stored whole as its own key. Any edit to it changes the key, so a subclass
     * override written for the old text stops matching.
     */
    public static final String MissingTableScreen_CanvasDescription = "The following tables couldn't be found in the source database. It won't be possible to configure subset rules or column transforms for these tables. Would you like to keep their configuration or remove it?";
    public static final String MissingTableScreen_WizardDescription = "The following tables couldn't be found in the source database. For time-based endpoints, it won't be possible to configure change capture for these tables. Would you like to keep their configuration or remove it?";
    public static final String MissingTableScreen_Keep = "Keep table configuration";
    public static final String MissingTableScreen_Remove = "Remove table configuration";
    public static final String MissingTableScreen_MissingSourceTable = "<b>%d</b> missing source table";

}
