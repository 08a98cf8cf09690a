/*
 * Checks what miners persist when a run ends. Each test gets its own H2-backed engine, with a
 * database name made unique by nanoTime. The tests cover three cases: a stream reader commits the
 * caller's transaction, the SingleStore miner moves its saved position on to the newer audit log,
 * and the change-table miner keeps per-table markers as open transactions when it is closed.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.impl.SingleStoreLogMiner;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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
        // sync.url is removed before the engine is built and set up, and the engine is destroyed
        // after each test.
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
        // savePositionAndCommit commits the transaction, so the rollback that follows has nothing
        // left to undo and the inserted row is still counted.
        new StreamChangeDataReader(engine).savePositionAndCommit(transaction);
        transaction.rollback();
        transaction.close();
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from MINED"));
    }

    @Test
    void singleStoreMinerSavesTheFirstLineOfANewAuditLog(@TempDir Path dir) throws Exception {
        // audit1 holds three lines and the saved next id is 3, which is past its last line. audit2
        // is empty and newer.
        File read = Files.writeString(dir.resolve("audit1.log"), "a\nb\nc\n").toFile();
        File fresh = Files.createFile(dir.resolve("audit2.log")).toFile();
        // The modification times are set explicitly, so which log counts as newer does not depend
        // on when the files were created.
        read.setLastModified(1000000L);
        fresh.setLastModified(2000000L);
        engine.getParameterService().saveParameter("single.store.audit.log.dir", dir.toString(), "test");
        engine.getContextService().save("log.miner.log.file.name", read.getAbsolutePath());
        engine.getContextService().save("log.miner.next.id", "3");
        SingleStoreLogMiner miner = new SingleStoreLogMiner(engine);
        miner.open();
        // The result of hasData is ignored; the call only lets the miner look past the finished
        // log before its position is saved.
        miner.hasData();
        ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
        miner.savePositionAndCommit(transaction);
        transaction.close();
        assertEquals(fresh.getAbsolutePath(), engine.getContextService().getString("log.miner.log.file.name"));
        // The default of 1 would show up if nothing were saved, so 0 proves the first line of the
        // new log was stored.
        assertEquals(0, engine.getContextService().getInt("log.miner.next.id", 1));
    }

    @Test
    void changeTableMinerKeepsOpenMarkersOnClose() {
        MsSqlChangeTableMiner miner = new MsSqlChangeTableMiner(engine);
        // The miner's fields are reached directly through package access. Closing turns the one
        // table marker into one open transaction and keeps its start id, 120.
        miner.logMarkersByTable.put("dbo.item", new OpenTransaction("7", 120));
        miner.close();
        assertEquals(1, miner.openTransactions.size());
        assertEquals(120, miner.openTransactions.iterator().next().getStartId());
    }
}
