/*
 * Runs the whole console web app on a random port over two engines, corp-000 as registration
 * server and an unregistered store-001, both on H2 files under a temporary directory; an in-memory
 * LDAP directory is started in class initialization so its port can be written into their property
 * files. Before each test the engines must have finished starting; three local ADMIN users are
 * then seeded and a Karibu mock UI is opened at the root route. The tests fill in the login dialog
 * and check which panel MainWindow shows, or use reopen to arrive as a new browser session that
 * carries identity-provider, token or certificate attributes. The engines and the H2 files persist
 * from test to test, so every parameter a test saves is reset to an empty value in a finally
 * block.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.norsator.symmetric.console.SymmetricConsole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;


import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.ui.common.SideMenuLayout;
import com.sun.net.httpserver.HttpServer;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.WrappedSession;

import elemental.json.Json;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.mockito.Mockito;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Console login through MainWindow on a registration server and an
 * unregistered client, both on H2 database files; without a key the licence screen is all there
 * is.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "login.test=true")
@DirtiesContext
class LoginTest {

    /**
     * Temporary directory holding the engines directory and both H2 database files.
     */
    static Path home;

    /**
     * Listens on port 0, so the system picks a free port; getListenPort reads it back once
     * listening has started.
     */
    static InMemoryDirectoryServer ldap;

    static {
        // Runs when the class loads, which is before Spring builds the context, so the directory
        // server and the engines-directory property are ready when the web app starts and reads
        // its engines.
        try {
            // Every entry added below sits under this base DN.
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
            // A null schema turns off schema checking, so entries such as a person that carries
            // uid are accepted as written.
            config.setSchema(null);
            ldap = new InMemoryDirectoryServer(config);
            ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
            // carol exists only in LDAP, not as a console user; ldapUserIsCreatedFromTheRoleMap
            // logs her in with this password.
            ldap.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: person", "uid: carol", "cn: Carol",
                    "sn: Lee", "userPassword: ldap-pass");
            // Membership in this group is what console.auth.ldap.role.group.map turns into the
            // ADMIN role.
            ldap.add("dn: cn=admins,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
                    "member: uid=carol,ou=people,dc=example,dc=com");
            ldap.startListening();

            home = Files.createTempDirectory("login-test");
            Path engines = Files.createDirectories(home.resolve("engines"));
            // Shared by both engine files. The 300 ms failure delay, the limit of 2 failed
            // attempts, one session per user and the 30 timeout are each checked by a test below,
            // and the idle test backdates the last request by 31 minutes to get past that timeout.
            // The closing empty element makes the joined text end in a newline, so the
            // engine-specific lines appended after it start on their own line.
            String common = String.join("\n", "db.driver=org.h2.Driver", "db.user=sa", "db.password=",
                    "console.auth.fail.delay.ms=300", "console.password.failed.attempts=2", "console.sessions.per.user=1",
                    "console.user.session.timeout=30", "console.admin.session.timeout=30",
                    "console.auth.ldap.host=ldap://localhost:" + ldap.getListenPort(),
                    "console.auth.ldap.baseDN=ou=people,dc=example,dc=com", "console.auth.ldap.searchAttribute=uid",
                    "console.auth.ldap.memberAttribute=member",
                    "console.auth.ldap.role.group.map=\"cn=admins,dc=example,dc=com==ADMIN\"", "");
            // With no registration.url, corp-000 acts as the registration server.
            Files.writeString(engines.resolve("corp-000.properties"), common + String.join("\n", "engine.name=corp-000",
                    "group.id=corp", "external.id=000", "sync.url=http://localhost:1/sync/corp-000",
                    "db.url=jdbc:h2:file:" + home.resolve("corp")));
            // store-001 points registration.url at corp-000 and never registers, so its console
            // shows the registration panel instead of the licence screen.
            Files.writeString(engines.resolve("store-001.properties"), common + String.join("\n", "engine.name=store-001",
                    "group.id=store", "external.id=001", "sync.url=http://localhost:1/sync/store-001",
                    "registration.url=http://localhost:1/sync/corp-000", "db.url=jdbc:h2:file:" + home.resolve("store")));
            // Points the web start at the engines directory holding the two files written above.
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so failures are wrapped and
            // fail class loading.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The running web app's context; its servlet context holds the engine holder that the web
     * start fills.
     */
    @Autowired
    WebApplicationContext context;

    SymmetricEngineHolder holder;

    /**
     * Karibu's servlet with the engines that the web start put in the real servlet context.
     */
    @BeforeEach
    void setUp() throws Exception {
        // The engines start in the background, so this polls every 100 ms for up to 60 seconds
        // until both are present and none is still starting.
        holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        long end = System.currentTimeMillis() + 60000;
        while ((holder.getEngineCount() < 2 || holder.areEnginesStarting()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Fails the test with the names of any engines that failed to start.
        assertTrue(holder.getEnginesFailedNames().isEmpty(), holder.getEnginesFailedNames().toString());
        for (ISymmetricEngine engine : holder.getEngines().values()) {
            for (String user : new String[] { "alice", "bob", "dave" }) {
                // The database files outlive each test, so a user is added only if it is missing;
                // re-adding would fail or duplicate it.
                if (users(engine).findConsoleUser(user) == null) {
                    new SymmetricConsole(engine).addUser(user, "A", "User", "ADMIN", null, "Secret-pass1");
                }
            }
        }
        openWindow();
    }

    private void openWindow() {
        // Each test, and each call made by secondSessionOfOneUserWaitsOnTheSessionLimit, gets a
        // fresh mock session bound to the same engines.
        MockConsole.setUp(context, holder);
        // The root route shows MainWindow, which opens the login dialog.
        UI.getCurrent().navigate("");
    }

    /**
     * Ends the session the way its expiry would.
     */
    @AfterEach
    void tearDown() {
        // Must run before MockVaadin.tearDown, while the current session can still be looked up.
        SessionRegistry.unregister(VaadinSession.getCurrent());
        MockVaadin.tearDown();
    }

    @AfterAll
    static void stopLdap() {
        // true also closes open client connections before the listener stops.
        ldap.shutDown(true);
        // Clears the engines directory so that later test classes in the same JVM do not read
        // these files.
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    /**
     * The console user service is looked up as an extension point of the given engine.
     */
    private static IConsoleUserService users(ISymmetricEngine engine) {
        return engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
    }

    @SuppressWarnings("unchecked")
    private void login(String node, String user, String password) {
        _setValue(_get(Select.class, s -> s.withLabel("Node")), node);
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), user);
        _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), password);
        _click(_get(_get(LoginDialog.class), Button.class, s -> s.withText("Login")));
    }

    private static List<String> notifications() {
        // The text of every notification shown so far in the mock UI.
        return NotificationsKt.getNotifications().stream().map(com.github.mvysny.kaributools.NotificationsKt::getText).collect(Collectors.toList());
    }

    @Test
    void loginShowsOnlyTheLicenceScreenAndRefusesAnyKey() {
        login("corp-000", "alice", "Secret-pass1");
        _assertNone(LoginDialog.class);
        LicenseKeyEditPanel panel = _get(LicenseKeyEditPanel.class);
        assertEquals(List.of(panel), panel.getParent().get().getChildren().collect(Collectors.toList()));

        // A malformed key is rejected with a notification, and neither the key parameter nor a
        // valid licence is left behind.
        _click(_get(Button.class, s -> s.withText("Install License...")));
        _setValue(_get(TextArea.class, s -> s.withLabel("Paste the license key here:")), "not a licence key");
        _click(_get(Button.class, s -> s.withText("Save")));
        assertTrue(notifications().stream().anyMatch(t -> t.contains("Invalid key.")), notifications().toString());
        ISymmetricEngine engine = holder.getEngines().get("corp-000");
        assertNull(engine.getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE));
        assertFalse(LicenseManager.isLicenseValid(engine.getParameterService()));
    }

    @Test
    void unregisteredClientShowsTheRegistrationPanel() {
        login("store-001", "alice", "Secret-pass1");
        NodeRegistrationPanel panel = _get(NodeRegistrationPanel.class);
        _assertNone(LicenseKeyEditPanel.class);

        // The credentials of "Allow Registration" go with the next registration request.
        _click(_get(panel, Button.class, s -> s.withText("Allow Registration")));
        NodeRegistrationLoginDialog dialog = _get(NodeRegistrationLoginDialog.class);
        _setValue(_get(dialog, TextField.class, s -> s.withLabel("User Id")), "admin");
        _setValue(_get(dialog, PasswordField.class), "reg-pass");
        _click(_get(dialog, Button.class, s -> s.withText("Login")));
        // The user id and password entered in the dialog are now held on the panel's registration
        // listener as request properties.
        assertEquals(Map.of("regUserId", "admin", "regPassword", "reg-pass"), panel.registrationListener.getRequestProperties());
    }

    @Test
    void wrongPasswordIsDelayedCountedAndLocksOut() {
        IConsoleUserService users = users(holder.getEngines().get("corp-000"));
        // console.auth.fail.delay.ms=300, so even a failed login takes at least that long.
        long start = System.currentTimeMillis();
        login("corp-000", "bob", "wrong");
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(List.of("Invalid user id or password"), notifications());
        // One wrong password is counted and the login dialog stays open.
        assertEquals(1, users.findConsoleUser("bob").getFailedLoginAttempts());
        _get(LoginDialog.class);

        // With console.password.failed.attempts=2, the second wrong password reaches the limit;
        // the correct password that follows is refused and the user is reported disabled.
        login("corp-000", "bob", "wrong");
        login("corp-000", "bob", "Secret-pass1");
        assertFalse(users.findConsoleUser("bob").isEnabled());
        assertTrue(notifications().contains("User 'bob' has been disabled.  Please contact an admin to reset your password."),
                notifications().toString());
        _assertNone(LicenseKeyEditPanel.class);
    }

    @Test
    void ldapUserIsCreatedFromTheRoleMap() {
        login("corp-000", "carol", "ldap-pass");
        _get(LicenseKeyEditPanel.class);
        ConsoleUser carol = _get(MainWindow.class).getConsoleUser();
        assertEquals("carol", carol.getUserId());
        assertEquals("ADMIN", carol.getRole());
        assertEquals("LDAP", carol.getAuthenticationMethod());
    }

    @Test
    void secondSessionOfOneUserWaitsOnTheSessionLimit() {
        login("corp-000", "dave", "Secret-pass1");
        _get(LicenseKeyEditPanel.class);
        // Kept so the first session can be unregistered at the end, since tearDown only
        // unregisters the current one.
        VaadinSession first = VaadinSession.getCurrent();
        // A new mock session stands in for a second browser.
        openWindow();
        login("corp-000", "dave", "Secret-pass1");
        _get(ConfirmDialog.class);
        _assertNone(LicenseKeyEditPanel.class);
        // The registry outlives the mock UI, so leaving this entry would count against dave in
        // later tests.
        SessionRegistry.unregister(first);
    }

    /**
     * Opens the window in a new browser session, whose session and request carry what the
     * browser's arrival sets on them (a return from an identity provider, a client certificate).
     */
    private void reopen(Runnable arrival) {
        // Ends the current session just as tearDown does, then starts a new mock session.
        SessionRegistry.unregister(VaadinSession.getCurrent());
        MockVaadin.tearDown();
        MockConsole.setUp(context, holder);
        // The first round trip attaches the route, before the arrival sets its attributes.
        MockVaadin.clientRoundtrip();
        arrival.run();
        // The route's window was made when the session opened; the arrival gets a new one.
        _find(LoginDialog.class).forEach(d -> d.getElement().removeFromParent());
        Element window = _get(MainWindow.class).getElement();
        // A new MainWindow put in the old one's place attaches and reads the session and request
        // attributes the arrival set.
        window.getParent().setChild(window.getParent().indexOfChild(window), new MainWindow().getElement());
        try {
            MockVaadin.clientRoundtrip();
        } catch (AssertionError e) {
            // A login dialog that logs in as it attaches (an identity provider's return) closes
            // while Vaadin still adds it; Vaadin's own check of that runs only under java -ea.
            assertTrue(e.getMessage().startsWith("Child should have this element as a parent"), e.getMessage());
        }
    }

    /**
     * Parameters are saved on corp-000 only; tests reset them to an empty value in their finally
     * blocks.
     */
    private void saveParameter(String name, String value) {
        holder.getEngines().get("corp-000").getParameterService().saveParameter(name, value, "test");
    }

    @Test
    void samlReturnLogsInAUserMappedFromItsGroup() {
        // Members of the idp-admins group get the ADMIN role.
        saveParameter("console.auth.saml.role.group.map", "\"idp-admins==ADMIN\"");
        try {
            reopen(() -> {
                // The flag's key is the LoginDialog class name followed by a fixed suffix.
                VaadinSession.getCurrent().setAttribute(LoginDialog.class.getName() + ".samlLoginPending", Boolean.TRUE);
                VaadinSession.getCurrent().getSession().setAttribute("nameId", "erin@example.com");
                VaadinSession.getCurrent().getSession().setAttribute("attributeMap", Map.of("group", List.of("idp-admins")));
            });
            _get(LicenseKeyEditPanel.class);
            ConsoleUser erin = _get(MainWindow.class).getConsoleUser();
            assertEquals("erin@example.com", erin.getUserId());
            assertEquals("SAML", erin.getAuthenticationMethod());
            assertEquals("ADMIN", erin.getRole());
        } finally {
            saveParameter("console.auth.saml.role.group.map", "");
        }
    }

    @Test
    void oidcReturnChecksTheSignedTokenOfAnOAuth2User() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The JWKS carries kid k1 with n and e as unpadded base64url; BigInteger.toByteArray is
        // two's complement, so the modulus may start with an extra zero byte.
        byte[] jwks = ("{\"keys\":[{\"kid\":\"k1\",\"n\":\"" + url.encodeToString(key.getModulus().toByteArray())
                + "\",\"e\":\"" + url.encodeToString(key.getPublicExponent().toByteArray()) + "\"}]}").getBytes();
        // Port 0 gives a free port; its number goes into the jwks URI parameter below.
        HttpServer provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        provider.createContext("/jwks", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, jwks.length);
            exchange.getResponseBody().write(jwks);
            exchange.close();
        });
        provider.start();
        // The issuer and client id must match the iss and aud the callback puts in the session,
        // and role.map maps ops to ADMIN.
        String[][] parameters = { { "console.auth.oauth2.client.id", "console" }, { "console.auth.oauth2.client.secret", "s" },
                { "console.auth.oauth2.authorization.endpoint", "http://localhost:1/auth" },
                { "console.auth.oauth2.token.endpoint", "http://localhost:1/token" },
                { "console.auth.oauth2.discovery.jwks.uri", "http://localhost:" + provider.getAddress().getPort() + "/jwks" },
                { "console.auth.oauth2.issuer", "http://idp.test" }, { "console.auth.oauth2.role.map", "ops==ADMIN" } };
        try {
            for (String[] p : parameters) {
                saveParameter(p[0], p[1]);
            }
            IConsoleUserService users = users(holder.getEngines().get("corp-000"));
            // frank is a local user marked OAUTH2, which is the user the token's sub names.
            ConsoleUser frank = users.findConsoleUser("frank");
            if (frank == null) {
                new SymmetricConsole(holder.getEngines().get("corp-000")).addUser("frank", "F", "User", "ADMIN", null, "Secret-pass1");
                frank = users.findConsoleUser("frank");
                frank.setAuthenticationMethod("OAUTH2");
                users.save(frank);
            }
            // Header and payload of a compact JWT: RS256 with kid k1, and sub frank.
            String token = url.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes()) + "."
                    + url.encodeToString("{\"sub\":\"frank\"}".getBytes());
            // SHA256withRSA over the ASCII text header.payload is the RS256 signature, appended as
            // the third base64url part.
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(keys.getPrivate());
            rsa.update(token.getBytes());
            String signed = token + "." + url.encodeToString(rsa.sign());
            // The button sends the browser to the provider with the state that the callback checks.
            reopen(() -> { });
            _setValue(_get(Select.class, s -> s.withLabel("Node")), "corp-000");
            _click(_get(Button.class, s -> s.withText("Login with OAuth 2.0/OIDC")));
            // The button asks the browser for location.href; Karibu answers no JavaScript, so the
            // test completes those calls with an app URL.
            for (PendingJavaScriptInvocation js : UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations()) {
                if (js.getInvocation().getExpression().contains("location.href")) {
                    js.complete(Json.create("http://localhost:8080/app/"));
                }
            }
            // Once it has the URL the console opens the provider with window.open; its first
            // argument is the authorization URL.
            String location = UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream().map(PendingJavaScriptInvocation::getInvocation)
                    .filter(i -> i.getExpression().contains("window.open")).map(i -> (String) i.getParameters().get(0)).findFirst().orElse("");
            // The URL must end with the state value kept in the HTTP session, which the callback
            // compares.
            assertTrue(location.endsWith("&state=" + VaadinSession.getCurrent().getSession().getAttribute("state")), location);
            // The callback arrival: the signed token with matching iss and aud, exp 300 seconds
            // ahead in epoch seconds, the username, and the pending flag.
            reopen(() -> {
                WrappedSession http = VaadinSession.getCurrent().getSession();
                http.setAttribute("id_token", signed);
                http.setAttribute("iss", "http://idp.test");
                http.setAttribute("aud", "console");
                http.setAttribute("exp", System.currentTimeMillis() / 1000 + 300);
                http.setAttribute("username", "frank");
                VaadinSession.getCurrent().setAttribute(LoginDialog.class.getName() + ".oauth2LoginPending", Boolean.TRUE);
            });
            _get(LicenseKeyEditPanel.class);
            assertEquals("frank", _get(MainWindow.class).getConsoleUser().getUserId());
        } finally {
            // Stops the provider server and clears every parameter saved above.
            provider.stop(0);
            for (String[] p : parameters) {
                saveParameter(p[0], "");
            }
        }
    }

    @Test
    void clientCertificateOffersItsUserOrTheLoginPrompt() {
        saveParameter("console.auth.client.cert", "true");
        // For the subject CN=alice,O=Example the group captures alice.
        saveParameter("console.auth.client.cert.subject.regex", "CN=([^,]*),.*");
        try {
            X509Certificate cert = Mockito.mock(X509Certificate.class);
            Mockito.when(cert.getSubjectX500Principal()).thenReturn(new X500Principal("CN=alice,O=Example"));
            // The request attribute name the servlet API uses for a client certificate chain.
            Runnable withCertificate = () -> VaadinService.getCurrentRequest()
                    .setAttribute("jakarta.servlet.request.X509Certificate", new X509Certificate[] { cert });
            // The first arrival offers the certificate's user; Back to Login Prompt gives the
            // normal login dialog instead.
            reopen(withCertificate);
            LoginDialogClientCert dialog = _get(LoginDialogClientCert.class);
            _click(_get(dialog, Button.class, s -> s.withText("Back to Login Prompt")));
            _get(LoginDialog.class);
            // The second arrival accepts the offer and logs in as alice without a password.
            reopen(withCertificate);
            _click(_get(_get(LoginDialogClientCert.class), Button.class, s -> s.withText("Login")));
            _get(LicenseKeyEditPanel.class);
            assertEquals("alice", _get(MainWindow.class).getConsoleUser().getUserId());
        } finally {
            saveParameter("console.auth.client.cert", "false");
        }
    }

    @Test
    void addressOutsideTheFilterSeesNothing() {
        saveParameter("console.ip.addr.filter", "10\\..*");
        try {
            reopen(() -> { });
            _assertNone(LoginDialog.class);
            _assertNone(LicenseKeyEditPanel.class);
            _assertNone(ConsoleDisabledScroller.class);
        } finally {
            saveParameter("console.ip.addr.filter", "");
        }
    }

    @Test
    void idleSessionTimesOut() throws Exception {
        login("corp-000", "alice", "Secret-pass1");
        VaadinSession session = VaadinSession.getCurrent();
        assertNotNull(SessionRegistry.getSessions().get(session));
        session.setLastRequestTimestamp(System.currentTimeMillis() - 31 * 60000L);
        _get(MainWindow.class).getBackgroundRefresherService().setRefreshInterval(100);
        ConsoleWindow.waitFor(() -> SessionRegistry.getSessions().get(session) == null, 10000);
        assertNull(SessionRegistry.getSessions().get(session));
    }

    @Test
    void emailIsChangedAfterThePasswordIsCheckedAgain() {
        saveParameter("smtp.host", "localhost");
        try {
            reopen(() -> { });
            login("corp-000", "alice", "Secret-pass1");
            // The user menu is the menu bar whose first item is captioned with the user id.
            MenuBar userMenu = _get(MenuBar.class, m -> m.withPredicate(b -> b.getItems().get(0).getText().equals("alice")));
            ContextMenuKt._clickItemWithCaption(userMenu, "Change Email");
            _setValue(_get(EmailField.class), "alice@example.com");
            // Saving the email asks for the password again; the stored address changes only once
            // the authorization dialog is submitted with the right password.
            _click(_get(Button.class, s -> s.withText("Save Email")));
            _setValue(_get(_get(AuthorizationDialog.class), PasswordField.class), "Secret-pass1");
            _click(_get(_get(AuthorizationDialog.class), Button.class, s -> s.withText("Submit")));
            assertEquals("alice@example.com", users(holder.getEngines().get("corp-000")).findConsoleUser("alice").getEmail());
        } finally {
            saveParameter("smtp.host", "");
        }
    }

    /**
     * Goes behind the licence check as onLogin does after it, in what a browser at /app/ in UTC
     * reports (Karibu answers neither request), and opens a main tab.
     */
    private SideMenuLayout behindTheGateOpen(String tab) throws Exception {
        // urlPath and timezoneOffset are private and would be set from the browser; here
        // reflection sets /app/ as a String and 0 as an Integer.
        MainWindow window = _get(MainWindow.class);
        for (String[] field : new String[][] { { "urlPath", "/app/" }, { "timezoneOffset", "0" } }) {
            java.lang.reflect.Field f = MainWindow.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(window, field[0].equals("urlPath") ? field[1] : (Object) Integer.valueOf(field[1]));
        }
        // Builds the main tabs that the licence screen otherwise keeps from appearing.
        window.initializeTabs();
        // The first menu bar found holds the main tabs; the attached side menu is the one for the
        // tab just opened.
        ContextMenuKt._clickItemWithCaption(_find(MenuBar.class).get(0), tab);
        return _find(SideMenuLayout.class).stream().filter(m -> m.isAttached()).findFirst().get();
    }

    private static List<String> entries(SideMenuLayout menu) {
        // Side-menu buttons carry their label as innerHTML, so the labels are read from there.
        return _find(menu, Button.class).stream().map(b -> b.getElement().getProperty("innerHTML")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void activeSessionsListsTheLoggedInUser() throws Exception {
        login("corp-000", "alice", "Secret-pass1");
        SideMenuLayout menu = behindTheGateOpen("Manage");
        _click(_get(menu, Button.class, s -> s.withPredicate(b -> "Active Sessions".equals(b.getElement().getProperty("innerHTML")))));
        Grid<AppSession> grid = _get(_get(ActiveSessionsScreen.class), Grid.class);
        assertEquals("alice", GridKt._get(grid, 0).getUserId());
    }

    /** The READ role sees the screens that are not restricted, and no wizard to add a node. */
    @Test
    void readUserSeesNoRestrictedScreens() throws Exception {
        // rita is added once with the READ role; the Manage menu then holds Nodes but none of
        // Active Sessions, Security and REST API Keys, and no Connect Database wizard opens.
        if (users(holder.getEngines().get("corp-000")).findConsoleUser("rita") == null) {
            new SymmetricConsole(holder.getEngines().get("corp-000")).addUser("rita", "R", "User", "READ", null, "Secret-pass1");
        }
        login("corp-000", "rita", "Secret-pass1");
        List<String> manage = entries(behindTheGateOpen("Manage"));
        _assertNone(ConnectDatabaseWizard.class);
        assertTrue(manage.contains("Nodes"), manage.toString());
        assertFalse(manage.contains("Active Sessions") || manage.contains("Security") || manage.contains("REST API Keys"), manage.toString());
    }

}
