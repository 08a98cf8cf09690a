package com.norsator.symmetric.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.security.RestApiKeyFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.security.KeyStore;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The symconsole subcommands against an engine on an H2 database file.
 */
class SymmetricConsoleTest {

    @TempDir
    Path home;

    File propertiesFile;

    PrintStream systemOut;

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The launcher as execute() runs it, without the System.exit of its error paths.
     */
    class Console extends SymmetricConsole {

        Console() {
            super("symconsole", "<subcommand> [options] [args]", "SymConsole.Option.");
        }

        String run(String... args) throws Exception {
            out.reset();
            Options options = new Options();
            buildOptions(options);
            CommandLine line = new DefaultParser().parse(options, args);
            try {
                configurePropertiesFile(line);
                executeWithOptions(line);
            } finally {
                if (engine != null) {
                    engine.stop();
                }
            }
            System.out.flush();
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        propertiesFile = home.resolve("corp-000.properties").toFile();
        Files.writeString(propertiesFile.toPath(), String.join("\n", "engine.name=corp-000", "group.id=corp",
                "external.id=000", "sync.url=http://localhost:1/sync/corp-000", "db.driver=org.h2.Driver",
                "db.url=jdbc:h2:file:" + home.resolve("db"), "db.user=sa", "db.password="));
        Files.createDirectories(home.resolve("security"));
        Files.writeString(home.resolve("security/rest.properties"), "");
        System.setProperty("sym.home", home.toString());
        systemOut = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void tearDown() {
        System.setOut(systemOut);
        System.clearProperty("sym.home");
    }

    private String cli(String... args) throws Exception {
        String[] withProperties = new String[args.length + 2];
        System.arraycopy(args, 0, withProperties, 0, args.length);
        withProperties[args.length] = "--properties";
        withProperties[args.length + 1] = propertiesFile.getPath();
        return new Console().run(withProperties);
    }

    private String userRow(String userId) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + home.resolve("db"), "sa", "");
                PreparedStatement ps = c.prepareStatement("select user_role, enabled from sym_console_user where user_id=?")) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) + "," + rs.getInt(2) : null;
            }
        }
    }

    @Test
    void helpListsEverySubcommandWithItsText() throws Exception {
        String help = help("help");
        assertEquals(19, help.lines().filter(l -> l.matches("   [a-z-]+ +[A-Z].*")).count(), help);
        String userAdd = help("help", "user-add");
        assertTrue(userAdd.contains("Usage: symconsole user-add <username> <first name> <last name>"), userAdd);
        assertTrue(userAdd.contains("--passwd"), userAdd);
    }

    private String help(String... args) {
        out.reset();
        new Console().execute(args);
        return out.toString(StandardCharsets.UTF_8);
    }

    private String emailAndPassword(String userId) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + home.resolve("db"), "sa", "");
                PreparedStatement ps = c.prepareStatement("select email, hashed_password from sym_console_user where user_id=?")) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) + "," + rs.getString(2) : null;
            }
        }
    }

    @Test
    void userIsAddedDisabledEnabledAndDeleted() throws Exception {
        cli("user-add", "alice", "Alice", "Admin", "--role", "ADMIN", "--passwd", "Secret-pass1");
        assertEquals("ADMIN,1", userRow("alice"));
        String password = emailAndPassword("alice");
        cli("user-modify", "alice", "--role", "VIEWER", "--email", "alice@example.org");
        assertEquals("VIEWER,1", userRow("alice"));
        cli("user-passwd", "alice", "--passwd", "Other-pass2");
        assertTrue(emailAndPassword("alice").startsWith("alice@example.org,"));
        assertNotEquals(password.split(",")[1], emailAndPassword("alice").split(",")[1]);
        cli("user-disable", "alice");
        assertEquals("VIEWER,0", userRow("alice"));
        cli("user-enable", "alice");
        assertEquals("VIEWER,1", userRow("alice"));
        cli("user-del", "alice");
        assertEquals(null, userRow("alice"));
        assertThrows(org.apache.commons.cli.ParseException.class, () -> cli("user-del", "alice"));
    }

    @Test
    void databaseUserAndEncryptedPasswordAreWrittenToThePropertiesFile() throws Exception {
        cli("db-user", "bob");
        assertEquals("bob", new TypedProperties(propertiesFile).get("db.user"));
        cli("db-passwd", "--passwd", "pw");
        String password = new TypedProperties(propertiesFile).get("db.password");
        assertTrue(password.startsWith("enc:"), password);
        assertEquals("pw", SecurityServiceFactory.create().decrypt(password.substring(4)));
    }

    @Test
    void restKeyIsGeneratedForTheFilterAndDeleted() throws Exception {
        String output = new Console().run("rest-key-gen", "app", "The app", "READONLY");
        Matcher matcher = Pattern.compile("The REST API key is \"([0-9a-f]+)\"").matcher(output);
        assertTrue(matcher.find(), output);
        String key = matcher.group(1);
        assertNotEquals(659, filter(key, "GET"));
        assertEquals(659, filter(key, "POST"));
        new Console().run("rest-key-del", "app");
        assertEquals(659, filter(key, "GET"));
    }

    private int filter(String key, String method) throws Exception {
        RestApiKeyFilter filter = new RestApiKeyFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("enabled", "true");
        filter.init(config);
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/api/engine/corp-000/channel");
        request.addHeader("X-REST-API-KEY", key);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response.getStatus();
    }

    @Test
    void licenseImportRefusesAKeyAndNoLicenseIsShown() throws Exception {
        Path key = Files.writeString(home.resolve("key.txt"), "bm90IGEga2V5");
        RuntimeException e = assertThrows(RuntimeException.class, () -> cli("license-import", key.toString()));
        assertTrue(e.getMessage().startsWith("Failed to validate license key: "), e.getMessage());
        String usage = cli("license-usage");
        assertTrue(usage.contains("Rows: 0 of") && usage.contains("Tables: 0 of") && usage.contains("Nodes: "), usage);
        assertEquals("No license key is installed.", cli("license-info").strip());
        assertEquals("No license key is installed.", cli("license-export").strip());
    }

    @Test
    void clusterTestReportsAnUnreachableNode() throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () -> cli("cluster-test", "000"));
        assertTrue(e.getCause() instanceof java.io.IOException, String.valueOf(e.getCause()));
    }

    @Test
    void clusterTestAsksTheNodesInfoAndFindsNoStickySessions() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/sync/corp-000/info", exchange -> {
            byte[] body = ("cluster.server.id=s" + calls.incrementAndGet() % 2).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.writeString(propertiesFile.toPath(), Files.readString(propertiesFile.toPath()).replace(
                    "localhost:1/", "localhost:" + server.getAddress().getPort() + "/"));
            String output = cli("cluster-test", "000");
            assertTrue(output.contains("IP-based sticky sessions were not detected")
                    && output.contains("The load balancer isn't configured to use sticky sessions"), output);
            assertEquals(4, calls.get());
        } finally {
            server.stop(0);
            java.net.CookieHandler.setDefault(null);
        }
    }

    @Test
    void keystorePasswordIsChangedAndWrittenToTheStartScripts() throws Exception {
        Path keystore = home.resolve("security/keystore");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        try (OutputStream os = Files.newOutputStream(keystore)) {
            store.store(os, "changeit".toCharArray());
        }
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("bin/setenv"), "  -Djavax.net.ssl.keyStorePassword=changeit \\\n");
        Files.writeString(home.resolve("bin/setenv.bat"), "");
        Files.writeString(home.resolve("conf/sym_service.conf"), "wrapper.java.additional=-Djavax.net.ssl.keyStorePassword=x\n");
        System.setProperty("sym.keystore.file", keystore.toString());
        try {
            cli("ks-passwd", "--passwd", "new-secret");
        } finally {
            System.clearProperty("sym.keystore.file");
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore.getInstance(KeyStore.getDefaultType()).load(in, "new-secret".toCharArray());
        }
        String conf = Files.readString(home.resolve("conf/sym_service.conf"));
        assertTrue(conf.startsWith("wrapper.java.additional=-Djavax.net.ssl.keyStorePassword=obf:"), conf);
        String obfuscated = conf.substring(conf.indexOf("obf:") + 4).strip();
        assertEquals("new-secret", SecurityServiceFactory.create().unobfuscate(obfuscated));
        assertTrue(Files.readString(home.resolve("bin/setenv")).contains("=obf:" + obfuscated + " \\"));
    }

    @Test
    void sslCertificateWithItsKeyBecomesTheServerCertificate() throws Exception {
        Path p12 = home.resolve("gen.p12");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "k", "-dname", "CN=console",
                "-keystore", p12.toString(), "-storepass", "secret", "-storetype", "PKCS12").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore generated = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            generated.load(in, "secret".toCharArray());
        }
        Base64.Encoder pem = Base64.getMimeEncoder();
        Path file = Files.writeString(home.resolve("server.pem"), "-----BEGIN CERTIFICATE-----\n"
                + pem.encodeToString(generated.getCertificate("k").getEncoded()) + "\n-----END CERTIFICATE-----\n"
                + "-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(generated.getKey("k", "secret".toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        ISecurityService security = SecurityServiceFactory.create(SecurityServiceFactory.SecurityServiceType.SERVER,
                new TypedProperties(System.getProperties()));
        KeyStore.Entry before = security.getKeyStore().isKeyEntry("sym") ? security.getKeyStore().getEntry("sym",
                new KeyStore.PasswordProtection("changeit".toCharArray())) : null;
        try {
            cli("import-ssl-cert", file.toString(), "--alias", "k");
            assertEquals(generated.getCertificate("k"), security.getCurrentSslCert());
        } finally {
            if (before != null) {
                security.installSslCert((KeyStore.PrivateKeyEntry) before, "sym");
            } else {
                security.deleteKeystoreEntry("sym");
            }
        }
    }
}
