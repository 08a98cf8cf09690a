/*
 * Shared groundwork for comparing one table between two nodes. It names, finds and deletes staged
 * files per compare ID and step, and decides from the node group links which node starts a
 * comparison. It builds a cloned Table whose columns are cut down by trigger include/exclude
 * settings, surrogate keys and transforms, and then sorted by (renamed) name so that both sides
 * line up. Other methods build the row filter from the trigger router's initial load select, pick
 * the checksum algorithm, size chunks and record status. Subclasses must set engine, and
 * compareService for status saves, before calling these methods, because nearly every one reads
 * through engine.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.nio.charset.Charset;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.codec.digest.PureJavaCrc32;
import org.apache.commons.codec.digest.XXHash32;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.AbstractOfflineDetectorService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractCompareService extends AbstractOfflineDetectorService {
    final protected Logger log = LoggerFactory.getLogger(AbstractCompareService.class);

    /**
     * Source of the staging manager, node id, configuration, trigger/router, transform and
     * parameter services that every helper below uses.
     */
    protected ISymmetricEngine engine;

    /**
     * Used only by setStatusIfNotSet, and only on the source node, to save status changes.
     */
    protected ICompareService compareService;
    
    /**
     * Looks in the "compare" staging category under the source node id, even on the target node,
     * so both sides share one path scheme. It can return null, and callers check for that.
     */
    protected IStagedResource findResource(CompareTableStatus status, String name)  {
        return engine.getStagingManager().find("compare", 
                status.getSourceNodeId(), getFileName(name, status));
    }
    
    protected IStagedResource createResource(CompareTableStatus status, String name)  {
        return engine.getStagingManager().create("compare", 
                status.getSourceNodeId(), getFileName(name, status));
    }

    /**
     * A compare ID of 7, step 3 and name "chunk" give "7-3-chunk", so files from different steps
     * of one compare never share a name.
     */
    protected String getFileName(String name, CompareTableStatus status) {
        return String.format("%d-%d-%s", status.getCompareId(), 
                status.getStepNumber(), name);
    }
        
    /**
     * Maps the level code to a file name: T is table, C is chunk, F is repair, and R is row, or
     * row-filtered when the status has a positive chunk diff count. Any other level, including
     * null, throws.
     */
    protected String getResourceName(CompareTableStatus status) {
        String name = null;
        if ("T".equals(status.getLevel())) {
            name = "table";
        } else if ("C".equals(status.getLevel())) {
            name = "chunk";
        } else if ("R".equals(status.getLevel())) {
            if (status.getChunkDiffCount() > 0) {
                name = "row-filtered";
            } else {
                name = "row";
            }
        } else if ("F".equals(status.getLevel())) {
            name = "repair";
        }
        else {
            throw new SymmetricException("Invalid compare level of " + status.getLevel());
        }
        return name;
    }

    /**
     * Deletes each listed staged file that exists, along with its "-remote" counterpart. Files
     * that are missing are skipped.
     */
    protected void cleanUp(CompareTableStatus status) {
        String[] names = new String[] { "table", "chunk", "row", "row-unsorted", "row-filtered"};        
        for (String name : names) {
            IStagedResource resource = findResource(status, name);
            if (resource != null && resource.exists()) {
                resource.delete();
            }
            resource = findResource(status, name + "-remote");
            if (resource != null && resource.exists()) {
                resource.delete();
            }
        }        
    }

    
    /**
     * Joins the values with "|". buildKey(42, "abc") gives "42|abc", a null value is appended as
     * "null", and no arguments give an empty string.
     */
    protected String buildKey(Object ... keys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            sb.append(keys[i]);
            if (i + 1 < keys.length) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    protected boolean isSource(CompareTableStatus status) {
        return isNode(status.getSourceNodeId());
    }

    protected boolean isTarget(CompareTableStatus status) {
        return isNode(status.getTargetNodeId());
    }

    /**
     * Returns false when the engine has no node id yet, so such an engine counts as neither source
     * nor target.
     */
    protected boolean isNode(String nodeId) {
        String myNodeId = engine.getNodeId();
        if (myNodeId != null) {
            return myNodeId.equals(nodeId);
        } else {
            return false;
        }
    }

    /**
     * Reads the data event action of the source-to-target group link and of the reverse link. If
     * several links match, the last one read wins. Unknown nodes make findNode throw. With no
     * local node id the result is false.
     */
    protected boolean isInitiator(CompareRequest request) {
        boolean result = false;
        String myNodeId = engine.getNodeId();
        if (myNodeId != null) {
            Node sourceNode = findNode(request.getSourceNodeId(), request);
            Node targetNode = findNode(request.getTargetNodeId(), request);            
            NodeGroupLinkAction sourceAction = null;
            NodeGroupLinkAction targetAction = null;
            List<NodeGroupLink> links = engine.getConfigurationService().getNodeGroupLinks(false);
            for (NodeGroupLink link : links) {
                if (link.getSourceNodeGroupId().equals(sourceNode.getNodeGroupId()) &&
                        link.getTargetNodeGroupId().equals(targetNode.getNodeGroupId())) {
                    sourceAction = link.getDataEventAction();
                }
                if (link.getSourceNodeGroupId().equals(targetNode.getNodeGroupId()) &&
                        link.getTargetNodeGroupId().equals(sourceNode.getNodeGroupId())) {
                    targetAction = link.getDataEventAction();
                }                
            }           
            // Source pushes (P) and target waits (W): the source node starts. W/P, P/P and W/W
            // make the target start. Any other pair, including a missing link (null), aborts the
            // compare.
            if (sourceAction == NodeGroupLinkAction.P && 
                    targetAction == NodeGroupLinkAction.W) {
                result = myNodeId.equals(request.getSourceNodeId());
            } else if ((sourceAction == NodeGroupLinkAction.W && 
                            targetAction == NodeGroupLinkAction.P) ||
                    (sourceAction == NodeGroupLinkAction.P && 
                            targetAction == NodeGroupLinkAction.P) || 
                    (sourceAction == NodeGroupLinkAction.W && 
                            targetAction == NodeGroupLinkAction.W)) {
                result = myNodeId.equals(request.getTargetNodeId());
            } else {
                String message = "Missing a group link between source node " + request.getSourceNodeId() +
                        " (" + (sourceAction == null ? "missing" : "found") + 
                        ") to target node " + request.getTargetNodeId() + 
                        " (" + (targetAction == null ? "missing" : "found") + 
                        ") for compare request created at " + request.getCreateTime();                            
                throw new CompareAbortException(message, true);
            }
        }
        return result;
    }
    
    /**
     * Takes the cached table for the chosen side and clones it, then applies the steps in a fixed
     * order. Columns are filtered first, so the all-columns-key fallback only sees what remains.
     * Transforms then drop or rename columns, and the sort runs last over the final set.
     */
    protected Table getTable(CompareTableStatus status, boolean isSource) {
        Node sourceNode = findNode(status.getCompareRequest().getSourceNodeId(), 
                status.getCompareRequest());
        Node targetNode = findNode(status.getCompareRequest().getTargetNodeId(), 
                    status.getCompareRequest());
        IDatabasePlatform platform = engine.getTargetDialect().getTargetPlatform();
        Table table = null;
        if (isSource) {
            table = platform.getTableFromCache(status.getSourceCatalogName(), status.getSourceSchemaName(), 
                    status.getSourceTableName(), true);
        } else {
            table = platform.getTableFromCache(status.getTargetCatalogName(), status.getTargetSchemaName(), 
                    status.getTargetTableName(), true);
        }
        if (table != null) {
            // clone so we can mutate the table and keep the cache pure
            table = (Table)table.clone();

        }
        if (table == null) {
            throw new CompareAbortException("Missing table " + 
                    Table.getFullyQualifiedTableName(status.getSourceCatalogName(), 
                            status.getSourceSchemaName(), status.getSourceTableName()));
        }
        
        filterIncludeExcludeColumns(table, status.getCompareRequest().getTriggerId(), 
                status.getCompareRequest().isExcludeSurrogate());     
        treatDatetimeAsVarchar(table);
        // Filtering can leave no key, for example when surrogate primary keys were removed and no
        // sync keys were set. Every remaining column then becomes a key so that rows can still be
        // matched. The table returned by the platform replaces the local one.
        if (table.getPrimaryKeyColumnCount() == 0) {
            table = platform.makeAllColumnsPrimaryKeys(table);
        }           
        // Keys are upper-cased target column names mapped to upper-cased source names; they are
        // used only by the sort.
        Map<String, String> renamedColumns = filterTransforms(table,
                sourceNode.getNodeGroupId(), targetNode.getNodeGroupId(), 
                status, isSource);
        orderColumnNames(table, renamedColumns);
        return table;
    }

    /**
     * With a specific trigger id that trigger is used. With "ALL", the first current-node trigger
     * that matches the table's catalog, schema and name is used.
     */
    protected void filterIncludeExcludeColumns(Table table, String triggerId, 
            boolean excludeSurrogate) {
        Trigger trigger = null;
        if (!"ALL".equals(triggerId)) {
            trigger = engine.getTriggerRouterService().getTriggerById(triggerId, true);
        } else {
            List<Trigger> triggers = engine.getTriggerRouterService().getTriggersForCurrentNode(false);
            Collection<Trigger> matchingTriggers = engine.getTriggerRouterService().findMatchingTriggers(
                    triggers, table.getCatalog(), table.getSchema(), table.getName());            
            if (matchingTriggers != null && matchingTriggers.size() > 0) {
                trigger = matchingTriggers.iterator().next();
            }
        }
        if (trigger != null) {
            // Primary key columns are dropped only when another key exists, meaning sync key names
            // on the trigger or a unique index. Foreign key local columns are always dropped,
            // found by column object or else by a case-insensitive name match.
            if (excludeSurrogate) {
                if (StringUtils.isNotBlank(trigger.getSyncKeyNames()) || 
                        table.getUniqueIndices().length != 0) {
                    for (Column column : table.getColumns()) {
                        if (column.isPrimaryKey()) {
                            table.removeColumn(column);
                        }
                    }
                }
                for (ForeignKey fk : table.getForeignKeys()) {
                    for (Reference ref : fk.getReferences()) {
                        if (ref.getLocalColumn() != null) {
                            table.removeColumn(ref.getLocalColumn());
                        } else {
                            for (Column column : table.getColumns()) {
                                if (column.getName().equalsIgnoreCase(ref.getLocalColumnName())) {
                                    table.removeColumn(column);
                                }
                            }
                        }
                    }
                }
            }
            if (StringUtils.isNotBlank(trigger.getExcludedColumnNames()) || 
                    StringUtils.isNotBlank(trigger.getIncludedColumnNames())) {
                // The column list is rebuilt from the trigger's include/exclude filter, in the
                // order that filter returns.
                Column[] columns = trigger.filterExcludedAndIncludedColumns(table.getColumns());
                table.removeAllColumns();
                for (Column column : columns) {
                    table.addColumn(column);
                }
            }
            // Runs after surrogate removal, so sync key columns still in the table become the key.
            for (Column column : trigger.getSyncKeysColumnsForTable(table)) {
                column.setPrimaryKey(true);            
            }
        } else {
            log.info("No trigger config found for table {}", table.getFullyQualifiedTableName());
        }
    }

    protected void treatDatetimeAsVarchar(Table table) {
        // Once enabled, TIME, TIMESTAMP and DATE columns are compared as VARCHAR. Null array
        // entries are skipped.
        if (engine.getParameterService().is("db.treat.date.time.as.varchar.enabled")) {
            Column[] columns = table.getColumns();
            for (Column column : columns) {
                if (column != null) {
                    int typeCode = column.getMappedTypeCode();
                    if (typeCode == Types.TIME || typeCode == Types.TIMESTAMP || typeCode == Types.DATE) {
                        column.setMappedTypeCode((Types.VARCHAR));
                    }
                }
            }
        }
    }
            
    /**
     * The first pass uses transforms from this pair of groups for the table name and may rename
     * columns. The second pass uses the reverse direction, looked up by target table name, with
     * the side flipped. It can drop columns, but its renames are not kept.
     */
    protected Map<String, String> filterTransforms(Table table, String sourceNodeGroupId, 
            String targetNodeGroupId, CompareTableStatus status, boolean isSource) {
        List<TransformTableNodeGroupLink> transforms = engine.getTransformService().findTransformsFor(
                sourceNodeGroupId, targetNodeGroupId, table.getName());        
        Map<String, String> renamedColumns  = filterTransforms(transforms, table, isSource, true);
        transforms = engine.getTransformService().findTransformsFor(
                targetNodeGroupId, sourceNodeGroupId, status.getTargetTableName());
        filterTransforms(transforms, table, !isSource, false);
        return renamedColumns;
    }
    
    /**
     * Only the first transform in the list is applied. The source side matches columns by
     * transform source name and the target side by target name.
     */
    protected Map<String, String> filterTransforms(List<TransformTableNodeGroupLink> transforms, 
            Table table, boolean isSource, boolean shouldRenameColumns) {
        Map<String, String> renamedColumns = new HashMap<String, String>();
        if (transforms != null && transforms.size() > 0) {
            TransformTableNodeGroupLink transform = transforms.get(0);
            for (Column column : table.getColumns()) {
                List<TransformColumn> transformColumns = isSource ?
                        transform.getTransformColumnFor(column.getName()) :
                            transform.getTransformColumnTo(column.getName());
                if (transformColumns.isEmpty()) {
                    // An unmapped column is dropped only under the SPECIFIED column policy.
                    if (transform.getColumnPolicy() == ColumnPolicy.SPECIFIED) {
                        table.removeColumn(column);       
                        log.info("Excluding column {} from table {} because unspecified transform", column.getName(), table.getName());
                    }
                } else if (!isSource) {
                    TransformColumn transformColumn = transformColumns.get(0);
                    if (StringUtils.isBlank(transformColumn.getSourceColumnName())) {
                        table.removeColumn(column);
                        log.info("Excluding column {} from table {} because no source column",
                                column.getName(), table.getName());
                    } else if (shouldRenameColumns &&
                            !transformColumn.getSourceColumnName().equalsIgnoreCase(
                                    transformColumn.getTargetColumnName())) {
                        renamedColumns.put(transformColumn.getTargetColumnName().toUpperCase(),
                                transformColumn.getSourceColumnName().toUpperCase());
                        log.info("Renaming column {} to {} on table {} because of transform",
                                transformColumn.getTargetColumnName(), transformColumn.getSourceColumnName().toUpperCase(), 
                                table.getName());
                    }                    
                }
            }
        }
        return renamedColumns;
    }
    
    /**
     * Sorts by upper-cased name after applying renames, so the target column CUSTOMER_ID sorts as
     * CUST_ID and lands at the same position as the source column. Table.orderColumns then applies
     * that order.
     */
    protected void orderColumnNames(Table table, final Map<String, String> renamedColumns) {
        String[] orderedColumnNames = table.getColumnNames();                  
        Arrays.sort(orderedColumnNames, new Comparator() {
            public int compareColumnNames(String o1, String o2) {
                return  getColumnName(renamedColumns, o1.toUpperCase()).compareTo(
                        getColumnName(renamedColumns, o2.toUpperCase()));    
            }
            @Override
            public int compare(Object o1, Object o2) {
                return compareColumnNames((String)o1, (String)o2);
            }            
        });
        table.orderColumns(orderedColumnNames);
    }

    /**
     * The lookup key must already be upper case, since the map keys are. A name with no entry is
     * returned unchanged.
     */
    protected String getColumnName(Map<String, String> renamedColumns, String columnName) {
        String newName = renamedColumns.get(columnName); 
        if (newName != null) {
            columnName = newName;
        }
        return columnName;
    }
    
    protected String getInitialLoadSelect(CompareTableStatus status, boolean isSource, Table table) {
        // "1=1" matches every row when no usable initial load select is found.
        String whereSql = "1=1";
        TriggerRouter triggerRouter = null;
        // The source side with a named trigger uses the request's trigger and router. Otherwise
        // the first matching trigger is taken, with its first trigger router whose router targets
        // the other node's group.
        if (isSource && !"ALL".equals(status.getCompareRequest().getTriggerId())) {
            triggerRouter = engine.getTriggerRouterService().findTriggerRouterById(
                    status.getCompareRequest().getTriggerId(), 
                    status.getCompareRequest().getRouterId(), false);
        } else {            
            List<Trigger> triggers = engine.getTriggerRouterService().getTriggersForCurrentNode(false);
            Collection<Trigger> matchingTriggers = engine.getTriggerRouterService().findMatchingTriggers(
                    triggers, table.getCatalog(), table.getSchema(), table.getName());            
            if (matchingTriggers.size() > 0) {
                Map<String, List<TriggerRouter>> triggerRoutersById = engine.getTriggerRouterService().
                        getTriggerRoutersForCurrentNode(false);
                List<TriggerRouter> triggerRouters = triggerRoutersById.get(matchingTriggers.iterator().next().getTriggerId());
                String targetNodeGroup = findNode(isSource ? status.getTargetNodeId() : status.getSourceNodeId(), 
                        status.getCompareRequest()).getNodeGroupId();
                for (TriggerRouter tr : triggerRouters) {
                    if ((tr.getRouter().getNodeGroupLink().getTargetNodeGroupId().equals(targetNodeGroup))) {
                        triggerRouter = tr;
                        break;
                    }
                }
              
            }
        }
        if (triggerRouter != null) {
            if (StringUtils.isNotBlank(triggerRouter.getInitialLoadSelect())) {
                whereSql = triggerRouter.getInitialLoadSelect();                
                // The check ignores case and surrounding spaces. "  WHERE a=1" trims to "WHERE
                // a=1", and dropping five characters leaves " a=1".
                if (whereSql.toLowerCase().trim().startsWith("where")) {
                    whereSql = whereSql.trim().substring(5);
                }
            } else if (!"default".equals(triggerRouter.getRouter().getRouterType())) {
                throw new CompareAbortException("Ignoring compare request " + status.getNodeCompareIdStep() + 
                        " for table " + table.getFullyQualifiedTableName() + 
                        " because non-default router is missing initial load select" +
                        " that is required for optimal comparison.");
            }
        } else {
            log.info("No trigger router found for table {}", table.getFullyQualifiedTableName());
        }

        // The other node supplies the values: the target node when building the source side, the
        // source node otherwise. Its group id, external id and node id replace the matching tokens
        // through FormatUtils.replace.
        Node node = findNode(isSource ? 
                status.getTargetNodeId() : status.getSourceNodeId(), status.getCompareRequest());
        whereSql = FormatUtils.replace("groupId", node.getNodeGroupId(), whereSql);
        whereSql = FormatUtils.replace("externalId", node.getExternalId(), whereSql);      
        whereSql = FormatUtils.replace("nodeId", node.getNodeId(), whereSql);
        
        return whereSql;
    }
    
    /**
     * When the node is unknown, throws CompareAbortException with true as its second argument. The
     * message names the compare ID when it is positive, and the request's create time otherwise.
     */
    protected Node findNode(String nodeId, CompareRequest request) {
        Node node = engine.getNodeService().findNode(nodeId);
        if (node == null) {
            String message = "Node " + nodeId + " not found for compare request with source node " + 
                    request.getSourceNodeId() + ", target node " + request.getTargetNodeId() +
                    ", " +
                    (request.getCompareId() > 0 ? "compare ID " + request.getCompareId() :
                    "created on " + request.getCreateTime());
            throw new CompareAbortException(message, true);
        }
        return node;
    }

    protected void setStatusIfNotSet(CompareTableStatus tableStatus, String status) {
        // Since && binds tighter than ||, status is set when it differs and either this is the
        // source at any level other than F, or the target at level F (repair). It clears the error
        // flag and message, but saves only on the source; a target change stays in memory.
        if (!status.equals(tableStatus.getStatus()) && 
                (isSource(tableStatus) && 
                        !tableStatus.getLevel().equals("F") || 
                        isTarget(tableStatus) &&
                        tableStatus.getLevel().equals("F"))) {
            tableStatus.setErrorFlag(false);
            tableStatus.setErrorMessage(null);
            tableStatus.setStatus(status);
            if (isSource(tableStatus)) {
                compareService.updateCompareTableStatus(tableStatus);
            }
        }
    }
    
    /**
     * A null value feeds CompareConstants.EMPTY_BYTES instead of failing. Text is encoded in the
     * platform default charset, so non-ASCII values checksum alike only when both nodes share that
     * charset.
     */
    protected void updateChecksum(Checksum checksum, String value) {
        byte[] bytes = CompareConstants.EMPTY_BYTES;
        if (value != null) {
            bytes = value.getBytes(Charset.defaultCharset());
        }
        checksum.update(bytes, 0, bytes.length);    
    }

    /**
     * Names match without regard to case. Null or unknown names fall back to CRC32 with a warning.
     * Both sides read the algorithm from the same request, so their checksums are comparable.
     */
    protected Checksum getChecksumAlgo(CompareRequest request) {
        Checksum checksum = null;
        String name = request.getChecksumAlgorithm();
        if ("PureJavaCrc32".equalsIgnoreCase(name)) {
            checksum = new PureJavaCrc32();
        } else if ("Adler32".equalsIgnoreCase(name)) {
            checksum = new Adler32();
        } else if ("XXHash32".equalsIgnoreCase(name)) {
            checksum = new XXHash32();
        } else if ("CRC32".equalsIgnoreCase(name)) {
            checksum = new CRC32();
        } else {
            log.warn("Unrecognized checksum algorithm '{}'.  Using CRC32 instead.", name);
            checksum = new CRC32();
        }
        return checksum;
    }
    
    /**
     * Get an appropriate number of rows to include in each chunk based
     * on the total number of rows.
     */
    protected long getChunkSize(long rowCount) {
        // 400,000,000 rows gives 200 chunks of 2,000,000. 100,000,000 rows gives percent 0.5, so
        // 100 chunks of 1,000,000. 1,000,000 rows gives percent 0.005, raised to 0.03, so 6 chunks
        // and a size of 166,666. 50,000 rows gives 0 chunks, raised to 1, so a size of 50,000.
        // Zero rows gives a size of 10,000.
        long chunkSize = 0;
        if (rowCount > 200000000) {
            chunkSize = rowCount / 200;
        } else {
            float percent = ((float)rowCount) / 200000000F;
            // Above 100,000 rows there are at least 6 chunks (200 * 0.03).
            if (rowCount > 100000 && percent < .03f) {
                percent = .03f;
            }
            long numChunks = (long)(200 * percent);
            if (numChunks == 0) {
                numChunks = 1;
            }
            // The size is never below 10,000 rows, however small the table.
            chunkSize = Long.max(10000, rowCount / numChunks);
        }
        return chunkSize;
    }
    
    /**
     * isInterrupted leaves the thread's flag set while this throws IoException to stop long
     * compare loops.
     */
    protected void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new IoException("This thread was interrupted");
        }
    }
}
