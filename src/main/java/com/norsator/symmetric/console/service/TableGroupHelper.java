/*
 * Works out which nodes a captured change reaches through a table group hierarchy, by finding a
 * related row with the hierarchy's group SQL and routing that row instead of the change.
 * processTableGroupHier reads key values from the change, convertToArray turns them into typed
 * values, and queryForChildren runs the entry's group SQL and builds a synthetic Data from the
 * first qualifying aliased row. The two getTargetNodes methods pass that Data through every
 * trigger router of the root table for the current node and merge the destinations, one using the
 * new row image and one the old. isOverlap then compares two such node sets.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableGroupHelper {
    
    private static final Logger log = LoggerFactory.getLogger(TableGroupHelper.class);

    protected ISymmetricEngine engine;
    
    protected ITriggerRouterService triggerRouterService;
    
    /**
     * Supplies the table cache, the value conversion, the SQL template and the CSV encoding used
     * throughout.
     */
    protected IDatabasePlatform targetPlatform;
    
    /**
     * Taken from the symmetric dialect and passed to every value conversion and CSV encoding call.
     */
    BinaryEncoding binaryEncoding;
    
    /**
     * Looks up the services and platform once here; every method uses these cached references.
     */
    public TableGroupHelper(ISymmetricEngine engine) {
        this.engine = engine;
        this.triggerRouterService = engine.getTriggerRouterService();
        this.targetPlatform = engine.getTargetDialect().getTargetPlatform();
        this.binaryEncoding = engine.getSymmetricDialect().getBinaryEncoding();
    }
    
    /**
     * Returns the node ids reached by the row found from the change's new image, or an empty set
     * when no qualifying row is found; the root table is taken from the first entry's root parent.
     */
    public Set<String> getTargetNodesForNewAssignment(List<TableGroupHier> tableGroupHierList, Map<String, List<TableGroupHier>> tableGroupHierMap,
            SimpleRouterContext context, DataMetaData dataMetaData,
            Set<Node> nodes, boolean initialLoad, boolean initialLoadSelectUsed) {
        Table rootTable = tableGroupHierList.get(0).getRootParent().getTable();
        
        // false selects the new row image for updates; deletes still read the old image inside
        // convertToArray.
        Data rootData = processTableGroupHier(tableGroupHierList, dataMetaData.getData(), false);
        if (rootData == null) {
            return new HashSet<>();
        }
        
        // The trigger routers come from the root table, not from the table the change was captured
        // on.
        Set<TriggerRouter> triggerRouters = triggerRouterService.getTriggerRouterForTableForCurrentNode(
                rootTable.getCatalog(), rootTable.getSchema(), 
                rootTable.getName(), false);
        
        Set<String> returnNodes = new HashSet<>();
        
        // Simulate routing of the root data
        for (TriggerRouter tr : triggerRouters) {
            String routerType = tr.getRouter().getRouterType();
            IDataRouter rootRouter = getTableGroupRootRouter(routerType);
            // dataMetaData is shared across iterations and is left holding rootData and the last
            // router, so the caller sees the synthetic row afterwards; the captured change's data
            // id is carried onto rootData before routing.
            dataMetaData.setRouter(tr.getRouter());
            rootData.setDataId(dataMetaData.getData().getDataId());
            dataMetaData.setData(rootData);
            Set<String> destinationNodes = rootRouter.routeToNodes(context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed, tr);
            // A router may return null, which adds nothing to the result.
            if(destinationNodes != null) {
            	returnNodes.addAll(destinationNodes);
            }
        }
        return returnNodes;
    }
    
    /**
     * Same routing as the new-assignment path, but the row is found from the change's old image,
     * so the result is the node set for the old values.
     */
    public Set<String> getTargetNodesForAssignmentRemoval(List<TableGroupHier> tableGroupHierList, Map<String, List<TableGroupHier>> tableGroupHierMap,
            SimpleRouterContext context, DataMetaData dataMetaData,
            Set<Node> nodes, boolean initialLoad, boolean initialLoadSelectUsed) {
        Set<String> returnNodes = new HashSet<>();
        Table rootTable = tableGroupHierList.get(0).getRootParent().getTable();
        
        Data oldRootData = processTableGroupHier(tableGroupHierList, dataMetaData.getData(), true);
        if (oldRootData == null) {
            return returnNodes;
        }
        
        Set<TriggerRouter> triggerRouters = triggerRouterService.getTriggerRouterForTableForCurrentNode(
                rootTable.getCatalog(), rootTable.getSchema(), 
                rootTable.getName(), false);
        
        for (TriggerRouter tr : triggerRouters) {
            String routerType = tr.getRouter().getRouterType();
            IDataRouter rootRouter = getTableGroupRootRouter(routerType);
            dataMetaData.setRouter(tr.getRouter());
            dataMetaData.setData(oldRootData);
            Set<String> destinationNodes = rootRouter.routeToNodes(context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed, tr);
            if(destinationNodes != null) {
                returnNodes.addAll(destinationNodes);
            }
        }
        return returnNodes;
    }
    
    
    
    /**
     * Only the first entry of the list is used; an empty list gives null. A missing table is
     * fetched from the platform cache and stored back on the entry, so later calls reuse it. An
     * entry without a parent is bound by its table's primary key columns, one with a parent by its
     * parsed local column names.
     */
    protected Data processTableGroupHier(List<TableGroupHier> tableGroupHierList, Data data, boolean useOldDataForUpdate) {
        Iterator iterator = tableGroupHierList.iterator();
        if (iterator.hasNext()) {
            TableGroupHier tableGroupHier = (TableGroupHier)iterator.next();
            Object[] keyValues = null;
            
            if (tableGroupHier.getTable() == null) {
                tableGroupHier.setTable(this.targetPlatform.getTableFromCache(tableGroupHier.getSourceCatalogName(), 
                        tableGroupHier.getSourceSchemaName(), tableGroupHier.getSourceTableName(), false));
            }
            
            if (tableGroupHier.getParent() == null) {
                keyValues = this.convertToArray(data, tableGroupHier.getTable(), tableGroupHier.getTable().getPrimaryKeyColumnNames(), useOldDataForUpdate);
            } else {
                keyValues = this.convertToArray(data, tableGroupHier.getTable(), tableGroupHier.getParsedLocalColumnNames(), useOldDataForUpdate);
            }
            return this.queryForChildren(tableGroupHier.getGroupSql(), tableGroupHier.getTableAliasMap(), data, keyValues);
        }
        return null;
    }
    
    /**
     * Builds a column-to-value map from the trigger history's parsed column names and the chosen
     * image, then picks the requested columns in order. Deletes always read old data; other events
     * read old data only when useOldDataForUpdate is set. Null column names give a null array.
     */
    protected Object[] convertToArray(Data data, Table table, String[] columnNames, boolean useOldDataForUpdate) {
        Object[] values = null;
        if (columnNames != null) {
            Map<String, String> parsedMap;
            if (data.getDataEventType() == DataEventType.DELETE) {
                parsedMap = data.toColumnNameValuePairs(
                        data.getTriggerHistory().getParsedColumnNames(),
                        "oldData");
            } else {
                parsedMap = data.toColumnNameValuePairs(
                        data.getTriggerHistory().getParsedColumnNames(),
                        useOldDataForUpdate ? "oldData" : "rowData");
            }
            String[] parsedValues = new String[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                parsedValues[i] = parsedMap.get(columnNames[i]);
            } 
            // The platform converts the string values into typed objects for the table's columns
            // so they can be bound to the group SQL.
            values = this.targetPlatform.getObjectValues(binaryEncoding, table, columnNames, parsedValues);
        }
        return values;
    }

    /**
     * Returns a Data for the first aliased row group, in row and column order, whose values are
     * not all null and whose alias maps to a hierarchy entry; returns null if no row qualifies.
     */
    protected Data queryForChildren(String sql, Map<String, TableGroupHier> tableGroupHiersByAlias, Data origData, Object[] keyValues) {
            
        if (log.isDebugEnabled()) {
            log.debug("Group SQL: {} {}", sql, ArrayUtils.toString(keyValues));
        }
            
        // keyValues are bound as the query's parameters in order, so their count and order must
        // match the placeholders in the group SQL.
        List<Row> rows = targetPlatform.getSqlTemplate().query(sql, new RowMapper(), keyValues);
        Map<String, Row> lastRowMapByAlias = new HashMap<>();
        for (Row row : rows) {
            Map<String, Row> rowMapByAlias = new LinkedHashMap<>();
            for (String key : row.keySet()) {
                // Result column labels are split at the first underscore into table alias and
                // column name, e.g. ORD_CUSTOMER_ID becomes alias ORD and column CUSTOMER_ID;
                // labels without an underscore are dropped.
                int index = key.indexOf("_");
                if (index != -1) {
                    String tableAlias = key.substring(0, index);
                    String columnName = key.substring(index + 1);
                    Row cleanRow = rowMapByAlias.get(tableAlias);
                    if (cleanRow == null) {
                        cleanRow = new Row(10);
                        rowMapByAlias.put(tableAlias, cleanRow);
                    }
                    cleanRow.put(columnName, row.get(key));
                }
            }

            // Go through every table in order to see if any of them had a
            // change in the row.
            for (Map.Entry<String, Row> entry : rowMapByAlias.entrySet()) {
                String tableAlias = entry.getKey();
                Row thisRow = entry.getValue();
                Row lastRow = lastRowMapByAlias.get(tableAlias);
                TableGroupHier depTableGroupHier = tableGroupHiersByAlias.get(tableAlias);

                // An alias whose every column is null is skipped.
                boolean isNulled = true;
                for (Object value : thisRow.values()) {
                    isNulled &= value == null;
                }

                if (!isNulled && depTableGroupHier != null && (lastRow == null || !lastRow.equals(thisRow))) {
                    // Once a difference is found create a data entry and return it.
                    String rowData = targetPlatform.getCsvStringValue(binaryEncoding,
                        depTableGroupHier.getTable().getColumns(), 
                        thisRow, 
                        new boolean[depTableGroupHier.getTable().getColumnCount()]);
                    
                    /*
                     * If a delete event needs to cascade down to an update to a specific leaf node we pass along the delete,
                     * but the row is different and will appear as an update.
                     */
                    String pkData = null;
                    // A delete becomes an update of the found row; inserts and other event types
                    // keep the original type.
                    DataEventType eventType = origData.getDataEventType() == DataEventType.DELETE ? DataEventType.UPDATE : origData.getDataEventType();
                    // Only updates carry pk data, built from the found row's primary key columns.
                    if (eventType == DataEventType.UPDATE) {
                        pkData = targetPlatform.getCsvStringValue(binaryEncoding, 
                                depTableGroupHier.getTable().getPrimaryKeyColumns(), 
                                getPkRow(thisRow, depTableGroupHier.getTable()), 
                                new boolean[depTableGroupHier.getTable().getPrimaryKeyColumnCount()]);
                    }
                    // The new Data takes its table and trigger history from the hierarchy entry,
                    // and its channel, transaction and source node from the original change.
                    Data data = new Data(
                            depTableGroupHier.getSourceTableName(),
                            eventType, 
                            rowData, 
                            pkData, 
                            depTableGroupHier.getTriggerHistory(),
                            origData.getChannelId(),
                            origData.getTransactionId(),
                            origData.getSourceNodeId());
                    
                    return data;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Copies just the table's primary key values out of row, matched by column name.
     */
    protected Row getPkRow(Row row, Table table) {
        Row pkRow = new Row(table.getPrimaryKeyColumnCount());
        for (String name : table.getPrimaryKeyColumnNames()) {
            pkRow.put(name, row.get(name));
        }
        return pkRow;
    }
    
    /**
     * Picks the router registered under routerType, falling back to the one registered as default
     * when the type is blank or not registered; an unknown type name thus resolves to the default
     * router.
     */
    protected IDataRouter getTableGroupRootRouter(String routerType) {
        IRouterService routerService = this.engine.getRouterService();
        IDataRouter dataRouter = null;
        
        Map<String, IDataRouter> routers = routerService.getRouters();
        if (StringUtils.isNotBlank(routerType)) {
            dataRouter = routers.get(routerType);
        }
        if (dataRouter == null) {
            dataRouter = routers.get("default");
        }
        
        return dataRouter;
    }
    
    /**
     * Two empty sets count as overlap; otherwise any node present in both sets does. For example
     * insert {a,b} and delete {b} overlap, while insert {} and delete {x} do not.
     */
    public boolean isOverlap(Set<String> insertNodes, Set<String> deleteNodes) {
        if (insertNodes.size() == 0 && deleteNodes.size() == 0) {
            return true;
        }
        for (String nodeId : deleteNodes) {
            if (insertNodes.contains(nodeId)) {
                return true;
            }
        }
        return false;
    }
}
