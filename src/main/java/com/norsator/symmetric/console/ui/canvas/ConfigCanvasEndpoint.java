/*
 * Models one endpoint on a configuration canvas: its connection details, the database platform
 * built from them, a cache of table lists keyed by catalog and schema, and the links to other
 * endpoints that carry table groups, transforms and subset rules. The three load overloads fill it
 * from a running engine, from a properties set, or from a registered node. Connection setters flag
 * the details as changed, which clears connection success and the cached default catalog and
 * schema. The next getDatabasePlatform call then rebuilds the platform and its data source. Most
 * link operations find their link by target guid through getLink, and equality rests on guid
 * alone.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.db.ProDatabasePlatformFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;

public class ConfigCanvasEndpoint {

    /**
     * Property key that load(TypedProperties) reads to choose the database type by its exact name.
     */
    transient public static String ENDPOINT_TYPE = "endpoint.type";

    /**
     * Random per instance unless the three-argument constructor replaces it; equals, hashCode and
     * every link lookup depend on this value, so it must stay stable once links point at it.
     */
    private String guid = UUID.randomUUID().toString();

    /**
     * Replaced by the node group id in each load overload.
     */
    private String id = "New_Endpoint";

    transient private ISymmetricEngine engine;

    transient private IDatabasePlatform databasePlatform;

    /**
     * Data source behind the platform built in getDatabasePlatform; it is closed only when a later
     * build succeeds and replaces it.
     */
    transient private ResettableBasicDataSource dataSource;

    /**
     * Raised by the connection setters and cleared by each rebuild attempt in getDatabasePlatform,
     * whether that attempt succeeds or fails.
     */
    transient private boolean endpointDetailsChanged;

    /**
     * Reset to false whenever details change; isConnectionSuccessful also reports true for a
     * deployed endpoint regardless of this value.
     */
    private boolean connectionSuccessful;

    /**
     * Message of the last failed platform build; while it is non-null and no details changed,
     * getDatabasePlatform does not try again.
     */
    transient private String exceptionMessage;

    private boolean visitedDefineEndpointScreen;

    @JsonIgnore
    private DatabaseTypes.DatabaseType type;

    @JsonIgnore
    private boolean usingCustomUrl;

    @JsonIgnore
    private String host = "localhost";

    @JsonIgnore
    private String port;

    @JsonIgnore
    private String databaseName;

    /**
     * Tri-state, but the setter treats null and false as the same value when deciding whether
     * details changed.
     */
    @JsonIgnore
    private Boolean useOracleServiceName;

    @JsonIgnore
    private String url;

    @JsonIgnore
    private String userId;

    @JsonIgnore
    private String password;

    @JsonIgnore
    private TypedProperties advancedProperties;

    /**
     * Lazily filled from the platform by getDefaultCatalog and cleared whenever details change, so
     * it always matches the current connection.
     */
    transient private String defaultCatalog;

    transient private String defaultSchema;

    private boolean remote;

    /**
     * Display label; the loads set "Time-based (read-only)", and the value "Log-based" is passed
     * on as a flag when the platform is created.
     */
    @JsonIgnore
    private String captureType;

    @JsonIgnore
    private boolean registrationServer;

    @JsonIgnore
    private String registrationServerExternalId;

    @JsonIgnore
    private String registersWithGroupId;

    @JsonIgnore
    private String syncUrl;

    /**
     * Keyed by the fully qualified catalog and schema prefix, with blank parts replaced by the
     * defaults, so a null schema and an explicit default schema share one entry.
     */
    transient private Map<String, List<ConfigCanvasTable>> tableCache = new HashMap<String, List<ConfigCanvasTable>>();

    @JsonIgnore
    private boolean renamable;

    /**
     * Set by the engine and node loads; a deployed endpoint counts as connected and never reports
     * endpointDetailsChanged().
     */
    private boolean deployed;

    /**
     * Kept consistent with removed: setNew(true) clears removed, and setRemoved(true) clears this
     * flag.
     */
    transient private boolean isNew;

    transient private boolean modified;

    transient private boolean removed;

    /**
     * getLink returns the first link whose target guid matches, so a second link to the same
     * target is never reached by the guid-based methods.
     */
    private List<ConfigCanvasLink> linkList = new ArrayList<ConfigCanvasLink>();

    /**
     * Canvas position, set by the two-argument constructor.
     */
    private int x;

    private int y;

    private String html;

    private String stateIconSrc;

    public ConfigCanvasEndpoint() {
        this.advancedProperties = new TypedProperties();
    }

    public ConfigCanvasEndpoint(int x, int y) {
        this.advancedProperties = new TypedProperties();
        this.x = x;
        this.y = y;
    }

    /**
     * The supplied links are copied into this endpoint's own list, so the argument must not be
     * null; the given guid replaces the random one.
     */
    public ConfigCanvasEndpoint(String guid, String id, List<ConfigCanvasLink> linkList) {
        this.advancedProperties = new TypedProperties();
        this.guid = guid;
        this.id = id;
        this.linkList.addAll(linkList);
    }

    /**
     * Fills the endpoint from a running engine's parameters, and stores the url whole instead of
     * building it from host and port. Fields are assigned directly, so the setters' change flag is
     * not raised, except through setAdvancedProperty for the BIGQUERY type. With the engine set,
     * getDatabasePlatform returns the engine's platform anyway.
     */
    public void load(ISymmetricEngine engine) {
        this.engine = engine;
        IParameterService parameterService = engine.getParameterService();
        this.id = parameterService.getNodeGroupId();
        this.usingCustomUrl = true;
        this.url = parameterService.getString("db.url");
        // Runs after the url is stored because getEndpointType reads the url to tell the two db2
        // variants apart.
        this.type = getEndpointType(engine.getTargetDialect().getName());
        this.userId = parameterService.getString("db.user");
        this.password = parameterService.getString("db.password");
        // A stored value prefixed "enc:" is decrypted with the engine's security service; the rest
        // is used as plain text.
        if (password != null && password.startsWith("enc:")) {
            password = engine.getSecurityService().decrypt(password.substring("enc:".length()));
        }
        if (DatabaseTypes.BIGQUERY.equals(type)) {
            setAdvancedProperty("google.bigquery.location", parameterService.getString("google.bigquery.location"));
            setAdvancedProperty("google.bigquery.project.id", parameterService.getString("google.bigquery.project.id"));
            setAdvancedProperty("google.bigquery.security.credentials.path",
                parameterService.getString("google.bigquery.security.credentials.path"));
        }

        if (parameterService.is("time.based.capture")) {
            this.captureType = "Time-based (read-only)";
        }

        // Needs the engine field assigned above, since the method does nothing without an engine.
        updateRegistrationServerStatus();

        this.deployed = true;
    }

    /**
     * Without an engine this does nothing. A registration server records its own external id. Any
     * other node takes the group id of the first known node the parameter service reports as the
     * registration server. If none matches, registersWithGroupId keeps its earlier value.
     */
    public void updateRegistrationServerStatus() {
        if (engine != null) {
            IParameterService parameterService = engine.getParameterService();
            this.registrationServer = parameterService.isRegistrationServer();
            if (!registrationServer) {
                for (Node node : engine.getNodeService().findAllNodes()) {
                    if (parameterService.isRemoteNodeRegistrationServer(node)) {
                        this.registersWithGroupId = node.getNodeGroupId();
                        break;
                    }
                }
            } else {
                this.registrationServerExternalId = parameterService.getExternalId();
            }
        }
    }

    /**
     * Fills a remote endpoint from a properties set. If no known type has exactly the stored name,
     * type keeps whatever value it already had. Unlike the other two loads, this one leaves
     * deployed unchanged.
     */
    public void load(TypedProperties properties) {
        this.id = properties.getProperty("group.id");
        String typeName = properties.getProperty(ENDPOINT_TYPE);
        for (DatabaseTypes.DatabaseType endpointType : DatabaseTypes.databaseToDriverMap.keySet()) {
            if (endpointType.getName().equals(typeName)) {
                this.type = endpointType;
                break;
            }
        }
        this.usingCustomUrl = true;
        this.url = properties.getProperty("db.url");
        this.userId = properties.getProperty("db.user");
        this.password = properties.getProperty("db.password");
        if (password != null && password.startsWith("enc:")) {
            // No engine is available here, so a client security service is built from the same
            // properties to decrypt the "enc:" value.
            ISecurityService securityService = SecurityServiceFactory.create(
                SecurityServiceFactory.SecurityServiceType.CLIENT, properties);
            password = securityService.decrypt(password.substring("enc:".length()));
        }
        if (DatabaseTypes.BIGQUERY.equals(type)) {
            // Only keys present in the properties are copied, so absent keys leave any existing
            // advanced values in place.
            if (properties.containsKey("google.bigquery.location")) {
                setAdvancedProperty("google.bigquery.location",
                    properties.get("google.bigquery.location"));
            }
            if (properties.containsKey("google.bigquery.project.id")) {
                setAdvancedProperty("google.bigquery.project.id",
                    properties.get("google.bigquery.project.id"));
            }
            if (properties.containsKey("google.bigquery.security.credentials.path")) {
                setAdvancedProperty("google.bigquery.security.credentials.path",
                    properties.get("google.bigquery.security.credentials.path"));
            }
        }
        this.remote = true;
    }

    /**
     * Takes identity and type from a registered node. When a known type is replaced by a different
     * or unknown one, every connection detail is wiped so old host, url or credentials are never
     * combined with the new type. When type was null, nothing is cleared. The url itself is not
     * read from the node; only its sync url is.
     */
    public void load(Node node) {
        this.id = node.getNodeGroupId();
        DatabaseTypes.DatabaseType newType = getDatabaseType(node);
        if (type != null && (newType == null || !type.getName().equals(newType.getName()))) {
            this.usingCustomUrl = false;
            this.host = null;
            this.port = null;
            this.databaseName = null;
            this.useOracleServiceName = null;
            this.url = null;
            this.userId = null;
            this.password = null;
            this.advancedProperties.clear();
            this.defaultCatalog = null;
            this.defaultSchema = null;
        }
        this.type = newType;
        if ("time-based".equals(node.getDeploymentSubType())) {
            this.captureType = "Time-based (read-only)";
        }
        this.remote = true;
        this.deployed = true;
        this.syncUrl = node.getSyncUrl();
    }

    /**
     * Nodes with a deployment subtype report their database type; other nodes report only a
     * database name, which is mapped instead.
     */
    private DatabaseTypes.DatabaseType getDatabaseType(Node node) {
        return getEndpointType(
            node.getDeploymentSubType() != null ? node.getDatabaseType() : node.getDatabaseName());
    }

    /**
     * Maps a database name to a type. A "db2" result is split by the current url: a url starting
     * with "jdbc:as400" in any case gives DB2AS400, and a null or other url gives DB2. For any
     * other name, the first entry of databaseNameMap whose name matches ignoring case is returned,
     * and null is returned if none matches.
     */
    private DatabaseTypes.DatabaseType getEndpointType(String databaseName) {
        String typeName = DatabaseTypes.getMappedDatabaseType(databaseName);
        if ("db2".equals(typeName)) {
            if (Strings.CI.startsWith(url, "jdbc:as400")) {
                return DatabaseTypes.DB2AS400;
            } else {
                return DatabaseTypes.DB2;
            }
        }
        for (Map.Entry<DatabaseTypes.DatabaseType, String> typeEntry : DatabaseTypes.databaseNameMap
            .entrySet()) {
            if (typeEntry.getValue().equalsIgnoreCase(typeName)) {
                return typeEntry.getKey();
            }
        }
        return null;
    }

    public IDatabasePlatform getDatabasePlatform() {
        return getDatabasePlatform(true);
    }

    /**
     * With an engine, always returns and stores the engine's current target platform. Otherwise a
     * new platform is built only when creation is allowed, the type is known, the url is not
     * blank, and either details changed or there is neither a platform nor an earlier error. For
     * example, after a failed build the platform is null and the message is set, so each later
     * call returns null until a setter flags a change.
     */
    public IDatabasePlatform getDatabasePlatform(boolean createPlatformIfNecessary) {
        if (engine != null) {
            this.databasePlatform = engine.getSymmetricDialect().getTargetPlatform();
            return databasePlatform;
        } else if (createPlatformIfNecessary
                && (endpointDetailsChanged || (databasePlatform == null && exceptionMessage == null))
                && type != null
                && StringUtils.isNotBlank(url)) {
            // Null user or password become empty strings; the advanced properties are added last,
            // so they override any of these keys they share.
            TypedProperties properties = new TypedProperties();
            properties.setProperty("db.driver", DatabaseTypes.databaseToDriverMap.get(type));
            properties.setProperty("db.url", url);
            properties.setProperty("db.user", StringUtils.defaultString(userId));
            properties.setProperty("db.password", StringUtils.defaultString(password));
            properties.setProperty("db.validation.query",
                DatabaseTypes.databaseToValidationQueryMap.get(type));
            properties.putAll(advancedProperties);
            ResettableBasicDataSource basicDataSource = null;
            try {
                // A data source is created only for a JDBC url; otherwise the factory receives
                // null and must build the platform without one.
                if (ProDatabasePlatformFactory.isJdbcUrl(url)) {
                    basicDataSource = BasicDataSourceFactory.create(properties);
                }
                SqlTemplateSettings settings = new SqlTemplateSettings();
                settings.setProperties(properties);
                this.databasePlatform = ProDatabasePlatformFactory.getInstance().create(
                    basicDataSource,
                    settings,
                    true,
                    false,
                    type.isWriteOnly(),
                    "Log-based".equals(captureType));
                // The old data source is closed only after the new platform exists, so a failed
                // build leaves the previous platform and data source in place.
                closeDataSource(this.dataSource);
                this.dataSource = basicDataSource;
                this.exceptionMessage = null;
            } catch (Exception exception) {
                // Only the data source made in this attempt is closed; a null exception message
                // becomes an empty string so the no-retry check still sees an error.
                closeDataSource(basicDataSource);
                exceptionMessage = StringUtils.defaultString(exception.getMessage());
            }
            endpointDetailsChanged = false;
        }
        return databasePlatform;
    }

    /**
     * Close failures are swallowed so that callers in both the success and failure paths of a
     * build can continue.
     */
    private void closeDataSource(ResettableBasicDataSource dataSource) {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Exception e) {
                // nothing more can be done with a data source that fails to close
            }
        }
    }

    public void setDatabasePlatform(IDatabasePlatform databasePlatform) {
        this.databasePlatform = databasePlatform;
    }

    /**
     * Blank catalog or schema are replaced by the defaults before keying, which may trigger a
     * platform build. The list is copied, so later changes to the caller's list do not reach the
     * cache.
     */
    public void cacheTables(String catalog, String schema, List<ConfigCanvasTable> tableList) {
        catalog = StringUtils.defaultIfBlank(catalog, getDefaultCatalog());
        schema = StringUtils.defaultIfBlank(schema, getDefaultSchema());
        tableCache.put(Table.getFullyQualifiedTablePrefix(catalog, schema), new ArrayList<>(tableList));
    }

    public List<ConfigCanvasTable> getTablesFromCache(String catalog, String schema) {
        catalog = StringUtils.defaultIfBlank(catalog, getDefaultCatalog());
        schema = StringUtils.defaultIfBlank(schema, getDefaultSchema());
        return tableCache.get(Table.getFullyQualifiedTablePrefix(catalog, schema));
    }

    /**
     * The platform's own table model cache is reset too, so the next table read goes to the
     * database.
     */
    public void clearTableCache() {
        tableCache.clear();
        if (databasePlatform != null) {
            databasePlatform.resetCachedTableModel();
        }
    }

    public ConfigCanvasLink addLink(String targetEndpointGuid, String targetEndpointId) {
        return addLink(targetEndpointGuid, targetEndpointId, null, null);
    }

    /**
     * Always appends, even when a link to the same target already exists.
     */
    public ConfigCanvasLink addLink(String targetEndpointGuid, String targetEndpointId,
            String sourceDiagramEndpointUuid, String targetDiagramEndpointUuid) {
        ConfigCanvasLink link = new ConfigCanvasLink(targetEndpointGuid, targetEndpointId,
            sourceDiagramEndpointUuid, targetDiagramEndpointUuid);
        linkList.add(link);
        return link;
    }

    /**
     * Removes only the first link to the target.
     */
    public void removeLink(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            linkList.remove(link);
        }
    }

    /**
     * Linear scan; each link must have a non-null target guid, since equals is called on it.
     */
    public ConfigCanvasLink getLink(String targetEndpointGuid) {
        for (ConfigCanvasLink link : linkList) {
            if (link.getTargetEndpointGuid().equals(targetEndpointGuid)) {
                return link;
            }
        }
        return null;
    }

    /**
     * Creates the link on first use, seeding it with 0 and the target's own outgoing table count
     * toward this endpoint. The target's default catalog and schema are passed so target names can
     * be resolved against the receiving database.
     */
    public void addTables(ConfigCanvasEndpoint targetEndpoint, Set<ConfigCanvasTable> tableSet,
            String channelId, String triggerIdPrefix,
            String targetCatalog, String targetSchema, boolean useSourceCatalogSchema) {
        String targetEndpointGuid = targetEndpoint.getGuid();
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link == null) {
            link = new ConfigCanvasLink(targetEndpointGuid, targetEndpoint.getId(), 0,
                targetEndpoint.getTableCount(guid));
            linkList.add(link);
        }
        link.addTables(tableSet, channelId, triggerIdPrefix, targetCatalog, targetSchema,
            useSourceCatalogSchema, targetEndpoint.getDefaultCatalog(), targetEndpoint.getDefaultSchema());
    }

    public void removeTables(String targetEndpointGuid, int index) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.removeTables(index);
        }
    }

    /**
     * Checks configured tables whose existence is still unknown against the source database and
     * returns those not found. Nothing is checked without a platform, a successful connection, a
     * clear error, and either a local endpoint or a url. Names match exactly and case-sensitively:
     * a configured "Orders" against a source table "ORDERS" is reported missing. When
     * setSourceTableExists is false, the flags stay unknown, so later calls recheck the same
     * tables, but from the cache.
     */
    public Set<ConfigCanvasTable> getMissingSourceTableSet(String targetEndpointGuid,
            boolean setSourceTableExists) {
        Set<ConfigCanvasTable> missingSourceTableSet = new HashSet<>();
        IDatabasePlatform platform = getDatabasePlatform();
        if (platform != null && isConnectionSuccessful() && exceptionMessage == null &&
            (!remote || url != null)) {
            ConfigCanvasLink link = getLink(targetEndpointGuid);
            if (link != null) {
                for (ConfigCanvasTable configuredTable : link.getAllTables()) {
                    if (configuredTable.getSourceTableExists() == null) {
                        String catalog = configuredTable.getCatalog();
                        String schema = configuredTable.getSchema();
                        List<ConfigCanvasTable> tableList = getTablesFromCache(catalog, schema);
                        // On a cache miss, table names of type TABLE are read and sorted ignoring
                        // case. They are cached with the target catalog and schema of the
                        // configured table that caused the read.
                        if (tableList == null) {
                            tableList = new ArrayList<>();
                            String targetCatalog = configuredTable.getTargetCatalog();
                            String targetSchema = configuredTable.getTargetSchema();
                            List<String> tableNameList = platform.getDdlReader().getTableNames(
                                Objects.toString(catalog, getDefaultCatalog()),
                                Objects.toString(schema, getDefaultSchema()),
                                new String[] { "TABLE" });
                            Collections.sort(tableNameList, String.CASE_INSENSITIVE_ORDER);
                            for (String tableName : tableNameList) {
                                ConfigCanvasTable table = new ConfigCanvasTable(
                                    catalog, schema, tableName, targetCatalog, targetSchema);
                                table.setSourceTableExists(true);
                                tableList.add(table);
                            }
                            cacheTables(catalog, schema, tableList);
                        }
                        boolean configuredTableExists = false;
                        for (ConfigCanvasTable table : tableList) {
                            if (table.getName().equals(configuredTable.getName())) {
                                configuredTableExists = true;
                                break;
                            }
                        }
                        if (!configuredTableExists) {
                            missingSourceTableSet.add(configuredTable);
                        }
                        if (setSourceTableExists) {
                            configuredTable.setSourceTableExists(configuredTableExists);
                        }
                    }
                }
            }
        }
        return missingSourceTableSet;
    }

    /**
     * Null resets every flag to unknown, which makes getMissingSourceTableSet check those tables
     * again; cached tables are updated with the same rule.
     */
    public void setSourceTablesExist(Boolean sourceTablesExist) {
        // A non-null value only updates tables whose existence has already been determined
        for (ConfigCanvasLink link : linkList) {
            for (ConfigCanvasTable table : link.getAllTables()) {
                if (sourceTablesExist == null || table.getSourceTableExists() != null) {
                    table.setSourceTableExists(sourceTablesExist);
                }
            }
        }
        for (List<ConfigCanvasTable> tableList : tableCache.values()) {
            for (ConfigCanvasTable table : tableList) {
                if (sourceTablesExist == null || table.getSourceTableExists() != null) {
                    table.setSourceTableExists(sourceTablesExist);
                }
            }
        }
    }

    /**
     * Delegates with this endpoint's defaults so a table given without catalog or schema can match
     * one stored with them.
     */
    public boolean hasTableBeenAdded(String targetEndpointGuid, ConfigCanvasTable table) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.hasTableBeenAdded(table, getDefaultCatalog(), getDefaultSchema());
        }
        return false;
    }

    public Set<ConfigCanvasTable> getAllTables(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getAllTables();
        }
        return new HashSet<>();
    }

    /**
     * Returns the first group holding a table with the same name and the same catalog and schema,
     * compared case-sensitively with null equal only to null. Defaults are not substituted here,
     * so a null schema does not match an explicit default schema.
     */
    public ConfigCanvasLink.ConfigCanvasTableGroup getTableGroupForTable(String targetEndpointGuid,
            ConfigCanvasTable table) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            for (ConfigCanvasLink.ConfigCanvasTableGroup tableGroup : link.getTableGroupList()) {
                for (ConfigCanvasTable groupedTable : tableGroup.getTableSet()) {
                    if (Strings.CS.equals(table.getCatalog(), groupedTable.getCatalog()) &&
                            Strings.CS.equals(table.getSchema(), groupedTable.getSchema()) &&
                            table.getName().equals(groupedTable.getName())) {
                        return tableGroup;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts only tables sent from this endpoint to the target, and 0 without a link.
     */
    public int getTableCount(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getOutgoingTableCount();
        }
        return 0;
    }

    /**
     * True if any link has tables in either direction.
     */
    public boolean areAnyTablesConfigured() {
        for (ConfigCanvasLink link : linkList) {
            if (link.getOutgoingTableCount() > 0 || link.getIncomingTableCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public void setIncomingTableCountForLink(String targetEndpointGuid, int tableCount) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.setIncomingTableCount(tableCount);
        }
    }

    /**
     * An empty set or an unknown target is ignored; the index is passed through to the link
     * unchanged.
     */
    public void addTransforms(String targetEndpointGuid, Set<ConfigCanvasTransformTable> transformSet,
            int index) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null && !transformSet.isEmpty()) {
            link.addTransforms(transformSet, getDefaultCatalog(), getDefaultSchema(), index);
        }
    }

    public void removeTransforms(String targetEndpointGuid, int index) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.removeTransforms(index);
        }
    }

    public void setIncomingTransformedForLink(String targetEndpointGuid, boolean transformed) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.setIncomingTransformed(transformed);
        }
    }

    @JsonIgnore
    public ISymmetricEngine getSymmetricEngine() {
        return engine;
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reports a change only for an endpoint that is neither deployed nor remote. The raw flag
     * still drives rebuilding in getDatabasePlatform for the others.
     */
    public boolean endpointDetailsChanged() {
        return !deployed && !remote && endpointDetailsChanged;
    }

    /**
     * Raising the flag forgets the connection result and the cached defaults so they are refetched
     * from the rebuilt platform; clearing it leaves them alone.
     */
    public void setEndpointDetailsChanged(boolean endpointDetailsChanged) {
        this.endpointDetailsChanged = endpointDetailsChanged;
        if (endpointDetailsChanged) {
            this.connectionSuccessful = false;
            this.defaultCatalog = null;
            this.defaultSchema = null;
        }
    }

    public boolean isConnectionSuccessful() {
        return deployed || connectionSuccessful;
    }

    public void setConnectionSuccessful(boolean connectionSuccessful) {
        this.connectionSuccessful = connectionSuccessful;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public boolean isVisitedDefineEndpointScreen() {
        return visitedDefineEndpointScreen;
    }

    public void setVisitedDefineEndpointScreen(boolean visitedDefineEndpointScreen) {
        this.visitedDefineEndpointScreen = visitedDefineEndpointScreen;
    }

    public DatabaseTypes.DatabaseType getType() {
        return type;
    }

    /**
     * Selecting a different type, or the first one, flags the details and replaces the capture
     * type with the first valid one for the new type. Setting the same type again keeps the chosen
     * capture type.
     */
    public void setType(DatabaseTypes.DatabaseType type) {
        if (this.type == null || !this.type.equals(type)) {
            setEndpointDetailsChanged(true);
            this.captureType = DatabaseTypes.getValidCaptureTypeList(type).get(0);
        }
        this.type = type;
    }

    @JsonIgnore
    public boolean isWriteOnly() {
        return type != null && type.isWriteOnly();
    }

    public boolean isUsingCustomUrl() {
        return usingCustomUrl;
    }

    public void setUsingCustomUrl(boolean usingCustomUrl) {
        if (this.usingCustomUrl != usingCustomUrl) {
            setEndpointDetailsChanged(true);
        }
        this.usingCustomUrl = usingCustomUrl;
    }

    public String getHost() {
        return host;
    }

    /**
     * Comparison is case-sensitive and null-safe, so setting an identical value, or null over
     * null, does not flag a change; the other connection setters follow the same rule.
     */
    public void setHost(String host) {
        if (!Strings.CS.equals(this.host, host)) {
            setEndpointDetailsChanged(true);
        }
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        if (!Strings.CS.equals(this.port, port)) {
            setEndpointDetailsChanged(true);
        }
        this.port = port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        if (!Strings.CS.equals(this.databaseName, databaseName)) {
            setEndpointDetailsChanged(true);
        }
        this.databaseName = databaseName;
    }

    public Boolean isUseOracleServiceName() {
        return useOracleServiceName;
    }

    /**
     * Switching between null and false does not flag a change; only moving to or from true does.
     */
    public void setUseOracleServiceName(Boolean useOracleServiceName) {
        if (Boolean.TRUE.equals(this.useOracleServiceName) != Boolean.TRUE.equals(useOracleServiceName)) {
            setEndpointDetailsChanged(true);
        }
        this.useOracleServiceName = useOracleServiceName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        if (!Strings.CS.equals(this.url, url)) {
            setEndpointDetailsChanged(true);
        }
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (!Strings.CS.equals(this.userId, userId)) {
            setEndpointDetailsChanged(true);
        }
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (!Strings.CS.equals(this.password, password)) {
            setEndpointDetailsChanged(true);
        }
        this.password = password;
    }

    /**
     * Returns the live object, so edits made through it do not flag the details as changed.
     */
    public TypedProperties getAdvancedProperties() {
        return advancedProperties;
    }

    public String getAdvancedProperty(String key) {
        return getAdvancedProperty(key, null);
    }

    public String getAdvancedProperty(String key, String defaultValue) {
        return advancedProperties.get(key, defaultValue);
    }

    /**
     * The current value is null for an absent key, so adding a new non-null key always flags a
     * change.
     */
    public void setAdvancedProperty(String key, String value) {
        String currentValue = getAdvancedProperty(key);
        if (!Strings.CS.equals(currentValue, value)) {
            setEndpointDetailsChanged(true);
        }
        advancedProperties.setProperty(key, value);
    }

    /**
     * Reading the default may build the platform as a side effect; if the platform reports null,
     * it is asked again on each call.
     */
    public String getDefaultCatalog() {
        if (defaultCatalog == null && getDatabasePlatform() != null) {
            this.defaultCatalog = getDatabasePlatform().getDefaultCatalog();
        }
        return defaultCatalog;
    }

    public void setDefaultCatalog(String defaultCatalog) {
        this.defaultCatalog = defaultCatalog;
    }

    public String getDefaultSchema() {
        if (defaultSchema == null && getDatabasePlatform() != null) {
            this.defaultSchema = getDatabasePlatform().getDefaultSchema();
        }
        return defaultSchema;
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public String getCaptureType() {
        return captureType;
    }

    public void setCaptureType(String captureType) {
        this.captureType = captureType;
    }

    public boolean isRegistrationServer() {
        return registrationServer;
    }

    public void setRegistrationServer(boolean registrationServer) {
        this.registrationServer = registrationServer;
    }

    public String getRegistrationServerExternalId() {
        return registrationServerExternalId;
    }

    public void setRegistrationServerExternalId(String registrationServerExternalId) {
        this.registrationServerExternalId = registrationServerExternalId;
    }

    public String getRegistersWithGroupId() {
        return registersWithGroupId;
    }

    public void setRegistersWithGroupId(String registersWithGroupId) {
        this.registersWithGroupId = registersWithGroupId;
    }

    /**
     * A loaded engine's current sync url wins over the value copied from a node.
     */
    public String getSyncUrl() {
        if (engine != null) {
            return engine.getSyncUrl();
        }
        return syncUrl;
    }

    /**
     * The fallback list belongs to no link, so anything added to it is lost.
     */
    public List<ConfigCanvasLink.ConfigCanvasTableGroup> getTableGroupList(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getTableGroupList();
        }
        return new ArrayList<>();
    }

    public List<AbstractSubsetRule> getSubsetRuleList(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getSubsetRuleList();
        }
        return new ArrayList<>();
    }

    public List<Set<ConfigCanvasTransformTable>> getTransformList(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getTransformList();
        }
        return new ArrayList<>();
    }

    public boolean isRenamable() {
        return renamable;
    }

    public void setRenamable(boolean renamable) {
        this.renamable = renamable;
    }

    public boolean isDeployed() {
        return deployed;
    }

    public void setDeployed(boolean deployed) {
        this.deployed = deployed;
    }

    @JsonIgnore
    public boolean isNew() {
        return isNew;
    }

    /**
     * Marking the endpoint new also marks all its links new and clears removed; clearing the flag
     * leaves the links untouched.
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
        if (isNew) {
            setLinksNew(true);
            removed = false;
        }
    }

    private void setLinksNew(boolean isNew) {
        for (ConfigCanvasLink link : linkList) {
            link.setNew(isNew);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Removal clears the new flags on the endpoint, its links and their transforms. setNew(false)
     * does not reach the links, hence the explicit setLinksNew(false) call.
     */
    public void setRemoved(boolean removed) {
        this.removed = removed;
        if (removed) {
            setNew(false);
            setLinksNew(false);
            for (ConfigCanvasLink link : linkList) {
                link.setTransformsNew(false);
            }
        }
    }

    public List<ConfigCanvasLink> getLinkList() {
        return linkList;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getStateIconSrc() {
        return stateIconSrc;
    }

    public void setStateIconSrc(String stateIconSrc) {
        this.stateIconSrc = stateIconSrc;
    }

    /**
     * Hashes guid alone so it agrees with equals; a null guid hashes to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        return result;
    }

    /**
     * Compares guid only, so a subclass instance with the same guid is equal, and two endpoints
     * with null guids are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ConfigCanvasEndpoint))
            return false;
        ConfigCanvasEndpoint other = (ConfigCanvasEndpoint) obj;
        if (guid == null) {
            if (other.guid != null)
                return false;
        } else if (!guid.equals(other.guid))
            return false;
        return true;
    }
}
