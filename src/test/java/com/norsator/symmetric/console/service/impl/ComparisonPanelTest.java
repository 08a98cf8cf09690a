/*
 * Exercises the compare screen and the classes around it against one console engine, set up once
 * with a corp→store link, a store node 001 whose registration is open, and a trigger and router
 * for cmp_orders. Most tests insert a compare request and run CompareService.processRequests
 * directly, so a compare exists without the licence check. They then drive CompareRepairPanel and
 * CompareWizard, call CompareUriHandler with mock requests, or fire TableReloadListener. After
 * each test the base class tears the UI down and the three compare tables are emptied, so every
 * test starts with no compare rows.
 */
package com.norsator.symmetric.console.service.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.norsator.symmetric.console.impl.CompareDetailsView;
import com.norsator.symmetric.console.impl.CompareRepairPanel;
import com.norsator.symmetric.console.impl.CompareUriHandler;
import com.norsator.symmetric.console.impl.CompareReportStep;
import com.norsator.symmetric.console.impl.CompareWizard;
import com.norsator.symmetric.console.impl.CompareWizardContext;
import com.norsator.symmetric.console.impl.TableReloadListener;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.ConsoleScreenTestBase;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.norsator.symmetric.console.ui.common.NodeSelectionGrid;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.impl.NodeService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.web.IInterceptor;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Manage › Comparison behind the licence check, the compare endpoint and the
 * table reload listener: a compare request that the compare job
 * has taken up, as it does past its licence check, is listed, shown in detail and cancelled.
 */
class ComparisonPanelTest extends ConsoleScreenTestBase {

    /**
     * Shared by every test; it is the same engine as console.engine().
     */
    static ISymmetricEngine engine;

    /**
     * Cast to the concrete CompareService because the tests call its methods, such as
     * processRequests, directly.
     */
    static CompareService compare;

    @BeforeAll
    static void startEngine() throws Exception {
        // console belongs to ConsoleScreenTestBase and is assigned here, once for the whole class.
        console = new ConsoleWindow().engine("corp-000").start();
        engine = console.engine();
        engine.getSqlTemplate().update("create table cmp_orders (id integer primary key)");
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        // Opening registration for store 001 gives that node a security row that is still pending,
        // which the compare endpoint test relies on to be refused first.
        engine.getRegistrationService().openRegistration("store", "001");
        Trigger trigger = new Trigger();
        trigger.setTriggerId("cmp_orders");
        trigger.setSourceTableName("cmp_orders");
        trigger.setChannelId("default");
        Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        engine.syncTriggers();
        compare = (CompareService) engine.getExtensionService().getExtensionPoint(ICompareService.class);
    }

    /** Tears down as the base does, then deletes the test's compare rows. */
    @Override
    @AfterEach
    protected void tearDownVaadin() {
        super.tearDownVaadin();
        // Runs after the base teardown and empties the request, status and table-status tables, so
        // counts such as the grid size of 1 stay exact.
        engine.getSqlTemplate().update("delete from sym_compare_request");
        engine.getSqlTemplate().update("delete from sym_compare_status");
        engine.getSqlTemplate().update("delete from sym_compare_table_status");
    }

    static void closeDetails(CompareRepairPanel panel) {
        // The close button is found by an aria-label beginning "Close Compare ID"; String.valueOf
        // turns a missing attribute into "null" instead of throwing.
        _click(_get(panel, Button.class, s -> s.withPredicate(b -> String.valueOf(b.getElement().getAttribute("aria-label"))
                .startsWith("Close Compare ID"))));
    }

    /** A compare of every table from 000 to 001, taken up as process() does once its licence check has passed. */
    void processCompareRequest() {
        CompareRequest request = new CompareRequest();
        request.setSourceNodeId("000");
        request.setTargetNodeId("001");
        // ALL for both trigger and router asks for every table routed from 000 to 001.
        request.setTriggerId("ALL");
        request.setRouterId("ALL");
        request.setCreateTime(new Date());
        request.setLastUpdateBy("admin");
        compare.insertCompareRequest(request);
        // Runs the unprocessed requests at once on the test thread, so they are taken up without
        // waiting for the compare job.
        compare.processRequests(new ArrayList<>(compare.findUnprocessedCompareRequests()), 0);
    }

    @Test
    void takenUpCompareIsListedShownInDetailAndCancelled() throws Exception {
        processCompareRequest();

        CompareRepairPanel panel = console.open("Manage", "Comparison", CompareRepairPanel.class);
        // The background data refresh feeds the UI refresh, in the same order that a background
        // refresh uses.
        panel.onBackgroundUIRefresh(panel.onBackgroundDataRefresh(engine));
        // The one running compare opens in its details tab
        CompareDetailsView details = _get(panel, CompareDetailsView.class);
        _get(details, Span.class, s -> s.withText("001"));
        closeDetails(panel);
        @SuppressWarnings("unchecked")
        Grid<CompareStatus> grid = _get(panel, Grid.class);
        // The grid must list exactly one compare, since teardown removed the compares of earlier
        // tests.
        assertEquals(1, GridKt._size(grid));
        CompareStatus status = GridKt._get(grid, 0);
        assertEquals("001", status.getTargetNodeId());

        grid.select(status);
        // Cancel acts on the selected compare, whose stored request must then be flagged as
        // cancelled.
        _click(_get(panel, Button.class, s -> s.withText("Cancel")));
        closeDetails(panel);
        assertTrue(compare.findCompareRequests("000", status.getCompareId()).get(0).isCancelled());
    }

    /** With Auto Refresh off, Active Only still reloads the list. */
    @Test
    void activeOnlyReloadsTheListWithAutoRefreshOff() {
        CompareRepairPanel panel = console.open("Manage", "Comparison", CompareRepairPanel.class);
        // Auto Refresh is turned off before the request exists, so the grid cannot pick it up by
        // itself.
        _setValue(_get(panel, Checkbox.class, s -> s.withLabel("Auto Refresh")), false);
        processCompareRequest();

        // Ticking Active Only alone must reload the list and show the one compare.
        _setValue(_get(panel, Checkbox.class, s -> s.withLabel("Active Only")), true);
        assertEquals(1, GridKt._size(_get(panel, Grid.class)));
    }

    /**
     * The wizard that Compare Data... opens (the button needs the licence; the wizard is
     * opened as its click does) turns the chosen node and tables into compare requests.
     */
    @Test
    void compareWizardRequestsACompareOfTheChosenTables() {
        CompareRepairPanel panel = console.open("Manage", "Comparison", CompareRepairPanel.class);
        // Without a licence the button is disabled, so the wizard is built and opened directly
        // with a context marked as not coming from the outgoing screen.
        assertFalse(_get(panel, Button.class, s -> s.withText("Compare Data...")).isEnabled());
        CompareWizardContext context = new CompareWizardContext();
        context.setFromOutgoing(false);
        context.setCompareService(compare);
        new CompareWizard(console.window, context, engine.getNodeId(), null, false, compare).open();
        CompareWizard wizard = _get(CompareWizard.class);
        NodeSelectionGrid nodes = _get(wizard, NodeSelectionGrid.class);
        // Chooses the first node in the grid, which is expected to be 001.
        nodes.select(GridKt._get(nodes, 0));
        _click(_get(wizard, Button.class, s -> s.withText("Next")));
        // Options, then the schedule and the report step, each with its defaults
        for (int i = 0; i < 5 && _find(wizard, Button.class, s -> s.withText("Finish")).isEmpty(); i++) {
            _click(_get(wizard, Button.class, s -> s.withText("Next")));
        }
        _get(wizard, CompareReportStep.class);
        _click(_get(wizard, Button.class, s -> s.withText("Finish")));
        // Finish must leave exactly one unprocessed request, aimed at 001 and covering ALL tables.
        List<CompareRequest> requests = compare.findUnprocessedCompareRequests();
        assertEquals(1, requests.size());
        assertEquals("001", requests.get(0).getTargetNodeId());
        assertEquals("ALL", requests.get(0).getTriggerId());
    }

    /**
     * The node-to-node compare endpoint that the lifecycle adds to the engine's server serves
     * only registered nodes, and starts the requested step of a compare.
     */
    @Test
    void compareEndpointStartsAStepForARegisteredNodeOnly() throws Exception {
        processCompareRequest();
        // Takes the first table step of any compare status; get() fails the test if the processed
        // request produced none.
        CompareTableStatus step = compare.findAllCompareStatuses().stream()
                .flatMap(s -> compare.findCompareTableStatuses(s.getSourceNodeId(), s.getCompareId()).stream()).findFirst().get();

        // The handler is built with an empty interceptor array, so each request reaches it
        // directly.
        CompareUriHandler handler = new CompareUriHandler(engine, new IInterceptor[0]);
        MockHttpServletResponse refused = new MockHttpServletResponse();
        handler.handle(start("001", step), refused);
        // While 001's registration is still open, the endpoint answers 659, not 200.
        assertEquals(659, refused.getStatus());

        // The node's registration completes
        NodeSecurity security = engine.getNodeService().findNodeSecurity("001");
        // Saving the security row with registration disabled is what marks 001's registration as
        // complete.
        security.setRegistrationEnabled(false);
        ((NodeService) engine.getNodeService()).save(security);
        MockHttpServletResponse started = new MockHttpServletResponse();
        handler.handle(start("001", step), started);
        assertEquals(200, started.getStatus());
        // The requested step is started (to "NE", and on from there as it runs)
        assertEquals("RQ", step.getStatus());
        assertNotEquals("RQ", compare.findCompareTableStatuses("000", step.getCompareId()).get(0).getStatus());
    }

    /** The reload listener queues the table's create event for the target node. */
    @Test
    void tableReloadListenerQueuesTheCreateEventOfTheTable() {
        // Counts the 'C' events in sym_data before the listener runs; the event passed to it is
        // null.
        int before = engine.getSqlTemplate().queryForInt("select count(*) from sym_data where event_type = 'C'");
        new TableReloadListener(console.window, "000", "001", "cmp_orders").onComponentEvent(null);
        // Exactly one more 'C' event must be in sym_data after the listener runs.
        assertEquals(before + 1, engine.getSqlTemplate().queryForInt(
                "select count(*) from sym_data where event_type = 'C'"));
    }

    /**
     * Builds the GET /compare/start request that identifies the calling node, the compare by
     * source node and id, and the step number.
     */
    static MockHttpServletRequest start(String nodeId, CompareTableStatus step) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/compare/start");
        request.addParameter("nodeId", nodeId);
        request.addParameter("sourceNodeId", step.getSourceNodeId());
        request.addParameter("compareId", String.valueOf(step.getCompareId()));
        request.addParameter("stepNum", String.valueOf(step.getStepNumber()));
        return request;
    }
}
