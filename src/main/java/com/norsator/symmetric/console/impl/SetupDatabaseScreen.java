/*
 * Builds the first step of a database connection wizard: the user picks a database type and
 * replication mode, enters a JDBC URL and credentials, and the choices are written into
 * nodeProperties. The constructor loads extra driver entries from conf/load-only-drivers.conf into
 * the shared DatabaseTypes maps, fills the type list from those maps and attaches a listener that
 * rebuilds the mode choices and sample URL whenever the type changes. getNextStep and
 * getPreviousStep run a connection test and continue only when it returns null; they then call
 * applyDatabaseSettings and pick the following screen. An inner dialog uploads a driver jar into
 * lib, detects its java.sql.Driver class and appends a new entry to the conf file, which is then
 * reloaded.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.function.SerializableComparator;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.server.streams.UploadMetadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupDatabaseScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Used for warnings about reading and writing the driver configuration file.
     */
    private final Logger setupLog = LoggerFactory.getLogger(new EncodedString(new long[] {6917606348756044560L, -830078875382013203L,
            -240858624736539211L, -6127247630149320728L, -3099237483414664142L, -6359474721152045064L,
            7820909065867773170L, 5926691436195856806L, 1803888738165874434L}).toString());

    /**
     * Items are the keys of DatabaseTypes.databaseToDriverMap; its value decides the replication
     * modes offered, which fields are visible and which driver class applyDatabaseSettings writes.
     */
    private final Select<DatabaseTypes.DatabaseType> databaseTypeSelect;

    private final TextField urlField;

    /**
     * Shown only while SQL_SERVER is selected; onWindowsAuthChanged adds or strips
     * ;integratedSecurity=true on the URL and hides or shows the credentials.
     */
    private final Checkbox windowsAuthCheckbox;
    
    private final TextField userIdField;

    private final PasswordField passwordField;

    /**
     * Static because the static findDriverClassName and resolveInLibDirectory read it; each
     * constructor call resets it to the relative path lib, which resolves against the process
     * working directory.
     */
    private static File libDirectory;

    private final Button addDriverButton;

    private TextField aliasField = new TextField(controller.getMessage("Alias"));

    /**
     * Shared with every AddDatabaseWindow; each uploaded file is written under lib through
     * resolveInLibDirectory and then passed to onDriverUploaded.
     */
    private final Upload driverUpload;

    private final TextField driverClassField = new TextField(controller.getMessage("Driver Class"));

    private final TextField exampleUrlField = new TextField(controller.getMessage("Example Url"));

    /**
     * Name of the most recent uploaded jar as sent by the browser; saveDriver writes it as the
     * fourth field of the conf entry.
     */
    private String driverFileName;

    /**
     * Each line holds alias|driver class|example URL|jar name; loadDrivers uses only the first
     * three fields. The path is relative, so it resolves against the working directory.
     */
    private static File loadOnlyDriversFile = new File("conf/load-only-drivers.conf");

    private HasValue.ValueChangeListener<HasValue.ValueChangeEvent<DatabaseTypes.DatabaseType>> databaseTypeListener = new DatabaseTypeListener();

    /**
     * Its values are four fixed labels, and applyDatabaseSettings and getNextStep compare against
     * those exact strings, so a renamed label must be changed in those comparisons too.
     */
    private Select<String> replicationModeSelect;

    /**
     * Wizard settings supplying the initial URL, user and password and the default sync URL used
     * by applyNodeProperties.
     */
    private WizardSettings properties;
    
    private SerializableComparator<DatabaseTypes.DatabaseType> driverNameComparator;

    /**
     * Order matters here: loadDrivers runs before the type list is built so conf entries appear in
     * it, and the listener is attached before the type is preselected so that preselection fills
     * the replication modes and sample URL.
     */
    public SetupDatabaseScreen(ConnectDatabaseWizard connectDatabaseWizard, final ConsoleController controller,
            WizardSettings properties) {
        super(controller, "Database Settings",
                "Enter the database user and connection information for this node.  The connection is used to install required database objects (prefixed with \"SYM_\") "
                        + "and to access your tables for replication. <p/>",
                properties);
        this.properties = properties;
        setConnectWizard(connectDatabaseWizard);
        libDirectory = new File("lib");
        
        databaseTypeSelect = new Select<>();
        databaseTypeSelect.setLabel(controller.getMessage("Database"));        
        
        urlField = new TextField(controller.getMessage("Url"));
        
        windowsAuthCheckbox = new Checkbox("Use Windows authentication for current user");
        windowsAuthCheckbox.setVisible(false);

        userIdField = new TextField(controller.getMessage("User Id"));
        userIdField.setWidth("15em");
        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidth("15em");
        
        replicationModeSelect = new Select<>();
        replicationModeSelect.setLabel(controller.getMessage("Replication Mode"));
        replicationModeSelect.setWidth("15em");
        replicationModeSelect.setEmptySelectionAllowed(false);

        addDriverButton = new Button(controller.getMessage("Add Driver..."));
        addDriverButton.addClickListener(event -> openAddDatabaseWindow(controller, event));
        // The Add Driver dialog uploads into lib, so its button is hidden when lib does not exist.
        if (!libDirectory.exists()) {
            addDriverButton.setVisible(false);
        }
        // UploadHandler.toFile streams the upload into the File returned by the second lambda,
        // then calls onDriverUploaded. resolveInLibDirectory throws for names that land outside
        // lib, such as ../x.jar, so no file is created for them.
        driverUpload = new Upload(UploadHandler.toFile(this::onDriverUploaded, metadata -> {
            File file = resolveInLibDirectory(metadata.fileName());
            if (!file.exists()) {
                file.createNewFile();
            }
            return file;
        }));
        // Up to 100 files may be uploaded; each one runs onDriverUploaded, so driverFileName ends
        // up holding the name of the last.
        driverUpload.setMaxFiles(100);
        driverUpload.setDropAllowed(false);
        driverUpload.setUploadButton(new Button(controller.getMessage("Upload Driver")));
        
        loadDrivers();
        
        // Compares lower-cased names, so ordering ignores case: Oracle and h2 compare as oracle
        // and h2, putting h2 first, whereas a raw comparison would put Oracle first because 'O'
        // sorts before 'h'.
        driverNameComparator = new SerializableComparator<DatabaseTypes.DatabaseType>() {
            private static final long serialVersionUID = 1L;

            @Override
            public int compare(DatabaseTypes.DatabaseType firstDatabaseType, DatabaseTypes.DatabaseType secondDatabaseType) {
                return firstDatabaseType.getName().toLowerCase().compareTo(secondDatabaseType.getName().toLowerCase());
            }
        };

        // Built from the live keySet of the shared map, so types added by loadDrivers are listed;
        // saveDriver builds a new provider after adding an entry.
        ListDataProvider<DatabaseTypes.DatabaseType> dataProvider = DataProvider.ofCollection(DatabaseTypes.databaseToDriverMap.keySet());
        dataProvider.setSortComparator(driverNameComparator);
        databaseTypeSelect.setItems(dataProvider);
        databaseTypeSelect.setWidth("16em");
        databaseTypeSelect.addValueChangeListener(databaseTypeListener);
        // Preselects the type whose driver class equals the saved db.driver property, which fires
        // the listener attached just above.
        databaseTypeSelect.setValue(findDatabaseTypeByDriver());
        HorizontalLayout databaseTypeLayout = new HorizontalLayout();
        databaseTypeLayout.add(databaseTypeSelect);
        databaseTypeLayout.add(addDriverButton);
        databaseTypeLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, addDriverButton);
        add(databaseTypeLayout);

        HorizontalLayout captureTypeLayout = new HorizontalLayout();
        Icon infoIcon = new Icon(VaadinIcon.QUESTION_CIRCLE);
        infoIcon.setColor("#1676F3");
        infoIcon.getStyle().set("margin-top", "43px");
        // setOpenOnClick makes the help menu open on a normal click on the icon rather than only
        // on a right-click.
        ContextMenu infoMenu = new ContextMenu(infoIcon);
        infoMenu.setOpenOnClick(true);
        infoMenu.addComponent(new Label(controller.getMessage("<b>Trigger-based:</b> SymmetricDS will capture data by installing triggers on the tables that you configure for replication."
                    + "<br><b>Log-based:</b> SymmetricDS will capture data by extracting it from your database's log."
                    + "<br><b>Time-based (read-only):</b> SymmetricDS will capture data using a timestamp column or a single column numeric value."
                    + "<br><b>None (write-only):</b> Use this when you want to only load data into the database. This is not typical.")));
        captureTypeLayout.add(replicationModeSelect);
        captureTypeLayout.add(infoIcon);
        add(captureTypeLayout);
        
        urlField.setWidth("550px");
        // Runs after the type was preselected, so it replaces the sample URL the listener filled
        // in, with an empty string when db.url is unset.
        urlField.setValue(properties.getProperty("db.url", ""));
        add(urlField);
        
        // Set before its listener is attached, so onWindowsAuthChanged does not run during setup.
        windowsAuthCheckbox.setValue(false);
        windowsAuthCheckbox.addValueChangeListener(this::onWindowsAuthChanged);
        add(windowsAuthCheckbox);
        
        userIdField.setValue(properties.getProperty("db.user", ""));
        add(userIdField);
        
        passwordField.setValue(properties.getProperty("db.password", ""));
        add(passwordField);
        
        databaseTypeSelect.focus();
    
    }

    /**
     * Reads the conf file line by line and registers each alias as a new DatabaseType, with its
     * driver class and sample URL, in the shared DatabaseTypes maps. Any exception ends the read,
     * and lines already read stay registered. It runs again after each saveDriver, so entries are
     * put into the maps again each time.
     */
    public void loadDrivers() {
        try (FileReader fileReader = new FileReader(loadOnlyDriversFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The pipe is escaped because split takes a regular expression;
                // my|my.Driver|jdbc:x:databasename|x.jar splits into four parts.
                String[] parts = line.split("\\|");
                // An empty line splits into one empty part, so a blank line is logged as malformed
                // and skipped.
                if (parts.length < 3) {
                    setupLog.warn("Skipping malformed driver entry in " + loadOnlyDriversFile);
                    continue;
                }
                DatabaseTypes.DatabaseType key = new DatabaseTypes.DatabaseType(parts[0], true, false, false, false, false);
                DatabaseTypes.databaseToDriverMap.put(key, parts[1]);
                DatabaseTypes.databaseToSampleUrlMap.put(key, parts[2]);
            }
            fileReader.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Canonicalises lib and the requested name, then throws unless the result is strictly inside
     * lib. drivers/x.jar gives lib/drivers/x.jar and passes, ../conf/a.jar lands beside lib and
     * throws, and . resolves to lib itself and throws. Path.startsWith compares whole name
     * elements, so a sibling such as lib2 does not count as inside lib.
     */
    private static File resolveInLibDirectory(String fileName) throws IOException {
        File base = libDirectory.getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new IOException("Invalid driver file name: " + fileName);
        }
        return file;
    }

    // Scans the jar for the first top-level class assignable to baseInterface
    public synchronized static String findDriverClassName(final Class<?> baseInterface, final String jarName) throws Exception {
        // A blank jar name skips the scan and returns null.
        if (!StringUtils.isBlank(jarName)) {
            // Called only for its check: names outside lib throw IOException here, and the
            // returned file is not used.
            resolveInLibDirectory(jarName);
            String jarFullPath = libDirectory + File.separator + jarName;
            ClassLoader classLoader = SetupDatabaseScreen.class.getClassLoader();
            // The jar:file:...!/ URL points the loader at the jar's root; its parent is this
            // class's own loader, so classes already visible to the parent are loaded from there
            // first.
            URL url = new URL("jar:file:" + jarFullPath + "!/");
            // Both resources are closed on every exit, including the early return of a found class
            // name from inside the loop.
            try (URLClassLoader ucl = new URLClassLoader(new URL[] { url }, classLoader);
                    JarInputStream jarFile = new JarInputStream(new FileInputStream(jarFullPath))) {
            JarEntry jarEntry;
            while (true) {
                jarEntry = jarFile.getNextJarEntry();
                if (jarEntry == null) {
                    break;
                }
                // Entry names use slashes, so a/b/MyDriver.class becomes a.b.MyDriver by swapping
                // slashes for dots and dropping the six characters of .class.
                if ((jarEntry.getName().endsWith(".class"))) {
                    String classname = jarEntry.getName().replaceAll("/", "\\.");
                    classname = classname.substring(0, classname.length() - 6);
                    // Names containing $ are nested or anonymous classes, so only top-level
                    // classes are tried.
                    if (!classname.contains("$")) {
                        try {
                            // Loading with initialise set to true runs each class's static
                            // initialiser; classes that fail to load or link are skipped and the
                            // scan goes on.
                            final Class<?> myLoadedClass = Class.forName(classname, true, ucl);
                            // The first match in jar entry order wins, so a jar with several
                            // implementations yields whichever comes first.
                            if (baseInterface.isAssignableFrom(myLoadedClass)) {                            
                                return classname;
                            }
                        } catch (ClassNotFoundException | LinkageError ignored) {
                        }
                    }
                }
            }
            jarFile.close();
            }
        }
        // Reached for a blank name or when no top-level class is assignable to baseInterface.
        return null;
    }

    /**
     * Scans the shared map for an entry whose driver class exactly equals db.driver; if several
     * types share that class, the map's iteration order decides. Returns null when db.driver is
     * unset or unmatched.
     */
    protected DatabaseTypes.DatabaseType findDatabaseTypeByDriver() {
        String driver = nodeProperties.getProperty("db.driver");
        if (driver != null) {
            Set<Map.Entry<DatabaseTypes.DatabaseType, String>> entries = DatabaseTypes.databaseToDriverMap.entrySet();
            for (Map.Entry<DatabaseTypes.DatabaseType, String> entry : entries) {
                if (entry.getValue().equals(driver)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    protected String getDriverClassName(DatabaseTypes.DatabaseType databaseType) {
        if (DatabaseTypes.SQL_SERVER.equals(databaseType)) {
            String databaseUrlString = urlField.getValue();
            if (databaseUrlString != null && Strings.CI.startsWith(databaseUrlString, "jdbc:jtds")) {
                return "net.sourceforge.jtds.jdbc.Driver";
            } else {
                return DatabaseTypes.databaseToDriverMap.get(databaseType);
            }
        } else {
            return DatabaseTypes.databaseToDriverMap.get(databaseType);
        }
    }

    public void setDatabaseType(DatabaseTypes.DatabaseType type) {
        databaseTypeSelect.setValue(type);
    }

    @Override
    public boolean isFirstStep() {
        return true;
    }

    @Override
    public boolean isLastStep() {
        // True once both a database type and a URL are present.
        return !databaseTypeSelect.isEmpty() && !urlField.isEmpty();
    }

    @Override
    public void onEnter() {
        // Tests the connection with the current inputs and ignores the return value.
        // advanceFromTest is the callback that records the next screen, and the second callback
        // turns the wizard's Enter shortcuts off while the test dialog is open and back on when it
        // closes.
        DatabaseTypes.testConnection(controller, databaseTypeSelect.getValue(), urlField, userIdField.getValue(), passwordField.getValue(),
                this::advanceFromTest, isOpened -> {
                    getConnectWizard().setEnterShortcutsEnabled(!isOpened);
                }, true, true, true, true);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean canGoNext() {
        // Needs a type, a URL and a mode; the listener sets a mode in every branch, so a chosen
        // type always brings a mode with it.
        return !databaseTypeSelect.isEmpty() && !urlField.isEmpty() && !replicationModeSelect.isEmpty();
    }

    @Override
    public boolean showsProgress() {
        // Writes the current form into nodeProperties on every call before returning true.
        applyDatabaseSettings();
        return true;
    }

    @Override
    public WizardScreen getNextStep() {
        // Returns null, and so stays on this screen, unless the connection test returns null.
        // Settings are applied before routing because isWriteOnly and timeCapture, read below, are
        // set by applyDatabaseSettings.
        if (DatabaseTypes.testConnection(controller, databaseTypeSelect.getValue(), urlField, userIdField.getValue(), passwordField.getValue(),
                this::advanceFromNext, isOpened -> {
                    getConnectWizard().setEnterShortcutsEnabled(!isOpened);
                }, false, true, true, true) == null) {
            applyDatabaseSettings();
            
            // Types with advanced options, and Log-based on MY_SQL, MARIADB, SINGLESTORE or
            // DB2AS400, go to AdvancedSettingsScreen; for example Log-based on MARIADB lands
            // there.
            if (databaseTypeSelect.getValue().isAdvancedOptions()
                    || (replicationModeSelect.getValue().equals("Log-based")
                            && (databaseTypeSelect.getValue().equals(DatabaseTypes.MY_SQL)
                                    || databaseTypeSelect.getValue().equals(DatabaseTypes.MARIADB)
                                    || databaseTypeSelect.getValue().equals(DatabaseTypes.SINGLESTORE)
                                    || databaseTypeSelect.getValue().equals(DatabaseTypes.DB2AS400)))) {
                return new AdvancedSettingsScreen(getConnectWizard(), controller, nodeProperties);
            } else if (nodeProperties.isWriteOnly() || databaseTypeSelect.getValue().equals(DatabaseTypes.COSMOS)) {
                if (nodeProperties.isServerInstall()) {
                    return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
                } else {
                    NodeEngine node = findExistingNode();
                    if (node != null) {
                        return new SymmetricDetectedScreen(node, getConnectWizard(), controller, nodeProperties);
                    } else {
                        return createDefaultStep();
                    }
                }
            } else if (nodeProperties.timeCapture) {
                NodeEngine node = findExistingNode();
                if (node != null) {
                    return new SymmetricDetectedScreen(node, getConnectWizard(), controller, nodeProperties);
                } else if (nodeProperties.isServerInstall() && !nodeProperties.isJoinExisting()) {
                    return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
                } else {
                    return createDefaultStep();
                }
            } else {
                // Trigger-based capture, and Log-based on types not listed above, continue to the
                // permissions check.
                return new CheckDatabasePermissionsScreen(getConnectWizard(), controller, nodeProperties);
            }
        } else {
            return null;
        }
    }

    @Override
    public WizardScreen getPreviousStep() {
        // When the test returns null, looks for an existing installation in the entered database.
        // If one is found, its ids are copied into nodeProperties, the node is installed, and the
        // user is logged out when an engine comes back; otherwise the user is told. Returns null
        // on every path.
        if (DatabaseTypes.testConnection(controller, databaseTypeSelect.getValue(), urlField, userIdField.getValue(), passwordField.getValue(),
                this::advanceFromFinish, isOpened -> {
                    getConnectWizard().setEnterShortcutsEnabled(!isOpened);
                }, false, true, true, true) == null) {
            NodeEngine node = findExistingNode();
            if (node != null) {
                applyNodeProperties(node);
                ISymmetricEngine engine = installNode();
                if (engine != null) {
                    controller.logout();
                }
            } else {
                CommonUiUtils.notify(
                        "Did not find an existing installation of SymmetricDS in the configured database.  If the database settings are correct, then please back up and try a 'New Install'",
                        opened -> {
                            getConnectWizard().setEnterShortcutsEnabled(!opened);
                        });
            }
        }
        return null;
    }

    /**
     * Applies the form first, then copies the found node's group and external ids. The sync URL is
     * the default sync URL with the engine name appended with no separator inserted, so a base
     * ending in /sync/ and engine e1 give .../sync/e1.
     */
    protected void applyNodeProperties(Node node) {
        applyDatabaseSettings();
        nodeProperties.setProperty("group.id", node.getNodeGroupId());
        nodeProperties.setProperty("external.id", node.getExternalId());
        nodeProperties.setProperty("sync.url", this.properties.getDefaultSyncUrl().toExternalForm() + controller.getSymmetricEngineHolder().getEngineName(nodeProperties));
    }
    
    @Override
    protected NodeEngine findExistingNode() {
        // Applies the form first so the base class searches the database currently entered on
        // screen.
        applyDatabaseSettings();
        return super.findExistingNode();
    }
    
    /**
     * For None (write-only), Log-based and Time-based modes, the entered database becomes the
     * target.* connection and the node's own db.* connection points at a new local H2 database.
     * For Trigger-based, the entered database is the node's own. The shared tail then sets driver,
     * validation query, connection properties, init SQL and the synchronized-jobs flag for
     * whichever type ends up in dbType. A null type is recorded and nothing else changes.
     */
    protected void applyDatabaseSettings() {
        DatabaseTypes.DatabaseType dbType = databaseTypeSelect.getValue();
        nodeProperties.setDatabaseType(dbType);
        if (dbType != null) {
            // All four mode flags are cleared first so a previously chosen mode's flag is not left
            // set.
            nodeProperties.setWriteOnly(false);
            nodeProperties.setExtractOnly(false);
            nodeProperties.setLogCapture(false);
            nodeProperties.setTimeCapture(false);

            if (replicationModeSelect.getValue().equals("None (write-only)")) {
                nodeProperties.setWriteOnly(true);
                String prefix = "target.";
                nodeProperties.setProperty(prefix + "db.driver", getDriverClassName(dbType));
                nodeProperties.setProperty(prefix + "db.url", urlField.getValue());
                nodeProperties.setProperty(prefix + "db.user", userIdField.getValue());
                nodeProperties.setProperty(prefix + "db.password", passwordField.getValue());
                String valSql = DatabaseTypes.databaseToValidationQueryMap.get(dbType);
                // A missing validation query is stored as an empty string.
                nodeProperties.setProperty(prefix + "db.validation.query", valSql == null ? "" : valSql);
                nodeProperties.setProperty(prefix + "db.connection.properties", StringUtils.trimToEmpty(DatabaseTypes.databaseConnectionProperties.get(dbType)));
                nodeProperties.setProperty(prefix + "db.init.sql", StringUtils.trimToEmpty(DatabaseTypes.databaseInitSqlProperties.get(dbType)));
                nodeProperties.setProperty("load.only", "true");

                // The sample H2 URL's databasename placeholder becomes load-only- followed by the
                // current time as 14 digits, so each call produces a new database name. replaceAll
                // takes a regex, which is harmless for this plain-letter placeholder and
                // timestamp.
                String h2Url = DatabaseTypes.databaseToSampleUrlMap.get(DatabaseTypes.H2)
                        .replaceAll("databasename", "load-only-"
                                + ButtonFactory.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss"));
                // H2 options: AUTO_SERVER lets other processes open the same file, LOCK_TIMEOUT
                // waits up to 60000 ms for a lock, and WRITE_DELAY=0 writes changes out without
                // delay.
                h2Url += ";AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0";
                nodeProperties.setProperty("db.url", h2Url);
                nodeProperties.setProperty("db.user", "");
                nodeProperties.setProperty("db.password", "");

                // Switching dbType to H2 makes the shared tail configure the node's own connection
                // for the local H2 database.
                dbType = DatabaseTypes.H2;
            } else if (replicationModeSelect.getValue().equals("Log-based") || replicationModeSelect.getValue().equals("Time-based (read-only)")) {
                nodeProperties.setExtractOnly(true);
                String prefix = "target.";

                // Both modes reach this block, so Time-based also turns on log capture and sets
                // the Log Miner job's start parameter key to true.
                if (replicationModeSelect.getValue().equals("Log-based") || replicationModeSelect.getValue().equals("Time-based (read-only)")) {
                    nodeProperties.setLogCapture(true);
                    JobDefinition jobDefinition = new JobDefinition();
                    jobDefinition.setJobName("Log Miner");
                    String logStartKey = jobDefinition.getStartParameter();
                    nodeProperties.setProperty(logStartKey, "true");
                }

                // Time-based additionally sets time.based.capture and the Data Refresh job's start
                // parameter key.
                if (replicationModeSelect.getValue().equals("Time-based (read-only)")) {
                    nodeProperties.setTimeCapture(true);
                    nodeProperties.setProperty("time.based.capture", "true");
                    JobDefinition jobDefinition = new JobDefinition();
                    jobDefinition.setJobName("Data Refresh");
                    String timeStartKey = jobDefinition.getStartParameter();
                    nodeProperties.setProperty(timeStartKey, "true"); 
                }
                
                nodeProperties.setProperty(prefix + "db.driver", getDriverClassName(dbType));
                nodeProperties.setProperty(prefix + "db.url", urlField.getValue());
                nodeProperties.setProperty(prefix + "db.user", userIdField.getValue());
                nodeProperties.setProperty(prefix + "db.password", passwordField.getValue());
                nodeProperties.setProperty(prefix + "db.validation.query", DatabaseTypes.databaseToValidationQueryMap.get(dbType));
                nodeProperties.setProperty(prefix + "db.connection.properties", StringUtils.trimToEmpty(DatabaseTypes.databaseConnectionProperties.get(dbType)));
                nodeProperties.setProperty(prefix + "db.init.sql", StringUtils.trimToEmpty(DatabaseTypes.databaseInitSqlProperties.get(dbType)));
                nodeProperties.setProperty("load.only", "true");

                // Log-based names the local database log-based- plus a timestamp and Time-based
                // uses extract-only-, for example extract-only- followed by 14 digits.
                String h2Url = DatabaseTypes.databaseToSampleUrlMap.get(DatabaseTypes.H2)
                        .replaceAll("databasename",
                                (replicationModeSelect.getValue().equals("Log-based") ? "log-based-" : "extract-only-")
                                        + ButtonFactory.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss"));
                h2Url += ";AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0";

                // The local database gets user symmetric and a fresh random password from
                // nextSecureHexString(8), so each call writes a new password as well as a new URL.
                ISecurityService securityService = SecurityServiceFactory.create();
                nodeProperties.setProperty("db.url", h2Url);
                nodeProperties.setProperty("db.user", "symmetric");
                nodeProperties.setProperty("db.password", securityService.nextSecureHexString(8));

                dbType = DatabaseTypes.H2;
            } else {
                // Trigger-based: the entered database is the node's own, and target.* and
                // load.only are not written in this branch.
                nodeProperties.setProperty("db.user", userIdField.getValue());
                nodeProperties.setProperty("db.password", passwordField.getValue());
                nodeProperties.setProperty("db.url", urlField.getValue());
                nodeProperties.setProperty("db.user", userIdField.getValue());
                nodeProperties.setProperty("db.password", passwordField.getValue());
                nodeProperties.setProperty("db.url", urlField.getValue());
            }
            
            // Uses dbType as it stands after the branches, which is H2 for every mode except
            // Trigger-based.
            nodeProperties.setProperty("db.driver", getDriverClassName(dbType));
            nodeProperties.setProperty("db.validation.query", DatabaseTypes.databaseToValidationQueryMap.get(dbType));
            nodeProperties.setProperty("db.connection.properties", StringUtils.trimToEmpty(DatabaseTypes.databaseConnectionProperties.get(dbType)));
            nodeProperties.setProperty("db.init.sql", StringUtils.trimToEmpty(DatabaseTypes.databaseInitSqlProperties.get(dbType)));
            // A blank or missing setting removes any earlier jobs.synchronized.enable, so a
            // previous type's value does not carry over.
            String synchronizedJobsSetting = DatabaseTypes.synchronizedJobsProperties.get(dbType);
            if (StringUtils.isNotBlank(synchronizedJobsSetting)) {
                nodeProperties.setProperty("jobs.synchronized.enable", synchronizedJobsSetting);
            } else {
                nodeProperties.remove("jobs.synchronized.enable");
            }
        }
    }
    
    /**
     * Rebuilds the mode choices from the chosen type's capabilities, loads its sample URL and
     * selects the placeholder for typing, and shows or hides the fields specific to SQL_SERVER and
     * S3.
     */
    class DatabaseTypeListener implements HasValue.ValueChangeListener<HasValue.ValueChangeEvent<DatabaseTypes.DatabaseType>> {
        private static final long serialVersionUID = 1L;

        @Override
        public void valueChanged(HasValue.ValueChangeEvent<DatabaseTypes.DatabaseType> event) {
            DatabaseTypes.DatabaseType dbType = databaseTypeSelect.getValue();
            // Clearing the type offers all four modes but disables the wizard's Next and Test
            // buttons until a type is chosen again.
            if (dbType == null) {
                replicationModeSelect.setItems("Trigger-based", "Log-based", "Time-based (read-only)", "None (write-only)");
                replicationModeSelect.setValue("Trigger-based");
                nodeProperties.getWizard().nextButton.setEnabled(false);
                nodeProperties.getWizard().testButton.setEnabled(false);
                return;
            }
            // Write-only types offer only None; types with a log miner offer Log-based, with
            // Trigger-based ahead of it when triggers are supported; the rest offer Trigger-based
            // or Time-based. In every branch the first item offered is the one selected.
            if (dbType.isWriteOnly()) {
                replicationModeSelect.setItems("None (write-only)");
                replicationModeSelect.setValue("None (write-only)");
            } else if (dbType.hasLogMiner()) {
                if (dbType.isSupportsTriggers()) {
                    replicationModeSelect.setItems("Trigger-based", "Log-based", "Time-based (read-only)", "None (write-only)");
                    replicationModeSelect.setValue("Trigger-based");
                } else {
                    replicationModeSelect.setItems("Log-based", "Time-based (read-only)", "None (write-only)");
                    replicationModeSelect.setValue("Log-based");
                }
            } else if (dbType.isSupportsTriggers()) {
                replicationModeSelect.setItems("Trigger-based", "Time-based (read-only)", "None (write-only)");
                replicationModeSelect.setValue("Trigger-based");
            } else {
                replicationModeSelect.setItems("Time-based (read-only)", "None (write-only)");
                replicationModeSelect.setValue("Time-based (read-only)");
            }
            if (dbType.equals(DatabaseTypes.S3)) {
                urlField.setVisible(false);
            } else {
                urlField.setVisible(true);
            }
            // The sample URL replaces whatever was typed before.
            String url = DatabaseTypes.databaseToSampleUrlMap.get(databaseTypeSelect.getValue());            
            urlField.setValue(url);            
            
            String DATABASENAME = "databasename";
            String HOSTNAME = "localhost";
            int index = url.lastIndexOf(DATABASENAME);
            // Select the placeholder part of the sample URL so the user can type over it
            String js = "$0.querySelector('[slot=\"input\"]').focus();" +
                    "$0.querySelector('[slot=\"input\"]').setSelectionRange($1, $2);" +
                    "$0.querySelector('[slot=\"input\"]').scrollLeft = 0;";
            // $0 is the field element and $1 and $2 the selection bounds; after selecting, the
            // script scrolls the input back to its start so the beginning of a long URL stays
            // visible.
            if (index > 0) {
                UI.getCurrent().getPage().executeJs(js, urlField.getElement(), index, index + DATABASENAME.length());
            } else {
                index = url.lastIndexOf(HOSTNAME);
                if (index > 0) {
                    UI.getCurrent().getPage().executeJs(js, urlField.getElement(), index, index + HOSTNAME.length());
                }
            }
            
            // Resetting to false runs onWindowsAuthChanged if the box was checked, which shows the
            // credential fields again.
            if (dbType.equals(DatabaseTypes.SQL_SERVER)) {
                windowsAuthCheckbox.setVisible(true);
                windowsAuthCheckbox.setValue(false);
            } else {
                windowsAuthCheckbox.setVisible(false);
            }

            // S3 hides both credential fields, as it hides the URL above.
            if (dbType.equals(DatabaseTypes.S3)) {
                userIdField.setVisible(false);
                passwordField.setVisible(false);
            } else {
                userIdField.setVisible(true);
                passwordField.setVisible(true);
            }
            // Reached only with a type selected, so Next and Test are enabled again.
            nodeProperties.getWizard().nextButton.setEnabled(true);
            nodeProperties.getWizard().testButton.setEnabled(true);
        }
    }

    /**
     * Callback for testConnection: records getNextStep's result as the wizard's next screen, as
     * the two methods below also do.
     */
    private void advanceFromTest() {
       nodeProperties.setNextScreen(getNextStep());        
    }

    private void advanceFromFinish() {
        nodeProperties.setNextScreen(getNextStep());
    }

    private void advanceFromNext() {
        nodeProperties.setNextScreen(getNextStep());
    }
    
    private void onWindowsAuthChanged(AbstractField.ComponentValueChangeEvent valueChange) {
        if ((Boolean) valueChange.getValue()) {
            userIdField.setValue("");
            userIdField.setVisible(false);
            passwordField.setValue("");
            passwordField.setVisible(false);
            urlField.setValue(urlField.getValue() + ";integratedSecurity=true");
        } else {
            userIdField.setVisible(true);
            passwordField.setVisible(true);
            urlField.setValue(urlField.getValue().replaceAll(";integratedSecurity=true", ""));
        }
    }
    
    /**
     * Records the jar, fills in the detected driver class if one is found, then adds the jar to
     * the classpath. Any error is printed and shown to the user.
     */
    private void onDriverUploaded(UploadMetadata metadata, File data) throws IOException {
        try {
            // Recorded before the scan, so saveDriver has the jar name even when no Driver class
            // is found.
            driverFileName = metadata.fileName();
            String className = findDriverClassName(Driver.class, metadata.fileName());
            // When no top-level class implements java.sql.Driver, the class field keeps whatever
            // it held before.
            if (className != null) {
                driverClassField.setValue(className);
            }
            DatabaseTypes.addFileToClasspath(metadata.fileName());
        } catch (Exception ex) {
            ex.printStackTrace();
            CommonUiUtils.notify("Unable to use the uploaded driver file " + metadata.fileName(),
                    opened -> {
                        getConnectWizard().setEnterShortcutsEnabled(!opened);
                    });
        }
    }

    /**
     * Each click opens a new dialog, but the fields it shows belong to this screen, so values
     * typed earlier are still there.
     */
    private void openAddDatabaseWindow(ConsoleController controller, ClickEvent event) {
        new AddDatabaseWindow(controller).open();
    }

    /**
     * Dialog that collects an alias, driver jar, driver class and example URL and appends them as
     * one line of the conf file; as an inner class it shares this screen's fields, nodeProperties
     * and type list.
     */
    public class AddDatabaseWindow extends BaseDialog {
        
        private static final long serialVersionUID = 1L;

        public AddDatabaseWindow(ConsoleController controller) {
            super(controller, "Add Driver");

            setWidth("700px");
            setResizable(false);

            driverClassField.setWidth("550px");
            exampleUrlField.setWidth("550px");

            // createNewFile does not create a missing conf directory; that case ends in the logged
            // warning.
            if (!loadOnlyDriversFile.exists()) {
                try {
                    loadOnlyDriversFile.createNewFile();
                } catch (IOException ioe) {
                    setupLog.warn("Unable to write write only driver configuration file in /conf directory", ioe);
                }
            }

            Button saveButton = new Button(controller.getMessage("Save"));
            saveButton.addClickListener(this::saveDriver);

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener(this::closeWindow);

            VerticalLayout layout = new VerticalLayout();
            layout.setClassName("dialog-content");
            layout.add(new Span(controller.getMessage("Upload a JDBC driver jar file to set up a write-only node for replication.")));
            layout.add(aliasField, driverUpload, driverClassField, exampleUrlField);

            getFooter().add(cancelButton, saveButton);

            addAndExpand(layout);
        }

        private void closeWindow(ClickEvent event) {
            this.close();
        }

        private void saveDriver(ClickEvent event) {
            // Alias a, class my.Driver, URL jdbc:x:databasename and jar x.jar give
            // a|my.Driver|jdbc:x:databasename|x.jar; a pipe inside any value would shift the
            // fields loadDrivers reads.
            StringBuilder entry = new StringBuilder(aliasField.getValue()).append("|").append(driverClassField.getValue()).append("|")
                    .append(exampleUrlField.getValue()).append("|").append(driverFileName);
            try {
                // The entry is appended on its own line, so drivers saved earlier are kept.
                BufferedWriter writer = new BufferedWriter(new FileWriter(loadOnlyDriversFile, true));
                // The writer opens in append mode and the length is checked before writing, so a
                // newline is added only between entries and the first entry starts the file.
                if (loadOnlyDriversFile.length() > 0) {
                    writer.newLine();
                }
                writer.write(entry.toString());
                writer.close();
            } catch (IOException ioe) {
                setupLog.warn("Unable to save new driver values to conf file.", ioe);
            }

            // Rereads the whole file so the new alias is registered in the shared maps.
            loadDrivers();

            // Lets findDatabaseTypeByDriver below select the new entry, unless another type maps
            // to the same class and comes first in the map.
            nodeProperties.setProperty("db.driver", driverClassField.getValue());

            // A new provider built from the updated keySet, with the same comparator, makes the
            // select list the new type.
            ListDataProvider<DatabaseTypes.DatabaseType> dataProvider = DataProvider.ofCollection(DatabaseTypes.databaseToDriverMap.keySet());
            dataProvider.setSortComparator(driverNameComparator);
            databaseTypeSelect.setItems(dataProvider);
            databaseTypeSelect.setValue(findDatabaseTypeByDriver());

            this.close();
        }

    };

}
