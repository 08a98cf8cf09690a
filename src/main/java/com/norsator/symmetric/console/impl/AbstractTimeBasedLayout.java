/*
 * Builds a Vaadin screen that lists tables and picks, for each one, a column to use for change
 * capture based on time. The constructor seeds preferred column names, lets the subclass adjust
 * them, and builds the name-tag row and the grid. `generateGrid` loads the tables and then runs
 * `refreshTables`, which rebuilds every row, chooses its candidate columns, reports the chosen
 * column through `setTimeBasedColumn`, recounts the summary and applies the filters. Adding or
 * removing a name tag reruns both `refreshColumnTags` and `refreshTables`, and subclasses supply
 * loading, row conversion, source-table lookup and storage of the choice.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TableDescriptor;

/**
 * Base extensible UI component for tabular presentation of tables with a focus on timestamp column usage.
 *
 */
@SuppressWarnings("serial")
public abstract class AbstractTimeBasedLayout<T> extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the subclass in `loadTables`, and walked in hash order on every refresh; the
     * grid's name sort sets the visible order.
     */
    protected Set<T> tables = new HashSet<>();
    protected Grid<TableDescriptor<T>> grid;
    /**
     * Rebuilt from scratch on each refresh and holds every row before filtering; the grid only
     * receives the filtered copy.
     */
    protected Set<TableDescriptor<T>> tableItems = new HashSet<>();

    protected TextField columnNameField =  new TextField();
    /**
     * Matched case-insensitively against column names; a matching timestamp or primary-key column
     * replaces every other candidate for its table.
     */
    protected List<String> lastUpdateColumnNames = new ArrayList<>();

    protected TextField catalogFilter;
    protected TextField schemaFilter;
    protected TextField nameFilter;
    protected HorizontalLayout columnTagLayout = new HorizontalLayout();
    protected HorizontalLayout summaryLayout = new HorizontalLayout();

    /**
     * These counters are reset and recomputed in `refreshTables`, and the summary row displays
     * them.
     */
    protected int tablesWithOneColumn = 0;
    protected int tablesWithoutColumns = 0;
    protected int tablesWithMultipleColumns = 0;
    /**
     * When false, the catalog and schema columns are never created and their filter fields stay
     * null, so `refreshTables` reads those filters only under this flag.
     */
    protected boolean showCatalogSchema;

    public AbstractTimeBasedLayout(ConsoleController controller, boolean showCatalogSchema) {
        this.showCatalogSchema = showCatalogSchema;
        setPadding(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);        
        layout.setSpacing(true);

        lastUpdateColumnNames.add("last_update_date");
        lastUpdateColumnNames.add("last_updated");
        lastUpdateColumnNames.add("last_mod_dt");

        // Runs after the defaults so a subclass can extend or replace them, and before the tags
        // and grid are built so the first refresh sees the final list.
        initColumnNames();

        // Appends the typed name, then redraws the tags and re-evaluates every table so that the
        // new name can win as the chosen column.
        var button = new Button("Apply", e -> {
            lastUpdateColumnNames.add(columnNameField.getValue());
            refreshColumnTags();
            refreshTables();
        });
        button.setTooltipText("Add column name");

        HorizontalLayout tagLayout = new HorizontalLayout();
        tagLayout.add(columnNameField, button, columnTagLayout);
        refreshColumnTags();

        // The grid is created inside this call, so it must come before `addAndExpand(grid)`.
        generateGrid();

        layout.addAndExpand(grid);

        add(new Span("Add a column name to use for your last updated checks"));
        add(tagLayout);
        add(summaryLayout);
        add(layout);
    }

    protected void generateGrid() {
        grid = new Grid<>();
        // Fills `tables` before the `refreshTables` call at the end of this method reads it.
        loadTables();
        // The first appended header row carries the captions and the second carries the filter
        // fields, with both looked up by the same column keys.
        HeaderRow headerRow = grid.appendHeaderRow();
        HeaderRow filterRow = grid.appendHeaderRow();
        if (showCatalogSchema) {
            // Catalog and schema are sorted with the commons-lang3 ignore-case comparison, while
            // the name column below uses `String.compareToIgnoreCase` and therefore needs non-null
            // names.
            grid.addColumn(item -> item.getCatalog()).setComparator((o1, o2) -> Strings.CI.compare(o1.getCatalog(), o2.getCatalog())).setKey("catalog");
            catalogFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("catalog")).setComponent(catalogFilter);
            headerRow.getCell(grid.getColumnByKey("catalog")).setText("Catalog");

            grid.addColumn(item -> item.getSchema()).setComparator((o1, o2) -> Strings.CI.compare(o1.getSchema(), o2.getSchema())).setKey("schema");
            schemaFilter = createFilterField();
            filterRow.getCell(grid.getColumnByKey("schema")).setComponent(schemaFilter);
            headerRow.getCell(grid.getColumnByKey("schema")).setText("Schema");
        }

        grid.addColumn(item -> item.getName()).setComparator((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName())).setKey("name");
        nameFilter = createFilterField();
        filterRow.getCell(grid.getColumnByKey("name")).setComponent(nameFilter);
        headerRow.getCell(grid.getColumnByKey("name")).setText("Table");

        // For no candidates, it shows a warning whose text depends on whether the source table
        // exists; for one candidate, it shows plain text; for several, it shows a select preset to
        // the first entry, the same one `refreshTables` already stored. Changing the select passes
        // the new column to `setTimeBasedColumn`.
        grid.addColumn(new ComponentRenderer<>(item -> {
            if (item.getTimeBasedColumns() == null || item.getTimeBasedColumns().size() == 0) {
                Div div = new Div();
                div.add((item.sourceTableExists()? "No Timestamp Columns" : "Missing Table") + " (no change capture)");
                div.addClassName("attention");
                tablesWithoutColumns++;
                return div;
            } else if (item.getTimeBasedColumns().size() == 1) {
                Div div = new Div();
                div.add(item.getTimeBasedColumns().get(0));
                div.addClassName("healthy");
                div.setWidth("300px");
                return div;
            } else {
                Div div = new Div();
                Select<String> select = new Select<>();
                select.setItems(item.getTimeBasedColumns());
                select.setValue(item.getTimeBasedColumns().get(0));
                select.addValueChangeListener(e -> {
                    setTimeBasedColumn(item.getTable(), e.getValue());
                });
                div.add(select);
                return div;
            }
        })).setKey("timeBasedColumns").setComparator(item -> item.getTimeBasedColumns() != null ? item.getTimeBasedColumns().size() : 0);
        headerRow.getCell(grid.getColumnByKey("timeBasedColumns")).setText("Time Based Column");

        // This covers every column added above, including catalog and schema when they are shown.
        for (Grid.Column<TableDescriptor<T>>column : grid.getColumns()) {
            column.setAutoWidth(true).setResizable(true).setSortable(true);
        }
        refreshTables();
        // Starts the grid sorted by table name ascending.
        GridSortOrder<TableDescriptor<T>> hostSort = new GridSortOrder<TableDescriptor<T>>(grid.getColumnByKey("name"), SortDirection.ASCENDING);
        List<GridSortOrder<TableDescriptor<T>>> gridSortOrders = new ArrayList<GridSortOrder<TableDescriptor<T>>>();
        gridSortOrders.add(hostSort);
        grid.sort(gridSortOrders);
    }

    /**
     * Shared by all filter fields; LAZY mode waits for typing to pause, and each change then
     * reruns the full refresh, not only the filtering.
     */
    protected TextField createFilterField() {
        TextField nameFilter = new TextField();
        nameFilter.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        nameFilter.setWidthFull();            
        nameFilter.addValueChangeListener(e -> refreshTables());
        nameFilter.setValueChangeMode(ValueChangeMode.LAZY);
        return nameFilter;
    }

    /**
     * Example: a table has `created_at` TIMESTAMP, `last_updated` TIMESTAMP and a single-column
     * INTEGER primary key `id`. `created_at` is added first; `last_updated` matches a tag, so the
     * list is cleared, it is added alone, and the loop stops. Because a match was found, the
     * primary-key fallback is skipped, leaving one valid column.
     */
    protected void refreshTables() {
        tableItems.clear();
        tablesWithoutColumns = 0;
        tablesWithOneColumn = 0;
        tablesWithMultipleColumns = 0;

        for (var table : tables) {        
            // A fresh descriptor is made on each refresh, so any earlier selections are rebuilt
            // from scratch.
            var item = toTimeBasedTable(table);

            Table tableWithColumns = findSourceTable(table);

            // With no source table, the descriptor keeps only what `toTimeBasedTable` put into it.
            if (tableWithColumns != null) {
                var checkedColumnMatch = false;
                for (Column c : tableWithColumns.getColumnsAsList()) {
                    // Only `Types.TIMESTAMP` qualifies; DATE and timezone-aware timestamp codes
                    // are not considered.
                    if (c.getJdbcTypeCode() == Types.TIMESTAMP) {
                        if (lastUpdateColumnNames == null || 
                                !lastUpdateColumnNames.stream().anyMatch(c.getName()::equalsIgnoreCase)) {
                            item.addTimeBasedColumn(c.getName());
                        } else {
                            // This guard is needed because the descriptor's list may be null until
                            // its first column is added.
                            if (item.getTimeBasedColumns() != null) {
                                item.getTimeBasedColumns().clear();
                            }
                            item.addTimeBasedColumn(c.getName());
                            checkedColumnMatch = true;
                            break;
                        }               
                    }
                }

                // Example: with `ts1` TIMESTAMP, no tag match and a single BIGINT primary key
                // `id`, the candidates become [ts1, id], so the table counts as having multiple
                // columns. Composite keys never take part.
                if (!checkedColumnMatch && tableWithColumns.getPrimaryKeyColumnCount() == 1) {
                    Column c = tableWithColumns.getPrimaryKeyColumns()[0];
                    if (TypeMap.isNumericType(c.getJdbcTypeCode())) {
                        item.addTimeBasedColumn(c.getName());
                    }

                    // A primary key whose name is a tag replaces all candidates on its own,
                    // whatever its type.
                    if (lastUpdateColumnNames != null && lastUpdateColumnNames.stream().anyMatch(c.getName()::equalsIgnoreCase)) {
                        if (item.getTimeBasedColumns() != null) {
                            item.getTimeBasedColumns().clear();
                        }
                        item.addTimeBasedColumn(c.getName());                        
                    } 
                }
            }
            tableItems.add(item);

            // For a non-null list, the first entry is stored as the default, matching what the
            // grid's select shows.
            if (item.getTimeBasedColumns() == null) {
                tablesWithoutColumns++;
            } else if (item.getTimeBasedColumns().size() == 1) {
                setTimeBasedColumn(table, item.getTimeBasedColumns().get(0));
                tablesWithOneColumn++;
            } else {
                setTimeBasedColumn(table, item.getTimeBasedColumns().get(0));
                tablesWithMultipleColumns++;
            }            
        }        
        summaryLayout.removeAll();
        // The returned count span is recoloured so the count of tables without a column stands
        // out.
        addSummaryLabel(tablesWithoutColumns, " Tables without valid column").getStyle().set("color", "#ef8030");
        addSummaryLabel(tablesWithMultipleColumns, " Tables with multiple valid columns");
        addSummaryLabel(tablesWithOneColumn, " Tables with one valid column");

        List<TableDescriptor<T>> list = new ArrayList<>();
        for (TableDescriptor<T> t : tableItems) {
            // Filters affect only the rows shown, while the summary counts above always cover
            // every table; catalog and schema filters apply only when those columns exist.
            if ((showCatalogSchema && (CommonUiUtils.isFilteredOut(t.getCatalog(), catalogFilter.getValue()) || CommonUiUtils.isFilteredOut(t.getSchema(), schemaFilter.getValue())))
                    || CommonUiUtils.isFilteredOut(t.getName(), nameFilter.getValue())) {
                continue;
            }
            list.add(t);
        }
        grid.setItems(list);        
    }

    /**
     * Adds a count span and a description span to the summary, returning the count span so callers
     * can style it.
     */
    protected Span addSummaryLabel(int val, String description) {
        Span value = new Span();
        value.getStyle().set("color", "var(--lumo-success-text-color)");
        value.setText(String.valueOf(val));
        Span span = new Span();
        span.addClassName("info-header-summary");
        span.add(description);
        summaryLayout.add(value, span);
        return value;
    }

    protected void refreshColumnTags() {
        columnTagLayout.removeAll();
        // Each badge's close icon captures its own name in the click handler.
        for (var col : lastUpdateColumnNames) {
            Span text = new Span();
            text.setHeight("32px");
            text.getElement().getThemeList().add("badge");            
            text.getStyle().set("margin-top", "6px");            
            Icon iconClose = new Icon(VaadinIcon.CLOSE);
            iconClose.setSize("10px");
            iconClose.getStyle().set("cursor", "pointer").set("margin", "0 4px 0 0");
            iconClose.addClickListener(e -> {
                // `List.remove(Object)` drops only the first equal entry, so a name added twice
                // leaves one badge behind.
                lastUpdateColumnNames.remove(col);
                refreshColumnTags();   
                refreshTables();
            });           
            iconClose.setTooltipText("Remove column name");
            text.add(iconClose);
            text.add(" " + col);                        
            columnTagLayout.add(text);
        }
    }

    /**
     * This is called from this class's constructor, so subclass field initialisers have not run
     * yet; the same holds for the other hooks, which first run through `generateGrid`.
     */
    abstract protected void initColumnNames();
    /**
     * Receives the default column for each table on every refresh, and the user's pick whenever a
     * grid select changes.
     */
    abstract protected void setTimeBasedColumn(T table, String column);
    abstract protected void loadTables();
    /**
     * Must return a new descriptor each time, since `refreshTables` appends candidate columns to
     * it.
     */
    abstract protected TableDescriptor<T> toTimeBasedTable(T table);
    /**
     * May return null, in which case the table gets no candidates from its columns.
     */
    abstract protected Table findSourceTable(T table);
}
