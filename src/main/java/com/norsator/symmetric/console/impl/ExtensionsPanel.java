/*
 * Shows the engine's extension points in a read-only grid and can hide the built-in ones. init
 * builds the layout once: a checkbox, a column visibility toggler and the grid. onRefresh asks the
 * engine's extension service for metadata, keeps the rows the checkbox allows, sorts them by name
 * and replaces the grid's items. onRefresh reads both fields that init creates, so init must run
 * before any refresh.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

public class ExtensionsPanel extends PanelLayout implements ConsoleView, TitleKeyed {
    private static final long serialVersionUID = 1L;

    private Grid<ExtensionPointMetaData> extensionGrid;

    private Checkbox showBuiltInCheckbox;

    public ExtensionsPanel(ConsoleController controller) {
        super(controller, null,
                "Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.");
    }

    @Override
    public void init() {
        // Because of the null check, init runs only once, so later calls do not add a second copy
        // of the checkbox, toggler and grid.
        if (extensionGrid == null) {
            setSizeFull();
            setSpacing(false);

            HorizontalLayout topLayout = new HorizontalLayout();

            showBuiltInCheckbox = new Checkbox(controller.getMessage("Show built-in extensions also"));
            // The checkbox starts unchecked, so the first refresh lists only extensions that are
            // not built in.
            showBuiltInCheckbox.setValue(false);
            // Toggling the checkbox runs a full refresh rather than filtering the rows already
            // shown, because hidden built-in rows were never put into the grid.
            showBuiltInCheckbox.addValueChangeListener(event -> onRefresh());
            topLayout.add(showBuiltInCheckbox);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, showBuiltInCheckbox);

            // The empty span takes up the spare width, which pushes the toggler to the right edge.
            topLayout.addAndExpand(new Span());

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topLayout.add(columnVisibilityToggler);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            content.add(topLayout);

            extensionGrid = new Grid<>();
            extensionGrid.setSizeFull();
            extensionGrid.setSelectionMode(Grid.SelectionMode.NONE);
            extensionGrid.setColumnReorderingAllowed(true);

            // Each column is registered with the toggler under the same translated text as its
            // header, so the user can show or hide it.
            columnVisibilityToggler
                    .addColumn(extensionGrid.addColumn(
                            (ValueProvider<ExtensionPointMetaData, String>) item -> item.getName())
                            .setHeader(controller.getMessage("Name")), controller.getMessage("Name"));
            columnVisibilityToggler
                    .addColumn(extensionGrid
                            .addColumn(
                                    (ValueProvider<ExtensionPointMetaData, String>) item -> item.getTypeText())
                            .setHeader(controller.getMessage("Type")), controller.getMessage("Type"));
            columnVisibilityToggler
                    .addColumn(extensionGrid.addColumn((ValueProvider<ExtensionPointMetaData, String>) item -> {
                        // Scripted and runtime-compiled extensions get a readable label instead of a generated class name
                        String implName = item.getExtensionPoint().getClass().getSimpleName();
                        // The test uses the simple class name. A class named "$Proxy12" shows as "
                        // (BSH Extension)", a name starting with "SimpleClassCompiler" shows as "
                        // (Java Extension)", and any other name is shown unchanged. Both labels
                        // begin with a space.
                        if (implName.startsWith("$Proxy")) {
                            implName = " (BSH Extension)";
                        } else if (implName.startsWith("SimpleClassCompiler")) {
                            implName = " (Java Extension)";
                        }

                        return implName;
                    }).setHeader(controller.getMessage("Implementation")),
                            controller.getMessage("Implementation"));
            columnVisibilityToggler
                    .addColumn(extensionGrid
                            .addColumn((ValueProvider<ExtensionPointMetaData, Boolean>) item -> item.isInstalled())
                            .setHeader(controller.getMessage("Installed")).setWidth("100px"),
                            controller.getMessage("Installed"));
            columnVisibilityToggler.addColumn(extensionGrid
                    .addColumn((ValueProvider<ExtensionPointMetaData, Boolean>) item -> item.isBuiltIn())
                    .setHeader(controller.getMessage("Built In")).setWidth("100px"),
                    controller.getMessage("Built In"));
            // This column starts hidden, and the user can turn it on through the toggler.
            columnVisibilityToggler.addColumn(extensionGrid
                    .addColumn(
                            (ValueProvider<ExtensionPointMetaData, String>) item -> item.getExtraInfo())
                    .setHeader(controller.getMessage("Extra Info.")), controller.getMessage("Extra Info."))
                    .setVisible(false);

            // The loop runs after every column has been added, so the hidden Extra Info column
            // also becomes resizable, sortable and auto-width.
            for (Grid.Column<ExtensionPointMetaData> column : extensionGrid.getColumns()) {
                column.setResizable(true).setSortable(true).setAutoWidth(true);
            }

            content.addAndExpand(extensionGrid);
        }
    }

    @Override
    public String getTitleKey() {
        return "Installed Extensions";
    }

    @Override
    public void onRefresh(Object... params) {
        // The service is queried again on each refresh, so the grid always shows current data
        // rather than a cached list.
        IExtensionService service = controller.getSymmetricEngine().getExtensionService();
        List<ExtensionPointMetaData> metadatas = service.getExtensionPointMetaData();

        List<ExtensionPointMetaData> filteredMetadatas = new ArrayList<>();
        for (ExtensionPointMetaData metadata : metadatas) {
            // When the checkbox is checked, every item is kept. When it is unchecked, only items
            // with isBuiltIn false are kept. For example, three built-in and two custom extensions
            // give five rows when checked and two rows when unchecked.
            if (showBuiltInCheckbox.getValue() || !metadata.isBuiltIn()) {
                filteredMetadatas.add(metadata);
            }
        }

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        filteredMetadatas.sort((data0, data1) -> data0.getName().compareTo(data1.getName()));
        extensionGrid.setItems(filteredMetadatas);
        // Auto-width columns are measured again because the new rows may need different widths.
        extensionGrid.recalculateColumnWidths();
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // The grid only displays data and holds nothing to save, so leaving the view is never
        // blocked.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_extensions";
    }
}
