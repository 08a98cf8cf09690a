/*
 * Writes replicated rows into Elasticsearch, where each table maps to an index named after its
 * lower-case table name. Inserts become JSON documents in a shared bulk request. That request is
 * sent when a table ends, or before a non-insert row is handed to the base writer. Rows of tables
 * in a configured table-group hierarchy are collected by the hierarchy builder instead, and
 * indexed as one document per root row when the batch ends. SQL events only recreate or empty
 * indexes during reloads, and create events make an empty index. The REST client is built once
 * from the platform's contact point and parameters, then cached on the platform for reuse.
 */
package com.norsator.symmetric.db.elasticsearch;

import com.norsator.symmetric.console.impl.TableGroupHierBuilder;
import com.norsator.symmetric.console.model.TableGroupHier;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.DataWriterStatisticConstants;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.SelfSignedX509TrustManager;
import org.norsator.util.FormatUtils;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchBulkDatabaseWriter.class);

    /**
     * Set per row in bulkWrite: true only when the batch uses a binary encoding other than NONE
     * and the target table has at least one binary column.
     */
    protected boolean hasBinaryColumn;

    /**
     * Pending index requests shared by every table in the batch. WAIT_UNTIL makes each bulk call
     * return only once its changes are visible to searches, and flushBulkRequest replaces this
     * request after each send.
     */
    protected BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);

    /**
     * Both patterns are matched against the whole statement with String.matches and are
     * case-sensitive: "truncate table orders" matches the first and "delete from orders" the
     * second.
     */
    private static final String truncatePattern = "^(truncate)( table)?.*";
    private static final String deletePattern = "^(delete from).*";

    /**
     * Compared with contains against the URL protocol to decide whether TLS is set up.
     */
    private static final String httpsProtocol = "https";

    protected IParameterService parameterService;

    /**
     * Hierarchy definitions as passed to the constructor; given to the hierarchy builder and again
     * to buildDataMap when root documents are built.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHiers;

    /**
     * Collects hierarchy rows during the batch and turns each root row, with the rows grouped
     * under it, into one document map.
     */
    protected TableGroupHierBuilder hierConverter;
    /**
     * Root tables seen in this batch, keyed by lower-case fully qualified name; recreated by
     * start(Batch) and read by end(Batch) to find each hierarchy's index and key columns.
     */
    protected Map<String, Table> rootTablesByName;

    protected RestHighLevelClient client;

    /**
     * Result of the latest index lookup; end(Batch) also reads it when a lookup throws.
     */
    protected boolean indexExists;

    /** Indexes seen to exist, by name; an index not seen yet is looked up again. */
    protected Set<String> existingIndexes = new HashSet<String>();

    /**
     * Set by start(Table) for the table now being written.
     */
    protected boolean currentTableIsHier;
    /**
     * Raised once any table in the batch matches a hierarchy, which tells end(Batch) to index the
     * collected hierarchies.
     */
    protected boolean batchHasHierTables;

    /**
     * The target platform must be an ElasticsearchDatabasePlatform, since its client and contact
     * point are reached through a cast.
     */
    public ElasticsearchBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            DatabaseWriterSettings settings, IParameterService parameterService, ISecurityService securityService, Map<String, List<TableGroupHier>> tableGroupHierMap) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);
        // Assigned before createClient, which reads the credentials through it.
        this.parameterService = parameterService;

        // Reuse the client cached on the platform, or create and cache one
        if (((ElasticsearchDatabasePlatform) this.targetPlatform).getClient() != null) {
            this.client = ((ElasticsearchDatabasePlatform) this.targetPlatform).getClient();
        } else {
            this.client = createClient(targetPlatform, securityService);
            ((ElasticsearchDatabasePlatform) this.targetPlatform).setClient(this.client);
        }

        this.tableGroupHiers = tableGroupHierMap;
        this.hierConverter = new TableGroupHierBuilder(tableGroupHierMap);
    }

    /**
     * Builds a client for the platform's contact point in one of four ways, chosen by whether
     * target.db.user is set and whether the URL protocol contains https: credentials with TLS,
     * credentials over http, TLS alone, or a plain client from the raw URL.
     */
    protected RestHighLevelClient createClient(IDatabasePlatform targetPlatform, ISecurityService securityService) {
        String urlEndpoint = ((ElasticsearchDatabasePlatform) targetPlatform).getContactPoint();
        URL newUrl = null;

        try {
            // A malformed contact point is logged and rethrown unchecked, so no client is built
            // and the writer is not constructed.
            newUrl = new URL(urlEndpoint);
        } catch (MalformedURLException e) {
            LOGGER.error("Error forming Elasticsearch Client URL: ", e);
            throw new RuntimeException(e);
        }

        // Credentials are read under the target. prefix, as target.db.user and target.db.password.
        String loadOnlyPrefix = "target.";

        CredentialsProvider credentialsProvider =
                new BasicCredentialsProvider();

        String esUser = parameterService.getString(loadOnlyPrefix + "db.user");

        if (StringUtils.isNotBlank(esUser)) {
            String esPass = parameterService.getString(loadOnlyPrefix + "db.password");

            // A password of the form enc: followed by ciphertext is decrypted by the security
            // service; any other value, including null, is used as it is.
            if (esPass != null && esPass.startsWith("enc:")) {
                esPass = securityService.decrypt(esPass.substring("enc:".length()));
            }

            if (newUrl.getProtocol().contains(httpsProtocol)) {
                try {
                    SSLContext context = createSslContext(securityService);

                    credentialsProvider.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(esUser, esPass));

                    // Host, port and the https scheme come from the parsed URL. Credentials and
                    // the SSL context are applied through the HTTP client config callback.
                    RestClientBuilder builder = RestClient.builder(new HttpHost(newUrl.getHost(), newUrl.getPort(), httpsProtocol))
                            .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(
                                    credentialsProvider).setSSLContext(context));
                    return new RestHighLevelClient(builder);
                } catch (Exception e) {
                    LOGGER.warn("No trust store found: " + e.getMessage());
                    RestClientBuilder builder = RestClient.builder(HttpHost.create(urlEndpoint));
                    return new RestHighLevelClient(builder);
                }
            } else {
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(esUser, esPass));

                RestClientBuilder builder = RestClient.builder(new HttpHost(newUrl.getHost(), newUrl.getPort(), "http"))
                        .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(
                                credentialsProvider));
                return new RestHighLevelClient(builder);
            }
        } else {
            // Without a user, https still takes its context from createSslContext, which yields
            // null if the trust store could not be loaded.
            if (newUrl.getProtocol().contains(httpsProtocol)) {
                SSLContext context = createSslContext(securityService);

                RestClientBuilder builder = RestClient.builder(new HttpHost(newUrl.getHost(), newUrl.getPort(), httpsProtocol))
                        .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setSSLContext(context));
                return new RestHighLevelClient(builder);
            } else {
                // Plain http without a user: the URL string alone supplies scheme, host and port.
                RestClientBuilder builder = RestClient.builder(HttpHost.create(urlEndpoint));
                return new RestHighLevelClient(builder);
            }
        }
    }

    /**
     * Builds a TLS context whose trust decisions come from SelfSignedX509TrustManager over the
     * security service's trust store, adding the security service's key managers when they can be
     * obtained.
     */
    protected SSLContext createSslContext(ISecurityService securityService) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyStore trustStore = null;
            trustStore = securityService.getTrustStore();
            SelfSignedX509TrustManager manager = new SelfSignedX509TrustManager(trustStore);
            KeyManager[] keyManagers = null;

            // Key managers are optional: if they cannot be obtained, keyManagers stays null and is
            // passed to init as it is.
            try {
                keyManagers = securityService.getKeyManagerFactory().getKeyManagers();
            } catch (Exception ex) {
                LOGGER.warn("No key managers found: " + ex.getMessage());
            }

            context.init(keyManagers, new TrustManager[] { manager }, new SecureRandom());

            return context;
        } catch (Exception ex) {
            LOGGER.warn("No trust store found: " + ex.getMessage());
            // Returning null lets client creation go on, and the https branches then hand this
            // null to setSSLContext.
            return null;
        }
    }

    /**
     * Complete override of the base definition. Only reload truncates and unfiltered deletes are handled,
     * by recreating or clearing the matching index.
     */
    @Override
    protected boolean sql(CsvData data) {
        try {
            // The load timer covers the whole script and is stopped in the outer finally, even if
            // a statement throws.
            statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);
            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
            // The whole script arrives in the first row-data field and is split into single
            // statements by getSqlStatements.
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            long count = 0;
            for (String sql : sqlStatements) {
                ISqlTransaction newTransaction = null;
                try {
                    // Placeholders use the target table when known, otherwise the source table.
                    // The index name in both branches below is always taken from the source table.
                    Table table = targetTable != null ? targetTable : sourceTable;
                    // nodeId is replaced in every statement, even when no table is known; the
                    // table placeholders are replaced only when one is.
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    if (table != null) {
                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);
                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // Identifiers in fullTableName are delimited only when the DDL builder has
                        // delimited identifier mode on; otherwise the quote is empty.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
                        sql = FormatUtils.replace("fullTableName", table.getQualifiedTableName(quote,
                                info.getCatalogSeparator(), info.getSchemaSeparator()), sql);

                        // Compared with the lower-case table name, so reload truncates and deletes
                        // aimed at sym_node leave every index alone.
                        String old38CompatibilityTable = "sym_node";
                        Table indexTable = this.sourceTable;

                        // A reload truncate drops and recreates the index; sym_node is skipped
                        if ("reload".equals(batch.getChannelId()) && sql.matches(truncatePattern) && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                this.indexExists = checkIndexExists(validateIndex);

                                if (this.indexExists) {
                                    DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                                    // The new index is created from its name alone, so the
                                    // settings and mappings of the dropped one are not carried
                                    // over. A missing index is left missing.
                                    CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());

                                    try {
                                        this.client.indices().delete(deleterequest, RequestOptions.DEFAULT);
                                        this.client.indices().create(createrequest, RequestOptions.DEFAULT);
                                    } catch (IOException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                }
                            } catch (IOException ex) {
                                LOGGER.error("Failed to purge in ElasticSearch", ex);

                                throw new RuntimeException(ex);
                            }
                        } else if ("reload".equals(batch.getChannelId()) && sql.matches(deletePattern) && !sql.toUpperCase().contains("WHERE") &&
                                !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                this.indexExists = checkIndexExists(validateIndex);

                                if (this.indexExists) {
                                    DeleteByQueryRequest request = new DeleteByQueryRequest(indexTable.getNameLowerCase());
                                    request.setQuery(QueryBuilders.matchAllQuery());

                                    this.client.deleteByQuery(request, RequestOptions.DEFAULT);
                                }
                            } catch (IOException ex) {
                                LOGGER.error("Failed to purge in ElasticSearch", ex);

                                throw new RuntimeException(ex);
                            }
                        }
                    }
                } finally {
                    if (newTransaction != null) {
                        newTransaction.close();
                    }
                }
            }
            // Statements matching neither reload pattern are sent nowhere. SQLCOUNT grows by one
            // per script, not per statement.
            statistics.get(batch).increment(DataWriterStatisticConstants.SQLCOUNT);
            statistics.get(batch).increment(DataWriterStatisticConstants.SQLROWSAFFECTEDCOUNT, count);
            return true;
        } finally {
            statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
        }
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // Symmetric tables are resolved by the base class. Any other table is taken as its own
        // target and cached in targetTables by its key, which end(Batch) later passes to
        // buildDataMap.
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            targetTables.put(sourceTable.getTableKey(), sourceTable);
            return sourceTable;
        }
    }

    @Override
    protected void bulkWrite(CsvData data) {
        // Rows the hierarchy builder accepts are held for end(Batch) and skip the load statistics.
        // For a root table, the target table is remembered under the name end(Batch) looks up,
        // which needs the map made by start(Batch).
        if (this.hierConverter.addData(data)) {
            if (this.hierConverter.isRootTable()) {
                this.rootTablesByName.put(targetTable.getFullyQualifiedTableNameLowerCase(), targetTable);
            }

            return;
        }

        statistics.get(this.batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);

        DataEventType dataEventType = data.getDataEventType();

        // Falls back to the source table when no target table was resolved.
        if (targetTable == null) {
            targetTable = sourceTable;
        }
        if (targetTable != null || dataEventType.equals(DataEventType.CREATE)) {

            hasBinaryColumn = false;
            // With NONE encoding the flag stays false and no columns are scanned.
            if (!batch.getBinaryEncoding().equals(BinaryEncoding.NONE) && targetTable != null) {
                for (Column column : targetTable.getColumns()) {
                    if (column.isOfBinaryType()) {
                        hasBinaryColumn = true;
                        break;
                    }
                }
            }

            // The index name and the column order of documents come from the source table, while
            // key columns come from the target table.
            Table table = sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());

            switch (dataEventType) {
                case INSERT:
                    try {
                        // An index not yet seen to exist is looked up again on each insert; once
                        // it is found, later inserts skip the lookup.
                        this.indexExists = checkIndexExists(validateIndex);

                        if (this.indexExists) {
                            String[] rowData = data.getParsedData(CsvData.ROW_DATA);

                            if (data.getDataEventType() == DataEventType.DELETE) {
                                rowData = data.getParsedData(CsvData.OLD_DATA);
                            }
                            List<Column> lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                            StringBuilder primaryKeys = new StringBuilder();

                            XContentBuilder builder = XContentFactory.jsonBuilder();
                            builder.startObject();
                            // Columns map by position to row values under lower-case names, and
                            // values stay strings as parsed from the CSV.
                            for (int i = 0; i < table.getColumnCount(); i++) {
                                Column column = table.getColumn(i);

                                builder.field(column.getName().toLowerCase(), rowData[i]);

                                // Each key value is appended and then followed by a comma, so keys
                                // 5 and 7 give "5,7," and the id becomes "5,7". With no key
                                // columns the id is null and Elasticsearch generates one.
                                if (lookupKeys.contains(column)) {
                                    primaryKeys.append(rowData[i]);

                                    if (primaryKeys.length() > 0) {
                                        primaryKeys.append(",");
                                    }
                                }
                            }
                            builder.endObject();
                            // Document id is the primary key values joined by commas, without the trailing comma
                            bulkRequest.add(
                                    new IndexRequest(table.getNameLowerCase()).source(builder).id(primaryKeys.length() > 0 ? primaryKeys.substring(0, primaryKeys.length() - 1) : null));

                        } else {
                            LOGGER.error("Index {} does not exist.", table.getNameLowerCase());
                        }
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                    break;
                default:
                    // Queued inserts are sent first, so they reach the index before the base
                    // writer applies this update, delete or other event.
                    if (!this.bulkRequest.requests().isEmpty()) {
                        flushBulkRequest();
                    }
                    context.put("bulkWriterToUse", "default");
                    super.write(data);
            }
        }

        // Statement count and line number also grow for rows passed to the base writer, but not
        // for hierarchy rows, which returned earlier.
        statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
        statistics.get(batch).increment(DataWriterStatisticConstants.STATEMENTCOUNT);
        statistics.get(batch).increment(DataWriterStatisticConstants.LINENUMBER);
    }

    @Override
    protected boolean create(CsvData data) {
        String xml = null;
        try {

            Table indexTable = this.sourceTable;

            // The target transaction is committed before the index is made.
            this.getTargetTransaction().commit();
            statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);
            xml = data.getParsedData(CsvData.ROW_DATA)[0];

            LOGGER.info("About to create index using the following definition: {}", xml);

            StringReader reader = new StringReader(xml);
            // The XML definition is parsed and adjusted to the target platform's case and rules,
            // but the index request below uses only the source table's lower-case name.
            Database db = DatabaseXmlUtil.read(reader, false);

            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getTargetPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }
            getTargetPlatform().makePlatformSpecific(db);

            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
            this.indexExists = checkIndexExists(validateIndex);
            if (this.indexExists) {  // index already exists, keep it
                return false;
            }
            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());

            try {
                this.client.indices().create(createrequest, RequestOptions.DEFAULT);
            } catch (IOException ex) {
                LOGGER.error("Failed to create in ElasticSearch", ex);

                throw new RuntimeException(ex);
            }

            getTargetPlatform().resetCachedTableModel();

            statistics.get(batch).increment(DataWriterStatisticConstants.CREATECOUNT);
            return true;
        } catch (RuntimeException ex) {
            LOGGER.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException ex) {
            LOGGER.error("Failed to alter in ElasticSearch", ex);

            throw new RuntimeException(ex);
        } finally {
            statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
        }
    }

    @Override
    public void start(Batch batch) {
        // rootTablesByName is replaced here, so start(Batch) must come before bulkWrite sees a
        // root table. The hierarchy flag is also cleared for each batch.
        super.start(batch);
        this.batchHasHierTables = false;
        this.rootTablesByName = new HashMap<>();
    }

    @Override
    public boolean start(Table table) {
        // batchHasHierTables is only raised here and only cleared in start(Batch), so one matching
        // table marks the whole batch.
        if (this.hierConverter.matchTable(table)) {
            this.currentTableIsHier = true;
            this.batchHasHierTables = true;
        } else {
            this.currentTableIsHier = false;
        }

        return super.start(table);
    }

    @Override
    public void end(Table table) {
        try {
            // Each table's queued inserts are sent at its end, and the finally runs the base end
            // even when the bulk send throws.
            if (!this.bulkRequest.requests().isEmpty()) {
                flushBulkRequest();
            }
        } finally {
            super.end(table);
        }
    }

    protected void flushBulkRequest() {
        try {
            // Sends every queued request in one call; an I/O failure is logged and wrapped.
            BulkResponse response = this.client.bulk(this.bulkRequest, RequestOptions.DEFAULT);
            // The request is replaced before failures are checked, so items of a failed bulk are
            // not resent with the next flush.
            this.bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
            // Any failed item fails the whole flush with the combined failure message, even if
            // other items were indexed.
            if (response.hasFailures()) {
                throw new RuntimeException(response.buildFailureMessage());
            }
        } catch (IOException ex) {
            LOGGER.error("Failed to use bulk database writer in ElasticSearch", ex);

            throw new RuntimeException(ex);
        }
    }

    @Override
    public void end(Batch batch, boolean inError) {
        // The base end runs first, and hierarchies are then indexed whether or not the batch ended
        // in error.
        super.end(batch, inError);

        if (this.batchHasHierTables) {
            List<CsvDataHier> rootHiers = this.hierConverter.getRootHiers();

            // Index each collected hierarchy as one document in its root table's index
            for (CsvDataHier hier : rootHiers) {
                // Root tables are found by the same lower-case fully qualified name that bulkWrite
                // stored them under.
                Table rootTable = this.rootTablesByName
                        .get(Table.getFullyQualifiedTableName(hier.getCatalogLowerCase(), hier.getSchemaLowerCase(), hier.getTableLowerCase()));

                GetIndexRequest validateIndex = new GetIndexRequest(rootTable.getNameLowerCase());
                this.statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);

                try {
                    this.indexExists = checkIndexExists(validateIndex);

                    if (this.indexExists) {
                        StringBuilder pks = new StringBuilder();

                        // The id joins the root row's key values with commas, so keys 5 and 7 give
                        // "5,7"; a single key gives just its value.
                        for (String value : hier.getCsvData().toKeyColumnValuePairs(rootTable).values()) {
                            if (pks.length() > 0) {
                                pks.append(",");
                            }

                            pks.append(value);
                        }

                        IndexRequest request = new IndexRequest(rootTable.getNameLowerCase()).id(pks.toString());
                        // The document body is the map the hierarchy builder makes from the group
                        // definitions, the cached target tables and this root hierarchy.
                        request.source(this.hierConverter.buildDataMap(this.tableGroupHiers, this.targetTables, hier, null));
                        this.bulkRequest.add(request);
                    }
                } catch (IOException e) {
                    // If the lookup throws while indexExists is false, the failure is reported as
                    // a missing index; otherwise the I/O error is wrapped.
                    if (!this.indexExists) {
                        throw new RuntimeException("Index " + rootTable.getNameLowerCase() + " does not exist.");
                    }

                    throw new RuntimeException(e);
                } finally {
                    this.statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
                }
            }

            // All hierarchy documents go out together in one bulk send after the loop.
            if (!this.bulkRequest.requests().isEmpty()) {
                flushBulkRequest();
            }
        }
    }

    /**
     * Looks an index up until it is seen to exist, and remembers that per index name.
     */
    protected boolean checkIndexExists(GetIndexRequest validateIndex) throws IOException {
        // Only the first index named in the request is checked and cached.
        String index = validateIndex.indices()[0];
        // Only positive answers are cached, so the server is asked again for an index until it
        // exists. Names are never removed, so a deleted index still reads as existing.
        if (!existingIndexes.contains(index) && client.indices().exists(validateIndex, RequestOptions.DEFAULT)) {
            existingIndexes.add(index);
        }
        return existingIndexes.contains(index);
    }
}
