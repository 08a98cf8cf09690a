/*
 * Drives the Configure › Details screens of a mocked Vaadin console, built once for every test,
 * against the H2 engine corp-000 and its services. The setup creates application tables, the corp
 * and store groups with a W link, the router corp_2_store and captures for item, sale and
 * sale_line, then logs in and switches the canvas to Details. Tests share the static window and
 * engine, so rows one test leaves (routers, routings, transforms) are visible to the others; most
 * tests delete what they create. The static helpers open a screen, fill fields by id, save, select
 * grid rows by predicate and confirm deletes, waiting for the background worker dialog.
 */
package com.norsator.symmetric.console.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.notification.Notification;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.tabs.Tabs;
import com.github.mvysny.kaributesting.v10.ShortcutsKt;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.impl.ChannelEditPanel.TableSegmentWindow;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.common.MultiEditorDialog;
import com.norsator.symmetric.console.ui.common.ScheduleEditorDialog;
import de.f0rce.ace.AceEditor;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import elemental.json.Json;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;

import org.vaadin.tatu.TwinColSelect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.ui.common.ParametersPanel;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.component.textfield.PasswordField;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.model.TableGroupHier;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import com.vaadin.flow.component.html.NativeLabel;
import org.norsator.symmetric.service.impl.DataLoaderService;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Configure › Details on one H2 engine with application tables joined by foreign keys,
 * behind the licence check: each screen is reached through the Configure tab, the Details option
 * and its side-menu entry, and what it saves is read back through the engine's services. Beside
 * it, a load-only engine (H2 runtime, PostgreSQL target) auto creates transforms from its
 * PostgreSQL tables.
 */
class ConfigureDetailsTest {

    /**
     * Shared by every test: created in start, closed in stop, so screens and engine state carry
     * over from one test to the next.
     */
    static ConsoleWindow c;

    /**
     * The corp-000 engine; screens save through the UI and assertions read the result back through
     * this engine's services.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void start() throws Exception {
        // grouplet.enable and file.sync.enable are set so the Grouplets and File Capture screens
        // are on offer; the load-only engine load-100 is used only by the load-only transform
        // test.
        c = new ConsoleWindow().engine("corp-000", "grouplet.enable=true", "file.sync.enable=true").loadOnlyEngine("load-100").start();
        engine = c.holder.getEngines().get("corp-000");
        // The schema gives three foreign key families: item, sale, sale_line and sale_note joined
        // together, region alone with a key, note alone without one. Table segments, the
        // missing-key banner and hierarchy auto create all depend on these shapes.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(50))");
        engine.getSqlTemplate().update("create table sale (id int primary key, item_id int, qty int,"
                + " foreign key (item_id) references item(id))");
        engine.getSqlTemplate().update("create table sale_line (id int primary key, sale_id int,"
                + " foreign key (sale_id) references sale(id))");
        engine.getSqlTemplate().update("create table sale_note (id int primary key, sale_id int,"
                + " foreign key (sale_id) references sale(id))");
        engine.getSqlTemplate().update("create table region (id int primary key)");
        // note has no primary key, which the Table Capture banner later reports.
        engine.getSqlTemplate().update("create table note (id int, txt varchar(20))");
        // Three rows make item the largest table when reload channels are auto created.
        for (int i = 1; i <= 3; i++) {
            engine.getSqlTemplate().update("insert into item values (?, ?)", i, "item " + i);
        }
        // Both groups must exist before the link between them is saved.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("corp"));
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        NodeGroupLink link = new NodeGroupLink("corp", "store", NodeGroupLinkAction.W);
        engine.getConfigurationService().saveNodeGroupLink(link);
        Router router = new Router();
        router.setNodeGroupLink(link);
        router.setRouterId("corp_2_store");
        engine.getTriggerRouterService().saveRouter(router);
        // sale_note is left uncaptured for the Add Tables wizard test.
        for (String table : List.of("item", "sale", "sale_line")) {
            // Named as the database reports them, as the Add Tables wizard names its captures.
            Trigger trigger = new Trigger(table.toUpperCase(), "default");
            trigger.setTriggerId(table);
            engine.getTriggerRouterService().saveTrigger(trigger);
            engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        }
        // region is captured but not routed; the table routing tests route it to other routers.
        Trigger region = new Trigger("region", "default");
        region.setTriggerId("region");
        engine.getTriggerRouterService().saveTrigger(region);
        // The login must come before the Configure tab is selected.
        c.login();
        c.tab("Configure");
        // The canvas shows first, offering to connect a database; the user cancels that.
        _find(ConnectDatabaseWizard.class).forEach(w -> _click(_get(w, Button.class, b -> b.withText("Cancel"))));
        // Its Details option switches to the Details menu.
        _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option")
                .withPredicate(h -> _find(h, Span.class).stream().anyMatch(t -> "Details".equals(t.getText())))));
        // The canvas asks before it is left while it shows undeployed changes.
        _find(ConfirmDialog.class).forEach(ConfirmDialogKt::_fireConfirm);
    }

    @AfterAll
    static void stop() {
        // Closes the console window and the engines it holds.
        c.close();
    }

    @AfterEach
    void closeDialogs() {
        // Karibu's _get fails unless exactly one component matches, so a dialog left open by a
        // failed test could hide or duplicate the buttons the next test looks up.
        _find(Dialog.class).forEach(Dialog::close);
    }

    static <T extends Component> T open(String entry, Class<T> screen) {
        // Opens the side-menu entry under the Configure tab and returns the shown screen of the
        // given type.
        return c.open("Configure", entry, screen);
    }

    static void click(String caption) {
        // _get needs exactly one button with that caption in the whole UI, so a caption shown
        // twice at once fails the lookup.
        _click(_get(Button.class, s -> s.withText(caption)));
    }

    @SuppressWarnings("unchecked")
    static <V> void set(String id, V value) {
        // Finds the one component with that id that holds a value; the cast is unchecked, so the
        // value's type must match what the field takes.
        _setValue((HasValue<?, V>) _get(Component.class, s -> s.withId(id).withPredicate(f -> f instanceof HasValue)), value);
    }

    /** Clicks Save with the required field blank, sees it refused, then fills it and saves. */
    static void refuseBlankThenSave(String id, String value) {
        // The first Save runs with the id field still blank, so validation must mark that field
        // invalid.
        click("Save");
        HasValue<?, ?> field = (HasValue<?, ?>) _get(Component.class, s -> s.withId(id).withPredicate(f -> f instanceof HasValue));
        // The field must also implement HasValidation, or this cast throws.
        assertTrue(((com.vaadin.flow.component.HasValidation) field).isInvalid(), id);
        set(id, value);
        click("Save");
        // saved then checks that the second Save closed the form.
        saved();
    }

    static void advanced() {
        // _find instead of _get: forms without the button, or with it already pressed, are left as
        // they are.
        _find(Button.class, s -> s.withText("Show Advanced Options")).forEach(b -> _click(b));
    }

    /** The form closed on Save; else names the fields it refused. */
    static void saved() {
        // Background work runs behind a WorkerDialog; this waits up to 20000 ms for it to close
        // before anything is read.
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
        // Every invalid field becomes "id: message" (an empty id when none is set), so a failed
        // save names the refused fields instead of only failing.
        assertEquals(List.of(), _find(Component.class, s -> s.withPredicate(f -> f instanceof HasValidation
                && ((HasValidation) f).isInvalid())).stream().map(f -> f.getId().orElse("") + ": "
                + ((HasValidation) f).getErrorMessage()).toList());
        // With no Save button left, the form has closed.
        assertTrue(_find(Button.class, s -> s.withText("Save")).isEmpty());
    }

    @SuppressWarnings("unchecked")
    static <T> void select(Component panel, Predicate<T> row) {
        Grid<T> grid = _get(panel, Grid.class);
        // Clearing the selection first keeps a selection from an earlier step from joining this
        // one.
        grid.deselectAll();
        // Walks every row by index and selects each match; in a multi-select grid all matches end
        // up selected, which the bulk edits rely on.
        for (int i = 0; i < GridKt._size(grid); i++) {
            if (row.test(GridKt._get(grid, i))) {
                grid.select(GridKt._get(grid, i));
            }
        }
        // Fails when the predicate matched no row, so a missing item is caught here and not by a
        // later Delete or Edit.
        assertFalse(grid.getSelectedItems().isEmpty());
    }

    static void delete(Component panel, Predicate<?> row) {
        select(panel, row);
        click("Delete");
        // Deletion asks for confirmation; the dialog is confirmed and the background delete is
        // then waited for.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
    }

    @Test
    void groupsCrudAndAutoCreate() {
        GroupEditPanel panel = open("Groups", GroupEditPanel.class);
        click("New");
        // A node group with the id region, not related to the region table.
        refuseBlankThenSave("nodeGroupId", "region");
        assertNotNull(find(engine.getConfigurationService().getNodeGroups(), g -> g.getNodeGroupId().equals("region")));
        // The predicate's parameter type fixes the grid row type that select works on.
        delete(panel, (NodeGroup g) -> g.getNodeGroupId().equals("region"));
        assertNull(find(engine.getConfigurationService().getNodeGroups(), g -> g.getNodeGroupId().equals("region")));

        // Auto Create: a group, two links with the registration group and a router for each.
        click("Auto Create...");
        _setValue(_get(TextField.class, s -> s.withLabel("Node Group")), "mobile");
        click("Next");
        // The predicate matches any Select, so this relies on the step showing exactly one.
        _setValue(_get(Select.class, s -> s.withPredicate(x -> true)), "corp");
        // Picks the first option by index.
        _setValue(_get(RadioButtonGroup.class), 0);
        click("Finish");
        assertNotNull(find(engine.getConfigurationService().getNodeGroups(), g -> g.getNodeGroupId().equals("mobile")));
        // One new group gives two links, one in each direction with corp.
        assertNotNull(engine.getConfigurationService().getNodeGroupLinkFor("mobile", "corp", false));
        assertNotNull(engine.getConfigurationService().getNodeGroupLinkFor("corp", "mobile", false));
        // Only the mobile → corp link is checked for its single router.
        assertEquals(1, engine.getTriggerRouterService().getRoutersByGroupLink(
                engine.getConfigurationService().getNodeGroupLinkFor("mobile", "corp", false)).size());
    }

    @Test
    void groupLinkCreatesADefaultRouter() {
        // kiosk is saved through the service so it is offered as a link source.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("kiosk"));
        GroupLinkPanel panel = open("Group Links", GroupLinkPanel.class);
        click("New");
        // Save with both groups unset must be refused on the source group.
        click("Save");
        assertTrue(((Select<?>) _get(Select.class, s -> s.withId("sourceNodeGroupId"))).isInvalid());
        set("sourceNodeGroupId", "kiosk");
        set("targetNodeGroupId", "corp");
        set("dataEventAction", NodeGroupLinkAction.P);
        click("Save");
        NodeGroupLink link = engine.getConfigurationService().getNodeGroupLinkFor("kiosk", "corp", false);
        assertNotNull(link);
        // Saving the link made exactly one router for it.
        assertEquals(1, engine.getTriggerRouterService().getRoutersByGroupLink(link).size());
        // The router the link got is removed first, then the link through the screen, so no kiosk
        // configuration is left for later tests.
        engine.getTriggerRouterService().deleteRouter(engine.getTriggerRouterService().getRoutersByGroupLink(link).get(0));
        delete(panel, (NodeGroupLink l) -> l.getSourceNodeGroupId().equals("kiosk"));
        assertNull(engine.getConfigurationService().getNodeGroupLinkFor("kiosk", "corp", false));
    }

    /** Channels with experimental features on (Ctrl+Alt+X) before the screen is built. */
    @Test
    void channelsCrudAutoCreateAndTableSegments() {
        ShortcutsKt.fireShortcut(Key.KEY_X, Key.CONTROL, Key.ALT);
        ChannelEditPanel panel = open("Channels", ChannelEditPanel.class);
        click("New");
        set("queue", "default");
        // The queue was filled first, so only the channel id is missing when Save is first
        // clicked.
        refuseBlankThenSave("channelId", "orders");
        assertNotNull(engine.getConfigurationService().getChannels(false).get("orders"));
        Predicate<NodeChannel> orders = ch -> "orders".equals(ch.getChannelId());
        select(panel, orders);
        // A single selected channel opens the edit form.
        click("Edit");
        set("maxBatchSize", "500");
        click("Save");
        saved();
        // The text "500" is stored as the number 500.
        assertEquals(500, engine.getConfigurationService().getChannels(false).get("orders").getMaxBatchSize());
        // Bulk edit: a ticked number with grouped digits is read as its field reads it.
        engine.getConfigurationService().saveChannel(new Channel("returns", 1), true);
        panel.onRefresh();
        // Two selected channels open the bulk edit form.
        select(panel, (NodeChannel ch) -> Set.of("orders", "returns").contains(ch.getChannelId()));
        click("Edit");
        set("queue", "default");
        set("maxBatchSize", "1,500");
        click("Save");
        saved();
        assertEquals(1500, engine.getConfigurationService().getChannels(false).get("returns").getMaxBatchSize());
        delete(panel, (NodeChannel ch) -> "returns".equals(ch.getChannelId()));
        // orders is deleted last, through the predicate kept from its creation.
        delete(panel, orders);
        assertNull(engine.getConfigurationService().getChannels(false).get("orders"));

        // Table segments group the application tables by foreign keys and leave the engine's own out.
        click("Table Segments...");
        TreeGrid<String> tree = _get(TreeGrid.class);
        List<String> roots = tree.getTreeData().getRootItems();
        // Worked example: item, sale, sale_line and sale_note form one root by their foreign keys,
        // region and note one each: three roots.
        assertEquals(3, roots.size());
        List<String> tables = roots.stream().flatMap(r -> tree.getTreeData().getChildren(r).stream()).toList();
        // Six application tables, named in upper case as H2 reports them; no engine table appears
        // among them.
        assertEquals(Set.of("ITEM", "SALE", "SALE_LINE", "SALE_NOTE", "REGION", "NOTE"), Set.copyOf(tables));
        _get(TableSegmentWindow.class).close();

        // Auto Create: two reload channels copied from "reload", the tables of the link spread
        // over them, the largest (item, 3 rows) on a channel of its own.
        click("Auto Create...");
        // The link Select is the only one whose value is a NodeGroupLink.
        Select<NodeGroupLink> links = _get(Select.class, s -> s.withPredicate(x -> x.getValue() instanceof NodeGroupLink));
        _setValue(links, engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        _setValue(_get(Checkbox.class, s -> s.withLabel("Split up extracting of large tables")), true);
        click("Next");
        _setValue(_get(Select.class, s -> s.withLabel("Copy from channel:")), "reload");
        _setValue(_get(TextField.class, s -> s.withLabel("Number of channels:")), "2");
        click("Finish");
        // Finish works in the background; this polls up to 20 s until sale_line's reload channel
        // carries the reload_ prefix.
        ConsoleWindow.waitFor(() -> engine.getTriggerRouterService().getTriggerById("sale_line", true).getReloadChannelId().startsWith("reload_"), 20000);
        // Two channels copied from reload give reload_2 among them.
        assertNotNull(engine.getConfigurationService().getChannels(true).get("reload_2"));
        String itemChannel = engine.getTriggerRouterService().getTriggerById("item", true).getReloadChannelId();
        // item has the most rows, so its channel is shared with neither sale nor sale_line.
        assertFalse(itemChannel.equals(engine.getTriggerRouterService().getTriggerById("sale", true).getReloadChannelId()));
        assertFalse(itemChannel.equals(engine.getTriggerRouterService().getTriggerById("sale_line", true).getReloadChannelId()));
    }


    /** Table routing New, disable, bulk edit, Delete; Auto Create by capture and by router. */
    @Test
    void tableRoutingCrudAndAutoCreate() {
        TableRoutingEditPanel panel = open("Table Routing", TableRoutingEditPanel.class);
        // A second router on corp → store, so region can be routed where it is not yet routed.
        Router second = new Router();
        second.setNodeGroupLink(engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        second.setRouterId("corp_2_store_b");
        engine.getTriggerRouterService().saveRouter(second);
        click("New");
        set("routerId", "corp_2_store_b");
        refuseBlankThenSave("captureId", "region");
        TriggerRouter routing = engine.getTriggerRouterService().findTriggerRouterById("region", "corp_2_store_b", true);
        assertNotNull(routing);
        Predicate<TriggerRouter> regionRouting = tr -> tr.getTriggerId().equals("region");
        select(panel, regionRouting);
        click("Edit");
        // The enabled field shows only with advanced options.
        advanced();
        set("enabled", false);
        click("Save");
        // Disabling a routing asks for confirmation before the save goes through.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        saved();
        assertFalse(engine.getTriggerRouterService().findTriggerRouterById("region", "corp_2_store_b", true).isEnabled());
        // Bulk edit: only the ticked field is written, to every selected routing.
        select(panel, (TriggerRouter tr) -> tr.getRouterId().equals("corp_2_store"));
        click("Edit");
        advanced();
        set("initialLoadOrder", "7");
        click("Save");
        saved();
        for (String table : List.of("item", "sale", "sale_line")) {
            // Worked example: the 7 entered once is written to item, sale and sale_line alike.
            assertEquals(7, engine.getTriggerRouterService().findTriggerRouterById(table, "corp_2_store", true).getInitialLoadOrder());
        }
        // Ticked and left blank, the order stays as it is.
        select(panel, (TriggerRouter tr) -> tr.getRouterId().equals("corp_2_store"));
        click("Edit");
        advanced();
        set("initialLoadOrder", "8");
        set("initialLoadOrder", "");
        click("Save");
        saved();
        // Blank means unchanged: item keeps the order 7 from the previous edit.
        assertEquals(7, engine.getTriggerRouterService().findTriggerRouterById("item", "corp_2_store", true).getInitialLoadOrder());
        delete(panel, regionRouting);
        // Deleted through the grid and confirmed, the routing no longer exists in the engine.
        assertNull(engine.getTriggerRouterService().findTriggerRouterById("region", "corp_2_store_b", true));

        // Auto Create: the capture "region", then the router, then Save links them.
        click("Auto Create...");
        // The capture grid is the one inside a VerticalLayout whose first row is a Trigger.
        Grid<Object> captures = _get(Grid.class, s -> s.withPredicate(g -> g.getParent().get() instanceof com.vaadin.flow.component.orderedlayout.VerticalLayout
                && GridKt._size(g) > 0 && GridKt._get(g, 0) instanceof Trigger));
        // Clicking a row's first column picks it; indexOf fails the test if region is not listed.
        GridKt._clickItem(captures, indexOf(captures, t -> ((Trigger) t).getTriggerId().equals("region")), captures.getColumns().get(0));
        click("Next");
        Grid<TriggerRouter> routers = _get(_get(ChooseRoutersByCaptureLayout.class), Grid.class);
        GridKt._clickItem(routers, indexOf(routers, tr -> tr.getRouterId().equals("corp_2_store_b")), routers.getColumns().get(0));
        // Save links every picked capture with every picked router.
        click("Save");
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
        // This region routing on corp_2_store_b is left in place for later tests.
        assertNotNull(engine.getTriggerRouterService().findTriggerRouterById("region", "corp_2_store_b", true));

        // Auto Create by router: the router corp_2_store, then the capture "region".
        click("Auto Create...");
        // The radio group is found by its current value, Table Capture, and switched to pick
        // routers first.
        _setValue(_get(RadioButtonGroup.class, r -> r.withValue("Table Capture")), "Routers");
        // The router grid is the one whose first row is a Router.
        Grid<Object> routerGrid = _get(Grid.class, s -> s.withPredicate(g -> GridKt._size(g) > 0 && GridKt._get(g, 0) instanceof Router));
        GridKt._clickItem(routerGrid, indexOf(routerGrid, r -> ((Router) r).getRouterId().equals("corp_2_store")), routerGrid.getColumns().get(0));
        click("Next");
        Grid<TriggerRouter> captureGrid = _get(_get(ChooseCaptureByRouterScreen.class), Grid.class);
        GridKt._clickItem(captureGrid, indexOf(captureGrid, tr -> tr.getTriggerId().equals("region")), captureGrid.getColumns().get(0));
        click("Save");
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
        TriggerRouter byRouter = engine.getTriggerRouterService().findTriggerRouterById("region", "corp_2_store", true);
        assertNotNull(byRouter);
        // Removed so the corp_2_store routings are again the three from setup.
        engine.getTriggerRouterService().deleteTriggerRouter(byRouter);
    }

    /** Table groups, their hierarchies, and Auto Create walking the foreign keys down from item. */
    @Test
    void tableGroupsAndHierarchies() {
        TableGroupPanel groups = open("Table Groups", TableGroupPanel.class);
        click("New");
        set("nodeGroupLink", engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        set("writerType", TableGroup.WriterType.JSON);
        refuseBlankThenSave("id", "orders");
        // Table groups are read back through the window's table group service, not the engine's.
        TableGroup group = find(c.window.getTableGroupService().getTableGroups(false), g -> g.getId().equals("orders"));
        assertEquals(TableGroup.WriterType.JSON, group.getWriterType());

        TableGroupHierEditPanel hiers = open("Table Group Hierarchies", TableGroupHierEditPanel.class);
        click("New");
        set("tableGroupId", "orders");
        set("sourceTableName", "item");
        set("relationType", TableGroupHier.RelationType.values()[0]);
        set("primaryColumnNames", "id");
        refuseBlankThenSave("id", "item_root");
        assertNotNull(find(c.window.getTableGroupService().getTableGroupHiers(true), h -> h.getId().equals("item_root")));
        delete(hiers, (TableGroupHier h) -> h.getId().equals("item_root"));
        assertNull(find(c.window.getTableGroupService().getTableGroupHiers(true), h -> h.getId().equals("item_root")));
        // Table Groups is shown again so its Delete button is on screen; the panel from the first
        // open is used for the selection.
        open("Table Groups", TableGroupPanel.class);
        delete(groups, (TableGroup g) -> g.getId().equals("orders"));
        assertNull(find(c.window.getTableGroupService().getTableGroups(false), g -> g.getId().equals("orders")));

        // The hierarchy auto create starts from the screen's own Auto Create button.
        open("Table Group Hierarchies", TableGroupHierEditPanel.class);
        click("Auto Create...");
        _setValue(_get(TextField.class, s -> s.withLabel("Table Group Id")), "sales");
        _setValue(_get(Select.class, s -> s.withLabel("Group Link")), engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        click("Next");
        // The table list is the only non-empty grid with single selection; its rows are
        // TableSelect items.
        Grid<Object> roots = _get(Grid.class, s -> s.withPredicate(g -> GridKt._size(g) > 0 && g.getSelectionModel() instanceof com.vaadin.flow.component.grid.GridSingleSelectionModel));
        // item is chosen as the root, matched without regard to case.
        GridKt._selectRow(roots, indexOf(roots, t -> ((TableSelect) t).getSourceTableName().equalsIgnoreCase("item")));
        click("Next");
        click("Finish");
        List<TableGroupHier> sales = c.window.getTableGroupService().getTableGroupHiersByTableGroupId("sales", true);
        // Walking the foreign keys down from item reaches at least sale and sale_line; other
        // tables may be included too.
        assertTrue(sales.stream().map(h -> h.getSourceTableName().toLowerCase()).toList().containsAll(List.of("item", "sale", "sale_line")));
    }

    /** Conflicts. */
    @Test
    void conflictsCrud() {
        ConflictEditPanel panel = open("Conflicts", ConflictEditPanel.class);
        click("New");
        set("nodeGroupLink", engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        refuseBlankThenSave("conflictId", "newer_wins");
        Predicate<DataLoaderService.ConflictNodeGroupLink> newer = cf -> cf.getConflictId().equals("newer_wins");
        // Conflicts are read back through the data loader service's group-link settings.
        assertNotNull(find(engine.getDataLoaderService().getConflictSettingsNodeGroupLinks(), newer));
        delete(panel, newer);
        assertNull(find(engine.getDataLoaderService().getConflictSettingsNodeGroupLinks(), newer));
    }


    /** Table capture New with custom trigger SQL, the missing-PK banner, its dialog and Check Again; Auto Create. */
    @Test
    void tableCaptureCrudAndMissingPrimaryKey() {
        TableCaptureEditPanel panel = open("Table Capture", TableCaptureEditPanel.class);
        click("New");
        set("sourceTableName", "note");
        advanced();
        // The button inside the customOnUpdateText component opens the editor dialog for the
        // custom trigger texts.
        _click(_get(_get(Component.class, x -> x.withId("customOnUpdateText")), Button.class));
        List<AceEditor> editors = _find(_get(MultiEditorDialog.class), AceEditor.class);
        // The fourth editor in the dialog gets the text; the test reads it back as the custom
        // on-insert text.
        editors.get(3).setValue("/* audit */");
        click("Apply");
        refuseBlankThenSave("identifier", "note");
        Trigger note = engine.getTriggerRouterService().getTriggerById("note", true);
        assertEquals("/* audit */", note.getCustomOnInsertText());
        // Routing note and syncing triggers prepares it for replication, which is when the missing
        // key is noticed.
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(note,
                engine.getTriggerRouterService().getRouterById("corp_2_store")), false);
        engine.getTriggerRouterService().syncTriggers();

        // Opening the screen again refreshes the banner.
        open("Table Capture", TableCaptureEditPanel.class);
        // Worked example: of the prepared tables only note lacks a primary key, so the banner
        // counts 1.
        assertEquals("There is 1 table without a primary key, which can cause slow replication and duplicate rows.",
                _get(panel, Span.class, s -> s.withClasses("unhealthy")).getText());
        click("View");
        TableCaptureEditPanel.MissingPkDialog dialog = _get(TableCaptureEditPanel.MissingPkDialog.class);
        // Check Again prepares the table for replication again; it still has no key, so it stays listed.
        _click(_find(dialog, Button.class, s -> s.withText("Check Again")).get(0));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
        // The first row must be note's trigger history; any other row type yields null and fails
        // the check.
        assertEquals("NOTE", GridKt._get(_get(dialog, Grid.class), 0) instanceof org.norsator.symmetric.model.TriggerHistory h
                ? h.getSourceTableName().toUpperCase() : null);
        dialog.close();

        // Auto Create opens the Add Tables wizard (its steps are tested from the Overview).
        click("Auto Create...");
        // The wizard itself is driven in overviewAddTablesWizard.
        _get(AddTablesWizard.class).close();

        // The routing is removed first, then the capture through the screen.
        engine.getTriggerRouterService().deleteTriggerRouter(engine.getTriggerRouterService().findTriggerRouterById("note", "corp_2_store", true));
        open("Table Capture", TableCaptureEditPanel.class);
        delete(panel, (Trigger t) -> t.getTriggerId().equals("note"));
        assertNull(engine.getTriggerRouterService().getTriggerById("note", true));
    }

    /** Transforms auto created from the routing of item, its columns edited, and one saved after "save anyway?". */
    @Test
    void transformsAutoCreateEditColumnsAndSaveAnyway() {
        TransformEditPanel panel = open("Transforms", TransformEditPanel.class);
        click("Auto Create...");
        // The group link is chosen before the routings are listed for it.
        _setValue(_get(Select.class, s -> s.withLabel("Group Link")), engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        _setValue(_get(Checkbox.class, s -> s.withLabel("Auto create mappings for all columns")), true);
        Grid<TriggerRouter> routings = _get(_get(TransformEditPanel.AutoCreateTransformsDialog.class), Grid.class);
        // Only the item routing is picked.
        GridKt._clickItem(routings, indexOf(routings, tr -> tr.getTriggerId().equals("item")), routings.getColumns().get(0));
        click("Apply");
        TransformTableNodeGroupLink item = find(engine.getTransformService().getTransformTables(true), t -> t.getSourceTableName().equalsIgnoreCase("item"));
        assertNotNull(item);
        // Worked example: item has the columns id and name, so two column mappings are created.
        assertEquals(2, item.getTransformColumns().size());

        select(panel, (TransformTableNodeGroupLink t) -> t.getTransformId().equals(item.getTransformId()));
        click("Edit Columns");
        TransformEditPanel.EditColumnsPanel columns = _get(TransformEditPanel.EditColumnsPanel.class);
        Grid<TransformColumn> grid = _get(columns, Grid.class);
        // Clicking the id row selects it for the Edit button below.
        GridKt._clickItem(grid, indexOf(grid, col -> col.getTargetColumnName().equalsIgnoreCase("id")), grid.getColumns().get(0));
        // A cancelled edit leaves the column as it was.
        TransformColumn id = GridKt._get(grid, indexOf(grid, col -> col.getTargetColumnName().equalsIgnoreCase("id")));
        // The grid's own TransformColumn object is kept, so the cancel check sees what the dialog
        // may have changed.
        boolean pk = id.isPk();
        _click(_get(columns, Button.class, s -> s.withText("Edit")));
        _setValue(_get(Checkbox.class, s -> s.withLabel("Primary Key")), !pk);
        _click(_get(_get(TransformColumnDetailsDialog.class), Button.class, s -> s.withText("Cancel")));
        // Cancel leaves the key flag as it was before the dialog opened.
        assertEquals(pk, id.isPk());
        _click(_get(columns, Button.class, s -> s.withText("Edit")));
        _setValue(_get(Checkbox.class, s -> s.withLabel("Primary Key")), true);
        click("Apply");
        // Save and Close writes the edited columns, which are then read back from the service.
        click("Save and Close");
        assertTrue(find(engine.getTransformService().getTransformColumnsForTable(item.getTransformId()),
                col -> col.getTargetColumnName().equalsIgnoreCase("id")).isPk());

        // On a link that routes nothing: saved after the user confirms, and listed.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("depot"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "depot", NodeGroupLinkAction.W));
        click("New");
        set("nodeGroupLink", engine.getConfigurationService().getNodeGroupLinkFor("corp", "depot", false));
        set("transformPoint", TransformPoint.EXTRACT);
        set("sourceTableName", "unrouted");
        set("targetTableName", "unrouted");
        click("Save");
        // Save without a transform id is refused on that field.
        assertTrue(((HasValidation) _get(TextField.class, s -> s.withId("transformId"))).isInvalid());
        set("transformId", "t_unrouted");
        click("Save");
        // Saving on a link that routes nothing asks first; confirming saves anyway.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        assertNotNull(find(engine.getTransformService().getTransformTables(false), t -> t.getTransformId().equals("t_unrouted")));
        Grid<TransformTableNodeGroupLink> list = _get(panel, Grid.class);
        // indexOf throws when no row matches, so this checks that the new transform is listed.
        indexOf(list, t -> t.getTransformId().equals("t_unrouted"));
        delete(panel, (TransformTableNodeGroupLink t) -> t.getTransformId().equals("t_unrouted"));
        assertNull(find(engine.getTransformService().getTransformTables(false), t -> t.getTransformId().equals("t_unrouted")));
    }

    /** Two routings of one table, applied at once, each get a transform of their own; then both bulk edited. */
    @Test
    void transformsAutoCreateGivesTwoRoutingsOfOneTableATransformEach() {
        // A second router on corp → store gives sale two routings.
        Router second = new Router();
        second.setNodeGroupLink(engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        second.setRouterId("corp_2_store_too");
        engine.getTriggerRouterService().saveRouter(second);
        TriggerRouter routing = new TriggerRouter(engine.getTriggerRouterService().getTriggerById("sale"), second);
        // The try block runs with this routing saved; the finally block removes it and the router
        // again.
        engine.getTriggerRouterService().saveTriggerRouter(routing, false);
        try {
            TransformEditPanel panel = open("Transforms", TransformEditPanel.class);
            click("Auto Create...");
            _setValue(_get(Select.class, s -> s.withLabel("Group Link")), engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
            Grid<TriggerRouter> routings = _get(_get(TransformEditPanel.AutoCreateTransformsDialog.class), Grid.class);
            // Both routings of sale are selected and applied in one step.
            GridKt._findAll(routings).stream().filter(tr -> tr.getTriggerId().equals("sale")).forEach(routings::select);
            click("Apply");
            // Each routing of sale gets a transform of its own: two.
            assertEquals(2, engine.getTransformService().getTransformTables(true).stream()
                    .filter(t -> t.getSourceTableName().equalsIgnoreCase("sale")).count());
            // Bulk edit with remote metadata: the source table and order ticked but left empty stay as they are.
            engine.getParameterService().saveParameter("console.remote.meta.data", "true", "test");
            Predicate<TransformTableNodeGroupLink> sale = t -> t.getSourceTableName().equalsIgnoreCase("sale");
            // The orders before the edit, in list order, to compare with after.
            List<Integer> orders = engine.getTransformService().getTransformTables(false).stream().filter(sale)
                    .map(TransformTableNodeGroupLink::getTransformOrder).toList();
            select(panel, sale);
            click("Edit");
            advanced();
            // The Source Table checkbox is the one whose parent also holds a label reading Source
            // Table; it is ticked with no table chosen.
            _setValue(_get(Checkbox.class, s -> s.withPredicate(b -> b.getParent().get().getChildren()
                    .anyMatch(l -> l instanceof NativeLabel && "Source Table".equals(((NativeLabel) l).getText())))), true);
            set("transformOrder", "3");
            set("transformOrder", "");
            set("deleteAction", TargetDmlAction.NONE);
            click("Save");
            // _find is used because a confirmation may or may not be asked here.
            _find(ConfirmDialog.class).forEach(ConfirmDialogKt::_fireConfirm);
            List<TransformTableNodeGroupLink> edited = engine.getTransformService().getTransformTables(false).stream().filter(sale).toList();
            // Blank fields changed nothing: both transforms keep their orders, while the delete
            // action is written to both.
            assertEquals(orders, edited.stream().map(TransformTableNodeGroupLink::getTransformOrder).toList());
            assertTrue(edited.stream().allMatch(t -> t.getDeleteAction() == TargetDmlAction.NONE));
        } finally {
            // Clean-up in this order: the parameter, both sale transforms, the routing, then the
            // router it uses.
            engine.getParameterService().deleteParameter("console.remote.meta.data");
            engine.getTransformService().getTransformTables(true).stream().filter(t -> t.getSourceTableName().equalsIgnoreCase("sale"))
                    .forEach(t -> engine.getTransformService().deleteTransformTable(t.getTransformId()));
            engine.getTriggerRouterService().deleteTriggerRouter(routing);
            engine.getTriggerRouterService().deleteRouter(second);
        }
    }

    /** Auto Create on a load-only engine maps the columns of its PostgreSQL target's table. */
    @Test
    void transformsAutoCreateOnALoadOnlyEngineMapsItsTargetTablesColumns() {
        ISymmetricEngine load = c.holder.getEngines().get("load-100");
        // The table is made in the load-only engine's target database, not in its runtime.
        ISqlTemplate target = load.getTargetDialect().getPlatform().getSqlTemplate();
        // Dropped first so a table from an earlier run does not stop the create.
        target.update("drop table if exists target_transform");
        target.update("create table target_transform (id integer primary key, name varchar(10), qty integer)");
        // The load engine's configuration: a store group, a W link, a router and a routed capture
        // of target_transform.
        load.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        NodeGroupLink link = new NodeGroupLink("load", "store", NodeGroupLinkAction.W);
        load.getConfigurationService().saveNodeGroupLink(link);
        Router router = new Router();
        router.setNodeGroupLink(link);
        router.setRouterId("load_2_store");
        load.getTriggerRouterService().saveRouter(router);
        Trigger trigger = new Trigger("target_transform", "default");
        trigger.setTriggerId("target_transform");
        load.getTriggerRouterService().saveTrigger(trigger);
        load.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        // The window shows the load-only engine, as the engine chooser does.
        c.window.setSymmetricEngine("load-100");
        // The finally block switches back to corp-000 so later tests see the engine they expect.
        try {
            open("Transforms", TransformEditPanel.class);
            click("Auto Create...");
            _setValue(_get(Checkbox.class, s -> s.withLabel("Auto create mappings for all columns")), true);
            Grid<TriggerRouter> routings = _get(_get(TransformEditPanel.AutoCreateTransformsDialog.class), Grid.class);
            GridKt._clickItem(routings, indexOf(routings, tr -> tr.getTriggerId().equals("target_transform")), routings.getColumns().get(0));
            click("Apply");
            // Worked example: the target table has id, name and qty, so three column mappings are
            // created.
            assertEquals(3, find(load.getTransformService().getTransformTables(true), t -> t.getSourceTableName().equals("target_transform"))
                    .getTransformColumns().size());
        } finally {
            c.window.setSymmetricEngine("corp-000");
        }
    }

    /** Grouplets, shown with grouplet.enable. */
    @Test
    void groupletsCrud() {
        GroupletEditPanel panel = open("Grouplets", GroupletEditPanel.class);
        click("New");
        // groupletId is the only field the test fills.
        refuseBlankThenSave("groupletId", "east");
        assertNotNull(find(engine.getGroupletService().getGrouplets(true), g -> g.getGroupletId().equals("east")));
        delete(panel, (Grouplet g) -> g.getGroupletId().equals("east"));
        // Deleted through the grid and confirmed, the grouplet is gone.
        assertNull(find(engine.getGroupletService().getGrouplets(true), g -> g.getGroupletId().equals("east")));
    }


    /** A parameter saved from its Edit link takes effect; Restore and the Targets dialog's Restore Default bring the default back. */
    @Test
    void parameterTakesEffectAndRestores() {
        ParameterEditPanel panel = open("Parameters", ParameterEditPanel.class);
        // A cleared category lists every category's parameters.
        _get(panel, ComboBox.class, s -> s.withLabel("Categories")).clear();
        // The key is found among every category's rows only because the filter was cleared.
        editParameter(panel, "sql.explorer.max.results");
        _setValue(_get(TextField.class, s -> s.withLabel("sql.explorer.max.results")), "42");
        click("Save");
        // Parameters saved through the screen are seen by the service only after it rereads them.
        engine.getParameterService().rereadParameters();
        assertEquals(42, engine.getParameterService().getInt("sql.explorer.max.results"));
        editParameter(panel, "sql.explorer.max.results");
        click("Restore");
        // Restore asks first; confirming removes the saved value.
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        engine.getParameterService().rereadParameters();
        // 100 is the value the service then reports for this key.
        assertEquals(100, engine.getParameterService().getInt("sql.explorer.max.results"));

        // Set again, then Restore Default from the Targets dialog of the row's Overrides count.
        editParameter(panel, "sql.explorer.max.results");
        _setValue(_get(TextField.class, s -> s.withLabel("sql.explorer.max.results")), "7");
        click("Save");
        // Opening the screen again rebuilds the grid, so the Overrides count includes the new
        // value.
        open("Parameters", ParameterEditPanel.class);
        Grid<ParametersPanel.ParameterRow> grid = _get(panel, Grid.class);
        Grid.Column<ParametersPanel.ParameterRow> overrides = grid.getColumns().stream()
                .filter(col -> "Overrides".equals(col.getHeaderText())).findFirst().get();
        // The column's renderer builds a fresh button for the row; that button's text is the
        // number of overrides and its click opens the Targets dialog.
        Button count = (Button) ((ComponentRenderer<?, ParametersPanel.ParameterRow>) overrides.getRenderer()).createComponent(
                grid.getListDataView().getItems().filter(r -> r.getKey().equals("sql.explorer.max.results")).findFirst().get());
        // One override, the 7 just saved.
        assertEquals("1", count.getText());
        count.click();
        click("Restore Default");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        engine.getParameterService().rereadParameters();
        // Restore Default brings the key back to 100.
        assertEquals(100, engine.getParameterService().getInt("sql.explorer.max.results"));
    }

    @SuppressWarnings("unchecked")
    static void editParameter(ParameterEditPanel panel, String key) {
        Grid<ParametersPanel.ParameterRow> grid = _get(panel, Grid.class);
        // The row's edit-value component is clicked to open its editor; get throws when the key is
        // not among the grid's items.
        grid.getListDataView().getItems().filter(r -> r.getKey().equals(key)).findFirst().get().getEditValue().click();
    }

    /** A console user with a new role, the role's privileges, then both deleted. */
    @Test
    void usersRolesAndPrivileges() {
        RoleEditPanel roles = open("Roles", RoleEditPanel.class);
        click("New");
        set("roleDescription", "Reads audits");
        // The description is filled first, so only the role id is missing when Save is first
        // clicked.
        refuseBlankThenSave("roleId", "auditor");
        assertNotNull(c.window.getConsoleUserService().findConsoleRole("auditor"));
        Predicate<ConsoleRole> auditor = r -> r.getRoleId().equals("auditor");
        select(roles, auditor);
        click("Edit Privileges");
        Grid<Object> privileges = _get(_get(RoleEditPanel.PrivilegesDialog.class), Grid.class);
        // The access column is the grid's last.
        Grid.Column<Object> access = privileges.getColumns().get(privileges.getColumns().size() - 1);
        // The renderer builds a radio group for the first row; setting it to Visible grants that
        // privilege.
        RadioButtonGroup<String> first = (RadioButtonGroup<String>) ((ComponentRenderer<?, Object>) access.getRenderer())
                .createComponent(GridKt._get(privileges, 0));
        _setValue(first, "Visible");
        // A cleared tab filter shows every row, and each row's access cell still renders.
        int tabRows = GridKt._size(privileges);
        _setValue(_get(ComboBox.class, s -> s.withLabel("Filter by tab: ")), null);
        // With the filter cleared the grid shows more rows than one tab did.
        assertTrue(GridKt._size(privileges) > tabRows);
        for (int i = 0; i < GridKt._size(privileges); i++) {
            // Each row of the full list must render an access cell.
            assertNotNull(((ComponentRenderer<?, Object>) access.getRenderer()).createComponent(GridKt._get(privileges, i)));
        }
        click("Save");
        // The role now has at least one privilege stored.
        assertFalse(c.window.getConsoleUserService().findConsolePrivileges("auditor").isEmpty());

        ConsoleUserEditPanel users = open("Users", ConsoleUserEditPanel.class);
        click("New");
        set("firstName", "Ada");
        set("lastName", "Audit");
        set("role", "auditor");
        // The password field is the only one on the form and is filled before the first Save.
        _setValue(_get(PasswordField.class), "Secret-Pass-123!");
        refuseBlankThenSave("userId", "ada");
        ConsoleUser ada = c.window.getConsoleUserService().findConsoleUser("ada");
        // The user is stored with the role chosen in the form.
        assertEquals("auditor", ada.getRole());
        // The user is deleted before the role it holds.
        delete(users, (ConsoleUser u) -> u.getUserId().equals("ada"));
        assertNull(c.window.getConsoleUserService().findConsoleUser("ada"));
        open("Roles", RoleEditPanel.class);
        delete(roles, auditor);
        assertNull(c.window.getConsoleUserService().findConsoleRole("auditor"));
    }

    /** Mail server settings saved, the transport tested and a test e-mail sent through GreenMail. */
    @Test
    void mailServerTestAndSend() throws Exception {
        // Port 0 lets the mail server pick a free port, read back below for the Port field.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            open("Mail Server", MailServerEditPanel.class);
            _setValue(_get(TextField.class, s -> s.withLabel("Hostname")), "127.0.0.1");
            _setValue(_get(TextField.class, s -> s.withLabel("Port")), String.valueOf(mail.getSmtp().getPort()));
            _setValue(_get(TextField.class, s -> s.withLabel("From Address")), "console@example.com");
            // The transport test runs against the local server before the settings are saved.
            click("Test Connection");
            click("Save");
            engine.getParameterService().rereadParameters();
            assertEquals("127.0.0.1", engine.getParameterService().getString("smtp.host"));
            click("Send Test Email");
            _setValue(_get(_get(MailServerEditPanel.SendTestEmailDialog.class), TextField.class), "ops@example.com");
            click("Send");
            // Waits up to 10 s for one message to arrive.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            // The single recipient is the address typed into the send dialog.
            assertEquals("ops@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            // The mail server is stopped even when an assertion fails.
            mail.stop();
        }
    }


    /** The LDAP tab of Single Sign-On: its settings are saved and a login tested against UnboundID. */
    @Test
    void ldapSettingsAndTestLogin() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the directory server pick a free port, read back for the LDAP URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry, the people unit and one user with a password, so the login test has a
        // user to find.
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=ada,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ada", "cn: Ada",
                "sn: Audit", "userPassword: s3cret");
        ldap.startListening();
        try {
            SingleSignOnPanel panel = open("Single Sign-On", SingleSignOnPanel.class);
            // The first tab is LDAP.
            _get(panel, Tabs.class).setSelectedIndex(0);
            LdapSsoTab tab = _get(panel, LdapSsoTab.class);
            _setValue(field(tab, TextField.class, "LDAP URL"), "ldap://127.0.0.1:" + ldap.getListenPort());
            _setValue(field(tab, TextField.class, "Base DN"), "ou=people,dc=example,dc=com");
            _setValue(field(tab, TextField.class, "Search Attribute"), "uid");
            // The tab's own Save writes the settings as parameters.
            _click(_get(tab, Button.class, b -> b.withText("Save")));
            engine.getParameterService().rereadParameters();
            // The parameter service sees the saved search attribute only after rereading.
            assertEquals("uid", engine.getParameterService().getString("console.auth.ldap.searchAttribute"));

            _click(_get(tab, Button.class, b -> b.withText("Test")));
            Dialog test = _get(Dialog.class);
            _setValue(_get(test, TextField.class, f -> f.withLabel("User Id")), "ada");
            _setValue(_get(test, PasswordField.class, f -> f.withLabel("Password")), "wrong");
            // Old notifications are closed before each Test click, so notes returns only that
            // click's message.
            _find(Notification.class).forEach(Notification::close);
            _click(_get(test, Button.class, b -> b.withText("Test")));
            // A wrong password gives the failure message.
            assertEquals(List.of("Invalid user id or password"), notes());
            _setValue(_get(test, PasswordField.class, f -> f.withLabel("Password")), "s3cret");
            _find(Notification.class).forEach(Notification::close);
            _click(_get(test, Button.class, b -> b.withText("Test")));
            // The right password gives the success message.
            assertEquals(List.of("User authentication succeeded"), notes());
        } finally {
            // Shuts down the server and closes its open connections, even when a check failed.
            ldap.shutDown(true);
        }
    }

    /** SAML and OAuth 2.0/OIDC settings saved from their tabs, and the SAML test link. */
    @Test
    void samlAndOAuthSettingsSaved() {
        SingleSignOnPanel panel = open("Single Sign-On", SingleSignOnPanel.class);
        // The second tab is SAML.
        _get(panel, Tabs.class).setSelectedIndex(1);
        SamlSsoTab saml = _get(panel, SamlSsoTab.class);
        _setValue(field(saml, TextField.class, "IDP Entity ID"), "https://idp.example.com");
        _setValue(field(saml, TextField.class, "IDP SSO Service URL"), "https://idp.example.com/sso");
        _click(_get(saml, Button.class, b -> b.withText("Save")));
        // The first Save leaves at least one field invalid, because the metadata URL is still
        // empty.
        assertTrue(_find(saml, TextField.class, f -> f.withPredicate(HasValidation::isInvalid)).size() > 0);
        _setValue(field(saml, TextField.class, "IDP Metadata URL"), "https://idp.example.com/metadata");
        _click(_get(saml, Button.class, b -> b.withText("Save")));
        engine.getParameterService().rereadParameters();
        // After the metadata URL is filled, the SSO service URL is saved as its parameter.
        assertEquals("https://idp.example.com/sso", engine.getParameterService().getString("console.auth.saml.idp.sso.service.url"));
        // The test link: the browser at /app/ reports its address, which becomes /saml/<engine>/test.
        _click(_get(saml, Button.class, b -> b.withText("Test")));
        // Test asks the browser for its address through JavaScript; the pending call that reads
        // location.href is answered with a page address under /app/.
        for (PendingJavaScriptInvocation js : UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations()) {
            if (js.getInvocation().getExpression().contains("location.href")) {
                js.complete(Json.create("http://localhost:8080/app/"));
            }
        }
        String href = _get(_get(Dialog.class), Anchor.class).getHref();
        // The link built from that address leads to the engine's SAML test path.
        assertTrue(href.startsWith("/saml/corp-000/test"), href);
        _get(Dialog.class).close();

        // The third tab is OAuth 2.0/OIDC.
        _get(panel, Tabs.class).setSelectedIndex(2);
        OAuth2SsoTab oauth = _get(panel, OAuth2SsoTab.class);
        _setValue(field(oauth, TextField.class, "Client ID"), "console");
        _setValue(field(oauth, TextField.class, "Issuer"), "https://op.example.com");
        _click(_get(oauth, Button.class, b -> b.withText("Save")));
        engine.getParameterService().rereadParameters();
        assertEquals("https://op.example.com", engine.getParameterService().getString(ConsoleProperties.OAUTH2_ISSUER));
    }

    /** The texts of the open notifications, also those shown over a modal dialog. */
    static List<String> notes() {
        // Runs pending UI work first, so notifications opened by the last click can be found.
        MockVaadin.clientRoundtrip();
        // Only opened notifications count; the text is read from the element's text property.
        return _find(Notification.class).stream().filter(Notification::isOpened).map(n -> n.getElement().getProperty("text")).toList();
    }

    /** The field of a form item, found by the item's label. */
    static <T extends Component> T field(Component root, Class<T> type, String label) {
        // The form item is the one with a child whose full trimmed text equals the label; _get
        // fails if two items match.
        FormLayout.FormItem item = _get(root, FormLayout.FormItem.class, s -> s.withPredicate(i -> i.getChildren()
                .anyMatch(l -> l.getElement().getTextRecursively().trim().equals(label))));
        // The component of the given type inside that form item.
        return _get(item, type);
    }


    /** A Java extension gets a generated template on Save; its script compiles through Validate. */
    @Test
    void extensionTemplateAndCompile() {
        ExtensionEditPanel panel = open("Extensions", ExtensionEditPanel.class);
        click("New");
        set("nodeGroupId", "corp");
        set("extensionType", "java");
        set("interfaceName", "org.norsator.symmetric.ext.IHeartbeatListener");
        // Node group, type and interface are set first, so only the id is missing when Save is
        // first clicked.
        refuseBlankThenSave("extensionId", "beat");
        Extension beat = find(engine.getExtensionService().getExtensions(), x -> x.getExtensionId().equals("beat"));
        // The template generated on Save names the interface.
        assertTrue(beat.getExtensionText().contains("IHeartbeatListener"), beat.getExtensionText());
        select(panel, (Extension x) -> x.getExtensionId().equals("beat"));
        click("Edit Script");
        Dialog dialog = _get(ExtensionEditPanel.EditScriptsDialog.class);
        // A broken class must not produce the success notice.
        assertTrue(!validate(dialog, "class Broken {").contains("Valid Java code."));
        // The generated template itself compiles.
        assertEquals(List.of("Valid Java code."), validate(dialog, beat.getExtensionText()));
        // Saves the script from the dialog, then the extension is deleted through the grid.
        _click(_get(dialog, Button.class, b -> b.withText("Save")));
        delete(panel, (Extension x) -> x.getExtensionId().equals("beat"));
        assertNull(find(engine.getExtensionService().getExtensions(), x -> x.getExtensionId().equals("beat")));
    }

    /** A Java job with a period and auto start, its script compiled through Validate and saved. */
    @Test
    void javaJobScheduleAndScript() {
        JobEditPanel panel = open("Jobs", JobEditPanel.class);
        click("New");
        set("jobType", JobDefinition.JobType.JAVA);
        set("nodeGroupId", "ALL");
        set("schedule", "60000");
        set("automaticStartup", true);
        refuseBlankThenSave("jobName", "Tick");
        JobDefinition tick = find(engine.getJobManager().getCustomJobDefinitions(), j -> j.getJobName().equals("Tick"));
        // The period is stored as the text 60000.
        assertEquals("60000", tick.getSchedule());
        select(panel, (JobDefinition j) -> j.getJobName().equals("Tick"));
        click("Edit Script");
        Dialog dialog = _get(Dialog.class);
        assertTrue(!validate(dialog, "this is not java").contains("Valid Java code."));
        // A single logging statement passes as job code.
        assertEquals(List.of("Valid Java code."), validate(dialog, "log.info(\"tick\");"));
        _click(_get(dialog, Button.class, b -> b.withText("Save")));
        // The saved job expression holds the validated line.
        assertTrue(find(engine.getJobManager().getCustomJobDefinitions(), j -> j.getJobName().equals("Tick"))
                .getJobExpression().contains("log.info(\"tick\");"));
        delete(panel, (JobDefinition j) -> j.getJobName().equals("Tick"));
        assertNull(find(engine.getJobManager().getCustomJobDefinitions(), j -> j.getJobName().equals("Tick")));
    }

    /** A cron typed with a day and a step of months keeps them through the Schedule tab. */
    @Test
    void jobCronScheduleThroughTheScheduleTab() {
        open("Jobs", JobEditPanel.class);
        click("New");
        set("schedule", "0 0 * * * *");
        // The button inside the schedule field opens the schedule editor.
        _click(_get(_get(Component.class, s -> s.withId("schedule")), Button.class));
        ScheduleEditorDialog dialog = _get(ScheduleEditorDialog.class);
        Tabs tabs = _get(dialog, Tabs.class);
        // The third tab is the cron one.
        tabs.setSelectedIndex(2);
        TextField cron = _get(dialog, TextField.class, s -> s.withLabel("Cron"));
        _setValue(cron, "0 0 0 1 */3 *");
        // Switching to the second tab and back rewrites the cron from the editor's state.
        tabs.setSelectedIndex(1);
        tabs.setSelectedIndex(2);
        assertEquals("0 0 0 1 1,4,7,10 *", cron.getValue());
    }

    /** A Java load filter; its before-write script compiles through Validate and is saved; a bulk edit of two filters. */
    @Test
    void javaLoadFilterScripts() {
        LoadFilterEditPanel panel = open("Load Filters", LoadFilterEditPanel.class);
        click("New");
        set("nodeGroupLink", engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        set("loadFilterType", LoadFilter.LoadFilterType.JAVA);
        set("targetTableName", "item");
        // Link, type and target table are set first, so only the filter id is missing when Save is
        // first clicked.
        refuseBlankThenSave("loadFilterId", "skip_items");
        select(panel, (LoadFilter f) -> f.getLoadFilterId().equals("skip_items"));
        click("Edit Scripts");
        Dialog dialog = _get(Dialog.class);
        assertTrue(!validate(dialog, "return maybe").contains("Valid Java code."));
        // A single return statement passes as a load filter script.
        assertEquals(List.of("Valid Java code."), validate(dialog, "return true;"));
        _click(_get(dialog, Button.class, b -> b.withText("Save")));
        // The validated script is stored as the before-write script.
        assertEquals("return true;", find(engine.getLoadFilterService().getLoadFilterNodeGroupLinks(),
                f -> f.getLoadFilterId().equals("skip_items")).getBeforeWriteScript().trim());
        // Bulk edit with the order ticked and left blank: the schema is saved to both, the order stays.
        LoadFilterNodeGroupLink sales = new LoadFilterNodeGroupLink();
        sales.setLoadFilterId("skip_sales");
        sales.setNodeGroupLink(engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        sales.setLoadFilterType(LoadFilter.LoadFilterType.JAVA);
        sales.setTargetTableName("sale");
        // A second filter saved through the service; onRefresh puts it into the grid.
        engine.getLoadFilterService().saveLoadFilter(sales);
        panel.onRefresh();
        // Both filters match the skip_ prefix and open the bulk edit together.
        select(panel, (LoadFilter f) -> f.getLoadFilterId().startsWith("skip_"));
        click("Edit");
        set("targetSchemaName", "app");
        set("loadFilterOrder", "2");
        set("loadFilterOrder", "");
        click("Save");
        saved();
        // Every stored load filter is checked, so this expects these two to be the only ones.
        for (LoadFilter f : engine.getLoadFilterService().getLoadFilterNodeGroupLinks()) {
            assertEquals("app", f.getTargetSchemaName());
            // Blank means unchanged: both keep the order 1 they had, while the schema app is
            // written to both.
            assertEquals(1, f.getLoadFilterOrder());
        }
        // skip_sales is removed through the service, skip_items through the screen.
        engine.getLoadFilterService().deleteLoadFilter("skip_sales");
        delete(panel, (LoadFilter f) -> f.getLoadFilterId().equals("skip_items"));
        assertNull(find(engine.getLoadFilterService().getLoadFilterNodeGroupLinks(), f -> f.getLoadFilterId().equals("skip_items")));
    }

    /** Puts the text into the dialog's shown script editor, clicks Validate and returns the notices. */
    static List<String> validate(Dialog dialog, String script) {
        // A dialog may hold several editors; the first visible one is the script shown.
        _find(dialog, AceEditor.class).stream().filter(Component::isVisible).findFirst().get().setValue(script);
        // Old notifications are closed, so only the Validate notices are returned.
        _find(Notification.class).forEach(Notification::close);
        _click(_get(dialog, Button.class, b -> b.withText("Validate")));
        return notes();
    }


    /**
     * File capture and its routing; an s3:// base folder with no S3 settings opens
     * the cloud storage prompt. New, Edit and Delete stay disabled without the file sync licence, so
     * the test begins behind that check: it fires the buttons' own click handlers.
     */
    @Test
    void fileCaptureRoutingAndCloudPrompt() throws Exception {
        // A real temporary folder serves as a local base folder.
        Path docs = Files.createTempDirectory("docs");
        FileCaptureEditPanel capture = open("File Capture", FileCaptureEditPanel.class);
        behindLicence("New");
        set("baseDir", docs.toString());
        // The base folder is set first, so only the identifier is missing when Save is first
        // clicked.
        refuseBlankThenSave("identifier", "docs");
        assertNotNull(find(engine.getFileSyncService().getFileTriggers(), t -> t.getTriggerId().equals("docs")));
        // A local base folder opens no cloud storage prompt.
        _assertNone(CloudStorageConfigurator.StorageSettingsDialog.class);

        FileRoutingEditPanel routing = open("File Routing", FileRoutingEditPanel.class);
        behindLicence("New");
        set("routerId", "corp_2_store");
        set("targetBaseDir", "/srv/docs");
        // Router and target folder are set first, so only the capture is missing when Save is
        // first clicked.
        refuseBlankThenSave("captureId", "docs");
        assertNotNull(engine.getFileSyncService().getFileTriggerRouter("docs", "corp_2_store", true));
        select(routing, (FileTriggerRouter r) -> r.getTriggerId().equals("docs"));
        // Delete is disabled as well, so it is fired past the check and then confirmed.
        behindLicence("Delete");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
        assertNull(engine.getFileSyncService().getFileTriggerRouter("docs", "corp_2_store", true));

        open("File Capture", FileCaptureEditPanel.class);
        behindLicence("New");
        set("baseDir", "s3://bucket/docs");
        set("identifier", "cloud_docs");
        click("Save");
        // Save opens the storage settings prompt, which must exist and is closed unanswered.
        _get(CloudStorageConfigurator.StorageSettingsDialog.class).close();
        open("File Capture", FileCaptureEditPanel.class);
        // Both captures are selected if both are listed; the predicate accepts either.
        select(capture, (FileTrigger t) -> t.getTriggerId().equals("docs") || t.getTriggerId().equals("cloud_docs"));
        behindLicence("Delete");
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
        // Only docs is checked to be gone.
        assertNull(find(engine.getFileSyncService().getFileTriggers(), t -> t.getTriggerId().equals("docs")));
    }

    /** Fires a button's click handlers although the licence check left it disabled. */
    static void behindLicence(String caption) {
        Button button = _get(Button.class, s -> s.withText(caption));
        // Firing the click event directly runs its listeners; Karibu's _click would refuse a
        // disabled button.
        ComponentUtil.fireEvent(button, new ClickEvent<>(button));
    }


    /**
     * Overview › Add Tables (the wizard that Table Capture's Auto Create opens too) on corp → store with sale_note,
     * whose foreign key parent sale is captured already: the wizard adds sale_note alone, without
     * asking for the parents again.
     */
    @Test
    void overviewAddTablesWizard() {
        OverviewScreen overview = open("Overview", OverviewScreen.class);
        // The overview shows the link as "corp → store (" followed by further text.
        assertTrue(_find(overview, Span.class).stream().anyMatch(t -> t.getText().startsWith("corp \u2192 store (")));
        click("Add Tables");
        AddTablesWizard wizard = _get(AddTablesWizard.class);
        // The first Next moves past the opening step.
        next(wizard);
        _setValue(_get(wizard, ListBox.class, l -> l.withId("groupLinkListBox")),
                engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        next(wizard);
        // The table chooser is a TwinColSelect on the wizard's current screen.
        TwinColSelect<org.norsator.db.model.Table> tables = _get((Component) wizard.currentScreen(), TwinColSelect.class);
        // Only sale_note is added; get throws when the table is not offered.
        tables.select(tables.getListDataView().getItems().filter(t -> t.getName().equalsIgnoreCase("sale_note")).findFirst().get());
        next(wizard);
        // Other routers of the link get a screen each; nothing is chosen on them.
        while (wizard.currentScreen() instanceof TriggerRouterScreen) {
            next(wizard);
        }
        // After the router screens come the bidirectional step and then the summary.
        assertTrue(wizard.currentScreen() instanceof BidirectionalScreen, wizard.currentScreen().getClass().getName());
        next(wizard);
        assertTrue(wizard.currentScreen() instanceof ConfigurationSummaryStep, wizard.currentScreen().getClass().getName());
        _click(_get(wizard, Button.class, b -> b.withText("Finish")));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
        List<String> captured = engine.getTriggerRouterService().getTriggers(true).stream()
                .map(t -> t.getSourceTableName().toLowerCase()).toList();
        assertTrue(captured.contains("sale_note"), captured.toString());
        // sale appears once: its capture from setup, not a second one.
        assertEquals(1, captured.stream().filter(t -> t.equals("sale")).count(), captured.toString());
    }

    static void next(AddTablesWizard wizard) {
        // Each Next may start background work, which is waited for before the next screen is read.
        _click(_get(wizard, Button.class, b -> b.withText("Next")));
        ConsoleWindow.waitFor(() -> _find(WorkerDialog.class).isEmpty(), 20000);
    }


    /** A lookup table router on corp → store, its expression from the builder, edited and deleted. */
    @Test
    void routersCrud() {
        RouterPanel panel = open("Routers", RouterPanel.class);
        click("New");
        set("nodeGroupLink", engine.getConfigurationService().getNodeGroupLinkFor("corp", "store", false));
        Select<String> types = _get(Select.class, t -> t.withId("routerType"));
        // At least these five router types are offered.
        assertTrue(types.getListDataView().getItems().toList().containsAll(List.of("bsh", "column", "java", "lookuptable", "subselect")));
        set("routerType", "lookuptable");
        // Focusing the expression opens its builder.
        TextArea expression = _get(TextArea.class, t -> t.withId("routerExpression"));
        // A focus event on the expression opens its builder.
        ComponentUtil.fireEvent(expression, new FocusNotifier.FocusEvent<>(expression, true));
        Dialog builder = _get(RouterForm.LookupTableExpressionDialog.class);
        _setValue(field(builder, TextField.class, "LOOKUP_TABLE"), "REGION");
        _setValue(field(builder, TextField.class, "KEY_COLUMN"), "ID");
        _setValue(field(builder, TextField.class, "LOOKUP_KEY_COLUMN"), "ID");
        _setValue(field(builder, TextField.class, "EXTERNAL_ID_COLUMN"), "ID");
        _click(_get(builder, Button.class, b -> b.withText("Apply")));
        // Apply writes the builder's values into the expression.
        assertTrue(expression.getValue().contains("LOOKUP_TABLE=REGION"), expression.getValue());
        // Link, type and expression are set first, so only the router id is missing when Save is
        // first clicked.
        refuseBlankThenSave("routerId", "by_id");
        assertEquals("lookuptable", engine.getTriggerRouterService().getRouterById("by_id").getRouterType());
        Predicate<Router> byId = r -> r.getRouterId().equals("by_id");
        select(panel, byId);
        click("Edit");
        set("routerExpression", "LOOKUP_TABLE=REGION\nKEY_COLUMN=ID\nLOOKUP_KEY_COLUMN=ID\nEXTERNAL_ID_COLUMN=NAME");
        click("Save");
        saved();
        // The stored expression ends with the changed column.
        assertTrue(engine.getTriggerRouterService().getRouterById("by_id").getRouterExpression().endsWith("=NAME"));
        delete(panel, byId);
        // Deleted through the grid and confirmed, the router is gone.
        assertNull(engine.getTriggerRouterService().getRouterById("by_id"));
    }

    static <T> int indexOf(Grid<T> grid, Predicate<T> row) {
        // Returns the index of the first matching row.
        for (int i = 0; i < GridKt._size(grid); i++) {
            if (row.test(GridKt._get(grid, i))) {
                return i;
            }
        }
        // No row matched: the test fails here.
        throw new AssertionError("no such row");
    }

    static <T> T find(List<T> list, Predicate<T> p) {
        // The first match or null, so assertNull means absent and assertNotNull present.
        return list.stream().filter(p).findFirst().orElse(null);
    }
}
