/*
 * Extracts one side's table rows for a compare into staged CSV files, one record per row holding a
 * marker, a checksum and the primary key values. extractRows streams the query cursor into an
 * unsorted resource, using formatColumn to normalize each value before it is checksummed, then
 * sorts that file by the primary key fields into the "row" resource and appends stats to it
 * through writeStats. When the request uses inflight data, findInflightPks, findChannelId and
 * addInflightPks first collect the pending changes for the table as pipe-joined key strings. Rows
 * whose key string is in that set are written without a checksum.
 */
package com.norsator.symmetric.console.impl;

import com.github.davidmoten.bigsorter.Sorter;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.impl.CompareServiceSqlMap;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Checksum;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatement.DmlType;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.norsator.symmetric.model.DataGap;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowExtractor extends AbstractCompareService {
    
    final protected Logger log = LoggerFactory.getLogger(RowExtractor.class);

    /**
     * Named SQL for the inflight queries in findInflightPks, built for the engine's own platform
     * and table prefix.
     */
    protected ISqlMap sqlMap;
    
    public RowExtractor(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.sqlMap = new CompareServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
    }

    /**
     * Returns the number of records written, inflight ones included. The order matters: write
     * unsorted, sort, store timings on status, then writeStats, which reads those status fields,
     * and only then mark the sorted "row" resource DONE.
     */
    public long extractRows(CompareTableStatus status, boolean isSource, ProcessInfo processInfo) {

        processInfo.setStatus(ProcessStatus.QUERYING);

        Table table = getTable(status, isSource);
        // Null means inflight filtering is off. An empty set means it is on but nothing pending
        // was found, so every row still gets a checksum.
        Set<String> inflightPks = null;
        if (status.getCompareRequest().isUseInflight()) {
            inflightPks = findInflightPks(status, table, isSource);
        }
        
        IDatabasePlatform platform = engine.getTargetDialect().getTargetPlatform();
        DmlStatement st = platform.createDmlStatement(DmlType.SELECT, 
                table.getCatalog(), table.getSchema(), table.getName(), (Column[]) null, table.getColumns(), (boolean[]) null, (String) null);
        StringBuilder sql = new StringBuilder(st.getSql());
        // Drops the last six characters of the generated SELECT and puts the table alias t and a
        // where keyword in their place, so the condition from getInitialLoadSelect can follow.
        // This only works while the generated text ends in six characters that may be discarded.
        sql.replace(sql.length()-6, sql.length(), "t where ");
        sql.append(getInitialLoadSelect(status, isSource, table));
            
        log.info("Querying row extract for compare request {} for table {}: {}", 
                status.getNodeCompareIdStep(), table.getName(), sql);
        ISqlReadCursor<Row> cursor = platform.getSqlTemplate().queryForCursor(
                sql.toString(), new RowMapper());

        // The key columns are written in this order after the first two fields of each record, and
        // the sort compares from field index 2 onward.
        String[] pks = table.getPrimaryKeyColumnNames();
        String[] names = table.getColumnNames();
        
        IStagedResource resourceUnsorted = createResource(status, "row-unsorted");
        Checksum checksumAlgo = getChecksumAlgo(status.getCompareRequest());
        long ts = System.currentTimeMillis();
        long extractTs = ts;
        long checksumMillis = 0;
        long count = 0;

        // Rounding settings passed to formatColumn, so both sides reduce values to the same text
        // before checksumming.
        int decimalScale = status.getCompareRequest().getDecimalScale();
        int timestampScale = status.getCompareRequest().getTimestampScale();
        int realScale = status.getCompareRequest().getRealScale();

        processInfo.setStatus(ProcessStatus.EXTRACTING);
        
        try (CsvWriter writer = new CsvWriter(resourceUnsorted.getOutputStream(), ',', Charset.defaultCharset());){

            Row row = null;
            while ((row = cursor.next()) != null) {
                
                boolean isInflight = false;
                if (inflightPks != null) {
                    // Builds the lookup key by appending each key value and a "|", so keys 5 and
                    // "a" become "5|a|". This must match the strings addInflightPks builds, or a
                    // pending row is never recognized.
                    StringBuilder pkString = new StringBuilder();
                    for (String pk : pks) {
                        pkString.append(row.getString(pk));
                        pkString.append("|");
                    }
                    isInflight = inflightPks.contains(pkString.toString());
                }

                // Inflight rows get the marker "if" and a fixed checksum of 0, so chunking, which
                // only counts "cs" records, skips them, while the key values still follow.
                if (isInflight) {
                    writer.write("if");
                    writer.write("0");
                } else {
                    writer.write("cs");
                    // Checksum time is added up separately so it can be subtracted from the
                    // extract time later.
                    long checksumTs = System.currentTimeMillis();
                    for (String name : names) {
                        String value = formatColumn(row, name, decimalScale, timestampScale, realScale);
                        // Each column value is folded into one running checksum in column order,
                        // so the result covers the whole row. A null from formatColumn is passed
                        // through as well.
                        updateChecksum(checksumAlgo, value);
                    }
                    checksumMillis += System.currentTimeMillis() - checksumTs;
                    writer.write(String.valueOf(checksumAlgo.getValue()));
                    // Reset after each row so the next record's checksum covers only that row.
                    checksumAlgo.reset();
                }
                for (String pk : pks) {
                    writer.write(row.getString(pk));
                }
                writer.endRecord();
                count++;
                processInfo.incrementCurrentDataCount();
                checkInterrupted();
                
                // About once a minute during a long extract, the cluster lock "Compare" is
                // refreshed and progress is logged. extractTs is then moved forward so the next
                // refresh waits another minute.
                if (System.currentTimeMillis() - extractTs > 60000L) {
                    engine.getClusterService().refreshLock("Compare");
                    log.info("Extracting rows for compare request {} for table {} for {} seconds and {} rows", 
                            status.getNodeCompareIdStep(), 
                            isSource ? status.getSourceTableName() : status.getTargetTableName(), 
                             (System.currentTimeMillis() - ts)/1000, count);
                    extractTs = System.currentTimeMillis();
                }
            }

        } catch (IOException e) {
            throw new IoException(e);
        } finally {
            // The cursor is closed here even when writing fails. The writer is closed by the
            // try-with-resources block.
            cursor.close();
        }
        resourceUnsorted.setState(State.DONE);
        // Extract time excludes checksum work: 10,000 ms elapsed with 3,000 ms spent checksumming
        // gives 7,000 ms.
        long extractMillis = System.currentTimeMillis() - ts - checksumMillis;

        ts = System.currentTimeMillis();
        IStagedResource resourceRowChecksum = createResource(status, "row");
        checkInterrupted();
        // External sort on the fields from index 2, the key values, skipping the marker and the
        // checksum. Chunking with remote ranges walks this output in key order.
        Sorter.serializer(new CsvStringSerializer())
            .comparator(new StartIndexComparator(2))
            .input(resourceUnsorted.getFile())
            .output(resourceRowChecksum.getFile())
            .sort();
        // Size is taken before writeStats appends its records, so it counts only row data.
        long extractSize = resourceRowChecksum.getSize();
        long sortMillis = System.currentTimeMillis() - ts;

        if (isSource) {
            status.setSourceRowCount(count);
            status.setSourceRowExtractMillis(extractMillis);
            status.setSourceRowExtractSize(extractSize);
            status.setSourceRowChecksumMillis(checksumMillis);
            status.setSourceRowSortMillis(sortMillis);
        } else {
            status.setTargetRowCount(count);
            status.setTargetRowExtractMillis(extractMillis);
            status.setTargetRowExtractSize(extractSize);
            status.setTargetRowChecksumMillis(checksumMillis);
            status.setTargetRowSortMillis(sortMillis);
        }

        checkInterrupted();
        // Appends stats built from the status fields set just above, so it must stay after them.
        writeStats(resourceRowChecksum, status, isSource);
        resourceRowChecksum.setState(State.DONE);
        // The unsorted copy is removed only after the sorted file exists.
        resourceUnsorted.delete();

        log.info("Extracted {} rows for compare request {} for table {} in {} seconds", 
                count, status.getNodeCompareIdStep(), table.getName(), 
                extractMillis/1000);
        
        return count;
    }

    /**
     * Turns a column value into the text that is checksummed, or null for a SQL null. Strings are
     * trimmed, and BigDecimal is rounded HALF_UP to decimalScale when that is positive: 1.005 at
     * scale 2 gives "1.01". Byte arrays become hex, and Boolean becomes "1" or "0". Float and
     * Double use a scientific DecimalFormat only when realScale is above 1; otherwise they and all
     * other types use toString.
     */
    protected String formatColumn(Row row, String columnName, int decimalScale, int timestampScale, int realScale) {
        Object obj = row.get(columnName);
        if (obj != null) {
            if (obj instanceof String) {
                return ((String)obj).trim();
            } else if (obj instanceof BigDecimal) {
                BigDecimal b = (BigDecimal) obj; 
                if (decimalScale > 0) {
                    b = b.setScale(decimalScale, RoundingMode.HALF_UP);
                }
                return b.toPlainString();
            } else if (obj instanceof Timestamp || obj instanceof LocalDateTime) {
                Timestamp ts;
                if (obj instanceof LocalDateTime) {
                    ts = Timestamp.valueOf((LocalDateTime) obj);
                } else {
                    ts = (Timestamp)obj;
                }
                // Rounds the nanoseconds to timestampScale digits when the scale is 0 through 8.
                // At scale 3, 123456789 nanos divided by 10^6 is 123.456789, which rounds to 123
                // and becomes 123000000.
                if (timestampScale >= 0 && timestampScale < 9) {
                    double pow = Math.pow(10, 9-timestampScale);
                    int nanos = (int) (Math.round((double) ts.getNanos() / pow) * pow);
                    // Rounding can reach a full second: 999600000 nanos at scale 3 gives 1000 *
                    // 10^6. The nanos are then zeroed and one second is added to the time.
                    if (nanos < 1000000000) {
                        ts.setNanos(nanos);
                    } else {
                        ts.setNanos(0);
                        ts.setTime(ts.getTime() + 1000);
                    }
                }
                return ts.toString();
            } else if (obj instanceof byte[]) {
                return Hex.encodeHexString((byte[]) obj);
            } else if ((obj instanceof Float || obj instanceof Double) && realScale > 1) {
                // realScale 3, for example, builds the pattern "#.##E0".
                DecimalFormat df = new DecimalFormat("#." + StringUtils.repeat("#", realScale - 1) + "E0");
                return df.format(obj);
            } else if (obj instanceof Boolean) {
                return ((Boolean) obj) ? "1" : "0";
            } else {
                return obj.toString();
            }
        } else {
            return null;
        }
    }

    /**
     * Opens the sorted resource for appending and adds two records: "stats_columns" with the
     * side's stat names, then "stats" with the matching values. Neither starts with "cs", so
     * chunking ignores them.
     */
    protected void writeStats(IStagedResource resourceRowChecksum, CompareTableStatus status,
            boolean isSource) {
        try (CsvWriter writer = new CsvWriter(resourceRowChecksum.getOutputStream(true), ',', Charset.defaultCharset())){            
            writer.write("stats_columns");
            if (isSource) {
                writer.writeRecord(new String[] { "sourceRowCount", 
                        "sourceRowExtractMillis", 
                        "sourceRowChecksumMillis",
                        "sourceRowExtractSize",
                        "sourceRowSortMillis",
                        "sourceInflightCount",
                        "sourceInflightMillis"});
            } else {
                writer.writeRecord(new String[] { "targetRowCount", 
                        "targetRowExtractMillis", 
                        "targetRowChecksumMillis",
                        "targetRowExtractSize",
                        "targetRowSortMillis",
                        "targetInflightCount",
                        "targetInflightMillis"});
            }
            writer.write("stats");
            if (isSource) {
                writer.writeRecord(new String[] { 
                        String.valueOf(status.getSourceRowCount()), 
                        String.valueOf(status.getSourceRowExtractMillis()),
                        String.valueOf(status.getSourceRowChecksumMillis()),
                        String.valueOf(status.getSourceRowExtractSize()),
                        String.valueOf(status.getSourceRowSortMillis()),
                        String.valueOf(status.getSourceInflightCount()),
                        String.valueOf(status.getSourceInflightMillis())
                        });
            } else {
                writer.writeRecord(new String[] { 
                        String.valueOf(status.getTargetRowCount()), 
                        String.valueOf(status.getTargetRowExtractMillis()),
                        String.valueOf(status.getTargetRowChecksumMillis()),
                        String.valueOf(status.getTargetRowExtractSize()),
                        String.valueOf(status.getTargetRowSortMillis()),
                        String.valueOf(status.getTargetInflightCount()),
                        String.valueOf(status.getTargetInflightMillis())
                        });
            }
        } catch (IOException e) {
            throw new IoException(e);
        } finally {
            resourceRowChecksum.close();
        }       
    }

    /**
     * Collects key strings for changes to this table that are still pending. Only when a channel
     * is found does it look at batches for the other node on that channel and at data not yet
     * routed from the first data gap. In that case it also records the count and elapsed time on
     * the status. With no channel it returns an empty set and the status is left unchanged.
     */
    protected Set<String> findInflightPks(CompareTableStatus tableStatus, Table table, boolean isSource) {
        
        long ts = System.currentTimeMillis();
        Set<String> inflightPks = new HashSet<String>();
        
        String channelId = findChannelId(tableStatus, table, isSource);
        if (channelId != null) {        
            log.info("Querying inflight data for compare request {} for table {}", 
                    tableStatus.getNodeCompareIdStep(), table.getName());
            
            // The limit from compare.max.inflight.count, default 10000, is handed to the row
            // mapper.
            int maxCount = engine.getParameterService().getInt("compare.max.inflight.count", 10000);
            InflightRowMapper mapper = new InflightRowMapper(table.getName(), maxCount);
            IDatabasePlatform platform = engine.getDatabasePlatform();
    
            long minBatchId = engine.getSqlTemplate().queryForLong(sqlMap.getSql("inflightMinBatchId"),
                    isSource ? tableStatus.getTargetNodeId() : tableStatus.getSourceNodeId(), channelId);
            if (minBatchId > 0) {
                // A zero or lower id from either lookup ends the batch search, and the unrouted
                // search below still runs.
                long minDataId = engine.getSqlTemplate().queryForLong(sqlMap.getSql("inflightMinDataId"), minBatchId);
                List<CsvData> datas = null;
                if (minDataId > 0) {
                    datas = engine.getSqlTemplate().query(
                            sqlMap.getSql("inflightData"), mapper,
                            new Object[] { minDataId, isSource ? tableStatus.getSourceTableName() : tableStatus.getTargetTableName() }, 
                            new int[] { engine.getSymmetricDialect().getSqlTypeForIds(), Types.VARCHAR });
                    log.info("Found {} inflight data in batches for table {}", 
                            datas.size(), table.getName());
                    addInflightPks(inflightPks, datas, table);
                }
            }
            
            List<DataGap> gaps = engine.getRouterService().getDataGaps();
            if (gaps != null && gaps.size() > 0) {
                // Look at unrouted data starting from the first data gap
                long minStartId = gaps.get(0).getStartId();
                String selectDataUnroutedKey = "selectDataUnrouted";
                // Picks the query variant with the "NotExists" suffix when the database info
                // reports canDeleteUsingExists.
                if (platform.getDdlBuilder().getDatabaseInfo().canDeleteUsingExists()) {
                    selectDataUnroutedKey += "NotExists";
                }
                List<CsvData> datas = engine.getSqlTemplate().query(
                        sqlMap.getSql(selectDataUnroutedKey), 
                        mapper,
                        new Object[] { table.getName(), minStartId },
                        new int[] { Types.VARCHAR, engine.getSymmetricDialect().getSqlTypeForIds() });
                log.info("Found {} unrouted data for table {}", 
                        datas.size(), table.getName());
                addInflightPks(inflightPks, datas, table);
            }
            if (isSource) {
                tableStatus.setSourceInflightMillis(System.currentTimeMillis() - ts);
                tableStatus.setSourceInflightCount(inflightPks.size());
            } else {
                tableStatus.setTargetInflightMillis(System.currentTimeMillis() - ts);
                tableStatus.setTargetInflightCount(inflightPks.size());
            }
        }
        
        return inflightPks;
    }

    /**
     * Returns the channel of the trigger router that covers the table, or null when none is found.
     * The source side looks it up by the request's trigger and router ids. The target side goes
     * through the target table's trigger history and the source node's group.
     */
    protected String findChannelId(CompareTableStatus tableStatus, Table table, boolean isSource) {

        TriggerRouter triggerRouter = null;
        String channelId = null;
        
        if (isSource) {
            triggerRouter = engine.getTriggerRouterService().findTriggerRouterById(
                    tableStatus.getCompareRequest().getTriggerId(), 
                    tableStatus.getCompareRequest().getRouterId(), false);

        } else {
            TriggerHistory triggerHist = engine.getTriggerRouterService().findTriggerHistory(
                    tableStatus.getTargetCatalogName(), tableStatus.getTargetSchemaName(), tableStatus.getTargetTableName());
            if (triggerHist != null) {
                Node sourceNode = engine.getNodeService().findNode(tableStatus.getSourceNodeId());
                if (sourceNode != null) {
                    Map<Integer,TriggerRouter> map = engine.getTriggerRouterService()
                            .getTriggerRoutersByTriggerHist(sourceNode.getNodeGroupId(), false);
                    triggerRouter = map.get(triggerHist.getTriggerHistoryId());
                }
            }
        }
        if (triggerRouter != null) {
            channelId = triggerRouter.getTrigger().getChannelId();
        }
        return channelId;
    }

    /**
     * Prefers the parsed pkData and otherwise takes the first pkColumns.length values of rowData.
     * A record that has neither, or whose rowData is too short, is skipped. The values are
     * converted to objects by the platform with the dialect's binary encoding, then joined with
     * "|" as in extractRows.
     */
    protected void addInflightPks(Set<String> inflightPks, List<CsvData> datas, Table table) {
        IDatabasePlatform platform = engine.getDatabasePlatform();
        BinaryEncoding encoding = engine.getSymmetricDialect().getBinaryEncoding();
        Column[] pkColumns = table.getPrimaryKeyColumns();
        for (CsvData data : datas) {
            
            String[] pkData = data.getParsedData("pkData");
            if (pkData == null) {
                String[] rowData = data.getParsedData("rowData");
                if (rowData != null && rowData.length >= pkColumns.length) {
                    pkData = ArrayUtils.subarray(data.getParsedData("rowData"), 0, pkColumns.length);
                }
            }
            if (pkData != null) {
                Object[] values = platform.getObjectValues(encoding, pkData, pkColumns);
                StringBuilder pkString = new StringBuilder();
                for (Object value : values) {
                    pkString.append(pkValueToString(value));
                    pkString.append("|");
                }
                inflightPks.add(pkString.toString());
            }
        }
    }

    /**
     * Gives key values as text: BigDecimal in plain notation, so a value written as 1E+3 becomes
     * "1000", byte arrays as hex, and null as null.
     */
    protected String pkValueToString(Object obj) {
        if (obj != null) {
            if (obj instanceof String) {
                return ((String) obj);
            } else if (obj instanceof BigDecimal) {
                return ((BigDecimal) obj).toPlainString();
            } else if (obj instanceof byte[]) { 
                return Hex.encodeHexString((byte[]) obj);
            } else {
                return obj.toString();
            }
        } else {
            return null;
        }
    }
    
}
