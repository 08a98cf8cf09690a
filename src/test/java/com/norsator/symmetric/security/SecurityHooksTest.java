/*
 * Starts one H2-backed client engine shared by all tests, with sync.url removed and node password
 * encryption turned on. The tests then check the registration, console event and password hooks
 * the engine registers as extensions. Extensions are fetched through the engine's extension
 * service, and the registration secret is a saved parameter shared by every test, so both tests
 * that change it save an empty secret before they end. The engine is stopped once, after all
 * tests.
 */
package com.norsator.symmetric.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.authentication.NodeRegistrationSecretAuthenticator;
import com.norsator.symmetric.console.authentication.NodeRegistrationSecretListener;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ext.INodeRegistrationAuthenticator;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.security.INodePasswordFilter;
import org.norsator.symmetric.security.ISmtpPasswordFilter;

/**
 * The registration secret, password and console event hooks, as the engine registers them from the
 * project's extension list.
 */
class SecurityHooksTest {

    static ClientSymmetricEngine engine;

    @BeforeAll
    static void createEngine() {
        Properties properties = H2Engines.properties("hooks", "corp", "000", "hooks");
        properties.remove("sync.url");
        // The password filter test depends on this flag: it expects stored node and SMTP passwords
        // to start with enc:.
        properties.setProperty("node.password.encrypt.enable", "true");
        engine = new ClientSymmetricEngine(properties, false);
        // Setup must run before any test, because the tests read extensions and parameters from
        // the engine.
        engine.setup();
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    /**
     * Gives the first registered extension of the interface that is an instance of the wanted
     * implementation; if there is none, orElseThrow throws NoSuchElementException and the test
     * fails.
     */
    private static <T> T find(Class<T> type, Class<? extends T> implementation) {
        return engine.getExtensionService().getExtensionPointList(type).stream().filter(implementation::isInstance)
                .findFirst().orElseThrow();
    }

    private static void setSecret(String secret) {
        // The tests expect the authenticator and the listener to read this parameter each time
        // they are called, so a new secret takes effect at once.
        engine.getParameterService().saveParameter("registration.secret", secret, "test");
    }

    @Test
    void registrationSecretIsAcceptedInPlainEncryptedAndObfuscatedForm() {
        INodeRegistrationAuthenticator authenticator = find(INodeRegistrationAuthenticator.class,
                NodeRegistrationSecretAuthenticator.class);
        ISecurityService security = engine.getSecurityService();
        for (String secret : List.of("s3cret", "enc:" + security.encrypt("s3cret"), "obf:" + security.obfuscate("s3cret"))) {
            setSecret(secret);
            assertTrue(authenticator.authenticate("client", "s3cret"), secret);
            // For the plain secret, "other" is the wrong password; for the enc: and obf: forms,
            // the stored text itself is offered and must be refused, so the prefixed form is never
            // compared literally.
            assertFalse(authenticator.authenticate("client", secret.equals("s3cret") ? "other" : secret), secret);
        }
        setSecret("");
        // With no secret saved, even an empty password is refused.
        assertFalse(authenticator.authenticate("client", ""));
    }

    @Test
    void registrationListenerSendsTheSecretAsRegPassword() {
        INodeRegistrationListener listener = find(INodeRegistrationListener.class, NodeRegistrationSecretListener.class);
        setSecret("enc:" + engine.getSecurityService().encrypt("s3cret"));
        // The listener decodes the enc: secret and sends it in plain text under regPassword.
        assertEquals("s3cret", listener.getRequestProperties().get("regPassword"));
        setSecret("");
        // With an empty secret there are no request properties at all: the result is null, not an
        // empty map.
        assertNull(listener.getRequestProperties());
    }

    @Test
    void consoleEventReachesAnEventListenerExtension() {
        List<ConsoleEvent> received = new ArrayList<>();
        // The method reference makes the listener append every event it receives to the list.
        IConsoleEventListener listener = received::add;
        engine.getExtensionService().addExtensionPoint(listener);
        ConsoleEvent event = new ConsoleEvent("admin", "Console User Created", "000", "000", null, "alice");
        engine.getExtensionService().getExtensionPoint(IConsoleEventService.class).addEvent(event);
        // Removed before the assertion, so it does not stay on the shared engine even when the
        // assertion fails.
        engine.getExtensionService().removeExtensionPoint(listener);
        // Exactly one event must arrive, and it must be the one that was sent.
        assertEquals(List.of(event), received);
    }

    @Test
    void nodeAndSmtpPasswordsAreStoredEncryptedAndRenderedPlain() {
        INodePasswordFilter nodeFilter = engine.getExtensionService().getExtensionPoint(INodePasswordFilter.class);
        // The class is compared exactly, so a subclass such as SmtpPasswordFilter, which also acts
        // as a node filter below, would fail here.
        assertSame(NodePasswordFilter.class, nodeFilter.getClass());
        String stored = nodeFilter.onNodeSecuritySave("node-pass", "001");
        assertTrue(stored.startsWith("enc:"), stored);
        assertEquals("node-pass", nodeFilter.onNodeSecurityRender(stored, "001"));

        // The cast holds because the registered ISmtpPasswordFilter is a SmtpPasswordFilter, which
        // also has the node password methods used below.
        SmtpPasswordFilter smtpFilter = (SmtpPasswordFilter) engine.getExtensionService().getExtensionPoint(ISmtpPasswordFilter.class);
        stored = smtpFilter.onSmtpPasswordSave("mail-pass");
        assertTrue(stored.startsWith("enc:"), stored);
        assertEquals("mail-pass", smtpFilter.onSmtpPasswordRender(stored));
        // As an INodePasswordFilter too, it has the engine's settings and security service.
        stored = smtpFilter.onNodeSecuritySave("node-pass", "001");
        assertTrue(stored.startsWith("enc:"), stored);
        assertEquals("node-pass", smtpFilter.onNodeSecurityRender(stored, "001"));
    }
}
