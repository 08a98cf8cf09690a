/*
 * Builds the comparison wizard step in which the user picks source tables by moving them into the
 * right-hand column of a twin-column list. The constructor collects candidate tables from enabled
 * trigger routers on the chosen source-to-target group link, expanding wildcard triggers through
 * their trigger histories. Catalog and schema selects and a name filter rebuild availableTables
 * from those candidates, and selectedTables follows the widget's selection. A profile select can
 * load saved selections and where clauses from the user's settings JSON. Moving on stores the
 * selected items in the wizard context and creates the scheduling step.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.SimpleTableSelect;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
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
import java.util.Comparator;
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

public class TableSelectScreen extends AbstractWizardScreen implements WizardStep {
    private static final long serialVersionUID = 1L;

    IProConsoleService proConsoleService;
    /**
     * Profile name to saved table entries, parsed from the user's settings; stays null when no
     * profiles setting is stored.
     */
    Map<String, List<SimpleTableSelect>> savedProfiles;
    Button deleteButton;

    /**
     * Cache filled on the first call to getUserTriggerHistories, so the constructor loop reuses
     * one list for every wildcard trigger.
     */
    List<TriggerHistory> triggerHistories;

    /**
     * Orders by table name, then catalog and schema, so that same-named tables in different
     * catalogs or schemas stay apart in the sets below.
     */
    static final Comparator<TableSelect> QUALIFIED_NAME_ORDER = Comparator
            .comparing(TableSelect::getSourceTableName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(TableSelect::getSourceCatalogName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
            .thenComparing(TableSelect::getSourceSchemaName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

    /**
     * These are TreeSets ordered by QUALIFIED_NAME_ORDER. availableTables backs the
     * twin-column list and is rebuilt in place, so the widget keeps seeing the same instance.
     */
    Set<TableSelect> candidateTables = new TreeSet<>(QUALIFIED_NAME_ORDER);
    Set<TableSelect> selectedTables = new TreeSet<>(QUALIFIED_NAME_ORDER);
    Set<TableSelect> availableTables = new TreeSet<>(QUALIFIED_NAME_ORDER);

    /**
     * Its left column lists availableTables; its value is kept equal to selectedTables.
     */
    TwinColSelect<TableSelect> tableSelect = new TwinColSelect<>();

    Select<String> catalogSelect = new Select<>();
    /**
     * Also used by getSourceSchemas and getFilteredTables so that tables with a blank catalog
     * count as belonging to the default catalog; stays null when no catalogs were found.
     */
    String defaultCatalog;

    Select<String> schemaSelect = new Select<>();
    /**
     * Plays the same blank-name role for schemas as defaultCatalog does for catalogs.
     */
    String defaultSchema;

    /**
     * Created partway through the constructor; refreshAvailableTables treats a null field as an
     * empty filter.
     */
    TextField filterField;

    public TableSelectScreen(final CompareWizard loadDataWizard, final ConsoleController controller,
            CompareWizardContext properties) {
        super(loadDataWizard, controller, "Comparison - Choose the tables to compare", null, properties);
        proConsoleService = controller.getProConsoleService();

        String sourceNodeGroup = properties.getSourceNodeGroupId();
        String targetNodeGroup = properties.getTargetNodeGroupId();

        // Only enabled routers on this exact source-to-target link with an initial load order of
        // zero or more become candidates.
        for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService()
                .getTriggerRouters(false)) {
            if (triggerRouter.isEnabled()) {
                NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
                if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup)
                        && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)
                        && triggerRouter.getInitialLoadOrder() >= 0) {
                    Trigger trigger = triggerRouter.getTrigger();
                    // A wildcard trigger adds one entry per trigger history with the same trigger
                    // id; other triggers add one entry from the router. Because candidateTables is
                    // ordered by qualified name, a table reached through two routers is kept only
                    // once, as first added.
                    if (triggerRouter.getTrigger().isSourceWildCarded()) {
                        for (TriggerHistory hist : getUserTriggerHistories()) {
                            if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                                candidateTables.add(new TableSelect(hist));
                            }
                        }
                    } else {
                        candidateTables.add(new TableSelect(triggerRouter));
                    }
                }
            }
        }

        HorizontalLayout tableFilteringLayout = new HorizontalLayout();
        tableFilteringLayout.setSpacing(false);
        List<String> catalogList = getSourceCatalogs();
        // "<Any>" is prepended only when at least one candidate has a non-blank catalog; otherwise
        // the select is hidden and the catalog filters ignore it.
        if (!catalogList.isEmpty()) {
            catalogList.add(0, controller.getMessage("<Any>"));
            catalogSelect.setItems(catalogList);
            catalogSelect.setLabel(controller.getMessage("Source Catalog"));
            catalogSelect.setWidth("16em");
            catalogSelect.getStyle().set("margin-right", "16px");
            tableFilteringLayout.add(catalogSelect);

            // The default is matched case-insensitively; if no catalog matches, the select is left
            // without a value.
            defaultCatalog = resolveDefaultCatalog();
            for (String catalog : catalogList) {
                if (catalog != null && catalog.equalsIgnoreCase(defaultCatalog)) {
                    catalogSelect.setValue(catalog);
                    break;
                }
            }

            // Schema items are refreshed first because getSourceSchemas reads the catalog value,
            // then the table list is rebuilt. Only client changes trigger this, so programmatic
            // setValue calls such as the profile listener's do not.
            catalogSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) valueChange -> {
                if (valueChange.isFromClient()) {
                    refreshSchemaItems();
                    refreshAvailableTables();
                }
            });

        } else {
            catalogSelect.setVisible(false);
        }

        schemaSelect.setLabel(controller.getMessage("Source Schema"));
        schemaSelect.setWidth("16em");
        // Hides the schema select when no candidate has a schema name, leaving only "<Any>".
        refreshSchemaItems();
        tableFilteringLayout.add(schemaSelect);

        // getSourceSchemas returns a fresh list without "<Any>", so only a real schema can be
        // preselected here; if none matches, the "<Any>" set by refreshSchemaItems stays.
        defaultSchema = resolveDefaultSchema();
        for (String schema : getSourceSchemas()) {
            if (schema != null && schema.equalsIgnoreCase(defaultSchema)) {
                schemaSelect.setValue(schema);
                break;
            }
        }

        schemaSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) valueChange -> {
            if (valueChange.isFromClient()) {
                refreshAvailableTables();
            }
        });

        filterField = new TextField();
        filterField.setWidth("16em");
        filterField.getStyle().set("margin-top", "8px");
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Tables");
        // LAZY mode with a 200 ms timeout fires the listener only after typing pauses, so the list
        // is rebuilt once per pause rather than per keystroke.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) valueChange -> {
            filterField.setValue(valueChange.getValue());
            refreshAvailableTables();
        });

        VerticalLayout leftLayout = new VerticalLayout(tableFilteringLayout, filterField,
                new Span(controller.getMessage("Available Tables")));
        leftLayout.setWidth("54.2%");
        leftLayout.setPadding(false);

        List<String> profileNameList = new ArrayList<>();
        // The value can be null when the user never saved a profile; Gson then returns null for
        // savedProfiles.
        String json = proConsoleService.getSettings(controller.getConsoleUser().getUserId())
                .get("data.load.wizard.profiles");

        Gson gson = new Gson();
        Type mapType = new TypeToken<Map<String, List<SimpleTableSelect>>>() {
        }.getType();
        savedProfiles = gson.fromJson(json, mapType);

        if (savedProfiles != null) {
            profileNameList.addAll(savedProfiles.keySet());
            Collections.sort(profileNameList, String.CASE_INSENSITIVE_ORDER);
        }
        // "<Configured>" is always the first entry and stands for using each trigger router's own
        // initial load select with nothing preselected.
        profileNameList.add(0, controller.getMessage("<Configured>"));
        Select<String> profileSelect = new Select<>();
        profileSelect.setItems(profileNameList);
        profileSelect.setLabel(controller.getMessage("Load Profile:"));
        profileSelect
                .addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) valueChange -> {
                    // Every profile change starts from an empty selection. Where clauses are reset
                    // to the router's initial load select, or to "" for history-based entries that
                    // have no router.
                    tableSelect.deselectAll();
                    selectedTables.clear();

                    for (TableSelect tableSelect : candidateTables) {
                        TriggerRouter triggerRouter = tableSelect.getTriggerRouter();
                        if (triggerRouter != null) {
                            tableSelect.setInitialLoadSelect(triggerRouter.getInitialLoadSelect());
                        } else {
                            tableSelect.setInitialLoadSelect("");
                        }
                    }

                    String selection = valueChange.getValue();

                    // A saved profile enables deletion and is applied entry by entry. deleteButton
                    // is assigned later in the constructor, which is fine because this listener
                    // first runs on the setValue call near the end.
                    if (selection != null && !selection.equals(controller.getMessage("<Configured>"))) {
                        deleteButton.setEnabled(true);

                        for (SimpleTableSelect simpleTableSelect : savedProfiles.get(selection)) {
                            String catalog = simpleTableSelect.getCatalogName();
                            String schema = simpleTableSelect.getSchemaName();
                            String table = simpleTableSelect.getTableName();
                            for (TableSelect tableSelect : candidateTables) {
                                String tsCatalog = tableSelect.getSourceCatalogName();
                                String tsSchema = tableSelect.getSourceSchemaName();
                                String tsTable = tableSelect.getSourceTableName();

                                // Names must match exactly and case-sensitively, and null matches
                                // only null. For example, an entry (null, "dbo", "orders") matches
                                // a candidate with a null catalog but not one with catalog "".
                                boolean catalogMatches = (catalog == null && tsCatalog == null)
                                        || (catalog != null && catalog.equals(tsCatalog));
                                boolean schemaMatches = (schema == null && tsSchema == null)
                                        || (schema != null && schema.equals(tsSchema));
                                boolean tableMatches = (table == null && tsTable == null)
                                        || (table != null && table.equals(tsTable));

                                if (catalogMatches && schemaMatches && tableMatches) {
                                    // The where clause is copied even for entries saved as not
                                    // selected, and the first matching candidate ends the search.
                                    if (simpleTableSelect.isSelected()) {
                                        selectedTables.add(tableSelect);
                                    }
                                    tableSelect.setInitialLoadSelect(simpleTableSelect.getWhereClause());
                                    break;
                                }
                            }
                        }

                        // The filters are reset to "<Any>" and every candidate is added to
                        // availableTables, so all profile tables are visible. Because these are
                        // programmatic changes, the catalog and schema listeners do not rebuild
                        // the list.
                        if (catalogSelect.isVisible()) {
                            catalogSelect.setValue(controller.getMessage("<Any>"));
                        }
                        if (schemaSelect.isVisible()) {
                            schemaSelect.setValue(controller.getMessage("<Any>"));
                        }

                        availableTables.addAll(candidateTables);
                        tableSelect.setItems(availableTables);
                    } else {
                        deleteButton.setEnabled(false);
                    }
                    // Pushes the new selection, which may be empty, into the widget.
                    tableSelect.setValue(selectedTables);
                });

        FormLayout loadLayout = new FormLayout();
        loadLayout.add(profileSelect);

        deleteButton = new Button(controller.getMessage("Delete"));
        // Removes the chosen profile from the map and the select items, then switches back to
        // "<Configured>", which fires the profile listener and clears the selection. Finally the
        // whole remaining map is written back to the user's settings as JSON.
        deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            String selection = profileSelect.getValue();
            savedProfiles.remove(selection);
            profileNameList.remove(selection);
            profileSelect.setItems(profileNameList);
            profileSelect.setValue(controller.getMessage("<Configured>"));

            String userId = controller.getConsoleUser().getUserId();
            TypedProperties newSettings = proConsoleService.getSettings(userId);
            newSettings.setProperty("data.load.wizard.profiles", gson.toJson(savedProfiles));
            proConsoleService.saveSettings(newSettings, userId);
        });

        HorizontalLayout innerRightLayout = new HorizontalLayout(loadLayout,
                deleteButton);
        innerRightLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, deleteButton);
        innerRightLayout.setPadding(false);

        VerticalLayout rightLayout = new VerticalLayout(innerRightLayout,
                new Span(controller.getMessage("Selected Tables")));
        rightLayout.setWidth(null);
        rightLayout.setPadding(false);
        rightLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, innerRightLayout);

        HorizontalLayout optionLayout = new HorizontalLayout(leftLayout);
        optionLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        optionLayout.addAndExpand(rightLayout);
        add(optionLayout);

        // The widget is bound to the availableTables instance, which refreshAvailableTables later
        // clears and refills in place.
        tableSelect.setItems(availableTables);
        tableSelect.setWidthFull();
        tableSelect.setHeight("400px");
        // Only the table name is shown, so same-named tables from different catalogs or schemas
        // show the same label.
        tableSelect.setItemLabelGenerator(table -> table.getSourceTableName());

        // Keeps selectedTables in step with moves in both directions, so later refreshes and
        // profile saves see the current choice.
        tableSelect.addSelectionListener((MultiSelectionListener<TwinColSelect<TableSelect>, TableSelect>) event -> {
            selectedTables.addAll(event.getAddedSelection());
            selectedTables.removeAll(event.getRemovedSelection());
        });

        addAndExpand(tableSelect);

        // Setting "<Configured>" fires the profile listener once, which initialises the where
        // clauses and disables the delete button before the first refresh.
        profileSelect.setValue(controller.getMessage("<Configured>"));
        profileSelect.setEmptySelectionAllowed(false);

        refreshAvailableTables();
    }

    /**
     * Keeps the previous schema if it is still offered under the current catalog, otherwise falls
     * back to "<Any>". When the list holds only "<Any>", the select is hidden and its value is
     * left unchanged.
     */
    public void refreshSchemaItems() {
        String oldValue = schemaSelect.getValue();
        List<String> schemaList = getSourceSchemas();
        schemaList.add(0, controller.getMessage("<Any>"));
        schemaSelect.setItems(schemaList);
        if (schemaList.size() == 1) {
            schemaSelect.setVisible(false);
        } else {
            schemaSelect.setVisible(true);
            schemaSelect.setValue(schemaList.contains(oldValue) ? oldValue : schemaList.get(0));
        }
    }

    /**
     * Rebuilds availableTables in place. Selected tables go in first so they survive the filters,
     * then catalog- and schema-filtered candidates whose name passes the text filter and that are
     * not already selected by name.
     */
    public void refreshAvailableTables() {
        String filter = filterField == null ? "" : filterField.getValue();

        availableTables.clear();
        availableTables.addAll(selectedTables);
        for (TableSelect table : getFilteredTables()) {
            if (!CommonUiUtils.isFilteredOut(table.getSourceTableName(), filter)) {
                if (!selectedTables.stream().anyMatch(selected -> selected.equalsByName(table))){
                    availableTables.add(table);
                }
            }
        }
        // The selection is reapplied and the data view refreshed, because the set was changed in
        // place and the widget is not told otherwise.
        tableSelect.setValue(selectedTables);
        tableSelect.getListDataView().refreshAll();
    }

    /**
     * Returns distinct non-blank catalog names. Duplicates are checked case-sensitively while
     * sorting ignores case, so "Sales" and "sales" both appear.
     */
    public List<String> getSourceCatalogs() {
        List<String> catalogs = new ArrayList<String>();
        for (TableSelect table : candidateTables) {
            String catalog = table.getSourceCatalogName();
            if (StringUtils.isNotBlank(catalog) && !catalogs.contains(catalog)) {
                catalogs.add(catalog);
            }
        }
        Collections.sort(catalogs, String.CASE_INSENSITIVE_ORDER);
        return catalogs;
    }

    /**
     * Builds the schema list for the current catalog value, read once before the loop.
     */
    public List<String> getSourceSchemas() {
        List<String> schemas = new ArrayList<String>();
        String catalog = catalogSelect.getValue();
        for (TableSelect table : candidateTables) {
            String schema = table.getSourceSchemaName();
            if (StringUtils.isNotBlank(schema)) {
                // A schema is offered when the catalog select is hidden or set to "<Any>", when
                // its table's catalog equals the chosen one case-sensitively, or when the chosen
                // catalog is the default (ignoring case) and the table's catalog is blank. For
                // example, with default "main", choosing "MAIN" includes schemas of tables with a
                // null catalog.
                if (!schemas.contains(schema) && (!catalogSelect.isVisible() || controller.getMessage("<Any>").equals(catalog)
                        || Strings.CS.equals(catalog, table.getSourceCatalogName()) || (catalog != null
                        && catalog.equalsIgnoreCase(defaultCatalog) && StringUtils.isBlank(table.getSourceCatalogName())))) {
                    schemas.add(schema);
                }
            }
        }
        Collections.sort(schemas, String.CASE_INSENSITIVE_ORDER);
        return schemas;
    }

    /**
     * Applies the same catalog test as getSourceSchemas, plus the matching schema test against
     * defaultSchema, to every candidate. Hidden selects do not filter.
     */
    public List<TableSelect> getFilteredTables() {
        List<TableSelect> tables = new ArrayList<TableSelect>();
        String catalog = catalogSelect.getValue();
        String schema = schemaSelect.getValue();

        for (TableSelect table : candidateTables) {
            if (!tables.contains(table)
                    && (!catalogSelect.isVisible() || controller.getMessage("<Any>").equals(catalog)
                            || Strings.CS.equals(catalog, table.getSourceCatalogName())
                            || (catalog != null && catalog.equalsIgnoreCase(defaultCatalog)
                                    && StringUtils.isBlank(table.getSourceCatalogName())))
                    && (!schemaSelect.isVisible() || controller.getMessage("<Any>").equals(schema)
                            || Strings.CS.equals(schema, table.getSourceSchemaName())
                            || (schema != null && schema.equalsIgnoreCase(defaultSchema)
                                    && StringUtils.isBlank(table.getSourceSchemaName())))) {
                tables.add(table);
            }
        }
        // Sorts by table name with case-sensitive String.compareTo.
        tables.sort((t0, t1) -> {
            return t0.getSourceTableName().compareTo(t1.getSourceTableName());
        });
        return tables;
    }

    /**
     * A default configured for the source node group comes first; otherwise the platform default
     * of the engine's target dialect is used.
     */
    protected String resolveDefaultCatalog() {
        String defaultCatalog = controller.getDefaultCatalog(properties.getSourceNodeGroupId());
        if (defaultCatalog == null) {
            defaultCatalog = controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultCatalog();
        }
        return defaultCatalog;
    }

    protected String resolveDefaultSchema() {
        String defaultSchema = controller.getDefaultSchema(properties.getSourceNodeGroupId());
        if (defaultSchema == null) {
            defaultSchema = controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultSchema();
        }
        return defaultSchema;
    }

    /**
     * Loads the superclass result on the first call only; later calls return the same list, even
     * if it is empty.
     */
    @Override
    protected List<TriggerHistory> getUserTriggerHistories() {
        if (triggerHistories == null) {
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

    /**
     * Stores the current selection in the context before going back.
     */
    @Override
    public boolean canGoBack() {
        properties.setTablesSelected(tableSelect.getSelectedItems());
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
     * An empty selection shows a notice and returns null so the wizard stays on this step. The
     * wizard's Escape shortcut is disabled while the notice is open.
     */
    @Override
    public WizardStep getNextScreen() {
        if (tableSelect.getSelectedItems().isEmpty()) {
            CommonUiUtils.notify(
                    controller.getMessage("Please select at least one table by moving it to the box on the right."),
                    opened -> getWizard().setEscapeShortcutEnabled(!opened));
            return null;
        } else {
            // Stores the selection in the context before building the next step, which is given
            // the same context.
            properties.setTablesSelected(tableSelect.getSelectedItems());
            return new CompareScheduleStep(getWizard(), controller, properties);
        }
    }
}
