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
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.common.BadgeLayout;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.Component;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;

/**
 * The monitor, notification and insight screens behind the licence check (H21-H27), reached
 * through the tabs and side menus, with events that the engine's Monitor job or its monitors
 * record.
 */
class MonitorScreensTest {

    static ConsoleWindow console;

    @BeforeAll
    static void startEngine() throws Exception {
        console = new ConsoleWindow().engine("corp-000", "start.monitor.job=false").start();
    }

    @AfterAll
    static void stopEngine() {
        console.close();
    }

    @BeforeEach
    void login() {
        console.login();
    }

    @AfterEach
    void logout() {
        MockVaadin.tearDown();
        console.engine().getSqlTemplate().update("delete from sym_monitor_event");
    }

    /** Configure shows the canvas first; its Details option switches to the side menu. */
    static <T extends Component> T configure(String entry, Class<T> screen) {
        console.tab("Configure");
        _find(ConnectDatabaseWizard.class).forEach(w -> _click(_get(w, Button.class, b -> b.withText("Cancel"))));
        _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option")
                .withPredicate(h -> _find(h, Span.class).stream().anyMatch(t -> "Details".equals(t.getText())))));
        _find(ConfirmDialog.class).forEach(ConfirmDialogKt::_fireConfirm);
        return console.open("Configure", entry, screen);
    }

    static IMonitorService monitors() {
        return console.window.getMonitorService();
    }

    static void insertEvent(String monitorId, String type, int severity, boolean insight, String details) {
        console.engine().getSqlTemplate().update("insert into sym_monitor_event (monitor_id, node_id, event_time, type, "
                + "severity_level, event_value, threshold, is_insight, details, host_name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                monitorId, "000", new Date((System.currentTimeMillis() / 1000) * 1000), type, severity, 1, 1, insight ? 1 : 0,
                details, "localhost");
    }

    @Test
    void newLogNotificationGetsTheDefaultTemplatesAndTheTemplateIsEdited() {
        NotificationEditPanel panel = configure("Notifications", NotificationEditPanel.class);
        _click(_get(panel, Button.class, s -> s.withText("New")));
        NotificationForm form = _get(NotificationForm.class);
        _setValue(_get(form, TextField.class, s -> s.withId("notificationId")), "ops-log");
        @SuppressWarnings("unchecked")
        Select<String> target = _get(form, Select.class, s -> s.withId("targetNode"));
        target.setValue("ALL");
        @SuppressWarnings("unchecked")
        Select<String> type = _get(form, Select.class, s -> s.withId("type"));
        assertEquals(List.of("log", "email"), type.getListDataView().getItems().toList());
        type.setValue("log");
        _click(_get(Button.class, s -> s.withText("Save")));
        Notification saved = monitors().getNotifications().stream().filter(n -> n.getNotificationId().equals("ops-log"))
                .findFirst().get();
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
        saved = monitors().getNotifications().get(0);
        assertEquals("$(eventMonitorId) fired on $(eventNodeId)", ((Notification.LogExpression) saved.getExpression()).getUnresolved());
        monitors().deleteNotification("ops-log");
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
        type.setValue("postgresWal");
        _setValue(_get(form, TextField.class, s -> s.withId("threshold")), "50");
        _click(_get(Button.class, s -> s.withText("Save")));
        Monitor saved = monitors().getMonitors().stream().filter(m -> m.getMonitorId().equals("wal")).findFirst().get();
        assertEquals("postgresWal", saved.getType());
        assertEquals(50, saved.getThreshold());

        _get(screen, Slider.class, s -> s.withId("monitorJobInterval")).setValue(45);
        _click(_get(screen, Button.class, s -> s.withText("Apply")));
        assertEquals("45000", console.engine().getParameterService().getString("job.monitor.period.time.ms"));
        monitors().deleteMonitor("wal");
    }
}
