/*
 * Shows the JVM's live threads in a console panel as a tree, with one top-level row per thread and
 * one child row per formatted stack line, and offers the same dump as a downloadable text file.
 * init builds the toolbar and grid once, and every later change (refresh button, Active Only
 * toggle, filter typing) goes through onRefresh. onRefresh rebuilds the tree from ThreadMXBean
 * data in createThreadTree. That method also rebuilds the download link around the export button,
 * because the text file is assembled in the same pass. Expanded rows survive a refresh through
 * expandedNodes, which is keyed by thread id.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.Marker;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.impl.UpdateService;
import org.norsator.symmetric.util.SnapshotUtil;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmThreadsPanel extends PanelLayout implements Marker, TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * Per-instance logger named after the runtime class.
     */
    final Logger log = LoggerFactory.getLogger(getClass());

    private HorizontalLayout toolbar;
    private Button exportButton;
    private Anchor downloadLink;
    private Checkbox activeOnly;
    /**
     * Starts empty so the first refresh runs with a blank filter until the user types; updated by
     * the filter field before each refresh it triggers.
     */
    private String filterText = "";

    private TreeGrid<ThreadNode> threadGrid;
    /**
     * Thread id to the node currently expanded for that thread. Values are replaced with the newly
     * built node on each rebuild, so the re-expand step in onRefresh can find them in the new
     * tree.
     */
    private Map<Long, ThreadNode> expandedNodes;

    /**
     * Column width used to right-pad thread names and indent stack lines in the exported text.
     */
    protected static final int threadNameWidth = 50;

    public JvmThreadsPanel(ConsoleController controller) {
        super(controller, null, "Current running threads on this JVM.");
    }

    @Override
    public void init() {
        if (threadGrid == null) {
            this.setSpacing(false);

            toolbar = new HorizontalLayout();
            toolbar.setSpacing(true);

            Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
            refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onRefresh());
            refreshNow.getElement().setAttribute("title", "Refresh");
            toolbar.add(refreshNow);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);

            // Its click only records a console event; the file itself comes from the anchor that
            // createThreadTree wraps around this button. The button sits at toolbar index 1, right
            // after the refresh button, which is where that anchor is later put.
            exportButton = new Button(controller.getMessage("Export"));
            exportButton.getElement().setAttribute("title", "Open as a text file");
            exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Export JVM Threads", nodeId, nodeId, null, null));
            });
            toolbar.add(exportButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportButton);
            toolbar.addAndExpand(new Span());

            activeOnly = new Checkbox("Active Only");
            // Set before the listener is attached, so the default does not fire an extra refresh
            // during init.
            activeOnly.setValue(true);
            activeOnly.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable)  event -> onRefresh());
            toolbar.add(activeOnly);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, activeOnly);

            TextField filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Threads");
            // LAZY mode with a 200 ms timeout refreshes only after typing pauses, not on every
            // keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                filterText = event.getValue();
                onRefresh();
            });
            toolbar.add(filterField);
            this.content.add(toolbar);

            threadGrid = new TreeGrid<>();

            expandedNodes = new HashMap<>();

            threadGrid.addHierarchyColumn((ValueProvider<ThreadNode, String> & Serializable)item -> {
                return item.getThreadName();
            })
                .setHeader("Thread")
                .setFlexGrow(7);

            threadGrid.addColumn((ValueProvider<ThreadNode, Object> & Serializable)item -> {
                if (item.isTopLevel()) {
                    return item.getAllocatedBytes() + " bytes";
                } else {
                    return "";
                }
            })
                .setHeader("Allocated Memory")
                .setSortable(true)
                .setFlexGrow(2);

            threadGrid.addColumn((ValueProvider<ThreadNode, Object> & Serializable)item -> {
                if (item.isTopLevel()) {
                    // CPU time is in nanoseconds; for example 2500000000 becomes 2.5 seconds.
                    // ThreadMXBean reports -1 when CPU timing is unsupported or disabled, which
                    // shows as a tiny negative number.
                    return item.getCpuTime() / 1000000000f + " seconds";
                } else {
                    return "";
                }
            })
                .setHeader("CPU Time")
                .setSortable(true)
                .setFlexGrow(2);

            threadGrid.addColumn((ValueProvider<ThreadNode, Object> & Serializable)item -> {
                if (item.isTopLevel()) {
                    return item.getState();
                } else {
                    return "";
                }
            })
                .setHeader("State")
                .setSortable(true)
                .setFlexGrow(2);

            for(Grid.Column<ThreadNode> column : threadGrid.getColumns()) {
                column.setResizable(true);
            }

            threadGrid.addExpandListener((ComponentEventListener<ExpandEvent<ThreadNode, TreeGrid<ThreadNode>>> & Serializable) event -> {
                // Only the first item of the event is recorded; widths are recalculated because
                // the stack lines now shown may be wider.
                threadGrid.recalculateColumnWidths();
                ThreadNode node = event.getItems().iterator().next();
                expandedNodes.put(node.getThreadId(), node);
            });

            threadGrid.addCollapseListener((ComponentEventListener<CollapseEvent<ThreadNode, TreeGrid<ThreadNode>>> & Serializable) event -> {
                expandedNodes.remove(event.getItems().iterator().next().getThreadId()) ;
            });

            threadGrid.setSizeFull();
            threadGrid.setSelectionMode(Grid.SelectionMode.NONE);
            this.content.addAndExpand(threadGrid);
        }
    }

    @Override
    public String getTitleKey() {
        return "JVM Threads";
    }

    @Override
    public void onRefresh(Object... objects) {
        TreeData<ThreadNode> treeData = createThreadTree(activeOnly.getValue());

        threadGrid.setDataProvider(new TreeDataProvider(treeData));

        for (ThreadNode node : expandedNodes.values()) {
            // ThreadNode does not override equals, so contains matches by identity. This works
            // only because createThreadTree has already swapped in the new node for each
            // remembered id. Threads that have ended are not found and stay in the map without
            // being expanded.
            if (treeData.contains(node)) {
                threadGrid.expand(node);
            }
        }

        threadGrid.recalculateColumnWidths();
    }

    private TreeData<ThreadNode> createThreadTree(boolean activeOnly) {
        // Besides returning the tree, this rebuilds downloadLink and the export text, so toolbar
        // layout is changed as a side effect of every refresh.
        TreeData<JvmThreadsPanel.ThreadNode> tree = new TreeData<JvmThreadsPanel.ThreadNode>();

        if (downloadLink != null) {
            // Detaches the export button from the previous anchor so it can be placed inside the
            // new one below.
            downloadLink.removeAll();
        }
        StringBuilder builder = new StringBuilder();
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long[] threadIds = threadBean.getAllThreadIds();
        for (long threadId : threadIds) {
            // Asks for at most 100 stack frames. The result is null when the thread ended after
            // its id was listed, and such threads are skipped.
            ThreadInfo info = threadBean.getThreadInfo(threadId, 100);
            if (info != null) {
                // A thread is shown when it runs product code (active only) and/or matches the filter by name or stack frame
                boolean skip = activeOnly || CommonUiUtils.isFilteredOut(info.getThreadName(), filterText);
                if (skip) {
                    // True when no filter is typed, so a blank filter never hides a thread.
                    // Otherwise it becomes true only when some frame's full name passes the
                    // filter.
                    boolean containsValue = StringUtils.isBlank(filterText);
                    for (StackTraceElement element : info.getStackTrace()) {
                        String className = element.getClassName();
                        String fullName = className + "." + element.getMethodName() + "()";
                        if (element.getLineNumber() > 0) {
                            fullName += ":" + element.getLineNumber();
                        }
                        if (activeOnly) {
                            // In Active Only mode a thread is kept once any frame comes from the
                            // com.norsator or org.norsator packages, excluding this panel's own
                            // frames.
                            if ((className.startsWith("com.norsator.") || className.startsWith("org.norsator.")) && !className.contains("JvmThreadsPanel")) {
                                skip = false;
                            }
                            // Threads running the snapshot utility, the update service or this
                            // panel are always hidden in Active Only mode, even if an earlier
                            // frame cleared skip.
                            if (className.equals(SnapshotUtil.class.getName()) || className.startsWith(UpdateService.class.getName()) || className.contains("JvmThreadsPanel")) {
                                skip = true;
                                break;
                            }
                        }

                        // Without Active Only, the first matching frame shows the thread and ends
                        // the scan. With Active Only, a match is only remembered, because later
                        // frames may still exclude the thread.
                        if (!containsValue && !CommonUiUtils.isFilteredOut(fullName, filterText)) {
                            if (activeOnly) {
                                containsValue = true;
                            } else {
                                skip = false;
                                break;
                            }
                        }
                    }
                    // With Active Only and a filter, a thread that passed the package test still
                    // needs some frame matching the filter. The thread name is not checked in this
                    // mode.
                    if (activeOnly && !StringUtils.isBlank(filterText) && !skip && !containsValue) {
                        skip = true;
                    }
                }

                if (!skip) {
                    JvmThreadsPanel.ThreadNode thread = new JvmThreadsPanel.ThreadNode(info);
                    tree.addItem(null, thread);
                    // Keeps expansion across refreshes by pointing the remembered id at the new
                    // node, which the identity check in onRefresh needs.
                    if (expandedNodes.keySet().contains(threadId)) {
                        expandedNodes.put(threadId, thread);
                    }
                    int counter = 1;

                    // Each CRLF-separated line of the formatted trace becomes one child row.
                    // Children carry the parent's thread id and a 1-based position.
                    String[] stackTrace = AppUtils.formatStackTrace(info.getStackTrace()).split("\r\n");
                    for (String element : stackTrace) {
                        tree.addItem(thread, new JvmThreadsPanel.ThreadNode(threadId, element, counter));
                        counter++;
                    }

                    builder.append(StringUtils.rightPad(info.getThreadName(), threadNameWidth));
                    // The export text gets one block per shown thread: the name padded to
                    // threadNameWidth, then its trace. The StringBuilder is read only when the
                    // file is requested.
                    builder.append(AppUtils.formatStackTrace(info.getStackTrace(), threadNameWidth, false));
                    builder.append("\n");
                }
            }
        }

        if (downloadLink != null) {
            toolbar.remove(downloadLink);
        }
        downloadLink = new Anchor();
        downloadLink.setHref(DownloadHandler.fromInputStream(
                (InputStreamDownloadCallback & Serializable)event ->  {
                    // Uses the platform default charset and captures this refresh's builder, so
                    // the download reflects the last refresh, not the moment of clicking.
                    byte[] data = builder.toString().getBytes();
                    return new DownloadResponse(new ByteArrayInputStream(data), "threads.txt",
                            null, data.length);
                }));
        downloadLink.setTarget("_blank");
        downloadLink.getElement().setAttribute("download", true);
        // On the first refresh the button is still in the toolbar and is replaced in place.
        // Afterwards it lived inside the removed anchor, so the new anchor is inserted at index 1
        // instead.
        if (toolbar.indexOf(exportButton) != -1) {
            toolbar.replace(exportButton, downloadLink);
        } else {
            toolbar.addComponentAtIndex(1, downloadLink);
        }
        downloadLink.add(exportButton);

        return tree;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jvm_threads";
    }

    /**
     * A row of the thread tree, either a thread (top-level, with allocation, CPU time and state)
     * or one stack line (child, holding only id, text and position). The stats stay at their
     * defaults for child rows, and the grid prints empty cells for them.
     */
    public class ThreadNode {
        private String threadName;
        private boolean topLevel;
        private long threadId;
        private int elementNum;
        private long allocatedBytes;
        private long cpuTime;
        private Thread.State state;

        public ThreadNode(long threadId, String name, int elementNum) {
            this.threadId = threadId;
            this.threadName = name;
            this.elementNum = elementNum;
            this.topLevel = false;
        }

        /**
         * Reads statistics at construction time, so values are a snapshot from the moment of the
         * refresh.
         */
        public ThreadNode(ThreadInfo info) {
            this.threadName = info.getThreadName();
            this.threadId = info.getThreadId();
            this.state = info.getThreadState();
            this.topLevel = true;

            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            try {
                // allocated bytes are looked up reflectively; left at zero when unavailable
                Method method = threadBean.getClass().getMethod("getThreadAllocatedBytes", long.class);
                method.setAccessible(true);
                this.allocatedBytes = (Long)method.invoke(threadBean, threadId);
            } catch (Exception ex) { }

            this.cpuTime = threadBean.getThreadCpuTime(threadId);
        }

        public String getThreadName() {
            return this.threadName;
        }

        public boolean isTopLevel() {
            return this.topLevel;
        }

        public long getThreadId() {
            return this.threadId;
        }

        public int getElementNum() {
            return this.elementNum;
        }

        public long getAllocatedBytes() {
            return this.allocatedBytes;
        }

        public long getCpuTime() {
            return this.cpuTime;
        }

        public Thread.State getState() {
            return this.state;
        }
    }
}
