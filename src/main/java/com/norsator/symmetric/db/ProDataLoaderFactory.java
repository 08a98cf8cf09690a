/*
 * Picks the data writer that loads incoming batches into the target platform of the given dialect.
 * getDataWriter tests the runtime class of the dialect's target platform against a fixed chain of
 * platform types and builds the matching writer. Each writer gets the source and target platforms,
 * the table prefix, writer settings built from the filters, error handlers, conflict settings and
 * resolved data, and whatever services and parameters that platform needs. Spark SQL and
 * Databricks are handed to their own factories, and a target matching no listed type falls through
 * to the inherited default writer. Any exception raised while building a writer is logged with the
 * platform class name and rethrown unchecked.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.RabbitMqDatabasePlatform;
import com.norsator.symmetric.console.impl.RabbitMqDatabaseWriter;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.db.bigquery.BigQueryDataWriter;
import com.norsator.symmetric.db.bigquery.BigQueryDatabasePlatform;
import com.norsator.symmetric.db.cosmos.CosmosDatabaseWriter;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.databricks.DatabricksDataLoaderFactory;
import com.norsator.symmetric.db.databricks.DatabricksPlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticsearchDatabasePlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticsearchDatabaseWriter;
import com.norsator.symmetric.db.mongo.MongoDatabaseWriter;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchDatabasePlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchDatabaseWriter;
import com.norsator.symmetric.db.s3.S3DatabasePlatform;
import com.norsator.symmetric.db.s3.S3DatabaseWriter;
import com.norsator.symmetric.db.sparksql.SparkSqlDataLoaderFactory;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DefaultTransformWriterConflictResolver;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.load.DefaultDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;

public class ProDataLoaderFactory extends DefaultDataLoaderFactory {

    public ProDataLoaderFactory(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * Every branch returns at once, so only the first type in this chain that the target platform
     * matches is used.
     */
    @Override
    @SuppressWarnings("unchecked")
    public IDataWriter getDataWriter(final String sourceNodeId, Channel channel, final ISymmetricDialect symmetricDialect, 
            TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {

        // The branch is chosen by the dialect's target platform, while each writer also receives
        // symmetricDialect.getPlatform() as its first argument.
        final IDatabasePlatform targetPlatform = symmetricDialect.getTargetPlatform();
        INodeService nodeService = this.engine.getNodeService();
        // Looked up on every call, although only the Mongo, Cosmos and Elasticsearch branches use
        // the table group service.
        ITableGroupService tableGroupService = engine.getExtensionService()
                .getExtensionPoint(ITableGroupService.class);
        
        try {
        if (targetPlatform instanceof BigQueryDatabasePlatform) { 
            // The last argument comes from google.bigquery.max.rows.per.rpc and is 100 when the
            // parameter is unset; it is read from the inherited parameterService field as it
            // stands, without refreshing it from the engine.
            return new BigQueryDataWriter(symmetricDialect.getPlatform(), symmetricDialect
                    .getTargetPlatform(), symmetricDialect.getTablePrefix(), new DefaultTransformWriterConflictResolver(transformWriter),
                    buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                    parameterService.getInt("google.bigquery.max.rows.per.rpc", 100));
        } else if (targetPlatform instanceof MongoPlatform) {
            // The source group comes from the sending node and the target group from this node's
            // own identity; when either node is not found its group id stays an empty string
            // rather than null, so the table group lookup still gets a value.
            Node sourceNode = nodeService.findNode(sourceNodeId);            
            String sourceNodeGroupId = "";
            if (sourceNode != null) {
                sourceNodeGroupId = sourceNode.getNodeGroupId();
            }
            Node targetNode = nodeService.findIdentity();
            String targetNodeGroupId = "";
            if (targetNode != null) {
                targetNodeGroupId = targetNode.getNodeGroupId();
            }            
            // The table groups handed to the writer are looked up for the source and target node
            // group pair with the JSON writer type.
            return new MongoDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                    symmetricDialect.getTablePrefix(),
                    new DefaultTransformWriterConflictResolver(transformWriter),
                    buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData), 
                    tableGroupService.getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId,
                            TableGroup.WriterType.JSON, true),
                    engine.getParameterService());
        } else if (targetPlatform instanceof CosmosPlatform) {            
            // Resolves the node groups the same way as the Mongo branch; the Cosmos writer gets
            // the same JSON table groups but no parameter service.
            Node sourceNode = nodeService.findNode(sourceNodeId);
            String sourceNodeGroupId = "";
            if (sourceNode != null) {
                sourceNodeGroupId = sourceNode.getNodeGroupId();
            }
            Node targetNode = nodeService.findIdentity();
            String targetNodeGroupId = "";
            if (targetNode != null) {
                targetNodeGroupId = targetNode.getNodeGroupId();
            }
            return new CosmosDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                    symmetricDialect.getTablePrefix(),
                    new DefaultTransformWriterConflictResolver(transformWriter),
                    buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                    tableGroupService.getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId,
                            TableGroup.WriterType.JSON, true));
        } else if (targetPlatform instanceof ElasticsearchDatabasePlatform) {             
            Node sourceNode = nodeService.findNode(sourceNodeId);
            String sourceNodeGroupId = "";
            if (sourceNode != null) {
                sourceNodeGroupId = sourceNode.getNodeGroupId();
            }
            Node targetNode = nodeService.findIdentity();
            String targetNodeGroupId = "";
            if (targetNode != null) {
                targetNodeGroupId = targetNode.getNodeGroupId();
            }
            ISecurityService securityService = this.engine.getSecurityService();
            // Overwrites the inherited parameterService field with the engine's service, so the
            // field holds this value for any later call as well.
            parameterService = this.engine.getParameterService();
            return new ElasticsearchDatabaseWriter(symmetricDialect.getPlatform(),
                    symmetricDialect.getTargetPlatform(),
                    symmetricDialect.getTablePrefix(),
                    new DefaultTransformWriterConflictResolver(transformWriter),
                    buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                    parameterService,
                    securityService,
                    tableGroupService.getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId,
                            TableGroup.WriterType.JSON, true));
        } else if (targetPlatform instanceof S3DatabasePlatform) {
            // The S3 writer is the only one here given the channel and the staging manager, and it
            // receives no conflict resolver.
            parameterService = this.engine.getParameterService();
            ISecurityService securityService = this.engine.getSecurityService();
            IStagingManager stagingManager = this.engine.getStagingManager();
            return new S3DatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect
                    .getTargetPlatform(), channel, symmetricDialect.getTablePrefix(),
                    buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                    parameterService, securityService, stagingManager);
        } else if (targetPlatform instanceof OpenSearchDatabasePlatform) {
            ISecurityService securityService = this.engine.getSecurityService();
            parameterService = this.engine.getParameterService();
            return new OpenSearchDatabaseWriter(symmetricDialect.getPlatform(),
                    symmetricDialect.getTargetPlatform(),
                    symmetricDialect.getTablePrefix(),
                    new DefaultTransformWriterConflictResolver(transformWriter),
                    buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                    parameterService,
                    securityService);
        } else if (targetPlatform instanceof RabbitMqDatabasePlatform) {            
            ISecurityService securityService = this.engine.getSecurityService();
            // These settings are read on each call from the inherited parameterService field: the
            // format defaults to JSON, message grouping to BATCH and queue grouping to CHANNEL,
            // while queue name, URL, user and password have no default.
            String outputFormat = parameterService.getString("rabbitmq.format", "JSON");
            String queueName = parameterService.getString("rabbitmq.queue.name");
            String url = parameterService.getString("target.db.url");
            String messageBy = parameterService.getString("rabbitmq.message.by", "BATCH");
            String queueBy = parameterService.getString("rabbitmq.queue.by", "CHANNEL");
            String username = parameterService.getString("target.db.user");
            String password = parameterService.getString("target.db.password");
            // For an engine named store1 the label is SymmetricDS_store1.
            String connectionLabel = "SymmetricDS_" + engine.getEngineName();
            // parseBoolean is true only for "true" in any letter case, so an unset parameter
            // (null) or any other value means no SSL.
            boolean useSSL = Boolean.parseBoolean(parameterService.getString("rabbitmq.use.ssl"));
            // A password with the "enc:" prefix is decrypted after the prefix is stripped. Any
            // other value, null included, is used as is.
            if (password != null && password.startsWith("enc:")) {
                password = securityService.decrypt(password.substring("enc:".length()));
            }
            return new RabbitMqDatabaseWriter(symmetricDialect.getPlatform(),
                    symmetricDialect.getTargetPlatform(),
                    symmetricDialect.getTablePrefix(),
                    new DefaultTransformWriterConflictResolver(transformWriter),
                    buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                    outputFormat, queueName, url, messageBy, queueBy, username, password, useSSL, connectionLabel);
        } else if (targetPlatform instanceof SparkSqlDatabasePlatform) {
            // A new factory is made on each call and receives every argument unchanged.
            return new SparkSqlDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof DatabricksPlatform) {
            return new DatabricksDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect,
                    transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
        } }catch(Exception e) {
            // Logs the simple class name of the target platform, guarded for null. A
            // RuntimeException is rethrown as is and a checked exception is wrapped, so callers
            // only ever see unchecked exceptions.
            log.warn("Failed to create writer for platform " + (targetPlatform == null ? null : targetPlatform.getClass().getSimpleName()), e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {                
                throw new RuntimeException(e);
            }
        }
        // Reached only when the target platform matches none of the types above; this includes a
        // null target platform, since instanceof is false for null.
        return super.getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                errorHandlers, conflictSettings, resolvedData);
    }

}
