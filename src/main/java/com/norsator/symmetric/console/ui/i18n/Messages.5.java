package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * Abstract base for the console's English UI text. Subclasses must supply getContents(), since
 * ListResourceBundle leaves it abstract. Every constant below is a compile-time constant, so Java
 * copies its text into each class that reads it. After editing a value, rebuild those callers too,
 * or they keep the old text. Static fields are not overridden: a subclass field with the same name
 * hides this one, and code naming Messages.X still gets this text.
 */
public abstract class Messages extends ListResourceBundle implements Serializable {

    /**
     * Several wizard steps share the title "Ready to Install" in separate constants. Editing one
     * does not change the others.
     */
    public final static String ConnectDatabaseWizard_ServerInstallFinished_Title = "Ready to Install";

    public final static String ConnectDatabaseWizard_ServerInstallFinished_Description = "A server node is ready to be installed. Press Finish to complete the installation of the server. <p/> If afterward you would like to configure a client node in this same server, then select that option below. For an installation where the nodes are going to be remote, you would install a separate SymmetricDS instance and configure a client using the configuration assistant on that instance.";

    public final static String ConnectDatabaseWizard_ServerInstallFinished_InstallClientCheckbox = "Install Client";

    public final static String ConnectDatabaseWizard_ClientInstallFinished_Title = "Ready to Install";

    public final static String ConnectDatabaseWizard_ClientInstallFinished_Description = "A client node is ready to be installed. Press Finish to complete the installation of the client.";

    public final static String ConnectDatabaseWizard_ChooseAdminUser_Title = "Configure Web Console User";

    /**
     * The escaped quotes put "Users" and "Configure" in literal double quotes. These must match
     * the menu labels the user is told to look for.
     */
    public final static String ConnectDatabaseWizard_ChooseAdminUser_Description = "Choose the user ID and password for a SymmetricDS administrator.  Once logged in, additional users can be configured from the \"Users\" screen under the \"Configure\" menu.";

    public final static String ConnectDatabaseWizard_ChooseAdminUser_LackingPasswordComplexity = "Password is not complex enough.";

    public final static String ConnectDatabaseWizard_InstallFailed = "The installation of the node failed.  Please check the log files for details about the failure.";

    /**
     * The single %s is followed by a literal period. A message that already ends with "." shows as
     * "..".
     */
    public final static String ConnectDatabaseWizard_InstallFailed_Plus_Message = "The installation of the node failed because: %s.  Please check the log files for additional details about the failure.";

    public final static String ConnectDatabaseWizard_RemoteClientDirections_Auto_Register = "Auto registration is enabled, nodes will register automatically.";

    public final static String ConnectDatabaseWizard_Summary_Title = "Ready to Install";

    public final static String ConnectDatabaseWizard_Summary_Description = "This node is ready to be installed.  A SymmetricDS node will be created to represent this database connection and the database will be configured for SymmetricDS.  This might take a few minutes.  Please be patient.";

    /**
     * Each Summary line takes one %s for the value after the label.
     */
    public final static String ConnectDatabaseWizard_Summary_Database = "Database: %s";

    public final static String ConnectDatabaseWizard_Summary_NodeGroup = "Node Group: %s";

    public final static String ConnectDatabaseWizard_Summary_Name = "Name (External ID): %s";

    public final static String ConnectDatabaseWizard_Summary_Tables_Title = "Set Up Tables";

    public final static String ConnectDatabaseWizard_Summary_Tables_Description = "You must add tables before you can get in sync.  Would you like to configure tables using the Add Table(s) Wizard?";

    public final static String ConnectDatabaseWizard_RuntimeDatabaseEnabled = "Use a different database for SymmetricDS runtime tables.";

    public final static String ConnectDatabaseWizard_RuntimeDatabaseSettings_Title = "Runtime Database Settings";

    /**
     * Ends with "or " and a trailing space, so it is not a full sentence. Text is joined after it,
     * and removing the space would fuse the two words.
     */
    public final static String ConnectDatabaseWizard_RuntimeDatabaseSettings_Description = "For log based replication the default setup is to create and manage SymmetricDS runtime tables in a local embedded database (H2).  Hit next to proceed with defaults or ";

    public final static String ConnectDatabaseWizard_CheckRuntimePermissions_Title = "Check Runtime Database Permissions";

    public final static String ConnectDatabaseWizard_CheckRuntimePermissions_Description = "Let's make sure the runtime database user has the necessary permissions to create objects in the database.";

    public final static String TestConnection_Success = "Successfully connected to the database";

    public final static String TestConnection_PleaseChooseDatabase = "Please choose a database";

    /**
     * The quoted prefix "jdbc:" is the literal start the message asks for. Keep it lower-case with
     * the colon.
     */
    public final static String TestConnection_JdbcUrlFormatIncorrect = "A JDBC URL should always start with: jdbc:";

    public final static String TestConnection_MicrosoftDriverNotSupported = "This version of SQL Server is not supported by the Microsoft driver. Switching to the jTDS driver instead. Edit the new database URL and try again.";

    public final static String LoadDataWizard_Title = "Load Data Wizard";

    public final static String LoadDataWizard_SendData = "Send Existing Data";

    public final static String LoadDataWizard_CannotOpen = "Cannot open the Load Data Wizard:";

    /**
     * The span's class attribute uses single quotes so it nests inside the Java double-quoted
     * literal without escapes.
     */
    public final static String LoadDataWizard_Welcome = "<span class='wizard-welcome-question'>Send Existing Data</span></br>"
            + "Changes are being captured for tables. This will send existing data for an initial load.";

    public final static String LoadDataWizard_DoNotShowAgain = "Do not show this again.";

    public final static String LoadDataWizard_NodeSelect_Title = "Where will the data be going?";

    /**
     * One %s: the node name, e.g. "The corp node will:".
     */
    public final static String LoadDataWizard_NodeSelect_Description = "The %s node will:";

    public final static String LoadDataWizard_NodeSelect_Targets = "Target Nodes";

    public final static String LoadDataWizard_NodeSelect_Sources = "Source Nodes";

    public final static String LoadDataWizard_NodeSelect_NothingSelected = "Please select at least one source and at least one target.";

    public final static String LoadDataWizard_NodeSelect_NoTables_Title = "No Tables Configured";

    public final static String LoadDataWizard_NodeSelect_NoTablesTo_Description = "There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?";

    public final static String LoadDataWizard_NodeSelect_NoTablesFrom_Description = "There are no tables configured for replication from the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?";

    public final static String LoadDataWizard_Criteria_Title = "Choose the criteria for this load.";

    /**
     * Two %s, in order: source node, then target.
     */
    public final static String LoadDataWizard_Header = "Load data from node: %s to %s.";

    /**
     * Inner double quotes are escaped. The span is HTML, so this text only styles correctly where
     * it is rendered as HTML.
     */
    public final static String LoadDataWizard_ChooseBeforeAction = "What should be done <span class=\"successGreen\">before</span> loading the target data?";

    public final static String LoadDataWizard_ChooseTablesAction = "How many tables would you like to load?";

    public final static String LoadDataWizard_Summary_Title = "Load Data Summary";

    public final static String LoadDataWizard_Summary_Description = "Review the load details and send.";

    /**
     * Two %s, in order: source, then target. Each is wrapped in its own span.
     */
    public final static String LoadDataWizard_Summary_SourceTarget = "Load data from <span>%s</span> into <span>%s</span>";

    public final static String LoadDataWizard_Summary_Tables = "Tables: <span>%s</span>";

    public final static String LoadDataWizard_Summary_BeforeAction = "Before action: <span>%s</span>";

    public final static String LoadDataWizard_Summary_BeforeActionSQL = "Before SQL: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_Node = "Node: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_Group = "Group: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_DB = "Database: <span>%s</span>";

    public final static String LoadDataWizard_TableSelect_Title = "Choose the tables to load.";

    public final static String LoadDataWizard_TableSelect_LoadProfile = "Load Profile:";

    /**
     * The angle brackets are part of the value, and ProfileError quotes this exact text. If this
     * string is rendered as HTML it has to be escaped, or it reads as a tag.
     */
    public final static String LoadDataWizard_TableSelect_Configured = "<Configured>";

    public final static String LoadDataWizard_TableSelect_Available = "Available Tables";

    public final static String LoadDataWizard_TableSelect_Selected = "Selected Tables";

    public final static String LoadDataWizard_TableSelect_NothingSelected = "Please select at least one table by moving it to the box on the right.";

    public final static String LoadDataWizard_WhereClause_Title = "Choose the where clauses for these tables.";

    public final static String LoadDataWizard_WhereClause_SaveProfile = "Save As Profile:";

    public final static String LoadDataWizard_WhereClause_ProfilePlaceholder = "Profile Name";

    /**
     * The quoted "<Configured>" must match LoadDataWizard_TableSelect_Configured. That value is
     * shown as a reserved profile name, so the message names it literally.
     */
    public final static String LoadDataWizard_WhereClause_ProfileError = "Profile Name cannot be blank or \"<Configured>\"";

    public final static String LoadDataWizard_WhereClauseOverride_Title = "Choose the where clause for these tables.";

    /**
     * This string and AllConfiguredTables2 open and close one span. Text placed between them is
     * styled, e.g. "All <span ...>3</span> Configured Tables". Changing one half without the other
     * leaves unbalanced markup.
     */
    public final static String LoadDataWizard_AllConfiguredTables1 = "All <span class=\"successGreen\">";

    /**
     * Closes the span opened by AllConfiguredTables1.
     */
    public final static String LoadDataWizard_AllConfiguredTables2 = "</span> Configured Tables";

    /**
     * The %s sits inside <b>, so the inserted value is shown bold. The trailing space separates it
     * from a following sentence.
     */
    public final static String TableSetupInprogressScreen_TableChangeCapture = "New configuration detected. Table Change Capture (sync triggers job) has been running for the last <b>%s</b>. ";

    public final static String TableSetupInprogressScreen_Complete = "Capture Setup is complete.";

    /**
     * The %d needs an integer argument. The %% prints a literal percent sign, so 40 gives
     * "Preparing replication: 40%". A single % here would make String.format throw.
     */
    public final static String TableSetupInprogressScreen_Preparing = "Preparing replication: %d%%";
    
    public final static String TableSetupIncompleteScreen_NewConfig = "New configuration detected.";
    
    public final static String TableSetupIncompleteScreen_WarningTableFail = "One or more tables failed to set up.";
    
    public final static String TableSetupIncompleteScreen_ReviewTableCapture = "Review Table Capture";
    
    public final static String TableSetupIncompleteScreen_SetUpReplication = "Proceed and set up replication";
    
    public final static String TableSetupIncompleteScreen_DontSetUpReplication = "Continue without setting up replication";
    
    public final static String CaptureSetupInProgress = "Capture Setup in Progress";

    public final static String CaptureNotReady = "Capture Not Ready";

    public final static String LoadDataWizard_WhereClauseOverride_ReloadSelect = "Reload Select:";

    public final static String JobScheduleWindow_Caption = "Job Schedule Editor";

    public final static String JobScheduleWindow_Periodic = "Periodic";

    public final static String JobScheduleWindow_Periodic_Every = "Every";

    public final static String JobScheduleWindow_Periodic_Integer = "This field must be an integer.";

    public final static String JobScheduleWindow_Periodic_Required = "This field is required.";

    public final static String JobScheduleWindow_Periodic_Minimum = "The period must be greater than 0.";

    /**
     * The four period limits must move together. Each one is 2,147,483,647 (Integer.MAX_VALUE)
     * read as milliseconds, rounded down to the unit: 2,147,483 s, then ÷60 = 35,791 min, ÷60 =
     * 596 h, ÷24 = 24 days.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Seconds = "The period cannot exceed 2,147,483 seconds.";

    /**
     * Must stay equal to the seconds limit ÷ 60, rounded down: 2,147,483 / 60 = 35,791.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Minutes = "The period cannot exceed 35,791 minutes.";

    /**
     * Must stay equal to the minutes limit ÷ 60, rounded down: 35,791 / 60 = 596.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Hours = "The period cannot exceed 596 hours.";

    /**
     * Must stay equal to the hours limit ÷ 24, rounded down: 596 / 24 = 24.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Days = "The period cannot exceed 24 days.";

    public final static String JobScheduleWindow_Periodic_Invalid = "Please enter a valid period.";

    public final static String JobScheduleWindow_Periodic_Seconds = "seconds";

    public final static String JobScheduleWindow_Periodic_Minutes = "minutes";

    public final static String JobScheduleWindow_Periodic_Hours = "hours";

    public final static String JobScheduleWindow_Periodic_Days = "days";

    public final static String JobScheduleWindow_Schedule = "Schedule";

    /**
     * Ends in HTML (<br><hr>), so this text is meant to be rendered as HTML, not plain text.
     */
    public final static String JobScheduleWindow_Schedule_Description = "Use X-Y for ranges.  Separate multiple entries with a comma.<br><hr>";

    public final static String JobScheduleWindow_Schedule_RepeatEach = "Repeat each";

    public final static String JobScheduleWindow_Schedule_EverySecond = "Every Second";

    public final static String JobScheduleWindow_Schedule_OnSeconds = "On Seconds";

    public final static String JobScheduleWindow_Schedule_Seconds = "seconds";

    public final static String JobScheduleWindow_Schedule_EveryMinute = "Every Minute";

    public final static String JobScheduleWindow_Schedule_OnMinutes = "On Minutes";

    public final static String JobScheduleWindow_Schedule_Minutes = "minutes";

    public final static String JobScheduleWindow_Schedule_EveryHour = "Every Hour";

    public final static String JobScheduleWindow_Schedule_OnHours = "On Hours";

    public final static String JobScheduleWindow_Schedule_Hours = "hours";

    public final static String JobScheduleWindow_Schedule_ShowAdvanced = "Show Advanced";

    public final static String JobScheduleWindow_Schedule_HideAdvanced = "Hide Advanced";

    public final static String JobScheduleWindow_Schedule_EveryDayOfMonth = "Every Day of Month";

    public final static String JobScheduleWindow_Schedule_OnDays = "On Days";

    public final static String JobScheduleWindow_Schedule_Days = "days";

    public final static String JobScheduleWindow_Schedule_EveryMonth = "Every Month";

    public final static String JobScheduleWindow_Schedule_OnMonths = "On Months";

    public final static String JobScheduleWindow_Schedule_Jan = "Jan";

    public final static String JobScheduleWindow_Schedule_Feb = "Feb";

    public final static String JobScheduleWindow_Schedule_Mar = "Mar";

    public final static String JobScheduleWindow_Schedule_Apr = "Apr";

    public final static String JobScheduleWindow_Schedule_May = "May";

    public final static String JobScheduleWindow_Schedule_Jun = "Jun";

    public final static String JobScheduleWindow_Schedule_Jul = "Jul";

    public final static String JobScheduleWindow_Schedule_Aug = "Aug";

    public final static String JobScheduleWindow_Schedule_Sep = "Sep";

    public final static String JobScheduleWindow_Schedule_Oct = "Oct";

    public final static String JobScheduleWindow_Schedule_Nov = "Nov";

    public final static String JobScheduleWindow_Schedule_Dec = "Dec";

    public final static String JobScheduleWindow_Schedule_EveryDayOfWeek = "Every Day of Week";

    public final static String JobScheduleWindow_Schedule_Mon = "Mon";

    public final static String JobScheduleWindow_Schedule_Tue = "Tue";

    public final static String JobScheduleWindow_Schedule_Wed = "Wed";

    public final static String JobScheduleWindow_Schedule_Thr = "Thu";

    public final static String JobScheduleWindow_Schedule_Fri = "Fri";

    public final static String JobScheduleWindow_Schedule_Sat = "Sat";

    public final static String JobScheduleWindow_Schedule_Sun = "Sun";

    public final static String JobScheduleWindow_Schedule_Invalid = "Please enter a valid schedule.";

    /**
     * Two %s, in order: lowest and highest allowed integer for the field, e.g. 0 and 59 for
     * seconds.
     */
    public final static String JobScheduleWindow_Schedule_InvalidRange = "This field can only contain commas, hyphens, and integers from %s to %s. All commas and hyphens must be in valid positions.";

    /**
     * Same two bounds as InvalidRange, lowest first.
     */
    public final static String JobScheduleWindow_Schedule_InvalidNumber = "This field can only contain integers from %s to %s.";

    public final static String JobScheduleWindow_Cron = "Cron Expression";

    /**
     * Three concatenated literals form one HTML fragment, joined with <br> and <hr> tags. The
     * example expression has six space-separated fields, in the order listed at the start.
     */
    public final static String JobScheduleWindow_Cron_Description = "Fields are seconds (0-59), minutes (0-59), hours (0-23), day of month (1-12), month (1-12), and day of week (0-6) (Sunday to Saturday)."
            + "<br><br>Use * to match any. Use /X for every X. Use X-Y for ranges."
            + "<br><br><hr><br><b>Example:</b>    0/5 * 0-3,8-17 * * *<br>Runs every 5 seconds during 8 AM to 5 PM and between midnight and 3 AM";

    public final static String JobScheduleWindow_Cron_Field = "Cron";

    public final static String JobScheduleWindow_Cron_Invalid = "Please enter a valid cron expression.";

    public final static String EngineStartupFailureDialog_Title = "Engine Startup Failure";

    public final static String EngineStartupFailureDialog_EngineName = "Engine Name:";

    public final static String EngineStartupFailureDialog_PropertyFile = "Property File:";

    public final static String EngineStartupFailureDialog_ErrorMessage = "Error Message:";

    public final static String EngineStartupFailureDialog_Restart = "Restart Engine";

    public final static String EngineStartupFailureDialog_Copy = "Copy to Clipboard";

    
    public final static String LoginScreen_Title = "SymmetricDS Pro Login";

    public final static String LoginScreen_Title_Multifactor = "Multifactor Login";

    public final static String LoginScreen_Title_Client_Cert = "Client Cert Login";

    public final static String LoginScreen_Button = "Login";

    public final static String LoginScreen_SamlButton = "Login with SAML";

    public final static String LoginScreen_OAuth2Button = "Login with OAuth 2.0/OIDC";

    /**
     * The wording fixes the expected code shape at six numeric digits.
     */
    public final static String LoginScreen_InvalidOTPFormat = "Enter 6-digit numeric code.";

    public final static String LoginScreen_InvalidLogin = "Invalid user id or password";

    public final static String LoginScreen_InvalidUserId = "Invalid user id";

    /**
     * One %s for the user id, inside single quotes. The same pattern applies to the other
     * LoginScreen messages that quote a user.
     */
    public final static String LoginScreen_DisabledLogin = "User '%s' has been disabled.  Please contact an admin to reset your password.";

    public final static String LoginScreen_DisabledLoginExternal = "User '%s' has been disabled.  Please contact an admin to enable your user.";

    public final static String LoginScreen_ExpiredLogin = "Password has expired for user '%s'.  Please reset your password.";

    public final static String LoginScreen_EmailNotVerified = "User '%s' doesn't have a verified email address. Please contact an admin to reset your password.";

    public final static String LoginScreen_GlassBreakRequired = "User '%s' requires a glass break to log in. You can break the glass on the Manage Security screen if you have the necessary privilege.";

    public final static String LoginScreen_NameIdNotFound = "Failed to log in using SAML. User '%s' doesn't exist.";

    public final static String LoginScreen_NameIdNotUsingSaml = "Failed to log in using SAML. User '%s' doesn't use SAML authentication.";

    public final static String LoginScreen_InvalidLdapAdminLogin = "Failed to log in using LDAP. Invalid admin DN or admin password.";

    public final static String LoginScreen_LdapConnectionFailure = "Failed to log in using LDAP. Could not connect to LDAP server.";

    /**
     * The %s carries the underlying LDAP failure text after the fixed prefix.
     */
    public final static String LoginScreen_LdapFailure = "Failed to log in using LDAP. %s";
    
    public final static String LoginScreen_CheckLogs = "Please check the log file for details.";

    /**
     * Two %s, in order: authentication method, then user id.
     */
    public final static String LoginScreen_GroupNotFound = "Failed to log in using %s. Credentials are valid but user '%s' doesn't belong to a specified group.";
    
    /**
     * Three positional %s, filled in order: authentication method, user id, role name. Reordering
     * them in the text changes which value lands where.
     */
    public final static String LoginScreen_RoleNotFound = "Failed to log in using %s. User '%s' is mapped to role '%s', but this role doesn't exist.";

    public final static String LoginScreen_ValidLogin = "User authentication succeeded";

    public final static String LoginScreen_NoSupport = "No support for the user's defined authentication method '%s'.";

    public final static String LoginScreen_ConnectionFailure = "Unable to connect to network resource.";
    
    /**
     * One %s for the list of missing parameter names, joined by the caller.
     */
    public final static String LoginScreen_MissingSamlParameters = "The following parameters must be set to enable SAML: %s";

    public final static String LoginScreen_MissingOAuth2Parameters = "The following parameters must be set to enable OAuth 2.0/OIDC: %s";

    /**
     * Names the parameter key console.auth.saml.idp.metadata.xml verbatim. Keep it in step if that
     * key changes.
     */
    public final static String LoginScreen_XmlFileNotFound = "The SAML IDP metadata XML file specified by the console.auth.saml.idp.metadata.xml parameter could not be found.";

    public final static String LoginScreen_RedirectFailure = "Failed to redirect to identity provider.";
    
    public final static String LoginScreen_BackToLogin = "Back to Login Prompt";
    
    public final static String LoginScreen_ForgotButton = "Forgot Password?";

    public final static String LoginScreen_SessionDialogTitle = "Session Limit Exceeded";

    /**
     * The trailing space separates this sentence from text joined after it.
     */
    public final static String LoginScreen_SessionDialogExceededMax = "You have exceeded the maximum number of total sessions. ";

    public final static String LoginScreen_SessionDialogPromptSingle = "Another session for your user is already connected. "
            + "Do you want to continue and disconnect an older session?";

    /**
     * The %d needs an integer-typed argument. Passing a String makes String.format throw
     * IllegalFormatConversionException, e.g. 3 gives "3 sessions for your user...".
     */
    public final static String LoginScreen_SessionDialogPromptMultiple = "%d sessions for your user are already connected. "
            + "Do you want to continue and disconnect an older session?";

    /**
     * Two %s, in order: time of the previous login, then its origin.
     */
    public final static String PreviousLoginNotification = "Previous Login: %s from %s";

    public final static String Session_Timeout = "Session has timed out.";

    public final static String ForgotPasswordScreen_Title = "SymmetricDS Pro Forgot Password";

    public final static String ForgotPasswordScreen_SendEmail = "Send Email";

    public final static String EditUserInfo_SaveEmail = "Save Email";

    public final static String ForgotPasswordScreen_EmailSubject = "SymmetricDS Password Recovery";

    public final static String ChangeEmail_VerifyButton = "I Already Have A Code";

    public final static String ChangeEmail_MailServerNotSetUp = "Mail Server Not Set Up";

    public final static String ChangeEmail_InvalidEmail = "Please Enter A Valid Email";

    public final static String ChangeEmail_EmailSubject = "SymmetricDS Email Verification";

    public final static String ChangeEmail_InvalidPassword = "Password Incorrect";

    public final static String Verification_EmailSubject = "Email Verification for SymmetricDS";

    public final static String VerificationConfirmationScreen_Title = "SymmetricDS Pro Verification";

    public final static String VerificationConfirmationScreen_VerificationCode = "Enter Verification Code";

    public final static String VerificationConfirmationScreen_Button = "Submit";

    public final static String VerificationConfirmationScreen_IncorrectOTP = "Code incorrect";

    public final static String VerificationConfirmationScreen_ExpiredOTP = "Code Expired";

    public final static String VerificationConfirmationScreen_EmailSent = "You should have received an email with a verification code. Please enter that code below.";

    public final static String AuthorizationScreen_Title = "SymmetricDS Pro Authorization";

    public final static String AuthorizationScreen_Intro = "Please enter your password to authorize this action.";

    public final static String AuthorizationScreen_PasswordInvalid = "Password Invalid";

    /**
     * Phrased for the case where one panel type appears more than once. The dashboard rejects that
     * configuration.
     */
    public final static String DashboardSettingsTab_DuplicatePanels = "The dashboard can only have one of each type of panel. Remove the duplicate panel(s) and try again.";
    
    public final static String DisplaySettingsTab_Title = "Display";

    public final static String DisplaySettingsTab_Appearance = "Appearance:";

    public final static String DisplaySettingsTab_Auto = "Auto (based on system)";

    public final static String DisplaySettingsTab_Light = "Light";

    public final static String DisplaySettingsTab_Dark = "Dark";

    public final static String DisplaySettingsTab_DateFormat = "Date Format:";

    /**
     * The three date samples carry no year. The year is placed before "-12-31" and after "12/31/"
     * and "31/12/", and the separator position shows on which side. Keep these separators when
     * editing.
     */
    public final static String DisplaySettingsTab_YearMonthDay = "-12-31";

    public final static String DisplaySettingsTab_MonthDayYear = "12/31/";

    public final static String DisplaySettingsTab_DayMonthYear = "31/12/";

    public final static String DisplaySettingsTab_TimeFormat = "Time Format:";

    /**
     * Sample times for the 12-hour and 24-hour choices show the same instant, 1 PM. Keep them
     * matched so the two options stay comparable.
     */
    public final static String DisplaySettingsTab_12h = "1:00:00 PM";

    public final static String DisplaySettingsTab_24h = "13:00:00";

    public final static String DisplaySettingsTab_TimeZone = "Time Zone:";

    public final static String DisplaySettingsTab_Browser = "Detect browser timezone";

    /**
     * Offsets are listed from most negative upward. New entries keep that order.
     */
    public final static String DisplaySettingsTab_UTCMinus12 = "UTC -12:00";

    public final static String DisplaySettingsTab_UTCMinus11 = "UTC -11:00";

    public final static String DisplaySettingsTab_UTCMinus10 = "UTC -10:00";

    /**
     * Offsets use zero-padded HH:MM so half-hour zones like -09:30 line up with whole-hour
     * entries.
     */
    public final static String DisplaySettingsTab_UTCMinus9_30 = "UTC -09:30";

    public final static String DisplaySettingsTab_UTCMinus9 = "UTC -09:00";

    public final static String DisplaySettingsTab_UTCMinus8 = "UTC -08:00";

    public final static String DisplaySettingsTab_UTCMinus7 = "UTC -07:00";

    public final static String DisplaySettingsTab_UTCMinus6 = "UTC -06:00";

}
