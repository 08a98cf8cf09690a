/*
 * Tests the monitor, notification and insight screens against one engine that is started once with
 * the start.monitor.job parameter off, so the Monitor job runs in this class only where a test
 * invokes it. Monitor events do not come from the job: insertEvent writes them straight into
 * sym_monitor_event, and the overridden teardown deletes them after every test so grid counts
 * begin from an empty table. configure reaches a Configure screen through the canvas's Details
 * option, descendant finds components that Karibu's visibility-aware lookups would skip, and
 * saveAsEmailTo is shared by the single and bulk notification edits. Notifications and monitors
 * that a test creates are deleted at its end, in finally blocks for the bulk-monitor and cron
 * tests.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.ActiveErrorsDialog;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.common.BadgeLayout;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.EditableTextField;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.StringSetField;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;

import de.f0rce.ace.AceEditor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.JobDefinition;

/**
 * The monitor, notification and insight screens behind the licence check, reached
 * through the tabs and side menus, with events that the engine's Monitor job or its monitors
 * record.
 */
class MonitorScreensTest extends ConsoleScreenTestBase {

    @BeforeAll
    static void startEngine() throws Exception {
        // The engine starts with the start.monitor.job parameter off; the insight test runs the
        // Monitor job itself with invoke.
        console = new ConsoleWindow().engine("corp-000", "start.monitor.job=false").start();
    }

    /** Tears down as the base does, then deletes the test's monitor events. */
    @Override
    @AfterEach
    protected void tearDownVaadin() {
        // The base teardown runs first, then every monitor event row is removed, including rows
        // the engine wrote itself.
        super.tearDownVaadin();
        console.engine().getSqlTemplate().update("delete from sym_monitor_event");
    }

    /** Configure shows the canvas first; its Details option switches to the side menu. */
    static <T extends Component> T configure(String entry, Class<T> screen) {
        // Going to the Configure tab may open a connect-database wizard, which is cancelled if
        // present before the canvas can be used.
        console.tab("Configure");
        _find(ConnectDatabaseWizard.class).forEach(w -> _click(_get(w, Button.class, b -> b.withText("Cancel"))));
        // Clicks the canvas option whose Span reads Details, which switches Configure to the side
        // menu.
        _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option")
                .withPredicate(h -> _find(h, Span.class).stream().anyMatch(t -> "Details".equals(t.getText())))));
        // Any confirmation the switch raises is accepted so the side menu entry can be opened.
        _find(ConfirmDialog.class).forEach(ConfirmDialogKt::_fireConfirm);
        return console.open("Configure", entry, screen);
    }

    /** The first component of the type under root, shown or not. */
    static <T extends Component> T descendant(Component root, Class<T> type) {
        // Depth-first and preorder: root itself is checked first, then each child subtree in
        // order; the result is null when nothing matches. It walks getChildren directly, so hidden
        // components are found too.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        return root.getChildren().map(c -> descendant(c, type)).filter(c -> c != null).findFirst().orElse(null);
    }

    static IMonitorService monitors() {
        return console.window.getMonitorService();
    }

    static void insertEvent(String monitorId, String type, int severity, boolean insight, String details) {
        // The event time is cut to whole seconds, e.g. 1700000000123 ms becomes 1700000000000;
        // node is 000, value and threshold are 1, and the insight flag is stored as 1 or 0.
        console.engine().getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, type, "
                + "severity_level, event_value, threshold, is_insight, details, host_name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                monitorId, "000", new Date((System.currentTimeMillis() / 1000) * 1000), type, severity, 1, 1, insight ? 1 : 0,
                details, "localhost");
    }

    @Test
    void newLogNotificationGetsTheDefaultTemplatesAndTheTemplateIsEdited() {
        // No events are needed here; the test works only on notification configuration.
        NotificationEditPanel panel = configure("Notifications", NotificationEditPanel.class);
        _click(_get(panel, Button.class, s -> s.withText("New")));
        NotificationForm form = _get(NotificationForm.class);
        _setValue(_get(form, TextField.class, s -> s.withId("notificationId")), "ops-log");
        @SuppressWarnings("unchecked")
        Select<String> target = _get(form, Select.class, s -> s.withId("targetNode"));
        target.setValue("ALL");
        @SuppressWarnings("unchecked")
        Select<String> type = _get(form, Select.class, s -> s.withId("type"));
        // The type Select offers exactly log and email, in that order.
        assertEquals(List.of("log", "email"), type.getListDataView().getItems().toList());
        type.setValue("log");
        _click(_get(Button.class, s -> s.withText("Save")));
        Notification saved = monitors().getNotifications().stream().filter(n -> n.getNotificationId().equals("ops-log"))
                .findFirst().get();
        // A log notification saved without a template must get the default event template as its
        // unresolved text.
        assertEquals(Notification.DEFAULT_EVENT_TEMPLATE, ((Notification.LogExpression) saved.getExpression()).getUnresolved());

        @SuppressWarnings("unchecked")
        Grid<Notification> grid = _get(panel, Grid.class);
        grid.select(GridKt._get(grid, 0));
        _click(_get(panel, Button.class, s -> s.withText("Edit Template")));
        // The Unresolved tab shows first, with the default template
        AceEditor unresolved = _get(AceEditor.class);
        assertEquals(Notification.DEFAULT_EVENT_TEMPLATE, unresolved.getValue());
        unresolved.setValue("$(eventMonitorId) fired on $(eventNodeId)");
        _click(_get(Button.class, s -> s.withText("Save")));
        // get(0) assumes ops-log is the only notification stored at this point.
        saved = monitors().getNotifications().get(0);
        assertEquals("$(eventMonitorId) fired on $(eventNodeId)", ((Notification.LogExpression) saved.getExpression()).getUnresolved());
        // A discarded edit is gone when the template is opened again.
        grid.select(GridKt._get(grid, 0));
        _click(_get(panel, Button.class, s -> s.withText("Edit Template")));
        _get(AceEditor.class).setValue("discarded");
        // Cancel asks to discard the unsaved edit; confirming it closes the dialog without saving.
        _click(_get(_get(NotificationEditPanel.EditTemplateDialog.class), Button.class, s -> s.withText("Cancel")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        // The row is still selected, so Edit Template opens again at once and must show the last
        // saved text.
        _click(_get(panel, Button.class, s -> s.withText("Edit Template")));
        assertEquals("$(eventMonitorId) fired on $(eventNodeId)", _get(AceEditor.class).getValue());
        // Cleanup is not in a finally block, so a failed assertion leaves ops-log behind.
        monitors().deleteNotification("ops-log");
    }

    @Test
    void emailNotificationKeepsItsAddressAndOffersTheSubjectTemplate() {
        NotificationEditPanel panel = configure("Notifications", NotificationEditPanel.class);
        _click(_get(panel, Button.class, s -> s.withText("New")));
        NotificationForm form = _get(NotificationForm.class);
        _setValue(_get(form, TextField.class, s -> s.withId("notificationId")), "ops-mail");
        @SuppressWarnings("unchecked")
        Select<String> target = _get(form, Select.class, s -> s.withId("targetNode"));
        target.setValue("ALL");
        saveAsEmailTo(form, "ops@example.com");
        Notification saved = monitors().getNotifications().get(0);
        // The email list must hold exactly the one address added through the form.
        assertEquals(List.of("ops@example.com"), ((Notification.EmailExpression) saved.getExpression()).getEmails());

        @SuppressWarnings("unchecked")
        Grid<Notification> grid = _get(panel, Grid.class);
        grid.select(GridKt._get(grid, 0));
        _click(_get(panel, Button.class, s -> s.withText("Edit Template")));
        // For an email notification, the first editor shown holds the default summary template,
        // not the event template.
        assertEquals(Notification.DEFAULT_SUMMARY_TEMPLATE, _get(AceEditor.class).getValue());
        monitors().deleteNotification("ops-mail");
    }

    /** Sets the notification form's type to email, adds the address and saves. */
    static void saveAsEmailTo(NotificationForm form, String address) {
        @SuppressWarnings("unchecked")
        Select<String> type = _get(form, Select.class, s -> s.withId("type"));
        type.setValue("email");
        StringSetField addresses = _get(form, StringSetField.class);
        // Typing the address is not enough; Add moves it into the set before Save.
        _setValue(addresses.getField(), address);
        _click(_get(addresses, Button.class, s -> s.withText("Add")));
        _click(_get(Button.class, s -> s.withText("Save")));
    }

    @Test
    void bulkEditAddsTheAddressToEachEmailNotification() {
        // Two email notifications are saved directly with empty email expressions, bypassing the
        // form.
        for (String id : List.of("mail-a", "mail-b")) {
            Notification notification = new Notification();
            notification.setNotificationId(id);
            notification.setNodeGroupId("ALL");
            notification.setExternalId("ALL");
            notification.setType("email");
            notification.setExpression(new Notification.EmailExpression());
            monitors().saveNotification(notification);
        }
        NotificationEditPanel panel = configure("Notifications", NotificationEditPanel.class);
        @SuppressWarnings("unchecked")
        Grid<Notification> grid = _get(panel, Grid.class);
        // Selecting every row makes Edit open the form as a bulk edit over both notifications.
        GridKt._findAll(grid).forEach(grid::select);
        _click(_get(panel, Button.class, s -> s.withText("Edit")));
        NotificationForm form = _get(NotificationForm.class);
        saveAsEmailTo(form, "ops@example.com");
        // Every stored notification is checked, so both must now carry the address.
        for (Notification saved : monitors().getNotifications()) {
            assertEquals(List.of("ops@example.com"), ((Notification.EmailExpression) saved.getExpression()).getEmails());
        }
        monitors().deleteNotification("mail-a");
        monitors().deleteNotification("mail-b");
    }

    @Test
    void monitorIsCreatedAndTheMonitorJobIntervalApplied() {
        MonitorScreen screen = configure("Monitors", MonitorScreen.class);
        _click(_get(screen, Button.class, s -> s.withText("New")));
        MonitorForm form = _get(MonitorForm.class);
        _setValue(_get(form, TextField.class, s -> s.withId("monitorId")), "wal");
        @SuppressWarnings("unchecked")
        Select<String> target = _get(form, Select.class, s -> s.withId("targetNode"));
        target.setValue("ALL");
        @SuppressWarnings("unchecked")
        Select<String> type = _get(form, Select.class, s -> s.withId("type"));
        // The form's other field ids, such as threshold, are set only after the type is chosen.
        type.setValue("postgresWal");
        _setValue(_get(form, TextField.class, s -> s.withId("threshold")), "50");
        // The run period may be typed with grouping commas
        _setValue(_get(form, EditableTextField.class), "1,200");
        // Ticking insight is what raises the confirmation handled after Save.
        _setValue(_get(form, com.vaadin.flow.component.checkbox.Checkbox.class, s -> s.withId("insight")), true);
        _click(_get(Button.class, s -> s.withText("Save")));
        // An insight sends no notifications, which the user confirms
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        Monitor saved = monitors().getMonitors().stream().filter(m -> m.getMonitorId().equals("wal")).findFirst().get();
        assertEquals("postgresWal", saved.getType());
        // The threshold text 50 is stored as the number 50, and 1,200 is read as 1200.
        assertEquals(50, saved.getThreshold());
        assertEquals(1200, saved.getRunPeriod());
        assertTrue(saved.isInsight());

        // The slider value 45 is written as the parameter 45000, i.e. 45 × 1000 milliseconds.
        _get(screen, Slider.class, s -> s.withId("monitorJobInterval")).setValue(45);
        _click(_get(screen, Button.class, s -> s.withText("Apply")));
        assertEquals("45000", console.engine().getParameterService().getString("job.monitor.period.time.ms"));
        monitors().deleteMonitor("wal");
    }

    /** A bulk edit leaves a ticked threshold left blank as it is and reads a run period with grouping commas. */
    @Test
    void bulkEditOfTwoMonitors() {
        // Both monitors start with threshold 50 and run period 60 so the bulk edit's effect can be
        // seen on each.
        for (String id : List.of("wal-a", "wal-b")) {
            Monitor monitor = new Monitor();
            monitor.setMonitorId(id);
            monitor.setExternalId("ALL");
            monitor.setNodeGroupId("ALL");
            monitor.setTargetNode("ALL");
            monitor.setType("postgresWal");
            monitor.setThreshold(50);
            monitor.setRunPeriod(60);
            monitors().saveMonitor(monitor);
        }
        try {
            MonitorScreen screen = configure("Monitors", MonitorScreen.class);
            @SuppressWarnings("unchecked")
            Grid<Monitor> grid = _get(screen, Grid.class);
            GridKt._findAll(grid).forEach(grid::select);
            _click(_get(screen, Button.class, s -> s.withText("Edit")));
            MonitorForm form = _get(MonitorForm.class);
            // Typing 7 and then clearing the field leaves the threshold touched but blank.
            _setValue(_get(form, TextField.class, s -> s.withId("threshold")), "7");
            _setValue(_get(form, TextField.class, s -> s.withId("threshold")), "");
            _setValue(_get(form, EditableTextField.class), "1,500");
            _click(_get(Button.class, s -> s.withText("Save")));
            for (Monitor saved : monitors().getMonitors().stream().filter(m -> m.getMonitorId().startsWith("wal-")).toList()) {
                // Both monitors keep threshold 50, and 1,500 becomes run period 1500 on each.
                assertEquals(50, saved.getThreshold());
                assertEquals(1500, saved.getRunPeriod());
            }
        } finally {
            monitors().deleteMonitor("wal-a");
            monitors().deleteMonitor("wal-b");
        }
    }

    /** With the Monitor job on a cron schedule, the form takes the run period in a plain text field. */
    @Test
    @SuppressWarnings("unchecked")
    void monitorIsCreatedWhileTheMonitorJobRunsOnACronSchedule() {
        // The job definition is changed in place on the live job, so the original schedule is kept
        // and restored in the finally block.
        JobDefinition definition = console.engine().getJobManager().getJob("Monitor").getJobDefinition();
        String schedule = definition.getSchedule();
        definition.setSchedule("0 0 * * * *");
        try {
            MonitorScreen screen = configure("Monitors", MonitorScreen.class);
            _click(_get(screen, Button.class, s -> s.withText("New")));
            MonitorForm form = _get(MonitorForm.class);
            _setValue(_get(form, TextField.class, s -> s.withId("monitorId")), "cpu");
            _get(form, Select.class, s -> s.withId("targetNode")).setValue("ALL");
            _get(form, Select.class, s -> s.withId("type")).setValue("postgresWal");
            _setValue(_get(form, TextField.class, s -> s.withId("threshold")), "90");
            // Under a cron schedule the run period is found by the id runPeriod as a TextField
            // rather than as the EditableTextField used above.
            _setValue(_get(form, TextField.class, s -> s.withId("runPeriod")), "300");
            _click(_get(Button.class, s -> s.withText("Save")));
            Monitor saved = monitors().getMonitors().stream().filter(m -> m.getMonitorId().equals("cpu")).findFirst().get();
            assertEquals(300, saved.getRunPeriod());
        } finally {
            definition.setSchedule(schedule);
            monitors().deleteMonitor("cpu");
        }
    }

    /**
     * Holds no outgoing batches and one incoming batch, so its details grid should show one row.
     */
    static final String BATCH_ERROR = "{\"outgoingBatches\":[],\"incomingBatches\":[{\"batchId\":5,\"nodeId\":\"001\","
            + "\"channelId\":\"default\",\"sqlMessage\":\"duplicate key\"}]}";

    @Test
    void monitorEventsAreFilteredShownInDetailAndResolved() {
        // Severities 300 and 200 let the Severity filter tell the two events apart.
        insertEvent("Data Error", "batchError", 300, false, BATCH_ERROR);
        insertEvent("Offline", "offlineNodes", 200, false, "[\"001\"]");
        MonitorPanel2 panel = console.open("Manage", "Monitors", MonitorPanel2.class);
        @SuppressWarnings("unchecked")
        Grid<MonitorEvent> grid = _get(panel, Grid.class);
        assertEquals(2, GridKt._size(grid));
        @SuppressWarnings("unchecked")
        Select<Integer> severity = _get(panel, Select.class, s -> s.withLabel("Severity"));
        // With the filter at 300, only the Data Error event should remain.
        severity.setValue(300);
        assertEquals(1, GridKt._size(grid));
        assertEquals("Data Error", GridKt._get(grid, 0).getMonitorId());

        // The batch error details as a read-only grid
        Grid.Column<MonitorEvent> detailsColumn = grid.getColumns().stream()
                .filter(c -> c.getRenderer() instanceof ComponentRenderer).findFirst().get();
        // The first column with a ComponentRenderer is the details column; its component for row 0
        // is built directly and clicked as a Button to open the details dialog.
        _click((Button) ((ComponentRenderer<?, MonitorEvent>) detailsColumn.getRenderer()).createComponent(GridKt._get(grid, 0)));
        ObjectDetailsDialog<?> details = _get(ObjectDetailsDialog.class);
        // Some grid in the dialog must have exactly one row, the single incoming batch.
        assertTrue(_find(details, Grid.class).stream().anyMatch(g -> GridKt._size(g) == 1));
        details.close();

        grid.select(GridKt._get(grid, 0));
        _click(_get(panel, Button.class, s -> s.withText("Resolve")));
        // The grid is empty afterwards: Data Error is resolved, and Offline is still hidden by the
        // severity-300 filter.
        assertEquals(0, GridKt._size(grid));
        assertTrue(monitors().getMonitorEventsByMonitorId("Data Error").get(0).isResolved());
        // Resolving applies only to the selected event, so Offline stays unresolved.
        assertFalse(monitors().getMonitorEventsByMonitorId("Offline").get(0).isResolved());
    }

    @Test
    void logEventDetailsListTheLoggedErrorWithItsException() {
        // The error is logged with an exception so the log summary for corp-000 captures it.
        org.slf4j.LoggerFactory.getLogger(getClass()).error("staging disk is full", new java.io.IOException("no space left"));
        List<org.norsator.util.LogSummary> logged = org.norsator.symmetric.util.LogSummaryAppenderUtils.getLogSummaryErrors("corp-000")
                .stream().filter(l -> "staging disk is full".equals(l.getMessage())).toList();
        // The summaries are serialized with the screen's own monitor-event Gson so the details
        // dialog can read them back.
        insertEvent("Log", "log", 300, false, ButtonFactory.getMonitorEventGson().toJson(logged));
        MonitorPanel2 panel = console.open("Manage", "Monitors", MonitorPanel2.class);
        @SuppressWarnings("unchecked")
        Grid<MonitorEvent> grid = _get(panel, Grid.class);
        Grid.Column<MonitorEvent> detailsColumn = grid.getColumns().stream()
                .filter(c -> c.getRenderer() instanceof ComponentRenderer).findFirst().get();
        _click((Button) ((ComponentRenderer<?, MonitorEvent>) detailsColumn.getRenderer()).createComponent(GridKt._get(grid, 0)));
        ObjectDetailsDialog<?> details = _get(ObjectDetailsDialog.class);
        @SuppressWarnings("unchecked")
        Grid<org.norsator.util.LogSummary> rows = _get(details, Grid.class);
        // Row 0 of the details grid is the logged error, found by its message.
        assertEquals("staging disk is full", GridKt._get(rows, 0).getMessage());
    }

    @Test
    void severeEventsRaiseTheErrorBadgeWhoseDialogListsThem() throws Exception {
        insertEvent("Data Error", "batchError", 300, false, BATCH_ERROR);
        // A short refresh interval lets the background refresher pick up the inserted event soon.
        console.window.getBackgroundRefresherService().setRefreshInterval(100);
        // descendant is used because the badge can still be hidden at this point, which Karibu's
        // lookups would skip.
        BadgeLayout badge = descendant(console.window, BadgeLayout.class);
        // Waits up to 10000 ms for the badge to appear; the one severity-300 event should show as
        // 1.
        ConsoleWindow.waitFor(badge::isVisible, 10000);
        assertEquals("1", badge.getValue());
        // The badge is opened by a DOM click event rather than by a button click.
        com.github.mvysny.kaributesting.v10.BasicUtilsKt._fireDomEvent(badge, "click");
        ActiveErrorsDialog dialog = _get(ActiveErrorsDialog.class);
        @SuppressWarnings("unchecked")
        Grid<MonitorEvent> grid = _get(dialog, Grid.class);
        assertEquals("Data Error", GridKt._get(grid, 0).getMonitorId());
        _click(_get(dialog, Button.class, s -> s.withText("Configure")));
        // Configure closes the dialog.
        assertFalse(dialog.isOpened());
    }

    /**
     * An insight's recommendation is shown beside the dashboard with its details,
     * approved there, and the engine's Monitor job hands the approval to the insight, which lowers
     * transport.max.form.keys for this node.
     */
    @Test
    void insightIsShownInDetailApprovedAndCarriedOutByTheMonitorJob() {
        Recommendation recommendation = new Recommendation("Batch acknowledgments were failing due to too many form keys.",
                "Permanently resolve the issue by reducing the transport.max.form.keys parameter.", true);
        List<Recommendation.Option> options = new ArrayList<>();
        // Option is an inner class, so it is created on the recommendation; option 1 carries the
        // value 25000.
        options.add(recommendation.new Option(1, "Reduce for this node", 25000));
        recommendation.setOptions(options);
        // Stored as an insight with severity 200, which the strip counts as one warning.
        insertEvent("Too Many Form Keys", "formKeys", 200, true, ButtonFactory.getMonitorEventGson().toJson(recommendation));

        InsightPanel insights = _get(DashboardScreen.class).getInsightPanel();
        // The data refresh and the UI refresh run directly on the test thread instead of waiting
        // for the background refresher.
        insights.onBackgroundUIRefresh(insights.onBackgroundDataRefresh(console.engine()));
        // The collapsed strip's badge counts it; a click on the icon opens the strip
        CircleIcon icon = _get(insights, CircleIcon.class);
        _get(icon, Span.class, s -> s.withText("1"));
        // The click event is fired on the icon's circle div, which is what opens the strip.
        ComponentUtil.fireEvent(icon.getCircleDiv(), new ClickEvent<>(icon.getCircleDiv()));
        _get(insights, Span.class, s -> s.withText("1 Warning"));
        // The Details menu item opens a dialog that shows the recommendation's problem text.
        ContextMenuKt._clickItemWithCaption(_get(insights, MenuBar.class), "Details");
        InsightsDialog dialog = _get(InsightsDialog.class);
        _get(dialog, Span.class, s -> s.withText("Batch acknowledgments were failing due to too many form keys."));
        dialog.close();

        _click(_get(insights, Button.class, s -> s.withText("Approve")));
        MonitorEvent approved = monitors().getMonitorEventsByMonitorId("Too Many Form Keys").get(0);
        // Approving stores option 1 on the event but does not carry it out.
        assertEquals(1, approved.getApprovedOption());
        // Running the Monitor job by hand is what applies the approval; invoke must report true.
        assertTrue(console.engine().getJobManager().getJob("Monitor").invoke(true));
        ISymmetricEngine engine = console.engine();
        // Parameters are read again so the new transport.max.form.keys value is seen.
        engine.getParameterService().rereadParameters();
        assertEquals(25000, engine.getParameterService().getInt("transport.max.form.keys"));
        // The event is marked processed so the same approval is not applied again.
        assertTrue(monitors().getMonitorEventsByMonitorId("Too Many Form Keys").get(0).isApprovalProcessed());
    }
}
