/*
 * Applies replicated batches to Elasticsearch, with one index per source table named by its
 * lower-cased name, while the writer's own system tables (isSymmetricTable) keep the inherited
 * relational path. The constructor shares one RestHighLevelClient through the platform. After
 * start(Table) has matched the table, each row is first offered to hierarchyTracker. Rows it takes
 * are held and written in end() as one document per root hierarchy; the rest are indexed, updated
 * by script or deleted by query at once. start(Batch) resets touchedTables and must run before
 * rows arrive, and checkIndexExists remembers indexes once they are found.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.RestHighLevelClientBuilder;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.SelfSignedX509TrustManager;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the relational writer's row, script and create handlers so that non-system tables
 * become document requests, and turns off statement preparation and failure hooks that need a SQL
 * target.
 */
public class ElasticsearchDatabaseWriter extends DynamicDefaultDatabaseWriter {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticsearchDatabaseWriter.class);
    /**
     * Shared with the ElasticsearchDatabasePlatform: the constructor either takes the platform's
     * client or builds one and stores it there, so writers on the same platform reuse one client.
     */
    protected RestHighLevelClient client;
    /**
     * Result of the latest checkIndexExists call; end() reads it after a failure to choose the
     * error message for an INSERT.
     */
    protected boolean indexExists;

    /** Indexes seen to exist, by name; an index not seen yet is looked up again. */
    protected Set<String> existingIndexes = new HashSet<String>();
    /**
     * Applied with String.matches to the whole substituted statement, so it is case-sensitive:
     * "truncate table t" and "truncate t" match, "TRUNCATE TABLE t" does not.
     */
    private static final String TRUNCATE_PATTERN = "^(truncate)( table)?.*";
    /**
     * Same case-sensitive full match as TRUNCATE_PATTERN; sql() also requires that the upper-cased
     * statement contains no WHERE before it purges every document.
     */
    private static final String DELETE_FROM_PATTERN = "^(delete from).*";
    /**
     * Scheme handed to HttpHost whenever the contact point's protocol contains https, so the
     * context from createSslContext applies.
     */
    private static final String HTTPS_PROTOCOL = "https";
    protected IParameterService parameterService;
    /**
     * Table group definitions, given both to hierarchyTracker and to buildDataMap in end() when
     * documents are assembled.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHierMap;
    /**
     * Decides per row whether the row belongs to a table group; rows it accepts are collected
     * instead of written, and its root hierarchies drive the writes in end().
     */
    protected TableGroupHierBuilder hierarchyTracker;
    /**
     * Root tables that received grouped rows in the current batch, keyed by lower-cased fully
     * qualified name; end() takes the index name and key columns for each root hierarchy from
     * here.
     */
    protected Map<String, Table> touchedTables;

    /**
     * Casts targetPlatform to ElasticsearchDatabasePlatform, so any other platform fails with
     * ClassCastException. parameterService is assigned before the client is built because
     * createClient reads the target credentials from it.
     */
    public ElasticsearchDatabaseWriter(IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform, String prefix,
            IDatabaseWriterConflictResolver conflictResolver,
            DatabaseWriterSettings settings, IParameterService parameterService, ISecurityService securityService, Map<String, List<TableGroupHier>> tableGroupHierMap) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
        this.parameterService = parameterService;
        if (((ElasticsearchDatabasePlatform) this.targetPlatform).getClient() != null) {
            this.client = ((ElasticsearchDatabasePlatform) this.targetPlatform).getClient();
        } else {
            // Built once and stored on the platform, so the next writer for this platform takes
            // the branch above.
            this.client = createClient(targetPlatform, securityService);
            ((ElasticsearchDatabasePlatform) this.targetPlatform).setClient(client);
        }
        this.tableGroupHierMap = tableGroupHierMap;
        // The tracker is built from the same map kept in tableGroupHierMap, so both describe the
        // same groups.
        this.hierarchyTracker = new TableGroupHierBuilder ( tableGroupHierMap );

    }

    /**
     * Builds the REST client from the platform's contact point in one of four ways: credentials
     * with TLS, credentials over plain http, TLS without credentials, or a bare client parsed from
     * the URL. Every branch turns on API compatibility mode. A malformed contact point is logged
     * and rethrown unchecked, which makes the constructor fail.
     */
    protected RestHighLevelClient createClient(
            IDatabasePlatform targetPlatform, ISecurityService securityService) {
        String urlEndpoint = ((ElasticsearchDatabasePlatform) targetPlatform).getContactPoint();
        URL newUrl = null;
        try {
            newUrl = new URL(urlEndpoint);
        } catch (MalformedURLException e) {
        	LOG.error("Error forming Elasticsearch Client URL: ", e);
        	throw new RuntimeException(e);
        }

        // Credentials come from target-scoped parameters, that is "target.db.user" and
        // "target.db.password".
        String loadOnlyPrefix = "target.";
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        String esUser = parameterService.getString(loadOnlyPrefix + "db.user");
        if (StringUtils.isNotBlank(esUser)) {
            String esPass = parameterService.getString(loadOnlyPrefix + "db.password");
            if (esPass != null) {
                // A value such as "enc:XYZ" has its prefix stripped and the rest decrypted by the
                // security service; any other value is used as it stands.
                if (esPass.startsWith("enc:")) {
                    esPass = securityService.decrypt(esPass.substring("enc:".length()));
                }
            }
            if (newUrl.getProtocol().contains("https")) {
                try {
                    SSLContext context = this.createSslContext(securityService);
                    credentialsProvider.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(esUser, esPass));
                    final RestClientBuilder builder = RestClient.builder(
                            new HttpHost(newUrl.getHost(), newUrl.getPort(),
                                    HTTPS_PROTOCOL))
                            .setHttpClientConfigCallback(
                                    httpClientBuilder -> httpClientBuilder
                                            .setDefaultCredentialsProvider(
                                                    credentialsProvider)
                                            .setSSLContext(context)
                                            .setSSLHostnameVerifier(
                                                    new DefaultHostnameVerifier()));
                    final RestClient client = builder.build();
                    return new RestHighLevelClientBuilder(client)
                            .setApiCompatibilityMode(true).build();
                } catch (Exception exception) {
                    LOG.warn("No trust store found: " + exception.getMessage());
                    RestClientBuilder builder = RestClient
                            .builder(HttpHost.create(urlEndpoint));
                    final RestClient client = builder.build();
                    return new RestHighLevelClientBuilder(client)
                            .setApiCompatibilityMode(true).build();
                }
            } else {
                // Plain http with basic credentials: host and port come from the parsed URL, and
                // the scheme is fixed to http.
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(esUser, esPass));
                final RestClientBuilder builder = RestClient
                        .builder(new HttpHost(newUrl.getHost(),
                                newUrl.getPort(), "http"))
                        .setHttpClientConfigCallback(
                                httpClientBuilder -> httpClientBuilder
                                        .setDefaultCredentialsProvider(
                                                credentialsProvider));
                final RestClient client = builder.build();
                return new RestHighLevelClientBuilder(client)
                        .setApiCompatibilityMode(true).build();
            }
        } else {
            // No user configured: TLS is still set up from the security service's stores, but no
            // credentials provider is attached.
            if (newUrl.getProtocol().contains("https")) {
                SSLContext context = this.createSslContext(securityService);
                final RestClientBuilder builder = RestClient
                        .builder(new HttpHost(newUrl.getHost(),
                                newUrl.getPort(), HTTPS_PROTOCOL))
                        .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
                                .setSSLContext(context)
                                .setSSLHostnameVerifier(
                                        new DefaultHostnameVerifier()));
                final RestClient client = builder.build();
                return new RestHighLevelClientBuilder(client)
                        .setApiCompatibilityMode(true).build();
            } else {
                // HttpHost.create parses scheme, host and port from the whole endpoint string, so
                // nothing is taken from the parsed URL here.
                RestClientBuilder builder = RestClient.builder(
                        HttpHost.create(urlEndpoint));
                final RestClient client = builder.build();
                return new RestHighLevelClientBuilder(client)
                        .setApiCompatibilityMode(true).build();
            }
        }
    }

    /**
     * Calls the parent first, then gives the batch an empty touchedTables so that root tables from
     * an earlier batch are not carried into this batch's end().
     */
    @Override
    public void start(Batch batch) {
        super.start(batch);
        touchedTables = new HashMap<>();
    }

    @Override
    public boolean start(Table table) {
    	// Matching happens before the parent starts the table, so the tracker knows the current
    	// table when insert, update and delete offer it rows.
    	this.hierarchyTracker.matchTable(table);
        return super.start(table);
    }
    /**
     * For any other table nothing is prepared, and its rows are written by the client calls in
     * execute, update and delete.
     */
    @Override
    protected void prepare() {
        // only SymmetricDS tables use prepared statements
        if (isSymmetricTable(targetTable)) {
            super.prepare();
        }
    }

    protected void prepare(String sql, CsvData data) {
    	// needed to avoid preparing statement
    }

    /**
     * Runs nothing and reports one affected row, so each statement routed here counts as a
     * success.
     */
    @Override
    public int prepareAndExecute(String sql, CsvData data) {
    	// needed to avoid preparing statement
        return 1;
    }

    /**
     * Builds a TLS context that trusts through SelfSignedX509TrustManager over the security
     * service's trust store. Key managers are optional: if the key manager factory cannot be had,
     * null is passed to SSLContext.init, which accepts it. Any other failure is logged and null is
     * returned instead of an exception.
     */
    protected SSLContext createSslContext(ISecurityService securityService) {
        try {
            SSLContext context = SSLContext
                    .getInstance("TLS");
            KeyStore trustStore = null;
            trustStore = securityService.getTrustStore();
            SelfSignedX509TrustManager manager = new SelfSignedX509TrustManager(trustStore);

            KeyManager[] keyManagers = null;
            try {
                KeyManagerFactory kmf = securityService.getKeyManagerFactory();
                keyManagers = kmf.getKeyManagers();
            } catch (Exception exception) {
                LOG.warn("No key managers found: " + exception.getMessage());
            }
            context.init(keyManagers, new TrustManager[] { manager },
                    new SecureRandom());

            return context;
        } catch (Exception exception) {
            LOG.warn("No trust store found: " + exception.getMessage());
            return null;
        }
    }

    /**
     * For non-system tables, writes the whole row as one document to the index named after
     * sourceTable and returns 1, or 0 when any shard reports a failure; system tables go to the
     * parent. A missing index throws, and LOADMILLIS is stopped in finally on every path.
     */
    @Override
    protected int execute(CsvData data, String[] values) {
        if (!isSymmetricTable(targetTable)) {
            statistics.get(batch).startTimer("LOADMILLIS");
            // sourceTable supplies the index name and columns while targetTable supplies the key
            // columns; for these tables lookupTableAtTarget returns sourceTable itself, so
            // lookupKeys.contains compares the same Column objects.
            Table table = sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            try {
                indexExists = checkIndexExists(validateIndex);
                if (!indexExists) {
                    throw new RuntimeException(
                            "Index " + table.getNameLowerCase() + " does not exist.");
                }

                String[] rowData = data.getParsedData("rowData");
                // A delete carries its values in oldData, so the document and its id come from the
                // row as it was.
                if (data.getDataEventType() == DataEventType.DELETE) {
                    rowData = data.getParsedData("oldData");
                }
                List<Column> lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                // Insert data
                StringBuilder primaryKeys = new StringBuilder();
                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.startObject();
                // Every column becomes a lower-cased field holding the string value. Each key
                // value is followed by a comma: keys id=7 and region=EU build "7,EU,", and the
                // trailing comma is cut below to give the id "7,EU".
                for (int i = 0; i < table.getColumnCount(); i++) {
                    Column column = table.getColumn(i);
                    builder.field(column.getName().toLowerCase(), rowData[i]);
                    if (lookupKeys.contains(column)) {
                        primaryKeys.append(rowData[i]);
                        if (primaryKeys.length() > 0) {
                            primaryKeys.append(",");
                        }
                    }
                }
                // With no key columns the id is null and Elasticsearch generates one, so repeated
                // changes to such a row add new documents instead of replacing one.
                builder.endObject();

                // Index request is for standard CRUD Operations
                IndexRequest request = new IndexRequest(table.getNameLowerCase())
                        .id(primaryKeys.length() > 0 ? primaryKeys.substring(0, primaryKeys.length() - 1) : null);
                request.source(builder);
                IndexResponse response;
                ReplicationResponse.ShardInfo shardInfo;
                try {
                    // An index call replaces any document with the same id, so a row sent again
                    // overwrites its document instead of duplicating it.
                    response = client.index(request, RequestOptions.DEFAULT);
                    shardInfo = response.getShardInfo();
                } catch (IOException e) {
                    // Rewrapped with a message, then turned into a RuntimeException by the outer
                    // catch.
                    throw new IOException(
                            "Failed to insert into Elasticsearch", e);
                }
                // Shard failures are logged per reason and reported as 0 rows instead of an
                // exception.
                if (shardInfo.getFailed() > 0) {
                    for (ReplicationResponse.ShardInfo.Failure failure : shardInfo
                            .getFailures()) {
                        String reasonForFailure = failure.reason();
                        LOG.error("Failed to insert in ElasticSearch: {} ",
                                reasonForFailure);
                    }
                    return 0;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                statistics.get(batch).stopTimer("LOADMILLIS");
            }
            return 1;
        } else {
            return super.execute(data, values);
        }
    }

    /**
     * Handles a create-table event. The target transaction is committed first, then the XML table
     * model in the first rowData value is parsed and adapted to the platform, while the index
     * itself is created by a CreateIndexRequest that carries only sourceTable's lower-cased name.
     * Returns false, without counting or resetting the cached model, when the index already
     * exists.
     */
    protected boolean create(CsvData data) {
        String xml = null;
        try {
        	Table indexTable = sourceTable;
            getTargetTransaction().commit();
            statistics.get(batch).startTimer("LOADMILLIS");
            xml = data.getParsedData("rowData")[0];
            LOG.info("About to create index using the following definition: {}", xml);
            StringReader reader = new StringReader(xml);
            Database db = DatabaseXmlUtil.read(reader, false);
            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getTargetPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }
            getTargetPlatform().makePlatformSpecific(db);
            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
            // A true answer may come from the cache filled by earlier calls, without asking the
            // cluster.
            indexExists = checkIndexExists(validateIndex);
            if (!indexExists) {
            	// Needed to prevent duplication of index.
	            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
	            try {
	            	client.indices()
	            		.create(createrequest, RequestOptions.DEFAULT);
	            } catch (IOException e) {
	                LOG.error("Failed to create in ElasticSearch", e);
	                // This RuntimeException is caught again by the outer catch, so the failure is
	                // logged twice, the second time together with the XML.
	                throw new RuntimeException(e);
	            }
            } else {
            	return false;
            }
            // Cached table models are dropped after a new index is made, so later lookups load
            // them again.
            getTargetPlatform().resetCachedTableModel();
		    statistics.get(batch).increment("CREATECOUNT");
        } catch (RuntimeException ex) {
            LOG.error("Failed to alter table using the following xml: "	+ xml, ex);
            throw ex;
        } catch (IOException e) {
            LOG.error("Failed to alter in ElasticSearch", e);
            throw new RuntimeException(e);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
        return true;
    }

    /**
     * Handles a script event. The first rowData value is split into statements and placeholders
     * are filled in. On the reload channel, a truncate deletes and recreates the table's index,
     * and a delete without WHERE purges it with a match-all delete-by-query. Any other statement
     * passes without action, and SQLCOUNT rises once per event, not per statement.
     */
    protected boolean sql(CsvData data) {
        try {
            statistics.get(batch).startTimer("LOADMILLIS");
            String[] parsedData = data.getParsedData("rowData");
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            long count = 0;
            for (String sql : sqlStatements) {
                ISqlTransaction newTransaction = null;
                try {
                    Table table = targetTable != null ? targetTable : sourceTable;
                    // Placeholders are replaced before the patterns are tested; the table used for
                    // them is targetTable when set, otherwise sourceTable.
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    if (table != null) {
                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);
                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // The delimiter token quotes identifiers in fullTableName only when the
                        // DDL builder has delimited identifier mode on; otherwise names go in
                        // bare.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
                        sql = FormatUtils.replace("fullTableName", table.getQualifiedTableName(quote, info.getCatalogSeparator(), info.getSchemaSeparator()), sql);
                        // Statements for this table are never turned into index truncates or
                        // purges, even on the reload channel.
                        String old38CompatibilityTable = "sym_node";
                        Table indexTable = sourceTable;
                        // Truncate on the reload channel: the index is deleted and created again,
                        // empty, under the same name, and the new request carries no mappings or
                        // settings from the old index.
                        if ("reload".equals(batch.getChannelId()) && sql.matches(TRUNCATE_PATTERN)
                            && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                            try {
                                client.indices()
                                    .delete(deleterequest, RequestOptions.DEFAULT);
                                client.indices()
                                    .create(createrequest, RequestOptions.DEFAULT);
                            } catch (IOException e) {
                                LOG.error("Failed to truncate in ElasticSearch", e);
                                throw new RuntimeException(e);
                            }
                        } else if ("reload".equals(batch.getChannelId())
                                && sql.matches(DELETE_FROM_PATTERN)
                                && !sql.toUpperCase().contains("WHERE")
                                && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            // The purge runs only when the index exists; a missing index is
                            // skipped without failing the event.
                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                indexExists = checkIndexExists(validateIndex);
                                if (indexExists) {
                                    DeleteByQueryRequest request = new DeleteByQueryRequest(indexTable.getNameLowerCase());
                                    request.setQuery(QueryBuilders.matchAllQuery());
                                    client.deleteByQuery(request, RequestOptions.DEFAULT);
                                }
                            } catch (IOException e) {
                                LOG.error("Failed to purge in ElasticSearch", e);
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
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);
            return true;
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    protected void logFailureDetails(Throwable e, CsvData data, boolean logLastDmlDetails) {
        // intentionally empty for Elasticsearch
    }

    protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {
        // intentionally empty for Elasticsearch
    }

	/**
	 * System tables are resolved at the target by the parent. Any other table is registered in
	 * targetTables under its own key and returned as it is, so targetTable and sourceTable are the
	 * same object in the handlers, and buildDataMap in end() finds the table in targetTables.
	 */
	@Override
	protected Table lookupTableAtTarget(Table sourceTable) {
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            targetTables.put(sourceTable.getTableKey(), sourceTable);
            return sourceTable;
        }
	}

	/**
	 * Rows the tracker takes are not written here; marking the root table in touchedTables lets
	 * end() index the assembled document later. Rows it does not take go to the parent insert.
	 */
	@Override
    protected LoadStatus insert(CsvData data) {
        if (hierarchyTracker.addData(data)) {
	        if (hierarchyTracker.isRootTable()) {
	            touchedTables.put(targetTable.getFullyQualifiedTableNameLowerCase(), this.targetTable );
	        }
	        return LoadStatus.SUCCESS;
        } else {
        	return super.insert(data);
        }
	}

	/**
	 * Grouped rows are held as in insert. Any other row is removed by a delete-by-query that must
	 * match every key column: keys id=7 and region=EU give must(match id 7) and must(match region
	 * EU). Returns CONFLICT when the table has no key columns, when the index is missing, or when
	 * the response lists bulk failures.
	 */
	@Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        if (hierarchyTracker.addData(data)) {
	        if (hierarchyTracker.isRootTable()) {
	            touchedTables.put(targetTable.getFullyQualifiedTableNameLowerCase(), this.targetTable );
	        }
	        return LoadStatus.SUCCESS;
        } else {
            Table table = sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            statistics.get(batch).startTimer("LOADMILLIS");
            try {
                indexExists = checkIndexExists(validateIndex);
                if (indexExists) {
                    List<Column> lookupKeys = null;
                    lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                    if (lookupKeys.isEmpty()) {
                        return LoadStatus.CONFLICT;
                    }
                    DeleteByQueryRequest request = new DeleteByQueryRequest(
                            table.getNameLowerCase());
                    String[] pkData = data.getPkData(table);
                    // Key columns are found by name among the table's columns, and pkData is read
                    // at that same column position i.
                    BoolQueryBuilder delQuery = new BoolQueryBuilder();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        for (Column col : lookupKeys) {
                            if (table.getColumnNames()[i].equals(col.getName())) {
                                String checkId = table.getColumn(i).getName().toLowerCase();
                                // Operator.AND requires every analyzed term of the key value to
                                // match, not just one of them.
                                MatchQueryBuilder queryCheck = new MatchQueryBuilder(checkId,
                                        pkData[i]).operator(Operator.AND);
                                delQuery.must(queryCheck);
                            }
                        }
                    }
                    request.setQuery(delQuery);
                    BulkByScrollResponse response = client.deleteByQuery(request,
                            RequestOptions.DEFAULT);
                    // Only bulk failures decide the result; the number of deleted documents is not
                    // checked, so a query that matches nothing still returns SUCCESS.
                    List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();
                    if (bulkFailures.isEmpty()) {
                        return LoadStatus.SUCCESS;
                    }
                    return LoadStatus.CONFLICT;
                }
            } catch (IOException e) {
                LOG.error("Failed to delete in ElasticSearch", e);
                throw new RuntimeException(e);
            } finally {
                statistics.get(batch)
                        .stopTimer("LOADMILLIS");
            }
            return LoadStatus.CONFLICT;
        }
    }

	/**
	 * Grouped rows are held as in insert, and system tables go to the parent. Otherwise, when the
	 * index exists, the changed columns are collected; if a key column changed, the update becomes
	 * a delete followed by execute. Without a key change, a painless script sets each changed
	 * field, and an upsert of the full row creates the document if it is absent. A missing index
	 * returns SUCCESS without a write.
	 */
	@Override
	protected LoadStatus update(CsvData data, boolean applyChangesOnly,
			boolean useConflictDetection) {
        if (hierarchyTracker.addData(data)) {
	        if (hierarchyTracker.isRootTable()) {
	            touchedTables.put(targetTable.getFullyQualifiedTableNameLowerCase(), this.targetTable );
	        }
	        return LoadStatus.SUCCESS;
        } else {
            Table table = sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            StringBuilder updateScript = new StringBuilder();
            if (isSymmetricTable(table)) {
                return super.update(data, applyChangesOnly, useConflictDetection);
            }
            // The timer starts only after the system-table check, so updates handed to the parent
            // are not timed here.
            statistics.get(batch).startTimer("LOADMILLIS");
            try {
                indexExists = checkIndexExists(validateIndex);
                if (indexExists) {
                    boolean isPkChanged = false;
                    statistics.get(batch)
                            .startTimer("LOADMILLIS");
                    String[] pkData = data.getPkData(table);
                    List<Column> lookupKeys = null;
                    lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                    String[] rowData = getRowData(data, "rowData");
                    String[] oldData = getRowData(data, "oldData");
                    ArrayList<String> changedColumnNameList = new ArrayList<String>();
                    ArrayList<String> changedColumnValueList = new ArrayList<String>();
                    ArrayList<Column> changedColumnsList = new ArrayList<Column>();
                    for (int i = 0; i < targetTable.getColumnCount(); i++) {
                        Column column = targetTable.getColumn(i);
                        // doesColumnNeedUpdated decides which columns count as changed, taking
                        // applyChangesOnly into account; the new value comes from rowData at the
                        // same position.
                        if (column != null
                                && this.doesColumnNeedUpdated(i, column, data, rowData, oldData,
                                        applyChangesOnly)) {
                            for (Column col : lookupKeys) {
                                if (column.getName().equals(col.getName())) {
                                    isPkChanged = true;
                                }
                            }
                        changedColumnNameList.add(column.getName());
                        changedColumnsList.add(column);
                        changedColumnValueList.add(rowData[i]);
                        }
                    }
                    // delete runs the key-match delete-by-query for this change, then execute
                    // indexes rowData as a new document whose id is built from the new key values.
                    if (isPkChanged) {
                        this.delete(data, false);
                        this.execute(data, null);
                        return LoadStatus.SUCCESS;
                    } else {
                        StringBuilder pk = new StringBuilder();
                        Map<String, Object> parameters = new HashMap<String, Object>();
                        // Builds the id the way execute does, with key values in column order
                        // joined by commas; the last comma is then dropped, which needs at least
                        // one key column to match.
                        for (int i = 0; i < table.getColumnCount(); i++) {
                            for (Column col : lookupKeys) {
                                if (table.getColumnNames()[i].equals(col.getName())) {
                                    pk.append(pkData[i] + ",");
                                }
                            }
                        }
                        pk.setLength(pk.length() - 1);
                        // With changed columns name and city the script reads "ctx._source.name =
                        // params.name;ctx._source.city = params.city;" and params holds both new
                        // values; a single change gets no semicolon.
                        for (int x = 0; x < changedColumnValueList.size(); x++) {
                            updateScript.append("ctx._source." + changedColumnNameList.get(x).toLowerCase() + " = params." + changedColumnNameList.get(x).toLowerCase());
                            parameters.put(changedColumnNameList.get(x).toLowerCase(), changedColumnValueList.get(x));
                            if (changedColumnValueList.size() > 1) {
                                updateScript.append(";");
                            }
                        }
                        // Insert data
                        XContentBuilder builder = XContentFactory.jsonBuilder();
                        // The upsert body is the full row and is used only when no document has
                        // this id; otherwise the script runs against the stored source.
                        builder.startObject();
                        for (int i = 0; i < table.getColumnCount(); i++) {
                            Column column = table.getColumn(i);
                            builder.field(column.getName().toLowerCase(), rowData[i]);
                        }
                        builder.endObject();
                        // Update Request
                        UpdateRequest request = new UpdateRequest(table.getNameLowerCase(), pk.toString());
                        request.script(new Script(ScriptType.INLINE, "painless", updateScript.toString(), parameters));
                        request.upsert(builder);
                        UpdateResponse response;
                        ReplicationResponse.ShardInfo shardInfo;
                        response = client.update(request, RequestOptions.DEFAULT);
                        shardInfo = response.getShardInfo();
                        // Shard failures are logged and reported as CONFLICT instead of being
                        // thrown.
                        if (shardInfo.getFailed() > 0) {
                            for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                                String reasonForFailure = failure.reason();
                                LOG.error("Elasticsearch update failure: {} ", reasonForFailure);
                            }
                            return LoadStatus.CONFLICT;
                        }
                    }
                }
            } catch (IOException e) {
                LOG.error("Failed to update in ElasticSearch", e);
                throw new RuntimeException(e);
            } finally {
                statistics.get(batch).stopTimer("LOADMILLIS");
            }
            return LoadStatus.SUCCESS;
        }
	}

    /**
     * Before the parent ends the batch, each root hierarchy collected by the tracker is written as
     * one document, whatever inError says. The id joins the root row's key values with commas;
     * INSERT and UPDATE both replace the whole document that buildDataMap builds from the group,
     * and DELETE removes it by id. Nothing is written when the index is missing, shard failures
     * are only logged, and IOExceptions become RuntimeExceptions.
     */
    @Override
    public void end(Batch batch, boolean inError) {

        for (CsvDataHier hier : this.hierarchyTracker.getRootHiers() ) {
            DataEventType eventType = hier.getCsvData().getDataEventType();
            // The root table is looked up by a name built from the hierarchy's lower-cased
            // catalog, schema and table.
            Table rootTable = touchedTables.get(Table.getFullyQualifiedTableName( hier.getCatalogLowerCase(), hier.getSchemaLowerCase(), hier.getTableLowerCase() ));
            GetIndexRequest validateIndex = new GetIndexRequest(rootTable.getNameLowerCase());
            statistics.get(batch).startTimer("LOADMILLIS");

            try {
                indexExists = checkIndexExists(validateIndex);
                if (indexExists) {
                    StringBuilder pks = new StringBuilder();
                    // Key values are joined in the order toKeyColumnValuePairs returns them, for
                    // example "7,EU"; a single key gives just its value.
                    for (String value : hier.getCsvData().toKeyColumnValuePairs(rootTable).values()) {
                        if ( pks.length() > 0 ) {
                            pks.append(",");
                        }
                        pks.append(value);
                    }
                    if (eventType.equals(DataEventType.INSERT)) {
                        IndexRequest request = new IndexRequest(rootTable.getNameLowerCase()).id(pks.toString());
                        request.source(this.hierarchyTracker.buildDataMap(tableGroupHierMap, targetTables, hier, null));
                        IndexResponse response;
                        ReplicationResponse.ShardInfo shardInfo;
                        try {
                            response = client.index(request, RequestOptions.DEFAULT);
                            shardInfo = response.getShardInfo();
                        } catch (IOException e) {
                            throw new IOException("Failed to insert into Elasticsearch", e);
                        }
                        if (shardInfo.getFailed() > 0) {
                            for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                                String reasonForFailure = failure.reason();
                                LOG.error("Failed to insert in ElasticSearch: {} ", reasonForFailure);
                            }
                        }
                    } else if (eventType.equals(DataEventType.UPDATE)) {
                        // An update is sent as a full index request, not a partial update, so
                        // fields missing from the rebuilt document are dropped from the stored
                        // one.
                        IndexRequest request = new IndexRequest(rootTable.getNameLowerCase()).id(pks.toString());
                        request.source(this.hierarchyTracker.buildDataMap(tableGroupHierMap, targetTables, hier, null));
                        IndexResponse response;
                        ReplicationResponse.ShardInfo shardInfo;
                        response = client.index(request, RequestOptions.DEFAULT);
                        shardInfo = response.getShardInfo();
                        if (shardInfo.getFailed() > 0) {
                            for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                                String reasonForFailure = failure.reason();
                                LOG.error("Elasticsearch update failure: {} ", reasonForFailure);
                            }
                        }
                    } else if (eventType.equals(DataEventType.DELETE)) {
                        DeleteRequest request = new DeleteRequest(rootTable.getNameLowerCase(), pks.toString());
                        client.delete(request, RequestOptions.DEFAULT);
                    }
                }
            } catch (IOException e) {
                // For INSERT the message depends on indexExists, which holds this hierarchy's
                // check or, when the check itself threw, an earlier one.
                if (eventType.equals(DataEventType.INSERT)) {
                    if (!indexExists) {
                        throw new RuntimeException("Index " + rootTable.getNameLowerCase() + " does not exist.");
                    } else {
                        throw new RuntimeException(e);
                    }
                } else if (eventType.equals(DataEventType.UPDATE)) {
                    LOG.error("Failed to update in ElasticSearch", e);
                    throw new RuntimeException(e);
                } else if (eventType.equals(DataEventType.DELETE)) {
                    LOG.error("Failed to delete in ElasticSearch", e);
                    throw new RuntimeException(e);
                }
            } finally {
                statistics.get(batch)
                        .stopTimer("LOADMILLIS");
            }
            
        }
        // The parent's end runs only after every root document has been sent; an exception above
        // skips it.
        super.end(batch, inError);
    }

    /**
     * Looks an index up until it is seen to exist, and remembers that per index name.
     */
    protected boolean checkIndexExists(GetIndexRequest validateIndex) throws IOException {
        // Only the first name in the request is used, and since nothing is ever removed from
        // existingIndexes, an index deleted outside this writer still reports true.
        String index = validateIndex.indices()[0];
        if (!existingIndexes.contains(index) && client.indices().exists(validateIndex, RequestOptions.DEFAULT)) {
            existingIndexes.add(index);
        }
        return existingIndexes.contains(index);
    }
}
