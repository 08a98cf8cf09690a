/*
 * Extends the extract reader so that a captured insert, update or delete on a table belonging to a
 * table group hierarchy triggers the group's SQL on the target platform. Each joined result row is
 * split into rows for the dependent tables, and these are queued in pendingData as generated Data
 * events. While that queue is non-empty, nextTable and nextData serve from it instead of the
 * underlying source, switching tables whenever the trigger history of the queue head changes. Row
 * data returned from the queue is remembered per batch so that the same row arriving later from
 * the source is dropped. For assignment groups the reader decides whether the batch's target node
 * is losing the row, in which case the queued rows become deletes and the queue is reversed.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.TableGroupHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.data.reader.IExtractDataFilter;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A table group aware reader that queries the rows of dependent tables in a table group
 * and queues them to be sent along with a captured change.
 */
public class TableGroupDataReader extends ExtractDataReader {

    private final Logger log = LoggerFactory.getLogger(TableGroupDataReader.class);

    protected ISymmetricEngine engine;

    /**
     * Keyed by lower-case fully qualified table name; stays null when the constructor gets a null
     * or empty map, and a null value turns off all group handling below.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHiersByTableName;

    /**
     * Hierarchies of the table most recently returned from the source by nextTable; null when that
     * table has none.
     */
    protected List<TableGroupHier> currentTableGroupHiers;

    /**
     * A non-null queue means nextTable and nextData serve generated events from it; nextData
     * resets an emptied queue to null.
     */
    protected Queue<Data> pendingData;

    /**
     * Escaped CSV row data of each queued event already returned, reset in nextBatch, so
     * duplicates are only detected within one batch.
     */
    protected Set<String> seenRowData;

    /**
     * Trigger history id of the table now being served from the queue; nextData dequeues only
     * entries carrying this id.
     */
    protected Integer currentTriggerHistoryId;

    /**
     * Root-level rows already expanded, per hierarchy, accumulated over the reader's whole
     * lifetime so a root row is expanded at most once.
     */
    protected Map<TableGroupHier, Set<Row>> processedRows = new HashMap<TableGroupHier, Set<Row>>();

    /**
     * Source table interrupted by queued rows, restored on the source once the queue has been
     * served.
     */
    protected Table pendingTargetTable;

    protected BinaryEncoding binaryEncoding;

    /**
     * Set only when hierarchies are configured; while true, the assignment removal check in
     * processTableGroups is skipped.
     */
    protected boolean channelReloading;

    public TableGroupDataReader(ISymmetricEngine engine, IExtractDataReaderSource source,
            Map<String, List<TableGroupHier>> tableGroupHierByTableName,
            List<IExtractDataFilter> filters, boolean isUsingUnitypes, IDatabasePlatform targetPlatform) {
        super(engine.getSymmetricDialect().getPlatform(), source, filters, isUsingUnitypes, targetPlatform);
        this.engine = engine;
        this.binaryEncoding = engine.getSymmetricDialect().getBinaryEncoding();
        if (tableGroupHierByTableName != null && tableGroupHierByTableName.size() > 0) {
            this.tableGroupHiersByTableName = tableGroupHierByTableName;
        }
    }

    @Override
    public Batch nextBatch() {
        Batch batch = super.nextBatch();
        // Must follow super.nextBatch, which sets this.batch used for the channel lookup below.
        seenRowData = new HashSet<String>();
        if (tableGroupHiersByTableName != null) {
            Channel batchChannel = engine.getConfigurationService().getChannel(this.batch.getChannelId());
            if (batchChannel.isReloadFlag()) {
                channelReloading = true;
            } else {
                channelReloading = false;
            }
        }

        if (currentSource instanceof ProSelectFromSymDataSource) {
            ((ProSelectFromSymDataSource)currentSource).setDataContext(dataContext);
        }
        return batch;
    }

    @Override
    public Table nextTable() {
        // While events are queued, the next table is that of the queue head: the source's target
        // table is switched to the head's trigger history, and its id becomes the filter that
        // nextData applies.
        if (pendingData != null) {
            Data data = pendingData.peek();            
            if (currentSource instanceof ProSelectFromSymDataSource) {
                ((ProSelectFromSymDataSource)currentSource).setTargetTableFromTriggerHist(data.getTriggerHistory());
            }
            currentTriggerHistoryId = data.getTriggerHistory().getTriggerHistoryId();
            return currentSource.getTargetTable();
        } else {
            // After the queue drains, the interrupted table is restored, but only if queued rows
            // were actually returned in this batch.
            if (pendingTargetTable != null && !seenRowData.isEmpty() && currentSource instanceof ProSelectFromSymDataSource) {
                ((ProSelectFromSymDataSource)currentSource).setTargetTable(pendingTargetTable);
                pendingTargetTable = null;
            }
            Table nextTable = super.nextTable();
            if (nextTable != null && tableGroupHiersByTableName != null) {
                // Tables whose names start with the engine's table prefix are never expanded.
                if (!nextTable.getName().startsWith(engine.getTablePrefix())) {
                    // Looks up by target table name first, falling back to the source table's name
                    // when that has no entry.
                    currentTableGroupHiers = tableGroupHiersByTableName.get(nextTable
                            .getFullyQualifiedTableNameLowerCase());
                    if (currentTableGroupHiers == null) {
                        currentTableGroupHiers = tableGroupHiersByTableName.get(currentSource
                                .getSourceTable().getFullyQualifiedTableNameLowerCase());
                    }
                    if (log.isDebugEnabled() && currentTableGroupHiers != null
                            && currentTableGroupHiers.size() > 0) {
                        log.debug("Starting table {} found {} table group hiers in table group {}",
                                new Object[] { nextTable.getFullyQualifiedTableNameLowerCase(),
                                        currentTableGroupHiers.size(),
                                        currentTableGroupHiers.get(0).getTableGroup().getId() });
                    }

                    // Recorded for every non-prefixed table, so it can be restored if queued rows
                    // interrupt it.
                    pendingTargetTable = nextTable;

                }
            }
            return nextTable;
        }

    }

    @Override
    public CsvData nextData() {
        
        
        // Queued events come first. A head entry with another trigger history id yields null,
        // which ends the current table; the next nextTable call switches to it. E.g. a queue of
        // two rows with id 5 then one with id 7 returns two rows, then null, then the id 7 row
        // after nextTable.
        if (pendingData != null && pendingData.size() > 0) {
            Data data = pendingData.peek();
            if (currentTriggerHistoryId != null
                    && currentTriggerHistoryId.equals(data.getTriggerHistory().getTriggerHistoryId())) {
                data = pendingData.remove();
                String[] dataArray = data.getParsedData(CsvData.ROW_DATA);
                if (dataArray != null) {
                    seenRowData.add(CsvUtils.escapeCsvData(dataArray));
                }
                return data;
            } else {
                return null;
            }
        } else if (pendingData != null) {
            pendingData = null;
            return null;
        }

        
        CsvData data = super.nextData();
        // Returning null here discards the original event; the rows just queued are then read
        // through the next nextTable and nextData calls.
        if (data != null && currentTableGroupHiers != null && data instanceof Data
                && (data.getDataEventType() == DataEventType.INSERT 
                        || data.getDataEventType() == DataEventType.UPDATE  
                        || data.getDataEventType() == DataEventType.DELETE)) {
            if (processTableGroups((Data) data)) {
                return null;
            } else {
                log.info("not process");
            }
        }

        // A source row identical to one already returned from the queue is dropped so it is not
        // sent twice in the batch.
        if (this.tableGroupHiersByTableName != null && data != null) {
            String[] dataArray = data.getParsedData(CsvData.ROW_DATA);
            if (dataArray != null && seenRowData.contains(CsvUtils.escapeCsvData(dataArray))) {
                return null;
            }
        }
        
        return data;
    }

    /**
     * Returns true when dependent rows were queued and the original event should be discarded.
     * Only the first hierarchy in currentTableGroupHiers is examined.
     */
    protected boolean processTableGroups(Data data) {
        boolean skipOrigData = false;
        Iterator<TableGroupHier> iter = currentTableGroupHiers.iterator();
        if (iter.hasNext()) {
            TableGroupHier tableGroupHier = iter.next();
            Object[] keyValues = null;
            
            
            
            // The hierarchy's table is resolved lazily from the target platform's cache and kept
            // on the hierarchy for later calls.
            if (tableGroupHier.getTable() == null) {
                tableGroupHier.setTable(targetPlatform.getTableFromCache(tableGroupHier.getSourceCatalogName(), tableGroupHier.getSourceSchemaName(), 
                        tableGroupHier.getSourceTableName(), false));
            }
            
            // A root hierarchy is keyed by its table's primary key, a child hierarchy by its local
            // columns.
            if (tableGroupHier.getParent() == null) {
                keyValues = getKeyValues(data, tableGroupHier.getTable(), tableGroupHier.getTable().getPrimaryKeyColumnNames());
                
            } else {
                keyValues = getKeyValues(data, tableGroupHier.getTable(), tableGroupHier.getParsedLocalColumnNames());
            }

            
            
            // getKeyValues gives null when the hierarchy has no column names.
            if (keyValues != null) {
                
                boolean isForAssignmentRemoval = false;
                
                // For assignment groups outside a reload, both the nodes assigned by the new
                // values and those assigned by the old values are computed, for the batch's target
                // node only.
                if (!channelReloading && tableGroupHier.getTableGroup().getWriterType() == TableGroup.WriterType.ASSIGNMENT) {

                    TableGroupHelper tableGroupHelper = new TableGroupHelper(engine);
                    
                    
                    DataMetaData dataMetaData = new DataMetaData(data, tableGroupHier.getTable(), null, null);
                    Set<Node> nodes = new HashSet<Node>();
                    nodes.add(engine.getNodeService().findNode(batch.getTargetNodeId()));
                    
                    Set<String> newNodes = tableGroupHelper.getTargetNodesForNewAssignment(
                            currentTableGroupHiers, tableGroupHiersByTableName, new SimpleRouterContext(), dataMetaData,
                            nodes, false, false);

                    
                    dataMetaData.setData(data);

                    Set<String> oldNodes = tableGroupHelper.getTargetNodesForAssignmentRemoval(currentTableGroupHiers,
                            tableGroupHiersByTableName, new SimpleRouterContext(), dataMetaData, nodes, false, false);

                    // For an update whose old and new node sets overlap, removal holds only when
                    // the target is absent from the new set. Otherwise removal holds exactly when
                    // the target was in the old set. E.g. new {n1,n2}, old {n2,n3}, target n3:
                    // they overlap and n3 is not new, so removal is true.
                    if (dataMetaData.getData().getDataEventType() == DataEventType.UPDATE
                            && tableGroupHelper.isOverlap(newNodes, oldNodes)) {
                        
                        if (newNodes.contains(batch.getTargetNodeId())) {
                            
                            isForAssignmentRemoval = false;
                        } else {
                            
                            
                            isForAssignmentRemoval = true;
                        }
                    } else {
                        
                        isForAssignmentRemoval = oldNodes.contains(batch.getTargetNodeId());
                    }
                    log.info("Target node " + batch.getTargetNodeId() + " is for removal " + isForAssignmentRemoval);
                }
                
                // Any non-default writer type discards the original; a default type keeps it only
                // for deletes, so that delete is returned before the queued rows.
                skipOrigData = tableGroupHier.getTableGroup().getWriterType() != TableGroup.WriterType.DEFAULT
                        || data.getDataEventType() != DataEventType.DELETE;
                
                log.debug("Querying children in table group {} because {} table came through",
                        tableGroupHier.getTableGroup().getId(), tableGroupHier.getSourceTableName());

                return queueGroupChildren(tableGroupHier.getGroupSql(), tableGroupHier.getTableAliasMap(), data,
                        keyValues, isForAssignmentRemoval) && skipOrigData;                
            } else {
                log.debug("Missing key values for table {} used by table group {}",
                        tableGroupHier.getSourceTableName(), tableGroupHier.getTableGroup().getId());
            }
            
        }

        return false;
    }

    /**
     * Runs the group SQL with the key values as parameters and turns each result row into one
     * event per table alias. Returns true whenever the queue exists, including entries left by
     * earlier calls.
     */
    protected boolean queueGroupChildren(String sql, Map<String, TableGroupHier> tableGroupHiersByAlias, Data origData, Object[] keyValues, 
            boolean isForAssignmentRemoval) {
        if (log.isDebugEnabled()) {
            log.debug("Group SQL: {} {}", sql, ArrayUtils.toString(keyValues));
        }
        List<Row> rows = targetPlatform.getSqlTemplate().query(sql, new RowMapper(), keyValues);
        Map<String, Row> lastRowMapByAlias = new HashMap<String, Row>();
        // Root rows met in this call are merged into processedRows only after the loop, so they
        // suppress repeats in later calls, not in this one.
        Map<TableGroupHier, Set<Row>> processed = new HashMap<TableGroupHier, Set<Row>>();
        for (Row row : rows) {
            // result columns are named <tableAlias>_<columnName>; split them into one row per alias
            Map<String, Row> rowMapByAlias = new LinkedHashMap<String, Row>();
            for (String key : row.keySet()) {
                // Splits at the first underscore: a column "c_customer_name" goes to alias "c" as
                // "customer_name"; columns without an underscore are ignored.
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
            for (Map.Entry<String, Row> entry : rowMapByAlias.entrySet()) {
                String tableAlias = entry.getKey();
                Row thisRow = entry.getValue();
                Row lastRow = lastRowMapByAlias.get(tableAlias);
                TableGroupHier depTableGroupHier = tableGroupHiersByAlias.get(tableAlias);
                // A root row expanded by an earlier call ends handling of all remaining aliases of
                // this result row, because the loop breaks.
                if (isRowAlreadyProcessed(depTableGroupHier, thisRow, processed)) {
                    break;
                }
                
                // An alias whose values are all null yields no event; an alias with no columns
                // counts as all null.
                boolean isNulled = true;
                for (Object value : thisRow.values()) {
                	isNulled &= (value == null);
                }
                if (!isNulled) {
                            
                    // An alias equal to its previous result row, such as a parent repeated across
                    // joined child rows, is queued once; only consecutive repeats are compared.
                    // Aliases with no hierarchy are skipped.
                    if (depTableGroupHier != null 
                            && (lastRow == null || !lastRow.equals(thisRow))) {
                        String rowData = platform.getCsvStringValue(binaryEncoding,
                                depTableGroupHier.getTable().getColumns(), thisRow,
                                new boolean[depTableGroupHier.getTable().getColumnCount()]);
                        String pkData = null;
                        // A delete of the original becomes an update of the dependents; only
                        // updates carry primary key data, so inserts have null pk data.
                        DataEventType eventType = origData.getDataEventType() == DataEventType.DELETE ? DataEventType.UPDATE
                                : origData.getDataEventType();
                        
                        if (eventType == DataEventType.UPDATE) {
                            pkData = platform.getCsvStringValue(binaryEncoding,
                                    depTableGroupHier.getTable().getPrimaryKeyColumns(),
                                    getPrimaryKeyRow(thisRow, depTableGroupHier.getTable()),
                                    new boolean[depTableGroupHier.getTable()
                                            .getPrimaryKeyColumnCount()]);
                        }
                        // Each generated event keeps the original's channel, transaction and
                        // source node.
                        Data data = new Data(depTableGroupHier.getSourceTableName(), eventType,
                                rowData, pkData, depTableGroupHier.getTriggerHistory(),
                                origData.getChannelId(), origData.getTransactionId(), origData.getSourceNodeId());
                        if (pendingData == null) {
                            pendingData = new LinkedList<Data>();
                        }
                        
                        // When the target node is losing the assignment, each dependent row is
                        // sent as a delete instead.
                        if (isForAssignmentRemoval) {
                            data.setDataEventType(DataEventType.DELETE);
                            log.info("NEED TO DELETE (target node=" + batch.getTargetNodeId() + ")" + data.getTableName() + ", pk=" + data.getPkData());
                        } 
                        
                        pendingData.add(data);
                        lastRowMapByAlias.put(tableAlias, thisRow);
                    }
                }
            }
        }

        // Merges this call's root rows into the lifetime set, creating the set on first use.
        for (TableGroupHier hier : processed.keySet()) {
            Set<Row> rowSet = processedRows.get(hier);
            if (rowSet == null) {
                rowSet = new HashSet<Row>();
            }
            rowSet.addAll(processed.get(hier));
            processedRows.put(hier, rowSet);
        }

        // The whole queue, including entries from earlier calls, is reversed so that removal
        // deletes run opposite to query order.
        if (isForAssignmentRemoval) {
            reversePendingData();
        }
        
        return pendingData != null;
    }

    /**
     * Reverses the queue in place through a stack; e.g. A, B, C becomes C, B, A. Requires
     * pendingData to be non-null.
     */
    protected void reversePendingData() {
        
        Stack<Data> stack = new Stack<Data>();
        while (!pendingData.isEmpty()) {
            stack.add(pendingData.peek());
            pendingData.remove();
        }
        while (!stack.isEmpty()) {
            pendingData.add(stack.peek());
            stack.pop();
        }
    }
    
    /**
     * Tracks only root hierarchies: returns true if the row was expanded in an earlier call,
     * otherwise records it in processed and returns false. Child hierarchies and null always give
     * false.
     */
    protected boolean isRowAlreadyProcessed(TableGroupHier tableGroupHier, Row thisRow,
            Map<TableGroupHier, Set<Row>> processed) {
        if (tableGroupHier != null && tableGroupHier.getParent() == null) {
            Set<Row> rowsProcessed = processedRows.get(tableGroupHier);
            if (rowsProcessed != null && rowsProcessed.contains(thisRow)) {
                return true;
            }

            rowsProcessed = processed.get(tableGroupHier);
            if (rowsProcessed == null) {
                rowsProcessed = new HashSet<Row>();
                processed.put(tableGroupHier, rowsProcessed);
            }
            rowsProcessed.add(thisRow);
        }
        return false;
    }

    /**
     * Copies just the primary key columns of row, in the table's primary key order, for the pk
     * data of a generated update.
     */
    protected Row getPrimaryKeyRow(Row row, Table table) {
        Row pkRow = new Row(table.getPrimaryKeyColumnCount());
        for (String name : table.getPrimaryKeyColumnNames()) {
            pkRow.put(name, row.get(name));
        }
        return pkRow;
    }

    /**
     * Reads the named columns from the old data for deletes and from row data otherwise, then
     * converts the strings to typed values for the table. Returns null when columnNames is null,
     * which processTableGroups treats as missing keys.
     */
    protected Object[] getKeyValues(Data data, Table table, String[] columnNames) {
        Object[] values = null;
        if (columnNames != null) {
            Map<String, String> parsedMap;
            if (data.getDataEventType() == DataEventType.DELETE) {
                parsedMap = data.toColumnNameValuePairs(data.getTriggerHistory()
                        .getParsedColumnNames(), CsvData.OLD_DATA);
            } else {
                parsedMap = data.toColumnNameValuePairs(data.getTriggerHistory()
                        .getParsedColumnNames(), CsvData.ROW_DATA);
            }

            String[] parsedValues = new String[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                parsedValues[i] = parsedMap.get(columnNames[i]);
            }

            values = platform.getObjectValues(batch.getBinaryEncoding(), table, columnNames,
                    parsedValues);

        }
        return values;
    }

}
