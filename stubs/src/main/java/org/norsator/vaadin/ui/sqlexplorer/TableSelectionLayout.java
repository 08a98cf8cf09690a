/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;

/**
 * A table picker over one database: a catalog and schema choice, and the tables there to tick.
 * Excluded names and names matching the exclude pattern are not offered.
 */
public class TableSelectionLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    private final IDatabasePlatform platform;

    private final Collection<String> excludedTableNames;

    private final String excludeTablesRegex;

    private final Select<String> catalogSelect = new Select<>();

    private final Select<String> schemaSelect = new Select<>();

    private final Grid<String> tableGrid = new Grid<>();

    public TableSelectionLayout(String caption, IDatabasePlatform platform, Set<String> selectedTables,
            Collection<String> excludedTableNames, String excludeTablesRegex) {
        this.platform = platform;
        this.excludedTableNames = excludedTableNames;
        this.excludeTablesRegex = excludeTablesRegex;
        setPadding(false);

        catalogSelect.setLabel("Catalog");
        schemaSelect.setLabel("Schema");
        tableGrid.addColumn(name -> name).setHeader("Table");
        tableGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        tableGrid.setSizeFull();
        add(new Span(caption), new HorizontalLayout(catalogSelect, schemaSelect));
        addAndExpand(tableGrid);

        List<String> catalogs = platform.getDdlReader().getCatalogNames();
        catalogSelect.setItems(catalogs);
        catalogSelect.setVisible(!catalogs.isEmpty());
        if (platform.getDefaultCatalog() != null && catalogs.contains(platform.getDefaultCatalog())) {
            catalogSelect.setValue(platform.getDefaultCatalog());
        }
        refreshSchemas();
        catalogSelect.addValueChangeListener(event -> refreshSchemas());
        schemaSelect.addValueChangeListener(event -> refreshTables());
        refreshTables();
        selectedTables.stream().filter(name -> tableGrid.getListDataView().contains(name)).forEach(tableGrid::select);
        tableGrid.addSelectionListener(event -> selectionChanged());
    }

    private void refreshSchemas() {
        List<String> schemas = platform.getDdlReader().getSchemaNames(getSelectedCatalog());
        schemaSelect.setItems(schemas);
        schemaSelect.setVisible(!schemas.isEmpty());
        if (platform.getDefaultSchema() != null && schemas.contains(platform.getDefaultSchema())) {
            schemaSelect.setValue(platform.getDefaultSchema());
        }
    }

    private void refreshTables() {
        List<String> tables = platform.getDdlReader()
                .getTableNames(getSelectedCatalog(), getSelectedSchema(), new String[] { "TABLE" }).stream()
                .filter(name -> excludedTableNames == null
                        || excludedTableNames.stream().noneMatch(excluded -> excluded.equalsIgnoreCase(name)))
                .filter(name -> StringUtils.isBlank(excludeTablesRegex) || !name.matches(excludeTablesRegex))
                .sorted().collect(Collectors.toList());
        tableGrid.setItems(tables);
    }

    /**
     * Called whenever the ticked tables change.
     */
    public void selectionChanged() {
    }

    public String getSelectedCatalog() {
        return catalogSelect.getValue();
    }

    public String getSelectedSchema() {
        return schemaSelect.getValue();
    }

    public List<String> getSelectedTables() {
        return new ArrayList<>(tableGrid.getSelectedItems()).stream().sorted().collect(Collectors.toList());
    }
}
