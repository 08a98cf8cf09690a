/*
 * Builds the overview once in init and rebuilds its summary on each onRefresh. init adds the
 * optional Add Tables button and the summary container only on its first call, then refreshes.
 * onRefresh clears the container and fills three sections from the engine's configuration and
 * trigger router services. It does nothing before init has run, and it leaves the summary empty
 * while no engine is available.
 */
package com.norsator.symmetric.console.impl;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Read-only summary of the synchronization configuration: node groups, group links with their
 * routers, and the number of tables captured. Add Tables opens the Add Tables wizard, which
 * refreshes this screen when it closes.
 */
public class OverviewScreen extends PanelLayout implements ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the first init. Both init and onRefresh test this to tell whether the layout has
     * been built.
     */
    private VerticalLayout summaryLayout;

    public OverviewScreen(ConsoleController controller) {
        super(controller, null, "An overview of the node groups, the group links between them, their routers and the "
                + "tables configured for synchronization.");
    }

    @Override
    public void init() {
        // Keeps a second init from adding a second button and a second container.
        if (summaryLayout == null) {
            // Users without write privilege on the wizard see the summary without the button.
            if (controller.getConsoleUser().hasPrivilegeWrite("Add Table(s) Wizard")) {
                Button addTablesButton = ButtonFactory.createPrimaryButton(message("Add Tables"),
                        event -> new OverviewAddTablesWizard(this, controller, false, false).open(), false);
                content.add(addTablesButton);
            }
            summaryLayout = new VerticalLayout();
            summaryLayout.setPadding(false);
            content.add(summaryLayout);
        }
        onRefresh();
    }

    @Override
    public void onRefresh(Object... args) {
        if (summaryLayout == null) {
            return;
        }
        // Cleared first so a refresh replaces the previous summary instead of adding to it. With
        // no engine the summary then stays empty.
        summaryLayout.removeAll();
        ISymmetricEngine engine = controller.getSymmetricEngine();
        if (engine == null) {
            return;
        }
        List<NodeGroup> groups = engine.getConfigurationService().getNodeGroups();
        List<NodeGroupLink> links = engine.getConfigurationService().getNodeGroupLinks(false);
        List<Router> routers = engine.getTriggerRouterService().getRouters();

        summaryLayout.add(ButtonFactory.createSubHeader(controller, message("Groups")));
        for (NodeGroup group : groups) {
            summaryLayout.add(new Span(group.getNodeGroupId()));
        }

        summaryLayout.add(ButtonFactory.createSubHeader(controller, message("Group Links")));
        for (NodeGroupLink link : links) {
            StringBuilder text = new StringBuilder(link.getSourceNodeGroupId()).append(" \u2192 ")
                    .append(link.getTargetNodeGroupId());
            int routerCount = 0;
            // Counts the routers whose link matches this link by both source and target group IDs,
            // skipping routers without a link. For example, with links A→B and B→A and two routers
            // on A→B, the lines read "A → B (2 routers)" and "B → A (0 routers)".
            for (Router router : routers) {
                if (router.getNodeGroupLink() != null
                        && link.getSourceNodeGroupId().equals(router.getNodeGroupLink().getSourceNodeGroupId())
                        && link.getTargetNodeGroupId().equals(router.getNodeGroupLink().getTargetNodeGroupId())) {
                    routerCount++;
                }
            }
            // The singular form is used only for exactly one router; zero and larger counts take
            // the plural.
            text.append(" (").append(message(routerCount == 1 ? "%d router" : "%d routers", routerCount)).append(")");
            summaryLayout.add(new Span(text.toString()));
        }

        summaryLayout.add(ButtonFactory.createSubHeader(controller, message("Tables")));
        // The count is the number of triggers returned, which the text reports as tables.
        int tableCount = engine.getTriggerRouterService().getTriggers(false).size();
        summaryLayout.add(new Span(message(tableCount == 1 ? "%d table is configured for synchronization"
                : "%d tables are configured for synchronization", tableCount)));
    }

    @Override
    public boolean onExit(Runnable runWhenExiting) {
        // Never blocks leaving the screen; the callback is not run here.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_configuration";
    }

}
