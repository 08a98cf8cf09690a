/*
 * Shows the engine's staged resources as a lazily expanded tree grid and lets users with the right
 * privileges refresh, clear, test, download, edit and remove them. init builds the widgets once.
 * onRefresh rebuilds the tree: it gets the staging manager's resource paths, nests them with
 * buildNodes, filters them with filterNode against filterText, and hands refreshGrid a new data
 * provider. The treeData, visibleNodes and expandedNodes fields are shared by refresh, the expand
 * and collapse listeners and the filter, so init must run before the first onRefresh. Selecting a
 * leaf enables the file buttons; the Run Now worker and the edit dialog are inner classes that
 * call back into the screen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.FormDialog;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.norsator.symmetric.stage.EncryptedStagedResource;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.io.stage.StagingManager;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Members such as controller, content, log and notification are used here without being declared,
 * so they come from the supertypes.
 */
public class StagingAreaScreen extends PanelLayout
                implements TitleKeyed, ConsoleView {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the note that the Stage Management job has not run, plus a Run Now button for
         * users who may run jobs. It starts hidden, and onRefresh shows it only while the job's
         * last execution time is zero or less.
         */
        HorizontalLayout jobStatusLayout;
        HorizontalLayout buttonLayout;
        /**
         * Also acts as the guard in init: while it is null the screen has not been built, and once
         * it is set a later init call adds nothing.
         */
        TreeGrid<ConfigTreeNode> treeGrid;
        /**
         * Backing data that populateTree and the expand and collapse listeners change in place;
         * refreshGrid wraps it in a new provider each time so the grid shows those changes.
         */
        TreeData<ConfigTreeNode> treeData = new TreeData<>();
        /**
         * Nodes that pass the filter because they match, descend from a match or are direct
         * children kept by the filter. It is rebuilt on every refresh, and the expand listener
         * adds only children found here.
         */
        Set<ConfigTreeNode> visibleNodes;
        /**
         * Insertion-ordered set of the nodes the user has expanded, so parents come before the
         * children opened under them. refreshGrid re-expands these after each provider swap;
         * onRefresh empties it, and the filter drops nodes it hides.
         */
        Set<ConfigTreeNode> expandedNodes;
        Button downloadButton;
        Button editButton;
        Button removeButton;
        /**
         * Last value of the filter field; filterNode reads it on every refresh, so typing does not
         * change the tree until onRefresh runs.
         */
        String filterText = "";
        /**
         * Link wrapper around the download button. refreshDownloadLink replaces it on each leaf
         * selection with one whose handler is bound to that item.
         */
        Anchor downloadAnchor;

        public StagingAreaScreen(final ConsoleController controller) {
                // Only stores the controller and the help text; every widget is built later in
                // init.
                super(controller, null,
                                "The staging area is where data is extracted to (outgoing) and where data is transported to (incoming) when stream.to.file.enabled is enabled.  stream.to.file.threshold.bytes controls the size the payload must be before it will be flushed to the file system.");
        }

        @Override
        public void init() {
                // Builds the screen once. treeGrid is assigned inside this block, so a repeated
                // init call leaves the existing widgets and listeners as they are.
                if (treeGrid == null) {
                        String directory = controller.getSymmetricEngine().getParameterService().getString("staging.dir");
                        // Falls back to the JVM temp directory property when the staging.dir
                        // parameter is null or empty.
                        if (StringUtils.isEmpty(directory)) {
                                directory = System.getProperty("java.io.tmpdir");
                        }
                        final Span directorySpan = new Span(controller.getMessage("Staging directory: %s", directory));
                        content.add(directorySpan);

                        jobStatusLayout = new HorizontalLayout();
                        Span jobSpan = new Span(controller.getMessage("The Stage Management job has not run."));
                        jobStatusLayout.add(jobSpan);
                        jobStatusLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, jobSpan);
                        ConsoleUser user = controller.getConsoleUser();
                        // Only write privilege on Run Jobs creates the Run Now button; other users
                        // see just the status note.
                        if (user.hasPrivilegeWrite("Run Jobs")) {
                                Button runButton = new Button(controller.getMessage("Run Now"));
                                runButton.addClickListener(e -> {
                                        String jobName = "Stage Management";
                                        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
                                        IJob job = jobManager.getJob(jobName);
                                        // Checks the running flag before opening the worker
                                        // dialog. RunStagingJobTask checks it again in the
                                        // background, which covers a job that starts after this
                                        // check.
                                        if (!job.isRunning()) {
                                                new WorkerDialog<Boolean>(String.format("Running %s...", jobName),
                                                                new RunStagingJobTask(jobName), controller.getBackgroundRefresherService()).show();
                                                // Log Console Event
                                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                                // Records the manual run with this node as both
                                                // source and target and the job name as detail. The
                                                // event is logged as soon as the dialog is shown,
                                                // before the job finishes.
                                                controller.getConsoleEventService()
                                                                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Run Job Now", nodeId,
                                                                                nodeId, null, jobName));
                                        } else {
                                                notification("Cannot invoke the job.  It is already running.");
                                        }
                                });
                                jobStatusLayout.add(runButton);
                        }
                        // Stays hidden until onRefresh reads the job's last execution time.
                        jobStatusLayout.setVisible(false);
                        content.add(jobStatusLayout);

                        buttonLayout = new HorizontalLayout();
                        buttonLayout.setSpacing(true);
                        Button refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
                        // Rebuilds the tree from the staging manager's current paths and keeps the
                        // current filter text.
                        refreshButton.addClickListener(e -> {
                                onRefresh();
                        });

                        buttonLayout.add(refreshButton);

                        String role = user.getRole();

                        // Read privilege shows the button. Without write privilege it stays
                        // visible but disabled, with a tooltip naming the role; each action below
                        // follows the same rule.
                        if (user.hasPrivilegeRead("Clear Staging")) {
                                Button clearStagingButton = new Button("Clear Staging");
                                clearStagingButton.addClickListener(e -> {
                                        new ConfirmDialog(controller.getMessage("Confirm"),
                                                        "All staged resources that are not currently being written to will be removed.  Are you sure you want to do this?",
                                                        controller.getMessage("Ok"), e2 -> {
                                                                // Runs only after the user confirms with OK.
                                                                // clean(0) is called on the UI thread, and its
                                                                // returned count is formatted as a file size for
                                                                // both the event detail and the notification.
                                                                IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
                                                                /*
                                                                 * age of zero means clean everything that hasn't already been removed
                                                                 */
                                                                long count = stagingManager.clean(0);
                                                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                                                controller.getConsoleEventService()
                                                                                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                                                                                "Clear staging", nodeId, nodeId, null,
                                                                                                controller.getMessage("Size of space cleared: %s",
                                                                                                                ButtonFactory.formatFileSize(count))));
                                                                // Refreshes before notifying so the tree no longer
                                                                // lists the removed resources when the message
                                                                // appears.
                                                                onRefresh();
                                                                notification("Size of space cleared: %s", ButtonFactory.formatFileSize(count));
                                                        }, controller.getMessage("Cancel"), e2 -> {
                                                        }).open();
                                });
                                buttonLayout.add(clearStagingButton);

                                if (!user.hasPrivilegeWrite("Clear Staging")) {
                                        clearStagingButton.setEnabled(false);
                                        clearStagingButton.getElement().setAttribute("title",
                                                        controller.getMessage(
                                                                        "Your role '%s' does not have the privileges needed for this action.", role));
                                }
                        }

                        // Opens a separate test panel and follows the same read and write
                        // privilege rule as Clear Staging.
                        if (user.hasPrivilegeRead("Test Staging")) {
                                Button testStagingButton = new Button("Test Staging");
                                testStagingButton.addClickListener(e -> {
                                        new StagingTestPanel(controller).open();
                                });
                                buttonLayout.add(testStagingButton);

                                if (!user.hasPrivilegeWrite("Test Staging")) {
                                        testStagingButton.setEnabled(false);
                                        testStagingButton.getElement().setAttribute("title",
                                                        controller.getMessage(
                                                                        "Your role '%s' does not have the privileges needed for this action.", role));
                                }
                        }

                        boolean downloadButtonVisible = user.hasPrivilegeRead("Download Staging Files");
                        boolean editButtonVisible = user.hasPrivilegeRead("Edit Staging Files");
                        boolean removeButtonVisible = user.hasPrivilegeRead("Remove Staging Files");
                        // The separator and the tree's selection listener both need at least one
                        // of the three file buttons to be visible.
                        boolean rightButtonGroupVisible = downloadButtonVisible || editButtonVisible || removeButtonVisible;

                        if (rightButtonGroupVisible) {
                                // Add a vertical rule to separate the left and right buttons
                                Span separator = new Span();
                                separator.setClassName("vrule");
                                separator.setWidth(null);
                                separator.setHeight("100%");
                                buttonLayout.add(separator);
                        }

                        downloadButton = new Button("Download");
                        downloadButton.setVisible(downloadButtonVisible);
                        // Starts disabled; only the selection listener enables it, and only for a
                        // leaf when the user has write privilege.
                        downloadButton.setEnabled(false);
                        boolean downloadButtonEnabled = user.hasPrivilegeWrite("Download Staging Files");
                        if (!downloadButtonEnabled) {
                                downloadButton.getElement().setAttribute("title", controller
                                                .getMessage("Your role '%s' does not have the privileges needed for this action.", role));
                        }
                        // Only logs the download; the file itself is served by the handler that
                        // refreshDownloadLink attaches to the anchor. It reads the first selected
                        // item, which exists in the case where the selection listener enabled the
                        // button.
                        downloadButton.addClickListener(e -> {
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                controller.getConsoleEventService()
                                                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Download staging file", nodeId,
                                                                nodeId, null, treeGrid.getSelectedItems().iterator().next().getName()));
                        });

                        // Starting anchor that gives the button its place in the row;
                        // refreshDownloadLink inserts each replacement at editButton's index so it
                        // stays in the same spot.
                        downloadAnchor = new Anchor();
                        downloadAnchor.add(downloadButton);
                        buttonLayout.add(downloadAnchor);

                        editButton = new Button("Edit");
                        editButton.setVisible(editButtonVisible);
                        editButton.setEnabled(false);
                        boolean editButtonEnabled = user.hasPrivilegeWrite("Edit Staging Files");
                        if (!editButtonEnabled) {
                                editButton.getElement().setAttribute("title", controller
                                                .getMessage("Your role '%s' does not have the privileges needed for this action.", role));
                        }
                        editButton.addClickListener(e -> {
                                // The file size is checked against staging.screen.edit.max.bytes
                                // before any content is loaded into a text area. With a limit of
                                // 1000, a 1000-byte file opens in the editor and a 1001-byte file
                                // only shows the notice.
                                IStagedResource resource = findResource(treeGrid.getSelectedItems().iterator().next());
                                if (resource
                                                .getSize() <= controller.getSymmetricEngine().getParameterService()
                                                                .getLong("staging.screen.edit.max.bytes")) {
                                        new EditStagedFileDialog(controller, resource).open();
                                } else {
                                        CommonUiUtils.notify(controller
                                                        .getMessage("The selected file is too large to be edited via the web console."));
                                }
                        });
                        buttonLayout.add(editButton);

                        removeButton = new Button("Remove");
                        removeButton.setVisible(removeButtonVisible);
                        removeButton.setEnabled(false);
                        boolean removeButtonEnabled = user.hasPrivilegeWrite("Remove Staging Files");
                        if (!removeButtonEnabled) {
                                removeButton.getElement().setAttribute("title", controller
                                                .getMessage("Your role '%s' does not have the privileges needed for this action.", role));
                        }
                        removeButton.addClickListener(e -> {
                                new ConfirmDialog(controller.getMessage("Confirm"), "Are you sure you want to remove the selected file?",
                                                controller.getMessage("Ok"), e1 -> {
                                                        // The cast gives access to removeResourcePath. The
                                                        // path is dropped from the manager's references
                                                        // first, then the resource found under it is
                                                        // deleted.
                                                        StagingManager stagingManager = (StagingManager) controller.getSymmetricEngine()
                                                                        .getStagingManager();
                                                        // A leaf's name is its full slash-joined path, which
                                                        // is also the key findResource passes to the staging
                                                        // manager.
                                                        String filePath = treeGrid.getSelectedItems().iterator().next().getName();
                                                        IStagedResource resource = stagingManager.find(filePath);
                                                        stagingManager.removeResourcePath(filePath);
                                                        resource.delete();
                                                        String nodeId = controller.getSymmetricEngine().getNodeId();
                                                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                                                        controller.getConsoleUser().getUserId(), "Remove staging file", nodeId, nodeId, null,
                                                                        filePath));
                                                        // Rebuilds the tree so the removed path is no longer
                                                        // shown.
                                                        onRefresh();
                                                }, controller.getMessage("Cancel"), e1 -> {
                                                }).open();
                        });
                        buttonLayout.add(removeButton);

                        // The empty expanding span pushes the filter field to the far right of the
                        // button row.
                        buttonLayout.addAndExpand(new Span());

                        TextField filterField = new TextField();
                        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
                        filterField.setPlaceholder("Filter Files");
                        // LAZY mode with a 200 ms timeout fires a value change only once typing
                        // pauses for 200 ms, so a keystroke does not trigger a full refresh each
                        // time.
                        filterField.setValueChangeMode(ValueChangeMode.LAZY);
                        filterField.setValueChangeTimeout(200);
                        buttonLayout.add(filterField);
                        content.add(buttonLayout);

                        treeGrid = new TreeGrid<>();
                        // The hierarchy column supplies the expand toggles. It shows an icon
                        // chosen by node type and only the last path segment: a node named a/b/c
                        // shows c, and a name without a slash shows as is.
                        treeGrid.addComponentHierarchyColumn(configTreeNode -> {
                                HorizontalLayout cell = new HorizontalLayout();
                                Image icon;
                                if (configTreeNode.getType().equals("resource")) {
                                        icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/text.png");
                                } else {
                                        icon = ButtonFactory.createImage(controller.getContextPath(), "/icons/folder.png");
                                }
                                cell.add(icon);
                                String name = configTreeNode.getName();
                                if (name.lastIndexOf("/") != -1) {
                                        name = name.substring(name.lastIndexOf("/") + 1);
                                }
                                cell.add(new Span(name));
                                return cell;
                        }).setHeader("");
                        // Each data column looks up the resource by node name. Folder and
                        // placeholder nodes get null from findResource and show an empty cell, and
                        // every rendered cell queries the staging manager again.
                        treeGrid.addColumn(configTreeNode -> {
                                IStagedResource resource = findResource(configTreeNode);
                                if (resource != null) {
                                        return resource.isFileResource() ? "File" : "Memory";
                                }
                                return "";
                        }).setHeader("Type");
                        treeGrid.addColumn(configTreeNode -> {
                                IStagedResource resource = findResource(configTreeNode);
                                if (resource != null) {
                                        return resource.getState().name();
                                }
                                return "";
                        }).setHeader("Status");
                        treeGrid.addColumn(configTreeNode -> {
                                IStagedResource resource = findResource(configTreeNode);
                                if (resource != null) {
                                        return resource.getSize();
                                }
                                return "";
                        }).setHeader("Byte Count");
                        treeGrid.addColumn(configTreeNode -> {
                                IStagedResource resource = findResource(configTreeNode);
                                if (resource != null) {
                                        return ButtonFactory.formatDate(controller, new Date(resource.getLastUpdateTime()), true);
                                }
                                return "";
                        }).setHeader("Last Update Time");
                        // Makes every column added above resizable.
                        for (Grid.Column<ConfigTreeNode> column : treeGrid.getColumns()) {
                                column.setResizable(true);
                        }
                        treeGrid.setSizeFull();

                        // The listener is added only when at least one of the file buttons can be
                        // seen.
                        if (rightButtonGroupVisible) {
                                // Only add a selection listener if at least one button is visible
                                treeGrid.addSelectionListener(e -> {
                                        // Download, edit and remove apply only to a single leaf.
                                        // Selecting a folder, or clearing the selection, disables
                                        // all three.
                                        if (!treeGrid.getSelectedItems().isEmpty()
                                                        && !treeGrid.getSelectedItems().iterator().next().hasChildren()) {
                                                if (downloadButtonEnabled) {
                                                        // The anchor is rebuilt before enabling the button
                                                        // so its handler is bound to the newly selected
                                                        // item.
                                                        refreshDownloadLink();
                                                        downloadButton.setEnabled(true);
                                                }
                                                // Edit and remove are enabled only as far as the
                                                // user's write privileges allow, so read-only users
                                                // keep them disabled.
                                                editButton.setEnabled(editButtonEnabled);
                                                removeButton.setEnabled(removeButtonEnabled);
                                        } else {
                                                downloadButton.setEnabled(false);
                                                editButton.setEnabled(false);
                                                removeButton.setEnabled(false);
                                        }
                                });
                        } else {
                                // With no file buttons shown, rows cannot be selected at all.
                                treeGrid.setSelectionMode(Grid.SelectionMode.NONE);
                        }

                        // onRefresh clears this set, so it must exist before the first refresh
                        // runs.
                        expandedNodes = new LinkedHashSet<>();

                        // Lazy loading: an expandable node holds one placeholder child until it is
                        // first expanded. The placeholder is then swapped for the real children
                        // found in visibleNodes, and each expandable child gets its own
                        // placeholder. When the first child is not a placeholder, the children are
                        // already loaded and only expandedNodes changes.
                        treeGrid.addExpandListener(e -> {
                                ConfigTreeNode node = e.getItems().iterator().next();
                                expandedNodes.add(node);
                                // get(0) relies on every expandable node in treeData having at
                                // least one child, which the placeholder provides.
                                ConfigTreeNode firstChild = treeData.getChildren(node).get(0);

                                if (node.hasChildren() && firstChild.getType().equals("placeholder")) {
                                        treeData.removeItem(firstChild);
                                        for (ConfigTreeNode child : node.getChildren()) {
                                                if (visibleNodes.contains(child)) {
                                                        treeData.addItem(node, child);
                                                        if (child.hasChildren()) {
                                                                /*
                                                                 * Tree must be given a placeholder child of expandable nodes to make them expandable at all
                                                                 */
                                                                treeData.addItem(child, new ConfigTreeNode(child.getName(), "placeholder"));
                                                        }
                                                }
                                        }
                                        // Reloads the grid so the new rows appear. This re-expands
                                        // every node in expandedNodes, including the one just
                                        // added.
                                        refreshGrid();
                                }
                        });

                        // Collapsing throws away the loaded children and puts back a placeholder,
                        // so the next expand loads them again from the node's children and the
                        // current visibleNodes.
                        treeGrid.addCollapseListener(e -> {
                                ConfigTreeNode node = e.getItems().iterator().next();
                                expandedNodes.remove(node);
                                // Loops over a copy because removeItem changes the child list.
                                // Expanded children are collapsed first, which runs this listener
                                // for them as a programmatic collapse.
                                for (ConfigTreeNode child : new ArrayList<>(
                                                treeData.getChildren(node))) {
                                        if (expandedNodes.contains(child)) {
                                                treeGrid.collapse(child);
                                        }
                                        /*
                                         * Removing an item also removes its descendants, so no need to do this recursively
                                         */
                                        treeData.removeItem(child);
                                }
                                // The new placeholder keeps the collapsed node expandable.
                                treeData.addItem(node, new ConfigTreeNode(node.getName(), "placeholder"));

                                // If not from client, then the collapse was done programmatically and the grid
                                // does not need to be reloaded.
                                if (e.isFromClient()) {
                                        refreshGrid();
                                }
                        });

                        content.addAndExpand(treeGrid);

                        // Registered after the grid exists, so a filter change always has a tree
                        // to rebuild. Each change stores the text and runs a full refresh.
                        filterField.addValueChangeListener(event -> {
                                this.filterText = event.getValue();
                                onRefresh();
                        });
                }
        }

        /**
         * Only resource nodes map to a staged resource, looked up by the node's full path name.
         * Folder and placeholder nodes return null without calling the staging manager.
         */
        protected IStagedResource findResource(ConfigTreeNode configTreeNode) {
                if (configTreeNode.getType().equals("resource")) {
                        ISymmetricEngine engine = controller.getSymmetricEngine();
                        IStagingManager stagingManager = engine.getStagingManager();
                        return stagingManager.find(configTreeNode.getName());
                } else {
                        return null;
                }
        }

        @Override
        public String getTitleKey() {
                // Key used for the screen's title.
                return "Staging Area";
        }

        /**
         * Rebuilds from scratch: paths become a node forest, then the tree data, expanded set and
         * visible set are reset, the nodes that pass the filter are added with placeholders, and
         * the grid gets a new provider. Because expandedNodes is cleared, a refresh shows every
         * node collapsed.
         */
        @Override
        public void onRefresh(Object... params) {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                IStagingManager stagingManager = engine.getStagingManager();
                Collection<String> paths = stagingManager.getResourceReferences();
                List<ConfigTreeNode> nodes = buildNodes(paths);
                treeData.clear();
                expandedNodes.clear();
                visibleNodes = new HashSet<>();
                populateTree(nodes);
                refreshGrid();
                // The status note is shown only while the Stage Management job's last execution
                // time is 0 or less.
                jobStatusLayout.setVisible(controller.getSymmetricEngine().getJobManager().getJob("Stage Management").getLastExecutionTimeInMs() <= 0);
        }

        /**
         * Swapping the data provider drops selection and expansion, so the selection is read
         * before the swap and its first item is selected again afterwards.
         */
        protected void refreshGrid() {
                Set<ConfigTreeNode> selectedItems = treeGrid.getSelectedItems();
                treeGrid.setDataProvider(new TreeDataProvider<ConfigTreeNode>(treeData));
                if (!selectedItems.isEmpty()) {
                        treeGrid.select(selectedItems.iterator().next());
                }
                if (!expandedNodes.isEmpty()) {
                        // Programmatic expand also reaches the expand listener, which loads the
                        // real children of any node that still holds only its placeholder. The
                        // set's insertion order expands parents before the children opened under
                        // them.
                        treeGrid.expand(expandedNodes);
                }
        }

        /**
         * Returns true when the node or any descendant passes the filter. A matching node adds
         * itself and its whole subtree to visibleNodes, so matching a folder shows everything
         * below it. If isFilteredOut rejects a and a/b but accepts a/x, filterNode(a) recurses:
         * a/b returns false and leaves expandedNodes, a/x returns true and joins visibleNodes, so
         * a returns true.
         */
        protected boolean filterNode(ConfigTreeNode node) {
                if (!CommonUiUtils.isFilteredOut(node.getName(), filterText)) {
                        visibleNodes.add(node);
                        visibleNodes.addAll(getDescendants(node));
                        return true;
                } else {
                        boolean childMeetsCriteria = false;

                        // Loops over a HashSet copy of the children, so they are not visited in
                        // list order; only set membership and the boolean result come out of the
                        // loop, so the order has no effect.
                        for (ConfigTreeNode child : new HashSet<>(node.getChildren())) {
                                if (filterNode(child)) {
                                        visibleNodes.add(child);
                                        childMeetsCriteria = true;
                                } else {
                                        expandedNodes.remove(child);
                                }
                        }

                        return childMeetsCriteria;
                }
        }

        /**
         * Collects every node below the parent by recursion. The parent itself is left out, and a
         * leaf gives an empty set.
         */
        public Set<ConfigTreeNode> getDescendants(ConfigTreeNode parent) {
                Set<ConfigTreeNode> children = new HashSet<>();

                for (ConfigTreeNode child : parent.getChildren()) {
                        children.add(child);
                        children.addAll(getDescendants(child));
                }

                return children;
        }

        /**
         * Sorts the list passed in by full name, in place. Only the top-level nodes are sorted;
         * children later appear in the order buildNodes created them.
         */
        protected void populateTree(List<ConfigTreeNode> nodes) {
                Collections.sort(nodes, new Comparator<ConfigTreeNode>() {
                        @Override
                        public int compare(ConfigTreeNode o1, ConfigTreeNode o2) {
                                return o1.getName()
                                                .compareTo(o2.getName());
                        }
                });

                for (ConfigTreeNode treeNode : nodes) {
                        // A root is added only when filterNode returns true; roots are not checked
                        // against visibleNodes.
                        if (filterNode(treeNode)) {
                                treeData.addItem(null, treeNode);
                                if (treeNode.hasChildren()) {
                                        /*
                                         * Tree must be given a placeholder child of expandable nodes to make them expandable at all
                                         */
                                        treeData.addItem(treeNode, new ConfigTreeNode(treeNode.getName(), "placeholder"));
                                }
                        } else {
                                // A root the filter hides is also dropped from the expanded set.
                                expandedNodes.remove(treeNode);
                        }
                }
        }

        /**
         * Turns slash-separated paths into a forest, sharing one node for each common prefix. Each
         * non-blank token moves one level down through getOrCreateNode, and the node's name is the
         * full path up to that token without the trailing slash. For out/1/2 this gives out and
         * out/1 as path nodes and out/1/2 as a resource node, because only the last token's depth
         * equals the token count.
         */
        protected List<ConfigTreeNode> buildNodes(Collection<String> paths) {
                List<ConfigTreeNode> nodes = new ArrayList<>();
                for (String path : paths) {
                        String[] pathTokens = path.split("/");
                        List<ConfigTreeNode> children = nodes;
                        StringBuilder fullPath = new StringBuilder();
                        int depth = 1;
                        for (String pathToken : pathTokens) {
                                if (StringUtils.isNotBlank(pathToken)) {
                                        fullPath.append(pathToken).append("/");
                                        ConfigTreeNode pathNode = getOrCreateNode(children,
                                                        fullPath.toString().substring(0, fullPath.length() - 1), pathToken,
                                                        pathTokens.length == (depth++));
                                        // The next token is searched for among this node's
                                        // children.
                                        children = pathNode.getChildren();
                                }
                        }
                }
                return nodes;
        }

        /**
         * Searches the level linearly by the stored pathToken, so siblings with the same token
         * share one node. An existing node is returned unchanged, whatever the resource flag, so
         * its original type stays.
         */
        protected ConfigTreeNode getOrCreateNode(List<ConfigTreeNode> nodes, String fullPath, String pathPart, boolean resource) {
                for (ConfigTreeNode treeNode : nodes) {
                        if (treeNode.getProperties().get("pathToken").equals(pathPart)) {
                                return treeNode;
                        }
                }
                // The node's name is the full path that findResource hands to the staging manager;
                // the bare token is kept in pathToken for matching siblings.
                ConfigTreeNode node = new ConfigTreeNode(fullPath, resource ? "resource" : "path");
                node.getProperties().put("pathToken", pathPart);
                nodes.add(node);
                return node;
        }

        /**
         * Rebuilds the anchor on each leaf selection because the download handler is bound to the
         * item selected when it is made. The old anchor leaves the layout, a new one with the
         * download attribute goes in just before the Edit button, and the download button moves
         * into it.
         */
        protected void refreshDownloadLink() {
                if (downloadAnchor != null) {
                        downloadAnchor.remove(new Component[] {});
                        buttonLayout.remove(downloadAnchor);
                }
                downloadAnchor = new Anchor(createDownloadHandler(), null);
                downloadAnchor.getElement().setAttribute("download", true);
                // Inserting at editButton's index keeps Download between the separator and Edit.
                buttonLayout.addComponentAtIndex(buttonLayout.indexOf(editButton), downloadAnchor);
                downloadAnchor.add(downloadButton);
        }

        /**
         * Captures the selected node now but looks up the resource only when the browser requests
         * the file, so the download gets the content at that moment. The file name is the last
         * path segment plus .csv, so x/y/z downloads as z.csv.
         */
        private DownloadHandler createDownloadHandler() {
                ConfigTreeNode node = treeGrid.getSelectedItems().iterator().next();
                String nodeName = node.getName();
                if (nodeName.lastIndexOf("/") != -1) {
                        nodeName = nodeName.substring(nodeName.lastIndexOf("/") + 1);
                }
                String fileName = nodeName + ".csv";
                return DownloadHandler.fromInputStream(event -> {
                        IStagedResource resource = controller.getSymmetricEngine().getStagingManager().find(node.getName());

                        if (resource.exists()) {
                                try {
                                        // Reads the whole resource into a string and turns it back
                                        // into a stream in the platform default charset. The
                                        // content type is passed as null and the length as -1.
                                        InputStream inputStream = IOUtils.toInputStream(IOUtils.toString(resource.getReader()),
                                                        Charset.defaultCharset());
                                        return new DownloadResponse(inputStream, fileName, null, -1);
                                } catch (IOException e) {
                                        log.error(String.format("An error was encountered while downloading csv data. "), e);
                                        // The error is logged and rethrown to the download
                                        // handler, and finally closes the resource whether reading
                                        // succeeds or throws.
                                        throw e;
                                } finally {
                                        resource.close();
                                }
                        } else {
                                // A missing resource shows an error notification and returns a
                                // null response.
                                CommonUiUtils.notifyError("File not found");
                                return null;
                        }
                });
        }

        @Override
        public boolean onExit(Runnable exitClosure) {
                // Leaving the screen is never blocked, and the exit closure is not run here.
                return true;
        }

        @Override
        public String getDocAnchor() {
                // Anchor within the user guide for this screen's help link.
                return "/doc/html/user-guide.html#_staging_area";
        }

        /**
         * Background work for Run Now: doWork runs the job and returns whether it was started, and
         * doUI passes that flag on to onJobFinished.
         */
        class RunStagingJobTask implements WorkerDialog.Worker<Boolean> {
                String jobName;

                public RunStagingJobTask(String jobName) {
                        this.jobName = jobName;
                }

                /**
                 * Invokes the job with true only when it is not already running, and returns false
                 * otherwise so the UI side can tell the user.
                 */
                public Boolean runJob() {
                        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
                        IJob job = jobManager.getJob(jobName);
                        if (!job.isRunning()) {
                                log.info("Invoking the '{}' job manually", jobName);
                                job.invoke(true);
                                return true;
                        } else {
                                return false;
                        }
                }

                public void onJobFinished(Boolean data) {
                        // False means another run was in progress. In both cases the screen is
                        // refreshed so the job status note is updated.
                        if (!data) {
                                notification("Cannot invoke the job.  It is already running.");
                        }
                        onRefresh();
                }

                @Override
                public void doUI(Boolean resp) {
                        onJobFinished(resp);
                }

                @Override
                public Boolean doWork() {
                        return runJob();
                }
        }

        /**
         * Loads a staged file into a text area and writes the edited text back on Save.
         * Encrypted-resource instances can be read and written through their own reader and
         * writer; all other resources are read and written as plain files.
         */
        class EditStagedFileDialog extends FormDialog {
                private static final long serialVersionUID = 1L;

                IStagedResource resource;

                TextArea editor;

                public EditStagedFileDialog(ConsoleController controller, IStagedResource resource) {
                        // The title shows only the file name, not the full staging path.
                        super(controller, "Edit " + resource.getFile().getName(), null, false, (Object[]) null);
                        this.resource = resource;
                        setCloseOnEsc(true);
                        setCloseOnOutsideClick(true);
                        setResizable(true);
                        setHeight("630px");
                        setWidth("800px");
                        try {
                                // Encrypted-resource instances are read through their reader,
                                // falling back to the raw file bytes if that throws. The resource
                                // is closed only if a reader was obtained.
                                if (resource instanceof EncryptedStagedResource) {
                                        BufferedReader reader = null;
                                        try {
                                                reader = ((EncryptedStagedResource) resource).getReader();
                                                editor.setValue(reader.lines().collect(Collectors.joining(System.lineSeparator())));
                                        } catch (Exception ex) {
                                                // new String decodes the bytes with the platform
                                                // default charset.
                                                editor.setValue(new String(Files.readAllBytes(Paths.get(resource.getFile().getCanonicalPath()))));
                                        } finally {
                                                if (reader != null) {
                                                        resource.close();
                                                }
                                        }
                                } else {
                                        // Plain resources are read straight from the file on disk.
                                        editor.setValue(new String(Files.readAllBytes(Paths.get(resource.getFile().getCanonicalPath()))));
                                }
                        } catch (Exception ex) {
                                // A read failure is logged and shown as an error notification, and
                                // the constructor still finishes building the dialog.
                                String errorText = "Failed to read " + resource.getFile().getName();
                                StagingAreaScreen.this.log.warn(errorText, ex);
                                CommonUiUtils.notifyError(errorText);
                        }
                        // Relabels the inherited apply button as Save.
                        this.applyButton.setText(controller.getMessage("Save"));
                }

                @Override
                protected void addComponentsToLayout(VerticalLayout layout) {
                        // The constructor writes into editor after super returns, so this method
                        // must have run by then.
                        editor = new TextArea();
                        editor.setWidthFull();
                        // layout.expand below lets the text area grow past this starting height to
                        // fill the dialog.
                        editor.setHeight("66px");
                        layout.add(editor);
                        layout.expand(editor);
                }

                @Override
                protected boolean apply() {
                        try {
                                IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
                                // The resource's own writer is used only for an encrypted-resource
                                // instance when encryption or compression is enabled; both flags
                                // default to false.
                                if (resource instanceof EncryptedStagedResource
                                                && (parameterService.is("stream.to.file.encrypt.enabled", false)
                                                                || parameterService.is("stream.to.file.compression.enabled", false))) {
                                        // The writer is created with
                                        // stream.to.file.threshold.bytes, and closing the resource
                                        // finishes the write.
                                        BufferedWriter writer = ((EncryptedStagedResource) resource)
                                                        .getWriter(controller.getSymmetricEngine().getParameterService()
                                                                        .getLong("stream.to.file.threshold.bytes"));
                                        writer.write(editor.getValue());
                                        resource.close();
                                } else {
                                        // FileWriter replaces the file's content using the
                                        // platform default charset, and the resource's last update
                                        // time is refreshed afterwards.
                                        FileWriter writer = new FileWriter(resource.getFile());
                                        writer.write(editor.getValue());
                                        writer.close();
                                        resource.refreshLastUpdateTime();
                                }
                                // Log Console Event
                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                // The event detail is the name of the item selected in the tree,
                                // which is the resource being edited, since Edit is enabled only
                                // for a selected leaf.
                                controller.getConsoleEventService()
                                                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Edit staging file", nodeId,
                                                                nodeId, null, treeGrid.getSelectedItems().iterator().next().getName()));
                                applied = true;
                                return true;
                        } catch (IOException ex) {
                                String errorText = "Failed to write to " + resource.getFile().getName();
                                StagingAreaScreen.this.log.warn(errorText, ex);
                                CommonUiUtils.notifyError(errorText);
                                return false;
                        }
                }
        }
}
