/*
 * For changes other than initial loads, looks up the table group hierarchy of the router's source
 * and target node groups. It then asks a TableGroupHelper for nodes newly assigned the row and
 * nodes losing it, and returns their union. Initial loads, and tables in no group, go to every
 * candidate node. Updates whose two node sets overlap, and deletes with no target, widen the
 * result further. Services are fetched from the engine on each call, so setSymmetricEngine must
 * run before routing.
 */
package com.norsator.symmetric.route;

import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.service.TableGroupHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.AbstractDataRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes captured rows by table group hierarchy. Nodes that gain the row are sent it, and nodes
 * that lose it are sent the removal. Routers select it with the router type "tableGroup".
 */
public class TableGroupRouter extends AbstractDataRouter
implements IBuiltInExtensionPoint, ISymmetricEngineAware, IDataRouter {
    
    private static final Logger log = LoggerFactory.getLogger(TableGroupRouter.class);


    /**
     * Set by setSymmetricEngine; routeToNodes dereferences it on every non-initial-load call.
     */
    ISymmetricEngine engine;

    ITableGroupService tableGroupService;
    ITriggerRouterService triggerRouterService;

    IDatabasePlatform targetPlatform;
    BinaryEncoding binaryEncoding;

    
    /**
     * Returns node ids drawn from the candidate nodes, chosen by table group assignment.
     */
    @Override
    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData,
            Set<Node> nodes, boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
       
        // Initial loads skip table group filtering and go to every candidate node.
        if (initialLoad) {
            return toNodeIds(nodes, null);
        } else {
            
            // Services are looked up again on each call and kept in instance fields, so the latest
            // call's values replace earlier ones.
            tableGroupService = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
            triggerRouterService = engine.getTriggerRouterService();
            targetPlatform = engine.getSymmetricDialect().getTargetPlatform();
            binaryEncoding = engine.getSymmetricDialect().getBinaryEncoding();

            Map<String, List<TableGroupHier>> tableGroupHierMap =
                    tableGroupService.getTableGroupHierByTableName(
                            triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId(),
                            triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId(), false);
            
            // Look up the entry by fully qualified table name first, then by plain table name. The
            // map is keyed by lower-case names, and is null when no group links the two groups.
            List<TableGroupHier> tableGroupHierList = null;
            if (tableGroupHierMap != null) {
                tableGroupHierList = tableGroupHierMap.get(dataMetaData.getTable().getFullyQualifiedTableNameLowerCase());
                if (tableGroupHierList == null) {
                    tableGroupHierList = tableGroupHierMap.get(dataMetaData.getTable().getNameLowerCase());
                }
            }
            // A table outside every table group is routed as the default router does, to all
            // candidate nodes.
            if (tableGroupHierList == null || tableGroupHierList.isEmpty()) {
                return toNodeIds(nodes, null);
            }
            
            TableGroupHelper helper = new TableGroupHelper(engine);            
            Set<String> returnNodes = new HashSet<>();
            // Keeps the captured row. The setData call before the removal pass restores this
            // reference, so the second helper call starts from the captured row even if the first
            // one replaced it on dataMetaData.
            Data dataCopy = dataMetaData.getData();            
            Set<String> insertNodes = helper.getTargetNodesForNewAssignment(tableGroupHierList, tableGroupHierMap, context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed);
            returnNodes.addAll(insertNodes);
            dataMetaData.setData(dataCopy);            
            Set<String> deleteNodes = helper.getTargetNodesForAssignmentRemoval(tableGroupHierList, tableGroupHierMap, context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed);
            returnNodes.addAll(deleteNodes);
                                                
            // When helper.isOverlap reports that the insert and delete sets overlap for an update,
            // every candidate not gaining the row is added. For example, with candidates A, B and
            // C and insertNodes {A}, the result becomes A, B and C.
            if (dataCopy.getDataEventType() == DataEventType.UPDATE && helper.isOverlap(insertNodes, deleteNodes)) {
                log.info("Update captured for table " + dataCopy.getTableName() + " and" + 
                        " no nodes were found to remove this data from, sending " + 
                        "deletes to all other nodes not part of the new update."); 
                for (String nodeId : toNodeIds(nodes, null)) {
                    if (!insertNodes.contains(nodeId)) {
                        returnNodes.add(nodeId);
                    }
                }
            }
                                                                                                                    
            // A delete that matched no node at all is sent to every candidate node.
            if (dataCopy.getDataEventType() == DataEventType.DELETE && returnNodes.size() == 0) {                
                // Make a best guess, delete on all the nodes.
                returnNodes.addAll(toNodeIds(nodes, null));
            }                             

            // Do our best to undo the changes we've made.
            dataMetaData.setData(dataCopy);
                                    
            // HashSet union, so a node found by both passes appears once.
            return returnNodes;
        }
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        // Only the engine is kept here; the services are resolved from it inside routeToNodes.
        this.engine = engine;
    }
}
