/*
 * Builds a console screen for viewing and editing engine parameters that can be overridden in the
 * database, filtered by target, category, a text filter and a show-only-set toggle. init builds
 * the controls and grid once, and every later control change funnels into onRefresh. onRefresh
 * rereads parameters (except on its first call), picks each key's value for the selected target
 * level and rebuilds the grid rows. Each row's Overrides cell counts the stored overrides for its
 * key, plus the engine properties file value when that differs from the default, and opens
 * TargetsDialog to list them. Edits go through ScheduleEditorDialog or ParameterEditPopup, whose
 * callbacks lead back to onRefresh or to the dialog's own list; selectedTarget, selectedCategory,
 * databaseParameters and engineProperties carry the shared state between these paths.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ParametersPanel;
import com.norsator.symmetric.console.ui.common.ScheduleEditorDialog;

public class ParameterEditPanel extends ParametersPanel implements BeforeEnterObserver {
    
    /**
     * This panel's "<external id> only" label; refreshTargetList
     * compares against it to notice a changed external id.
     */
    protected String externalIdOnly;
    
    /**
     * Category chosen in the categories box; ALL means no tag filter is applied.
     */
    protected String selectedCategory;

    /**
     * Target level the grid shows and edits: ALL, the externalIdOnly label, or a node group id.
     * refreshTargetList sets its default and onTargetChanged updates it.
     */
    protected String selectedTarget;

    /**
     * Also marks whether init has run: it stays null until the first init builds the panel.
     */
    protected ComboBox<String> targetCombo;

    /**
     * Stored parameter rows across all targets, reread on each refresh after the first. The
     * Overrides column and the show-only-set filter match them by key.
     */
    protected List<DatabaseParameter> databaseParameters;
    
    /**
     * Lets the first onRefresh reuse the parameters init has just read instead of reading them
     * again.
     */
    protected boolean firstRefresh = true;
    
    /**
     * Name of the engine whose properties file was read into engineProperties; compared with the
     * current engine name to decide when to reload.
     */
    protected String engineName;
    
    /**
     * Values from that engine's properties file, or null when none was found, in which case no
     * file-based overrides are added.
     */
    protected TypedProperties engineProperties;
    
    /**
     * Cached by refreshTargetList; onTargetChanged uses it to decide whether picking the local
     * target forces the show-only-set filter on.
     */
    protected boolean registrationServer;

    public ParameterEditPanel(final ConsoleController controller, String description) {
        super(controller, description);
    }
    
    @Override
    public void init() {
        if (targetCombo == null) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            // Rereading first makes databaseParameters and the category list reflect the current
            // stored values.
            parameterService.rereadParameters();
            databaseParameters = parameterService.getDatabaseParametersForAll();            
            ALL = controller.getMessage("All");
            selectedCategory = ALL;

            HorizontalLayout firstPanel = new HorizontalLayout();
            showNonDefaultCheckbox = new Checkbox(controller.getMessage("Show only parameters that have been set"));
            firstPanel.add(showNonDefaultCheckbox);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, showNonDefaultCheckbox);
            content.add(firstPanel);
            
            HorizontalLayout secondPanel = new HorizontalLayout();
            secondPanel.setSpacing(true);
            targetCombo = new ComboBox<String>(controller.getMessage("Target Nodes"));
            secondPanel.add(targetCombo);          
            
            ComboBox<String> categories = new ComboBox<String>(controller.getMessage("Categories"));
            Set<String> allCategories = ParameterConstants.getAllParameterTags();
            Set<String> filteredCategories = new TreeSet<String>();
            TypedProperties allParams = parameterService.getAllParameters();
            Map<String, DefaultParameterParser.ParameterMetaData> map = ParameterConstants.getParameterMetaData();
            // Keeps a category only if it tags at least one current parameter marked database
            // overridable. A tag whose parameters are all file-only is dropped, so the box never
            // offers a category that would show an empty grid.
            for (String category : allCategories) {
                boolean matchFound = false;
                for (String key : allParams.stringPropertyNames()) {
                    DefaultParameterParser.ParameterMetaData param = map.get(key);
                    if (param != null && param.getTags().contains(category) && param.isDatabaseOverridable()) {
                        matchFound = true;
                        break;
                    }
                }
                if (matchFound) {
                    filteredCategories.add(category);
                }
            }            
            // ALL is added after the filtering so it is always offered; the TreeSet sorts it
            // together with the other names.
            filteredCategories.add(ALL);
            // The intersection casts make the lambdas Serializable, so the components can be
            // serialized along with the Vaadin session.
            categories.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filterText) -> isCategoryNotFilteredOut(item, filterText), filteredCategories);
            categories.setValue(ALL);
            secondPanel.add(categories);
            
            secondPanel.addAndExpand(new Span());
            
            TextField filterField = getFilterField();
            secondPanel.add(filterField);
            secondPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);
            
            columnVisibilityToggler = new ColumnVisibilityToggler();
            secondPanel.add(columnVisibilityToggler);
            secondPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            
            content.add(secondPanel);           
            generateGrid();
            content.addAndExpand(grid);
            // Listeners are attached only after the initial values are set, so setValue(ALL) above
            // does not trigger a refresh.
            categories.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
                onCategoryChanged(event);
            });
            
            // Fills the target box and selects its default before the target listener exists, so
            // this first setValue does not reach onTargetChanged.
            refreshTargetList();          
            targetCombo.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
                onTargetChanged(event);
            });            
            showNonDefaultCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
                onShowNonDefaultChanged(event);
            });
            loadEngineProperties();
        }
    }
    
    /**
     * Looks up the properties file for the current engine name and reads it into engineProperties;
     * when no file is found, engineProperties is left unchanged.
     */
    private void loadEngineProperties() {
        engineName = controller.getSymmetricEngine().getEngineName();
        File engineFile = PropertiesUtil.findPropertiesFileForEngineWithName(engineName);
        if (engineFile != null) {
            ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(engineFile, null);
            engineProperties = typedPropertiesFactory.reload(engineFile);
        }
    }

    @Override
    public String getTitleKey() {
        return "Configure Parameters";
    }
    
    /**
     * Rebuilds the choices only on the first call or when the external id label has changed;
     * otherwise the user's selection is kept. The local "<external id> only" entry always comes
     * first. A registration server, or a node with console.auth.config.client set to true, also
     * gets ALL and defaults to it. When the node service reports a registration server, every node
     * group id is listed as well. Other nodes default to the local entry.
     */
    protected void refreshTargetList() {
        String externalIdLabel = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
        if (selectedTarget == null || !externalIdLabel.equals(externalIdOnly)) {
            List<String> items = new ArrayList<String>();            
            externalIdOnly = controller.getSymmetricEngine().getParameterService().getExternalId() + " only";
            items.add(externalIdOnly);            
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            boolean clientConfig = parameterService.getString("console.auth.config.client", "false").equalsIgnoreCase("true");
            registrationServer = parameterService.isRegistrationServer();
            if (registrationServer || (!registrationServer && clientConfig)) {
                selectedTarget = ALL;
                items.add(ALL);
                INodeService nodeService = controller.getSymmetricEngine().getNodeService();
                if (nodeService.isRegistrationServer()) {
                    IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
                    List<NodeGroup> groups = configurationService.getNodeGroups();
                    for (NodeGroup group : groups) {
                        items.add(group.getNodeGroupId());
                    }            
                }                
            } else {
                selectedTarget = externalIdOnly;
            }
            // The box's items and value are replaced only when some candidate is missing from it;
            // if all candidates are already present, the box is left as it is.
            boolean isChanged = false;
            for (String item : items) {
                if (!targetCombo.getListDataView().contains(item)) {
                    isChanged = true;
                    break;
                }
            }
            if (isChanged) {
                targetCombo.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filterText) -> isItemNotFilteredOut(item, filterText), items);
                targetCombo.setValue(selectedTarget);
            }
        }
    }
    
    // Adds the engine properties file value as an override when it differs from the default
    protected void addOverrideParameter(List<DatabaseParameter> paramsForKey, String paramName, String defaultParamVal) {
        // Needs engineProperties loaded. The added entry carries the file's own external.id and
        // group.id and is flagged as coming from the engine file, which hides its Edit button in
        // TargetsDialog. Example: default "10000" with file value "5000" adds one entry; a file
        // value of "10000", or no key in the file, adds none.
        if (engineProperties != null && engineProperties.containsKey(paramName) && !engineProperties.get(paramName).equals(defaultParamVal)) {
            paramsForKey.add(new EngineFileParameter(paramName, engineProperties.get(paramName), engineProperties.get("external.id"), engineProperties.get("group.id"),true));
        }
    }

    @Override
    protected void addColumns() {
        // One cell per row, built by createOverridesComponent.
        grid.addComponentColumn((ValueProvider<ParameterRow, Component> & Serializable) (row -> createOverridesComponent(row))).setHeader(controller.getMessage("Overrides")).setFlexGrow(0).setWidth("95px");
    }

    /**
     * Chooses the editor from the key. A job key ending in .period.time.ms or .cron opens
     * ScheduleEditorDialog, with its first flag set for period keys and its second for cron keys;
     * for example, "job.x.cron" sets the second. Any other key opens ParameterEditPopup. Each
     * dialog's change callback passes the new value to the onRefresh consumer.
     */
    private void openEditDialog(DefaultParameterParser.ParameterMetaData param, String externalId, String nodeGroupId, String value, Consumer<String> onRefresh) {
        Dialog dialog = null;
        String paramKey = param.getKey();
        if (paramKey.startsWith("job.") && 
                (paramKey.endsWith(".period.time.ms") || paramKey.endsWith(".cron"))) {
            if (paramKey.endsWith(".period.time.ms")) {
                dialog = new ScheduleEditorDialog(controller, true, false, externalId, nodeGroupId, param, value) {
                    @Override
                    public void refresh(String value) {
                        onRefresh.accept(value);
                    };
                };
            } else {
                dialog = new ScheduleEditorDialog(controller, false, true, externalId, nodeGroupId, param, value) {
                    @Override
                    public void refresh(String value) {
                        onRefresh.accept(value);
                    };
                };
            }
        } else {
            dialog = new ParameterEditPopup(controller, param, externalId, nodeGroupId) {
                @Override
                public void onParameterChanged(TypedProperties oldParams, TypedProperties NewParams, String value) {
                    onRefresh.accept(value);
                };
            };
        }
        dialog.open();         
    }

    @Override
    public void onRefresh(Object ... params) {
        IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
        if (firstRefresh) {
            firstRefresh = false;
        } else {
            refreshTargetList();
            parameterService.rereadParameters();
            databaseParameters = parameterService.getDatabaseParametersForAll();
        }
        List<ParameterRow> items = new ArrayList<ParameterRow>();
        Map<String, DefaultParameterParser.ParameterMetaData> map = ParameterConstants.getParameterMetaData();
        map.putAll(ConsoleProperties.getDefaultParameters());
        TypedProperties all = parameterService.getAllParameters();
        TypedProperties levelProperties = new TypedProperties();
        // ALL reads the ALL/ALL level, and the local entry reads this node's own external id and
        // group. A group name reads the level with external id ALL inside that group.
        if (selectedTarget.equals(ALL)) {
            levelProperties = parameterService.getDatabaseParameters("ALL", "ALL");
        } else if (selectedTarget.equals(externalIdOnly)) {
            levelProperties = parameterService.getDatabaseParameters(parameterService.getExternalId(), parameterService.getNodeGroupId());
        } else {
            levelProperties = parameterService.getDatabaseParameters("ALL", selectedTarget);
        }
        Map<String, String> filteredProperties = new HashMap<String, String>();
        for (String key : all.stringPropertyNames()) {
            boolean add = true;
            DefaultParameterParser.ParameterMetaData param = map.get(key);
            if (!selectedCategory.equals(ALL) && (param == null || !param.getTags().contains(selectedCategory))) {
                add = false;
            }            
            if (add && CommonUiUtils.isFilteredOut(key, filterValue)) {
                add = false;
            }
            // With show-only-set on, a key stays only if it has a stored row at some target or its
            // engine file value differs from the default. Example: effective value "true", default
            // "true" and no stored rows drops the key.
            if (add && showNonDefaultCheckbox.getValue()) {
                List<DatabaseParameter> paramsForKey = databaseParameters.stream()
                        .filter(databaseParameter -> databaseParameter.getKey().equals(key))
                        .collect(Collectors.toList());
                String currentValue = all.get(key);
                // Reloads the file when the console has switched to another engine since it was
                // last read.
                if (!controller.getSymmetricEngine().getEngineName().equalsIgnoreCase(engineName)) {
                    loadEngineProperties();
                }
                if (currentValue != null && param != null && !currentValue.equalsIgnoreCase(param.getDefaultValue())) {
                    addOverrideParameter(paramsForKey, param.getKey(), param.getDefaultValue());
                }
                add = !paramsForKey.isEmpty();
            }
            // Metadata that marks a key as not database overridable hides it; keys without
            // metadata are kept.
            if (add && param != null && !param.isDatabaseOverridable()) {
                add = false;
            }
            if (add) {
                String value = all.get(key);
                if (levelProperties.containsKey(key)) {
                    value = levelProperties.get(key);
                }
                filteredProperties.put(key, value);
            }
        }
        // Iterating a TreeSet lists the rows in key order. A key without metadata gets a generated
        // overridable entry, unless it is a Java system property, in which case it is skipped.
        for (String key : new TreeSet<String>(filteredProperties.keySet())) {
            DefaultParameterParser.ParameterMetaData p = map.get(key);
            if (p == null && !System.getProperties().containsKey(key)) {
                p = new DefaultParameterParser.ParameterMetaData();
                p.setDatabaseOverridable(true);
                p.setKey(key);
            }
            if (p != null) {
                DefaultParameterParser.ParameterMetaData param = p;
                Button paramComponent = null;
                // The Edit link is created only for users with write privilege on this screen;
                // other users get a null component.
                if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
                    Button button = ButtonFactory.createLinkButton(controller.getMessage("Edit"));
                    button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                        editParameter(parameterService, param, filteredProperties, key, event);
                    });
                    paramComponent = button;
                }
                items.add(new ParameterRow(
                        param,
                        paramComponent,
                        filteredProperties.get(key)));
            }
        }
        grid.setItems(items);
    }
    
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // When the navigation is a browser refresh, rebuilds the grid from current data.
        if (event.isRefreshEvent()) {
            onRefresh();
        } 
    }

    /**
     * Turns selectedTarget into the external id and node group id the edit is written at. The
     * local entry uses this node's ids, ALL uses ALL/ALL, and a group uses ALL with that group.
     * After any change, the whole grid is rebuilt.
     */
    private void editParameter(IParameterService parameterService, DefaultParameterParser.ParameterMetaData param,
            Map filteredProperties, String key, ClickEvent<Button> event) {
        String externalId = null;
        String nodeGroupId = null;
        if (selectedTarget.equals(externalIdOnly)) {
            externalId = parameterService.getExternalId();
            nodeGroupId = parameterService.getNodeGroupId();
        } else if (selectedTarget.equals(ALL)) {
            externalId = "ALL";
            nodeGroupId = "ALL";
        } else {
            externalId = "ALL";
            nodeGroupId = selectedTarget;
        }
        openEditDialog(param, externalId, nodeGroupId, (String)filteredProperties.get(key), (value) -> {
            onRefresh();
        });
    }

    /**
     * Collects the stored rows for the key plus any differing engine file value. For example, two
     * stored rows and one file override give a link labelled 3 that opens TargetsDialog with those
     * three entries; with no entries, the cell is an empty span. The list is built per cell and
     * captured by the link's listener.
     */
    private Component createOverridesComponent(ParameterRow row) {
        List<DatabaseParameter> paramsForKey = databaseParameters.stream()
                .filter(param -> param.getKey().equals(row.getKey()))
                .collect(Collectors.toList());
        if (!controller.getSymmetricEngine().getEngineName().equalsIgnoreCase(engineName)) {
            loadEngineProperties();
        }
        addOverrideParameter(paramsForKey, row.getKey(), row.getDefaultValue());
        if (paramsForKey.size() > 0) {
            Button overrides = ButtonFactory.createLinkButton("" + paramsForKey.size(), (ComponentEventListener<ClickEvent<Button>> & Serializable) ((event) -> {
                openTargetsDialog(paramsForKey, row, event);
            }));
            overrides.setWidthFull();
            return overrides;     
        } else {
            return new Span();
        }
    }
    
    private void openTargetsDialog(List paramsForKey, ParameterRow row, ClickEvent<Button> event) {
        new TargetsDialog(paramsForKey, row).open();        
    }
    
    private static boolean isItemNotFilteredOut(String item, String filterText) {
        return !CommonUiUtils.isFilteredOut(item, filterText);        
    }

    private void onShowNonDefaultChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        onRefresh();        
    }

    /**
     * Ignores blank values such as a cleared box. On a node that is not a registration server,
     * picking the local entry turns show-only-set on, and the checkbox's own listener then
     * refreshes. Otherwise it refreshes directly, so each change causes one refresh.
     */
    private void onTargetChanged(AbstractField.ComponentValueChangeEvent<ComboBox<String>, String> event) {
        String selected = event.getValue();
        if (StringUtils.isNotBlank(selected)) {
            selectedTarget = selected;
            if (!registrationServer && externalIdOnly.equals(selected) && !showNonDefaultCheckbox.getValue()) {
                showNonDefaultCheckbox.setValue(true);
            } else {
                onRefresh();
            }
        }
    }

    private void onCategoryChanged(AbstractField.ComponentValueChangeEvent<ComboBox<String>, String> event) {
        // A cleared box falls back to ALL instead of filtering on an empty tag.
        selectedCategory = StringUtils.defaultIfBlank(event.getValue(), ALL);
        onRefresh();        
    }
    
    private static boolean isCategoryNotFilteredOut(String item, String filterText) {
        return !CommonUiUtils.isFilteredOut(item, filterText);        
    }
    
    /**
     * A DatabaseParameter with a flag marking its value as read from the engine properties file.
     * TargetsDialog gives flagged entries no Edit button and ignores them when deciding whether
     * Restore Default is enabled.
     */
    public static class EngineFileParameter extends DatabaseParameter {
        private boolean inEngineFile;

        public EngineFileParameter(String key, String value, String externalId, String nodeGroupId, boolean inEngineFile) {
            super(key, value, externalId, nodeGroupId);
            this.inEngineFile = inEngineFile;
        }

        public boolean isInEngineFile() {
            return inEngineFile;
        }

        public void setInEngineFile(boolean inEngineFile) {
            this.inEngineFile = inEngineFile;
        }
        
    }
    
    /**
     * Lists each target that holds a value for one parameter, with per-target editing and a
     * restore that deletes the key. It edits a local value map and the list it was given, and
     * closing it rebuilds the outer grid.
     */
    public class TargetsDialog extends ResizableDialog {
        
        private String parameterKey;
        
        private List<DatabaseParameter> parameters;
        
        private Grid<DatabaseParameter> targetsGrid;
        
        @SuppressWarnings("unchecked")
        public TargetsDialog(List<DatabaseParameter> params, ParameterRow paramRow) {            
            // Precondition: params is non-empty, since its first entry's key names the dialog and
            // drives every later action; createOverridesComponent opens it only when the list has
            // entries.
            super(controller.getMessage("Targets for Parameter: %s", params.get(0).getKey()));
            parameterKey = params.get(0).getKey();
            parameters = params;
            setHeight("400px");
            setWidth("660px");
            // Values are copied into a map keyed by parameter, so edits can change the shown value
            // without touching the DatabaseParameter objects.
            Map<DatabaseParameter, String> valueMap = new HashMap<DatabaseParameter, String>();
            for (DatabaseParameter param : params) {
                valueMap.put(param, param.getValue());
            }
            targetsGrid = new Grid();
            targetsGrid.setHeight("200px");
            targetsGrid.getStyle().set("margin-bottom", "16px");
            Binder<DatabaseParameter> targetsBinder = new Binder<DatabaseParameter>();
            targetsGrid.getEditor().setBinder(targetsBinder);
            targetsGrid.addColumn((ValueProvider<DatabaseParameter, Object> & Serializable) (parameter -> getExternalIdValue(parameter)))
                    .setHeader(controller.getMessage("External Id"));
            targetsGrid.addColumn((ValueProvider<DatabaseParameter, Object> & Serializable) (parameter -> getNodeGroupIdValue(parameter)))
                    .setHeader(controller.getMessage("Group Id"));
            targetsGrid.addColumn((ValueProvider<DatabaseParameter, Object> & Serializable) (parameter -> getValueForParameter(valueMap, parameter)))
                    .setHeader(controller.getMessage("Value"));            
            // The Edit column exists only for users with write privilege.
            if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
                targetsGrid.addComponentColumn((ValueProvider<DatabaseParameter, Component> & Serializable) (parameter -> createEditButton(paramRow, valueMap, parameter))).setWidth("70px").setFlexGrow(0);
            }
            for (Grid.Column<DatabaseParameter> column : targetsGrid.getColumns()) {
                column.setResizable(true);
            }
            Button restoreDefaultButton = new Button(controller.getMessage("Restore Default"), (ComponentEventListener<ClickEvent<Button>> & Serializable) (event -> onRestoreDefaultClicked(event)));
            // For writers, the button is enabled when at least one entry is not from the engine
            // file; for example, a list holding only the file value leaves it disabled.
            if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen") 
                    && params.stream().anyMatch(p -> !(p instanceof EngineFileParameter) || !((EngineFileParameter)p).isInEngineFile())) {
                restoreDefaultButton.setEnabled(true);
            } else {
                restoreDefaultButton.setEnabled(false);
                restoreDefaultButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
            refreshItems();
            add(targetsGrid);
            innerContent.expand(targetsGrid);
            Button okButton = new Button(controller.getMessage("OK"), new CloseButtonListener(this));            
            buildButtonFooter(restoreDefaultButton, okButton);
        }
        
        @Override
        protected boolean onClose() {
            // Rebuilds the outer grid so that edits made in this dialog show there.
            onRefresh();
            return true;
        }
        
        private void refreshItems() {
            targetsGrid.setItems(parameters);            
        }
        
        private void onRestoreDefaultClicked(ClickEvent<Button> event) {
            // Escape is turned off while the confirmation is open, so it cannot close this dialog
            // underneath; cancelling turns it back on.
            enableEscapeShortcut(false);
            new ConfirmDialog(controller.getMessage("Restore Parameter?"), controller.getMessage("Are you sure you want to restore the original value of this parameter?"),
                    controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) (confirmEvent -> {
                        onRestoreConfirmed(confirmEvent);
                        }), controller.getMessage("No"),
                        (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) (cancelEvent -> {
                            onRestoreCancelled(cancelEvent);
                        })).open();            
        }
        
        private void onRestoreCancelled(ConfirmDialog.CancelEvent e) {
            enableEscapeShortcut(true);            
        }

        private void onRestoreConfirmed(ConfirmDialog.ConfirmEvent e) {
            // Deletes the key through the parameter service and records an "Edit Parameter"
            // console event, passing this node id twice. It then rebuilds the outer grid and
            // closes.
            controller.getSymmetricEngine().getParameterService().deleteParameter(parameterKey);
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService()
                    .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Edit Parameter", nodeId, nodeId, null, parameterKey));
            onRefresh();
            close();
        }        

        private Button createEditButton(ParameterRow paramRow, Map valueMap, DatabaseParameter param) {
            // Entries read from the engine file return null, which leaves their cell empty, so
            // they cannot be edited here.
            if (param instanceof EngineFileParameter && ((EngineFileParameter)param).isInEngineFile()) {
                return null;
            } else {
                Button button = ButtonFactory.createLinkButton(controller.getMessage("Edit"), (ComponentEventListener<ClickEvent<Button>> & Serializable) (event -> onEditOverrideClicked(paramRow, param, valueMap, event)));
                return button;                    
            }
        }        

        private void onEditOverrideClicked(ParameterRow paramRow, DatabaseParameter param, Map valueMap,
                ClickEvent<Button> event) {
            // The edit is written at this entry's own external id and group. A non-null new value
            // updates the shown cell. A null value drops the entry from both the map and the list.
            // The grid reloads either way.
            openEditDialog(paramRow.getMetaData(), param.getExternalId(), param.getNodeGroupId(), (String) valueMap.get(param), (value) -> {
                if (value != null) {
                    valueMap.put(param, value);
                } else {
                    valueMap.remove(param);
                    parameters.remove(param);
                }
                refreshItems();
            });
        }

        private static Object getValueForParameter(Map valueMap, DatabaseParameter parameter) {
            return valueMap.get(parameter);            
        }

        private static Object getNodeGroupIdValue(DatabaseParameter parameter) {
            return parameter.getNodeGroupId();            
        }

        private static Object getExternalIdValue(DatabaseParameter parameter) {
            return parameter.getExternalId();            
        }
        
    }
       
}
