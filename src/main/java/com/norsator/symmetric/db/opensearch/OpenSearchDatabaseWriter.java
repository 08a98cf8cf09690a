/*
 * Loads replicated rows into OpenSearch indexes named after the lower-cased source table. Rows of
 * the node's own tables go through the superclass database writer instead. The constructor builds
 * one REST client whose requests are signed with AWS SigV4 from the configured keys and region,
 * and close releases it. Inserts become index requests keyed by the comma-joined primary key
 * values, and deletes become delete-by-query requests on those values. Updates run a painless
 * script, or a delete followed by a re-insert when a key column changes. Each data method, create
 * and sql consult checkIndexExists, whose cache of seen indexes they all share.
 */
package com.norsator.symmetric.db.opensearch;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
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
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchDatabaseWriter extends DynamicDefaultDatabaseWriter {
    private static final Logger log = LoggerFactory.getLogger(OpenSearchDatabaseWriter.class);

    /**
     * One client per writer, built in the constructor and used by every index, update and delete
     * call until close.
     */
    protected RestHighLevelClient client;
    
    /**
     * Used with String.matches, so the whole statement must fit it: it must start with lowercase
     * "truncate", optionally followed by " table". "TRUNCATE TABLE x" in capitals does not match.
     */
    private static final String truncatePattern = "^(truncate)( table)?.*";
    
    /**
     * Matches only statements that start with lowercase "delete from"; sql also requires that no
     * WHERE appear, so only whole-table deletes purge an index.
     */
    private static final String deletePattern = "^(delete from).*";
    
    /** The answer of the last index check (see checkIndexExists). */
    protected boolean indexExists;

    /** Indexes seen to exist, by name; an index not seen yet is looked up again. */
    protected Set<String> existingIndexes = new HashSet<String>();
    /**
     * Plain-text key, already decrypted by the security service if the configured value began with
     * "enc:".
     */
    protected String accessKey;
    protected String secretKey;
    protected String region;
    protected IParameterService parameterService;

   



    /**
     * Reads the region and both keys from the parameter service. A key whose value starts with
     * "enc:" has the rest of the string decrypted by the security service. The target platform
     * must be an OpenSearchDatabasePlatform, because its contact point becomes the client's single
     * host; any other platform fails the cast.
     */
    public OpenSearchDatabaseWriter(IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform, String prefix, IDatabaseWriterConflictResolver conflictResolver,
            DatabaseWriterSettings settings, IParameterService parameterService, ISecurityService securityService) {
		super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
		this.parameterService = parameterService;
        String urlEndpoint = ((OpenSearchDatabasePlatform) targetPlatform).getContactPoint();
        String regionName = parameterService.getString("target.db.aws.region");

		String active_key = parameterService.getString("opensearch.load.aws.access.key");
		if (active_key != null && active_key.startsWith("enc:")) {
			active_key = securityService
					.decrypt(active_key.substring("enc:".length()));
		}

		String secret_key = parameterService.getString("opensearch.load.aws.secret.key");
		if (secret_key != null && secret_key.startsWith("enc:")) {
			secret_key = securityService
					.decrypt(secret_key.substring("enc:".length()));
		}

		accessKey = active_key;
		secretKey = secret_key;
        region = regionName;

        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(awsCreds);

        // Initial configuration of OpenSearch Client
        AWS4Signer signer = new AWS4Signer();
        // Signer and interceptor both sign for the "es" service in the configured region, so both
        // must agree on that name.
        signer.setServiceName("es");
        signer.setRegionName(region);

        HttpRequestInterceptor interceptor  = new com.amazonaws.http.AWSRequestSigningApacheInterceptor(
                "es",
                signer,
                credentialsProvider
        );
        // The signing interceptor is added last, so it sees each request after the client's other
        // interceptors have shaped it.
        this.client = new RestHighLevelClient( RestClient
                .builder(HttpHost.create(urlEndpoint))
                .setHttpClientConfigCallback(hacb -> hacb.addInterceptorLast(interceptor)));
    
    }


    @Override
    protected void prepare() {
        // Only the node's own tables get a prepared statement; rows bound for an index need
        // nothing prepared.
        if (isSymmetricTable(this.targetTable)) {
            super.prepare();
        }
    }

    protected void prepare(String sql, CsvData data) {
    }
    

    // SQL statements are not run against OpenSearch
    @Override
    public int prepareAndExecute(String sql, CsvData data) {
    	// Reports one affected row without sending anything to OpenSearch.
    	return 1;
    }

    

    @Override
    protected int execute(CsvData data, String[] values) {
        if (isSymmetricTable(this.targetTable)) {
            return super.execute(data, values);
        } else {
            this.statistics.get(batch).startTimer("LOADMILLIS");
            Table table = this.sourceTable;
        	GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());

            try {
                try {
                indexExists = checkIndexExists(validateIndex);
                if (!indexExists) {
                    // Unlike delete and update, which return a status, a missing index is an error
                    // here.
                    throw new RuntimeException("Index " + table.getNameLowerCase() + " does not exist.");
                }
                    String[] rowData = data.getParsedData("rowData");
                    if (data.getDataEventType() == DataEventType.DELETE) { 
                        // A delete event carries its values in oldData, so the document is built
                        // from those instead.
                        rowData = data.getParsedData("oldData");
                    }
                    StringBuilder primaryKeys = new StringBuilder();
                    List<Column> lookupKeys = this.targetTable.getPrimaryKeyColumnsAsList();
                    XContentBuilder builder = XContentFactory.jsonBuilder();
                    builder.startObject();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        Column column = table.getColumn(i);
                        // rowData is read by source column position, so it needs one entry for
                        // each source column.
                        builder.field(column.getName().toLowerCase(), rowData[i]);
                        if (lookupKeys.contains(column)) {
                            primaryKeys.append(rowData[i]).append(",");

                        }
                    }
                    builder.endObject();
                    // End json building
                    IndexRequest request = new IndexRequest(table.getNameLowerCase()).id(primaryKeys.length() > 0 ? primaryKeys.substring(0, primaryKeys.length() - 1) : null);
                    request.source(builder);
                    
                        ReplicationResponse.ShardInfo shardInfo;
                        try {
                            IndexResponse response = client.index(request, RequestOptions.DEFAULT);
                            shardInfo = response.getShardInfo();
                        } catch (IOException e) {
                            throw new IOException("Failed to insert into OpenSearch", e);
                        }
                    // Shard failures are logged and reported as zero rows written, not thrown.
                    if (shardInfo.getFailed() > 0) {
                        for (ReplicationResponse.ShardInfo.Failure failure :
                                shardInfo.getFailures()) {
                            log.error("Failed to insert in OpenSearch: {} ", failure.reason());
                        }
                        return 0;
                    }
                    return 1;
                          
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } finally {
                // Stopped in finally, so the load timer closes even when the write throws.
                this.statistics.get(batch).stopTimer("LOADMILLIS");
            }
        } 
    }
    
    
    /**
     * Handles a create-table event by parsing the table XML in rowData[0] and adapting its case
     * and types to the target platform. An empty index named after the source table is then
     * created, but only if none exists yet. Returns false when the index is already there and true
     * after creating it. The parsed model is never passed to OpenSearch, so the new index gets
     * default settings and no explicit mapping.
     */
    protected boolean create(CsvData data) {
        String xml = null;
        try{
        	final Table indexTable = this.sourceTable;

            getTargetTransaction().commit();
            this.statistics.get(batch).startTimer("LOADMILLIS");
            xml = data.getParsedData("rowData")[0];
            StringReader reader = new StringReader(xml);
            Database db = DatabaseXmlUtil.read(reader, false);
            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getTargetPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }
            getTargetPlatform().makePlatformSpecific(db);
            
            final GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
			indexExists = checkIndexExists(validateIndex);
			if (indexExists) {
            	return false;
            } else {
        		log.info(
        				"About to create index using the following definition: {}",
        				xml);
                final CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                try {
                    client.indices().create(createrequest, RequestOptions.DEFAULT); 
                } catch (IOException e) {
                    log.error("Failed to create in OpenSearch", e);
                    throw new RuntimeException(e);
                } 

        		// Clears the platform's cached table models so later lookups read them again.
        		getTargetPlatform().resetCachedTableModel();
            	statistics.get(this.batch).increment("CREATECOUNT");
            	return true;
            }
        } catch (final RuntimeException ex) {
            // Any RuntimeException from parsing or creating is logged with the XML and rethrown
            // unchanged.
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (final IOException e) {

            log.error("Failed to alter in OpenSearch", e);
            throw new RuntimeException(e);
        } finally{
        	this.statistics.get(this.batch).stopTimer("LOADMILLIS"); 
        }
        
    }

    /**
     * Handles a SQL event by splitting the script in rowData[0] into statements and filling the
     * nodeId, catalogName, schemaName, tableName and fullTableName placeholders from the batch and
     * the current table. On the reload channel, a lowercase truncate drops and recreates the
     * index, and a lowercase "delete from" without WHERE removes every document. Every other
     * statement is ignored. Counts one SQL event with zero rows affected and returns true unless
     * an error is thrown.
     */
    protected boolean sql(CsvData data) {
        try {
            this.statistics.get(this.batch).startTimer("LOADMILLIS");
            String[] parsedData = data.getParsedData("rowData");
			String script = parsedData[0];
			List<String> sqlStatements = getSqlStatements(script);
            long count = 0;
            for (final String sql : sqlStatements) {
                ISqlTransaction newTransaction = null;
                try {
                    // Prefers the target table. With neither table set, only nodeId is filled and
                    // the statement is not acted on.
                    final Table table = (this.targetTable != null) ? this.targetTable : this.sourceTable;
                    final String sqlWithNodeId = FormatUtils.replace("nodeId", this.batch.getTargetNodeId(), sql);
                    if (table != null) {
                        final String sqlWithCatalog = FormatUtils.replace("catalogName", 
                                this.quoteString(table.getCatalog()), sqlWithNodeId);
                        final String sqlWithSchema = FormatUtils.replace("schemaName", 
                                this.quoteString(table.getSchema()), sqlWithCatalog);
                        final String sqlWithTable = FormatUtils.replace("tableName", 
                                this.quoteString(table.getName()), sqlWithSchema);
                        final DatabaseInfo info = this.getPlatform().getDatabaseInfo();
                        // Identifiers in fullTableName are quoted only when the DDL builder has
                        // delimited-identifier mode on.
                        final String quote = this.getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
                        final String resolvedSql = FormatUtils.replace("fullTableName", 					
                        		table.getQualifiedTableName(quote, info.getCatalogSeparator(), info.getSchemaSeparator()), sqlWithTable);
                        // Statements on this table never touch an index, even on reload.
                        String old38CompatibilityTable = "sym_node";
                        final Table indexTable = this.sourceTable;
        				if ("reload".equals(batch.getChannelId())
        						&& resolvedSql.matches(truncatePattern)
        						&& !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            final DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                            // The recreated index is built from its name alone, so it keeps no
                            // settings or mapping from the dropped one.
                            final CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                            try {
                                client.indices().delete(deleterequest, RequestOptions.DEFAULT);
                                client.indices().create(createrequest, RequestOptions.DEFAULT); 
                            } catch (IOException e) {
                                log.error("Failed to truncate in OpenSearch", e);
                                throw new RuntimeException(e);
                            } 
        				} else if ("reload".equals(batch.getChannelId()) && resolvedSql.matches(deletePattern) 
                                && !resolvedSql.toUpperCase().contains("WHERE") && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            final GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                indexExists = checkIndexExists(validateIndex);
                                if (indexExists) {
                            final DeleteByQueryRequest request = new DeleteByQueryRequest(indexTable.getNameLowerCase());
                            // Removes every document but keeps the index itself and its mapping.
                            request.setQuery(QueryBuilders.matchAllQuery());
                            client.deleteByQuery(request, RequestOptions.DEFAULT);
                                }
                            } catch (IOException e) {
                                log.error("Failed to purge in OpenSearch", e);
                                throw new RuntimeException(e);
                            } 
        				}
                    }
                }
                finally {
                    if (newTransaction != null) {
                        newTransaction.close();
                    } 
                } 
            }
            this.statistics.get(this.batch).increment("SQLCOUNT");
            this.statistics.get(this.batch).increment("SQLROWSAFFECTEDCOUNT", count);
            return true;
        }
        finally {
            this.statistics.get(this.batch).stopTimer("LOADMILLIS");
        }
    }

    /**
     * Does nothing, so no row-level details are logged on failure.
     */
    protected void logFailureDetails(Throwable e, CsvData data, boolean logLastDmlDetails) {
    }

	protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {
	}

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // For index tables the source table itself is returned, so no lookup against a target
        // schema is made.
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            return sourceTable;
        }
    }

    /**
     * Deletes the documents whose fields match every primary key value. Returns CONFLICT when the
     * index is missing, the table has no key or any bulk item fails. Matching nothing is still
     * SUCCESS.
     */
    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        final Table table = this.sourceTable;
        if (isSymmetricTable(table)) {
            return super.delete(data, useConflictDetection);
        }
        final GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
    	
        this.statistics.get(batch).startTimer("LOADMILLIS");
        try {
            // When the index is missing, control falls through to the CONFLICT returned at the
            // end.
            indexExists = checkIndexExists(validateIndex);
            if (indexExists) {       
        List<Column> lookupKeys = null;
                lookupKeys = this.targetTable.getPrimaryKeyColumnsAsList();
                if (lookupKeys.isEmpty()) {
                    return LoadStatus.CONFLICT;
                }
        final DeleteByQueryRequest request = new DeleteByQueryRequest(table.getNameLowerCase());
                final String[] pkData = data.getPkData(table);
                final BoolQueryBuilder delQuery = new BoolQueryBuilder();
                // Adds one must clause per key column: a match query on the lower-cased field
                // name, using the value that pkData holds at that column's position. Operator.AND
                // requires every analysed term of the value to match. For example, keys id=7 and
                // region=EU match only documents where both fields match.
                for (int i = 0; i < table.getColumnCount(); i++) {
                    for (final Column col : lookupKeys) {
                        if (table.getColumnNames()[i].equals(col.getName())) {
                            final String checkId = table.getColumn(i).getName().toLowerCase();
                            final MatchQueryBuilder queryCheck = new MatchQueryBuilder(checkId, pkData[i]).operator(Operator.AND);
                            delQuery.must(queryCheck);
                        }
                    }
                }
                request.setQuery(delQuery);
                final BulkByScrollResponse bulkResponse =
                    client.deleteByQuery(request, RequestOptions.DEFAULT);
                final List<BulkItemResponse.Failure> bulkFailures = bulkResponse.getBulkFailures();
                if (bulkFailures.isEmpty()) {
                    return LoadStatus.SUCCESS;
                } else {
                    return LoadStatus.CONFLICT;
                }
            }
        } catch (IOException e) {
            log.error("Failed to delete in OpenSearch", e);
            throw new RuntimeException(e);
        } finally {
            this.statistics.get(batch).stopTimer("LOADMILLIS");
        }
        return LoadStatus.CONFLICT;

    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        
        final Table table = this.sourceTable;
    	final GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
        StringBuilder updateScript = new StringBuilder();

        // The node's own tables are updated through the superclass only.
        if (isSymmetricTable(table)) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }

        this.statistics.get(batch).startTimer("LOADMILLIS");

        try {
            indexExists = checkIndexExists(validateIndex);
            if (indexExists) {       
                boolean isPkChanged = false;
                this.statistics.get(batch).startTimer("LOADMILLIS");

                final String[] pkData = data.getPkData(table);
                List<Column> lookupKeys = null;
                lookupKeys = this.targetTable.getPrimaryKeyColumnsAsList();
                final String[] rowData = this.getRowData(data, "rowData");
                final String[] oldData = this.getRowData(data, "oldData");
                ArrayList<String> changedColumnNameList = new ArrayList<String>();
                ArrayList<String> changedColumnValueList = new ArrayList<String>();
                ArrayList<Column> changedColumnsList = new ArrayList<Column>();

                for (int i = 0; i < this.targetTable.getColumnCount(); i++) {
                    Column column = this.targetTable.getColumn(i);
                    if (column != null && this.doesColumnNeedUpdated(i, column, data, rowData, oldData, applyChangesOnly)) {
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

                if (isPkChanged) { // Deletes and recreates if PK changes
                    // delete builds its query from the key values in data; execute then indexes
                    // rowData under the id made from the new key values.
                    this.delete(data, false);
                    this.execute(data, null);
                    return LoadStatus.SUCCESS;
                } else {
                    final StringBuilder pk = new StringBuilder();
                    final Map<String, Object> parameters = new HashMap<String, Object>();
                    // Joins the key values in source column order, in the same comma-joined form
                    // execute uses for document ids.
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        for (final Column col : lookupKeys) {
                            if (table.getColumnNames()[i].equals(col.getName())) {
                                pk.append(pkData[i] + ",");             
                        }
                    }
                }
                    // Removes the trailing comma.
                    pk.setLength(pk.length()-1);
                    for(int x = 0; x < changedColumnValueList.size(); x++) {
                        // Example: a changed column Price with value 9 adds "ctx._source.price =
                        // params.price;" and the parameter price="9"; values stay strings.
                        updateScript.append("ctx._source."+changedColumnNameList.get(x).toLowerCase()+" = params."+changedColumnNameList.get(x).toLowerCase()+";");
                        parameters.put(changedColumnNameList.get(x).toLowerCase(), changedColumnValueList.get(x));
                    }
                final UpdateRequest request = new UpdateRequest(table.getNameLowerCase(), pk.toString());
                request.script(new Script(ScriptType.INLINE, "painless", updateScript.toString(), parameters));
                final UpdateResponse response = client.update(request, RequestOptions.DEFAULT);
                final ReplicationResponse.ShardInfo shardInfo = response.getShardInfo();
                if (shardInfo.getFailed() > 0) {
                    for (final ReplicationResponse.ShardInfo.Failure failure :shardInfo.getFailures()) {
                        log.error("OpenSearch update failure: {} ", failure.reason());
                    }
                    return LoadStatus.CONFLICT;
                }
                return LoadStatus.SUCCESS;
                }
            }
        } catch (IOException e) {
            log.error("Failed to update in OpenSearch", e);
            throw new RuntimeException(e);
        } finally {
            this.statistics.get(batch).stopTimer("LOADMILLIS");
        }
    return LoadStatus.SUCCESS;
    }
   

    /**
     * Closes the client, with its connection pool and I/O threads, that this writer made.
     */
    @Override
    public void close() {
        // Closing the client releases its connection pool and I/O threads. An I/O error during
        // close is rethrown unchecked.
        try {
            client.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs even when closing the client fails, so the superclass always gets to release
            // its resources.
            super.close();
        }
    }

    /**
     * Looks an index up until it is seen to exist, and remembers that per index name.
     */
    protected boolean checkIndexExists(GetIndexRequest validateIndex) throws IOException {
        // Only the first index name in the request is checked and cached.
        String index = validateIndex.indices()[0];
        // A cached index is never looked up again by this writer, so one dropped elsewhere still
        // counts as existing. A missing index is asked about on every call.
        if (!existingIndexes.contains(index) && client.indices().exists(validateIndex, RequestOptions.DEFAULT)) {
            existingIndexes.add(index);
        }
        return existingIndexes.contains(index);
    }
}
