/*
 * Starts a client engine on a new H2 in-memory database before each test and destroys it after, so
 * no rows carry from one test to the next. Each test then checks one part the console adds:
 * parameter defaults, the external id validator, the Data Refresh job, the monitor filters or the
 * heartbeat updater. Most of the checks go through the engine's own services, such as the
 * parameter service, job manager, extension service and node service, so a part passes only if it
 * actually reached the engine.
 */
package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ext.IHeartbeatListener;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.util.AppUtils;

/**
 * The console's defaults and the parts that the extension list hands to an engine: the data
 * refresh job, the heartbeat instance id updater, the two insights and the
 * external id check of the Connect Database wizard, on a registration server in H2 memory.
 */
class ConsoleEnginePartsTest {

    private ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() {
        // The System.nanoTime() suffix gives each test its own in-memory database name, so nothing
        // written by one test is visible to the next.
        Properties p = H2Engines.properties("parts-000", "corp", "000", "parts" + System.nanoTime());
        p.setProperty("registration.url", "http://localhost:1/sync/parts-000");
        engine = new ClientSymmetricEngine(p, false);
        engine.setup();
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, including failed ones, so no engine outlives its test.
        engine.destroy();
    }

    @Test
    void consoleDefaultsAreParsedAndReachTheEngine() {
        // Read statically from the console's metadata, before any engine is involved.
        Map<String, ParameterMetaData> defaults = ConsoleProperties.getDefaultParameters();
        assertTrue(defaults.get(ConsoleProperties.SMTP_PASSWORD).isEncryptedType());
        assertTrue(defaults.get(ConsoleProperties.CLOUD_BULK_LOAD_S3_SECRET_KEY).isEncryptedType());
        assertEquals("SHA-512", defaults.get(ConsoleProperties.CONSOLE_PASSWORD_ENCRYPT_METHOD).getDefaultValue());
        assertEquals("0", defaults.get(ConsoleProperties.CONSOLE_PASSWORD_PROHIBIT_PREVIOUS).getDefaultValue());
        // In Java "\\r\\n" is four characters (backslash, r, backslash, n), so the default is that
        // escaped text, not a real carriage return and line feed.
        assertEquals("\\r\\n", defaults.get(ConsoleProperties.MSSQL_BULK_LOAD_ROW_TERMINATOR).getDefaultValue());
        // The web-enabled flag is expected to be settable only from properties, not overridden
        // from the database.
        assertFalse(defaults.get(ConsoleProperties.CONSOLE_WEB_ENABLED).isDatabaseOverridable());
        // Goes through the running engine's parameter service, so a pass shows the console
        // defaults were merged into it and that 10000 parses as an int.
        assertEquals(10000, engine.getParameterService().getInt(ConsoleProperties.DASHBOARD_REFRESH_RATE_MS));
    }

    @Test
    void externalIdMustBeUnusedAndFreeOfReservedCharacters() {
        ExternalIdValidator validator = new ExternalIdValidator(engine);
        // "000" is expected to be rejected as already in use, "00<1" for its reserved character,
        // and a single blank because nothing usable was entered.
        assertFalse(validator.isValid("000"));
        assertFalse(validator.isValid("00<1"));
        assertFalse(validator.isValid(" "));
        assertTrue(validator.isValid("001"));
        // An empty value with a null second argument yields a result carrying this message.
        assertEquals("Please Enter an External ID", validator.validate("", null).getErrorMessage());
    }

    @Test
    void dataRefreshJobIsRegisteredAtMidnightAndRunsUnlicensed() {
        // Looked up by registered name; a null here means the job was never added.
        IJob job = engine.getJobManager().getJob("Data Refresh");
        assertNotNull(job);
        // Six-field cron of second, minute and hour all at zero with every day, month and weekday
        // wild, so the job fires at midnight.
        assertEquals("0 0 0 * * *", job.getSchedule());
        // invoke(true) runs the job at once; passing only needs it to return without throwing on
        // this unlicensed engine.
        job.invoke(true);
    }

    @Test
    void insightsAreRegisteredAsMonitorFilters() {
        // Maps each registered filter to its class, so presence is checked by type whatever
        // instance was registered.
        List<Class<?>> filters = engine.getExtensionService().getExtensionPointList(MonitorEventFilter.class).stream()
                .map(Object::getClass).collect(Collectors.toList());
        assertTrue(filters.contains(FormKeyLimitMonitor.class));
        assertTrue(filters.contains(IncompatibleDatetimeInsight.class));
    }

    /**
     * A stored instance id that is missing or too short for a 12-character MAC suffix is
     * rewritten in full or left alone, never ending in "null".
     */
    @Test
    void heartbeatRewritesOnlyWholeInstanceIds() {
        // Picks the updater out of all heartbeat listeners; get() fails the test if none was
        // registered.
        IHeartbeatListener updater = engine.getExtensionService().getExtensionPointList(IHeartbeatListener.class).stream()
                .filter(l -> l instanceof HeartbeatInstanceIdUpdater).findFirst().get();
        Node identity = engine.getNodeService().findIdentity();
        // Two starting ids: none at all, and "abc", which is shorter than a 12-character suffix.
        for (String instanceId : new String[] { null, "abc" }) {
            String hostName = StringUtils.left(AppUtils.getHostName(), 60);
            // Removes any earlier host row for this node, so the row written next is the one the
            // heartbeat sees.
            engine.getNodeService().deleteNodeHost(identity.getNodeId());
            NodeHost host = new NodeHost(identity.getNodeId(), instanceId);
            host.setHostName(hostName);
            engine.getNodeService().updateNodeHost(host);
            updater.heartbeat(identity);
            String stored = engine.getNodeService().findNodeHosts(identity.getNodeId()).stream()
                    .filter(h -> h.getHostName().equals(hostName)).findFirst().get().getInstanceId();
            // matches() checks the whole string: at least 12 characters followed by 12 lowercase
            // hex digits, e.g. any 12-character prefix plus "a1b2c3d4e5f6". A value ending in
            // "null" cannot match, since n, u and l are not hex; the stored value is passed as the
            // failure message.
            assertTrue(stored == null || stored.equals(instanceId) || stored.matches(".{12,}[0-9a-f]{12}"), stored);
        }
    }
}
