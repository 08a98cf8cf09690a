/*
 * Builds the writer for Mongo loading, offered only when the platform's name is exactly "mongo".
 * getDataWriter looks up the node group of the sending node and of this node's identity. It asks
 * the table group service for the JSON groupings between those two groups, then hands them to
 * MongoBulkDatabaseWriter together with the dialect's two platforms, its table prefix and the
 * filters.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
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

public class MongoDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
	
    final protected Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    public MongoDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        // parameterService is an inherited field. It is passed on to every writer built here.
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "mongo_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
    	INodeService nodeService = engine.getNodeService();
    	Node sourceNode = nodeService.findNode(sourceNodeId);
    	// When the source node is unknown, an empty group id is used and the table group lookup
    	// still runs.
    	String sourceNodeGroupId = "";
    	if (sourceNode != null) {
    		sourceNodeGroupId = sourceNode.getNodeGroupId();
    	}
    	Node targetNode = nodeService.findIdentity();
    	String targetNodeGroupId = "";
    	// findIdentity may return null, as on a node not yet registered; the empty group id is
    	// kept then.
    	if (targetNode != null) {
    		targetNodeGroupId = targetNode.getNodeGroupId();
    	}
   		// The platform is the SymmetricDS runtime database and the target platform is Mongo; the
   		// writer's constructor casts the latter to MongoPlatform.
   		return new MongoBulkDatabaseWriter(
   				symmetricDialect.getPlatform(),
   				symmetricDialect.getTargetPlatform(),
   				symmetricDialect.getTablePrefix(), 
				engine.getExtensionService().getExtensionPoint(ITableGroupService.class).getTableGroupHierByTableName(
						sourceNodeGroupId, targetNodeGroupId, TableGroup.WriterType.JSON, true),
				parameterService, 
				filters);
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The comparison is case-sensitive, and a null name is not matched.
        return "mongo".equals(platform.getName());
    }

}
