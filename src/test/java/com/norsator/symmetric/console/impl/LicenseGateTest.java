package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;

/**
 * Without a licence key (none is made) the engine gate refuses log mining and a load-only
 * target of the project's own platforms, and the licence service that the extension
 * list registers reports no licence.
 */
class LicenseGateTest {

    private static Properties properties(String db, boolean logMining) {
        Properties p = H2Engines.properties("corp-000", "corp", "000", db);
        p.setProperty("start.log.miner.job", Boolean.toString(logMining));
        return p;
    }

    /**
     * A registration server is spared for its first ten minutes, so the server here registered two
     * hours ago.
     */
    private static void registeredLongAgo(String db) {
        ClientSymmetricEngine first = new ClientSymmetricEngine(properties(db, false), false);
        first.setup();
        first.getSqlTemplate().update("update sym_node_security set registration_time = ?",
                new java.sql.Timestamp(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));
        first.destroy();
    }

    @Test
    void logMiningEngineFailsToStart() {
        registeredLongAgo("gate1");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties("gate1", true), false);
        LicenseException e = assertThrows(LicenseException.class, engine::start);
        assertTrue(e.getMessage().startsWith("License key is expired or missing"), e.getMessage());
        assertTrue(e.getMessage().endsWith(" log mining is unavailable"), e.getMessage());
        assertFalse(engine.isStarted());
        engine.destroy();
    }

    /**
     * A load-only node whose target.db.* keys name MongoDB, a platform of the project's own,
     * is refused as it starts.
     */
    @Test
    void loadOnlyEngineOnAProjectPlatformFailsToStart() {
        registeredLongAgo("gate3");
        Properties p = properties("gate3", false);
        p.setProperty("load.only", "true");
        p.setProperty("target.db.driver", "com.mongodb.client.MongoClient");
        p.setProperty("target.db.url", "mongodb://localhost:27017/gate3");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(p, false);
        LicenseException e = assertThrows(LicenseException.class, engine::start);
        assertEquals("License key is expired or missing, so MongoPlatform is unavailable", e.getMessage());
        assertFalse(engine.isStarted());
        engine.destroy();
    }

    @Test
    void plainEngineStartsUnlicensed() {
        registeredLongAgo("gate2");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties("gate2", false), false);
        assertTrue(engine.start());
        assertFalse(LicenseManager.isLicenseValid(engine.getParameterService()));
        LicenseStatus licence = (LicenseStatus) engine.getExtensionService().getExtensionPoint(LicenseStatus.class);
        assertFalse(licence.isLicensed());
        assertEquals(-1, licence.getMaxNodes());
        assertEquals("Invalid key.  Make sure you are pasting all of the license key text.",
                licence.getKeyError(LicenseKeys.parseLicenseKey("AAAA", LicenseKey.class)));
        engine.destroy();
    }

}
