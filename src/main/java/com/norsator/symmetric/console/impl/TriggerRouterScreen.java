/*
 * Drives one wizard step that picks the source tables a single router will capture, building a
 * fresh instance for each router in turn. The constructor resolves which router this step handles,
 * finds a locally hosted engine for the link's source group, and collects the tables the link and
 * this router already cover. It then builds the controls, and refreshTableList fills the
 * two-column picker from local DDL or from the controller's remote metadata. nextScreen can run a
 * background foreign-key parent check, records the selection in the shared wizard context, and
 * then moves on. saveConfiguration must run before saveTriggerRouters, because it builds the
 * triggers and routers that saveTriggerRouters stores.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Column;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tatu.TwinColSelect;

/**
 * One screen per router in allRouters. Each picks the source tables to capture for its router, and
 * nextScreen chains to the next router's screen until the last.
 */
public class TriggerRouterScreen extends AbstractWizardScreen2 {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Routers this wizard walks through. The same list is handed to every screen that nextScreen
     * builds, so each screen can find its own position in it.
     */
    List<Router> allRouters;
    /**
     * Router this screen configures. It starts as the passed lastRouter, but the constructor
     * replaces it with the router that follows (or the first one), and saveConfiguration may
     * replace it with a saved copy.
     */
    Router router;

    /**
     * Source node group of the router's link. It decides which engine, if any, can read table
     * metadata locally.
     */
    String sourceNodeGroupId;
    /**
     * Engine whose node group is the source group. It stays null when no engine known to the
     * controller belongs to that group; metadata then comes from the controller's remote calls,
     * and the foreign-key checkbox is hidden.
     */
    ISymmetricEngine targetEngine;

    /**
     * Reverse-direction router. Only saveConfiguration sets it, and only when the context is
     * bidirectional; saveTriggerRouters reads it.
     */
    Router bidirectionalRouter;
    boolean isLastRouter;

    /**
     * Triggers handed in by the window that this router does not yet route, keyed by their source
     * table. These tables start out selected, and collectNewTables reuses their triggers instead
     * of building new ones.
     */
    Map<Table, Trigger> triggersByTable = new HashMap<>();
    /**
     * Tables from the last cache reload, with null catalog and schema standing for the defaults.
     * It is replaced only when refreshTableList is asked to refresh the cache.
     */
    List<Table> availableTables = new ArrayList<>();
    /**
     * Tables the user chose. As a TreeSet, its membership and order follow Table's comparison.
     * nextScreen puts this same set into the context, so later changes stay visible there.
     */
    Set<Table> selectedTables = new TreeSet<>();
    /**
     * Items shown in both columns of tableSelect: every selected table plus the available tables
     * that pass the filters.
     */
    Set<Table> displayedTables = new TreeSet<>();
    TwinColSelect<Table> tableSelect = new TwinColSelect<>();
    Select<String> catalogSelect;
    Select<String> schemaSelect;
    FlexLayout advancedLayout;
    Select<String> channelSelect;
    TextField prefixField;
    TextField suffixField;
    Checkbox includeForeignKeysCheckbox;
    TextField filterField;
    TextField targetCatalogField;
    TextField targetSchemaField;
    Checkbox useSourceCatalogSchemaCheckbox;

    /**
     * Names, with default catalog and schema left out, of tables that already have a trigger on
     * any router of this link. The foreign-key check skips parents found here.
     */
    Set<String> existingTableKeys;
    /**
     * Names, with default catalog and schema filled in, of tables this exact router already
     * routes. isAvailableTable hides them from the list.
     */
    Set<String> currentRouterTableKeys;
    /**
     * Triggers to attach to this router. refreshTableList resets it, and collectNewTables and
     * saveConfiguration fill it. Other screens read it through findTriggerForTable, and
     * saveTriggerRouters stores it.
     */
    List<Trigger> pendingTriggers;
    /**
     * Reverse-direction counterparts of the new triggers. They are built only when the context is
     * bidirectional.
     */
    List<Trigger> bidirectionalTriggers;

    /**
     * Number of routers in allRouters on each node group link, keyed by the link's string form. A
     * count above one adds a message naming the router this screen uses.
     */
    Map<String, Integer> routerUsageCounts = new HashMap<>();
    IMetaDataService metaDataService;
    /**
     * Source database defaults, cached in the constructor before any name key is built, because
     * getFullyQualifiedName, isAvailableTable and the foreign-key check all compare against them.
     */
    String defaultCatalog;
    String defaultSchema;
    boolean skipForeignKeys;
    /**
     * Set once the foreign-key worker has been started; onAttach clears it again.
     */
    boolean foreignKeyCheckShown;
    /**
     * Ensures warnRemoteMetaDataUnavailable notifies and logs at most once per screen instance.
     */
    boolean remoteMetaDataWarned;

    public TriggerRouterScreen(AddTablesWizard window, ConsoleController controller,
            WizardContext context, List<Router> allRouters, Router lastRouter,
            String titleKey, String descKey, String lastChannel, String lastPrefix,
            String lastSuffix) {
        super(controller, context, "", "");
        setWindow(window);
        this.allRouters = allRouters;
        this.router = lastRouter;
        metaDataService = controller.getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IMetaDataService.class);
        getStyle().set("padding", "0 16px");
        getStyle().set("margin-top", "0");

        // All of the setup below runs only when routers exist. Otherwise the screen shows a
        // notification and never builds its controls.
        if (allRouters != null && allRouters.size() > 0) {
            // Counts routers per link. For example, routers r1 and r2 on one link and r3 on
            // another give counts of 2 and 1, so only the r1 and r2 screens show the router-name
            // message.
            for (Router r : allRouters) {
                if (routerUsageCounts.get(r.getNodeGroupLink().toString()) != null) {
                    routerUsageCounts.put(r.getNodeGroupLink().toString(),
                            routerUsageCounts.get(r.getNodeGroupLink().toString()) + 1);
                } else {
                    routerUsageCounts.put(r.getNodeGroupLink().toString(), 1);
                }
            }

            // pointer ends one past lastRouter's index. With routers [A, B, C] and lastRouter A,
            // pointer is 1, so this screen handles B; with lastRouter B it handles C.
            int pointer = 0;
            if (lastRouter != null) {
                // for each router, there is an instance of this screen
                // remember last router clicked on, so we start with that router
                for (Router r : allRouters) {
                    pointer++;
                    if (lastRouter.getRouterId().equals(r.getRouterId()))
                        break;
                }
                // True when the router at index pointer is the final element of allRouters;
                // nextScreen then leaves the per-router chain.
                isLastRouter = (pointer + 1) == allRouters.size();
                router = allRouters.get(pointer);
            } else {
                // Without a previous router this screen handles the first router, and a
                // single-router list makes it the last one as well.
                router = allRouters.get(0);
                isLastRouter = (1) == allRouters.size();
            }

            NodeGroupLink nodeGroupLink = router.getNodeGroupLink();
            sourceNodeGroupId = nodeGroupLink.getSourceNodeGroupId();
            
            // The source engine is the one whose cached identity belongs to the link's source
            // group: the current engine if it qualifies, otherwise the first match among all the
            // controller's engines.
            if (!controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId().equals(sourceNodeGroupId)) {
                for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                    if (engine.getNodeService().getCachedIdentity().getNodeGroupId().equals(sourceNodeGroupId)) {
                        targetEngine = engine;
                        break;
                    }
                }
            } else {
                targetEngine = controller.getSymmetricEngine();
            }            

            List<TriggerRouter> triggerRouters = controller.getSymmetricEngine()
                    .getTriggerRouterService().getTriggerRouters(false);
            existingTableKeys = new HashSet<String>();
            currentRouterTableKeys = new TreeSet<String>();
            // Defaults must be loaded before the loop below, because getFullyQualifiedName
            // compares trigger names against these fields.
            defaultCatalog = getDefaultCatalogName();
            defaultSchema = getDefaultSchemaName();

            // Only trigger-routers on the same node group link count. Each of their tables gets a
            // defaults-stripped key in existingTableKeys, and those on this exact router also get
            // a defaults-filled key in currentRouterTableKeys.
            for (TriggerRouter triggerRouter : triggerRouters) {
                Router r = triggerRouter.getRouter();
                if (r.getNodeGroupLink().equals(nodeGroupLink)) {
                    Trigger trigger = triggerRouter.getTrigger();
                    existingTableKeys.add(getFullyQualifiedName(trigger, false));
                    if (r.equals(router)) {
                        currentRouterTableKeys.add(getFullyQualifiedName(trigger, true));
                    }
                }
            }
            
            // Preselected triggers are skipped when this router already routes their table, so
            // only tables new to this router start out selected.
            if (window.selectedTriggers != null && !window.selectedTriggers.isEmpty()) {
                for (Trigger trigger : window.selectedTriggers) {
                    if (!currentRouterTableKeys.contains(getFullyQualifiedName(trigger, true))) {
                        triggersByTable.put(new Table(trigger.getSourceCatalogName(), trigger.getSourceSchemaName(), 
                                trigger.getSourceTableName()), trigger);
                    }
                }                
                selectedTables.addAll(triggersByTable.keySet());
                displayedTables.addAll(triggersByTable.keySet());
            }

            HorizontalLayout groupHeader = new HorizontalLayout();
            groupHeader.setWidth("100%");
            groupHeader.setSpacing(false);
            Label sourceNodeLabel = new Label(sourceNodeGroupId);
            sourceNodeLabel.setClassName("quick-wizard-node");
            sourceNodeLabel.getStyle().set("text-align", "right");
            Label targetNodeLabel = new Label(nodeGroupLink.getTargetNodeGroupId());
            targetNodeLabel.setClassName("quick-wizard-node");
            Icon flow = new Icon(VaadinIcon.ARROWS_LONG_RIGHT);
            flow.setClassName("quick-wizard-node");
            groupHeader.add(sourceNodeLabel, flow, targetNodeLabel);
            groupHeader.setFlexGrow(4, sourceNodeLabel, targetNodeLabel);
            groupHeader.setFlexGrow(2, flow);
            add(groupHeader);
            groupHeader.setVerticalComponentAlignment(Alignment.CENTER, sourceNodeLabel, targetNodeLabel, flow);

            // When several routers share the link, this message names the router so the user can
            // tell the screens apart.
            if (routerUsageCounts.get(router.getNodeGroupLink().toString()) > 1) {
                // add the message with the router in bold
                String routerMessage = controller.getMessage("*Using the <span class='standout'>%s</span> router.",
                        router.toString());
                Label routerUsageMsg = new Label(routerMessage);
                routerUsageMsg.setSizeUndefined();
                add(routerUsageMsg);
                setHorizontalComponentAlignment(Alignment.CENTER, routerUsageMsg);
            }

            Span message = new Span(controller.getMessage(
                    "Select tables to synchronize by moving them from the available list to the selected list.",
                    router.getNodeGroupLink().getTargetNodeGroupId().toUpperCase()));
            add(message);

            // The advanced panel starts hidden. While hidden, createTrigger, buildTriggerId and
            // nextScreen ignore the channel, prefix and suffix fields even if they hold values.
            Button toggleAdvancedButton = ButtonFactory.createLinkButton(controller.getMessage("Show Advanced Options"));
            toggleAdvancedButton.addClickListener(event -> {
                if (advancedLayout.isVisible()) {
                    advancedLayout.setVisible(false);
                    toggleAdvancedButton.setText(controller.getMessage("Show Advanced Options"));
                } else {
                    advancedLayout.setVisible(true);
                    toggleAdvancedButton.setText(controller.getMessage("Hide Advanced Options"));
                }
            });
            add(toggleAdvancedButton);
            advancedLayout = new FlexLayout();
            advancedLayout.getStyle().set("margin-top", "0");
            advancedLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
            advancedLayout.setAlignItems(FlexComponent.Alignment.END);
            advancedLayout.getElement().setAttribute("theme", "spacing");

            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
            boolean hideSystemChannels = controller.getSymmetricEngine().getParameterService()
                    .is("console.web.hide.system.info");
            List<NodeChannel> nodeChannels = configurationService.getNodeChannels(false);
            List<String> channels = new ArrayList<String>();
            // Offered channels leave out config, heartbeat and system, also dynamic and monitor
            // when the hide-system-info parameter is on, and any channel flagged for file sync or
            // reload.
            for (NodeChannel nodeChannel : nodeChannels) {
                String channelId = nodeChannel.getChannelId();
                boolean addChannel = !channelId.equals("config")
                        && !channelId.equals("heartbeat")
                        && !channelId.equals("system");
                if (hideSystemChannels) {
                    addChannel &= !channelId.equals("dynamic")
                            && !channelId.equals("monitor");
                }
                if (addChannel) {
                    Channel channel = nodeChannel.getChannel();
                    if (!channel.isFileSyncFlag() && !channel.isReloadFlag()) {
                        channels.add(channelId);
                    }
                }
            }
            Collections.sort(channels, String.CASE_INSENSITIVE_ORDER);
            channelSelect = new Select<>();
            channelSelect.setItems(channels);
            channelSelect.setLabel(controller.getMessage("Channel"));
            channelSelect.setWidth("16em");
            channelSelect.getStyle().set("margin-right", "16px");
            channelSelect.setEmptySelectionAllowed(false);
            // Starts at default, then takes the channel carried over from the previous screen, if
            // one was given.
            channelSelect.setValue("default");
            if (StringUtils.isNotBlank(lastChannel)) {
                channelSelect.setValue(lastChannel);
            }

            prefixField = new TextField("Capture Id Prefix");
            prefixField.getStyle().set("margin-right", "16px");
            prefixField.setValue(lastPrefix == null ? "" : lastPrefix);
            prefixField.setValueChangeMode(ValueChangeMode.LAZY);
            prefixField.setValueChangeTimeout(200);
            // Prefix and suffix only change trigger ids, so the list is redrawn from the cached
            // tables without reloading them.
            prefixField.addValueChangeListener(event -> {
                prefixField.setValue(event.getValue());
                refreshTableList(false);
            });

            suffixField = new TextField("Capture Id Suffix");
            suffixField.getStyle().set("margin-right", "16px");
            suffixField.setValue(lastSuffix == null ? "" : lastSuffix);
            suffixField.setValueChangeMode(ValueChangeMode.LAZY);
            suffixField.setValueChangeTimeout(200);
            suffixField.addValueChangeListener(event -> {
                suffixField.setValue(event.getValue());
                refreshTableList(false);
            });

            // The box is shown only when the source engine is local and its database supports
            // foreign keys. It starts checked unless that engine is set to create tables without
            // foreign keys.
            includeForeignKeysCheckbox = new Checkbox("Include Foreign Key Parent Tables");
            if (targetEngine != null && targetEngine.getTargetDialect().getPlatform().getDatabaseInfo()
                    .isForeignKeysSupported()) {
                skipForeignKeys = targetEngine.getParameterService()
                        .is("create.table.without.foreign.keys");
                includeForeignKeysCheckbox.setValue(!skipForeignKeys);
            } else {             
                includeForeignKeysCheckbox.setVisible(false);
            }

            advancedLayout.add(channelSelect, prefixField, suffixField, includeForeignKeysCheckbox);
            advancedLayout.setVisible(false);
            add(advancedLayout);

            Hr breakline = new Hr();
            breakline.getStyle().set("margin", "0");
            add(breakline);

            HorizontalLayout filters = new HorizontalLayout();
            filters.setSpacing(false);

            // The catalog select is created only when at least one non-null catalog is known, so
            // later code treats catalogSelect as possibly null.
            List<String> catalogs = loadCatalogs();
            Collections.sort(catalogs, String.CASE_INSENSITIVE_ORDER);
            if (catalogs != null && !catalogs.isEmpty() && catalogs.get(0) != null) {
                catalogSelect = new Select<>();
                catalogSelect.setItems(catalogs);
                catalogSelect.setLabel(controller.getMessage("Source Catalog"));
                catalogSelect.setWidth("16em");
                catalogSelect.getStyle().set("margin-right", "16px");
                catalogSelect.setEmptySelectionAllowed(false);
                filters.add(catalogSelect);
                String defaultCatalog = getDefaultCatalogName();
                catalogSelect.setValue(defaultCatalog);
                // A catalog change rebuilds the schema list first, so the table reload then uses a
                // schema that exists in the new catalog.
                catalogSelect.addValueChangeListener(event -> {
                    refreshSchemas();
                    refreshTableList(true);
                });
            }

            // The schema select is filled before the default is applied. refreshSchemas hides it
            // when the catalog has no schemas, and the loaders then treat the schema as null.
            schemaSelect = new Select<>();
            schemaSelect.setLabel(controller.getMessage("Source Schema"));
            schemaSelect.setWidth("16em");
            schemaSelect.setEmptySelectionAllowed(false);
            this.refreshSchemas();
            filters.add(schemaSelect);
            String defaultSchema = getDefaultSchemaName();
            schemaSelect.setValue(defaultSchema);
            // A schema change reloads the table cache, while the filter text below only redraws
            // from the cache.
            schemaSelect.addValueChangeListener(event -> refreshTableList(true));

            filterField = new TextField();
            filterField.setWidth("16em");
            filterField.getStyle().set("padding", "0");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Tables");
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener(event -> {
                filterField.setValue(event.getValue());
                refreshTableList(false);
            });

            VerticalLayout availableOptionsLayout = new VerticalLayout(filters, filterField,
                    new Span(controller.getMessage("Available Tables")));
            availableOptionsLayout.setWidth(null);
            availableOptionsLayout.setPadding(false);

            targetCatalogField = new TextField(controller.getMessage("Target Catalog"));
            targetCatalogField.setWidth("16em");
            targetCatalogField.getStyle().set("margin-right", "16px");
            targetSchemaField = new TextField(controller.getMessage("Target Schema"));
            targetSchemaField.setWidth("16em");
            HorizontalLayout targetNameLayout = new HorizontalLayout(targetCatalogField, targetSchemaField);
            targetNameLayout.setSpacing(false);
            useSourceCatalogSchemaCheckbox = new Checkbox(controller.getMessage("Use Source Catalog/Schema"));
            // Checking this box empties and locks the target fields, so saveConfiguration later
            // reads them as empty and stores null.
            useSourceCatalogSchemaCheckbox.addValueChangeListener(event -> {
                if (event.getValue()) {
                    targetCatalogField.setValue("");
                    targetSchemaField.setValue("");
                    targetCatalogField.setEnabled(false);
                    targetSchemaField.setEnabled(false);
                } else {
                    targetCatalogField.setEnabled(true);
                    targetSchemaField.setEnabled(true);
                }
            });

            // The target fields start from the router's stored catalog and schema unless it
            // already uses the source names.
            if (router.isUseSourceCatalogSchema()) {
                useSourceCatalogSchemaCheckbox.setValue(true);
            } else {
                targetCatalogField.setValue(router.getTargetCatalogName() == null ? "" : router.getTargetCatalogName());
                targetSchemaField.setValue(router.getTargetSchemaName() == null ? "" : router.getTargetSchemaName());
            }

            VerticalLayout selectedOptionsLayout = new VerticalLayout(targetNameLayout,
                    useSourceCatalogSchemaCheckbox, new Span(controller.getMessage("Selected Tables")));
            selectedOptionsLayout.setWidth(null);
            selectedOptionsLayout.setPadding(false);

            HorizontalLayout transferLayout = new HorizontalLayout(availableOptionsLayout);
            Span controlBuffer = new Span();
            transferLayout.addAndExpand(controlBuffer);
            transferLayout.add(selectedOptionsLayout);
            add(transferLayout);

            // The selection listener mirrors each move in the widget into selectedTables, then
            // resets the widget's items to displayedTables.
            tableSelect.setItems(displayedTables);
            tableSelect.setWidthFull();
            tableSelect.setHeight("180px");
            tableSelect.getElement().getStyle().set("max-height", "384px");
            tableSelect.setItemLabelGenerator(table -> table.getName());
            tableSelect.addSelectionListener(event -> {
                selectedTables.addAll(event.getAddedSelection());
                selectedTables.removeAll(event.getRemovedSelection());
                tableSelect.setItems(displayedTables);
            });
            addAndExpand(tableSelect);

            // First fill of the list, loading the cache for the default catalog and schema.
            refreshTableList(true);

        } else {
            // While the notice is open, the window's Escape shortcut is turned off.
            CommonUiUtils.notify("Unable to find any routers, please cancel out and setup some routers first.",
                    opened -> window.setEscapeShortcutEnabled(!opened));
        }
    }

    protected void refreshTableList(boolean refreshCache) {
        // A fresh list drops any triggers that an earlier collectNewTables or saveConfiguration
        // pass queued on this screen.
        pendingTriggers = new ArrayList<>();

        String filter = filterField == null ? "" : filterField.getValue();
        String catalog = getFilterCatalog();
        String schema = getFilterSchema();

        // Selected tables always stay visible, even when they fail the filter text or belong to
        // another catalog or schema.
        displayedTables.clear();
        displayedTables.addAll(selectedTables);

        // Only a cache refresh reloads tables: local DDL when the source engine is hosted here,
        // otherwise the controller's metadata for the source group.
        if (refreshCache) {
            if (sourceNodeGroupId != null && targetEngine != null) {
                availableTables = loadTablesFromPlatform(catalog, schema);
            } else {
                availableTables = loadTablesFromMetaData(catalog, schema);                
            }
        }

        for (Table curTable : availableTables) {
            if (isAvailableTable(curTable)) {
                // An available table is shown when this router does not route it yet, its name
                // passes the filter text, and it does not match a selected table by equalsByName.
                if (!CommonUiUtils.isFilteredOut(curTable.getName(), filter) && !selectedTables.stream().anyMatch(selected -> (selected.equalsByName(curTable)))) {
                    displayedTables.add(curTable);
                }
            }
        }

        // Pushes the selection back into the widget after its items have changed.
        tableSelect.setValue(selectedTables);
        tableSelect.getListDataView().refreshAll();

        if (!displayedTables.isEmpty()) {
            // select and then deselect the last unselected table
            Set<Table> addSet = new TreeSet<>();
            // Walking the sorted set from its end picks the last table that is not selected.
            // Adding and then removing it fires the selection listener twice, which leaves
            // selectedTables as it was and sets the widget's items again.
            for (Iterator<Table> iterator = ((TreeSet<Table>) displayedTables).descendingIterator(); iterator
                    .hasNext();) {
                Table t = iterator.next();
                if (!selectedTables.contains(t)) {
                    addSet.add(t);
                    break;
                }
            }
            // When every displayed table is already selected, there is nothing to toggle.
            if (addSet.isEmpty()) {
                return;
            }
            tableSelect.updateSelection(addSet, new TreeSet<>());
            tableSelect.updateSelection(new TreeSet<>(), addSet);
        }
    }

    /**
     * Keeps the current schema when the new list still holds it, and otherwise picks the first one
     * in case-insensitive order. An empty list hides the select.
     */
    public void refreshSchemas() {
        String oldValue = schemaSelect.getValue();
        List<String> schemas = loadSchemas();
        Collections.sort(schemas, String.CASE_INSENSITIVE_ORDER);
        schemaSelect.setItems(schemas);
        if (schemas.size() == 0) {
            schemaSelect.setVisible(false);
        } else {
            schemaSelect.setVisible(true);
            schemaSelect.setValue(schemas.contains(oldValue) ? oldValue : schemas.get(0));
        }
    }
    
    /**
     * Asks the controller for the source group's schemas in the chosen catalog. On a null or empty
     * result it reads them from the local engine's DDL reader, logging any failure at debug level,
     * or warns once when no local engine exists. Nulls are removed, and a null result becomes an
     * empty list.
     */
    public List<String> loadSchemas() {
        String catalogName = catalogSelect == null ? null : catalogSelect.getValue();
        List<String> schemas = controller.getSchemas(sourceNodeGroupId, catalogName);
        if (schemas == null || schemas.size() == 0) {
            if (targetEngine != null) {
                try {
                    schemas = targetEngine.getTargetDialect().getPlatform().getDdlReader().getSchemaNames(catalogName);
                } catch (Exception e) {
                    log.debug("Unable to get schemas for catalog " + catalogName, e);
                }
            } else {
                warnRemoteMetaDataUnavailable();
            }
        }
        if (schemas == null) {
            return new ArrayList<>();
        } else {
            schemas.removeIf(Objects::isNull);
            return schemas;
        }
    }

    /**
     * Uses the same lookup order as loadSchemas, but the local DDL reader is tried only when the
     * controller returns null, not for an empty list, and its exceptions are not caught. The
     * result is a new list without nulls.
     */
    public List<String> loadCatalogs() {
        List<String> catalogs = controller.getCatalogs(sourceNodeGroupId);
        if (catalogs == null) {
            if (targetEngine != null) {
                catalogs = targetEngine.getTargetDialect().getPlatform().getDdlReader().getCatalogNames();
            } else {
                warnRemoteMetaDataUnavailable();
            }
        }
        List<String> returnCatalogs = new ArrayList<String>();
        if (catalogs != null) {
            for (String s : catalogs) {
                if (s != null) {
                    returnCatalogs.add(s);
                }
            }
        }
        return returnCatalogs;
    }

    /**
     * The lookup uses the raw select values, while the Table objects are built from the
     * catalogName and schemaName arguments, which refreshTableList passes with defaults turned to
     * null. For example, picking the default schema lists its tables with a null schema.
     */
    public List<Table> loadTablesFromPlatform(String catalogName, String schemaName) {
        String catalog = catalogSelect == null ? null : catalogSelect.getValue();
        String schema = schemaSelect == null || schemaSelect.getValue() == null
                || !schemaSelect.isVisible() ? null : schemaSelect.getValue();
        List<Table> tables = new ArrayList<>();
        List<String> tableNames = targetEngine.getTargetDialect().getPlatform().getDdlReader()
            .getTableNames(catalog, schema, new String[] { "TABLE" });
        List<String> filteredTables = new ArrayList<>();

        if (tableNames == null) {
            tableNames = new ArrayList<>();
        }

        // Drops the engine's own tables: names in TableConstants' set for the prefix, or names
        // starting with the prefix, compared in lower case. With prefix xy, xy_node is dropped and
        // orders is kept.
        String tablePrefix = targetEngine.getTablePrefix();
        Set<String> symTables = null;
        if (tablePrefix != null) {
            symTables = new HashSet<String>(TableConstants.getTables(tablePrefix));
        }
        for (String tableName : tableNames) {
            if (symTables != null && tableName != null
                    && (!symTables.contains(tableName.toLowerCase())
                            && !tableName.toLowerCase().startsWith(tablePrefix))) {
                filteredTables.add(tableName);
            }
        }

        for (String tableName : filteredTables) {
            tables.add(new Table(catalogName, schemaName, tableName));
        }

        return tables;
    }

    /**
     * Remote counterpart of loadTablesFromPlatform for a source group with no local engine. It
     * filters out no prefixed tables, but isAvailableTable still hides them later.
     */
    public List<Table> loadTablesFromMetaData(String catalogName, String schemaName) {
        String catalog = catalogSelect == null ? null : catalogSelect.getValue();
        String schema = schemaSelect == null || schemaSelect.getValue() == null
                || !schemaSelect.isVisible() ? null : schemaSelect.getValue();
        List<String> tableNames = controller.getTables(sourceNodeGroupId, catalog, schema);
        if (tableNames == null) {
            tableNames = new ArrayList<>();
        }
        
        List<Table> tables = new ArrayList<>();
        for (String tableName : tableNames) {
            tables.add(new Table(catalogName, schemaName, tableName));
        }
        return tables;
    }

    /**
     * Returns null for a hidden or blank schema, and also for the default schema when the catalog
     * select holds the non-empty default catalog. With defaults main and dbo, picking main and dbo
     * gives null; without a catalog select, dbo is returned.
     */
    protected String getFilterSchema() {
        String schema = schemaSelect == null || !schemaSelect.isVisible() ? null : schemaSelect.getValue();
        String filterCatalog = catalogSelect == null ? null : catalogSelect.getValue();
        if (filterCatalog == null) {
            filterCatalog = "";
        }
        if (schema != null
                && schema.equals(getDefaultSchemaName())
                && filterCatalog != null
                && filterCatalog.equals(getDefaultCatalogName())
                && filterCatalog.length() > 0) {
            schema = null;
        }
        return StringUtils.isBlank(schema) ? null : schema;
    }

    /**
     * Turns the default or a blank catalog into null, so tables in the default catalog are keyed
     * without a catalog.
     */
    protected String getFilterCatalog() {
        String catalog = catalogSelect == null ? null : catalogSelect.getValue();
        if (catalog != null && catalog.equals(getDefaultCatalogName())) {
            catalog = null;
        }
        return StringUtils.isBlank(catalog) ? null : catalog;
    }

    /**
     * Tries the controller first, then the local platform's default. When neither is available it
     * returns null and warns once.
     */
    protected String getDefaultCatalogName() {
        String catalog = controller.getDefaultCatalog(sourceNodeGroupId);
        if (catalog == null) {
            if (targetEngine != null) {
                catalog = targetEngine.getTargetDialect().getPlatform().getDefaultCatalog();
            } else {
                warnRemoteMetaDataUnavailable();
            }
        }
        return catalog;
    }

    /**
     * Same lookup order as getDefaultCatalogName, applied to the schema.
     */
    protected String getDefaultSchemaName() {
        String schema = controller.getDefaultSchema(sourceNodeGroupId);
        if (schema == null) {
            if (targetEngine != null) {
                schema = targetEngine.getTargetDialect().getPlatform().getDefaultSchema();
            } else {
                warnRemoteMetaDataUnavailable();
            }
        }
        return schema;
    }
    
    /**
     * The flag keeps repeated metadata lookups from stacking notifications; the message is also
     * logged at warn level.
     */
    protected void warnRemoteMetaDataUnavailable() {
        if (!remoteMetaDataWarned) {
            String msg = controller.getMessage(
                    "Remote metadata is unavailable for the '%s' node group. Try adding tables via the source node's web console instead.",
                    sourceNodeGroupId);
            CommonUiUtils.notify(msg);
            log.warn(msg);
            remoteMetaDataWarned = true;
        }
    }

    /**
     * Each attach, including a return to this screen, re-arms the foreign-key check in nextScreen.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        foreignKeyCheckShown = false;
    }

    /**
     * Splits the selection into tables that need a new trigger, which are returned, and tables
     * whose trigger already exists; the latter are queued in pendingTriggers for this router.
     */
    protected Set<Table> collectNewTables() {
        Set<Table> tablesMissingTriggers = new TreeSet<>();
        for (Table table : selectedTables) {
            // The context stores bare table names shared by all router screens. A name claimed by
            // an earlier screen, or a table with a preselected trigger, gets its trigger looked up
            // instead of a new one being built.
            if (!context.getTriggerTablesUsed().contains(table.getName())
                    && !triggersByTable.containsKey(table)) {
                tablesMissingTriggers.add(table);
                // Claiming the name here makes later router screens reuse this screen's trigger
                // for the same table.
                context.getTriggerTablesUsed().add(table.getName());
            } else {
                Trigger triggerMissingRouter = findTriggerForTable(table);
                if (triggerMissingRouter != null) {
                    pendingTriggers.add(triggerMissingRouter);
                }
            }
        }
        return tablesMissingTriggers;
    }

    /**
     * Checks the pending triggers of every screen registered in the context, matching by source
     * table name only, and returns the first hit in the map's iteration order. It falls back to a
     * preselected trigger, or returns null. Each registered screen must be a TriggerRouterScreen
     * for the cast to hold.
     */
    protected Trigger findTriggerForTable(Table table) {
        for (Map.Entry<Router, WizardScreen> e : context.triggerRouterScreens.entrySet()) {
            TriggerRouterScreen screen = (TriggerRouterScreen) e.getValue();
            for (Trigger trigger : screen.pendingTriggers) {
                if (trigger.getSourceTableName().equals(table.getName())) {
                    return trigger;
                }
            }
        }
        return triggersByTable.get(table);
    }

    /**
     * Stores pendingTriggers on this router and, when bidirectional, bidirectionalTriggers on
     * bidirectionalRouter. It relies on saveConfiguration having filled all three first.
     */
    protected void saveTriggerRouters() {
        ISymmetricEngine engine = (targetEngine != null) ? 
                targetEngine : controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        IParameterService parameterService = engine.getParameterService();
        // Node group of the engine doing the save. Triggers are synced here only when this group
        // is the capturing side.
        String nodeGroupId = parameterService.getNodeGroupId();

        Router router = this.router;
        List<Trigger> syncTriggers = new ArrayList<>();
        Collection<Trigger> newTriggers = new HashSet<>();
        Collection<TriggerRouter> triggerRouters = new ArrayList<>();
        boolean autosyncOff = !parameterService.is("auto.sync.triggers.after.config.change");
        // Only the first lookup clears the service cache; every later lookup reuses it.
        boolean clearCache = true;
        boolean isTimeBased = parameterService.is("time.based.capture");
        // Each pending trigger gets its existing trigger-router on this router or a new one, set
        // enabled. Triggers not yet stored go into newTriggers, a HashSet, so triggers equal under
        // Trigger.equals are inserted once.
        for (Trigger trigger : pendingTriggers) {
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(trigger.getTriggerId(),
                    router.getRouterId(), clearCache);
            if (triggerRouter == null) {
                triggerRouter = new TriggerRouter(trigger, router);
            }
            triggerRouter.setEnabled(true);
            if (triggerRouterService.getTriggerById(triggerRouter.getTriggerId(), clearCache) == null) {
                newTriggers.add(triggerRouter.getTrigger());
            }
            // With time-based capture on, a trigger that has no capture column gets the auto data
            // refresh type.
            if (isTimeBased && StringUtils.isBlank(trigger.getTimeBasedCaptureColumn())) {
                triggerRouter.setDataRefreshType("auto");
            }
            triggerRouters.add(triggerRouter);
            // When automatic syncing after config changes is off and this node is the source, the
            // trigger is synced explicitly after the insert.
            if (autosyncOff && nodeGroupId.equals(sourceNodeGroupId)) {
                syncTriggers.add(trigger);
            }
            clearCache = false;
        }
        // Reverse triggers go to bidirectionalRouter, and their sync test uses the reverse link's
        // source group instead.
        if (context.isBidirectional() && bidirectionalTriggers != null) {
            for (Trigger trigger : bidirectionalTriggers) {
                TriggerRouter triggerRouter = triggerRouterService
                        .findTriggerRouterById(trigger.getTriggerId(),
                                bidirectionalRouter.getRouterId(), clearCache);
                if (triggerRouter == null) {
                    triggerRouter = new TriggerRouter(trigger, bidirectionalRouter);
                }
                triggerRouter.setEnabled(true);
                triggerRouter.setEnabled(true);
                if (triggerRouterService.getTriggerById(triggerRouter.getTriggerId(), clearCache)
                        == null) {
                    newTriggers.add(triggerRouter.getTrigger());
                }
                if (isTimeBased && StringUtils.isBlank(trigger.getTimeBasedCaptureColumn())) {
                    triggerRouter.setDataRefreshType("auto");
                }
                triggerRouters.add(triggerRouter);
                if (autosyncOff && nodeGroupId
                        .equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                    syncTriggers.add(trigger);
                }
            }
        }
        // All triggers and trigger-routers are written in one call before any explicit sync runs.
        triggerRouterService.insertTriggersAndTriggerRouters(newTriggers, triggerRouters);

        if (autosyncOff && syncTriggers.size() > 0) {
            triggerRouterService.syncTriggers(syncTriggers, null, false, true);
        }
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public WizardScreen nextScreen() {
        // The check runs once per attach. It starts a background worker and returns null to stay
        // on this screen. When the worker finishes it calls nextScreen again, and
        // foreignKeyCheckShown then lets it through to the routing steps. While the checkbox is
        // hidden no check runs.
        if (!foreignKeyCheckShown && includeForeignKeysCheckbox.isVisible() && !selectedTables.isEmpty()) {
            // The context flag is true only when the user unchecked a box that started checked; a
            // box that started unchecked leaves it false.
            boolean skipForeignKeyCheck = !includeForeignKeysCheckbox.getValue();
            context.setSkipForeignKeyCheck(skipForeignKeyCheck && !skipForeignKeys);
            if (!skipForeignKeyCheck) {
                new WorkerDialog<>(controller.getMessage("Checking foreign keys..."), new WorkerDialog.Worker() {
                    public Set<Table> findMissingParentTables() {
                        IDdlReader ddlReader = targetEngine.getTargetDialect().getPlatform()
                                .getDdlReader();
                        Set<Table> parentTables = new HashSet<>();
                        // Works on a copy of the selection through a ListIterator, so newly found
                        // parents can be appended while the loop runs.
                        ListIterator<Table> tablesToCheck = new ArrayList<>(selectedTables).listIterator();
                        while (tablesToCheck.hasNext()) {
                            Table t = tablesToCheck.next();
                            Table table = ddlReader.readTable(t.getCatalog(), t.getSchema(), t.getName());
                            if (table != null) {
                                for (ForeignKey fk : table.getForeignKeys()) {
                                    // A blank or default catalog or schema becomes null, so parent
                                    // keys match existingTableKeys and the selected tables.
                                    String catalogName = fk.getForeignTableCatalog();
                                    if (StringUtils.isBlank(catalogName)
                                            || Strings.CS.equals(catalogName, defaultCatalog)) {
                                        catalogName = null;
                                    }
                                    String schemaName = fk.getForeignTableSchema();
                                    if (StringUtils.isBlank(schemaName)
                                            || Strings.CS.equals(schemaName, defaultSchema)) {
                                        schemaName = null;
                                    }
                                    Table foreignTable = new Table(catalogName, schemaName, fk.getForeignTableName());
                                    // A parent is queued only if it is not on the link yet, not
                                    // selected, and not found before. add inserts it before the
                                    // cursor and previous steps back, so the next call to next
                                    // reads it and its own parents are checked. Each table is
                                    // queued at most once, so the loop ends.
                                    if (!existingTableKeys.contains(foreignTable.getFullyQualifiedTableName())
                                            && !selectedTables.contains(foreignTable) && parentTables.add(foreignTable)) {
                                        tablesToCheck.add(foreignTable);
                                        tablesToCheck.previous();
                                    }
                                }
                            }
                        }
                        return parentTables;
                    }

                    public void onMissingParentsLoaded(Set<Table> parentTables) {
                        // With no missing parents, nextScreen runs again and moves on because the
                        // flag is now set; otherwise the missing-parents screen is shown.
                        getWindow().showScreen(parentTables.isEmpty() ? nextScreen()
                                : new MissingParentTablesScreen(getWindow(), controller, context, parentTables));
                    }

                    @Override
                    public void doUI(Object result) {
                        onMissingParentsLoaded((Set<Table>) result);
                    }

                    @Override
                    public Object doWork() {
                        return findMissingParentTables();
                    }
                    
                }, controller.getBackgroundRefresherService(), null, false, false).show();
                foreignKeyCheckShown = true;
                return null;
            }
        }
        
        // Whichever screen gets here first creates the context maps that all router screens share.
        if (context.getTriggerRouters() == null) {
            context.setTriggerRouters(new HashMap<Router, Set<Table>>());
        }
        if (context.getTriggerRouterScreens() == null) {
            context.setTriggerRouterScreens(new HashMap<Router, WizardScreen>());
        }
        // Registers this screen and its live selectedTables set for the router; passing through
        // again replaces both entries.
        context.getTriggerRouterScreens().put(router, this);
        context.getTriggerRouters().put(router, selectedTables);
        // After the last router, a link between different groups leads to the time-based column
        // step when that capture is on, otherwise to the bidirectional step. A link within a
        // single group turns bidirectional off and goes straight to the summary.
        if (isLastRouter) {
            if (router == null || router.getNodeGroupLink() == null
                    || !Strings.CS.equals(router.getNodeGroupLink().getSourceNodeGroupId(),
                            router.getNodeGroupLink().getTargetNodeGroupId())) {
                ISymmetricEngine engine = (targetEngine != null) ? 
                        targetEngine : controller.getSymmetricEngine();
                if (engine.getParameterService().is("time.based.capture")) {
                    return new TimeBasedColumnStep(getWindow(), controller, context, null, null);
                } else {
                    return new BidirectionalScreen(getWindow(), controller, context, null, null);
                }
            } else {
                context.setBidirectional(false);
                return new ConfigurationSummaryStep(getWindow(), controller, context, null, null);
            }
        } else {            
            // The next screen receives this router as lastRouter and so handles the one after it.
            // Channel, prefix and suffix carry over only while the advanced options are shown.
            boolean isAdvanced = advancedLayout.isVisible();
            return new TriggerRouterScreen(getWindow(), controller, context, allRouters, router, null, null,
                    isAdvanced ? channelSelect.getValue() : null,
                    isAdvanced ? prefixField.getValue() : null, 
                    isAdvanced ? suffixField.getValue() : null);
        }
    }

    /**
     * Joins prefix, catalog, schema, table name and suffix, then lower-cases the result. With
     * prefix p_, a null catalog, schema HR, table Emp and suffix _x, it gives p_hr.emp_x; with the
     * panel hidden it gives hr.emp.
     */
    protected String buildTriggerId(String catalog, String schema, String tableName) {
        String triggerId = "";
        boolean isAdvanced = advancedLayout.isVisible();
        if (isAdvanced && StringUtils.isNotBlank(prefixField.getValue())) {
            triggerId += prefixField.getValue();
        }
        if (StringUtils.isNotBlank(catalog)) {
            triggerId += catalog + ".";
        }
        if (StringUtils.isNotBlank(schema)) {
            triggerId += schema + ".";
        }
        triggerId += tableName;
        if (isAdvanced && StringUtils.isNotBlank(suffixField.getValue())) {
            triggerId += suffixField.getValue();
        }
        return triggerId.toLowerCase();
    }

    /**
     * Works on a copy so defaults can be filled in without changing the cached table. The filled
     * name is then compared with currentRouterTableKeys, which were built the same way, and names
     * with the engine's table prefix are rejected.
     */
    protected boolean isAvailableTable(Table table) {
        Table t = table.copy();
        if (t.getCatalog() == null) {
            t.setCatalog(defaultCatalog);
        }
        if (t.getSchema() == null) {
            t.setSchema(defaultSchema);
        }
        ISymmetricEngine engine = (targetEngine != null) ? 
                targetEngine : controller.getSymmetricEngine();
        return !currentRouterTableKeys.contains(t.getFullyQualifiedTableName())
                && !t.getNameLowerCase()
                        .startsWith(engine.getTablePrefix().toLowerCase());
    }

    /**
     * Builds triggers for newly selected tables, plus reverse triggers when bidirectional, and
     * saves this router's target settings. When bidirectional it also finds or creates the reverse
     * link and router and saves them. It always returns true.
     */
    protected boolean saveConfiguration() {
        Set<Table> newTriggerTables = collectNewTables();
        for (Table table : newTriggerTables) {
            pendingTriggers.add(createTrigger(table.getCatalog(), table.getSchema(), table, false));
            if (context.isBidirectional()) {
                if (bidirectionalTriggers == null) {
                    bidirectionalTriggers = new ArrayList<>();
                }
                // Reverse triggers name the table by its source catalog and schema when that box
                // is checked, and otherwise by the target fields, with empty fields as null.
                if (useSourceCatalogSchemaCheckbox.getValue()) {
                    bidirectionalTriggers
                            .add(createTrigger(table.getCatalog(), table.getSchema(), table, true));
                } else {
                    String bidCat = targetCatalogField.isEmpty()
                            ? null
                            : targetCatalogField.getValue();
                    String bidSchema = targetSchemaField.isEmpty() ? null : targetSchemaField.getValue();
                    bidirectionalTriggers.add(createTrigger(bidCat, bidSchema, table, true));
                }
            }
        }
        
        final ITriggerRouterService triggerRouterService =
                controller.getSymmetricEngine().getTriggerRouterService();
        // A router that trigger-routers already use is not changed in place. If its target
        // settings differ, a copy is saved and this.router points to it, so saveTriggerRouters
        // attaches to the copy. An unused router is updated and saved directly.
        if (triggerRouterService.isRouterBeingUsed(router.getRouterId())) {
            // Let's save the router with new router id and new values 
            // to avoid affecting current syncs
            String newTargetCatalog = targetCatalogField.isEmpty() ? null : targetCatalogField.getValue();
            String newTargetSchema = targetSchemaField.isEmpty() ? null : targetSchemaField.getValue();
            if (!Objects.equals(newTargetCatalog, router.getTargetCatalogName())
                    || !Objects.equals(newTargetSchema, router.getTargetSchemaName())
                    || useSourceCatalogSchemaCheckbox.getValue() != router.isUseSourceCatalogSchema()) {
                router.setTargetCatalogName(newTargetCatalog);
                router.setTargetSchemaName(newTargetSchema);
                router.setUseSourceCatalogSchema(useSourceCatalogSchemaCheckbox.getValue());
                router = triggerRouterService.saveRouterAsCopy(router);
            }
        } else {
            if (useSourceCatalogSchemaCheckbox.getValue()) {
                router.setUseSourceCatalogSchema(true);
                router.setTargetCatalogName(null);
                router.setTargetSchemaName(null);
            } else {
                router.setUseSourceCatalogSchema(false);
                router.setTargetCatalogName(targetCatalogField.isEmpty() ? null : targetCatalogField.getValue());
                router.setTargetSchemaName(targetSchemaField.isEmpty() ? null : targetSchemaField.getValue());
            }
            triggerRouterService.saveRouter(router);
        }
        
        // If we are bidirectional, set up the reverse router with the selected
        // source catalog/schema as its target
        if (context.isBidirectional()) {
            IConfigurationService configs = controller.getSymmetricEngine().getConfigurationService();
            NodeGroupLink sourceNgl = router.getNodeGroupLink();
            NodeGroupLink reverseNgl = configs.getNodeGroupLinkFor(sourceNgl.getTargetNodeGroupId(),
                    sourceNgl.getSourceNodeGroupId(), false);
            // if it doesn't exist, create it.
            if (reverseNgl == null) {
                // A missing reverse link is created with the mirrored action: P gives W, W gives
                // P, and any other action gives R.
                NodeGroupLinkAction reverseNglAction = NodeGroupLinkAction.R;
                if (sourceNgl.getDataEventAction().equals(NodeGroupLinkAction.P)) {
                    reverseNglAction = NodeGroupLinkAction.W;
                } else if (sourceNgl.getDataEventAction().equals(NodeGroupLinkAction.W)) {
                    reverseNglAction = NodeGroupLinkAction.P;
                }
                reverseNgl = new NodeGroupLink(sourceNgl.getTargetNodeGroupId(),
                        sourceNgl.getSourceNodeGroupId(), reverseNglAction);
                configs.saveNodeGroupLink(reverseNgl);
            }
            //Now the routers...
            List<Router> existingReverseRouters = triggerRouterService.getRoutersByGroupLink(reverseNgl);
            // The first router on the reverse link is reused; without one, a new router gets its
            // default name.
            if (existingReverseRouters != null && !existingReverseRouters.isEmpty()) {
                bidirectionalRouter = existingReverseRouters.get(0);
            } else {
                bidirectionalRouter = new Router("", reverseNgl);
                bidirectionalRouter.setRouterId(bidirectionalRouter.createDefaultName());
            }

            IMetaDataService metaDataService = controller.getMetaDataService();
            // The source group's defaults let the reverse router store a default catalog or schema
            // as null.
            String defaultNodeGroupCatalog = metaDataService.getDefaultCatalog(sourceNgl.getSourceNodeGroupId());
            String defaultNodeGroupSchema = metaDataService.getDefaultSchema(sourceNgl.getSourceNodeGroupId());

            // The reverse router targets the source catalog and schema picked in the filters.
            String targetCatalog = catalogSelect == null || catalogSelect.isEmpty() ? 
                    null : catalogSelect.getValue();
            String targetSchema = schemaSelect.isEmpty() ? null : schemaSelect.getValue();
            if (triggerRouterService.isRouterBeingUsed(bidirectionalRouter.getRouterId())) {                
                boolean changedRouter = false;
                boolean hasDefaultCatalog = Strings.CS.equals(defaultNodeGroupCatalog, targetCatalog);
                // With default catalog main and a router target of null, picking main changes
                // nothing, while picking other sets the target to other and marks the router for
                // copying.
                if (!Strings.CS.equals(targetCatalog, bidirectionalRouter.getTargetCatalogName())
                        && (bidirectionalRouter.getTargetCatalogName() != null || !hasDefaultCatalog)) {
                    changedRouter = true;
                    if (hasDefaultCatalog) {
                        bidirectionalRouter.setTargetCatalogName(null);    
                    } else {
                        bidirectionalRouter.setTargetCatalogName(targetCatalog);
                    }
                }
                boolean hasDefaultSchema = Strings.CS.equals(defaultNodeGroupSchema, targetSchema);
                if (!Strings.CS.equals(targetSchema, bidirectionalRouter.getTargetSchemaName())
                        && (bidirectionalRouter.getTargetSchemaName() != null || !hasDefaultSchema)) {
                    changedRouter = true;
                    if (Strings.CS.equals(defaultNodeGroupSchema, targetSchema)) {
                        bidirectionalRouter.setTargetSchemaName(null);
                    } else {
                        bidirectionalRouter.setTargetSchemaName(targetSchema);
                    }
                }
                if (useSourceCatalogSchemaCheckbox.getValue() != bidirectionalRouter.isUseSourceCatalogSchema()) {
                    changedRouter = true;
                    bidirectionalRouter.setUseSourceCatalogSchema(useSourceCatalogSchemaCheckbox.getValue());
                    if (useSourceCatalogSchemaCheckbox.getValue()) {
                        bidirectionalRouter.setTargetCatalogName(null);
                        bidirectionalRouter.setTargetSchemaName(null);
                    }
                }
                // Only a real change saves a copy, so reverse routers already in use stay as they
                // are.
                if (changedRouter) {
                    bidirectionalRouter = triggerRouterService.saveRouterAsCopy(bidirectionalRouter);
                }
            } else {
                // An unused reverse router is updated in place, again storing a default catalog or
                // schema as null.
                if (useSourceCatalogSchemaCheckbox.getValue()) {
                    bidirectionalRouter.setUseSourceCatalogSchema(true);
                    bidirectionalRouter.setTargetCatalogName(null);
                    bidirectionalRouter.setTargetSchemaName(null);
                } else {
                    bidirectionalRouter.setUseSourceCatalogSchema(false);
                    if (Strings.CS.equals(defaultNodeGroupCatalog, targetCatalog)) {
                        bidirectionalRouter.setTargetCatalogName(null);
                    } else {
                        bidirectionalRouter.setTargetCatalogName(targetCatalog);
                    }
                    if (Strings.CS.equals(defaultNodeGroupSchema, targetSchema)) {
                        bidirectionalRouter.setTargetSchemaName(null);
                    } else {
                        bidirectionalRouter.setTargetSchemaName(targetSchema);
                    }
                }
                triggerRouterService.saveRouter(bidirectionalRouter);
            }
        }

        return true;
    }

    /**
     * The catalog and schema given here name the trigger's source and may differ from the table's
     * own; forward triggers pass the table's values, and reverse triggers pass the chosen target
     * names.
     */
    private Trigger createTrigger(String catalog, String schema, Table table, boolean reverse) {
        Trigger trigger = new Trigger();
        // Uses the default channel unless the advanced panel is shown.
        trigger.setChannelId("default");
        if (advancedLayout.isVisible()) {
            trigger.setChannelId(channelSelect.getValue());
        }
        trigger.setSourceCatalogName(catalog);
        trigger.setSourceSchemaName(schema);
        trigger.setSourceTableName(table.getName());
        trigger.setTriggerId(buildTriggerId(catalog, schema, table.getName()));
        trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        trigger.setLastUpdateTime(new Date());
        trigger.setCreateTime(new Date());
        // The time-based column chosen earlier in the wizard is looked up by the table's fully
        // qualified name, and is null when none was chosen.
        trigger.setTimeBasedCaptureColumn(context.getTableTimeBasedColumns()
                .get(table.getFullyQualifiedTableName()));

        /*
         * Automatic trigger options: on Oracle, stream lobs for LONG columns and exclude
         * ROWID columns; on SQL Server, exclude TIMESTAMP columns
         */
        if (!reverse && targetEngine != null) {
            // The column options below need the source engine's platform, so they apply only to
            // forward triggers built on a local engine.
            IDatabasePlatform platform = targetEngine.getDatabasePlatform();
            boolean oracleAutoTriggerToNoOptions = (
                    ((platform.getName().equals("oracle") ||
                            platform.getName().equals("oracle")) &&  
                      targetEngine.getParameterService().is("oracle.auto.create.trigger.options"))); 
            
            boolean autoAddToExcludedColumn = 
                    (platform instanceof MsSql2000DatabasePlatform && 
                      targetEngine.getParameterService().is("mssql.auto.create.trigger.options"));
            
            // Columns come from the platform's table cache using the trigger's own catalog and
            // schema; when the table is not found, no options are set.
            if (oracleAutoTriggerToNoOptions) {
                Table foundTable = platform.getTableFromCache(trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName(), false);
                if (foundTable != null) {
                    for (Column column : foundTable.getColumns()) {
                        if (column.getJdbcTypeName().startsWith("LONG")) {
                            trigger.setUseStreamLobs(true);
                        } else if (column.getJdbcTypeName().endsWith("ROWID")) {
                            // Appends to a comma-separated list. Starting from null, columns A and
                            // then B give A and then A,B.
                            String columns = trigger.getExcludedColumnNames();
                            columns = columns == null ? "" : columns;
                            columns = StringUtils.isEmpty(columns) ? columns : columns + ",";
                            trigger.setExcludedColumnNames(columns + column.getName());                            
                        }
                    }
                }
            }
            
            // Any column whose JDBC type name is TIMESTAMP, in any case, is appended to the
            // excluded list the same way.
            if (autoAddToExcludedColumn) {
                Table foundTable = platform.getTableFromCache(trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName(), false);
                if (foundTable != null) {
                    for (Column column : foundTable.getColumns()) {
                        if (column.getJdbcTypeName().equalsIgnoreCase("TIMESTAMP")) {
                            String columns = trigger.getExcludedColumnNames();
                            columns = columns == null ? "" : columns;
                            columns = StringUtils.isEmpty(columns) ? columns : columns + ",";
                            trigger.setExcludedColumnNames(columns + column.getName());                            
                        }
                    }
                }               
            }            
        }
        return trigger;
    }

    /**
     * With defaults main and public and a trigger on table t with schema public, useDefaults gives
     * the parts main, public and t; without it, a blank or default part becomes null, giving null,
     * null and t.
     */
    public String getFullyQualifiedName(Trigger trigger, boolean useDefaults) {
        String catalog = trigger.getSourceCatalogName();
        String schema = trigger.getSourceSchemaName();
        if (useDefaults) {
            catalog = StringUtils.defaultIfEmpty(catalog, defaultCatalog);
            schema = StringUtils.defaultIfEmpty(schema, defaultSchema);
        } else {
            catalog = StringUtils.isNotBlank(catalog) && !Strings.CS.equals(catalog, defaultCatalog) ? catalog : null;
            schema = StringUtils.isNotBlank(schema) && !Strings.CS.equals(schema, defaultSchema) ? schema : null;          
        }
        return Table.getFullyQualifiedTableName(catalog, schema, trigger.getSourceTableName());
    }

    /**
     * Orders routers only by how their source group compares with this node's group: sources
     * before it come first, then an equal source, then sources after it. Two sources on the same
     * side compare as equal.
     */
    public class RouterGroupComparator implements Comparator {
        ISymmetricEngine engine;
        String nodeGroupId;

        public RouterGroupComparator(ISymmetricEngine engine) {
            this.engine = engine;
            // The identity is read once at construction, so every comparison uses the same node
            // group.
            this.nodeGroupId = engine.getNodeService().findIdentity().getNodeGroupId();
        }

        public int compareRouters(Router r1, Router r2) {
            int c1 = Integer.signum(r1.getNodeGroupLink().getSourceNodeGroupId().compareTo(nodeGroupId));
            int c2 = Integer.signum(r2.getNodeGroupLink().getSourceNodeGroupId().compareTo(nodeGroupId));
            return Integer.compare(c1, c2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRouters((Router) o1, (Router) o2);
        }
    }
}
