package com.norsator.symmetric.console.service.impl;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.norsator.symmetric.console.impl.CompareDetailsView;
import com.norsator.symmetric.console.impl.CompareRepairPanel;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.ConsoleWindow;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Manage › Comparison (I3, I5, I8) behind the licence check: a compare request that the compare job
 * has taken up, as it does past its licence check, is listed, shown in detail and cancelled.
 */
class ComparisonPanelTest {

    static void closeDetails(CompareRepairPanel panel) {
        _click(_get(panel, Button.class, s -> s.withPredicate(b -> String.valueOf(b.getElement().getAttribute("aria-label"))
                .startsWith("Close Compare ID"))));
    }

    @Test
    void takenUpCompareIsListedShownInDetailAndCancelled() throws Exception {
        ConsoleWindow console = new ConsoleWindow().engine("corp-000").start();
        try {
            ISymmetricEngine engine = console.engine();
            engine.getSqlTemplate().update("create table cmp_orders (id integer primary key)");
            engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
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

            CompareService compare = (CompareService) engine.getExtensionService().getExtensionPoint(ICompareService.class);
            CompareRequest request = new CompareRequest();
            request.setSourceNodeId("000");
            request.setTargetNodeId("001");
            request.setTriggerId("ALL");
            request.setRouterId("ALL");
            request.setCreateTime(new Date());
            request.setLastUpdateBy("admin");
            compare.insertCompareRequest(request);
            // What process() does with a waiting request once its licence check has passed
            compare.processRequests(new ArrayList<>(compare.findUnprocessedCompareRequests()), 0);

            console.login();
            CompareRepairPanel panel = console.open("Manage", "Comparison", CompareRepairPanel.class);
            panel.onBackgroundUIRefresh(panel.onBackgroundDataRefresh(engine));
            // I5: the one running compare opens in its details tab
            CompareDetailsView details = _get(panel, CompareDetailsView.class);
            _get(details, Span.class, s -> s.withText("001"));
            closeDetails(panel);
            @SuppressWarnings("unchecked")
            Grid<CompareStatus> grid = _get(panel, Grid.class);
            assertEquals(1, GridKt._size(grid));
            CompareStatus status = GridKt._get(grid, 0);
            assertEquals("001", status.getTargetNodeId());

            grid.select(status);
            _click(_get(panel, Button.class, s -> s.withText("Cancel")));
            closeDetails(panel);
            assertTrue(compare.findCompareRequests("000", status.getCompareId()).get(0).isCancelled());
        } finally {
            console.close();
        }
    }
}
