package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * Base for the console's message bundles. Every constant here is a compile-time String constant,
 * so Java copies its text into each class that uses it. Editing a value therefore takes effect
 * only after the callers are recompiled. As an abstract ListResourceBundle, each concrete subclass
 * still has to supply getContents() before it can be loaded as a bundle.
 */
public abstract class Messages extends ListResourceBundle implements Serializable {

    /**
     * Constants are named with a screen or area prefix followed by an underscore and the field.
     * Constants without a prefix are shared labels used across several screens.
     */
    public static final String Channel_UsePkDataToRoute = "Use Primary Key (PK) Data to Route";

    public static final String Channel_ContainBigLob = "Contains Lob or Wide Row Data";

    public static final String Channel_DataEventAction = "Group Link Direction";

    public static final String Channel_DataLoaderType = "Data Loader Type";

    public static final String Channel_BatchAlgorithm = "Batch Algorithm";

    public static final String Channel_Queue = "Queue Name";

    public static final String Channel_FileSyncFlag = "File Sync Channel";

    public static final String Channel_ReloadFlag = "Reload Channel";

    /**
     * This is a format string; the single %s receives the channel id.
     */
    public static final String Channel_ChannelInUse = "Channel '%s' is in use.";

    /**
     * This is a format string; %s is the channel id.
     */
    public static final String Channel_SystemChannel = "The system channel '%s' can never be deleted.";

    /**
     * This is the message for a missing queue name. Line 31 holds the message for a queue name
     * containing invalid characters.
     */
    public static final String Queue_Required = "Queue is required";
    
    public static final String Queue_Invalid_Characters = "Queue contains invalid characters and/or whitespace.";
    
    public static final String AutoCreateChannels_Title = "Auto Create Channels";

    public static final String AutoCreateChannels_FirstHeader = "Automatically create channels for:";
    
    public static final String AutoCreateChannels_SecondHeader = "How many parallel channels?";
    
    public static final String AutoCreateChannels_NoGroupLinks = "No group links were found";
    
    public static final String AutoCreateChannels_SplitExtract = "Split up extracting of large tables";
    
    public static final String AutoCreateChannels_CopyFromChannel = "Copy from channel:";
    
    public static final String AutoCreateChannels_NoChannels = "No channels were found";
    
    public static final String AutoCreateChannels_NumberOfChannels = "Number of channels:";
    
    /**
     * The 2 and 100 appear only in the wording. Nothing in this class enforces the range, so the
     * text must be kept in step with whatever check reports this error.
     */
    public static final String AutoCreateChannels_NumberOfChannelsError = "Number of channels must be an integer between 2 and 100";
    
    public static final String AutoCreateChannels_BalancingChannels = "Balancing Channels...";
    
    public static final String AutoCreateChannels_Failure = "Failed to balance channels";

    public static final String Data_DataId = "Data Id";

    public static final String Data_TableName = "Table Name";

    public static final String Data_EventType = "Event Type";

    public static final String Data_ChannelId = "Channel Id";

    public static final String Data_TransactionId = "Transaction Id";

    public static final String Job_History = "History";

    public static final String Job_Name = "Job Name";

    public static final String Job_Description = "Description";

    public static final String Job_AutoStart = "Auto Start-up";

    public static final String Job_Schedule = "Schedule";

    public static final String Job_ServerId = "Server Id";

    public static final String Job_LastServerId = "Last Server Id";

    public static final String Job_LastFinishTime = "Last Finish Time";

    public static final String Job_NextRunTime = "Next Run Time";

    public static final String Job_LastRunPeriod = "Last Run";

    public static final String Job_AverageRunPeriod = "Avg. Run";

    public static final String Job_Title = "Jobs";

    /**
     * The %s receives the job name inside the quotes.
     */
    public static final String JobEditPanel_Title = "Edit '%s' Job";

    public static final String JobNewPanel_Title = "New Job";

    public static final String Job_Type = "Job Type";

    public static final String Job_Node_Group_Id = "Node Group";

    public static final String Job_Clustered = "Clustered";

    /**
     * The %s receives the job name.
     */
    public static final String JobHistory_Title = "History for %s Job";

    public static final String JobHistory_JobRuns = "Job Runs";

    public static final String JobHistory_24Hours = "last 24 hours";

    public static final String JobHistory_7Days = "last 7 days";

    public static final String JobHistory_30Days = "last 30 days";

    public static final String JobHistory_TargetNodeId = "Target Node ID";

    public static final String JobHistory_TargetNodeCount = "Target Node Count";

    public static final String JobHistory_HostName = "Host Name";

    public static final String JobHistory_StartTime = "Start Time";

    public static final String JobHistory_EndTime = "End Time";

    public static final String JobHistory_Duration = "Duration";

    public static final String JobHistory_ProcessedCount = "Processed Count";

    public static final String JobHistory_ErrorFlag = "Error Flag";

    public static final String JobHistory_ErrorMessage = "Error Message";

    /**
     * The %s receives the job name.
     */
    public static final String JobHistory_NoHistory = "The %s job does not record history for individual runs.";

    /**
     * The %s receives the job name.
     */
    public static final String JobHistory_HistoryUnavailable = "History is unavailable for the %s job during the selected time.";

    public static final String JobHistory_JobStatistics = "Job Statistics";

    public static final String BatchId = "Batch Id";

    public static final String CreateTime = "Created";

    public static final String CreateBy = "Created By";

    public static final String NodeId = "Node Id";

    public static final String TransformId = "Transform Id";

    public static final String ConflictId = "Conflict Id";

    public static final String ExternalId = "External Id";

    public static final String NodeGroupId = "Group Id";

    public static final String GroupletId = "Grouplet Id";

    /**
     * This has the same text as Data_ChannelId. The general label and the data-screen label can be
     * changed independently.
     */
    public static final String ChannelId = "Channel Id";

    public static final String ReloadChannelId = "Reload Channel Id";

    public static final String RouterId = "Router Id";

    public static final String CaptureId = "Capture Id";

    public static final String Identifier = "Identifier";

    public static final String Status = "Status";

    public static final String ByteCount = "Byte Count";

    public static final String BatchCount = "Batch Count";

    public static final String DataCount = "Data Count";

    public static final String LastUpdatedTime = "Last Updated";

    public static final String LastUpdateBy = "Last Updated By";

    public static final String LastUpdatedHostName = "Last Updated on Host";

    public static final String ReloadTable = "Reload Table";

    public static final String BatchTables = "Tables";

    public static final String ServerId = "Server Id";

    public static final String CurrentStartTime = "Current Start Time";

    public static final String LastStartTime = "Last Start Time";

    /**
     * Labels ending in "(ms)" promise millisecond values, so the columns they head must be given
     * milliseconds.
     */
    public static final String LastPeriod = "Last Period (ms)";

    public static final String ConsecutiveFailures = "Consecutive Failures";

    public static final String AvgSuccessPeriod = "Average Success Period (ms)";

    public static final String AvgFailurePeriod = "Average Failure Period (ms)";

    public static final String Node_CommunicationType = "Type";

    public static final String LoadId = "Load Id";

    public static final String NetworkMillis = "Network Time (ms)";

    public static final String FilterMillis = "Filter Time (ms)";

    public static final String ExtractMillis = "Extract Time (ms)";

    public static final String RouterMillis = "Router Time (ms)";

    public static final String TransformExtractMillis = "Transform Extract Time (ms)";

    public static final String TransformLoadMillis = "Transform Load Time (ms)";

    /**
     * This shares its text with OutgoingBatch_DataRowCount. The two are separate constants so that
     * the incoming and outgoing wording can differ.
     */
    public static final String IncomingBatch_LoadRowCount = "Rows";

    public static final String IncomingBatch_LoadMillis = "Database Load Time (ms)";

    public static final String IncomingBatch_SkipCount = "Skip Count";

    public static final String IncomingBatch_FailedRowNumber = "Failed Row Num";

    public static final String IncomingBatch_IgnoreRowCount = "Ignore Row Count";

    public static final String IncomingBatch_FallbackUpdateCount = "Fallback Update Count";

    /**
     * This has the same text as OutgoingBatch_IgnoreCount but is kept separate for the incoming
     * batch view.
     */
    public static final String IncomingBatch_IgnoreCount = "Ignore Count";

    public static final String IncomingBatch_FallbackInsertCount = "Fallback Insert Count";

    public static final String IncomingBatch_ConflictWinCount = "Conflict Win Count";

    public static final String IncomingBatch_ConflictLoseCount = "Conflict Lose Count";

    public static final String IncomingBatch_MissingDeleteCount = "Missing Delete Count";

    public static final String IncomingBatch_ErrorCode = "Code";

    public static final String IncomingBatch_ErrorMessage = "Message";

    public static final String IncomingBatch_ConflictResolution = "Conflict Resolution";

    public static final String IncomingBatch_ErrorRowResolution = "Error Row Resolution";

    public static final String Batch_UnavailableHeading = "No Staging File";
    
    /**
     * This value holds HTML list markup, so it reads correctly only where the text is rendered as
     * HTML. Escaping it would show the tags literally. The "\n" before the list has no effect once
     * the text is laid out as HTML.
     */
    public static final String Batch_Unavailable  = 
            "This batch is no longer available on disk in staging, which can happen for any of the following reasons:\n<ul>"
            + "<li>The staged file became too old and was removed to conserve space</li>"
            + "<li>The batch was part of an initial load, which is cleaned up immediately after loading</li>"
            + "<li>The staged file was intentionally removed</li></ul>";
    
    public static final String Batch_ParseFailureHeading = "Failed to Parse Batch";
    
    public static final String Batch_ParseFailure = "An error was encountered while parsing this batch, which could mean that the batch is corrupt in staging. See the log for the full stacktrace.";
    
    /**
     * The %d placeholder needs an integral argument such as a long or an Integer. With
     * String.format, passing a String or another non-integral value throws
     * IllegalFormatConversionException instead of printing the text.
     */
    public static final String Batch_ParseFailureNotification = "An error was encountered while parsing data ID %d in this batch. See the log for the full stacktrace.";
    
    public static final String Batch_WasIgnoredHeading = "Batch Was Ignored";
    
    public static final String Batch_wasIgnored =  "This batch was ignored and has no sent data to show.";
    
    public static final String BatchData_Purged =  "Details regarding this batch have been purged";

    public static final String Sso_Description = "Users can utilize single sign-on using LDAP, SAML, or OAuth 2.0/OIDC authentication.";

    public static final String Ldap = "LDAP";
    
    public static final String Ldap_Url = "LDAP URL";
    
    public static final String Ldap_baseDN = "Base DN";
    
    public static final String Ldap_searchAttribute = "Search Attribute";
    
    public static final String Ldap_SecurityPrincipal = "Security Principal";
    
    public static final String Ldap_RoleGroupMap = "Role Group Map";
    
    public static final String Ldap_AdminDN = "Admin DN";
    
    public static final String Ldap_AdminPassword = "Admin Password";
    
    public static final String Ldap_UseMemberOf = "Use memberOf";
    
    public static final String Ldap_MemberAttribute = "Member Attribute";
    
    public static final String Ldap_sampleUser = "Sample User Id";
    
    public static final String Ldap_sampleUserPassword = "Sample User's Password";
    
    public static final String Ldap_RoleGroupMapDialog_Title = "Configure Role Group Map";
    
    /**
     * This text describes behaviour rather than enforcing it. Groups are matched in the order they
     * are listed, nested groups are not expanded, and each group must be given as a full DN. Keep
     * the wording consistent with the map's actual handling.
     */
    public static final String Ldap_RoleGroupMapDialog_Description = "The role group map allows LDAP users to log in without having a corresponding console user if they are a member of one of the specified groups. " +
            "Each LDAP group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. " + 
            "The map does not account for group inheritance, meaning that each individual group must be specified. The entire DN must be specified for each group.";
    
    public static final String Ldap_GroupDN = "LDAP Group DN";
    
    public static final String Ldap_ConsoleRoleId = "Console Role ID";
    
    public static final String Ldap_testDialogTitle = "LDAP Test";
    
    public static final String Ldap_Success = "Successfully saved LDAP configuration";
    
    public static final String Ldap_Failure = "Failed to save LDAP configuration";
    
    public static final String Saml = "SAML";
    
    public static final String Saml_SP_Name_ID_Format = "SP Name ID Format";
    
    public static final String Saml_IDP_Entity_ID = "IDP Entity ID";
    
    public static final String Saml_IDP_SSO_Service_URL = "IDP SSO Service URL";
    
    public static final String Saml_IDP_Metadata_URL = "IDP Metadata URL";
    
    public static final String Saml_IDP_Cert = "Path to IDP x509 Certificate";
    
    /**
     * This text states an either/or rule: at least one of the metadata URL or the certificate path
     * must be given.
     */
    public static final String Saml_IDP_Metadata_URL_Or_Cert_Required = "You must specify either the metadata URL or a certificate path.";
    
    public static final String Saml_Organization_Name = "SP Organization Name";
    
    public static final String Saml_Organization_Display_Name = "SP Organization Display Name";
    
    public static final String Saml_Organization_URL = "SP Organization URL";
    
    public static final String Saml_Organization_Language = "SP Organization Language";
    
    public static final String Saml_Role_Group_Map = "Role Group Map";
    
    public static final String Saml_Group_Attribute = "Group Attribute";
    
    /**
     * This is the SAML counterpart of the LDAP role group map text. It omits the full-DN sentence
     * because SAML groups are plain group values, not LDAP DNs.
     */
    public static final String Saml_RoleGroupMapDialog_Description = "The role group map allows SAML users to log in without having a corresponding console user if they are a member of one of the specified groups. " +
            "Each SAML group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. " + 
            "The map does not account for group inheritance, meaning that each individual group must be specified.";
    
    public static final String Saml_Group = "SAML Group";
    
    public static final String Saml_Test = "SAML Test";
    
    /**
     * This is HTML list markup with one %s inside the first item, so it must be passed through
     * String.format and then shown as HTML. A literal percent sign added to this text would have
     * to be written as %%.
     */
    public static final String Saml_Test_Description = "<ul>"
            + "<li>The SAML test will use the parameters that are set for the '%s' node</li>"
            + "<li>You must save your changes if you want them to apply when you run the SAML test</li>"
            + "</ul>";
    
    public static final String Saml_Success = "Successfully saved SAML configuration";
    
    public static final String Saml_Failure = "Failed to save SAML configuration";

    public static final String OAuth2 = "OAuth 2.0/OIDC";
    
    public static final String OAuth2_Redirect_URI = "Redirect URI";
    
    public static final String OAuth2_Client_Secret = "Client Secret";
    
    public static final String OAuth2_Client_ID = "Client ID";
    
    public static final String OAuth2_Auth_Endpoint = "Authorization Endpoint";
    
    public static final String OAuth2_Token_Endpoint = "Token Endpoint";
    
    public static final String OAuth2_Discovery_URI = "Discovery URI";
    
    public static final String OAuth2_JWKS_URI = "JWKS URI";
    
    public static final String OAuth2_ISSUER = "Issuer";
    
    public static final String OAuth2_Role_Map = "Role Map";
    
    public static final String OAuth2_Role_Claim_Attribute = "Role Claim Attribute";
    
    public static final String OAuth2_Success = "Successfully saved OAuth 2.0/OIDC Configuration";
    
    public static final String OAuth2_Failure = "Failed to save OAuth 2.0/OIDC Configuration";
    
    public static final String OAuth2_Client_ID_Not_Configured = "OAuth 2.0/OIDC client ID is not configured.";
    
    public static final String OAuth2_Client_Secret_Not_Configured = "OAuth 2.0/OIDC client secret is not configured.";
    
    public static final String OAuth2_Auth_Endpoint_Not_Configured = "OAuth 2.0/OIDC authorization endpoint is not configured.";
    
    public static final String OAuth2_Token_Endpoint_Not_Configured = "OAuth 2.0/OIDC token endpoint is not configured.";
    
    public static final String OAuth2_JWKS_URI_Not_Configured = "OAuth 2.0/OIDC jwks URI is not configured.";
    
    public static final String OAuth2_Issuer_Not_Configured = "OAuth 2.0/OIDC issuer is not configured.";
    
    public static final String OAuth2_Token_Not_Returned = "No token was returned from the OAuth 2.0/OpenID Connect Provider.";
    
    public static final String OAuth2_Import_Discovery_URI = "Import Discovery URI";
    
    public static final String OAuth2_Auth_Endpoint_Tooltip = "URL of the OpenID Provider's OAuth 2.0 Authorization Endpoint.";
    
    public static final String OAuth2_Token_Endpoint_Tooltip = "URL of the OpenID Provider's OAuth 2.0 Token Endpoint.";
    
    public static final String OAuth2_JWKS_URI_Tooltip = "URL of the OpenID Provider's JWK Set document. "
            + "This contains the signing key(s) SymmetricDS uses to validate signatures from the OpenID Provider.";
    
    public static final String OAuth2_Issuer_Tooltip = "The issuer identifier of the OpenID Provider.";
    
    /**
     * The suffix /.well-known/openid-configuration is the path that OpenID Connect Discovery
     * defines relative to the issuer. Changing it here changes only what the user reads.
     */
    public static final String OAuth2_Import_Discovery_URI_Description = "The discovery document is a set of OpenID Connect values that can be retrieved by OIDC clients. "
            + "Your well-known endpoint can always be reached by adding the string value /.well-known/openid-configuration to the end of your issuer URI. "
            + "By importing your Discovery URI, we can auto-populate the parameters for the Authorization Endpoint, the Token Endpoint, the Issuer, and the JWKS URI.";
    
    public static final String OAuth2_Role_Map_Tooltip = "Map of OAuth2/OIDC roles to console role IDs. "
            + "Allows OAuth2/OIDC users to log in without having a corresponding console user if they are assigned one of the specified roles with their provider.";
    
    /**
     * The "roles" default is only described in this tooltip. The escaped quotes put literal double
     * quotes around the word when it is shown.
     */
    public static final String OAuth2_Role_Claim_Attribute_Tooltip = "What claim to look for defined roles in. If not set, default is \"roles\"";
    
    public static final String OAuth2_Discovery_Document_Label = "Well-Known Discovery URIs";

    public static final String OutgoingBatch_ExtractCount = "Extract Count";

    public static final String OutgoingBatch_ExtractJobFlag = "Extract Job Flag";

    public static final String OutgoingBatch_SentCount = "Sent Count";

    public static final String OutgoingBatch_IgnoreCount = "Ignore Count";
    
    public static final String OutgoingBatch_LoadCount = "Load Count";

    public static final String OutgoingBatch_DataRowCount = "Rows";

    public static final String OutgoingBatch_ReloadRowCount = "Reload Row Count";

    public static final String OutgoingBatch_InsertRowCount = "Insert Row Count";

    public static final String OutgoingBatch_UpdateRowCount = "Update Row Count";

    public static final String OutgoingBatch_DeleteRowCount = "Delete Row Count";

    public static final String OutgoingBatch_OtherRowCount = "Other Row Count";

    public static final String OutgoingBatch_LoadMillis = "Load Time (ms)";

    public static final String OutgoingBatch_ErrorRowResolution = "Error Row Resolution";

    /**
     * This message covers attempts to ignore a single row when its batch is shared by more than
     * one node.
     */
    public static final String OutgoingBatch_CannotIgnoreRow = "Cannot ignore a row belonging to a common batch";

    public static final String OutgoingBatch_FailedDataId = "Failed Data ID";

    public static final String ClearStaging = "Clear Staging";

    public static final String TestStaging = "Test Staging";

    public static final String IgnoreBatch = "Ignore Batch";

    public static final String DeleteBatch = "Delete Batch";
    
    /**
     * The %s is filled with an already formatted size, so any unit has to be part of that
     * argument.
     */
    public static final String PurgeCount = "Size of space cleared: %s";

    public static final String Node_SyncUrl = "Sync URL";

    public static final String Node_DeploymentType = "Deployment Type";

    public static final String Node_HeartbeatTime = "Last Heartbeat";

    public static final String Node_LastRestartTime = "Last Restart Time";

    public static final String Node_SymmetricVersion = "Version";

    public static final String Node_ConfigVersion = "Config Version";

    public static final String Node_SchemaVersion = "Schema Version";

    /**
     * The %s receives the node id.
     */
    public static final String Node_TerminalTitle = "Node %s Terminal";

    public static final String Node_Terminal = "Terminal";

    public static final String Node_BatchInErrorCount = "Batch In Error Count";

    public static final String Node_BatchToSendCount = "Batch to Send Count";

    public static final String Node_SymDataSize = "Sym Data Size";

    public static final String Node_PurgeAvgTime = "Purge Avg";

    public static final String Node_PurgeLastRun = "Purge Last Run";

    public static final String Node_PurgeLastTime = "Purge Last Time";

    public static final String Node_RoutingAvgTime = "Routing Avg";

    public static final String Node_RoutingLastRun = "Routing Last Run";

    /**
     * The two %s placeholders are filled in argument order, so the first node id given appears
     * first. Adding or removing a placeholder changes how many arguments every formatting call
     * must supply.
     */
    public static final String Node_DiagnosticTitle = "Node %s to Node %s Connection Test";

    public static final String Diagnostic_RunDiagnostic = "Run Diagnostic";

    public static final String Diagnostic_TestColumn = "Test";

    public static final String Diagnostic_ResultColumn = "Result";

    public static final String Diagnostic_DetailsColumn = "Details";
    
    public static final String Diagnostic_CantInitiateCommunication = "The current node is unable to initiate communication with the remote node.";

    public static final String Diagnostic_Failure = "Failed";

    public static final String Diagnostic_Success = "Passed";
    
    public static final String Diagnostic_BandwidthPull = "Download";
    
    public static final String Diagnostic_BandwidthPush = "Upload";
    
    /**
     * The %s is the bandwidth figure; the text appends the Kbps unit. For example, "512" is shown
     * as "512 Kbps".
     */
    public static final String Diagnostic_BandwidthValue = "%s Kbps";

    public static final String Diagnostic_PingLabel = "Connect to Ping URL:";
    
    /**
     * The %s is the ping duration in milliseconds; the text appends the ms unit. For example, "40"
     * is shown as "40 ms".
     */
    public static final String Diagnostic_PingTime = "%s ms";
    
    /**
     * The %s receives the response code, which is shown inside literal double quotes.
     */
    public static final String Diagnostic_PingWrongMessage = "The code \"%s\" was received instead of pong";
    
    public static final String Diagnostic_PingNoResponse = "No response received on ping. There is probably another network issue causing this, or you're not trying to connect to a Symmetric Node.";

    public static final String Diagnostic_UnknownHost =
            "The host specified could not be found. Are you sure you typed it correctly?";
    
    public static final String Diagnostic_CloseChannel = "The channel is/has closed before the ping could be completed. Ensure you do not close necessary channels and all operations are available.";
    
    public static final String Diagnostic_Interrupted = "The ping was interrupted. Please do not close or terminate andy relevant processes while the ping is running.";  
    
    public static final String Diagnostic_NoRouteToHost =
            "Could not reach the Sync URL. This is typically due to a firewall or a downed internet router.";
    
    public static final String Diagnostic_PortUnreachable =
            "Port could not be reached. Please ensure the port is typed correctly if applicable and port-forwarded";

    public static final String Diagnostic_TimedOut =
            "Connection has timed out. Please ensure the Sync URL is correct and you are connected to the network.";

    public static final String Diagnostic_Refused =
            "Connection has been refused. Ensure the Sync URL port is not blocked and both nodes are running and connected to the network.";

    public static final String Diagnostic_ConnectionIssue =
            "Could not connect to Sync URL. Ensure the Sync URL hostname and port are correct.";
    
    public static final String Diagnostic_BadProtocol = "There was a problem with your protocol. Are you sure it is correct in your sync URL?";

    public static final String Diagnostic_UnexpectedEOF =
            "The connection closed unexpectedly. Please ensure the port is forwarded in your router and no external services are configured to interrupt or block the port or host.";
    
    public static final String Diagnostic_BadSocket = "There was a problem with the socket. See the details below for more information.";

    public static final String Diagnostic_UnexpectedIO =
            "Received an unexpected IOException. See the details below for more information.";

    public static final String Diagnostic_UrlValidLabel = "URL Valid:";
    
    public static final String Diagnostic_UrlInvalid = "Malformed URL. Ensure your Sync URL is entered correctly.";
    
    public static final String Diagnostic_HostValidLabel = "Host Valid:";
    
    /**
     * The %s receives the hostname, which is shown inside literal double quotes.
     */
    public static final String Diagnostic_InvalidHost = "Malformed Hostname (\"%s\"). Please ensure your hostname is spelled correctly.";
    
    public static final String Diagnostic_CertTrustedLabel = "Certificate Trusted:";

    public static final String Diagnostic_CertNotTrusted =
            "Untrusted Certificate. Go to the Manage Security screen's Authorities tab and import the remote node's certificate chain into the current node's trusted keystore using the Import File or Import URL button.";
    
    public static final String Diagnostic_ConnectionFailed = "Failed to connect";
    
    public static final String Diagnostic_SslFailed = "Failed to initialize SSL";
    
    public static final String Diagnostic_TrustStoreFailed = "Failed to access trusted keystore";
    
    /**
     * The asterisks are literal characters and are shown exactly as written.
     */
    public static final String Diagnostic_Headers = "**HEADERS**";
    
    public static final String Diagnostic_NoHeaders = "No Headers Returned";
    
    public static final String Diagnostic_NotApplicable = "N/A";
    
    public static final String Diagnostic_Attribute_URL = "URL:";



    
    public static final String DbPerf_Prime = "Prime";
    
    public static final String DbPerf_Insert = "Insert";
    
    public static final String DbPerf_Update = "Update";
    
    public static final String DbPerf_Delete = "Delete";
    
    public static final String DbPerf_Bulk_Insert = "Bulk Insert";
    
    public static final String DbPerf_Bulk_Update = "Bulk Update";
    
    public static final String DbPerf_Bulk_Delete = "Bulk Delete";
    
    public static final String Description = "Description";
    
    public static final String AutoCreateGroup_Title = "Auto Create Group";
    
    public static final String AutoCreateGroup_FirstHeader = "New Node Group";
    
    public static final String AutoCreateGroup_SecondHeader = "Setup Group Links";
    
}
