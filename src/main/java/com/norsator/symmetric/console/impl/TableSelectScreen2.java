/*
 * Builds the wizard step where the user picks which tables to load between the model's source and
 * target node groups. The constructor gathers candidate tables from enabled trigger routers on
 * that link. It then lays out catalog and schema selects, a lazy text filter and a saved-profile
 * select, and fills a two-column picker. Catalog, schema and filter changes all go through
 * refreshTables, which rebuilds the shown items from tableSelects while keeping selectedTables, so
 * picks persist across filtering. Profiles are kept as JSON in the user's console settings and can
 * restore selections and where clauses or be deleted. Moving on copies the picked tables into the
 * wizard properties and chooses the next screen.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.SimpleTableSelect;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.vaadin.tatu.TwinColSelect;

public class TableSelectScreen2 extends AbstractWizardScreen4
        implements WizardScreen3 {

    private static final long serialVersionUID = 1L;

    /**
     * Reads and writes the per-user settings that hold the saved load profiles.
     */
    IProConsoleService proConsoleService;
    /**
     * Saved profiles parsed by Gson from the settings JSON, keyed by profile name; null when Gson
     * yields nothing for the stored value.
     */
    Map<String, List<SimpleTableSelect>> profiles;
    Button deleteButton;

    /**
     * Cache filled on the first call to getUserTriggerHistories.
     */
    List<TriggerHistory> triggerHistories;

    /**
     * Every loadable table found by the constructor; the unfiltered source for the catalog and
     * schema lists and for each refresh.
     */
    Set<TableSelect> tableSelects = new HashSet<>();
    /**
     * Kept apart from the shown items so that a selection survives catalog, schema and text
     * filtering. As a TreeSet, it orders and de-duplicates by catalog, schema and table name.
     */
    Set<TableSelect> selectedTables = new TreeSet<>(TableSelectScreen.QUALIFIED_NAME_ORDER);
    /**
     * Items currently offered in the picker: the selected tables plus the unselected ones that
     * pass the current catalog, schema and text filters.
     */
    Set<TableSelect> candidateTables = new HashSet<>();
    TwinColSelect<TableSelect> tableSelectBox = new TwinColSelect<>();
    Select<String> catalogSelect = new Select<>();
    /**
     * Chosen catalog matching this value, ignoring case, also admits tables whose catalog name is
     * blank.
     */
    String defaultCatalog;
    Select<String> schemaSelect = new Select<>();
    /**
     * Same role as defaultCatalog, applied to schema names.
     */
    String defaultSchema;
    TextField filterField;

    /**
     * Needs the model's source and target group ids before anything else, since table discovery
     * filters on them; the UI is built after tableSelects is complete because the catalog and
     * schema lists are derived from it.
     */
    public TableSelectScreen2(LoadDataWizard wizard, ConsoleController controller,
            LoadDataWizardModel model) {
        super(wizard, controller, "Choose the tables to load.", null, model);
        this.proConsoleService = controller.getProConsoleService();

        String sourceNodeGroup = model.getSourceNodeGroupId();
        String targetNodeGroup = model.getTargetNodeGroupId();

        for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
            if (triggerRouter.isEnabled()) {
                NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
                // Only routers on exactly this source-to-target link with a non-negative initial
                // load order become candidates.
                if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) &&
                        groupLink.getTargetNodeGroupId().equals(targetNodeGroup) &&
                        triggerRouter.getInitialLoadOrder() >= 0) {
                    Trigger trigger = triggerRouter.getTrigger();
                    // A wildcarded trigger contributes one entry per matching trigger history
                    if(triggerRouter.getTrigger().isSourceWildCarded()) {
                        for(TriggerHistory hist : getUserTriggerHistories()) {
                            if(hist.getTriggerId().equals(trigger.getTriggerId())) {
                                tableSelects.add(new TableSelect(hist));
                            }
                        }
                    } else {
                        tableSelects.add(new TableSelect(triggerRouter));
                    }
                }
            }
        }

        HorizontalLayout tableFilteringLayout = new HorizontalLayout();
        tableFilteringLayout.setSpacing(false);

        // getCatalogs returns a fresh list, so inserting the "<Any>" entry at index 0 does not
        // touch shared data.
        List<String> catalogList = getCatalogs();
        if(! catalogList.isEmpty()) {
            catalogList.add(0, controller.getMessage("<Any>"));
            catalogSelect.setItems(catalogList);
            catalogSelect.setLabel(controller.getMessage("Source Catalog"));
            catalogSelect.setWidth("16em");
            catalogSelect.getStyle().set("margin-right", "16px");
            tableFilteringLayout.add(catalogSelect);
            // The default is matched ignoring case; if no catalog matches, the select keeps no
            // value.
            defaultCatalog = getDefaultCatalog();
            for(String catalog : catalogList) {
                if (catalog != null && catalog.equalsIgnoreCase(defaultCatalog)) {
                    catalogSelect.setValue(catalog);
                    break;
                }
            }
            // Registered after the default is set, and the handler only reacts to client-side
            // changes anyway.
            catalogSelect.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Select<String>, String>>) event -> {
                onCatalogChanged(event);
            });
        } else {
            // A hidden catalog select makes getSchemas and getFilteredTables ignore catalogs
            // entirely.
            catalogSelect.setVisible(false);
        }

        schemaSelect.setLabel(controller.getMessage("Source Schema"));
        schemaSelect.setWidth("16em");
        // Filled before the default schema is chosen, because the schema list depends on the
        // catalog value just set.
        refreshSchemas();
        tableFilteringLayout.add(schemaSelect);
        defaultSchema = getDefaultSchema();
        for(String schema : getSchemas()) {
            if (schema != null && schema.equalsIgnoreCase(defaultSchema)) {
                schemaSelect.setValue(schema);
                break;
            }
        }
        schemaSelect.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Select<String>, String>>) event -> {
            onSchemaChanged(event);
        });

        filterField = new TextField();
        filterField.setWidth("16em");
        filterField.getStyle().set("margin-top", "8px");
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Tables");
        // Lazy mode with a 200 ms timeout sends one change event once typing pauses, not one per
        // keystroke.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>>) event -> {
            onFilterChanged(event);
        });

        VerticalLayout leftLayout = new VerticalLayout(
                tableFilteringLayout,
                filterField,
                new Span(controller.getMessage("Available Tables")));
        leftLayout.setWidth("54.2%");
        leftLayout.setPadding(false);

        List<String> profileNameList = new ArrayList<>();
        String json = proConsoleService.getSettings(controller.getConsoleUser().getUserId())
                .get("data.load.wizard.profiles");
        Gson gson = new Gson();
        Type mapType = new TypeToken<Map<String, List<SimpleTableSelect>>>(){}.getType();
        profiles = gson.fromJson(json, mapType);
        if(profiles != null) {
            profileNameList.addAll(profiles.keySet());
            Collections.sort(profileNameList, String.CASE_INSENSITIVE_ORDER);
        }
        // "<Configured>" goes first and stands for using the trigger routers' own initial-load
        // selects instead of a saved profile.
        profileNameList.add(0, controller.getMessage("<Configured>"));
        Select<String> profileSelect = new Select<>(controller.getMessage("Load Profile:"),
                (ValueChangeListener<ComponentValueChangeEvent<Select<String>, String>>) event -> {
                    loadProfile(controller, event);
                },
                profileNameList.toArray(new String[profileNameList.size()]));

        // Seeds the picker with every table until refreshTables applies the default catalog and
        // schema at the end.
        candidateTables.addAll(tableSelects);

        FormLayout loadLayout = new FormLayout();
        loadLayout.add(profileSelect);

        deleteButton = new Button(controller.getMessage("Delete"));
        deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            deleteProfile(profileSelect, profileNameList, controller, gson, event);
        });

        HorizontalLayout innerRightLayout = new HorizontalLayout(loadLayout, deleteButton);
        innerRightLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, deleteButton);
        innerRightLayout.setPadding(false);

        VerticalLayout rightLayout = new VerticalLayout(
                innerRightLayout,
                new Span(controller.getMessage("Selected Tables")));
        rightLayout.setWidth(null);
        rightLayout.setPadding(false);
        rightLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, innerRightLayout);

        HorizontalLayout optionLayout = new HorizontalLayout(leftLayout);
        optionLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        optionLayout.addAndExpand(rightLayout);

        add(optionLayout);

        List<TableSelect> sortedTableList = new ArrayList<>(candidateTables);
        Collections.sort(sortedTableList);
        tableSelectBox.setItems(sortedTableList);
        tableSelectBox.setWidthFull();
        tableSelectBox.setHeight("400px");
        tableSelectBox.setItemLabelGenerator((ItemLabelGenerator<TableSelect>) (ItemLabelGenerator<?>) event -> {
            return getTableLabel((TableSelect) event);
        });
        // Mirrors each move into selectedTables, so choices survive when setItems later replaces
        // the shown items.
        tableSelectBox.addSelectionListener((MultiSelectionListener<TwinColSelect<TableSelect>, TableSelect>) (event) -> {
            selectedTables.addAll(event.getAddedSelection());
            selectedTables.removeAll(event.getRemovedSelection());
        });
        addAndExpand(tableSelectBox);

        // Setting the value fires loadProfile, which resets where clauses to their configured
        // values and disables the delete button.
        profileSelect.setValue(controller.getMessage("<Configured>"));
        profileSelect.setEmptySelectionAllowed(false);

        // Applies the default catalog and schema filters to the initial item list.
        refreshTables();
    }

    /**
     * Keeps the previous schema if it is still offered, otherwise falls back to "<Any>"; switching
     * catalog from A to B keeps "dbo" only if some table in B has it. With no schemas at all the
     * list holds only "<Any>" and the select is hidden.
     */
    public void refreshSchemas() {
        String oldValue = schemaSelect.getValue();

        List<String> schemaList = getSchemas();
        schemaList.add(0, controller.getMessage("<Any>"));
        schemaSelect.setItems(schemaList);

        if(schemaList.size() == 1) {
            schemaSelect.setVisible(false);
        } else {
            schemaSelect.setVisible(true);
            schemaSelect.setValue(
                    schemaList.contains(oldValue) ? oldValue : schemaList.get(0));
        }
    }

    public void refreshTables() {
        // A missing filter field is treated as an empty filter.
        String filter = filterField == null ? "" : filterField.getValue();

        candidateTables.clear();
        // Selected tables are added first so they stay visible even when the current filters would
        // hide them.
        candidateTables.addAll(selectedTables);
        for(TableSelect table : getFilteredTables()) {
            if(! CommonUiUtils.isFilteredOut(table.getSourceTableName(), filter) &&
                    ! selectedTables.stream().anyMatch(t -> t.equalsByName(table))) {
                candidateTables.add(table);
            }
        }

        List<TableSelect> sortedTableList = new ArrayList<>(candidateTables);
        Collections.sort(sortedTableList);

        tableSelectBox.setItems(sortedTableList);
        // Items were just replaced, so the remembered selection must be applied again.
        tableSelectBox.setValue(selectedTables);
    }

    /**
     * Collects distinct, non-blank catalog names and sorts them ignoring case; the duplicate check
     * is case-sensitive, so "Sales" and "SALES" both appear.
     */
    public List<String> getCatalogs() {
        List<String> catalogs = new ArrayList<>();
        for(TableSelect table : tableSelects) {
            String catalog = table.getSourceCatalogName();
            if(StringUtils.isNotBlank(catalog) && ! catalogs.contains(catalog)) {
                catalogs.add(catalog);
            }
        }
        Collections.sort(catalogs, String.CASE_INSENSITIVE_ORDER);
        return catalogs;
    }

    /**
     * A schema is listed when the catalog select is hidden, "<Any>" is chosen, the table's catalog
     * equals the chosen one exactly, or the chosen catalog equals the default ignoring case and
     * the table's catalog is blank. Example: default "MAIN", chosen "main", table catalog "" gives
     * a listed schema.
     */
    public List<String> getSchemas() {
        List<String> schemas = new ArrayList<>();
        String catalog = catalogSelect.getValue();
        for(TableSelect table : tableSelects) {
            String schema = table.getSourceSchemaName();
            if(StringUtils.isNotBlank(schema) && ! schemas.contains(schema) &&
                    (! catalogSelect.isVisible() || controller.getMessage("<Any>").equals(catalog) ||
                    Strings.CS.equals(catalog, table.getSourceCatalogName()) ||
                            (catalog != null && catalog.equalsIgnoreCase(defaultCatalog) &&
                            StringUtils.isBlank(table.getSourceCatalogName())))) {
                schemas.add(schema);
            }
        }
        Collections.sort(schemas, String.CASE_INSENSITIVE_ORDER);
        return schemas;
    }

    /**
     * Uses the same catalog rule as getSchemas plus the matching rule for schema. Results are
     * sorted by table name with case-sensitive compareTo, so "Zeta" comes before "alpha".
     */
    public List<TableSelect> getFilteredTables() {
        List<TableSelect> tables = new ArrayList<>();
        String catalog = catalogSelect.getValue();
        String schema = schemaSelect.getValue();
        for(TableSelect table : tableSelects) {
            if(! tables.contains(table) &&
                    (! catalogSelect.isVisible() || controller.getMessage("<Any>").equals(catalog) ||
                    Strings.CS.equals(catalog, table.getSourceCatalogName()) ||
                    (catalog != null && catalog.equalsIgnoreCase(defaultCatalog) &&
                    StringUtils.isBlank(table.getSourceCatalogName()))) &&
                    (! schemaSelect.isVisible() || controller.getMessage("<Any>").equals(schema) ||
                    Strings.CS.equals(schema, table.getSourceSchemaName()) ||
                    (schema != null && schema.equalsIgnoreCase(defaultSchema) &&
                    StringUtils.isBlank(table.getSourceSchemaName())))) {
                tables.add(table);
            }
        }
        tables.sort((t0, t1) -> t0.getSourceTableName().compareTo(t1.getSourceTableName()));
        return tables;
    }

    /**
     * Prefers the controller's default for the source node group and falls back to the target
     * dialect platform's default catalog.
     */
    protected String getDefaultCatalog() {
        String defaultCatalog = controller.getDefaultCatalog(properties.getSourceNodeGroupId());
        if (defaultCatalog == null) {
            defaultCatalog = (controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultCatalog());
        }
        return defaultCatalog;
    }

    /**
     * Same lookup order as getDefaultCatalog, for schemas.
     */
    protected String getDefaultSchema() {
        String defaultSchema = controller.getDefaultSchema(properties.getSourceNodeGroupId());
        if (defaultSchema == null) {
            defaultSchema = (controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultSchema());
        }
        return defaultSchema;
    }

    @Override
    protected List<TriggerHistory> getUserTriggerHistories() {
        if(triggerHistories == null) {
            triggerHistories = super.getUserTriggerHistories();
        }
        return triggerHistories;
    }

    @Override
    public boolean isPreviousVisible() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean finish() {
        properties.setTablesSelected(tableSelectBox.getSelectedItems());
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    /**
     * Returning null keeps the wizard on this screen; while the warning is open the wizard's
     * escape shortcut is turned off.
     */
    @Override
    public WizardScreen3 nextScreen() {
        if (tableSelectBox.getSelectedItems().isEmpty()) {
            CommonUiUtils.notify(controller
                            .getMessage("Please select at least one table by moving it to the box on the right."),
                    opened -> getWizard().setEscapeShortcutEnabled(!opened));
            return null;
        } else {
            properties.setTablesSelected(tableSelectBox.getSelectedItems());
            // Counts as a full load only when every discovered table is picked, e.g. 5 of 5 but
            // not 4 of 5.
            properties.setFullLoad(properties.getTablesSelected().size() == tableSelects.size());
            String reloadSelectOverride = controller.getSymmetricEngine().getParameterService()
                    .getString("initial.load.reload.select.override");
            // An override parameter containing a colon routes to ReloadSelectScreen; otherwise
            // where clauses are set on WhereClauseScreen.
            if (StringUtils.isNotBlank(reloadSelectOverride) && reloadSelectOverride.contains(":")) {
                return new ReloadSelectScreen(getWizard(), controller, properties);
            } else {
                return new WhereClauseScreen(getWizard(), controller, properties);
            }
        }
    }

    /**
     * Removes the chosen profile from both the map and the select, then writes the whole remaining
     * map back to the user's settings as JSON.
     */
    private void deleteProfile(Select profileSelect, List profileNameList,
            ConsoleController controller, Gson gson, ClickEvent event) {
        String selection = (String) profileSelect.getValue();
        profiles.remove(selection);
        profileNameList.remove(selection);
        profileSelect.setItems(profileNameList);
        // Resetting to "<Configured>" fires loadProfile, which disables the delete button again.
        profileSelect.setValue(controller.getMessage("<Configured>"));
        String userId = controller.getConsoleUser().getUserId();
        TypedProperties newSettings = proConsoleService.getSettings(userId);
        newSettings.setProperty("data.load.wizard.profiles", gson.toJson(profiles));
        proConsoleService.saveSettings(newSettings, userId);
    }

    /**
     * Always starts by clearing the selection and resetting each table's where clause. Tables with
     * a trigger router get its initial-load select; tables built from trigger histories have none
     * and get an empty string.
     */
    private void loadProfile(ConsoleController controller,
            ComponentValueChangeEvent<Select<String>, String> event) {
        tableSelectBox.deselectAll();
        selectedTables.clear();
        for(TableSelect tableSelect : tableSelects) {
            TriggerRouter triggerRouter = tableSelect.getTriggerRouter();
            if(triggerRouter != null) {
                tableSelect.setInitialLoadSelect(triggerRouter.getInitialLoadSelect());
            } else {
                tableSelect.setInitialLoadSelect("");
            }
        }
        String selection = event.getValue();
        // Only a real profile name loads saved entries; "<Configured>" or no value just disables
        // deletion.
        if(selection != null && ! selection.equals(controller.getMessage("<Configured>"))) {
            deleteButton.setEnabled(true);
            List<SimpleTableSelect> simpleTableSelectList = profiles.get(selection);
            for(SimpleTableSelect simpleTableSelect : simpleTableSelectList) {
                String catalog = simpleTableSelect.getCatalogName();
                String schema = simpleTableSelect.getSchemaName();
                String table = simpleTableSelect.getTableName();
                // Each saved entry goes to the first table whose catalog, schema and name match
                // exactly, case-sensitive and with null matching only null; unmatched entries are
                // ignored.
                for(TableSelect tableSelect : tableSelects) {
                    String tsCatalog = tableSelect.getSourceCatalogName();
                    String tsSchema = tableSelect.getSourceSchemaName();
                    String tsTable = tableSelect.getSourceTableName();
                    boolean catalogMatches = (catalog == null && tsCatalog == null) ||
                            (catalog != null && catalog.equals(tsCatalog));
                    boolean schemaMatches = (schema == null && tsSchema == null) ||
                            (schema != null && schema.equals(tsSchema));
                    boolean tableMatches = (table == null && tsTable == null) ||
                            (table != null && table.equals(tsTable));
                    if(catalogMatches && schemaMatches && tableMatches) {
                        if(simpleTableSelect.isSelected()) {
                            selectedTables.add(tableSelect);
                        }
                        // The saved where clause is applied even when the entry is not marked
                        // selected.
                        tableSelect.setInitialLoadSelect(simpleTableSelect.getWhereClause());
                        break;
                    }
                }
            }
            // Catalog and schema are reset to "<Any>" so that every restored selection can be
            // shown; these are server-side changes, so the filter handlers do not refresh.
            if(catalogSelect.isVisible()) {
                catalogSelect.setValue(controller.getMessage("<Any>"));
            }
            if(schemaSelect.isVisible()) {
                schemaSelect.setValue(controller.getMessage("<Any>"));
            }
            candidateTables.addAll(tableSelects);
            tableSelectBox.setItems(candidateTables);
        } else {
            deleteButton.setEnabled(false);
        }
        tableSelectBox.setValue(selectedTables);
    }

    /**
     * Shows only the table name, so equal names in different schemas look the same in the picker.
     */
    private static String getTableLabel(TableSelect table) {
        return table.getSourceTableName();
    }

    private void onFilterChanged(ComponentValueChangeEvent<TextField, String> event) {
        filterField.setValue(event.getValue());
        refreshTables();
    }

    /**
     * Ignores server-side value changes, such as the one made in refreshSchemas or loadProfile, so
     * refreshes are not repeated.
     */
    private void onSchemaChanged(ComponentValueChangeEvent<Select<String>, String> event) {
        if(event.isFromClient()) {
            refreshTables();
        }
    }

    private void onCatalogChanged(ComponentValueChangeEvent<Select<String>, String> event) {
        if(event.isFromClient()) {
            // Schemas are refreshed first because the schema list and its kept value depend on the
            // new catalog, and the table filter reads that schema value.
            refreshSchemas();
            refreshTables();
        }
    }

}
