/*
 * Shows the per-table results of comparing a source database engine against a target as a
 * multi-select Vaadin grid inside a content tab. The constructor builds a header bar with a
 * caption, a refresh button and a column visibility toggler, then adds the grid columns and
 * registers each one with that toggler. Refresh clicks are passed to the owning compare dialog.
 * Results arrive through setTableReports, which also keeps the list that the row-number column
 * reads.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.io.DbCompareReport.TableReport;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.sqlexplorer.IContentTab;

public class DbCompareResultLayout extends VerticalLayout implements IContentTab {

    private static final long serialVersionUID = 1L;

    /**
     * Owning dialog; the refresh button calls its refreshResults.
     */
    private DbCompareDialog compareController;

    private String sourceEngineName;

    private String targetEngineName;

    private ColumnVisibilityToggler columnVisibilityToggler;

    private Grid<TableReport> grid;

    /**
     * Same list instance the grid shows, so indexOf in the "#" column finds each displayed item.
     */
    private List<TableReport> reports = new ArrayList<>();
    
    public DbCompareResultLayout(DbCompareDialog compare, String sourceEngineName, String targetEngineName) {
        this.compareController = compare;
        this.sourceEngineName = sourceEngineName;
        this.targetEngineName = targetEngineName;
        setSizeFull();
        setSpacing(true);
        getStyle().set("margin", "0");

        // Must run before the columns are added, because createBar creates columnVisibilityToggler
        // and the addColumn calls below would fail on a null toggler.
        createBar();

        grid = new Grid<>();
        grid.setSizeFull();
        grid.setSelectionMode(SelectionMode.MULTI);
        // The intersection casts make the lambdas serializable, so the layout can be serialized
        // with its listeners.
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<TableReport>> & Serializable) event -> {
            // A click on a cell replaces any multi-selection with just that row; a click with no
            // column leaves the selection as it is.
            if (event.getColumn() != null) {
                grid.deselectAll();
                grid.select(event.getItem());
            }
        });
        
        // Row numbers come from each item's position in the list given to setTableReports
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> {
            // indexOf compares with equals and scans the list, so the third report shows 3, and
            // two equal reports would both show the lower number.
            return reports.indexOf(p) + 1;
        }).setHeader("#"), "#");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getSourceTable()).setHeader("Source"), "Source");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getTargetTable()).setHeader("Target"), "Target");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getSourceRows()).setHeader("Source Rows"), "Source Rows");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getTargetRows()).setHeader("Target Rows"), "Target Rows");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getMatchedRows()).setHeader("Matched"), "Matched");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getDifferentRows()).setHeader("Different"), "Different");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getMissingRows()).setHeader("Missing"), "Missing");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getExtraRows()).setHeader("Extra"), "Extra");
        columnVisibilityToggler.addColumn(grid.addColumn((ValueProvider<TableReport, Object> & Serializable) p -> p.getErrorRows()).setHeader("Error"), "Error");
        
        // Runs after every column is added, so all ten columns, the "#" column included, become
        // resizable.
        for (Column<TableReport> column : grid.getColumns()) {
            column.setResizable(true);
        }

        addAndExpand(grid);

    }

    private void createBar() {
        HorizontalLayout bar = new HorizontalLayout();
        bar.getStyle().set("margin", "0");
        add(bar);

        // For engines "a" and "b" the text reads: Comparison of source 'a' against target 'b':
        Span msg = new Span("Comparison of source '" + sourceEngineName + "' against target '" + targetEngineName + "':");
        add(msg);
        // The caption takes the spare width, pushing the menu bar and toggler to the right end.
        bar.addAndExpand(msg);
        bar.setVerticalComponentAlignment(Alignment.CENTER, msg);

        MenuBar rightBar = new MenuBar();
        rightBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY, MenuBarVariant.LUMO_SMALL);

        rightBar.addItem(new Icon(VaadinIcon.REFRESH), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable)e -> compareController.refreshResults());
        bar.add(rightBar);
        bar.setVerticalComponentAlignment(Alignment.CENTER, rightBar);

        // Created empty here; the constructor fills it with one entry per grid column.
        columnVisibilityToggler = new ColumnVisibilityToggler();

        bar.add(columnVisibilityToggler);

    }

    /**
     * Builds a ten-slot array in the grid's column order, with slot 0 left null where the grid
     * shows the row number.
     */
    protected Object[] toRow(TableReport tableReport) {
        Object[] row = new Object[10];
        row[0] = null;
        row[1] = tableReport.getSourceTable();
        row[2] = tableReport.getTargetTable();
        row[3] = tableReport.getSourceRows();
        row[4] = tableReport.getTargetRows();
        row[5] = tableReport.getMatchedRows();
        row[6] = tableReport.getDifferentRows();
        row[7] = tableReport.getMissingRows();
        row[8] = tableReport.getExtraRows();
        row[9] = tableReport.getErrorRows();

        return row;
    }

    public void setTableReports(List<TableReport> tableReports) {
        // Keep the list for row numbering, and treat null as an empty
        // list so the grid is cleared.
        if (tableReports == null) {
            tableReports = new ArrayList<>();
        }
        this.reports = tableReports;
        // The grid shows this same list instance, which is also the one used for row numbering.
        grid.setItems(tableReports);
    }

    @Override
    public void selected() {
    }

    @Override
    public void unselected() {
    }

}
