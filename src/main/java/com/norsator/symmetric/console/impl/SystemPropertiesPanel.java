/*
 * Shows the JVM system properties in a grid of keys and values, narrowed by a text filter on the
 * key. init builds the filter bar, column toggler and grid once. onRefresh then reloads the grid's
 * items from System.getProperties each time the filter text settles, and a double click on a value
 * opens it in a read-only dialog. Grid items are the property keys themselves, and each value is
 * looked up from the system properties when its cell is rendered.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

public class SystemPropertiesPanel extends PanelLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;
    
    /**
     * Created in init; onRefresh reads its text, so init must run before the first refresh.
     */
    private TextField filterField;
    
    /**
     * Also serves as the marker that init has already built the layout.
     */
    private Grid<Object> propertyGrid;

    public SystemPropertiesPanel(ConsoleController controller) {
        super(controller, null, "The following list of properties have been set for the application as of startup time.  They "
                + "can be adjusted by editing the application startup script and passing -Dproperty=value arguments to java.");
    }

    @Override
    public void init() {
        // Guarding on the grid keeps repeated init calls from adding a second filter bar and grid
        // to the content.
        if (this.propertyGrid == null) {
            HorizontalLayout filterLayout = new HorizontalLayout();
            filterLayout.addAndExpand(new Span());
            filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Parameters");
            // Lazy mode with a 200 ms timeout fires the listener only after typing pauses, so the
            // key list is not rebuilt on every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) e -> {
                onFilterChanged(e);
            });
            filterLayout.add(filterField);
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            filterLayout.add(columnVisibilityToggler);
            content.add(filterLayout);
            
            propertyGrid = new Grid<>();
            propertyGrid.setSelectionMode(Grid.SelectionMode.NONE);
            propertyGrid.setColumnReorderingAllowed(true);
            // Items are the raw keys, so this column shows each key as it stands and can be
            // sorted.
            columnVisibilityToggler.addColumn(propertyGrid.addColumn((ValueProvider<Object, Object> & Serializable) (key) -> {
                return key;
            }).setHeader("Key"), "Key").setSortable(true);
            // The value is read when the cell is rendered rather than stored with the item;
            // String.valueOf turns a missing value into the text null.
            columnVisibilityToggler.addColumn(propertyGrid.addComponentColumn((ValueProvider<Object, Span> & Serializable) (key) -> {
                String value = String.valueOf(System.getProperties().get(key));
                Span span = new Span(value);
                // Every click is passed on, and onValueDoubleClick ignores all but the second
                // click of a double click.
                span.addClickListener((ComponentEventListener<ClickEvent<Span>> & Serializable) (e) -> {
                    onValueDoubleClick(key, value, e);
                });
                return span;
            }).setHeader("Value"), "Value");
            propertyGrid.setSizeFull();
            for (Grid.Column<?> column : propertyGrid.getColumns()) {
                column.setResizable(true);
            }
            content.addAndExpand(propertyGrid);
        }
    }
    
    /**
     * Acts only when the click count is 2; a single click does nothing.
     */
    private static void onValueDoubleClick(Object key, String value, ClickEvent<Span> e) {
        if (e.getClickCount() == 2) {
            ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog("Value of " + key, value, false);
            // The size is set in the callback once the browser reports its window, leaving 300 px
            // of height and 600 px of width free; a window 1000 px high and 1600 px wide gives a
            // 700px by 1000px dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) (details) -> {
                dialog.setHeight(details.getWindowInnerHeight() - 300 + "px");
                dialog.setWidth(details.getWindowInnerWidth() - 600 + "px");
            });
            dialog.open();
        }
    }
    
    /**
     * Ignores the event's details and reloads the whole list using the field's current value.
     */
    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField, String> e) {
        onRefresh();
    }

    @Override
    public String getTitleKey() {
        return "System Properties";
    }

    @Override
    public void onRefresh(Object... params) {
        List<Object> filteredProperties = new ArrayList<>();
        // Keys are matched through their string form; the filter is applied to keys only, never to
        // values.
        for (Object property : System.getProperties().keySet()) {
            if (!CommonUiUtils.isFilteredOut(property.toString(), filterField.getValue())) {
                filteredProperties.add(property);
            }
        }
        propertyGrid.setItems(filteredProperties);
        // Recalculating after each reload fits the column widths to the new set of keys.
        propertyGrid.recalculateColumnWidths();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving, since the panel holds nothing to save.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jvm_properties";
    }
}
