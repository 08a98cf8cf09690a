/*
 * Tests that need a running MariaDB, reached through environment variables with local defaults,
 * and that use the engine's log miner service with incoming transactions turned on. Each test sets
 * up its own engine without starting it, creates a work table and drops it in a finally block. The
 * first test makes the incoming batch listener calls by hand around one committed insert, then
 * compares the saved context value with the server's current GTID position. The second registers a
 * trigger for a table and mines the binlog once to set the start. It then loads a batch from node
 * 001, writes one local row and mines again, checking what reached the data table.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ILogMinerService;

/**
 * On MariaDB with ROW binlog (as .ci/run sets it up) a loaded batch is recorded as an incoming
 * transaction under the sequence of the GTID its commit wrote, the id the binlog miner gives the
 * mined rows, so loopback prevention can match them; and the binlog miner captures a row written
 * to a table with a trigger into the data table under that id, but not the rows of a
 * batch loaded from another node.
 */
class MariaDbIncomingTransactionTest {

    /**
     * Returns the environment variable, or the given default when the variable is unset or empty.
     */
    private static String env(String name, String value) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? value : v;
    }

    private static Properties engineProperties() {
        Properties p = new Properties();
        p.setProperty("engine.name", "incoming-maria");
        p.setProperty("group.id", "corp");
        p.setProperty("external.id", "000");
        p.setProperty("sync.url", "http://localhost:1/sync/incoming-maria");
        p.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        p.setProperty("db.url", env("MARIADB_URL", "jdbc:mariadb://localhost:3306/symtest"));
        p.setProperty("db.user", env("DB_TEST_USER", "symtest"));
        p.setProperty("db.password", env("DB_TEST_PASSWORD", "symtest"));
        p.setProperty("start.log.miner.job", "true");
        p.setProperty("load.only", "true");
        // Turns on the recording of loaded batches as incoming transactions, which both tests
        // check.
        p.setProperty("log.miner.use.incoming.transactions", "true");
        return p;
    }

    @Test
    void committedBatchIsRecordedUnderItsGtidSequence() {
        ClientSymmetricEngine engine = new ClientSymmetricEngine(engineProperties(), false);
        try {
            engine.setup();
            engine.getSqlTemplate().update("create table if not exists incoming_loop (id int primary key)");
            LogMinerService service = (LogMinerService) engine.getExtensionService().getExtensionPoint(ILogMinerService.class);
            // A LOAD batch with id 5 on the default channel between nodes 001 and 000, and 001 is
            // the node id expected in the saved value.
            DataContext context = new DataContext(new Batch(Batch.BatchType.LOAD, 5, "default", BinaryEncoding.NONE, "001", "000", false));
            ISqlTransaction transaction = engine.getTargetDialect().getPlatform().getSqlTemplate().startSqlTransaction();
            try {
                // The transaction goes into the context before batchStarted, so the service works
                // on the same transaction that the insert uses.
                context.put(DataContext.TARGET_TRANSACTION, transaction);
                service.batchStarted(context, engine.getSymmetricDialect());
                transaction.prepareAndExecute("insert into incoming_loop values (?)", 1);
                // The commit comes before batchCommitted, so the commit's GTID exists when the
                // service records it.
                transaction.commit();
                service.batchCommitted(context, engine.getSymmetricDialect());
            } finally {
                transaction.close();
            }
            // MariaDB reports the position as domain-server-sequence, so "0-1-42" gives the
            // sequence "42".
            String position = engine.getSqlTemplate().queryForString("select @@gtid_binlog_pos");
            String sequence = position.substring(position.lastIndexOf('-') + 1);
            String saved = engine.getContextService().getString("log.miner.incoming.transactions");
            // With sequence 42 the saved value must start with "42:001:".
            assertTrue(saved != null && saved.startsWith(sequence + ":001:"), saved + " / " + position);
        } finally {
            engine.getSqlTemplate().update("drop table if exists incoming_loop");
            engine.stop();
        }
    }

    @Test
    void binlogMinerCapturesInsertUnderGtidSequence() throws InterruptedException {
        ClientSymmetricEngine engine = new ClientSymmetricEngine(engineProperties(), false);
        try {
            engine.setup();
            engine.getSqlTemplate().update("create table if not exists rd2_mine (id int primary key, name varchar(20), code char(4))");
            // Clears earlier captures of this table, so the counts below see only this run.
            engine.getSqlTemplate().update("delete from " + engine.getTablePrefix() + "_data where table_name = ?", "rd2_mine");
            Trigger trigger = new Trigger("rd2_mine", "default");
            trigger.setTriggerId("rd2_mine");
            Router router = new Router("rd2_router", new NodeGroupLink("corp", "store"));
            TriggerRouter triggerRouter = new TriggerRouter(trigger, router);
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveRouter(router);
            engine.getTriggerRouterService().saveTriggerRouter(triggerRouter, false);
            // Builds the capture for rd2_mine from the trigger just saved.
            engine.getTriggerRouterService().syncTriggers();
            LogMinerService service = (LogMinerService) engine.getExtensionService().getExtensionPoint(ILogMinerService.class);
            // the binlog index names its files relative to the server's data directory
            engine.getParameterService().saveParameter("log.miner.mariadb.directory",
                    engine.getSqlTemplate().queryForString("select @@datadir"), "test");

            // the first run sets the position; binlog events carry whole seconds
            service.mineData(true);
            // Waits more than one second because binlog events carry whole seconds, so later
            // events fall after the saved position.
            Thread.sleep(1100);
            // a batch loaded from node 001 is recorded as incoming, so only the local row is mined
            engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel,default\nbatch,61\ntable,rd2_mine\nkeys,id\n"
                    + "columns,id,name\ninsert,\"1\",\"a\"\ninsert,\"2\",\"b\"\ncommit,61\n");
            // Row 3 is written locally, and it is the only row expected in the data table.
            engine.getSqlTemplate().update("insert into rd2_mine values (?, ?, ?)", 3, "x", "ab");
            // Read right after the local insert, so its sequence is the one that insert's commit
            // wrote.
            String position = engine.getSqlTemplate().queryForString("select @@gtid_binlog_pos");
            Thread.sleep(1100);
            service.mineData(true);

            // Exactly one row: the two loaded rows were recognised as incoming and skipped.
            assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from " + engine.getTablePrefix() + "_data where table_name = ?",
                    "rd2_mine"));
            // The captured insert carries the GTID sequence as its transaction id.
            assertEquals(position.substring(position.lastIndexOf('-') + 1), engine.getSqlTemplate().queryForString(
                    "select transaction_id from " + engine.getTablePrefix() + "_data where table_name = ? and event_type = ?", "rd2_mine", "I"));
            // a CHAR column comes as text, not as the byte array's description
            assertEquals("\"3\",\"x\",\"ab\"", engine.getSqlTemplate().queryForString(
                    "select row_data from " + engine.getTablePrefix() + "_data where table_name = ?", "rd2_mine"));
            // The trigger router is removed so the next run does not keep capturing this table.
            engine.getTriggerRouterService().deleteTriggerRouter(triggerRouter);
            engine.getTriggerRouterService().syncTriggers();
        } finally {
            // The binlog directory parameter is removed before the table is dropped and the engine
            // stopped.
            engine.getParameterService().deleteParameter("000", "corp", "log.miner.mariadb.directory");
            engine.getSqlTemplate().update("drop table if exists rd2_mine");
            engine.stop();
        }
    }
}
