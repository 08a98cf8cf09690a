package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * Abstract, so every locale subclass must supply getContents() as ListResourceBundle requires. The
 * English texts below are public static final String compile-time constants, which javac copies
 * into each class that reads them. Editing one therefore changes nothing in a caller until that
 * caller is recompiled too. Many of the texts are String.format patterns: the number, order and
 * type of their %s and %d markers must match the arguments at every call site, and a literal
 * percent sign must be written %%.
 */
@SuppressWarnings("serial")
public abstract class Messages extends ListResourceBundle implements Serializable {

    // ============================================
    // == FIELDS ==================================

    public static final String ImportPanel_Failure = "The import failed.  Please check the log file for details.";

    public static final String ImportPanel_WrongType = "The import failed: Invalid file format. Accepted formats: CSV, SQL.";

    /**
     * The %s takes the name of the current node group that is absent from the imported
     * configuration.
     */
    public static final String ImportPanel_MissingCurrentGroup = "The import failed: The configuration doesn't contain the current node group (%s).";

    public static final String ImportPanel_ImportAnyway_Header = "Missing Current Node Group";

    /**
     * Starts with a space, so keep it if another text is joined in front.
     */
    public static final String ImportPanel_ImportAnyway_Description = " Import this configuration anyway?";

    public static final String PullActivityPanel_Title = "Pull Activity";

    public static final String PullActivityPanel_Caption = "Lists information about nodes that are to be pulled by this node.";

    public static final String PushActivityPanel_Title = "Push Activity";

    public static final String PushActivityPanel_Caption = "Lists information about nodes that are to be pushed to by this node.";

    /**
     * Three %d markers, in order thread count, node count and channel count. Passing a String to
     * any of them makes String.format throw IllegalFormatConversionException. For example, threads
     * 4, nodes 12 and channels 3 read "There are 4 threads available for communicating with 12
     * nodes on 3 channels."
     */
    public static final String AvailableThreads_Caption = "There are %d threads available for communicating with %d nodes on %d channels.";

    /**
     * Singular wording of the text above, for a thread count of one. It takes the same three %d
     * arguments in the same order, so callers can pick either text without changing their argument
     * list.
     */
    public static final String AvailableThread_Caption = "There is %d thread available for communicating with %d nodes on %d channels.";

    public static final String JobsPanel_Title = "Manage Jobs";

    public static final String JobsPanel_Caption = "These are background processes that perform various functions on a periodic schedule for this node.";

    public static final String JobsPanel_Clustering = "Clustering is enabled and there are %d instances in the cluster.";

    public static final String JobsPanel_NotClustering = "Clustering is not enabled.";

    /**
     * Either a number of milliseconds between runs or a cron expression is accepted, as in the
     * example text below.
     */
    public static final String JobsPanel_Edit_Title = "Please enter either a numeric period in milliseconds that represents the frequency that the job will run or a valid cron expression.";

    public static final String JobsPanel_Edit_Schedule_Title = "Edit Schedule";

    public static final String JobsPanel_Edit_Schedule_Header = "Schedule";

    public static final String JobsPanel_Edit_Example = "Examples<ul><li><b>0 0 * * * *</b> the top of every hour of every day.</li>" +
            "<li><b>*/10 * * * * *</b> every ten seconds.</li>" +
            "<li><b>0 0 8-10 * * *</b> 8, 9 and 10 o'clock of every day.</li>" +
            "<li><b>0 0/30 8-10 * * *</b> 8:00, 8:30, 9:00, 9:30 and 10 o'clock every day.</li>" +
            "<li><b>0 0 9-17 * * MON-FRI</b> on the hour nine-to-five weekdays</li>" +
            "<li><b>0 0 0 25 12 ?</b> every Christmas Day at midnight</li></ul>";

    /**
     * The %s takes the place where the job is running when it gets disabled.
     */
    public static final String JobsPanel_JobRunning_Message = "Note that the job is running on %s.  It will run to completion and then the job will not start again until it is reenabled.";

    public static final String JobsPanel_JobRunning_Warning = "WARNING";

    public static final String ConfigJobsPanel_Cannot_Match_Lock = "Job Name cannot match existing cluster lock.";

    public static final String LicenseViolationPanel_Title = "License Violation";

    public static final String LicenseKeyWindow_Caption = "Missing or Invalid License Key";

    public static final String LicenseKeyEditPanel_Title = "License Key";

    public static final String LicenseKeyEditPanel_Help = "The license key is a block of encoded text with your license information that activates the web console.  Login to https://support.vendor.example/ to access your current license keys.";

    public static final String LicenseKeyEditPanel_Caption = "Paste the license key here:";

    public static final String LicenseKeyEditPanel_EffectiveDate = "Effective Date:";

    public static final String LicenseKeyEditPanel_ExpirationDate = "Expiration Date:";

    public static final String LicenseKeyEditPanel_Holder = "Holder:";

    public static final String LicenseKeyEditPanel_LicenseInfo = "License Info:";

    public static final String LicenseKeyEditPanel_LicenseTier = "Product Edition:";

    public static final String LicenseKeyEditPanel_MaxNodes = "Max Nodes:";

    public static final String LicenseKeyEditPanel_MaxTables = "Max Tables:";

    public static final String LicenseKeyEditPanel_MaxRows = "Max Rows:";

    public static final String LicenseKeyEditPanel_MobileMultiplier = "Mobile Multiplier:";

    public static final String LicenseKeyEditPanel_CompareRepair = "Compare Repair:";

    public static final String LicenseKeyEditPanel_MaxBuildTime = "Max Maintentance:";

    public static final String LicenseKeyEditPanel_InstanceID = "Instance ID:";

    public static final String LicenseKeyEditPanel_Unlimited = "Unlimited";

    public static final String LicenseKeyEditPanel_Never = "Never";

    /**
     * The anchors are written as HTML with escaped quotes, so this text has to be rendered as
     * HTML. Shown as plain text, the tags would appear literally.
     */
    public static final String LicenseKeyEditPanel_Warning_Missing = "Please install a license key. New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers can log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>.";

    public static final String LicenseKeyEditPanel_Warning_Expired = "Expired license key.  Please install a new license key.";

    public static final String LicenseKeyEditPanel_Warning_Max_Maint = "The current software was upgraded past the maximum maintenance date.";

    public static final String LicenseKeyEditPanel_Warning_InstanceId = "Instance ID does not match the current server instance.";

    public static final String LicenseKeyEditPanel_Missing_Root_InstanceId = "Temporary failure to validate license key. Try again later.";

    public static final String LicenseKeyEditPanel_Invalid_Subject = "Invalid license key from another product.  Use a SymmetricDS license key.";

    /**
     * The %s takes the instance ID of the server the console runs on, so it can be compared with
     * the one in the key.
     */
    public static final String LicenseKeyEditPanel_Warning_Current_InstanceId = "Current Instance ID: %s";

    public static final String LicenseKeyEditPanel_Window_Title = "Install License Key";

    public static final String LicenseKeyEditPanel_Window_Fail_Title = "License Key Failed";

    public static final String LicenseKeyEditPanel_Window_Fail_Message = "Invalid key.  Make sure you are pasting all of the license key text.";

    public static final String LicenseKeyEditPanel_Window_Fail_Expired = "Cannot install a license key that has already expired.";

    public static final String LicenseKeyEditPanel_Window_Fail_Max_Maint = "Cannot install a license key that has a maintenance date older than the software version.";

    public static final String LicenseKeyEditPanel_Window_Fail_InstanceId = "Cannot install a license key that is assigned to another server instance.";

    public static final String LicenseKeyEditPanel_Window_Missing_InstanceId = "This software version requires a perpetual license key to include the instance ID.";

    public static final String LicenseKeyEditPanel_Window_Invalid_Subject = "Cannot install a license key from another product.  Use a SymmetricDS license key.";

    public static final String LicenseKeyEditPanel_Window_Close = "Close the dialog without saving the license key";

    public static final String LicenseKeyEditPanel_Window_Save = "Save the license key and close the dialog";

    public static final String ViolationEditPanel_Title = "License Violation";

    public static final String SecurityEditPanel_Subject = "Subject:";

    public static final String SecurityEditPanel_Issuer = "Issuer:";

    public static final String SecurityEditPanel_Key_Type = "Key Type:";

    public static final String SecurityEditPanel_Effective = "Effective Date:";

    public static final String SecurityEditPanel_Expiration = "Expiration Date:";

    public static final String SecurityEditPanel_Import = "Import certificate and key from file";

    public static final String SecurityEditPanel_Backup = "Backup certificate and key to file";

    public static final String SecurityEditPanel_Export = "Export certificate to file";

    public static final String SecurityEditPanel_Generate = "Generate self-signed certificate";

    public static final String SecurityEditPanel_Import_Window = "Import certificate";

    public static final String SecurityEditPanel_View_Window = "View certificate";

    public static final String SecurityEditPanel_Import_File = "Import File";

    public static final String SecurityEditPanel_Import_URL = "Import URL";

    /**
     * The %s takes the name of the feature that is not supported.
     */
    public static final String SecurityPanelTab_NotSupported = "%s is not supported.";

    public static final String SecurityPanelTabBreakGlass = "Break Glass";

    public static final String SecurityPanelTabBreakGlass_InUse = "In Use";

    public static final String SecurityPanelTabBreakGlass_SetExpiration = "When should the glass break expire?";

    public static final String SecurityPanelTabBreakGlass_15Minutes = "In 15 Minutes";

    public static final String SecurityPanelTabBreakGlass_30Minutes = "In 30 Minutes";

    public static final String SecurityPanelTabBreakGlass_1Hour = "In 1 Hour";

    public static final String SecurityPanelTabBreakGlass_2Hours = "In 2 Hours";

    public static final String SecurityPanelTabBreakGlass_4Hours = "In 4 Hours";

    public static final String SecurityPanelTabBreakGlass_8Hours = "In 8 Hours";

    public static final String SecurityPanelTabBreakGlass_1Day = "In 1 Day";

    public static final String SecurityPanelTabBreakGlass_Password = "Password for user '%s'";

    /**
     * The first %s on the line before takes the user name. The %s here takes the generated
     * password itself, which the text says is shown only this once. The escaped quotes make the
     * password appear inside literal double quotes.
     */
    public static final String SecurityPanelTabBreakGlass_Password_Description = "The password is \"%s\".  This password cannot be retrieved again.";

    public static final String SecurityPanelTabBreakGlass_ConfirmExpiration = "Confirm Expiration";

    /**
     * The %s takes the user whose glass break is being expired.
     */
    public static final String SecurityPanelTabBreakGlass_ConfirmExpiration_Description = "Are you sure you want to expire the glass break for user '%s'?";

    public static final String ImportCertWizard_Header = "Import Certificate Wizard";

    public static final String ImportCertWizard_ImportFailed = "Import Failed";

    public static final String ImportCertWizard_ConnectionFailure = "Failed to connect to URL";

    public static final String ImportCertWizard_SslFailure = "Failed to initialize SSL context";

    public static final String ImportCertWizard_CouldNotInstall = "Couldn't install any of the certificates from the URL into the trusted keystore";

    public static final String ImportCertWizard_CouldNotRetrieve = "Couldn't retrieve the certificate chain from the URL";

    public static final String ImportCertWizard_UrlScreen_Header = "Import URL";

    public static final String ImportCertWizard_UrlScreen_Description = "Provide the URL that you want to use to import certificates.";

    public static final String ImportCertWizard_UrlScreen_Url = "URL";

    public static final String ImportCertWizard_UrlScreen_Invalid = "Invalid URL";

    public static final String ImportCertWizard_UrlScreen_NotHttps = "URL must use HTTPS protocol";

    public static final String ImportCertWizard_AliasScreen_Header = "Select which certificate to import";

    public static final String ImportCertWizard_PasswordScreen_Header = "Enter password to access certificate";

    public static final String ImportCertWizard_ImportScreen_Question_Private = "Import this certificate into the private keystore?";

    public static final String ImportCertWizard_ImportScreen_Question_Trusted = "Import this certificate into the trusted keystore?";

    public static final String ImportCertWizard_ImportScreen_Invalid = "This certificate is not valid!";

    public static final String ImportCertWizard_ImportScreen_Untrusted = "This certificate's parent signing authority isn't installed in the trusted keystore";

    public static final String ImportCertWizard_SendScreen_Header = "Send certificate to other nodes";

    public static final String ImportCertWizard_SendScreen_Header_Multi = "Send certificates to other nodes";

    /**
     * The %s takes the node the certificate was imported for. This text and the _Multi text that
     * follows make one singular/plural pair: a change to one belongs in the other. The same goes
     * for the Yes and No pairs below.
     */
    public static final String ImportCertWizard_SendScreen_Description = "Would you like to send the imported certificate to other nodes and install it into their "
            + "trusted keystores? This will help other nodes communicate with the %s node in the future. Note that the certificate cannot be sent to nodes that are "
            + "running SymmetricDS 3.12.1 or earlier and it can be sent across a maximum of 2 group links.";

    public static final String ImportCertWizard_SendScreen_Description_Multi = "Would you like to send the imported certificates to other nodes and install them "
            + "into their trusted keystores? This will help other nodes communicate with the %s node in the future. Note that the certificates cannot be sent to nodes "
            + "that are running SymmetricDS 3.12.1 or earlier and they can be sent across a maximum of 2 group links.";

    public static final String ImportCertWizard_SendScreen_Yes = "Yes, send the certificate to other nodes";

    public static final String ImportCertWizard_SendScreen_Yes_Multi = "Yes, send the certificates to other nodes";

    public static final String ImportCertWizard_SendScreen_No = "No, don't send the certificate to other nodes";

    public static final String ImportCertWizard_SendScreen_No_Multi = "No, don't send the certificates to other nodes";

    public static final String NodeRegistrationPanel_Title = "Node Registration";

    /**
     * The second part starts with two spaces to keep the double-space sentence break once the
     * parts are joined.
     */
    public static final String NodeRegistrationPanel_Help = "This node is currently unregistered with the server."
            + "  Please wait while the node is registered.";

    public static final String NodeRegistrationPanel_NodeGroup = "Node Group:";

    public static final String NodeRegistrationPanel_ExternalId = "External ID:";

    public static final String NodeRegistrationPanel_SyncUrl = "Sync URL:";

    public static final String NodeRegistrationPanel_RegistrationUrl = "Registration URL:";

    public static final String NodeRegistrationPanel_Status = "Status:";

    public static final String NodeRegistrationPanel_NextAttempt = "Next Attempt:";

    public static final String NodeRegistrationPanel_NumberAttempts = "Number of Attempts:";

    public static final String NodeRegistrationPanel_RegistrationInit = "Initializing Registration...";

    public static final String NodeRegistrationPanel_RegistrationStarting = "Attempting to Register with Server...";

    public static final String NodeRegistrationPanel_PreparingReplication = "Preparing Replication...";

    public static final String NodeRegistrationPanel_Authorize_Title = "Authorization Needed";

    public static final String NodeRegistrationPanel_Authorize_Info = "Authorize node registration";

    public static final String FailedEnginesPanel_Title = "Failed Engines";

    public static final String FailedEnginesPanel_Help = "The following engine(s) failed to start.";

    public static final String FailedEnginesPanel_InstanceId = "Instance Id";

    public static final String FailedEnginesPanel_Hostname = "Hostname";

    public static final String FailedEnginesPanel_Ip_Address = "IP Address";

    public static final String FailedEnginesPanel_Heartbeat = "Last Heartbeat Time";

    public static final String FailedEnginesPanel_ConfirmTakeOwnership_Title = "Confirm Take Ownership";

    /**
     * The %s takes the instance ID that will become the exclusive owner of the database.
     */
    public static final String FailedEnginesPanel_ConfirmTakeOwnership = "This will give exclusive ownership of the SymmetricDS database to instance ID '%s'.  Are you sure?";

    public static final String MailServerEditPanel_Title = "Mail Server";

    /**
     * As above, the leading two spaces of the second part separate the sentences after
     * concatenation.
     */
    public static final String MailServerEditPanel_Help = "The mail server is a SMTP server used to send email notifications about batch errors and resource usage."
            + "  Use the Configure->Monitors and Notifications screens to configure what email notifications to receive.";

    public static final String MailServerEditPanel_Hostname = "Hostname";

    public static final String MailServerEditPanel_Transport = "Transport";

    public static final String MailServerEditPanel_Port = "Port";

    public static final String MailServerEditPanel_From = "From Address";

    public static final String MailServerEditPanel_Use_Tls = "Use StartTLS";

    public static final String MailServerEditPanel_Use_Auth = "Use authentication";

    public static final String MailServerEditPanel_Use_Ssl_Auth = "Use SSL authentication";

    public static final String MailServerEditPanel_Allow_Untrusted_Cert = "Allow untrusted cert";

    public static final String MailServerEditPanel_User = "User";

    public static final String MailServerEditPanel_Password = "Password";

    public static final String MailServerEditPanel_Enter_Email = "Enter the email address where the test message should be sent:";

    public static final String MailServerEditPanel_Send_Test = "Send Test Email";

    public static final String NotificationEditPanel_Title = "Configure Notifications";

    public static final String NotificationEditPanel_Description = "Notifications send the user a message when a "
            + "monitor finds a problem, such as logging an error or sending an email.";

    public static final String NodePanel_NotConfigured = "Not Configured";

    public static final String NodePanel_NotRegistered = "Not Registered";

    public static final String NodePanel_Started = "Started";

    public static final String NodePanel_Stopped = "Stopped";

    public static final String NodePanel_Instances = "Instances";

    public static final String NodePanel_InstanceId = "Instance Id";

    public static final String NodePanel_ClientNodes = "Client Nodes";

    public static final String NodePanel_OutgoingErrors = "Outgoing Errors";

    public static final String NodePanel_IncomingErrors = "Incoming Errors";

    public static final String NodesPanel_Title = "Manage Nodes";

    public static final String NodesPanel_Help = "Manage nodes and view their status.";

    public static final String NodesPanel_WriteOnlyMessage = "* denotes a read-only or write-only node";

    /**
     * The %s takes the node the listed nodes communicate with.
     */
    public static final String NodesPanel_Caption = "The following are a list of nodes that communicate either directly or indirectly (through a tier) to %s.";

    /**
     * Two %s markers. The first takes the offline threshold in minutes and the second takes the
     * parameter name. Swapping the arguments puts the name where the number belongs.
     */
    public static final String NodesPanel_Table_Caption = "A node is considered offline if it has not checked in within the past %s minutes."
            + "  This value can be changed by changing the %s parameter.";

    public static final String NodesPanel_MissingNodeSecurity = "Missing Node Security";

    public static final String NodesPanel_UnRegistered = "Unregistered";

    public static final String NodesPanel_Registered = "Registered";

    public static final String NodesPanel_NotEnabled = "Not Enabled";

    public static final String NodesPanel_Open = "Open";

    public static final String NodesPanel_Scheduled = "Scheduled";

    public static final String NodesPanel_Closed = "Closed";

    public static final String NodesPanel_Requested = "Requested";

    public static final String NodesPanel_Rejected = "Rejected";

    public static final String NodesPanel_RegistrationError = "Registration Error";

    public static final String NodesPanel_RegistrationPending = "Registration Pending";

    public static final String NodesPanel_BatchError = "Batch Error";

    public static final String NodesPanel_Paused = "Paused";

    public static final String NodesPanel_Offline = "Offline";

    public static final String NodesPanel_Locked_Out = "Locked Out";

    public static final String NodesPanel_Priority = "Priority";

    public static final String NodesPanel_Priority_Normal = "Normal";

    public static final String NodesPanel_Priority_High = "High";

    public static final String NodesPanel_RegistrationNotBefore = "Registration Not Before";

    public static final String NodesPanel_RegistrationNotAfter = "Registration Not After";

    public static final String NodesPanel_RegistrationTime = "Registration Time";

    public static final String NodesPanel_LoadTime = "Load Time";

    public static final String NodesPanel_ReverseLoadTime = "Reverse Load Time";

    public static final String NodesPanel_CopySyncUrl = "Copy Sync URL";

    public static final String NodesPanel_OpenRegistration_Title = "Open Registration";

    public static final String NodesPanel_OpenRegistration_Caption = "Please select the group and the external id of the node that registration will be opened for.";

    public static final String NodesPanel_OpenRegistration_InitialLoad = "Initial Load?";

    public static final String NodesPanel_OpenRegistration_ReverseInitialLoad = "Reverse Initial Load?";

    /**
     * The %s takes the node being managed.
     */
    public static final String NodesPanel_ManageNode_Title = "Manage Node %s";

    /**
     * Two %s markers: the node first, then its current status text.
     */
    public static final String NodesPanel_ManageNode_Status = "%s is currently %s";

    /**
     * The %s takes the number of selected nodes. The \n breaks appear as separate lines only where
     * the dialog keeps newlines. The same holds for the other confirm texts below that contain \n.
     */
    public static final String NodesPanel_ManageNode_RemoveRegistrationConfirm = "About to remove the registration for %s selected nodes.\nSelected nodes will have replication paused until registration is allowed.";

    public static final String NodesPanel_ManageNode_AllowRegistrationConfirm = "About to ALLOW the registration request for %s selected nodes.\n  Are you sure?";

    public static final String NodesPanel_ManageNode_RejectRegistrationConfirm = "About to REJECT the registration request for %s selected nodes.\n  Are you sure?";

    public static final String NodesPanel_ManageNode_ReregisterConfirm = "About to reopen registration for %s selected nodes.  Are you sure?";

    /**
     * The %s takes a single node here. The _Multiple variants on the following lines take a count
     * of selected nodes instead, and the same split applies to the receive-load texts.
     */
    public static final String NodesPanel_ManageNode_SendLoadConfirm = "About to send initial load to %s.  Are you sure?";

    public static final String NodesPanel_ManageNode_SendLoadMultipleConfirm = "About to send initial load to %s selected nodes.  Are you sure?";

    public static final String NodesPanel_ManageNode_ReceiveLoadConfirm = "About to receive initial load from %s.  Are you sure?";

    public static final String NodesPanel_ManageNode_ReceiveLoadMultipleConfirm = "About to receive initial load from %s selected nodes.  Are you sure?";

    public static final String NodesPanel_ManageNode_UninstallConfirm = "About to uninstall %s.\n  Are you sure?";

    /**
     * Two \n in a row leave a blank line between the warning and the details.
     */
    public static final String NodesPanel_ManageNode_UninstallServerConfirm = "About to uninstall SERVER node %s.\n\nThis will uninstall all local clients and unregister all remote clients.\nAre you sure?";

    public static final String NodesPanel_ManageNode_UninstallMultipleConfirm = "About to uninstall %s selected nodes.\nSelected nodes will be removed from the database and have their engine file deleted.";

    public static final String NodesPanel_Filter = "Filter:";

    public static final String NodesPanel_ChooseTableTriggersWindow = "Select Tables to Reload";

    public static final String NodesPanel_NodeHostWindow = "Node Host Information";

    public static final String NodesPanel_RegistrationRequestDialog_Title = "Registration Request Information";

    public static final String NodesPanel_RegistrationRequestDialog_Name = "Name";

    public static final String NodesPanel_RegistrationRequestDialog_Value = "Value";

    public static final String NodesPanel_RegistrationRequestDialog_Host_Name = "Host Name";

    public static final String NodesPanel_RegistrationRequestDialog_IP_Address = "IP Address";

    public static final String NodesPanel_RegistrationRequestDialog_Attempt_Count = "Attempt Count";

    public static final String NodesPanel_RegistrationRequestDialog_Registered_Node_Id = "Registered Node Id";

    public static final String NodesPanel_RegistrationRequestDialog_Error_Message = "Error Message";

    /**
     * The first %s takes the node count and the second takes the node group. Each part of the
     * concatenation ends its sentence with two spaces, so the joined text keeps the double-space
     * style used elsewhere.
     */
    public static final String NodesPanel_ChooseTableTriggersWindow_Instructions = "Table reload events will be sent for %s nodes in the %s group.  "
            + "Please select the tables that should be reloaded from the list below.";

    public static final String NodesPanel_ChooseTableToSyncSchemasWindow = "Select Tables to Sync Schemas";

    /**
     * The %s takes the number of nodes that will receive the schema.
     */
    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_Instructions = "Table schema will be sent to %s nodes.";

    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeIndices = "Exclude indices";

    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeForeignKeys = "Exclude foreign keys";

    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeDefaultValues = "Exclude default values";

    /**
     * The table count comes first and the node count second. For example, 5 and 2 read "You
     * selected 5 tables to synchronize schemas for 2 nodes."
     */
    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_Confirm = "You selected %s tables to synchronize schemas for %s nodes.  Are you sure?";

    public static final String NodesPanel_SendDialog_FirstHeader = "Choose what to send:";

    public static final String NodesPanel_SendDialog_SecondHeader = "Choose target for send:";

}
