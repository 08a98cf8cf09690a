/*
 * Answers a console request for the target database's catalogs, schemas and tables, returned as a
 * JSON string. execute reads the -c, -s and -l options from the remote command text and walks the
 * database structure through the platform's DDL reader. Along the way it fills a nested map of
 * catalog to schema to table names, with addSchemas calling addTables for each schema that
 * matches. formatResponse then picks one of four JSON shapes from which options were given. The
 * map is filled only when the node has a cached identity; otherwise the reply carries only a "No
 * table meta data found." message.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.service.INodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteTableMetaDataCommand {
    final Logger logger = LoggerFactory.getLogger(getClass());
    private RemoteStatusCommand remoteStatusCommand;

    private Gson gsonPretty = new GsonBuilder().setPrettyPrinting().create();

    public RemoteTableMetaDataCommand(RemoteStatusCommand remoteStatusCommand) {
        this.remoteStatusCommand = remoteStatusCommand;
    }

    public String execute() throws Exception {
        ISymmetricEngine engine = remoteStatusCommand.getEngine();
        INodeService nodeService = engine.getNodeService();
        String tablePrefix = engine.getTablePrefix();
        // Keys can be null: when no catalog or schema applies, the whole tree hangs under a null
        // catalog key and a null schema key, which HashMap allows.
        Map<String, Map<String, List<String>>> metaMap = 
                new HashMap<>();

        DefaultParser parser = new DefaultParser();

        Options options = new Options();
        options.addOption("c", "catalog", true, "Get all schemas based on catalog provided");
        options.addOption("l", "list-catalogs", false, "Get all catalogs");
        options.addOption("s", "schema", true, "Get all tables based on catalog and schema provided");
        // The command text is split on single spaces, so "-c mydb -s public" becomes four tokens;
        // an option value that contains a space would be cut in two.
        CommandLine cmd = parser.parse(options, remoteStatusCommand.getCommand().split(" "));

        String catalog = cmd.getOptionValue('c');
        String schema = cmd.getOptionValue('s');
        boolean catalogsOnly = cmd.hasOption('l');

        String defaultCatalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
        String defaultSchema = engine.getTargetDialect().getPlatform().getDefaultSchema();

        // Without a cached identity nothing is collected, and formatResponse reports that no meta
        // data was found.
        if (nodeService.getCachedIdentity() != null) {
            Set<String> symTables = null;

            // symTables stays null when there is no prefix, and addTables then adds no table names
            // at all.
            if (tablePrefix != null) {
                symTables = new HashSet<>(
                        TableConstants.getTables(tablePrefix));
            }

            // With no default catalog and no -c value, catalogs are not listed; a single
            // null-keyed catalog is used, and -l does not skip the schema scan in this branch.
            if (defaultCatalog == null && catalog == null) {
                if (metaMap.get(defaultCatalog) == null) {
                    metaMap.put(defaultCatalog, new HashMap<>());
                }

                addSchemas(metaMap, engine, symTables, null, schema,
                        defaultSchema);

            } else {
                // Every catalog gets an entry, even when it is filtered out or only catalogs are
                // wanted, so -l can list them all; with catalogs A and B and "-c B", A maps to an
                // empty map and only B is filled.
                for (String c : engine.getTargetDialect().getPlatform()
                        .getDdlReader().getCatalogNames()) {
                    if (metaMap.get(c) == null) {
                        metaMap.put(c, new HashMap<>());
                    }

                    if (!catalogsOnly
                            && ((catalog != null && c.equals(catalog)) || catalog == null)) {

                        addSchemas(metaMap, engine, symTables, c, schema,
                                defaultSchema);
                    }
                }
            }
        }

        return formatResponse(metaMap, catalogsOnly, catalog, schema, defaultCatalog, defaultSchema);
    }

    /**
     * The caller must already have put a map for this catalog into metaMap. Any failure, including
     * a database error from the DDL reader, is logged at debug level and leaves whatever this
     * catalog collected so far.
     */
    protected void addSchemas(Map<String, Map<String, List<String>>> metaMap,
            ISymmetricEngine engine, Set<String> symTables, String catalog, String schema,
            String defaultSchema) {

        try {
            // With no default schema, tables are read into a single null-keyed schema and the -s
            // filter is not applied.
            if (defaultSchema == null) {
                if (metaMap.get(catalog).get(defaultSchema) == null) {
                    metaMap.get(catalog).put(defaultSchema, new ArrayList<>());
                }

                addTables(metaMap, engine, symTables, catalog, defaultSchema);

            } else {
                // Every schema of the catalog is registered, but tables are read only for the one
                // named by -s, or for all schemas when -s is absent.
                for (String s : engine.getTargetDialect().getPlatform()
                        .getDdlReader().getSchemaNames(catalog)) {
                    if (metaMap.get(catalog).get(s) == null) {
                        metaMap.get(catalog).put(s, new ArrayList<>());
                    }

                    if ((schema != null && s.equals(schema)) || schema == null) {
                        addTables(metaMap, engine, symTables, catalog, s);
                    }
                }
            }

        } catch (Exception e) {
            logger.debug(
                    "Unable to determine meta data for the catalog " + catalog + ", " + e);
        }
    }

    /**
     * The schema's list must already exist in metaMap. Only objects of type "TABLE" are read, so
     * views are left out.
     */
    protected void addTables(Map<String, Map<String, List<String>>> metaMap,
            ISymmetricEngine engine, Set<String> symTables, String catalog, String schema) {
        for (String tableName : engine.getTargetDialect().getPlatform()
                .getDdlReader()
                .getTableNames(catalog, schema, new String[] { "TABLE" })) {
            // Names are lowercased before the checks, so with a prefix of "sym" a table named
            // "SYM_NODE" is dropped both as a listed table and by the prefix test.
            if (symTables != null && tableName != null && !symTables.contains(tableName.toLowerCase())
                    && !tableName.toLowerCase().startsWith(engine.getTablePrefix())) {
                metaMap.get(catalog).get(schema).add(tableName);
            }
        }
    }

    protected String formatResponse(Map<String, Map<String, List<String>>> metaMap, boolean catalogsOnly,
            String catalog, String schema, String defaultCatalog, String defaultSchema) {
        // These holders are reused, so each response shape fills only the one it needs.
        JsonObject json = new JsonObject();
        JsonObject catalogs = new JsonObject();
        JsonObject schemas = new JsonObject();
        JsonObject tables = new JsonObject();

        if (metaMap.isEmpty()) {
            json.addProperty("message", "No table meta data found.");
        } else if (catalogsOnly) {
            JsonArray catalogsArray = new JsonArray();

            for (Entry<String, Map<String, List<String>>> catalogEntry : metaMap.entrySet()) {
                catalogsArray.add(catalogEntry.getKey());
            }

            catalogs.add("catalogs", catalogsArray);
            json.add("metadata", catalogs);
        } else if (catalog != null && schema == null) {
            JsonArray schemasArray = new JsonArray();

            for (Entry<String, Map<String, List<String>>> catalogEntry : metaMap.entrySet()) {

                for (Entry<String, List<String>> schemaEntry : catalogEntry.getValue().entrySet()) {
                    schemasArray.add(schemaEntry.getKey());
                }
            }

            schemas.add("schemas", schemasArray);
            json.add("metadata", schemas);
        } else if (catalog != null && schema != null) {
            JsonArray tablesArray = new JsonArray();

            for (Entry<String, Map<String, List<String>>> catalogEntry : metaMap.entrySet()) {

                for (Entry<String, List<String>> schemaEntry : catalogEntry.getValue().entrySet()) {
                    for (String table : schemaEntry.getValue()) {
                        tablesArray.add(table);
                    }
                }
            }

            tables.add("tables", tablesArray);
            json.add("metadata", tables);
        } else {
            JsonArray catalogsArray = new JsonArray();
            // Adding these keys first puts them at the top of the JSON object; the later
            // addProperty calls replace their values without moving them.
            catalogs.addProperty("default-catalog", defaultCatalog);
            catalogs.addProperty("default-schema", defaultSchema);

            for (Entry<String, Map<String, List<String>>> catalogEntry : metaMap.entrySet()) {
                // When the platform has no default catalog, the first catalog key met in the
                // HashMap's iteration order is reported as the default instead.
                if (defaultCatalog == null) {
                    defaultCatalog = catalogEntry.getKey();
                }

                JsonObject catalogObj = new JsonObject();
                catalogObj.addProperty("catalog", catalogEntry.getKey());
                JsonArray schemasArray = new JsonArray();

                for (Entry<String, List<String>> schemaEntry : catalogEntry.getValue().entrySet()) {
                    JsonObject schemaObj = new JsonObject();
                    schemaObj.addProperty("schema", schemaEntry.getKey());
                    JsonArray tablesArray = new JsonArray();

                    for (String table : schemaEntry.getValue()) {
                        tablesArray.add(table);
                    }

                    schemaObj.add("tables", tablesArray);
                    schemasArray.add(schemaObj);
                }

                catalogObj.add("schemas", schemasArray);
                catalogsArray.add(catalogObj);
            }

            catalogs.addProperty("default-catalog", defaultCatalog);
            catalogs.addProperty("default-schema", defaultSchema);
            catalogs.add("catalogs", catalogsArray);
            json.add("metadata", catalogs);
        }

        // The pretty form goes only to the debug log; the returned string uses the remote status
        // command's own Gson.
        logger.debug(gsonPretty.toJson(json));
        return remoteStatusCommand.getGson().toJson(json);
    }

}
