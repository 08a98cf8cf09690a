/*
 * Holds one endpoint's connection and capture settings, copied from a canvas endpoint, and turns
 * them into database properties, engine properties and permission checks. The database platform is
 * built lazily by getDatabasePlatform. A creation failure is kept in exceptionMessage, which then
 * blocks further attempts and makes checkPermissions report a failure. An optional runtime
 * connection names a second database, used by non-remote endpoints whose capture type is set and
 * is not trigger-based; when no runtime type is set, H2 takes its place. checkPermissions and
 * checkRuntimePermissions fill the result lists that hasPermissions reads, so they must run first.
 * Bulk-loader tool availability is worked out once and cached.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.impl.EndpointScreen.EndpointPerformanceDialog;
import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;
import com.norsator.symmetric.db.ProDatabasePlatformFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.util.TypedPropertiesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseEndpoint {
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Taken from the canvas endpoint id; externalId starts equal to it, which keeps the engine
     * name equal to the group id until setExternalId changes it.
     */
    private String groupId;
    private String externalId;
    /**
     * May arrive already built from the canvas; otherwise getDatabasePlatform creates it on first
     * use.
     */
    private IDatabasePlatform databasePlatform;
    /**
     * Non-null means building the platform failed; while set, getDatabasePlatform makes no new
     * attempt and requiresLocalInfile returns false.
     */
    private String exceptionMessage;
    private final DatabaseType type;
    private final String url;
    private final String userId;
    private final String password;
    private final TypedProperties advancedProperties;
    private boolean remote;
    private URL syncUrl;
    private String captureType;
    /**
     * Runtime connection settings; null means none are configured, and resetRuntimeSettings
     * returns all of them to null.
     */
    private DatabaseType runtimeType;
    private String runtimeUrl;
    private String runtimeUserId;
    private String runtimePassword;
    private List<PermissionResult> permissionResults =  new ArrayList<PermissionResult>();
    private List<PermissionResult> runtimePermissionResults = new ArrayList<PermissionResult>();
    private ScheduledFuture<?> permissionsCheckFuture;
    private EndpointPerformanceDialog performanceTestDialog;
    private ScheduledFuture<?> performanceTestFuture;
    private String registersWith;
    private boolean registersWithNewEndpoint;
    /**
     * True when the canvas endpoint was new or modified at construction; it never changes
     * afterwards.
     */
    private final boolean modified;
    private NodeEngine existingNode;
    private DatabaseEndpoint duplicateEndpoint;
    private boolean checkedForExistingNode;
    /**
     * Null until isOracleToolsInstalled first runs; after that the cached answer is returned.
     */
    private Boolean oracleToolsInstalled;
    /**
     * Set as a side effect of isOracleToolsInstalled, so it is only meaningful after that method
     * has run.
     */
    private boolean sqlLoaderExecutable;
    /**
     * Null until isBcpAvailable first runs; the first computed value is then reused.
     */
    private Boolean bcpAvailable;
    /**
     * Guards initLocalInfileSetting so that requiresLocalInfile runs the MySQL check only once.
     */
    private boolean localInfileChecked;
    private boolean localInfileNeedsSet;
    private boolean anyTablesConfigured;

    public DatabaseEndpoint(ConfigCanvasEndpoint canvasEndpoint) {
        this.groupId = canvasEndpoint.getId();
        this.externalId = groupId;
        this.databasePlatform = canvasEndpoint.getDatabasePlatform();
        this.exceptionMessage = canvasEndpoint.getExceptionMessage();
        this.type = canvasEndpoint.getType();
        this.url = canvasEndpoint.getUrl();
        this.userId = canvasEndpoint.getUserId();
        this.password = canvasEndpoint.getPassword();
        this.advancedProperties = canvasEndpoint.getAdvancedProperties();
        this.remote = canvasEndpoint.isRemote();
        this.captureType = canvasEndpoint.getCaptureType();
        this.modified = canvasEndpoint.isNew() || canvasEndpoint.isModified();
        this.anyTablesConfigured = canvasEndpoint.areAnyTablesConfigured();
    }

    /**
     * Fills permissionResults either from a real check against the database or with a single FAIL
     * entry explaining why no check was possible.
     */
    public void checkPermissions() {
        String engineName = getEngineName();
        // exceptionMessage is tested before getDatabasePlatform is called, but that call can
        // itself fail, set exceptionMessage and return null; the condition is then false and the
        // else branch reports the error.
        if (type != null && StringUtils.isNotBlank(url) && exceptionMessage == null && getDatabasePlatform() != null) {
            log.info("Connecting to database '" + engineName + "' to check permissions");
            ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(
                    new ParameterService(getDatabasePlatform(), new TypedPropertiesFactory(), "sym_"), getDatabasePlatform());
            // Log-based capture is checked only for the LOG_MINE permission; every other capture
            // type uses the dialect's set of table permissions.
            PermissionType[] permissions = "Log-based".equals(captureType) ? 
                    new PermissionType[] { PermissionType.LOG_MINE} : dialect.getSymTablePermissions();
            permissionResults = getDatabasePlatform().checkSymTablePermissions(permissions);
            logPermissionResults(false);
            log.info("Done checking permissions of '" + engineName + "' database");
        } else {
            // A single FAIL result is stored instead of leaving the list empty, so hasPermissions
            // returns false and the dialog has a message to show.
            permissionResults = new ArrayList<PermissionResult>();
            String logMessage;
            String message;
            // When type and URL are both present, the only way to get here is a failed platform,
            // so the message carries the exception text when there is one.
            if (type != null && StringUtils.isNotBlank(url)) {
                logMessage = "Cannnot check permissions of the '" + engineName
                        + "' database because an error occurred when creating the database platform";
                if (StringUtils.isNotBlank(exceptionMessage)) {
                    message = "Cannnot check permissions of the '" + engineName
                            + "' database because the following error occurred: " + exceptionMessage;
                } else {
                    message = "Cannnot check permissions of the '" + engineName
                            + "' database because an error occurred. Please check the log file for details.";
                }
            } else {
                // Type is tested first: a missing type says "type" even when the URL is also
                // blank; a set type with a blank URL gives "...because the database URL was not
                // specified".
                logMessage = "Cannnot check permissions of the '" + engineName
                        + "' database because the database "
                        + (type == null ? "type" : "URL")
                        + " was not specified";
                message = logMessage + ".";
            }
            // The constructor needs a permission type, so CREATE_TABLE is passed and then cleared,
            // leaving the failure unattached to any particular permission.
            PermissionResult permissionResult = new PermissionResult(PermissionType.CREATE_TABLE, message);
            permissionResult.setPermissionType(null);
            permissionResult.setStatus(PermissionResult.Status.FAIL);
            permissionResults.add(permissionResult);
            log.warn(logMessage);
        }
    }
    
    /**
     * Does nothing unless runtimeUrl is set. Otherwise it builds a fresh, uncached platform on
     * every call, and any exception from building or checking reaches the caller.
     */
    public void checkRuntimePermissions() {
        if (runtimeUrl != null) {
            String engineName = getEngineName();
            log.info("Connecting to database '" + engineName + "' to check runtime permissions");
            IDatabasePlatform databasePlatform = createDatabasePlatform(true);
            ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(
                    new ParameterService(databasePlatform, new TypedPropertiesFactory(), "sym_"), databasePlatform);
            runtimePermissionResults = databasePlatform.checkSymTablePermissions(dialect.getSymTablePermissions());
            logPermissionResults(true);
            log.info("Done checking runtime permissions of '" + engineName + "' database");
        }
    }
    
    /**
     * Picks the runtime or the main settings and returns null when the chosen type is null. Only
     * the main variant merges advancedProperties; because they are added last, they override
     * db.driver, db.url and the other keys set above.
     */
    public TypedProperties createDatabaseProperties(boolean runtime) {
        DatabaseType databaseType = runtime ? runtimeType : type;
        if (databaseType == null) {
            return null;
        } else {
            TypedProperties dbProperties = new TypedProperties();
            dbProperties.setProperty("db.driver", 
                    DatabaseTypes.databaseToDriverMap.get(runtime ? runtimeType : type));
            dbProperties.setProperty("db.url", runtime ? runtimeUrl : url);
            dbProperties.setProperty("db.user", runtime ? runtimeUserId : userId);
            dbProperties.setProperty("db.password", runtime ? runtimePassword : password);
            dbProperties.setProperty("db.validation.query", 
                    DatabaseTypes.databaseToValidationQueryMap.get(runtime ? runtimeType : type));
            if (!runtime) {
                dbProperties.putAll(advancedProperties);
            }
            return dbProperties;
        }
    }
    
    /**
     * Builds a platform from either the runtime or the main settings. A data source is created
     * only for JDBC URLs; for other URLs the factory gets a null data source and relies on the
     * template settings alone.
     */
    private IDatabasePlatform createDatabasePlatform(boolean runtime) {
        TypedProperties dbProperties = createDatabaseProperties(runtime);
        ResettableBasicDataSource ds = null;
        if (ProDatabasePlatformFactory.isJdbcUrl(runtime ? runtimeUrl : url)) {
            // not a special type like BigQuery
            ds = BasicDataSourceFactory.create(dbProperties);
        }
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(dbProperties);
        IDatabasePlatform databasePlatform = ProDatabasePlatformFactory.getInstance()
                .create(ds, settings, true, false);
        // The data source is closed as soon as the factory has returned the platform.
        if (ds != null) {
            ds.close();
        }
        return databasePlatform;
    }
    
    /**
     * Logs one line per result. For FAIL it also logs the exception class and message, with empty
     * strings when there is no exception or message.
     */
    private void logPermissionResults(boolean runtime) {
        String prefix = "Database '" + getEngineName() + "' " + (runtime ? "runtime permission " : "permission ");
        for (PermissionResult result : (runtime ? runtimePermissionResults : permissionResults)) {
            if (result.getStatus().equals(PermissionResult.Status.FAIL)) {
                log.info(prefix + "{} failed. testDetails={}, exception={}, message={}", result.getPermissionType(), result.getTestDetails(),
                        (result.getException() == null ? "" : result.getException().getClass().getName()),
                        (result.getException() == null ? "" : (result.getException().getMessage() == null ? "" : result.getException().getMessage())));                    
            } else {
                log.info(prefix + "{} success", result.getPermissionType());
            }
        }
    }
    
    /**
     * Because && binds tighter than ||, this reads as (no check needed, or results non-empty with
     * no FAIL) and (no runtime URL, or runtime results non-empty with no FAIL). For example, a
     * runtime URL whose check has not run leaves an empty list, so the answer is false.
     */
    public boolean hasPermissions() {
        return (!needsPermissionCheck() || !permissionResults.isEmpty() && 
                !permissionResults.stream().anyMatch(pr -> PermissionResult.Status.FAIL.equals(pr.getStatus()))) && 
                (runtimeUrl == null || !runtimePermissionResults.isEmpty() && 
                !runtimePermissionResults.stream().anyMatch(pr -> PermissionResult.Status.FAIL.equals(pr.getStatus())));
    }
    
    /**
     * A missing type or URL still counts as needing a check, so the FAIL entry from
     * checkPermissions is taken into account. Otherwise only JDBC types whose capture is neither
     * write-only nor time-based need a check; a JDBC type with "Time-based (read-only)" returns
     * false.
     */
    public boolean needsPermissionCheck() {
        return type == null || StringUtils.isBlank(url) ||
                (!DatabaseTypes.isNonJdbcType(type) && !"None (write-only)".equals(captureType) && 
                        !"Time-based (read-only)".equals(captureType));
    }
    
    /**
     * The runtime results are cleared along with the settings, so results from an old runtime
     * database do not count in hasPermissions.
     */
    public void resetRuntimeSettings() {
        runtimeType = null;
        runtimeUrl = null;
        runtimeUserId = null;
        runtimePassword = null;
        runtimePermissionResults = new ArrayList<PermissionResult>();
    }
    
    /**
     * Decides per database type whether this endpoint needs the local-infile treatment; remote
     * endpoints, BigQuery, endpoints without type or URL, and failed platforms all return false.
     */
    public boolean requiresLocalInfile() {
        if (remote || type == null || type.equals(DatabaseTypes.BIGQUERY) ||
                StringUtils.isBlank(url) || exceptionMessage != null) {
            // cannot be checked
            return false;
        } else if (type.equals(DatabaseTypes.ORACLE)) {
            // isOracleToolsInstalled is evaluated first because it sets sqlLoaderExecutable as a
            // side effect; the result is true only when neither the tools nor an executable sqlldr
            // were found.
            return !isOracleToolsInstalled() && !sqlLoaderExecutable;
        } else if (type.equals(DatabaseTypes.SQL_SERVER) || type.equals(DatabaseTypes.SQL_SERVER_AZURE)) {
            // SQL Server needs it when bcp is missing, or when an MsSql2000 platform reports
            // engine edition 8.
            return !isBcpAvailable(true) || (getDatabasePlatform() instanceof MsSql2000DatabasePlatform && 
                    ((MsSql2000DatabasePlatform) getDatabasePlatform()).getEngineEdition() == 8);
        } else if (type.equals(DatabaseTypes.ASE)) {
            return !isBcpAvailable(false);
        } else {
            boolean isMySql = (type.equals(DatabaseTypes.MY_SQL) || type.equals(DatabaseTypes.MARIADB));
            // Types with advanced options, Redshift, Snowflake, and log-based MySQL, MariaDB,
            // SingleStore or DB2AS400 always return true without further checks.
            if (type.isAdvancedOptions() || 
                    ("Log-based".equals(captureType) && (isMySql || 
                    type.equals(DatabaseTypes.SINGLESTORE) || type.equals(DatabaseTypes.DB2AS400))) ||
                    type.equals(DatabaseTypes.REDSHIFT) || type.equals(DatabaseTypes.SNOWFLAKE)) {
                return true;
            } else if (isMySql) {
                // For the remaining MySQL and MariaDB cases the check is made lazily, once, and
                // its stored result is reused afterwards.
                if (!localInfileChecked) {
                    initLocalInfileSetting();
                }
                return localInfileNeedsSet;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Records the result and marks it as checked, so later requiresLocalInfile calls skip the
     * check; the two values together are the cached answer.
     */
    public void initLocalInfileSetting() {
        localInfileNeedsSet = DatabaseTypes.checkIfLocalInfileNeedsSet(
                createDatabaseProperties(false), advancedProperties);
        localInfileChecked = true;
    }
    
    public boolean isLocalInfile() {
        return DatabaseTypes.isLocalInfile(createDatabaseProperties(false));
    }
    
    /**
     * Builds the engine properties. Remote, trigger-based or unset capture uses the endpoint's own
     * database directly. Any other capture writes the endpoint's database under the "target."
     * prefix and makes the runtime database, H2 by default, the engine's own, with load.only set.
     * syncUrl must be set before the call because it is read unconditionally.
     */
    public TypedProperties createEngineProperties(ConsoleController controller) {
        TypedProperties engineProperties = new TypedProperties();
        engineProperties.setProperty("group.id", groupId);
        engineProperties.setProperty("external.id", externalId);
        engineProperties.setProperty("engine.name", getEngineName());
        // Shadows the field; it names the engine's own database type and is used only to look up
        // the synchronized-jobs setting below.
        DatabaseType type;
        if (remote || "Trigger-based".equals(captureType) || captureType == null) {
            type = this.type;
            applyDatabaseProperties(controller, engineProperties, false, false);
        } else {
            type = runtimeType != null ? runtimeType : DatabaseTypes.H2;    
            applyDatabaseProperties(controller, engineProperties, true, false);
            // This second call writes unprefixed keys, so the runtime database becomes the
            // engine's main connection while the endpoint's database stays under "target.".
            applyDatabaseProperties(controller, engineProperties, false, true);
            engineProperties.setProperty("load.only", "true");
            boolean timeBased = "Time-based (read-only)".equals(captureType);
            if ("Log-based".equals(captureType) || timeBased) {
                // One JobDefinition is reused: its start parameter is first set for "Log Miner",
                // and time-based capture then renames it to add "Data Refresh", so time-based
                // capture enables both jobs.
                JobDefinition jobDefinition = new JobDefinition();
                jobDefinition.setJobName("Log Miner");
                engineProperties.setProperty(jobDefinition.getStartParameter(), "true");
                if (timeBased) {
                    jobDefinition.setJobName("Data Refresh");
                    engineProperties.setProperty(jobDefinition.getStartParameter(), "true");
                    engineProperties.setProperty("time.based.capture", "true");
                }
            }
        }
        engineProperties.setProperty("sync.url", syncUrl.toExternalForm());
        if (type != null) {
            String synchronizedJobsSetting = DatabaseTypes.synchronizedJobsProperties.get(type);
            if (StringUtils.isNotBlank(synchronizedJobsSetting)) {
                engineProperties.setProperty("jobs.synchronized.enable", synchronizedJobsSetting);
            }
        }
        // Applied last, so advanced properties override any key set above, including sync.url and
        // the db keys.
        engineProperties.putAll(advancedProperties);
        return engineProperties;
    }
    
    /**
     * Writes the driver, validation query, connection properties, init SQL, URL and credentials of
     * either the main or the runtime database, optionally under the "target." prefix. Map entries
     * missing for a type become empty strings where trimToEmpty is used.
     */
    private void applyDatabaseProperties(ConsoleController controller,
            TypedProperties properties, boolean usePrefix, boolean runtime) {
        DatabaseType type = runtime ? (runtimeType != null ? runtimeType : DatabaseTypes.H2) : this.type;
        String prefix = usePrefix ? "target." : "";
        String h2Url = null;
        // A runtime H2 database gets a generated URL: the sample URL's "databasename" is replaced
        // with groupId, a capture suffix and a timestamp. For example, group "store" with
        // log-based capture becomes "store-log-based-" followed by 14 timestamp digits, so each
        // call names a new database.
        if (runtime && DatabaseTypes.H2.equals(type)) {
            h2Url = DatabaseTypes.databaseToSampleUrlMap.get(type) +
                    ";AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0";
            String h2DatabaseName = groupId + "-" + 
                    ("None (write-only)".equals(captureType) ? "load-only-" : 
                        ("Log-based".equals(captureType) ? "log-based-" : "extract-only-"));
            h2Url = h2Url.replaceAll("databasename", h2DatabaseName +
                    ButtonFactory.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss"));
        }
        if (type != null) {
            properties.setProperty(prefix + "db.driver", DatabaseTypes.databaseToDriverMap.get(type));
            properties.setProperty(prefix + "db.validation.query", DatabaseTypes.databaseToValidationQueryMap.get(type));
            properties.setProperty(prefix + "db.connection.properties", StringUtils.trimToEmpty(
                    DatabaseTypes.databaseConnectionProperties.get(type)));
            properties.setProperty(prefix + "db.init.sql", StringUtils.trimToEmpty(
                    DatabaseTypes.databaseInitSqlProperties.get(type)));
        }
        properties.setProperty(prefix + "db.url", h2Url != null ? h2Url : (runtime ? runtimeUrl : url));
        boolean logBased = "Log-based".equals(captureType); 
        boolean timeBased = "Time-based (read-only)".equals(captureType); 
        // A generated H2 database gets user "symmetric" and a fresh random hex password for log-
        // or time-based capture, and empty credentials for any other capture; other databases use
        // the stored values, trimmed.
        properties.setProperty(prefix + "db.user", h2Url != null 
                ? ((logBased || timeBased) ? "symmetric" : "") 
                : StringUtils.trimToEmpty(runtime ? runtimeUserId : userId));
        properties.setProperty(prefix + "db.password", h2Url != null
                ? ((logBased || timeBased) ? SecurityServiceFactory.create().nextSecureHexString(8) : "")
                : StringUtils.trimToEmpty(runtime ? runtimePassword : password));            
    }

    public String getGroupId() {
        return groupId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Group "store" with external id "store" gives "store"; with external id "001" it gives
     * "store-001".
     */
    public String getEngineName() {
        if (groupId.equals(externalId)) {
            return groupId;
        } else {
            return groupId + "-" + externalId;
        }
    }

    /**
     * Creates the platform on first use. On failure the message is stored, a warning is logged and
     * null is returned, and no retry is made while exceptionMessage stays set.
     */
    public IDatabasePlatform getDatabasePlatform() {
        if (databasePlatform == null && exceptionMessage == null) {
            try {
                databasePlatform = createDatabasePlatform(false);
            } catch (Exception e) {
                log.warn("Failed to create database platform for '" + getEngineName() + "' endpoint", e);
                exceptionMessage = e.getMessage();
            }
        }
        return databasePlatform;
    }
    
    public String getExceptionMessage() {
        return exceptionMessage;
    }
    
    public DatabaseType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public Properties getAdvancedProperties() {
        return advancedProperties;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public URL getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(URL syncUrl) {
        this.syncUrl = syncUrl;
    }
    
    public String getCaptureType() {
        return captureType;
    }
    
    public void setCaptureType(String captureType) {
        this.captureType = captureType;
    }

    /**
     * With defaultIfNull and no runtime type set, a trigger-capable type with trigger-based
     * capture maps to itself and everything else maps to H2; otherwise the stored value, possibly
     * null, is returned.
     */
    public DatabaseType getRuntimeType(boolean defaultIfNull) {
        if (defaultIfNull && runtimeType == null) {
            // null runtime type means H2 unless the type supports triggers and the capture type is trigger-based
            return ((type != null && type.isSupportsTriggers()) && 
                    "Trigger-based".equals(captureType)) ? type : DatabaseTypes.H2;
        } else {
            return runtimeType;
        }
    }

    public void setRuntimeType(DatabaseType runtimeType) {
        this.runtimeType = runtimeType;
    }

    public String getRuntimeUrl() {
        return runtimeUrl;
    }

    public void setRuntimeUrl(String runtimeUrl) {
        this.runtimeUrl = runtimeUrl;
    }

    public String getRuntimeUserId() {
        return runtimeUserId;
    }

    public void setRuntimeUserId(String runtimeUserId) {
        this.runtimeUserId = runtimeUserId;
    }

    public String getRuntimePassword() {
        return runtimePassword;
    }

    public void setRuntimePassword(String runtimePassword) {
        this.runtimePassword = runtimePassword;
    }

    public List<PermissionResult> getPermissionResults() {
        return permissionResults;
    }

    public List<PermissionResult> getRuntimePermissionResults() {
        return runtimePermissionResults;
    }

    public ScheduledFuture<?> getPermissionsCheckFuture() {
        return permissionsCheckFuture;
    }

    public void setPermissionsCheckFuture(ScheduledFuture<?> permissionsCheckFuture) {
        this.permissionsCheckFuture = permissionsCheckFuture;
    }

    public EndpointPerformanceDialog getPerformanceTestDialog() {
        return performanceTestDialog;
    }

    public void setPerformanceTestDialog(EndpointPerformanceDialog performanceTestDialog) {
        this.performanceTestDialog = performanceTestDialog;
    }

    public ScheduledFuture<?> getPerformanceTestFuture() {
        return performanceTestFuture;
    }

    public void setPerformanceTestFuture(ScheduledFuture<?> performanceTestFuture) {
        this.performanceTestFuture = performanceTestFuture;
    }

    public String getRegistersWith() {
        return registersWith;
    }

    public void setRegistersWith(String registersWith) {
        this.registersWith = registersWith;
    }

    public boolean isRegistersWithNewEndpoint() {
        return registersWithNewEndpoint;
    }

    public void setRegistersWithNewEndpoint(boolean registersWithNewEndpoint) {
        this.registersWithNewEndpoint = registersWithNewEndpoint;
    }

    public boolean isModified() {
        return modified;
    }

    public NodeEngine getExistingNode() {
        return existingNode;
    }

    public void setExistingNode(NodeEngine existingNode) {
        this.existingNode = existingNode;
    }

    public DatabaseEndpoint getDuplicateEndpoint() {
        return duplicateEndpoint;
    }

    public void setDuplicateEndpoint(DatabaseEndpoint duplicateEndpoint) {
        this.duplicateEndpoint = duplicateEndpoint;
    }
    
    public boolean hasCheckedForExistingNode() {
        return checkedForExistingNode;
    }
    
    public void setCheckedForExistingNode(boolean hasCheckedForExistingNode) {
        this.checkedForExistingNode = hasCheckedForExistingNode;
    }

    /**
     * Computed once and only for Oracle. On Linux or Windows the bundled loader under tools/oracle
     * is checked first; if it is not executable, running a plain sqlldr command is tried. The
     * cached value ends up true only on those two systems when neither loader was found.
     */
    public boolean isOracleToolsInstalled() {
        if (oracleToolsInstalled == null) {
            if (type != null && type.equals(DatabaseTypes.ORACLE)) {
                oracleToolsInstalled = (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_WINDOWS);
                if (oracleToolsInstalled) {
                    sqlLoaderExecutable = (new File("tools/oracle/" + 
                            (SystemUtils.IS_OS_WINDOWS ? "instantclient/sqlldr.exe" : "sqlloader")).canExecute());
                }
                if (!sqlLoaderExecutable) {
                    List<String> sqlLoaderCmd = new ArrayList<String>();
                    sqlLoaderCmd.add("sqlldr");
                    sqlLoaderExecutable = DatabaseTypes.canExecuteBulkLoaderCommand(sqlLoaderCmd, false);
                }
                oracleToolsInstalled = (oracleToolsInstalled & !sqlLoaderExecutable);
            } else {
                oracleToolsInstalled = false;
            }
        }
        return oracleToolsInstalled;
    }
    
    /**
     * Replaces the cached answer, so isOracleToolsInstalled will not recompute it.
     */
    public void setOracleToolsInstalled(boolean installOracleToolsModule) {
        this.oracleToolsInstalled = installOracleToolsModule;
    }
    
    /**
     * Only the first call does the check; later calls return the cached value even when they pass
     * a different isSqlServer argument.
     */
    public boolean isBcpAvailable(boolean isSqlServer) {
        if (bcpAvailable == null) {
            bcpAvailable = DatabaseTypes.checkForBcp(advancedProperties, isSqlServer);
        }
        return bcpAvailable;
    }

    public boolean isLocalInfileNeedsSet() {
        return localInfileNeedsSet;
    }

    public void setLocalInfileNeedsSet(boolean localInfileNeedsSet) {
        this.localInfileNeedsSet = localInfileNeedsSet;
    }

    public boolean isAnyTablesConfigured() {
        return anyTablesConfigured;
    }

    /**
     * Uses only groupId, matching equals, so endpoints with the same group id but different
     * external ids are equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof lets subclass instances with the same groupId compare as equal.
        if (!(obj instanceof DatabaseEndpoint))
            return false;
        DatabaseEndpoint other = (DatabaseEndpoint) obj;
        if (groupId == null) {
            if (other.groupId != null)
                return false;
        } else if (!groupId.equals(other.groupId))
            return false;
        return true;
    }
}
