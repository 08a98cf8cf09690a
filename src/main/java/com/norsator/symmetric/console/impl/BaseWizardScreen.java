/*
 * Forms the shared base for connect-database wizard screens. It lays out a title and description,
 * keeps the WizardSettings that every step reads and writes, and gives permissive defaults for the
 * WizardScreen callbacks. Helpers build connection properties from the settings once and cache
 * them, build and cache a database platform from those properties, look for an existing node in
 * the database and in engine files, install a node and record console events, and find
 * registration engines. Subclasses must call setConnectWizard before they use helpers that need
 * the wizard, such as findExistingNode's error notice and createDefaultStep. detectDatabaseType
 * opens a fresh platform and, for four platform families, reads the database name from the JDBC
 * URL.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.UploadMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.platform.greenplum.GreenplumPlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The upload callback and the button configuration are no-ops here; only screens that handle
 * uploads override them.
 */
abstract public class BaseWizardScreen extends VerticalLayout implements WizardScreen, InMemoryUploadCallback {

    private static final long serialVersionUID = 1L;

    final protected Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{6782028409711629408L,
            2438013891117872634L, 3467143198475118298L, 5782518780074925710L, -4497325256001884566L,
            475113310115383175L, -8809723998975125303L, -3377643938018284845L, -3245371914391371032L}).toString());

    /**
     * Supplies messages, services and the engine holder to every helper below.
     */
    protected ConsoleController controller;

    /**
     * The settings object is shared across wizard steps and passed on to each next screen, so
     * changes made here are visible downstream.
     */
    protected WizardSettings nodeProperties;

    /**
     * Lazily filled by getDbProperties and never cleared, so later changes to nodeProperties
     * connection keys are not seen here.
     */
    protected TypedProperties dbProperties;

    private ConnectDatabaseWizard connectWizard;

    /**
     * Cached by createPlatform; getPlatform(false) returns it without reconnecting.
     */
    private IDatabasePlatform platform;

    /**
     * A null titleKey skips the header and a null descriptionKey skips the label. A blank
     * descriptionKey adds an empty label without a message lookup.
     */
    public BaseWizardScreen(ConsoleController controller, String titleKey, String descriptionKey,
            WizardSettings properties) {
        this.controller = controller;
        setSpacing(true);
        getStyle().set("margin", "0 0 16px 0");
        if (titleKey != null) {
            add(ButtonFactory.createSubHeader(controller, titleKey));
        }
        if (descriptionKey != null) {
            Label description =
                    new Label(StringUtils.isBlank(descriptionKey) ? "" : controller.getMessage(descriptionKey));
            description.getStyle().set("margin", null);
            description.setWidth("605px");
            add(description);
        }
        nodeProperties = properties;
    }

    /**
     * Checks the database first and then the engine files. If both find a node, the database
     * result is kept with the engine file name copied in. If only the engine files find one, that
     * result is used. Otherwise null is returned.
     */
    protected NodeEngine findExistingNode() {
        NodeEngine node = null;
        try {
            // The settings are wrapped as defaults of a new Properties, so lookups fall through to
            // nodeProperties.
            node = DatabaseTypes.checkForNodeInDatabase(new Properties(nodeProperties));
        } catch (SqlException ex) {
            // a sql exception should only occur when the node doesn't exist in the database
            log.info("No existing node was detected in the database");
            log.debug("Checking for node in database got exception {}: {}", ex.getClass().getName(), ex.getMessage());
        } catch (Throwable ex) {
            log.error("Failed to check for node in database", ex);
            CommonUiUtils.notify(String.format(
                    "The installation of the node failed because: %s.  Please check the log files for additional details about the failure.",
                    ex.getClass().getName() + ": " + ex.getMessage()),
                    opened -> connectWizard.setEnterShortcutsEnabled(!opened));
        }
        // The lookup uses the unprefixed db.url and db.user even for write-only nodes, whose
        // connection keys carry the target. prefix.
        NodeEngine nodeEngine = DatabaseTypes.checkForNodeInEngineFile(controller.getSymmetricEngineHolder(),
                nodeProperties.getProperty("db.url"), nodeProperties.getProperty("db.user"));
        if (node == null) {
            node = nodeEngine;
        } else if (nodeEngine != null) {
            node.setEngineFileName(nodeEngine.getEngineFileName());
        }
        return node;
    }

    /**
     * Stores whether local infile still needs to be set and records that the check has run, using
     * the connection from getDbProperties.
     */
    protected void updateLocalInfileSetting() {
        nodeProperties.setLocalInfileNeedsSet(DatabaseTypes.checkIfLocalInfileNeedsSet(getDbProperties(), nodeProperties));
        nodeProperties.setHasCheckedLocalInfile(true);
    }

    protected boolean hasLocalInfile() {
        return DatabaseTypes.isLocalInfile(getDbProperties());
    }

    @Override
    public void complete(UploadMetadata m, byte[] b) {
    }

    @Override
    public void configureUploadButtons(Button next, Button back, Button finish, Upload upload) {
    }

    @Override
    public boolean isFirstStep() {
        return false;
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void onLeave() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean canGoNext() {
        return true;
    }

    @Override
    public boolean isStepVisible() {
        return true;
    }

    @Override
    public boolean isStepEnabled() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public boolean showsProgress() {
        return true;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    public WizardScreen getPreviousStep() {
        return null;
    }

    @Override
    public boolean isFinalStep() {
        return false;
    }

    /**
     * Steps run in order: install the engine, log the add event, save any license key, then save
     * the admin user. A null engine aborts before the other steps. Runtime exceptions pass through
     * unchanged and checked ones are wrapped in RuntimeException.
     */
    protected ISymmetricEngine installNode() {
        ISymmetricEngine engine = null;
        try {
            // The controller is cast to MainWindow, so this only works when the controller is the
            // main window.
            engine = controller.getSymmetricEngineHolder().install(nodeProperties, (MainWindow)controller);
            if (engine == null) {
                throw new RuntimeException(
                        "The installation of the node failed.  Please check the log files for details about the failure.");
            } else {
                addConsoleEvent("Add Node", null);
            }

            if (nodeProperties.getLicenseKeyText() != null) {
                log.info("Saving license key");
                controller.getLicenseService().saveLicenseKey(nodeProperties.getLicenseKeyText(), "wizard");
                addConsoleEvent("Install License key", null);
                // Lock entries are refreshed on the controller's engine after a license is saved.
                controller.getSymmetricEngine().getClusterService().refreshLockEntries();
            }

            saveAdminUser();

            return engine;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The event target joins group and external id with a dash, for example group store and
     * external id 001 give store-001. If a key is missing, its part becomes the text null.
     */
    protected void addConsoleEvent(String code, String value) {
        String externalId = nodeProperties.getProperty("external.id");
        String group = nodeProperties.getProperty("group.id");
        controller.getConsoleEventService().addEvent(new ConsoleEvent(currentUserId(), code, group + "-" + externalId,
                nodeProperties.getProperty("external.id"), null, value));

    }

    /**
     * Only runs when the wizard collected an admin user; the event value is that user's id.
     */
    protected void saveAdminUser() {
        ConsoleUser adminUser = nodeProperties.getAdminUser();
        if (adminUser != null) {
            IConsoleUserService service = controller.getConsoleUserService();
            service.save(adminUser);
            addConsoleEvent("Console User Created", adminUser.getUserId());
        }
    }

    /**
     * Prefers the logged-in console user, then the admin user entered in the wizard, and otherwise
     * the literal Unknown.
     */
    protected String currentUserId() {
        String userId =
                controller.getConsoleUser() == null
                        ? (nodeProperties.getAdminUser() != null ? nodeProperties.getAdminUser().getUserId() : "Unknown")
                        : (controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() : "Unknown");
        return userId;
    }

    protected String translate(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    public ConnectDatabaseWizard getConnectWizard() {
        return connectWizard;
    }

    public void setConnectWizard(ConnectDatabaseWizard connectDatabaseWizard) {
        connectWizard = connectDatabaseWizard;
    }

    /**
     * The loop does not stop at a match, so if several engines are registration servers, the last
     * one in the list is returned.
     */
    public ISymmetricEngine findRegistrationEngine() {
        ISymmetricEngine regEngine = null;
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            if (engine.getNodeService().isRegistrationServer()) {
                regEngine = engine;
            }
        }
        return regEngine;
    }

    /**
     * Returns the first registration-server engine that has a node group link with the group as
     * source or target. A null group.id matches nothing, because equals(null) is false.
     */
    protected ISymmetricEngine findEngineForGroup(WizardSettings properties) {
        String myGroupId = getGroupIdProperty(properties);
        List<NodeGroupLink> links;
        for (ISymmetricEngine curEngine : controller.getSymmetricEngines()) {
            if (curEngine.getNodeService().isRegistrationServer()) {
                links = curEngine.getConfigurationService().getNodeGroupLinks(false);
                for (NodeGroupLink nodeGroupLink : links) {
                    if (nodeGroupLink.getSourceNodeGroupId().equals(myGroupId)
                            || nodeGroupLink.getTargetNodeGroupId().equals(myGroupId)) {
                        return curEngine;
                    }
                }
            }
        }
        return null;
    }

    protected boolean hasGroupEngine(WizardSettings properties) {
        return getEngineGroupId(properties) != null;
    }

    /**
     * Returns the group id of the found engine's own identity, not the group id that was searched
     * for.
     */
    protected String getEngineGroupId(WizardSettings properties) {
        ISymmetricEngine engine = findEngineForGroup(properties);
        if (engine != null) {
            return engine.getNodeService().getCachedIdentity().getNodeGroupId();
        } else {
            return null;
        }
    }

    protected String getGroupIdProperty(WizardSettings properties) {
        return properties.getProperty("group.id");
    }

    /**
     * Write-only and log-capture nodes read target.db.* keys, and all others read db.*. Either way
     * the values are stored under the plain db.* names; for example target.db.url becomes db.url.
     */
    protected TypedProperties getDbProperties() {
        if (dbProperties == null) {
            dbProperties = new TypedProperties();
            String prefix = "";
            if (nodeProperties.isWriteOnly() || nodeProperties.isLogCapture()) {
                prefix = "target.";
            }
            String propDbPoolDriver = prefix + "db.driver";
            String propDbPoolUrl = prefix + "db.url";
            String propDbPoolUser = prefix + "db.user";
            String propDbPoolPassword = prefix + "db.password";
            String propValidationQuery = prefix + "db.validation.query";
            dbProperties.setProperty("db.driver", nodeProperties.getProperty(propDbPoolDriver));
            dbProperties.setProperty("db.url", nodeProperties.getProperty(propDbPoolUrl));
            dbProperties.setProperty("db.user", nodeProperties.getProperty(propDbPoolUser));
            dbProperties.setProperty("db.password", nodeProperties.getProperty(propDbPoolPassword));
            dbProperties.setProperty("db.validation.query", nodeProperties.getProperty(propValidationQuery));
        }
        return dbProperties;
    }

    /**
     * The data source is closed in finally, even if platform creation fails. The platform is kept
     * only when creation succeeds.
     */
    protected IDatabasePlatform createPlatform() {
        dbProperties = getDbProperties();
        ResettableBasicDataSource ds = BasicDataSourceFactory.create(dbProperties);
        IDatabasePlatform platform;
        try {
            platform = JdbcDatabasePlatformFactory.getInstance().create(ds, new SqlTemplateSettings(), true, false);
        } finally {
            ds.close();
        }
        this.platform = platform;
        return this.platform;
    }

    /**
     * Passing true always opens a new connection and replaces the cached platform.
     */
    protected IDatabasePlatform getPlatform(boolean rebuild) {
        if (!rebuild && platform != null) {
            return platform;
        }
        return createPlatform();
    }

    /**
     * Returns the matched type marker for non-JDBC types without connecting. For SQL Server,
     * Oracle, MySQL other than SingleStore, and PostgreSQL other than Greenplum, it returns the
     * database name parsed from the URL. In every other case it returns the platform name.
     */
    protected String detectDatabaseType() {
        List<String> nonJdbcTypes = new ArrayList<String>();
        nonJdbcTypes.add("mongo");
        nonJdbcTypes.add("cosmos");
        nonJdbcTypes.add("elasticsearch");
        nonJdbcTypes.add("opensearch");
        nonJdbcTypes.add("S3");
        nonJdbcTypes.add(DatabaseTypes.RABBITMQ.getName());

        // skip detection of database type for non-jdbc links.
        for (String type : nonJdbcTypes) {
            // The match is case-insensitive containment, so a type name such as MongoDB Atlas
            // returns mongo.
            if (Strings.CI.contains(nodeProperties.getDatabaseType().getName(), type)) {
                return type;
            }
        }

        // Builds a new platform on every call, which needs a working connection even if a platform
        // is already cached.
        IDatabasePlatform platform = createPlatform();

        if (platform instanceof MsSql2000DatabasePlatform || platform instanceof OracleDatabasePlatform
                || (platform instanceof MySqlDatabasePlatform && !(platform instanceof SingleStoreDatabasePlatform))
                || (platform instanceof PostgreSqlDatabasePlatform && !(platform instanceof GreenplumPlatform))) {
            String dbUrl = null;
            // Write-only and extract-only nodes prefer target.db.url and fall back to db.url when
            // it is absent.
            if (nodeProperties.isWriteOnly() || nodeProperties.isExtractOnly()) {
                dbUrl = nodeProperties.getProperty("target.db.url");
            }
            if (dbUrl == null) {
                dbUrl = nodeProperties.getProperty("db.url");
            }

            if (dbUrl != null) {
                if (platform instanceof MsSql2000DatabasePlatform) {
                    int index = Strings.CI.indexOf(dbUrl, "databasename=");
                    if (index != -1) {
                        dbUrl = dbUrl.substring(index + "databasename=".length());
                        return StringUtils.substringBefore(dbUrl, ";");
                    }
                } else if (platform instanceof OracleDatabasePlatform) {
                    // For a descriptor URL, (CONNECT_DATA=(SERVICE_NAME=orcl)) gives orcl. If
                    // there is no SERVICE_NAME, SID= is tried the same way.
                    int index = Strings.CI.indexOf(dbUrl, "SERVICE_NAME=");
                    if (index != -1) {
                        dbUrl = dbUrl.substring(index + "SERVICE_NAME=".length());
                        return StringUtils.substringBefore(dbUrl, ")");
                    }
                    index = Strings.CI.indexOf(dbUrl, "SID=");
                    if (index != -1) {
                        dbUrl = dbUrl.substring(index + "SID=".length());
                        return StringUtils.substringBefore(dbUrl, ")");
                    }

                    // "jdbc:oracle:oci:@TNSAlias" format
                    index = Strings.CI.indexOf(dbUrl, "jdbc:oracle:oci");
                    if (index == 0) {
                        // For example, jdbc:oracle:oci:@db1:1521/orclpdb returns orclpdb, the text
                        // after the last slash.
                        index = dbUrl.lastIndexOf("/");
                        if (index != -1) {
                            // "jdbc:oracle:oci:@HOSTNAME:1521/SERVICE"
                            return dbUrl.substring(index + 1);
                        }
                        // For jdbc:oracle:oci:@TNSALIAS the text after the at sign contains no
                        // colon, so TNSALIAS is returned whole.
                        dbUrl = StringUtils.substringAfter(dbUrl, "@");
                        index = dbUrl.lastIndexOf(":");
                        if (index != -1) {
                            // "jdbc:oracle:oci:HOSTNAME:1521:SID" or "jdbc:oracle:oci:@TNSALIAS"
                            return dbUrl.substring(index + 1);
                        }
                        return dbUrl;
                    }

                    // jdbc:oracle:thin:[@//]HOST:PORT/SERVICE(:INSTANCE)?
                    // jdbc:oracle:thin:[@//]HOST:PORT:SID
                    boolean canParseUrl = false;

                    // With @//, the name starts after the first slash following the host:
                    // jdbc:oracle:thin:@//db1:1521/orclpdb gives orclpdb. Without it, the text
                    // after the last colon is used, so jdbc:oracle:thin:@db1:1521:ORCL gives ORCL.
                    index = dbUrl.indexOf("@//");
                    if (index != -1) {
                        dbUrl = dbUrl.substring(index + "@//".length());
                        index = dbUrl.indexOf("/");
                        if (index != -1) {
                            dbUrl = dbUrl.substring(index + "/".length());
                            canParseUrl = true;
                        }
                    } else {
                        // "jdbc:oracle:thin:HOSTNAME:PORT:SID"
                        index = dbUrl.lastIndexOf(":");
                        if (index != -1) {
                            dbUrl = dbUrl.substring(index + 1);
                            canParseUrl = true;
                        }
                    }
                    // Strips trailing parameters and any instance suffix after a slash before
                    // returning the name.
                    if (canParseUrl) {
                        dbUrl = StringUtils.substringBefore(dbUrl, "?");
                        dbUrl = StringUtils.substringBefore(dbUrl, ";");
                        return StringUtils.substringBefore(dbUrl, "/");
                    }
                } else if (platform instanceof MySqlDatabasePlatform) {
                    dbUrl = StringUtils.substringBefore(dbUrl, "?");
                    int index = dbUrl.lastIndexOf("/");
                    if (index != -1) {
                        return dbUrl.substring(index + 1);
                    }
                } else if (platform instanceof PostgreSqlDatabasePlatform) {
                    Strings.CI.replace(dbUrl, "jdbc:postgresql:", "");
                    int index = dbUrl.indexOf("//");
                    if (index != -1) {
                        dbUrl = dbUrl.substring(index + 2);
                        dbUrl = StringUtils.substringAfter(dbUrl, "/");
                        return StringUtils.substringBefore(dbUrl, "?");
                    }
                }
            }
        }
        // Used when no URL rule matched or the platform is not one of the four parsed families.
        return platform.getName();
    }

    @Override
    public WizardScreen getNextStep() {
        return null;
    }

    /**
     * Needs setConnectWizard to have run, because the next screen receives the wizard from here.
     */
    public WizardScreen createDefaultStep() {
        return new ChooseRegistrationUrlScreen(getConnectWizard(), controller, nodeProperties);
    }
}
