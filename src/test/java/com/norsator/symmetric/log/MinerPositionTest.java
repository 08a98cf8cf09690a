package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsator.symmetric.H2Engines;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ClientSymmetricEngine;

/**
 * What miners hand back to LogMinerService when a run ends: the commit of the mined rows and the
 * open markers kept for the next run.
 */
class MinerPositionTest {

    private ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() {
        Properties p = H2Engines.properties("mpt", "corp", "000", "mpt" + System.nanoTime());
        p.remove("sync.url");
        engine = new ClientSymmetricEngine(p, false);
        engine.setup();
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
    }

    @Test
    void streamReaderCommitsTheMinedRows() {
        engine.getSqlTemplate().update("create table MINED (ID integer primary key)");
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        transaction.prepareAndExecute("insert into MINED values (?)", 1);
        new StreamChangeDataReader(engine).savePositionAndCommit(transaction);
        transaction.rollback();
        transaction.close();
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from MINED"));
    }

    @Test
    void changeTableMinerKeepsOpenMarkersOnClose() {
        MsSqlChangeTableMiner miner = new MsSqlChangeTableMiner(engine);
        miner.logMarkersByTable.put("dbo.item", new OpenTransaction("7", 120));
        miner.close();
        assertEquals(1, miner.openTransactions.size());
        assertEquals(120, miner.openTransactions.iterator().next().getStartId());
    }
}
