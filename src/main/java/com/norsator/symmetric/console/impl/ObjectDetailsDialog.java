/*
 * Builds a modal Vaadin dialog that turns a JSON string into read-only grids, decoding it with the
 * Gson instance from ButtonFactory.getMonitorEventGson(). The class argument picks one of two
 * paths. A BatchErrorHolder payload becomes up to two batch grids, incoming and outgoing, that
 * share one ColumnVisibilityToggler. Any other class becomes a single bean grid, decoded as a list
 * through the given Type. Both batch grids first pass through configureBatchGrid for the headers,
 * toggles and removals they have in common, then get their own. The controller is kept in a field
 * so that helper can fetch header text, and the dialog is resized once the browser reports its
 * window size.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.db.model.Transaction;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.util.LogSummary;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

/**
 * T is the item type of the generic grid only; the batch path ignores it and builds IncomingBatch
 * and OutgoingBatch grids instead.
 */
public class ObjectDetailsDialog<T> extends Dialog {

    private static final long serialVersionUID = 1L;

    /**
     * Held so configureBatchGrid, called from the constructor, can resolve header and toggle text
     * through getMessage without taking the controller as a parameter.
     */
    private ConsoleController controller;

    /**
     * tableDetailsJson must match clazz on the batch path, where it is a single BatchErrorHolder
     * object. On the other path it must match type, where it is a JSON array decoded as a List.
     * columnSortOrder holds column keys, is used only on the generic path, and may be null or
     * empty to keep the default order.
     */
    public ObjectDetailsDialog(ConsoleController controller, String tableDetailsJson, Class<T> clazz, Type type, String[] columnSortOrder) {
        this.controller = controller;
        this.setModal(true);
        // Size the dialog relative to the browser window
        Page.ExtendedClientDetailsReceiver extendedClientDetailsReceiver = (Page.ExtendedClientDetailsReceiver & Serializable) (e -> {
            // Runs when the browser answers with its window size; for example, a 1080px inner
            // height gives a 780px dialog.
            this.setHeight((e.getWindowInnerHeight() - 300) + "px");
            // Likewise a 1920px inner width gives a 1320px dialog.
            this.setWidth((e.getWindowInnerWidth() - 600) + "px");
        });
        // The request is asynchronous, so the constructor finishes and the dialog can show at its
        // default size before this callback resizes it. The intersection cast above with
        // Serializable makes the lambda serializable, as with every listener in this class.
        UI.getCurrent().getPage().retrieveExtendedClientDetails(extendedClientDetailsReceiver);

        // Holds whichever grid tree the branch below builds, and is added to the dialog at the
        // very end.
        VerticalLayout content = new VerticalLayout();

        setHeaderTitle("Details");

        // Compares Class objects by identity, so only exactly BatchErrorHolder takes this path;
        // any other class, a subclass included, gets the generic bean grid.
        if (clazz == BatchErrorHolder.class) {
            VerticalLayout grids = new VerticalLayout();

            // One toggler serves both grids, so its entries mix columns from the incoming and the
            // outgoing grid. It is added first so it sits above them, aligned to the end side.
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            grids.add(columnVisibilityToggler);
            grids.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            // Decoded as one object, not a list. Each of its two lists is checked with isEmpty
            // below, so a grid is built only when its list has entries; with both empty the dialog
            // shows just the toggler.
            BatchErrorHolder wrapper = (BatchErrorHolder) ButtonFactory.getMonitorEventGson().fromJson(tableDetailsJson, clazz);
            if (!wrapper.getIncomingBatches().isEmpty()) {
                // Grid(Class) creates one column per bean property, keyed by property name; every
                // key used below names one of these generated columns. configureBatchGrid runs
                // first so the shared headers, toggles and removals are in place before the
                // incoming-specific ones.
                Grid<IncomingBatch> incomingBatchesGrid = new Grid<IncomingBatch>(IncomingBatch.class);
                configureBatchGrid(incomingBatchesGrid, columnVisibilityToggler);
                // Frozen columns stay put while the user scrolls sideways, so each row's batch and
                // node remain in view.
                incomingBatchesGrid.getColumnByKey("batchId").setFrozen(true);
                incomingBatchesGrid.getColumnByKey("nodeId").setFrozen(true);
                // The incoming grid labels loadRowCount as "Rows"; the outgoing grid gives the
                // same header to dataRowCount.
                incomingBatchesGrid.getColumnByKey("loadRowCount").setHeader(controller.getMessage("Rows"));
                incomingBatchesGrid.getColumnByKey("failedRowNumber").setHeader(controller.getMessage("Failed Row Num"));
                // Each column below is registered with the shared toggler under a literal label
                // rather than a getMessage lookup, and setVisible(false) is called on what
                // addColumn returns.
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("ignoreRowCount"), "Ignore Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("skipCount"), "Skip Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("failedRowNumber"), "Failed Row Number").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("fallbackUpdateCount"), "Fallback Update Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("fallbackInsertCount"), "Fallback Insert Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("conflictWinCount"), "Conflict Win Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("conflictLoseCount"), "Conflict Lose Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("missingDeleteCount"), "Missing Delete Count").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
                columnVisibilityToggler.addColumn(incomingBatchesGrid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
                // These properties are dropped from the incoming grid. None of them may appear in
                // the order array below, since getColumnByKey returns null for a removed key.
                incomingBatchesGrid.removeColumnByKey("dataRowCount");
                incomingBatchesGrid.removeColumnByKey("dataInsertRowCount");
                incomingBatchesGrid.removeColumnByKey("dataUpdateRowCount");
                incomingBatchesGrid.removeColumnByKey("dataDeleteRowCount");
                incomingBatchesGrid.removeColumnByKey("extractRowCount");
                incomingBatchesGrid.removeColumnByKey("extractInsertRowCount");
                incomingBatchesGrid.removeColumnByKey("extractUpdateRowCount");
                incomingBatchesGrid.removeColumnByKey("extractDeleteRowCount");
                incomingBatchesGrid.removeColumnByKey("otherRowCount");
                incomingBatchesGrid.removeColumnByKey("reloadRowCount");
                incomingBatchesGrid.removeColumnByKey("loadId");
                incomingBatchesGrid.removeColumnByKey("loadCount");
                incomingBatchesGrid.removeColumnByKey("sentCount");
                incomingBatchesGrid.removeColumnByKey("retry");
                incomingBatchesGrid.removeColumnByKey("startTime");
                incomingBatchesGrid.removeColumnByKey("extractCount");
                incomingBatchesGrid.removeColumnByKey("persistable");
                incomingBatchesGrid.removeColumnByKey("failedLineNumber");
                incomingBatchesGrid.removeColumnByKey("tableExtractedCount");
                incomingBatchesGrid.removeColumnByKey("tableLoadedCount");
                incomingBatchesGrid.removeColumnByKey("fileCounts");
                incomingBatchesGrid.removeColumnByKey("bulkLoaderFlag");
                // Sets the display order of the remaining columns, with batch and node first to
                // match the frozen pair. Each key here must still name a present column after the
                // removals above.
                incomingBatchesGrid.setColumnOrder(new Grid.Column[]{incomingBatchesGrid.getColumnByKey("batchId"),
                        incomingBatchesGrid.getColumnByKey("nodeId"),
                        incomingBatchesGrid.getColumnByKey("channelId"),
                        incomingBatchesGrid.getColumnByKey("status"),
                        incomingBatchesGrid.getColumnByKey("summary"),
                        incomingBatchesGrid.getColumnByKey("sqlCode"),
                        incomingBatchesGrid.getColumnByKey("sqlState"),
                        incomingBatchesGrid.getColumnByKey("sqlMessage"),
                        incomingBatchesGrid.getColumnByKey("loadRowCount"),
                        incomingBatchesGrid.getColumnByKey("loadInsertRowCount"),
                        incomingBatchesGrid.getColumnByKey("loadUpdateRowCount"),
                        incomingBatchesGrid.getColumnByKey("loadDeleteRowCount"),
                        incomingBatchesGrid.getColumnByKey("byteCount"),
                        incomingBatchesGrid.getColumnByKey("skipCount"),
                        incomingBatchesGrid.getColumnByKey("lastUpdatedTime"),
                        incomingBatchesGrid.getColumnByKey("lastUpdatedHostName"),
                        incomingBatchesGrid.getColumnByKey("createTime"),
                        incomingBatchesGrid.getColumnByKey("failedRowNumber"),
                        incomingBatchesGrid.getColumnByKey("fallbackUpdateCount"),
                        incomingBatchesGrid.getColumnByKey("fallbackInsertCount"),
                        incomingBatchesGrid.getColumnByKey("conflictWinCount"),
                        incomingBatchesGrid.getColumnByKey("conflictLoseCount"),
                        incomingBatchesGrid.getColumnByKey("missingDeleteCount"),
                        incomingBatchesGrid.getColumnByKey("ignoreCount"),
                        incomingBatchesGrid.getColumnByKey("ignoreRowCount"),
                        incomingBatchesGrid.getColumnByKey("processedRowCount"),
                        incomingBatchesGrid.getColumnByKey("loadMillis"),
                        incomingBatchesGrid.getColumnByKey("filterMillis"),
                        incomingBatchesGrid.getColumnByKey("networkMillis"),
                        incomingBatchesGrid.getColumnByKey("extractMillis"),
                        incomingBatchesGrid.getColumnByKey("routerMillis"),
                        incomingBatchesGrid.getColumnByKey("transformExtractMillis"),
                        incomingBatchesGrid.getColumnByKey("transformLoadMillis")
                });
                // The decoded list becomes the grid's items directly; rows cannot be selected
                // because configureBatchGrid set the selection mode to NONE.
                incomingBatchesGrid.setItems(wrapper.getIncomingBatches());
                grids.add(incomingBatchesGrid);
            }
            // Built like the incoming grid but with send-side columns: the data counters are kept
            // and relabelled, while the load, conflict and fallback counters are removed.
            if (!wrapper.getOutgoingBatches().isEmpty()) {
                Grid<OutgoingBatch> outgoingBatchesGrid = new Grid<OutgoingBatch>(OutgoingBatch.class);
                configureBatchGrid(outgoingBatchesGrid, columnVisibilityToggler);
                outgoingBatchesGrid.getColumnByKey("batchId").setFrozen(true);
                outgoingBatchesGrid.getColumnByKey("nodeId").setFrozen(true);
                // The three data counters relabelled here are registered again with the toggler
                // below, under longer literal labels that differ from these headers.
                outgoingBatchesGrid.getColumnByKey("dataRowCount").setHeader(controller.getMessage("Rows"));
                outgoingBatchesGrid.getColumnByKey("dataInsertRowCount").setHeader(controller.getMessage("Insert Row Count"));
                outgoingBatchesGrid.getColumnByKey("dataUpdateRowCount").setHeader(controller.getMessage("Update Row Count"));
                outgoingBatchesGrid.getColumnByKey("dataDeleteRowCount").setHeader(controller.getMessage("Delete Row Count"));
                // Timing, load-id and count columns of the outgoing grid are registered with the
                // shared toggler, each followed by setVisible(false) on the returned item.
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("extractStartTime"), "Extract Start Time").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("loadStartTime"), "Load Start Time").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("transferStartTime"), "Transfer Start Time").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("loadId"), "Load Id").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("sentCount"), "Sent Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("extractCount"), "Extract Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("extractJobFlag"), "Extract Job Flag").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("loadCount"), "Load Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("reloadRowCount"), "Reload Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("dataInsertRowCount"), "Data Insert Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("dataUpdateRowCount"), "Data Update Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("dataDeleteRowCount"), "Data Delete Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
                columnVisibilityToggler.addColumn(outgoingBatchesGrid.getColumnByKey("otherRowCount"), "Other Row Count").setVisible(false);
                // Receive-side counters and the threadId property are dropped from the outgoing
                // grid before the order array is built, so that array must not mention them.
                outgoingBatchesGrid.removeColumnByKey("loadRowCount");
                outgoingBatchesGrid.removeColumnByKey("loadInsertRowCount");
                outgoingBatchesGrid.removeColumnByKey("loadUpdateRowCount");
                outgoingBatchesGrid.removeColumnByKey("loadDeleteRowCount");
                outgoingBatchesGrid.removeColumnByKey("fallbackInsertCount");
                outgoingBatchesGrid.removeColumnByKey("fallbackUpdateCount");
                outgoingBatchesGrid.removeColumnByKey("conflictWinCount");
                outgoingBatchesGrid.removeColumnByKey("conflictLoseCount");
                outgoingBatchesGrid.removeColumnByKey("ignoreRowCount");
                outgoingBatchesGrid.removeColumnByKey("missingDeleteCount");
                outgoingBatchesGrid.removeColumnByKey("skipCount");
                outgoingBatchesGrid.removeColumnByKey("transformExtractMillis");
                outgoingBatchesGrid.removeColumnByKey("transformLoadMillis");
                outgoingBatchesGrid.removeColumnByKey("failedLineNumber");
                outgoingBatchesGrid.removeColumnByKey("tableExtractedCount");
                outgoingBatchesGrid.removeColumnByKey("tableLoadedCount");
                outgoingBatchesGrid.removeColumnByKey("threadId");
                // Display order for the outgoing grid. As with the incoming array, every key must
                // still exist after configureBatchGrid and the removals above.
                outgoingBatchesGrid.setColumnOrder(new Grid.Column[]{
                        outgoingBatchesGrid.getColumnByKey("batchId"),
                        outgoingBatchesGrid.getColumnByKey("nodeId"),
                        outgoingBatchesGrid.getColumnByKey("channelId"),
                        outgoingBatchesGrid.getColumnByKey("status"),
                        outgoingBatchesGrid.getColumnByKey("processedRowCount"),
                        outgoingBatchesGrid.getColumnByKey("dataRowCount"),
                        outgoingBatchesGrid.getColumnByKey("summary"),
                        outgoingBatchesGrid.getColumnByKey("sqlCode"),
                        outgoingBatchesGrid.getColumnByKey("sqlState"),
                        outgoingBatchesGrid.getColumnByKey("sqlMessage"),
                        outgoingBatchesGrid.getColumnByKey("lastUpdatedTime"),
                        outgoingBatchesGrid.getColumnByKey("createTime"),
                        outgoingBatchesGrid.getColumnByKey("extractStartTime"),
                        outgoingBatchesGrid.getColumnByKey("transferStartTime"),
                        outgoingBatchesGrid.getColumnByKey("loadStartTime"),
                        outgoingBatchesGrid.getColumnByKey("routerMillis"),
                        outgoingBatchesGrid.getColumnByKey("networkMillis"),
                        outgoingBatchesGrid.getColumnByKey("filterMillis"),
                        outgoingBatchesGrid.getColumnByKey("loadId"),
                        outgoingBatchesGrid.getColumnByKey("loadMillis"),
                        outgoingBatchesGrid.getColumnByKey("extractMillis"),
                        outgoingBatchesGrid.getColumnByKey("byteCount"),
                        outgoingBatchesGrid.getColumnByKey("sentCount"),
                        outgoingBatchesGrid.getColumnByKey("extractCount"),
                        outgoingBatchesGrid.getColumnByKey("extractJobFlag"),
                        outgoingBatchesGrid.getColumnByKey("loadCount"),
                        outgoingBatchesGrid.getColumnByKey("ignoreCount"),
                        outgoingBatchesGrid.getColumnByKey("reloadRowCount"),
                        outgoingBatchesGrid.getColumnByKey("dataInsertRowCount"),
                        outgoingBatchesGrid.getColumnByKey("dataUpdateRowCount"),
                        outgoingBatchesGrid.getColumnByKey("dataDeleteRowCount"),
                        outgoingBatchesGrid.getColumnByKey("otherRowCount"),
                        outgoingBatchesGrid.getColumnByKey("extractRowCount"),
                        outgoingBatchesGrid.getColumnByKey("extractInsertRowCount"),
                        outgoingBatchesGrid.getColumnByKey("extractUpdateRowCount"),
                        outgoingBatchesGrid.getColumnByKey("extractDeleteRowCount"),
                        outgoingBatchesGrid.getColumnByKey("lastUpdatedHostName"),
                        outgoingBatchesGrid.getColumnByKey("bulkLoaderFlag"),
                        outgoingBatchesGrid.getColumnByKey("fileCounts")
                });
                // Items come straight from the decoded wrapper; this grid, too, is view-only.
                outgoingBatchesGrid.setItems(wrapper.getOutgoingBatches());
                grids.add(outgoingBatchesGrid);
            }
            // Full size together with addAndExpand lets the grids share the dialog's height
            // instead of shrinking to their rows.
            grids.setSizeFull();
            content.addAndExpand(grids);

        } else {
            // Generic path: the columns come from the bean properties of clazz and are keyed by
            // property name, which the special cases below depend on.
            Grid<T> grid = new Grid<T>(clazz);

            // For transactions, reads and writes are rebuilt as text columns so that the -1 marker
            // shows as a blank cell. Duration is removed and is not added back.
            if (clazz == Transaction.class) {
                grid.removeColumnByKey("duration");
                grid.removeColumnByKey("reads");
                grid.addColumn((ValueProvider & Serializable) e -> {
                    // Example: getReads() of -1 gives "" and 42 gives "42". Reusing the key
                    // "reads" keeps the column reachable from columnSortOrder.
                    return ((Transaction) e).getReads() == -1 ? "" : String.valueOf(((Transaction) e).getReads());
                }).setHeader("Reads").setKey("reads");
                grid.removeColumnByKey("writes");
                grid.addColumn((ValueProvider & Serializable) e -> {
                    // Same rule for writes, again under its original key, so ordering by key still
                    // finds it.
                    return ((Transaction) e).getWrites() == -1 ? "" : String.valueOf(((Transaction) e).getWrites());
                }).setHeader("Writes").setKey("writes");
            } else if (clazz == LogSummary.class) {
                // Log summaries drop the throwable, the numeric level and the stack trace, and
                // show the two epoch-millisecond times as Date values.
                grid.removeColumnByKey("throwable");
                grid.removeColumnByKey("levelInt");
                grid.removeColumnByKey("stackTrace");
                grid.removeColumnByKey("firstOccurranceTime");
                // new Date reads the long as milliseconds since the epoch, so 0 is the start of
                // 1970 UTC. The instanceof check returns "" for any other item instead of failing
                // on the cast.
                grid.addColumn((ValueProvider & Serializable) e -> {
                    if (e instanceof LogSummary)
                    return new Date(((LogSummary) e).getFirstOccurranceTime());
                    else 
                        return "";
                }).setHeader("First Occurrence Time").setKey("firstOccurranceTime");
                grid.removeColumnByKey("mostRecentTime");
                // Same conversion for the most recent time, kept under its original key.
                grid.addColumn((ValueProvider & Serializable) e -> {
                    if (e instanceof LogSummary)
                        return new Date(((LogSummary) e).getMostRecentTime());
                    else 
                        return "";
                }).setHeader("Most Recent Time").setKey("mostRecentTime");
            } else if (clazz == String.class) {
                // A list of plain strings has no useful bean properties, so every generated column
                // is dropped and a single column shows each item itself.
                grid.removeAllColumns();
                // This column is given no key, so no columnSortOrder entry can refer to it.
                grid.addColumn((ValueProvider & Serializable) id -> {
                    return (String) id;
                }).setHeader("Offline Node ID");
            }

            // Runs after the special cases, so the replacement columns become resizable too.
            for (Grid.Column<T> col : grid.getColumns()) {
                col.setResizable(true);
            }

            // A null or empty order keeps the grid's own order with the added columns at the end.
            // Otherwise each entry must be a column key, because getColumnByKey returns null for a
            // key that is absent, including one removed above.
            if (columnSortOrder != null && columnSortOrder.length > 0) {
                grid.setColumnOrder(Arrays.asList(columnSortOrder).stream().map(e -> grid.getColumnByKey(e)).collect(Collectors.toList()));
            }
            // Rows are view-only; clicking one selects nothing.
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            // type must describe a list of clazz items, such as a Gson TypeToken for List<T>,
            // since the result is cast to a raw List. The JSON therefore has to be an array.
            grid.setItems((List) ButtonFactory.getMonitorEventGson().fromJson(tableDetailsJson, type));
            grid.setSizeFull();
            // addAndExpand gives the grid the free height of the content layout.
            content.addAndExpand(grid);
        }
        // Created on both paths; its listener calls close() on this dialog.
        Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> this.close());
        getFooter().add(closeButton);

        // Every grid built above reaches the dialog through this single add.
        add(content);
    }

    /**
     * Shared setup for both batch grids, keyed on properties common to AbstractBatch. It sets
     * headers from controller.getMessage, registers timing and count columns with the toggler,
     * removes internal fields, makes columns resizable and turns off selection. It must run right
     * after the grid is created, because it looks each column up by key and expects all of them to
     * exist.
     */
    private void configureBatchGrid(Grid<? extends AbstractBatch> grid, ColumnVisibilityToggler columnVisibilityToggler) {
        grid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
        grid.getColumnByKey("lastUpdatedTime").setHeader(controller.getMessage("Last Updated"));
        grid.getColumnByKey("createTime").setHeader(controller.getMessage("Created"));
        grid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
        grid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
        grid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
        grid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Database Load Time (ms)"));
        grid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
        grid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
        // These toggle entries reuse the same getMessage lookups as the headers set above, so
        // header and toggle text match for the five timing columns.
        columnVisibilityToggler.addColumn(grid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("loadMillis"), controller.getMessage("Database Load Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)")).setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)")).setVisible(false);
        // Ignore, byte and processed counts use literal toggle labels instead of getMessage
        // lookups.
        columnVisibilityToggler.addColumn(grid.getColumnByKey("ignoreCount"), "Ignore Count").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("byteCount"), "Byte Count").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host")).setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("processedRowCount"), "Processed Row Count").setVisible(false);
        // These are removed here for both grids, so neither caller's order array may list them.
        grid.removeColumnByKey("commonFlag");
        grid.removeColumnByKey("createBy");
        grid.removeColumnByKey("errorFlag");
        grid.removeColumnByKey("failedDataId");
        grid.removeColumnByKey("stagedLocation");
        grid.removeColumnByKey("loadFlag");
        grid.removeColumnByKey("tableCounts");
        grid.removeColumnByKey("nodeBatchId");
        // Applies to the columns left after removal. The callers only remove and reorder columns
        // afterwards, never add any, so this loop needs no repeat.
        for (Grid.Column<? extends AbstractBatch> col : grid.getColumns()) {
            col.setResizable(true);
        }
        // With selection off, the grid stays a read-only view.
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        // Each grid fills its slot in the caller's layout, which is expanded in turn to share the
        // dialog's space.
        grid.setSizeFull();
    }

}
