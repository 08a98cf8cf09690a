/*
 * Checks through the mocked Vaadin UI that a console user flagged for reset must choose a password
 * meeting the engine's complexity settings before reaching the console. A static block writes an
 * engine properties file into a temporary engines directory and points the engines-dir system
 * property at it before Spring starts, so the web start loads engine corp-000 on a file-based H2
 * database; clearEnginesDir clears the property after all tests. The test waits for that engine,
 * saves user erin with a reset required, logs in and then tries two passwords in the change
 * dialog.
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
import com.github.mvysny.kaributools.NotificationsKt;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;


import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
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
 * A user whose password must be reset changes it at login under the "Good" complexity
 * rules that the admin user form sets: 12 characters with a symbol, a number and mixed case.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "password.test=true")
@DirtiesContext
class ChangePasswordDialogTest {

    static {
        // Runs at class load, before the Spring context starts, so the engines directory is set
        // when the web start looks for engines; a failure surfaces as ExceptionInInitializerError.
        try {
            Path home = Files.createTempDirectory("password-test");
            Path engines = Files.createDirectories(home.resolve("engines"));
            // Requires a symbol, letters with digits, mixed case and at least 12 characters; the
            // common-word check is off.
            Files.writeString(engines.resolve("corp-000.properties"), String.join("\n", "engine.name=corp-000",
                    "group.id=corp", "external.id=000", "sync.url=http://localhost:1/sync/corp-000",
                    "db.driver=org.h2.Driver", "db.user=sa", "db.password=", "db.url=jdbc:h2:file:" + home.resolve("corp"),
                    "console.password.require.symbol=true", "console.password.require.alphanum=true",
                    "console.password.require.mixed.case=true", "console.password.min.length=12",
                    "console.password.prohibit.common.words=false", ""));
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    SymmetricEngineHolder holder;

    /**
     * Each test sets up MockVaadin through MockConsole, so it is torn down after each one.
     */
    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @AfterAll
    static void clearEnginesDir() {
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    /**
     * A notification opened over a modal dialog is attached to the dialog, so it is searched for
     * in the whole tree.
     */
    private static List<String> notifications() {
        // _find searches the whole UI tree and returns all matches, so an empty list means no
        // notification.
        return _find(Notification.class).stream().map(NotificationsKt::getText).collect(Collectors.toList());
    }

    /**
     * Both fields get the same value, so only the complexity rules can reject it; Confirm is
     * looked up inside the ChangePasswordDialog.
     */
    private static void confirm(String password) {
        _setValue(_get(PasswordField.class, s -> s.withLabel("New Password")), password);
        _setValue(_get(PasswordField.class, s -> s.withLabel("Confirm New Password")), password);
        _click(_get(_get(ChangePasswordDialog.class), Button.class, s -> s.withText("Confirm")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void resetPasswordMustMeetTheGoodRules() throws Exception {
        holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        // Waits up to 60 seconds for at least one engine and none still starting; after the
        // deadline the test goes on anyway.
        long end = System.currentTimeMillis() + 60000;
        while ((holder.getEngineCount() < 1 || holder.areEnginesStarting()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        ISymmetricEngine engine = holder.getEngines().get("corp-000");
        IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        ConsoleUser erin = new ConsoleUser();
        erin.setUserId("erin");
        erin.setFirstName("Test");
        erin.setLastName("Person");
        erin.setRole("ADMIN");
        // The plain password is set before updateUserEncryption and save, and the login below uses
        // the same text.
        erin.setPassword("Temp-pass-001");
        users.updateUserEncryption(erin);
        erin.setLastPasswordTime(new Date());
        // With the reset flag set and a current password time, a successful login opens the
        // change-password dialog instead of the console.
        erin.setResetRequired(true);
        users.save(erin);

        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
        _setValue(_get(Select.class, s -> s.withLabel("Node")), "corp-000");
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), "erin");
        _setValue(_get(PasswordField.class, s -> s.withLabel("Password")), "Temp-pass-001");
        _click(_get(_get(LoginDialog.class), Button.class, s -> s.withText("Login")));

        // "Abcdefghij12" has 12 characters, mixed case and digits but no symbol, so exactly one
        // notification appears and the reset flag stays set.
        confirm("Abcdefghij12");
        assertEquals(List.of("Password must contain a symbol"), notifications());
        assertTrue(users.findConsoleUser("erin").isResetRequired());

        // "Abcdefghij1!" adds a symbol at the same length, so the dialog closes, the flag is
        // cleared and the console's license key panel is shown.
        confirm("Abcdefghij1!");
        _assertNone(ChangePasswordDialog.class);
        assertFalse(users.findConsoleUser("erin").isResetRequired());
        _get(LicenseKeyEditPanel.class);
    }

}
