package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.Upload;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Manage › Security (F30–F34): the server certificate, the trusted authorities, break glass and the
 * certificate import wizard, opened from the Manage tab behind the licence check.
 */
class ManageSecurityTest {

    ConsoleWindow console;

    SecurityPanel panel;

    @BeforeEach
    void open() throws Exception {
        console = new ConsoleWindow().engine("corp-000", "sync.url=http://localhost:1/sync/corp-000").start();
        console.login();
        panel = console.open("Manage", "Security", SecurityPanel.class);
    }

    @AfterEach
    void close() {
        System.clearProperty("symmetric.standalone.web");
        console.close();
    }

    private boolean eventRecorded(String code) {
        return console.window.getConsoleEventService().getEvents(null).stream().anyMatch(e -> code.equals(e.getEventCode()));
    }

    private void tab(String caption) {
        Tabs tabs = _get(panel, Tabs.class);
        tabs.setSelectedTab(_find(tabs, Tab.class).stream()
                .filter(t -> !_find(t, Span.class, s -> s.withText(caption)).isEmpty()).findFirst().get());
    }

    @Test
    void selfSignedCertificateIsGeneratedExportedAndTrustedThenRestartIsOffered() {
        // The service wrapper starts the standalone server with this property.
        System.setProperty("symmetric.standalone.web", "true");
        _click(_get(panel, Button.class, s -> s.withText("Generate self-signed certificate")));
        _get(SendCertificatesScreen.class);
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Finish")));
        assertNotNull(console.engine().getSecurityService().getCurrentSslCert());
        assertTrue(_get(panel, Button.class, s -> s.withText("Restart")).isVisible());

        // The next session offers the new certificate for export.
        com.github.mvysny.kaributesting.v10.MockVaadin.tearDown();
        console.login();
        panel = console.open("Manage", "Security", SecurityPanel.class);
        Anchor export = _find(panel, Anchor.class).stream()
                .filter(a -> !_find(a, Button.class, s -> s.withText("Export certificate to file")).isEmpty()).findFirst().get();
        _click(_get(export, Button.class));
        byte[] pem = DownloadKt._download(export);
        assertTrue(new String(pem, StandardCharsets.UTF_8).contains("BEGIN CERTIFICATE"));
        assertTrue(eventRecorded("Export Certificate"));

        tab("Authorities");
        SecurityPanelTabAuthorities authorities = _get(SecurityPanelTabAuthorities.class);
        @SuppressWarnings("unchecked")
        Grid<Object> grid = _get(authorities, Grid.class);
        int before = GridKt._size(grid);
        UploadKt._upload(_get(authorities, Upload.class), "server.pem", pem);
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Next")));
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Finish")));
        assertTrue(eventRecorded("Import Authority"));
        authorities.refresh();
        assertEquals(before + 1, GridKt._size(grid));
    }
}
