/*
 * Builds the console panel that lists triggers (table capture settings) in a grid that can be
 * narrowed by channel, node group link, router and search text. onRefresh loads the trigger
 * routers into a map keyed by trigger id, then loads the triggers, runs the parent refresh, and
 * rebuilds the three filter selects from that data. fillGrid and createSyncIcon read the same list
 * and map, so both depend on a refresh having filled them. A warning banner counts active trigger
 * histories that lack a primary key, and MissingPkDialog lets the user edit those triggers or
 * prepare their replication again.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.SyncTriggersTask;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

public class TableCaptureEditPanel extends AbstractGridPanel<Trigger> {

    private static final long serialVersionUID = 1L;

    /**
     * Latest triggers from the service, replaced on every refresh; fillGrid copies from it and the
     * select option lists are built from it, so it must be set before either runs.
     */
    private List<Trigger> triggers;

    /**
     * Trigger id to the set of trigger routers that use it; one instance is created on the first
     * refresh and then cleared and refilled, and ids with no trigger router have no entry (lookups
     * return null).
     */
    private Map<String, Set<TriggerRouter>> triggerRoutersById;

    /**
     * Each select holds plain option strings whose first entry is a localized "Show All ..."
     * label; choosing that label means no filtering on that field.
     */
    private Select<String> channelSelect;
    private Select<String> groupLinkSelect;
    private Select<String> routerSelect;

    /**
     * Listeners are kept as fields so the same instance can be re-registered after each refresh;
     * the matching Registration is kept so the previous registration can be removed first.
     */
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> channelListener;
    private Registration channelRegistration;
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> groupLinkListener;
    private Registration groupLinkRegistration;
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> routerListener;
    private Registration routerRegistration;

    /**
     * Banner above the grid, visible only while missingPkHistories is non-empty.
     */
    private HorizontalLayout missingPkWarningLayout;
    private Span warningText;
    /**
     * Newest active history per trigger that lacks a primary key; updateMissingPkWarning assigns a
     * new list each time, so holders of the old list must be handed the new one.
     */
    private List<TriggerHistory> missingPkHistories;

    public TableCaptureEditPanel(ConsoleController controller) {
        super("Table capture is a representation of tables for which data is captured to be routed to another system.", controller);
    }

    @Override
    public void init() {
        super.init();
        // The null check makes init idempotent, so a second call keeps the existing selects and
        // their chosen values; listeners are only created here and are registered later by
        // onRefresh.
        if (channelSelect == null) {
            channelSelect = new Select<String>();
            // No blank entry is offered, because the "Show All" option plays the role of an empty
            // selection.
            channelSelect.setEmptySelectionAllowed(false);
            channelSelect.setWidth("12em");
            channelSelect.getStyle().set("margin", "0");
            channelListener = e -> refreshUI();

            groupLinkSelect = new Select<String>();
            groupLinkSelect.setEmptySelectionAllowed(false);
            groupLinkSelect.setWidth("13em");
            groupLinkSelect.getStyle().set("margin", "0 0 0 16px");
            groupLinkListener = e -> refreshUI();

            routerSelect = new Select<String>();
            routerSelect.setEmptySelectionAllowed(false);
            routerSelect.setWidth("13em");
            routerSelect.getStyle().set("margin", "0 16px");
            routerListener = e -> refreshUI();
        }
    }

    @Override
    protected Component buildMainTab() {
        // The cast relies on the parent's main tab being a VerticalLayout.
        VerticalLayout layout = (VerticalLayout) super.buildMainTab();

        Icon icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        icon.setClassName("unhealthy");
        warningText = new Span();
        warningText.setClassName("unhealthy");
        Button viewButton = new Button(controller.getMessage("View"));
        // Re-reads the triggers from the service instead of using the cached list, so the dialog
        // opens only if the problem still exists; otherwise the user gets a notice.
        viewButton.addClickListener(e -> {
            List<Trigger> triggerList = controller.getSymmetricEngine().getTriggerRouterService().getTriggers(false);
            updateMissingPkWarning(triggerList);
            if (!missingPkHistories.isEmpty()) {
                new MissingPkDialog(triggerList).open();
            } else {
                CommonUiUtils.notify(controller.getMessage("There is no longer any table capture configured for tables without a primary key."));
            }
        });
        missingPkWarningLayout = new HorizontalLayout(icon, warningText, viewButton);
        missingPkWarningLayout.setVisible(false);
        missingPkWarningLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, icon, warningText);

        // Index 1 puts the banner directly after the first child of the parent's layout.
        layout.addComponentAtIndex(1, missingPkWarningLayout);

        return layout;
    }

    @Override
    public String getTitleKey() {
        return "Table Capture";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Table Capture";
    }

    @Override
    public String getNewTitle() {
        return "New Table Capture";
    }

    protected String getTriggerId(Trigger item) {
        return item.getTriggerId();
    }

    @Override
    protected void itemSelected() {        
    }

    @Override
    protected void noItemsSelected() {        
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener(e -> {
            // The wizard opens only when the license check reports no violation.
            if (!controller.checkLicenseViolations(0, 1, null)) {
                // close is overridden so the panel reloads after the wizard ends and newly created
                // triggers show up.
                AddTablesWizard window = new AddTablesWizard(controller, true, false, null, grid.getSelectedItems(), this) {
                    @Override
                    public void close() {
                        super.close();
                        onRefresh();
                    }
                };
                window.open();
            }
        });

        // Write privilege decides whether the button works; without it the button stays disabled
        // and its tooltip names the user's role.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }
        
        // Read privilege decides whether the button appears at all, so a reader without write
        // access sees it disabled, and a user with neither never sees it.
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected void addButtonsRight(FlexLayout buttonLayout) {
        buttonLayout.add(channelSelect, groupLinkSelect, routerSelect);
    }

    @Override
    protected boolean gridCanBeModified() {
        // Either read privilege is enough for the grid to be treated as modifiable.
        if (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables") || controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh(Object ... params) {
        // Order matters: the trigger router map and the trigger list are both filled before the
        // parent refresh, the select options are rebuilt after it, and the warning comes last.
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        List<TriggerRouter> triggerRouters = triggerRouterService.getTriggerRouters(false);

        if (triggerRoutersById == null) {
            triggerRoutersById = new HashMap<String, Set<TriggerRouter>>();
        } else {
            triggerRoutersById.clear();
        }

        // Groups trigger routers by trigger id; for example A-r1, A-r2 and B-r1 give {A: {r1, r2},
        // B: {r1}}, and a duplicate pair collapses in the set.
        for (TriggerRouter triggerRouter : triggerRouters) {
            String triggerId = triggerRouter.getTriggerId();
            if (!triggerRoutersById.containsKey(triggerId)) {
                triggerRoutersById.put(triggerId, new HashSet<TriggerRouter>());
            }
            triggerRoutersById.get(triggerId).add(triggerRouter);
        }

        // A first parameter such as "filter=orders" puts "orders" into the search field; the -1
        // limit keeps the trailing empty part, so "filter=" sets an empty search.
        if (params != null && params.length > 0 && params[0] != null && params[0] instanceof String) {
            String[] paramVals = ((String) params[0]).split("=", -1);
            if (paramVals[0].equals("filter")) {
                searchField.setValue(paramVals[1]);
            }
        }

        triggers = triggerRouterService.getTriggers(false);

        super.onRefresh(params);

        // The old choice is read before the items are replaced so it can be restored; on the first
        // refresh the value is null and falls back to the "Show All" label.
        String selectedChannelId = channelSelect.getValue();
        selectedChannelId = StringUtils.isBlank(selectedChannelId) ? controller.getMessage("Show All Channels") : selectedChannelId;
        // The listener is detached while items and value are reset, so repopulating does not call
        // refreshUI, and it is attached again afterwards.
        if (channelRegistration != null) {
            channelRegistration.remove();
        }
        List<String> channelList = new ArrayList<String>();
        if (triggers != null) {
            Iterator<Channel> channels = controller.getSymmetricEngine().getConfigurationService().getChannels(false).values().iterator();
            while (channels.hasNext()) {
                Channel channel = channels.next();
                String channelId = channel.getChannelId();
                // A channel is offered only if it is not a file sync channel, has a non-blank id
                // and is used by at least one loaded trigger.
                if (!channel.isFileSyncFlag() && triggers.stream().anyMatch(trigger -> trigger.getChannelId().equals(channelId)) && 
                        StringUtils.isNotBlank(channelId)) {
                    channelList.add(channelId);
                }
            }
            channelList.sort(null);
        }
        // Sorting comes before the "Show All" label is inserted at index 0, so that label always
        // stays first.
        channelList.add(0, controller.getMessage("Show All Channels"));
        channelSelect.setItems(channelList);
        channelSelect.setValue(selectedChannelId);
        channelRegistration = channelSelect.addValueChangeListener(channelListener);

        String selectedGroupLink = groupLinkSelect.getValue();
        selectedGroupLink = StringUtils.isBlank(selectedGroupLink) ? controller.getMessage("Show All Group Links") : selectedGroupLink;
        if (groupLinkRegistration != null) {
            groupLinkRegistration.remove();
        }
        List<String> groupLinkList = new ArrayList<String>();
        if (triggers != null) {
            // A group link is offered when at least one trigger has a trigger router whose router
            // uses that link; the break stops after the first match so each link is added once.
            Iterator<NodeGroupLink> groupLinks = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false).iterator();
            while (groupLinks.hasNext()) {
                NodeGroupLink groupLink = groupLinks.next();
                for (Trigger trigger : triggers) {
                    Set<TriggerRouter> triggerRouterSet = triggerRoutersById.get(trigger.getTriggerId());
                    if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouter().getNodeGroupLink().equals(groupLink)) && 
                            StringUtils.isNotBlank((groupLink.toString()))) {
                        // The link's toString text is both the option and the value that fillGrid
                        // compares against.
                        groupLinkList.add(groupLink.toString());
                        break;
                    }
                }
            }
            groupLinkList.sort(null);
        }
        groupLinkList.add(0, controller.getMessage("Show All Group Links"));
        groupLinkSelect.setItems(groupLinkList);
        groupLinkSelect.setValue(selectedGroupLink);
        groupLinkRegistration = groupLinkSelect.addValueChangeListener(groupLinkListener);

        String selectedRouterId = routerSelect.getValue();
        selectedRouterId = StringUtils.isBlank(selectedRouterId) ? controller.getMessage("Show All Router IDs") : selectedRouterId;
        if (routerRegistration != null) {
            routerRegistration.remove();
        }
        List<String> routerIdList = new ArrayList<String>();
        if (triggers != null) {
            // Router options follow the same rule as group links, matching routers by equals and
            // showing the router id, which fillGrid compares with each trigger router's router id.
            Iterator<Router> routers = triggerRouterService.getRouters().iterator();
            while (routers.hasNext()) {
                Router router = routers.next();
                for (Trigger trigger : triggers) {
                    Set<TriggerRouter> triggerRouterSet = triggerRoutersById.get(trigger.getTriggerId());
                    if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouter().equals(router)) && 
                            StringUtils.isNotBlank((router.getRouterId()))) {
                        routerIdList.add(router.getRouterId());
                        break;
                    }
                }
            }
            routerIdList.sort(null);
        }
        routerIdList.add(0, controller.getMessage("Show All Router IDs"));
        routerSelect.setItems(routerIdList);
        routerSelect.setValue(selectedRouterId);
        routerRegistration = routerSelect.addValueChangeListener(routerListener);

        // Uses the freshly loaded triggers, so the banner count matches what the grid shows.
        updateMissingPkWarning(triggers);
    }

    private void updateMissingPkWarning(List<Trigger> triggerList) {
        missingPkHistories = new ArrayList<TriggerHistory>();
        List<TriggerHistory> activeHistories = controller.getSymmetricEngine().getTriggerRouterService().getActiveTriggerHistoriesFromCache();
        // Newer TriggerHistories are at the beginning
        Collections.sort(activeHistories, (h0, h1) -> h1.getTriggerHistoryId() - h0.getTriggerHistoryId());
        // Because newer histories come first and a trigger id already in the list is skipped, only
        // the newest qualifying history per trigger is kept; for example, histories 7 and 3 of
        // trigger "orders" both lacking a key keep only 7. Histories without an update or delete
        // trigger name, or whose trigger is not in triggerList, are ignored.
        for (TriggerHistory history : activeHistories) {
            if (history.isMissingPk() && (history.getNameForUpdateTrigger() != null || history.getNameForDeleteTrigger() != null) && 
                    !missingPkHistories.stream().anyMatch(hist -> hist.getTriggerId().equals(history.getTriggerId())) && 
                    triggerList.stream().anyMatch(t -> t.getTriggerId().equals(history.getTriggerId()))) {
                missingPkHistories.add(history);
            }
        }
        // With one entry the singular message is shown; with more, the count fills the %d, for
        // example "There are 3 tables ...".
        if (!missingPkHistories.isEmpty()) {
            if (missingPkHistories.size() == 1) {
                warningText.setText(controller.getMessage("There is 1 table without a primary key, which can cause slow replication and duplicate rows."));
            } else {
                warningText.setText(controller.getMessage("There are %d tables without a primary key, which can cause slow replication.", missingPkHistories.size()));
            }
            missingPkWarningLayout.setVisible(true);
        } else {
            missingPkWarningLayout.setVisible(false);
        }
    }

    @Override
    protected AbstractEditForm<Trigger> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the current grid selection and this panel.
        return new TriggerForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag, this);
    }

    @Override
    protected String getKeyColumn() {
        return "triggerId";
    }

    @Override
    protected String[] getFilterColumns() {
        // The same three fields are matched by the search filter in fillGrid.
        String[] columns = { "triggerId", "sourceTableName", "channelId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so columns keep this order; the keys are Trigger
        // property names that also serve as column keys.
        Map<String, String> visible = new LinkedHashMap<String, String>();
        visible.put("triggerId", controller.getMessage("Identifier"));
        visible.put("sourceCatalogName", controller.getMessage("Source Catalog"));
        visible.put("sourceSchemaName", controller.getMessage("Source Schema"));
        visible.put("sourceTableName", controller.getMessage("Source Table"));
        visible.put("channelId", controller.getMessage("Channel Id"));
        visible.put("reloadChannelId", controller.getMessage("Reload Channel Id"));
        visible.put("syncOnInsert", controller.getMessage("Sync on Insert"));
        visible.put("syncOnUpdate", controller.getMessage("Sync on Update"));
        visible.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        visible.put("syncOnIncomingBatch", controller.getMessage("Sync on Incoming"));
        visible.put("streamRow", controller.getMessage("Stream Row"));
        visible.put("timeBasedCaptureColumn", controller.getMessage("Time-Based Capture Column"));

        return visible;
    }

    @Override
    protected void initGrid() {
        // A bean-typed grid creates a column for each Trigger property, which is what lets later
        // code look up keys such as "lastUpdateTime" that are not listed in getVisibleGridColumns.
        grid = new Grid<Trigger>(Trigger.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        // The list is copied from triggers and then narrowed by the channel, group link, router
        // and search filters in turn, so a row must pass all four; triggers must already be
        // loaded.
        if (itemList != null) {
            itemList.clear();
        } else {
            itemList = new ArrayList<Trigger>();
        }
        itemList.addAll(triggers);

        String selectedChannelId = channelSelect.getValue();
        // A filter applies only when its select holds a real option; the "Show All" label and a
        // null value both mean no filtering.
        if (!controller.getMessage("Show All Channels").equals(selectedChannelId) && selectedChannelId != null) {
            List<Trigger> filtered = new ArrayList<Trigger>();
            for (Trigger trigger : itemList) {
                if (trigger.getChannelId().equals(selectedChannelId)) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        String selectedGroupLink = groupLinkSelect.getValue();
        if (!controller.getMessage("Show All Group Links").equals(selectedGroupLink) && selectedGroupLink != null) {
            List<Trigger> filtered = new ArrayList<Trigger>();
            for (Trigger trigger : itemList) {
                Set<TriggerRouter> triggerRouterSet = triggerRoutersById.get(trigger.getTriggerId());
                // Matches on the link's toString text, the same form used for the options, and
                // keeps a trigger if any of its trigger routers uses the chosen link.
                if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouter().getNodeGroupLink().toString().equals(selectedGroupLink))) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        String selectedRouterId = routerSelect.getValue();
        if (!controller.getMessage("Show All Router IDs").equals(selectedRouterId) && selectedRouterId != null) {
            List<Trigger> filtered = new ArrayList<Trigger>();
            for (Trigger trigger : itemList) {
                Set<TriggerRouter> triggerRouterSet = triggerRoutersById.get(trigger.getTriggerId());
                // A trigger with no trigger routers has no map entry and is dropped once a router
                // is chosen.
                if (triggerRouterSet != null && triggerRouterSet.stream().anyMatch(triggerRouter -> triggerRouter.getRouterId().equals(selectedRouterId))) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<Trigger> filtered = new ArrayList<Trigger>();
            for (Trigger trigger : itemList) {
                // A trigger is dropped only when isFilteredOut reports true for its id, table name
                // and channel alike, so a match on any one of the three keeps the row.
                if (!(CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue) && 
                        CommonUiUtils.isFilteredOut(trigger.getSourceTableName(), searchValue) && 
                        CommonUiUtils.isFilteredOut(trigger.getChannelId(), searchValue))) {
                    filtered.add(trigger);
                }
            }
            itemList = filtered;
        }

        updateItems(itemList);
    }

    /**
     * Scans this trigger's enabled trigger routers: a link whose source is this node's group, with
     * the grouplet service reporting the source enabled, sets outgoing; a link whose target is
     * this group sets incoming. Both give arrow_left_right, outgoing alone gives arrow_left,
     * incoming alone gives arrow_right, linked but neither gives a blank image, and no trigger
     * routers at all gives link_break.
     */
    protected Image createSyncIcon(String triggerId) {
        boolean syncingIn = false;
        boolean syncingOut = false;
        boolean linked = false;
        String nodeGroupId = controller.getSymmetricEngine().getParameterService().getNodeGroupId();
        if (triggerRoutersById != null && triggerRoutersById.get(triggerId) != null) {
            for (TriggerRouter triggerRouter : triggerRoutersById.get(triggerId)) {
                // Any trigger router found here counts as linked, even a disabled one, which is
                // why a disabled trigger router yields the blank image rather than link_break.
                if (triggerRouter.getTrigger().getTriggerId().equals(triggerId)) {
                    linked = true;
                    NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
                    if (triggerRouter.isEnabled()) {
                        if (link.getSourceNodeGroupId().equals(nodeGroupId) && 
                                controller.getSymmetricEngine().getGroupletService().isSourceEnabled(triggerRouter)) {
                            syncingOut = true;
                        }
                        if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                            syncingIn = true;
                        }
                    }
                }
            }
        }

        Image icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/link_break.png");
        icon.setTitle("The table has not been linked yet");
        if (syncingOut) {
            if (syncingIn) {
                icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/arrow_left_right.png");
            } else {
                icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/arrow_left.png");
            }
            // For outgoing capture, the tooltip comes from the first active history for this
            // trigger: none means capture is not set up, and one with an error message shows that
            // message.
            TriggerHistory history = findActiveHistory(triggerId, controller.getSymmetricEngine().getTriggerRouterService().getActiveTriggerHistoriesFromCache());
            if (history != null && history.getErrorMessage() == null) {
                if (syncingIn) {
                    icon.setTitle("Data is captured locally and being loaded");
                } else {
                    icon.setTitle("Data is captured locally");
                }
            } else {
                icon.setTitle(history == null ? "Table capture has not been set up" : history.getErrorMessage());
            }
        } else if (syncingIn) {
            icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/arrow_right.png");
            icon.setTitle("Data is being loaded locally");
        } else if (linked) {
            icon = new Image();
        }

        // Images with a title open a 400px label with the same text on click; the blank image has
        // no title and gets no menu.
        if (!icon.getTitle().isEmpty()) {
            ContextMenu menu = new ContextMenu(icon);
            menu.setOpenOnClick(true);
            Label label = new Label(icon.getTitle().get());
            label.setWidth("400px");
            menu.addComponent(label);
        }

        return icon;
    }

    /**
     * Linear scan that returns the first history with this trigger id in list order, or null when
     * none matches.
     */
    protected TriggerHistory findActiveHistory(String triggerId, List<TriggerHistory> histories) {
        for (TriggerHistory history : histories) {
            if (history.getTriggerId().equals(triggerId)) {
                return history;
            }
        }
        return null;
    }

    @Override
    protected void configureGridColumns() {
        super.configureGridColumns();
        // Adds a 50px non-growing column keyed "icon" that renders createSyncIcon per row, and
        // registers it with the column toggler under an empty caption.
        columnVisibilityToggler.addColumn(grid
                .addColumn(new ComponentRenderer<Image, Trigger>(trigger -> {
                    return (createSyncIcon(trigger.getTriggerId()));
                })).setHeader("").setKey("icon").setWidth("50px").setFlexGrow(0), "");
        // Puts the icon column first; this list names the grid's column keys, so a newly added
        // column must be added here as well.
        grid.setColumnOrder(Arrays.asList(
                grid.getColumnByKey("icon"),
                grid.getColumnByKey("triggerId"),
                grid.getColumnByKey("sourceCatalogName"),
                grid.getColumnByKey("sourceSchemaName"),
                grid.getColumnByKey("sourceTableName"),
                grid.getColumnByKey("channelId"),
                grid.getColumnByKey("reloadChannelId"),
                grid.getColumnByKey("syncOnInsert"),
                grid.getColumnByKey("syncOnUpdate"),
                grid.getColumnByKey("syncOnDelete"),
                grid.getColumnByKey("syncOnIncomingBatch"),
                grid.getColumnByKey("streamRow"),
                grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime"),
                grid.getColumnByKey("timeBasedCaptureColumn")
                ));
    }

    @Override
    protected void hideColumns() {
        // These columns exist but start hidden, leaving id, table, channel and the insert, update
        // and delete flags visible.
        grid.getColumnByKey("sourceCatalogName").setVisible(false);
        grid.getColumnByKey("sourceSchemaName").setVisible(false);
        grid.getColumnByKey("reloadChannelId").setVisible(false);
        grid.getColumnByKey("syncOnIncomingBatch").setVisible(false);
        grid.getColumnByKey("streamRow").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        grid.getColumnByKey("timeBasedCaptureColumn").setVisible(false);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, delete is off and no tooltip is added; with a selection it
        // depends on write privilege, and the tooltip names the role, or "unknown" when the role
        // is null.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
                return true;                
            } else {
                String consoleRoleId = "unknown";
	        	if (controller.getConsoleUser().getRole() != null) {
	        		consoleRoleId = controller.getConsoleUser().getRole();
	        	}
	            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
	            return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Same privilege rule as delete, but without needing a selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;                
        } else {
        	String consoleRoleId = "unknown";
        	if (controller.getConsoleUser().getRole() != null) {
        		consoleRoleId = controller.getConsoleUser().getRole();
        	}
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Editing uses the same write privilege rule as creating.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;                
        } else {
        	String consoleRoleId = "unknown";
        	if (controller.getConsoleUser().getRole() != null) {
        		consoleRoleId = controller.getConsoleUser().getRole();
        	}
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_triggers";
    }

    @Override
    protected String getId(Trigger item) {
        // The item id is the trigger id, which is also the key column.
        return getTriggerId(item);
    }

    /**
     * An inner class, so it reads the outer controller, grid and missingPkHistories; the triggers
     * passed in are the list used to find the banner entries, so every listed history has a
     * matching trigger there.
     */
    public class MissingPkDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;
        private Grid<TriggerHistory> historyGrid;

        public MissingPkDialog(List<Trigger> triggers) {
            super(controller.getMessage("Missing Primary Key"));

            setHeight("650px");
            setWidth("950px");

            Span description = new Span(controller.getMessage("Without a primary key, replication of updates and deletes will be slow, especially for large tables. "
                    + "Adding a primary key is recommended. If that is not possible, then configure these tables to a separate channel to isolate the impact."));
            description.setWidthFull();

            historyGrid = new Grid<TriggerHistory>();
            historyGrid.setHeight("200px");
            historyGrid.getStyle().set("margin", "16px 0");
            historyGrid.addColumn(hist -> hist.getTriggerId()).setHeader(controller.getMessage("Identifier"));
            historyGrid.addColumn(hist -> hist.getSourceCatalogName()).setHeader(controller.getMessage("Catalog"));
            historyGrid.addColumn(hist -> hist.getSourceSchemaName()).setHeader(controller.getMessage("Schema"));
            historyGrid.addColumn(hist -> {
                // Looks up the channel through the trigger with the same id, because a history row
                // does not carry the trigger's channel here.
                Trigger trigger = triggers.stream().filter(t -> t.getTriggerId().equals(hist.getTriggerId())).collect(Collectors.toList()).get(0);
                return trigger.getChannelId();
            }).setHeader(controller.getMessage("Channel"));
            historyGrid.addComponentColumn(hist -> {
                Button edit = new Button(controller.getMessage("Edit"));
                edit.addThemeVariants(ButtonVariant.LUMO_SMALL);
                // Selects only this row's trigger in the main grid, closes the dialog and opens
                // the edit tab for it.
                edit.addClickListener(e -> {
                    Trigger trigger = triggers.stream().filter(t -> t.getTriggerId().equals(hist.getTriggerId())).collect(Collectors.toList()).get(0);
                    TableCaptureEditPanel.this.grid.deselectAll();
                    TableCaptureEditPanel.this.grid.select(trigger);
                    close();
                    showEditTab();
                });
                // Row edit buttons are enabled by the "Auto Create Tables" write privilege, the
                // same one that governs the footer edit button.
                if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
                    edit.setEnabled(true);
                } else {
                    edit.getElement().setAttribute("title", String.format(
                            "Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    edit.setEnabled(false);
                }
                Button checkAgain = new Button(controller.getMessage("Check Again"));
                checkAgain.addThemeVariants(ButtonVariant.LUMO_SMALL);
                // Runs the replication preparation for this single history only.
                checkAgain.addClickListener(e -> prepareReplication(Arrays.asList(hist)));
                HorizontalLayout layout = new HorizontalLayout(edit, checkAgain);
                layout.getStyle().set("min-width", "max-content");
                return layout;
            }).setWidth("170px");
            for (Grid.Column<TriggerHistory> column : historyGrid.getColumns()) {
                column.setResizable(true);
            }
            // Shows the list as it was when the dialog opened; prepareReplication sets the grid's
            // items again after each run.
            historyGrid.setItems(missingPkHistories);

            Button editButton = new Button(controller.getMessage("Edit"));
            // Selects every trigger that has a listed history, so they can be edited together.
            editButton.addClickListener(e -> {
                TableCaptureEditPanel.this.grid.deselectAll();
                for (Trigger trigger : triggers) {
                    if (missingPkHistories.stream().anyMatch(hist -> trigger.getTriggerId().equals(hist.getTriggerId()))) {
                        TableCaptureEditPanel.this.grid.select(trigger);
                    }
                }
                close();
                showEditTab();
            });
            if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
                editButton.setEnabled(true);
            } else {
                editButton.getElement().setAttribute("title", String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                editButton.setEnabled(false);
            }
            Button checkAgainButton = new Button(controller.getMessage("Check Again"));
            // Runs the replication preparation for all listed histories at once.
            checkAgainButton.addClickListener(e -> prepareReplication(missingPkHistories));

            addComponents(description, historyGrid);
            // The history grid takes up the remaining height of the dialog.
            innerContent.expand(historyGrid);
            innerContent.getStyle().set("margin", "0");

            Button okButton = new Button(controller.getMessage("OK"), new CloseButtonListener(this));
            buildButtonFooter(editButton, checkAgainButton, okButton);
        }

        /**
         * Runs SyncTriggersTask inside a WorkerDialog; when the task's UI step runs, the warning
         * is recomputed from freshly loaded triggers, and the grid is given the new list because
         * updateMissingPkWarning replaced the old one.
         */
        private void prepareReplication(List<TriggerHistory> hists) {
            WorkerDialog<Object> dialog = new WorkerDialog<Object>("Preparing replication...",
                    new SyncTriggersTask(controller, historyGrid.getUI().orElse(null), hists, null, false, false) {
                @Override
                public void doUI(Object data) {
                    super.doUI(data);
                    updateMissingPkWarning(controller.getSymmetricEngine().getTriggerRouterService().getTriggers(false));
                    historyGrid.setItems(missingPkHistories);
                }
            }, controller.getBackgroundRefresherService());
            dialog.show();
        }
    }
}
