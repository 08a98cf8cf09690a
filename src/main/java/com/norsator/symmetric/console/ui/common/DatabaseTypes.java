package com.norsator.symmetric.console.ui.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.norsator.db.sql.SqlException;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.model.NodeEngine;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.Command;

/**
 * The kinds of database an endpoint or node can use, with each kind's driver, sample URL, default
 * port and validation query, and the connection checks the connect screens run against them.
 */
public class DatabaseTypes {

    private static final Logger log = LoggerFactory.getLogger(DatabaseTypes.class);

    /**
     * One kind of database. The constructor takes the flags in the order writeOnly,
     * advancedOptions, supportsTriggers, hasLogMiner, hasBuiltInBulkLoader. A bulk loader is
     * either built in or an outside tool (SQL*Loader for Oracle, bcp for SQL Server and ASE), so
     * hasBulkLoader is derived. Two types are equal when their name and flags are.
     */
    public static class DatabaseType implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;

        private boolean writeOnly;

        private boolean advancedOptions;

        private boolean supportsTriggers;

        private boolean logMiner;

        private boolean builtInBulkLoader;

        public DatabaseType(String name, boolean writeOnly, boolean advancedOptions, boolean supportsTriggers,
                boolean logMiner, boolean builtInBulkLoader) {
            this.name = name;
            this.writeOnly = writeOnly;
            this.advancedOptions = advancedOptions;
            this.supportsTriggers = supportsTriggers;
            this.logMiner = logMiner;
            this.builtInBulkLoader = builtInBulkLoader;
        }

        public String getName() {
            return name;
        }

        /**
         * Only written to: data can be loaded into it but not captured from it.
         */
        public boolean isWriteOnly() {
            return writeOnly;
        }

        /**
         * Needs the advanced settings screen for its connection.
         */
        public boolean isAdvancedOptions() {
            return advancedOptions;
        }

        public boolean isSupportsTriggers() {
            return supportsTriggers;
        }

        public boolean hasLogMiner() {
            return logMiner;
        }

        public boolean hasBuiltInBulkLoader() {
            return builtInBulkLoader;
        }

        public boolean hasBulkLoader() {
            return builtInBulkLoader || EXTERNAL_BULK_LOADER_NAMES.contains(name);
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, writeOnly, advancedOptions, supportsTriggers, logMiner, builtInBulkLoader);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DatabaseType)) {
                return false;
            }
            DatabaseType other = (DatabaseType) obj;
            return Objects.equals(name, other.name) && writeOnly == other.writeOnly
                    && advancedOptions == other.advancedOptions && supportsTriggers == other.supportsTriggers
                    && logMiner == other.logMiner && builtInBulkLoader == other.builtInBulkLoader;
        }
    }

    private static final List<String> EXTERNAL_BULK_LOADER_NAMES = Arrays.asList("Oracle", "SQL Server",
            "Azure SQL Database", "Sybase ASE");

    public static final DatabaseType H2 = new DatabaseType("H2", false, false, true, false, false);
    public static final DatabaseType SQL_SERVER = new DatabaseType("SQL Server", false, false, true, true, false);
    public static final DatabaseType SQL_SERVER_AZURE = new DatabaseType("Azure SQL Database", false, false, true, false, false);
    public static final DatabaseType ORACLE = new DatabaseType("Oracle", false, false, true, true, false);
    public static final DatabaseType POSTGRE_SQL = new DatabaseType("PostgreSQL", false, false, true, true, true);
    public static final DatabaseType MY_SQL = new DatabaseType("MySQL", false, false, true, true, true);
    public static final DatabaseType MARIADB = new DatabaseType("MariaDB", false, false, true, true, true);
    public static final DatabaseType SINGLESTORE = new DatabaseType("SingleStore", false, false, false, true, true);
    public static final DatabaseType DB2 = new DatabaseType("DB2", false, false, true, false, false);
    public static final DatabaseType DB2AS400 = new DatabaseType("DB2 for IBM i", false, false, true, true, false);
    public static final DatabaseType SQLITE = new DatabaseType("SQLite", false, false, true, false, false);
    public static final DatabaseType ASE = new DatabaseType("Sybase ASE", false, false, true, false, false);
    public static final DatabaseType REDSHIFT = new DatabaseType("Redshift", true, false, false, false, true);
    public static final DatabaseType SNOWFLAKE = new DatabaseType("Snowflake", true, false, false, false, true);
    public static final DatabaseType BIGQUERY = new DatabaseType("BigQuery", true, true, false, false, false);
    public static final DatabaseType RABBITMQ = new DatabaseType("RabbitMQ", true, true, false, false, false);
    public static final DatabaseType KAFKA = new DatabaseType("Kafka", true, true, false, false, false);
    public static final DatabaseType MONGO = new DatabaseType("MongoDB", true, true, false, false, false);
    public static final DatabaseType COSMOS = new DatabaseType("Azure Cosmos DB", true, true, false, false, false);
    public static final DatabaseType OPENSEARCH = new DatabaseType("OpenSearch", true, false, false, false, true);
    public static final DatabaseType S3 = new DatabaseType("S3", true, true, false, false, false);

    private static final List<DatabaseType> NON_JDBC_TYPES = Arrays.asList(BIGQUERY, RABBITMQ, KAFKA, MONGO, COSMOS,
            OPENSEARCH, S3);

    /**
     * Short name of each type; also the stem of its icon file, /icons/databases/NAME-48x48.png.
     */
    public static final Map<DatabaseType, String> databaseNameMap = new LinkedHashMap<>();

    public static final Map<DatabaseType, String> databaseToDriverMap = new LinkedHashMap<>();

    public static final Map<DatabaseType, String> databaseToValidationQueryMap = new LinkedHashMap<>();

    /**
     * Sample URLs. The screens put the user's host over "localhost", "127.0.0.1" or "endpoint",
     * the port over the default port and the database over "databasename".
     */
    public static final Map<DatabaseType, String> databaseToSampleUrlMap = new LinkedHashMap<>();

    public static final Map<DatabaseType, String> databaseToDefaultPortMap = new LinkedHashMap<>();

    public static final Map<DatabaseType, String> databaseConnectionProperties = new LinkedHashMap<>();

    public static final Map<DatabaseType, String> databaseInitSqlProperties = new LinkedHashMap<>();

    /**
     * Value of jobs.synchronized.enable for types that allow one writer at a time.
     */
    public static final Map<DatabaseType, String> synchronizedJobsProperties = new LinkedHashMap<>();

    /**
     * The types offered for selection, with the id of the module that supports each.
     */
    public static final Map<DatabaseType, String> databaseModuleIds = new LinkedHashMap<>();

    static {
        add(H2, "h2", "org.h2.Driver", "jdbc:h2:file:./databasename", null, "select 1");
        add(SQL_SERVER, "mssql", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
                "jdbc:sqlserver://localhost:1433;databasename=databasename", "1433", "select 1");
        add(SQL_SERVER_AZURE, "azuresql", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
                "jdbc:sqlserver://endpoint.database.windows.net:1433;databasename=databasename", "1433", "select 1");
        add(ORACLE, "oracle", "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@127.0.0.1:1521:databasename",
                "1521", "select 1 from dual");
        add(POSTGRE_SQL, "postgres", "org.postgresql.Driver",
                "jdbc:postgresql://localhost:5432/databasename?stringtype=unspecified", "5432", "select 1");
        add(MY_SQL, "mysql", "com.mysql.cj.jdbc.Driver", "jdbc:mysql://localhost:3306/databasename", "3306", "select 1");
        add(MARIADB, "mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:3306/databasename", "3306",
                "select 1");
        add(SINGLESTORE, "singlestore", "com.singlestore.jdbc.Driver",
                "jdbc:singlestore://localhost:3306/databasename", "3306", "select 1");
        add(DB2, "db2", "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://localhost:50000/databasename", "50000",
                "values 1");
        add(DB2AS400, "db2as400", "com.ibm.as400.access.AS400JDBCDriver", "jdbc:as400://localhost/databasename",
                null, "select 1 from sysibm.sysdummy1");
        add(SQLITE, "sqlite", "org.sqlite.JDBC", "jdbc:sqlite:databasename.sqlite", null, "select 1");
        add(ASE, "ase", "net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sybase://localhost:5000/databasename", "5000",
                "select 1");
        add(REDSHIFT, "redshift", "com.amazon.redshift.jdbc42.Driver",
                "jdbc:redshift://endpoint.redshift.amazonaws.com:5439/databasename", "5439", "select 1");
        add(SNOWFLAKE, "snowflake", "net.snowflake.client.jdbc.SnowflakeDriver",
                "jdbc:snowflake://endpoint.snowflakecomputing.com/?db=databasename", null, "select 1");
        add(BIGQUERY, "bigquery", "com.google.cloud.bigquery.BigQuery", "bigquery://", null, null);
        add(RABBITMQ, "rabbitmq", "com.rabbitmq.client.ConnectionFactory", "amqp://guest:guest@localhost:5672", "5672",
                null);
        add(KAFKA, "kafka", "org.apache.kafka.clients.producer.KafkaProducer", "kafka://localhost:9092", "9092", null);
        add(MONGO, "mongo", "com.mongodb.client.MongoClient", "mongodb://localhost:27017/databasename", "27017", null);
        add(COSMOS, "cosmos", "com.azure.cosmos.CosmosClient", "https://endpoint.documents.azure.com:443/", "443",
                null);
        add(OPENSEARCH, "opensearch", "org.opensearch.client.RestClient", "http://localhost:9200", "9200", null);
        add(S3, "s3", "com.amazonaws.services.s3.AmazonS3", "s3://databasename", null, null);
        synchronizedJobsProperties.put(SQLITE, "true");
    }

    private static void add(DatabaseType type, String name, String driver, String sampleUrl, String defaultPort,
            String validationQuery) {
        databaseNameMap.put(type, name);
        databaseToDriverMap.put(type, driver);
        databaseToSampleUrlMap.put(type, sampleUrl);
        if (defaultPort != null) {
            databaseToDefaultPortMap.put(type, defaultPort);
        }
        if (validationQuery != null) {
            databaseToValidationQueryMap.put(type, validationQuery);
        }
        databaseModuleIds.put(type, name);
    }

    /**
     * The short name of a database product or platform name, as databaseNameMap holds it. Every
     * DB2 flavour maps to "db2"; the caller tells them apart by URL.
     */
    public static String getMappedDatabaseType(String productName) {
        if (productName == null) {
            return null;
        }
        String name = productName.toLowerCase();
        if (name.contains("azure") && name.contains("sql") && !name.contains("cosmos")) {
            return "azuresql";
        } else if (name.contains("mssql") || name.contains("sql server") || name.contains("sqlserver")) {
            return "mssql";
        } else if (name.contains("db2") || name.contains("as400") || name.contains("as/400")) {
            return "db2";
        } else if (name.contains("postgres") || name.contains("greenplum")) {
            return "postgres";
        } else if (name.contains("mariadb")) {
            return "mariadb";
        } else if (name.contains("singlestore") || name.contains("memsql")) {
            return "singlestore";
        } else if (name.contains("mysql")) {
            return "mysql";
        } else if (name.contains("oracle")) {
            return "oracle";
        } else if (name.contains("sqlite")) {
            return "sqlite";
        } else if (name.equals("ase") || name.contains("sybase") || name.contains("adaptive server")) {
            return "ase";
        } else if (name.contains("redshift")) {
            return "redshift";
        } else if (name.contains("snowflake")) {
            return "snowflake";
        } else if (name.contains("bigquery")) {
            return "bigquery";
        } else if (name.contains("rabbit")) {
            return "rabbitmq";
        } else if (name.contains("kafka")) {
            return "kafka";
        } else if (name.contains("mongo")) {
            return "mongo";
        } else if (name.contains("cosmos")) {
            return "cosmos";
        } else if (name.contains("opensearch") || name.contains("elasticsearch")) {
            return "opensearch";
        } else if (name.equals("s3")) {
            return "s3";
        } else if (name.startsWith("h2")) {
            return "h2";
        }
        return name;
    }

    /**
     * Capture types the type allows, the default first.
     */
    public static List<String> getValidCaptureTypeList(DatabaseType type) {
        List<String> list = new ArrayList<>();
        if (type == null) {
            list.addAll(Arrays.asList("Trigger-based", "Log-based", "Time-based (read-only)", "None (write-only)"));
        } else if (type.isWriteOnly()) {
            list.add("None (write-only)");
        } else {
            if (type.isSupportsTriggers()) {
                list.add("Trigger-based");
            }
            if (type.hasLogMiner()) {
                list.add("Log-based");
            }
            list.add("Time-based (read-only)");
            list.add("None (write-only)");
        }
        return list;
    }

    public static boolean isNonJdbcType(DatabaseType type) {
        return type != null && NON_JDBC_TYPES.contains(type);
    }

    /**
     * Opens a connection with the type's driver and, when runValidationQuery is set, runs its
     * validation query. Returns null on success and the error text otherwise. Types that aren't
     * reached over JDBC aren't opened and pass. On failure the URL field can be marked invalid and
     * an error dialog shown; its Retry button runs onRetry, and dialogOpened hears when the dialog
     * opens and closes.
     */
    public static String testConnection(ConsoleController controller, DatabaseType type, TextField urlField,
            String user, String password, Command onRetry, Consumer<Boolean> dialogOpened, boolean notifySuccess,
            boolean showErrorDialog, boolean markUrlField, boolean runValidationQuery) {
        String url = StringUtils.trimToNull(urlField.getValue());
        String error = null;
        if (type == null) {
            error = controller.getMessage("Choose a database type");
        } else if (url == null) {
            error = controller.getMessage("Enter a URL");
        } else if (!isNonJdbcType(type)) {
            TypedProperties properties = new TypedProperties();
            properties.setProperty("db.driver", Strings.CI.startsWith(url, "jdbc:jtds:sqlserver")
                    ? "net.sourceforge.jtds.jdbc.Driver" : databaseToDriverMap.get(type));
            properties.setProperty("db.url", url);
            properties.setProperty("db.user", StringUtils.defaultString(user));
            properties.setProperty("db.password", StringUtils.defaultString(password));
            String validationQuery = databaseToValidationQueryMap.get(type);
            if (validationQuery != null) {
                properties.setProperty("db.validation.query", validationQuery);
            }
            try {
                executeWithConnection(properties, connection -> {
                    if (runValidationQuery && validationQuery != null) {
                        try (Statement statement = connection.createStatement()) {
                            statement.execute(validationQuery);
                        }
                    }
                    return null;
                });
            } catch (Throwable e) {
                log.info("Connection test to {} failed: {}", url, ExceptionUtils.getRootCauseMessage(e));
                error = ExceptionUtils.getRootCauseMessage(e);
            }
        }

        if (error == null) {
            if (markUrlField) {
                urlField.setInvalid(false);
            }
            if (notifySuccess) {
                CommonUiUtils.notify(controller.getMessage("Successfully connected to the database"));
            }
        } else {
            if (markUrlField) {
                urlField.setErrorMessage(error);
                urlField.setInvalid(true);
            }
            if (showErrorDialog) {
                openErrorDialog(controller, error, onRetry, dialogOpened);
            }
        }
        return error;
    }

    private static void openErrorDialog(ConsoleController controller, String error, Command onRetry,
            Consumer<Boolean> dialogOpened) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setHeader(controller.getMessage("Connection failed"));
        dialog.setText(error);
        dialog.setCloseOnEsc(false);
        if (onRetry != null) {
            dialog.setConfirmText(controller.getMessage("Retry"));
            dialog.setCancelable(true);
            dialog.setCancelText(controller.getMessage("Close"));
        } else {
            dialog.setConfirmText(controller.getMessage("Close"));
        }
        dialog.addConfirmListener(event -> {
            if (dialogOpened != null) {
                dialogOpened.accept(false);
            }
            if (onRetry != null) {
                onRetry.execute();
            }
        });
        dialog.addCancelListener(event -> {
            if (dialogOpened != null) {
                dialogOpened.accept(false);
            }
        });
        dialog.open();
        if (dialogOpened != null) {
            dialogOpened.accept(true);
        }
    }

    interface ConnectionCallback<T> {
        T execute(Connection connection) throws SQLException;
    }

    /**
     * Runs the callback on a connection from a data source built from db.driver, db.url, db.user
     * and db.password; the data source is closed afterwards.
     */
    private static <T> T executeWithConnection(TypedProperties properties, ConnectionCallback<T> callback)
            throws SQLException {
        ResettableBasicDataSource dataSource = BasicDataSourceFactory.create(properties);
        try (Connection connection = dataSource.getConnection()) {
            return callback.execute(connection);
        } finally {
            try {
                dataSource.close();
            } catch (Exception e) {
                log.debug("Failed to close the test data source", e);
            }
        }
    }

    /**
     * True when a MySQL-family server has local_infile off while bulk loading reads local files
     * (mysql.bulk.load.local, on unless set to false in the settings).
     */
    public static boolean checkIfLocalInfileNeedsSet(TypedProperties dbProperties, Properties settings) {
        if (settings != null && "false".equalsIgnoreCase(StringUtils.trim(settings.getProperty("mysql.bulk.load.local")))) {
            return false;
        }
        return !isLocalInfile(dbProperties);
    }

    /**
     * Whether the server's local_infile variable is on. False when it can't be read.
     */
    public static boolean isLocalInfile(TypedProperties dbProperties) {
        if (dbProperties == null) {
            return false;
        }
        try {
            return executeWithConnection(dbProperties, connection -> {
                try (Statement statement = connection.createStatement();
                        ResultSet rs = statement.executeQuery("show global variables like 'local_infile'")) {
                    return rs.next() && ("ON".equalsIgnoreCase(rs.getString(2)) || "1".equals(rs.getString(2)));
                }
            });
        } catch (Throwable e) {
            log.info("Could not read the local_infile setting: {}", ExceptionUtils.getRootCauseMessage(e));
            return false;
        }
    }

    /**
     * Whether the command can be started. For bcp (isSqlServer) it must also be the SQL Server
     * version rather than the Sybase one.
     */
    public static boolean canExecuteBulkLoaderCommand(List<String> command, boolean isSqlServer) {
        MutableBoolean isSybase = new MutableBoolean();
        MutableInt rc = new MutableInt();
        try {
            executeBulkLoaderCommand(command, isSqlServer, isSybase, rc);
            return !isSqlServer || (rc.intValue() == 0 && isSybase.isFalse());
        } catch (Exception e) {
            log.debug("Bulk loader command {} could not run: {}", command, e.getMessage());
            return false;
        }
    }

    /**
     * Runs the command and waits for it. rc receives the exit code, and isSybase whether the output
     * names the Sybase flavour of the tool.
     */
    public static void executeBulkLoaderCommand(List<String> command, boolean isSqlServer, MutableBoolean isSybase,
            MutableInt rc) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = IOUtils.toString(in, Charset.defaultCharset());
        }
        rc.setValue(process.waitFor());
        isSybase.setValue(Strings.CI.containsAny(output, "sybase", "adaptive server", "SAP"));
        log.debug("Bulk loader command {} (SQL Server: {}) returned {}: {}", command, isSqlServer, rc.intValue(), output);
    }

    /**
     * Whether bcp can run: the path set for SQL Server or ASE in the settings, else "bcp" on the
     * path, checked with "-v".
     */
    public static Boolean checkForBcp(Properties settings, boolean isSqlServer) {
        String bcpCommand = settings != null
                ? settings.getProperty(isSqlServer ? "mssql.bulk.load.bcp.cmd" : "ase.bulk.load.bcp.cmd") : null;
        List<String> command = new ArrayList<>();
        command.add(StringUtils.defaultIfBlank(bcpCommand, "bcp"));
        command.add("-v");
        return canExecuteBulkLoaderCommand(command, isSqlServer);
    }

    /**
     * The node that the database named by the settings already holds, read from the node identity
     * and node tables. Returns null when the tables hold no identity, and throws SqlException when
     * they can't be read (for example because they don't exist).
     */
    public static NodeEngine checkForNodeInDatabase(Properties settings) throws SqlException {
        TypedProperties properties = new TypedProperties();
        for (String name : settings.stringPropertyNames()) {
            properties.setProperty(name, settings.getProperty(name));
        }
        String prefix = StringUtils.defaultIfBlank(properties.getProperty("sync.table.prefix"), "sym");
        String sql = "select n.node_id, n.node_group_id, n.external_id, n.sync_url, n.created_at_node_id, "
                + "n.symmetric_version, n.database_type from " + prefix + "_node_identity i inner join " + prefix
                + "_node n on n.node_id = i.node_id";
        try {
            return executeWithConnection(properties, connection -> {
                try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                    if (rs.next()) {
                        NodeEngine node = new NodeEngine();
                        node.setNodeId(rs.getString(1));
                        node.setNodeGroupId(rs.getString(2));
                        node.setExternalId(rs.getString(3));
                        node.setSyncUrl(rs.getString(4));
                        node.setCreatedAtNodeId(rs.getString(5));
                        node.setSymmetricVersion(rs.getString(6));
                        node.setDatabaseType(rs.getString(7));
                        node.setRegistrationUrl(properties.getProperty("registration.url"));
                        return node;
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            throw new SqlException(e);
        }
    }

    /**
     * The node of a running engine whose database is the given URL and user, with the name of that
     * engine's properties file. Null when no engine uses it.
     */
    public static NodeEngine checkForNodeInEngineFile(SymmetricEngineHolder holder, String dbUrl, String dbUser) {
        if (holder == null || dbUrl == null) {
            return null;
        }
        for (ISymmetricEngine engine : holder.getEngines().values()) {
            IParameterService parameterService = engine.getParameterService();
            if (dbUrl.equalsIgnoreCase(parameterService.getString("db.url"))
                    && Strings.CI.equals(StringUtils.trimToNull(dbUser),
                            StringUtils.trimToNull(parameterService.getString("db.user")))) {
                NodeEngine node = new NodeEngine();
                Node identity = engine.getNodeService().findIdentity();
                if (identity != null) {
                    node.setNodeId(identity.getNodeId());
                    node.setCreatedAtNodeId(identity.getCreatedAtNodeId());
                    node.setSymmetricVersion(identity.getSymmetricVersion());
                    node.setDatabaseType(identity.getDatabaseType());
                }
                node.setNodeGroupId(parameterService.getNodeGroupId());
                node.setExternalId(parameterService.getExternalId());
                node.setSyncUrl(parameterService.getSyncUrl());
                node.setRegistrationUrl(parameterService.getRegistrationUrl());
                node.setEngineFileName(engine.getEngineName() + ".properties");
                return node;
            }
        }
        return null;
    }

    /**
     * Puts a jar from the lib folder on the system class path, as module installs do.
     */
    public static void addFileToClasspath(String fileName) throws Exception {
        new ModuleInstallTask(null).addFileToClasspath(fileName);
    }

}
