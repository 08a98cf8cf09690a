/*
 * Sets up, without starting it, an engine whose log-mining job is switched on against PostgreSQL,
 * gives it a logical replication slot, and then writes enough rows for the slot to hold back
 * several megabytes of WAL. The postgresWal listener is picked from the engine's extension points
 * by its monitor type and checked twice. The first check runs while start.log.miner.job is true
 * and expects at least 3 MB. The second runs after that parameter is saved as false and reread,
 * and expects 0. The finally block drops the table, the slot and the engine's tables so that a
 * rerun can create the slot again.
 */
package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.console.model.Monitor;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ClientSymmetricEngine;

/**
 * The postgresWal monitor type on the PostgreSQL that .ci/run provides, checked as the
 * engine's Monitor job checks it, on an engine that mines the log (which the licence check stops
 * from starting, so the engine is only set up): the WAL that its replication slot holds back, in
 * MB.
 */
class PostgresWalMonitorTest {

    @Test
    void walHeldBackByTheSlotIsReportedInMegabytes() {
        Properties p = new Properties();
        p.setProperty("db.driver", "org.postgresql.Driver");
        p.setProperty("db.url", System.getenv().getOrDefault("PG_URL", "jdbc:postgresql://localhost:5432/symtest"));
        p.setProperty("db.user", System.getenv().getOrDefault("DB_TEST_USER", "symtest"));
        p.setProperty("db.password", System.getenv().getOrDefault("DB_TEST_PASSWORD", "symtest"));
        p.setProperty("engine.name", "walmon");
        p.setProperty("group.id", "corp");
        p.setProperty("external.id", "000");
        p.setProperty("sync.url", "http://localhost:1/sync/walmon");
        p.setProperty("sync.table.prefix", "walmon");
        p.setProperty("start.log.miner.job", "true");
        p.setProperty("postgres.log.miner.slot.name", "walmon_slot");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(p, false);
        engine.setup();
        ISqlTemplate template = engine.getSqlTemplate();
        try {
            // The slot is created through query rather than update because the select returns a
            // row.
            template.query("select pg_create_logical_replication_slot('walmon_slot', 'test_decoding')");
            template.update("create table walmon_fill (id integer, pad varchar(1000))");
            // 4000 rows with 1000 characters of padding each come to about 4,000,000 bytes, or 3.8
            // MiB, before row overhead, so the floor of 3 MB leaves room for rounding down.
            template.update("insert into walmon_fill select g, repeat('x', 1000) from generate_series(1, 4000) g");

            MonitorListener wal = engine.getExtensionService().getExtensionPointList(MonitorListener.class).stream()
                    .filter(l -> l.getMonitorType().equals("postgresWal")).findFirst().get();
            long megabytes = wal.check(Monitor.createSystemMonitor("wal", "ALL", "postgresWal", 1, 1, 1, 200, 1, false, false))
                    .getValue();
            assertTrue(megabytes >= 3, String.valueOf(megabytes));

            // The slot still exists and still holds the WAL here, so the expected 0 can only come
            // from the parameter being false; rereading makes the saved value the one in effect
            // for the second check.
            engine.getParameterService().saveParameter("start.log.miner.job", false, "test");
            engine.getParameterService().rereadParameters();
            assertEquals(0, wal.check(Monitor.createSystemMonitor("wal", "ALL", "postgresWal", 1, 1, 1, 200, 1, false, false))
                    .getValue());
        } finally {
            template.update("drop table if exists walmon_fill");
            // Selecting the drop from pg_replication_slots drops the slot only if it exists, so
            // cleanup also passes when the test failed before creating it.
            template.query("select pg_drop_replication_slot(slot_name) from pg_replication_slots where slot_name = 'walmon_slot'");
            engine.uninstall();
        }
    }
}
