package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.impl.LicenseException;

import java.sql.Timestamp;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.service.IIncomingBatchListener;
import org.norsator.symmetric.service.ILogMinerService;

/**
 * Log-based capture (O1, O2) is joined through the extension list, and an engine that would run
 * the log miner job is refused without a licence key.
 */
class LogMinerServiceTest {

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
        first.getSqlTemplate().update("update sym_node_security set registration_time = ?",
                new Timestamp(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));
        first.destroy();

        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties(true), false);
        ILogMinerService service = engine.getExtensionService().getExtensionPoint(ILogMinerService.class);
        assertTrue(service instanceof LogMinerService);
        assertTrue(engine.getExtensionService().getExtensionPointList(IIncomingBatchListener.class).contains(service));
        LicenseException e = assertThrows(LicenseException.class, engine::start);
        assertTrue(e.getMessage().endsWith(" log mining is unavailable"), e.getMessage());
        assertFalse(engine.isStarted());
        engine.destroy();
    }
}
