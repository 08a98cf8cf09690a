package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * Abstract English message catalogue. A ListResourceBundle answers getString only from what a
 * subclass's getContents returns, so these fields are read directly, not through key lookup. Each
 * one is a compile-time constant, so the compiler copies its text into every class that reads it;
 * after editing a value, recompile those callers or they keep showing the old text.
 */
public abstract class Messages extends ListResourceBundle implements Serializable {

    // Add Client Wizard
    public static final String ConnectDatabaseWizard_AddClient_Title = "Choose Node Location";
    /**
     * Ends in an empty <br></br> pair, so the text only displays as intended where HTML is
     * rendered. Elsewhere the tags appear as literal characters.
     */
    public static final String ConnectDatabaseWizard_AddClient_Description = "For best performance over a wide area network, choose an installation as close to the database server as possible.<br></br>";

    // Second Client Wizard
    public static final String ConnectDatabaseWizard_SecondClient_Title = "Connect to a second database";
    /**
     * Same wording and trailing break as the add-client description. It is kept as its own
     * constant so the two wizards can change independently.
     */
    public static final String ConnectDatabaseWizard_SecondClient_Description = "For best performance over a wide area network, choose an installation as close to the database server as possible.<br></br>";

    public static final String ConnectDatabaseWizard_AddClient_Remote_Label = "Remote";
    public static final String ConnectDatabaseWizard_AddClient_Remote_Description = "Hosted on a separate installation";

    public static final String ConnectDatabaseWizard_AddClient_Local_Label = "Local";
    public static final String ConnectDatabaseWizard_AddClient_Local_Description = "Hosted on this installation";

    // Welcome Wizard
    public static final String ConnectDatabaseWizard_Welcome_New_Label = "Setup New Replication";
    public static final String ConnectDatabaseWizard_Welcome_Existing_Label = "Join Existing Replication";

    public static final String ConnectDatabaseWizard_InstallType_Title = "Please choose the type of install";
    /**
     * The double spaces after sentences collapse into one when rendered as HTML and stay as two in
     * plain text.
     */
    public static final String ConnectDatabaseWizard_InstallType_Description = "If this is a brand new install, then please indicate so.  Otherwise, if the install is for a SymmetricDS node that has previously been configured in a database please indicate so and we will auto-configure this instance based on the settings already stored in SymmetricDS' configuration tables.";
    public static final String ConnectDatabaseWizard_InstallType_NewInstall = "New Installation";
    public static final String ConnectDatabaseWizard_InstallType_ExistingInstall = "Existing Installation";

    public static final String ConnectDatabaseWizard_ImportConfig_Title = "Set Up Configuration";
    public static final String ConnectDatabaseWizard_ImportConfig_New = "New configuration";
    public static final String ConnectDatabaseWizard_ImportConfig_Import = "Import configuration from file";
    public static final String ConnectDatabaseWizard_ImportConfig_Importing = "Importing configuration...";

    public static final String ConnectDatabaseWizard_NodeType_Title = "Please choose the type of node to install";
    /**
     * The <p/> tag starts a second paragraph; it has this effect only where HTML is rendered.
     */
    public static final String ConnectDatabaseWizard_NodeType_Description = "There is typically one 'server' node in a SymmetricDS network.  This is the node where SymmetricDS is configured and where other nodes in the network first register. <p/>A 'client' node is a node that, when added to the network, will pull its configuration from the specified server node.";
    public static final String ConnectDatabaseWizard_NodeType_ServerNode = "Server Node";
    public static final String ConnectDatabaseWizard_NodeType_ClientNode = "Client Node";

    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_Title = "Registration URL";
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_Description_Local = "Join to the existing local network. <p/>";
    /**
     * Holds the steps as an HTML list, so it needs an HTML-rendering component or the markup shows
     * as text.
     */
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_Description_Remote = "Registration URL for this node is the Sync URL of the remote node where you want to register it. <p/><ol><li>Open the web console for the remote server.</li><li>Navigate to the Manage Nodes screen.</li><li>Copy the sync URL of the registration node.</li></ul> ";
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_BlankRegistrationUrl = "Registration URL must not be blank";
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_InvalidRegistrationUrl = "Could not contact the registration server using the URL provided.  Do you wish to continue?";

    public static final String ConnectDatabaseWizard_ChooseNodeGroup_Title = "Choose Node Group";
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_Description = "Each node belongs to a node group.  Configuration is done at the level of node group, and all nodes in the group will have the same synchronization behavior.";
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_NodeGroup = "Node Group";
    /**
     * Uses java.util.Formatter syntax and needs exactly one argument for %s. If this text were run
     * through MessageFormat, %s would be shown literally. Any literal percent sign added here must
     * be written as %%.
     */
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_NodeGroupFromProfile = "The %s database belongs to which group?";
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_NewNodeGroup = "Enter A New Node Group";

    public static final String ConnectDatabaseWizard_ChooseExternalId_Title = "Choose the Node's Name";
    public static final String ConnectDatabaseWizard_ChooseExternalId_Description = "This name is an external ID used to refer to this node.  For example, you might use a location number, application name, or database name. <p/>";
    public static final String ConnectDatabaseWizard_ChooseExternalId_Name = "Name";
    public static final String ConnectDatabaseWizard_ChooseExternalId_ExternalIdNotEntered = "Please provide an unique identifier for this node";

    public static final String ConnectDatabaseWizard_ChooseConfig_Title = "Choose Configuration";

    public static final String ConnectDatabaseWizard_HttpSettings_Title = "Verify Sync URL";
    public static final String ConnectDatabaseWizard_HttpSettings_Description = "This is the web address where this node can be reached by other nodes.  Typically, it is only changed for networking and load balancing purposes.  It can be accessed on the Manage Nodes screen later. <p/>";
    public static final String ConnectDatabaseWizard_HttpSettings_SyncUrl = "Sync URL";

    public static final String ConnectDatabaseWizard_DatabaseSettings_Title = "Database Settings";
    /**
     * The escaped double quotes put literal quote marks around the SYM_ prefix in the displayed
     * sentence.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_Description = "Enter the database user and connection information for this node.  The connection is used to install required database objects (prefixed with \"SYM_\") and to access your tables for replication. <p/>";

    public static final String ConnectDatabaseWizard_License_Key_Title = "License Key";
    /**
     * Holds anchor markup, one link with target="_blank". The links are clickable only where HTML
     * is rendered.
     */
    public static final String ConnectDatabaseWizard_License_Key_Description = "New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers can log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>. Please provide your license key below: <p/>";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Title = "Advanced Settings";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Description = "Below are some advanced settings provided for this node.<p/>";

    public static final String ConnectDatabaseWizard_BulkLoader_Title = "Bulk Loader";
    public static final String ConnectDatabaseWizard_BulkLoader_Description = "Below are some settings for this node's bulk loader.<p/>";

    public static final String ConnectDatabaseWizard_DatabaseSettings_DatabaseType = "Database";
    public static final String ConnectDatabaseWizard_DatabaseSettings_Mode = "Replication Mode";
    /**
     * Each replication mode sits on its own line, separated by <br>, with its name in <b>. If a
     * mode is added, it needs its own <br> separator to keep one mode per line.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_Mode_Info = "<b>Trigger-based:</b> SymmetricDS will capture data by installing triggers on the tables that you configure for replication.<br><b>Log-based:</b> SymmetricDS will capture data by extracting it from your database's log.<br><b>Time-based (read-only):</b> SymmetricDS will capture data using a timestamp column or a single column numeric value.<br><b>None (write-only):</b> Use this when you want to only load data into the database. This is not typical.";
    public static final String ConnectDatabaseWizard_DatabaseSettings_DatabaseUrl = "Url";
    public static final String ConnectDatabaseWizard_DatabaseSettings_SymmetricDSNotFound = "Did not find an existing installation of SymmetricDS in the configured database.  If the database settings are correct, then please back up and try a 'New Install'";
    public static final String ConnectDatabaseWizard_DatabaseSettings_CheckThatDriverHasBeenInstalled = "No suitable driver found.  Is the format of the JDBC URL correct?  Is the JDBC driver installed in the lib directory of the SymmetricDS installation?  If not please install it and restart the server.";
    public static final String ConnectDatabaseWizard_DatabaseSettings_EngineAlreadyPresent = "There is already a SymmetricDS engine running for this configuration.  Please choose a different setup if you wish to proceed.";

    public static final String ConnectDatabaseWizard_CheckPermissions_Title = "Check Database Permissions";
    public static final String ConnectDatabaseWizard_CheckPermissions_Description = "Let's make sure the database user has the necessary permissions to create objects in the database.";
    public static final String ConnectDatabaseWizard_CheckPermissions_Fail = "SymmetricDS system table permissions failed.";

    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlyUpload = "Upload Driver";
    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlyDriverClass = "Driver Class";
    public static final String ConnectDatabaseWizard_DatabaseSettings_AddDatabase = "Add Driver...";
    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlyUrlTemplate = "Example Url";
    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlySaveButton = "Save";

    // Advanced Database Settings for database types
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_More_Options = "More Kafka Options";
    /**
     * Counterpart of the "More" label directly above; the two wordings differ only in More versus
     * Fewer.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Fewer_Options = "Fewer Kafka Options";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Format = "Output Message Format";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Topic = "Topic By";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_MessageBy = "Message By";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Producer = "Producer";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_Security_Protocol = "KafkaClient Security Protocol";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Keystore_Location = "KafkaClient SSL Keystore Location";
    /**
     * This is a field label only; the password itself is not held in this class. The same applies
     * to the other key, secret and token labels below.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Keystore_Password = "KafkaClient SSL Keystore Password";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Truststore_Location = "KafkaClient SSL Truststore Location";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Keystore_Type = "KafkaClient SSL Keystore Type";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Confluent_Registry = "Use a Confluent Registry for Schema Management";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Confluent_Registry_Url = "Confluent Registry URL";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_AVRO_Java_Package = "Java package to scan for POJOs that will be populated and sent as AVRO objects";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Queue_Name = "Queue Name";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Username = "Username";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Password = "Password";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Use_SSL = "Use SSL";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_OpenSearch_AWS_Region = "Region";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_OpenSearch_AWS_Access_Key = "Access Key ID";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_OpenSearch_AWS_Secret_Key = "Secret Key ID";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_Folder = "AWS S3 Folder";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_Bucket = "AWS S3 Bucket";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_AccessKey = "AWS S3 Access Key";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_SecretKey = "AWS S3 Secret Key";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_Regions = "AWS S3 Regions";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_LoadFormat = "AWS S3 Load Format";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_BigQuery_Location = "DataSet Data Location";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_BigQuery_ProjectId = "Project ID";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_BigQuery_SecurityPath = "JSON Local Security File Path";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_SingleStore_AuditLogsDir = "Directory to audit logs";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Mongo_DefaultDatabase = "Default Database";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Mongo_Use_Ids = "Use Mongo _id as primary keys (deletes supported)";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_MySQL_Log_Miner_Directory = "Path to binary log file directory";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_MySQL_Log_Miner_Index = "Path to binary log index file";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_DB2AS400_Journal_Library = "Journal Library";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_DB2AS400_Journal_Name = "Journal Name";

    public static final String ConnectDatabaseWizard_AddDatabaseTitle = "Add Driver";
    public static final String ConnectDatabaseWizard_AddDatabaseDescription = "Upload a JDBC driver jar file to set up a write-only node for replication.";
    public static final String ConnectDatabaseWizard_AddDatabaseName = "Alias";

    public static final String ConnectDatabaseWizard_SymmetricDetected_Title = "Found Existing Installation";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Description = "SymmetricDS is already installed on this database with the following properties:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Replace_Title = "Replace";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Replace_Description = "Replace the existing installation with a new one.";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Reconnect_Title = "Reconnect";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Reconnect_Description = "Reconnect the existing installation and use it.";
    /**
     * The detected-installation labels end in a colon because each is followed by its value.
     */
    public static final String ConnectDatabaseWizard_SymmetricDetected_NodeId = "Node Id:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_NodeGroup = "Node Group:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_SymVersion = "Symmetric Version:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_SyncUrl = "Sync Url:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_EngineFile = "Engine File:";

    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_Internal = "Snowflake Managed";
    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_AWS_S3 = "Existing Amazon S3 Location";
    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_Azure = "Existing Microsoft Azure Location";
    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_StorageOptions = "Bulk loading storage options";

    public static final String ConnectDatabaseWizard_BulkLoader_SNOWFLAKE_INTERNAL_STAGE = "Snowflake internal stage name";

    public static final String ConnectDatabaseWizard_BulkLoader_Azure_AccountName = "Azure Storage Account Name";
    public static final String ConnectDatabaseWizard_BulkLoader_Azure_AccountKey = "Azure Storage Account Key";
    public static final String ConnectDatabaseWizard_BulkLoader_Azure_SasToken = "Azure Blob Container SAS Token";
    public static final String ConnectDatabaseWizard_BulkLoader_Azure_BlobContainerName = "Azure Blob Container Name";

    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Path = "Path to SQL*Loader Executable";
    /**
     * The quoted executable name is written with escaped double quotes. It should match the name
     * this message says the path must contain.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Path_Error = "Path must contain \"sqlldr\"";
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Path_Invalid = "The path to the SQL*Loader executable is invalid.";
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Test = "Verify that SymmetricDS can run the sqlldr command";
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Instructions = "Open instructions to install Oracle Instant Client in a new tab";

    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Path = "Path to bcp Executable";
    /**
     * Same rule as the SQL*Loader message: the escaped quotes surround the executable name the
     * path must contain.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Path_Error = "Path must contain \"bcp\"";
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Path_Invalid = "The path to the bcp executable is invalid.";
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Test = "Verify that SymmetricDS can run the bcp command";
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Instructions = "Open instructions to install Microsoft's command-line tools in a new tab";

    /**
     * The user copies the embedded SQL statement and runs it as written, so keep its text,
     * including the trailing semicolon, exact.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_Message = "For bulk loading, you need to run this on the database: SET GLOBAL local_infile = true;";
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_CheckAgain = "Check the local_infile property again";
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_Local_Infile_True = "The local_infile property is now set to true.";
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_Local_Infile_False = "The local_infile property is still set to false.";

    public static final String ConnectDatabaseWizard_BulkLoader_Test_Success = "Test succeeded";
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure = "Test failed";
    /**
     * Formatter template that needs one integral argument for %d, such as an int or long;
     * formatting 2 gives "Process builder returned 2". A String or other non-integral argument
     * makes String.format throw IllegalFormatConversionException.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure_Process = "Process builder returned %d";
    /**
     * These two failure messages mirror each other. Each names the bcp variant found, then the one
     * required, so swapping their texts would reverse the advice given.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure_SQL_Server_BCP = "This path is to the SQL Server version of the bcp utility. The bulk loader requires the Sybase version.";
    /**
     * Mirror of the message above, with the two bcp variants in the opposite roles.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure_Sybase_BCP = "This path is to the Sybase version of the bcp utility. The bulk loader requires the SQL Server version.";

    public static final String ConnectDatabaseWizard_BulkLoader_Installation_Instructions = "View Installation Instructions";
    
    public static final String ConnectDatabaseWizard_BulkLoader_MSSQL_BCP = "bcp (bulk copy program) - Requires installation of this program.";
    public static final String ConnectDatabaseWizard_BulkLoader_MSSQL_Managed_Storage = "Managed Storage - Requires an Azure managed storage account.";
    public static final String ConnectDatabaseWizard_BulkLoader_Incomplete = "Bulk Loader Setup is Incomplete";

    public static final String ConnectDatabaseWizard_RemoteNode_Title = "Remote Node Setup Instructions";
    /**
     * HTML list of setup steps. The last step ends in a colon because the registration URL is
     * displayed after this text.
     */
    public static final String ConnectDatabaseWizard_RemoteNode_Description = "<ol><li>Install SymmetricDS on the remote machine.</li><li>Open the web console for the remote machine and select \"Join existing replication\".</li><li>When prompted during setup, use the following Registration URL:</li></ul> ";

    public static final String ConnectDatabaseWizard_OpenRegistration_Title = "Open Registration for Node";
    public static final String ConnectDatabaseWizard_OpenRegistration_SpecificNode = "Allow specific node to register";
    public static final String ConnectDatabaseWizard_OpenRegistration_AnyNode = "Allow any node to automatically register";
    /**
     * Same text as the detected-installation labels, kept as separate constants so the
     * registration dialog can change on its own.
     */
    public static final String ConnectDatabaseWizard_OpenRegistration_NodeGroup = "Node Group:";
    public static final String ConnectDatabaseWizard_OpenRegistration_ExternalId = "External ID:";
    public static final String ConnectDatabaseWizard_OpenRegistration_SyncUrl = "Sync URL:";
    public static final String ConnectDatabaseWizard_OpenRegistration_InvalidSyncUrl = "Please enter a valid URL.";

    public static final String ConnectDatabaseWizard_ScheduleRegistration_Title = "Schedule Registration for Node";
    /**
     * Takes two %s arguments in order: the node group first, then the external ID. Reordering the
     * placeholders swaps the values in the sentence. Passing only one argument throws
     * MissingFormatArgumentException.
     */
    public static final String ConnectDatabaseWizard_ScheduleRegistration_Description = "Registration is for node group \"%s\" and external ID of \"%s\".";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_ValidForever = "Valid forever";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_ValidForNext = "Valid for next:";
    /**
     * Lowercase unit word, shown with the number entered for the "Valid for next:" option.
     */
    public static final String ConnectDatabaseWizard_ScheduleRegistration_Minutes = "minutes";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_ValidDuringWindow = "Valid during window:";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_NotBefore = "Not Before:";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_NotAfter = "Not After:";
    /**
     * Validation messages for the registration schedule: one for the minutes number, one for a
     * date, and one for the window bounds.
     */
    public static final String ConnectDatabaseWizard_ScheduleRegistration_InvalidNumber = "Please Enter a Valid Number";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_InvalidDate = "Please Enter a Date";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_InvalidDateRange = "Please Enter a Valid Date Range";
}
