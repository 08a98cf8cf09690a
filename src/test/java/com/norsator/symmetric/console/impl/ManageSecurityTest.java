/*
 * Drives the Manage › Security panel through Karibu-Testing's mock Vaadin locators against a
 * console window and engine that are built, logged into and opened on the panel before every test,
 * then closed after it. One test follows a self-signed certificate through generation in the
 * import wizard, a later session's export download and a re-upload into the trusted authorities,
 * ending with a trust-store lookup. Other tests check that the export works in the same session,
 * that generation queues scripts for a node two tiers down, and the break-glass grant and expiry
 * for another user. Only the first test sets the standalone system property, and the teardown
 * clears it before closing the console.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ConsolePrivilege;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.SymmetricConsole;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import java.util.ArrayList;
import java.util.List;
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
 * Manage › Security: the server certificate, the trusted authorities, break glass and the
 * certificate import wizard, opened from the Manage tab behind the licence check.
 */
class ManageSecurityTest {

    /**
     * Reassigned in every setup, so no test sees another test's window or engine handle.
     */
    ConsoleWindow console;

    /**
     * Replaced whenever a test logs in again, because the old panel belongs to the torn-down
     * session.
     */
    SecurityPanel panel;

    @BeforeEach
    void open() throws Exception {
        // The engine is named corp-000 and gets its sync.url as a startup property; start returns
        // the window so login and open can be chained.
        console = new ConsoleWindow().engine("corp-000", "sync.url=http://localhost:1/sync/corp-000").start();
        console.login();
        panel = console.open("Manage", "Security", SecurityPanel.class);
    }

    @AfterEach
    void close() {
        // Cleared before the console closes so the standalone mode the first test sets cannot
        // reach the next test.
        System.clearProperty("symmetric.standalone.web");
        console.close();
    }

    /**
     * Selects the tab whose caption Span holds exactly this text; findFirst().get() throws
     * NoSuchElementException when no tab has that caption, which fails the test.
     */
    private void tab(String caption) {
        Tabs tabs = _get(panel, Tabs.class);
        tabs.setSelectedTab(_find(tabs, Tab.class).stream()
                .filter(t -> !_find(t, Span.class, s -> s.withText(caption)).isEmpty()).findFirst().get());
    }

    @Test
    void selfSignedCertificateIsGeneratedExportedAndTrustedThenRestartIsOffered() throws Exception {
        // The service wrapper starts the standalone server with this property.
        System.setProperty("symmetric.standalone.web", "true");
        // With the standalone property set, generating should end with the Restart button shown.
        _click(_get(panel, Button.class, s -> s.withText("Generate self-signed certificate")));
        // _get fails unless exactly one SendCertificatesScreen is attached, so this checks that
        // generation opened it.
        _get(SendCertificatesScreen.class);
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Finish")));
        // Finish must have stored the certificate as the engine's current one.
        assertNotNull(console.engine().getSecurityService().getCurrentSslCert());
        assertTrue(_get(panel, Button.class, s -> s.withText("Restart")).isVisible());

        // The next session offers the new certificate for export.
        com.github.mvysny.kaributesting.v10.MockVaadin.tearDown();
        // Logging in again after tearDown builds a new UI, and the panel is opened again from the
        // Manage tab.
        console.login();
        panel = console.open("Manage", "Security", SecurityPanel.class);
        // The export button sits inside an Anchor; the anchor is what carries the download, so it
        // is found by the button it wraps.
        Anchor export = _find(panel, Anchor.class).stream()
                .filter(a -> !_find(a, Button.class, s -> s.withText("Export certificate to file")).isEmpty()).findFirst().get();
        // The click comes before the download because the test expects it to record the Export
        // Certificate event checked below.
        _click(_get(export, Button.class));
        byte[] pem = DownloadKt._download(export);
        // Checks only for the PEM header text, not the full encoding.
        assertTrue(new String(pem, StandardCharsets.UTF_8).contains("BEGIN CERTIFICATE"));
        assertTrue(console.eventRecorded("Export Certificate"));

        tab("Authorities");
        SecurityPanelTabAuthorities authorities = _get(SecurityPanelTabAuthorities.class);
        @SuppressWarnings("unchecked")
        Grid<Object> grid = _get(authorities, Grid.class);
        // The downloaded PEM goes back in as an authority; the upload opens the import wizard,
        // which needs Next and then Finish.
        UploadKt._upload(_get(authorities, Upload.class), "server.pem", pem);
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Next")));
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Finish")));
        assertTrue(console.eventRecorded("Import Authority"));
        // The same bytes are parsed as X.509 so they can be compared with trust-store entries.
        java.security.cert.Certificate uploaded = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(pem));
        java.security.KeyStore trustStore = console.engine().getSecurityService().getTrustStore();
        // Passes if any alias holds a certificate equal to the uploaded one; Certificate.equals
        // compares encoded forms, so alias names play no part.
        assertTrue(Collections.list(trustStore.aliases()).stream().anyMatch(a -> {
            try {
                return uploaded.equals(trustStore.getCertificate(a));
            } catch (java.security.KeyStoreException e) {
                // The lambda cannot throw the checked KeyStoreException, so it is wrapped
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
        }));
    }

    /**
     * Unlike the first test, there is no tearDown and no new login: the panel already on screen
     * must serve the new certificate.
     */
    @Test
    void generatedCertificateIsExportedWithoutANewSession() {
        _click(_get(panel, Button.class, s -> s.withText("Generate self-signed certificate")));
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Finish")));
        Anchor export = _find(panel, Anchor.class).stream()
                .filter(a -> !_find(a, Button.class, s -> s.withText("Export certificate to file")).isEmpty()).findFirst().get();
        // The download must equal the service's own export text character for character.
        assertEquals(console.engine().getSecurityService().exportCurrentSslCert(false),
                new String(DownloadKt._download(export), StandardCharsets.UTF_8));
    }

    @Test
    void generatedCertificateIsSentToANodeTwoTiersAwayThroughItsParent() {
        // Builds the chain engine node → 001 (store) → 002 (kiosk) through the created-at node
        // ids.
        org.norsator.symmetric.model.Node middle = new org.norsator.symmetric.model.Node("001", "store");
        middle.setExternalId("001");
        middle.setCreatedAtNodeId(console.engine().getNodeId());
        middle.setSymmetricVersion("3.16.0");
        org.norsator.symmetric.model.Node target = new org.norsator.symmetric.model.Node("002", "kiosk");
        target.setExternalId("002");
        target.setCreatedAtNodeId("001");
        target.setSymmetricVersion("3.16.0");
        ((org.norsator.symmetric.service.impl.NodeService) console.engine().getNodeService()).save(middle);
        ((org.norsator.symmetric.service.impl.NodeService) console.engine().getNodeService()).save(target);
        // Generation happens after both nodes are saved, so the chain exists when the scripts are
        // queued.
        _click(_get(panel, Button.class, s -> s.withText("Generate self-signed certificate")));
        _click(_get(_get(ImportCertWizard.class), Button.class, s -> s.withText("Finish")));
        // One script for the node itself and one that it passes on to the node below it.
        assertEquals(2, console.engine().getSqlTemplate().queryForInt(
                "select count(*) from sym_data where event_type = 'B' and node_list = ?", "001"));
    }

    @Test
    void brokenGlassGivesAOneTimePasswordUntilItIsExpired() {
        // The default session is dropped so the next login can be a different user.
        MockVaadin.tearDown();
        IConsoleUserService users = console.window.getConsoleUserService();
        // A role of its own that Configure › Roles would save: break glass is never a built-in
        // role's privilege.
        users.save(new ConsoleRole("SECURITY", "Security officers"));
        // The SECURITY role gets exactly these three privileges, each with both boolean flags set.
        List<ConsolePrivilege> privileges = new ArrayList<>();
        for (String privilege : List.of("Manage Tab", "Security Screen", "Break Glass")) {
            privileges.add(new ConsolePrivilege("SECURITY", privilege, true, true));
        }
        users.save(privileges, "SECURITY");
        // sec holds only the custom role; oncall is an ADMIN user whose flag is set next.
        new SymmetricConsole(console.engine()).addUser("sec", "Sec", "Officer", "SECURITY", null, "Secret-pass1");
        new SymmetricConsole(console.engine()).addUser("oncall", "On", "Call", "ADMIN", null, "Secret-pass2");
        ConsoleUser oncall = users.findConsoleUser("oncall");
        // Only users with glass break required are expected in the Break Glass grid, so oncall
        // should be its single row.
        oncall.setGlassBreakRequired(true);
        users.save(oncall);

        console.login("sec", "Secret-pass1");
        panel = console.open("Manage", "Security", SecurityPanel.class);
        tab("Break Glass");
        SecurityPanelTabBreakGlass breakGlass = _get(SecurityPanelTabBreakGlass.class);
        // Refresh loads the grid rows before the count is read.
        breakGlass.refresh();
        @SuppressWarnings("unchecked")
        Grid<ConsoleUser> grid = _get(breakGlass, Grid.class);
        assertEquals(1, GridKt._size(grid));
        grid.select(GridKt._get(grid, 0));
        _click(_get(breakGlass, Button.class, s -> s.withText("Break Glass")));
        // OK without a duration leaves the dialog open and the glass whole.
        _click(_get(Button.class, s -> s.withText("OK")));
        assertNull(users.findConsoleUser("oncall").getBreakGlassEndTime());
        // A duration is chosen in the dialog's Select, and OK is pressed again.
        _setValue(_get(_get(SecurityPanelTabBreakGlass.BreakGlassDialog.class), Select.class), "In 1 Hour");
        _click(_get(Button.class, s -> s.withText("OK")));
        assertNotNull(users.findConsoleUser("oncall").getBreakGlassEndTime());
        assertTrue(console.eventRecorded("Console User Glass Broken"));

        // Row 0 is selected again before Expire, which asks for confirmation.
        grid.select(GridKt._get(grid, 0));
        _click(_get(breakGlass, Button.class, s -> s.withText("Expire")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // Expiring moves the end time to now or earlier, not to null.
        assertTrue(users.findConsoleUser("oncall").getBreakGlassEndTime().getTime() <= System.currentTimeMillis());
    }
}
