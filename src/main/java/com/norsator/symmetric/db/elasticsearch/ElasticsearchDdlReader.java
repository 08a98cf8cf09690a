/*
 * Reads indexes and their mappings over the REST API. getTableNames lists indexes through the cat
 * endpoint, and readTable turns one index's mapping into a Table; both go through get, which sends
 * a GET on the client from getRestClient and returns the body as UTF-8 text. That client is the
 * platform's own when it has one; otherwise it is built on first use from the contactPoint
 * supplier and kept in restClient. The other interface methods return null, an empty list, or a
 * trigger made from its source.
 */
package com.norsator.symmetric.db.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.PlatformTrigger;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

/**
 * Reads schema from a search cluster: each index is a table and each field of its mapping a
 * VARCHAR column. Catalog and schema are ignored; indexes whose names start with "." are left out.
 */
public class ElasticsearchDdlReader implements IDdlReader {

    protected IDatabasePlatform platform;

    /**
     * A supplier lets subclasses give their own platform's address; it is read only when the
     * fallback client is first built.
     */
    protected Supplier<String> contactPoint;

    protected RestClient restClient;

    public ElasticsearchDdlReader(ElasticsearchDatabasePlatform platform) {
        this(platform, platform::getContactPoint);
    }

    protected ElasticsearchDdlReader(IDatabasePlatform platform, Supplier<String> contactPoint) {
        this.platform = platform;
        this.contactPoint = contactPoint;
    }

    /**
     * Synchronized so concurrent first calls build one client. The platform's client is checked
     * first on every call, so once it is set it is used instead of the cached one.
     */
    protected synchronized RestClient getRestClient() {
        if (platform instanceof ElasticsearchDatabasePlatform && ((ElasticsearchDatabasePlatform) platform).getClient() != null) {
            return ((ElasticsearchDatabasePlatform) platform).getClient().getLowLevelClient();
        }
        if (restClient == null) {
            restClient = RestClient.builder(HttpHost.create(contactPoint.get())).build();
        }
        return restClient;
    }

    protected String get(String endpoint) throws IOException {
        // The response stream is closed after reading; an error status reaches the caller as a
        // ResponseException from performRequest.
        try (InputStream in = getRestClient().performRequest(new Request("GET", endpoint)).getEntity().getContent()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Override
    public Database readTables(String catalog, String schema, String[] tableTypes) {
        return null;
    }

    @Override
    public Table readTable(String catalog, String schema, String tableName) {
        // Only the request uses the lowercased name: Orders reads /orders/_mapping, but the table
        // is named Orders.
        String index = tableName.toLowerCase();
        JsonNode mapping;
        try {
            mapping = new ObjectMapper().readTree(get("/" + index + "/_mapping"));
        } catch (ResponseException e) {
            // A 404 means no such index and gives null; other failures become
            // IllegalStateException. ResponseException is caught first because it is an
            // IOException.
            if (e.getResponse().getStatusLine().getStatusCode() == 404) {
                return null;
            }
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Table table = new Table();
        table.setName(tableName);
        // path never yields null, so a response without this index key or without properties gives
        // a table with no columns. Only top-level fields become columns, all VARCHAR: properties
        // id and total give two VARCHAR columns named id and total.
        JsonNode properties = mapping.path(index).path("mappings").path("properties");
        Iterator<String> names = properties.fieldNames();
        while (names.hasNext()) {
            Column column = new Column(names.next());
            column.setJdbcTypeCode(Types.VARCHAR);
            column.setMappedTypeCode(Types.VARCHAR);
            table.addColumn(column);
        }
        return table;
    }

    @Override
    public Table readTable(ISqlTransaction transaction, String catalog, String schema, String table) {
        return readTable(catalog, schema, table);
    }

    @Override
    public List<String> getTableTypes() {
        return null;
    }

    @Override
    public List<String> getCatalogNames() {
        // Empty rather than null, since catalogs are not read here.
        return new ArrayList<String>(0);
    }

    @Override
    public List<String> getSchemaNames(String catalog) {
        return null;
    }

    @Override
    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        List<String> names = new ArrayList<String>();
        try {
            // h=i makes the cat API print only the index name, one per line, e.g. orders and
            // .kibana on two lines give [orders]; blank lines and dot-prefixed names are dropped.
            for (String line : get("/_cat/indices?h=i").split("\n")) {
                String name = line.trim();
                if (name.length() > 0 && !name.startsWith(".")) {
                    names.add(name);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    @Override
    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public Trigger getTriggerFor(Table table, String name) {
        return null;
    }

    @Override
    public Collection<ForeignKey> getExportedKeys(Table table) {
        return null;
    }

    @Override
    public Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction,
            List<TableRow> tableRows, Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    @Override
    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    @Override
    public List<Trigger> getApplicationTriggersForModel(String catalog, String schema,
            String tableName, String triggerPrefix) {
        return new ArrayList<Trigger>(0);
    }

    @Override
    public PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
        // The platform trigger pairs the given platform's name with the trigger's source text as
        // is.
        return new PlatformTrigger(platform.getName(), trigger.getSource());
    }

}
