/*
 * Builds and serves a per-node-group catalog of database tables for the console, keyed by node
 * group, then catalog, then schema, along with each group's default catalog and schema. Groups
 * that have a local engine are read through that engine's DDL reader: refreshLocalMetaData walks
 * the catalogs, refreshLocalSchemas walks the schemas of each catalog, and refreshLocalTables adds
 * the non-system tables of each schema. Groups with no local engine are filled by refreshMetaData,
 * which asks one enabled node of each missing group for its metadata as JSON through the remote
 * status service and stores the parsed tree. setSymmetricEngine must run first, because it creates
 * the maps and the executor that refreshMetaDataInBackground submits to. getMissingMetaGroups and
 * isReady let callers tell whether a group's entry is complete.
 */
package com.norsator.symmetric.console.service.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.service.IMetaDataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.util.CustomizableThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataService implements IMetaDataService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Set by setSymmetricEngine. Its parameter, node and configuration services decide which
     * groups are expected and whether remote fetching is allowed.
     */
    private ISymmetricEngine engine;
    /**
     * Default catalog per node group, taken from the local platform or from a remote reply's
     * default-catalog field. A null value is stored when the platform or the reply gives none,
     * which the synchronized HashMap allows.
     */
    private Map<String, String> defaultCatalogMap;
    /**
     * Default schema per node group, filled at the same points as defaultCatalogMap and with the
     * same null handling.
     */
    private Map<String, String> defaultSchemaMap;
    /**
     * Keys are node group id, then catalog, then schema. Catalog and schema keys may be null,
     * which the inner HashMaps allow. A group counts as loaded once it is present and no local
     * refresh of it is running, and that is what getMissingMetaGroups and isReady test.
     */
    private Map<String, Map<String, Map<String, List<String>>>> tableMap;
    private CustomizableThreadFactory threadFactory;
    /**
     * Fixed-size pool created in setSymmetricEngine. It runs refreshMetaData for
     * refreshMetaDataInBackground.
     */
    private ExecutorService executor;  
    /**
     * Groups whose local refresh is in progress. getMissingMetaGroups reports these groups as
     * missing, so isReady stays false while their nested maps are still being built. The set is
     * synchronized because executor threads may add to it or read it while other callers do the
     * same.
     */
    private final Set<String> loadingNodeGroupIds = Collections.synchronizedSet(new HashSet<String>());
        
    @Override
    public synchronized void refreshLocalMetaData(Set<ISymmetricEngine> engines) {
        Set<String> refreshedNodeGroupIds = new HashSet<String>();
        for (ISymmetricEngine engine : engines) {
            Node identity = engine.getNodeService().findIdentity();
            if (identity != null) {
                String nodeGroupId = identity.getNodeGroupId();
                if (!refreshedNodeGroupIds.contains(nodeGroupId)) {
                    String defaultCatalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
                    String defaultSchema = engine.getTargetDialect().getPlatform().getDefaultSchema();
                    String tablePrefix = engine.getTablePrefix();
                    // Stays null when the engine has no table prefix.
                    Set<String> symTables = null;
    
                    defaultCatalogMap.put(nodeGroupId, defaultCatalog);
                    defaultSchemaMap.put(nodeGroupId, defaultSchema);
                    if (tablePrefix != null) {
                        // System table names for this prefix. refreshLocalTables compares them
                        // against lowercased table names.
                        symTables = new HashSet<String>(TableConstants.getTables(tablePrefix));
                    }
                    
                    // The group is flagged before any map change. The finally block clears the
                    // flag even if a DDL read throws, so the group is not left flagged as loading.
                    loadingNodeGroupIds.add(nodeGroupId);
                    try {
                    if (tableMap.get(nodeGroupId) == null) {                       
                        tableMap.put(nodeGroupId, new HashMap<String, Map<String, List<String>>>());                         
                    }
                    
                    // A null or empty default catalog files every table under that single catalog
                    // key and keeps any schema map already stored there. Otherwise each catalog
                    // the DDL reader lists is scanned separately.
                    if (defaultCatalog == null || defaultCatalog.isEmpty()) {
                        if (tableMap.get(nodeGroupId).get(defaultCatalog) == null) {                      
                            tableMap.get(nodeGroupId).put(defaultCatalog, new HashMap<String, List<String>>());
                        }
                        refreshLocalSchemas(engine, nodeGroupId, symTables, tablePrefix, defaultCatalog, defaultSchema);  
                    } else {
                        for (String c : engine.getTargetDialect().getPlatform().getDdlReader().getCatalogNames()) {
    
                            if (tableMap.get(nodeGroupId) == null) {                       
                                tableMap.put(nodeGroupId, new HashMap<String, Map<String, List<String>>>());                         
                            }
                            // Each listed catalog gets a new schema map, replacing whatever an
                            // earlier refresh stored for it, before its schemas are read.
                            tableMap.get(nodeGroupId).put(c, new HashMap<String, List<String>>());
                            refreshLocalSchemas(engine, nodeGroupId, symTables, tablePrefix, c, defaultSchema);                               
                        }  
                    }
                    } finally {
                        loadingNodeGroupIds.remove(nodeGroupId);
                    }
                    refreshedNodeGroupIds.add(nodeGroupId);
                }
            }
        }
    }

    /**
     * Fills one catalog's schema entries. When defaultSchema is null, tables are first loaded
     * under a null schema key. After that, each schema name the DDL reader returns for the catalog
     * is loaded. The caller must already have created the group and catalog entries in tableMap.
     */
    public void refreshLocalSchemas(ISymmetricEngine engine, String nodeGroupId, Set<String> symTables, 
            String tablePrefix, String catalog, String defaultSchema) {
        
        if (defaultSchema == null) {
            if (tableMap.get(nodeGroupId).get(catalog).get(defaultSchema) == null) {                      
                tableMap.get(nodeGroupId).get(catalog).put(defaultSchema, new ArrayList<String>());              
            }

            refreshLocalTables(engine,nodeGroupId, symTables, tablePrefix, catalog, defaultSchema);    
        }
        
        List<String> schemas = new ArrayList<String>();
        // If getSchemaNames fails or returns null, the list stays empty. The catalog then keeps
        // only what the null-schema pass added, and the refresh of other catalogs goes on.
        try {
            schemas = engine.getTargetDialect().getPlatform().getDdlReader().getSchemaNames(catalog);        
            if (schemas == null) {
                schemas = new ArrayList<String>();
            }
        } catch (Exception e) {
            log.debug("Unable to get schemas for catalog " + catalog, e);
        }
        for(String schema : schemas) {
            if (tableMap.get(nodeGroupId).get(catalog).get(schema) == null) {                      
                tableMap.get(nodeGroupId).get(catalog).put(schema, new ArrayList<String>());              
            }

            refreshLocalTables(engine,nodeGroupId, symTables, tablePrefix, catalog, schema);    
        }
   }
    
    @Override           
    public void refreshLocalTables(ISymmetricEngine engine, String nodeGroupId, Set<String> symTables, 
            String tablePrefix, String catalog, String schema) {
        List<String> tableList = engine.getTargetDialect().getPlatform().getDdlReader().getTableNames(catalog, schema, 
                new String[] { "TABLE" });
        if(tableList == null) {
            tableList = new ArrayList<String>();
        }

        for(String tableName : tableList) {
            if(symTables == null || tableName == null || 
                    symTables.contains(tableName.toLowerCase()) || 
                    tableName.toLowerCase().startsWith(tablePrefix)) {
                continue;
            }
            
            tableMap.get(nodeGroupId).get(catalog).get(schema).add(tableName);
        }
    }

    @Override
    public void refreshMetaDataInBackground(final Set<ISymmetricEngine> engines, 
            final boolean force) {        
        executor.submit(new Runnable() {
            @Override
            public void run() {
                refreshMetaData(engines, force);
            }
        });
    }
    
    @Override
    public void refreshMetaData(Set<ISymmetricEngine> engines, 
            final boolean force) {
        Set<String> missingGroups = getMissingMetaGroups();
        if (force == true || tableMap == null || missingGroups.size() > 0) {
            boolean clientConfig = engine.getParameterService().getString(
                    "console.auth.config.client",
                    "false").equalsIgnoreCase("true");
            boolean remoteMetaEnabled = engine.getParameterService().is("console.remote.meta.data",false);
            boolean server = engine.getParameterService().isRegistrationServer();   
            // Any engine returned by findEngines that is a registration server counts, not only
            // the injected engine.
            for (ISymmetricEngine e : AbstractSymmetricEngine.findEngines()) {
                if (e.getParameterService().isRegistrationServer()) {
                    server = true;
                }
            }
            if (remoteMetaEnabled && (server || ( ! server && clientConfig))) {
                IRemoteStatusService remoteStatusService = engine.getExtensionService().
                        getExtensionPoint(IRemoteStatusService.class);
                final Gson gson = new GsonBuilder().create();
                // The local group is refreshed synchronously, before any remote node is asked,
                // when it has no entry yet.
                if (tableMap.containsKey(engine.getParameterService().getNodeGroupId()) == false) {
                    refreshLocalMetaData(engines);
                }
                for (final String ng : missingGroups) {
                    // missingGroups was computed before the local refresh above. The local group
                    // is skipped here by comparing each group against the cached identity.
                    if (engine.getNodeService().getCachedIdentity().getNodeGroupId().equals(ng) == false) {
                        Collection<Node> nodes = engine.getNodeService().findEnabledNodesFromNodeGroup(ng);
                        if (nodes != null && nodes.size() > 0) {
                            // Only the first enabled node returned for the group is asked. A group
                            // with no enabled nodes stays missing.
                            String nodeId = nodes.iterator().next().getNodeId();
                            // One result map per group, filled by the handler and then stored in
                            // tableMap as a whole, so readers never see a partly parsed group.
                            final HashMap<String, Map<String, List<String>>> ngTables = new HashMap<String, Map<String, List<String>>>();
                            remoteStatusService.sendMessage(nodeId, "meta", new IMessageHandler() {
                                @Override
                                public void onMessage(String message) {
                                    try {
                                        // Expected reply: a metadata object holding a catalogs
                                        // array and optional default-catalog and default-schema
                                        // fields. Each catalog object has an optional catalog name
                                        // and a schemas array; each schema object has an optional
                                        // schema name and a tables array of strings. An absent
                                        // catalog or schema name becomes a null key.
                                        JsonObject json = gson.fromJson(message, JsonObject.class);
                                        JsonArray catalogsArray = json.getAsJsonObject("metadata").getAsJsonArray(
                                                "catalogs");
                                        JsonElement defaultCatalog = json.getAsJsonObject("metadata").get("default-catalog");
                                        JsonElement defaultSchema = json.getAsJsonObject("metadata").get("default-schema");
                                        // The defaults are recorded even when the catalog list
                                        // turns out to be empty.
                                        defaultCatalogMap.put(ng, defaultCatalog == null ? null : defaultCatalog.getAsString());
                                        defaultSchemaMap.put(ng, defaultSchema == null ? null : defaultSchema.getAsString());
                                        for (JsonElement catalogElement : catalogsArray) {
                                            JsonObject catalogObj = catalogElement.getAsJsonObject();
                                            String catalog = null; 
                                            if (catalogObj.get("catalog") != null ) {
                                                catalog = catalogObj.get("catalog").getAsString();
                                            }
                                            ngTables.put(catalog, new HashMap<String, List<String>>());
                                            for(JsonElement schemaElement : catalogObj.getAsJsonArray("schemas") ) {
                                                JsonObject schemaObj = schemaElement.getAsJsonObject();
                                                String schema = null;
                                                if (schemaObj.get("schema") != null) {
                                                    schema = schemaObj.get("schema").getAsString();
                                                }
                                                ngTables.get(catalog).put(schema, new ArrayList<String>());
                                                for ( JsonElement tableElement : schemaObj.getAsJsonArray("tables")) {
                                                    ngTables.get(catalog).get(schema).add(tableElement.getAsString());
                                                }
                                                
                                            }
                                        }

                                        // An empty reply leaves the group absent from tableMap, so
                                        // the next refreshMetaData call asks again.
                                        if (ngTables.isEmpty() == false) {                                            
                                            MetaDataService.this.tableMap.put(ng, ngTables);
                                        }

                                    } catch (JsonSyntaxException e) {
                                        // Only JsonSyntaxException is caught and logged here,
                                        // together with the raw message.
                                        log.error(message, e);
                                    }
                                }
                                
                                @Override
                                public void onError(Exception ex) {
                                    System.out.println(ex.getMessage());
                                }
                            });
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Configured node groups with no entry in tableMap or with a local refresh still running;
     * empty once all have loaded.
     */
    protected Set<String> getMissingMetaGroups() {
        HashSet<String> ret = new HashSet<String>();
        // Expected groups come from the configuration service, so a group that is stored in
        // tableMap but not configured is never reported.
        for(NodeGroup ng :engine.getConfigurationService().getNodeGroups()) {
            if(tableMap.containsKey(ng.getNodeGroupId()) == false
                    || loadingNodeGroupIds.contains(ng.getNodeGroupId())) {
                ret.add(ng.getNodeGroupId());
            }
        }
        return ret;
    }
   
    @Override
    public boolean isReady(String nodeGroup) {
        // Also returns true for a group name that is not configured at all, since only configured
        // groups can be missing.
        return getMissingMetaGroups().contains(nodeGroup) == false;
    }

    @Override
    public String getDefaultCatalog(String nodeGroup) {
        return defaultCatalogMap.get(nodeGroup);
    }

    @Override
    public String getDefaultSchema(String nodeGroup) {
        return defaultSchemaMap.get(nodeGroup);
    }

    @Override
    public Map<String, Map<String, List<String>>> getTables(String nodeGroup) {
        // Returns null for a group that has not been loaded. Otherwise it returns the map stored
        // in tableMap itself, not a copy.
        return tableMap.get(nodeGroup);
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.threadFactory = new CustomizableThreadFactory(engine.getParameterService()
                .getEngineName().toLowerCase() + "-background-metaData");
        // getInt is called without a default. A count of zero or less makes newFixedThreadPool
        // throw IllegalArgumentException.
        executor = Executors.newFixedThreadPool(engine.getParameterService().getInt(
                "console.remote.meta.data.thread.count"), threadFactory);
        
        defaultCatalogMap = Collections.synchronizedMap(new HashMap<String, String>());
        defaultSchemaMap = Collections.synchronizedMap(new HashMap<String, String>());
        // ConcurrentHashMap rejects null keys, so node group ids used as keys must be non-null.
        // Catalog and schema keys are held in inner HashMaps, which accept null.
        tableMap = new ConcurrentHashMap<String, Map<String, Map<String, List<String>>>>();
    }
    
}
