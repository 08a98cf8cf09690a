/*
 * Walks the Connect Database wizard from start to Finish through Karibu's mocked Vaadin UI inside
 * a Spring Boot web context. The run joins an existing replication with an H2 file database in
 * time-based mode, then passes the registration URL, node group, external id, sync URL and runtime
 * database steps. After Finish it waits until the engine holder has an engine. It then reads the
 * one properties file written into the temporary engines directory and checks the target URL, the
 * H2 runtime URL and the group. The static block points the engines directory property at a fresh
 * temporary directory when the class is initialized, and the AfterAll method clears that property
 * again.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.TestingLifecycleHookKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;


import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * A capturing node without triggers passes the runtime database step with the default
 * embedded runtime tables and is installed by the last step.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "runtime.test=true")
@DirtiesContext
class RuntimeDatabaseScreenTest {

    /**
     * Temporary directory holding both the source H2 database file and the engines directory.
     */
    static Path home;

    /**
     * Directory the install writes its engine properties file into; the test expects it to hold
     * exactly that one file afterwards.
     */
    static Path engines;

    static {
        try {
            home = Files.createTempDirectory("runtime-test");
            engines = Files.createDirectories(home.resolve("engines"));
            // The property must be set before the console looks for engines, so it is set in the
            // static initializer rather than in a test method.
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines.toString());
        } catch (Exception e) {
            // A failure to create the directories stops the class from loading instead of letting
            // tests run against an unset property.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    SymmetricEngineHolder holder;

    /**
     * Restores Karibu's fake client details to true after the test turned them off, so later tests
     * in the same JVM get the default again.
     */
    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        TestingLifecycleHookKt.setFakeExtendedClientDetails(true);
    }

    @AfterAll
    static void clearEnginesDir() {
        // Clearing the property keeps later test classes from writing engines into this class's
        // temporary directory.
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
    }

    /**
     * Every wizard step here moves on through a button captioned "Next"; _get fails if there is no
     * such button or more than one.
     */
    private static void next() {
        _click(_get(Button.class, s -> s.withText("Next")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void timeBasedCaptureInstallsWithTheEmbeddedRuntimeDatabase() throws Exception {
        holder = ServletUtils.getSymmetricEngineHolder(context.getServletContext());
        // Karibu's made-up browser details carry a time zone offset out of range for this Vaadin
        // version; without them the console formats in UTC.
        TestingLifecycleHookKt.setFakeExtendedClientDetails(false);
        MockConsole.setUp(context, holder);
        UI.getCurrent().navigate("");
        // The default sync URL is put into the wizard's context before the sync URL step, which
        // later takes it as its starting value.
        _get(ConnectDatabaseWizard.class).context.setDefaultSyncUrl(new URL("http://localhost:31415/sync/"));
        _click(_get(Button.class, s -> s.withText("Join Existing Replication")));

        String sourceUrl = "jdbc:h2:file:" + home.resolve("source");
        _setValue(_get(Select.class, s -> s.withLabel("Database")), DatabaseTypes.H2);
        _setValue(_get(TextField.class, s -> s.withLabel("Url")), sourceUrl);
        _setValue(_get(TextField.class, s -> s.withLabel("User Id")), "sa");
        // Time-based read-only capture is the mode that needs no triggers on the source database.
        _setValue(_get(Select.class, s -> s.withLabel("Replication Mode")), "Time-based (read-only)");
        next();

        _get(ChooseRegistrationUrlScreen.class);
        _setValue(_get(ComboBox.class, s -> s.withLabel("Registration URL")), "http://localhost:1/sync/corp-000");
        // Next on this step raises a confirm dialog, and confirming it leads on to the field for a
        // new node group.
        next();
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        _setValue(_get(TextField.class, s -> s.withLabel("Enter A New Node Group")), "store");
        next();
        // The external id "002" together with the group "store" names the node that gets
        // installed.
        _setValue(_get(TextField.class, s -> s.withLabel("Name")), "002");
        next();
        _get(VerifySyncUrlScreen.class);
        next();

        // The runtime database step is passed with its defaults; the db.url assertion below checks
        // that this default is an embedded H2 database.
        _get(RuntimeDatabaseScreen.class);
        next();

        _get(ReadyToInstallScreen.class);
        _click(_get(Button.class, s -> s.withText("Finish")));

        // The install ends with a logout; Karibu refuses to close a session from inside
        // UI.access, which a server allows, so its complaint after the close ends the waiting.
        ConsoleWindow.waitFor(() -> !holder.getEngines().isEmpty(), 60000);
        Properties properties = new Properties();
        // The engines directory starts empty, so the first listed file is the one the install
        // wrote; try-with-resources closes both the directory stream and the reader.
        try (Stream<Path> files = Files.list(engines); Reader reader = Files.newBufferedReader(files.findFirst().get())) {
            properties.load(reader);
        }
        // target.db.url holds the database that was entered, while db.url, checked next, holds the
        // runtime tables.
        assertEquals(sourceUrl, properties.getProperty("target.db.url"));
        assertTrue(properties.getProperty("db.url").startsWith("jdbc:h2:"), properties.getProperty("db.url"));
        assertEquals("store", properties.getProperty("group.id"));
        // Exactly one engine is registered, so Finish did not create a second engine alongside the
        // first.
        assertEquals(1, holder.getEngines().size());
    }

}
