/*
 * Tests log-based capture against a live PostgreSQL database, using a load-only engine whose
 * settings come from engineProperties, with environment variables able to replace the connection
 * defaults. Each test builds its own engine and runs setup. It then saves a trigger, router and
 * trigger-router and calls syncTriggers before mining, since the assertions on the log trigger map
 * and the slot come after that sync. Mining is driven by two mineData(true) calls: the first marks
 * where capture starts, and the second picks up the changes made between them. In finally, each
 * test drops its table and stops the engine; the first test also drops a leftover slot so the next
 * run starts without one.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.log.MinerException;
import com.norsator.symmetric.log.PostgresLogMiner;

import java.sql.Timestamp;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ILogMinerService;

/**
 * On PostgreSQL with wal_level=logical (as .ci/run sets it up), a load-only log-mining node
 * creates its replication slot when a user table gets a trigger and drops it when none is left,
 * keys its log triggers by schema.table, the name test_decoding gives a row, and mines an
 * insert through the slot into the data table with COPY, also after a scan that was closed
 * without its commit; with time.based.capture a row
 * whose capture column falls in the run's window is mined instead.
 */
class PostgresLogCaptureTest {

    /**
     * Falls back to the given default when the variable is unset or set to an empty string, so an
     * exported but blank PG_URL still reaches the local database.
     */
    private static String env(String name, String value) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? value : v;
    }

    private static Properties engineProperties() {
        Properties p = new Properties();
        p.setProperty("engine.name", "pglog");
        p.setProperty("group.id", "corp");
        p.setProperty("external.id", "000");
        p.setProperty("sync.url", "http://localhost:1/sync/pglog");
        p.setProperty("db.driver", "org.postgresql.Driver");
        // as the database wizard's PostgreSQL URL: the slot's LSN is bound as text
        String url = env("PG_URL", "jdbc:postgresql://localhost:5432/symtest");
        // Picks the separator from the URL: the default becomes
        // "…/symtest?stringtype=unspecified", while a URL such as "…/symtest?ssl=true" becomes
        // "…?ssl=true&stringtype=unspecified".
        p.setProperty("db.url", url + (url.contains("?") ? "&" : "?") + "stringtype=unspecified");
        p.setProperty("db.user", env("DB_TEST_USER", "symtest"));
        p.setProperty("db.password", env("DB_TEST_PASSWORD", "symtest"));
        p.setProperty("start.log.miner.job", "true");
        p.setProperty("load.only", "true");
        p.setProperty("postgres.log.miner.slot.name", "pglog_slot");
        return p;
    }

    @Test
    void slotFollowsTriggersAndTriggersAreKeyedAsDecoded() throws MinerException {
        ClientSymmetricEngine engine = new ClientSymmetricEngine(engineProperties(), false);
        // Counts only the slot with this engine's configured name in the connected database; the
        // test expects 1 while a trigger exists and 0 after the last one is removed.
        String slots = "select count(*) from pg_replication_slots where database = current_database() and slot_name = 'pglog_slot'";
        try {
            engine.setup();
            // Clears data rows left for this table by earlier runs, so the single-value read of
            // row_data further down finds only this run's insert.
            engine.getSqlTemplate().update("delete from " + engine.getTablePrefix() + "_data where table_name = ?", "pglog_item");
            engine.getSqlTemplate().update("create table if not exists pglog_item (id integer primary key)");
            LogMinerService service = (LogMinerService) engine.getExtensionService().getExtensionPoint(ILogMinerService.class);
            Trigger trigger = new Trigger();
            trigger.setTriggerId("pglog_item");
            trigger.setSourceTableName("pglog_item");
            trigger.setChannelId("default");
            Router router = new Router("pglog_router", new NodeGroupLink("corp", "store"));
            TriggerRouter triggerRouter = new TriggerRouter(trigger, router);
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveRouter(router);
            engine.getTriggerRouterService().saveTriggerRouter(triggerRouter, false);
            // The sync is what the next two assertions check: the log trigger map gains the table
            // and the replication slot exists.
            engine.getTriggerRouterService().syncTriggers();

            // The key is schema-qualified as decoded; on failure the message lists the keys
            // actually present.
            assertTrue(service.getLogTriggerMap().containsKey("public.pglog_item"), service.getLogTriggerMap().keySet().toString());
            assertEquals(1, engine.getSqlTemplate().queryForInt(slots));

            // the first run sets the position; the next mines the insert and COPYs it into the data table
            service.mineData(true);
            engine.getSqlTemplate().update("insert into pglog_item values (?)", 7);
            // a scan read to its end whose write fails is closed uncommitted; its changes stay in the slot
            PostgresLogMiner failedScan = new PostgresLogMiner(engine);
            failedScan.setLogTriggerMap(service.getLogTriggerMap());
            failedScan.open();
            // The first call returns the single insert and the second reaches the end of the scan;
            // closing without committing must leave the change in the slot for the next mineData
            // run.
            assertTrue(failedScan.hasData());
            assertFalse(failedScan.hasData());
            failedScan.close();
            service.mineData(true);
            // row_data holds the captured primary key value, so id 7 reads back as "7".
            assertEquals("7", engine.getSqlTemplate().queryForString(
                    "select row_data from " + engine.getTablePrefix() + "_data where table_name = ? and event_type = ?", "pglog_item", "I"));

            engine.getTriggerRouterService().deleteTriggerRouter(triggerRouter);
            engine.getTriggerRouterService().syncTriggers();
            // With its only trigger-router deleted and synced, the table no longer has a trigger,
            // so the slot count must drop to 0.
            assertEquals(0, engine.getSqlTemplate().queryForInt(slots));
        } finally {
            engine.getSqlTemplate().update("drop table if exists pglog_item");
            // Runs even when an assertion failed earlier; a slot left behind would make the next
            // run's count start at 1.
            if (engine.getSqlTemplate().queryForInt(slots) > 0) {
                // pg_drop_replication_slot is called through a select, because queryForInt is how
                // this template runs a function call.
                engine.getSqlTemplate().queryForInt("select count(*) from pg_drop_replication_slot('pglog_slot')");
            }
            engine.stop();
        }
    }

    @Test
    void timeBasedCaptureMinesRowsChangedInTheWindow() throws InterruptedException {
        Properties p = engineProperties();
        p.setProperty("time.based.capture", "true");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(p, false);
        Trigger trigger = new Trigger("rd2_tb", "default");
        trigger.setTriggerId("rd2_tb");
        // Rows are chosen by this timestamp column instead of by the log.
        trigger.setTimeBasedCaptureColumn("changed");
        Router router = new Router("rd2_tb_router", new NodeGroupLink("corp", "store"));
        TriggerRouter triggerRouter = new TriggerRouter(trigger, router);
        try {
            engine.setup();
            engine.getSqlTemplate().update("create table if not exists rd2_tb (id integer primary key, name varchar(20), changed timestamp)");
            engine.getSqlTemplate().update("delete from " + engine.getTablePrefix() + "_data where table_name = ?", "rd2_tb");
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveRouter(router);
            engine.getTriggerRouterService().saveTriggerRouter(triggerRouter, false);
            engine.getTriggerRouterService().syncTriggers();
            LogMinerService service = (LogMinerService) engine.getExtensionService().getExtensionPoint(ILogMinerService.class);

            service.mineData(true);
            // The sleeps keep the inserts strictly between the end of the first run and the start
            // of the second.
            Thread.sleep(20);
            // Timestamp(0) falls far before the window, so row 1 must not be mined; row 2 carries
            // the current time, inside the window.
            engine.getSqlTemplate().update("insert into rd2_tb values (?, ?, ?)", 1, "old", new Timestamp(0));
            engine.getSqlTemplate().update("insert into rd2_tb values (?, ?, ?)", 2, "new", new Timestamp(System.currentTimeMillis()));
            Thread.sleep(20);
            service.mineData(true);

            String rows = "select row_data from " + engine.getTablePrefix() + "_data where table_name = ?";
            // Exactly one captured row, and it is row 2 with the values quoted as CSV.
            assertEquals(1, engine.getSqlTemplate().query(rows, new Object[] {"rd2_tb"}, null).size());
            assertTrue(engine.getSqlTemplate().queryForString(rows, "rd2_tb").startsWith("\"2\",\"new\","));
        } finally {
            // The trigger-router is built before try so this cleanup can still remove it when
            // setup or an assertion fails.
            engine.getTriggerRouterService().deleteTriggerRouter(triggerRouter);
            engine.getTriggerRouterService().syncTriggers();
            engine.getSqlTemplate().update("drop table if exists rd2_tb");
            engine.stop();
        }
    }

    /**
     * A load-only engine on an H2 runtime database syncs its trigger against the PostgreSQL
     * database that its target.db.* keys name, keeps the table's history in H2, and mines a row
     * inserted into that table into its data table in H2.
     */
    @Test
    void loadOnlyEngineOnH2CapturesItsTargetByTime() throws InterruptedException {
        Properties p = engineProperties();
        // Copies the PostgreSQL connection into target.db.* before the H2 properties are added, so
        // the target keeps the PostgreSQL values even if putAll replaces db.*.
        for (String key : new String[] { "db.driver", "db.url", "db.user", "db.password" }) {
            p.setProperty("target." + key, p.getProperty(key));
        }
        // The nanoTime suffix gives each run a fresh H2 database name.
        p.putAll(H2Engines.properties("pglog", "corp", "000", "pglogtime" + System.nanoTime()));
        p.setProperty("time.based.capture", "true");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(p, false);
        Trigger trigger = new Trigger("pglog_time", "default");
        trigger.setTriggerId("pglog_time");
        trigger.setTimeBasedCaptureColumn("changed");
        try {
            engine.setup();
            // This template writes to the PostgreSQL target, where the captured table lives.
            ISqlTemplate target = engine.getTargetDialect().getPlatform().getSqlTemplate();
            target.update("create table if not exists pglog_time (id integer primary key, changed timestamp)");
            Router router = new Router("pglog_time_router", new NodeGroupLink("corp", "store"));
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveRouter(router);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
            engine.getTriggerRouterService().syncTriggers();
            LogMinerService service = (LogMinerService) engine.getExtensionService().getExtensionPoint(ILogMinerService.class);

            service.mineData(true);
            Thread.sleep(20);
            target.update("insert into pglog_time values (?, ?)", 1, new Timestamp(System.currentTimeMillis()));
            Thread.sleep(20);
            service.mineData(true);

            // Read through the engine's own template, so the captured row is looked up in H2's
            // data table, not in the target.
            assertTrue(engine.getSqlTemplate().queryForString("select row_data from " + engine.getTablePrefix() + "_data where table_name = ?",
                    "pglog_time").startsWith("\"1\","));
        } finally {
            // The table is dropped on the target, where it was created.
            engine.getTargetDialect().getPlatform().getSqlTemplate().update("drop table if exists pglog_time");
            engine.stop();
        }
    }
}
