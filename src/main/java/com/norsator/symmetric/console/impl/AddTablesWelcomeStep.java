/*
 * Shows the opening screen of the add-tables wizard and picks the next screen. The screen has a
 * wand image with welcome text, then two summary labels: the number of configured trigger routers
 * and the number of known nodes, each styled as a warning in one specific case. nextScreen calls
 * hasNoNodeGroupLinks to choose between creating a node group link and selecting an existing one.
 * That check also writes data: when links exist but no routers do, it saves one default router per
 * link. isValid and canCancel both return false, and isReloadStep follows the wizard window's
 * missing-config flag.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;

public class AddTablesWelcomeStep extends AbstractWizardScreen2 {

    private static final long serialVersionUID = 1L;

    public AddTablesWelcomeStep(final AddTablesWizard window, final ConsoleController controller,
            final WizardContext context) {
        super(controller, context, "Add Table(s) Wizard", "");

        // The window must be set before anything calls getWindow(), which nextScreen and
        // isReloadStep both depend on.
        setWindow(window);

        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setWidthFull();

        Image wand = ButtonFactory.createImage(controller.getContextPath(),
                "/icons/wand.png");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);

        Label welcomeText = new Label(controller.getMessage("<span class='wizard-welcome-question'>Would "
                + "you like to configure tables?</span></br>This will set up tables for synchronization. "
                + "Afterwards, the Load Data Wizard will help you load existing data."));

        welcomeText.getStyle().set("margin", "0 0 0 16px");
        content.addAndExpand(welcomeText);

        ITriggerRouterService triggerRouter = controller.getSymmetricEngine().getTriggerRouterService();
        // The count is the size of the list returned by getTriggerRouters(false), so it counts
        // entries in that list rather than checking distinct table names.
        int tableCount = triggerRouter.getTriggerRouters(false).size();
        Label tableSummary;
        // Only exactly one uses the singular wording; zero and larger counts use the plural
        // format, so 0 renders as "0 Tables configured".
        if (tableCount == 1) {
            tableSummary = new Label(
                    controller.getMessage("<span>1</span> Table configured"));
        } else  {
            tableSummary = new Label(
                    controller.getMessage("<span>%s</span> Tables configured", tableCount));
        }
        // A zero count gets the warning style; any positive count gets the normal summary style.
        if (tableCount == 0) {
            tableSummary.setClassName("wizard_summary_item_warn");
        } else {
            tableSummary.setClassName("wizard_summary_item");
        }

        int nodeCount = controller.getSymmetricEngine().getNodeService().findAllNodes().size();
        Label nodeSummary;
        // Exactly one node gets the warning style; zero nodes and two or more get the normal
        // style, so an empty node list is not flagged.
        if (nodeCount == 1) {
            nodeSummary = new Label(controller.getMessage("<span>1</span> Database connected"));
            nodeSummary.setClassName("wizard_summary_item_warn");
        } else {
            nodeSummary = new Label(controller.getMessage("<span>%s</span> Databases connected", nodeCount));
            nodeSummary.setClassName("wizard_summary_item");
        }

        // Components appear in the order added: image and text row, then the table summary, then
        // the node summary.
        add(content, tableSummary, nodeSummary);
    }

    @Override
    public WizardScreen nextScreen() {
        // Calling hasNoNodeGroupLinks here can save default routers as a side effect before the
        // next screen is built; NodeGroupLinkScreen receives four nulls in its trailing arguments.
        return hasNoNodeGroupLinks() ? new NodeGroupLinkScreen(getWindow(), controller, context, null, null, null, null)
                : new SelectGroupLinkScreen(getWindow(), controller, context);
    }

    @Override
    public boolean isReloadStep() {
        return getWindow().isMissingConfig();
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean canCancel() {
        return false;
    }

    /**
     * Returns true only when getNodeGroupLinks(false) is empty. Otherwise it returns false, and
     * first seeds routers if the router list is non-null and empty. If at least one router already
     * exists, nothing is saved, even for links that have no router.
     */
    public boolean hasNoNodeGroupLinks() {

        ISymmetricEngine engine = controller.getSymmetricEngine();
        List<NodeGroupLink> links = engine.getConfigurationService().getNodeGroupLinks(false);
        if ( (links.size() > 0) ) {
            List<Router> routers = engine.getTriggerRouterService().getRouters();
            // A null router list is treated like a non-empty one: nothing is created.
            if (routers != null && routers.size() == 0) {
                // Create a default router for each existing link
                for (NodeGroupLink nodeGroupLink : links) {
                    ITriggerRouterService triggerRouterService =  controller.getSymmetricEngine()
                            .getTriggerRouterService();
                    Router router = new Router();
                    router.setNodeGroupLink(nodeGroupLink);
                    router.setRouterId(router.createDefaultName());
                    // Each generated router is stamped with the current console user's id before
                    // it is saved.
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    triggerRouterService.saveRouter(router);

                }
            }

            return false;
        }
        return true;
    }

}
