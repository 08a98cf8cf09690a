/*
 * Shows the node's background jobs in a sortable grid with Start, Stop and Run Now controls, and
 * opens a per-job history dialog with a table of runs and a statistics chart. init builds the grid
 * once and reads cluster locks into the locks field. Every status, timing and server column looks
 * up that map by job name, and onRefresh reloads it together with the job list. Selecting a row
 * enables buttons from the job's state and the user's write privileges; each action changes the
 * job, records a console event and refreshes. Clicking the history cell of a job accepted by
 * isCoreJob opens JobHistoryDialog, which filters job statistics for a chosen period and picks a
 * channel, job or host graph for the chosen data type.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.NoHangupWorkerDialog;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.norsator.symmetric.console.ui.graph.ChannelStatsGraph;
import com.norsator.symmetric.console.ui.graph.HostStatsGraph;
import com.norsator.symmetric.console.ui.graph.JobStatsGraph;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;
import org.norsator.symmetric.statistic.JobStatsByPeriodMap;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class JobManagePanel extends PanelLayout implements TitleKeyed, ConsoleView {
    /**
     * Status values returned by getJobStatus. statusColumn passes them to controller.getMessage,
     * so they serve as message keys as well as display text.
     */
    private static final String stoppedStatus = "Stopped";
    private static final String runningStatus = "Running";
    private static final String pausedStatus = "Paused";
    private static final String startedStatus = "Started";
    private static final long serialVersionUID = 1L;
    /**
     * Assigned on the first init call. The null test in init relies on it, so later init calls do
     * not add the components a second time.
     */
    private Grid<IJob> jobGrid;
    /**
     * Only onRefresh sets its text, so the row count stays empty until the first refresh.
     */
    private Span rowCountSpan;
    protected Span clusterSpan;
    /**
     * Cluster locks keyed by job name; a job without an entry gets a null lock. The column lambdas
     * read this field when they render, so assigning a new map affects the next render of every
     * row.
     */
    private Map<String, Lock> locks;

    /**
     * Passes a null second argument and a fixed description to PanelLayout. No grid or buttons
     * exist until init runs.
     */
    public JobManagePanel(ConsoleController controller) {
        super(controller, null, "These are background processes that perform various functions on a periodic schedule for this node.");
    }

    @Override
    public void init() {
        // Builds the cluster line, toolbar, grid and footer in that order inside content. Every
        // later call finds jobGrid set and changes nothing.
        if (jobGrid == null) {
            clusterSpan = new Span();
            content.add(clusterSpan);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            content.add(buttonLayout);

            // The refresh icon follows the same path as the console's own refresh through
            // onRefresh.
            Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
            refreshNow.addClickListener(e -> {onRefreshClick(e);});
            buttonLayout.add(refreshNow);

            // An empty span styled by the vrule class, used only as a visual divider between the
            // refresh icon and the job action buttons.
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("100%");
            buttonLayout.add(separator);

            jobGrid = new Grid<>();

            // Start, Stop and Run Now all begin disabled and only onSelectionChange enables them.
            // Whether a button is added to the toolbar depends on a read privilege, while enabling
            // it depends on the matching write privilege. A user with read but not write therefore
            // sees the button greyed out, with a tooltip naming their role.
            Button startButton = new Button(controller.getMessage("Start"));
            startButton.addClickListener(e -> {onStartClick(e);});
            startButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Start/Stop Jobs")) {
                buttonLayout.add(startButton);
            }

            Button stopButton = new Button(controller.getMessage("Stop"));
            stopButton.addClickListener(e -> {onStopClick(e);});
            stopButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Start/Stop Jobs")) {
                buttonLayout.add(stopButton);
            }

            Button runButton = new Button(controller.getMessage("Run Now"));
            runButton.addClickListener(e -> {onRunNowClick(e);});
            runButton.setEnabled(false);
            if (controller.getConsoleUser().hasPrivilegeRead("Run Jobs")) {
                buttonLayout.add(runButton);
            }

            // The expanding empty span pushes the column toggler to the far right of the toolbar.
            buttonLayout.addAndExpand(new Span());

            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            buttonLayout.add(columnVisibilityToggler);

            // The three buttons are captured here so the listener can set their enabled state and
            // tooltips on every selection change, including the ones fired by onRefresh and Select
            // None.
            jobGrid.addSelectionListener((SelectionListener<Grid<IJob>, IJob>) event -> {onSelectionChange(startButton,
                    stopButton, runButton, event);});
            // Every row click goes to onItemClick, which ignores clicks outside the history
            // column.
            jobGrid.addItemClickListener((ItemClickEvent<IJob> event) -> {onItemClick(event);});

            // Locks are read here into a field that the column providers below read. onRefresh
            // reloads this map together with the jobs, so the lock-based columns stay current.
            locks = controller.getSymmetricEngine().getClusterService().findLocks();

            // Each column is registered with the toggler under its header text, so the user can
            // hide or show it. The name column renders a label with an icon, but it sorts on the
            // plain job name.
            columnVisibilityToggler.addColumn(jobGrid.addColumn(new ComponentRenderer<Span, IJob>(job -> jobNameColumn(job))).setHeader(controller.getMessage("Job Name"))
                    .setComparator(job -> jobNameOf(job)).setSortable(true).setFlexGrow(2), controller.getMessage("Job Name"));
            // The key "history" is what onItemClick compares against to decide whether a click
            // should open the history dialog. It must stay in step with that check.
            columnVisibilityToggler
                    .addColumn(jobGrid.addColumn(new ComponentRenderer<Component, IJob>(job -> historyIconColumn(job))).setKey("history").setHeader(controller.getMessage("History"))
                            .setPartNameGenerator(cell -> historyPartName(cell)).setWidth("40px"),
                            controller.getMessage("History"));
            columnVisibilityToggler.addColumn(jobGrid.addColumn(job -> descriptionColumn(job)).setHeader(controller.getMessage("Description")),
                    controller.getMessage("Description")).setFlexGrow(3);
            columnVisibilityToggler.addColumn(jobGrid.addColumn(job -> scheduleColumn(job)).setHeader(controller.getMessage("Schedule")),
                    controller.getMessage("Schedule"));
            columnVisibilityToggler.addColumn(
                    jobGrid.addColumn((job) -> statusColumn(locks, job)).setHeader(controller.getMessage("Status")).setSortable(true),
                    controller.getMessage("Status"));
            // The Server Id and Last Server Id columns start hidden; the toggler can show them.
            columnVisibilityToggler
                    .addColumn(jobGrid.addColumn((job) -> lockingServerIdColumn(locks, job)).setHeader(controller.getMessage("Server Id")),
                            controller.getMessage("Server Id"))
                    .setVisible(false);
            columnVisibilityToggler
                    .addColumn(jobGrid.addColumn(job -> serverIdColumn(job)).setHeader(controller.getMessage("Last Server Id")),
                            controller.getMessage("Last Server Id"))
                    .setVisible(false);
            columnVisibilityToggler
                    .addColumn(jobGrid.addColumn((job) -> lastRunColumn(locks, job)).setHeader(controller.getMessage("Last Run")).setWidth("80px"),
                            controller.getMessage("Last Run"));
            columnVisibilityToggler
                    .addColumn(jobGrid.addColumn((job) -> avgRunColumn(locks, job)).setHeader(controller.getMessage("Avg. Run")).setWidth("80px"),
                            controller.getMessage("Avg. Run"));
            // The displayed text may come from the cluster lock, but sorting compares the job's
            // own last finish time. For a job with a lock time, the row order can therefore differ
            // from the shown values.
            columnVisibilityToggler.addColumn(jobGrid.addColumn((job) -> formatLastFinishTimeColumn(locks, job))
                    .setComparator(job -> lastFinishTimeOf(job)).setHeader(controller.getMessage("Last Finish Time")),
                    controller.getMessage("Last Finish Time"));
            // Sorting uses the job's next execution time even for jobs that are not started, whose
            // cell formatNextRunTimeColumn leaves blank.
            columnVisibilityToggler.addColumn(jobGrid.addColumn((job) -> formatNextRunTimeColumn(locks, job))
                    .setComparator(job -> nextExecutionTimeOf(job)).setHeader(controller.getMessage("Next Run Time")),
                    controller.getMessage("Next Run Time"));

            // Runs after every column is added, so the hidden columns also become resizable.
            for (Grid.Column<IJob> column : jobGrid.getColumns()) {
                column.setResizable(true);
            }

            jobGrid.setColumnReorderingAllowed(true);

            jobGrid.setSizeFull();
            // First load of the job list. The row count is set later, by onRefresh.
            jobGrid.setItems(controller.getSymmetricEngine().getJobManager().getJobs());
            content.addAndExpand(jobGrid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);

            // Clears the grid selection. The selection listener then disables all three action
            // buttons.
            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener(e -> {onSelectNoneClick(e);});

            hlayout.addAndExpand(new Span());

            hlayout.setWidth("99%");

            rowCountSpan = new Span();
            rowCountSpan.setSizeUndefined();
            hlayout.add(rowCountSpan);
        }
    }

    @Override
    public String getTitleKey() {
        return "Manage Jobs";
    }

    @Override
    public void onRefresh(Object... params) {
        // Updates the cluster text, reloads locks and jobs, restores the selection and updates the
        // row count. The selection is read before setItems so it can be applied again after the
        // items are replaced.
        IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();

        // With clustering on, the count is the number of hosts found for this node's identity id.
        // For example, three hosts give "there are 3 instances in the cluster".
        if (clusterService.isClusteringEnabled()) {
            clusterSpan.setText(controller.getMessage("Clustering is enabled and there are %d instances in the cluster.",
                    nodeService.findNodeHosts(nodeService.findIdentityNodeId()).size()));
        } else {
            clusterSpan.setText(controller.getMessage("Clustering is not enabled."));
        }

        Set<IJob> selectedItems = jobGrid.getSelectedItems();
        // The locks are replaced before setItems, so the rows rendered for the new items already
        // read the fresh map.
        locks = clusterService.findLocks();
        jobGrid.setItems(controller.getSymmetricEngine().getJobManager().getJobs());
        if (!selectedItems.isEmpty()) {
            // Only the first previously selected job is selected again. The select call fires the
            // selection listener, which re-evaluates the buttons against the job's current state.
            jobGrid.select(selectedItems.iterator().next());
        }
        // Counts the rows through an unfiltered query on the grid's data provider.
        rowCountSpan.setText(controller.getMessage("Rows Returned") + ": " + jobGrid.getDataProvider().size(new Query<>()));
    }

    /**
     * True for exactly ten fixed job names, compared case-sensitively. Only these jobs get the
     * history icon and can open the history dialog, so a name spelled any other way is not treated
     * as core.
     */
    protected boolean isCoreJob(IJob job) {
        String jobName = job.getName();

        return (jobName.equals("Routing") || jobName.equals("Push") || jobName.equals("Pull") ||
                jobName.equals("Purge Outgoing") || jobName.equals("Purge Incoming") ||
                jobName.equals("SyncTriggers") || jobName.equals("Watchdog") ||
                jobName.equals("Initial Load Queue") || jobName.equals("File Sync Pull") ||
                jobName.equals("File Sync Push"));
    }

    /**
     * Prefers the lock's last lock time over the job's own last finish time. It returns null when
     * neither exists, and lastRunColumn and avgRunColumn read that null as "no finish recorded"
     * and stay blank.
     */
    protected String formatLastFinishTime(IJob job, Lock lock) {

        if (lock != null && lock.getLastLockTime() != null) {
            return ButtonFactory.formatDate(controller, lock.getLastLockTime(), true);
        } else {
            return job.getLastFinishTime() == null ? null : ButtonFactory.formatDate(controller, job.getLastFinishTime(), true);
        }
    }

    /**
     * Returns null for any job that is not started, whatever next execution time it reports. The
     * lock argument is not consulted here.
     */
    protected String formatNextRunTime(IJob job, Lock lock) {
        String val = null;
        if (job.isStarted()) {
            Date nextExecutionTime = job.getNextExecutionTime();
            if (nextExecutionTime != null) {
                val = ButtonFactory.formatDate(controller, nextExecutionTime, true);
            }
        }
        return val;
    }

    /**
     * Local state gives the first value, checked in the order running, paused, started, stopped; a
     * lock then overrides it. Example: a job that is only started locally, with a lock that has a
     * lock time and is not stopped, shows Running. A stopped lock shows Stopped even when the job
     * is running locally.
     */
    protected String getJobStatus(IJob job, Lock lock) {
        String status = job.isRunning() ? runningStatus : job.isPaused() ? pausedStatus : job.isStarted() ? startedStatus : stoppedStatus;
        if (lock != null) {
            if (lock.isStopped()) {
                status = stoppedStatus;
            } else if (lock.getLockTime() != null) {
                status = runningStatus;
            }
        }
        return status;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jobs";
    }

    private void onSelectNoneClick(ClickEvent event) {
        jobGrid.deselectAll();
    }

    private static Date nextExecutionTimeOf(IJob job) {
        return job.getNextExecutionTime();
    }

    /**
     * The map is raw, so each lookup casts its entry to Lock. A job missing from the map passes a
     * null lock on.
     */
    private Object formatNextRunTimeColumn(Map locks, IJob job) {
        Lock lock = (Lock) locks.get(job.getName());
        return formatNextRunTime(job, lock);
    }

    private static Date lastFinishTimeOf(IJob job) {
        return job.getLastFinishTime();
    }

    private Object formatLastFinishTimeColumn(Map locks, IJob job) {
        Lock lock = (Lock) locks.get(job.getName());
        return formatLastFinishTime(job, lock);
    }

    /**
     * The average is shown only when formatLastFinishTime finds a finish time in either the lock
     * or the job. Otherwise the cell stays blank, even if the job reports an average.
     */
    private Object avgRunColumn(Map locks, IJob job) {
        Lock lock = (Lock) locks.get(job.getName());
        Long avgRun = formatLastFinishTime(job, lock) != null ? job.getAverageExecutionTimeInMs() : null;
        if (avgRun != null) {
            return CommonUiUtils.formatDuration(avgRun);
        }
        return null;
    }

    /**
     * Uses the same rule as avgRunColumn for the last execution duration.
     * CommonUiUtils.formatDuration formats the millisecond count when one is present.
     */
    private Object lastRunColumn(Map locks, IJob job) {
        Lock lock = (Lock) locks.get(job.getName());
        Long lastRun = formatLastFinishTime(job, lock) != null ? job.getLastExecutionTimeInMs() : null;
        if (lastRun != null) {
            return CommonUiUtils.formatDuration(lastRun);
        }
        return null;
    }

    /**
     * Ignores the job and shows this console's own cluster server id in every row.
     * lockingServerIdColumn instead shows the server named in each job's lock.
     */
    private Object serverIdColumn(IJob job) {
        return controller.getSymmetricEngine().getClusterService().getServerId();
    }

    /**
     * Returns an empty string rather than null when the job has no lock entry.
     */
    private static Object lockingServerIdColumn(Map locks, IJob job) {
        Lock lock = (Lock) locks.get(job.getName());
        return lock != null ? lock.getLockingServerId() : "";
    }

    /**
     * Translates the status value through the message bundle, so the column shows localized text.
     */
    private Object statusColumn(Map locks, IJob job) {
        Lock lock = (Lock) locks.get(job.getName());
        return controller.getMessage(getJobStatus(job, lock));
    }

    private static Object scheduleColumn(IJob job) {
        return job.getSchedule();
    }

    private static Object descriptionColumn(IJob job) {
        return job.getJobDefinition().getDescription();
    }

    /**
     * Every history cell gets the same part name, which centres the icon.
     */
    private static String historyPartName(IJob cell) {
        return "align-center";
    }

    /**
     * Core jobs get a pointer-styled chart icon. Other jobs get an empty span, so every cell still
     * holds a component.
     */
    private Component historyIconColumn(IJob job) {
        if (isCoreJob(job)) {
            Icon icon = new Icon(VaadinIcon.BAR_CHART);
            icon.setColor("#1676F3");
            icon.setClassName("mouse_pointer");
            return icon;
        }
        return new Span();
    }

    private static String jobNameOf(IJob job) {
        return job.getName();
    }

    /**
     * Built-in job definitions get a cog icon; every other job type gets a document icon.
     */
    private static Span jobNameColumn(IJob job) {
        Label jobNameLabel = new Label(job.getName());
        VaadinIcon icon = (job.getJobDefinition().getJobType() == JobDefinition.JobType.BUILT_IN) ? VaadinIcon.COG
                : VaadinIcon.FILE_TEXT;
        jobNameLabel.setLeftIcon(icon);
        return jobNameLabel;
    }

    /**
     * Opens the history dialog only when the click lands on the history column of a core job, the
     * same jobs that show the icon. The null checks make a click without an item or column do
     * nothing.
     */
    private void onItemClick(ItemClickEvent<IJob> event) {
        if (event != null && event.getItem() != null && event.getColumn() != null && "history".equals(event.getColumn().getKey())
                && isCoreJob(event.getItem())) {
            new JobHistoryDialog(event.getItem()).open();
        }
    }

    /**
     * Start and Stop follow the first selected job's started flag; Run Now follows its running
     * flag. Without the needed write privilege, a button stays disabled and gets a title attribute
     * naming the user's role as a tooltip. Example: a started, idle job for a user with both write
     * privileges gives Start off, Stop on and Run Now on.
     */
    private void onSelectionChange(Button startButton, Button stopButton, Button runButton, SelectionEvent event) {
        if (!jobGrid.getSelectedItems().isEmpty()) {
            IJob job = jobGrid.getSelectedItems().iterator().next();
            if (job.isStarted()) {
                if (controller.getConsoleUser().hasPrivilegeWrite("Start/Stop Jobs")) {
                    startButton.setEnabled(false);
                    stopButton.setEnabled(true);
                    stopButton.getElement().removeAttribute("title");
                    startButton.getElement().removeAttribute("title");
                } else {
                    startButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    stopButton.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                    startButton.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                }
            } else {
                if (controller.getConsoleUser().hasPrivilegeWrite("Start/Stop Jobs")) {
                    startButton.setEnabled(true);
                    stopButton.setEnabled(false);
                    stopButton.getElement().removeAttribute("title");
                    startButton.getElement().removeAttribute("title");
                } else {
                    startButton.setEnabled(false);
                    stopButton.setEnabled(false);
                    stopButton.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                    startButton.getElement().setAttribute("title",
                            String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
                }
            }
            // Run Now is disabled while the job runs, whatever the privileges, and its title is
            // left as it was.
            if (job.isRunning()) {
                runButton.setEnabled(false);
            } else if (controller.getConsoleUser().hasPrivilegeWrite("Run Jobs")) {
                runButton.setEnabled(true);
                runButton.getElement().removeAttribute("title");
            } else {
                runButton.setEnabled(false);
                runButton.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
        } else {
            // With nothing selected, all three buttons are disabled and any role tooltips stay in
            // place.
            startButton.setEnabled(false);
            stopButton.setEnabled(false);
            runButton.setEnabled(false);
        }
    }

    /**
     * Takes the name from the first selected row, then fetches the job from the job manager again
     * so the running check sees its current state. An idle job without a cluster lock is invoked
     * through a NoHangupWorkerDialog; in every other case the user gets a notification explaining
     * why it cannot run.
     */
    private void onRunNowClick(ClickEvent event) {
        String jobName = jobGrid.getSelectedItems().iterator().next().getName();
        IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
        IJob job = jobManager.getJob(jobName);
        if (!job.isRunning()) {
            IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
            if (!clusterService.isLocked(jobName)) {
                new NoHangupWorkerDialog<>(String.format("Running %s...", jobName), new JobInvokeTask(jobName), controller).show();
                // The console event is added as soon as the dialog is shown, so it is recorded
                // even when JobInvokeTask later finds the job already running.
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService()
                        .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Run Job Now", nodeId, nodeId, null, jobName));
            } else {
                // The locks are queried again here, and the entry can be missing by then. The else
                // branch reports that case.
                Lock lock = clusterService.findLocks().get(jobName);
                if (lock != null) {
                    notification(controller.getMessage(
                            "The job was locked by the cluster service. The locking server id was: %s. The lock time was: %s",
                            lock.getLockingServerId(), new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(lock.getLockTime())));
                } else {
                    notification(controller.getMessage(
                            "The job was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime."));
                }
            }
        } else {
            // Reached when the freshly fetched job already reports that it is running.
            notification("Cannot invoke the job.  It is already running.");
        }
    }

    /**
     * Warns when another server holds the job's lock, but stops the job either way. It then
     * records the console event and refreshes, so the status column and buttons reflect the stop.
     */
    private void onStopClick(ClickEvent event) {
        IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
        IJob job = jobGrid.getSelectedItems().iterator().next();
        Lock lock = clusterService.findLocks().get(job.getName());
        if (lock != null && lock.isLockedByOther(clusterService.getServerId())) {
            CommonUiUtils.notify(controller.getMessage("WARNING"), controller.getMessage(
                    "Note that the job is running on %s.  It will run to completion and then the job will not start again until it is reenabled.",
                    lock.getLockingServerId()));
        }
        job.stop();
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService()
                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Stop Job", nodeId, nodeId, null, job.getName()));
        onRefresh();
    }

    /**
     * Calls clearInfiniteLock for the job name before start, then records the console event and
     * refreshes, in that order.
     */
    private void onStartClick(ClickEvent event) {
        IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
        IJob job = jobGrid.getSelectedItems().iterator().next();
        clusterService.clearInfiniteLock(job.getName());
        job.start();
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService()
                .addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Start Job", nodeId, nodeId, null, job.getName()));
        onRefresh();
    }

    private void onRefreshClick(ClickEvent event) {
        onRefresh();
    }

    /**
     * The worker that onRunNowClick hands to the dialog, bound to one job name. doWork returns the
     * Boolean from invokeJob and doUI casts its argument back to Boolean, so the two methods must
     * keep that type in agreement.
     */
    class JobInvokeTask implements WorkerDialog.Worker {

        String jobName;

        public JobInvokeTask(String jobName) {
            this.jobName = jobName;
        }

        /**
         * Checks isRunning again, because the job may have started since onRunNowClick checked it.
         * It returns false instead of invoking the job a second time, and true after invoke(true).
         */
        public Boolean invokeJob() {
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

        /**
         * A false result means the job was found running. In both cases the panel refreshes so the
         * status and timing columns update.
         */
        public void onInvokeComplete(Boolean data) {
            if (!data) {
                notification("Cannot invoke the job.  It is already running.");
            }
            onRefresh();
        }

        @Override
        public void doUI(Object data) {
            onInvokeComplete((Boolean) data);
        }

        @Override
        public Object doWork() {
            return invokeJob();
        }
    }

    /**
     * A resizable dialog for a single job, fixed by name at construction. The period select drives
     * loadJobStats, which refills the run table and then redraws the chart. The data type select
     * redraws only the chart.
     */
    class JobHistoryDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;

        /**
         * Fixed for the life of the dialog. The extra grid columns, the no-history text, the data
         * types and the file-sync graph mode all derive from it.
         */
        private String jobName;
        private Select<String> periodSelect;
        private Grid<JobStats> statsGrid;
        /**
         * Only this job's runs from the last loadJobStats call. The Processed Count graph is built
         * from this list rather than a new query.
         */
        private List<JobStats> jobStatsList;
        private H4 noHistoryLabel;
        private Select<String> dataTypeSelect;
        private Div chartContainer;
        private ChannelStatsGraph channelStatsGraph;
        private JobStatsGraph jobStatsGraph;
        private HostStatsGraph hostStatsGraph;

        public JobHistoryDialog(IJob job) {
            super(controller.getMessage("History for %s Job", job.getName()), true, true);
            this.jobName = job.getName();
            setWidth("90%");
            setHeight("90%");
            innerContent.getStyle().set("margin-top", "0");

            VerticalLayout layout = new VerticalLayout();
            layout.getStyle().set("padding", "0");

            H4 jobRunsHeader = new H4(controller.getMessage("Job Runs"));
            jobRunsHeader.getStyle().set("margin-bottom", "0");

            List<String> periodList = new ArrayList<>();
            periodList.add(controller.getMessage("last 24 hours"));
            periodList.add(controller.getMessage("last 7 days"));
            periodList.add(controller.getMessage("last 30 days"));
            periodSelect = new Select<>();
            periodSelect.setItems(periodList);
            // The default is set before the listener is attached, so it does not call loadJobStats
            // before statsGrid and chartContainer exist.
            periodSelect.setValue(controller.getMessage("last 7 days"));
            periodSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) (event) -> {onPeriodChange((AbstractField.ComponentValueChangeEvent) event);});

            HorizontalLayout jobRunsLayout = new HorizontalLayout(jobRunsHeader, periodSelect);
            jobRunsLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

            statsGrid = new Grid<>();
            statsGrid.setSelectionMode(Grid.SelectionMode.NONE);
            statsGrid.setHeight("200px");
            statsGrid.getElement().getStyle().set("min-height", "200px");
            statsGrid.addColumn(jobStats -> nodeIdColumn(jobStats)).setHeader(controller.getMessage("Node Id"));
            // Target node columns appear only for the two initial-load jobs, and the host name
            // column only when clustering is on. The column set is decided once, when the dialog
            // is built.
            if (jobName.equals("Initial Load Queue") || jobName.equals("Initial Load Extract")) {
                statsGrid.addColumn(jobStats -> targetNodeIdColumn(jobStats)).setHeader(controller.getMessage("Target Node ID"));
                statsGrid.addColumn(jobStats -> targetNodeCountColumn(jobStats)).setHeader(controller.getMessage("Target Node Count"));
            }
            if (controller.getSymmetricEngine().getClusterService().isClusteringEnabled()) {
                statsGrid.addColumn(jobStats -> hostNameColumn(jobStats)).setHeader(controller.getMessage("Host Name"));
            }
            statsGrid.addColumn(jobStats -> startTimeColumn(jobStats)).setHeader(controller.getMessage("Start Time"));
            statsGrid.addColumn(jobStats -> endTimeColumn(jobStats)).setHeader(controller.getMessage("End Time"));
            statsGrid.addColumn(jobStats -> durationColumn(jobStats)).setHeader(controller.getMessage("Duration"));
            statsGrid.addColumn(jobStats -> processedCountColumn(jobStats)).setHeader(controller.getMessage("Processed Count"));
            statsGrid.addColumn(jobStats -> errorFlagColumn(jobStats)).setHeader(controller.getMessage("Error Flag"));
            statsGrid.addComponentColumn(jobStats -> errorMessageColumn(jobStats)).setHeader(controller.getMessage("Error Message"));

            // Runs after the conditional columns are added, so each of them also gets resizing and
            // automatic width.
            for (Grid.Column<JobStats> column : statsGrid.getColumns()) {
                column.setResizable(true).setAutoWidth(true);
            }

            noHistoryLabel = new H4();
            // Four named jobs get an "unavailable during the selected time" text and every other
            // job a "does not record history" text. loadJobStats shows the label only when the run
            // list is empty.
            if (jobName.equals("Routing") || jobName.equals("Purge Outgoing") ||
                    jobName.equals("Purge Incoming") || jobName.equals("SyncTriggers")) {
                noHistoryLabel.setText(controller.getMessage("History is unavailable for the %s job during the selected time.", jobName));
            } else {
                noHistoryLabel.setText(controller.getMessage("The %s job does not record history for individual runs.", jobName));
            }
            noHistoryLabel.setVisible(false);

            H4 jobStatsHeader = new H4(controller.getMessage("Job Statistics"));
            jobStatsHeader.getStyle().set("margin-bottom", "0");

            // Processed Count is added first, and each case inserts its own types at the front, so
            // Processed Count always ends last. Example: Push gives five push types followed by
            // Processed Count, six items in all.
            List<String> dataTypeList = new ArrayList<>();
            dataTypeList.add(controller.getMessage("Processed Count"));
            switch (jobName) {
                case "Routing":
                    dataTypeList.add(0, controller.getMessage("Routed Rows"));
                    dataTypeList.add(1, controller.getMessage("Unrouted Rows"));
                    dataTypeList.add(2, controller.getMessage("Data Event Rows Inserted"));
                    break;
                case "Push":
                    dataTypeList.add(0, controller.getMessage("Sent Rows"));
                    dataTypeList.add(1, controller.getMessage("Sent Bytes "));
                    dataTypeList.add(2, controller.getMessage("Sent Errors"));
                    dataTypeList.add(3, controller.getMessage("Total Nodes Push Time"));
                    dataTypeList.add(4, controller.getMessage("Nodes Pushed"));
                    break;
                case "Pull":
                    dataTypeList.add(0, controller.getMessage("Loaded Rows"));
                    dataTypeList.add(1, controller.getMessage("Loaded Bytes "));
                    dataTypeList.add(2, controller.getMessage("Loaded Errors"));
                    dataTypeList.add(3, controller.getMessage("Total Nodes Pull Time"));
                    dataTypeList.add(4, controller.getMessage("Nodes Pulled"));
                    break;
                case "Purge Outgoing":
                    dataTypeList.add(0, controller.getMessage("Outgoing Batch Rows Purged"));
                    break;
                case "Purge Incoming":
                    dataTypeList.add(0, controller.getMessage("Incoming Batch Rows Purged"));
                    break;
                case "SyncTriggers":
                    dataTypeList.add(0, controller.getMessage("Table Capture Created"));
                    dataTypeList.add(1, controller.getMessage("Table Capture Rebuilt"));
                    dataTypeList.add(2, controller.getMessage("Table Capture Removed"));
                    break;
                case "Watchdog":
                    dataTypeList.add(0, controller.getMessage("Nodes Disabled"));
                    break;
                case "Stage Management":
                    dataTypeList.add(0, controller.getMessage("Purged Data Rows"));
                    dataTypeList.add(1, controller.getMessage("Purged Data Event Rows"));
                    break;
                case "Initial Load Queue":
                    dataTypeList.add(0, controller.getMessage("Nodes Loaded"));
                    break;
                case "File Sync Pull":
                    dataTypeList.add(0, controller.getMessage("Loaded Rows"));
                    dataTypeList.add(1, controller.getMessage("Loaded Bytes "));
                    dataTypeList.add(2, controller.getMessage("Loaded Errors"));
                    break;
                case "File Sync Push":
                    dataTypeList.add(0, controller.getMessage("Sent Rows"));
                    dataTypeList.add(1, controller.getMessage("Sent Bytes "));
                    dataTypeList.add(2, controller.getMessage("Sent Errors"));
                    break;
            }
            // A job outside the switch keeps only Processed Count and gets no select. refreshChart
            // then falls back to Processed Count and the header is shown without a selector.
            if (dataTypeList.size() > 1) {
                dataTypeSelect = new Select<>();
                dataTypeSelect.setWidth("18em");
                dataTypeSelect.setItems(dataTypeList);
                // The first item is the default. It is set before the listener is attached, so
                // refreshChart is not called before chartContainer exists.
                dataTypeSelect.setValue(dataTypeList.get(0));
                dataTypeSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>) (event) -> {onDataTypeChange((AbstractField.ComponentValueChangeEvent) event);});
            }

            chartContainer = new Div();
            chartContainer.setSizeFull();

            // The chart container is added last, under the run table and the statistics header.
            layout.add(jobRunsLayout, statsGrid, noHistoryLabel);
            layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, noHistoryLabel);
            if (dataTypeSelect != null) {
                HorizontalLayout jobStatsLayout = new HorizontalLayout(jobStatsHeader, dataTypeSelect);
                jobStatsLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
                layout.add(jobStatsLayout);
            } else {
                layout.add(jobStatsHeader);
            }
            layout.add(chartContainer);
            // The stats load that follows needs periodSelect, statsGrid, noHistoryLabel,
            // dataTypeSelect and chartContainer to be assigned already, which is why it comes
            // after all the building above.
            layout.setSizeFull();

            // load history for the last week
            loadJobStats();
            add(layout);
        }

        /**
         * Fetches every job's statistics for this node, from the period start to now, and keeps
         * only entries whose job name equals this dialog's. An empty result hides the grid and
         * shows noHistoryLabel. The chart is redrawn last because the Processed Count graph reads
         * the filtered list.
         */
        private void loadJobStats() {
            List<JobStats> allStatsList = controller.getSymmetricEngine().getStatisticService().getJobStatsForPeriod(getPeriodStart(), new Date(),
                    controller.getSymmetricEngine().getNodeId());
            jobStatsList = new ArrayList<>();
            for (JobStats stats : allStatsList) {
                if (stats.getJobName().equals(jobName)) {
                    jobStatsList.add(stats);
                }
            }
            statsGrid.setItems(jobStatsList);
            statsGrid.setVisible(!jobStatsList.isEmpty());
            noHistoryLabel.setVisible(jobStatsList.isEmpty());
            refreshChart();
        }

        private void refreshChart() {
            // Clears the previous graph so only one is shown. Each graph object is created on
            // first use and reused on later redraws.
            chartContainer.removeAll();
            // The 24-hour option uses ConsoleProperties.MINUTES_PER_DAY. The 7-day and 30-day
            // options use 10080 and 43200 minutes, that is 7 × 1440 and 30 × 1440. The period is
            // matched on the same translated strings that fill the select.
            int periodInMinutes = ConsoleProperties.MINUTES_PER_DAY;
            if (periodSelect.getValue().equals(controller.getMessage("last 7 days"))) {
                periodInMinutes = 10080;
            } else if (periodSelect.getValue().equals(controller.getMessage("last 30 days"))) {
                periodInMinutes = 43200;
            }

            String dataType;
            if (dataTypeSelect != null) {
                dataType = dataTypeSelect.getValue();
            } else {
                dataType = controller.getMessage("Processed Count");
            }
            // Integer division gives the bucket size in minutes, rounded down to a multiple of 5.
            // Example: 10080 / 120 = 84, times 5 gives 420 minutes for 7 days; 43200 / 120 = 360,
            // times 5 gives 1800 for 30 days. A result of 0 is replaced by 5 in the calls below.
            int interval = periodInMinutes / (5 * 24) * 5;
            // Types listed by ChannelStatsGraph go to channel statistics, Processed Count goes to
            // the job graph over jobStatsList, and any other type goes to host statistics.
            if (ArrayUtils.contains(ChannelStatsGraph.getDataTypes(), dataType)) {
                if (channelStatsGraph == null) {
                    channelStatsGraph = new ChannelStatsGraph(controller);
                    channelStatsGraph.setSizeFull();
                    // File-sync-only mode is set once, when the graph is created. That is enough
                    // because jobName never changes within a dialog.
                    channelStatsGraph.setFileSyncOnly(jobName.equals("File Sync Pull") ||
                            jobName.equals("File Sync Push"));
                }
                channelStatsGraph.setDataTypeToDisplay(dataType);
                channelStatsGraph.setPeriodsInMinutes(periodInMinutes);
                TreeMap<Date, Map<String, ChannelStats>> channelStatsForPeriod = controller.getSymmetricEngine().getStatisticService()
                        .getChannelStatsForPeriod(getPeriodStart(), new Date(), controller.getSymmetricEngine().getNodeId(),
                                (interval > 0 ? interval : 5));
                channelStatsGraph.refresh(channelStatsForPeriod, true);
                chartContainer.add(channelStatsGraph);
            } else if (dataType.equals(controller.getMessage("Processed Count"))) {
                if (jobStatsGraph == null) {
                    jobStatsGraph = new JobStatsGraph(controller, jobName);
                }
                jobStatsGraph.setPeriodsInMinutes(periodInMinutes);
                // Unlike the channel and host branches, this graph is fed from the runs loaded by
                // loadJobStats rather than a fresh statistics query.
                jobStatsGraph.refresh(new JobStatsByPeriodMap(getPeriodStart(), new Date(), jobStatsList, interval > 0 ? interval : 5));
                chartContainer.add(jobStatsGraph);
            } else {
                if (hostStatsGraph == null) {
                    hostStatsGraph = new HostStatsGraph(controller);
                }
                hostStatsGraph.setDataTypeToDisplay(dataType);
                hostStatsGraph.setPeriodsInMinutes(periodInMinutes);
                TreeMap<Date, HostStats> jobStatsForPeriod = controller.getSymmetricEngine().getStatisticService()
                        .getHostStatsForPeriod(getPeriodStart(), new Date(), controller.getSymmetricEngine().getNodeId(),
                                (interval > 0 ? interval : 5));
                hostStatsGraph.refresh(jobStatsForPeriod);
                chartContainer.add(hostStatsGraph);
            }
        }

        /**
         * Steps back 1, 7 or 30 days from now by comparing the select's value with the messages
         * used to fill it. A value matching none of them leaves the start at the current time.
         */
        private Date getPeriodStart() {
            Calendar calendar = Calendar.getInstance();
            if (periodSelect.getValue().equals(controller.getMessage("last 24 hours"))) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            } else if (periodSelect.getValue().equals(controller.getMessage("last 7 days"))) {
                calendar.add(Calendar.DAY_OF_YEAR, -7);
            } else if (periodSelect.getValue().equals(controller.getMessage("last 30 days"))) {
                calendar.add(Calendar.DAY_OF_YEAR, -30);
            }
            return calendar.getTime();
        }

        /**
         * Only the chart depends on the data type, so the run table is left as it is.
         */
        private void onDataTypeChange(AbstractField.ComponentValueChangeEvent event) {
            refreshChart();
        }

        /**
         * Rows with an error message get a small Show button that opens the full text. Rows
         * without one get an empty span.
         */
        private Component errorMessageColumn(JobStats stats) {
            String message = stats.getErrorMessage();
            if (message != null) {
                Button showButton = new Button(controller.getMessage("Show"), event -> onShowErrorClick(message, event));
                showButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                return showButton;
            } else {
                return new Span();
            }
        }

        private void onShowErrorClick(String message, ClickEvent event) {
            // The callback passes the negation of the flag it receives to enableEscapeShortcut,
            // tying this dialog's escape shortcut to the state of the text dialog.
            ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog(controller.getMessage("Error Message"), message, false, open -> enableEscapeShortcut(!open));
            dialog.setWidth("80%");
            dialog.setHeight("80%");
            dialog.open();
        }

        /**
         * Renders the error flag as the text "1" or "0".
         */
        private static Object errorFlagColumn(JobStats stats) {
            return stats.isErrorFlag() ? "1" : "0";
        }

        private static Object processedCountColumn(JobStats stats) {
            return stats.getProcessedCount();
        }

        /**
         * Subtracts the start from the end in milliseconds before formatting. For example, a start
         * at 1000 ms and an end at 3500 ms give 2500 ms.
         */
        private static Object durationColumn(JobStats stats) {
            return ButtonFactory.formatDuration(stats.getEndTime().getTime() - stats.getStartTime().getTime());
        }

        private Object endTimeColumn(JobStats stats) {
            return ButtonFactory.formatDate(controller, stats.getEndTime(), true);
        }

        private Object startTimeColumn(JobStats stats) {
            return ButtonFactory.formatDate(controller, stats.getStartTime(), true);
        }

        private static Object hostNameColumn(JobStats stats) {
            return stats.getHostName();
        }

        private static Object targetNodeCountColumn(JobStats stats) {
            return stats.getTargetNodeCount();
        }

        private static Object targetNodeIdColumn(JobStats stats) {
            return stats.getTargetNodeId();
        }

        private static Object nodeIdColumn(JobStats stats) {
            return stats.getNodeId();
        }

        /**
         * Changing the period reloads this job's runs and, through loadJobStats, redraws the chart
         * for the new range.
         */
        private void onPeriodChange(AbstractField.ComponentValueChangeEvent event) {
            loadJobStats();
        }
    }
}
