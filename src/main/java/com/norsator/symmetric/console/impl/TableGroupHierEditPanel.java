/*
 * Lists table group hierarchy rows in a searchable grid, with new, edit and delete actions gated
 * on the console user's privileges. It also offers a three-step wizard dialog that builds a whole
 * table group and its hierarchy from database foreign keys. The wizard first collects a group id,
 * a node group link and a writer type. It then takes a root table from the tables routed over that
 * link. Finally it walks foreign keys outward from the root in both directions, within depth and
 * table limits, and the user can prune, restore or extend the resulting rows before Finish saves
 * the group and every remaining row. The wizard steps share a step counter, the candidate table
 * set, the chosen root and a map from lower-case fully qualified table name to the hierarchy rows
 * built for that table.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroup.WriterType;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.model.TableGroupHier.RelationType;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.MultiSelectionEvent;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * Supplies AbstractGridPanel with the column set, search filtering, form creation and privilege
 * checks for TableGroupHier rows, and adds the Auto Create button that opens the wizard dialog.
 */
public class TableGroupHierEditPanel extends AbstractGridPanel implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    public TableGroupHierEditPanel(ConsoleController controller) {
        // The description text passed to the base class is run through getMessage, so it can be
        // localized.
        super(controller.getMessage("Table group hierarchies are relationships between tables used to find dependent data."), controller);
    }

    @Override
    protected AbstractEditForm<TableGroupHier> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the grid's current selection together with the new and delete flags
        // that the base class passes in.
        return new TableGroupHierForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public String getTitleKey() {
        return controller.getMessage("Table Group Hierarchies");
    }

    @Override
    public String getEditTitle() {
        // Returns a format pattern with one %s slot rather than a finished title.
        return "Edit '%s' Table Group Hierarchy";
    }

    @Override
    public String getNewTitle() {
        return "New Table Group Hierarchy";
    }

    /**
     * getId routes through this method, so overriding it changes the key used for every item.
     */
    protected String getHierId(TableGroupHier item) {
        return item.getId();
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."), (ClickEvent<Button> event) -> {onAutoCreateClicked(event);});
        autoCreateButton.getStyle().set("margin", "4px");

        // Write and read privileges act separately: without write the button stays visible but is
        // disabled and carries a tooltip naming the role, while without read it is never added to
        // the layout at all.
        if(!controller.getConsoleUser().hasPrivilegeWrite("Auto Create Table Group Hierarchies")) {
            autoCreateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
        if(controller.getConsoleUser().hasPrivilegeRead("Auto Create Table Group Hierarchies")) {
            buttonLayout.add(autoCreateButton);    
        }

    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class lets columns be looked up by property names such
        // as "id" and "lastUpdateTime".
        this.grid = new Grid<>(TableGroupHier.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        ITableGroupService tableGroupService = controller.getTableGroupService();

        // The old list is emptied first because a search appends its matches into this same list,
        // while a blank search replaces the list outright.
        if (this.itemList != null)
            this.itemList.clear();

        String searchValue = this.searchField.getValue();

        // With search text, every hierarchy is fetched and only those whose id passes
        // CommonUiUtils.isFilteredOut are kept; the other columns are not searched.
        if (!StringUtils.isBlank(searchValue)) {
            List<TableGroupHier> allHiers = tableGroupService.getTableGroupHiers(true);
            for (TableGroupHier hier : allHiers) {
                if (!CommonUiUtils.isFilteredOut(hier.getId(), searchValue)) {
                    this.itemList.add(hier);
                }
            }
        } else
            this.itemList = new ArrayList<>(tableGroupService.getTableGroupHiers(true));

        // The list is handed to updateItems in both branches, so the grid always shows the result
        // of the latest search.
        updateItems(this.itemList);
    }

    @Override
    protected String getKeyColumn() {
        // The key must match a property name used in getVisibleGridColumns, here the hierarchy id.
        return "id";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"id"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // A LinkedHashMap keeps insertion order, so iterating it yields the columns in the order
        // listed below.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("id", controller.getMessage("Table Group Hierarchy Id"));
        columns.put("tableGroupId", controller.getMessage("Table Group Id"));
        columns.put("sourceCatalogName", controller.getMessage("Source Catalog"));
        columns.put("sourceSchemaName", controller.getMessage("Source Schema"));
        columns.put("sourceTableName", controller.getMessage("Source Table"));
        columns.put("parentId", controller.getMessage("Parent Id"));
        columns.put("relationType", controller.getMessage("Relation Type"));
        columns.put("primaryColumnNames", controller.getMessage("Primary Column Names"));
        columns.put("localColumnNames", controller.getMessage("Local Column Names"));
        columns.put("parentColumnNames", controller.getMessage("Parent Column Names"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        columns.put("createBy", controller.getMessage("Created By"));
        return columns;
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Delete needs both a non-empty selection and write privilege; with an empty selection the
        // method returns false and adds nothing to the tooltip.
        boolean deleteEnabled = false;
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
                deleteEnabled = true;
            } else {
                // Falls back to "unknown" so the tooltip never shows a null role.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            }
        }
        return deleteEnabled;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Unlike delete, creating a new row does not depend on the grid selection.
        boolean newEnabled = false;
        if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
            newEnabled = true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        }
        return newEnabled;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Edit checks only write privilege here, with the same tooltip fallback as new and delete.
        boolean editEnabled = false;
        if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
            editEnabled = true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                consoleRoleId));
        }
        return editEnabled;
    }

    @Override
    protected boolean gridCanBeModified() {
        // Read privilege on the Table Groups/Hierarchies screen alone decides this answer.
        return controller.getConsoleUser().hasPrivilegeRead("Table Groups/Hierarchies Screen");
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected void hideColumns() {
        // These keys must match the keys in getVisibleGridColumns, since getColumnByKey returns
        // null for an unknown key and the call would then fail.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        grid.getColumnByKey("createBy").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_group_hiers";
    }

    @Override
    protected String getId(IModelObject item) {
        // Callers must pass TableGroupHier instances; any other IModelObject fails the cast.
        return getHierId((TableGroupHier) item);
    }

    private void onAutoCreateClicked(ClickEvent event) {
        // A fresh dialog is built on each click, so wizard state never carries over from an
        // earlier run.
        new TableGroupHierAutoCreateDialog().show();
    }

    /**
     * A non-static inner class, so it reads the outer panel's controller and refreshes the outer
     * grid when it finishes.
     */
    public class TableGroupHierAutoCreateDialog extends ResizableDialog {    
        private static final long serialVersionUID = 1L;
        /**
         * Both limits are read from parameters each time the third screen is built and are raised
         * by Show More.
         */
        private int depthLimit;
        private int tableLimit;
        private VerticalLayout contentLayout;
        /**
         * Index of the current wizard screen, 0 to 2; the Next and Previous handlers build the
         * screen first and then change it.
         */
        private int step = 0;

        private TextField groupIdField;
        private Select<NodeGroupLink> linkSelect;
        private RadioButtonGroup<WriterType> writerTypeGroup;

        private Grid<TableSelect> tableGrid;
        /**
         * Tables eligible as root and as hierarchy members; it is rebuilt only when the chosen
         * group link changes.
         */
        private Set<TableSelect> candidateTables;
        /**
         * The link used to compute candidateTables, compared on each visit to the second screen to
         * skip recomputation.
         */
        private NodeGroupLink lastLink;
        /**
         * Set only by client selection in the root grid; buildHierarchy finds the root row by
         * equality with it.
         */
        private TableSelect selectedTable;
        private TextField catalogFilter, schemaFilter, tableFilter;

        private Grid<TableGroupHier> hierGrid;
        /**
         * Key is the table's lower-case fully qualified name; the set holds one row per path, so a
         * table reached from several parents has several rows.
         */
        private Map<String, Set<TableGroupHier>> hierTableMap;
        /**
         * Number of rows linked so far, starting at 1 for the root; it is compared with
         * tableLimit.
         */
        private int hierCount;
        /**
         * Remembers the user's selection in the hierarchy grid across filter refreshes, which
         * replace the grid items.
         */
        private Set<TableGroupHier> selectedHiers;
        /**
         * Every row removed through Remove since the screen was built, Show More was pressed or
         * Restore was used; Restore reads this set.
         */
        private Set<TableGroupHier> removedHiers;
        private TextField idFilter, hierCatalogFilter, hierSchemaFilter, hierTableFilter;
        private Button showMoreButton;

        /**
         * These initializers run before the constructor body and use the outer panel's controller.
         */
        private Button nextButton = new Button(controller.getMessage("Next"));
        private Button previousButton = new Button(controller.getMessage("Previous"));
        private Button finishButton = new Button(controller.getMessage("Finish"));    
        private Span subHeader = ButtonFactory.createSubHeader(controller, controller.getMessage("Automatically create channels for:"));

        public TableGroupHierAutoCreateDialog() {
            super(controller.getMessage("Auto Create Table Group Hierarchies"));
            this.setWidth("1297px");
            this.setHeight("825px");
            contentLayout = new VerticalLayout();
            contentLayout.setSizeFull();
            innerContent.add(subHeader);

            // Next stays disabled until a group id is typed, Previous is off on the first screen,
            // and Finish appears only on the third.
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            finishButton.setVisible(false);
            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            nextButton.addClickListener(this::onNextClicked);
            previousButton.addClickListener(this::onPreviousClicked);
            finishButton.addClickListener(this::onFinishClicked);

            Button cancelButton = new Button(controller.getMessage("Cancel"), this::onCancelButtonClicked);
            cancelButton.addClickListener(this::onCancelClicked);
            innerContent.add(contentLayout);
            innerContent.expand(contentLayout);            
            // Cancel, Previous, Next and Finish go to the shared footer in this order.
            buildButtonFooter(cancelButton, previousButton, nextButton, finishButton);
            // The first screen is built immediately, so the dialog opens on step 0.
            buildFirstScreen();
        }

        private void buildFirstScreen() {
            // Every build method clears the content area and re-adds components; fields created
            // once are reused, so their values survive going back and forth.
            contentLayout.removeAll();
            subHeader.setText(controller.getMessage("Create a table group"));

            if (groupIdField == null) {
                groupIdField = new TextField();
                groupIdField.setLabel(controller.getMessage("Table Group Id"));
                groupIdField.setWidth("24em");
                // LAZY mode fires the listener after typing pauses, so Next is enabled shortly
                // after the user stops typing.
                groupIdField.setValueChangeMode(ValueChangeMode.LAZY);
                groupIdField.addValueChangeListener(this::onGroupIdChanged);
            }
            contentLayout.add(groupIdField);
            groupIdField.focus();

            if (linkSelect == null) {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                // Only links starting from this engine's own node group are offered.
                List<NodeGroupLink> groupLinks = engine.getConfigurationService().getNodeGroupLinksFor(engine.getParameterService().getNodeGroupId(), false);

                // With no links, the whole screen is replaced by an error, including the id field,
                // so Next cannot be enabled; linkSelect stays null, so the lookup repeats on the
                // next build.
                if (groupLinks.isEmpty()) {
                    nextButton.getElement().setAttribute("title", controller.getMessage("No group links were found"));
                    Span errorSpan = ButtonFactory.getErrorSpan();
                    errorSpan.setText(controller.getMessage("No group links were found"));
                    contentLayout.removeAll();
                    contentLayout.add(errorSpan);
                    return;
                }

                linkSelect = new Select<NodeGroupLink>();
                linkSelect.setItems(groupLinks);
                linkSelect.setLabel(controller.getMessage("Group Link"));
                linkSelect.setWidth("24em");
                // The first link is preselected, so later steps can read linkSelect.getValue()
                // without a separate null check.
                linkSelect.setValue(!groupLinks.isEmpty() ? groupLinks.get(0) : null);
                contentLayout.add(linkSelect);
            } else {
                contentLayout.add(linkSelect);
            }

            if (writerTypeGroup == null) {
                writerTypeGroup = new RadioButtonGroup<>();
                writerTypeGroup.setLabel(controller.getMessage("Writer Type"));
                writerTypeGroup.setItems(WriterType.values());
                // Labels come from writerTypeLabel rather than the raw enum text.
                writerTypeGroup.setRenderer(new ComponentRenderer<Span, WriterType>((SerializableFunction<WriterType, Span>) type -> writerTypeLabel(type)));
                writerTypeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
                // DEFAULT is preselected; later steps offer relation type editing only when a
                // different writer type is chosen.
                writerTypeGroup.setValue(WriterType.DEFAULT);
            }
            contentLayout.add(writerTypeGroup);
        }

        private void buildSecondScreen() {
            contentLayout.removeAll();
            subHeader.setText(controller.getMessage("Choose the root table"));

            // Candidates are recomputed only on the first visit or after the group link changed;
            // otherwise the earlier set is reused, so a previously chosen root can still be
            // reselected.
            if (lastLink == null || lastLink.equals(linkSelect.getValue()) == false) {
                ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
                ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
                // With this parameter set, the engine's own table names are matched without regard
                // to case.
                boolean ignoreCase = controller.getSymmetricEngine().getParameterService().is("db.metadata.ignore.case");
                // Names of the engine's own tables under the configured prefix; histories for
                // these tables are dropped from the candidates.
                Set<String> symTables = TableConstants.getTables(controller.getSymmetricEngine().getParameterService().getTablePrefix());

                // Copied into a new list so that removing entries through the iterator affects
                // only this copy.
                List<TriggerHistory> histories = new ArrayList<>(triggerRouterService.getActiveTriggerHistories());
                Iterator<TriggerHistory> iter = histories.iterator();
                while (iter.hasNext()) {
                    TriggerHistory hist = iter.next();

                    for (String symTable : symTables) {
                        if (hist.getSourceTableName().equals(symTable) || (ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable))) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException, and the break stops comparing once
                            // one name has matched.
                            iter.remove();
                            break;
                        }
                    }
                }

                String sourceNodeGroup = linkSelect.getValue().getSourceNodeGroupId();
                String targetNodeGroup = linkSelect.getValue().getTargetNodeGroupId();
                candidateTables = new HashSet<>();

                for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
                    NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
                    // A trigger router counts only when its router uses the same source and target
                    // group as the chosen link and its initial load order is not negative.
                    if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink.getTargetNodeGroupId().equals(targetNodeGroup) && triggerRouter.getInitialLoadOrder() >= 0) {
                        Trigger trigger = triggerRouter.getTrigger();
                        // A wildcarded trigger contributes one candidate per remaining history
                        // with the same trigger id, while a plain trigger contributes one
                        // candidate for its single table.
                        if (triggerRouter.getTrigger().isSourceWildCarded()) {
                            for (TriggerHistory hist : histories) {
                                if (hist.getTriggerId().equals(trigger.getTriggerId()))
                                    candidateTables.add(new TableSelect(hist));
                            }
                        } else {
                            // The set is a HashSet, so duplicates collapse as far as TableSelect's
                            // equals and hashCode allow.
                            candidateTables.add(new TableSelect(triggerRouter));
                        }
                    }
                }
            }
            lastLink = linkSelect.getValue();

            // A new grid and new filter fields are created on every visit, so earlier filter text
            // is not kept.
            tableGrid = new Grid<>();
            tableGrid.setSelectionMode(SelectionMode.SINGLE);

            // The filter row is appended first and the title row is prepended afterward, so titles
            // sit above the filter fields.
            HeaderRow filterRow = tableGrid.appendHeaderRow();
            HeaderRow headerRow = tableGrid.prependHeaderRow();

            // The catalog column and its filter appear only if at least one candidate has a
            // non-blank catalog; the schema column below follows the same rule.
            if (candidateTables.stream().anyMatch(table -> StringUtils.isNotBlank(table.getSourceCatalogName()))) {
                tableGrid.addColumn((ValueProvider<TableSelect, Object>) item -> catalogNameOf(item)).setKey("sourceCatalogName");
                catalogFilter = createFilterField(true);
                filterRow.getCell(tableGrid.getColumnByKey("sourceCatalogName")).setComponent(catalogFilter);
                headerRow.getCell(tableGrid.getColumnByKey("sourceCatalogName")).setText(controller.getMessage("Source Catalog"));
            }
            if (candidateTables.stream().anyMatch(table -> StringUtils.isNotBlank(table.getSourceSchemaName()))) {
                tableGrid.addColumn((ValueProvider<TableSelect, Object>) item -> schemaNameOf(item)).setKey("sourceSchemaName");
                schemaFilter = createFilterField(true);
                filterRow.getCell(tableGrid.getColumnByKey("sourceSchemaName")).setComponent(schemaFilter);
                headerRow.getCell(tableGrid.getColumnByKey("sourceSchemaName")).setText(controller.getMessage("Source Schema"));
            }
            // Sorting by table name ignores case, so "orders" and "Orders" sort together.
            tableGrid.addColumn((ValueProvider<TableSelect, Object>) item -> tableNameOf(item))
                    .setComparator((first, second) -> first.getSourceTableName().compareToIgnoreCase(second.getSourceTableName()))
                    .setKey("sourceTableName");

            tableFilter = createFilterField(true);
            filterRow.getCell(tableGrid.getColumnByKey("sourceTableName")).setComponent(tableFilter);
            headerRow.getCell(tableGrid.getColumnByKey("sourceTableName")).setText(controller.getMessage("Source Table"));

            tableGrid.addSelectionListener(this::onRootSelectionChanged);

            for (Column<TableSelect> column : tableGrid.getColumns()) {
                column.setResizable(true);
            }
            List<GridSortOrder<TableSelect>> sortOrderList = new ArrayList<>();
            sortOrderList.add(new GridSortOrder<TableSelect>(tableGrid.getColumnByKey("sourceTableName"), SortDirection.ASCENDING));
            // The grid opens sorted by table name, ascending.
            tableGrid.sort(sortOrderList);

            tableGrid.setItems(candidateTables);
            // Reselects the root chosen earlier when the user returns to this screen.
            tableGrid.select(selectedTable);
            contentLayout.add(tableGrid);
        }

        private void buildThirdScreen() {
            contentLayout.removeAll();
            subHeader.setText(controller.getMessage("Choose the child tables to include in the group"));
            // Limits are reloaded on every visit, so increases made by Show More are dropped when
            // the user goes back and then returns.
            depthLimit = controller.getSymmetricEngine().getParameterService().getInt("console.auto.create.table.group.hiers.depth.limit");
            tableLimit = controller.getSymmetricEngine().getParameterService().getInt("console.auto.create.table.group.hiers.table.limit");
            removedHiers = new HashSet<>();

            showMoreButton = new Button(controller.getMessage("Show More"), (ClickEvent<Button> event) -> {onShowMoreClicked(event);});
            showMoreButton.setEnabled(false);

            Button restoreButton = new Button(controller.getMessage("Restore Removed Tables"), (ClickEvent<Button> event) -> {onRestoreClicked(event);});
            restoreButton.getStyle().set("margin-right", "4px");
            restoreButton.setEnabled(false);

            // The Remove handler receives the Restore button so it can enable Restore once rows
            // have been removed.
            Button removeButton = new Button(controller.getMessage("Remove"), (ClickEvent<Button> event) -> {onRemoveClicked(restoreButton, event);});
            removeButton.getStyle().set("margin-left", "4px");
            removeButton.setEnabled(false);

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            HorizontalLayout upperLayout = new HorizontalLayout(showMoreButton, restoreButton, TableGroupHierEditPanel.this.buildSeperater(),
                    removeButton);
            // The expanding empty span pushes the column toggler to the far right of the toolbar.
            upperLayout.addAndExpand(new Span());
            upperLayout.add(columnVisibilityToggler);

            hierGrid = new Grid<>();
            hierGrid.setSelectionMode(SelectionMode.MULTI);
            selectedHiers = new HashSet<>();
            // A click on a row's cell replaces the whole selection with that row, while checkbox
            // changes go through the multi-selection listener instead.
            hierGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<TableGroupHier>>) event -> {onHierItemClicked(removeButton, event);});
            ((GridMultiSelectionModel) hierGrid.getSelectionModel()).addMultiSelectionListener((MultiSelectionListener<Grid<TableGroupHier>,TableGroupHier>) event->{onHierSelectionChanged(removeButton, event);});

            // As in the root grid, titles are placed above the filter fields.
            HeaderRow filterRow = hierGrid.appendHeaderRow();
            HeaderRow headerRow = hierGrid.prependHeaderRow();

            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> idOf(item)).setKey("id"), controller.getMessage("Table Group Hierarchy Id"));
            // Passing false wires these filters to applyHierFilter rather than to the root-table
            // filter.
            idFilter = createFilterField(false);
            filterRow.getCell(hierGrid.getColumnByKey("id")).setComponent(idFilter);
            headerRow.getCell(hierGrid.getColumnByKey("id")).setText(controller.getMessage("Table Group Hierarchy Id"));

            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> sourceCatalogNameOf(item)).setKey("catalog"), controller.getMessage("Source Catalog"));
            hierCatalogFilter = createFilterField(false);
            filterRow.getCell(hierGrid.getColumnByKey("catalog")).setComponent(hierCatalogFilter);
            headerRow.getCell(hierGrid.getColumnByKey("catalog")).setText(controller.getMessage("Source Catalog"));

            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> sourceSchemaNameOf(item)).setKey("schema"), controller.getMessage("Source Schema"));
            hierSchemaFilter = createFilterField(false);
            filterRow.getCell(hierGrid.getColumnByKey("schema")).setComponent(hierSchemaFilter);
            headerRow.getCell(hierGrid.getColumnByKey("schema")).setText(controller.getMessage("Source Schema"));

            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> sourceTableNameOf(item)).setKey("table").setComparator((first, second) -> first.getSourceTableName().compareToIgnoreCase(second.getSourceTableName())), controller.getMessage("Source Table"));
            hierTableFilter = createFilterField(false);
            filterRow.getCell(hierGrid.getColumnByKey("table")).setComponent(hierTableFilter);
            headerRow.getCell(hierGrid.getColumnByKey("table")).setText(controller.getMessage("Source Table"));

            // The column-name and parent-id columns start hidden, can be shown through the
            // toggler, and have no filter fields.
            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> primaryColumnNamesOf(item)).setKey("primaryColumnNames"), controller.getMessage("Primary Column Names")).setVisible(false);
            headerRow.getCell(hierGrid.getColumnByKey("primaryColumnNames")).setText(controller.getMessage("Primary Column Names"));

            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> localColumnNamesOf(item)).setKey("localColumnNames"), controller.getMessage("Local Column Names")).setVisible(false);
            headerRow.getCell(hierGrid.getColumnByKey("localColumnNames")).setText(controller.getMessage("Local Column Names"));

            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> parentColumnNamesOf(item)).setKey("parentColumnNames"), controller.getMessage("Parent Column Names")).setVisible(false);
            headerRow.getCell(hierGrid.getColumnByKey("parentColumnNames")).setText(controller.getMessage("Parent Column Names"));

            columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> parentIdOf(item)).setKey("parentId"), controller.getMessage("Parent Id")).setVisible(false);
            headerRow.getCell(hierGrid.getColumnByKey("parentId")).setText(controller.getMessage("Parent Id"));

            for (Column<TableGroupHier> column : hierGrid.getColumns()) {
                column.setResizable(true);
            }
            List<GridSortOrder<TableGroupHier>> sortOrderList = new ArrayList<>();
            sortOrderList.add(new GridSortOrder<TableGroupHier>(hierGrid.getColumnByKey("table"), SortDirection.ASCENDING));
            // The hierarchy grid opens sorted by source table, ascending.
            hierGrid.sort(sortOrderList);

            // Relation types are editable only for non-DEFAULT writer types; the binder writes the
            // chosen value straight into the row object, and that object is what Finish saves.
            if (!writerTypeGroup.getValue().equals(WriterType.DEFAULT)) {
                Binder<TableGroupHier> binder = new Binder<>();
                hierGrid.getEditor().setBinder(binder);

                Select<RelationType> relationType = new Select<RelationType>();
                relationType.setItems(RelationType.values());
                binder.forField(relationType).bind(item -> item.getRelationType(), (bean, value) -> bean.setRelationType(value));
                columnVisibilityToggler.addColumn(hierGrid.addColumn((ValueProvider<TableGroupHier, Object>) item -> relationTypeOf(item)).setEditorComponent(relationType).setKey("relationType"), controller.getMessage("Relation Type"));
                headerRow.getCell(hierGrid.getColumnByKey("relationType")).setText(controller.getMessage("Relation Type"));

                CommonUiUtils.configureEditor(hierGrid);
            }
            // buildHierarchy may enable showMoreButton, so it must run after the button is created
            // above.
            buildHierarchy();

            contentLayout.add(new Span(controller.getMessage("The below tables will be included in the table group. Configure their relation types and remove any tables that you want to exclude.")));
            contentLayout.add(upperLayout);
            // addAndExpand lets the grid take the remaining height of the dialog.
            contentLayout.addAndExpand(hierGrid);
        }

        /**
         * Keeps the candidates for which matchesTableFilter is false and restores the root
         * selection after replacing the grid items.
         */
        private void applyRootTableFilter() {
            List<TableSelect> filteredList = new ArrayList<>();

            for (TableSelect select : candidateTables) {
                if (!matchesTableFilter(select))
                    filteredList.add(select);
            }
            tableGrid.setItems(filteredList);
            if(candidateTables.contains(selectedTable)) {
                tableGrid.select(selectedTable);
            }
        }

        /**
         * Returns true when the table fails any active filter; a catalog or schema filter that is
         * null, because its column was not built, never excludes a table.
         */
        private boolean matchesTableFilter(TableSelect table) {
            boolean validCatalog = catalogFilter == null || !CommonUiUtils.isFilteredOut(table.getSourceCatalogName(), catalogFilter.getValue());
            boolean validSchema = schemaFilter == null || !CommonUiUtils.isFilteredOut(table.getSourceSchemaName(), schemaFilter.getValue());
            boolean validTable = !CommonUiUtils.isFilteredOut(table.getSourceTableName(), tableFilter.getValue());
            return !(validCatalog && validSchema && validTable);
        }

        /**
         * Starts from a fresh map with one unlinked row per candidate table, links rows outward
         * from the root through addChildHiers, then drops every non-root row that was never
         * linked. Because the map is rebuilt each time, earlier removals and relation type edits
         * are lost.
         */
        private void buildHierarchy() {
            hierTableMap = new HashMap<>();
            TableGroupHier rootHier = null;

            for (TableSelect item : candidateTables) {
                TableGroupHier hier = new TableGroupHier();
                // The id starts as the bare table name; linkHier later replaces it for every
                // linked row.
                hier.setId(item.getSourceTableName());
                hier.setTableGroupId(groupIdField.getValue());
                hier.setSourceTableName(item.getSourceTableName());
                hier.setSourceSchemaName(item.getSourceSchemaName());
                hier.setSourceCatalogName(item.getSourceCatalogName());
                if (!writerTypeGroup.getValue().equals(WriterType.DEFAULT)) {
                    // Every row starts as ARRAY when relation types are editable; the user can
                    // change this in the grid editor.
                    hier.setRelationType(RelationType.ARRAY);
                }

                IDatabasePlatform platform = controller.getSymmetricEngine().getTargetDialect().getTargetPlatform();
                Table table = platform.getTableFromCache(item.getSourceCatalogName(), item.getSourceSchemaName(), item.getSourceTableName(), false);

                // Primary key columns are stored comma-joined, for example "order_id,line_no".
                hier.setPrimaryColumnNames(String.join(",", table.getPrimaryKeyColumnNames()));
                hier.setTable(table);
                Set<TableGroupHier> hierSet = new HashSet<>();
                hierSet.add(hier);
                // If two candidates share a fully qualified lower-case name, the later one's set
                // replaces the earlier one.
                hierTableMap.put(table.getFullyQualifiedTableNameLowerCase(), hierSet);

                if (item.equals(selectedTable)) {
                    rootHier = hier;
                }
            }

            // If the selected root is not among the candidates, no root row exists and the grid
            // items are left unchanged.
            if (rootHier != null) {
                hierCount = 1;
                Map<TableGroupHier, TableGroupHier> childParentMap = new HashMap<>();
                // The root maps to a null parent, and linking starts at depth 1.
                childParentMap.put(rootHier, null);
                addChildHiers(hierTableMap, childParentMap, 1);

                Set<TableGroupHier> hiersToRemove = new HashSet<>();

                for (String key : hierTableMap.keySet()) {
                    Set<TableGroupHier> hierSet = hierTableMap.get(key);
                    for (TableGroupHier hier : hierSet) {
                        // Only the root may stay without a parent id; any other row without one
                        // was not reached within the limits.
                        if (hier != null && !hier.equals(rootHier) && hier.getParentId() == null) {
                            hiersToRemove.add(hier);
                        }
                    }
                }
                for (TableGroupHier hier : hiersToRemove) {
                    String tableName = hier.getTable().getFullyQualifiedTableNameLowerCase();
                    Set<TableGroupHier> hierSet = hierTableMap.get(tableName);
                    // When this is the only row for its table, the whole key is dropped; otherwise
                    // only that row is removed from the set.
                    if (hierSet == null || hierSet.size() == 1) {
                        hierTableMap.remove(tableName);
                    } else {
                        hierSet.remove(hier);
                        hierTableMap.put(tableName, hierSet);
                    }
                }
                // Rows are flattened from all per-table sets so that copies made for several
                // parents are all shown.
                Set<TableGroupHier> allHiers = new HashSet<>();
                for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
                    allHiers.addAll(hierSet);
                }
                hierGrid.setItems(allHiers);
            }
        }

        /**
         * Rebuilds the visible list from the map, then reselects each remembered row that is still
         * in the map, because replacing the items does not keep the earlier selection.
         */
        private void applyHierFilter() {
            List<TableGroupHier> filteredList = new ArrayList<>();

            for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
                for (TableGroupHier hier : hierSet) {
                    if (!matchesHierFilter(hier))
                        filteredList.add(hier);
                }
            }
            hierGrid.setItems(filteredList);
            for (TableGroupHier hier : selectedHiers) {
                for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
                    if (hierSet.contains(hier)) {
                        hierGrid.select(hier);
                    }
                }
            }
        }

        /**
         * Same rule as matchesTableFilter: true means the row fails a filter and is hidden.
         */
        private boolean matchesHierFilter(TableGroupHier hier) {
            boolean validId = idFilter == null || !CommonUiUtils.isFilteredOut(hier.getId(), idFilter.getValue());
            boolean validCatalog = hierCatalogFilter == null || !CommonUiUtils.isFilteredOut(hier.getSourceCatalogName(), hierCatalogFilter.getValue());
            boolean validSchema = hierSchemaFilter == null || !CommonUiUtils.isFilteredOut(hier.getSourceSchemaName(), hierSchemaFilter.getValue());
            boolean validTable = !CommonUiUtils.isFilteredOut(hier.getSourceTableName(), hierTableFilter.getValue());
            return !(validId && validCatalog && validSchema && validTable);
        }

        /**
         * Removes the row, then recursively removes every row whose parentId equals its id. For
         * example, with root A, child row "A_B" and grandchild "B_C" whose parentId is "A_B",
         * removing "A_B" also removes "B_C".
         */
        private void removeHierAndChildren(TableGroupHier hier) {
            String tableName = hier.getTable().getFullyQualifiedTableNameLowerCase();
            Set<TableGroupHier> hierSet = hierTableMap.get(tableName);

            // The whole key is dropped when the set is missing or holds only this row; otherwise
            // only this row leaves the set.
            if (hierSet == null || (hierSet.size() == 1 && hierSet.contains(hier))) {
                hierTableMap.remove(tableName);
            } else {
                hierSet.remove(hier);
                hierTableMap.put(tableName, hierSet);
            }

            Set<TableGroupHier> hiersToRemove = new HashSet<>();
            Set<TableGroupHier> allHiers = new HashSet<>();

            // Children are searched in every table's set, since a child may belong to any table.
            for (Set<TableGroupHier> otherHierSet : hierTableMap.values()) {
                allHiers.addAll(otherHierSet);
            }
            for (TableGroupHier otherHier : allHiers) {
                if (hier.getId().equals(otherHier.getParentId()))
                    hiersToRemove.add(otherHier);
            }

            for (TableGroupHier hierToRemove : hiersToRemove) {
                removeHierAndChildren(hierToRemove);
            }
            // Each removed row, including every descendant, goes into removedHiers so Restore can
            // put the whole subtree back.
            removedHiers.add(hier);
        }

        private TextField createFilterField(boolean isRootTableGrid) {
            TextField filter = new TextField();
            filter.addThemeVariants(TextFieldVariant.LUMO_SMALL);
            filter.setWidthFull();
            // The flag chooses which grid's filter handler the field drives.
            if (isRootTableGrid)
                filter.addValueChangeListener(this::onRootFilterChanged);
            else
                filter.addValueChangeListener(this::onHierFilterChanged);
            // LAZY mode re-filters after typing pauses rather than on every keystroke.
            filter.setValueChangeMode(ValueChangeMode.LAZY);
            return filter;
        }

        // Follows foreign keys in both directions from the current level and links the related tables as children,
        // recursing one level deeper until the depth or table limit is reached
        private void addChildHiers(Map<String, Set<TableGroupHier>> hierTableMap, Map<TableGroupHier, TableGroupHier> childParentMap, int depth) {
            // With a depthLimit of 3, the calls at depth 1 and 2 link rows and the call at depth 3
            // stops, giving the root plus two levels; reaching either limit enables Show More.
            if (depth >= depthLimit || hierCount >= tableLimit) {
                showMoreButton.setEnabled(true);
                return;
            }
            // Rows linked at this level, each mapped to its new parent; this map is the input for
            // the next level.
            Map<TableGroupHier, TableGroupHier> newChildParentMap = new HashMap<>();
            for (TableGroupHier currentHier : childParentMap.keySet()) {
                TableGroupHier parentHier = childParentMap.get(currentHier);
                // Rows of the current table; a candidate already serving as the parent of one of
                // them is skipped, so a table is not linked back under its own child.
                Set<TableGroupHier> existingHiers = hierTableMap.get(currentHier.getTable().getFullyQualifiedTableNameLowerCase());

                // First pass: tables that the current table's own foreign keys point to become its
                // children, hence fkReferencesChild is true.
                for (ForeignKey fk : currentHier.getTable().getForeignKeys()) {
                    Table foreignTable = fk.getForeignTable();
                    // If the key does not hold a resolved table, the referenced table is looked up
                    // in the target platform's cache.
                    if (foreignTable == null) {
                        foreignTable = controller.getSymmetricEngine().getTargetDialect().getTargetPlatform().getTableFromCache(fk.getForeignTableCatalog(), fk.getForeignTableSchema(), fk.getForeignTableName(), false);
                    }
                    Set<TableGroupHier> hierSet = hierTableMap.get(foreignTable.getFullyQualifiedTableNameLowerCase());
                    // Referenced tables outside the candidate set are skipped.
                    if (hierSet == null) {
                        continue;
                    }
                    Set<TableGroupHier> newHierSet = new HashSet<>();

                    for (TableGroupHier hier : hierSet) {
                        if (hier != null && !hier.equals(parentHier) && (existingHiers == null || existingHiers.stream().noneMatch(existing -> hier.getId().equals(existing.getParentId())))) {
                            // An unlinked row is linked in place, counted and expanded at the next
                            // level; a row already linked elsewhere is copied so the table can
                            // also appear under this parent, but the copy is neither counted nor
                            // expanded.
                            if (hier.getParentId() == null) {
                                linkHier(hier, currentHier, fk, true);
                                hierCount += 1;
                                // Returning here skips the merges below, so copies collected so
                                // far in this level are not added to the map.
                                if (hierCount >= tableLimit) {
                                    showMoreButton.setEnabled(true);
                                    return;
                                }
                                newChildParentMap.put(hier, currentHier);
                            } else {
                                Gson gson = new Gson();
                                // A JSON round trip through Gson produces a separate row object;
                                // the Table reference is then set again so the copy uses the same
                                // cached metadata object.
                                TableGroupHier newHier = gson.fromJson(gson.toJson(hier), TableGroupHier.class);
                                newHier.setTable(hier.getTable());
                                linkHier(newHier, currentHier, fk, true);
                                newHierSet.add(newHier);
                            }
                        }
                    }
                    // Copies join the same set object already stored in the map, alongside the
                    // original row.
                    hierSet.addAll(newHierSet);
                    hierTableMap.put(foreignTable.getFullyQualifiedTableNameLowerCase(), hierSet);
                }

                // Second pass: every row in the map is checked for foreign keys that point at the
                // current table, so those tables become children with fkReferencesChild false.
                Set<TableGroupHier> allHiers = new HashSet<>();
                for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
                    allHiers.addAll(hierSet);
                }
                Set<TableGroupHier> newHierSet = new HashSet<>();

                for (TableGroupHier hier : allHiers) {
                    // A row is skipped if it is the current row, its parent, a row the current
                    // table's rows hang under, or a row already linked under the current row.
                    if (hier != null && !hier.equals(currentHier) && !hier.equals(parentHier) && (existingHiers == null || existingHiers.stream().noneMatch(existing -> hier.getId().equals(existing.getParentId()))) && (hier.getParentId() == null || !hier.getParentId().equals(currentHier.getId()))) {
                        for (ForeignKey fk : hier.getTable().getForeignKeys()) {
                            Table foreignTable = fk.getForeignTable();
                            if (foreignTable == null) {
                                foreignTable = controller.getSymmetricEngine().getTargetDialect().getTargetPlatform().getTableFromCache(fk.getForeignTableCatalog(), fk.getForeignTableSchema(), fk.getForeignTableName(), false);
                            }

                            // Tables are matched by lower-case fully qualified name, so
                            // differences in case do not prevent a match.
                            if (foreignTable.getFullyQualifiedTableNameLowerCase().equals(currentHier.getTable().getFullyQualifiedTableNameLowerCase())) {
                                if (hier.getParentId() == null) {
                                    linkHier(hier, currentHier, fk, false);
                                    hierCount += 1;
                                    if (hierCount >= tableLimit) {
                                        showMoreButton.setEnabled(true);
                                        return;
                                    }
                                    newChildParentMap.put(hier, currentHier);
                                } else {
                                    Gson gson = new Gson();
                                    TableGroupHier newHier = gson.fromJson(gson.toJson(hier), TableGroupHier.class);
                                    newHier.setTable(hier.getTable());
                                    linkHier(newHier, currentHier, fk, false);
                                    newHierSet.add(newHier);
                                }
                                // Only the first matching foreign key is used, so each row links
                                // to the current row at most once per pass.
                                break;
                            }
                        }
                    }
                }
                // Copies are merged after the scan is finished; each copy's table key is already
                // present because the copy came from a row in the map.
                for (TableGroupHier newHier : newHierSet) {
                    String tableName = newHier.getTable().getFullyQualifiedTableNameLowerCase();
                    Set<TableGroupHier> hierSet = hierTableMap.get(tableName);
                    hierSet.add(newHier);
                    hierTableMap.put(tableName, hierSet);
                }
            }
            // Recursion stops when a level links no new unlinked rows.
            if (!newChildParentMap.isEmpty())
                addChildHiers(hierTableMap, newChildParentMap, depth + 1);
        }

        /**
         * Gives the child an id of parent table name, underscore, child table name, points its
         * parentId at the parent row's id, and fills both column lists from the foreign key's
         * references.
         */
        private void linkHier(TableGroupHier childHier, TableGroupHier currentHier, ForeignKey fk, boolean fkReferencesChild) {
            // The id uses the parent's table name rather than its id, so a grandchild of root A
            // under B becomes "B_C", not "A_B_C".
            childHier.setId(currentHier.getSourceTableName() + "_" + childHier.getSourceTableName());
            childHier.setParentId(currentHier.getId());

            String localColumnNames = "";
            String parentColumnNames = "";

            for (Reference reference : fk.getReferences()) {
                // A comma is added before every column after the first, keeping the local and
                // parent lists aligned by position.
                if (!localColumnNames.isEmpty()) {
                    localColumnNames += ",";
                    parentColumnNames += ",";
                }

                // With the key on the parent, for example ORDERS(customer_id) pointing to
                // CUSTOMER(id), linking CUSTOMER under ORDERS gives local "id" and parent
                // "customer_id". With the key on the child, ITEM(order_id) pointing to ORDERS(id)
                // gives local "order_id" and parent "id".
                if (fkReferencesChild) {
                    localColumnNames += reference.getForeignColumnName();
                    parentColumnNames += reference.getLocalColumnName();
                } else {
                    localColumnNames += reference.getLocalColumnName();
                    parentColumnNames += reference.getForeignColumnName();
                }
            }
            childHier.setLocalColumnNames(localColumnNames);
            childHier.setParentColumnNames(parentColumnNames);
        }

        private void onHierFilterChanged(ComponentValueChangeEvent<TextField, String> event) {
            applyHierFilter();
        }

        private void onRootFilterChanged(ComponentValueChangeEvent<TextField, String> event) {
            applyRootTableFilter();
        }
        /**
         * These static accessors return Object so they fit the ValueProvider column lambdas used
         * in the hierarchy grid.
         */
        private static Object relationTypeOf(TableGroupHier item) {
            return item.getRelationType();
        }
        private static Object parentIdOf(TableGroupHier item) {
            return item.getParentId();
        }
        private static Object parentColumnNamesOf(TableGroupHier item) {
            return item.getParentColumnNames();
        }
        private static Object localColumnNamesOf(TableGroupHier item) {
            return item.getLocalColumnNames();
        }
        private static Object primaryColumnNamesOf(TableGroupHier item) {
            return item.getPrimaryColumnNames();
        }
        private static Object sourceTableNameOf(TableGroupHier item) {
            return item.getSourceTableName();
        }
        private static Object sourceSchemaNameOf(TableGroupHier item) {
            return item.getSourceSchemaName();
        }
        private static Object sourceCatalogNameOf(TableGroupHier item) {
            return item.getSourceCatalogName();
        }
        private static Object idOf(TableGroupHier item) {
            return item.getId();
        }

        /**
         * Only client-originated changes update the remembered selection, so the programmatic
         * selects in applyHierFilter leave it unchanged.
         */
        private void onHierSelectionChanged(Button removeButton, MultiSelectionEvent<Grid<TableGroupHier>,TableGroupHier> event) {
            if (event.isFromClient()) {
                selectedHiers.addAll(event.getAddedSelection());
                selectedHiers.removeAll(event.getRemovedSelection());
                removeButton.setEnabled(!selectedHiers.isEmpty());
            }
        }

        private void onHierItemClicked(Button removeButton, ItemClickEvent<TableGroupHier> event) {
            // Clicks without a column are ignored; deselection removes only the currently selected
            // rows from the remembered set, so remembered rows hidden by a filter stay in it.
            if (event.getColumn() != null) {
                selectedHiers.removeAll(hierGrid.getSelectedItems());
                hierGrid.deselectAll();
                hierGrid.select(event.getItem());
                selectedHiers.add(event.getItem());
                removeButton.setEnabled(true);
            }
        }

        /**
         * Each selected row is removed together with its subtree, then the selection is cleared
         * and Remove is disabled until the user selects again.
         */
        private void onRemoveClicked(Button restoreButton, ClickEvent event) {
            for (TableGroupHier hier : selectedHiers) {
                removeHierAndChildren(hier);
            }
            selectedHiers.clear();

            ((Button) event.getSource()).setEnabled(false);
            restoreButton.setEnabled(true);

            applyHierFilter();
        }

        private void onRestoreClicked(ClickEvent event) {
            // Each removed row goes back into its table's set, and the set is recreated if its key
            // had been dropped; restored rows are not reselected.
            for (TableGroupHier hier : removedHiers) {
                Set<TableGroupHier> hierSet = hierTableMap.get(hier.getTable().getFullyQualifiedTableNameLowerCase());

                if (hierSet == null)
                    hierSet = new HashSet<>();
                hierSet.add(hier);
                hierTableMap.put(hier.getTable().getFullyQualifiedTableNameLowerCase(), hierSet);
            }

            removedHiers.clear();

            ((Button) event.getSource()).setEnabled(false);

            applyHierFilter();
        }

        /**
         * Raises the limits, for example from 3 and 20 to 5 and 30, and rebuilds from all
         * candidates. Earlier removals are therefore undone, and removedHiers is cleared to match.
         */
        private void onShowMoreClicked(ClickEvent event) {
            showMoreButton.setEnabled(false);
            depthLimit += 2;
            tableLimit += 10;
            buildHierarchy();
            removedHiers.clear();
            applyHierFilter();
        }

        /**
         * Programmatic selects leave selectedTable unchanged, and Next follows whatever root is
         * currently stored.
         */
        private void onRootSelectionChanged(SelectionEvent event) {
            if (event.isFromClient()) {
                selectedTable = (TableSelect) event.getFirstSelectedItem().orElse(null);
            }
            nextButton.setEnabled(selectedTable != null);
        }

        private static Object tableNameOf(TableSelect select) {
            return select.getSourceTableName();
        }

        private static Object schemaNameOf(TableSelect table) {
            return table.getSourceSchemaName();
        }

        private static Object catalogNameOf(TableSelect table) {
            return table.getSourceCatalogName();
        }

        /**
         * capitalizeFully lowercases the name and capitalizes each word, so only DEFAULT is shown
         * in that form while JSON and ASSIGNMENT keep their enum text.
         */
        private static Span writerTypeLabel(WriterType item) {
            if (item.equals(WriterType.DEFAULT)) {
                return new Span(WordUtils.capitalizeFully(WriterType.DEFAULT.toString()));
            } else if (item.equals(WriterType.JSON)) {
                return new Span(WriterType.JSON.toString());
            } else if (item.equals(WriterType.ASSIGNMENT)) {
                return new Span(WriterType.ASSIGNMENT.toString());
            } else
                return new Span();
        }

        /**
         * Next is enabled only for a non-blank group id.
         */
        private void onGroupIdChanged(ComponentValueChangeEvent<TextField, String> event) {
            nextButton.setEnabled(!StringUtils.isBlank(event.getValue()));
        }

        private void onCancelClicked(ClickEvent event) {
            close();
        }

        private void onCancelButtonClicked(ClickEvent event) {
            close();
        }

        /**
         * Saves the group first and then every row still in the map, so removed rows are not
         * saved. If a save throws, close is never reached and the dialog stays open.
         */
        private void onFinishClicked(ClickEvent event) {
            ITableGroupService tableGroupService = controller.getTableGroupService();

            TableGroup group = new TableGroup();
            group.setId(groupIdField.getValue());
            group.setNodeGroupLink(linkSelect.getValue());
            group.setWriterType(writerTypeGroup.getValue());
            tableGroupService.saveTableGroup(group);

            for (Set<TableGroupHier> hierSet : hierTableMap.values()) {
                for (TableGroupHier hier : hierSet) {
                    tableGroupService.saveTableGroupHier(hier);
                }
            }
            // The outer panel's grid and display span are refreshed so the new rows appear without
            // a manual reload.
            TableGroupHierEditPanel.this.fillGrid(TableGroupHierEditPanel.this.grid);
            updateDisplaySpan();
            close();
        }

        private void onPreviousClicked(ClickEvent event) {
            // Going back to the first screen re-enables Next, since a group id was already entered
            // to get past it.
            if (step == 1) {
                buildFirstScreen();
                nextButton.setEnabled(true);
                previousButton.setEnabled(false);
            } else if (step == 2) {
                // Returning to the second screen rebuilds the root grid, shows Next again and
                // hides Finish.
                buildSecondScreen();
                nextButton.setVisible(true);
                nextButton.setEnabled(selectedTable != null);
                finishButton.setVisible(false);
            }
            // The step changes only after the target screen has been built.
            step--;
        }

        private void onNextClicked(ClickEvent event) {
            // Leaving the first screen enables Next only if a root is already chosen, for example
            // when returning after a Previous.
            if (step == 0) {
                buildSecondScreen();
                nextButton.setEnabled(selectedTable != null);
                previousButton.setEnabled(true);
            } else if (step == 1) {
                // On the last screen Next is hidden and Finish takes its place.
                buildThirdScreen();
                nextButton.setVisible(false);
                finishButton.setVisible(true);
            }
            step++;
        }    
    }
}
