/*
 * Boots the web application on a random port against one engine whose properties a static
 * initializer writes into a temporary engines directory. The initializer runs when the class
 * loads, before the Spring context starts, and points SMTP at a GreenMail server listening on a
 * free local port. Before each test, setUp waits for the engine to finish starting, adds the users
 * erin, frank and gina if they are missing, mounts the mock console and navigates to the root
 * route. Tests then log in to change the appearance in the settings dialog, or request a
 * verification code by email and enter it. A fixed number of failed attempts disables a user.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.norsator.symmetric.console.SymmetricConsole;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;


import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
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
 * The settings dialog behind the top bar's cog and the code check of a forgotten password,
 * on one engine whose mail goes to GreenMail.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "user.settings.test=true")
@DirtiesContext
class UserSettingsTest {

    /**
     * Static fields initialize in textual order, so this port is chosen before the static block
     * below reads SMTP.getPort() into the engine's properties.
     */
    static final ServerSetup SMTP = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);

    /**
     * GreenMail listens on the same address and port that the engine's smtp.host and smtp.port
     * name, so every mail the console sends can be read back by the tests.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(SMTP);

    static {
        try {
            Path home = Files.createTempDirectory("user-settings-test");
            Path engines = Files.createDirectories(home.resolve("engines"));
            // console.password.failed.attempts=2 is what lets wrongVerificationCodesDisableTheUser
            // disable a user at the second wrong code; the trailing empty string ends the file
            // with a newline.
            Files.writeString(engines.resolve("corp-000.properties"), String.join("\n", "engine.name=corp-000",
                    "group.id=corp", "external.id=000", "sync.url=http://localhost:1/sync/corp-000",
                    "db.driver=org.h2.Driver", "db.user=sa", "db.password=", "db.url=jdbc:h2:file:" + home.resolve("corp"),
                    "console.password.failed.attempts=2", "smtp.host=127.0.0.1",
                    "smtp.port=" + SMTP.getPort(), "smtp.from=console@example.test", ""));
            // Set during class loading so that the Spring context, started after this class loads,
            // finds the engine file in this directory.
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
        } catch (Exception e) {
            // A checked exception cannot escape a static initializer, so it is wrapped; the class
            // then fails to load and no test runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static int freePort() {
        // Port 0 lets the operating system pick a free port, and try-with-resources closes the
        // socket so GreenMail can bind to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    ISymmetricEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        // Polls every 100 ms for up to 60 seconds until at least one engine is registered and none
        // is still starting; after the deadline the loop exits and the test goes on regardless.
        long end = System.currentTimeMillis() + 60000;
        while ((holder.getEngineCount() < 1 || holder.areEnginesStarting()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        engine = holder.getEngines().get("corp-000");
        // The users are added only when missing, because the engine's H2 database keeps them from
        // one test to the next.
        for (String user : new String[] { "erin", "frank", "gina" }) {
            if (users().findConsoleUser(user) == null) {
                new SymmetricConsole(engine).addUser(user, "A", "User", "ADMIN", user + "@example.test", "Secret-pass1");
            }
        }
        MockConsole.setUp(context, holder);
        // Navigating to the root route brings up the login screen, whose fields login() and
        // requestCode() then fill in.
        UI.getCurrent().navigate("");
    }

    @AfterEach
    void tearDown() {
        // The session is unregistered while the mock Vaadin environment is still active, because
        // VaadinSession.getCurrent() depends on it.
        SessionRegistry.unregister(VaadinSession.getCurrent());
        MockVaadin.tearDown();
    }

    @AfterAll
    static void clearEnginesDir() {
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    private IConsoleUserService users() {
        return engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
    }

    private static Button cogButton() {
        // The cog is the first button whose icon is an Icon with the attribute "vaadin:cog";
        // buttons without an Icon are skipped, and get() fails the test if no such button exists.
        return _find(Button.class).stream().filter(b -> b.getIcon() instanceof Icon
                && "vaadin:cog".equals(((Icon) b.getIcon()).getElement().getAttribute("icon"))).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private static void login(String user) {
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), user);
        _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), "Secret-pass1");
        // The Login button is looked up inside the LoginDialog so that no other button with the
        // same text is matched.
        _click(_get(_get(LoginDialog.class), Button.class, s -> s.withText("Login")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsDialogSavesTheAppearanceAndReadsItBack() {
        login("erin");
        _click(cogButton());
        // Picks "dark" in the UserTab's appearance select; OK must then close the dialog, which
        // _assertNone checks.
        _setValue(_get(_get(UserTab.class), Select.class), "dark");
        _click(_get(_get(SettingsDialog.class), Button.class, s -> s.withText("OK")));
        _assertNone(SettingsDialog.class);

        IProConsoleService service = engine.getExtensionService().getExtensionPoint(IProConsoleService.class);
        // The choice must be stored in erin's settings and also applied at once to the current
        // UI's theme list.
        assertEquals("dark", service.getSettings("erin").get(ConsoleProperties.DISPLAY_APPEARANCE));
        assertTrue(UI.getCurrent().getElement().getThemeList().contains("dark"));
        // Reopening the dialog must read the saved appearance back, together with the email given
        // to erin in setUp.
        _click(cogButton());
        assertEquals("dark", _get(_get(UserTab.class), Select.class).getValue());
        assertEquals("erin@example.test", _get(_get(UserTab.class), TextField.class).getValue());
    }

    private String requestCode(String user) throws Exception {
        _click(_get(Button.class, s -> s.withText("Forgot Password?")));
        _setValue(_get(_get(ForgotPasswordDialog.class), TextField.class), user);
        _click(_get(Button.class, s -> s.withText("Send Email")));
        // Blocks until one mail has arrived, then reads the body of the first message addressed to
        // the user.
        mail.waitForIncomingEmail(1);
        String body = GreenMailUtil.getBody(mail.getReceivedMessagesForDomain(user + "@example.test")[0]);
        // The code is the first line that, once trimmed, is six or more hex digits; for example,
        // the line "  3fa9c2 " yields "3fa9c2", and get() fails the test if no line matches.
        return body.lines().map(String::trim).filter(line -> line.matches("[0-9a-fA-F]{6,}")).findFirst().get();
    }

    private static void enterCode(String code) {
        _setValue(_get(TextField.class, s -> s.withLabel("Enter Verification Code")), code);
        _click(_get(Button.class, s -> s.withText("Submit")));
    }

    @Test
    void rightVerificationCodeLeadsToThePasswordChange() throws Exception {
        enterCode(requestCode("frank"));
        // With the right code no confirmation dialog is left open, and the ChangePasswordDialog
        // must be present.
        _assertNone(VerificationConfirmationDialog.class);
        _get(ChangePasswordDialog.class);
    }

    @Test
    void wrongVerificationCodesDisableTheUser() throws Exception {
        requestCode("gina");
        // The first wrong code counts one failed attempt, which is still below the limit of 2 set
        // in the engine properties, so gina stays enabled.
        enterCode("wrong");
        assertEquals(1, users().findConsoleUser("gina").getFailedLoginAttempts());
        assertTrue(users().findConsoleUser("gina").isEnabled());
        // The second wrong code reaches the limit of 2, so gina is disabled and the confirmation
        // dialog is shown.
        enterCode("wrong");
        assertFalse(users().findConsoleUser("gina").isEnabled());
        _get(VerificationConfirmationDialog.class);
    }

}
