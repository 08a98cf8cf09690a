/*
 * Builds the console panel that manages table transforms. It lists transform tables from the
 * transform service and gates new, edit, delete, auto-create and column editing on the console
 * user's read and write privileges. Two inner views hang off it. The auto-create dialog lists
 * enabled trigger routers for a chosen group link and saves one extract-point transform per
 * selected router, optionally with a column mapping for each table column. The column editor tab
 * loads the columns of every selected transform, shows only the columns they share, and on save
 * writes that shared list back into each transform along with its own unshared columns.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.dnd.GridDragEndEvent;
import com.vaadin.flow.component.grid.dnd.GridDragStartEvent;
import com.vaadin.flow.component.grid.dnd.GridDropEvent;
import com.vaadin.flow.component.grid.dnd.GridDropLocation;
import com.vaadin.flow.component.grid.dnd.GridDropMode;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.TabSheet;

/**
 * Grid panel whose rows are transform tables tied to a node group link. The superclass supplies
 * the grid, search field, item list, tab helpers and the create/edit/delete flow; this class fills
 * in the transform-specific hooks.
 */
public class TransformEditPanel extends AbstractGridPanel<TransformTableNodeGroupLink> implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * Created in addButtonsMiddle, so it is null until that hook has run, which is why every
     * handler below checks for null. It is always created, even when the user lacks read privilege
     * and it is never added to the layout.
     */
    Button editColumnsButton;

    /**
     * Enter binding that opens the column editor. The tab listener in init removes it and sets it
     * to null while another tab is selected, so null means Enter currently does nothing here.
     */
    ShortcutRegistration enterShortcut;

    /**
     * Makes the body of init run only once. Each repeated call would otherwise stack another
     * click, Enter, selection and tab handler on the same grid.
     */
    boolean firstInit = true;

    /**
     * The first argument is the help text the superclass shows for this panel.
     */
    public TransformEditPanel(ConsoleController controller) {
        super("A transformation is a mapping from one table definition to another.  "
                + "After you create a 'New' transform, use 'Edit Columns' to map "
                + "columns.  While editing columns, drag and drop rows to reorder them.", controller);
    }

    @Override
    public void init() {
        // The superclass sets up the grid and its default handlers first. The block below then
        // swaps the default click and Enter registrations for this panel's own.
        super.init();
        if (firstInit) {
            itemClickListenerRegistration.remove();
            // A single click makes the clicked row the only selection, even in a multi-select
            // grid. A double click also opens the column editor, but only once the Edit Columns
            // button exists.
            grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TransformTableNodeGroupLink>> & Serializable) event -> {
                grid.deselectAll();
                grid.select(event.getItem());                
                if (editColumnsButton != null && event.getClickCount() == 2 && event.getItem() != null) {
                    editSelectedColumns();
                }
            });
            
            // Enter acts only when exactly one row is selected. It goes through the button's
            // click, so the button's enabled state and the visibility check in editSelectedColumns
            // still apply.
            defaultEnterRegistration.remove();
            enterShortcut = Shortcuts.addShortcutListener(TransformEditPanel.this, (Command & Serializable)() -> {
                if (editColumnsButton != null && grid.getSelectedItems().size() == 1) {
                    editColumnsButton.click();
                }                
            }, Key.ENTER).listenOn(grid);

            // Keeps the button in step with the selection. It is enabled when at least one row is
            // selected and the user may write "Edit Columns". For example, two selected rows with
            // write privilege enable it, and the editor then opens one tab covering both
            // transforms.
            grid.addSelectionListener((SelectionListener<Grid<TransformService.TransformTableNodeGroupLink>, TransformService.TransformTableNodeGroupLink> & Serializable) event -> {
                if (editColumnsButton != null) {
                    editColumnsButton.setEnabled(!grid.getSelectedItems().isEmpty()
                            && controller.getConsoleUser().hasPrivilegeWrite("Edit Columns"));
                }                
            });

            // Enter stays bound only while the main tab is showing, so pressing Enter inside a
            // column editor tab does not open yet another editor. Leaving the main tab removes the
            // binding. Returning to it re-creates the binding on the grid itself, and only if none
            // exists.
            addSelectedTabChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent> & Serializable) event -> {
                if (mainTab != null && mainTab.equals(event.getSelectedTab())) {
                    if (enterShortcut == null) {
                        enterShortcut = Shortcuts.addShortcutListener(grid, (Command & Serializable)() -> {
                            if (editColumnsButton != null && grid.getSelectedItems().size() == 1) {
                                editColumnsButton.click();
                            }                            
                        }, Key.ENTER);
                    }
                } else {
                    if (enterShortcut != null) {
                        enterShortcut.remove();
                        enterShortcut = null;
                    }
                }
            });
            firstInit = false;
        }
    }

    @Override
    public String getTitleKey() {
        return "Transforms";
    }

    @Override
    public String getEditTitle() {
        // The %s slot is a format placeholder for the edited item's name.
        return "Edit '%s' Transform";
    }

    @Override
    public String getNewTitle() {
        return "New Transform";
    }
    
    /**
     * Single place that maps a row to its id; getId delegates here.
     */
    protected String transformIdOf(TransformService.TransformTableNodeGroupLink item) {
        return item.getTransformId();
    }

    /**
     * Superclass hook for when a row is selected. Enabling still depends on write privilege, so a
     * read-only user keeps a disabled button.
     */
    @Override
    protected void itemSelected() {
        if (editColumnsButton != null) {
            editColumnsButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Edit Columns"));
        }
    }

    /**
     * Superclass hook for when the selection becomes empty; it is also called at the end of
     * addButtonsMiddle so the button starts disabled.
     */
    @Override
    protected void noItemsSelected() {
        if (editColumnsButton != null) {
            editColumnsButton.setEnabled(false);
        }
    }

    /**
     * Opens a closeable tab holding a column editor for every selected transform. Nothing happens
     * with an empty selection or when the button is missing or hidden. The tab title uses the
     * transform id for one row and "multiple transforms" for more. For example, selecting T1 and
     * T2 gives "Transform Columns for 'multiple transforms'".
     */
    protected void editSelectedColumns() {
        if (!grid.getSelectedItems().isEmpty() && editColumnsButton != null && editColumnsButton.isVisible()) {
            // The selection is copied into a list of its own, so later selection changes in the
            // main grid do not alter what the editor tab works on.
            List<TransformService.TransformTableNodeGroupLink> transforms = new ArrayList<TransformService.TransformTableNodeGroupLink>(grid.getSelectedItems().size());
            for (TransformService.TransformTableNodeGroupLink transformTable : grid.getSelectedItems()) {
                transforms.add(transformTable);
            }

            String id = grid.getSelectedItems().size() == 1 ? grid.getSelectedItems().iterator().next().getTransformId() : "multiple transforms";
            EditColumnsPanel tab = new EditColumnsPanel(transforms);
            addCloseableTab(controller.getMessage("Transform Columns for '%s'", id), new Icon(VaadinIcon.SITEMAP), tab);
        }
    }

    /**
     * Adds Auto Create only for users with read privilege on it. Write privilege decides whether
     * the button is enabled. A readable but unwritable button stays visible, disabled, with a
     * tooltip naming the user's role.
     */
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(message("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> {
            // A new dialog is built on every click, so it reloads trigger routers and group links
            // each time it opens.
            AutoCreateTransformsDialog window = new AutoCreateTransformsDialog(controller, "Auto Create Transforms",
                    "Please select the tables you would like to create transforms for.");
            window.open();
        });
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Transforms")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Transforms")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        // Same privilege pattern as Auto Create. Read privilege decides whether the button is
        // shown, and write privilege decides whether it is enabled, with a role tooltip when it is
        // not.
        editColumnsButton = new Button(message("Edit Columns"));
        editColumnsButton.getStyle().set("margin", "4px");
        editColumnsButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> editSelectedColumns());
        if (controller.getConsoleUser().hasPrivilegeWrite("Edit Columns")) {
            editColumnsButton.setEnabled(true);
        } else {
            editColumnsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            editColumnsButton.setEnabled(false);
        }
        if (controller.getConsoleUser().hasPrivilegeRead("Edit Columns")) {
            buttonLayout.add(editColumnsButton);
        }
        // Disables the button again right after privilege setup, because no row is selected yet.
        // The selection listener and itemSelected enable it later.
        noItemsSelected();
    }

    @Override
    protected AbstractEditForm<TransformTableNodeGroupLink> createForm(boolean newItemFlag,
            boolean deleteFlag) {
        // The form receives the current selection together with the new and delete flags chosen by
        // the superclass flow.
        return new TransformTableForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        // Bean grid built from the row class, so its column keys are property names. Those are the
        // keys that getVisibleGridColumns and hideColumns refer to.
        grid = new Grid<TransformTableNodeGroupLink>(TransformTableNodeGroupLink.class);
    }

    /**
     * Reloads all transform tables from the service. With a non-blank search value it keeps only
     * those whose transform id passes CommonUiUtils.isFilteredOut. With a blank one it uses the
     * service list as returned. The result becomes the superclass item list and is pushed to the
     * grid.
     */
    @Override
    protected void fillGrid(Grid grid) {
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();
        if (itemList != null) {
            // Empties the list from the previous load before itemList is pointed at a new one.
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        if (! StringUtils.isBlank(searchValue)) {
            itemList = new ArrayList<TransformTableNodeGroupLink>();
            List<TransformTableNodeGroupLink> allTransformTables = transformService.getTransformTables(false, false);
            for (TransformTableNodeGroupLink transformTable : allTransformTables) {
                if (! CommonUiUtils.isFilteredOut(transformTable.getTransformId(), searchValue)) {
                    itemList.add(transformTable);
                }
            }
        } else {
            itemList = transformService.getTransformTables(false, false);
        }
        updateItems(itemList);
    }

    @Override
    protected String getKeyColumn() {
        return "transformId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "transformId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, so the grid columns appear in the order they are
        // put here, each with a header from the message bundle.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("transformId", controller.getMessage("Transform Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("transformPoint", controller.getMessage("Transform Point"));
        columns.put("sourceCatalogName", controller.getMessage("Source Catalog"));
        columns.put("sourceSchemaName", controller.getMessage("Source Schema"));
        columns.put("sourceTableName", controller.getMessage("Source Table"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("updateFirst", controller.getMessage("Update First"));
        columns.put("deleteAction", controller.getMessage("Delete Action"));
        columns.put("columnPolicy", controller.getMessage("Column Policy"));
        columns.put("transformOrder", controller.getMessage("Transform Order"));
        return columns;
    }
    
    @Override
    protected void hideColumns() {
        // Hides the less used columns at start-up. The keys must exist on the bean grid, because
        // getColumnByKey returns null for an unknown key.
        grid.getColumnByKey("sourceCatalogName").setVisible(false);
        grid.getColumnByKey("sourceSchemaName").setVisible(false);
        grid.getColumnByKey("targetCatalogName").setVisible(false);
        grid.getColumnByKey("targetSchemaName").setVisible(false);
        grid.getColumnByKey("updateFirst").setVisible(false);
        grid.getColumnByKey("deleteAction").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    /**
     * Returns false with no tooltip when nothing is selected. With a selection, it needs write
     * privilege on "Create/Edit/Delete Transforms"; without that it appends a role message and
     * returns false.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
                return true;
            } else {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
            return true;
        } else {
            // Falls back to "unknown" so the tooltip never shows a null role.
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
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Transforms")) {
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
        // The grid counts as modifiable when the user can read any one of the three
        // transform-related privileges.
        boolean canModify = false;
        canModify = controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Transforms") ||
            controller.getConsoleUser().hasPrivilegeRead("Auto Create Transforms") ||
            controller.getConsoleUser().hasPrivilegeRead("Edit Columns");
        return canModify;
    }

    @Override
    protected boolean canSaveAsCopy() {
        // Allows the superclass form flow to save an edited transform as a copy.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_transforms";
    }
    
    @Override
    protected String getId(TransformTableNodeGroupLink item) {
        // Row identity for the superclass is the transform id.
        return transformIdOf(item);
    }

    /**
     * Button that carries an item id alongside its caption.
     */
    class ItemButton extends Button {

        private static final long serialVersionUID = 1L;
        Object itemId;

        public ItemButton(String name, Object itemId) {
            super(name);
            this.itemId = itemId;
        }
    }

    /**
     * Dialog that creates transforms in bulk from trigger routers. The group link select, column
     * policy, prefix, suffix and auto-map checkbox come from createAboveTable. The router grid is
     * refilled by refreshTriggerRouterItems whenever the link, the filter text or the
     * show-transformed checkbox changes. Apply hands the selected routers to
     * createSelectedTransforms.
     */
    class AutoCreateTransformsDialog extends BaseDialog {
        
        private static final long serialVersionUID = 1L;

        private Grid<TriggerRouter> triggerRouterGrid;

        private TextField filterField;
        
        private Select<NodeGroupLink> groupLinkSelect;

        private RadioButtonGroup<ColumnPolicy> columnPolicyGroup;
        
        private Checkbox autoCreateCheckbox;
        
        private Checkbox showTransformedCheckbox;
        
        /**
         * Field initializers run before the constructor body, so the router list is loaded once
         * per dialog and is ready for the first refresh. Routers added while the dialog is open
         * are not seen.
         */
        List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
        
        String pendingMessage;
        
        TextField prefixField;
        
        TextField suffixField;
        
        public AutoCreateTransformsDialog(ConsoleController controller, String title, String descKey) {
            
            super(controller, title);
            setWidth("600px");
            
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(false);
            layout.setClassName("dialog-content");
            addAndExpand(layout);

            layout.add(new Span(controller.getMessage(descKey)));
            
            // Must run before the first refresh, which reads groupLinkSelect and so needs it to
            // exist.
            Component aboveTable = createAboveTable(controller);
            if (aboveTable != null) {
                layout.add(aboveTable);
            }

            HorizontalLayout searchLayout = new HorizontalLayout();
            searchLayout.setWidthFull();
            searchLayout.setSpacing(true);            
            // Starts unchecked, so routers whose source table already has a transform are hidden
            // by default.
            showTransformedCheckbox = new Checkbox("Show tables with transforms");
            showTransformedCheckbox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable)event -> {
               refreshTriggerRouterItems(); 
            });
            searchLayout.add(showTransformedCheckbox);
            searchLayout.addAndExpand(new Span());
            filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Tables");
            // LAZY mode with a 200 ms timeout refreshes the list only after typing pauses for 200
            // ms, not on every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)event -> {
               refreshTriggerRouterItems(); 
            });
            // Hook for subclasses to add controls between the checkbox and the filter field; the
            // default adds nothing.
            addSearchExtras(searchLayout);
            searchLayout.add(filterField);
            searchLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);
            layout.add(searchLayout);
            layout.setHorizontalComponentAlignment(FlexComponent.Alignment.START, searchLayout);

            triggerRouterGrid = new Grid<TriggerRouter>();
            triggerRouterGrid.setWidthFull();
            triggerRouterGrid.setHeight("250px");
            triggerRouterGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // A click on a data cell makes that row the only selection. Clicks that report no
            // column leave the multi-selection untouched.
            triggerRouterGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TriggerRouter>> & Serializable) event -> {
                if (event.getColumn() != null) {
                    triggerRouterGrid.deselectAll();
                    triggerRouterGrid.select(event.getItem());                    
                }
            });            
            triggerRouterGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable)triggerRouter -> {
                return triggerRouter.getTrigger().getSourceTableName();
            }).setHeader("Table");

            // The catalog shown is the router's target catalog when it is not blank. Otherwise it
            // is the trigger's source catalog when the router uses source catalog and schema, and
            // otherwise the cell is empty. The schema column and createSelectedTransforms resolve
            // names the same way.
            triggerRouterGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable)triggerRouter -> {
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName())) {
                    return triggerRouter.getRouter().getTargetCatalogName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    return triggerRouter.getTrigger().getSourceCatalogName();
                } else {
                    return null;
                }
            }).setHeader("Catalog");

            triggerRouterGrid.addColumn((ValueProvider<TriggerRouter, String> & Serializable)triggerRouter -> {
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                    return triggerRouter.getRouter().getTargetSchemaName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    return triggerRouter.getTrigger().getSourceSchemaName();
                } else {
                    return null;
                }
            }).setHeader("Schema");

            // Only the three columns added above exist at this point, so each of them becomes
            // resizable.
            for (Grid.Column<TriggerRouter> column : triggerRouterGrid.getColumns()) {
                column.setResizable(true);
            }            
            layout.add(triggerRouterGrid);
            layout.expand(triggerRouterGrid);
            
            Button selectAllLink = ButtonFactory.createLinkButton((controller.getMessage("Select All")));
            selectAllLink.getStyle().set("margin-right", "16px");
            selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                // Fetches the grid's current items, which are the filtered list, so Select All
                // selects only the rows that are showing.
                List<TriggerRouter> triggerRouters = triggerRouterGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                for (TriggerRouter triggerRouter : triggerRouters) {
                    triggerRouterGrid.select(triggerRouter);
                }
            });
            
            Button selectNoneLink = ButtonFactory.createLinkButton((controller.getMessage("Select None")));
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> triggerRouterGrid.deselectAll());

            // Escape closes the dialog without creating anything.
            Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> close());
            cancelButton.addClickShortcut(Key.ESCAPE);
            // The dialog closes only when createSelectedTransforms reports success.
            Button applyButton = ButtonFactory.createPrimaryButton(controller.getMessage("Apply"), (ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                if (createSelectedTransforms()) {
                    close();
                }
            });
            
            getFooter().add(selectAllLink, selectNoneLink, cancelButton, applyButton);
            
            // Initial fill, run once every field that the refresh reads has been created.
            refreshTriggerRouterItems();
        }
        
        protected void addSearchExtras(HorizontalLayout searchLayout) {}

        protected void refreshTriggerRouterItems() {                    
            String filter = filterField.getValue();
            List<TriggerRouter> filteredTriggerRouters = new ArrayList<TriggerRouter>();
            for (TriggerRouter triggerRouter : triggerRouters) {
                // Only enabled trigger routers whose group link matches the selected one, compared
                // by their text form, are listed. Nothing is listed while no link is selected.
                if (groupLinkSelect.getValue() != null
                        && triggerRouter.getRouter().getNodeGroupLink().toString().equals(groupLinkSelect.getValue().toString()) && triggerRouter.isEnabled()) {
                    // Target catalog and schema are resolved as in the grid columns, then used
                    // only for text filtering.
                    String table = triggerRouter.getTrigger().getSourceTableName();
                    String schema = null;
                    String catalog = null;
                    if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                        schema = triggerRouter.getRouter().getTargetSchemaName();
                    } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                        schema = triggerRouter.getTrigger().getSourceSchemaName();
                    }
                    if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName())) {
                        catalog = triggerRouter.getRouter().getTargetCatalogName();
                    } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                        catalog = triggerRouter.getTrigger().getSourceCatalogName();
                    }
                    
                    // when the "show transformed" box is checked, add table to list
                    // when not checked, query existing trans list and match by table, then add to list if transform doesn't exist
                    
                    if (showTransformedCheckbox.getValue()) {
                        // The filter is matched against table, catalog and schema joined with no
                        // separator, and a null part becomes the text "null". For example, table
                        // "orders", catalog null and schema "sales" give "ordersnullsales".
                        if (! CommonUiUtils.isFilteredOut(table + catalog + schema, filter)) {
                            filteredTriggerRouters.add(triggerRouter);
                        }
                    } else {
                        boolean transformed = false;
                        // Whether a table is already transformed is decided only by source table
                        // name against the main panel's current grid items, whatever the group
                        // link, catalog or schema. A search in the main panel therefore narrows
                        // which transforms count.
                        List<TransformTableNodeGroupLink> transformTables = TransformEditPanel.this.grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                        for(TransformTableNodeGroupLink transformTable : transformTables) {
                            if(transformTable.getSourceTableName().equals(table)) {
                                transformed = true;
                                break;
                            }
                        }
                        if (! transformed) {
                            if (! CommonUiUtils.isFilteredOut(table + catalog + schema, filter)) {
                                filteredTriggerRouters.add(triggerRouter);
                            }
                        }
                    }
                }
            }
            triggerRouterGrid.setItems(filteredTriggerRouters);
        }
        
        /**
         * Builds the controls above the router grid and stores them in fields that the refresh and
         * create methods read.
         */
        protected Component createAboveTable(ConsoleController controller) {
            VerticalLayout customComponents = new VerticalLayout();
            customComponents.setSpacing(true);
            
            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            groupLinkSelect = new Select<NodeGroupLink>();
            groupLinkSelect.setItems(links);
            groupLinkSelect.setLabel(controller.getMessage("Group Link"));     
            groupLinkSelect.setEmptySelectionAllowed(false);
            groupLinkSelect.setWidth("350px");
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();
            // The local node's group id picks the default link: the first link whose source group
            // equals it.
            Node identity = nodeService.findIdentity();
            String nodeGroupId = identity.getNodeGroupId();
            NodeGroupLink localLink = null;
            for (NodeGroupLink link : links) {
                if (localLink == null && link.getSourceNodeGroupId().equals(nodeGroupId)) {
                    localLink = link;
                }
            }
            // With links present the select is set to the local link, which stays null when no
            // link starts at the local group. In that case, or with no links at all, the router
            // list stays empty until a link is chosen.
            if (links.size() > 0) {
                groupLinkSelect.setValue(localLink);
            }            
            // The listener is added after the initial setValue, so that value does not trigger a
            // refresh before the checkbox and filter field exist.
            groupLinkSelect.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Select<NodeGroupLink>, NodeGroupLink>> & Serializable)event -> refreshTriggerRouterItems());
            customComponents.add(groupLinkSelect);
            
            columnPolicyGroup = new RadioButtonGroup<ColumnPolicy>();
            columnPolicyGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            columnPolicyGroup.setLabel("Column Policy");
            // Only IMPLIED and SPECIFIED are offered, and IMPLIED is the default.
            columnPolicyGroup.setItems(ColumnPolicy.IMPLIED, ColumnPolicy.SPECIFIED);
            columnPolicyGroup.setValue(ColumnPolicy.IMPLIED);
            customComponents.add(columnPolicyGroup);

            // Prefix and suffix start empty, so ids default to the bare table name, made unique by
            // uniqueTransformId.
            prefixField = new TextField("Transform Prefix");
            prefixField.setValue("");
            customComponents.add(prefixField);
            
            suffixField = new TextField("Transform Suffix");
            suffixField.setValue("");
            customComponents.add(suffixField);
            
            autoCreateCheckbox = new Checkbox(controller.getMessage("Auto create mappings for all columns"));
            customComponents.add(autoCreateCheckbox);
            
            return customComponents;
        }

        /**
         * Creates and saves one transform for each selected router, in the order the grid returns
         * the selection. It then logs a single console event listing the new ids and reports any
         * tables whose columns could not be read. It returns true in every case, so Apply always
         * closes the dialog afterwards.
         */
        protected boolean createSelectedTransforms() {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            ITransformService transformService = engine.getTransformService();
            // Existing transform ids are read once, and each new transform joins them so the next
            // one gets an id of its own.
            List<TransformService.TransformTableNodeGroupLink> existingTransforms = new ArrayList<TransformService.TransformTableNodeGroupLink>(transformService.getTransformTables(false));
            String createdTransforms = "";
            String failedColumnMappings = "";
            for (TriggerRouter triggerRouter : triggerRouterGrid.getSelectedItems()) {
                // Schema and catalog resolve as in the grid: a non-blank router target first, then
                // the trigger's source names when the router uses them, else null.
                String tableName = triggerRouter.getTrigger().getSourceTableName();
                String schemaName = null;
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetSchemaName())) {
                    schemaName = triggerRouter.getRouter().getTargetSchemaName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    schemaName = triggerRouter.getTrigger().getSourceSchemaName();
                }
                String catalogName = null;
                if (StringUtils.isNotBlank(triggerRouter.getRouter().getTargetCatalogName())) {
                    catalogName = triggerRouter.getRouter().getTargetCatalogName();
                } else if (triggerRouter.getRouter().isUseSourceCatalogSchema()) {
                    catalogName = triggerRouter.getTrigger().getSourceCatalogName();
                }
                // The table comes from the target platform cache using the resolved catalog and schema.
                // It is needed only when column mappings are auto-created.
                Table table = engine.getSymmetricDialect().getTargetPlatform().getTableFromCache(catalogName, schemaName, tableName, false);
                TransformService.TransformTableNodeGroupLink transform = new TransformService.TransformTableNodeGroupLink();
                // Every auto-created transform is an extract-point transform whose target catalog,
                // schema and table equal its source ones.
                transform.setTransformPoint(TransformPoint.EXTRACT);
                transform.setNodeGroupLink(groupLinkSelect.getValue());
                transform.setTransformId(uniqueTransformId(tableName, existingTransforms));
                existingTransforms.add(transform);
                transform.setSourceCatalogName(catalogName);
                transform.setSourceSchemaName(schemaName);
                transform.setSourceTableName(tableName);
                transform.setTargetCatalogName(catalogName);
                transform.setTargetSchemaName(schemaName);
                transform.setTargetTableName(tableName);
                transform.setColumnPolicy(columnPolicyGroup.getValue());

                // With auto-mapping on, each table column becomes a mapping with the same source
                // and target name, its primary-key flag, and an order starting at 0. A table with
                // columns id and name gives id at 0 and name at 1. When the table is not found,
                // its qualified name joins the failure list, but the transform is still saved,
                // with no columns.
                if (autoCreateCheckbox.getValue() == true) {
                    if (table != null) {
                        Column[] cols = table.getColumns();
                        int i = 0;
                        for (Column column : cols) {
                            TransformColumn tCol = new TransformColumn();
                            tCol.setPk(column.isPrimaryKey());
                            tCol.setTransformId(transform.getTransformId());
                            tCol.setSourceColumnName(column.getName());
                            tCol.setTargetColumnName(column.getName());
                            tCol.setTransformOrder(i++);
                            tCol.setLastUpdateBy(controller.getConsoleUser().getUserId());
                            transform.addTransformColumn(tCol);
                        }
                    } else {
                        // Builds a comma-separated list without a leading comma.
                        if (failedColumnMappings.equals("")) {
                            failedColumnMappings = failedColumnMappings + Table.getFullyQualifiedTableName(catalogName, schemaName, tableName);
                        } else {
                            failedColumnMappings = failedColumnMappings + ", " + Table.getFullyQualifiedTableName(catalogName, schemaName, tableName);
                        }
                    }
                }
                transform.setLastUpdateBy(controller.getConsoleUser().getUserId());

                // Each transform is saved as soon as it is built, so transforms created before a
                // failing save stay stored.
                transformService.saveTransformTable(transform, true);
                if (createdTransforms.equals("")) {
                    createdTransforms = transform.getTransformId();
                } else {
                    createdTransforms = createdTransforms + ", " + transform.getTransformId();
                }
            }

            // One event covers the whole batch. Its last field holds the comma-joined ids, and the
            // engine's node id fills both node fields.
            if (! createdTransforms.equals("")) {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(
                        new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                "Transform Created", nodeId, nodeId, null, createdTransforms));       
            }

            if (! failedColumnMappings.equals("")) {
                CommonUiUtils.notify(controller.getMessage("Failed to map columns"), controller.getMessage("Could not obtain column names to create column mappings for the following tables: %s", failedColumnMappings));
            }
            // Reloads the main grid, so the new transforms show up there and count as transformed
            // the next time the dialog filters.
            TransformEditPanel.this.onRefresh();
            return true;
        }

        /**
         * Builds prefix + id + suffix, and while that id exists appends "-n" to the suffix, with n
         * counting up from 0. The appends accumulate: with prefix "p_", id "orders" and suffix
         * "_t", an existing "p_orders_t" gives "p_orders_t-0". If that exists too, the result is
         * "p_orders_t-0-1".
         */
        protected String uniqueTransformId(String id,
                List<TransformService.TransformTableNodeGroupLink> existingTransforms) {

            String suffix = suffixField.getValue();
            String prefix = prefixField.getValue();
            int i = 0;
            
            while (transformIdExists(prefix + id + suffix, existingTransforms)) {
                suffix = suffix + "-" + i++;
            }
            
            return prefix + id + suffix;
        }

        /**
         * Linear scan using exact, case-sensitive String.equals on transform ids.
         */
        protected boolean transformIdExists(String id,
                List<TransformService.TransformTableNodeGroupLink> existingTransforms) {            
            for (TransformTable transformTable : existingTransforms) {
                if (transformTable.getTransformId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Column editor tab for one or more transforms. It shows the columns all selected transforms
     * share and keeps each transform's other columns aside in hiddenColumnsByTable. Edits change
     * the columns list in place. saveColumns validates the result and writes it back into every
     * transform, and originalColumns detects unsaved changes when the tab is closed.
     */
    public class EditColumnsPanel extends VerticalLayout {

        private static final long serialVersionUID = 1L;

        private Grid<TransformColumn> columnsGrid;

        /**
         * originalColumns is a copy made at load and after each Save, compared with List.equals
         * against the live list to decide whether closing needs a confirmation. columns is the
         * live list that backs the grid and that every edit button changes.
         */
        protected List<TransformColumn> originalColumns;
        protected List<TransformColumn> columns;

        /**
         * Row being dragged. It is set on drag start and cleared on drag end, so the drop listener
         * reads it only during a drag.
         */
        private TransformColumn draggedColumn;

        /**
         * Columns loaded from the service for each transform being edited. Its keys are the
         * transforms that saveColumns validates and writes.
         */
        private Map<TransformTableNodeGroupLink, List<TransformColumn>> columnsByTable;

        /**
         * For each transform, the columns it has that are not in the shared visible list. They are
         * saved back unchanged with every save.
         */
        private Map<TransformTableNodeGroupLink, List<TransformColumn>> hiddenColumnsByTable;

        private Button saveAndCloseButton;

        private ShortcutRegistration saveShortcut;

        private Button insertButton;

        private Button editButton;

        private Button deleteButton;

        private Button cancelButton;

        private ShortcutRegistration cancelShortcut;

        /**
         * Once set by any add, insert, edit, delete or drop, the Order column writes each row's
         * list index into its transform order while rendering. It is not reset after a save.
         */
        private boolean orderChanged = false;

        public EditColumnsPanel(List<TransformService.TransformTableNodeGroupLink> transformTables) {
            setSpacing(true);
            getStyle().set("margin", "0");

            ITransformService transformService = controller.getSymmetricEngine().getTransformService();

            // Keyed by the transform objects, so lookups depend on their equals and hashCode.
            columnsByTable = new HashMap<TransformService.TransformTableNodeGroupLink, List<TransformColumn>>(transformTables.size());
            for (TransformTableNodeGroupLink transformTableNodeGroupLink : transformTables) {
                columnsByTable.put(transformTableNodeGroupLink,
                        transformService.getTransformColumnsForTable(transformTableNodeGroupLink.getTransformId()));
            }
            
            HorizontalLayout topButtonLayout = new HorizontalLayout();
            topButtonLayout.setSpacing(true);

            saveAndCloseButton = new Button(controller.getMessage("Save and Close"));
            // On a successful save it logs one event with the distinct ids and removes the tab
            // without asking, because nothing is left unsaved.
            saveAndCloseButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                if (saveColumns()) {
                    addEvent("Transform Modified", transformTables.stream().map(TransformService.TransformTableNodeGroupLink::getTransformId).collect(Collectors.toSet()));
                    TabSheet.EnhancedTab tab = getTab(this);
                    if (tab != null) {
                        forceRemove(tab);
                    }
                }
            });
            topButtonLayout.add(saveAndCloseButton);

            Button saveButton = new Button(controller.getMessage("Save"));
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                if (saveColumns()) {
                    // Refreshes the snapshot, so a later Cancel sees no pending changes.
                    originalColumns = copyColumns(columns);
                    addEvent("Transform Modified", transformTables.stream().map(TransformService.TransformTableNodeGroupLink::getTransformId).collect(Collectors.toSet()));
                }
            });
            topButtonLayout.add(saveButton);

            cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // With unsaved changes it asks before closing, and "No" does nothing. Without
                // changes it removes the tab directly.
                if (! originalColumns.equals(columns)) {
                    ConfirmDialog confirm = new ConfirmDialog(
                            controller.getMessage("Close tab?"),
                            controller.getMessage("Changes will be lost.  Are you sure you want to close the Transform Columns tab?"),
                            controller.getMessage("Yes"),
                            (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                                forceRemove(getTab(EditColumnsPanel.this));
                            },
                            controller.getMessage("No"),
                            (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {});
                    confirm.open();
                } else {
                    TabSheet.EnhancedTab tab = getTab(this);
                    if (tab != null) {
                        TransformEditPanel.this.remove(tab);
                    }
                }
            });
            topButtonLayout.add(cancelButton);

            topButtonLayout.addAndExpand(new Span());

            // Only a single-transform editor passes a transform to the details dialog. With
            // several transforms it receives null.
            final TransformTableNodeGroupLink transformTable = transformTables.size() == 1 ? transformTables.get(0) : null;

            // Appends an empty column at the end, rebinds the grid to the same list, and opens the
            // details dialog for the new column.
            Button addButton = new Button(message("Add"));
            addButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                orderChanged = true;
                TransformColumn col = new TransformColumn();
                columns.add(col);
                columnsGrid.setItems(columns);
                openColumnDetails(transformTable, col);
            });
            topButtonLayout.add(addButton);

            insertButton = new Button(message("Insert"));
            insertButton.setEnabled(false);
            insertButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                orderChanged = true;
                TransformColumn col = new TransformColumn();
                // Puts the new column just before the single selected one; updateButtonStates
                // enables Insert only for exactly one selection. With a selection at index 2, the
                // new column takes index 2 and the old one moves to 3.
                columns.add(columns.indexOf(columnsGrid.getSelectedItems().iterator().next()), col);
                columnsGrid.setItems(columns);
                openColumnDetails(transformTable, col);
            });
            topButtonLayout.add(insertButton);
            
            editButton = new Button(message("Edit"));
            editButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                // Marks the order as changed even when only the column's details are edited.
                orderChanged = true;
                openColumnDetails(transformTable, columnsGrid.getSelectedItems().iterator().next());                
            });
            editButton.setEnabled(false);
            topButtonLayout.add(editButton);

            deleteButton = new Button(message("Delete"));
            deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)componentEvent -> {
                orderChanged = true;
                // Removes every selected column, then updates the buttons, since the selection now
                // refers to rows that are gone.
                columns.removeAll(columnsGrid.getSelectedItems());
                columnsGrid.setItems(columns);
                updateButtonStates();
            });
            deleteButton.setEnabled(false);
            topButtonLayout.add(deleteButton);

            // Ctrl+Enter triggers Save and Close and Escape triggers Cancel. Both are tied to this
            // panel's attach lifecycle.
            setShortcutsEnabled(true);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topButtonLayout.add(columnVisibilityToggler);
            add(topButtonLayout);

            // Multi-select grid. Each column below is also registered with the visibility toggler
            // under the same caption.
            columnsGrid = new Grid<TransformColumn>();
            columnsGrid.setSizeFull();
            columnsGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            columnVisibilityToggler.addColumn(columnsGrid.addColumn((ValueProvider<TransformColumn, Boolean> & Serializable)item -> item.isPk())
                    .setHeader(controller.getMessage("PK")).setKey("pk"), controller.getMessage("PK"));
            columnVisibilityToggler.addColumn(columnsGrid.addColumn((ValueProvider<TransformColumn, String> & Serializable)item -> item.getSourceColumnName())
                    .setHeader(controller.getMessage("Source")), controller.getMessage("Source"));
            columnVisibilityToggler.addColumn(columnsGrid.addColumn((ValueProvider<TransformColumn, String> & Serializable)item -> item.getTargetColumnName())
                    .setHeader(controller.getMessage("Target")), controller.getMessage("Target"));
            columnVisibilityToggler.addColumn(columnsGrid.addColumn((ValueProvider<TransformColumn, Object> & Serializable) item -> item.getIncludeOn()).setHeader(controller.getMessage("Transform On")), controller.getMessage("Transform On"));
            columnVisibilityToggler.addColumn(columnsGrid.addColumn((ValueProvider<TransformColumn, String> & Serializable) item -> item.getTransformType()).setHeader(controller.getMessage("Type")), controller.getMessage("Type"));
            columnVisibilityToggler.addColumn(columnsGrid.addColumn((ValueProvider<TransformColumn, String> & Serializable) item -> item.getTransformExpression()).setHeader(controller.getMessage("Expression")), controller.getMessage("Expression"));
            // Hidden by default. Its value provider also writes the row's position into the
            // column's transform order once orderChanged is set, so rendering updates the model.
            columnVisibilityToggler.addColumn(columnsGrid.addColumn((ValueProvider<TransformColumn, Integer> & Serializable) col -> {
                if (orderChanged) {
                    col.setTransformOrder(columns.indexOf(col));
                }
                return col.getTransformOrder();
            }).setHeader(controller.getMessage("Order")), controller.getMessage("Order")).setVisible(false);
            
            // Drop mode is BETWEEN only while a drag is in progress and null otherwise, so drops
            // are accepted only from a row drag that started in this grid.
            columnsGrid.setRowsDraggable(true);
            columnsGrid.addDragStartListener((ComponentEventListener<GridDragStartEvent<TransformColumn>> & Serializable)event -> {
                draggedColumn = event.getDraggedItems().get(0);
                columnsGrid.setDropMode(GridDropMode.BETWEEN);
            });
            columnsGrid.addDragEndListener((ComponentEventListener<GridDragEndEvent<TransformColumn>> & Serializable)componentEvent -> {
                draggedColumn = null;
                columnsGrid.setDropMode(null);
            });
            // Ignores drops on no row or on the dragged row itself. Removing before computing the
            // index keeps positions right: with [A,B,C,D], dragging A below C gives [B,C,A,D], and
            // dragging D above B gives [A,D,B,C].
            columnsGrid.addDropListener((ComponentEventListener<GridDropEvent<TransformColumn>> & Serializable)event -> {
                TransformColumn dropOverItem = event.getDropTargetItem().orElse(null);
                if (dropOverItem != null && !dropOverItem.equals(draggedColumn)) {
                    orderChanged = true;
                    columns.remove(draggedColumn);
                    int dropIndex = columns.indexOf(dropOverItem) + (event.getDropLocation() == GridDropLocation.BELOW ? 1 : 0);
                    columns.add(dropIndex, draggedColumn);
                    // The list instance is unchanged, so the provider is refreshed instead of
                    // being given new items.
                    columnsGrid.getDataProvider().refreshAll();
                }
            });

            for (Grid.Column<TransformColumn> col : columnsGrid.getColumns()) {
                col.setSortable(false).setResizable(true);
            }

            // Intersects the transforms' loaded column lists in selection order, using
            // TransformColumn.equals. With T1 {a,b,c} and T2 {b,c,d}, the visible columns are
            // {b,c}. A transform without a loaded or its own column list empties the result and
            // stops the loop.
            List<TransformColumn> visibleColumns = null;
            for (TransformTableNodeGroupLink table : transformTables) {
                if (visibleColumns == null) {
                    if (table != null && columnsByTable.get(table) != null) {
                        visibleColumns = new ArrayList<TransformColumn>(columnsByTable.get(table));
                    } else {
                        visibleColumns = new ArrayList<TransformColumn>();
                        break;
                    }
                } else {
                    if (table != null && table.getTransformColumns() != null) {
                        visibleColumns.retainAll(columnsByTable.get(table));
                    } else {
                        visibleColumns.clear();
                        break;
                    }
                }
            }
            // For each transform, starts from its own transform column list and removes the
            // visible ones. With the example above, T1 keeps a hidden and T2 keeps d hidden.
            hiddenColumnsByTable = new HashMap<TransformService.TransformTableNodeGroupLink, List<TransformColumn>>();
            for (TransformTableNodeGroupLink table : transformTables) {
                List<TransformColumn> hiddenColumns = new ArrayList<TransformColumn>();
                if (table != null && table.getTransformColumns() != null) {
                    hiddenColumns.addAll(table.getTransformColumns());
                }
                hiddenColumns.removeAll(visibleColumns);
                hiddenColumnsByTable.put(table, hiddenColumns);
            }
            // Sorted by TransformColumn's natural ordering before the snapshot is taken, so both
            // lists start in the same order.
            Collections.sort(visibleColumns);
            // The snapshot is a field-by-field copy, so later edits to the live columns do not
            // change it.
            originalColumns = copyColumns(visibleColumns);
            columns = visibleColumns;
            columnsGrid.setItems(columns);
            
            columnsGrid.addSelectionListener((SelectionListener<Grid<TransformColumn>, TransformColumn> & Serializable) event -> updateButtonStates());
            
            // A double click opens the details dialog. A single click makes the row the only
            // selection, which drives the button states through the selection listener.
            columnsGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TransformColumn>> & Serializable) event -> {
                if (event.getItem() != null) {
                    if (event.getClickCount() == 2) {
                        openColumnDetails(transformTable, event.getItem());
                    } else {
                        columnsGrid.deselectAll();
                        columnsGrid.select(event.getItem());
                    }
                }
            });
            
            addAndExpand(columnsGrid);
            
        }

        /**
         * Copies the names, pk flag, type, expression, include-on, last-updated-by and order of
         * each column into new objects, so the snapshot is not changed by edits to the originals.
         */
        protected List<TransformColumn> copyColumns(List<TransformColumn> columnList) {
            List<TransformColumn> newColumnList = new ArrayList<TransformColumn>(columnList.size());
            for (TransformColumn column : columnList) {
                TransformColumn newColumn = new TransformColumn(column.getSourceColumnName(),
                        column.getTargetColumnName(), column.isPk(), column.getTransformType(), column.getTransformExpression());
                newColumn.setIncludeOn(column.getIncludeOn());
                newColumn.setLastUpdateBy(column.getLastUpdateBy());
                newColumn.setTransformOrder(column.getTransformOrder());
                newColumnList.add(newColumn);
            }
            return newColumnList;
        }

        /**
         * Opens the details dialog with this panel and the column being edited, then moves focus
         * into its editor.
         */
        protected void openColumnDetails(TransformTableNodeGroupLink transformTable, TransformColumn transformColumn) {
            TransformColumnDetailsDialog transformColumnDetailsDialog = new TransformColumnDetailsDialog(controller, this, transformTable, transformColumn);
            transformColumnDetailsDialog.open();
            transformColumnDetailsDialog.focusEditor();
        }

        /**
         * Delete works on any non-empty selection, while Insert and Edit need exactly one row; all
         * three are disabled with no selection.
         */
        protected void updateButtonStates() {
            Set<TransformColumn> selectedColumns = columnsGrid.getSelectedItems();
            if (!selectedColumns.isEmpty()) {
                insertButton.setEnabled(selectedColumns.size() == 1);
                deleteButton.setEnabled(true);
                editButton.setEnabled(selectedColumns.size() == 1);
            } else {
                insertButton.setEnabled(false);
                deleteButton.setEnabled(false);
                editButton.setEnabled(false);
            }            
        }

        /**
         * Call with false only after a call with true, because disabling removes the stored
         * registrations. Notifications use this to turn the shortcuts off while they are open and
         * back on once closed.
         */
        public void setShortcutsEnabled(boolean enable) {
            if (enable) {
                saveShortcut = saveAndCloseButton.addClickShortcut(Key.ENTER, KeyModifier.CONTROL).bindLifecycleTo(this);
                cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE).bindLifecycleTo(this);
            } else {
                saveShortcut.remove();
                cancelShortcut.remove();
            }
        }

        /**
         * Validates, then saves. For each transform, the grid rows plus its hidden columns must
         * include a primary key when its column policy is SPECIFIED, and every column must have a
         * target. Then target plus include-on must be unique across the grid rows. Only when all
         * checks pass does each transform get its own clones of the rows, stamped with its
         * transform id, with its hidden columns placed in front, before it is saved.
         */
        protected boolean saveColumns() {
            Collection<TransformColumn> transformColumns = columnsGrid.getDataProvider()
                    .fetch(new Query<>()).collect(Collectors.toList());
            
            for (TransformTableNodeGroupLink table : columnsByTable.keySet()) {
                boolean foundPk = false;
                boolean nullTargetColumnName = false;
                List<TransformColumn> columnsToSave = new ArrayList<TransformColumn>(columnsGrid.getDataProvider()
                        .fetch(new Query<>()).collect(Collectors.toList()));
                columnsToSave.addAll(hiddenColumnsByTable.get(table));
                for (TransformColumn transformColumn : columnsToSave) {
                    if (transformColumn.isPk()) {
                        foundPk = true;
                    }
                    if (transformColumn.getTargetColumnName() == null) {
                        nullTargetColumnName = true;
                   }
                }
                
                if (foundPk == false && table.getColumnPolicy() == ColumnPolicy.SPECIFIED) {
                    CommonUiUtils.notify(String.format("Transform %s must have at least one primary key column", table.getTransformId()),
                            (opened) -> setShortcutsEnabled(! opened));
                    return false;
                } else if (nullTargetColumnName) {
                    CommonUiUtils.notify("A target must be specified for every column",
                            (opened) -> setShortcutsEnabled(! opened));
                    return false;
                }
            }

            // The key joins the target name and the include-on name with a colon. Two rows
            // targeting ID with the same include-on value give the same key, so the second one
            // fails. The set is iterated in hash order, so the row that gets selected is not
            // necessarily the later one in the grid.
            Set<String> uniqueSet = new HashSet<String>();
            Set<TransformColumn> transformColumnSet = new HashSet<TransformColumn>(transformColumns);
            Iterator<TransformColumn> i = transformColumnSet.iterator();
            while (i.hasNext()) {
                TransformColumn transformColumn = i.next();
                String unique = transformColumn.getTargetColumnName() + ":" + transformColumn.getIncludeOn().name();
                if (! uniqueSet.add(unique)) {
                    CommonUiUtils.notify("Target and Transform On must be unique for each Column", (opened) -> {
                        setShortcutsEnabled(! opened);
                    });
                    columnsGrid.deselectAll();
                    columnsGrid.select(transformColumn);
                    return false;
                }
            }

            ITransformService transformService = controller.getSymmetricEngine().getTransformService();
            for (TransformTableNodeGroupLink table : columnsByTable.keySet()) {

                List<TransformColumn> columnsToSave = new ArrayList<TransformColumn>();
                for (TransformColumn column : transformColumns) {
                    // Clones are made per transform, so each one gets separate column objects
                    // carrying its own transform id.
                    columnsToSave.add(column.clone());
                }
                for (TransformColumn column : columnsToSave) {
                    column.setTransformId(table.getTransformId());                    
                }
                // Hidden columns go in at index 0, so in the saved list they come before the
                // shared ones.
                columnsToSave.addAll(0, hiddenColumnsByTable.get(table));
                
                table.setTransformColumns(columnsToSave);
                transformService.saveTransformTable(table, true);
            }
            return true;
        }

        /**
         * Closes the tab from outside, asking first when the live columns differ from the last
         * snapshot; otherwise it removes the tab at once.
         */
        public void closeTab() {
            if (! originalColumns.equals(columns)) {
                ConfirmDialog confirm = new ConfirmDialog(
                        controller.getMessage("Close tab?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to close the Transform Columns tab?"),
                        controller.getMessage("Yes"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                            forceRemove(getTab(EditColumnsPanel.this));
                        },
                        controller.getMessage("No"),
                        (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {});
                confirm.open();
            } else {
                forceRemove(getTab(EditColumnsPanel.this));
            }            
        }

        public Grid<TransformColumn> getColumnsGrid() {
            return columnsGrid;
        }

        /**
         * Returns the live list that backs the grid, so a caller that changes it must refresh the
         * grid to show the change.
         */
        public List<TransformColumn> getColumns() {
            return columns;
        }

        /**
         * Returns the live map of loaded columns for each transform being edited.
         */
        public Map<TransformTableNodeGroupLink, List<TransformColumn>> getColumnsByTable() {
            return columnsByTable;
        }

    }

}
