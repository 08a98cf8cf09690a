/*
 * Base Vaadin layout for the SSO settings tabs, where a target selector decides which parameter
 * scope is read and written: the local node's external id, every node, or one node group. refresh
 * rebuilds the selector when needed and then asks the subclass to redraw through loadContent,
 * which reads values with getParameters and stores them with saveParameters. The inner dialog
 * edits a role group map held in a text area as comma-joined quoted group==role pairs. It parses
 * the map when built and writes the complete rows back on apply.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.FormDialog;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Subclasses supply loadContent and call refresh to fill the selector and content.
 */
public abstract class AbstractSsoTab extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected ConsoleController controller;

    protected IParameterService parameterService;

    protected Select<String> targetNodes;

    /**
     * Holds the label chosen in the selector; any value other than externalIdTarget or allTarget
     * is treated as a node group id.
     */
    protected String selectedTarget;
    protected String externalIdTarget;
    protected String allTarget;
    
    protected TextArea textArea = new TextArea();

    protected RoleGroupMapDialog roleGroupMapDialog;
    /**
     * Only cleared here, by the text area blur listener, and only while the role group map dialog
     * is not showing.
     */
    protected boolean roleGroupMapOpen;
    
    public AbstractSsoTab(ConsoleController controller) {
        this.controller = controller;
        this.parameterService = controller.getSymmetricEngine().getParameterService();
        allTarget = controller.getMessage("All");
        targetNodes = new Select<String>();
        targetNodes.setWidth("16em");
        targetNodes.setLabel(controller.getMessage("Target Nodes"));
        targetNodes.setEmptySelectionAllowed(false);
        // Blank values are ignored, so selectedTarget keeps its last real choice; a non-blank
        // choice reloads both the selector and the content.
        targetNodes.addValueChangeListener((HasValue.ValueChangeListener) event -> {
            String selected = (String)event.getValue();
            if (StringUtils.isNotBlank(selected)) {
                selectedTarget = selected;
                refresh();
            }
        });
        add(targetNodes);
        
        // Blur also fires when focus moves into the dialog, hence the check on the dialog's open
        // state.
        textArea.addBlurListener((ComponentEventListener) event -> {
            // This makes sure that we don't clear the roleGroupMapOpen value while the Role Group Map dialog is open.
            if (roleGroupMapDialog == null || !roleGroupMapDialog.isOpened()) {
                roleGroupMapOpen = false;
            }
        });
    }

    /**
     * The target list goes first because it sets selectedTarget, which getParameters dereferences
     * during loadContent.
     */
    protected void refresh() {
        loadTargetNodes();
        loadContent();
    }

    protected void loadTargetNodes() {
        // The list is rebuilt only on first load or when the engine's external id no longer
        // matches the stored label; otherwise the user's current choice is kept. For external id
        // "n1" the items become "n1 only", the All label, then any node group ids.
        String externalIdOnly = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
        if (selectedTarget == null || !externalIdOnly.equals(externalIdTarget)) {
            externalIdTarget = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
            selectedTarget = externalIdTarget;
            List<String> targets = new ArrayList<String>();
            targets.add(externalIdTarget);
            targets.add(allTarget);
            
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            // Node group targets are offered only on the registration server.
            if (nodeService.isRegistrationServer()) {
                IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
                List<NodeGroup> groups = configurationService.getNodeGroups();
                for (NodeGroup group : groups) {
                    targets.add(group.getNodeGroupId());
                }
            }
                        
            targetNodes.setItems(targets);
            // Setting the value fires the value listener, which calls refresh again; that second
            // pass finds the label unchanged and skips the rebuild, so the recursion stops.
            targetNodes.setValue(externalIdTarget);
        }
    }

    protected abstract void loadContent();

    /**
     * Requires selectedTarget to be set, so loadTargetNodes must have run. The external id choice
     * reads every effective parameter, All reads stored rows for ALL/ALL, and a node group reads
     * rows for ALL external ids in that group.
     */
    protected TypedProperties getParameters() {
        TypedProperties allProperties = null;
        
        if (selectedTarget.equals(externalIdTarget)) {
            allProperties = parameterService.getAllParameters();
        } else if (selectedTarget.equals(allTarget)) {
            allProperties = parameterService.getDatabaseParameters("ALL", "ALL");
        } else {
            allProperties = parameterService.getDatabaseParameters("ALL", selectedTarget);
        }
        
        return allProperties;
    }
    
    /**
     * The scope mirrors getParameters: the external id choice saves under this node's external id
     * and group, All under ALL/ALL, and a group under ALL plus that group id. The console user id
     * is passed with the save.
     */
    protected void saveParameters(Map<String, Object> parameterMap, String eventCode, String eventValue) {
        String externalId = "ALL";
        String nodeGroupId = "ALL";
        
        if (selectedTarget.equals(externalIdTarget)) {
            externalId = parameterService.getExternalId();
            nodeGroupId = parameterService.getNodeGroupId();
        } else if (!selectedTarget.equals(allTarget)) {
            nodeGroupId = selectedTarget;
        }
        
        parameterService.saveParameters(externalId, nodeGroupId, parameterMap, controller.getConsoleUser().getUserId());
        
        // An event is logged only when eventCode is non-null, with the local node id as both
        // source and target.
        if (eventCode != null) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                    eventCode, nodeId, nodeId, null, eventValue));
        }
    }
    
    /**
     * Edits the role group map as grid rows and copies the joined result back into the given text
     * area.
     */
    class RoleGroupMapDialog extends FormDialog {

        private static final long serialVersionUID = 1L;
        private TextArea roleGroupMapField;
        private Span descriptionSpan;
        private Grid<RoleGroupMapItem> itemGrid;
        private List<RoleGroupMapItem> items = new ArrayList<RoleGroupMapItem>();
        private Binder<RoleGroupMapItem> binder;
        private TextField groupField;
        private String currentValue;
        
        
        /**
         * descriptionSpan, binder, groupField and itemGrid are used here without being assigned in
         * this constructor; addComponentsToLayout is where they are created.
         */
        public RoleGroupMapDialog(String description, String groupName, TextArea roleGroupMapField, Consumer<Boolean> shortcutToggler) {
            super(AbstractSsoTab.this.controller, "Configure Role Group Map");
            this.roleGroupMapField = roleGroupMapField;
            setWidth("900px");
            descriptionSpan.setText(description);
            if (shortcutToggler != null) {
                // shortcutToggler is told true or false each time the dialog opens or closes.
                this.addOpenedChangeListener((ComponentEventListener & Serializable)event -> {
                    shortcutToggler.accept(((com.vaadin.flow.component.dialog.Dialog.OpenedChangeEvent)event).isOpened());
                });
            }
            
            cancelButton.setVisible(true);
            
            // Each CSV token from the text area becomes one row, parsed by RoleGroupMapItem's
            // string constructor.
            currentValue = roleGroupMapField.getValue();
            
            if (currentValue != null) {
                String[] mapItemArray = CsvUtils.tokenizeCsvData(currentValue);
                if (mapItemArray != null) {
                    for (String mapItem : mapItemArray) {
                        items.add(new RoleGroupMapItem(mapItem));
                    }
                }
            }
            
            // The group column is bound here rather than in addComponentsToLayout because its
            // header and required message depend on groupName.
            binder.forField(groupField)
            .asRequired(controller.getMessage("%s is required.", groupName))
            .bind(
                    (ValueProvider<RoleGroupMapItem, String>)(item -> item.getGroup()),
                    (Setter<RoleGroupMapItem, String> & Serializable) ((item, value) -> item.setGroup(value))
            );
            itemGrid.getColumnByKey("group").setHeader(groupName);
            
            itemGrid.setItems(items);
        }
        
        @Override
        protected void addComponentsToLayout(VerticalLayout layout) {
            descriptionSpan = new Span();
            descriptionSpan.setWidthFull();
            
            // Appends an empty row and resets the grid items so it appears.
            Button addButton = new Button(controller.getMessage("+"),
                    (ComponentEventListener) event -> {
                        items.add(new RoleGroupMapItem());
                        itemGrid.setItems(items);});

            Button deleteButton = new Button(controller.getMessage("-"), (ComponentEventListener)event ->  {
                if (!itemGrid.getSelectedItems().isEmpty()) {
                    // Only the first selected row is removed; the editor is then saved so it stops
                    // holding the deleted row.
                    items.remove(itemGrid.getSelectedItems().iterator().next());
                    itemGrid.setItems(items);
                    itemGrid.getEditor().save();
                }
            });
            // Stays disabled until the selection listener sees a selected row.
            deleteButton.setEnabled(false);

            HorizontalLayout builderButtonLayout = new HorizontalLayout(addButton, deleteButton);
            builderButtonLayout.setSpacing(true);
            
            itemGrid = new Grid<RoleGroupMapItem>();
            itemGrid.setHeight("300px");
            itemGrid.setWidthFull();
            
            binder = new Binder<>();
            // Attaching the binder to the grid editor makes row edits go through the setters below
            // into the items list.
            itemGrid.getEditor().setBinder(binder);

            groupField = new TextField();
            groupField.setWidthFull();
            itemGrid.addColumn((ValueProvider<RoleGroupMapItem, String> & Serializable) (item -> item.getGroup()))
                .setEditorComponent(groupField).setKey("group");
            
            // Role choices are the console role ids, sorted case-insensitively.
            List<String> roleList = controller.getConsoleUserService()
                    .findConsoleRoles().stream()
                    .map(role -> role.getRoleId())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            Select<String> roleField = new Select<>();
            roleField.setItems(roleList);
            roleField.setWidthFull();

            binder.forField(roleField)
                    .asRequired(controller.getMessage("%s is required.", "Console Role ID"))
                    .bind(item -> item.getRole(),
                            (Setter<RoleGroupMapItem, String>  & Serializable)((item, value) -> item.setRole(value)));

            itemGrid.addColumn((ValueProvider<RoleGroupMapItem, String> & Serializable)(item -> item.getRole()))
            .setEditorComponent(roleField).setHeader(controller.getMessage("Console Role ID"));
                
            itemGrid.addSelectionListener((SelectionListener<Grid<RoleGroupMapItem>, RoleGroupMapItem> & Serializable)(event -> deleteButton.setEnabled
                    (!event.getAllSelectedItems().isEmpty())));
            
            for (com.vaadin.flow.component.grid.Grid.Column<RoleGroupMapItem> column : itemGrid.getColumns()) {
                column.setResizable(true);
            }
            
            CommonUiUtils.configureEditor(itemGrid);
            
            layout.add(descriptionSpan, builderButtonLayout, itemGrid);
        }
        
        @Override
        protected boolean apply() {
            // Rows missing a group or a role are dropped without warning. Two complete rows give
            // "\"Admins==admin\",\"Ops==read\"", using each item's toString.
            currentValue = StringUtils.join(items.stream().filter(item -> item.isComplete()).collect(Collectors.toList()), ",");
            roleGroupMapField.setValue(currentValue);
            return super.apply();
        }

    }
    
    /**
     * One group-to-role pair, parsed from and written back to the group==role form.
     */
    class RoleGroupMapItem {
        private String group;
        private String role;
        
        public RoleGroupMapItem() {}
        
        public RoleGroupMapItem(String item) {
            // The -1 limit keeps trailing empty parts: "Admins==admin" gives group Admins and role
            // admin, "Admins==" gives an empty role, and "Admins" leaves role null.
            String[] splitItem = item.split("==", -1);
            group = splitItem[0];
            if (splitItem.length > 1) {
                role = splitItem[1];
            }
        }
        
        public String getGroup() {
            return group;
        }
        
        public void setGroup(String group) {
            this.group = group;
        }
        
        public String getRole() {
            return role;
        }
        
        public void setRole(String role) {
            this.role = role;
        }
        
        public boolean isComplete() {
            // True only when both group and role are non-blank, so apply skips any row for which
            // this is false.
            return StringUtils.isNoneBlank(group, role);
        }
        
        @Override
        public String toString() {
            // A null part would print as null, but apply serializes only complete items.
            return "\"" + group + "==" + role + "\"";
        }
    }

}
