/*
 * Integration tests that start one client engine on a named in-memory H2 database, next to an
 * in-memory SMTP server and an in-memory LDAP directory, and then drive the console's services
 * through the engine's extension registry. The BeforeAll hook seeds the directory and a console
 * user table in an older layout before the engine starts, so the engine's schema upgrade sees that
 * table. All tests share the one engine and database because of the per-class lifecycle, so
 * several tests delete the rows or monitors they add. The service helper fetches each extension
 * point and fails the test when none is registered for that type.
 */
package com.norsator.symmetric.console.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.common.ConfigurationChangedListener;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.impl.LicenseStatus;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.remote.IBatchStatusService;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.remote.RemoteStatusHttpTransportManager;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication.AuthenticationStatus;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMailService;
import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.service.IProDataRefreshService;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.notification.NotificationChannel;
import com.norsator.symmetric.notification.NotificationLogger;
import com.norsator.symmetric.route.TableGroupRouter;
import com.norsator.symmetric.security.IConsoleEventListener;
import com.norsator.symmetric.stage.EnhancedStagingManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.vaadin.flow.server.VaadinSession;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.norsator.db.model.Table;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.IConfigurationChangedListener;
import org.norsator.symmetric.ext.INodeRegistrationAuthenticator;
import org.norsator.symmetric.ext.IPurgeListener;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.util.Context;
import org.slf4j.LoggerFactory;

/**
 * The console's services on an engine started from properties on an H2 database, with the
 * project's extension list and schema resource.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConsoleServicesTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so the table created over plain JDBC in start() is still there when the engine connects with
     * the same URL.
     */
    static final String DB_URL = "jdbc:h2:mem:svc;DB_CLOSE_DELAY=-1";

    /**
     * A single engine is shared by every test; the per-class lifecycle is what lets the BeforeAll
     * and AfterAll methods be instance methods that set these fields.
     */
    ClientSymmetricEngine engine;

    /**
     * SMTP server whose port is put into the engine's smtp properties; the mail test reads the
     * messages it has received.
     */
    GreenMail greenMail;

    /**
     * Directory that holds user bob and the dbas group; its listener takes port 0, and the real
     * port is read back into the LDAP host property.
     */
    InMemoryDirectoryServer ldap;

    @BeforeAll
    void start() throws Exception {
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        // Port 0 in the listener config lets the directory pick any free port, which is why the
        // engine's LDAP host is built from getListenPort() further down.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        ldap = new InMemoryDirectoryServer(config);
        // Entries are added parent first, because an LDAP entry can only be added under a parent
        // that already exists.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob",
                "sn: Builder", "userPassword: bobpw");
        // Bob is listed under the member attribute, the same attribute the engine is told to read,
        // and this group DN is mapped to WRITE below, which gives bob the WRITE role in the LDAP
        // test.
        ldap.add("dn: cn=dbas,dc=example,dc=com", "objectClass: groupOfNames", "cn: dbas",
                "member: uid=bob,ou=people,dc=example,dc=com");
        // Listening starts only after the tree is complete and before the engine starts, so the
        // engine can reach a full directory.
        ldap.startListening();

        // A console user table of an older release, whose role column the upgrade renames
        try (Connection c = DriverManager.getConnection(DB_URL, "sa", ""); Statement s = c.createStatement()) {
            s.execute("create table sym_console_user (user_id varchar(50) not null primary key, role varchar(50))");
            // The schema test expects this old role value, WRITE, to survive the upgrade that
            // renames the column.
            s.execute("insert into sym_console_user (user_id, role) values ('olduser', 'WRITE')");
        }

        // The helper builds the base properties; the engine name that results is read back as
        // "svc" in the background-work test, and db.url is set to the database seeded above.
        Properties props = H2Engines.properties("svc", "server", "000", "svc");
        props.setProperty("db.url", DB_URL);
        props.setProperty("sync.url", "http://localhost:31415/sync/svc");
        // With a limit of 3, the login test locks alice out after its third counted failure.
        props.setProperty("console.password.failed.attempts", "3");
        // This makes the rules refuse "my1password!" in the password test.
        props.setProperty("console.password.prohibit.common.words", "true");
        // The same limit is also saved as an ALL/ALL parameter inside the password test, where the
        // history check reads it.
        props.setProperty("console.password.prohibit.previous", "3");
        // With staging encryption on, the staging test expects the bytes on disk not to contain
        // the written row.
        props.setProperty("stream.to.file.encrypt.enabled", "true");
        props.setProperty("smtp.host", "localhost");
        // Port of the GreenMail test SMTP setup, so mail goes to the in-memory server started
        // above.
        props.setProperty("smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        props.setProperty("smtp.from", "console@example.com");
        props.setProperty("console.auth.ldap.host", "ldap://localhost:" + ldap.getListenPort());
        props.setProperty("console.auth.ldap.baseDN", "ou=people,dc=example,dc=com");
        props.setProperty("console.auth.ldap.searchAttribute", "uid");
        props.setProperty("console.auth.ldap.memberAttribute", "member");
        // This entry is quoted because the group DN contains commas, the same character that
        // separates the entries of the SAML map below.
        props.setProperty("console.auth.ldap.role.group.map", "\"cn=dbas,dc=example,dc=com==WRITE\"");
        // Two entries: group "readers" maps to READ, so the SAML test's groups [staff, readers]
        // give READ and [staff] alone gives no role.
        props.setProperty("console.auth.saml.role.group.map", "admins==ADMIN,readers==READ");
        // Maps the OAuth2 role "ops" to WRITE, so the session roles [dev, ops] in the SAML/OIDC
        // test give WRITE.
        props.setProperty("console.auth.oauth2.role.map", "ops==WRITE");
        // Starting the engine runs the schema upgrade and registers the console extensions before
        // any test runs.
        engine = new ClientSymmetricEngine(props, true);
        engine.start();
    }

    @AfterAll
    void stop() {
        // The engine is uninstalled first, while the SMTP and LDAP servers it was configured with
        // are still up; shutDown(true) also closes any connections still open to the directory.
        engine.uninstall();
        greenMail.stop();
        ldap.shutDown(true);
    }

    <T> T service(Class<T> type) {
        T service = engine.getExtensionService().getExtensionPoint(type);
        assertNotNull(service, type.getSimpleName());
        return service;
    }

    @Test
    void extensionListRegistersServicesAndTheStartHookHandsOverEngineParts() {
        for (Class<?> type : new Class<?>[] { ICompareService.class, IConsoleEventService.class,
                IConsoleUserService.class, IMetaDataService.class, ITableGroupService.class, IProDataRefreshService.class,
                IRemoteStatusService.class, IPurgeListener.class, INodeRegistrationAuthenticator.class,
                IProConsoleService.class, IMonitorService.class, IMailService.class, IBackgroundNoHangupService.class,
                IBatchStatusService.class, LicenseStatus.class }) {
            // The returned service is not used; calling the helper is itself the check, as it
            // fails on a missing registration.
            service(type);
        }
        // The table-group router is registered under the key "tableGroup", the same key the
        // routing test reads it from.
        assertTrue(engine.getRouterService().getRouters().get("tableGroup") instanceof TableGroupRouter);
        assertTrue(engine.getTransportManager() instanceof RemoteStatusHttpTransportManager);
        assertTrue(engine.getStagingManager() instanceof EnhancedStagingManager);
        assertTrue(engine.getUpdateService() instanceof ConsoleUpdateService);
        assertTrue(engine.getExtensionService().getExtensionPointList(IConfigurationChangedListener.class).stream()
                .anyMatch(l -> l instanceof ConfigurationChangedListener));
    }

    @Test
    void schemaUpgradeCreatesConsoleTablesSeedsRolesAndMonitorsAndKeepsTheOldRole() {
        for (String name : new String[] { "console_user", "console_role", "console_role_privilege", "console_user_hist",
                "console_event", "console_table_stats", "console_user_setting", "compare_request", "compare_status",
                "compare_table_status", "table_group", "table_group_hier", "monitor", "monitor_event", "notification" }) {
            assertTrue(TableConstants.getTables("sym").contains(TableConstants.getTableName("sym", name)), name);
            assertNotNull(engine.getDatabasePlatform().readTableFromDatabase(null, null,
                    TableConstants.getTableName("sym", name)), name);
        }
        IConsoleUserService users = service(IConsoleUserService.class);
        Set<String> roles = new HashSet<>();
        users.findConsoleRoles().forEach(r -> roles.add(r.getRoleId()));
        // containsAll, not equality, because roles created by other tests in the same engine may
        // also be present.
        assertTrue(roles.containsAll(Arrays.asList("ADMIN", "WRITE", "READ")));
        Set<String> monitors = new HashSet<>();
        service(IMonitorService.class).getMonitors().forEach(m -> monitors.add(m.getMonitorId()));
        assertTrue(monitors.containsAll(Arrays.asList("CPU", "Data Error", "Offline", "Too Many Form Keys")));
        // The row inserted before start keeps WRITE, so the upgrade carried the value over from
        // the old role column.
        assertEquals("WRITE", users.findConsoleUser("olduser").getRole());
    }

    /**
     * Builds an enabled user with the given role and authentication method, runs
     * updateUserEncryption before save, and returns the user read back from storage rather than
     * the object that was passed in.
     */
    ConsoleUser createUser(String userId, String password, String role, String authMethod) {
        IConsoleUserService users = service(IConsoleUserService.class);
        ConsoleUser user = new ConsoleUser();
        user.setUserId(userId);
        user.setFirstName("Test");
        user.setLastName("User");
        user.setRole(role);
        user.setAuthenticationMethod(authMethod);
        user.setEnabled(true);
        user.setPassword(password);
        users.updateUserEncryption(user);
        users.save(user);
        return users.findConsoleUser(userId);
    }

    @Test
    void internalLoginCountsFailuresLocksOutAndLetsRegistrationUseTheCredentials() {
        IConsoleUserService users = service(IConsoleUserService.class);
        ConsoleUser alice = createUser("alice", "Xk9#tq", "ADMIN", "INTERNAL");
        assertEquals(AuthenticationStatus.VALID, users.getConsoleUserAuthentication(alice).authenticate("alice", "Xk9#tq", engine));
        assertEquals(AuthenticationStatus.INVALID, users.getConsoleUserAuthentication(alice).authenticate("alice", "wrong", engine));
        assertEquals(1, users.findConsoleUser("alice").getFailedLoginAttempts());
        // The registration authenticator checks the same console credentials, and its success
        // clears the failure counter, as the next assertion shows.
        assertTrue(service(INodeRegistrationAuthenticator.class).authenticate("alice", "Xk9#tq"));
        assertEquals(0, users.findConsoleUser("alice").getFailedLoginAttempts());
        assertFalse(service(INodeRegistrationAuthenticator.class).authenticate("alice", "wrong"));
        for (int i = 0; i < 2; i++) {
            users.getConsoleUserAuthentication(alice).authenticate("alice", "wrong", engine);
        }
        // The disabled flag is read from storage, so the lockout must have been saved, not only
        // kept on the object.
        assertFalse(users.findConsoleUser("alice").isEnabled());
        assertEquals(AuthenticationStatus.DISABLED, users.getConsoleUserAuthentication(alice).authenticate("alice", "Xk9#tq", engine));
    }

    @Test
    void internalLoginRefusesAnotherPasswordOfTheSameLengthOutsideLatin1() {
        IConsoleUserService users = service(IConsoleUserService.class);
        ConsoleUser erik = createUser("erik", "Пароль#7", "READ", "INTERNAL");
        assertEquals(AuthenticationStatus.VALID, users.getConsoleUserAuthentication(erik).authenticate("erik", "Пароль#7", engine));
        assertEquals(AuthenticationStatus.INVALID, users.getConsoleUserAuthentication(erik).authenticate("erik", "Секрет#7", engine));
    }

    @Test
    void passwordRulesAcceptAPasswordForAUserWithAnEmptyFirstName() {
        IConsoleUserService users = service(IConsoleUserService.class);
        ConsoleUser fay = new ConsoleUser();
        fay.setUserId("fay");
        fay.setFirstName("");
        fay.setLastName("User");
        fay.setPassword("Vb4$third");
        assertNull(users.validatePasswordComplexity(fay, null, null).getMessage());
    }

    @Test
    void passwordRulesRefuseCommonWordsAndPreviousPasswords() {
        IConsoleUserService users = service(IConsoleUserService.class);
        // The console's parameter screen saves this for all nodes, where the history check reads it
        engine.getParameterService().saveParameter("ALL", "ALL", "console.password.prohibit.previous", 3, "test");
        ConsoleUser carol = createUser("carol", "Qz7!first", "READ", "INTERNAL");
        carol.setPassword("my1password!");
        assertEquals("Password must not contain common words", users.validatePasswordComplexity(carol, null, null).getMessage());

        // History is updated before the password is changed and saved, so Qz7!first is among the
        // previous passwords that the check below compares against.
        users.updateUserHistory(carol);
        carol.setPassword("Qz7!second");
        users.updateUserEncryption(carol);
        users.save(carol);
        // The user is read back from storage so the check works on the saved state after the
        // change to Qz7!second.
        ConsoleUser again = users.findConsoleUser("carol");
        again.setPassword("Qz7!first");
        assertEquals("Previous passwords are prohibited", users.validatePasswordComplexity(again, null, null).getMessage());
        // A password that was never used and has no common word gives a null message, meaning it
        // is accepted.
        again.setPassword("Vb4$third");
        assertNull(users.validatePasswordComplexity(again, null, null).getMessage());
    }

    @Test
    void rolesAreCopiedWithTheirPrivilegesAndRenamesMoveTheirUsers() {
        IConsoleUserService users = service(IConsoleUserService.class);
        users.save(new ConsoleRole("ops", "Operators"));
        // One privilege is saved for "ops", so the copy and the rename are each expected to carry
        // exactly 1.
        users.save(Collections.singletonList(new ConsolePrivilege("ops", "Manage Nodes", true, false)), "ops");
        users.saveAsCopy("ops", new ConsoleRole("ops", "Operators copy"));
        assertEquals(1, users.findConsolePrivileges("ops_2").size());
        createUser("dave", "Rt5%dave", "ops", "INTERNAL");
        users.rename("ops", new ConsoleRole("operators", "Operators"));
        assertNull(users.findConsoleRole("ops"));
        assertEquals("operators", users.findConsoleUser("dave").getRole());
        assertEquals(1, users.findConsolePrivileges("operators").size());
    }

    @Test
    void consoleEventsAreStoredQueriedAndHandedToListeners() {
        List<ConsoleEvent> heard = new ArrayList<>();
        IConsoleEventListener listener = heard::add;
        // The listener is added to the live engine and removed in the finally block, so events
        // from later tests do not reach it.
        engine.getExtensionService().addExtensionPoint(listener);
        try {
            IConsoleEventService events = service(IConsoleEventService.class);
            events.addEvent(new ConsoleEvent("alice", "Save Channel", "000", "000", null, "default"));
            events.addEvent(new ConsoleEvent("bob", "Delete Router", "000", "000", "001", "r1"));
            assertEquals(2, heard.size());
            // The criteria are combined: only alice's event has userId "alice", and its value
            // "default" contains "faul", while bob's value is "r1", so one event is found.
            List<ConsoleEvent> found = events.getEvents(Arrays.asList(
                    new FilterCriterion("userId", "alice", FilterOption.EQUALS),
                    new FilterCriterion("value", "faul", FilterOption.CONTAINS)));
            assertEquals(1, found.size());
            assertEquals("Save Channel", found.get(0).getEventCode());
        } finally {
            engine.getExtensionService().removeExtensionPoint(listener);
        }
    }

    @Test
    void purgeRemovesOldResolvedMonitorEventsOnly() {
        // 100L makes the product long: 100 * 24 * 3600 * 1000 = 8,640,000,000 ms, which is more
        // than an int can hold.
        Date old = new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
        engine.getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, is_resolved) "
                + "values (?, ?, ?, ?)", "CPU", "000", old, 1);
        engine.getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, is_resolved) "
                + "values (?, ?, ?, ?)", "Disk", "000", old, 0);
        // Each registered purge listener is run, so the monitor purge happens alongside any others
        // registered.
        engine.getExtensionService().getExtensionPointList(IPurgeListener.class)
                .forEach(listener -> listener.purgeIncoming(false));
        List<String> left = new ArrayList<>();
        service(IMonitorService.class).getMonitorEvents().forEach(e -> left.add(e.getMonitorId()));
        assertEquals(Collections.singletonList("Disk"), left);
        // Clears the table so the remaining event does not change counts in the other monitor
        // tests.
        engine.getSqlTemplate().update("delete from sym_monitor_event");
    }

    @Test
    void monitorsAndNotificationsAreCachedUntilAConfigurationChangeFlushesThem() {
        IMonitorService monitors = service(IMonitorService.class);
        int before = monitors.getActiveMonitorsForNode("server", "000").size();
        // Direct SQL does not go through the service, so the cached count must stay the same right
        // after this insert.
        engine.getSqlTemplate().update("insert into sym_monitor (monitor_id, external_id, node_group_id, type, enabled) "
                + "values (?, ?, ?, ?, ?)", "Loader", "ALL", "server", "batchError", 1);
        assertEquals(before, monitors.getActiveMonitorsForNode("server", "000").size());

        // Picks the console's own configuration listener out of all the registered ones; a
        // different listener would not flush the monitor cache.
        IConfigurationChangedListener listener = engine.getExtensionService()
                .getExtensionPointList(IConfigurationChangedListener.class).stream()
                .filter(l -> l instanceof ConfigurationChangedListener).findFirst().get();
        Context context = new Context();
        // handleChange records the changed table in the context, and contextComplete acts on it;
        // calling only the first would leave the count unchanged.
        listener.handleChange(context, new Table(null, null, "sym_monitor"), new CsvData());
        listener.contextComplete(context);
        assertEquals(before + 1, monitors.getActiveMonitorsForNode("server", "000").size());
        // The new monitor belongs to group "server", so node 001 in group "client" must not get
        // it.
        assertTrue(monitors.getActiveMonitorsForNode("client", "001").stream().noneMatch(m -> m.getMonitorId().equals("Loader")));
        monitors.deleteMonitor("Loader");
    }

    @Test
    void insightEventsBecomeRecommendationsThatAreDismissedAndApprovedOnTheEvent() {
        IMonitorService monitors = service(IMonitorService.class);
        // Rounded down to whole seconds, e.g. 1700000000123 ms becomes 1700000000000, and this
        // exact value is then part of the key in each later call.
        Date eventTime = new Date((System.currentTimeMillis() / 1000) * 1000);
        engine.getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, type, severity_level, "
                + "is_insight, details) values (?, ?, ?, ?, ?, ?, ?)", "Too Many Form Keys", "000", eventTime, "formKeys", 200, 1,
                "{\"problemDescription\":\"too many\",\"actionDescription\":\"reduce\",\"actionable\":true,"
                        + "\"values\":{\"transactionList\":\"[]\"}}");
        assertEquals(1, monitors.getRecommendations(false).size());
        assertEquals("formKeys", monitors.getRecommendations(false).get(0).getCategory());
        // The event's details JSON holds a values map, and the details lookup returns its
        // transactionList entry, here "[]".
        assertEquals("[]", monitors.getRecommendationDetails("Too Many Form Keys", "000", eventTime).get("transactionList"));

        // 86400000 ms is one day; while it lasts, the recommendation is listed only when dismissed
        // ones are asked for.
        monitors.dismissRecommendation("Too Many Form Keys", "000", eventTime, 86400000L);
        assertEquals(0, monitors.getRecommendations(false).size());
        assertEquals(1, monitors.getRecommendations(true).size());
        monitors.undoDismissalForRecommendation("Too Many Form Keys", "000", eventTime);
        assertEquals(1, monitors.getRecommendations(false).size());

        // Before any approval the last approval time is the epoch, new Date(0).
        assertEquals(new Date(0), monitors.getLastApprovalTime("Too Many Form Keys", "formKeys"));
        monitors.approveRecommendation("Too Many Form Keys", "000", eventTime, 2, "alice");
        assertEquals(0, monitors.getRecommendations(false).size());
        // Because the event time was rounded down, an approval in the same second still comes
        // after it.
        assertTrue(monitors.getLastApprovalTime("Too Many Form Keys", "formKeys").after(eventTime));
        engine.getSqlTemplate().update("delete from sym_monitor_event");
    }

    @Test
    void monitorCopiesGetASuffixAndRenamesReplaceTheOldId() {
        IMonitorService monitors = service(IMonitorService.class);
        Monitor monitor = Monitor.createSystemMonitor("Lag", "ALL", "dataUnrouted", 10, 60, 1, 200, 1, false, false);
        monitors.saveMonitor(monitor);
        monitors.saveMonitorAsCopy(Monitor.createSystemMonitor("Lag", "ALL", "dataUnrouted", 20, 60, 1, 200, 1, false, false));
        monitors.renameMonitor("Lag", Monitor.createSystemMonitor("Backlog", "ALL", "dataUnrouted", 10, 60, 1, 200, 1, false, false));
        Set<String> ids = new HashSet<>();
        monitors.getMonitors().forEach(m -> ids.add(m.getMonitorId()));
        assertTrue(ids.containsAll(Arrays.asList("Lag_2", "Backlog")));
        assertFalse(ids.contains("Lag"));
        // Threshold 99 is passed here, but the assertion below expects the stored 10 to remain.
        monitors.saveMonitor(Monitor.createSystemMonitor("Backlog", "ALL", "dataUnrouted", 99, 60, 1, 200, 1, false, false), true);
        assertEquals(10, monitors.getMonitors().stream().filter(m -> m.getMonitorId().equals("Backlog")).findFirst().get().getThreshold());
        // Both monitors are deleted so the shared monitor list is as it was.
        monitors.deleteMonitor("Lag_2");
        monitors.deleteMonitor("Backlog");
    }

    @Test
    void userSettingsDefaultTheRemindIntervalAndPausedNodesAndCancelledLoadsAreKept() {
        IProConsoleService console = service(IProConsoleService.class);
        TypedProperties settings = console.getSettings("erin");
        // Parsing fails with an exception if the default remind interval is missing or not a whole
        // number, so this line is itself the check.
        Long.parseLong(settings.get("pro.console.remind.interval"));
        settings.setProperty("user.default.configure.screen", "Details");
        console.saveSettings(settings, "erin");
        assertEquals("Details", console.getSettings("erin").get("user.default.configure.screen"));
        // Settings are kept per user, so frank does not see the screen erin saved.
        assertNull(console.getSettings("frank").get("user.default.configure.screen"));

        console.pauseNode("001");
        console.pauseNode("002");
        // Pausing 001 and 002 and then resuming 001 leaves only 002.
        console.resumeNode("001");
        assertEquals(Collections.singleton("002"), console.getPausedNodes());

        TableReloadRequest request = new TableReloadRequest();
        request.setLoadId(42);
        request.setSourceNodeId("000");
        request.setTargetNodeId("001");
        request.setTriggerId("ALL");
        request.setRouterId("ALL");
        // A reload request with load id 42 is stored first so that a status row exists to cancel.
        engine.getDataService().insertTableReloadRequest(request);
        TableReloadStatus status = engine.getDataService().getTableReloadStatusByLoadIdAndSourceNodeId(42, "000");
        console.cancelLoad(status);
        // The status is read again from the data service, so the cancellation must have been
        // saved.
        assertTrue(engine.getDataService().getTableReloadStatusByLoadIdAndSourceNodeId(42, "000").isCancelled());
    }

    @Test
    void tableGroupsAreSavedCopiedAndLookedUpByLowerCaseTableName() {
        // The server-to-client link is saved first, since the table group refers to it.
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("server", "client", NodeGroupLinkAction.W));
        ITableGroupService groups = service(ITableGroupService.class);
        TableGroup group = new TableGroup();
        group.setId("orders");
        group.setNodeGroupLink(new NodeGroupLink("server", "client"));
        group.setWriterType(TableGroup.WriterType.DEFAULT);
        groups.saveTableGroup(group);
        TableGroupHier hier = new TableGroupHier();
        hier.setId("orders_root");
        hier.setTableGroupId("orders");
        // The source table name is given as "Orders", yet the lookup below finds it under
        // "orders".
        hier.setSourceTableName("Orders");
        hier.setPrimaryColumnNames("id");
        groups.saveTableGroupHier(hier);
        // The cache is cleared after each change so the next read goes to the database.
        groups.clearCache();
        groups.saveTableGroupAsCopy("orders", copyOf(group));
        groups.clearCache();

        // ids() sorts the result, so the order the service returns does not matter.
        assertEquals(Arrays.asList("orders", "orders_2"), ids(groups.getTableGroups(true)));
        assertEquals(2, groups.getTableGroupHiers(true).size());
        Map<String, List<TableGroupHier>> byTable = groups.getTableGroupHierByTableName("server", "client", true);
        assertEquals(2, byTable.get("orders").size());
        // There are no groups on the client-to-server link, and the lookup then gives null, not an
        // empty map.
        assertNull(groups.getTableGroupHierByTableName("client", "server", true));

        // The copy and the original are both deleted so later tests start with no table groups.
        groups.deleteTableGroup("orders_2");
        groups.deleteTableGroup("orders");
        groups.clearCache();
        assertTrue(groups.getTableGroups(true).isEmpty());
    }

    /**
     * Copies the id, link and writer type into a new object; the id is the original one, and the
     * service gives the copy its suffix.
     */
    TableGroup copyOf(TableGroup group) {
        TableGroup copy = new TableGroup();
        copy.setId(group.getId());
        copy.setNodeGroupLink(group.getNodeGroupLink());
        copy.setWriterType(group.getWriterType());
        return copy;
    }

    /**
     * Returns the group ids sorted so they can be compared with a fixed list.
     */
    List<String> ids(List<TableGroup> groups) {
        List<String> ids = new ArrayList<>();
        groups.forEach(g -> ids.add(g.getId()));
        Collections.sort(ids);
        return ids;
    }

    @Test
    void tableGroupRouterRoutesRowsOutsideEveryGroupToAllNodes() {
        IDataRouter router = engine.getRouterService().getRouters().get("tableGroup");
        Router r = new Router("to_client", new NodeGroupLink("server", "client"));
        TriggerRouter triggerRouter = new TriggerRouter();
        triggerRouter.setRouter(r);
        Data data = new Data("Items", DataEventType.INSERT, "1", "1", null, "default", null, null);
        DataMetaData metaData = new DataMetaData(data, new Table(null, null, "Items"), triggerRouter, null);
        Set<Node> nodes = new HashSet<>(Arrays.asList(new Node("001", "client"), new Node("002", "client")));
        assertEquals(new HashSet<>(Arrays.asList("001", "002")),
                router.routeToNodes(null, metaData, nodes, false, false, triggerRouter));
    }

    @Test
    void encryptedStagingFilesReadBackWhatWasWritten() throws Exception {
        // Creates an outgoing staged resource for node 001 and batch 7.
        IStagedResource resource = engine.getStagingManager().create("outgoing", "001", 7L);
        try (BufferedWriter writer = resource.getWriter(0)) {
            writer.write("insert,orders,42,plain text row");
        }
        // The writer is closed by try-with-resources and the resource is closed and marked DONE
        // before the file and reader are checked.
        resource.close();
        resource.setState(IStagedResource.State.DONE);
        assertFalse(new String(Files.readAllBytes(resource.getFile().toPath())).contains("plain text row"));
        assertEquals("insert,orders,42,plain text row", resource.getReader().readLine());
        // Deletes the staged file so it does not stay in the staging area.
        resource.delete();
    }

    @Test
    void mailIsSentWithTheSavedSettingsAndTheTransportIsTested() throws Exception {
        IMailService mail = service(IMailService.class);
        assertNull(mail.sendEmail("Reset", "Your code is 123456", "erin@example.com"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Reset", received[0].getSubject());

        TypedProperties props = new TypedProperties();
        props.setProperty("smtp.host", "localhost");
        props.setProperty("smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        props.setProperty("smtp.from", "console@example.com");
        assertNull(mail.testTransport(props));
        props.setProperty("smtp.port", "1");
        assertNotNull(mail.testTransport(props));
        // Sending with the explicit bad settings also returns a non-null result instead of using
        // the engine's working SMTP settings.
        assertNotNull(mail.sendEmail("Test", "body", "erin@example.com", props));
    }

    @Test
    void ldapUsersBindAndTheirGroupGivesTheRole() {
        IConsoleUserService users = service(IConsoleUserService.class);
        ConsoleUser bob = createUser("bob", "", "READ", "LDAP");
        assertEquals(AuthenticationStatus.VALID, users.getConsoleUserAuthentication(bob).authenticate("bob", "bobpw", engine));
        // A wrong LDAP password raises a credential exception, while a wrong internal password
        // returns INVALID.
        assertThrows(ConsoleAuthenticationCredentialException.class,
                () -> users.getConsoleUserAuthentication(bob).authenticate("bob", "nope", engine));
        // Bob is a member of cn=dbas, which the group map turns into WRITE.
        assertEquals("WRITE", new UserAuthenticationLDAP().getRole("bob", "bobpw", engine));
    }

    @Test
    void samlGroupsAndOidcRoleClaimsMapToConsoleRoles() {
        Map<String, List<String>> attributes = Collections.singletonMap("group", Arrays.asList("staff", "readers"));
        assertEquals("READ", new UserAuthenticationSAML().getRole(engine, attributes));
        assertNull(new UserAuthenticationSAML().getRole(engine, Collections.singletonMap("group", Arrays.asList("staff"))));
        // MockVaadin supplies the current session that OAuth2 role lookup reads from; it is torn
        // down in the finally block so no session stays bound.
        MockVaadin.setup();
        try {
            VaadinSession.getCurrent().getSession().setAttribute("roles", new String[] { "dev", "ops" });
            assertEquals("WRITE", new UserAuthenticationOAUTH2().getRole(engine));
        } finally {
            MockVaadin.tearDown();
        }
    }

    @Test
    void noHangupWorkRunsInTheBackgroundAndHandsOnItsResult() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        service(IBackgroundNoHangupService.class).queueWork(new BackgroundRefreshListener<String>() {
            public String onBackgroundDataRefresh(org.norsator.symmetric.ISymmetricEngine e) {
                return e.getEngineName();
            }

            public void onBackgroundUIRefresh(String value) {
                result.set(value);
                done.countDown();
            }

            public void onUIError(Throwable t) {
                result.set(t);
                done.countDown();
            }
        }, null);
        // Waits up to 10 seconds for one of the two callbacks before checking the result.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("svc", result.get());
    }

    @Test
    void compareRequestsAreStoredButNotProcessedWithoutALicence() {
        ICompareService compare = service(ICompareService.class);
        CompareRequest request = new CompareRequest();
        request.setSourceNodeId("000");
        request.setTargetNodeId("001");
        request.setTriggerId("orders");
        request.setRouterId("to_client");
        request.setCreateTime(new Date());
        request.setLastUpdateBy("alice");
        compare.insertCompareRequest(request);
        assertEquals(1, compare.findUnprocessedCompareRequests().size());
        compare.process();
        assertEquals(1, compare.findUnprocessedCompareRequests().size());
        assertTrue(compare.findAllCompareStatuses().isEmpty());
        // Deletes the request so the later data refresh test can expect no unprocessed compare
        // requests.
        engine.getSqlTemplate().update("delete from sym_compare_request");
    }

    @Test
    void metaDataCacheListsLocalTablesWithoutTheEngineTables() {
        engine.getSqlTemplate().update("create table items (id integer primary key)");
        IMetaDataService metaData = service(IMetaDataService.class);
        metaData.refreshLocalMetaData(Collections.singleton(engine));
        assertTrue(metaData.isReady("server"));
        List<String> tables = new ArrayList<>();
        // getTables returns a two-level map whose inner values are lists of table names, flattened
        // here into one list.
        metaData.getTables("server").values().forEach(bySchema -> bySchema.values().forEach(tables::addAll));
        assertTrue(tables.stream().anyMatch(t -> t.equalsIgnoreCase("items")), tables.toString());
        assertTrue(tables.stream().noneMatch(t -> t.toLowerCase().startsWith("sym_")), tables.toString());
    }

    @Test
    void dataRefreshReloadsInsteadOfComparingWithoutALicence() {
        engine.getSqlTemplate().update("create table refresh_items (id integer primary key)");
        // Opening registration for node 101 in group "client" gives the refresh a target node on
        // the router's link.
        engine.getRegistrationService().openRegistration("client", "101");
        Trigger trigger = new Trigger();
        trigger.setTriggerId("refresh_items");
        trigger.setSourceTableName("refresh_items");
        trigger.setChannelId("default");
        Router router = new Router("refresh_to_client", new NodeGroupLink("server", "client"));
        TriggerRouter triggerRouter = new TriggerRouter(trigger, router);
        triggerRouter.setDataRefreshType("auto");
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(triggerRouter, false);

        service(IProDataRefreshService.class).process();
        assertTrue(service(ICompareService.class).findUnprocessedCompareRequests().isEmpty());
        assertTrue(engine.getDataService().getTableReloadRequestToProcessByTarget("101").stream()
                .anyMatch(r -> r.getTriggerId().equals("refresh_items")));
    }

    @Test
    void logChannelWritesTheTemplateFilledFromEachEventAtItsSeverity() {
        Logger logger = (Logger) LoggerFactory.getLogger(NotificationLogger.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            NotificationChannel channel = engine.getExtensionService().getExtensionPointList(NotificationChannel.class)
                    .stream().filter(c -> "log".equals(c.getChannel())).findFirst().get();
            Notification notification = new Notification();
            notification.setType("log");
            Notification.LogExpression expression = new Notification.LogExpression();
            // Each $(name) placeholder is filled from the event: monitor id, value and node id.
            expression.setUnresolved("$(eventMonitorId) is $(eventValue) on $(eventNodeId)");
            notification.setExpression(expression);
            MonitorEvent event = new MonitorEvent();
            event.setMonitorId("CPU");
            event.setType("cpu");
            event.setValue(95);
            event.setNodeId("000");
            // Severity 300 is logged at ERROR, as the assertion below expects.
            event.setSeverityLevel(300);
            channel.publish(notification, Collections.singletonList(event));
            // The value 95 appears as "95%" for an event of type "cpu".
            assertEquals("CPU is 95% on 000", appender.list.get(0).getFormattedMessage());
            assertEquals(Level.ERROR, appender.list.get(0).getLevel());
        } finally {
            // The appender is detached in finally so later log output is not collected into it.
            logger.detachAppender(appender);
        }
    }

    @Test
    void balancingCreatesReloadChannelsAndSpreadsTheLinkTriggersOverThem() {
        // The base channel is saved with its reload flag set, and the new channels are expected to
        // keep that flag.
        Channel reload = new Channel("bulk", 1);
        reload.setReloadFlag(true);
        engine.getConfigurationService().saveChannel(reload, true);
        Router router = new Router("bal_to_client", new NodeGroupLink("server", "client"));
        engine.getTriggerRouterService().saveRouter(router);
        for (String table : new String[] { "bal_a", "bal_b" }) {
            Trigger trigger = new Trigger();
            trigger.setTriggerId(table);
            trigger.setSourceTableName(table);
            trigger.setChannelId("default");
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        List<Integer> steps = new ArrayList<>();
        service(IProConsoleService.class).balanceChannelsForInitialLoad("server", "client", 2, "bulk", false, "alice",
                (engineName, step, total) -> steps.add(step));
        Map<String, Channel> channels = engine.getConfigurationService().getChannels(false);
        assertTrue(channels.get("bulk_1").isReloadFlag() && channels.get("bulk_2").isReloadFlag());
        assertNotEquals(engine.getTriggerRouterService().getTriggerById("bal_a").getReloadChannelId(),
                engine.getTriggerRouterService().getTriggerById("bal_b").getReloadChannelId());
        // The callback is called with each step, and at least 4 are expected for this setup.
        assertTrue(steps.size() >= 4);
    }
}
