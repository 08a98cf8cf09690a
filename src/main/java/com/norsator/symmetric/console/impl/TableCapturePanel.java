/*
 * Shows a grid of the table captures expected on the current node, one row per capture history,
 * and lets a user reconfigure, inactivate or view them. init builds the toolbar, grid and footer
 * once. refresh then fills the grid by matching the node's triggers against active histories and
 * last-error histories, sorting the rows and applying the sym_ checkbox and the text filter.
 * refresh reads controls that init creates, so init has to run first. Grid selection enables the
 * buttons, and the reconfigure and inactivate actions end by calling refresh again.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.NoHangupWorkerDialog;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.SyncTriggersTask;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.value.ValueChangeMode;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDdlReader;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * Panel state is shared between refresh and the column renderers: refresh fills triggersByName and
 * the grid items, and the insert, update and delete renderers read triggersByName and
 * logMinerEnabled while the grid draws rows.
 */
@SuppressWarnings("serial")
public class TableCapturePanel extends PanelLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;
    private Grid<TriggerHistory> grid;
    /**
     * Keyed by trigger id and rebuilt on each refresh, so it only holds the triggers of the most
     * recent load.
     */
    private Map<String, Trigger> triggersByName = new HashMap<String, Trigger>();
    private Checkbox showSymTablesCheckbox;
    private TextField filterField;
    /**
     * Identity node id recorded by the last refresh; onRefresh compares against it and skips
     * reloading while the node id is unchanged.
     */
    private String identityNodeId;
    private Button reconfigureButton;
    private Button inactivateButton;
    private Button viewTextButton;
    private Span rowCountLabel;
    /**
     * Set in onRefresh from the "start.log.miner.job" parameter; when true the capture columns can
     * show "Active" and View Text stays disabled.
     */
    private boolean logMinerEnabled;
    
    public TableCapturePanel(ConsoleController controller) {
        super(controller, null, "Below is a list of tables that are expected to be set up for capture on this node.  "
                + "If the table capture is missing or could not be set up there will be an indication.  ");
    }
    
    /**
     * Builds every control inside a grid == null guard, so repeated calls add nothing. It creates
     * the toolbar (refresh, reconfigure, inactivate, view text, sym_ checkbox, filter, column
     * toggler), the grid and the footer with select links and the row count.
     */
    @Override
    public void init() {
        if (grid == null) {
            HorizontalLayout layout = new HorizontalLayout();
            layout.setSpacing(true);
            content.add(layout); 

            Button refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
            refreshButton.addClickListener(event -> { onRefreshClick(event); });
            layout.add(refreshButton);
            
            Button reconfigureAllButton = new Button(controller.getMessage("Reconfigure All"));
            reconfigureAllButton.addClickListener(
                event -> openReconfigureAll(event));
            // Enabling depends on write privilege for "Rebuild all Triggers", while showing the
            // button at all depends on read privilege for "Rebuild Triggers"; without write
            // privilege the tooltip names the user's role.
            if (controller.getConsoleUser().hasPrivilegeWrite("Rebuild all Triggers")) {
                reconfigureAllButton.setEnabled(true);
                reconfigureAllButton.getElement().removeAttribute("title");
            } else {
                reconfigureAllButton.setEnabled(false);
                reconfigureAllButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Rebuild Triggers")) {
                layout.add(reconfigureAllButton);
            }
            
            // Visual separator
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            layout.add(separator);
            
            // The three row actions start disabled; onSelectionChange enables them once rows are
            // selected and the user has the needed privileges.
            reconfigureButton = new Button(controller.getMessage("Reconfigure"));
            reconfigureButton.addClickListener(
                event -> openReconfigure(event));
            reconfigureButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Rebuild Triggers")) {
                layout.add(reconfigureButton);
            }
            
            inactivateButton = new Button(controller.getMessage("Inactivate"));
            inactivateButton.addClickListener(
                event -> onInactivateClick(event));
            inactivateButton.setEnabled(false);
            // Inactivate is only placed in the toolbar for users with read privilege on "Drop
            // Triggers"; whether it is enabled is decided later per selection.
            if (controller.getConsoleUser().hasPrivilegeRead("Drop Triggers")) {
                layout.add(inactivateButton);
            }

            viewTextButton = new Button(controller.getMessage("View Text"));
            viewTextButton.addClickListener(
                event -> openTriggerText(event));
            viewTextButton.setEnabled(false);
            // View Text is added for every user, with no privilege check.
            layout.add(viewTextButton);
            
            showSymTablesCheckbox = new Checkbox(controller.getMessage("Show sym_ tables"));
            showSymTablesCheckbox.addValueChangeListener(
                event -> onShowSymChanged(event));

            filterField = new TextField();
            filterField.setWidth("200px");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Table Capture");
            // LAZY mode with a 200 ms timeout makes the filter listener, and so refresh, run only
            // after typing pauses, not on every keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(event -> { onFilterChanged(event); });
            // An expanding empty span pushes the checkbox, filter and column toggler to the right
            // end of the toolbar.
            layout.addAndExpand(new Span());
            layout.add(showSymTablesCheckbox);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, showSymTablesCheckbox);            
            layout.add(filterField);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, filterField);
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            layout.add(columnVisibilityToggler);
            layout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            grid = new Grid<>();
            grid.setSizeFull();
            // Rows with an error or no create time get the marked part name from rowStyleOf.
            grid.setPartNameGenerator(event -> rowStyleOf(event));
            // Multi selection lets several captures be reconfigured or inactivated at once; item
            // clicks still replace the selection with a single row.
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            grid.addSelectionListener(this::onSelectionChange);
            grid.addItemClickListener(event -> { onItemClick(event); });
            
            // The status column has the empty key, which the loop below uses to leave it
            // unsortable.
            Grid.Column<TriggerHistory> statusColumn = grid.addColumn(new ComponentRenderer<Icon, TriggerHistory>(event -> { return statusIcon(event); }))
                .setKey("").setHeader("").setWidth("56px").setFlexGrow(0);
            columnVisibilityToggler.addColumn(statusColumn, "");
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return triggerHistoryIdOf(triggerHistory); })
                .setHeader(controller.getMessage("Hist Id")), controller.getMessage("Hist Id"));
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return triggerIdOf(triggerHistory); })
                .setHeader(controller.getMessage("Capture Id")), controller.getMessage("Capture Id"));
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return sourceCatalogOf(triggerHistory); })
                .setKey("catalog").setHeader(controller.getMessage("Source Catalog")), controller.getMessage("Source Catalog"));
            // Catalog, schema, last rebuild reason and error message columns start hidden but stay
            // in the column toggler so users can show them.
            grid.getColumnByKey("catalog").setVisible(false);
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return sourceSchemaOf(triggerHistory); })
                .setKey("schema").setHeader(controller.getMessage("Source Schema")), controller.getMessage("Source Schema"));
            grid.getColumnByKey("schema").setVisible(false);
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return sourceTableOf(triggerHistory); })
                .setHeader(controller.getMessage("Source Table")), controller.getMessage("Source Table"));
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return insertTriggerStatus(triggerHistory); })
                .setHeader(controller.getMessage("Insert Capture")), controller.getMessage("Insert Capture"));
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return updateTriggerStatus(triggerHistory); })
                .setHeader(controller.getMessage("Update Capture")), controller.getMessage("Update Capture"));
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return deleteTriggerStatus(triggerHistory); })
                .setHeader(controller.getMessage("Delete Capture")), controller.getMessage("Delete Capture"));
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return columnNamesOf(triggerHistory); })
                .setHeader(controller.getMessage("Column Names")), controller.getMessage("Column Names"));
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return lastRebuildReasonOf(triggerHistory); })
                .setKey("lastRebuildReason").setHeader(controller.getMessage("Last Rebuild Reason")), controller.getMessage("Last Rebuild Reason"));
            grid.getColumnByKey("lastRebuildReason").setVisible(false);
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return errorMessageOf(triggerHistory); })
                .setKey("errorMessage").setHeader(controller.getMessage("Error Message")), controller.getMessage("Error Message"));
            grid.getColumnByKey("errorMessage").setVisible(false);
            // The Created column displays formatted text but sorts on the raw Date through the
            // comparator, so sorting follows time rather than the text.
            columnVisibilityToggler.addColumn(grid.addColumn(triggerHistory -> { return createTimeText(triggerHistory); })
                .setHeader(controller.getMessage("Created")).setComparator(event -> createTimeOf(event)), controller.getMessage("Created"));
            
            // Every column becomes resizable; all except the status column (key "") become
            // sortable. Columns with no key have a null key and are made sortable too.
            for (Grid.Column<TriggerHistory> col : grid.getColumns()) {
                col.setResizable(true);
                String key = col.getKey();
                if (key != null && key.equals("")) {
                    continue;
                }
                col.setSortable(true);
            }
            content.addAndExpand(grid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);
            Button selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllLink);
            selectAllLink.addClickListener(event -> { selectAll(event); });
            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(event -> { deselectAll(event); });
            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");
            
            // Filled by refresh with the number of rows left after filtering.
            rowCountLabel = new Span();
            rowCountLabel.setSizeUndefined();
            hlayout.add(rowCountLabel);    
        }        
    }

    @Override
    public String getTitleKey() {
        return "Table Capture";
    }
    
    /**
     * Reloads only when the identity node id is known and differs from the one stored by the last
     * refresh, so repeated calls for the same node leave the grid unchanged. The log miner flag is
     * reread only on those reloads.
     */
    @Override
    public void onRefresh(Object ... params) {
        String nodeId = controller.getSymmetricEngine().getNodeService().findIdentityNodeId();
        if (nodeId != null && !nodeId.equals(identityNodeId)) {
            logMinerEnabled = controller.getSymmetricEngine().getParameterService().is("start.log.miner.job");
            refresh(false);
        }
    }

    /**
     * Rebuilds all rows from the trigger router service. When maintainSelection is true, rows
     * selected before the reload are selected again if they are still shown.
     */
    protected void refresh(boolean maintainSelection) {
        ISymmetricEngine engine = controller.getSymmetricEngine();          
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();    
        // Recorded here so that onRefresh can tell later whether the node has changed.
        identityNodeId = controller.getSymmetricEngine().getNodeService().findIdentityNodeId();
        List<Trigger> triggers = triggerRouterService.getTriggersForCurrentNode(false);
        List<TriggerHistory> activeHistories = triggerRouterService.getActiveTriggerHistories();
        Map<String, TriggerHistory> lastErrorHistories = triggerRouterService.getLastErrorTriggerHistories();
        List<TriggerHistory> histories = new ArrayList<TriggerHistory>(triggers.size());
        triggersByName.clear();        
        long ts = System.currentTimeMillis();
        // Placeholder rows for triggers without any history get ids 0, -1, -2 and so on. Ids of 0
        // or less mark them for the status renderers, which only check rows with ids above 0.
        int missingHistoryId = 0;
        for (Trigger trigger : triggers) {
            String triggerId = trigger.getTriggerId();
            List<TriggerHistory> triggerHistories = findHistoriesForTrigger(triggerId, activeHistories);
            TriggerHistory errorTriggerHistory = lastErrorHistories.get(triggerId);
            // The last error wins only if it is newer than every active history or has no create
            // time. Example: an error at 10:05 with active histories at 10:00 and 10:10 gives
            // false on the second, so the active histories are shown. With no active histories the
            // loop does not run and the error row is shown.
            boolean hasError = false;
            if (errorTriggerHistory != null) {
                hasError = true;
                for (TriggerHistory triggerHistory : triggerHistories) {
                    hasError &= errorTriggerHistory.getCreateTime() == null ||
                            errorTriggerHistory.getCreateTime().after(triggerHistory.getCreateTime());
                }
            }
            // Each trigger yields either its error history, all its active histories, or one
            // placeholder flagged "Missing Table Capture".
            if (hasError) {
                histories.add(errorTriggerHistory);
            } else if (triggerHistories.size() > 0) {
                histories.addAll(triggerHistories);
            } else {
                TriggerHistory triggerHistory = new TriggerHistory(trigger);
                triggerHistory.setTriggerHistoryId(missingHistoryId--);
                triggerHistory.setErrorMessage(controller.getMessage("Missing Table Capture"));
                histories.add(triggerHistory);
            }
            triggersByName.put(triggerId, trigger);
        }        
        log.info("It took " + (System.currentTimeMillis() - ts) + "ms to select " + triggers.size() + " trigger histories");
        // Rows with an error message sort before rows without one. Within the same error state,
        // rows with no create time come first, then the rest from newest to oldest, since the
        // natural Date order is negated.
        Collections.sort(histories, new Comparator() {
            public int compareHistories(TriggerHistory o1, TriggerHistory o2) {
                if (o1.getErrorMessage() == null && o2.getErrorMessage() != null) {
                    return 1;
                } else if (o2.getErrorMessage() == null && o1.getErrorMessage() != null) {
                    return -1;
                } else if (o2.getCreateTime() == null && o1.getCreateTime() != null) {
                    return 1;
                } else if (o2.getCreateTime() != null && o1.getCreateTime() == null) {
                    return -1;
                } else if (o2.getCreateTime() == null && o1.getCreateTime() == null) {
                    return 0;
                } else {
                    return o1.getCreateTime().compareTo(o2.getCreateTime()) * -1;
                }
            }
            @Override
            public int compare(Object o1, Object o2) {
                return compareHistories((TriggerHistory) o1, (TriggerHistory) o2);
            }
        });

        List<TriggerHistory> filteredHistories = new ArrayList<>();
        for (TriggerHistory triggerHistory : histories) {
            boolean shouldAdd = false;
            // With the checkbox off, rows whose lowercased source table name starts with the
            // lowercased table prefix plus "_" are dropped; for a prefix "sym" a table "SYM_NODE"
            // is hidden. Remaining rows pass when the filter is empty or matchesFilter accepts
            // them.
            if (!showSymTablesCheckbox.getValue()) {
                if (!triggerHistory.getSourceTableName().toLowerCase().startsWith(controller.getSymmetricEngine().getParameterService()
                        .getTablePrefix().toLowerCase() + "_")) {
                    if (!filterField.getValue().equals("")) {
                        shouldAdd = matchesFilter(filterField.getValue(), triggerHistory);
                    } else {
                        shouldAdd = true;
                    }
                }
            } else {
                if (!filterField.getValue().equals("")) {
                    shouldAdd = matchesFilter(filterField.getValue(), triggerHistory);
                } else {
                    shouldAdd = true;
                }
            }

            if (shouldAdd) {
                filteredHistories.add(triggerHistory);
            }
        }
        
        // The selection is read before setItems replaces the grid items, so it can be restored
        // below.
        Set<TriggerHistory> selectedItems = grid.getSelectedItems();
        grid.setItems(filteredHistories);
        if (maintainSelection) {
            for (TriggerHistory item : selectedItems) {
                if (filteredHistories.contains(item)) {
                    grid.select(item);
                }
            }
        }
        // Counts by fetching all items from the data provider with an empty query, which gives the
        // size of filteredHistories.
        rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + grid.getDataProvider().fetch(new Query<>()).count());
    }
    
    /**
     * A row matches when any of ten fields passes CommonUiUtils.isFilteredOut. The create time is
     * tested as the same formatted text that the Created column shows.
     */
    protected boolean matchesFilter(String filterText, TriggerHistory triggerHistory) {
        return !CommonUiUtils.isFilteredOut(String.valueOf(triggerHistory.getTriggerHistoryId()), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getTriggerId(), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getSourceCatalogName(), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getSourceSchemaName(), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getSourceTableName(), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getNameForInsertTrigger(), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getNameForUpdateTrigger(), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getNameForDeleteTrigger(), filterText)
                || !CommonUiUtils.isFilteredOut(triggerHistory.getColumnNames(), filterText)
                || !CommonUiUtils.isFilteredOut(ButtonFactory.formatDate(controller, triggerHistory.getCreateTime(), true), filterText);
    }    
    
    /**
     * The selection is read once when the dialog opens, and that set is what gets inactivated on
     * Ok.
     */
    protected void confirmInactivate() {
        final Set<TriggerHistory> triggerHists = grid.getSelectedItems();
        final String message = controller.getMessage("Do you want to inactivate capture for %s table(s)?", triggerHists.size());
        ConfirmDialog dialog = new ConfirmDialog(
            controller.getMessage("Confirm"),
            message,
            controller.getMessage("Ok"),
            event -> { inactivateSelected(triggerHists, event); },
            controller.getMessage("Cancel"),
            event -> inactivateCancelled(event));
        dialog.open();
    }

    /**
     * Linear scan over every active history, so refresh does work proportional to triggers times
     * histories.
     */
    protected List<TriggerHistory> findHistoriesForTrigger(String triggerId, List<TriggerHistory> histories) {
        List<TriggerHistory> matching = new ArrayList<>();
        for (TriggerHistory triggerHistory : histories) {
            if (triggerHistory.getTriggerId().equals(triggerId)) {
                matching.add(triggerHistory);
            }
        }
        return matching;
    }
    
    @Override
    public boolean onExit(Runnable listener) {
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_installed_triggers";
    }
    
    private static void inactivateCancelled(ConfirmDialog.CancelEvent e) {
    }

    /**
     * Drops capture for each selected history, then records a single console event whose detail is
     * the comma-joined trigger ids, e.g. "t1,t2". The identity node id is passed as both node
     * arguments. The final refresh(false) clears the selection.
     */
    private void inactivateSelected(Set triggerHists, ConfirmDialog.ConfirmEvent e) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        StringBuilder triggerIds = new StringBuilder();
        for (TriggerHistory triggerHist : (Set<TriggerHistory>) triggerHists) {
            engine.getTriggerRouterService().dropTriggers(triggerHist);
            if (triggerIds.length() > 0) {
                triggerIds.append(",");
            }
            triggerIds.append(triggerHist.getTriggerId());
        }
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                "Inactivate capture for table", identity.getNodeId(), identity.getNodeId(), null, triggerIds.toString()));
        refresh(false);
    }

    private void deselectAll(ClickEvent event) {
        grid.deselectAll();
    }

    /**
     * Selects only the rows the data provider returns, i.e. the rows left after the sym_ and text
     * filters.
     */
    private void selectAll(ClickEvent event) {
        for (TriggerHistory trigger : grid.getDataProvider().fetch(new Query<>())
                .collect(Collectors.toList())) {
            grid.select(trigger);
        }
    }
    
    /**
     * Sort key for the Created column.
     */
    private static Date createTimeOf(TriggerHistory trigger) {
        return trigger.getCreateTime();
    }

    /**
     * Uses the same formatting call as matchesFilter, so filter text matches what the user sees.
     */
    private Object createTimeText(TriggerHistory trigger) {
        return ButtonFactory.formatDate(controller, trigger.getCreateTime(), true);
    }
    
    private static Object errorMessageOf(TriggerHistory trigger) {
        return trigger.getErrorMessage();
    }

    /**
     * Enum constant name of the last build reason, or null when none was recorded.
     */
    private static Object lastRebuildReasonOf(TriggerHistory trigger) {
        return trigger.getLastTriggerBuildReason() != null ? trigger.getLastTriggerBuildReason().name() : null;
    }    
    
    private static Object columnNamesOf(TriggerHistory trigger) {
        return trigger.getColumnNames();
    }

    /**
     * With log miner on, a real history (id above 0) with no error whose trigger syncs deletes
     * shows "Active". Any other case, including placeholders and triggers missing from
     * triggersByName, shows the delete trigger name, which may be null.
     */
    private Object deleteTriggerStatus(TriggerHistory triggerHist) {
        if (logMinerEnabled && triggerHist.getTriggerHistoryId() > 0 && triggerHist.getErrorMessage() == null) {
            Trigger trigger = triggersByName.get(triggerHist.getTriggerId());
            if (trigger != null && trigger.isSyncOnDelete()) {
                return controller.getMessage("Active");
            }
        }
        return triggerHist.getNameForDeleteTrigger();
    }

    /**
     * Same rule as the delete column, keyed on sync-on-update and the update trigger name.
     */
    private Object updateTriggerStatus(TriggerHistory triggerHist) {
        if (logMinerEnabled && triggerHist.getTriggerHistoryId() > 0 && triggerHist.getErrorMessage() == null) {
            Trigger trigger = triggersByName.get(triggerHist.getTriggerId());
            if (trigger != null && trigger.isSyncOnUpdate()) {
                return controller.getMessage("Active");
            }
        }
        return triggerHist.getNameForUpdateTrigger();
    }
    
    /**
     * Same rule as the delete column, keyed on sync-on-insert and the insert trigger name.
     */
    private Object insertTriggerStatus(TriggerHistory triggerHist) {
        if (logMinerEnabled && triggerHist.getTriggerHistoryId() > 0 && triggerHist.getErrorMessage() == null) {
            Trigger trigger = triggersByName.get(triggerHist.getTriggerId());
            if (trigger != null && trigger.isSyncOnInsert()) {
                return controller.getMessage("Active");
            }
        }
        return triggerHist.getNameForInsertTrigger();
    }

    private static Object sourceTableOf(TriggerHistory trigger) {
        return trigger.getSourceTableName();
    }

    private static Object sourceSchemaOf(TriggerHistory trigger) {
        return trigger.getSourceSchemaName();
    }

    private static Object sourceCatalogOf(TriggerHistory trigger) {
        return trigger.getSourceCatalogName();
    }

    private static Object triggerIdOf(TriggerHistory trigger) {
        return trigger.getTriggerId();
    }

    private static Object triggerHistoryIdOf(TriggerHistory trigger) {
        return trigger.getTriggerHistoryId();
    }
    
    /**
     * Built for each rendered row. Error rows get a warning icon with the message as tooltip and a
     * click-opened context menu showing the full message at 400px wide; other rows get a green
     * check.
     */
    private static Icon statusIcon(TriggerHistory trigger) {
        if (trigger.getErrorMessage() != null) {
            Icon icon = new Icon(VaadinIcon.WARNING);
            icon.setClassName("mouse_pointer");
            icon.setTooltipText(trigger.getErrorMessage());
            
            ContextMenu menu = new ContextMenu(icon);
            menu.setOpenOnClick(true);            
            Label label = new Label(trigger.getErrorMessage());
            label.setWidth("400px");
            menu.addComponent(label);
            return icon;
        } else {
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("green");
            return icon;
        }
    }

    private void onItemClick(ItemClickEvent<TriggerHistory> event) {
        // A click on a data column selects only the clicked row.
        if (event.getColumn() != null) {
            grid.deselectAll();
            grid.select(event.getItem());
        }
    }

    /**
     * The null guard keeps the handler from touching buttons that do not exist yet. With a
     * selection, reconfigure and inactivate follow the user's write privileges and show a role
     * tooltip when denied, and View Text is enabled only when log miner is off. With no selection
     * all three are disabled.
     */
    private void onSelectionChange(SelectionEvent<Grid<TriggerHistory>, TriggerHistory> event) {
        if (reconfigureButton != null && inactivateButton != null && viewTextButton != null) {
            if (!grid.getSelectedItems().isEmpty()) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Rebuild Triggers")) {
                    reconfigureButton.setEnabled(true);
                    reconfigureButton.getElement().removeAttribute("title");
                } else {
                    reconfigureButton.setEnabled(false);
                    reconfigureButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                }
                if (controller.getConsoleUser().hasPrivilegeWrite("Drop Triggers")) {
                    inactivateButton.setEnabled(true);
                    inactivateButton.getElement().removeAttribute("title");
                } else {
                    inactivateButton.setEnabled(false);
                    inactivateButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                }
                viewTextButton.setEnabled(!logMinerEnabled);
            } else {
                reconfigureButton.setEnabled(false);
                inactivateButton.setEnabled(false);
                viewTextButton.setEnabled(false);
            }
        }
    }    

    /**
     * Marks rows that have an error message or no create time, which covers placeholders and error
     * histories; null adds no part name.
     */
    private static String rowStyleOf(TriggerHistory item) {
        if (item.getErrorMessage() != null || item.getCreateTime() == null) {
            return "v-grid-row-marked";
        } else {
            return null;
        }
    }

    /**
     * Keeps the current selection where the refreshed rows still contain it.
     */
    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
        this.refresh(true);
    }

    private void onShowSymChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        this.refresh(true);
    }

    /**
     * With several rows selected, the row shown is whichever the selected set's iterator returns
     * first.
     */
    private void openTriggerText(ClickEvent event) {
        new TriggerTextDialog(grid.getSelectedItems().iterator().next()).open();
    }

    private void onInactivateClick(ClickEvent event) {
        confirmInactivate();
    }

    private void openReconfigure(ClickEvent event) {
        new ConfirmReconfigureDialog(grid.getSelectedItems()).open();
    }

    /**
     * A null set tells the dialog and SyncTriggersTask to reconfigure all tables rather than a
     * selection.
     */
    private void openReconfigureAll(ClickEvent event) {
        new ConfirmReconfigureDialog(null).open();
    }

    /**
     * Unlike onRefresh, this always reloads and keeps the selection.
     */
    private void onRefreshClick(ClickEvent event) {
        refresh(true);
    }    
    
    /**
     * Confirms a reconfigure of the given histories, or of all tables when the set is null. The
     * force checkbox and target external id value are passed to SyncTriggersTask on confirm.
     */
    class ConfirmReconfigureDialog extends ConfirmDialog{

        private static final long serialVersionUID = 1L;
        Checkbox forceCheckbox;
        TextField targetExternalIdField = new TextField();
        Set<TriggerHistory> triggerHistories;
        
        public ConfirmReconfigureDialog(Set<TriggerHistory> triggerHists) {
            setHeader(message("Confirm Reconfigure Table Capture"));
            triggerHistories = triggerHists;
            VerticalLayout layout = new VerticalLayout();
            layout.setMargin(false);
            layout.setSpacing(true);
            Span instructions = new Span();
            if (triggerHists != null) {
                instructions.setText(message("Do you want to reconfigure the selected %s table(s) for capture?", triggerHists.size()));
            } else {
                instructions.setText(message("Do you want to reconfigure all tables for capture?"));
            }
            forceCheckbox = new Checkbox("Force reconfigure even if no changes are detected");
            layout.add(instructions, forceCheckbox);
            // The target external id field only appears for reconfigure-all, and only when the
            // cache manager reports target external ids in use.
            if (triggerHists == null && controller.getSymmetricEngine().getCacheManager().isUsingTargetExternalId(false)) {
                targetExternalIdField.setLabel("Target External ID");
                layout.add(targetExternalIdField);
            }
            setText(layout);
            setConfirmButton(message("Reconfigure"), event -> { onConfirm(event); });
            setCancelButton(message("Cancel"), event -> { onCancel(event); });
        }
        
        /**
         * Runs SyncTriggersTask inside a worker dialog and reloads the panel in doUI after the
         * task's own UI step. The last task argument is true when the selection covers every row
         * currently in the grid, e.g. 5 selected of 5 shown; it is false for reconfigure-all,
         * where the set is null. The target external id value is passed even when the field was
         * not added to the layout.
         */
        protected void doReconfigure() {
            NoHangupWorkerDialog<Object> dialog = new NoHangupWorkerDialog<>("Preparing Replication...",
                    new SyncTriggersTask(controller, grid.getUI().orElse(null), triggerHistories, targetExternalIdField.getValue(), forceCheckbox.getValue(),
                            triggerHistories != null && triggerHistories.size() == grid.getDataProvider().fetch(new Query<>()).count()) {
                        @Override
                        public void doUI(Object data) {
                            super.doUI(data);
                            TableCapturePanel.this.refresh(false);
                        }
                    }, controller);
            dialog.show();
        }

        private void onCancel(ConfirmDialog.CancelEvent e) {
        }

        private void onConfirm(ConfirmDialog.ConfirmEvent e) {
            doReconfigure();
        }
    }    
    
    /**
     * Shows the database source of a history's insert, update and delete triggers in read-only SQL
     * editor tabs. For error rows, or when no trigger source is found, it shows a fixed-size
     * message instead.
     */
    class TriggerTextDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;
        private IDdlReader ddlReader;
        private Table table;
        private TabbedApplicationPanel triggerTabs;
        
        public TriggerTextDialog(TriggerHistory triggerHistory) {
            super(controller.getMessage("View Text of '%s' Trigger", triggerHistory.getTriggerId()));
            ddlReader = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader();
            // The table is only looked up for histories without an error. When the DDL reader
            // returns null, the platform's table cache is tried by table name alone.
            if (triggerHistory.getErrorMessage() == null) {
                table = ddlReader.readTable(triggerHistory.getSourceCatalogName(),
                        triggerHistory.getSourceSchemaName(), triggerHistory.getSourceTableName());
                if (table == null) {
                    table = controller.getSymmetricEngine().getDatabasePlatform()
                            .getTableFromCache(triggerHistory.getSourceTableName(), false);
                }
            }
            
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);            
            setModal(true);
            setResizable(true);
            
            triggerTabs = new TabbedApplicationPanel();
            triggerTabs.setHeight("100px");
            triggerTabs.setWidthFull();
            
            if (table != null) {
                addTriggerTab(triggerHistory.getNameForInsertTrigger(), "Insert");
                addTriggerTab(triggerHistory.getNameForUpdateTrigger(), "Update");
                addTriggerTab(triggerHistory.getNameForDeleteTrigger(), "Delete");
            }

            VerticalLayout layout = new VerticalLayout();
            layout.getStyle().set("padding", "0");
            if (triggerTabs.getTabCount() > 0) {
                layout.add(triggerTabs);
                layout.expand(triggerTabs);
                // The intersection cast makes the lambda Serializable; the window size arrives
                // later and sizeToWindow applies it.
                UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) 
                    event -> sizeToWindow(event));                
            } else {
                innerContent.getStyle().set("margin", "0");
                Span message = null;
                // Error rows show their error message; otherwise the text says no triggers exist
                // for the capture id.
                if (triggerHistory.getErrorMessage() != null) {
                    message = new Span(triggerHistory.getErrorMessage());
                } else {
                    message = new Span(controller.getMessage("There are no insert, update, or delete triggers associated with the id '%s'.", 
                        triggerHistory.getTriggerId()));
                }
                message.setWidth("360px");
                message.getStyle().set("margin", "0");
                layout.add(message);
                layout.expand(message);
                layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, message);
                setHeight("250px");
                setWidth("400px");
            }
            layout.setSizeFull();
            add(layout);
            buildButtonFooter(buildCloseButton());
        }
        
        /**
         * Adds a tab only when the name is non-null and the DDL reader finds a trigger of that
         * name on the table, so the tab count can range from zero to three.
         */
        private void addTriggerTab(String triggerName, String triggerType) {
            if (triggerName != null) {
                org.norsator.db.model.Trigger trigger = ddlReader.getTriggerFor(table, triggerName);
                if (trigger != null){                    
                    AceEditor editor = ButtonFactory.createAceEditor();
                    editor.setMode(AceMode.sql);
                    editor.setReadOnly(true);
                    editor.setValue(trigger.getSource());
                    
                    triggerTabs.add(editor, triggerType, new Icon(VaadinIcon.CROSSHAIRS));
                }
            }
        }

        /**
         * Leaves a margin around the dialog: a 1080 by 1920 inner window gives a 780px tall,
         * 1320px wide dialog.
         */
        private void sizeToWindow(ExtendedClientDetails details) {
            setHeight(details.getWindowInnerHeight() - 300 + "px");
            setWidth(details.getWindowInnerWidth() - 600 + "px");
        }        
    }
}
