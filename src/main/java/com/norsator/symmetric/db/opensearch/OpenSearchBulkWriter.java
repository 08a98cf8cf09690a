/*
 * Loads replicated rows into an OpenSearch cluster through a REST client whose requests are signed
 * with AWS credentials read from parameters in the constructor. Each table maps to an index named
 * by the lowercased source table name. create makes the index, bulkWrite queues inserts as
 * documents in one shared bulk request, and each other row event first flushes that request and
 * then goes to the parent's default writer. sql turns reload-channel truncate and unqualified
 * delete scripts into index recreation or delete-by-query. end sends whatever is still queued, and
 * checkIndexExists keeps a cache of indexes already seen that these paths share.
 */
package com.norsator.symmetric.db.opensearch;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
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
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes rows to OpenSearch indexes named after the lowercased source table. Inserts are gathered
 * into one bulk request that is sent when the table ends or before another row event goes to the
 * default writer.
 */
public class OpenSearchBulkWriter extends AbstractBulkDatabaseWriter {
    private static final Logger log = LoggerFactory.getLogger(OpenSearchBulkWriter.class);

    /**
     * Recomputed by bulkWrite for each event it handles: true only when the batch's binary
     * encoding is not NONE and the target table has a column of binary type.
     */
    protected boolean hasBinaryColumn;
    /**
     * One request collects queued index operations across calls until executeBulk sends it and
     * swaps in a fresh one; WAIT_UNTIL makes the bulk call return only once its changes are
     * visible to search.
     */
    protected BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
    /**
     * True once a document has been queued and false after each send, so end and non-insert events
     * send only when something is waiting.
     */
    protected boolean bulkPending = false;

    /**
     * Both patterns are applied with String.matches to the whole statement after substitution, so
     * case counts: a statement must start with lowercase "truncate" or "delete from"; "truncate
     * table t" and "truncate t" both fit the first.
     */
    private static final String truncateSqlPattern = "^(truncate)( table)?.*";
    private static final String deleteSqlPattern = "^(delete from).*";

    /** The answer of the last index check (see checkIndexExists). */
    protected boolean indexExists;

    /** Indexes seen to exist, by name; an index not seen yet is looked up again. */
    protected Set<String> existingIndexes = new HashSet<String>();

    protected String accessKey;
    protected String secretKey;
    protected String region;
    /**
     * Built once per writer in the constructor and released in close.
     */
    protected RestHighLevelClient client;

    public OpenSearchBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, DatabaseWriterSettings settings, IParameterService parameterService, ISecurityService securityService) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);

        // The target platform must be an OpenSearchDatabasePlatform, or this cast throws
        // ClassCastException; its contact point becomes the single host the client talks to.
        String urlEndpoint = ((OpenSearchDatabasePlatform) targetPlatform).getContactPoint();
        String region = parameterService.getString("target.db.aws.region");

        // Get the application's active key
        String activeKey = parameterService.getString("opensearch.load.aws.access.key");
        // A key value prefixed with "enc:" is passed to the security service's decrypt with the
        // prefix removed; any other value, null included, is used as it stands.
        if ((activeKey != null) && (activeKey.startsWith("enc:"))) {
            activeKey = securityService.decrypt(activeKey.substring("enc:".length()));
        }

        // Get the application's secret key
        String secretKey = parameterService.getString("opensearch.load.aws.secret.key");
        if ((secretKey != null) && (secretKey.startsWith("enc:"))) {
            secretKey = securityService.decrypt(secretKey.substring("enc:".length()));
        }

        this.accessKey = activeKey;
        this.secretKey = secretKey;
        this.region = region;

        // Requests are signed with AWS Signature Version 4 for the "es" service in the configured
        // region, using these static keys for the writer's whole life.
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, this.secretKey);
        final AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(awsCreds);
        final AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("es");
        signer.setRegionName(this.region);
        final HttpRequestInterceptor interceptor = new com.amazonaws.http.AWSRequestSigningApacheInterceptor("es", signer, credentialsProvider);

        // The signing interceptor is added after the HTTP client's other interceptors, so it runs
        // last on each outgoing request.
        client = new RestHighLevelClient(RestClient.builder(HttpHost.create(urlEndpoint))
                .setHttpClientConfigCallback(hacb -> hacb.addInterceptorLast(interceptor)));
    }

    @Override
    protected boolean sql(CsvData data) {
        try {
            // The outer finally stops this timer, so it is closed even when a purge throws.
            statistics.get(batch).startTimer("LOADMILLIS");
            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            long count = 0;
            // Statements are handled one at a time; only reload-channel truncate and delete
            // statements reach the cluster, and any other statement is passed over without being
            // run.
            for (String sql : sqlStatements) {
                ISqlTransaction newTransaction = null;
                try {
                    // If targetTable is null, use sourceTable for parameters
                    Table table = targetTable != null ? targetTable : sourceTable;
                    // Replace parameterized values with actual values
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    // Without a table model only nodeId is substituted and no index work follows,
                    // so the statement has no effect.
                    if (table != null) {
                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);

                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // Identifiers are quoted only when the target DDL builder has delimited
                        // mode on; otherwise the qualified name is joined without quotes.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
                        sql = FormatUtils.replace("fullTableName", table.getQualifiedTableName(quote, info.getCatalogSeparator(),
                                        info.getSchemaSeparator()), sql);

                        final String old38CompatibilityTable = "sym_node";
                        // The index name comes from the source table even when a target table
                        // supplied the substituted names.
                        Table indexTable = sourceTable;
                        // A reload truncate of any table other than sym_node deletes the index and
                        // creates it again under the same name, which empties it; the new index
                        // gets no settings or mappings.
                        if ("reload".equals(batch.getChannelId()) && sql.matches(truncateSqlPattern)
                                && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            // The reload channel requested a truncate so delete and recreate the index

                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                // Because checkIndexExists caches, this answer can come from an
                                // earlier lookup rather than the cluster; if it says absent,
                                // nothing is done.
                                indexExists = checkIndexExists(validateIndex);
                                if (indexExists) {
                                    DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                                    CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                                    // An I/O failure in delete or create is wrapped here, so it
                                    // skips the outer catch and its log line; if create fails
                                    // after delete succeeded, the index stays absent.
                                    try {
                                        client.indices().delete(deleterequest, RequestOptions.DEFAULT);
                                        client.indices().create(createrequest, RequestOptions.DEFAULT);
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            } catch (IOException e) {
                                log.error("Failed to purge in OpenSearch", e);
                                throw new RuntimeException(e);
                            }
                        } else if ("reload".equals(batch.getChannelId()) && sql.matches(deleteSqlPattern) && !sql.toUpperCase().contains("WHERE") && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            // The reload channel requested a delete so delete the data from the index

                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            // A reload "delete from" containing no WHERE, in any case, is treated
                            // as a full wipe: documents are removed by a match-all query while the
                            // index itself stays; a statement with a WHERE clause is not applied.
                            try {
                                // This branch asks the cluster directly instead of using the
                                // cache, so a missing index is skipped without error.
                                Boolean indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                                if (Boolean.TRUE.equals(indexExists)) {
                                    DeleteByQueryRequest request = new DeleteByQueryRequest(indexTable.getNameLowerCase());
                                    request.setQuery(QueryBuilders.matchAllQuery());
                                    client.deleteByQuery(request, RequestOptions.DEFAULT);
                                }
                            } catch (IOException e) {
                                log.error("Failed to purge in OpenSearch", e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                } finally {
                    if (newTransaction != null) {
                        newTransaction.close();
                    }
                }
            }
            // SQLCOUNT rises once per script however many statements it held, and the method
            // returns true whenever no exception escapes.
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);
            return true;
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    @Override
    protected void bulkWrite(CsvData data) {
        statistics.get(batch).startTimer("LOADMILLIS");
        DataEventType dataEventType = data.getDataEventType();
        // Events with no target table model are skipped apart from the statistics below, unless
        // they are CREATE events.
        if (targetTable != null || dataEventType.equals(DataEventType.CREATE)) {
            hasBinaryColumn = false;
            // The scan stops at the first binary column found.
            if (!batch.getBinaryEncoding().equals(BinaryEncoding.NONE) && targetTable != null) {
                // check if there are binary columns
                for (Column column : targetTable.getColumns()) {
                    if (column.isOfBinaryType()) {
                        hasBinaryColumn = true;
                        break;
                    }
                }
            }
            // Index names follow the lowercased source table name; for example, table Orders maps
            // to index orders.
            Table table = sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            switch (dataEventType) {
                case INSERT:
                    try {
                        // When the index is not known to exist, the row is only logged and
                        // dropped, and the batch carries on.
                        indexExists = checkIndexExists(validateIndex);
                        if (indexExists) {
                            String[] rowData = data.getParsedData(CsvData.ROW_DATA);
                            if (data.getDataEventType() == DataEventType.DELETE) {
                                rowData = data.getParsedData(CsvData.OLD_DATA);
                            }
                            List<Column> lookupKeys = null;
                            // Keys come from the target table but are matched against source
                            // column names by exact, case-sensitive equality, and their values are
                            // appended in source column order; a key name matching no source
                            // column adds nothing to the id.
                            lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                            StringBuilder primaryKeys = new StringBuilder();
                            XContentBuilder builder = XContentFactory.jsonBuilder();
                            // Add a document to the index with the keys as the id
                            builder.startObject();
                            for (int i = 0; i < table.getColumnCount(); i++) {
                                // Each value is written as its string from the parsed row under
                                // the lowercased column name, so source position i must line up
                                // with row position i; a row id=7, Name=A becomes
                                // {"id":"7","name":"A"}.
                                builder.field(table.getColumnNames()[i].toLowerCase(), rowData[i]);
                                for (Column col : lookupKeys) {
                                    if (table.getColumnNames()[i].equals(col.getName())) {
                                        primaryKeys.append(rowData[i]);
                                        primaryKeys.append(",");
                                    }
                                }
                            }
                            builder.endObject();
                            // The document id is the key values joined by commas; for example,
                            // keys 7 and "A" give "7,A". Without key values the cluster assigns
                            // the id.
                            bulkRequest.add(new IndexRequest(table.getNameLowerCase()).source(builder)
                                    .id(primaryKeys.length() > 0 ? primaryKeys.substring(0, primaryKeys.length() - 1) : null));
                            bulkPending = true;
                        } else {
                            log.error("Index " + table.getNameLowerCase() + " does not exist.");
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                default:
                    // Queued inserts are sent first so the cluster sees row changes in the order
                    // the batch gave them; the event is then marked for the default writer and
                    // handed to the parent's write.
                    if (bulkPending) {
                        executeBulk();
                    }
                    context.put("bulkWriterToUse", "default");
                    super.write(data);
                    break;
            }
        }
        // These counters advance on every call, including skipped events and inserts dropped for a
        // missing index.
        statistics.get(batch).stopTimer("LOADMILLIS");
        statistics.get(batch).increment("STATEMENTCOUNT");
        statistics.get(batch).increment("LINENUMBER");
    }

    @Override
    protected boolean create(CsvData data) {
        String xml = null;
        try {
            // The index is named after the source table, not after the table read from the XML
            // definition.
            Table indexTable = sourceTable;
            // commit any pending updates before creating the table
            getTargetTransaction().commit();
            // The timer starts after the commit, so commit time is not counted in LOADMILLIS.
            statistics.get(batch).startTimer("LOADMILLIS");
            xml = data.getParsedData(CsvData.ROW_DATA)[0];
            StringReader reader = new StringReader(xml);
            Database db = DatabaseXmlUtil.read(reader, false);
            // The parsed model is adjusted to the target platform's case and specifics, but the
            // index itself is created from the source table's lowercased name alone.
            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getTargetPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }
            getTargetPlatform().makePlatformSpecific(db);
            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
            indexExists = checkIndexExists(validateIndex);
            // An index that already exists yields false and is left untouched; the XML definition
            // is never compared with it.
            if (indexExists) {
                return false;
            }
            log.info("About to create index using the following definition: {}", xml);
            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
            // The request carries only the index name, so field types are left to the cluster when
            // documents arrive.
            try {
                client.indices().create(createrequest, RequestOptions.DEFAULT);
            } catch (IOException e) {
                log.error("Failed to create in OpenSearch", e);
                throw new RuntimeException(e);
            }
            // Reset the platform cached table model objects following creation of a new table
            getTargetPlatform().resetCachedTableModel();
            statistics.get(batch).increment("CREATECOUNT");
            return true;
        } catch (RuntimeException ex) {
            // Runtime failures, including the wrapped create failure, are logged with the XML and
            // rethrown unchanged; checked I/O from the existence check is wrapped below instead.
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException e) {
            log.error("Failed to alter in OpenSearch", e);
            throw new RuntimeException(e);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    @Override
    public boolean start(Table table) {
        return super.start(table);
    }

    @Override
    public void end(Table table) {
        try {
            // Queued inserts are sent when a table ends; the finally lets the parent finish the
            // table even when the send throws.
            if (bulkPending) {
                executeBulk();
            }
        } finally {
            super.end(table);
        }

    }

    /**
     * Closes the client, with its connection pool and I/O threads, that this writer made.
     */
    @Override
    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The parent is closed even when closing the client fails.
            super.close();
        }
    }

    /**
     * I/O failures and documents that the cluster rejects are logged and rethrown unchecked,
     * which fails the batch.
     */
    protected void executeBulk() {
        try {
            // The request and the flag are reset before failures are checked, so rejected
            // documents leave the queue rather than being resent by a later flush.
            BulkResponse response = client.bulk(bulkRequest, RequestOptions.DEFAULT);
            bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
            bulkPending = false;
            // One rejected document is enough to throw, though documents the cluster accepted in
            // the same request stay indexed.
            if (response.hasFailures()) {
                log.error("Failed to use bulk database writer in OpenSearch: " + response.buildFailureMessage());
                throw new RuntimeException(response.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("Failed to use bulk database writer in OpenSearch", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks an index up until it is seen to exist, and remembers that per index name.
     */
    protected boolean checkIndexExists(GetIndexRequest validateIndex) throws IOException {
        String index = validateIndex.indices()[0];
        // A false answer is not cached, so a later call asks again; a cached name stays true for
        // this writer even if the index is removed elsewhere. For example, the first insert into
        // orders queries the cluster and caches orders, and later inserts make no call.
        if (!existingIndexes.contains(index) && client.indices().exists(validateIndex, RequestOptions.DEFAULT)) {
            existingIndexes.add(index);
        }
        return existingIndexes.contains(index);
    }
}
