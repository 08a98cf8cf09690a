/*
 * Shows a filterable grid of trigger routers, each pairing a table capture (a Trigger) with a
 * Router, and gates the new, edit, delete and auto-create actions on the console user's
 * privileges. onRefresh fills two Select filters, one listing group links in use and one listing
 * router IDs. fillGrid then narrows the service's trigger routers by those filters and by the
 * search text before passing them to updateItems. init must run before onRefresh, addButtonsRight
 * and fillGrid, since it creates the Selects they read. The inner dialog is a two-step wizard:
 * pick captures or routers, then pick what to link them to, with selectedItems carrying the first
 * step's choice into the second.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.MultiSelectionEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class TableRoutingEditPanel extends AbstractGridPanel<TriggerRouter> {

    private static final long serialVersionUID = 1L;

    /**
     * Filter drop-downs whose current values fillGrid reads; each holds a "Show All" entry at
     * index zero followed by the sorted values.
     */
    private Select<String> groupLinkSelect;
    private Select<String> routerIdSelect;
    /**
     * Listeners are kept in fields so onRefresh can register them again after it removes them
     * while repopulating the Selects.
     */
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> groupLinkListener;
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> routerIdListener;
    /**
     * Handles for the current listener registrations; null until the first onRefresh registers the
     * listeners.
     */
    private Registration groupLinkRegistration;
    private Registration routerIdRegistration;

    public TableRoutingEditPanel(ConsoleController controller) {
        super("Table routing will link table capture and routers.", controller);        
    }

    @Override
    public void init() {
        super.init();
        // The null guard keeps a repeated init from creating a second pair of Selects and
        // listeners. The listeners are only built here; onRefresh attaches them.
        if (groupLinkSelect == null) {
            groupLinkSelect = new Select<>();
            groupLinkSelect.setEmptySelectionAllowed(false);
            groupLinkSelect.setWidth("13em");
            groupLinkSelect.getStyle().set("margin", "0");
            groupLinkListener = event -> onGroupLinkChanged(event);

            routerIdSelect = new Select<>();
            routerIdSelect.setEmptySelectionAllowed(false);
            routerIdSelect.setWidth("13em");
            routerIdSelect.getStyle().set("margin", "0 16px");
            routerIdListener = event -> onRouterIdChanged(event);
        }
    }

    @Override
    public String getNewTitle() {
        return "New Table Router";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Table Routing";
    }

    @Override
    public String getTitleKey() {
        return "Table Routing";
    }

    /**
     * Label taken from TriggerRouter.toString; getId uses it as the item id.
     */
    protected String getRouterLabel(TriggerRouter routing) {
        return routing.toString();
    }

    @Override
    protected void addButtonsRight(FlexLayout buttonLayout) {
        // Relies on init having created both Selects; before that the fields are null.
        buttonLayout.add(groupLinkSelect, routerIdSelect);
    }
    
    @Override
    protected boolean isDeleteEnabled(StringBuilder buttonTooltipBuilder) {
        // Delete needs a non-empty grid selection as well as write privilege. With nothing
        // selected it returns false and leaves the tooltip builder untouched.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {  
                return true;
            } else {
                // Falls back to "unknown" so the tooltip never shows a null role.
                String consoleRoleId = "unknown"; 
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                buttonTooltipBuilder.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        consoleRoleId));
                return false;
            }    
        } else {
            return false;    
        }
    }
    
    @Override
    protected boolean isNewEnabled(StringBuilder buttonTooltipBuilder) {
        // Unlike delete, new does not depend on the selection; a missing write privilege returns
        // false and appends the role message to the tooltip.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown"; 
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            buttonTooltipBuilder.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        } 
    }

    @Override
    protected boolean isEditEnabled(StringBuilder buttonTooltipBuilder) {
        // Same privilege rule as new: write access to table editing, with the role named in the
        // tooltip when it is lacking.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown"; 
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            buttonTooltipBuilder.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }
    
    @Override
    protected boolean gridCanBeModified() {
        // Read access to either privilege counts, so a user who may only auto-create tables still
        // gets a modifiable grid.
        if (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables") ||
            controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRefresh(Object... args) {
        super.onRefresh(args);
        
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
        // Remembers the user's current filter choices so that repopulating the Selects below keeps
        // them. On the first refresh the value is null and falls back to the "Show All" entry.
        String selectedGroupLink = groupLinkSelect.getValue();
        selectedGroupLink = selectedGroupLink == null ? controller.getMessage("Show All Group Links") : selectedGroupLink;

        // Detaching the listener first means the setItems and setValue calls below do not reach
        // onGroupLinkChanged, and so do not call refreshUI while this refresh is running.
        if (groupLinkRegistration != null) {
            groupLinkRegistration.remove();
        }
        List<String> groups = new ArrayList<>();
        if (triggerRouters != null) {
            // Lists only the configured group links that at least one trigger router's Router
            // uses. Example: trigger routers on links A->B and C->D with a third link E->F
            // configured but unused gives the entries A->B and C->D.
            Iterator<NodeGroupLink> it = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false).iterator();
            while (it.hasNext()) {
                NodeGroupLink link = it.next();
                if (triggerRouters.stream().anyMatch(s -> s.getRouter().getNodeGroupLink().equals(link))) {
                    groups.add(link.toString());
                }
            }
            // Sorts the links' string forms in natural order; the "Show All" entry goes in after
            // sorting so it stays first.
            groups.sort(null);
        }
        groups.add(0, controller.getMessage("Show All Group Links"));
        groupLinkSelect.setItems(groups);
        groupLinkSelect.setValue(selectedGroupLink);
        // Registration is stored so the next refresh can remove it before repopulating.
        groupLinkRegistration = groupLinkSelect.addValueChangeListener(groupLinkListener);
        
        String selectedRouterId = routerIdSelect.getValue();
        selectedRouterId = selectedRouterId == null ? controller.getMessage("Show All Router IDs") : selectedRouterId;

        // Same pattern as the group links: the listener is detached so repopulating does not
        // trigger refreshUI.
        if (routerIdRegistration != null) {
            routerIdRegistration.remove();
        }
        List<String> routers = new ArrayList<>();
        if (triggerRouters != null) {
            Iterator<TriggerRouter> it = triggerRouters.iterator();
            while (it.hasNext()) {
                TriggerRouter tr = it.next();
                // Keeps each router ID once; three trigger routers with IDs r1, r2, r1 give the
                // entries r1 and r2.
                if (!routers.contains(tr.getRouterId())) {
                    routers.add(tr.getRouterId());
                }
            }
            routers.sort(null);
        }
        // Index zero is reserved for "Show All", matching the check in fillGrid.
        routers.add(0, controller.getMessage("Show All Router IDs"));
        routerIdSelect.setItems(routers);
        routerIdSelect.setValue(selectedRouterId);
        routerIdRegistration = routerIdSelect.addValueChangeListener(routerIdListener);
    }

    @Override
    protected AbstractEditForm<TriggerRouter> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the grid's current selection together with the new and delete flags.
        return new TriggerRouterForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class gives one column per TriggerRouter property, keyed
        // by property name; hideColumns relies on those keys.
        grid = new Grid<TriggerRouter>(TriggerRouter.class);
    }   
    
    @Override
    protected void fillGrid(Grid grid) {
        
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        // itemList is shared with the base class and is emptied before the search branch adds rows
        // to it.
        if (itemList != null) {
            itemList.clear();   
        }
        List<TriggerRouter> listTrRouter = triggerRouterService.getTriggerRouters(true);

        String selectedGroupLink = groupLinkSelect.getValue();

        // A group link filter applies only when the Select holds a real value, that is, neither
        // null nor the "Show All" message. A row matches when its link's toString equals the
        // selected text, the same form onRefresh put in the list.
        if (!controller.getMessage("Show All Group Links").equals(selectedGroupLink) && 
                selectedGroupLink != null) {  
            List<TriggerRouter> listFiltered = new ArrayList<TriggerRouter>();
            for (TriggerRouter tr : listTrRouter) {
                if (tr.getRouter().getNodeGroupLink().toString().equals(selectedGroupLink)) {
                    listFiltered.add(tr);
                }
            }
            listTrRouter = listFiltered;  
        }

        String selectedRouterId = routerIdSelect.getValue();

        // The router ID filter runs on the output of the group link filter, so both conditions
        // must hold.
        if (!controller.getMessage("Show All Router IDs").equals(selectedRouterId) && 
                selectedRouterId != null) {  
            List<TriggerRouter> listFiltered = new ArrayList<TriggerRouter>();
            for (TriggerRouter tr : listTrRouter) {
                if (tr.getRouterId().equals(selectedRouterId)) {
                    listFiltered.add(tr);
                }
            }
            listTrRouter = listFiltered;  
        }

        String searchValue = searchField.getValue();
        // With a search value, a row is kept when at least one of five fields passes
        // CommonUiUtils.isFilteredOut: source table, source group, target group, capture ID or
        // router ID. Example: a search for "orders" keeps a row whose source table matches even
        // when its router ID does not.
        if (!StringUtils.isBlank(searchValue)) {
            for (TriggerRouter tr : listTrRouter) {
                Trigger trigger = tr.getTrigger();
                Router router = tr.getRouter();
                NodeGroupLink nodeGroupLink = router.getNodeGroupLink();
                if (!CommonUiUtils.isFilteredOut(trigger.getSourceTableName(), searchValue) ||
                    !CommonUiUtils.isFilteredOut(nodeGroupLink.getSourceNodeGroupId(), searchValue) ||
                    !CommonUiUtils.isFilteredOut(nodeGroupLink.getTargetNodeGroupId(), searchValue) ||
                    !CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue) || 
                    !CommonUiUtils.isFilteredOut(router.getRouterId(), searchValue)) {
                    itemList.add(tr);
                }
            }
        } else {
            // Without a search value, itemList becomes the filtered list itself instead of a copy.
            itemList = listTrRouter;
        }

        updateItems(itemList);
    }

    @Override
    protected Map<String,String> getVisibleGridColumns(){
        // LinkedHashMap keeps the entries in insertion order: property path mapped to header
        // label.
        Map<String,String> items = new LinkedHashMap<>();
        items.put("trigger.triggerId","CaptureID");
        items.put("router.routerId","RouterID");
        items.put("trigger.sourceTableName","Source Table");
        items.put("router.nodeGroupLink.sourceNodeGroupId","Source Group");
        items.put("router.nodeGroupLink.targetNodeGroupId","Target Group");
        items.put("enabled","Enabled");
        items.put("initialLoadOrder","Initial Load Order");
        items.put("initialLoadSelect","Initial Load Select");
        items.put("initialLoadDeleteStmt","Initial Load Delete");
        items.put("dataRefreshType","Data Refresh Type");
        return items;
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
       
        Button autoCreate = new Button(controller.getMessage("Auto Create..."));
        autoCreate.getStyle().set("margin", "4px");
        autoCreate.addClickListener(event -> onAutoCreateClick(event));
        
        // A user with write privilege gets an enabled button. One with only read privilege gets it
        // disabled with a tooltip naming the role. One with neither never gets it added.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
            autoCreate.setEnabled(true);
        } else {
            autoCreate.getElement().setAttribute("title", 
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole())); 
            autoCreate.setEnabled(false);
        }
        
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            buttonLayout.add(autoCreate);
        }
        
    }

    @Override
    protected String getKeyColumn() {
        return "identifier";
    }

    @Override
    protected String[] getFilterColumns() {
        // The same five property paths that the search in fillGrid matches against.
        return new String[]{"trigger.sourceTableName", "router.nodeGroupLink.sourceNodeGroupId", "router.nodeGroupLink.targetNodeGroupId", "trigger.triggerId", "router.routerId"};
    }

    @Override
    protected void hideColumns() {
        // Each key must name an existing column; Grid.getColumnByKey returns null for an unknown
        // key, and this call would then fail.
        this.grid.getColumnByKey("enabled").setVisible(false);
        this.grid.getColumnByKey("initialLoadOrder").setVisible(false);
        this.grid.getColumnByKey("initialLoadSelect").setVisible(false);
        this.grid.getColumnByKey("initialLoadDeleteStmt").setVisible(false);
        this.grid.getColumnByKey("dataRefreshType").setVisible(false);
        this.grid.getColumnByKey("lastUpdateTime").setVisible(false);
        this.grid.getColumnByKey("lastUpdateBy").setVisible(false);
        this.grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_routing";
    }

    @Override
    protected String getId(TriggerRouter item) {
        // Items are identified by TriggerRouter.toString through getRouterLabel.
        return getRouterLabel(item);
    }
    
    private void onAutoCreateClick(ClickEvent event) {
        // The wizard opens only when checkLicenseViolations returns false.
        if (!controller.checkLicenseViolations(0, 1, null)) {
            TableRoutingAutoCreateWindow autoCreateWindow = new TableRoutingAutoCreateWindow();
            autoCreateWindow.showAtSize(.6);
        }
    }
    
    /**
     * Both filter handlers only trigger refreshUI; the new filter values are read in fillGrid.
     */
    private void onRouterIdChanged(AbstractField.ComponentValueChangeEvent event) {
        refreshUI();
    } 
    
    private void onGroupLinkChanged(AbstractField.ComponentValueChangeEvent event) {
        refreshUI();
    }
     
    /**
     * Two-step wizard dialog. Step one lists captures or routers in itemGrid and collects the
     * choice in selectedItems. onNext replaces the grid with a second screen and redirects Select
     * All and Select None to it. onPrevious restores step one, and onSave invokes the second
     * screen as a Callback.
     */
    class TableRoutingAutoCreateWindow extends ResizableDialog {
        
        private static final long serialVersionUID = 1L;
        
        Grid<Object> itemGrid;
        /**
         * The step-one choice, held apart from the grid selection because a search or a source
         * type change reloads the grid's items.
         */
        Set<Object> selectedItems = new HashSet<Object>();
        TextField searchField;
        /**
         * Kept so onNext and onPrevious can remove the current Select All and Select None handlers
         * and attach the handlers for the other step.
         */
        Registration selectAllRegistration;
        Registration selectNoneRegistration;
        RadioButtonGroup<String> sourceTypeGroup;
        VerticalLayout gridContainer;
        Button selectAllButton, selectNoneButton;
        Button nextButton = new Button("Next");
        Button previousButton = new Button("Previous");
        Button saveButton = new Button("Save");
        
        /**
         * These strings are both the radio button labels and the values compared in rebuildGrid,
         * onNext and onSearchChanged.
         */
        public static final String CAPTURE_OPTION = "Table Capture";
        public static final String ROUTERS_OPTION = "Routers";
        Span instructionSpan = new Span();;
        ComponentEventListener<ClickEvent<Button>> selectNoneListener;
        ComponentEventListener<ClickEvent<Button>> selectAllListener;

        public TableRoutingAutoCreateWindow() {
            super("Auto Create Table Routing");
            gridContainer = new VerticalLayout();
            gridContainer.setSizeFull();
            gridContainer.getStyle().set("padding", "16px 0");
            innerContent.getStyle().set("margin", "16px 0 0 0");
            innerContent.add(instructionSpan);
            sourceTypeGroup = new RadioButtonGroup<String>();
            sourceTypeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            sourceTypeGroup.setItems(CAPTURE_OPTION, ROUTERS_OPTION);
            // The value is set before the change listener is added, so this initial choice does
            // not trigger rebuildGrid.
            sourceTypeGroup.setValue(CAPTURE_OPTION);
            sourceTypeGroup.addValueChangeListener(event -> onSourceTypeChanged(event));
            searchField = ButtonFactory.createSearchField();
            searchField.addValueChangeListener(event -> onSearchChanged(event));
            selectAllButton = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            selectAllListener = event -> onSelectAll(event);
            this.selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
            List<Component> leftComponentList = new ArrayList<Component>();
            leftComponentList.add(selectAllButton);
            selectNoneButton = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            selectNoneListener = event -> onSelectNone(event);
            this.selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
            leftComponentList.add(selectNoneButton);
            // Step one starts with Previous disabled and Save hidden; onNext and onPrevious swap
            // these states.
            previousButton.setEnabled(false);
            saveButton.setVisible(false);
            nextButton.getElement().setAttribute("theme", "primary");
            saveButton.getElement().setAttribute("theme", "primary");
            // Runs after sourceTypeGroup has a value and gridContainer exists, because rebuildGrid
            // reads the first and fills the second.
            rebuildGrid();
            nextButton.addClickListener(event -> onNext(event));
            previousButton.addClickListener(event -> onPrevious(event));
            saveButton.addClickListener(event -> onSave(event));
            Button cancelButton = new Button("Cancel");
            cancelButton.addClickListener(event -> onCancel(event));
            HorizontalLayout upperLayout = new HorizontalLayout(sourceTypeGroup);
            upperLayout.addAndExpand(new Span());
            upperLayout.add(searchField);
            upperLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
            innerContent.add(upperLayout, gridContainer);
            innerContent.expand(gridContainer);
            buildButtonFooter(
                    leftComponentList, 
                    cancelButton, 
                    previousButton, 
                    nextButton,
                    saveButton);
        }
        
        protected void updateNextButton() {
            // Next is enabled only when selectedItems is non-empty, and it is made visible again
            // even if a step-two handler hid it.
            nextButton.setEnabled(!selectedItems.isEmpty());
            nextButton.setVisible(true);
        }
        
        /**
         * Public; onNext hands this dialog to the step-two screens.
         */
        public void setSaveEnabled(boolean enabled) {
            this.saveButton.setEnabled(enabled);
        }
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
        protected void rebuildGrid() {
            // Every rebuild empties the step-one choice, so switching the source type or going
            // back with Previous leaves Next disabled until something is picked.
            selectedItems.clear();
            // A fresh grid is created each time, since the column and item type differ between
            // captures and routers.
            itemGrid = new Grid();
            itemGrid.setHeight("91px");
            itemGrid.setWidthFull();
            itemGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            itemGrid.addItemClickListener(event -> onItemClick(event));
            ((GridMultiSelectionModel)itemGrid.getSelectionModel()).addMultiSelectionListener(this::onSelectionChanged);

            ISymmetricEngine engine = controller.getSymmetricEngine();
            ITriggerRouterService triggerService = engine.getTriggerRouterService();
                       
            // The column reads the trigger ID, and the items are all triggers from the service.
            if (sourceTypeGroup.getValue().equals(CAPTURE_OPTION)) {
                instructionSpan.setText("Please choose the Table Capture for which you would like to link Routers.");
                itemGrid.addColumn(trigger -> ((Trigger)trigger).getTriggerId())
                    .setHeader(controller.getMessage("Identifier"));
                List<Trigger> triggers = triggerService.getTriggers();
                itemGrid.setItems(triggers.toArray());
                for (Trigger t : triggers) {
                    for (Object sel : selectedItems) {
                        if (sel instanceof Trigger) {
                            if (((Trigger)sel).getTriggerId().equals(t.getTriggerId())) {
                                itemGrid.select(t);
                            }
                        }
                    }
                }
            } else { // ROUTERS
                // The router branch mirrors the capture branch, with the router ID as the only
                // column.
                instructionSpan.setText("Please choose the Routers for which you would like to link Table Capture.");
                itemGrid.addColumn(router -> ((Router)router).getRouterId())
                    .setHeader(controller.getMessage("Router Id"));
                List<Router> routers = triggerService.getRouters();
                itemGrid.setItems(routers.toArray());
                for (Router r : routers) {
                    if (!selectedItems.isEmpty()) {
                        for (Object sel : selectedItems) {
                            if (sel instanceof Router) {
                                if (((Router)sel).getRouterId().equals(r.getRouterId())) {
                                    itemGrid.select(r);
                                }
                            }
                        }
                    }
                }
            }
            
            // Replaces whatever the container held, the old grid or a step-two screen, with the
            // new grid.
            gridContainer.removeAll();
            gridContainer.add(itemGrid);
            updateNextButton();
        }
        
        protected Checkbox buildCheckbox() {
            Checkbox selected = new Checkbox();
            selected.addValueChangeListener(event -> onCheckboxChanged(event));
            return selected;
        }

        private void onCheckboxChanged(AbstractField.ComponentValueChangeEvent event) {
            updateNextButton();
        }
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private void onSelectionChanged(MultiSelectionEvent event) {
            // Only client-side changes are mirrored into selectedItems. The code that selects rows
            // programmatically (onSelectAll, onItemClick, onSearchChanged) updates selectedItems
            // itself.
            if (event.isFromClient()) {
                selectedItems.addAll(event.getAddedSelection());
                selectedItems.removeAll(event.getRemovedSelection());
            }
            updateNextButton();
        }
                
        @SuppressWarnings({ "deprecation" })
        private void onItemClick(ItemClickEvent event) {
            // Clicking a row in a column makes it the only selection: the rows currently selected
            // leave both the grid and selectedItems, and the clicked item is added back. Example:
            // with A and B selected, clicking C leaves only C.
            if (event.getColumn() != null) {
                selectedItems.removeAll(itemGrid.getSelectedItems());
                this.itemGrid.deselectAll();
                ((Grid)this.itemGrid).select(event.getItem());
                selectedItems.add(event.getItem());
            }
            updateNextButton();
        }
        
        private void onCancel(ClickEvent event) {
            close();
        }
        
        private void onSave(ClickEvent event) {
            ((Callback)gridContainer.getComponentAt(0)).invoke(TableRoutingEditPanel.this);
            close();
        }
        
        @SuppressWarnings({ "unchecked" })
        private void onPrevious(ClickEvent event) {
            // Both step-two handlers are removed and the step-one handlers attached again, so
            // Select All and Select None act on itemGrid once more.
            selectNoneRegistration.remove();
            selectAllRegistration.remove();
            selectAllListener = clickEvent -> {onSelectAll(clickEvent);};
            this.selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
            selectNoneListener = clickEvent -> {onSelectNone(clickEvent);};
            this.selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
            previousButton.setEnabled(false);
            nextButton.setVisible(true);
            saveButton.setVisible(false);
            // Restores the step-one controls hidden by onNext, then rebuilds the grid, which also
            // clears selectedItems.
            sourceTypeGroup.setVisible(true);
            searchField.setVisible(true);
            rebuildGrid();
        }
        
        @SuppressWarnings("unchecked")
        private void deselectAllItems(ClickEvent event) {
            itemGrid.deselectAll();
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private void selectAllInGrid(ClickEvent event) {
            List<?> items = (List<?>) itemGrid.getDataProvider().fetch(new Query()).collect(Collectors.toList());
            for (Object i : items) {
                ((Grid)this.itemGrid).select(i);
            }
        }

        @SuppressWarnings("unchecked")
        private void onNext(ClickEvent event) {
            // The option is read before the radio group is hidden; it decides which second screen
            // is built.
            String entryOption = sourceTypeGroup.getValue();
            previousButton.setEnabled(true);
            nextButton.setVisible(false);
            saveButton.setVisible(true);
            sourceTypeGroup.setVisible(false);
            searchField.setVisible(false);
            
            if (entryOption.equals(CAPTURE_OPTION)) {
                // Only Trigger objects from selectedItems are passed on, as the capture set for
                // the router screen.
                List<Trigger> selectedTriggers = new ArrayList<Trigger>();;
                for (Object s : selectedItems) {
                    if (s instanceof Trigger) {
                        selectedTriggers.add((Trigger)s);
                    }
                }
                instructionSpan.setText("Now, choose the Routers you would like to link your Table Capture to.");
                gridContainer.removeAll();
                ChooseRoutersByCaptureLayout screen = new ChooseRoutersByCaptureLayout(controller, this, selectedTriggers);
                gridContainer.add(screen);
                // Select All and Select None are redirected to the new screen; each handler
                // captures this screen instance.
                selectAllRegistration.remove();
                selectAllListener = clickEvent -> {onCapturesAllSelected(screen, clickEvent);};
                this.selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
                selectNoneRegistration.remove();
                selectNoneListener = clickEvent -> {onCapturesNoneSelected(screen, clickEvent);};
                this.selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
            } else {
                // In the router branch, only Router objects from selectedItems go to the
                // capture-choosing screen.
                List<Router> selectedRouters = new ArrayList<Router>();;
                for (Object s : selectedItems) {
                    if (s instanceof Router) {
                        selectedRouters.add((Router)s);
                    }
                }
                instructionSpan.setText("Now, choose the Table Capture you would like to link your Routers to.");
                gridContainer.removeAll();
                ChooseCaptureByRouterScreen screen = new ChooseCaptureByRouterScreen(controller, this, selectedRouters);
                gridContainer.add(screen);
                selectAllRegistration.remove();
                selectAllListener = clickEvent -> {onRoutersAllSelected(screen, clickEvent);};
                this.selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
                selectNoneRegistration.remove();
                selectNoneListener = clickEvent -> {onRoutersNoneSelected(screen, clickEvent);};
                this.selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
            }
        }
        
        private void onRoutersNoneSelected(ChooseCaptureByRouterScreen screen, ClickEvent event) {
            // The step-two handlers keep Next hidden while changing the screen's selection.
            screen.deselectAll();
            nextButton.setVisible(false);
        }

        private void onRoutersAllSelected(ChooseCaptureByRouterScreen screen, ClickEvent event) {
            screen.selectAll();
            nextButton.setVisible(false);
        }
        
        private void onCapturesNoneSelected(ChooseRoutersByCaptureLayout screen, ClickEvent event) {
            screen.clearSelection();
            nextButton.setVisible(false);
        }

        private void onCapturesAllSelected(ChooseRoutersByCaptureLayout screen, ClickEvent event) {
            screen.selectAll();
            nextButton.setVisible(false);
        }

        private void onSelectNone(ClickEvent event) {
            // Clears the step-one choice as well as the grid's selection.
            this.selectedItems.clear();
            this.itemGrid.deselectAll();
        }
        
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private void onSelectAll(ClickEvent event) {
            // Fetches every item the grid's data provider holds, which after a search is only the
            // matching items, and selects each one both in the grid and in selectedItems.
            List<?> items = (List<?>) itemGrid.getDataProvider().fetch(new Query()).collect(Collectors.toList());
            for (Object i : items) {
                this.selectedItems.add(i);
                ((Grid)this.itemGrid).select(i);
            }
        }
        
        @SuppressWarnings({ "rawtypes", "unchecked" })
        private void onSearchChanged(AbstractField.ComponentValueChangeEvent event) {
            
            ISymmetricEngine engine = controller.getSymmetricEngine();
            ITriggerRouterService triggerService = engine.getTriggerRouterService();
            // Builds a fresh list from the service on each keystroke instead of filtering what the
            // grid currently shows.
            List<Object> itemList = new ArrayList<Object>();
            String searchValue = searchField.getValue();
            if (sourceTypeGroup.getValue().equals(CAPTURE_OPTION)) {
                List<Trigger> triggers = triggerService.getTriggers();
                // A blank search restores the full list; otherwise a capture is kept when its ID
                // passes CommonUiUtils.isFilteredOut.
                if (StringUtils.isNotBlank(searchValue)) {
                    for (Trigger trigger : triggers) {
                        if (!CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue)) {
                            itemList.add(trigger);
                        }
                    }
                } else {
                    itemList.addAll(triggers);
                }
               
            } else { // ROUTERS
                List<Router> routers = triggerService.getRouters();
                if (StringUtils.isNotBlank(searchValue)) {
                    for (Router router : routers) {
                        if (!CommonUiUtils.isFilteredOut(router.getRouterId(), searchValue)) {
                            itemList.add(router);
                        }
                    }
                } else {
                    itemList.addAll(routers);
                }
            }
            ((Grid)this.itemGrid).setItems(itemList);
            // After the items are replaced, each remembered choice that is in the new list (judged
            // by List.contains) is selected again, so hiding an item by searching does not drop it
            // from selectedItems.
            for (Object selectedItem : selectedItems) {
                if (itemList.contains(selectedItem)) {
                    ((Grid)this.itemGrid).select(selectedItem);
                }
            }
            // Focus goes back to the search field so typing can continue.
            searchField.focus();
        }

        @SuppressWarnings("unchecked")
        private void onSourceTypeChanged(AbstractField.ComponentValueChangeEvent event) {
            // Switching between captures and routers rebuilds the grid, which also discards the
            // current choice.
            rebuildGrid();
        }       
    }
}
