/*
 * Shows the console's node groups in a grid, with search filtering and new, edit and delete
 * actions that each depend on the user's privileges. It also offers a two-step dialog that creates
 * a group and then links it both ways to an existing group. fillGrid loads the groups from the
 * configuration service into itemList and keeps the full unfiltered list in nodeGroups.
 * checkViolations reads that cached list to enforce the license cap before the dialog may open.
 * Delete is refused while any selected group is the source or target of a group link. The nested
 * dialog uses the panel's controller and refreshes the panel once its saves finish.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class GroupEditPanel extends AbstractGridPanel<NodeGroup> implements TitleKeyed {
    private static final long serialVersionUID = 1L;

    /**
     * Full, unfiltered result of the last getNodeGroups call made by fillGrid, in either branch.
     * It stays null until the grid is first filled, and checkViolations then reports no violation.
     */
    private List<NodeGroup> nodeGroups;

    public GroupEditPanel(final ConsoleController controller) {
        super("Nodes are assigned to a group.  Groups are used to designate "
                + "which tables that data will be captured for and "
                + "which tables the captured data will be targeted for."
                , controller);
    }

    @Override
    protected AbstractEditForm<NodeGroup> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form gets the current grid selection and the result of the delete check. A throwaway
        // StringBuilder is passed, so any tooltip text the check builds is discarded and only the
        // boolean is used.
        return new NodeGroupForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag, isDeleteEnabled(new StringBuilder()));
    }

    @Override
    public String getTitleKey() {
        return "Groups";
    }
    
    @Override
    public String getEditTitle() {
        return "Edit '%s' Group";
    }
    
    @Override
    public String getNewTitle() {
        return "New Group";
    }
    
    @Override
    protected String getId(NodeGroup item) {
        // Delegates to the overridable getNodeGroupId, so a subclass that changes how a group is
        // identified changes the grid ids too.
        return getNodeGroupId(item);
    }
    
    @Override
    protected void initGrid() {
        grid = new Grid<NodeGroup>(NodeGroup.class);
    }

    @Override
    protected void fillGrid(final Grid<NodeGroup> grid) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Old entries are dropped so the list is rebuilt from scratch for the current search
        // value.
        if (itemList != null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            // nodeGroups still receives the complete list here, so the license check counts every
            // group, not only the rows that match the search.
            nodeGroups = configService.getNodeGroups();
            for (NodeGroup nodeGroup : nodeGroups ) {
                // Only ids that CommonUiUtils.isFilteredOut keeps for the search value are added;
                // a blank search shows every group.
                if (!CommonUiUtils.isFilteredOut(nodeGroup.getNodeGroupId(), searchValue)) {
                    itemList.add(nodeGroup);
                }
            }
        } else {
            itemList = nodeGroups = configService.getNodeGroups();
        }
        updateItems(itemList);
    }
    
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (!checkViolations()) {
                // Ids are fetched fresh from the service rather than from nodeGroups, so the
                // dialog sees groups even before the grid is filled.
                Set<String> groupIdSet = controller.getSymmetricEngine().getConfigurationService().getNodeGroups().stream().map(group -> group.getNodeGroupId()).collect(Collectors.toSet());
                // The dialog needs at least one existing group: its second screen offers only
                // existing groups as link partners, and with no registration-server engine it
                // defaults to the first of these ids.
                if (groupIdSet.isEmpty()) {
                    CommonUiUtils.notify(controller.getMessage("At least one group must exist before you can auto create a group."));
                } else {
                    new GroupAutoCreateDialog(groupIdSet).open();
                }
            }
        });
        // Write privilege enables the button; read-only users get a disabled button with a tooltip
        // naming their role.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Groups")) {
          autoCreateButton.setEnabled(true);
        } else {
          autoCreateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
          autoCreateButton.setEnabled(false);
        }
        // Without read privilege the button is never added, so it stays invisible whatever its
        // enabled state.
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Groups")) {
          buttonLayout.add(autoCreateButton);
        }
      }

    protected String getNodeGroupId(NodeGroup item) {
        return item.getNodeGroupId();
    }

    @Override
    protected String getKeyColumn() {
        return "nodeGroupId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"nodeGroupId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("nodeGroupId", controller.getMessage("Group Id"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // An empty selection disables delete without adding any tooltip text.
        if (!grid.getSelectedItems().isEmpty()) {
            if (!controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                return false;
            }
            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            // Links form the outer loop, so the tooltip names the first link in list order that
            // touches any selected group. Example: with A selected and link (B, A), the text reads
            // "The node 'A' is referenced by the node group link (B, A)." and the method returns
            // false.
            for (NodeGroupLink nodeGroupLink : links) {
                for (NodeGroup nodeGroup : grid.getSelectedItems()) {
                    if (nodeGroupLink.getSourceNodeGroupId().equals(nodeGroup.getNodeGroupId())
                            || nodeGroupLink.getTargetNodeGroupId().equals(nodeGroup.getNodeGroupId())) {
                        tooltip.append(String.format("The node '%s' is referenced by the node group link (%s, %s).", nodeGroup.getNodeGroupId(), nodeGroupLink.getSourceNodeGroupId(), nodeGroupLink.getTargetNodeGroupId()));
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
            return true;

        } else {
            // A null role is shown as "unknown"; the delete check formats the role directly
            // instead.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }

            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }

            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

	@Override
    protected boolean gridCanBeModified() {
        // Read privilege alone is enough here; writes are gated separately by the new, edit and
        // delete checks.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            return true;
        }
        return false;
    }
	
	@Override
	protected void hideColumns() {
		 // These keys must match those put in getVisibleGridColumns, because getColumnByKey finds
		 // columns by those keys. The three audit columns are built but start hidden.
		 grid.getColumnByKey("lastUpdateTime").setVisible(false);
         grid.getColumnByKey("lastUpdateBy").setVisible(false);
         grid.getColumnByKey("createTime").setVisible(false);
	}

	@Override
	protected boolean checkViolations() {
        // A limit of zero or less means no cap. Example: with a limit of 5 and 5 cached groups,
        // the user is notified and true is returned, which blocks the auto-create dialog.
        int maxGroups = this.controller.getLicenseService().getMaxTables();
        if (maxGroups > 0 && nodeGroups != null && nodeGroups.size() >= maxGroups) {
            CommonUiUtils.notify(String.format("You have already configured the maximum number of node groups this license allows, %s.", maxGroups));
            return true;
        } else {
            return false;
        }
    }
	
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_groups";
    }
	
    /**
     * Wizard with two screens that share screenLayout. The first collects and validates the new
     * group id. The second chooses a partner group and the link direction, and Finish saves the
     * group, two links and two routers.
     */
    class GroupAutoCreateDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;

        private VerticalLayout screenLayout;

        /**
         * Ids of existing groups, taken when the dialog opens; they drive the uniqueness check and
         * the partner choices.
         */
        private Set<String> groupIdSet;
        /**
         * Node group ids of engines in this console that are registration servers; choosing a
         * partner outside this set shows the tiered-replication warning.
         */
        private Set<String> registrationServerIds;

        private String defaultRegistrationServerId;
        private TextField nodeGroupField;
        /**
         * Keeps the entered id across screens, so Previous can restore it and Finish can use it.
         */
        private String newGroupId;
        /**
         * Used only to run the field validators when Next is pressed; the id itself is read
         * directly from the field.
         */
        private Binder<String> binder = new Binder<>();
        private Select<String> registrationServerSelect;
        private RadioButtonGroup<Integer> linkOptions;
        private Button nextButton = new Button(controller.getMessage("Next"));
        private Button previousButton = new Button(controller.getMessage("Previous"));
        private Button finishButton = new Button(controller.getMessage("Finish"));
        private Span headerSpan = ButtonFactory.createSubHeader(controller, controller.getMessage("New Node Group"));

        public GroupAutoCreateDialog(Set<String> groupIdSet) {
            super(controller.getMessage("Auto Create Group"));
            this.groupIdSet = groupIdSet;
            setHeight("560px");
            setWidth("720px");
            screenLayout = new VerticalLayout();
            screenLayout.setSizeFull();

            // Initial state of the first screen: nothing to go back to, and nothing can be saved
            // yet.
            previousButton.setEnabled(false);
            finishButton.setVisible(false);

            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Advances only when both validators pass. The id is stored first because going
                // back rebuilds the text field.
                if (binder.validate().isOk()) {
                    newGroupId = nodeGroupField.getValue();
                    buildSecondScreen();
                    nextButton.setVisible(false);
                    previousButton.setEnabled(true);
                    finishButton.setVisible(true);
                }
            });
            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // buildFirstScreen creates a new field and binding, and refills it from
                // newGroupId.
                buildFirstScreen();
                nextButton.setVisible(true);
                previousButton.setEnabled(false);
                finishButton.setVisible(false);
            });
            finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Saves in a fixed order: group, its two links, one router per link, then an
                // optional trigger sync. A console event is logged after each kind of object is
                // saved.
                IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
                IConsoleEventService consoleEventService = controller.getConsoleEventService();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                NodeGroup group = new NodeGroup(newGroupId);
                group.setLastUpdateBy(controller.getConsoleUser().getUserId());
                configService.saveNodeGroup(group);
                consoleEventService.addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        "Group Created", nodeId, nodeId, null, newGroupId));
                NodeGroupLink groupLink0, groupLink1;
                String selectedRegistrationServer = registrationServerSelect.getValue();
                // The second screen always sets this to 0 when it is built, so it holds a value by
                // the time Finish is visible.
                int selectedLink = linkOptions.getValue();
                // 0: new group pushes and waits for pull, 1: both push, 2: registration server pushes and waits for pull
                if (selectedLink == 0) {
                    // Example for option 0 with new group "store" and partner "corp": store to
                    // corp with P, and corp to store with W. Option 2 swaps which side pushes.
                    // groupLink0 always carries P, and groupLink1 carries W except in option 1.
                    groupLink0 = new NodeGroupLink(newGroupId, selectedRegistrationServer, NodeGroupLinkAction.P);
                    groupLink1 = new NodeGroupLink(selectedRegistrationServer, newGroupId, NodeGroupLinkAction.W);
                } else if (selectedLink == 1) {
                    groupLink0 = new NodeGroupLink(newGroupId, selectedRegistrationServer, NodeGroupLinkAction.P);
                    groupLink1 = new NodeGroupLink(selectedRegistrationServer, newGroupId, NodeGroupLinkAction.P);
                } else {
                    groupLink0 = new NodeGroupLink(selectedRegistrationServer, newGroupId, NodeGroupLinkAction.P);
                    groupLink1 = new NodeGroupLink(newGroupId, selectedRegistrationServer, NodeGroupLinkAction.W);
                    
                }
                groupLink0.setLastUpdateBy(controller.getConsoleUser().getUserId());
                groupLink1.setLastUpdateBy(controller.getConsoleUser().getUserId());
                configService.saveNodeGroupLink(groupLink0);
                configService.saveNodeGroupLink(groupLink1);
                consoleEventService.addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        "Group Link Created", nodeId, nodeId, null, groupLink0 + ", " + groupLink1));

                ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                // One router per link, so each direction gets its own router, with an id from
                // createDefaultName.
                Router router0 = new Router();
                Router router1 = new Router();
                router0.setNodeGroupLink(groupLink0);
                router1.setNodeGroupLink(groupLink1);
                router0.setRouterId(router0.createDefaultName());
                router1.setRouterId(router1.createDefaultName());
                router0.setLastUpdateBy(controller.getConsoleUser().getUserId());
                router1.setLastUpdateBy(controller.getConsoleUser().getUserId());
                triggerRouterService.saveRouter(router0);
                triggerRouterService.saveRouter(router1);
                consoleEventService.addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        "Router Created", nodeId, nodeId, null, router0.getRouterId() + ", " + router1.getRouterId()));
                
                // Triggers are synced explicitly only when the auto-sync-after-config-change
                // parameter is off.
                if (!controller.getSymmetricEngine().getParameterService().is("auto.sync.triggers.after.config.change")) {
                    triggerRouterService.syncTriggers();
                }
                // The enclosing panel is refreshed so the new group shows up in the grid.
                GroupEditPanel.this.onRefresh();
                close();
            });
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });
            innerContent.add(headerSpan, screenLayout);
            innerContent.expand(screenLayout);

            buildButtonFooter(cancelButton, previousButton, nextButton, finishButton);
            // Collected into a set, so several engines in the same group count once.
            registrationServerIds = controller.getSymmetricEngines().stream().filter(engine ->
                engine.getParameterService().isRegistrationServer()).
                    map(engine -> engine.getNodeService().getCachedIdentity().getNodeGroupId()).collect(Collectors.toSet());
            if (!registrationServerIds.isEmpty()) {
                // With several registration-server groups, the default is whichever comes first in
                // the set's iteration order. Without any, it falls back to an existing group; the
                // caller checked that groupIdSet is not empty.
                defaultRegistrationServerId = registrationServerIds.iterator().next();
            } else {
                defaultRegistrationServerId = groupIdSet.iterator().next();
            }
            buildFirstScreen();
        }
            
        private void buildFirstScreen() {
            // The screen is cleared and a new field is created on each visit, so the binder gains
            // a new binding each time.
            screenLayout.removeAll();
            headerSpan.setText(controller.getMessage("New Node Group"));
            nodeGroupField = new TextField(controller.getMessage("Node Group"));
            nodeGroupField.setWidth("20em");
            // Validators run in order: the field must not equal its empty value, then the id must
            // not exactly match an existing one. Example: with {"corp", "store"}, "store" fails
            // and "Store" passes because the check is case-sensitive.
            binder.forField(nodeGroupField).
                withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(nodeGroupField.getEmptyValue()),
                controller.getMessage("%s is required.", "Node Group")).
                withValidator((SerializablePredicate<String> & Serializable) value -> !groupIdSet.contains(value),
                controller.getMessage("The specified group already exists.")).
                bind((ValueProvider<String, String> & Serializable) value -> value, 
                (Setter<String, String> & Serializable) (value, newValue) -> value = newValue);
            
            // Set only after returning from the second screen.
            if (newGroupId != null) {
                nodeGroupField.setValue(newGroupId);
            }
            screenLayout.add(new Span(controller.getMessage("Each node belongs to a node group.  Configuration is done at the level of node group, and all the nodes in the group will have the same synchronization behavior.")), nodeGroupField);
        }
        
        private void buildSecondScreen() {
            screenLayout.removeAll();
            headerSpan.setText(controller.getMessage("Setup Group Links"));
            Span registrationServerSpan = new Span(controller.getMessage("Registration Server:"));
            registrationServerSelect = new Select<>();
            // Every existing group can be chosen, not only registration servers; the value
            // listener flags choices that would add a tier.
            registrationServerSelect.setItems(groupIdSet);
            registrationServerSelect.setWidth("20em");
            HorizontalLayout registrationServerLayout = new HorizontalLayout(registrationServerSpan, registrationServerSelect);
            registrationServerLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            
            linkOptions = new RadioButtonGroup<>();
            linkOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            linkOptions.setItems(0, 1, 2);
    
            Html warningHtml = new Html("<span></span>");
            warningHtml.setVisible(false);
            
            // The radio renderer is rebuilt on each selection so the labels name the current
            // partner. Options 0 and 2 use the same text with the two names swapped, matching how
            // Finish reverses the link direction.
            registrationServerSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
                linkOptions.setRenderer(new ComponentRenderer<>((SerializableFunction<Integer, Span> & Serializable) option -> {
                    if (option == 0) {
                        return new Span(controller.getMessage("Group \"%s\" will initiate push and pull to \"%s\"", nodeGroupField.getValue(), registrationServerSelect.getValue()));
                    } else if (option == 1) {
                        return new Span(controller.getMessage("Groups \"%s\" and \"%s\" will push to each other", nodeGroupField.getValue(), registrationServerSelect.getValue()));
                    } else {
                        return new Span(controller.getMessage("Group \"%s\" will initiate push and pull to \"%s\"", registrationServerSelect.getValue(), nodeGroupField.getValue()));
                    }
                }));
                if (!registrationServerIds.contains(event.getValue())) {
                    String url = controller.getUrlPath();
                    // The documentation base is the part of the URL before "/app". The URL must
                    // contain "/app"; otherwise indexOf returns -1 and substring throws.
                    String docUrl = url.toString().substring(0, url.toString().indexOf("/app"));
                    warningHtml.getElement().setProperty("innerHTML", controller.getMessage("Registering to %s will create another tier. Make sure you want <a href=\"%s\" target=\"_blank\">tiered replication.</a>", 
                            event.getValue(), docUrl + "/doc/html/user-guide.html#_multi_tiered_synchronization"));
                    warningHtml.setVisible(true);
                } else {
                    warningHtml.setVisible(false);
                }
            });
            // Setting the default fires the listener above, so the labels and the warning are
            // ready before the screen is shown.
            registrationServerSelect.setValue(defaultRegistrationServerId);
            // Option 0 is preselected, so Finish always has a link choice.
            linkOptions.setValue(0);
            screenLayout.add(registrationServerLayout, linkOptions, warningHtml);
        }
    }
}
