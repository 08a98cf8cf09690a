/*
 * Creates the Elasticsearch writer for a load. It looks up the node groups of the sender and of
 * the local node, fetches the table groups for that pair with the JSON writer type, and builds an
 * ElasticsearchBulkDatabaseWriter with the parameter-based settings and the engine's parameter and
 * security services. Any failure while building is logged, and callers only ever see a
 * RuntimeException.
 */
package com.norsator.symmetric.db.elasticsearch;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    private ISecurityService securityService;

    public ElasticSearchDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        // parameterService is the inherited field. It and the security service are read from the
        // engine once, here, and reused for every writer.
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    @Override
    public String getTypeName() {
        // Returns the same type name as ElasticSearchBulkDataLoaderFactory.
        return "elasticsearch_bulk";
    }

    /**
     * The channel, transform writer, filters, error handlers and resolved data are not passed to
     * the writer.
     */
    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        
        INodeService nodeService = engine.getNodeService();
        // A source node that cannot be found leaves the group id as an empty string instead of
        // failing. The local identity below is handled the same way.
        Node sourceNode = nodeService.findNode(sourceNodeId);
        String sourceNodeGroupId = "";
        if(sourceNode!=null){
            sourceNodeGroupId = sourceNode.getNodeGroupId();
        }

        Node targetNode = nodeService.findIdentity();
        String targetNodeGroupId = "";
        if(targetNode!=null){
            targetNodeGroupId = targetNode.getNodeGroupId();
        }

        // Only the writer construction and the table group lookup are guarded. A failure in the
        // node lookups above escapes without being logged here.
        try {
            // Writer settings come from conflictSettings. Table groups are looked up for the
            // source and target node-group pair with the JSON writer type.
            return new ElasticsearchBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), 
                symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings), parameterService, securityService,
                engine.getExtensionService().getExtensionPoint(ITableGroupService.class).getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, 
                TableGroup.WriterType.JSON, true));

        } catch (Exception e) {
            log.warn("Failed to create the elasticsearch database writer.", e);
            // Unchecked exceptions are rethrown unchanged, and checked ones are wrapped, so the
            // signature needs no throws clause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        return "elasticsearch".equals(platform.getName());
    }
}
