/*
 * Tests the Help panels and Manage › Logging with one engine, corp-000. A Logback file appender is
 * attached to the root logger before the console starts. Every test opens its panel through
 * console.open and drives it with Karibu. closeConsole replaces the base's teardown so that the
 * console closes before the appender is detached, stopped and its file deleted.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.LoggerFactory;

/**
 * The Help panels and Manage › Logging behind the licence check, with the log
 * written to a file as the console's logging set-up does.
 */
class HelpAndLoggingTest extends ConsoleScreenTestBase {

    /**
     * Static so that closeConsole can detach, stop and delete the same appender and file.
     */
    static FileAppender<ILoggingEvent> fileAppender;

    @BeforeAll
    static void startEngine() throws Exception {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        // Each line carries the date, level, the engineName MDC value, the short logger name, the
        // thread and the message.
        encoder.setPattern("%d %-5p [%X{engineName}] [%c{1}] [%t] %m%n");
        encoder.start();
        fileAppender = new FileAppender<>();
        fileAppender.setContext(context);
        fileAppender.setName("file");
        // The log goes to a new temporary file, which closeConsole deletes.
        fileAppender.setFile(Files.createTempFile("console-log", ".log").toString());
        fileAppender.setEncoder(encoder);
        fileAppender.start();
        // Attached to the root logger, so events from any logger, this test's included, are
        // written to the file.
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(fileAppender);
        // The console starts only after the appender is attached, so its own log lines are
        // captured too.
        console = new ConsoleWindow().engine("corp-000").start();
    }

    /** Hides the base's, so that the console still closes before the log file is detached and deleted. */
    @AfterAll
    protected static void closeConsole() {
        console.close();
        ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(fileAppender);
        fileAppender.stop();
        new File(fileAppender.getFile()).delete();
    }

    @Test
    void snapshotIsTakenWithoutAKeyListedAndRemoved() throws Exception {
        SupportPanel panel = console.open("Help", "Support", SupportPanel.class);
        @SuppressWarnings("unchecked")
        Grid<File> grid = _get(panel, Grid.class);
        // Keeps the row count so the wait can detect the new snapshot and the last check can
        // confirm its removal.
        int before = GridKt._size(grid);
        _click(_get(panel, Button.class, s -> s.withText("Take Snapshot")));
        // Waits up to 20 s for the count to change.
        ConsoleWindow.waitFor(() -> GridKt._size(grid) != before, 20000);
        // Row 0 is taken to be the new snapshot, which must be a zip holding runtime.properties.
        File snapshot = GridKt._get(grid, 0);
        try (ZipFile zip = new ZipFile(snapshot)) {
            assertNotNull(zip.getEntry("runtime.properties"));
        }
        grid.select(snapshot);
        _click(_get(panel, Button.class, s -> s.withText("Remove")));
        assertFalse(snapshot.exists());
        // After Remove, the file is gone and the grid is back to its earlier count.
        assertEquals(before, GridKt._size(grid));
    }

    @Test
    void aboutListsTheSystemAndExtensionsListTheProjectsExtensions() {
        AboutPanel about = console.open("Help", "About", AboutPanel.class);
        assertTrue(GridKt._size(_get(about, Grid.class)) > 0);

        ExtensionsPanel extensions = console.open("Help", "Extensions", ExtensionsPanel.class);
        @SuppressWarnings("unchecked")
        Grid<ExtensionPointMetaData> grid = _get(extensions, Grid.class);
        // _get fails unless the panel has exactly one checkbox; it is ticked before the rows are
        // read.
        _setValue(_get(extensions, Checkbox.class), true);
        List<ExtensionPointMetaData> rows = GridKt._findAll(grid);
        // The project's NotificationEmailer has to be among the listed extension points.
        assertTrue(rows.stream().anyMatch(m -> m.getExtensionPoint() instanceof com.norsator.symmetric.notification.NotificationEmailer),
                rows.toString());
    }

    @Test
    void logIsShownFilteredToALine() {
        // The filter "volume seven" matches only the warn line, so the info line must be absent
        // from the filtered text.
        LoggerFactory.getLogger(HelpAndLoggingTest.class).warn("disk nearly full on volume seven");
        LoggerFactory.getLogger(HelpAndLoggingTest.class).info("routine line");
        LoggingPanel panel = console.open("Manage", "Logging", LoggingPanel.class);
        _setValue(_get(panel, TextField.class, s -> s.withPlaceholder("Filter")), "volume seven");
        // The filtered log text is read from the Label inside the panel's Scroller.
        String text = _get(_get(panel, com.vaadin.flow.component.orderedlayout.Scroller.class), Label.class).getText();
        assertTrue(text.contains("volume seven"), text);
        assertFalse(text.contains("routine line"), text);
    }

    @Test
    void restApiIsEnabledFromItsPanel() {
        RestApiPanel panel = console.open("Help", "REST API", RestApiPanel.class);
        // _get fails unless this message is shown, which confirms that the API starts out
        // disabled.
        _get(panel, Span.class, s -> s.withText("REST API is not enabled."));
        _click(_get(panel, Button.class, s -> s.withText("Enable")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Confirming sets the rest.api.enable parameter; after that the panel must show an IFrame.
        assertTrue(console.engine().getParameterService().is("rest.api.enable"));
        _get(panel, IFrame.class);
    }

    /** The patch lands in ./patches, where the README says the upload needs it. */
    @Test
    void maintenanceUploadsListsAndDeletesAPatch() throws Exception {
        // A path relative to the working directory. existed is recorded so that the finally block
        // only deletes a directory this test created.
        File patches = new File("patches");
        boolean existed = patches.exists();
        patches.mkdirs();
        try {
            SupportPatchPanel panel = console.open("Help", "Maintenance", SupportPatchPanel.class);
            UploadKt._upload(_get(panel, Upload.class), "fix-1.jar", "jar".getBytes());
            File patch = new File(patches, "fix-1.jar");
            assertTrue(patch.exists());
            @SuppressWarnings("unchecked")
            Grid<File> grid = _get(panel, Grid.class);
            // Compares absolute files, so a relative path and an absolute path to the same file
            // are equal.
            assertEquals(patch.getAbsoluteFile(), GridKt._get(grid, 0).getAbsoluteFile());
            grid.select(GridKt._get(grid, 0));
            _click(_get(panel, Button.class, s -> s.withText("Delete Patch")));
            // Deleting asks for confirmation first; the file only disappears after the confirm.
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
            assertFalse(patch.exists());
        } finally {
            if (!existed) {
                org.apache.commons.io.FileUtils.deleteQuietly(patches);
            }
        }
    }
}
