/*
 * Builds a message bundle in which each public String constant of Messages supplies both a lookup
 * key and its default English text. The constructor reads those constants by reflection and stores
 * each value in the protected messages map, mapped to itself. overrideProperty lets a subclass
 * replace the text for a key, and getContents turns the map into the key/value array that
 * ListResourceBundle reads. The map is the only state the three methods share: the constructor
 * fills it, overrides change it, and getContents reads it when ListResourceBundle first builds its
 * lookup table, which it then keeps. Because the keys are the English texts themselves, constants
 * with equal text share one entry and therefore one translation.
 */
package com.norsator.symmetric.console.ui.i18n;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.ListResourceBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.norsator.symmetric.Version;

/**
 * The class is abstract, so a map only ever exists inside a subclass instance. A subclass
 * constructor always runs this constructor first, through an explicit or implicit super(). That
 * guarantees every default entry is already in the map before the subclass can call
 * overrideProperty on it.
 */
abstract public class Messages extends ListResourceBundle implements Serializable {
    
    /**
     * Fixing serialVersionUID at 1 keeps the serialized version number stable. Left to its
     * default, Java computes the value from the class's non-private members, so it would change
     * whenever a constant below is added or removed. The field is private, so the reflective scan
     * in the constructor never sees it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Package-private and static, so Class.getFields, which returns only public fields, never
     * passes it to the constructor loop. Its only use is to report a field whose value could not
     * be read.
     */
    static final Logger logger = LoggerFactory.getLogger(Messages.class);

    /**
     * Maps each key text to the text returned for it. It is protected, so getFields leaves it out
     * of the scan while subclasses can still read and change it. Each bundle instance gets its own
     * map, filled afresh by the constructor below.
     */
    protected HashMap<String, String> messages = new HashMap<String, String>();

    // CONSTRUCTOR for loading properties from the static values

    protected Messages() {

        // The class literal is Messages itself rather than getClass(), so the scan covers the
        // public fields declared here and never a subclass's own public String fields. Text that
        // exists only in a subclass reaches the map through overrideProperty instead.
        Class consoleMessagesClass = Messages.class;
        // getFields returns public fields only, in no guaranteed order. Order does not matter here
        // because every put stores a value equal to its key. Two constants with the same text
        // therefore leave the same single entry, whichever of them is read first.
        Field[] fields = consoleMessagesClass.getFields();

        // isInstance("") is true when a String could be assigned to the field's declared type,
        // which covers String and also Object, CharSequence, Comparable or Serializable. Every
        // public field of this class is declared String, so each one passes. A public field of
        // another type, such as int, would be skipped without notice.
        for (Field f : fields) {
            // test to see if this is a String
            if (f.getType().isInstance("")) {
                // f.get(this) on a static field ignores the receiver and returns the constant, so
                // each constant yields one entry whose key and value are both its text:
                // Button_Save gives "Save" -> "Save". The field name is not stored, so lookups
                // work by text only. Download, Button_Download and Diagnostic_BandwidthPull all
                // hold "Download", so they collapse into one entry that is written three times
                // with the same value.
                try {
                    // using initial value from original field as both key and message
                    messages.put((String) f.get(this), (String) f.get(this));

                } catch (IllegalAccessException e) {
                    // Reading a public static field of this public class is not expected to be
                    // refused. If it were, that constant would be missing from the map and the
                    // loop would move on to the next field. The isDebugEnabled guard avoids
                    // building the message string when debug output is off, and only the field
                    // name is logged, not the exception.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unable to load message with key: "+f.getName());
                    }
                }
            }
        }
    }

    /**
     * Replaces the text for one key, or adds a new entry. The key must equal the English text
     * exactly, including case, spaces, newlines and placeholders, so passing the constant itself,
     * as in overrideProperty(Button_Save, text), keeps the call in step with later edits. A key
     * that no constant has is still added and returned by getContents. ListResourceBundle requires
     * non-null keys and values, so a null here shows up as a NullPointerException when its table
     * is built. Calls made after that first build are not seen.
     */
    protected void overrideProperty(String key, String value) {
        messages.put(key, value);

    }

    /**
     * ListResourceBundle calls this when it builds its lookup table, and it keeps the table built
     * from the first call, so later changes to the map do not reach lookups. Each call copies the
     * current map into a new array of n rows, each holding a key and its value.
     */
    @Override
    protected Object[][] getContents() {

        // The row count comes from the map's size, and nothing changes the map during the loop, so
        // count ends exactly at size. With three entries, rows 0, 1 and 2 are filled and count
        // finishes at 3. If the map were changed from elsewhere during the loop, HashMap's
        // iterator would throw ConcurrentModificationException.
        Object[][] temp = new Object[messages.size()][2];
        int count = 0;
        for (String key : messages.keySet()) {
            temp[count][0] = key;
            // count is incremented only after the value column is written, so key and value land
            // in the same row. Rows follow HashMap iteration order, which is arbitrary. That is
            // harmless because the map's keys are unique and ListResourceBundle looks entries up
            // by key, not by position.
            temp[count++][1] = messages.get(key);
        }
        return temp;
    }


    /**
     * Key and value are both "%s". Formatted with String.format and one argument, it yields that
     * argument's string form unchanged, so a translation override of it must keep exactly one %s.
     */
    public static final String Message                                  = "%s";

    /**
     * Constants.
     */
    public static final String SymmetricDS                              = "SymmetricDS";
    /**
     * From here on each constant contributes one entry keyed by its own text. A text with no
     * override maps to itself, and two constants whose texts are equal cannot be given different
     * translations.
     */
    public static final String SymmetricDS_Pro                          = "SymmetricDS Pro";
    public static final String All                                      = "All";
    public static final String Local                                    = "Local";
    public static final String Channel                                  = "Channel";
    public static final String Channels                                 = "Channels";
    public static final String Database                                 = "Database";
    public static final String Filter                                   = "Filter";
    public static final String Idle                                     = "Idle";
    public static final String Link                                     = "Link";
    /**
     * Node and Nodes are separate keys. Nothing here derives a plural from a singular, so each
     * form needs its own override.
     */
    public static final String Node                                     = "Node";
    public static final String Nodes                                    = "Nodes";
    /**
     * The name says NodeGroup but the key is the text "Group", and that text is what an override
     * must match. The same holds for every constant whose name and text differ, such as NodeGroups
     * ("Groups") and NodeGroupLink ("Group Link").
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
    /**
     * "Table Routing" is also the text of Grouplet_TableRouting, so both constants resolve to one
     * entry and share one translation.
     */
    public static final String TableRouters       = "Table Routing";
    public static final String Grouplets                                = "Grouplets";
    public static final String Monitors                                 = "Monitors";
    public static final String Running                                  = "Running";
    /**
     * The name Displayed and the text "Rows Returned" differ, and only the text takes part in
     * lookup. Renaming the field changes nothing in the map, while rewording the text creates a
     * new key.
     */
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
    /**
     * TableCapture has the same text as ManageScreen_Menu_Operations_TableCapture, so both read
     * the same entry.
     */
    public static final String TableCapture       = "Table Capture";
    public static final String FileCapture        = "File Capture";
    public static final String FileRouters        = "File Routing";
    public static final String Unrouted                                 = "Unrouted";
    
    /**
     * "User" is also the text of MailServerEditPanel_User, so both resolve to one shared entry.
     */
    public static final String User                                     = "User";
    public static final String Role                                     = "Role";
    
    /**
     * "Value" is the text of Value, Parameter_Value, Event_Value and
     * NodesPanel_RegistrationRequestDialog_Value. All four share one entry, so a translation
     * chosen for one context is used in all of them.
     */
    public static final String Value                                    = "Value";
    
    /**
     * A field named Version would be chosen over the imported Version class when
     * AboutPanel_Copyright evaluates Version.getBuildYear(), because Java resolves an ambiguous
     * simple name to a variable before a type. The suffix keeps that call reaching the class. The
     * text "Version" is shared with Node_SymmetricVersion.
     */
    public static final String Version_2  = "Version";
    /**
     * Download, Button_Download and Diagnostic_BandwidthPull all hold "Download", so the map keeps
     * a single entry for the three of them.
     */
    public static final String Download   = "Download";
    public static final String Activity   = "Activity";
    public static final String FailOnError                              = "Fail On Error";
    public static final String Events                                   = "Events";
    public static final String Confirm                                  = "Confirm";
    
    /**
     * These three "Show All ..." texts differ from each other and from Button_ShowAll's plain
     * "Show All", so each is a key of its own.
     */
    public static final String ShowAllChannels  = "Show All Channels";
    public static final String ShowAllGroupLinks  = "Show All Group Links";
    public static final String ShowAllRouterIds  = "Show All Router IDs";
    
    /**
     * Each validation message is a complete sentence used as a key. Changing its wording or
     * punctuation creates a new key and leaves any override written against the old wording
     * unused.
     */
    public static final String InvalidInteger  = "Value must be an integer";
    /**
     * The valid and invalid texts are separate keys, and the trailing period is part of each. A
     * text without the period would be a different key.
     */
    public static final String Beanshell_Script_Valid  = "Valid Bean Shell script.";
    public static final String Beanshell_Script_Invalid  = "Invalid Bean Shell script.";
    public static final String Java_Code_Valid  = "Valid Java code.";
    public static final String Java_Code_Invalid  = "Invalid Java code.";

    /**
     * The name ends in ShowAll but the key is "Show built-in extensions also", which has nothing
     * in common with Button_ShowAll's key.
     */
    public static final String Checkbox_ShowAll                       = "Show built-in extensions also";
    /**
     * "Results As Text" is also the text of SqlExporerPanel_ConfigureSettingsDialog_ResultsAsText,
     * so both read one shared entry.
     */
    public static final String Checkbox_ResultsAsText                 = "Results As Text";
    public static final String Checkbox_RunAsScript                   = "Run As Script";
    public static final String Checkbox_AutoCommit                    = "Auto Commit";
    public static final String Checkbox_AutoRefresh                   = "Auto Refresh";
    /**
     * The names say View but the texts say Log; lookups use the texts "Log Sync Details" and "Log
     * Sql Details".
     */
    public static final String Checkbox_ViewSyncDetails               = "Log Sync Details";
    public static final String Checkbox_ViewSqlDetails                = "Log Sql Details";
    
    /*
     * Button titles
     */
    public static final String Button_Set                             = "Set";
    /**
     * The Button_ prefix in a name adds nothing to the key. Button_Remove's key is plain "Remove",
     * so any other constant holding that text would share its entry.
     */
    public static final String Button_Remove                          = "Remove";
    public static final String Button_Resolve                         = "Resolve";
    /**
     * "Clear" is also the text of Button_Notification_Clear, so both resolve to the same entry.
     */
    public static final String Button_Clear                           = "Clear";
    public static final String Button_Next                            = "Next";
    public static final String Button_Previous                        = "Previous";
    public static final String Button_Finish                          = "Finish";
    public static final String Button_No                              = "No";
    public static final String Button_Yes                             = "Yes";
    public static final String Button_Allow                           = "Allow";
    public static final String Button_Apply                           = "Apply";
    public static final String Button_Upload                          = "Upload";
    /**
     * This has the same text as Download, so it adds no entry of its own; the first put creates
     * the entry and later puts rewrite the same value.
     */
    public static final String Button_Download                        = "Download";
    public static final String Button_Up                              = "Up";
    public static final String Button_Down                            = "Down";
    /**
     * The three dots are part of the key, so "Auto Create..." and "Auto Create" would be different
     * entries.
     */
    public static final String Button_AutoCreate                      = "Auto Create...";
    /**
     * "Link" is shared by Button_LinkRouters, Link and NodeGroupLink_DataEventAction, giving one
     * entry for all three.
     */
    public static final String Button_LinkRouters                     = "Link";
    public static final String Button_EditColumns                     = "Edit Columns";
    public static final String Button_EditScripts                     = "Edit Scripts";
    public static final String Button_EditScript                     = "Edit Script";
    public static final String Button_EditPrivileges                     = "Edit Privileges";
    public static final String Button_EditTemplate                     = "Edit Template";
    /**
     * "Reset 2FA" is the key, so the digit and the capital letters must match exactly in an
     * override.
     */
    public static final String Button_ResetTwoFactorAuth                     = "Reset 2FA";
    public static final String Button_ChangeEmail                     = "Change Email";
    public static final String Button_ViewPrivileges                     = "View Privileges";
    public static final String Button_LinkFiles                       = "Link Files";
    public static final String Button_LinkTableRouting         = "Link Table Routing";
    public static final String Button_LinkExternalIds                 = "Link External Ids";
    /**
     * "Cancel" is also DbFillDialog_Confirm_Cancel_Caption, so both read one entry.
     */
    public static final String Button_Cancel                          = "Cancel";
    public static final String Button_Close                           = "Close";
    public static final String Button_Continue                        = "Continue";
    public static final String Button_Customize                       = "Customize";
    public static final String Button_Delete                          = "Delete";
    public static final String Button_Edit                            = "Edit";
    public static final String Button_Export                          = "Export";
    /**
     * "Import" is the text of Button_Import, Button_DbImport, SqlExporerPanel_Import,
     * ImportPanel_Title and ConfigScreen_Menu_Synchronization_Import. That is five constants with
     * one entry and one translation.
     */
    public static final String Button_Import                          = "Import";
    public static final String Button_Import_Cert_From_Registration_Url = "Import Certificate from Registration URL";
    public static final String Button_Reject                          = "Reject";
    public static final String Button_Show_Rejected                   = "Show Rejected";
    public static final String Button_Reopen                          = "Reopen";
    /**
     * Despite its own name, this constant's key is "Import", the same as Button_Import's. Giving
     * it a separate translation needs different English text.
     */
    public static final String Button_DbImport                        = "Import";
    /**
     * "Fill..." is shared with DbFillDialog_Confirm_Ok_Caption; the dots belong to the key in
     * both.
     */
    public static final String Button_DbFill                          = "Fill...";
    public static final String Button_InstallLicense                  = "Install License...";
    public static final String Button_Manage                          = "Manage";
    public static final String Button_New                             = "New";
    /**
     * "OK" here and "Ok" in the Ok constant differ only in case, and HashMap compares keys
     * case-sensitively, so they are two separate entries.
     */
    public static final String Button_Okay                            = "OK";
    public static final String Button_Add                             = "Add";
    /**
     * Symbols are keys like any other text: "+" and "-" each get an entry mapped to itself and can
     * be overridden.
     */
    public static final String Button_Plus                            = "+";
    public static final String Button_Minus                           = "-";
    /**
     * "Add..." is a different key from Button_Add's "Add" because of the trailing dots.
     */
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
    /**
     * "Save" is also the text of ConnectDatabaseWizard_DatabaseSettings_WriteOnlySaveButton, so
     * both share one entry.
     */
    public static final String Button_Save                            = "Save";
    public static final String Button_Parse_Discovery_URI             = "Parse Discovery URI";
    public static final String Button_Save_And_Close                  = "Save and Close";
    public static final String Button_Save_As_Copy                    = "Save as Copy";
    public static final String Button_SelectAll                       = "Select All";
    public static final String Button_SelectAllTables                 = "Select all tables";
    public static final String Button_Show                            = "Show";
    /**
     * "Show All" with a capital A differs from TransformDialog_ShowAll's "Show all", so case alone
     * keeps them apart as two keys.
     */
    public static final String Button_ShowAll                         = "Show All";
    public static final String Button_ShowMore                         = "Show More";
    public static final String Button_SelectNone                      = "Select None";
    public static final String Button_Start                           = "Start";
    public static final String Button_Send                            = "Send";
    /**
     * "Send ..." has a space before the dots, which separates it from both "Send" and a possible
     * "Send...".
     */
    public static final String Button_Send_Ellipsis                   = "Send ...";
    public static final String Button_Stop                            = "Stop";
    /**
     * The slash-joined text is one key; "Pause" and "Resume" are never looked up separately
     * through it.
     */
    public static final String Button_Pause_Resume                    = "Pause/Resume";
    public static final String Button_Interrupt                       = "Interrupt";
    public static final String Button_Disconnect                      = "Disconnect";
    public static final String Button_RunNow                          = "Run Now";
    public static final String Button_ReconfigureAll                  = "Reconfigure All";
    public static final String Button_Inactivate                      = "Inactivate";
    public static final String Button_Reconfigure                     = "Reconfigure";
    public static final String Button_Test_Connection                 = "Test Connection";
    /**
     * "Test" is also the text of Diagnostic_TestColumn and one further test label, so all of them
     * share one entry.
     */
    public static final String Button_Test                            = "Test";
    public static final String Button_Connection                      = "Connection";
    /**
     * "Database" is shared by Database, Button_Database, DatabasePanel_Title and
     * ConnectDatabaseWizard_DatabaseSettings_DatabaseType.
     */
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
    /**
     * The advanced-options texts differ in wording or case: "Advanced options", "Show Advanced
     * Options", "Hide Advanced Options" and "Hide advanced options" are four keys.
     * Button_Advanced_Hide_Lowercase differs from Button_Advanced_Hide only by case, and that
     * alone makes it a separate entry.
     */
    public static final String Button_Advanced                        = "Advanced options";
    public static final String Button_Advanced_Show                   = "Show Advanced Options";
    public static final String Button_Advanced_Hide                   = "Hide Advanced Options";
    public static final String Button_Advanced_Hide_Lowercase          = "Hide advanced options";
    public static final String Button_Auto_Register                   = "Turn On Auto Registration";
    public static final String Button_AutoFix                         = "Fix";
    /**
     * This reads the same "Clear" entry as Button_Clear.
     */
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
    /**
     * "Details" is shared with Diagnostic_DetailsColumn and ConfigCanvas_Details; "View Details"
     * below is a separate key.
     */
    public static final String Button_Details                         = "Details";
    public static final String Button_View_Details                    = "View Details";
    public static final String Button_Disable                         = "Disable";
    public static final String Button_Approve                         = "Approve";
    public static final String Button_New_Replication                 = "New Replication";
    public static final String Button_Discard                         = "Discard";
    public static final String Button_Reset                           = "Reset";
    public static final String Button_Deploy                          = "Deploy";
    /**
     * "Advanced settings" differs in case from ConnectDatabaseWizard_AdvDatabaseSettings_Title's
     * "Advanced Settings", so they are separate keys.
     */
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
    /**
     * These switch texts are keys of their own. TransformColumnsDialog_Specified and _Implied hold
     * the bare words without "Switch to", so they are different entries.
     */
    public static final String Button_Switch_To_Specified             = "Switch to Specified";
    public static final String Button_Switch_To_Implied               = "Switch to Implied";
    public static final String Button_Leave                           = "Leave";
    public static final String Button_Stay                            = "Stay";

    /**
     * The key ends with a comma and a space. An override must be keyed on "Welcome, " with that
     * space, and the replacement value needs its own trailing spacing if the text is followed by
     * more.
     */
    public static final String ConsoleApplication_Welcome             = "Welcome, ";
    public static final String ConsoleApplication_Starting            = "Starting SymmetricDS";
    /**
     * The name suggests an error, but the key is the text "Attempting to connect to database...",
     * trailing dots included.
     */
    public static final String ConsoleApplication_DB_Connect_Error    = "Attempting to connect to database...";
    public static final String ConsoleApplication_Logout              = "Logging Off";
    /**
     * Two spaces separate the sentences, and that spacing is part of the key, as in many later
     * texts.
     */
    public static final String ConsoleApplication_NoUsersConfiguredYet = "There are no users configured yet.  Please setup an administrator user.";
 
    public static final String ExtractedBytes                   = "Extracted Bytes";
    /**
     * "Sent Bytes " and "Loaded Bytes " end with a space that belongs to their keys, unlike
     * "Extracted Bytes". An override keyed without the space would add a new entry that no
     * constant reads.
     */
    public static final String SentBytes                        = "Sent Bytes ";
    public static final String LoadedBytes                      = "Loaded Bytes ";
    public static final String RoutedEvents                     = "Routed Events";
    public static final String ExtractedRows                    = "Extracted Rows";
    public static final String ExtractedErrors                  = "Extracted Errors";
    public static final String LoadedRows                       = "Loaded Rows";
    public static final String LoadedErrors                     = "Loaded Errors";
    /**
     * The constant is Routed but its key is "Routed Rows". UnRoutedRows below holds "Unrouted
     * Rows", which is a different key from Unrouted's "Unrouted".
     */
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
    /**
     * "New" here is the same entry as Button_New, so a status word and a button title share one
     * translation.
     */
    public static final String New                              = "New";
    public static final String Querying                         = "Querying";
    public static final String Sending                          = "Sending";
    public static final String Loading                          = "Loading";
    public static final String Skipped                          = "Skipped";
    public static final String Skippped                         = "Skippped";
    /**
     * "Error" is also the text of InsightManager_Error, so one entry serves both.
     */
    public static final String Error                            = "Error";
    /**
     * "Ok" differs from Button_Okay's "OK" only in case, and they are separate entries.
     */
    public static final String Ok                               = "Ok";
    public static final String Ignored                          = "Ignored";
    public static final String Unknown                          = "Unknown";
    public static final String Resend                          = "Resend";      

    /**
     * The key contains a newline followed by a space. The escape sequences become real characters
     * in the string, so an override key must contain them too; passing this constant guarantees
     * that.
     */
    public static final String AbstractForm_ConfirmDeleteSingle       = "About to delete this row.\n Are you sure?";
    public static final String AbstractForm_ConfirmDeleteMultiple     = "About to delete these rows.\n Are you sure?";
    /**
     * The two spaces after the first period are part of the key.
     */
    public static final String AbstractForm_FailedToSave              = "Failed to save.  Please check settings and try again.";
    public static final String AbstractForm_BulkEditDescription1      = "Bulk editing allows a user to modify multiple table rows.";
    public static final String AbstractForm_BulkEditDescription2      = "Only selected fields will be updated.";
  
    /**
     * Each field gets its own sentence. These keys differ only in the field they name, so each
     * needs its own override.
     */
    public static final String ChannelForm_ProcessingOrderError       = "Processing Order must be an integer.";
    public static final String ChannelForm_MaxBatchSizeError          = "Max. Batch Size must be an integer.";
    public static final String ChannelForm_MaxBatchToSendError        = "Max. Batch to Send must be an integer.";
    public static final String ChannelForm_MaxDataToRouteError        = "Max. Data to Route must be an integer.";
    public static final String ChannelForm_MaxKBytesPerSecondError    = "Max. KB/s must be an integer.";
    /**
     * The range bounds exist only inside this text. Changing them changes the key, so any override
     * keyed on the old text stops matching.
     */
    public static final String ChannelForm_MaxKBytesPerSecondRangeError    = "Max. KB/s must be between 0 and 1,000,000,000.";
    /**
     * Two %s placeholders: the channel comes first and the table capture second. A translation
     * that needs the opposite order can use %2$s and %1$s, which java.util.Formatter supports.
     */
    public static final String ChannelForm_ReloadFlag_TableCapture_Error    = "The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' table capture.";
    /**
     * The same two-argument layout as the previous text, but it says "file capture", so it is a
     * separate key.
     */
    public static final String ChannelForm_ReloadFlag_FileCapture_Error    = "The '%s' channel's Reload Channel flag cannot be changed when it is being referenced by the '%s' file capture.";
    public static final String ChannelForm_FileSyncFlag_TableCapture_Error    = "The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' table capture.";
    public static final String ChannelForm_FileSyncFlag_FileCapture_Error    = "The '%s' channel's File Sync Channel flag cannot be changed when it is being referenced by the '%s' file capture.";
    
    /**
     * The title and the caption are independent keys. The caption is a two-sentence text that an
     * override must match in full, or reach by passing the constant.
     */
    public static final String ChannelAssist_Title       = "Table Segments";
    public static final String ChannelAssist_Caption     = "Tables with with a foreign key relationship should generally be located in the same channel.  The following tree is a grouping of the tables found in the connected database by foreign key relationships.";
    public static final String ChannelAssist_Button       = "Table Segments...";
    public static final String ChooseTablesForm_Title       = "Auto Create Table Capture";

    /**
     * Validation texts for the extension form; each one is its own key.
     */
    public static final String ExtensionForm_InterfaceNameRequired    = "Interface Name is required for BeanShell extensions.";
    public static final String ExtensionForm_ExtensionOrderError      = "Order must be an integer.";
    public static final String ExtensionForm_ConfirmInterfaceChange_Title = "Confirm Interface Change";
    /**
     * One %s, the extension's name, inside single quotes. The bulk variant below has no
     * placeholder and is a different key.
     */
    public static final String ExtensionForm_ConfirmInterfaceChange_Description = "The Interface Name field has changed.  This will replace the below code with a template for the new interface.  Are you sure you want to change the '%s' extension's interface?";
    /**
     * This text has no placeholder, so formatting it with arguments leaves it unchanged;
     * String.format ignores extra arguments.
     */
    public static final String ExtensionForm_ConfirmInterfaceChange_Description_Bulk = "The Interface Name field has changed.  This will replace the existing code for the extensions you are editing.  Are you sure you want to change the extensions' interfaces?";
    public static final String ExtensionForm_ConfirmTypeChange_Title = "Confirm Extension Type Change";
    public static final String ExtensionForm_ConfirmTypeChange_Description = "The Extension Type field has changed.  This will replace the below code with a template for the interface using the new extension type.  Are you sure you want to change the '%s' extension's type?";
    public static final String ExtensionForm_ConfirmTypeChange_Description_Bulk = "The Extension Type field has changed.  This will replace the existing code for the extensions you are editing.  Are you sure you want to change the extensions' types?";
    public static final String ExtensionForm_ConfirmChange_Copy = "Copy Existing Code";
    
    public static final String LoadFilterForm_LoadFilterOrderError    = "Filter Order must be an integer.";
    
    /**
     * Edit titles take the form "Edit '%s' ..." with one argument, while the matching New titles
     * take none. Each pair is two separate keys.
     */
    public static final String NodeGroupForm_Title                    = "Edit '%s' Group";
    public static final String NodeGroupFormNew_Title                 = "New Group";
    public static final String NodeGroup_GroupIdError                 = "Group Id Error";
    /**
     * The heading and the description are separate keys, and the description's sentence
     * punctuation is part of its key.
     */
    public static final String NodeGroup_GroupIdError_Description     = "Group Id cannot be modified. Group has a group link";
    
    public static final String NodeGroupLinkForm_Title                = "Edit '%s' Group Link";
    public static final String NodeGroupLinkFormNew_Title             = "New Group Link";
    
    public static final String TableGroupForm_Title                = "Edit '%s' Table Group";
    public static final String TableGroupFormNew_Title             = "New Table Group";
    
    public static final String TableGroupHierForm_Title                = "Edit '%s' Table Group Hierarchy";
    public static final String TableGroupHierFormNew_Title             = "New Table Group Hierarchy";
    
    public static final String MonitorsForm_Title                     = "Edit '%s' Monitor";
    public static final String MonitorsFormNew_Title                  = "New Monitor";
    /**
     * The monitor form's validation texts; each one is its own key.
     */
    public static final String MonitorsForm_ThresholdError            = "Threshold must be an integer.";
    public static final String MonitorsForm_DaysError                 = "Days must be an integer.";
    public static final String MonitorsForm_RunCountError             = "Run Count must be an integer.";
    /**
     * Unlike its neighbours this is not a validation message, even though its name shares their
     * prefix. The name plays no part in lookup.
     */
    public static final String MonitorsForm_RunCountAvg               = "Take an average from multiple runs";
    public static final String MonitorsForm_DisplayOrderError         = "Display Order must be an integer.";
    
    public static final String NotificationForm_Title                 = "Edit '%s' Notification";
    public static final String NotificationFormNew_Title              = "New Notification";
    public static final String NotificationForm_FilterForMonitors     = "Filter for Monitors (to Include)";
    
    public static final String RouterForm_Title                       = "Edit '%s' Router";
    /**
     * The \" escapes put real double quotes into the key around Target Table.
     */
    public static final String RouterForm_TargetTableWarning          = "The \"Target Table\" field is deprecated and will be removed in the future. Use a table transform to rename the table instead.";
    public static final String RouterFormColumnDialog_Title           = "Configure Column Router Expression";
    /**
     * One long description forming a single key. An override must reproduce it character for
     * character or pass the constant.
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
     * Holds SQL text identical to SubsetRuleDialog_SubselectSqlHelperText, so both constants share
     * one entry. :NODE_GROUP_ID is not a format specifier, since only % starts one, so this text
     * passes through String.format unchanged.
     */
    public static final String RouterFormSubselectDialog_Description           = "select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and";
    
    public static final String TableRoutingDisableWarningTitle          = "Disable Table Routing?";
    /**
     * Two spaces come before "Are you sure", and they are part of the key.
     */
    public static final String TableRoutingDisableWarning               = "Disabled table routing means that changes will no longer be captured or routed for this table capture/router combination.  Are you sure it should be disabled?";
    
	/**
	 * The channel field labels. Channel_ChannelId's "Channel Id" is shared with Data_ChannelId and
	 * ChannelId.
	 */
	public static final String Channel_ChannelId                      = "Channel Id";
	public static final String Channel_ProcessingOrder                = "Processing Order";
	/**
	 * "Enabled" is shared with Extension_Enabled, Enabled and TriggerRouter_Enabled.
	 */
	public static final String Channel_Enabled                        = "Enabled";
	public static final String Channel_MaxBatchSize                   = "Max. Batch Size";
	public static final String Channel_MaxBatchToSend                 = "Max. Batch to Send";
	public static final String Channel_MaxDataToRoute                 = "Max. Data to Route";
	/**
	 * The dot and the slash are part of the key "Max. KB/s". The error texts above repeat it
	 * inside longer texts, which are separate keys.
	 */
	public static final String Channel_MaxKBytesPerSecond             = "Max. KB/s";
	public static final String Channel_ExtractPeriodMillis            = "Extract Period (ms)";
	public static final String Channel_UseOldDataToRoute              = "Use Old Data to Route";
	public static final String Channel_UseRowDataToRoute              = "Use Row Data to Route";


    public static final String Channel_UsePkDataToRoute = "Use Primary Key (PK) Data to Route";

    public static final String Channel_ContainBigLob = "Contains Lob or Wide Row Data";

    /**
     * Named DataEventAction but keyed "Group Link Direction".
     */
    public static final String Channel_DataEventAction = "Group Link Direction";

    public static final String Channel_DataLoaderType = "Data Loader Type";

    public static final String Channel_BatchAlgorithm = "Batch Algorithm";

    public static final String Channel_Queue = "Queue Name";

    public static final String Channel_FileSyncFlag = "File Sync Channel";

    public static final String Channel_ReloadFlag = "Reload Channel";

    /**
     * One %s, the channel id.
     */
    public static final String Channel_ChannelInUse = "Channel '%s' is in use.";

    /**
     * One %s; the whole sentence is its own key.
     */
    public static final String Channel_SystemChannel = "The system channel '%s' can never be deleted.";

    public static final String Queue_Required = "Queue is required";
    
    /**
     * A key of its own; it shares no text with Queue_Required.
     */
    public static final String Queue_Invalid_Characters = "Queue contains invalid characters and/or whitespace.";
    
    /**
     * Each AutoCreateChannels title, header and message is a separate key.
     */
    public static final String AutoCreateChannels_Title = "Auto Create Channels";

    public static final String AutoCreateChannels_FirstHeader = "Automatically create channels for:";
    
    public static final String AutoCreateChannels_SecondHeader = "How many parallel channels?";
    
    public static final String AutoCreateChannels_NoGroupLinks = "No group links were found";
    
    public static final String AutoCreateChannels_SplitExtract = "Split up extracting of large tables";
    
    public static final String AutoCreateChannels_CopyFromChannel = "Copy from channel:";
    
    public static final String AutoCreateChannels_NoChannels = "No channels were found";
    
    public static final String AutoCreateChannels_NumberOfChannels = "Number of channels:";
    
    /**
     * The bounds 2 and 100 are part of the key text.
     */
    public static final String AutoCreateChannels_NumberOfChannelsError = "Number of channels must be an integer between 2 and 100";
    
    /**
     * The trailing dots are part of the key. ProgressBar_BalancingChannels, "Balancing channels",
     * is a different key because of case and the missing dots.
     */
    public static final String AutoCreateChannels_BalancingChannels = "Balancing Channels...";
    
    public static final String AutoCreateChannels_Failure = "Failed to balance channels";

    /**
     * The data labels; Data_ChannelId shares the "Channel Id" entry.
     */
    public static final String Data_DataId = "Data Id";

    public static final String Data_TableName = "Table Name";

    public static final String Data_EventType = "Event Type";

    public static final String Data_ChannelId = "Channel Id";

    public static final String Data_TransactionId = "Transaction Id";

    /**
     * Job column labels; each text is a key, and some are shared with other groups.
     */
    public static final String Job_History = "History";

    public static final String Job_Name = "Job Name";

    /**
     * "Description" is shared with the Description constant.
     */
    public static final String Job_Description = "Description";

    public static final String Job_AutoStart = "Auto Start-up";

    public static final String Job_Schedule = "Schedule";

    public static final String Job_ServerId = "Server Id";

    public static final String Job_LastServerId = "Last Server Id";

    public static final String Job_LastFinishTime = "Last Finish Time";

    public static final String Job_NextRunTime = "Next Run Time";

    public static final String Job_LastRunPeriod = "Last Run";

    public static final String Job_AverageRunPeriod = "Avg. Run";

    /**
     * "Jobs" is the text of Jobs, Job_Title and ManageScreen_Menu_Operations_Jobs, all one entry.
     */
    public static final String Job_Title = "Jobs";

    /**
     * "Edit '%s' Job" takes the job name; JobNewPanel_Title takes no argument.
     */
    public static final String JobEditPanel_Title = "Edit '%s' Job";

    public static final String JobNewPanel_Title = "New Job";

    public static final String Job_Type = "Job Type";

    /**
     * "Node Group" is shared with Extension_Node_Group_Id, AutoCreateGroup_NodeGroup and
     * ConnectDatabaseWizard_ChooseNodeGroup_NodeGroup.
     */
    public static final String Job_Node_Group_Id = "Node Group";

    public static final String Job_Clustered = "Clustered";

    /**
     * One %s, the job name, and unlike the Edit titles it has no quotes around it.
     */
    public static final String JobHistory_Title = "History for %s Job";

    public static final String JobHistory_JobRuns = "Job Runs";

    /**
     * The time-range labels are lower case and are separate keys from any capitalised form of the
     * same words.
     */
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
     * One %s, the job name.
     */
    public static final String JobHistory_NoHistory = "The %s job does not record history for individual runs.";

    /**
     * One %s, the job name.
     */
    public static final String JobHistory_HistoryUnavailable = "History is unavailable for the %s job during the selected time.";

    public static final String JobHistory_JobStatistics = "Job Statistics";

    /**
     * Generic column labels shared across many tables; each text is one key.
     */
    public static final String BatchId = "Batch Id";

    /**
     * "Created" is shared with Event_CreateTime and Support_Created.
     */
    public static final String CreateTime = "Created";

    public static final String CreateBy = "Created By";

    public static final String NodeId = "Node Id";

    public static final String TransformId = "Transform Id";

    public static final String ConflictId = "Conflict Id";

    public static final String ExternalId = "External Id";

    /**
     * Named NodeGroupId but keyed "Group Id". NodeGroup_GroupIdError's "Group Id Error" is a
     * different key.
     */
    public static final String NodeGroupId = "Group Id";

    public static final String GroupletId = "Grouplet Id";

    /**
     * The third constant holding "Channel Id".
     */
    public static final String ChannelId = "Channel Id";

    public static final String ReloadChannelId = "Reload Channel Id";

    public static final String RouterId = "Router Id";

    public static final String CaptureId = "Capture Id";

    public static final String Identifier = "Identifier";

    /**
     * "Status" is shared with DeployWizard_EndpointScreen_PermissionsDialog_Status.
     */
    public static final String Status = "Status";

    public static final String ByteCount = "Byte Count";

    public static final String BatchCount = "Batch Count";

    public static final String DataCount = "Data Count";

    public static final String LastUpdatedTime = "Last Updated";

    public static final String LastUpdateBy = "Last Updated By";

    public static final String LastUpdatedHostName = "Last Updated on Host";

    public static final String ReloadTable = "Reload Table";

    public static final String BatchTables = "Tables";

    /**
     * "Server Id" is also the text of Job_ServerId.
     */
    public static final String ServerId = "Server Id";

    public static final String CurrentStartTime = "Current Start Time";

    public static final String LastStartTime = "Last Start Time";

    /**
     * Units in parentheses are part of each key, so an "(ms)" label can never share an entry with
     * a label that has no unit.
     */
    public static final String LastPeriod = "Last Period (ms)";

    public static final String ConsecutiveFailures = "Consecutive Failures";

    public static final String AvgSuccessPeriod = "Average Success Period (ms)";

    public static final String AvgFailurePeriod = "Average Failure Period (ms)";

    /**
     * "Type" is shared with Extension_Type, LoadFilter_Type and ExtensionsPanel_Type.
     */
    public static final String Node_CommunicationType = "Type";

    public static final String LoadId = "Load Id";

    public static final String NetworkMillis = "Network Time (ms)";

    public static final String FilterMillis = "Filter Time (ms)";

    public static final String ExtractMillis = "Extract Time (ms)";

    public static final String RouterMillis = "Router Time (ms)";

    public static final String TransformExtractMillis = "Transform Extract Time (ms)";

    public static final String TransformLoadMillis = "Transform Load Time (ms)";

    /**
     * "Rows" is shared with OutgoingBatch_DataRowCount.
     */
    public static final String IncomingBatch_LoadRowCount = "Rows";

    public static final String IncomingBatch_LoadMillis = "Database Load Time (ms)";

    public static final String IncomingBatch_SkipCount = "Skip Count";

    public static final String IncomingBatch_FailedRowNumber = "Failed Row Num";

    public static final String IncomingBatch_IgnoreRowCount = "Ignore Row Count";

    public static final String IncomingBatch_FallbackUpdateCount = "Fallback Update Count";

    /**
     * "Ignore Count" is shared with OutgoingBatch_IgnoreCount; IncomingBatch_IgnoreRowCount's
     * "Ignore Row Count" is separate.
     */
    public static final String IncomingBatch_IgnoreCount = "Ignore Count";

    public static final String IncomingBatch_FallbackInsertCount = "Fallback Insert Count";

    public static final String IncomingBatch_ConflictWinCount = "Conflict Win Count";

    public static final String IncomingBatch_ConflictLoseCount = "Conflict Lose Count";

    public static final String IncomingBatch_MissingDeleteCount = "Missing Delete Count";

    /**
     * "Code" and "Message" are short keys; any other constant holding exactly these texts would
     * share them.
     */
    public static final String IncomingBatch_ErrorCode = "Code";

    public static final String IncomingBatch_ErrorMessage = "Message";

    public static final String IncomingBatch_ConflictResolution = "Conflict Resolution";

    /**
     * "Error Row Resolution" is shared with OutgoingBatch_ErrorRowResolution.
     */
    public static final String IncomingBatch_ErrorRowResolution = "Error Row Resolution";

    public static final String Batch_UnavailableHeading = "No Staging File";
    
    /**
     * Joining string literals with + is done at compile time, so this is still a compile-time
     * constant. Its key is the whole joined text, newline and list tags included, and an override
     * must reproduce the tags to keep the list.
     */
    public static final String Batch_Unavailable  = 
            "This batch is no longer available on disk in staging, which can happen for any of the following reasons:\n<ul>"
            + "<li>The staged file became too old and was removed to conserve space</li>"
            + "<li>The batch was part of an initial load, which is cleaned up immediately after loading</li>"
            + "<li>The staged file was intentionally removed</li></ul>";
    
    public static final String Batch_ParseFailureHeading = "Failed to Parse Batch";
    
    /**
     * One key with no placeholders.
     */
    public static final String Batch_ParseFailure = "An error was encountered while parsing this batch, which could mean that the batch is corrupt in staging. See the log for the full stacktrace.";
    
    /**
     * %d needs an integral argument. Passing a String to it makes String.format throw
     * IllegalFormatConversionException.
     */
    public static final String Batch_ParseFailureNotification = "An error was encountered while parsing data ID %d in this batch. See the log for the full stacktrace.";
    
    public static final String Batch_WasIgnoredHeading = "Batch Was Ignored";
    
    /**
     * The field name starts in lower case, but lookup uses only the text.
     */
    public static final String Batch_wasIgnored =  "This batch was ignored and has no sent data to show.";
    
    /**
     * No placeholder; formatting it with arguments would leave it unchanged.
     */
    public static final String BatchData_Purged =  "Details regarding this batch have been purged";

    /**
     * One key naming the three sign-on methods.
     */
    public static final String Sso_Description = "Users can utilize single sign-on using LDAP, SAML, or OAuth 2.0/OIDC authentication.";

    public static final String Ldap = "LDAP";
    
    public static final String Ldap_Url = "LDAP URL";
    
    public static final String Ldap_baseDN = "Base DN";
    
    public static final String Ldap_searchAttribute = "Search Attribute";
    
    public static final String Ldap_SecurityPrincipal = "Security Principal";
    
    /**
     * "Role Group Map" is shared with Saml_Role_Group_Map.
     */
    public static final String Ldap_RoleGroupMap = "Role Group Map";
    
    public static final String Ldap_AdminDN = "Admin DN";
    
    public static final String Ldap_AdminPassword = "Admin Password";
    
    public static final String Ldap_UseMemberOf = "Use memberOf";
    
    public static final String Ldap_MemberAttribute = "Member Attribute";
    
    public static final String Ldap_sampleUser = "Sample User Id";
    
    public static final String Ldap_sampleUserPassword = "Sample User's Password";
    
    public static final String Ldap_RoleGroupMapDialog_Title = "Configure Role Group Map";
    
    /**
     * Three literals joined at compile time. Each ends with a space, so the sentences stay
     * separated inside the single key.
     */
    public static final String Ldap_RoleGroupMapDialog_Description = "The role group map allows LDAP users to log in without having a corresponding console user if they are a member of one of the specified groups. " +
            "Each LDAP group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. " + 
            "The map does not account for group inheritance, meaning that each individual group must be specified. The entire DN must be specified for each group.";
    
    public static final String Ldap_GroupDN = "LDAP Group DN";
    
    public static final String Ldap_ConsoleRoleId = "Console Role ID";
    
    public static final String Ldap_testDialogTitle = "LDAP Test";
    
    /**
     * The success and failure texts are separate keys.
     */
    public static final String Ldap_Success = "Successfully saved LDAP configuration";
    
    public static final String Ldap_Failure = "Failed to save LDAP configuration";
    
    /**
     * The SAML labels; each text is its own key.
     */
    public static final String Saml = "SAML";
    
    public static final String Saml_SP_Name_ID_Format = "SP Name ID Format";
    
    public static final String Saml_IDP_Entity_ID = "IDP Entity ID";
    
    public static final String Saml_IDP_SSO_Service_URL = "IDP SSO Service URL";
    
    public static final String Saml_IDP_Metadata_URL = "IDP Metadata URL";
    
    public static final String Saml_IDP_Cert = "Path to IDP x509 Certificate";
    
    /**
     * One key with no placeholder.
     */
    public static final String Saml_IDP_Metadata_URL_Or_Cert_Required = "You must specify either the metadata URL or a certificate path.";
    
    public static final String Saml_Organization_Name = "SP Organization Name";
    
    public static final String Saml_Organization_Display_Name = "SP Organization Display Name";
    
    public static final String Saml_Organization_URL = "SP Organization URL";
    
    public static final String Saml_Organization_Language = "SP Organization Language";
    
    /**
     * This shares the "Role Group Map" entry.
     */
    public static final String Saml_Role_Group_Map = "Role Group Map";
    
    public static final String Saml_Group_Attribute = "Group Attribute";
    
    /**
     * Close to the directory-service description above but not identical, so it is a separate key.
     */
    public static final String Saml_RoleGroupMapDialog_Description = "The role group map allows SAML users to log in without having a corresponding console user if they are a member of one of the specified groups. " +
            "Each SAML group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. " + 
            "The map does not account for group inheritance, meaning that each individual group must be specified.";
    
    public static final String Saml_Group = "SAML Group";
    
    public static final String Saml_Test = "SAML Test";
    
    /**
     * An HTML list with one %s for the node name. The tags and the placeholder both belong to the
     * key.
     */
    public static final String Saml_Test_Description = "<ul>"
            + "<li>The SAML test will use the parameters that are set for the '%s' node</li>"
            + "<li>You must save your changes if you want them to apply when you run the SAML test</li>"
            + "</ul>";
    
    public static final String Saml_Success = "Successfully saved SAML configuration";
    
    public static final String Saml_Failure = "Failed to save SAML configuration";

    /**
     * The slash is part of the key "OAuth 2.0/OIDC", and String.format treats it as plain text.
     */
    public static final String OAuth2 = "OAuth 2.0/OIDC";
    
    public static final String OAuth2_Redirect_URI = "Redirect URI";
    
    public static final String OAuth2_Client_Secret = "Client Secret";
    
    public static final String OAuth2_Client_ID = "Client ID";
    
    public static final String OAuth2_Auth_Endpoint = "Authorization Endpoint";
    
    /**
     * Labels for the endpoint fields; each is one key.
     */
    public static final String OAuth2_Token_Endpoint = "Token Endpoint";
    
    public static final String OAuth2_Discovery_URI = "Discovery URI";
    
    public static final String OAuth2_JWKS_URI = "JWKS URI";
    
    public static final String OAuth2_ISSUER = "Issuer";
    
    public static final String OAuth2_Role_Map = "Role Map";
    
    public static final String OAuth2_Role_Claim_Attribute = "Role Claim Attribute";
    
    public static final String OAuth2_Success = "Successfully saved OAuth 2.0/OIDC Configuration";
    
    public static final String OAuth2_Failure = "Failed to save OAuth 2.0/OIDC Configuration";
    
    /**
     * Each "not configured" sentence is its own key.
     */
    public static final String OAuth2_Client_ID_Not_Configured = "OAuth 2.0/OIDC client ID is not configured.";
    
    public static final String OAuth2_Client_Secret_Not_Configured = "OAuth 2.0/OIDC client secret is not configured.";
    
    public static final String OAuth2_Auth_Endpoint_Not_Configured = "OAuth 2.0/OIDC authorization endpoint is not configured.";
    
    public static final String OAuth2_Token_Endpoint_Not_Configured = "OAuth 2.0/OIDC token endpoint is not configured.";
    
    public static final String OAuth2_JWKS_URI_Not_Configured = "OAuth 2.0/OIDC jwks URI is not configured.";
    
    public static final String OAuth2_Issuer_Not_Configured = "OAuth 2.0/OIDC issuer is not configured.";
    
    /**
     * One key.
     */
    public static final String OAuth2_Token_Not_Returned = "No token was returned from the OAuth 2.0/OpenID Connect Provider.";
    
    public static final String OAuth2_Import_Discovery_URI = "Import Discovery URI";
    
    /**
     * The tooltip texts, one key each.
     */
    public static final String OAuth2_Auth_Endpoint_Tooltip = "URL of the OpenID Provider's OAuth 2.0 Authorization Endpoint.";
    
    public static final String OAuth2_Token_Endpoint_Tooltip = "URL of the OpenID Provider's OAuth 2.0 Token Endpoint.";
    
    /**
     * Two literals joined at compile time into one key. The space before "This" comes from the end
     * of the first literal.
     */
    public static final String OAuth2_JWKS_URI_Tooltip = "URL of the OpenID Provider's JWK Set document. "
            + "This contains the signing key(s) SymmetricDS uses to validate signatures from the OpenID Provider.";
    
    public static final String OAuth2_Issuer_Tooltip = "The issuer identifier of the OpenID Provider.";
    
    /**
     * Three literals joined at compile time into one key.
     */
    public static final String OAuth2_Import_Discovery_URI_Description = "The discovery document is a set of OpenID Connect values that can be retrieved by OIDC clients. "
            + "Your well-known endpoint can always be reached by adding the string value /.well-known/openid-configuration to the end of your issuer URI. "
            + "By importing your Discovery URI, we can auto-populate the parameters for the Authorization Endpoint, the Token Endpoint, the Issuer, and the JWKS URI.";
    
    public static final String OAuth2_Role_Map_Tooltip = "Map of OAuth2/OIDC roles to console role IDs. "
            + "Allows OAuth2/OIDC users to log in without having a corresponding console user if they are assigned one of the specified roles with their provider.";
    
    /**
     * The \" escapes put real quotes around roles inside the key.
     */
    public static final String OAuth2_Role_Claim_Attribute_Tooltip = "What claim to look for defined roles in. If not set, default is \"roles\"";
    
    public static final String OAuth2_Discovery_Document_Label = "Well-Known Discovery URIs";

    /**
     * The outgoing batch labels.
     */
    public static final String OutgoingBatch_ExtractCount = "Extract Count";

    public static final String OutgoingBatch_ExtractJobFlag = "Extract Job Flag";

    public static final String OutgoingBatch_SentCount = "Sent Count";

    /**
     * This shares the "Ignore Count" entry.
     */
    public static final String OutgoingBatch_IgnoreCount = "Ignore Count";
    
    public static final String OutgoingBatch_LoadCount = "Load Count";

    /**
     * This shares the "Rows" entry.
     */
    public static final String OutgoingBatch_DataRowCount = "Rows";

    public static final String OutgoingBatch_ReloadRowCount = "Reload Row Count";

    public static final String OutgoingBatch_InsertRowCount = "Insert Row Count";

    public static final String OutgoingBatch_UpdateRowCount = "Update Row Count";

    public static final String OutgoingBatch_DeleteRowCount = "Delete Row Count";

    public static final String OutgoingBatch_OtherRowCount = "Other Row Count";

    /**
     * "Load Time (ms)" is a different key from IncomingBatch_LoadMillis's "Database Load Time
     * (ms)".
     */
    public static final String OutgoingBatch_LoadMillis = "Load Time (ms)";

    /**
     * This shares the "Error Row Resolution" entry.
     */
    public static final String OutgoingBatch_ErrorRowResolution = "Error Row Resolution";

    /**
     * One key.
     */
    public static final String OutgoingBatch_CannotIgnoreRow = "Cannot ignore a row belonging to a common batch";

    public static final String OutgoingBatch_FailedDataId = "Failed Data ID";

    /**
     * The staging and batch action labels.
     */
    public static final String ClearStaging = "Clear Staging";

    public static final String TestStaging = "Test Staging";

    public static final String IgnoreBatch = "Ignore Batch";

    public static final String DeleteBatch = "Delete Batch";
    
    /**
     * One %s for the amount.
     */
    public static final String PurgeCount = "Size of space cleared: %s";

    /**
     * "Sync URL" is shared with ConnectDatabaseWizard_HttpSettings_SyncUrl. The colon-ended
     * variants are different keys.
     */
    public static final String Node_SyncUrl = "Sync URL";

    public static final String Node_DeploymentType = "Deployment Type";

    public static final String Node_HeartbeatTime = "Last Heartbeat";

    public static final String Node_LastRestartTime = "Last Restart Time";

    /**
     * "Version" is shared with Version_2.
     */
    public static final String Node_SymmetricVersion = "Version";

    public static final String Node_ConfigVersion = "Config Version";

    public static final String Node_SchemaVersion = "Schema Version";

    /**
     * One %s, the node.
     */
    public static final String Node_TerminalTitle = "Node %s Terminal";

    public static final String Node_Terminal = "Terminal";

    public static final String Node_BatchInErrorCount = "Batch In Error Count";

    public static final String Node_BatchToSendCount = "Batch to Send Count";

    public static final String Node_SymDataSize = "Sym Data Size";

    /**
     * The purge and routing statistics labels; each is its own key.
     */
    public static final String Node_PurgeAvgTime = "Purge Avg";

    public static final String Node_PurgeLastRun = "Purge Last Run";

    public static final String Node_PurgeLastTime = "Purge Last Time";

    public static final String Node_RoutingAvgTime = "Routing Avg";

    public static final String Node_RoutingLastRun = "Routing Last Run";

    /**
     * Two %s placeholders: the first node, then the second, in the order they appear in the text.
     */
    public static final String Node_DiagnosticTitle = "Node %s to Node %s Connection Test";

    /**
     * The diagnostic labels.
     */
    public static final String Diagnostic_RunDiagnostic = "Run Diagnostic";

    public static final String Diagnostic_TestColumn = "Test";

    public static final String Diagnostic_ResultColumn = "Result";

    /**
     * This shares the "Details" entry.
     */
    public static final String Diagnostic_DetailsColumn = "Details";
    
    public static final String Diagnostic_CantInitiateCommunication = "The current node is unable to initiate communication with the remote node.";

    /**
     * Failure holds "Failed" and Success holds "Passed", the opposite word order to their names.
     * They share entries with DeployWizard_EndpointScreen_Failed and _Passed.
     */
    public static final String Diagnostic_Failure = "Failed";

    public static final String Diagnostic_Success = "Passed";
    
    /**
     * "Download" and "Upload" are shared with the button texts of the same words.
     */
    public static final String Diagnostic_BandwidthPull = "Download";
    
    public static final String Diagnostic_BandwidthPush = "Upload";
    
    /**
     * One %s followed by the unit; an override must keep the %s.
     */
    public static final String Diagnostic_BandwidthValue = "%s Kbps";

    public static final String Diagnostic_PingLabel = "Connect to Ping URL:";
    
    /**
     * The same one-placeholder pattern with a different unit.
     */
    public static final String Diagnostic_PingTime = "%s ms";
    
    /**
     * The %s sits inside escaped quotes.
     */
    public static final String Diagnostic_PingWrongMessage = "The code \"%s\" was received instead of pong";
    
    public static final String Diagnostic_PingNoResponse = "No response received on ping. There is probably another network issue causing this, or you're not trying to connect to a Symmetric Node.";

    /**
     * The initializer spans two source lines but is a single literal.
     */
    public static final String Diagnostic_UnknownHost =
            "The host specified could not be found. Are you sure you typed it correctly?";
    
    public static final String Diagnostic_CloseChannel = "The channel is/has closed before the ping could be completed. Ensure you do not close necessary channels and all operations are available.";
    
    public static final String Diagnostic_Interrupted = "The ping was interrupted. Please do not close or terminate andy relevant processes while the ping is running.";  
    
    /**
     * Diagnostic messages for network failures; each is its own key.
     */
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

    /**
     * These labels end with a colon, which is part of the key.
     */
    public static final String Diagnostic_UrlValidLabel = "URL Valid:";
    
    public static final String Diagnostic_UrlInvalid = "Malformed URL. Ensure your Sync URL is entered correctly.";
    
    public static final String Diagnostic_HostValidLabel = "Host Valid:";
    
    /**
     * The %s sits inside quotes and parentheses.
     */
    public static final String Diagnostic_InvalidHost = "Malformed Hostname (\"%s\"). Please ensure your hostname is spelled correctly.";
    
    public static final String Diagnostic_CertTrustedLabel = "Certificate Trusted:";

    /**
     * A long instruction text forming one key.
     */
    public static final String Diagnostic_CertNotTrusted =
            "Untrusted Certificate. Go to the Manage Security screen's Authorities tab and import the remote node's certificate chain into the current node's trusted keystore using the Import File or Import URL button.";
    
    public static final String Diagnostic_ConnectionFailed = "Failed to connect";
    
    public static final String Diagnostic_SslFailed = "Failed to initialize SSL";
    
    public static final String Diagnostic_TrustStoreFailed = "Failed to access trusted keystore";
    
    /**
     * The asterisks are literal characters with no meaning to the map or to the formatter.
     */
    public static final String Diagnostic_Headers = "**HEADERS**";
    
    public static final String Diagnostic_NoHeaders = "No Headers Returned";
    
    /**
     * "N/A" is shared with DeployWizard_EndpointScreen_NotApplicable; the slash is not a format
     * specifier.
     */
    public static final String Diagnostic_NotApplicable = "N/A";
    
    public static final String Diagnostic_Attribute_URL = "URL:";



    
    /**
     * The DbPerf labels. Insert is shared with Button_Insert, and Delete with Button_Delete.
     */
    public static final String DbPerf_Prime = "Prime";
    
    public static final String DbPerf_Insert = "Insert";
    
    public static final String DbPerf_Update = "Update";
    
    public static final String DbPerf_Delete = "Delete";
    
    public static final String DbPerf_Bulk_Insert = "Bulk Insert";
    
    public static final String DbPerf_Bulk_Update = "Bulk Update";
    
    public static final String DbPerf_Bulk_Delete = "Bulk Delete";
    
    /**
     * This shares the "Description" entry with Job_Description.
     */
    public static final String Description = "Description";
    
    public static final String AutoCreateGroup_Title = "Auto Create Group";
    
    public static final String AutoCreateGroup_FirstHeader = "New Node Group";
    
    public static final String AutoCreateGroup_SecondHeader = "Setup Group Links";
    

    /**
     * Three literals joined at compile time.
     */
    public static final String AutoCreateGroup_Instructions = "Each node belongs to a node group.  " +
            "Configuration is done at the level of node group, " +
            "and all the nodes in the group will have the same synchronization behavior.";
    /**
     * This shares the "Node Group" entry.
     */
    public static final String AutoCreateGroup_NodeGroup = "Node Group";
    public static final String AutoCreateGroup_GroupAlreadyExists = "The specified group already exists.";
    public static final String AutoCreateGroup_RegistrationServer = "Registration Server:";
    /**
     * Two %s placeholders in escaped quotes, the initiating group first.
     */
    public static final String AutoCreateGroup_OneGroupInitiates = "Group \"%s\" will initiate push and pull to \"%s\"";
    /**
     * Two %s placeholders, one for each group.
     */
    public static final String AutoCreateGroup_BothGroupsPush = "Groups \"%s\" and \"%s\" will push to each other";
    /**
     * Two %s placeholders; the second sits inside the href attribute value of the anchor tag.
     */
    public static final String AutoCreateGroup_Warning = "Registering to %s will create another tier. Make sure you want <a href=\"%s\" target=\"_blank\">tiered replication.</a>";
    public static final String AutoCreateGroup_NoGroups = "At least one group must exist before you can auto create a group.";

    /**
     * "Source Group Id" is shared with TransformTable_SourceNodeGroupId, and the target labels
     * likewise.
     */
    public static final String NodeGroupLink_SourceNodeGroupId = "Source Group Id";
    public static final String NodeGroupLink_TargetNodeGroupId = "Target Group Id";
    public static final String NodeGroupLink_SyncConfigEnabled = "Sync Configuration";
    public static final String NodeGroupLink_SyncSqlEnabled = "Sync SQL/DDL";
    public static final String NodeGroupLink_IsReversible = "Reversible";
    /**
     * This shares the "Link" entry.
     */
    public static final String NodeGroupLink_DataEventAction = "Link";
    /**
     * Three %s placeholders: the link's source and target, then the router id.
     */
    public static final String NodeGroupLink_DeleteErrorRouter = "The group link (%s, %s) is being referenced by the router '%s'.";
    /**
     * The same three-argument layout, but naming a transform instead of a router.
     */
    public static final String NodeGroupLink_DeleteErrorTransform = "The group link (%s, %s) is being referenced by the transform '%s'.";

    /**
     * The table group labels.
     */
    public static final String TableGroup_Id = "Table Group Id";
    public static final String TableGroup_WriterType = "Writer Type";

    /**
     * The hierarchy labels; each is its own key.
     */
    public static final String TableGroupHier_Id = "Table Group Hierarchy Id";
    public static final String TableGroupHier_ParentId = "Parent Id";
    public static final String TableGroupHier_RelationType = "Relation Type";
    public static final String TableGroupHier_PrimaryColumnNames = "Primary Column Names";
    public static final String TableGroupHier_LocalColumnNames = "Local Column Names";
    public static final String TableGroupHier_ParentColumnNames = "Parent Column Names";
    /**
     * One key.
     */
    public static final String TableGroupHier_Validation_RelationTypeRequired = "Relation Type is required when the table group has a non-default writer type.";

    /**
     * The auto-create hierarchy titles.
     */
    public static final String AutoCreateTableGroupHiers_Title = "Auto Create Table Group Hierarchies";
    public static final String AutoCreateTableGroupHiers_FirstHeader = "Create a table group";
    public static final String AutoCreateTableGroupHiers_SecondHeader = "Choose the root table";
    public static final String AutoCreateTableGroupHiers_ThirdHeader = "Choose the child tables to include in the group";
    public static final String AutoCreateTableGroupHiers_ThirdDescription = "The below tables will be included in the table group. Configure their relation types and remove any tables that you want to exclude.";
    public static final String AutoCreateTableGroupHiers_Restore = "Restore Removed Tables";

    /**
     * Parameter_Value's "Value" shares the entry with Value.
     */
    public static final String Parameter_Key = "Key";
    public static final String Parameter_Value = "Value";

    /**
     * The Edit title has %s and the New title has none.
     */
    public static final String LoadFilterEditPanel_Title = "Edit '%s' Load Filter";
    public static final String LoadFilterNewPanel_Title = "New Load Filter";
    /**
     * Two literals joined at compile time; the double spaces are part of the key.
     */
    public static final String LoadFilterEditPanel_Description = "Dynamic actions taken during the data load can be configured here.  " +
            "Bean shell scripts can be provided to take specific actions when events come through the data loader.";

    /**
     * This shares the "Extensions" entry.
     */
    public static final String Extension_Title = "Extensions";
    public static final String ExtensionEditPanel_Title = "Edit '%s' Extension";
    public static final String ExtensionNewPanel_Title = "New Extension";
    /**
     * After compile-time joining this equals ExtensionsPanel_Caption and
     * OverviewPanel_ExtensionsDescription, so all three constants share one entry.
     */
    public static final String ExtensionEditPanel_Description = "Extensions are custom code written to a plug-in interface, " +
            "which allows them to run inside the engine and change its default behavior.";

    /**
     * The extension labels.
     */
    public static final String Extension_Id = "Extension ID";
    public static final String Extension_Type = "Type";
    public static final String Extension_Interface_Name = "Interface Name";
    public static final String Extension_Node_Group_Id = "Node Group";
    public static final String Extension_Enabled = "Enabled";
    public static final String Extension_Order = "Order";
    public static final String Extension_Text = "Extension Code";

    /**
     * The load filter labels.
     */
    public static final String LoadFilter_Scripts = "Scripts";
    public static final String LoadFilter_Id = "Filter Id";
    public static final String LoadFilter_Type = "Type";
    public static final String LoadFilter_OnInsert = "Filter on Insert";
    public static final String LoadFilter_OnUpdate = "Filter on Update";
    public static final String LoadFilter_OnDelete = "Filter on Delete";
    /**
     * "Filter Order" is a different key from LoadFilterForm_LoadFilterOrderError's longer
     * sentence.
     */
    public static final String LoadFilter_Order = "Filter Order";
    public static final String LoadFilter_BeforeWriteScript = "Before Write";
    public static final String LoadFilter_AfterWriteScript = "After Write";
    public static final String LoadFilter_BatchCompleteScript = "Batch Complete";
    public static final String LoadFilter_BatchCommitScript = "Batch Commit";
    public static final String LoadFilter_BatchRollbackScript = "Batch Rollback";
    public static final String LoadFilter_HandleErrorScript = "Handle Error";
    public static final String LoadFilter_ScriptDialog_Title = "Configure Bean Shell Script";
    /**
     * "Valid SQL script." with its period is a different key from SubsetRuleDialog_ValidSql's
     * "Valid SQL Script".
     */
    public static final String LoadFilter_ScriptDialog_ValidSQL = "Valid SQL script.";
    public static final String LoadFilter_ScriptDialog_InvalidSQL = "Invalid SQL script.";

    /**
     * The conflict labels.
     */
    public static final String Conflict_DetectType = "Detection Type";
    public static final String Conflict_ResolveType = "Resolution Type";
    public static final String Conflict_PingBack = "Ping Back";
    public static final String Conflict_DetectExpression = "Detection Expression";
    public static final String Conflict_ResolveChangesOnly = "Resolve Changes Only";
    public static final String Conflict_ResolveRowOnly = "Resolve Row Only";
    public static final String Conflict_TimestampColumnName = "Timestamp Column Name";
    public static final String Conflict_VersionColumnName = "Version Column Name";
    /**
     * Shared with Trigger_ExcludedColumnNames.
     */
    public static final String Conflict_ExcludedColumnNames = "Excluded Column Names";
    public static final String Conflict_Validation_ConflictColumnRequired = "Please specify the column to be used in conflict detection and resolution";

    /**
     * The transform table labels.
     */
    public static final String TransformTable_Title = "Edit Transform Table";
    public static final String TransformTable_SourceNodeGroupId = "Source Group Id";
    public static final String TransformTable_TargetNodeGroupId = "Target Group Id";
    public static final String TransformTable_TransformPoint = "Transform Point";
    public static final String TransformTable_DeleteAction = "Delete Action";
    public static final String TransformTable_UpdateAction = "Update Action";
    public static final String TransformTable_ColumnPolicy = "Column Policy";
    public static final String TransformTable_UpdateFirst = "Update First";
    public static final String TransformTable_TransformOrder = "Transform Order";
    public static final String TransformTable_TransformOrderError = "Transform Order must be an integer.";
    /**
     * One %s.
     */
    public static final String TransformTable_MustHavePrimaryKey = "Transform %s must have at least one primary key column";
    public static final String TransformTable_MustHaveTarget = "A target must be specified for every column";

    /**
     * The Edit title has %s and the New title has none.
     */
    public static final String GroupletEditPanel_Title = "Edit '%s' Grouplet";
    public static final String GroupletNewPanel_Title = "New Grouplet";
    /**
     * Five literals joined at compile time into one key.
     */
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
     * Two literals joined at compile time, with two spaces between the sentences.
     */
    public static final String GroupletEditPanel_UploadExternalIdsDialog_Description = "Please paste in a list of external ids.  " +
            "They can either be comma separated or line feed separated.";
    public static final String GroupletEditPanel_SelectExternalIdsDialog_Title = "Select External Ids";
    /**
     * One %s, the grouplet.
     */
    public static final String GroupletEditPanel_SelectExternalIdsDialog_Description = "Please select external ids that should be linked to the %s grouplet.";

    public static final String GroupletEditPanel_SelectTableRoutingDialog_Title = "Select Table Routing Links";
    /**
     * One %s, the grouplet.
     */
    public static final String GroupletEditPanel_SelectTableRoutingDialog_Description = "Please select the table routing that should be linked to the %s grouplet.";

    /**
     * The capture option labels.
     */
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
    /**
     * Shared with TriggerRouter_InitialLoadOrder.
     */
    public static final String InitialLoadOrder = "Initial Load Order";
    /**
     * Shared with TriggerRouter_InitialLoadSelect.
     */
    public static final String InitialLoadSelect = "Initial Load Select";
    /**
     * "Initial Load Delete" is a different key from TriggerRouter_InitialLoadDeleteStmt's "Initial
     * Load Delete SQL".
     */
    public static final String InitialLoadDeleteStmt = "Initial Load Delete";
    /**
     * Shared with TriggerRouter_PingBackEnabled.
     */
    public static final String PingBackEnabled = "Ping Back Enabled";
    /**
     * This shares the "Enabled" entry.
     */
    public static final String Enabled = "Enabled";
    public static final String DataRefreshType = "Data Refresh Type";

    /**
     * The router labels.
     */
    public static final String Router_RouterType = "Router Type";
    public static final String Router_RouterExpression = "Router Expression";
    public static final String Router_SourceNodeIds = "Source Node Ids";

    /**
     * This shares the "Initial Load Order" entry.
     */
    public static final String TriggerRouter_InitialLoadOrder = "Initial Load Order";
    /**
     * It has no closing period, unlike the other integer messages; punctuation is part of the key.
     */
    public static final String TriggerRouter_InitialLoadOrderError = "Initial Load Order must be an integer";
    public static final String TriggerRouter_EnabledForInitialLoad = "Enabled for initial load";
    public static final String TriggerRouter_Enabled = "Enabled";
    public static final String TriggerRouter_InitialLoadSelect = "Initial Load Select";
    public static final String TriggerRouter_InitialLoadDeleteStmt = "Initial Load Delete SQL";
    public static final String TriggerRouter_PingBackEnabled = "Ping Back Enabled";

    /**
     * The reload labels.
     */
    public static final String Reload_InitialLoadSelect = "Load Where Clause";
    /**
     * The key is "where " with a trailing space.
     */
    public static final String Reload_InitialLoadSelectWhere = "where ";
    public static final String Reload_InitialLoadOrder = "Load Order";

    /**
     * The target and source name labels.
     */
    public static final String TargetCatalogName = "Target Catalog";
    public static final String TargetSchemaName = "Target Schema";
    public static final String TargetTableName = "Target Table";

    public static final String SourceCatalogName = "Source Catalog";
    public static final String SourceSchemaName = "Source Schema";
    public static final String SourceTableName = "Source Table";

    /**
     * The trigger labels.
     */
    public static final String Trigger_ExternalSelect = "External Select";
    public static final String Trigger_ChannelExpression = "Channel Expression";
    public static final String Trigger_ExcludedColumnNames = "Excluded Column Names";
    public static final String Trigger_IncludedColumnNames = "Included Column Names";
    public static final String Trigger_SyncKeyNames = "Sync Key Names";
    public static final String Trigger_TimeBasedCaptureColumn = "Time-Based Capture Column";
    public static final String Trigger_SyncOnIncomingBatch = "Sync on Incoming";
    /**
     * The streaming and capture labels.
     */
    public static final String UseStreamRow = "Stream Row";
    public static final String UseStreamLob = "Stream Lobs";
    public static final String UseCaptureLob = "Capture Row As Lob";
    public static final String UseCaptureOldData = "Capture Old Data";
    public static final String CustomTriggerText = "Custom Trigger SQL";

    /**
     * Each After text and its Before counterpart have identical descriptions.
     * CustomInsertTrigText_Description and CustomBeforeInsertTrigText_Description therefore share
     * one entry, and the update and delete pairs likewise.
     */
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
     * The colons are part of the keys "After:" and "Before:".
     */
    public static final String CustomAfterTriggerIndicator = "After:"; 
    public static final String CustomBeforeTriggerIndicator = "Before:"; 
    public static final String CustomTriggerIndicators = "IUD";

    /**
     * Two %s placeholders: the server id, then the lock time. The layout matches
     * JobCantBeRunLockFound, but the text differs, so it is a separate key.
     */
    public static final String SyncingTriggersLockFound = "Sync triggers was locked by the cluster service. The locking server id was: %s. The lock time was: %s";
    /**
     * One key.
     */
    public static final String SyncingTriggersLockNotFound = "Sync triggers was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime.";

    /**
     * The file capture labels.
     */
    public static final String BaseDirectory = "Base Directory";
    public static final String Recurse = "Recurse";
    public static final String IncludeFiles = "Include Files";
    public static final String ExcludeFiles = "Exclude Files";
    public static final String SyncOnCreate = "Sync on Create";
    public static final String SyncOnModified = "Sync on Modified";

    public static final String BeforeCopyScript = "Before Copy Script";
    /**
     * The copy script descriptions; each is its own key.
     */
    public static final String BeforeCopyScript_Description = "A bsh script that is run right before the file copy";

    public static final String AfterCopyScript = "After Copy Script";
    public static final String AfterCopyScript_Description = "A bsh script that is run right after the file copy";

    /**
     * The file routing labels.
     */
    public static final String FileTriggerRouter_InitialLoadEnabled = "Initial Load Enabled";
    public static final String FileTriggerRouter_TargetBaseDirectory = "Target Base Directory";
    public static final String FileTriggerRouter_ConflictStrategy = "Conflict Strategy";

    /**
     * The trigger history labels.
     */
    public static final String TriggerHistory_Id = "Hist Id";
    public static final String TriggerHistory_NameForInsertCapture = "Insert Capture";
    public static final String TriggerHistory_NameForUpdateCapture = "Update Capture";
    public static final String TriggerHistory_NameForDeleteCapture = "Delete Capture";
    public static final String TriggerHistory_ColumnNames = "Column Names";
    public static final String TriggerHistory_LastRebuildReason = "Last Rebuild Reason";
    public static final String TriggerHistory_ErrorMessage = "Error Message";

    /**
     * The event labels.
     */
    public static final String Event_UserId = "User Id";
    public static final String Event_Code = "Event";
    public static final String Event_Node = "Event Node";
    public static final String Event_Source_Node = "Source Node";
    public static final String Event_Target_Node = "Target Node";
    public static final String Event_Value = "Value";
    /**
     * This shares the "Created" entry.
     */
    public static final String Event_CreateTime = "Created";

    /**
     * The user labels.
     */
    public static final String User_LastName = "Last Name";
    public static final String User_Email = "Email";
    public static final String User_Email_Verified = "Email Verified";
    public static final String User_Email_UnVerified = "Email Not Verified";
    public static final String User_FirstName = "First Name";
    /**
     * FirstName_Default and LastName_Default both hold "Administrator", so they are one entry.
     */
    public static final String User_FirstName_Default = "Administrator";
    public static final String User_LastName_Default = "Administrator";
    public static final String User_UserId = "User Id";
    /**
     * The digit and hyphen are part of the key.
     */
    public static final String User_OTPCode = "6-digit Passcode";
    public static final String User_OTPSecret = "Scan this QR code";

    /**
     * Two literals joined at compile time.
     */
    public static final String User_CheckFields = "Please check that a user id and password have " +
            "been specified";
    /**
     * "admin" in lower case is a different key from Role_RoleId_Default's "ADMIN".
     */
    public static final String User_UserId_Default = "admin";
    public static final String User_Password = "Password";
    public static final String User_ConfirmPassword = "Confirm Password";
    public static final String User_NewPassword = "New Password";
    /**
     * This shares the "Role" entry with Role.
     */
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
     * One %s, the user id.
     */
    public static final String User_DeleteError = "The user '%s' cannot delete themself.";

    public static final String Role_RoleId = "Role Id";
    public static final String Role_ParentRoleId = "Parent Role Id";
    /**
     * The upper-case key "ADMIN".
     */
    public static final String Role_RoleId_Default = "ADMIN";
    public static final String Role_Admin_Default_Description = "Built-in Administration Role";
    public static final String Role_Read_Default_Description = "Built-in Read Role";
    public static final String Role_Write_Default_Description = "Built-in Write Role";
    public static final String Role_Description = "Role Description";
    public static final String Role_Privileges = "Role Privileges";
    public static final String Role_Privileges_Description = "Privileges";
    /**
     * Two literals joined at compile time; the second starts with a space.
     */
    public static final String Role_PrivError = "Your role '%s' does not have the privileges needed" +
            " for this action.";
    /**
     * The same joining pattern.
     */
    public static final String Role_HasUsers = "The role '%s' is assigned to users, and cannot be" +
            " deleted.";

    /**
     * The REST key labels.
     */
    public static final String Rest_Key_Name = "Key Name";
    public static final String Rest_Key_Description = "Key Description";
    public static final String Rest_Key_KeyValue = "Key Value";
    public static final String Rest_Key_Access_Level = "Access Level";
    public static final String Rest_RoleID_Default = "Administration";
    public static final String Rest_RoleDescription_Default = "Standard administrative key";
    /**
     * One %s.
     */
    public static final String Rest_Key_Dialog_Title = "%s REST API Key";
    /**
     * One %s in quotes; the two literals are joined at compile time.
     */
    public static final String Rest_Key_Dialog = "The REST API key is \"%s\".  " +
            "This key is hashed and cannot be retrieved again.";

    /**
     * The notification labels.
     */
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
     * One %s.
     */
    public static final String Template = "Template for '%s'";
    /**
     * Shared with ExtensionsPanel_ConfirmClose_Title; the two descriptions differ and stay
     * separate keys.
     */
    public static final String ConfirmClose_Title = "Close Editor?";
    public static final String ConfirmClose_Description = "Changes will be lost.  " +
            "Are you sure you want to close the template editor?";
    /**
     * The monitor labels.
     */
    public static final String TargetNodes = "Target Nodes";
    public static final String Threshold = "Threshold";
    public static final String RunPeriod = "Run Period";
    public static final String RunPeriodSeconds = "Run Period (seconds)";
    public static final String RunCount = "Run Count";
    public static final String SeverityLevel = "Severity Level";
    public static final String DisplayOrder = "Display Order";
    /**
     * The field names start in lower case, but the keys are the capitalised texts.
     */
    public static final String isInsight = "Is Insight";
    public static final String isPinned = "Is Pinned";

    /**
     * One key.
     */
    public static final String EmailAddressRequirement = "At least one Email Address is required.";
    public static final String UnaddedEmailAddress = "Did you mean to add this Email Address?";

    /**
     * The monitor labels.
     */
    public static final String Monitor = "Monitor";
    public static final String MonitorId = "Monitor Id";
    public static final String MonitorType = "Monitor Type";

    /**
     * Newlines and two %s placeholders: the count found, then the count allowed.
     */
    public static final String Violation_MaxNodes_Over = "You are over the maximum number of nodes this license " +
            "allows. \n\nFound %s\nAllowed %s";
    /**
     * One %s.
     */
    public static final String Violation_MaxNodes_Add = "You have already configured the maximum number of nodes " +
            "this license allows, %s.";
    public static final String Violation_MaxNodes_Uninstall = "Please uninstall nodes from the list below in " +
            "order to become compliant with the license again.";
    /**
     * It starts with a newline, which is part of the key.
     */
    public static final String Violation_MaxTables_Over = "\nYou are over the maximum number of tables this " +
            "license allows. \nFound %s\nAllowed %s.";
    /**
     * One %s.
     */
    public static final String Violation_MaxTables_Add = "Adding more tables will exceed maximum number of tables " +
            "this license allows, %s..";
    public static final String Violation_MaxTables_Uninstall = "Please remove some tables from replication in " +
            "order to become compliant with the license.";
    /**
     * Newlines and two %s placeholders.
     */
    public static final String Violation_MaxRows_Over = "You are over the maximum number of rows replicated this " +
            "license allows in a 24 hour period. \n\nRows Replicated %s\nAllowed %s.";
    /**
     * One key.
     */
    public static final String Violation_MaxRows_Reset = "You are allowed to reset the row replication statistics three times per year.";
    public static final String Violation_MaxRows_ResetButton = "Reset Statistics";
    public static final String Violation_MaxRows_CantReset = "You have already reset the statistics three times in the past year.";
    /**
     * It starts with two newline characters, which are part of the key.
     */
    public static final String Violation_Contact_Sales = "\n\nPlease contact sales@vendor.example to upgrade your license.";
    /**
     * Two %s placeholders; the two literals are joined at compile time.
     */
    public static final String Violation_MaxGroups_Over = "You are over the maximum number of node groups this license allows. "
            + "Found %s, but allowed %s.";
    public static final String Violation_MaxGroups_Add = "You have already configured the maximum number of node groups this license allows, %s.";
    /**
     * Two literals joined at compile time.
     */
    public static final String Violation_MaxGroups_Remove = "Please remove some groups to continue. This will also delete "
            + "the associated group links and routers";

    /**
     * "Error Message" is shared with JobHistory_ErrorMessage, TriggerHistory_ErrorMessage and
     * NodesPanel_RegistrationRequestDialog_Error_Message.
     */
    public static final String NoticeDialog_MessageLabel = "Error Message";
    /**
     * The key ends with a colon and a space.
     */
    public static final String AbstractAdminUserLayout_PasswordComplexity = "Adjust Password Complexity: ";
    /**
     * Fair, Good and Excellent share entries with the ChangePassword_PasswordStrengthLevel texts.
     * Weak and Poor are different words, so they are separate keys.
     */
    public static final String AbstractAdminUserLayout_PasswordStrengthWeak = "Weak";
    public static final String AbstractAdminUserLayout_PasswordStrengthFair = "Fair";
    public static final String AbstractAdminUserLayout_PasswordStrengthGood = "Good";
    public static final String AbstractAdminUserLayout_PasswordStrengthExcellent = "Excellent";
    /**
     * One key.
     */
    public static final String AbstractAdminUserLayout_PasswordMismatch = "Passwords do not match.";

    /**
     * The wizard titles.
     */
    public static final String ConnectDatabaseWizard_Title = "Connect Database Wizard";
    public static final String ConnectDatabaseWizard_CannotOpen = "Cannot open the Connect Database Wizard:";
    public static final String SyncSetupWizard_Title = "Select Tables for Synchronization";
    /**
     * The HTML markup and the single-quoted class attribute are part of the key, and so is
     * "</br>".
     */
    public static final String ConnectDatabaseWizard_Landing = "<span class='wizard-welcome-question'>Would you like to create a second node for "
            + "connecting to another database?</span></br>Select next to continue, cancel to exit.";
    public static final String ConnectDatabaseWizard_Welcome_Title = "Welcome to SymmetricDS Pro";
    public static final String ConnectDatabaseWizard_Welcome_Description = "This will setup a new node to synchronize a database and/or file "
            + "system with other nodes.<p/>";


    // Add Client Wizard
    public static final String ConnectDatabaseWizard_AddClient_Title = "Choose Node Location";
    /**
     * Identical to ConnectDatabaseWizard_SecondClient_Description, so both share one entry.
     */
    public static final String ConnectDatabaseWizard_AddClient_Description = "For best performance over a wide area network, choose an installation as close to the database server as possible.<br></br>";

    // Second Client Wizard
    public static final String ConnectDatabaseWizard_SecondClient_Title = "Connect to a second database";
    public static final String ConnectDatabaseWizard_SecondClient_Description = "For best performance over a wide area network, choose an installation as close to the database server as possible.<br></br>";

    /**
     * The location labels; "Remote" is shared with DeployWizard_EndpointScreen_Remote.
     */
    public static final String ConnectDatabaseWizard_AddClient_Remote_Label = "Remote";
    public static final String ConnectDatabaseWizard_AddClient_Remote_Description = "Hosted on a separate installation";

    /**
     * The local labels.
     */
    public static final String ConnectDatabaseWizard_AddClient_Local_Label = "Local";
    public static final String ConnectDatabaseWizard_AddClient_Local_Description = "Hosted on this installation";

    // Welcome Wizard
    public static final String ConnectDatabaseWizard_Welcome_New_Label = "Setup New Replication";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_Welcome_Existing_Label = "Join Existing Replication";

    public static final String ConnectDatabaseWizard_InstallType_Title = "Please choose the type of install";
    /**
     * One long key.
     */
    public static final String ConnectDatabaseWizard_InstallType_Description = "If this is a brand new install, then please indicate so.  Otherwise, if the install is for a SymmetricDS node that has previously been configured in a database please indicate so and we will auto-configure this instance based on the settings already stored in SymmetricDS' configuration tables.";
    public static final String ConnectDatabaseWizard_InstallType_NewInstall = "New Installation";
    /**
     * The install type choices.
     */
    public static final String ConnectDatabaseWizard_InstallType_ExistingInstall = "Existing Installation";

    /**
     * The import configuration labels.
     */
    public static final String ConnectDatabaseWizard_ImportConfig_Title = "Set Up Configuration";
    public static final String ConnectDatabaseWizard_ImportConfig_New = "New configuration";
    public static final String ConnectDatabaseWizard_ImportConfig_Import = "Import configuration from file";
    public static final String ConnectDatabaseWizard_ImportConfig_Importing = "Importing configuration...";

    /**
     * The node type labels.
     */
    public static final String ConnectDatabaseWizard_NodeType_Title = "Please choose the type of node to install";
    /**
     * The <p/> tag is part of the key.
     */
    public static final String ConnectDatabaseWizard_NodeType_Description = "There is typically one 'server' node in a SymmetricDS network.  This is the node where SymmetricDS is configured and where other nodes in the network first register. <p/>A 'client' node is a node that, when added to the network, will pull its configuration from the specified server node.";
    public static final String ConnectDatabaseWizard_NodeType_ServerNode = "Server Node";
    public static final String ConnectDatabaseWizard_NodeType_ClientNode = "Client Node";

    /**
     * The registration URL texts.
     */
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_Title = "Registration URL";
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_Description_Local = "Join to the existing local network. <p/>";
    /**
     * An HTML ordered list forming one key.
     */
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_Description_Remote = "Registration URL for this node is the Sync URL of the remote node where you want to register it. <p/><ol><li>Open the web console for the remote server.</li><li>Navigate to the Manage Nodes screen.</li><li>Copy the sync URL of the registration node.</li></ol> ";
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_BlankRegistrationUrl = "Registration URL must not be blank";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_ChooseRegistrationUrl_InvalidRegistrationUrl = "Could not contact the registration server using the URL provided.  Do you wish to continue?";

    /**
     * The node group texts.
     */
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_Title = "Choose Node Group";
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_Description = "Each node belongs to a node group.  Configuration is done at the level of node group, and all nodes in the group will have the same synchronization behavior.";
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_NodeGroup = "Node Group";
    /**
     * One %s, the database.
     */
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_NodeGroupFromProfile = "The %s database belongs to which group?";
    public static final String ConnectDatabaseWizard_ChooseNodeGroup_NewNodeGroup = "Enter A New Node Group";

    /**
     * The external id texts.
     */
    public static final String ConnectDatabaseWizard_ChooseExternalId_Title = "Choose the Node's Name";
    public static final String ConnectDatabaseWizard_ChooseExternalId_Description = "This name is an external ID used to refer to this node.  For example, you might use a location number, application name, or database name. <p/>";
    public static final String ConnectDatabaseWizard_ChooseExternalId_Name = "Name";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_ChooseExternalId_ExternalIdNotEntered = "Please provide an unique identifier for this node";

    public static final String ConnectDatabaseWizard_ChooseConfig_Title = "Choose Configuration";

    /**
     * The sync URL texts.
     */
    public static final String ConnectDatabaseWizard_HttpSettings_Title = "Verify Sync URL";
    public static final String ConnectDatabaseWizard_HttpSettings_Description = "This is the web address where this node can be reached by other nodes.  Typically, it is only changed for networking and load balancing purposes.  It can be accessed on the Manage Nodes screen later. <p/>";
    public static final String ConnectDatabaseWizard_HttpSettings_SyncUrl = "Sync URL";

    /**
     * The database settings texts.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_Title = "Database Settings";
    public static final String ConnectDatabaseWizard_DatabaseSettings_Description = "Enter the database user and connection information for this node.  The connection is used to install required database objects (prefixed with \"SYM_\") and to access your tables for replication. <p/>";

    public static final String ConnectDatabaseWizard_License_Key_Title = "License Key";
    public static final String ConnectDatabaseWizard_License_Key_Description = "New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers can log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>. Please provide your license key below: <p/>";

    /**
     * The advanced settings texts.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Title = "Advanced Settings";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Description = "Below are some advanced settings provided for this node.<p/>";

    public static final String ConnectDatabaseWizard_BulkLoader_Title = "Bulk Loader";
    public static final String ConnectDatabaseWizard_BulkLoader_Description = "Below are some settings for this node's bulk loader.<p/>";

    /**
     * This shares the "Database" entry.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_DatabaseType = "Database";
    public static final String ConnectDatabaseWizard_DatabaseSettings_Mode = "Replication Mode";
    /**
     * The bold and break tags are part of the key.
     * DeployWizard_EndpointScreen_CaptureTypeDialog_Description has a similar list but different
     * wording, so they are separate keys.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_Mode_Info = "<b>Trigger-based:</b> SymmetricDS will capture data by installing triggers on the tables that you configure for replication.<br><b>Log-based:</b> SymmetricDS will capture data by extracting it from your database's log.<br><b>Time-based (read-only):</b> SymmetricDS will capture data using a timestamp column or a single column numeric value.<br><b>None (write-only):</b> Use this when you want to only load data into the database. This is not typical.";
    public static final String ConnectDatabaseWizard_DatabaseSettings_DatabaseUrl = "Url";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_SymmetricDSNotFound = "Did not find an existing installation of SymmetricDS in the configured database.  If the database settings are correct, then please back up and try a 'New Install'";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_CheckThatDriverHasBeenInstalled = "No suitable driver found.  Is the format of the JDBC URL correct?  Is the JDBC driver installed in the lib directory of the SymmetricDS installation?  If not please install it and restart the server.";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_EngineAlreadyPresent = "There is already a SymmetricDS engine running for this configuration.  Please choose a different setup if you wish to proceed.";

    /**
     * The permission check texts.
     */
    public static final String ConnectDatabaseWizard_CheckPermissions_Title = "Check Database Permissions";
    public static final String ConnectDatabaseWizard_CheckPermissions_Description = "Let's make sure the database user has the necessary permissions to create objects in the database.";
    public static final String ConnectDatabaseWizard_CheckPermissions_Fail = "SymmetricDS system table permissions failed.";

    /**
     * The driver upload labels.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlyUpload = "Upload Driver";
    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlyDriverClass = "Driver Class";
    public static final String ConnectDatabaseWizard_DatabaseSettings_AddDatabase = "Add Driver...";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlyUrlTemplate = "Example Url";
    public static final String ConnectDatabaseWizard_DatabaseSettings_WriteOnlySaveButton = "Save";

    // Advanced Database Settings for database types
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_More_Options = "More Kafka Options";
    /**
     * Labels for type-specific advanced settings; each text is its own key.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Fewer_Options = "Fewer Kafka Options";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Format = "Output Message Format";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Topic = "Topic By";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_MessageBy = "Message By";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Producer = "Producer";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_Security_Protocol = "KafkaClient Security Protocol";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Keystore_Location = "KafkaClient SSL Keystore Location";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Keystore_Password = "KafkaClient SSL Keystore Password";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Truststore_Location = "KafkaClient SSL Truststore Location";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_KafkaClient_SSL_Keystore_Type = "KafkaClient SSL Keystore Type";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Confluent_Registry = "Use a Confluent Registry for Schema Management";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_Confluent_Registry_Url = "Confluent Registry URL";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Kafka_AVRO_Java_Package = "Java package to scan for POJOs that will be populated and sent as AVRO objects";

    /**
     * "Queue Name" is shared with Channel_Queue.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Queue_Name = "Queue Name";
    /**
     * "Password" is shared with User_Password and the other password labels.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Username = "Username";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Password = "Password";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_RabbitMQ_Use_SSL = "Use SSL";

    /**
     * "Region" is shared with a later region label.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_OpenSearch_AWS_Region = "Region";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_OpenSearch_AWS_Access_Key = "Access Key ID";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_OpenSearch_AWS_Secret_Key = "Secret Key ID";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_Folder = "AWS S3 Folder";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_Bucket = "AWS S3 Bucket";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_AccessKey = "AWS S3 Access Key";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_SecretKey = "AWS S3 Secret Key";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_Regions = "AWS S3 Regions";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_AWS_S3_LoadFormat = "AWS S3 Load Format";

    /**
     * These three texts equal three DefineEndpointSidebar labels further down, so each pair shares
     * an entry.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_BigQuery_Location = "DataSet Data Location";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_BigQuery_ProjectId = "Project ID";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_BigQuery_SecurityPath = "JSON Local Security File Path";

    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_SingleStore_AuditLogsDir = "Directory to audit logs";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Mongo_DefaultDatabase = "Default Database";
    /**
     * The underscore and the parentheses are part of the key.
     */
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_Mongo_Use_Ids = "Use Mongo _id as primary keys (deletes supported)";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_MySQL_Log_Miner_Directory = "Path to binary log file directory";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_MySQL_Log_Miner_Index = "Path to binary log index file";

    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_DB2AS400_Journal_Library = "Journal Library";
    public static final String ConnectDatabaseWizard_AdvDatabaseSettings_DB2AS400_Journal_Name = "Journal Name";

    /**
     * The add driver texts.
     */
    public static final String ConnectDatabaseWizard_AddDatabaseTitle = "Add Driver";
    public static final String ConnectDatabaseWizard_AddDatabaseDescription = "Upload a JDBC driver jar file to set up a write-only node for replication.";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_AddDatabaseName = "Alias";

    /**
     * The existing installation texts.
     */
    public static final String ConnectDatabaseWizard_SymmetricDetected_Title = "Found Existing Installation";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Description = "SymmetricDS is already installed on this database with the following properties:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Replace_Title = "Replace";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Replace_Description = "Replace the existing installation with a new one.";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Reconnect_Title = "Reconnect";
    public static final String ConnectDatabaseWizard_SymmetricDetected_Reconnect_Description = "Reconnect the existing installation and use it.";
    /**
     * The colon labels; "Node Group:" is shared with
     * ConnectDatabaseWizard_OpenRegistration_NodeGroup and NodeRegistrationPanel_NodeGroup.
     */
    public static final String ConnectDatabaseWizard_SymmetricDetected_NodeId = "Node Id:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_NodeGroup = "Node Group:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_SymVersion = "Symmetric Version:";
    /**
     * "Sync Url:" differs in case from "Sync URL:", so it is a separate key.
     */
    public static final String ConnectDatabaseWizard_SymmetricDetected_SyncUrl = "Sync Url:";
    public static final String ConnectDatabaseWizard_SymmetricDetected_EngineFile = "Engine File:";

    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_Internal = "Snowflake Managed";
    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_AWS_S3 = "Existing Amazon S3 Location";
    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_Azure = "Existing Microsoft Azure Location";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Snowflake_StorageOptions = "Bulk loading storage options";

    public static final String ConnectDatabaseWizard_BulkLoader_SNOWFLAKE_INTERNAL_STAGE = "Snowflake internal stage name";

    public static final String ConnectDatabaseWizard_BulkLoader_Azure_AccountName = "Azure Storage Account Name";
    public static final String ConnectDatabaseWizard_BulkLoader_Azure_AccountKey = "Azure Storage Account Key";
    public static final String ConnectDatabaseWizard_BulkLoader_Azure_SasToken = "Azure Blob Container SAS Token";
    public static final String ConnectDatabaseWizard_BulkLoader_Azure_BlobContainerName = "Azure Blob Container Name";

    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Path = "Path to SQL*Loader Executable";
    /**
     * The escaped quotes are part of the key.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Path_Error = "Path must contain \"sqlldr\"";
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Path_Invalid = "The path to the SQL*Loader executable is invalid.";
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Test = "Verify that SymmetricDS can run the sqlldr command";
    public static final String ConnectDatabaseWizard_BulkLoader_Oracle_SQL_Loader_Instructions = "Open instructions to install Oracle Instant Client in a new tab";

    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Path = "Path to bcp Executable";
    /**
     * The same quoting pattern.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Path_Error = "Path must contain \"bcp\"";
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Path_Invalid = "The path to the bcp executable is invalid.";
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Test = "Verify that SymmetricDS can run the bcp command";
    public static final String ConnectDatabaseWizard_BulkLoader_Bcp_Instructions = "Open instructions to install Microsoft's command-line tools in a new tab";

    /**
     * It contains statement text; the semicolon is plain text.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_Message = "For bulk loading, you need to run this on the database: SET GLOBAL local_infile = true;";
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_CheckAgain = "Check the local_infile property again";
    /**
     * The property state messages.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_Local_Infile_True = "The local_infile property is now set to true.";
    public static final String ConnectDatabaseWizard_BulkLoader_MySQL_Local_Infile_False = "The local_infile property is still set to false.";

    /**
     * The test result texts.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Success = "Test succeeded";
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure = "Test failed";
    /**
     * %d needs an integral value: formatted with 1 it gives "Process builder returned 1".
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure_Process = "Process builder returned %d";
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure_SQL_Server_BCP = "This path is to the SQL Server version of the bcp utility. The bulk loader requires the Sybase version.";
    public static final String ConnectDatabaseWizard_BulkLoader_Test_Failure_Sybase_BCP = "This path is to the Sybase version of the bcp utility. The bulk loader requires the SQL Server version.";

    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Installation_Instructions = "View Installation Instructions";
    
    public static final String ConnectDatabaseWizard_BulkLoader_MSSQL_BCP = "bcp (bulk copy program) - Requires installation of this program.";
    public static final String ConnectDatabaseWizard_BulkLoader_MSSQL_Managed_Storage = "Managed Storage - Requires an Azure managed storage account.";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_BulkLoader_Incomplete = "Bulk Loader Setup is Incomplete";

    public static final String ConnectDatabaseWizard_RemoteNode_Title = "Remote Node Setup Instructions";
    /**
     * HTML with escaped quotes.
     */
    public static final String ConnectDatabaseWizard_RemoteNode_Description = "<ol><li>Install SymmetricDS on the remote machine.</li><li>Open the web console for the remote machine and select \"Join existing replication\".</li><li>When prompted during setup, use the following Registration URL:</li></ol> ";

    public static final String ConnectDatabaseWizard_OpenRegistration_Title = "Open Registration for Node";
    /**
     * The registration choices.
     */
    public static final String ConnectDatabaseWizard_OpenRegistration_SpecificNode = "Allow specific node to register";
    public static final String ConnectDatabaseWizard_OpenRegistration_AnyNode = "Allow any node to automatically register";
    public static final String ConnectDatabaseWizard_OpenRegistration_NodeGroup = "Node Group:";
    public static final String ConnectDatabaseWizard_OpenRegistration_ExternalId = "External ID:";
    public static final String ConnectDatabaseWizard_OpenRegistration_SyncUrl = "Sync URL:";
    /**
     * One key.
     */
    public static final String ConnectDatabaseWizard_OpenRegistration_InvalidSyncUrl = "Please enter a valid URL.";

    public static final String ConnectDatabaseWizard_ScheduleRegistration_Title = "Schedule Registration for Node";
    /**
     * Two %s placeholders in quotes: the group first, then the external id.
     */
    public static final String ConnectDatabaseWizard_ScheduleRegistration_Description = "Registration is for node group \"%s\" and external ID of \"%s\".";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_ValidForever = "Valid forever";
    /**
     * The validity choices.
     */
    public static final String ConnectDatabaseWizard_ScheduleRegistration_ValidForNext = "Valid for next:";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_Minutes = "minutes";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_ValidDuringWindow = "Valid during window:";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_NotBefore = "Not Before:";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_NotAfter = "Not After:";
    /**
     * The validation texts.
     */
    public static final String ConnectDatabaseWizard_ScheduleRegistration_InvalidNumber = "Please Enter a Valid Number";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_InvalidDate = "Please Enter a Date";
    public static final String ConnectDatabaseWizard_ScheduleRegistration_InvalidDateRange = "Please Enter a Valid Date Range";

    /**
     * Writing public final static is the same as public static final, and getFields treats these
     * fields alike. "Ready to Install" is shared with ClientInstallFinished_Title and
     * Summary_Title.
     */
    public final static String ConnectDatabaseWizard_ServerInstallFinished_Title = "Ready to Install";

    /**
     * One long key.
     */
    public final static String ConnectDatabaseWizard_ServerInstallFinished_Description = "A server node is ready to be installed. Press Finish to complete the installation of the server. <p/> If afterward you would like to configure a client node in this same server, then select that option below. For an installation where the nodes are going to be remote, you would install a separate SymmetricDS instance and configure a client using the configuration assistant on that instance.";

    public final static String ConnectDatabaseWizard_ServerInstallFinished_InstallClientCheckbox = "Install Client";

    public final static String ConnectDatabaseWizard_ClientInstallFinished_Title = "Ready to Install";

    /**
     * One key.
     */
    public final static String ConnectDatabaseWizard_ClientInstallFinished_Description = "A client node is ready to be installed. Press Finish to complete the installation of the client.";

    public final static String ConnectDatabaseWizard_ChooseAdminUser_Title = "Configure Web Console User";

    /**
     * The escaped quotes are part of the key.
     */
    public final static String ConnectDatabaseWizard_ChooseAdminUser_Description = "Choose the user ID and password for a SymmetricDS administrator.  Once logged in, additional users can be configured from the \"Users\" screen under the \"Configure\" menu.";

    /**
     * One key.
     */
    public final static String ConnectDatabaseWizard_ChooseAdminUser_LackingPasswordComplexity = "Password is not complex enough.";

    /**
     * The Plus_Message variant adds one %s for the reason.
     */
    public final static String ConnectDatabaseWizard_InstallFailed = "The installation of the node failed.  Please check the log files for details about the failure.";

    public final static String ConnectDatabaseWizard_InstallFailed_Plus_Message = "The installation of the node failed because: %s.  Please check the log files for additional details about the failure.";

    /**
     * One key.
     */
    public final static String ConnectDatabaseWizard_RemoteClientDirections_Auto_Register = "Auto registration is enabled, nodes will register automatically.";

    public final static String ConnectDatabaseWizard_Summary_Title = "Ready to Install";

    /**
     * One key.
     */
    public final static String ConnectDatabaseWizard_Summary_Description = "This node is ready to be installed.  A SymmetricDS node will be created to represent this database connection and the database will be configured for SymmetricDS.  This might take a few minutes.  Please be patient.";

    /**
     * "Database: %s" is a different key from LoadDataWizard_NodeSelect_Current_DB, which wraps its
     * %s in span tags.
     */
    public final static String ConnectDatabaseWizard_Summary_Database = "Database: %s";

    public final static String ConnectDatabaseWizard_Summary_NodeGroup = "Node Group: %s";

    /**
     * One %s.
     */
    public final static String ConnectDatabaseWizard_Summary_Name = "Name (External ID): %s";

    public final static String ConnectDatabaseWizard_Summary_Tables_Title = "Set Up Tables";

    /**
     * One key.
     */
    public final static String ConnectDatabaseWizard_Summary_Tables_Description = "You must add tables before you can get in sync.  Would you like to configure tables using the Add Table(s) Wizard?";

    /**
     * One key.
     */
    public final static String ConnectDatabaseWizard_RuntimeDatabaseEnabled = "Use a different database for SymmetricDS runtime tables.";

    public final static String ConnectDatabaseWizard_RuntimeDatabaseSettings_Title = "Runtime Database Settings";

    /**
     * The key ends with "or " and its trailing space.
     */
    public final static String ConnectDatabaseWizard_RuntimeDatabaseSettings_Description = "For log based replication the default setup is to create and manage SymmetricDS runtime tables in a local embedded database (H2).  Hit next to proceed with defaults or ";

    public final static String ConnectDatabaseWizard_CheckRuntimePermissions_Title = "Check Runtime Database Permissions";

    /**
     * One key.
     */
    public final static String ConnectDatabaseWizard_CheckRuntimePermissions_Description = "Let's make sure the runtime database user has the necessary permissions to create objects in the database.";

    /**
     * The connection test texts.
     */
    public final static String TestConnection_Success = "Successfully connected to the database";

    public final static String TestConnection_PleaseChooseDatabase = "Please choose a database";

    /**
     * One key.
     */
    public final static String TestConnection_JdbcUrlFormatIncorrect = "A JDBC URL should always start with: jdbc:";

    /**
     * One key.
     */
    public final static String TestConnection_MicrosoftDriverNotSupported = "This version of SQL Server is not supported by the Microsoft driver. Switching to the jTDS driver instead. Edit the new database URL and try again.";

    /**
     * The load data texts.
     */
    public final static String LoadDataWizard_Title = "Load Data Wizard";

    public final static String LoadDataWizard_SendData = "Send Existing Data";

    public final static String LoadDataWizard_CannotOpen = "Cannot open the Load Data Wizard:";

    /**
     * Two literals joined at compile time; the HTML markup is part of the key.
     */
    public final static String LoadDataWizard_Welcome = "<span class='wizard-welcome-question'>Send Existing Data</span></br>"
            + "Changes are being captured for tables. This will send existing data for an initial load.";

    /**
     * Shared with AddTablesWizard_DoNotShowAgain.
     */
    public final static String LoadDataWizard_DoNotShowAgain = "Do not show this again.";

    /**
     * One key.
     */
    public final static String LoadDataWizard_NodeSelect_Title = "Where will the data be going?";

    /**
     * One %s, the node.
     */
    public final static String LoadDataWizard_NodeSelect_Description = "The %s node will:";

    public final static String LoadDataWizard_NodeSelect_Targets = "Target Nodes";

    public final static String LoadDataWizard_NodeSelect_Sources = "Source Nodes";

    /**
     * One key.
     */
    public final static String LoadDataWizard_NodeSelect_NothingSelected = "Please select at least one source and at least one target.";

    public final static String LoadDataWizard_NodeSelect_NoTables_Title = "No Tables Configured";

    /**
     * The To and From texts are separate keys.
     */
    public final static String LoadDataWizard_NodeSelect_NoTablesTo_Description = "There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?";

    public final static String LoadDataWizard_NodeSelect_NoTablesFrom_Description = "There are no tables configured for replication from the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?";

    public final static String LoadDataWizard_Criteria_Title = "Choose the criteria for this load.";

    /**
     * Two %s placeholders: the source, then the target.
     */
    public final static String LoadDataWizard_Header = "Load data from node: %s to %s.";

    /**
     * A span with a class attribute in escaped quotes.
     */
    public final static String LoadDataWizard_ChooseBeforeAction = "What should be done <span class=\"successGreen\">before</span> loading the target data?";

    public final static String LoadDataWizard_ChooseTablesAction = "How many tables would you like to load?";

    public final static String LoadDataWizard_Summary_Title = "Load Data Summary";

    public final static String LoadDataWizard_Summary_Description = "Review the load details and send.";

    /**
     * Two %s placeholders inside spans.
     */
    public final static String LoadDataWizard_Summary_SourceTarget = "Load data from <span>%s</span> into <span>%s</span>";

    /**
     * Each summary line keeps its %s inside a span.
     */
    public final static String LoadDataWizard_Summary_Tables = "Tables: <span>%s</span>";

    public final static String LoadDataWizard_Summary_BeforeAction = "Before action: <span>%s</span>";

    public final static String LoadDataWizard_Summary_BeforeActionSQL = "Before SQL: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_Node = "Node: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_Group = "Group: <span>%s</span>";

    public final static String LoadDataWizard_NodeSelect_Current_DB = "Database: <span>%s</span>";

    public final static String LoadDataWizard_TableSelect_Title = "Choose the tables to load.";

    public final static String LoadDataWizard_TableSelect_LoadProfile = "Load Profile:";

    /**
     * The angle brackets are part of the key. LoadDataWizard_WhereClause_ProfileError repeats this
     * word inside a different key.
     */
    public final static String LoadDataWizard_TableSelect_Configured = "<Configured>";

    public final static String LoadDataWizard_TableSelect_Available = "Available Tables";

    public final static String LoadDataWizard_TableSelect_Selected = "Selected Tables";

    /**
     * One key.
     */
    public final static String LoadDataWizard_TableSelect_NothingSelected = "Please select at least one table by moving it to the box on the right.";

    /**
     * "where clauses" here and "where clause" in the Override title are different keys.
     */
    public final static String LoadDataWizard_WhereClause_Title = "Choose the where clauses for these tables.";

    public final static String LoadDataWizard_WhereClause_SaveProfile = "Save As Profile:";

    public final static String LoadDataWizard_WhereClause_ProfilePlaceholder = "Profile Name";

    /**
     * The escaped quotes are part of the key.
     */
    public final static String LoadDataWizard_WhereClause_ProfileError = "Profile Name cannot be blank or \"<Configured>\"";

    public final static String LoadDataWizard_WhereClauseOverride_Title = "Choose the where clause for these tables.";

    /**
     * The opening span tag is in this text and the closing tag is in AllConfiguredTables2. The
     * markup is only balanced when both texts are output around whatever sits between them, and
     * that content belongs to neither key.
     */
    public final static String LoadDataWizard_AllConfiguredTables1 = "All <span class=\"successGreen\">";

    public final static String LoadDataWizard_AllConfiguredTables2 = "</span> Configured Tables";

    /**
     * One %s inside bold tags.
     */
    public final static String TableSetupInprogressScreen_TableChangeCapture = "New configuration detected. Table Change Capture (sync triggers job) has been running for the last <b>%s</b>. ";

    public final static String TableSetupInprogressScreen_Complete = "Capture Setup is complete.";

    /**
     * %d takes an integer and %% yields a literal percent sign: formatted with 40 it gives
     * "Preparing replication: 40%".
     */
    public final static String TableSetupInprogressScreen_Preparing = "Preparing replication: %d%%";
    
    /**
     * The incomplete setup texts.
     */
    public final static String TableSetupIncompleteScreen_NewConfig = "New configuration detected.";
    
    public final static String TableSetupIncompleteScreen_WarningTableFail = "One or more tables failed to set up.";
    
    public final static String TableSetupIncompleteScreen_ReviewTableCapture = "Review Table Capture";
    
    public final static String TableSetupIncompleteScreen_SetUpReplication = "Proceed and set up replication";
    
    public final static String TableSetupIncompleteScreen_DontSetUpReplication = "Continue without setting up replication";
    
    /**
     * The capture state labels.
     */
    public final static String CaptureSetupInProgress = "Capture Setup in Progress";

    public final static String CaptureNotReady = "Capture Not Ready";

    /**
     * One key.
     */
    public final static String LoadDataWizard_WhereClauseOverride_ReloadSelect = "Reload Select:";

    /**
     * The job schedule window texts.
     */
    public final static String JobScheduleWindow_Caption = "Job Schedule Editor";

    public final static String JobScheduleWindow_Periodic = "Periodic";

    public final static String JobScheduleWindow_Periodic_Every = "Every";

    /**
     * The validation texts.
     */
    public final static String JobScheduleWindow_Periodic_Integer = "This field must be an integer.";

    public final static String JobScheduleWindow_Periodic_Required = "This field is required.";

    public final static String JobScheduleWindow_Periodic_Minimum = "The period must be greater than 0.";

    /**
     * The four limits describe one span: 2,147,483 seconds divided by 60 is 35,791 minutes after
     * rounding down, that divided by 60 is 596 hours, and that divided by 24 is 24 days. Changing
     * one means recomputing the others, and each changed text is a new key.
     */
    public final static String JobScheduleWindow_Periodic_Limit_Seconds = "The period cannot exceed 2,147,483 seconds.";

    public final static String JobScheduleWindow_Periodic_Limit_Minutes = "The period cannot exceed 35,791 minutes.";

    public final static String JobScheduleWindow_Periodic_Limit_Hours = "The period cannot exceed 596 hours.";

    public final static String JobScheduleWindow_Periodic_Limit_Days = "The period cannot exceed 24 days.";

    public final static String JobScheduleWindow_Periodic_Invalid = "Please enter a valid period.";

    /**
     * "seconds" is shared with JobScheduleWindow_Schedule_Seconds. "minutes" is shared with the
     * Schedule and registration texts, and "hours" and "days" likewise.
     */
    public final static String JobScheduleWindow_Periodic_Seconds = "seconds";

    public final static String JobScheduleWindow_Periodic_Minutes = "minutes";

    public final static String JobScheduleWindow_Periodic_Hours = "hours";

    public final static String JobScheduleWindow_Periodic_Days = "days";

    public final static String JobScheduleWindow_Schedule = "Schedule";

    /**
     * The HTML markup is part of the key.
     */
    public final static String JobScheduleWindow_Schedule_Description = "Use X-Y for ranges.  Separate multiple entries with a comma.<br><hr>";

    public final static String JobScheduleWindow_Schedule_RepeatEach = "Repeat each";

    /**
     * The schedule choices.
     */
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

    /**
     * Each month abbreviation is its own key; "May" is the full name.
     */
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

    /**
     * The day-of-week labels.
     */
    public final static String JobScheduleWindow_Schedule_EveryDayOfWeek = "Every Day of Week";

    public final static String JobScheduleWindow_Schedule_Mon = "Mon";

    public final static String JobScheduleWindow_Schedule_Tue = "Tue";

    public final static String JobScheduleWindow_Schedule_Wed = "Wed";

    /**
     * Named Thr but keyed "Thu".
     */
    public final static String JobScheduleWindow_Schedule_Thr = "Thu";

    public final static String JobScheduleWindow_Schedule_Fri = "Fri";

    public final static String JobScheduleWindow_Schedule_Sat = "Sat";

    public final static String JobScheduleWindow_Schedule_Sun = "Sun";

    /**
     * One key.
     */
    public final static String JobScheduleWindow_Schedule_Invalid = "Please enter a valid schedule.";

    /**
     * Two %s placeholders: the lower bound, then the upper bound.
     */
    public final static String JobScheduleWindow_Schedule_InvalidRange = "This field can only contain commas, hyphens, and integers from %s to %s. All commas and hyphens must be in valid positions.";

    /**
     * The same two bounds.
     */
    public final static String JobScheduleWindow_Schedule_InvalidNumber = "This field can only contain integers from %s to %s.";

    public final static String JobScheduleWindow_Cron = "Cron Expression";

    /**
     * Three literals joined at compile time. The example uses six fields starting with seconds,
     * matching the field list in the same text.
     */
    public final static String JobScheduleWindow_Cron_Description = "Fields are seconds (0-59), minutes (0-59), hours (0-23), day of month (1-31), month (1-12), and day of week (0-6) (Sunday to Saturday)."
            + "<br><br>Use * to match any. Use /X for every X. Use X-Y for ranges."
            + "<br><br><hr><br><b>Example:</b>    0/5 * 0-3,8-17 * * *<br>Runs every 5 seconds during 8 AM to 5 PM and between midnight and 3 AM";

    /**
     * One key.
     */
    public final static String JobScheduleWindow_Cron_Field = "Cron";

    public final static String JobScheduleWindow_Cron_Invalid = "Please enter a valid cron expression.";

    /**
     * The startup failure labels.
     */
    public final static String EngineStartupFailureDialog_Title = "Engine Startup Failure";

    public final static String EngineStartupFailureDialog_EngineName = "Engine Name:";

    public final static String EngineStartupFailureDialog_PropertyFile = "Property File:";

    public final static String EngineStartupFailureDialog_ErrorMessage = "Error Message:";

    public final static String EngineStartupFailureDialog_Restart = "Restart Engine";

    /**
     * One key.
     */
    public final static String EngineStartupFailureDialog_Copy = "Copy to Clipboard";

    
    public final static String LoginScreen_Title = "SymmetricDS Pro Login";

    /**
     * The login titles.
     */
    public final static String LoginScreen_Title_Multifactor = "Multifactor Login";

    public final static String LoginScreen_Title_Client_Cert = "Client Cert Login";

    public final static String LoginScreen_Button = "Login";

    public final static String LoginScreen_SamlButton = "Login with SAML";

    public final static String LoginScreen_OAuth2Button = "Login with OAuth 2.0/OIDC";

    /**
     * One key.
     */
    public final static String LoginScreen_InvalidOTPFormat = "Enter 6-digit numeric code.";

    /**
     * The login error texts.
     */
    public final static String LoginScreen_InvalidLogin = "Invalid user id or password";

    public final static String LoginScreen_InvalidUserId = "Invalid user id";

    /**
     * One %s, the user.
     */
    public final static String LoginScreen_DisabledLogin = "User '%s' has been disabled.  Please contact an admin to reset your password.";

    /**
     * One %s, the user.
     */
    public final static String LoginScreen_DisabledLoginExternal = "User '%s' has been disabled.  Please contact an admin to enable your user.";

    /**
     * One %s, the user.
     */
    public final static String LoginScreen_ExpiredLogin = "Password has expired for user '%s'.  Please reset your password.";

    public final static String LoginScreen_EmailNotVerified = "User '%s' doesn't have a verified email address. Please contact an admin to reset your password.";

    public final static String LoginScreen_GlassBreakRequired = "User '%s' requires a glass break to log in. You can break the glass on the Manage Security screen if you have the necessary privilege.";

    /**
     * One %s each.
     */
    public final static String LoginScreen_NameIdNotFound = "Failed to log in using SAML. User '%s' doesn't exist.";

    public final static String LoginScreen_NameIdNotUsingSaml = "Failed to log in using SAML. User '%s' doesn't use SAML authentication.";

    public final static String LoginScreen_InvalidLdapAdminLogin = "Failed to log in using LDAP. Invalid admin DN or admin password.";

    public final static String LoginScreen_LdapConnectionFailure = "Failed to log in using LDAP. Could not connect to LDAP server.";

    /**
     * One %s for the failure detail.
     */
    public final static String LoginScreen_LdapFailure = "Failed to log in using LDAP. %s";
    
    /**
     * One key.
     */
    public final static String LoginScreen_CheckLogs = "Please check the log file for details.";

    /**
     * Two %s placeholders: the method name, then the user.
     */
    public final static String LoginScreen_GroupNotFound = "Failed to log in using %s. Credentials are valid but user '%s' doesn't belong to a specified group.";
    
    /**
     * Three %s placeholders: the method, the user, then the role.
     */
    public final static String LoginScreen_RoleNotFound = "Failed to log in using %s. User '%s' is mapped to role '%s', but this role doesn't exist.";

    public final static String LoginScreen_ValidLogin = "User authentication succeeded";

    /**
     * One %s.
     */
    public final static String LoginScreen_NoSupport = "No support for the user's defined authentication method '%s'.";

    public final static String LoginScreen_ConnectionFailure = "Unable to connect to network resource.";
    
    /**
     * One %s for the parameter list.
     */
    public final static String LoginScreen_MissingSamlParameters = "The following parameters must be set to enable SAML: %s";

    public final static String LoginScreen_MissingOAuth2Parameters = "The following parameters must be set to enable OAuth 2.0/OIDC: %s";

    /**
     * The dots in the parameter name are plain text.
     */
    public final static String LoginScreen_XmlFileNotFound = "The SAML IDP metadata XML file specified by the console.auth.saml.idp.metadata.xml parameter could not be found.";

    public final static String LoginScreen_RedirectFailure = "Failed to redirect to identity provider.";
    
    public final static String LoginScreen_BackToLogin = "Back to Login Prompt";
    
    public final static String LoginScreen_ForgotButton = "Forgot Password?";

    /**
     * The session texts.
     */
    public final static String LoginScreen_SessionDialogTitle = "Session Limit Exceeded";

    public final static String LoginScreen_SessionDialogExceededMax = "You have exceeded the maximum number of total sessions. ";

    public final static String LoginScreen_SessionDialogPromptSingle = "Another session for your user is already connected. "
            + "Do you want to continue and disconnect an older session?";

    /**
     * %d, the number of sessions.
     */
    public final static String LoginScreen_SessionDialogPromptMultiple = "%d sessions for your user are already connected. "
            + "Do you want to continue and disconnect an older session?";

    /**
     * Two %s placeholders.
     */
    public final static String PreviousLoginNotification = "Previous Login: %s from %s";

    /**
     * One key.
     */
    public final static String Session_Timeout = "Session has timed out.";

    public final static String ForgotPasswordScreen_Title = "SymmetricDS Pro Forgot Password";

    /**
     * The password recovery texts.
     */
    public final static String ForgotPasswordScreen_SendEmail = "Send Email";

    public final static String EditUserInfo_SaveEmail = "Save Email";

    /**
     * The email subjects.
     */
    public final static String ForgotPasswordScreen_EmailSubject = "SymmetricDS Password Recovery";

    /**
     * One key.
     */
    public final static String ChangeEmail_VerifyButton = "I Already Have A Code";

    public final static String ChangeEmail_MailServerNotSetUp = "Mail Server Not Set Up";

    public final static String ChangeEmail_InvalidEmail = "Please Enter A Valid Email";

    public final static String ChangeEmail_EmailSubject = "SymmetricDS Email Verification";

    public final static String ChangeEmail_InvalidPassword = "Password Incorrect";

    public final static String Verification_EmailSubject = "Email Verification for SymmetricDS";

    public final static String VerificationConfirmationScreen_Title = "SymmetricDS Pro Verification";

    /**
     * The verification texts.
     */
    public final static String VerificationConfirmationScreen_VerificationCode = "Enter Verification Code";

    public final static String VerificationConfirmationScreen_Button = "Submit";

    /**
     * One key each.
     */
    public final static String VerificationConfirmationScreen_IncorrectOTP = "Code incorrect";

    public final static String VerificationConfirmationScreen_ExpiredOTP = "Code Expired";

    public final static String VerificationConfirmationScreen_EmailSent = "You should have received an email with a verification code. Please enter that code below.";

    public final static String AuthorizationScreen_Title = "SymmetricDS Pro Authorization";

    /**
     * One key.
     */
    public final static String AuthorizationScreen_Intro = "Please enter your password to authorize this action.";

    public final static String AuthorizationScreen_PasswordInvalid = "Password Invalid";

    /**
     * One key.
     */
    public final static String DashboardSettingsTab_DuplicatePanels = "The dashboard can only have one of each type of panel. Remove the duplicate panel(s) and try again.";
    
    public final static String DisplaySettingsTab_Title = "Display";

    public final static String DisplaySettingsTab_Appearance = "Appearance:";

    /**
     * The appearance choices.
     */
    public final static String DisplaySettingsTab_Auto = "Auto (based on system)";

    public final static String DisplaySettingsTab_Light = "Light";

    public final static String DisplaySettingsTab_Dark = "Dark";

    public final static String DisplaySettingsTab_DateFormat = "Date Format:";

    /**
     * The sample date fragments; each is its own key.
     */
    public final static String DisplaySettingsTab_YearMonthDay = "-12-31";

    public final static String DisplaySettingsTab_MonthDayYear = "12/31/";

    public final static String DisplaySettingsTab_DayMonthYear = "31/12/";

    public final static String DisplaySettingsTab_TimeFormat = "Time Format:";

    /**
     * The sample time formats.
     */
    public final static String DisplaySettingsTab_12h = "1:00:00 PM";

    public final static String DisplaySettingsTab_24h = "13:00:00";

    public final static String DisplaySettingsTab_TimeZone = "Time Zone:";

    public final static String DisplaySettingsTab_Browser = "Detect browser timezone";

    /**
     * Each offset text is a distinct key.
     */
    public final static String DisplaySettingsTab_UTCMinus12 = "UTC -12:00";

    public final static String DisplaySettingsTab_UTCMinus11 = "UTC -11:00";

    public final static String DisplaySettingsTab_UTCMinus10 = "UTC -10:00";

    /**
     * Offsets with 30 minutes are named with _30, and offsets with 45 minutes with _45.
     */
    public final static String DisplaySettingsTab_UTCMinus9_30 = "UTC -09:30";

    public final static String DisplaySettingsTab_UTCMinus9 = "UTC -09:00";

    public final static String DisplaySettingsTab_UTCMinus8 = "UTC -08:00";

    public final static String DisplaySettingsTab_UTCMinus7 = "UTC -07:00";

    public final static String DisplaySettingsTab_UTCMinus6 = "UTC -06:00";


    /**
     * The modifier order switches back, with the same meaning.
     */
    public static final String DisplaySettingsTab_UTCMinus5 = "UTC -05:00";
    public static final String DisplaySettingsTab_UTCMinus4 = "UTC -04:00";
    public static final String DisplaySettingsTab_UTCMinus3_30 = "UTC -03:30";
    public static final String DisplaySettingsTab_UTCMinus3 = "UTC -03:00";
    public static final String DisplaySettingsTab_UTCMinus2 = "UTC -02:00";
    public static final String DisplaySettingsTab_UTCMinus1 = "UTC -01:00";
    /**
     * One key.
     */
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

    /**
     * One key.
     */
    public static final String EditEmail_Title = "Edit Email";

    public static final String ChangePassword_Title = "Change Password";
    /**
     * The password change texts.
     */
    public static final String ChangePassword_InvalidPassword = "Invalid Original Password";
    public static final String ChangePassword_PasswordsDoNotMatch = "Passwords Do Not Match";
    public static final String ChangePassword_ConfirmButton = "Confirm";
    /**
     * The requirement labels.
     */
    public static final String ChangePassword_RequiresSymbol = "Contains a Symbol";
    public static final String ChangePassword_RequiresNumber = "Contains a Number";
    public static final String ChangePassword_RequiresMixedCase = "Contains Mixed Case";
    public static final String ChangePassword_RequiresCommonWord = "Does Not Contain Common Words";
    /**
     * One %s, the length.
     */
    public static final String ChangePassword_Length = "Minimum Password Length: %s";
    public static final String ChangePassword_PasswordStrength = "Password Strength: ";
    /**
     * The strength levels; Poor is a key of its own.
     */
    public static final String ChangePassword_PasswordStrengthLevel_Poor = "Poor";
    public static final String ChangePassword_PasswordStrengthLevel_Fair = "Fair";
    public static final String ChangePassword_PasswordStrengthLevel_Good = "Good";
    public static final String ChangePassword_PasswordStrengthLevel_Excellent = "Excellent";

    /**
     * The validation texts.
     */
    public static final String ConsoleUserForm_PasswordSymbolFailed = "Password must contain a symbol";
    public static final String ConsoleUserForm_PasswordAlphaNumFailed = "Password must contain both letters and numbers";
    public static final String ConsoleUserForm_PasswordMixedCaseFailed = "Password must contain both lower and upper case";
    public static final String ConsoleUserForm_PasswordMinLengthFailed = "Password doesn't meet minimum length requirement";
    public static final String ConsoleUserForm_PasswordCommonWordsFailed = "Password must not contain common words";
    public static final String ConsoleUserForm_PasswordUserIdFailed = "Password must not contain User Id";
    public static final String ConsoleUserForm_PasswordNameFailed = "Password must not contain User's first or last name";
    /**
     * One key.
     */
    public static final String ConsoleUserForm_PasswordProhibitPreviousFailed = "Previous passwords are prohibited";
    /**
     * One %s, the count.
     */
    public static final String ConsoleUserForm_PasswordMinChangeCharsFailed = "A minimum of %s characters must be changed from your old password";
    /**
     * The key ends with a space.
     */
    public static final String ConsoleUserForm_PasswordBlank = "Password must not be blank ";

    /**
     * Two %s placeholders: the first inside the style attribute, the second the version.
     */
    public static final String UpdateReminder_Message = "<b>SymmetricDS version <span style=\"color:%s;\">%s</span> is now available!</b>";
    /**
     * The reminder choices.
     */
    public static final String UpdateReminder_NextReminder = "Remind me again:";
    public static final String UpdateReminder_Day = "Tomorrow";
    public static final String UpdateReminder_Week = "Next Week";
    public static final String UpdateReminder_Month = "Next Month";
    /**
     * One key.
     */
    public static final String UpdateReminder_SixMonth = "in 6 Months";
    public static final String UpdateReminder_Never = "Never";
    /**
     * One key.
     */
    public static final String UpdateReminder_Custom = "Later";

    /**
     * Four arguments in the order %d, %s, %d, %s: formatted with 1, "", 5, "s" it gives "Your
     * license will expire in 1 day and 5 hours.", in bold.
     */
    public static final String LicenseExpirationReminder_Message = "<b>Your license will expire in %d day%s and %d hour%s.</b>";

    /**
     * The same four-argument layout.
     */
    public static final String CertExpirationReminder_Message = "<b>Your TLS certificate will expire in %d day%s and %d hour%s.</b>";
    public static final String RestApiPanel_Title = "REST API";
    /**
     * One key.
     */
    public static final String RestApiPanel_Caption = "Call REST API operations to manage this server or test functionality.";

    /**
     * This is not a compile-time constant, because it calls Version.getBuildYear(). It is
     * evaluated when Messages is initialized, before any constructor runs, and other classes read
     * it at run time instead of having it inlined. Its key depends on the returned year, so an
     * override should pass this constant as the key.
     */
    public static final String AboutPanel_Copyright = "Copyright (c) " + Version.getBuildYear() + " Example Vendor, Inc. All rights reserved.";
    /**
     * The about labels.
     */
    public static final String AboutPanel_Title = "About";
    public static final String AboutPanel_ConsoleVersion = "SymmetricDS Pro Version";
    /**
     * "Name" is shared with ExtensionsPanel_Name, ConnectDatabaseWizard_ChooseExternalId_Name and
     * NodesPanel_RegistrationRequestDialog_Name.
     */
    public static final String AboutPanel_Name = "Name";
    public static final String AboutPanel_SymmetricDSVersion = "SymmetricDS Version";
    public static final String AboutPanel_BuildNumber = "Build Number";
    public static final String AboutPanel_LastRestart = "Last Restart";
    /**
     * One key.
     */
    public static final String AboutPanel_HeapSize = "Total Heap Size";
    public static final String AboutPanel_UsedHeap = "Used Heap Size";
    public static final String AboutPanel_LoadAverage = "Load Average";

    public static final String SupportPanel_Title = "Support";
    /**
     * The paragraph and anchor tags are part of the key.
     */
    public static final String Support_Description = "You can open support tickets with <a href='https://support.vendor.example'>Example Vendor Support</a>.<p>When submitting support tickets it is helpful to provide as much information about your synchronization scenario as possible.  The snapshot function will capture information about the SymmetricDS engine installation in a zip file in the tmp/snapshots directory.  When entering a support ticket, please attach the resulting zip file to the ticket.</p>";
    /**
     * The snapshot buttons.
     */
    public static final String Support_TakeSnapshotButton = "Take Snapshot";
    public static final String Support_ClearSnapshotsButton = "Clear All";
    public static final String Support_ConfirmClear_Title = "Clear All Snapshots?";
    /**
     * One key.
     */
    public static final String Support_ConfirmClear_Description = "All snapshots will be deleted.  Are you sure you want to clear all snapshots?";
    public static final String Support_OldSnapshot_Title = "Old Snapshot";
    /**
     * The number of hours is part of the key.
     */
    public static final String Support_OldSnapshot_Description = "This snapshot is older than 4 hours.  Are you sure you want to download this instead of taking a new one?";
    public static final String Support_Snapshot = "Snapshot";
    public static final String Support_FileSize = "File Size";
    /**
     * This shares the "Created" entry.
     */
    public static final String Support_Created = "Created";
    public static final String Support_CreateTime = "Create Time";

    public static final String MaintenancePanel_Title = "Maintenance";
    /**
     * The maintenance labels.
     */
    public static final String Maintenance_Patch = "Patch";
    /**
     * One key.
     */
    public static final String Maintenance_Description = "This screen allows you to upload patches and restart SymmetricDS.  The restart capability relies on the fact that SymmetricDS is installed as a standalone application and is running as a service.";
    public static final String Maintenance_UploadPatch = "Upload Patch";
    public static final String Maintenance_DownloadPatch = "Download Patch";
    public static final String Maintenance_DeletePatch = "Delete Patch";
    
    /**
     * The module labels.
     */
    public static final String Modules_Description = "This screen allows you to install, upgrade and remove modules.";
    public static final String Modules_ListFiles = "List Files";
    public static final String Modules_ListDependencies = "List Dependencies";
    /**
     * One key.
     */
    public static final String Modules_ModuleId = "Module Id";

    /**
     * The statistics texts.
     */
    public static final String Statistics_Description = "This screen displays the current statistics of the replication over the past 24 hours";
    public static final String Statistics_Title = "Statistics";

    public static final String AbstractEditPanel_ConfirmCancelDialog_Title = "Cancel Editing?";
    /**
     * Two spaces between the sentences.
     */
    public static final String AbstractEditPanel_ConfirmCancelDialog_Description = "Changes will be lost.  Are you sure you want to leave edit mode?";
    /**
     * One key.
     */
    public static final String AbstractEditPanel_FinishEditingDialog_Message = "Please save or cancel changes before leaving screen.";

    /**
     * One %s.
     */
    public static final String ChannelEditPanel_Title = "Edit '%s' Channel";
    public static final String ChannelNewPanel_Title = "New Channel";
    /**
     * One long key.
     */
    public static final String ChannelEditPanel_Description = "Channels group captured data by sets of tables that will be batched up together and transported together.  Once an error occurs on a channel, in order to perserve data consistency, data flow will stop until the error is resolved.  Other channels will continue to be processed.  It is normally a good idea to put related tables together in the same channel.  Channels can also be used to segregate data so deadlocks can be avoided.";

    /**
     * One %s.
     */
    public static final String EditColumnsPanel_Title = "Transform Columns for '%s'";

    public static final String ConsoleUsersEditPanel_Title = "Edit '%s' User";
    public static final String ConsoleUsersNewPanel_Title = "New User";
    /**
     * The HTML markup and one %s.
     */
    public static final String ConsoleUsersEditPanel_Description = "<b>Current authentication methods in use are %s.</b><br/><br/>  User credentials are used to secure the SymmetricDS Pro console.";
    
    /**
     * The key ends with a space.
     */
    public static final String ConsoleRestKeyEditPanel_Description = "REST API Keys are used to authenticate usage of the REST API for read-only or read-write access. ";
    /**
     * One %s.
     */
    public static final String ConsoleRestKeyEditPanel_Title = "Edit '%s' REST API Key";
    public static final String ConsoleRestKeyNewPanel_Title = "New REST API Key";

    public static final String ConsoleRolesEditPanel_Title = "Edit '%s' Role";
    public static final String ConsoleRolesNewPanel_Title = "New Role";
    /**
     * One key.
     */
    public static final String ConsoleRolesEditPanel_Description = "Role credentials are used to customize the SymmetricDS Pro user roles.";

    public static final String DatabaseNotConfiguredPanel_Title = "Database Not Configured";
    public static final String DatabaseNotConfiguredPanel_Caption = "NOTE: A SYSTEM RESTART IS REQUIRED WHEN CHANGING DATABASE PROPERTIES.";
    /**
     * One %s.
     */
    public static final String DatabaseNotConfiguredPanel_NoSettings = "The database settings have not been configured yet.  Please set the following properties in %s";

    public static final String DatabasePanel_Title = "Database";
    /**
     * The database labels.
     */
    public static final String DatabasePanel_JdbcVersion = "JDBC Version";
    public static final String DatabasePanel_DatabaseVersion = "Database Version";
    public static final String DatabasePanel_DatabaseURL = "Database URL";
    public static final String DatabasePanel_DatabaseUser = "Database User";
    public static final String DatabasePanel_DatabaseTime = "Database Time";
    /**
     * The connection pool labels.
     */
    public static final String DatabasePanel_PoolConnections = "Connections in Pool";
    public static final String DatabasePanel_UsedConnections = "Connections in Use";
    public static final String DatabasePanel_IdleConnections = "Connections Idle";

    public static final String DatabaseVerificationPanel_Title = "Database Found!";
    public static final String DatabaseVerificationPanel_Question = "The database settings have been modified and we have successfully connected to a database.  Are these settings correct?";
    /**
     * One key.
     */
    public static final String DatabaseVerificationPanel_Configured = "THE DATABASE WE CONNECTED TO HAS SYMMETRIC TABLES THAT HAVE ALREADY BEEN CONFIGURED.";

    /**
     * ScrollToError and DataForBatch equal the LightDataListTable texts, so each pair shares an
     * entry.
     */
    public static final String DataListTable_ScrollToError = "Scroll to error";
    /**
     * One %s.
     */
    public static final String DataListTable_DataForBatch = "Data for batch %s";
    public static final String DataListTable_InsertDataFor = "Insert data for %s";
    public static final String DataListTable_DeletedDataFor = "Deleted data for %s";
    /**
     * Two %s placeholders.
     */
    public static final String DataListTable_AForB = "%s for %s";
    public static final String DataListTable_NewOldUpdateFor = "New and old update data for %s";

    public static final String LightDataListTable_ScrollToError = "Scroll to error";
    public static final String LightDataListTable_DataForBatch = "Data for batch %s";
    /**
     * The missing-data texts.
     */
    public static final String LightDataListTable_DataForBatch_NotFound = "The stage data is missing.  Use the 'Refresh' button to extract to staging.";
    public static final String LightDataListTable_DataForLoad_NotFound = "The stage data is missing.  This batch is part of a load, which is not eligible for refreshing.";
    public static final String LightDataListTable_InsertDataFor = "Insert data for row %s";
    public static final String LightDataListTable_DeletedDataFor = "Deleted data for row %s";
    /**
     * Two %s placeholders, different from DataListTable_AForB.
     */
    public static final String LightDataListTable_AForB = "Row %s for row %s";
    public static final String LightDataListTable_NewOldUpdateFor = "New and old update data for row %s";

    public static final String ExportPanel_Title = "Export";
    /**
     * One key.
     */
    public static final String ExportPanel_Caption = "Exports the SymmetricDS configuration to a file.  Export as CSV if you intend to import the configuration later.  Export as SQL if you intend to configure another system using database SQL tools.";
    
    /**
     * The extension panel labels.
     */
    public static final String ExtensionsPanel_Title = "Installed Extensions";
    public static final String ExtensionsPanel_Caption = "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.";
    /**
     * One key each.
     */
    public static final String ExtensionsPanel_Installed = "Installed";
    public static final String ExtensionsPanel_Name = "Name";
    public static final String ExtensionsPanel_Type = "Type";
    public static final String ExtensionsPanel_Implementation = "Implementation";
    public static final String ExtensionsPanel_BuiltIn = "Built In";
    public static final String ExtensionsPanel_ExtraInfo = "Extra Info.";
    /**
     * Shared with ConfirmClose_Title.
     */
    public static final String ExtensionsPanel_ConfirmClose_Title = "Close Editor?";
    public static final String ExtensionsPanel_ConfirmClose_Description = "Changes will be lost.  Are you sure you want to close the script editor?";
    
    /**
     * The SQL explorer labels.
     */
    public static final String SqlExporerPanel_Title = "SQL Explorer";
    public static final String SqlExporerPanel_RunAsScript = "Run as script";
    public static final String SqlExporerPanel_ConfigureSettings = "Configure settings";
    public static final String SqlExporerPanel_ExportToExcel = "Export to Excel";
    public static final String SqlExporerPanel_SqlHistory = "Sql History";
    public static final String SqlExporerPanel_RunWhereCursorIs = "Run the statement the cursor is over";
    public static final String SqlExporerPanel_Results = "Results";
    /**
     * %d, the number of rows.
     */
    public static final String SqlExporerPanel_RowsAffected = "Rows Affected: %d";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_MaxResults = "Max Results";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_Delimiter = "Delimiter";
    public static final String SqlExporerPanel_ConfigureSettingsDialog_NullText = "Dispaly Null Text As";
    /**
     * Shared with Checkbox_ResultsAsText.
     */
    public static final String SqlExporerPanel_ConfigureSettingsDialog_ResultsAsText = "Results As Text";
    /**
     * "Settings" is shared.
     */
    public static final String SqlExporerPanel_ConfigureSettingsDialog_Title = "Settings";
    public static final String SqlExporerPanel_Import = "Import";
    public static final String SqlExporerPanel_Export = "Export";
    public static final String SqlExporerPanel_Settings = "Settings";
    
    /**
     * The thread panel texts.
     */
    public static final String CurrentActivityPanel_Caption = "Current running threads on this JVM.";
    public static final String CurrentActivityPanel_Title = "JVM Threads";
    public static final String CurrentActivityPanel_Thread = "Thread";
    public static final String CurrentActivityPanel_Trace = "Trace";
    
    /**
     * One key.
     */
    public static final String Logging_Caption = "Tail the SymmetricDS log file.  You can specify the number of lines to tail below.";
    public static final String ShowPanel_Title = "Logging";
    /**
     * One key.
     */
    public static final String ShowPanel_DebugOn_Tooltip = "Temporarily turn on detailed logging for SymmetricDS";

    /**
     * "Overview" is shared with ConfigScreen_Menu_Overview.
     */
    public static final String OverviewPanel_Title = "Overview";
    /**
     * One long key.
     */
    public static final String OverviewPanel_Description = "Below is an overview of the SymmetricDS configuration.  Configuration that is required for synchronization and is missing will be indicated by a warning symbol.  The Add Table(s) Wizard is also available from this screen.  You can also Export and Import your configuration from this screen.";
    /**
     * A single space after the first period, while GroupsEditPanel_Description has two, so they
     * are separate keys.
     */
    public static final String OverviewPanel_GroupsDescription = "Nodes are assigned to a group. Groups are used to designate which tables that data will be captured for and which tables the captured data will be targeted for.";
    public static final String OverviewPanel_GroupLinksDescription = "Group links define which groups will be the source of data capture and which groups the data will be targeted for. They also define the way data will be moved from the source to the target.";
    public static final String OverviewPanel_RoutersDescription = "Routers define more specifically which captured data from a source node should be sent to which specific nodes in a target group, all within the context of the group link.";
    /**
     * A prefix of ChannelEditPanel_Description, but still a separate key.
     */
    public static final String OverviewPanel_ChannelsDescription = "Channels group captured data by sets of tables that will be batched up together and transported together.";
    public static final String OverviewPanel_TableCaptureDescription = "Table capture is a representation of tables for which data is captured to be routed to another system.";
    public static final String OverviewPanel_TableRoutingDescription = "Table routing will link table capture and routers.";
    /**
     * Equal to TableGroupsEditPanel_Description, so one entry; the hierarchy text below likewise.
     */
    public static final String OverviewPanel_TableGroupsDescription = "Table groups are used to sync tables together as a dependent unit.";
    public static final String OverviewPanel_TableGroupHiersDescription = "Table group hierarchies are relationships between tables used to find dependent data.";
    public static final String OverviewPanel_FileCaptureDescription = "File capture is a representation of the files monitored for changes to be captured and routed to another system.";
    /**
     * With its period this differs from FileRouterEditPanel_Description, which has none.
     */
    public static final String OverviewPanel_FileRoutingDescription = "File routing will link file capture and routers.";
    /**
     * The escaped quotes are part of the key.
     */
    public static final String OverviewPanel_ConflictsDescription = "Conflicts determine if an insert, update or delete is in \"conflict\" due to the target data row not being consistent with the source data prior to the insert/update/delete.";
    public static final String OverviewPanel_TransformsDescription = "Transforms allow you to manipulate data on a source or target node, as the data is being loaded or extracted.";
    public static final String OverviewPanel_LoadFiltersDescription = "Load filters are a way to take a specific action when a row of data is loaded by SymmetricDS at a destination database node.";
    public static final String OverviewPanel_GroupletsDescription = "Grouplets are used to designate that synchronization should only affect an explicit subset of nodes in a group.";
    /**
     * Shared with ExtensionsPanel_Caption.
     */
    public static final String OverviewPanel_ExtensionsDescription = "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.";

    /**
     * The group panel texts.
     */
    public static final String GroupsEditPanel_Title = "Configure Groups";
    public static final String GroupsEditPanel_Description = "Nodes are assigned to a group.  Groups are used to designate which tables that data will be captured for and which tables the captured data will be targeted for.";
    /**
     * Three %s placeholders.
     */
    public static final String GroupsEditPanel_DeleteError = "The node '%s' is referenced by the node group link (%s, %s).";

    public static final String MonitorEditPanel_Title = "Configure Monitors";
    /**
     * One key.
     */
    public static final String MonitorEditPanel_Description = "Monitors watch the system for problems and record an event when a configured threshold is exceeded.";
    public static final String MonitorForm_ConfirmInsight_Header = "Confirm Changes";
    /**
     * The escaped quotes are part of the key.
     */
    public static final String MonitorForm_ConfirmInsight_Description = "You checked the \"Is Insight\" box. Insights don't trigger notifications and they're displayed via the Dashboard tab's Insight Manager and Insights Dialog instead of the Manage Monitors screen. Are you sure that you want to save your changes?";

    public static final String GroupLinksEditPanel_Title = "Configure Group Links";
    /**
     * One key.
     */
    public static final String GroupLinksEditPanel_Description = "A group link defines which groups will be the source of data capture and which groups the captured data will be targeted for.  The link defines the way data will be moved from the source to the target.";

    public static final String TableGroupsEditPanel_Title = "Configure Table Groups";
    /**
     * One key.
     */
    public static final String TableGroupsEditPanel_Description = "Table groups are used to sync tables together as a dependent unit.";

    public static final String TableGroupHiersEditPanel_Title = "Configure Table Group Hierarchies";
    /**
     * One key.
     */
    public static final String TableGroupHiersEditPanel_Description = "Table group hierarchies are relationships between tables used to find dependent data.";

    public static final String IncomingBatchPanel_Title = "Incoming Batches";
    /**
     * One key.
     */
    public static final String IncomingBatchPanel_Browse = "Browse incoming batches that are being loaded or have been loaded.";
    /**
     * One %s.
     */
    public static final String IncomingBatchPanel_ErrorFor = "Error for Batch %s";

    /**
     * %d.
     */
    public static final String BatchPanel_MaxNodesToDisplay = "Only %d nodes can be selected at a time";
    public static final String BatchPanel_StagingCleared = "Staging was cleared for the selected batches.";
    /**
     * One key.
     */
    public static final String BatchPanel_StagingNotCleared = "Unable to clear staging.  A selected batch may currently be processing.";
    public static final String BatchPanel_TableCacheCleared = "Table metadata cache was cleared.";
    public static final String BatchPanel_ShowSymBatches = "Show system channels";

    /**
     * %d.
     */
    public static final String ConflictStatus = "Conflict (%d)";

    /**
     * %d, the statement number; the outgoing text uses %d for the data id.
     */
    public static final String IncomingConflictDescription = "A conflict occured on statement %d in the batch";
    public static final String OutgoingConflictDescription = "A conflict occured for data id %d in the batch.  Conflicts can be resolved on the incoming batch.";

    public static final String UninstallPanel_Title = "Uninstall";
    /**
     * One key.
     */
    public static final String UninstallPanel_Caption = "Uninstalls all SymmetricDS objects from the database of the current node.";
    public static final String UninstallPanel_Failure = "The uninstall failed.  Please check the log file for details.";
    /**
     * One %s, three spaces and a newline.
     */
    public static final String UninstallPanel_Confirm = "About to uninstall '%s'.   This will remove all SymmetricDS artifacts from the database and data will no longer be captured.\n Are you sure?";
    /**
     * %s for the count.
     */
    public static final String UninstallPanel_Confirm_All = "About to uninstall %s nodes on this instance.   This will remove all SymmetricDS artifacts from the database and data will no longer be captured.\n Are you sure?";

    
    public static final String ImportPanel_Title = "Import";
    /**
     * The import texts.
     */
    public static final String ImportPanel_Caption = "Imports a SymmetricDS configuration from a CSV file.";
    /**
     * One key.
     */
    public static final String ImportPanel_Warning = "There is an existing configuration in place.  If you import a new configuration it will replace the current configuration.";
    public static final String ImportPanel_Success = "The import succeeded.";



    // ============================================
    // == FIELDS ==================================

    public static final String ImportPanel_Failure = "The import failed.  Please check the log file for details.";

    /**
     * One key.
     */
    public static final String ImportPanel_WrongType = "The import failed: Invalid file format. Accepted formats: CSV, SQL.";

    /**
     * One %s in parentheses.
     */
    public static final String ImportPanel_MissingCurrentGroup = "The import failed: The configuration doesn't contain the current node group (%s).";

    public static final String ImportPanel_ImportAnyway_Header = "Missing Current Node Group";

    /**
     * The leading space is part of the key.
     */
    public static final String ImportPanel_ImportAnyway_Description = " Import this configuration anyway?";

    /**
     * The activity texts.
     */
    public static final String PullActivityPanel_Title = "Pull Activity";

    public static final String PullActivityPanel_Caption = "Lists information about nodes that are to be pulled by this node.";

    public static final String PushActivityPanel_Title = "Push Activity";

    public static final String PushActivityPanel_Caption = "Lists information about nodes that are to be pushed to by this node.";

    /**
     * Three %d placeholders: threads, nodes, channels. The singular variant below is a separate
     * key.
     */
    public static final String AvailableThreads_Caption = "There are %d threads available for communicating with %d nodes on %d channels.";

    /**
     * The same three placeholders.
     */
    public static final String AvailableThread_Caption = "There is %d thread available for communicating with %d nodes on %d channels.";

    public static final String JobsPanel_Title = "Manage Jobs";

    public static final String JobsPanel_Caption = "These are background processes that perform various functions on a periodic schedule for this node.";

    /**
     * %d.
     */
    public static final String JobsPanel_Clustering = "Clustering is enabled and there are %d instances in the cluster.";

    public static final String JobsPanel_NotClustering = "Clustering is not enabled.";

    /**
     * One key.
     */
    public static final String JobsPanel_Edit_Title = "Please enter either a numeric period in milliseconds that represents the frequency that the job will run or a valid cron expression.";

    public static final String JobsPanel_Edit_Schedule_Title = "Edit Schedule";

    public static final String JobsPanel_Edit_Schedule_Header = "Schedule";

    /**
     * Six literals joined at compile time. Each example uses six fields, and the list tags are
     * part of the key.
     */
    public static final String JobsPanel_Edit_Example = "Examples<ul><li><b>0 0 * * * *</b> the top of every hour of every day.</li>" +
            "<li><b>*/10 * * * * *</b> every ten seconds.</li>" +
            "<li><b>0 0 8-10 * * *</b> 8, 9 and 10 o'clock of every day.</li>" +
            "<li><b>0 0/30 8-10 * * *</b> 8:00, 8:30, 9:00, 9:30 and 10 o'clock every day.</li>" +
            "<li><b>0 0 9-17 * * MON-FRI</b> on the hour nine-to-five weekdays</li>" +
            "<li><b>0 0 0 25 12 ?</b> every Christmas Day at midnight</li></ul>";

    /**
     * One %s.
     */
    public static final String JobsPanel_JobRunning_Message = "Note that the job is running on %s.  It will run to completion and then the job will not start again until it is reenabled.";

    public static final String JobsPanel_JobRunning_Warning = "WARNING";

    /**
     * One key.
     */
    public static final String ConfigJobsPanel_Cannot_Match_Lock = "Job Name cannot match existing cluster lock.";

    /**
     * "License Violation" is shared with ViolationEditPanel_Title and
     * ConfigCanvas_LicenseViolation.
     */
    public static final String LicenseViolationPanel_Title = "License Violation";

    /**
     * One key.
     */
    public static final String LicenseKeyWindow_Caption = "Missing or Invalid License Key";

    public static final String LicenseKeyEditPanel_Title = "License Key";

    public static final String LicenseKeyEditPanel_Help = "The license key is a block of encoded text with your license information that activates the web console.  Login to https://support.vendor.example/ to access your current license keys.";

    public static final String LicenseKeyEditPanel_Caption = "Paste the license key here:";

    /**
     * Shared with SecurityEditPanel_Effective.
     */
    public static final String LicenseKeyEditPanel_EffectiveDate = "Effective Date:";

    /**
     * Shared with SecurityEditPanel_Expiration.
     */
    public static final String LicenseKeyEditPanel_ExpirationDate = "Expiration Date:";

    public static final String LicenseKeyEditPanel_Holder = "Holder:";

    public static final String LicenseKeyEditPanel_LicenseInfo = "License Info:";

    /**
     * Named LicenseTier but keyed "Product Edition:".
     */
    public static final String LicenseKeyEditPanel_LicenseTier = "Product Edition:";

    public static final String LicenseKeyEditPanel_MaxNodes = "Max Nodes:";

    public static final String LicenseKeyEditPanel_MaxTables = "Max Tables:";

    public static final String LicenseKeyEditPanel_MaxRows = "Max Rows:";

    public static final String LicenseKeyEditPanel_MobileMultiplier = "Mobile Multiplier:";

    public static final String LicenseKeyEditPanel_CompareRepair = "Compare Repair:";

    public static final String LicenseKeyEditPanel_MaxBuildTime = "Max Maintentance:";

    public static final String LicenseKeyEditPanel_InstanceID = "Instance ID:";

    /**
     * One key.
     */
    public static final String LicenseKeyEditPanel_Unlimited = "Unlimited";

    /**
     * "Never" is shared with UpdateReminder_Never.
     */
    public static final String LicenseKeyEditPanel_Never = "Never";

    public static final String LicenseKeyEditPanel_Warning_Missing = "Please install a license key. New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers can log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>.";

    /**
     * The warning texts.
     */
    public static final String LicenseKeyEditPanel_Warning_Expired = "Expired license key.  Please install a new license key.";

    public static final String LicenseKeyEditPanel_Warning_Max_Maint = "The current software was upgraded past the maximum maintenance date.";

    public static final String LicenseKeyEditPanel_Warning_InstanceId = "Instance ID does not match the current server instance.";

    public static final String LicenseKeyEditPanel_Missing_Root_InstanceId = "Temporary failure to validate license key. Try again later.";

    public static final String LicenseKeyEditPanel_Invalid_Subject = "Invalid license key from another product.  Use a SymmetricDS license key.";

    /**
     * One %s.
     */
    public static final String LicenseKeyEditPanel_Warning_Current_InstanceId = "Current Instance ID: %s";

    /**
     * The window texts.
     */
    public static final String LicenseKeyEditPanel_Window_Title = "Install License Key";

    public static final String LicenseKeyEditPanel_Window_Fail_Title = "License Key Failed";

    /**
     * One key.
     */
    public static final String LicenseKeyEditPanel_Window_Fail_Message = "Invalid key.  Make sure you are pasting all of the license key text.";

    public static final String LicenseKeyEditPanel_Window_Fail_Expired = "Cannot install a license key that has already expired.";

    public static final String LicenseKeyEditPanel_Window_Fail_Max_Maint = "Cannot install a license key that has a maintenance date older than the software version.";

    public static final String LicenseKeyEditPanel_Window_Fail_InstanceId = "Cannot install a license key that is assigned to another server instance.";

    public static final String LicenseKeyEditPanel_Window_Missing_InstanceId = "This software version requires a perpetual license key to include the instance ID.";

    public static final String LicenseKeyEditPanel_Window_Invalid_Subject = "Cannot install a license key from another product.  Use a SymmetricDS license key.";

    /**
     * The close and save tooltips.
     */
    public static final String LicenseKeyEditPanel_Window_Close = "Close the dialog without saving the license key";

    public static final String LicenseKeyEditPanel_Window_Save = "Save the license key and close the dialog";

    public static final String ViolationEditPanel_Title = "License Violation";

    /**
     * The certificate labels.
     */
    public static final String SecurityEditPanel_Subject = "Subject:";

    public static final String SecurityEditPanel_Issuer = "Issuer:";

    public static final String SecurityEditPanel_Key_Type = "Key Type:";

    public static final String SecurityEditPanel_Effective = "Effective Date:";

    public static final String SecurityEditPanel_Expiration = "Expiration Date:";

    /**
     * The action labels.
     */
    public static final String SecurityEditPanel_Import = "Import certificate and key from file";

    public static final String SecurityEditPanel_Backup = "Backup certificate and key to file";

    public static final String SecurityEditPanel_Export = "Export certificate to file";

    public static final String SecurityEditPanel_Generate = "Generate self-signed certificate";

    /**
     * One key each.
     */
    public static final String SecurityEditPanel_Import_Window = "Import certificate";

    public static final String SecurityEditPanel_View_Window = "View certificate";

    /**
     * The import choices.
     */
    public static final String SecurityEditPanel_Import_File = "Import File";

    public static final String SecurityEditPanel_Import_URL = "Import URL";

    /**
     * One %s.
     */
    public static final String SecurityPanelTab_NotSupported = "%s is not supported.";

    public static final String SecurityPanelTabBreakGlass = "Break Glass";

    public static final String SecurityPanelTabBreakGlass_InUse = "In Use";

    /**
     * One key.
     */
    public static final String SecurityPanelTabBreakGlass_SetExpiration = "When should the glass break expire?";

    /**
     * Each expiry choice is its own key.
     */
    public static final String SecurityPanelTabBreakGlass_15Minutes = "In 15 Minutes";

    public static final String SecurityPanelTabBreakGlass_30Minutes = "In 30 Minutes";

    public static final String SecurityPanelTabBreakGlass_1Hour = "In 1 Hour";

    public static final String SecurityPanelTabBreakGlass_2Hours = "In 2 Hours";

    public static final String SecurityPanelTabBreakGlass_4Hours = "In 4 Hours";

    public static final String SecurityPanelTabBreakGlass_8Hours = "In 8 Hours";

    public static final String SecurityPanelTabBreakGlass_1Day = "In 1 Day";

    /**
     * One %s.
     */
    public static final String SecurityPanelTabBreakGlass_Password = "Password for user '%s'";

    /**
     * One %s in quotes.
     */
    public static final String SecurityPanelTabBreakGlass_Password_Description = "The password is \"%s\".  This password cannot be retrieved again.";

    public static final String SecurityPanelTabBreakGlass_ConfirmExpiration = "Confirm Expiration";

    /**
     * One %s.
     */
    public static final String SecurityPanelTabBreakGlass_ConfirmExpiration_Description = "Are you sure you want to expire the glass break for user '%s'?";

    /**
     * The wizard texts.
     */
    public static final String ImportCertWizard_Header = "Import Certificate Wizard";

    public static final String ImportCertWizard_ImportFailed = "Import Failed";

    public static final String ImportCertWizard_ConnectionFailure = "Failed to connect to URL";

    public static final String ImportCertWizard_SslFailure = "Failed to initialize SSL context";

    /**
     * One key.
     */
    public static final String ImportCertWizard_CouldNotInstall = "Couldn't install any of the certificates from the URL into the trusted keystore";

    public static final String ImportCertWizard_CouldNotRetrieve = "Couldn't retrieve the certificate chain from the URL";

    public static final String ImportCertWizard_UrlScreen_Header = "Import URL";

    public static final String ImportCertWizard_UrlScreen_Description = "Provide the URL that you want to use to import certificates.";

    /**
     * "URL" is shared with DefineEndpointSidebar_Url.
     */
    public static final String ImportCertWizard_UrlScreen_Url = "URL";

    /**
     * Shared with DeployWizard_EndpointScreen_SyncUrlDialog_Invalid.
     */
    public static final String ImportCertWizard_UrlScreen_Invalid = "Invalid URL";

    /**
     * One key.
     */
    public static final String ImportCertWizard_UrlScreen_NotHttps = "URL must use HTTPS protocol";

    public static final String ImportCertWizard_AliasScreen_Header = "Select which certificate to import";

    public static final String ImportCertWizard_PasswordScreen_Header = "Enter password to access certificate";

    /**
     * The private and trusted questions are separate keys.
     */
    public static final String ImportCertWizard_ImportScreen_Question_Private = "Import this certificate into the private keystore?";

    public static final String ImportCertWizard_ImportScreen_Question_Trusted = "Import this certificate into the trusted keystore?";

    public static final String ImportCertWizard_ImportScreen_Invalid = "This certificate is not valid!";

    public static final String ImportCertWizard_ImportScreen_Untrusted = "This certificate's parent signing authority isn't installed in the trusted keystore";

    public static final String ImportCertWizard_SendScreen_Header = "Send certificate to other nodes";

    public static final String ImportCertWizard_SendScreen_Header_Multi = "Send certificates to other nodes";

    /**
     * Three literals joined at compile time, with one %s for the node. The numbers in the text are
     * part of the key.
     */
    public static final String ImportCertWizard_SendScreen_Description = "Would you like to send the imported certificate to other nodes and install it into their "
            + "trusted keystores? This will help other nodes communicate with the %s node in the future. Note that the certificate cannot be sent to nodes that are "
            + "running SymmetricDS 3.12.1 or earlier and it can be sent across a maximum of 2 group links.";

    public static final String ImportCertWizard_SendScreen_Description_Multi = "Would you like to send the imported certificates to other nodes and install them "
            + "into their trusted keystores? This will help other nodes communicate with the %s node in the future. Note that the certificates cannot be sent to nodes "
            + "that are running SymmetricDS 3.12.1 or earlier and they can be sent across a maximum of 2 group links.";

    /**
     * Each singular text and its Multi variant are separate keys.
     */
    public static final String ImportCertWizard_SendScreen_Yes = "Yes, send the certificate to other nodes";

    public static final String ImportCertWizard_SendScreen_Yes_Multi = "Yes, send the certificates to other nodes";

    public static final String ImportCertWizard_SendScreen_No = "No, don't send the certificate to other nodes";

    public static final String ImportCertWizard_SendScreen_No_Multi = "No, don't send the certificates to other nodes";

    /**
     * The registration texts.
     */
    public static final String NodeRegistrationPanel_Title = "Node Registration";

    /**
     * Two literals joined at compile time.
     */
    public static final String NodeRegistrationPanel_Help = "This node is currently unregistered with the server."
            + "  Please wait while the node is registered.";

    /**
     * This shares the "Node Group:" entry; External ID: and Sync URL: below are shared as well.
     */
    public static final String NodeRegistrationPanel_NodeGroup = "Node Group:";

    public static final String NodeRegistrationPanel_ExternalId = "External ID:";

    public static final String NodeRegistrationPanel_SyncUrl = "Sync URL:";

    /**
     * One key.
     */
    public static final String NodeRegistrationPanel_RegistrationUrl = "Registration URL:";

    public static final String NodeRegistrationPanel_Status = "Status:";

    public static final String NodeRegistrationPanel_NextAttempt = "Next Attempt:";

    public static final String NodeRegistrationPanel_NumberAttempts = "Number of Attempts:";

    /**
     * The trailing dots are part of the key.
     */
    public static final String NodeRegistrationPanel_RegistrationInit = "Initializing Registration...";

    public static final String NodeRegistrationPanel_RegistrationStarting = "Attempting to Register with Server...";

    public static final String NodeRegistrationPanel_PreparingReplication = "Preparing Replication...";

    /**
     * One key.
     */
    public static final String NodeRegistrationPanel_Authorize_Title = "Authorization Needed";

    public static final String NodeRegistrationPanel_Authorize_Info = "Authorize node registration";

    /**
     * The failed engine texts.
     */
    public static final String FailedEnginesPanel_Title = "Failed Engines";

    public static final String FailedEnginesPanel_Help = "The following engine(s) failed to start.";

    /**
     * Shared with NodePanel_InstanceId.
     */
    public static final String FailedEnginesPanel_InstanceId = "Instance Id";

    /**
     * Shared with MailServerEditPanel_Hostname.
     */
    public static final String FailedEnginesPanel_Hostname = "Hostname";

    /**
     * Shared with NodesPanel_RegistrationRequestDialog_IP_Address.
     */
    public static final String FailedEnginesPanel_Ip_Address = "IP Address";

    public static final String FailedEnginesPanel_Heartbeat = "Last Heartbeat Time";

    public static final String FailedEnginesPanel_ConfirmTakeOwnership_Title = "Confirm Take Ownership";

    /**
     * One %s.
     */
    public static final String FailedEnginesPanel_ConfirmTakeOwnership = "This will give exclusive ownership of the SymmetricDS database to instance ID '%s'.  Are you sure?";

    public static final String MailServerEditPanel_Title = "Mail Server";

    /**
     * Two literals joined at compile time; the second starts with two spaces.
     */
    public static final String MailServerEditPanel_Help = "The mail server is a SMTP server used to send email notifications about batch errors and resource usage."
            + "  Use the Configure->Monitors and Notifications screens to configure what email notifications to receive.";

    public static final String MailServerEditPanel_Hostname = "Hostname";

    /**
     * One key.
     */
    public static final String MailServerEditPanel_Transport = "Transport";

    /**
     * Shared with DefineEndpointSidebar_Port.
     */
    public static final String MailServerEditPanel_Port = "Port";

    public static final String MailServerEditPanel_From = "From Address";

    public static final String MailServerEditPanel_Use_Tls = "Use StartTLS";

    public static final String MailServerEditPanel_Use_Auth = "Use authentication";

    /**
     * The option labels.
     */
    public static final String MailServerEditPanel_Use_Ssl_Auth = "Use SSL authentication";

    public static final String MailServerEditPanel_Allow_Untrusted_Cert = "Allow untrusted cert";

    public static final String MailServerEditPanel_User = "User";

    /**
     * This shares the "Password" entry.
     */
    public static final String MailServerEditPanel_Password = "Password";

    /**
     * One key.
     */
    public static final String MailServerEditPanel_Enter_Email = "Enter the email address where the test message should be sent:";

    /**
     * Shared with Button_Test_Email.
     */
    public static final String MailServerEditPanel_Send_Test = "Send Test Email";

    public static final String NotificationEditPanel_Title = "Configure Notifications";

    /**
     * Two literals joined at compile time.
     */
    public static final String NotificationEditPanel_Description = "Notifications send the user a message when a "
            + "monitor finds a problem, such as logging an error or sending an email.";

    /**
     * The node state labels.
     */
    public static final String NodePanel_NotConfigured = "Not Configured";

    public static final String NodePanel_NotRegistered = "Not Registered";

    public static final String NodePanel_Started = "Started";

    /**
     * Shared with Stopped.
     */
    public static final String NodePanel_Stopped = "Stopped";

    public static final String NodePanel_Instances = "Instances";

    /**
     * Shared with FailedEnginesPanel_InstanceId.
     */
    public static final String NodePanel_InstanceId = "Instance Id";

    public static final String NodePanel_ClientNodes = "Client Nodes";

    public static final String NodePanel_OutgoingErrors = "Outgoing Errors";

    public static final String NodePanel_IncomingErrors = "Incoming Errors";

    public static final String NodesPanel_Title = "Manage Nodes";

    /**
     * One key.
     */
    public static final String NodesPanel_Help = "Manage nodes and view their status.";

    /**
     * One key.
     */
    public static final String NodesPanel_WriteOnlyMessage = "* denotes a read-only or write-only node";

    /**
     * One %s.
     */
    public static final String NodesPanel_Caption = "The following are a list of nodes that communicate either directly or indirectly (through a tier) to %s.";

    /**
     * Two %s placeholders: the minutes, then the parameter name.
     */
    public static final String NodesPanel_Table_Caption = "A node is considered offline if it has not checked in within the past %s minutes."
            + "  This value can be changed by changing the %s parameter.";

    public static final String NodesPanel_MissingNodeSecurity = "Missing Node Security";

    /**
     * The node status labels.
     */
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

    /**
     * Shared with Paused.
     */
    public static final String NodesPanel_Paused = "Paused";

    public static final String NodesPanel_Offline = "Offline";

    public static final String NodesPanel_Locked_Out = "Locked Out";

    /**
     * The priority labels.
     */
    public static final String NodesPanel_Priority = "Priority";

    public static final String NodesPanel_Priority_Normal = "Normal";

    public static final String NodesPanel_Priority_High = "High";

    /**
     * The registration time labels.
     */
    public static final String NodesPanel_RegistrationNotBefore = "Registration Not Before";

    public static final String NodesPanel_RegistrationNotAfter = "Registration Not After";

    public static final String NodesPanel_RegistrationTime = "Registration Time";

    public static final String NodesPanel_LoadTime = "Load Time";

    public static final String NodesPanel_ReverseLoadTime = "Reverse Load Time";

    /**
     * One key.
     */
    public static final String NodesPanel_CopySyncUrl = "Copy Sync URL";

    public static final String NodesPanel_OpenRegistration_Title = "Open Registration";

    /**
     * One key.
     */
    public static final String NodesPanel_OpenRegistration_Caption = "Please select the group and the external id of the node that registration will be opened for.";

    /**
     * The question marks are part of the keys.
     */
    public static final String NodesPanel_OpenRegistration_InitialLoad = "Initial Load?";

    public static final String NodesPanel_OpenRegistration_ReverseInitialLoad = "Reverse Initial Load?";

    /**
     * One %s.
     */
    public static final String NodesPanel_ManageNode_Title = "Manage Node %s";

    /**
     * Two %s placeholders.
     */
    public static final String NodesPanel_ManageNode_Status = "%s is currently %s";

    /**
     * One %s and a newline.
     */
    public static final String NodesPanel_ManageNode_RemoveRegistrationConfirm = "About to remove the registration for %s selected nodes.\nSelected nodes will have replication paused until registration is allowed.";

    /**
     * One %s, a newline, then two spaces.
     */
    public static final String NodesPanel_ManageNode_AllowRegistrationConfirm = "About to ALLOW the registration request for %s selected nodes.\n  Are you sure?";

    public static final String NodesPanel_ManageNode_RejectRegistrationConfirm = "About to REJECT the registration request for %s selected nodes.\n  Are you sure?";

    public static final String NodesPanel_ManageNode_ReregisterConfirm = "About to reopen registration for %s selected nodes.  Are you sure?";

    public static final String NodesPanel_ManageNode_SendLoadConfirm = "About to send initial load to %s.  Are you sure?";

    public static final String NodesPanel_ManageNode_SendLoadMultipleConfirm = "About to send initial load to %s selected nodes.  Are you sure?";

    public static final String NodesPanel_ManageNode_ReceiveLoadConfirm = "About to receive initial load from %s.  Are you sure?";

    public static final String NodesPanel_ManageNode_ReceiveLoadMultipleConfirm = "About to receive initial load from %s selected nodes.  Are you sure?";

    /**
     * One %s and a newline.
     */
    public static final String NodesPanel_ManageNode_UninstallConfirm = "About to uninstall %s.\n  Are you sure?";

    /**
     * One %s and newlines.
     */
    public static final String NodesPanel_ManageNode_UninstallServerConfirm = "About to uninstall SERVER node %s.\n\nThis will uninstall all local clients and unregister all remote clients.\nAre you sure?";

    public static final String NodesPanel_ManageNode_UninstallMultipleConfirm = "About to uninstall %s selected nodes.\nSelected nodes will be removed from the database and have their engine file deleted.";

    public static final String NodesPanel_Filter = "Filter:";

    /**
     * One key.
     */
    public static final String NodesPanel_ChooseTableTriggersWindow = "Select Tables to Reload";

    /**
     * One key.
     */
    public static final String NodesPanel_NodeHostWindow = "Node Host Information";

    public static final String NodesPanel_RegistrationRequestDialog_Title = "Registration Request Information";

    public static final String NodesPanel_RegistrationRequestDialog_Name = "Name";

    public static final String NodesPanel_RegistrationRequestDialog_Value = "Value";

    /**
     * Shared with JobHistory_HostName.
     */
    public static final String NodesPanel_RegistrationRequestDialog_Host_Name = "Host Name";

    /**
     * Shared with FailedEnginesPanel_Ip_Address.
     */
    public static final String NodesPanel_RegistrationRequestDialog_IP_Address = "IP Address";

    /**
     * One key.
     */
    public static final String NodesPanel_RegistrationRequestDialog_Attempt_Count = "Attempt Count";

    public static final String NodesPanel_RegistrationRequestDialog_Registered_Node_Id = "Registered Node Id";

    /**
     * This shares the "Error Message" entry.
     */
    public static final String NodesPanel_RegistrationRequestDialog_Error_Message = "Error Message";

    /**
     * Two %s placeholders: the count, then the group.
     */
    public static final String NodesPanel_ChooseTableTriggersWindow_Instructions = "Table reload events will be sent for %s nodes in the %s group.  "
            + "Please select the tables that should be reloaded from the list below.";

    /**
     * One key.
     */
    public static final String NodesPanel_ChooseTableToSyncSchemasWindow = "Select Tables to Sync Schemas";

    /**
     * One %s.
     */
    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_Instructions = "Table schema will be sent to %s nodes.";

    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeIndices = "Exclude indices";

    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeForeignKeys = "Exclude foreign keys";

    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_ExcludeDefaultValues = "Exclude default values";

    /**
     * Two %s placeholders: the tables, then the nodes.
     */
    public static final String NodesPanel_ChooseTableToSyncSchemasWindow_Confirm = "You selected %s tables to synchronize schemas for %s nodes.  Are you sure?";

    /**
     * The send dialog headers.
     */
    public static final String NodesPanel_SendDialog_FirstHeader = "Choose what to send:";

    public static final String NodesPanel_SendDialog_SecondHeader = "Choose target for send:";


    /**
     * One key.
     */
    public static final String FileCaptureEditPanel_Help_TriggerId = "The file id is a unique user provided id by which the file capture definition can be referenced.  It is usually named after the file or directory itself.";
    /**
     * One %s.
     */
    public static final String FileRouterEditPanel_Title = "Edit '%s' File Routing";
    public static final String FileRouterNewPanel_Title = "New File Router";
    public static final String FileRouterEditPanel_Description = "File routing will link file capture and routers";
    /**
     * One key.
     */
    public static final String TableCapturePanel_MissingTableCapture = "Missing Table Capture";
    /**
     * The key ends with two spaces.
     */
    public static final String TableCapturePanel_Description = "Below is a list of tables that are expected to be set up for capture on this node.  If the table capture is missing or could not be set up there will be an indication.  ";
    /**
     * Shared with TableSelectionPanel_Show_Sym_Tables.
     */
    public static final String TableCapturePanel_Show_Sym_Tables = "Show sym_ tables";
    public static final String TableCapturePanel_Reconfigure_Confirm_Title = "Confirm Reconfigure Table Capture";
    /**
     * One %s.
     */
    public static final String TableCapturePanel_Reconfigure_Confirm = "Do you want to reconfigure the selected %s table(s) for capture?";
    public static final String TableCapturePanel_ReconfigureAll_Confirm = "Do you want to reconfigure all tables for capture?";
    public static final String TableCapturePanel_Reconfigure_Confirm_Force = "Force reconfigure even if no changes are detected";
    public static final String TableCapturePanel_Inactivate_Confirm = "Do you want to inactivate capture for %s table(s)?";
    /**
     * One %s each.
     */
    public static final String TableCapturePanel_View_Text_Title = "View Text of '%s' Trigger";
    public static final String TableCapturePanel_View_Text_No_Triggers = "There are no insert, update, or delete triggers associated with the id '%s'.";
    public static final String TableCapturePanel_Active = "Active";
    /**
     * The key ends with two spaces.
     */
    public static final String ConsoleEventsPanel_Description = "Below is a list of events that have occurred in the web console.  ";
    public static final String DbExportDialog_Title = "Database Export";
    /**
     * Shared with DbFillDialog_Tables_Description and TableSelectionPanel_Description.
     */
    public static final String DbExportDialog_Tables_Description = "Please select from the following tables";
    /**
     * Shared with DbFillDialog_Options_Description. DbImportDialog_Description says "select" and
     * is a different key.
     */
    public static final String DbExportDialog_Options_Description = "Please choose from the following options";
    /**
     * The export labels.
     */
    public static final String DbExportDialog_Format = "Format";
    public static final String DbExportDialog_Compatibility = "Compatibility";
    public static final String DbExportDialog_Create_Info = "Create Tables";
    public static final String DbExportDialog_DropTables = "Drop Tables";
    public static final String DbExportDialog_Data = "Insert Data";
    public static final String DbExportDialog_Foreign_Keys = "Create Foreign Keys";
    public static final String DbExportDialog_Indices = "Create Indices";
    public static final String DbExportDialog_Quoted_Identifiers = "Qualify with Quoted Identifiers";
    /**
     * One key.
     */
    public static final String DbExportDialog_FormatAction = "Format is required";
    public static final String DbExportDialog_CompatibilityAction = "Compatiblity for SQL Format";
    public static final String DbExportDialog_File_Button = "Export as a file";
    public static final String DbExportDialog_Editor_Button = "Export to the SQL Editor";
    public static final String DbExportDialog_Export_Options = "Export Options";
    public static final String DbImportDialog_Title = "Database Import";
    /**
     * One key.
     */
    public static final String DbImportDialog_Description = "Please select from the following options";
    public static final String DbImportDialog_Force = "Force";
    public static final String DbImportDialog_Ignore = "Ignore";
    public static final String DbImportDialog_Replace = "Replace";
    public static final String DbImportDialog_Alter = "Alter";
    /**
     * One key.
     */
    public static final String DbImportDialog_Alter_Case = "Alter Case";
    public static final String DbFillDialog_Title = "Database Fill";
    public static final String DbFillDialog_Tables_Description = "Please select from the following tables";
    public static final String DbFillDialog_Options_Description = "Please choose from the following options";
    /**
     * The parentheses are part of the key.
     */
    public static final String DbFillDialog_Continue = "Continue (ignore ANY errors and continue to modify)";
    public static final String DbFillDialog_Cascade = "Cascade (include FK dependent tables not included in selected tables)";
    /**
     * This shares the "Confirm" entry.
     */
    public static final String DbFillDialog_Confirm_Window_Caption = "Confirm";
    /**
     * One key.
     */
    public static final String DbFillDialog_Confirm_Message = "Are you sure?  Please note that this will effect data in the selected tables.  Make sure you have a backup of your data.";
    /**
     * Shared with Button_DbFill and Button_Cancel.
     */
    public static final String DbFillDialog_Confirm_Ok_Caption = "Fill...";
    public static final String DbFillDialog_Confirm_Cancel_Caption = "Cancel";
    public static final String TableSelectionPanel_Description = "Please select from the following tables";
    public static final String TableSelectionPanel_Show_Sym_Tables = "Show sym_ tables";
    public static final String TableSelectionPanel_Show_Configured_Tables = "Show configured tables only";
    public static final String ViewPropertiesWindow_Title = "View Properties";
    public static final String InsertDialog_Title = "Insert Into";
    public static final String SettingsDialog_Title = "Sql Explorer Settings";
    /**
     * One key.
     */
    public static final String FileSyncPanel_FileSync_Disabled = "File Sync is currently disabled.";
    /**
     * Newlines and parentheses are part of the key.
     */
    public static final String FileSyncPanel_FileSync_ConfirmEnable = "Enable file sync for all nodes?\n\n  (For only certain nodes, use the Configure->Parameters screen to enable them with the file.sync.enable parameter.)";
    public static final String FileSyncPanel_No_FileSync_Channels = "There are no channels configured for File Sync.";
    /**
     * These texts take the form "name - Type"; the angle brackets are plain text.
     */
    public static final String BuiltInVariables = "Built-in Variables";
    public static final String BuiltInVariable_BshContext = "bshContext - Map<String, Object>";
    public static final String BuiltInVariable_ChannelId = "channelId - String";
    public static final String BuiltInVariable_Context = "context - DataContext";
    public static final String BuiltInVariable_CurrentValue = "currentValue - String";
    public static final String BuiltInVariable_Data = "data - CsvData";
    /**
     * The leading colon is part of the key.
     */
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
     * The dataMetaData, engine, initialLoad, log and nodes texts equal the BuiltInVariable ones
     * and share their entries. Variables_Context differs from BuiltInVariable_Context.
     */
    public static final String Variables_Context = "context - SimpleRouterContext";
    public static final String Variables_DataMetaData = "dataMetaData - DataMetaData";
    public static final String Variables_Engine = "engine - ISymmetricEngine";
    public static final String Variables_InitialLoad = "initialLoad - boolean";
    public static final String Variables_InitialLoadSelectUsed = "initialLoadSelectUsed - boolean";
    public static final String Variables_Log = "log - Logger";
    public static final String Variables_Nodes = "nodes - Set<Node>";
    public static final String Variables_TriggerRouter = "triggerRouter - TriggerRouter";
    /**
     * The snippet texts contain no % sign, so formatting leaves them unchanged.
     */
    public static final String Snippets = "Snippets";
    public static final String SnippetsAddNodeId = "addNodeId(nodeId, routeToNodes, nodes);";
    public static final String SnippetsGetDataMap = "Map<String, String> map = getDataMap(dataMetaData, symmetricDialect);";
    public static final String SnippetsGetDataObjectMap = "Map<String, Object> map = getDataObjectMap(dataMetaData, symmetricDialect, true);";
    public static final String SnippetsToNodeIds = "toNodeIds(nodes, routeToNodes);";
    public static final String SnippetsToExternalsIds = "toExternalIds(nodes);";
    public static final String DataVariables = "Data Variables";
    /**
     * One key.
     */
    public static final String DataVariable_ExternalData = "EXTERNAL_DATA";
    public static final String ViolationPanel_Title = "Violation";
    public static final String LicensePanel_Title = "License";
    /**
     * "Help" and "Manage" share entries with other menu texts.
     */
    public static final String Menu_Dashboard = "Dashboard";
    public static final String Menu_Configure = "Configure";
    public static final String Menu_Explore = "Explore";
    public static final String Menu_Manage = "Manage";
    public static final String Menu_Wizards = "Wizards";
    public static final String Menu_Help = "Help";
    public static final String SubMenu_Wizards_ConnectNode = "Connect A Node";
    public static final String SubMenu_Wizards_Table = "Add Table(s) Wizard";
    public static final String Menu_QuickStart = "Quick Start";
    /**
     * The configure menu labels.
     */
    public static final String ConfigScreen_Menu_Overview = "Overview";
    public static final String ConfigScreen_Menu_Synchronization = "Synchronization";
    public static final String ConfigScreen_Menu_Tools = "Tools";
    public static final String ConfigScreen_Menu_Synchronization_Export = "Export";
    /**
     * This shares the "Import" entry.
     */
    public static final String ConfigScreen_Menu_Synchronization_Import = "Import";
    public static final String ConfigScreen_Menu_Synchronization_Uninstall = "Uninstall";
    public static final String ConfigScreen_Menu_Console = "Console";
    /**
     * One key each.
     */
    public static final String ConfigScreen_Menu_Console_Users = "Users";
    public static final String ConfigScreen_Menu_Console_Roles = "Roles";
    public static final String ConfigScreen_SSO = "Single Sign-On";
    public static final String ConfigScreen_Mail_Server = "Mail Server";
    /**
     * This shares the "Monitors" entry.
     */
    public static final String ConfigScreen_Monitors = "Monitors";
    public static final String ConfigScreen_Notifications = "Notifications";
    public static final String ConfigScreen_Menu_Console_LicenseKey = "License Key";
    /**
     * ProgressBar_InstallingNode below ends with a space.
     */
    public static final String ProgressBar_PreparingReplication = "Preparing replication";
    public static final String ProgressBar_InstallingNode = "Installing ";
    public static final String ProgressBar_TakingSnapshot = "Taking snapshot";
    public static final String ProgressBar_IgnoringBatches = "Ignoring batches";
    public static final String ProgressBar_BalancingChannels = "Balancing channels";
    public static final String ProgressBar_ImportingConfig = "Importing config";
    /**
     * The dashboard labels.
     */
    public static final String DashboardScreen_Alerts = "Alerts";
    public static final String DashboardScreen_Errors = "Log Errors";
    public static final String DashboardScreen_Warnings = "Log Warnings";
    public static final String DashboardScreen_Informational = "Informational";
    /**
     * The insight texts.
     */
    public static final String InsightManager_Title = "System Insights";
    public static final String InsightManager_Description = "System Insights are proactive algorithmic recommendations that can help you optimize and enhance your system.";
    /**
     * The literal 1 has no placeholder; String.format ignores extra arguments.
     */
    public static final String InsightManager_Insight = "1 Insight";
    /**
     * %d.
     */
    public static final String InsightManager_Insights = "%d Insights";
    /**
     * %d each.
     */
    public static final String InsightManager_Dismissed = "%d Dismissed";
    public static final String InsightManager_Disabled = "%d Disabled";
    public static final String InsightManager_WhatsHappening = "What's happening";
    public static final String InsightManager_Error = "Error";
    public static final String InsightManager_Warning = "Warning";
    public static final String InsightManager_Info = "Info";
    /**
     * %d each.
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
     * One %s.
     */
    public static final String InsightManager_LastAnalyzed = "Last automatically analyzed on %s.";
    public static final String InsightsDialog_Title = "Insights";
    /**
     * Lower case, with a period.
     */
    public static final String InsightsDialog_Insight = "insight.";
    public static final String InsightsDialog_Insights = "insights.";
    public static final String InsightsDialog_Search = "Search insights";
    public static final String InsightsDialog_Find = "Find an insight";
    /**
     * One key.
     */
    public static final String InsightsDialog_LastGenerated = "Last Generated";
    public static final String InsightsDialog_Recommendation = "Recommendation";
    public static final String InsightsDialog_RemindMe = "Remind me";
    public static final String InsightsDialog_ImpactedNodes = "Impacted Nodes";
    /**
     * One key.
     */
    public static final String InsightsDialog_DetailFailure = "Failed to retrieve details";
    /**
     * The manage menu labels.
     */
    public static final String ManageScreen_Menu_Manage = "Manage";
    public static final String ManageScreen_Menu_Operations = "Operations";
    public static final String ManageScreen_Menu_Operations_TableCapture = "Table Capture";
    public static final String ManageScreen_Menu_Operations_Console_Events = "Console Events";
    public static final String ManageScreen_Menu_Operations_Nodes = "Nodes";
    public static final String ManageScreen_Menu_Operations_Processing = "Processes";
    public static final String ManageScreen_Menu_Operations_Jobs = "Jobs";
    /**
     * One key.
     */
    public static final String ManageScreen_Menu_Active_Sessions = "Active Sessions";
    public static final String ManageScreen_Menu_Data = "Data";    
    /**
     * One key each.
     */
    public static final String ManageScreen_Menu_Data_UnsentSummary = "Unsent Summary";
    public static final String ManageScreen_Menu_Data_OutgoingLoads = "Outgoing Loads";
    public static final String ManageScreen_Menu_Data_IncomingLoads = "Incoming Loads";
    public static final String ManageScreen_Menu_Data_ActiveLoads = "Active Loads";
    public static final String ManageScreen_Menu_Data_OutgoingBatches = "Outgoing Batches";    
    public static final String ManageScreen_Menu_Data_IncomingBatches = "Incoming Batches";
    /**
     * One key.
     */
    public static final String ManageScreen_Menu_Data_Staging = "Staging Area";
    public static final String ManageScreen_Menu_Data_Comparison = "Comparison";
    public static final String ManageScreen_Menu_System = "System";
    /**
     * Shared with ShowPanel_Title.
     */
    public static final String ManageScreen_Menu_System_Logging = "Logging";
    public static final String ManageScreen_Menu_System_Monitors = "Monitors";
    public static final String ManageScreen_Menu_System_Pull = "Pull Threads";
    public static final String ManageScreen_Menu_System_Push = "Push Threads";
    public static final String ManageScreen_Menu_System_Properties = "JVM Properties";
    /**
     * Shared with CurrentActivityPanel_Title.
     */
    public static final String ManageScreen_Menu_System_ActiveThreads = "JVM Threads";    
    public static final String ManageScreen_Menu_System_Security = "Security";
    public static final String ManageScreen_Menu_System_StartupParameters = "Startup Parameters";
    /**
     * One key.
     */
    public static final String ManageScreen_Menu_System_Rest_Api_Keys = "REST API Keys";
    public static final String ManageScreen_Menu_System_SqlExplorer = "SQL Explorer";
    /**
     * This shares the "Help" entry.
     */
    public static final String HelpScreen_Menu_Help = "Help";
    public static final String HelpScreen_Menu_Help_About = "About";
    public static final String HelpScreen_Menu_Help_Extensions = "Extensions";
    /**
     * Shared with RestApiPanel_Title.
     */
    public static final String HelpScreen_Menu_REST_API = "REST API";
    /**
     * Shared with SupportPanel_Title; Maintenance and Statistics are shared likewise.
     */
    public static final String HelpScreen_Menu_Help_Support = "Support";
    public static final String HelpScreen_Menu_Help_Maintenance = "Maintenance";
    public static final String HelpScreen_Menu_Help_Modules = "Modules";
    public static final String HelpScreen_Menu_Help_Statistics = "Statistics";
    /**
     * One %s.
     */
    public static final String Validator_RequiredField = "%s is required.";
    /**
     * One key.
     */
    public static final String Validator_PasswordCanotBeSameAsUser = "Password value can not be the same as the user value.";
    public static final String AddTablesWizardTitle = "Add Table(s) Wizard";
    public static final String AddTablesWizard_CannotOpen = "Cannot open the Add Table(s) Wizard:";
    /**
     * Two literals joined at compile time; the HTML is part of the key.
     */
    public static final String AddTablesWizard_WelcomeScreen = "<span class='wizard-welcome-question'>Would you like to configure tables?</span></br>"
            + "This will set up tables for synchronization. Afterwards, the Load Data Wizard will help you load existing data.";
    /**
     * The literal 1 here, versus %s in the plural text.
     */
    public static final String AddTablesWizard_WelcomeScreen_TableSummary = "<span>1</span> Table configured";
    public static final String AddTablesWizard_WelcomeScreen_TablesSummary = "<span>%s</span> Tables configured";
    /**
     * The singular and plural texts are separate keys.
     */
    public static final String AddTablesWizard_WelcomeScreen_DatabaseSummary = "<span>1</span> Database connected";
    public static final String AddTablesWizard_WelcomeScreen_DatabasesSummary = "<span>%s</span> Databases connected";
    /**
     * Shared with LoadDataWizard_DoNotShowAgain.
     */
    public static final String AddTablesWizard_DoNotShowAgain = "Do not show this again.";
    public static final String AddTablesWizard_NodeGroupNotEntered = "Please provide a valid node group.";
    /**
     * One key.
     */
    public static final String AddTablesWizard_NodeGroupDescription = "Node group generated through Add Tables Wizard";
    public static final String AddTablesWizardTables_Header = "Select The Tables To Synchronize.";
    public static final String AddTablesWizardDirection_Header = "Select The Direction To Synchronize";
    public static final String AddTablesWizardInitialLoad_Header = "Would you like to load existing data?";
    public static final String AddTablesWizardInitialLoad_Description = "";
    /**
     * Two %s placeholders.
     */
    public static final String AddTablesWizardInitialLoad_Caption = "Yes, load tables from the %s into the %s with exisiting data";
    /**
     * One %s.
     */
    public static final String AddTablesWizardInitialLoadCreateFirst_Caption = "Also create the tables on the %s before loading if they do not exist.";
    /**
     * One %s.
     */
    public static final String AddTablesWizardInitialLoad_Caption2 = "Yes, load %s nodes with exisiting data";
    /**
     * Two %s placeholders in spans. The bidirectional variant adds a span and is a separate key.
     */
    public static final String AddTablesWizardSummary_Router_Header = "<span>%s</span> to <span>%s</span>";
    public static final String AddTablesWizardSummary_Router_Header_Bidirectional = "<span>%s</span> to <span>%s</span> <span class=\"successGreen\">(Bidirectional)</span>";
    /**
     * One %s.
     */
    public static final String AddTablesWizardSummary_Table_Count = "<span>%s</span> Table(s)";
    public static final String AddTablesWizardNoRoutersFound = "Unable to find any routers, please cancel out and setup some routers first.";
    /**
     * Identical to AddTablesWizardRouterHeaderPull, three %s placeholders, one shared entry.
     */
    public static final String AddTablesWizardRouterHeaderPush = "Would you like to sync data from <span class='standout'>%s</span> to <span class='standout'>%s</span> using the <span class='standout'>'%s'</span> router?";
    public static final String AddTablesWizardRouterHeaderPull = "Would you like to sync data from <span class='standout'>%s</span> to <span class='standout'>%s</span> using the <span class='standout'>'%s'</span> router?";
    public static final String AddTablesWizardRouterSelectTables = "Select tables to synchronize by moving them from the available list to the selected list.";
    /**
     * One %s.
     */
    public static final String AddTablesWizardMultipleRoutersLabel= "*Using the <span class='standout'>%s</span> router.";
    /**
     * One %s.
     */
    public static final String AddTablesWizardNoMetadata = "Remote metadata is unavailable for the '%s' node group. Try adding tables via the source node's web console instead.";
    public static final String AddTablesWizardCheckingForeignKeys = "Checking foreign keys...";
    public static final String AddTablesWizardForeignKey_Header = "Missing Foreign Key Parent Tables";
    /**
     * One key.
     */
    public static final String AddTablesWizardForeignKey_Description = "The following parent tables are not configured for replication. These tables will be added to replication in order to prevent foreign key constraint errors.";
    public static final String AddTablesWizardBidirectional_Header = "Configure Tables Bidirectionally";
    public static final String AddTablesWizardTimeBased_Header = "Time-Based Column Per Table";
    /**
     * One key.
     */
    public static final String AddTablesWizardBidirectional_Description = "Do you want to set up tables in one direction or bidirectionally?";
    public static final String AddTablesWizardBidirectional_OneDirection = "In one direction";
    public static final String AddTablesWizardBidirectional_Bidirectionally = "Bidirectionally";
    public static final String AddTablesWizardSummary_Header = "Configuration Summary";
    public static final String AddTablesWizardSubsetHeader = "Subset Table Configuration";
    public static final String AddTablesWizardSubsetDescription = "Choose the type of subsetting";
    /**
     * The two headers are separate keys.
     */
    public static final String AddTablesWizardSelectGroupLink_Header = "Choose the direction the data will sync by selecting the group link below.";
    public static final String AddTablesWizardSelectGroupLink_Header_With_Router = "Choose the direction the data will sync by selecting the group link and router below.";
    /**
     * One key.
     */
    public static final String Wizard_Connect_Description = "Connect a new REMOTE or LOCAL node to your SymmetricDS network.";
    public static final String Wizard_Config_Description = "Configure data for synchronization quickly with default settings through a few simple screens.";
    /**
     * The mail server status texts.
     */
    public static final String Configure_Mail_Server_Saved = "Mail server settings saved.";
    public static final String Configure_Mail_Server_Test_Success = "Mail server test was successful.";
    public static final String Configure_Mail_Server_Test_Error = "Mail server test failed.";
    public static final String Configure_Mail_Server_Test_Email_Success = "Mail server test email was sent successfully.";
    public static final String Configure_Mail_Server_Test_Email_Error = "Mail server test email failed to send.";
    /**
     * One key.
     */
    public static final String Button_EnableNow = "Turn on File Sync";
    public static final String MainWindow_MetaData_Loading = "Metadata Still Loading";
    public static final String MainWindow_MetaData_Not_Ready = "Not all metadata about catalogs, schemas, and table names are available yet.";
    /**
     * One key.
     */
    public static final String Validator_RecordExists = "A record with this ID already exists.  Please specify a different ID.";
    /**
     * One key.
     */
    public static final String JobCantBeRunItIsAlreadyRunning = "Cannot invoke the job.  It is already running.";
	/**
	 * Two %s placeholders: the server id, then the time.
	 */
	public static final String JobCantBeRunLockFound = "The job was locked by the cluster service. The locking server id was: %s. The lock time was: %s";
	public static final String JobCantBeRunLockNotFound = "The job was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime.";

	/**
	 * One key.
	 */
	public static final String AdvancedFilter_Title = "Advanced Filter";

	public static final String ComparisonPanel_Description = "Compare, report, and repair data between one or more nodes.";
	public static final String ComparisonPanel_InvalidLicenseDescription = "This feature is not enabled in your license key.  Please contact sales@vendor.example for assistance.";
	/**
	 * One key.
	 */
	public static final String ComparisonPanel_Title = "Compare and Repair";
	public static final String ComparisonPanel_CompareButton = "Compare Data...";
	public static final String ComparisonPanel_ResubmitButton = "Resubmit";
	public static final String ComparisonPanel_BeforeRepair = "Before Repair";
	public static final String ComparisonPanel_AfterRepair = "After Repair";
	/**
	 * The wizard texts.
	 */
	public static final String ComparisonWizard_Title = "Compare Wizard";
	public static final String ComparisonWizard_ScheduleTitle = "Comparison - Schedule";
	public static final String ComparisonWizard_ScheduleDescription = "When to start comparison:";
	/**
	 * The brackets and letters in the pattern are plain text.
	 */
	public static final String ComparisonWizard_InvalidDateTime = "Scheduled time must be a valid timestamp, with a format of yyyy-mm-dd hh:mm:ss[.fffffffff]";
	/**
	 * One key.
	 */
	public static final String ComparisonWizard_EmptyScheduleTime = "Scheduled time cannot be empty.";
	/**
	 * Lower-case fragments.
	 */
	public static final String ComparisonWizard_BeSource = "be source of comparison to";
	public static final String ComparisonWizard_BeTarget = "be target of comparison from";

	public static final String File_Trigger_Azure_Blob_Account_Name = "Account Name";
	public static final String File_Trigger_Azure_Blob_SAS_Token = "Shared Access Signature (SAS) Token";
	public static final String File_Trigger_Azure_Blob_Test_Button_DESC = "Test connection, this may take a moment";
	/**
	 * This shares the "Test" entry.
	 */
	public static final String File_Trigger_Azure_Blob_Test_Button = "Test";
	public static final String File_Trigger_Azure_Blob_NULL_PARAMS = "Please set the account name and SAS token";
	/**
	 * One key.
	 */
	public static final String File_Trigger_Azure_Blob_SUCCESS = "The connection with the provided values was successful";
	public static final String File_Trigger_Azure_Blob_FAILURE = "Could not establish connection. Verify parameters then try again";

	/**
	 * "Region" is shared.
	 */
	public static final String File_Trigger_S3_Bucket_Access_Key = "Access Key";
	public static final String File_Trigger_S3_Bucket_Secret_Key = "Secret Key";
	public static final String File_Trigger_S3_Bucket_Region = "Region";
	/**
	 * One key.
	 */
	public static final String File_Trigger_S3_Bucket_NULL_PARAMS = "Please set the Access Key, Secret Key, and Region";

	/**
	 * One key.
	 */
	public static final String ConfigCanvas_Ribbon = "You're editing the Configure Canvas. Changes made here will not take effect unless deployed.";
	public static final String ConfigCanvas_Canvas = "Canvas";
	public static final String ConfigCanvas_Details = "Details";
	public static final String ConfigCanvas_GoToCanvas = "Go to the Configure Canvas";
	public static final String ConfigCanvas_GoToDetails = "Go to the Configure Details screens";
	public static final String ConfigCanvas_DetailsUnavailable_Header = "Details Unavailable";
	public static final String ConfigCanvas_DetailsUnavailable_Description = "The Configure Details screens are unavailable until an endpoint has been deployed.";
	/**
	 * %d.
	 */
	public static final String ConfigCanvas_Undeployed = "%d Undeployed";
	public static final String ConfigCanvas_RemotePending = "%d Remote Pending";
	/**
	 * Two %d placeholders.
	 */
	public static final String ConfigCanvas_Pending = "%d Pending with %d config change";
	public static final String ConfigCanvas_Deployed = "%d Deployed";
	/**
	 * One key each.
	 */
	public static final String ConfigCanvas_Source = "Source";
	public static final String ConfigCanvas_Target = "Target";
	public static final String ConfigCanvas_Tables = "Tables";
	public static final String ConfigCanvas_Subset = "Subset";
	public static final String ConfigCanvas_Transform = "Transform";
	public static final String ConfigCanvas_Endpoint = "Endpoint";
	/**
	 * Texts with underscores, keys like any other.
	 */
	public static final String ConfigCanvas_Endpoint1 = "Endpoint_1";
	public static final String ConfigCanvas_Endpoint2 = "Endpoint_2";
	public static final String ConfigCanvas_New_Endpoint = "New_Endpoint";
	/**
	 * One key.
	 */
	public static final String ConfigCanvas_FirstEndpoint = "First Endpoint";
	public static final String ConfigCanvas_SecondEndpoint = "Second Endpoint";
	public static final String ConfigCanvas_Select_New_Or_Existing_Endpoint = "Select New or Existing Endpoint";
	/**
	 * The leading space is part of the key.
	 */
	public static final String ConfigCanvas_Remote_Suffix = " (remote)";
	public static final String ConfigCanvas_AddNewReplication = "Add a new link between new or existing endpoints";
	public static final String ConfigCanvas_Delete = "Delete the selected endpoint or link";
	/**
	 * One key.
	 */
	public static final String ConfigCanvas_FinishInitialSetup = "Finish initial setup first";
	public static final String ConfigCanvas_AlreadyAddingNewReplication = "You're already adding a new replication";
	public static final String ConfigCanvas_SelectEndpointOrLink = "Select an undeployed endpoint or a link first";
	public static final String ConfigCanvas_RequiresWritePermission = "Requires write permission";
	public static final String ConfigCanvas_RequiresValidConnection = "Requires valid connection details";
	public static final String ConfigCanvas_LinkCannotBeConfigured = "This link cannot be configured";
	/**
	 * One %s.
	 */
	public static final String ConfigCanvas_LinkCannotBeConfigured_1Failure = "The connection to the '%s' endpoint has failed.";
	/**
	 * Two %s placeholders.
	 */
	public static final String ConfigCanvas_LinkCannotBeConfigured_1FailureWithMessage = "The connection to the '%s' endpoint has failed because of the following error: %s";
	/**
	 * Two %s placeholders.
	 */
	public static final String ConfigCanvas_LinkCannotBeConfigured_2Failures = "The connections to the '%s' and '%s' endpoints have failed.";
	public static final String ConfigCanvas_LinkCannotBeConfigured_1Remote = "The '%s' endpoint is remote and connection details are unavailable.";
	public static final String ConfigCanvas_LinkCannotBeConfigured_2Remote = "The '%s' and '%s' endpoints are remote and connection details are unavailable.";
	/**
	 * The leading space is part of the key.
	 */
	public static final String ConfigCanvas_LinkCannotBeConfigured_Explanation = " This link cannot be configured without valid connection details.";
	public static final String ConfigCanvas_EndpointRequired = "This endpoint is required because advanced configuration outside of the Configure Canvas is using it";
	public static final String ConfigCanvas_LinkRequired = "This link is required because advanced configuration outside of the Configure Canvas is using it";
	public static final String ConfigCanvas_TestingConnections = "Testing connections...";
	public static final String ConfigCanvas_ConfirmContinueDialog_Header = "Do you want to continue where you left off?";
	/**
	 * One %s.
	 */
	public static final String ConfigCanvas_ConfirmContinueDialog_Description = "You last made changes %s ago. If you choose to reset the Configure Canvas, then your changes will be lost.";
	/**
	 * One key.
	 */
	public static final String ConfigCanvas_Reset = "Discard your changes and restore the Canvas to its original state. You will be prompted to confirm this action.";
	public static final String ConfigCanvas_ConfirmResetDialog_Header = "Are you sure you want to reset the Configure Canvas?";
	public static final String ConfigCanvas_ConfirmResetDialog_Description = "Your changes will be lost and the Canvas will display the current configuration as it exists in the database. You cannot undo this action.";
	/**
	 * One key.
	 */
	public static final String ConfigCanvas_ConfirmResetDialog_Description_InitialSetup = "Your changes will be lost and you will be sent back to the Welcome screen. You cannot undo this action.";
	public static final String ConfigCanvas_Deploy = "Open the Deploy Wizard";
	/**
	 * One key.
	 */
	public static final String ConfigCanvas_NoEndpoints = "Add a new replication first";
	public static final String ConfigCanvas_NoChanges = "There are no pending changes to deploy";
	public static final String ConfigCanvas_CloseSidebar = "Close the sidebar";
	public static final String ConfigCanvas_NextScreen = "Proceed to the next screen";
	public static final String ConfigCanvas_PreviousScreen = "Go back to the previous screen";
	/**
	 * One key.
	 */
	public static final String ConfigCanvas_ConfirmNoLinksDialog_Header = "Are you sure you want to deploy with no links or tables?";
	public static final String ConfigCanvas_ConfirmNoLinksDialog_Description = "You have not configured any links between endpoints or any tables. If you proceed with deployment, then no data will be replicated.";
	public static final String ConfigCanvas_ConfirmNoTablesDialog_Header = "Are you sure you want to deploy with no tables?";
	public static final String ConfigCanvas_ConfirmNoTablesDialog_Description = "You have not configured any tables for replication. If you proceed with deployment, then no data will be replicated.";
	/**
	 * This shares the "License Violation" entry.
	 */
	public static final String ConfigCanvas_LicenseViolation = "License Violation";
	/**
	 * Two %d placeholders: the configured count, then the allowed count.
	 */
	public static final String ConfigCanvas_TooManyEndpoints = "You have configured %d endpoints, but your license only allows %d nodes";
	public static final String ConfigCanvas_TooManyGroups = "You have configured %d node groups, but your license only allows %d node groups";
	public static final String ConfigCanvas_TooManyTables = "You have configured %d tables, but your license only allows %d tables";
	public static final String ConfigCanvas_RecommendedActions = "Recommended Actions";
	/**
	 * %d.
	 */
	public static final String ConfigCanvas_DeleteEndpoints = "Delete %d or more endpoints to be within your node and/or node group limits";
	public static final String ConfigCanvas_RemoveTables = "Remove %d or more tables to be within your table limit";
	public static final String ConfigCanvas_ContactSales = "Or contact sales@vendor.example to upgrade your license";
	/**
	 * Shared with InsightManager_Warning.
	 */
	public static final String ConfigCanvas_LicenseViolationDialog_Header = "Warning";
	public static final String ConfigCanvas_ConfirmLeaveDialog_Header = "Are you sure you want to leave the Configure Canvas?";
	public static final String ConfigCanvas_ConfirmLeaveDialog_Description = "If you leave the Canvas without deploying your changes, then they will not take effect.";
	/**
	 * One key.
	 */
	public static final String ConfigCanvas_Help = "Open the SymmetricDS Pro User Guide in a new tab";

	/**
	 * The sidebar headers.
	 */
	public static final String DefineEndpointSidebar_Header = "Define Endpoint";
	public static final String DefineEndpointSidebar_FirstHeader = "Define First Endpoint";
	public static final String DefineEndpointSidebar_SecondHeader = "Define Second Endpoint";
	public static final String DefineEndpointSidebar_Description = "Enter the user and connection information for this endpoint. SymmetricDS uses metadata from this endpoint to define tables for replication.";
	public static final String DefineEndpointSidebar_Description_Deployed = "SymmetricDS uses metadata from this endpoint to define tables for replication. The connection information for a deployed node can be edited via the Manage Startup Parameters screen.";
	/**
	 * The angle brackets are part of the key.
	 */
	public static final String DefineEndpointSidebar_NewEndpoint = "<New Endpoint>";
	public static final String DefineEndpointSidebar_ChooseNewOrExisting = "Choose a new or existing endpoint (start typing to filter)";
	public static final String DefineEndpointSidebar_EndpointType = "Endpoint Type";
	public static final String DefineEndpointSidebar_EnterSourceType = "Enter a source type (start typing to filter)";
	public static final String DefineEndpointSidebar_FrequentlyUsed = "Frequently used";
	public static final String DefineEndpointSidebar_AllTypes = "All types";
	public static final String DefineEndpointSidebar_DisplayName = "Display Name/Group";
	/**
	 * The validation texts.
	 */
	public static final String DefineEndpointSidebar_DisplayNameBlank = "The display name can't be blank";
	public static final String DefineEndpointSidebar_DisplayNameTooLong = "The display name is too long";
	public static final String DefineEndpointSidebar_DisplayNameExists = "An endpoint with this display name already exists";
	/**
	 * One %s.
	 */
	public static final String DefineEndpointSidebar_MultiPrimary = "This is multi-primary replication where all '%s' endpoints have matching tables and data.";
	public static final String DefineEndpointSidebar_RemoteWithoutFile = "This endpoint is remote and its connection information is unavailable.";
	public static final String DefineEndpointSidebar_ConnectionFailed = "Endpoint connection failed";
	/**
	 * One %s.
	 */
	public static final String DefineEndpointSidebar_ConnectionFailedWithMessage = "Endpoint connection failed: %s";
	public static final String DefineEndpointSidebar_Basic = "Basic";
	public static final String DefineEndpointSidebar_Custom = "Custom";
	/**
	 * One key.
	 */
	public static final String DefineEndpointSidebar_Host = "Hostname or IP Address";
	/**
	 * This shares the "Port" entry.
	 */
	public static final String DefineEndpointSidebar_Port = "Port";
	public static final String DefineEndpointSidebar_DatabaseName = "Database Name";
	public static final String DefineEndpointSidebar_ServiceName = "Service Name";
	public static final String DefineEndpointSidebar_SID = "System ID (SID)";
	/**
	 * One key.
	 */
	public static final String DefineEndpointSidebar_Authentication = "Authentication";
	public static final String DefineEndpointSidebar_Native = "Database Native";
	public static final String DefineEndpointSidebar_Windows = "Windows";
	public static final String DefineEndpointSidebar_BigQueryLocation = "DataSet Data Location";
	public static final String DefineEndpointSidebar_BigQueryProjectId = "Project ID";
	public static final String DefineEndpointSidebar_BigQuerySecurityPath = "JSON Local Security File Path";
	/**
	 * One key.
	 */
	public static final String DefineEndpointSidebar_UserId = "User ID";
	/**
	 * This shares the "Password" entry.
	 */
	public static final String DefineEndpointSidebar_Password = "Password";
	/**
	 * This shares the "URL" entry.
	 */
	public static final String DefineEndpointSidebar_Url = "URL";
	public static final String DefineEndpointSidebar_NextScreen = "Save any changes and proceed to the next screen";
	/**
	 * One key.
	 */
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
	 * One %s.
	 */
	public static final String DefineEndpointSidebar_SymmetricDetected_Description = "SymmetricDS is already installed on the '%s' endpoint. During deployment, if you choose this as the runtime database, any existing configuration will be overwritten.";
	public static final String DefineEndpointSidebar_TableRemoval_Header = "Table Configuration Removed";
	/**
	 * One %s, with a trailing colon.
	 */
	public static final String DefineEndpointSidebar_TableRemoval_Description = "The following tables do not exist in the '%s' endpoint, so their configuration has been removed:";

	/**
	 * The table sidebar texts.
	 */
	public static final String SelectTablesSidebar_Header = "Select Tables";
	public static final String SelectTablesSidebar_Description = "Determine which link between endpoints to transfer tables between.";
	public static final String SelectTablesSidebar_NoTablesSelected = "No tables selected";
	/**
	 * %d inside bold tags.
	 */
	public static final String SelectTablesSidebar_SendingTables = "Sending <b>%d</b> table";
	public static final String SelectTablesSidebar_Incomplete = "Select at least one table first";
	/**
	 * Two %s placeholders.
	 */
	public static final String SelectTablesSidebar_View = "Open the View Tables dialog for '%s' to '%s'";
	public static final String SelectTablesSidebar_Remove = "Open the Remove Tables dialog for '%s' to '%s'";
	public static final String SelectTablesSidebar_Add = "Open the Add Tables dialog for '%s' to '%s'";
	public static final String SelectTablesSidebar_RemoveTable = "Remove table(s)";

	public static final String TablesDialog_FilterTables = "Filter Tables";
	/**
	 * Shared with Button_SelectAllTables.
	 */
	public static final String TablesDialog_SelectAll = "Select all tables";
	public static final String TablesDialog_Select = "Select tables";
	public static final String TablesDialog_DeselectAll = "Deselect all tables";
	public static final String TablesDialog_Deselect = "Deselect tables";
	/**
	 * One key.
	 */
	public static final String TablesDialog_Toggle = "Toggle table selection";

	public static final String ViewTablesDialog_Header = "View Tables";

	public static final String RemoveTablesDialog_Header = "Remove Tables";
	/**
	 * One key.
	 */
	public static final String RemoveTablesDialog_TablesToKeep = "Tables to Keep";
	public static final String RemoveTablesDialog_TablesToRemove = "Tables to Remove";
	public static final String RemoveTablesDialog_Close = "Close the dialog without removing any tables";
	/**
	 * One key.
	 */
	public static final String RemoveTablesDialog_Save = "Remove the selected table(s) and close the dialog";

	public static final String AddTablesDialog_Header = "Add Tables";
	/**
	 * One key.
	 */
	public static final String AddTablesDialog_CaptureIdPrefix = "Capture ID Prefix";
	public static final String AddTablesDialog_IncludeForeignKeyParentTables = "Include Foreign Key Parent Tables";
	public static final String AddTablesDialog_MatchSourceCatalogSchema = "Match Source Catalog/Schema";
	/**
	 * The literal 1 here, versus %d in the plural text; the style attribute is part of the key.
	 */
	public static final String AddTablesDialog_Table = "<span style=\"color:green; font-weight:bold; padding-right:2px;\">1</span> table";
	public static final String AddTablesDialog_Tables = "<span style=\"color:green; font-weight:bold; padding-right:2px;\">%d</span> tables";
	/**
	 * Two %d placeholders.
	 */
	public static final String AddTablesDialog_LicenseViolation = "You have configured %d total tables, but your license only allows %d tables. You will not be able to deploy these changes because they violate your license.";
	/**
	 * One %s.
	 */
	public static final String AddTablesDialog_RefreshTables = "Re-read the tables from the '%s' endpoint's database";
	public static final String AddTablesDialog_Close = "Close the dialog without adding any tables";
	/**
	 * One key.
	 */
	public static final String AddTablesDialog_NextOrSave = "Check foreign keys, then either proceed to the next screen or add the table(s) and close";
	public static final String AddTablesDialog_Save = "Add the selected table(s) and close the dialog";
	public static final String AddTablesDialog_SaveBidirectional = "Add the selected table(s) bidirectionally and close the dialog";

	public static final String MissingTableDialog_Keep = "Keep the table configuration and close the dialog";
	public static final String MissingTableDialog_Remove = "Remove the table configuration and close the dialog";

	public static final String SubsetDataSidebar_Header = "Subset Data";
	/**
	 * One key.
	 */
	public static final String SubsetDataSidebar_Description = "Optionally define subsets of data that get routed to different target endpoints.";
	public static final String SubsetDataSidebar_NewRule = "Create a new rule to define specific data that gets pulled from tables.";
	public static final String SubsetDataSidebar_OpenDialog = "Open the Define Subset Rule dialog";
	public static final String SubsetDataSidebar_NotConfigured = "No subset rules are configured.";
	/**
	 * One key.
	 */
	public static final String SubsetDataSidebar_Unavailable = "Subsetting must be configured post-deployment for the selected endpoint types.";
	/**
	 * One key each.
	 */
	public static final String SubsetDataSidebar_ByColumn = "Subset by Column";
	public static final String SubsetDataSidebar_ByTable = "Subset by Table";
	public static final String SubsetDataSidebar_BySql = "Subset by SQL";
	/**
	 * The literal 1 and %d are separate keys.
	 */
	public static final String SubsetDataSidebar_Table = "1 table";
	public static final String SubsetDataSidebar_Tables = "%d tables";
	/**
	 * Each text keeps its %s inside bold tags.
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
	 * The number is part of the key.
	 */
	public static final String SubsetDataSidebar_LongRuleName = "Rule Name cannot exceed 47 characters";
	/**
	 * One key.
	 */
	public static final String SubsetDataSidebar_DuplicateRuleName = "Rule Name must be unique";
	public static final String SubsetDataSidebar_RemoveRule = "Remove this rule";
	public static final String SubsetDataSidebar_EditRuleName = "Edit this rule's name";

	public static final String SubsetRuleDialog_Header = "Define Subset Rule";
	/**
	 * One key.
	 */
	public static final String SubsetRuleDialog_MyRuleName = "My rule name";
	public static final String SubsetRuleDialog_NodeLink = "Node Link";
	public static final String SubsetRuleDialog_ChooseNodeLink = "Choose a node link";
	public static final String SubsetRuleDialog_Question = "How would you like to subset tables?";
	/**
	 * The bold tags are part of the key.
	 */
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
	/**
	 * One key each.
	 */
	public static final String SubsetRuleDialog_NoTablesFound = "No tables were found with this column";
	public static final String SubsetRuleDialog_NoTablesFoundFk = "No tables were found with a foreign key that references this column";
	public static final String SubsetRuleDialog_ChooseColumn = "Choose a column";
	public static final String SubsetRuleDialog_ChooseTable = "Choose a table";
	public static final String SubsetRuleDialog_Represents = "Represents";
	public static final String SubsetRuleDialog_ChooseValue = "Choose a value";
	/**
	 * One key.
	 */
	public static final String SubsetRuleDialog_LoadingMetadata = "Loading table metadata...";
    // Subset Rule Dialog
    public static final String SubsetRuleDialog_TablesDescription = "Choose tables that will be impacted by this subset rule. The below tables all have a column named <b>%s</b>.";
    /**
     * One %s.
     */
    public static final String SubsetRuleDialog_TablesDescriptionFk = "Choose tables that will be impacted by this subset rule. The below tables all have a foreign key that references a column named <b>%s</b>.";
    /**
     * One key.
     */
    public static final String SubsetRuleDialog_LookupHeader = "Subset by Lookup Table Rule";
    public static final String SubsetRuleDialog_LookupDescription = "Choose a table and column to look up the target endpoint's external ID from.";
    /**
     * One key each.
     */
    public static final String SubsetRuleDialog_OneTable = "Join to <b>one</b> external table to determine target endpoints.";
    public static final String SubsetRuleDialog_MultipleTables = "Join to <b>multiple</b> external tables to determine target endpoints.";
    public static final String SubsetRuleDialog_TableName = "Table Name";
    public static final String SubsetRuleDialog_JoinColumnName = "Join Column Name";
    public static final String SubsetRuleDialog_ExternalIdColumnName = "External ID Column Name";
    public static final String SubsetRuleDialog_SubselectHeader = "Subset by Subselect SQL Rule";
    /**
     * The escaped quotes are part of the key.
     */
    public static final String SubsetRuleDialog_SubselectDescription = "Write a SQL select statement which returns a result set of the node IDs that need routed to. Column names preceded with a colon character \":\" can be used in the SQL expression and will be replaced with row column data.";
    public static final String SubsetRuleDialog_SubselectSql = "Subselect SQL";
    /**
     * Shared with RouterFormSubselectDialog_Description.
     */
    public static final String SubsetRuleDialog_SubselectSqlHelperText = "select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and";
    /**
     * No period, so it is a different key from LoadFilter_ScriptDialog_ValidSQL.
     */
    public static final String SubsetRuleDialog_ValidSql = "Valid SQL Script";
    public static final String SubsetRuleDialog_InvalidSql = "Invalid SQL Script";
    public static final String SubsetRuleDialog_Validate = "Verify that the subselect SQL is valid";
    public static final String SubsetRuleDialog_Close = "Close the dialog without saving the new rule";
    public static final String SubsetRuleDialog_Incomplete = "This rule's details are incomplete or invalid";
    public static final String SubsetRuleDialog_Save = "Save the new rule and close the dialog";

    // TransformDataSidebar
    public static final String TransformDataSidebar_Header = "Transform Data";
    /**
     * One key.
     */
    public static final String TransformDataSidebar_Description = "Optionally transform data as it gets extracted from the source or loaded into the target.";
    public static final String TransformDataSidebar_NoTransformsConfigured = "No transforms configured";
    /**
     * %d.
     */
    public static final String TransformDataSidebar_TransformingTables = "Transforming <b>%d</b> table";
    public static final String TransformDataSidebar_AddExtractTransform = "Open the Define Table Extract Transform dialog";


    /**
     * "(s)" is part of the key.
     */
    public static final String TransformDataSidebar_Remove = "Remove transform(s)";
    public static final String TransformDataSidebar_Edit = "Edit transform(s)";
    public static final String TransformDataSidebar_View = "View transform(s)";


    // TransformDialog
    public static final String TransformDialog_ExtractHeader = "Define Table Extract Transform";
    /**
     * One key.
     */
    public static final String TransformDialog_ExtractHeader_ReadOnly = "View Table Extract Transform";
    public static final String TransformDialog_LoadHeader = "Define Table Load Transform";
    public static final String TransformDialog_LoadHeader_ReadOnly = "View Table Load Transform";
    /**
     * A different key from Button_ShowAll's "Show All".
     */
    public static final String TransformDialog_ShowAll = "Show all";
    public static final String TransformDialog_ShowMappedOnly = "Show mapped only";
    public static final String TransformDialog_ShowUnmappedOnly = "Show unmapped only";
    public static final String TransformDialog_Edit = "Edit the selected transform's details";
    public static final String TransformDialog_View = "View the selected transform's details";
    public static final String TransformDialog_MapColumns = "Map the selected transform's columns";
    public static final String TransformDialog_ViewColumns = "View the selected transform's columns";
    /**
     * One key.
     */
    public static final String TransformDialog_Delete = "Delete the selected transform(s) (excluding auto mappings)";
    /**
     * One key each.
     */
    public static final String TransformDialog_Select1TransformFirst = "Select exactly 1 transform first";
    public static final String TransformDialog_SelectATransformFirst = "Select 1 or more transforms first";
    public static final String TransformDialog_MissingTable = "The source or target table is missing from the database";
    public static final String TransformDialog_TableMapping = "Table Mapping";
    /**
     * One key each.
     */
    public static final String TransformDialog_AutoMapped = "Auto Mapped";
    public static final String TransformDialog_UserMapped = "User Mapped"; 
    public static final String TransformDialog_Close = "Close the dialog without saving any transforms";
    public static final String TransformDialog_Save = "Save the transform(s) and close the dialog";

    // TransformDetailsDialog
    public static final String TransformDetailsDialog_Header = "Edit Details of '%s to %s' Transform";
    /**
     * Two %s placeholders.
     */
    public static final String TransformDetailsDialog_Header_ReadOnly = "View Details of '%s to %s' Transform";
    public static final String TransformDetailsDialog_Close = "Close the dialog without saving the transform's details";
    public static final String TransformDetailsDialog_Save = "Save the transform's details and close the dialog";
    /**
     * One key.
     */
    public static final String TransformDetailsDialog_InvalidTransformOrder = "Transform Order is invalid";


    // TransformColumnsDialog
    public static final String TransformColumnsDialog_Header = "Edit Columns for '%s to %s' Transform";
    /**
     * Two %s placeholders.
     */
    public static final String TransformColumnsDialog_Header_ReadOnly = "View Columns for '%s to %s' Transform";
    public static final String TransformColumnsDialog_FilterColumns = "Filter Columns";
    public static final String TransformColumnsDialog_Delete = "Delete the selected transform(s) or added column";
    /**
     * One key.
     */
    public static final String TransformColumnsDialog_Select1NonRemoveTransformFirst = "Select exactly 1 transform first (excluding remove transforms)";
    public static final String TransformColumnsDialog_SelectATransformOrColumnFirst = "Select 1 or more transforms or an added column first";
    public static final String TransformColumnsDialog_SwitchToSpecified = "Remove the automatic column mappings";
    public static final String TransformColumnsDialog_SwitchToImplied = "Automatically map columns with matching names";
    public static final String TransformColumnsDialog_TransformColumnPolicy = "Transform Column Policy";
    /**
     * One key each.
     */
    public static final String TransformColumnsDialog_Implied = "Implied";
    public static final String TransformColumnsDialog_Specified = "Specified";

    // TransformColumnDetailsDialog
    public static final String TransformColumnDetailsDialog_Header = "Edit '%s' Column for '%s to %s' Transform";
    /**
     * Three %s placeholders.
     */
    public static final String TransformColumnDetailsDialog_Header_ReadOnly = "View '%s' Column for '%s to %s' Transform";
    /**
     * The angle brackets are part of the key.
     */
    public static final String TransformColumnDetailsDialog_Disabled = "<disabled>";
    /**
     * The key ends with two spaces.
     */
    public static final String TransformColumnDetailsDialog_EnabledForAll = "Enabled for insert, update, and delete.  ";
    public static final String TransformColumnDetailsDialog_EnabledForIUD = "Enabled for insert, update, and delete, separately.  ";
    /**
     * Two %s placeholders and two trailing spaces; the single-item text has one %s and one
     * trailing space.
     */
    public static final String TransformColumnDetailsDialog_EnabledFor2 = "Enabled for %s and %s only.  ";
    public static final String TransformColumnDetailsDialog_EnabledFor1 = "Enabled for %s only. ";
    public static final String TransformColumnDetailsDialog_DisabledForAll = "Disabled for insert, update, and delete.  ";
    public static final String TransformColumnDetailsDialog_EnableForAll = "Select a transform type on the left to enable one transform for insert, update, and delete.";
    /**
     * One %s each.
     */
    public static final String TransformColumnDetailsDialog_EnableForIUD = "Select a transform type on the left to enable a transform for %s.";
    public static final String TransformColumnDetailsDialog_EnableForIUDOnly = "Select a transform type on the left to enable a transform for %s only.";
    /**
     * One key.
     */
    public static final String TransformColumnDetailsDialog_NoneEnabled = "Transform must be enabled for insert, update, and/or delete.";
    public static final String TransformColumnDetailsDialog_ColumnTransformOrder = "Column Transform Order";
    /**
     * One key.
     */
    public static final String TransformColumnDetailsDialog_ColumnTransformOrderError = "Column Transform Order must be an integer.";
    public static final String TransformColumnDetailsDialog_Validate = "Verify that the BeanShell script is valid";
    public static final String TransformColumnDetailsDialog_Close = "Close the dialog without saving the transform";
    public static final String TransformColumnDetailsDialog_Apply = "Save the transform and close the dialog";

    // AddTargetColumnDialog
    public static final String AddTargetColumnDialog_Header = "Add Target Column";
    /**
     * One key.
     */
    public static final String AddTargetColumnDialog_ColumnExists = "Column name already exists";
    /**
     * Escaped quotes and parentheses.
     */
    public static final String AddTargetColumnDialog_MapToNoSourceColumn = "Map this to \"(no source column)\"";
    public static final String AddTargetColumnDialog_Close = "Close the dialog without adding the new target column";
    public static final String AddTargetColumnDialog_Save = "Save the new target column and close the dialog";
    /**
     * One key.
     */
    public static final String AddTargetColumnDialog_InvalidName = "Column name is invalid";

    // DeployWizard
    public static final String DeployWizard_Header = "Deploy Wizard";
    /**
     * One key.
     */
    public static final String DeployWizard_Loading = "Loading Deploy Wizard...";
    public static final String DeployWizard_Close = "Close the wizard without deploying anything";
    public static final String DeployWizard_Finish = "Deploy your changes and close the wizard";
    /**
     * One key each.
     */
    public static final String DeployWizard_MissingTableScreen_Keep = "Keep the table configuration and proceed to the next screen";
    public static final String DeployWizard_MissingTableScreen_Remove = "Remove the table configuration and proceed to the next screen or close the wizard";

    // DeployWizard: EndpointScreen
    public static final String DeployWizard_EndpointScreen_Header = "Endpoint Summary";
    /**
     * One key.
     */
    public static final String DeployWizard_EndpointScreen_Description = "Determine how the following endpoints will be deployed and ensure that the required permissions have been granted.";
    /**
     * One %s.
     */
    public static final String DeployWizard_EndpointScreen_RootRegistrationServer = "The '%s' endpoint is the root registration server.";
    public static final String DeployWizard_EndpointScreen_ShowAdvanced = "Show advanced";
    public static final String DeployWizard_EndpointScreen_Location = "Location";
    /**
     * Shared with ConnectDatabaseWizard_AddClient_Remote_Label.
     */
    public static final String DeployWizard_EndpointScreen_Remote = "Remote";
    public static final String DeployWizard_EndpointScreen_CaptureType = "Capture Type";
    /**
     * This shares the "N/A" entry.
     */
    public static final String DeployWizard_EndpointScreen_NotApplicable = "N/A";
    public static final String DeployWizard_EndpointScreen_NotSpecified = "Not specified";
    /**
     * Shared with PermissionsDialog_Runtime.
     */
    public static final String DeployWizard_EndpointScreen_RuntimeDatabase = "Runtime Database";
    public static final String DeployWizard_EndpointScreen_Permissions = "Permissions";
    public static final String DeployWizard_EndpointScreen_Checking = "Checking";
    /**
     * Shared with Diagnostic_Success and Diagnostic_Failure.
     */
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
    /**
     * One key each.
     */
    public static final String DeployWizard_EndpointScreen_NoLocalEndpoints = "At least one endpoint must be local";
    public static final String DeployWizard_EndpointScreen_PermissionsCheckNotPassed = "All local endpoints must pass their permissions checks";
    public static final String DeployWizard_EndpointScreen_LicenseViolation = "Deploying these endpoints would violate your license";

    // External ID Dialog
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Header = "Change External Id of '%s' Endpoint";
    /**
     * One key.
     */
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Description = "This is a name used to refer to this node. For example, you might use a location number, application name, or database name.";
    /**
     * One key.
     */
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Invalid = "The external id can't be blank";
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Close = "Close the dialog without saving the External Id";
    public static final String DeployWizard_EndpointScreen_ExternalIdDialog_Save = "Save the External Id and close the dialog";

    // Sync URL Dialog
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Header = "Change Sync URL of '%s' Endpoint";
    /**
     * This shares the "Invalid URL" entry.
     */
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Invalid = "Invalid URL";
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Close = "Close the dialog without saving the Sync URL";
    public static final String DeployWizard_EndpointScreen_SyncUrlDialog_Save = "Save the Sync URL and close the dialog";

    // Capture Type Dialog
    public static final String DeployWizard_EndpointScreen_CaptureTypeDialog_Header = "Change Capture Type of '%s' Endpoint";
    /**
     * Four literals joined at compile time; the wording differs from Mode_Info.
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
    /**
     * One key.
     */
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Type = "Database Type";
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Close = "Close the dialog without saving the Runtime Database";
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Save = "Save the Runtime Database and close the dialog";
    /**
     * One key.
     */
    public static final String DeployWizard_EndpointScreen_RuntimeDatabaseDialog_Incomplete = "The Database Type and URL must be specified";

    // Permissions Dialog
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Header = "View Permissions Check Results for '%s' Endpoint";
    /**
     * One key.
     */
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Application = "Application Database";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Runtime = "Runtime Database";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Permission = "Permission";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Status = "Status";
    /**
     * One key.
     */
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_Checking = "Checking database permissions...";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_NoneRequired = "No permissions checks required";
    public static final String DeployWizard_EndpointScreen_PermissionsDialog_CheckAgain = "Run the permissions check again";

    // Performance Dialog
    public static final String DeployWizard_EndpointScreen_PerformanceDialog_Header = "View Performance Test Results for '%s' Endpoint";
    /**
     * One key each.
     */
    public static final String DeployWizard_EndpointScreen_PerformanceDialog_Passed = "This endpoint scored high on the performance test. Consider making the Location Local.";
    public static final String DeployWizard_EndpointScreen_PerformanceDialog_Failed = "This endpoint scored low on the performance test. Consider making the Location Remote.";

    // Registers With Dialog
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Header = "Change Registration Server of '%s' Endpoint";
    /**
     * One %s.
     */
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Description = "This is the endpoint that the '%s' endpoint will connect to in order to register and receive its configuration.";
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Close = "Close the dialog without saving the Registers With";
    public static final String DeployWizard_EndpointScreen_RegistersWithDialog_Save = "Save the Registers With and close the dialog";

    // DeployWizard: AdvancedEndpointScreen
    public static final String DeployWizard_AdvancedEndpointScreen_Header = "Advanced Settings for";

    public static final String DeployWizard_AdvancedEndpointScreen_SingleStore_AuditLogsDir_Placeholder = "/var/lib/memsql/{cluster-id}/auditlogs";

    public static final String DeployWizard_AdvancedEndpointScreen_SNOWFLAKE_INTERNAL_STAGE = "Snowflake internal stage name";
    /**
     * One key.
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
     * Lower-case keys.
     */
    public static final String DeployWizard_AdvancedEndpointScreen_AWS_S3_Csv = "csv";
    public static final String DeployWizard_AdvancedEndpointScreen_AWS_S3_Json = "json";

    /**
     * One key each.
     */
    public static final String DeployWizard_AdvancedEndpointScreen_DB2AS400_Journal_Library_Default = "SYM";

    public static final String DeployWizard_AdvancedEndpointScreen_DB2AS400_Journal_Name_Default = "QSQJRN";

    // DeployWizard: SymmetricDetectedScreen
    public static final String DeployWizard_SymmetricDetected_Header = "Overwrite Existing Installation?";
    /**
     * One key.
     */
    public static final String DeployWizard_SymmetricDetected_Header_Error = "Cannot Proceed with Deployment";
    public static final String DeployWizard_SymmetricDetected_Description = "SymmetricDS is already installed on the '%s' database with the following properties:";
    /**
     * Two %s placeholders.
     */
    public static final String DeployWizard_SymmetricDetected_Description_Endpoint = "You have configured the '%s' endpoint with the same URL and user id as the '%s' endpoint.";
    /**
     * One %s.
     */
    public static final String DeployWizard_SymmetricDetected_Warning = "If you proceed with deployment, any existing configuration in the '%s' database will be overwritten.";

    // DeployWizard: TimeBasedScreen
    public static final String DeployWizard_TimeBased_Header = "Time-Based Column Per Table in the '%s' Endpoint";


    // DeployWizard: ConfigChangeScreen
    public static final String DeployWizard_ConfigChangeScreen_Header = "Configuration Summary";
    /**
     * One %s.
     */
    public static final String DeployWizard_ConfigChangeScreen_ImportInfo = "Configuration was imported from the following file: %s";
    /**
     * One key.
     */
    public static final String DeployWizard_ConfigChangeScreen_ImportInfo_NoFile = "Configuration was imported from a file";
    /**
     * %d inside bold tags.
     */
    public static final String DeployWizard_ConfigChangeScreen_Table = "<b>%d</b> table";
    public static final String DeployWizard_ConfigChangeScreen_SubsetRule = "<b>%d</b> subset rule";
    public static final String DeployWizard_ConfigChangeScreen_Transform = "<b>%d</b> transform";
    /**
     * The + is plain text; only %d is a placeholder.
     */
    public static final String DeployWizard_ConfigChangeScreen_More = "+ %d more";

    // DeployWizard
    public static final String DeployWizard_Deploying = "Deploying...";
    /**
     * One key.
     */
    public static final String DeployWizard_Deploying_Description = "This might take a while.";
    /**
     * The leading space is part of the key.
     */
    public static final String DeployWizard_Deploying_1stTimeDescription = " The login screen will appear after deployment.";
    /**
     * One %s.
     */
    public static final String DeployWizard_InstallFailed = "The installation of the '%s' node failed.  Please check the log files for details about the failure.";
    public static final String DeployWizard_DeployFailed = "An error occurred during deployment";
    /**
     * One key.
     */
    public static final String DeployWizard_DeployFailed_CheckLog = "An error occurred during deployment.  Please check the log files for details about the error.";

    // MissingTableScreen
    public static final String MissingTableScreen_Header = "Tables Missing from Database";
    /**
     * One key each.
     */
    public static final String MissingTableScreen_CanvasDescription = "The following tables couldn't be found in the source database. It won't be possible to configure subset rules or column transforms for these tables. Would you like to keep their configuration or remove it?";
    public static final String MissingTableScreen_WizardDescription = "The following tables couldn't be found in the source database. For time-based endpoints, it won't be possible to configure change capture for these tables. Would you like to keep their configuration or remove it?";
    public static final String MissingTableScreen_Keep = "Keep table configuration";
    public static final String MissingTableScreen_Remove = "Remove table configuration";
    /**
     * %d inside bold tags.
     */
    public static final String MissingTableScreen_MissingSourceTable = "<b>%d</b> missing source table";

}
