package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.INodeService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ButtonFactory;

/**
 * Wizard page to select a group link and router
 */
public class SelectGroupLinkScreen extends AbstractWizardScreen2 {
    private static final long serialVersionUID = 1L;

    /**
     * Item count up to which a list box is used instead of a drop-down, for both group links and
     * routers.
     */
    private final int listBoxLimit = 10;

    ListBox<Router> routerListBox;
    Select<Router> routerSelect;
    VerticalLayout routerLayout;
    /**
     * This is true only when the current group link has exactly one router; nextScreen then
     * reads the hidden list box.
     */
    boolean singleRouter;

    /** The routers whose group links are listed, from the wizard context or an engine. */
    List<Router> routers;

    /**
     * Constructor
     *
     * @param wizard             the wizard window
     * @param consoleController  the UI controller
     * @param wizardContext      the wizard context
     */
    public SelectGroupLinkScreen(AddTablesWizard wizard, ConsoleController consoleController, WizardContext wizardContext) {
        super(consoleController, wizardContext, consoleController.getMessage("Choose the direction the data will sync by selecting the group link below."), null);
        setWindow(wizard);

        // get the routers from the wizard context or from the symmetric engine
        //   so we can remove the group links without a router
        routers = wizardContext.getRouters();
        // An empty list from the context is treated the same as null.
        if (routers == null || routers.size() == 0) {
            routers = new ArrayList<Router>();
            if (consoleController.getSymmetricEngine() != null) {
                routers = consoleController.getSymmetricEngine().getTriggerRouterService().getRouters();
                // This orders by the group link text using case-sensitive comparison, unlike the
                // case-insensitive group link sort further down.
                Collections.sort(routers, new RouterComparator());
            }

            // otherwise try the registration server
            if (routers.size() == 0) {
                for (ISymmetricEngine engine : consoleController.getSymmetricEngines()) {
                    if (engine.getNodeService().isRegistrationServer()) {
                        routers = engine.getTriggerRouterService().getRouters();
                        Collections.sort(routers, new RouterComparator());
                    }
                }
            }
        }

        // Get the node Groups of the registration servers so their group links can be listed first
        Set<String> registrationGroups = new HashSet<String>();
        for (ISymmetricEngine engine : consoleController.getSymmetricEngines()) {
            INodeService nodeService = engine.getNodeService();
            if (nodeService.isRegistrationServer()) {
                Node node = nodeService.getCachedIdentity();
                if (node != null) {
                    registrationGroups.add(node.getNodeGroupId());
                }
            }
        }

        // identify the "write-only" group ids
        Set<String> writeOnlyGroups = new HashSet<String>();
        // Write-only groups are found only from the current engine's node groups and enabled
        // nodes.
        for (NodeGroup group : consoleController.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            String nodeGroupId = group.getNodeGroupId();
            boolean loadOnly = false;
            boolean extractOnly = false;
            for (Node node : consoleController.getSymmetricEngine().getNodeService().findEnabledNodesFromNodeGroup(nodeGroupId)) {
                String deploymentSubType = node.getDeploymentSubType();
                if (deploymentSubType != null) {
                    if (deploymentSubType.equals("load-only")) {
                        loadOnly = true;
                    } else if (deploymentSubType.equals("extract-only")) {
                        extractOnly = true;
                    }
                }
            }
            // A group is write-only only when at least one enabled node is load-only and none is
            // extract-only. A group with both kinds of node, or with no enabled nodes, stays
            // selectable.
            if (loadOnly && !extractOnly) {
                writeOnlyGroups.add(nodeGroupId);
            }
        }

        // determine the group link to select by default
        Node currentNode = consoleController.getSymmetricEngine().getNodeService().getCachedIdentity();
        NodeGroupLink defaultGroupLink = null;

        // build the sorted lists of group links used by routers or registration servers
        List<NodeGroupLink> groupLinks = new ArrayList<NodeGroupLink>();
        List<NodeGroupLink> groupLinksFromRegServers = new ArrayList<NodeGroupLink>();
        for (Router router : routers) {
            NodeGroupLink groupLink = router.getNodeGroupLink();
            String sourceNodeGroupId = groupLink.getSourceNodeGroupId();

            // try to determine the group link to select by default
            if (currentNode != null && defaultGroupLink == null) {
                if (sourceNodeGroupId.equals(currentNode.getNodeGroupId())
                        && !writeOnlyGroups.contains(sourceNodeGroupId)) {
                    defaultGroupLink = groupLink;
                }
            }

            // add it to the lists
            if (registrationGroups.contains(sourceNodeGroupId)) {
                if (!groupLinksFromRegServers.contains(groupLink)) {
                    groupLinksFromRegServers.add(groupLink);
                }
            } else if (!groupLinks.contains(groupLink)) {
                groupLinks.add(groupLink);
            }
        }

        // sort the group links
        groupLinks.sort((link0, link1) -> String.CASE_INSENSITIVE_ORDER.compare(link0.toString(), link1.toString()));
        groupLinksFromRegServers.sort((link0, link1) -> String.CASE_INSENSITIVE_ORDER.compare(link0.toString(), link1.toString()));

        // show the reg server group links first
        groupLinks.addAll(0, groupLinksFromRegServers);

        // define the group link renderer
        ComponentRenderer<HtmlContainer, NodeGroupLink> groupLinkRenderer = new ComponentRenderer<>(item -> renderGroupLink(writeOnlyGroups, item));

        // build the group link layout
        VerticalLayout groupLinkLayout = new VerticalLayout();

        // build the initial router layout
        routerLayout = new VerticalLayout();

        // handle the case when the list of group links is small
        if (groupLinks.size() <= listBoxLimit) {
            // create the group link list box
            ListBox<NodeGroupLink> groupLinkListBox = new ListBox<NodeGroupLink>();
            groupLinkListBox.setId("groupLinkListBox");
            groupLinkListBox.setItems(groupLinks);
            groupLinkListBox.setRenderer(groupLinkRenderer);
            groupLinkListBox.setItemEnabledProvider(item -> isGroupLinkEnabled(writeOnlyGroups, item));
            groupLinkListBox.addValueChangeListener(event -> onGroupLinkListBoxChanged(consoleController, groupLinkListBox, event));

            // select the default group link
            if (defaultGroupLink != null && groupLinks.contains(defaultGroupLink)) {
                // set the default group link (includes an event listener)
                groupLinkListBox.setValue(defaultGroupLink);
            } else {
                // select the first non-write-only group link (if any are available)
                for (NodeGroupLink groupLink : groupLinks) {
                    if (!writeOnlyGroups.contains(groupLink.getSourceNodeGroupId())) {
                        groupLinkListBox.setValue(groupLink);
                        break;
                    }
                }
            }

            // add the group link list box
            NativeLabel groupLinkLabel = new NativeLabel(consoleController.getMessage("Group Link"));
            groupLinkLabel.setFor(groupLinkListBox); // add a label for the group link
            groupLinkLayout.add(groupLinkLabel, groupLinkListBox);

        } else {
            // create the group link drop down list
            Select<NodeGroupLink> groupLinkSelect = new Select<NodeGroupLink>();
            groupLinkSelect.setItems(groupLinks);
            groupLinkSelect.setWidth("300px");
            groupLinkSelect.setLabel(consoleController.getMessage("Group Link"));
            // The item label generator gives the text for the chosen value in the closed
            // drop-down; the renderer only draws the open list.
            groupLinkSelect.setItemLabelGenerator(item -> groupLinkLabelOf(item));
            groupLinkSelect.setRenderer(groupLinkRenderer);
            groupLinkSelect.setItemEnabledProvider(item -> isGroupLinkEnabled(writeOnlyGroups, item));
            groupLinkSelect.addValueChangeListener(event -> onGroupLinkSelectChanged(consoleController, groupLinkSelect, event));

            // select the default group link
            if (defaultGroupLink != null && groupLinks.contains(defaultGroupLink)) {
                // set the default group link (includes an event listener)
                groupLinkSelect.setValue(defaultGroupLink);
            } else {
                // select the first non-write-only group link (if any are available)
                for (NodeGroupLink groupLink : groupLinks) {
                    if (!writeOnlyGroups.contains(groupLink.getSourceNodeGroupId())) {
                        groupLinkSelect.setValue(groupLink);
                        break;
                    }
                }
            }

            // add the group link drop down list
            groupLinkLayout.add(groupLinkSelect);

        }

        // add the group link stuff and the router list box
        HorizontalLayout layout = new HorizontalLayout();
        layout.getStyle().set("width", "100%");
        layout.add(groupLinkLayout, routerLayout);
        addAndExpand(layout);
    }

    private void loadRouters(List<Router> routers) {
        // sort the routers
        routers.sort(Comparator.comparing(Router::toString));

        // handle the case when the list of routers is small
        if (routers.size() <= listBoxLimit) {
            // instantiate the router list box
            routerListBox = new ListBox<>();
            routerListBox.setId("routerListBox");
            routerListBox.setItems(routers);
            routerListBox.setValue(routers.get(0));

            // replace the current router element with the new router list box
            routerLayout.removeAll();
            NativeLabel routerLabel = new NativeLabel(controller.getMessage("Router"));
            routerLabel.setFor(routerListBox); // add a label for the router
            routerLayout.add(routerLabel, routerListBox);

        } else {
            // instantiate the router select
            routerSelect = new Select<Router>();
            routerSelect.setWidth("300px");
            routerSelect.setLabel(controller.getMessage("Router"));
            routerSelect.setEmptySelectionAllowed(false);
            routerSelect.setItems(routers);
            routerSelect.setValue(routers.get(0));

            // replace the current router element with the new router select
            routerLayout.removeAll();
            routerLayout.add(routerSelect);
        }

        // only show the router layout when there is more than one router to choose from
        routerLayout.setVisible(routers.size() != 1);
        singleRouter = routers.size() == 1;

        // dynamically update the header
        Span newHeader;
        if (singleRouter) {
            newHeader = ButtonFactory.createSubHeader(
                    controller,
                    controller.getMessage("Choose the direction the data will sync by selecting the group link below."));
        } else {
            newHeader = ButtonFactory.createSubHeader(
                    controller,
                    controller.getMessage("Choose the direction the data will sync by selecting the group link and router below."));
        }
        // The field must point at the new span so the next replace finds the component actually in
        // the layout.
        replace(header, newHeader);
        header = newHeader;
    }

    @Override
    public WizardScreen nextScreen() {
        // get the selected router
        List<Router> routersForLink = new ArrayList<Router>();
        // The list box branch is taken when the list box is on screen or when there is only one
        // router. A single router always comes from the list box branch of loadRouters, because
        // one is within listBoxLimit, so the hidden list box still holds it. A list box left over
        // from an earlier, smaller router list is detached once a select replaces it, which is why
        // isAttached is checked.
        if ((routerListBox != null && routerListBox.isAttached()) || singleRouter) {
            routersForLink.add(routerListBox.getValue());
        } else {
            routersForLink.add(routerSelect.getValue());
        }

        // goto the trigger router screen
        return new TriggerRouterScreen(getWindow(), controller, context, routersForLink, null, null, null, null, null, null);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    private void onGroupLinkSelectChanged(ConsoleController consoleController, Select groupLinkSelect, AbstractField.ComponentValueChangeEvent event) {
        // find the routers for the selected group link
        List<Router> routersForLink = routers.stream().filter(router -> router.getNodeGroupLink().equals(groupLinkSelect.getValue())).collect(Collectors.toCollection(ArrayList::new));

        // populate the router layout
        loadRouters(routersForLink);
    }

    private void onGroupLinkListBoxChanged(ConsoleController consoleController, ListBox groupLinkListBox, AbstractField.ComponentValueChangeEvent event) {
        // find the routers for the selected group link
        List<Router> routersForLink = routers.stream().filter(router -> router.getNodeGroupLink().equals(groupLinkListBox.getValue())).collect(Collectors.toCollection(ArrayList::new));

        // populate the router layout
        loadRouters(routersForLink);
    }

    /**
     * Links from write-only groups are listed but disabled, so they cannot be chosen.
     */
    private static boolean isGroupLinkEnabled(Set writeOnlyGroups, NodeGroupLink item) {
        return !writeOnlyGroups.contains(item.getSourceNodeGroupId());
    }

    private static String groupLinkLabelOf(NodeGroupLink item) {
        return item.getSourceNodeGroupId() + " to " + item.getTargetNodeGroupId();
    }

    private static HtmlContainer renderGroupLink(Set writeOnlyGroups, NodeGroupLink groupLink) {
        // get the source node group id
        String sourceNodeGroupId = groupLink.getSourceNodeGroupId();

        // append the group link source and target node group ids to the group link text container
        Span groupLinkNameSpan = new Span(sourceNodeGroupId + " to " + groupLink.getTargetNodeGroupId());

        // check if the source group id is write-only
        if (writeOnlyGroups.contains(sourceNodeGroupId)) {
            // create the write-only text container
            Span writeOnlySpan = new Span("(write-only)");
            writeOnlySpan.getStyle().set("margin-left", "8px").set("color", "orange");

            // return the contained group link and write-only span text container containers
            return new Div(groupLinkNameSpan, writeOnlySpan);
        } else {
            // return the regular group link text container
            return groupLinkNameSpan;
        }
    }

    /**
     * Comparator for alphabetizing routers based on their group name.
     */
    public class RouterComparator implements Comparator {

        public int compareRouters(Router o1, Router o2) {
            String nodeGroup1 = o1.getNodeGroupLink().toString();
            String nodeGroup2 = o2.getNodeGroupLink().toString();
            // String.compareTo is case-sensitive, so upper-case group names sort before lower-case
            // ones.
            return nodeGroup1.compareTo(nodeGroup2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The raw Comparator receives Objects; a non-Router element causes a
            // ClassCastException here.
            return compareRouters((Router) o1, (Router) o2);
        }
    }
}
