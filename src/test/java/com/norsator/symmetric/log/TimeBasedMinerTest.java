/*
 * Runs time-based capture against tables in an engine's H2 database. A LogTrigger names a capture
 * column, and the miner reads rows whose value in that column lies in a window, through the open,
 * hasData/readData and close cycle. With explicit start and end ids the window is [start, end).
 * Without them, a numeric column starts from the position saved in the context table under a
 * per-table key. After a run, that position is one past the highest value read, or unchanged when
 * nothing was read.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsator.symmetric.H2Engines;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * Time-based capture on an H2 database: rows whose capture column lies in the half-open
 * window [start, end) are mined; numeric columns resume from the position saved per table; a
 * trigger's insert condition keeps only the mined rows that meet it.
 */
class TimeBasedMinerTest {

    private ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() {
        Properties p = H2Engines.properties("tbm", "corp", "000", "tbm" + System.nanoTime());
        p.remove("sync.url");
        engine = new ClientSymmetricEngine(p, false);
        engine.setup();
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
    }

    /**
     * The map key is the table's fully qualified name using the platform's default catalog and
     * schema, which is how the miner finds the trigger for the table. ID is always given as the
     * key column.
     */
    private Map<String, LogTrigger> logTriggerMap(String table, String captureColumn, String columns) {
        Trigger trigger = new Trigger(table, "default");
        trigger.setSyncOnInsert(true);
        trigger.setTimeBasedCaptureColumn(captureColumn);
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        Map<String, LogTrigger> map = new HashMap<>();
        map.put(Table.getFullyQualifiedTableName(platform.getDefaultCatalog(), platform.getDefaultSchema(), table),
                new LogTrigger(trigger, new TriggerHistory(table, "ID", columns)));
        return map;
    }

    /**
     * Each change is recorded as the key data and the row data joined by "|". Values come back
     * quoted, numbers included, as in "\"1\"".
     */
    private List<String> mine(TimeBasedMiner miner) throws MinerException {
        List<String> rows = new ArrayList<>();
        miner.open();
        while (miner.hasData()) {
            Data data = miner.readData();
            rows.add(data.getPkData() + "|" + data.getRowData());
        }
        miner.close();
        return rows;
    }

    @Test
    void timeWindowIsHalfOpen() throws MinerException {
        engine.getSqlTemplate().update("create table ITEM (ID integer primary key, NAME varchar(20), CHANGED timestamp)");
        // Rows 0 to 3 are stamped t, t+1000, t+2000 and t+3000 ms. The window [t+1000, t+3000)
        // keeps rows 1 and 2 and leaves out row 3, which lies exactly at the end.
        long t = 1_700_000_000_000L;
        for (int i = 0; i < 4; i++) {
            engine.getSqlTemplate().update("insert into ITEM values (?, ?, ?)", i, "n" + i, new Timestamp(t + i * 1000L));
        }
        TimeBasedMiner miner = new TimeBasedMiner(engine);
        miner.setLogTriggerMap(logTriggerMap("ITEM", "CHANGED", "ID,NAME"));
        miner.setStartId(t + 1000);
        miner.setEndId(t + 3000);
        assertEquals(List.of("\"1\"|\"1\",\"n1\"", "\"2\"|\"2\",\"n2\""), mine(miner));
    }

    @Test
    void numericColumnResumesFromSavedPosition() throws MinerException {
        engine.getSqlTemplate().update("create table ORDERS (ID integer primary key, VERSION integer)");
        for (int i = 1; i <= 3; i++) {
            engine.getSqlTemplate().update("insert into ORDERS values (?, ?)", i, i * 2);
        }
        // The position is stored in the context table under "log.miner.next.id." plus the table's
        // fully qualified name.
        String key = "log.miner.next.id." + engine.getTargetDialect().getTargetPlatform()
                .getTableFromCache(null, null, "ORDERS", false).getFullyQualifiedTableName();
        TimeBasedMiner miner = new TimeBasedMiner(engine);
        miner.setLogTriggerMap(logTriggerMap("ORDERS", "VERSION", "ID,VERSION"));

        // no saved position: the window starts at the highest key, 3
        miner.setTransaction(engine.getSqlTemplate().startSqlTransaction());
        // The VERSION values are 2, 4 and 6; reading from 3 yields rows 2 and 3, and the saved
        // position becomes 6 + 1 = 7.
        assertEquals(List.of("\"2\"|\"2\",\"4\"", "\"3\"|\"3\",\"6\""), mine(miner));
        assertEquals(7, engine.getContextService().getLong(key));

        // From position 7, VERSION 7 is read and the position becomes 8. VERSION 5 lies below the
        // saved position and is never mined.
        engine.getSqlTemplate().update("insert into ORDERS values (?, ?)", 4, 7);
        engine.getSqlTemplate().update("insert into ORDERS values (?, ?)", 5, 5);
        miner.setTransaction(engine.getSqlTemplate().startSqlTransaction());
        assertEquals(List.of("\"4\"|\"4\",\"7\""), mine(miner));
        assertEquals(8, engine.getContextService().getLong(key));

        // an empty window keeps the position
        miner.setTransaction(engine.getSqlTemplate().startSqlTransaction());
        assertEquals(List.of(), mine(miner));
        assertEquals(8, engine.getContextService().getLong(key));

        // rows read out of capture column order resume after the highest value read
        engine.getSqlTemplate().update("insert into ORDERS values (?, ?)", 6, 10);
        engine.getSqlTemplate().update("insert into ORDERS values (?, ?)", 7, 9);
        miner.setTransaction(engine.getSqlTemplate().startSqlTransaction());
        // Both 10 and 9 are at or above 8, so both rows are read. The new position is 10 + 1 = 11,
        // taken from the highest value read, not from the last row.
        assertEquals(List.of("\"6\"|\"6\",\"10\"", "\"7\"|\"7\",\"9\""), mine(miner));
        assertEquals(11, engine.getContextService().getLong(key));
    }

    @Test
    void insertConditionKeepsMatchingMinedRows() throws MinerException {
        // STATUS is the first column, so a null status leaves the first field of the row data
        // empty.
        engine.getSqlTemplate().update("create table STOCK (STATUS varchar(10), ID integer primary key, CHANGED timestamp)");
        long t = 1_700_000_000_000L;
        String[] statuses = {"OK", "HOLD", null};
        for (int i = 0; i < 3; i++) {
            engine.getSqlTemplate().update("insert into STOCK values (?, ?, ?)", statuses[i], i, new Timestamp(t));
        }
        TimeBasedMiner miner = new TimeBasedMiner(engine);
        Map<String, LogTrigger> map = logTriggerMap("STOCK", "CHANGED", "STATUS,ID");
        // All three rows are stamped t, and the condition keeps OK (id 0) and the null status (id
        // 2) but drops HOLD (id 1).
        map.values().iterator().next().getTrigger().setSyncOnInsertCondition("STATUS=OK or STATUS=NULL");
        miner.setLogTriggerMap(map);
        // A window one millisecond wide, [t, t+1), holds exactly the rows stamped t.
        miner.setStartId(t);
        miner.setEndId(t + 1);
        // a null first column leaves its field empty
        assertEquals(List.of("\"0\"|\"OK\",\"0\"", "\"2\"|,\"2\""), mine(miner));
    }
}
