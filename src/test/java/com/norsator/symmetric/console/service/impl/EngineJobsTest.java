/*
 * Tests that run the engine's own Purge Incoming and Stage Management jobs and its update check on
 * one H2 registration server. A single engine is started once for the whole class, because the
 * instance lifecycle is per class, and is uninstalled after the last test. Each test seeds rows or
 * files, invokes a job by name or reads the update properties, and then checks what is left.
 * Console users saved by one test stay in the database for the later ones, so the user count is
 * read from the service rather than fixed.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;

/**
 * The console's parts in the engine's own jobs, on a registration server in H2: the Purge Incoming
 * job, the Stage Management job's purge of compare files and the update check.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EngineJobsTest {

    /**
     * One day in milliseconds, 86,400,000, computed as a long so that 40 * DAY is also a long.
     */
    static final long DAY = 24L * 3600 * 1000;

    ClientSymmetricEngine engine;

    @BeforeAll
    void start() {
        // The database name ends in System.nanoTime(), so each run starts from an empty H2
        // database.
        Properties props = H2Engines.properties("house", "server", "000", "house" + System.nanoTime());
        // Both jobs are kept from starting with the engine, so they run only when a test invokes
        // them.
        props.setProperty("start.purge.incoming.job", "false");
        props.setProperty("start.stage.management.job", "false");
        // The user and event thresholds are set so the rows the test backdates by 40 days are past
        // them for users, events and snapshots alike.
        props.setProperty("console.user.disable.inactive.days", "30");
        props.setProperty("console.events.purge.retention.period", "60");
        // Snapshot files older than 60 minutes are purged, so a file backdated 40 days goes and a
        // file just written stays.
        props.setProperty("purge.snapshot.file.retention.minutes", "60");
        // A one-millisecond time to live makes every staged file expire once the stage test has
        // slept 10 ms.
        props.setProperty("stream.to.file.ttl.ms", "1");
        engine = new ClientSymmetricEngine(props, true);
        engine.start();
    }

    @AfterAll
    void stop() {
        engine.uninstall();
    }

    /**
     * Saves a user who logs in with the INTERNAL method.
     */
    void user(String userId, String role, Date lastLogin) {
        user(userId, role, lastLogin, "INTERNAL");
    }

    /**
     * Saves an enabled console user, then sets its last login time with SQL after the save, so the
     * test controls how long the user has been idle.
     */
    void user(String userId, String role, Date lastLogin, String authenticationMethod) {
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setRole(role);
        user.setAuthenticationMethod(authenticationMethod);
        user.setEnabled(true);
        user.setPassword("Xk9#tq" + userId);
        // Runs on the user once its password is set and before it is saved.
        users.updateUserEncryption(user);
        users.save(user);
        engine.getSqlTemplate().update("update sym_console_user set last_login_time = ? where user_id = ?", lastLogin, userId);
    }

    /**
     * Reads the user back from the service, so the check sees what the job wrote.
     */
    boolean enabled(String userId) {
        return engine.getExtensionService().getExtensionPoint(IConsoleUserService.class).findConsoleUser(userId).isEnabled();
    }

    @Test
    void purgeIncomingDisablesInactiveUsersAndDropsOldEventsAndSnapshots() throws Exception {
        // 40 days back, which is past the 30-day inactivity limit and past the snapshot retention.
        Date old = new Date(System.currentTimeMillis() - 40 * DAY);
        user("idle", "WRITE", old);
        // An ADMIN user who has been idle just as long is expected to stay enabled after the
        // purge.
        user("boss", "ADMIN", old);
        user("busy", "WRITE", new Date());
        IConsoleEventService events = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
        events.addEvent(new ConsoleEvent("busy", "Save Channel", "000", "000", null, "default"));
        // The old event is inserted with SQL so that its create_time can be set 40 days back.
        engine.getSqlTemplate().update("insert into sym_console_event (event_code, create_time, user_id, event_node_id) "
                + "values (?, ?, ?, ?)", "Old Event", old, "idle", "000");
        File snapshots = new File(engine.getParameterService().getTempDirectory(), "snapshots");
        snapshots.mkdirs();
        File oldSnapshot = new File(snapshots, "house-old.zip");
        File newSnapshot = new File(snapshots, "house-new.zip");
        Files.writeString(oldSnapshot.toPath(), "zip");
        Files.writeString(newSnapshot.toPath(), "zip");
        // Only the old snapshot is backdated, and the purge decides by the file's last-modified
        // time.
        oldSnapshot.setLastModified(old.getTime());

        // Runs the job at once and expects invoke to report true.
        assertTrue(engine.getJobManager().getJob("Purge Incoming").invoke(true));

        assertFalse(enabled("idle"));
        assertTrue(enabled("boss"));
        assertTrue(enabled("busy"));
        assertTrue(events.getEvents(null).stream().noneMatch(e -> e.getEventCode().equals("Old Event")));
        assertTrue(events.getEvents(null).stream().anyMatch(e -> e.getEventCode().equals("Save Channel")));
        assertFalse(oldSnapshot.exists());
        assertTrue(newSnapshot.exists());
        // The kept snapshot is removed so it does not remain in the temp directory.
        newSnapshot.delete();
    }

    /**
     * Stages a compare file for node 000 with one line of data, closes it and marks it DONE, so
     * Stage Management treats it as a finished file.
     */
    IStagedResource stage(String compareFile) throws Exception {
        IStagedResource resource = engine.getStagingManager().create("compare", "000", compareFile);
        try (BufferedWriter writer = resource.getWriter(0)) {
            writer.write("1,bolt");
        }
        resource.close();
        resource.setState(IStagedResource.State.DONE);
        return resource;
    }

    @Test
    void stageManagementKeepsTheFilesOfAKnownCompareOnly() throws Exception {
        // Only compare 7 has a status row, so only the files named for compare 7 count as
        // belonging to a known compare.
        engine.getSqlTemplate().update("insert into sym_compare_status (compare_id, source_node_id, target_node_id) values (?, ?, ?)",
                7, "000", "001");
        stage("7-items");
        stage("8-items");
        // Sleeps longer than the 1 ms time to live, so both staged files have expired.
        Thread.sleep(10);
        assertTrue(engine.getJobManager().getJob("Stage Management").invoke(true));
        assertNotNull(engine.getStagingManager().find("compare", "000", "7-items"));
        assertNull(engine.getStagingManager().find("compare", "000", "8-items"));
        // The compare's status row itself survives the job.
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from sym_compare_status"));
        // The status row is removed so later tests start without it.
        engine.getSqlTemplate().update("delete from sym_compare_status");
    }

    @Test
    void updateCheckCountsTheConsoleUsersByLoginAndSendsNoLicenceWithoutAKey() {
        // The only LDAP user saved in this class, so users_ldap is expected to be exactly 1.
        user("ldapuser", "READ", new Date(), "LDAP");
        Map<String, Object> sent = ((ConsoleUpdateService) engine.getUpdateService()).getProperties();
        // The total counts every console user saved so far, including those from the purge test.
        int users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class).findConsoleUsers().size();
        assertEquals(users, sent.get("users"));
        assertEquals(1, sent.get("users_ldap"));
        assertEquals(0, sent.get("users_saml"));
        assertTrue(sent.containsKey("nodes"));
        // No licence key is configured, so no licence holder is sent.
        assertFalse(sent.containsKey("lic_holder"));
    }
}
