/*
 * A load-data wizard step that lists the selected tables in a grid, lets the user type an
 * initial-load where clause for each one, and can save the result as a named profile in the user's
 * console settings. The constructor builds the profile row and then calls buildGrid. The catalog,
 * schema and table filter fields call applyFilters, which rebuilds the grid rows from
 * tableSelects. Editor listeners switch the wizard's Enter shortcut off and back on. nextScreen
 * stores the profile as JSON when requested and returns the summary screen, and finish hands
 * tableSelects back to the wizard model.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.SimpleTableSelect;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.editor.Editor;
import com.vaadin.flow.component.grid.editor.EditorCancelListener;
import com.vaadin.flow.component.grid.editor.EditorOpenListener;
import com.vaadin.flow.component.grid.editor.EditorSaveListener;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class WhereClauseScreen extends AbstractWizardScreen4 implements WizardScreen3 {
    
    private static final long serialVersionUID = 1L;
    /**
     * The constructor and the editor listeners use this wizard's nextButton and nextShortcut
     * directly.
     */
    LoadDataWizard loadDataWizard;
    IProConsoleService proConsoleService;
    /**
     * Filled only in nextScreen, from the saved JSON settings; the map is keyed by profile name.
     */
    Map<String, List<SimpleTableSelect>> profiles;
    Binder<String> profileBinder;
    TextField profileNameField;
    Grid<TableSelect> grid;
    /**
     * Loaded on the first getUserTriggerHistories call and reused after that.
     */
    List<TriggerHistory> triggerHistories;
    /**
     * Taken from the model's getTablesSelected; the grid editor writes where clauses into these
     * objects, and finish passes the set back to the model.
     */
    Set<TableSelect> tableSelects;
    /**
     * catalogFilter and schemaFilter stay null when no selected table has that name part, and
     * isExcludedByFilter then treats them as passed.
     */
    TextField catalogFilter, schemaFilter, tableFilter;
    
    public WhereClauseScreen(LoadDataWizard loadDataWizard, ConsoleController controller, LoadDataWizardModel properties) {
        super(loadDataWizard, controller, "Choose the where clauses for these tables.", null, properties);
        this.loadDataWizard = loadDataWizard;
        this.proConsoleService = controller.getProConsoleService();
        
        HorizontalLayout profileLayout = new HorizontalLayout();
        final Checkbox saveProfileCheckbox = new Checkbox(controller.getMessage("Save As Profile:"));
        // The name field is cleared on every toggle so an old name is not kept. Next is then
        // rechecked because the validator depends on the checkbox: ticking it with an empty name
        // makes the binder invalid and disables Next.
        saveProfileCheckbox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            profileNameField.setEnabled((Boolean) event.getValue());
            profileNameField.setValue("");
            loadDataWizard.nextButton.setEnabled(profileBinder.isValid());
        });
        profileLayout.add(saveProfileCheckbox);
        profileLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, saveProfileCheckbox);
        
        profileNameField = new TextField();
        profileNameField.setPlaceholder(controller.getMessage("Profile Name"));
        profileNameField.setEnabled(false);
        // Next follows the name as it is typed, so it is re-enabled once a usable name is entered.
        profileNameField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            loadDataWizard.nextButton.setEnabled(profileBinder.isValid());
        });
        profileBinder = new Binder<String>();
        final Span saveProfileError = ButtonFactory.getErrorSpan();
        // Fails only while the checkbox is ticked and the name is blank or equals the localized
        // "<Configured>" text. For example, ticked with "  " gives false, and unticked with ""
        // gives true.
        profileBinder.forField(profileNameField).withValidator((SerializablePredicate & Serializable) value -> {
            String text = (String)value;
            if (saveProfileCheckbox.getValue() && (StringUtils.isBlank(text) || text.equals(controller.getMessage("<Configured>")))) {
                return false;
            } else {
                return true;
            }
        }, controller.getMessage("Profile Name cannot be blank or \"<Configured>\"")).withValidationStatusHandler(ButtonFactory.getValidationHandler(profileNameField, saveProfileError)).bind((ValueProvider & Serializable) value -> (String)value,
                (Setter & Serializable) (bean, fieldValue) -> {
                    // Only the local copy changes; the profile name is read straight from the field
                    String value = (String)bean;
                    String newValue = (String)fieldValue;
                    value = newValue;
                });
        profileLayout.add(profileNameField);
        
        // The error span sits under the profile row, and the validation handler shows the
        // validator's message in it.
        add(profileLayout, saveProfileError);
        setHorizontalComponentAlignment(FlexComponent.Alignment.END, profileLayout, saveProfileError);
        
        buildGrid();
    }

    private void buildGrid() {
        
        // Each call creates a new grid, a new editor binder and new filter fields, and assigns
        // them to the fields.
        grid = new Grid<TableSelect>(); 
        
        Binder<TableSelect> binder = new Binder<>();
        grid.getEditor().setBinder(binder);
        
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        
        // Rows whose trigger router exists but is disabled get the ignored-row part name for
        // styling; rows with no router get none.
        grid.setPartNameGenerator((SerializableFunction & Serializable) select -> {
            TriggerRouter router = ((TableSelect)select).getTriggerRouter();
            if (router != null && !router.isEnabled()) {
                return "v-grid-row-ignored";
            } else {
                return null;
            }
            });

        tableSelects = properties.getTablesSelected();

        // The filter row is appended and the title row prepended, so the titles sit above the
        // filter fields.
        HeaderRow filterRow = grid.appendHeaderRow();
        HeaderRow headerRow = grid.prependHeaderRow();
        
        // The catalog column and its filter are added only when at least one table has a non-blank
        // catalog; the schema check below works the same way.
        if (tableSelects.stream().anyMatch(table -> (StringUtils.isNotBlank(table.getSourceCatalogName())))) {
            grid.addColumn((ValueProvider & Serializable) select -> ((TableSelect)select).getSourceCatalogName()).setKey("sourceCatalogName");
            catalogFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("sourceCatalogName")).setComponent(catalogFilter);
            headerRow.getCell(grid.getColumnByKey("sourceCatalogName")).setText(controller.getMessage("Source Catalog"));
        }
        if (tableSelects.stream().anyMatch(table -> (StringUtils.isNotBlank(table.getSourceSchemaName())))) {
            grid.addColumn((ValueProvider & Serializable)select -> ((TableSelect)select).getSourceSchemaName()).setKey("sourceSchemaName");
            schemaFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("sourceSchemaName")).setComponent(schemaFilter);
            headerRow.getCell(grid.getColumnByKey("sourceSchemaName")).setText(controller.getMessage("Source Schema"));
        }
        // Sorting ignores case, so "orders" comes before "Products".
        grid.addColumn((ValueProvider & Serializable) select -> ((TableSelect)select).getSourceTableName()).setComparator((Comparator<TableSelect>)(t0, t1) -> t0.getSourceTableName().compareToIgnoreCase(t1.getSourceTableName())).setKey("sourceTableName");
        tableFilter = createFilterField();
        filterRow.getCell(grid.getColumnByKey("sourceTableName")).setComponent(tableFilter);
        headerRow.getCell(grid.getColumnByKey("sourceTableName")).setText("Table");

        final TextField textEditor = new TextField(); 
        // When an edit is saved, the binder writes the text back through setInitialLoadSelect into
        // the row's TableSelect.
        binder.forField(textEditor).bind(TableSelect::getInitialLoadSelect, TableSelect::setInitialLoadSelect);
        grid.addColumn(TableSelect::getInitialLoadSelect).setEditorComponent(textEditor).setKey("initialLoadSelect");
        headerRow.getCell(grid.getColumnByKey("initialLoadSelect")).setText("Where clause");

        for (Grid.Column<TableSelect> column : grid.getColumns()) {
            column.setResizable(true);
        }

        grid.setSizeFull();

        // The grid opens sorted by table name, ascending.
        List<GridSortOrder<TableSelect>> sortOrderList = new ArrayList<GridSortOrder<TableSelect>>();
        sortOrderList.add(new GridSortOrder<TableSelect>(grid.getColumnByKey("sourceTableName"), SortDirection.ASCENDING));
        grid.sort(sortOrderList);
        
        // While a row is edited, Enter belongs to the editor and not to the wizard's next button
        Editor<TableSelect> editor = grid.getEditor();
        editor.addOpenListener((EditorOpenListener & Serializable) event -> {
            if (loadDataWizard.nextShortcut != null) {
                loadDataWizard.nextShortcut.remove();
                loadDataWizard.nextShortcut = null;
            }
        });
        // The null check stops a second Enter shortcut from being registered when one is already
        // in place; the save listener below does the same.
        editor.addCancelListener((EditorCancelListener & Serializable) event -> {
            if (loadDataWizard.nextShortcut == null) {
                loadDataWizard.nextShortcut = loadDataWizard.nextButton.addClickShortcut(Key.ENTER);
            }
        });
        editor.addSaveListener((EditorSaveListener & Serializable) event -> {
            if (loadDataWizard.nextShortcut == null) {
                loadDataWizard.nextShortcut = loadDataWizard.nextButton.addClickShortcut(Key.ENTER);
            }
        });

        // At first all selected tables are shown, and the filters later replace this with a
        // subset.
        grid.setItems(tableSelects);
        
        CommonUiUtils.configureEditor(grid);
        
        addAndExpand(grid);
    }
    
    private void applyFilters() {
        // The list is rebuilt from the full tableSelects on every change, so clearing a filter
        // brings rows back. Edited where clauses survive because the rows are the same objects.
        List<TableSelect> filteredList = new ArrayList<TableSelect>();
        
        for (TableSelect select : tableSelects) {
            if (! isExcludedByFilter(select)) {
                filteredList.add(select);
            }
        }        
        grid.setItems(filteredList);
    }

    private boolean isExcludedByFilter(TableSelect select) {
        // A row is kept only if it passes all three filters. The table filter always exists, while
        // the other two count as passed when they were never created.
        boolean validCatalog = catalogFilter == null || !CommonUiUtils.isFilteredOut(select.getSourceCatalogName(), catalogFilter.getValue());
        boolean validSchema = schemaFilter == null || !CommonUiUtils.isFilteredOut(select.getSourceSchemaName(), schemaFilter.getValue());
        boolean validTable = !CommonUiUtils.isFilteredOut(select.getSourceTableName(), tableFilter.getValue());        

        return !(validCatalog && validSchema && validTable);        
    }
    
    @Override
    protected List<TriggerHistory> getUserTriggerHistories() {

        // The first call loads the active trigger histories. Later calls return this cached list
        // unchanged.
        if (triggerHistories == null) {       
            final ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            final ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            // When this parameter is true, table names below also match ignoring case.
            final boolean ignoreCase = controller.getSymmetricEngine().getParameterService().is("db.metadata.ignore.case");
            final Set<String> symTables = TableConstants.getTables(controller.getSymmetricEngine().getParameterService().getTablePrefix());

            triggerHistories = new ArrayList<TriggerHistory>(triggerRouterService.getActiveTriggerHistories());
            
            // Drop the histories of SymmetricDS's own tables
            Iterator<TriggerHistory> iter = triggerHistories.iterator();
            // A history is dropped when its source table equals any name in the SymmetricDS table
            // set. With ignoreCase true, a name that differs only in letter case is dropped too;
            // otherwise it stays.
            while (iter.hasNext()) {
                TriggerHistory hist = iter.next();
                for (String symTable : symTables) {
                    if (hist.getSourceTableName().equals(symTable) ||
                        (ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable))) {
                        iter.remove();
                        // Only one removal per element is allowed; calling iter.remove twice for
                        // the same element throws IllegalStateException.
                        break;
                    }
                }
            }
        }
        
        return triggerHistories;
    }

    private TextField createFilterField() {
        TextField filter = new TextField();
        filter.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        filter.setWidthFull();
        filter.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            applyFilters();
        });
        // LAZY mode applies the filter after typing pauses rather than on every keystroke.
        filter.setValueChangeMode(ValueChangeMode.LAZY);
        return filter;
    }

    @Override
    public void setInError(boolean isPreviousScreen) {
        // The grid is rebuilt only when the flag is true; otherwise nothing changes.
        if (isPreviousScreen) {
            buildGrid();
        }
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
        // The set stored here includes the where clauses typed into the grid.
        properties.setTablesSelected(tableSelects);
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

    @Override
    public WizardScreen3 nextScreen() {
        
        // The field is enabled exactly while the save checkbox is ticked, so its state stands for
        // the checkbox.
        boolean saveProfile = profileNameField.isEnabled();
        
        
        // A ticked box with a valid name saves the profile and continues. A ticked box with an
        // invalid name returns null and leaves the grid in place.
        if (saveProfile && profileBinder.validate().isOk()) {
            List<SimpleTableSelect> simpleTableSelectList = new ArrayList<>();
            for (TableSelect tableSelect : tableSelects) {
                simpleTableSelectList.add(new SimpleTableSelect(tableSelect, true));
            }
            String userId = controller.getConsoleUser().getUserId();
            TypedProperties settings = proConsoleService.getSettings(userId);
            // Gson returns null for null input, so an empty setting leads to the new-map branch
            // below.
            String json = settings.get("data.load.wizard.profiles");
            Gson gson = new Gson();
            Type mapType = new TypeToken<Map<String, List<SimpleTableSelect>>>(){}.getType();
            profiles = gson.fromJson(json, mapType);
            if (profiles == null) {
                profiles = new HashMap<String, List<SimpleTableSelect>>();
            }
            // put replaces any saved profile with the same name, so re-using a name overwrites it.
            profiles.put(profileNameField.getValue(), simpleTableSelectList);
            settings.setProperty("data.load.wizard.profiles", gson.toJson(profiles));
            proConsoleService.saveSettings(settings, userId);
        } else if (saveProfile) {
            return null;
        }

        // The grid is removed only after the profile step has passed, just before the summary
        // screen is created.
        remove(grid);
        return new LoadDataSummaryScreen(getWizard(), controller, properties);
    }

}
