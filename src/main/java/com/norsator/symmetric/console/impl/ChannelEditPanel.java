/*
 * Provides the console screen for channels: a grid of node channels loaded from the configuration
 * service, where the user's privileges decide which grid actions are offered. Each refresh clears
 * the service cache and reloads the channels, narrowed by the search field when it holds text; a
 * "filter=" refresh parameter can preset that field. The toolbar opens two dialogs that use the
 * panel's controller. One reads the connected database and shows its tables grouped into
 * foreign-key segments. The other is a two-step wizard that gathers a group link, a reload channel
 * to copy and a channel count, asks the console service to balance channels, then refreshes this
 * grid.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.extension.IProgressListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * Grid panel whose rows are node channels, keyed and filtered by channelId.
 */
public class ChannelEditPanel extends AbstractGridPanel<NodeChannel> implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    public ChannelEditPanel(ConsoleController controller) {
        super("Channels group captured data by sets of tables that will be batched up together and "
                + "transported together.  Once an error occurs on a channel, in order to perserve "
                + "data consistency, data flow will stop until the error is resolved.  Other "
                + "channels will continue to be processed.  It is normally a good idea to put "
                + "related tables together in the same channel.  Channels can also be used to "
                + "segregate data so deadlocks can be avoided.", controller);
    }

    @Override
    public String getTitleKey() {
        return "Channels";
    }

    @Override
    public String getEditTitle() {
        // Format string with one %s slot for a string argument.
        return "Edit '%s' Channel";
    }

    @Override
    public String getNewTitle() {
        return "New Channel";
    }

    /**
     * Single place that maps a row to its id; getId delegates here.
     */
    protected String channelIdOf(NodeChannel item) {
        return item.getChannelId();
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        // Built on every call but placed in the layout only when experimental features are on.
        Button segmentButton = new Button(controller.getMessage("Table Segments..."));
        segmentButton.getStyle().set("margin", "4px");
        // The intersection cast makes the lambda serializable, so the listener can be serialized
        // with its component; every listener in this file uses the same cast.
        segmentButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            TableSegmentWindow window = new TableSegmentWindow(controller, "Table Segments",
                    "Tables with with a foreign key relationship should generally be located in the same channel.  The following tree is a grouping of the tables found in the connected database by foreign key relationships.");
            window.open();
        });
        if (controller.isExperimentOn()) {
            buttonLayout.add(segmentButton);
        }
        
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            ChannelAutoCreateDialog autoCreateWindow = new ChannelAutoCreateDialog();
            autoCreateWindow.show();
        });
        
        // Write privilege decides whether the button works and read privilege whether it is shown.
        // A role with read but not write sees it disabled, with its role named in the tooltip; a
        // role with neither never sees it.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Channels")) {
            autoCreateButton.setEnabled(true);
        } else {
            autoCreateButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Channels")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected AbstractEditForm<NodeChannel> createForm(boolean newItemFlag, boolean deleteFlag) {
        // Passes the current selection, so the form gets whatever rows are selected when it is
        // created.
        return new ChannelForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public void onRefresh(Object... params) {
        // Only a String first parameter is examined. With limit -1 the split keeps empty parts, so
        // "filter=" yields ["filter", ""] and empties the search field, and "filter=a=b" yields
        // ["filter", "a", "b"], of which only "a" is used.
        if (params != null && params.length > 0 && params[0] != null && params[0] instanceof String) {
            String[] paramVals = ((String) params[0]).split("=", -1);
            if (paramVals[0].equals("filter")) {
                searchField.setValue(paramVals[1]);
            }
        }
        super.onRefresh(params);
    }

    @Override
    protected void initGrid() {
        grid = new Grid<NodeChannel>(NodeChannel.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        // Cleared first so the reload below reads current configuration rather than cached
        // channels.
        configurationService.clearCache();
        if (itemList != null) {
            itemList.clear();
        }
        String searchValue = searchField.getValue();
        // Null, empty and whitespace-only searches all count as blank and show every channel;
        // otherwise only channels that isFilteredOut does not reject on their channel id are kept.
        if (!StringUtils.isBlank(searchValue)) {
            itemList = new ArrayList<NodeChannel>();
            List<NodeChannel> allNodeChannels = configurationService.getNodeChannels(false);
            for (NodeChannel nodeChannel : allNodeChannels) {
                if (!CommonUiUtils.isFilteredOut(nodeChannel.getChannelId(), searchValue)) {
                    itemList.add(nodeChannel);
                }
            }
        } else {
            itemList = configurationService.getNodeChannels(false);
        }

        updateItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
        // With nothing selected, deletion is refused and no tooltip text is added.
        if (!grid.getSelectedItems().isEmpty()) {
            // Rows are checked in order and the first failing row ends the loop, so the tooltip
            // holds exactly one reason: missing write privilege first, then a channel in use, then
            // a protected system channel.
            for (NodeChannel nodeChannel : grid.getSelectedItems()) {
                Channel channel = nodeChannel.getChannel();
                if (!controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
                    tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
                    return false;
                }
                if (configurationService.isChannelInUse(channel.getChannelId()) == true) {
                    tooltip.append(String.format("Channel '%s' is in use.", channel.getChannelId()));
                    return false;
                }
                // These five channel ids can never be deleted, whether or not they are in use.
                if (channel.getChannelId().equals("config")
                        || channel.getChannelId().equals("system")
                        || channel.getChannelId().equals("reload")
                        || channel.getChannelId().equals("heartbeat")
                        || channel.getChannelId().equals("filesync")) {
                    tooltip.append(
                            String.format("The system channel '%s' can never be deleted.", channel.getChannelId()));
                    return false;

                }
            }

        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
            return true;
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                controller.getConsoleUser().getRole()));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Channels Screen")) {
            return true;
        } else {
            // Unlike the new-item check, a null role is shown as "unknown" in this tooltip.
            String consoleRoleId = "unknown";

            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                    consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Read privilege is enough here; the write checks above gate each action separately.
        if (controller.getConsoleUser().hasPrivilegeRead("Channels Screen")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "channelId";
    }

    @Override
    protected String[] getFilterColumns() {
        String columns[] = { "channelId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so the entries below give the grid columns their
        // order, and each value is the localized header.
        Map<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("channelId", controller.getMessage("Channel Id"));
        columns.put("enabled", controller.getMessage("Enabled"));
        columns.put("processingOrder", controller.getMessage("Processing Order"));
        columns.put("batchAlgorithm", controller.getMessage("Batch Algorithm"));
        columns.put("reloadFlag", controller.getMessage("Reload Channel"));
        columns.put("fileSyncFlag", controller.getMessage("File Sync Channel"));
        columns.put("maxBatchSize", controller.getMessage("Max. Batch Size"));
        columns.put("maxBatchToSend", controller.getMessage("Max. Batch to Send"));
        columns.put("maxDataToRoute", controller.getMessage("Max. Data to Route"));
        columns.put("maxKBytesPerSecond", controller.getMessage("Max. KB/s"));
        columns.put("useOldDataToRoute", controller.getMessage("Use Old Data to Route"));
        columns.put("useRowDataToRoute", controller.getMessage("Use Row Data to Route"));
        columns.put("usePkDataToRoute", controller.getMessage("Use Primary Key (PK) Data to Route"));
        columns.put("containsBigLob", controller.getMessage("Contains Lob or Wide Row Data"));
        columns.put("dataLoaderType", controller.getMessage("Data Loader Type"));
        columns.put("queue", controller.getMessage("Queue Name"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // Every key hidden here must also appear in getVisibleGridColumns, because getColumnByKey
        // returns null for an unknown key and the setVisible call would then throw.
        grid.getColumnByKey("enabled").setVisible(false);
        grid.getColumnByKey("reloadFlag").setVisible(false);
        grid.getColumnByKey("fileSyncFlag").setVisible(false);
        grid.getColumnByKey("useOldDataToRoute").setVisible(false);
        grid.getColumnByKey("useRowDataToRoute").setVisible(false);
        grid.getColumnByKey("usePkDataToRoute").setVisible(false);
        grid.getColumnByKey("containsBigLob").setVisible(false);
        grid.getColumnByKey("dataLoaderType").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        // Relative link to the user guide section on channels.
        return "/doc/html/user-guide.html#_channels";
    }

    @Override
    protected String getId(NodeChannel item) {
        return channelIdOf(item);
    }

    /**
     * Window that shows the tables grouped into segments by foreign key relationships
     */
    @SuppressWarnings("serial")
    class TableSegmentWindow extends BaseDialog {

        private static final long serialVersionUID = 1L;

        String nameProperty = "name";
        
        private final VerticalLayout contentLayout;
        
        /**
         * The content layout holding the tree is added before the description span, so the tree
         * sits above the text.
         */
        public TableSegmentWindow(ConsoleController controller, String titleKey, String descriptionKey) {
            super(controller, titleKey);
            this.setWidth("425px");
            this.setCloseOnEsc(true);
            this.setCloseOnOutsideClick(true);
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            contentLayout = new VerticalLayout();
            layout.add(contentLayout);
            layout.add(new Span(controller.getMessage(descriptionKey)));
            // The tree is built in the constructor, so the database is read each time this window
            // is created, not when it is opened.
            buildTree();
        }

        private void buildTree() {
            TreeGrid<String> tree = new TreeGrid<String>();
            // Each tree item is a plain string, rendered as a Span in one hierarchy column.
            tree.addComponentHierarchyColumn((ValueProvider<String, Span> & Serializable) value->new Span(value));
            
            tree.setDataProvider(createTreeDataProvider());
            // Depth 0 expands only the root segment nodes, so every segment opens showing its
            // table names without expanding further.
            tree.expandRecursively(tree.getTreeData().getRootItems(), 0);
            contentLayout.add(tree);
        }

        private TreeDataProvider<String> createTreeDataProvider() {
            TreeData<String> treeData = new TreeData<>();
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
            // Reads the database model from the engine's platform, passing null for all three
            // arguments.
            Database db = platform.readDatabase(null, null, null);
            Table[] tables = db.getTables();
            List<Table> tableList = new ArrayList<Table>();
            IParameterService parameterService = engine.getParameterService();
            String cfgPrefix = parameterService.getString("sync.table.prefix");
            for (Table table : tables) {
                // Tables whose names begin with the configured prefix and an underscore, in any case,
                // are left out of the segments. Example: with prefix "sym", "SYM_CHANNEL" is skipped.
                if (StringUtils.isBlank(cfgPrefix) || !StringUtils.startsWithIgnoreCase(table.getName(), cfgPrefix + "_")) {
                    tableList.add(table);
                }
            }
            
            // The kept tables are turned back into an array because buildSegments takes an array;
            // each inner list it returns becomes one segment.
            tables = tableList.toArray(new Table[tableList.size()]);
            List<List<Table>> segments = TableSegmentBuilder.buildSegments(tables);

            // Labels are 1-based: the first list becomes "Segment 1". Because items are strings,
            // every segment label and table name must be unique in the tree, as TreeData rejects
            // an item it already holds.
            for (int i = 0; i < segments.size(); i++) {
                String parent = "Segment " + (i + 1);
                treeData.addItem(null, parent);
                for (int j = 0; j < segments.get(i).size(); j++) {
                    List<Table> segment = segments.get(i);
                    treeData.addItem(parent, segment.get(j).getName());
                }
            }

            return new TreeDataProvider<>(treeData);
        }

    }
    
/**
 * Inner wizard dialog; it is not static, so its field initializers and listeners use the enclosing
 * panel's controller and can call the panel's onRefresh.
 */
@SuppressWarnings("serial")
class ChannelAutoCreateDialog extends ResizableDialog {

    private static final long serialVersionUID = 1L;
    
    /**
     * The components below are created lazily on first display and then reused, so their values
     * survive moving back and forth between screens.
     */
    VerticalLayout layout;
    Select<NodeGroupLink> groupSelect;
    Checkbox splitLargeTablesCheckbox;
    Select<String> channelSelect;
    TextField channelCountField;
    Binder<String> binder;

    /**
     * Field initializers run before the constructor body, so these buttons and the subheader
     * already exist when the constructor wires them up.
     */
    Button nextButton = new Button(controller.getMessage("Next"));
    Button previousButton = new Button(controller.getMessage("Previous"));
    Button finishButton = new Button(controller.getMessage("Finish"));
    Span subHeader = ButtonFactory.createSubHeader(controller, controller.getMessage("Automatically create channels for:"));

    public ChannelAutoCreateDialog() {
        super(controller.getMessage("Auto Create Channels"));
        this.setHeight("480px");
        this.setWidth("580px");
        layout = new VerticalLayout();
        layout.setSizeFull();

        innerContent.add(subHeader);
        // The wizard starts on the first screen, where Previous has nowhere to go and Finish is
        // not offered yet.
        previousButton.setEnabled(false);
        finishButton.setVisible(false);
        nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Next always builds the second screen; Finish becomes visible only from here, so the
        // binder exists before Finish can be clicked.
        nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            buildSecondScreen();
            nextButton.setVisible(false);
            previousButton.setEnabled(true);
            finishButton.setVisible(true);
        });
        // Previous rebuilds the first screen from the cached group select and checkbox, keeping
        // the earlier choices.
        previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            buildFirstScreen();
            nextButton.setVisible(true);
            previousButton.setEnabled(false);
            finishButton.setVisible(false);
        });
        finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Nothing happens until the channel count passes the binder's converter and range
            // check.
            if (binder.validate().isOk()) {
                WorkerDialog<Object> dialog = new WorkerDialog<Object>(controller.getMessage("Balancing Channels..."), new WorkerDialog.Worker<Object>(){
                    @Override
                    public Object doWork() {
                        NodeGroupLink groupLinkSelection = groupSelect.getValue();
                        // parseInt cannot fail here because validation has already accepted the
                        // text as an integer from 2 to 100. The selected link supplies the source
                        // and target node group ids.
                        controller.getProConsoleService().balanceChannelsForInitialLoad(groupLinkSelection.getSourceNodeGroupId(), 
                                groupLinkSelection.getTargetNodeGroupId(), Integer.parseInt(channelCountField.getValue()), 
                                channelSelect.getValue(), splitLargeTablesCheckbox.getValue(), controller.getConsoleUser().getUserId(), 
                                new IProgressListener(){
                            @Override
                            public void checkpoint(String engineName, int stepNumber, int totalSteps) {
                                ((MainWindow)controller).updateChannelBalanceProgress(engineName, stepNumber, totalSteps);
                            }
                        });
                        return null;
                    }
                    @Override
                    public void doUI(Object data)  {                    
                        // Records a "Channels Rebalanced" console event for the current user,
                        // using the local node id in both node fields.
                        String nodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                                "Channels Rebalanced", nodeId, nodeId, null, null));
                        // Calls the enclosing panel's onRefresh with no parameters, so the search
                        // field keeps its current value while the grid reloads.
                        onRefresh();
                    }
                }, controller.getBackgroundRefresherService(), controller.getMessage("Failed to balance channels"));
                dialog.show();
                // The wizard closes right after the worker dialog is shown; results reach the user
                // through that dialog and the refreshed grid.
                close();
            }
        });
        
        Button cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
        
        innerContent.add(layout);
        innerContent.expand(layout);

        // One footer holds all four buttons; Next, Previous and Finish are switched by visibility
        // and enabled state, never removed.
        buildButtonFooter(cancelButton, previousButton, nextButton, finishButton);
        buildFirstScreen();
    }
    
    private void buildFirstScreen() {
        // Clears the shared layout first, because both screens add their components to the same
        // layout.
        layout.removeAll();
        subHeader.setText(controller.getMessage("Automatically create channels for:"));
        // The group links are queried only while no select exists. When none are found, Next is
        // disabled with a tooltip and an error shown, and the select stays null.
        if (groupSelect == null) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            List<NodeGroupLink> groupLinks = engine.getConfigurationService()
                    .getNodeGroupLinksFor(engine.getParameterService().getNodeGroupId(), false);
            if (groupLinks.isEmpty()) {
                nextButton.setEnabled(false);
                nextButton.getElement().setAttribute("title", controller.getMessage("No group links were found"));
                Span errorSpan = ButtonFactory.getErrorSpan();
                errorSpan.setText(controller.getMessage("No group links were found"));
                layout.add(errorSpan);
            } else {
                groupSelect = new Select<NodeGroupLink>();
                groupSelect.setItems(groupLinks);
                groupSelect.setWidth("24em");
                groupSelect.setValue(groupLinks.isEmpty() ? null : groupLinks.get(0));
                groupSelect.setEmptySelectionAllowed(false);
                layout.add(groupSelect);
            } 
        } else {
            layout.add(groupSelect);
        }
        Span spacer = new Span();
        spacer.setHeight("1px");
        layout.add(spacer);
        // Created once, so its checked state is kept when the user returns from the second screen.
        if (splitLargeTablesCheckbox == null) {
            splitLargeTablesCheckbox = new Checkbox(controller.getMessage("Split up extracting of large tables"));
        }
        layout.addAndExpand(splitLargeTablesCheckbox);
    }

    private void buildSecondScreen() {
        layout.removeAll();
        subHeader.setText(controller.getMessage("How many parallel channels?"));
        FormLayout fieldLayout = new FormLayout();
        if (channelSelect == null) {
            // Only channels whose reload flag is set are offered as the channel to copy from.
            List<String> channelIds = new ArrayList<String>();
            Map<String, Channel> channels = 
                    controller.getSymmetricEngine().getConfigurationService().getChannels(false);
            for (Channel channel : channels.values()) {
                if (channel.isReloadFlag()) {
                    channelIds.add(channel.getChannelId());
                }
            }
            // Natural String order is case-sensitive: ["reload", "a_reload", "Z"] sorts to ["Z",
            // "a_reload", "reload"], and the first entry becomes the default choice.
            channelIds.sort(new Comparator<String>() {
                public int compareStrings(String s1, String s2) {
                    return s1.compareTo(s2);
                    }

                @Override
                public int compare(String s1, String s2) {
                   return compareStrings(s1, s2);
                }
            });
            // With no reload channels, Finish is disabled with a tooltip and an error message is
            // shown instead of a select.
            if (channelIds.isEmpty()) {
                finishButton.setEnabled(false);
                finishButton.getElement().setAttribute("title", controller.getMessage("No channels were found"));
                Span errorSpan = ButtonFactory.getErrorSpan();
                errorSpan.setText(controller.getMessage("No channels were found"));
                layout.add(errorSpan);
            } else {
                channelSelect = new Select<String>();
                channelSelect.setItems(channelIds);
                channelSelect.setLabel(controller.getMessage("Copy from channel:"));
                channelSelect.setValue(channelIds.isEmpty() ? null : channelIds.get(0));
                channelSelect.setEmptySelectionAllowed(false);
                fieldLayout.add(channelSelect);
            } 
        } else {
            fieldLayout.add(channelSelect);
        }

        // The count field and its binder are created together, once, so a value typed earlier
        // stays in the field and is validated again on Finish.
        if (channelCountField == null) {
            channelCountField = new TextField(controller.getMessage("Number of channels:"));
            
            // No bean is set on the binder in this code; it is used through validate() to check
            // the text field.
            binder = new Binder<String>();
            // The converter runs first and rejects text that is not an integer; the validator then
            // accepts 2 to 100 inclusive, so "5" passes while "1", "101" and "abc" all show the
            // same message.
            binder.forField(channelCountField)
            .withConverter(
                    new StringToIntegerConverter(controller
                            .getMessage("Number of channels must be an integer between 2 and 100")))
            .withValidator(value -> value != null && value >= 2 && value <= 100,
                    controller.getMessage("Number of channels must be an integer between 2 and 100"))
            .bind(value -> Integer.parseInt(value),
                    (val, newVal) ->  {val = String.valueOf(val);});
        }
        fieldLayout.add(channelCountField);
        layout.addAndExpand(fieldLayout);
    }
}
}
