/*
 * Two separate tests of the log miner service, neither of which starts a working engine. The first
 * prepares a database with one engine, backdates that node's registration by two hours and
 * destroys it. A second engine on the same database, with the log miner job turned on, then
 * exposes LogMinerService both as the ILogMinerService extension and as an incoming batch
 * listener, and its start is refused. The second test points a Snowflake platform at a port that
 * refuses connections. A spied engine returns a mocked dialect for that platform, so mining fails
 * inside the driver's connect call.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.impl.LicenseException;
import com.norsator.symmetric.db.LocalProxy;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;

import java.sql.Timestamp;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.IIncomingBatchListener;
import org.norsator.symmetric.service.ILogMinerService;

/**
 * Log-based capture is joined through the extension list, and an engine that would run
 * the log miner job is refused without a licence key.
 */
class LogMinerServiceTest {

    /**
     * Both tests and both engines in the first test use the fixed database name "logminer", so the
     * second engine sees what the first engine set up.
     */
    private static Properties properties(boolean logMining) {
        Properties p = H2Engines.properties("corp-000", "corp", "000", "logminer");
        p.setProperty("start.log.miner.job", Boolean.toString(logMining));
        return p;
    }

    @Test
    void logMinerJobIsJoinedAndRefusedWithoutKey() {
        // a registration server is spared for ten minutes after it registered
        ClientSymmetricEngine first = new ClientSymmetricEngine(properties(false), false);
        first.setup();
        // Two hours back, 7,200,000 ms, which is well past the ten-minute grace the comment above
        // describes.
        first.getSqlTemplate().update("update sym_node_security set registration_time = ?",
                new Timestamp(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));
        // The first engine is only needed to create and seed the database.
        first.destroy();

        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties(true), false);
        ILogMinerService service = engine.getExtensionService().getExtensionPoint(ILogMinerService.class);
        assertTrue(service instanceof LogMinerService);
        // The same instance is registered as an incoming batch listener.
        assertTrue(engine.getExtensionService().getExtensionPointList(IIncomingBatchListener.class).contains(service));
        // start is expected to throw, and the message tail is checked so that a licence error for
        // a different reason would not pass.
        LicenseException e = assertThrows(LicenseException.class, engine::start);
        assertTrue(e.getMessage().endsWith(" log mining is unavailable"), e.getMessage());
        // The refusal leaves the engine not started.
        assertFalse(engine.isStarted());
        engine.destroy();
    }

    /** As the log miner job would past the licence check, the Snowflake stream reader reaches its driver's connection call. */
    @Test
    void snowflakeMinerReachesTheDriver() throws Exception {
        Properties connection = new Properties();
        connection.setProperty("db.driver", "net.snowflake.client.jdbc.SnowflakeDriver");
        // The driver connects to a local closed port, and loginTimeout=2 keeps the attempt short.
        connection.setProperty("db.url", "jdbc:snowflake://127.0.0.1:" + LocalProxy.closedPort() + "/?db=sym&ssl=off&loginTimeout=2&disablePlatformDetection=true");
        connection.setProperty("db.user", "sym");
        connection.setProperty("db.password", "x");
        SnowflakeDatabasePlatform snowflake = new SnowflakeDatabasePlatform(BasicDataSourceFactory.create(new TypedProperties(connection)),
                new SqlTemplateSettings());
        // A spy, so the real engine is set up while getTargetDialect alone is replaced.
        ClientSymmetricEngine engine = spy(new ClientSymmetricEngine(properties(false), false));
        try {
            engine.setup();
            ISymmetricDialect dialect = mock(ISymmetricDialect.class);
            when(dialect.getPlatform()).thenReturn(snowflake);
            when(dialect.getTargetPlatform()).thenReturn(snowflake);
            // doReturn rather than when(), because when() would call the real getTargetDialect on
            // the spy while stubbing.
            doReturn(dialect).when(engine).getTargetDialect();
            LogMinerService service = new LogMinerService();
            // The service is built by hand and given the spied engine, so it reaches the mocked
            // dialect and thus the Snowflake platform.
            service.setSymmetricEngine(engine);
            Exception e = assertThrows(Exception.class, () -> service.mineDataForTables(
                    engine.getStatisticManager().newProcessInfo(new ProcessInfoKey("000", null, ProcessType.LOG_MINER_JOB))));
            // String.valueOf(e) includes both the exception's class and its message, and the
            // refused connection may appear in either.
            assertTrue(String.valueOf(e).contains("Connection refused"), String.valueOf(e));
        } finally {
            engine.destroy();
        }
    }
}
