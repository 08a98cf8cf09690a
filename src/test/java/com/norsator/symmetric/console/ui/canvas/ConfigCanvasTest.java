/*
 * Drives the Configure canvas through Karibu's mock Vaadin UI inside a Spring Boot context, with
 * in-memory H2 databases created over JDBC as the endpoints. The static block points
 * java.io.tmpdir and the engines folder at fresh temp folders before any test runs. setUp deletes
 * the two draft files, turns on canvas-only mode and opens a mock console, and tearDown
 * unregisters the session and tears Vaadin down. Diagram callbacks the browser script would call
 * are invoked by reflection through callClient, and background draft saves are polled with
 * waitFor. The last two tests drop the canvas-only session and start a ConsoleWindow with an
 * engine, putting the engines folder property back in finally.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.MockConsole;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.mvysny.kaributesting.v10.ContextMenuKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt;
import com.norsator.symmetric.console.impl.ConfigScreen;
import com.norsator.symmetric.console.impl.ConfigureMenu;
import com.norsator.symmetric.console.impl.DeployWizard;
import com.norsator.symmetric.console.impl.MissingTablesStep;
import com.norsator.symmetric.console.impl.TransformColumnDetailsDialog;
import com.norsator.symmetric.console.model.ColumnRule;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.db.TestDatabases;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.listbox.MultiSelectListBox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import elemental.json.Json;
import elemental.json.JsonObject;


import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.web.context.WebApplicationContext;
import org.vaadin.tatu.TwinColSelect;

/**
 * The Configure Canvas in canvas-only mode, with no engine:
 * two H2 endpoints, a link with a child table and its foreign key
 * parent, a subset rule, an extract transform edited again with its details and columns, the
 * diagram state, the draft and a
 * moved node restored by a new canvas, and Deploy; then a table dropped after the draft was saved,
 * the diagram's events, Delete, leaving and Reset.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@DirtiesContext
class ConfigCanvasTest {

    /**
     * Static initializers run in the order written, so this reads the JVM's own temp folder before
     * the static block below replaces it, and leaveCanvasOnlyMode can put it back.
     */
    static final String TMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * Without an engine the drafts live in the temp folder, where one left over would turn the
     * next start into canvas-only mode, so this test has a folder of its own.
     */
    static {
        try {
            System.setProperty("java.io.tmpdir", Files.createTempDirectory("canvas-test").toString());
            // The engine tests below write engine files here, and a new empty folder keeps them
            // apart from any other run.
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY,
                    Files.createTempDirectory("canvas-engines").toString());
        } catch (Exception e) {
            // Wrapping the failure makes class loading fail, so no test runs with the shared temp
            // folder.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    WebApplicationContext context;

    @BeforeEach
    void setUp() {
        // Both draft files belong to the user name "no_user" used without an engine; deleting them
        // keeps a draft from an earlier test from raising the "Do you want to continue" dialog on
        // this start.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        new File(tmp, "configure-canvas-no_user.json").delete();
        new File(tmp, "configure-canvas-position-no_user.json").delete();
        // Set before the console is set up and the root route is opened, so the first view is
        // built in canvas-only mode.
        MainWindow.setCanvasOnly(true);
        MockConsole.setUp(context, ServletUtils.getSymmetricEngineHolder(context.getServletContext()));
        UI.getCurrent().navigate("");
    }

    @AfterEach
    void tearDown() {
        // Several tests call tearDown themselves and this runs again afterwards; by then there may
        // be no current session, and the check skips unregistering in that case.
        if (VaadinSession.getCurrent() != null) {
            SessionRegistry.unregister(VaadinSession.getCurrent());
        }
        MockVaadin.tearDown();
    }

    @AfterAll
    static void leaveCanvasOnlyMode() {
        // The mode flag and both system properties are JVM-wide, so they are reset for the test
        // classes that run after this one.
        MainWindow.setCanvasOnly(false);
        System.clearProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
        System.setProperty("java.io.tmpdir", TMP_DIR);
    }

    @SuppressWarnings("unchecked")
    private void defineEndpoint(String name, String url) {
        // Fills the endpoint screen shown at that moment and presses Next: the first call defines
        // the first endpoint and the second call defines the second, after which the table
        // selection screen appears. The password is left empty, matching the "sa" connections the
        // tests open.
        DefineEndpointScreen screen = _get(DefineEndpointScreen.class);
        _setValue(_get(screen, ComboBox.class, s -> s.withLabel("Endpoint Type")), DatabaseTypes.H2);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("Display Name/Group")), name);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("URL")), url);
        _setValue(_get(screen, TextField.class, s -> s.withLabel("User ID")), "sa");
        nextScreen();
    }

    @Test
    @SuppressWarnings("unchecked")
    void initialSetupDefinesALinkWithTablesAndARuleKeepsTheDraftAndOpensTheDeployWizard() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the console's own connections see the tables.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:canvas_src;DB_CLOSE_DELAY=-1", "sa", "")) {
            c.createStatement().execute("create table item (id int primary key, name varchar(20))");
            // item_detail references item through a foreign key; only item_detail is chosen below,
            // and item is expected in the link as well.
            c.createStatement().execute("create table item_detail (id int primary key, item_id int references item(id))");
        }
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:canvas_tgt;DB_CLOSE_DELAY=-1", "sa", "")) {
            // Quoted identifiers keep the target's columns in lower case as "id" and "name", while
            // the unquoted source columns become ID and NAME; the transform below must still pair
            // them.
            c.createStatement().execute("create table item (\"id\" int primary key, \"name\" varchar(20))");
        }
        ConfigCanvas canvas = _get(ConfigCanvas.class);
        assertTrue(canvas.isInitialSetup() && canvas.getProgressStepper().isVisible());
        defineEndpoint("store", "jdbc:h2:mem:canvas_src;DB_CLOSE_DELAY=-1");
        defineEndpoint("corp", "jdbc:h2:mem:canvas_tgt;DB_CLOSE_DELAY=-1");
        ConfigCanvasEndpoint store = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint corp = canvas.getSecondEndpoint();
        assertTrue(store.isConnectionSuccessful() && corp.isConnectionSuccessful());

        // Only the child table is chosen: the foreign key check adds its parent.
        _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("Add")).get(0));
        MockVaadin.clientRoundtrip();
        SelectTablesScreen.AddTablesDialog add = _get(SelectTablesScreen.AddTablesDialog.class);
        TwinColSelect<ConfigCanvasTable> twin = _get(add, TwinColSelect.class);
        // updateSelection takes the items to add and the items to remove; here only item_detail is
        // added.
        twin.updateSelection(twin.getListDataView().getItems().filter(t -> t.getName().equalsIgnoreCase("item_detail"))
                .collect(Collectors.toSet()), Set.of());
        _click(_get(add, Button.class, s -> s.withText("Next")));
        ConsoleWindow.finishWork();
        _click(_get(add, Button.class, s -> s.withText("Next")));
        _click(_get(add, Button.class, s -> s.withText("Finish")));
        // H2 stores unquoted names in upper case, so the lower-case tables created above come back
        // as ITEM and ITEM_DETAIL.
        assertEquals(Set.of("ITEM", "ITEM_DETAIL"), store.getLink(corp.getGuid()).getAllTables().stream()
                .map(ConfigCanvasTable::getName).collect(Collectors.toSet()));

        // A subset rule on the ID column that stands for the node group.
        nextScreen();
        _click(_get(Button.class, s -> s.withText("New Subset Rule")));
        MockVaadin.clientRoundtrip();
        SubsetDataScreen.SubsetRuleDialog rule = _get(SubsetDataScreen.SubsetRuleDialog.class);
        _setValue(_get(rule, TextField.class, s -> s.withLabel("Rule Name")), "by_group");
        // The column field is set through the dialog's own field rather than by label.
        _setValue(rule.columnName, "ID");
        _setValue(_get(rule, Select.class, s -> s.withLabel("Represents")), "NODE_GROUP_ID");
        _click(rule.nextButton);
        ConsoleWindow.finishWork();
        TwinColSelect<ConfigCanvasTable> ruleTables = _get(rule, TwinColSelect.class);
        // Every table the rule dialog offers is chosen, which is both ITEM tables here.
        ruleTables.updateSelection(new HashSet<>(rule.viewableTables), Set.of());
        _click(rule.nextButton);
        ColumnRule columnRule = (ColumnRule) store.getSubsetRuleList(corp.getGuid()).get(0);
        assertEquals(Set.of("ITEM", "ITEM_DETAIL"), columnRule.getTableSet().stream()
                .map(ConfigCanvasTable::getName).collect(Collectors.toSet()));
        // The chosen "NODE_GROUP_ID" is stored with a leading colon.
        assertEquals(":NODE_GROUP_ID", columnRule.getRepresents());

        // An extract transform drawn in the table diagram; the names match ignoring case.
        nextScreen();
        ContextMenuKt._clickItemWithCaption(_get(_get(TransformDataScreen.class), MenuBar.class), "Add transform");
        MockVaadin.clientRoundtrip();
        TransformDataScreen.TransformDialog transform = _get(TransformDataScreen.TransformDialog.class);
        // The "source:" and "target:" prefixes name the side of each table, as the diagram script
        // sends them.
        callClient(_get(transform, TransformDiagram.class), "onConnection", "source:ITEM", "target:ITEM");
        _click(_get(transform, Button.class, s -> s.withText("Save")));
        MockVaadin.clientRoundtrip();
        // Editing works on a copy, which must keep matching the target's "id" and "name".
        _click(_get(_get(TransformDataScreen.class), Icon.class, s -> s.withIcon(VaadinIcon.EDIT)));
        MockVaadin.clientRoundtrip();
        JsonNode tables = new ObjectMapper().readTree(_get(TransformDiagram.class).getCurState());
        // linkMap maps a source table to the target tables it feeds: here ITEM feeds only ITEM.
        assertEquals("[\"ITEM\"]", tables.get("linkMap").get("ITEM").toString());
        // Two columns are mapped: ID pairs with id and NAME pairs with name once case is ignored.
        assertEquals(2, tables.get("targetTableSet").get(0).get("mappedColumnCount").asInt());
        // Its details: update first.
        TransformDiagram tableDiagram = _get(TransformDiagram.class);
        callClient(tableDiagram, "onEditOverlayClick", "source:ITEM", "target:ITEM");
        TransformDataScreen.TransformDetailsDialog details = _get(TransformDataScreen.TransformDetailsDialog.class);
        _setValue(_get(details, Checkbox.class, s -> s.withLabel("Update First")), true);
        _click(_get(details, Button.class, s -> s.withText("Save")));
        // Map Columns: a new target column fed by no source column, and the details of
        // a column, one tab per include-on.
        callClient(tableDiagram, "onMapColumnsOverlayClick", "source:ITEM", "target:ITEM");
        TransformDataScreen.TransformColumnsDialog columns = _get(TransformDataScreen.TransformColumnsDialog.class);
        TransformColumnsDiagram columnDiagram = _get(columns, TransformColumnsDiagram.class);
        // onAddTargetColumnButtonClick is private and takes no argument, so it is called by
        // reflection instead of through callClient.
        Method addColumn = TransformColumnsDiagram.class.getDeclaredMethod("onAddTargetColumnButtonClick");
        addColumn.setAccessible(true);
        addColumn.invoke(columnDiagram);
        TransformDataScreen.AddTargetColumnDialog addTarget = _get(TransformDataScreen.AddTargetColumnDialog.class);
        _setValue(_get(addTarget, TextField.class, s -> s.withLabel("Column name")), "note");
        _click(_get(addTarget, Button.class, s -> s.withText("Save")));
        // Column ids carry "source-col:" and "target-col:" prefixes, with each side's own case:
        // NAME on the source and name on the target.
        callClient(columnDiagram, "onEditOverlayClick", "source-col:NAME", "target-col:name");
        TransformColumnDetailsDialog columnDetails = _get(TransformColumnDetailsDialog.class);
        // The asserted count of four is one tab per include-on.
        assertEquals(4, _get(columnDetails, TabSheet.class).getTabCount());
        _click(_get(columnDetails, Button.class, s -> s.withText("Apply")));
        // A cancelled edit leaves the column as it was.
        ConfigCanvasTransformTable.ConfigCanvasTransformColumn note = columns.getTransformColumnSet().stream()
                .filter(c -> "note".equals(c.getTargetColumnName())).findFirst().get();
        // The current flag is recorded, the checkbox is set to its opposite and Cancel is pressed,
        // so equality afterwards shows that the edit was discarded.
        boolean pk = note.isPrimaryKey();
        // The note column has no source column, and the source passed for it is "empty".
        callClient(columnDiagram, "onEditOverlayClick", "empty", "target-col:note");
        columnDetails = _get(TransformColumnDetailsDialog.class);
        _setValue(_get(columnDetails, Checkbox.class, s -> s.withLabel("Primary Key")), !pk);
        _click(_get(columnDetails, Button.class, s -> s.withText("Cancel")));
        assertEquals(pk, note.isPrimaryKey());
        _click(_get(columns, Button.class, s -> s.withText("Save")));
        _click(_get(_get(TransformDataScreen.TransformDialog.class), Button.class, s -> s.withText("Save")));
        MockVaadin.clientRoundtrip();
        // The first transform on the store-to-corp link, and the first table in it.
        ConfigCanvasTransformTable saved = store.getTransformList(corp.getGuid()).get(0).iterator().next();
        assertTrue(saved.isUpdateFirst());
        // The added note column is saved with the "const" transform type, since no source column
        // feeds it.
        assertTrue(saved.getTransformColumns().stream().anyMatch(
                c -> "note".equals(c.getTargetColumnName()) && "const".equals(c.getTransformType())));
        // Map Columns opens again on the saved transform with its column fed by no source column.
        _click(_get(_get(TransformDataScreen.class), Icon.class, s -> s.withIcon(VaadinIcon.EDIT)));
        MockVaadin.clientRoundtrip();
        callClient(_get(TransformDiagram.class), "onMapColumnsOverlayClick", "source:ITEM", "target:ITEM");
        // Both dialogs are closed without saving, so the saved transform stays as asserted above.
        _get(TransformDataScreen.TransformColumnsDialog.class).close();
        _get(TransformDataScreen.TransformDialog.class).close();

        ConfigCanvasDiagram diagram = _get(ConfigCanvasDiagram.class);
        ObjectNode state = (ObjectNode) new ObjectMapper().readTree(diagram.getCurState());
        // Both endpoints are in the diagram state; only the first, store, has a link, which points
        // at corp and carries the two tables.
        assertEquals(2, state.get("endpointList").size());
        JsonNode link = state.get("endpointList").get(0).get("linkList").get(0);
        assertEquals(corp.getGuid(), link.get("targetEndpointGuid").asText());
        assertEquals(2, link.get("outgoingTableCount").asInt());
        assertEquals(0, state.get("endpointList").get(1).get("linkList").size());

        // The browser moves a node; draft and positions are saved in the background and a new
        // canvas offers to continue from them.
        Method moved = ConfigCanvasDiagram.class.getDeclaredMethod("onNodeMoved", JsonObject.class);
        moved.setAccessible(true);
        JsonObject move = Json.createObject();
        move.put("id", corp.getGuid());
        move.put("x", 512.7);
        move.put("y", 300);
        moved.invoke(diagram, move);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // The draft is written in the background; the subset rule's name shows that this draft
        // holds the work done above.
        waitFor(new File(tmp, "configure-canvas-no_user.json"), "by_group");
        // A match on "x":512 accepts the 512.7 sent above, however the fraction is written.
        waitFor(new File(tmp, "configure-canvas-position-no_user.json"), "\"x\":512");
        // A second canvas is built next to the live one; it finds the draft and asks whether to
        // continue.
        ConfigCanvas restored = new ConfigCanvas(_get(MainWindow.class), _get(ConfigScreen.class), 900, 1600);
        MockVaadin.clientRoundtrip();
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class,
                s -> s.withPredicate(d -> ConfirmDialogKt.getHeader(d).startsWith("Do you want to continue"))));
        // Endpoint order and the link's two tables come back from the draft, and the restored corp
        // node reports 512 for the 512.7 sent.
        assertEquals(List.of("store", "corp"), restored.getEndpointList().stream().map(ConfigCanvasEndpoint::getId)
                .collect(Collectors.toList()));
        assertEquals(2, restored.getEndpointList().get(0).getTableCount(corp.getGuid()));
        assertEquals(512, restored.getEndpointList().get(1).getX());

        // Deploy is pressed on the first canvas; once its work is done the deploy wizard must be
        // present.
        _click(_get(canvas, Button.class, s -> s.withText("Deploy")));
        ConsoleWindow.finishWork();
        MockVaadin.clientRoundtrip();
        _get(DeployWizard.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTableDroppedSinceTheDraftIsCaughtAndTheDiagramDeletesLeavesAndResets() throws Exception {
        String src = "jdbc:h2:mem:canvas_drop_src;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(src, "sa", "")) {
            // Three tables, so that one can be removed from the link and another dropped from the
            // database.
            for (String table : List.of("rc_keep", "rc_drop", "rc_extra")) {
                c.createStatement().execute("create table " + table + " (id int primary key)");
            }
        }
        defineEndpoint("shop", src);
        defineEndpoint("hq", "jdbc:h2:mem:canvas_drop_tgt;DB_CLOSE_DELAY=-1");
        ConfigCanvas canvas = _get(ConfigCanvas.class);
        String hqGuid = canvas.getSecondEndpoint().getGuid();
        _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("Add")).get(0));
        MockVaadin.clientRoundtrip();
        SelectTablesScreen.AddTablesDialog add = _get(SelectTablesScreen.AddTablesDialog.class);
        TwinColSelect<ConfigCanvasTable> twin = _get(add, TwinColSelect.class);
        twin.updateSelection(twin.getListDataView().getItems().collect(Collectors.toSet()), Set.of());
        // Next is pressed until Finish appears, so the test holds however many steps the dialog
        // shows for the chosen tables.
        while (_find(add, Button.class, s -> s.withText("Finish")).isEmpty()) {
            _click(_get(add, Button.class, s -> s.withText("Next")));
            ConsoleWindow.finishWork();
        }
        _click(_get(add, Button.class, s -> s.withText("Finish")));

        // View lists the three tables; Remove takes one away.
        _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("View")).get(0));
        assertEquals(3, GridKt._size(_get(_get(SelectTablesScreen.ViewTablesDialog.class), Grid.class)));
        _get(SelectTablesScreen.ViewTablesDialog.class).close();
        _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("Remove")).get(0));
        SelectTablesScreen.RemoveTablesDialog remove = _get(SelectTablesScreen.RemoveTablesDialog.class);
        TwinColSelect<ConfigCanvasTable> removeTwin = _get(remove, TwinColSelect.class);
        removeTwin.updateSelection(removeTwin.getListDataView().getItems()
                .filter(t -> t.getName().equals("RC_EXTRA")).collect(Collectors.toSet()), Set.of());
        _click(_get(remove, Button.class, s -> s.withText("Finish")));
        assertEquals(Set.of("RC_KEEP", "RC_DROP"), tableNames(canvas.getFirstEndpoint(), hqGuid));

        // The draft is saved, then a table of it is dropped; a new session continues from it.
        File draft = new File(System.getProperty("java.io.tmpdir"), "configure-canvas-no_user.json");
        // Polls for up to 30 seconds until the draft reflects the removal: RC_DROP present and
        // RC_EXTRA gone. Unlike waitFor it asserts nothing when time runs out.
        long end = System.currentTimeMillis() + 30000;
        while (!(draft.exists() && Files.readString(draft.toPath()).contains("RC_DROP")
                && !Files.readString(draft.toPath()).contains("RC_EXTRA")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        try (Connection c = DriverManager.getConnection(src, "sa", "")) {
            // Dropped only after the draft was saved, so the draft still names a table the
            // database no longer has.
            c.createStatement().execute("drop table rc_drop");
        }
        // A new session is started by hand rather than through setUp, which would delete the
        // draft; canvas-only mode is still on from setUp.
        tearDown();
        MockConsole.setUp(context, ServletUtils.getSymmetricEngineHolder(context.getServletContext()));
        UI.getCurrent().navigate("");
        MockVaadin.clientRoundtrip();
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class,
                s -> s.withPredicate(d -> ConfirmDialogKt.getHeader(d).startsWith("Do you want to continue"))));
        ConfigCanvas restored = _get(ConfigCanvas.class);
        ConfigCanvasEndpoint shop = restored.getEndpointList().get(0);
        ConfigCanvasEndpoint hq = restored.getEndpointList().get(1);
        // Connections are tested again in the background after the restore; this waits up to 30
        // seconds for both.
        ConsoleWindow.waitFor(() -> shop.isConnectionSuccessful() && hq.isConnectionSuccessful(), 30000);

        // Deploy begins with the missing table (closed here without deploying).
        _click(_get(restored, Button.class, s -> s.withText("Deploy")));
        ConsoleWindow.finishWork();
        MockVaadin.clientRoundtrip();
        _get(MissingTablesStep.class);
        // The missing source tables are grouped in sets; flattening them must leave only RC_DROP.
        assertEquals(Set.of("RC_DROP"), _get(DeployWizard.class).getContext().getMissingSourceTables().values().stream()
                .flatMap(Set::stream).map(ConfigCanvasTable::getName).collect(Collectors.toSet()));
        _click(_get(_get(DeployWizard.class), Button.class, s -> s.withText("Cancel")));

        // Choosing the link in the diagram opens its tables; Next finds the dropped table, whose
        // configuration the user removes.
        ConfigCanvasDiagram diagram = _get(ConfigCanvasDiagram.class);
        // onConnectionSelected takes the two endpoint GUIDs without prefixes, unlike the table ids
        // used earlier.
        callClient(diagram, "onConnectionSelected", shop.getGuid(), hq.getGuid());
        _get(SelectTablesScreen.class);
        nextScreen();
        SelectTablesScreen.MissingTableDialog dialog = _get(SelectTablesScreen.MissingTableDialog.class);
        _setValue(_get(dialog, RadioButtonGroup.class), "Remove table configuration");
        _click(_get(dialog, Button.class, s -> s.withText("Confirm")));
        // Removing the configuration leaves RC_KEEP as the link's only table, and the flow moves
        // on to the subset screen.
        assertEquals(Set.of("RC_KEEP"), tableNames(shop, hq.getGuid()));
        _get(SubsetDataScreen.class);

        // A node click opens its endpoint; a link drawn back is the user's; a selected link and
        // then a selected endpoint are deleted.
        JsonObject node = Json.createObject();
        node.put("id", hq.getGuid());
        Method selected = ConfigCanvasDiagram.class.getDeclaredMethod("onNodeSelected", JsonObject.class);
        selected.setAccessible(true);
        selected.invoke(diagram, node);
        MockVaadin.clientRoundtrip();
        _get(DefineEndpointScreen.class);
        // Selecting a node makes its endpoint the first endpoint, so hq now heads the screen.
        assertEquals("hq", restored.getFirstEndpoint().getId());
        // Drawing hq to shop, against the existing shop-to-hq link, makes a link marked as created
        // by the user.
        callClient(diagram, "onConnection", hq.getGuid(), shop.getGuid());
        assertTrue(hq.getLink(shop.getGuid()).isUserCreated());
        callClient(diagram, "onConnectionSelected", hq.getGuid(), shop.getGuid());
        MockVaadin.clientRoundtrip();
        _click(_get(restored, Button.class, s -> s.withText("Delete")));
        MockVaadin.clientRoundtrip();
        // After Delete on the selected link, neither endpoint keeps any link.
        assertTrue(hq.getLinkList().isEmpty() && shop.getLinkList().isEmpty());
        // The node object still holds hq's GUID, so hq is selected and Delete now removes that
        // endpoint.
        selected.invoke(diagram, node);
        MockVaadin.clientRoundtrip();
        _click(_get(restored, Button.class, s -> s.withText("Delete")));
        MockVaadin.clientRoundtrip();
        assertEquals(List.of("shop"), restored.getEndpointList().stream().map(ConfigCanvasEndpoint::getId)
                .collect(Collectors.toList()));

        // Testing a database that holds an installation warns that deploying overwrites it.
        String installed = "jdbc:h2:mem:canvas_installed;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(installed, "sa", "")) {
            c.createStatement().execute("create table sym_node (node_id varchar(50) primary key)");
        }
        // shop is selected and its URL is pointed at the database holding sym_node before the
        // connection test.
        node.put("id", shop.getGuid());
        selected.invoke(diagram, node);
        MockVaadin.clientRoundtrip();
        _setValue(_get(_get(DefineEndpointScreen.class), TextField.class, s -> s.withLabel("URL")), installed);
        _click(_get(Button.class, s -> s.withText("Test Connection")));
        ConsoleWindow.finishWork();
        _click(_get(_get(DefineEndpointScreen.SymmetricDetectedDialog.class), Button.class, s -> s.withText("OK")));

        // Leaving with changes not deployed asks first.
        boolean[] left = new boolean[1];
        assertFalse(_get(ConfigScreen.class).onExit(() -> left[0] = true));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class,
                s -> s.withPredicate(d -> ConfirmDialogKt.getHeader(d).startsWith("Are you sure you want to leave"))));
        assertTrue(left[0]);

        // Reset without an engine drops the draft and leaves canvas-only mode.
        _click(_get(restored, Button.class, s -> s.withText("Reset")));
        ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class,
                s -> s.withPredicate(d -> ConfirmDialogKt.getHeader(d).startsWith("Are you sure you want to reset"))));
        // Without an engine, Reset leaves canvas-only mode and deletes the draft file watched
        // above.
        assertFalse(MainWindow.isCanvasOnly());
        assertFalse(draft.exists());
    }

    /** Add Tables keeps a chosen table in view when another schema has a table of the same name. */
    @Test
    @SuppressWarnings("unchecked")
    void addTablesKeepsAChosenTableBesideOneOfTheSameNameInAnotherSchema() throws Exception {
        String src = "jdbc:h2:mem:canvas_twin_src;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(src, "sa", "")) {
            // The same table name in two schemas, PUBLIC and OTHER, in one database.
            c.createStatement().execute("create schema other");
            c.createStatement().execute("create table public.twin (id int primary key)");
            c.createStatement().execute("create table other.twin (id int primary key)");
        }
        defineEndpoint("left", src);
        defineEndpoint("right", "jdbc:h2:mem:canvas_twin_tgt;DB_CLOSE_DELAY=-1");
        _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("Add")).get(0));
        MockVaadin.clientRoundtrip();
        SelectTablesScreen.AddTablesDialog add = _get(SelectTablesScreen.AddTablesDialog.class);
        TwinColSelect<ConfigCanvasTable> twin = _get(add, TwinColSelect.class);
        // Every table is chosen first, then the schema filter is switched to OTHER.
        twin.updateSelection(twin.getListDataView().getItems().collect(Collectors.toSet()), Set.of());
        _setValue(_get(add, Select.class, s -> s.withLabel("Source Schema")), "OTHER");
        // Both columns of the selector: the other schema's table to choose, the chosen one.
        assertEquals(Set.of("PUBLIC", "OTHER"), _find(twin, MultiSelectListBox.class).stream()
                .flatMap(box -> ((MultiSelectListBox<ConfigCanvasTable>) box).getListDataView().getItems())
                .map(ConfigCanvasTable::getSchema).collect(Collectors.toSet()));
    }

    /**
     * Behind the licence check the Configure tab opens the canvas on the engine's configuration;
     * Details leaves it at once while nothing is pending, and Reset reads the
     * configuration again.
     */
    @Test
    void behindTheLicenceCheckTheCanvasShowsTheEnginesConfiguration() throws Exception {
        // The canvas-only session from setUp is closed and the mode turned off, so the console
        // opens with a real engine.
        tearDown();
        MainWindow.setCanvasOnly(false);
        // Kept so that finally can restore the folder set in the static block, whatever the run
        // did.
        String engines = System.getProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
        ConsoleWindow c = new ConsoleWindow().engine("corp-000");
        try {
            c.start().login();
            c.tab("Configure");
            ConfigCanvas canvas = _get(ConfigCanvas.class);
            ConfigCanvasEndpoint corp = canvas.getEndpointList().get(0);
            assertEquals("corp", corp.getId());
            assertTrue(corp.isDeployed());

            // The option without the "selected" class is the other view: the first click shows the
            // Configure menu and the second brings back the canvas.
            _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option").withoutClasses("selected")));
            _get(ConfigureMenu.class);
            _click(_get(HorizontalLayout.class, s -> s.withClasses("config-canvas-option").withoutClasses("selected")));
            _get(ConfigCanvas.class);

            _click(_get(canvas, Button.class, s -> s.withText("Reset")));
            ConfirmDialogKt._fireConfirm(_get(ConfirmDialog.class,
                    s -> s.withPredicate(d -> ConfirmDialogKt.getHeader(d).startsWith("Are you sure you want to reset"))));
            // Here Reset keeps canvas-only mode off and reloads the deployed corp endpoint.
            assertFalse(MainWindow.isCanvasOnly());
            assertEquals(List.of("corp"), canvas.getEndpointList().stream().map(ConfigCanvasEndpoint::getId)
                    .collect(Collectors.toList()));
        } finally {
            c.close();
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines);
        }
    }

    /**
     * Behind the licence check, New Replication from a deployed Time-based PostgreSQL endpoint
     * (its engine file as the deploy writes it: load-only on an H2 runtime database, the
     * PostgreSQL database under the target.db.* keys) to a new H2 endpoint offers the PostgreSQL
     * tables in Add Tables.
     */
    @Test
    @SuppressWarnings("unchecked")
    void newReplicationFromADeployedTimeBasedEndpointOffersItsTables() throws Exception {
        tearDown();
        MainWindow.setCanvasOnly(false);
        String engines = System.getProperty(PropertiesUtil.ENGINES_DIR_PROPERTY);
        Properties pg = TestDatabases.postgres();
        // Adds currentSchema with "?" when the URL has no query yet, or with "&" after an existing
        // query parameter.
        String url = pg.getProperty("db.url") + (pg.getProperty("db.url").contains("?") ? "&" : "?") + "currentSchema=timebased_src";
        try (Connection db = DriverManager.getConnection(url, pg.getProperty("db.user"), pg.getProperty("db.password"))) {
            // Dropped first so that a schema left by an interrupted run cannot break the create.
            db.createStatement().execute("drop schema if exists timebased_src cascade");
            db.createStatement().execute("create schema timebased_src");
            for (String table : new String[] { "tb_a", "tb_b", "tb_c" }) {
                // Unquoted names stay in lower case in PostgreSQL, which is why the assertion
                // below expects tb_a, tb_b and tb_c.
                db.createStatement().execute("create table timebased_src." + table + " (id int primary key, changed timestamp)");
            }
        }
        ConsoleWindow c = new ConsoleWindow().engine("src-000", "load.only=true", "start.log.miner.job=true",
                "start.data.refresh.job=true", "time.based.capture=true", "target.db.driver=org.postgresql.Driver",
                "target.db.url=" + url, "target.db.user=" + pg.getProperty("db.user"), "target.db.password=" + pg.getProperty("db.password"));
        try {
            c.start().login();
            c.tab("Configure");
            _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("New Replication")));
            MockVaadin.clientRoundtrip();
            // The first endpoint is the existing "src"; the second is a new one chosen through
            // "<New Endpoint>".
            _setValue(_get(_get(DefineEndpointScreen.class), ComboBox.class, s -> s.withLabel("Select New or Existing Endpoint")), "src");
            nextScreen();
            _setValue(_get(_get(DefineEndpointScreen.class), ComboBox.class, s -> s.withLabel("Select New or Existing Endpoint")),
                    "<New Endpoint>");
            defineEndpoint("newh2", "jdbc:h2:mem:new_h2;DB_CLOSE_DELAY=-1");
            _click(_find(_get(SelectTablesScreen.class), Button.class, s -> s.withText("Add")).get(0));
            MockVaadin.clientRoundtrip();
            assertEquals(Set.of("tb_a", "tb_b", "tb_c"), ((TwinColSelect<ConfigCanvasTable>) _get(TwinColSelect.class)).getListDataView()
                    .getItems().map(ConfigCanvasTable::getName).collect(Collectors.toSet()));
        } finally {
            c.close();
            System.setProperty(PropertiesUtil.ENGINES_DIR_PROPERTY, engines);
            // The schema is dropped again after the test, whether it passed or not.
            try (Connection db = DriverManager.getConnection(url, pg.getProperty("db.user"), pg.getProperty("db.password"))) {
                db.createStatement().execute("drop schema if exists timebased_src cascade");
            }
        }
    }

    /**
     * Names of every table on the link from source to the endpoint with targetGuid.
     */
    private static Set<String> tableNames(ConfigCanvasEndpoint source, String targetGuid) {
        return source.getLink(targetGuid).getAllTables().stream().map(ConfigCanvasTable::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Calls a diagram's client callable as its script does, with {source, target}.
     */
    private static void callClient(Object diagram, String method, String source, String target) throws Exception {
        // getDeclaredMethod looks only at the diagram's own class, so the callable must be
        // declared there and not inherited; setAccessible lets a private callable be invoked.
        Method callable = diagram.getClass().getDeclaredMethod(method, JsonObject.class);
        callable.setAccessible(true);
        JsonObject json = Json.createObject();
        json.put("source", source);
        json.put("target", target);
        callable.invoke(diagram, json);
    }

    /**
     * Checks every 200 ms for up to 30 seconds. If the file was never written, the final read
     * throws an IOException rather than failing the assertion.
     */
    private static void waitFor(File file, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!(file.exists() && Files.readString(file.toPath()).contains(text)) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(Files.readString(file.toPath()).contains(text), file.getName());
    }

    private static void nextScreen() {
        // _get expects exactly one canvas, so this is not used while the second canvas built in
        // the first test is around.
        _click(_get(_get(ConfigCanvas.class), Button.class, s -> s.withText("Next")));
        ConsoleWindow.finishWork();
    }
}
