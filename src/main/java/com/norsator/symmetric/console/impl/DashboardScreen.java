/*
 * Builds the dashboard: an insight panel next to a grid of panels. The order and width of the grid
 * panels come from a comma-separated layout string read from the engine's context service, with a
 * built-in default when none is stored. buildLayout parses the string into "name-size" entries,
 * gets one cached panel instance per name, and gives each panel a col-lg width class. Background
 * refresh happens in two steps: onBackgroundDataRefresh hands the engine to every current panel,
 * then onBackgroundUIRefresh rebuilds the layout and reloads each panel. The insight panel is
 * registered with the background refresher service once the main window is attached.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.MainWindow;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardScreen extends HorizontalLayout
        implements BackgroundRefreshListener<Object>, ConsoleView {

    private static final long serialVersionUID = 1L;
    final Logger log = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected InsightPanel insightPanel;
    protected Div dashboardLayout;

    protected RecentPanel recentPanel;
    protected OutgoingPanel outgoingPanel;
    protected IncomingPanel incomingPanel;
    protected GraphPanel graphPanel;
    protected LoggingAlertPanel alertPanel;
    protected UnsentBatchesPanel unsentPanel;
    protected MonitorPanel monitorPanel;
    protected MonitorSummaryPanel monitorSummaryPanel;
    protected NodeGroupSummaryPanel groupSummaryPanel;
    protected NodeSummaryPanel nodeSummaryPanel;
    protected PurgePanel purgePanel;
    protected RoutingSummaryPanel routingSummaryPanel;
    protected NodeStatusPanel nodeStatusPanel;
    protected ThroughputPanel throughputPanel;
    protected HealthPanel healthPanel;
    protected SetupPanel setupPanel;
    protected SpeedChartPanel speedPanel;
    protected FileSyncPanel fileSyncPanel;

    /**
     * buildLayout reads the layout under this key as it is. getLayoutKey extends the key with the
     * user and node group.
     */
    public static final String DASHBOARD_LAYOUT_KEY = "ui_dashboard_layout";

    /**
     * These are the panel names used in the layout string. createPanel matches them exactly, and
     * "Recent" is also returned for any unmatched name.
     */
    public static final String PANEL_PERFORMANCE = "Performance";
    public static final String PANEL_UNSENT = "Unsent";
    public static final String PANEL_ALERTS = "Alerts";
    public static final String PANEL_RECENT = "Recent";
    public static final String PANEL_OUTGOING = "Outgoing";
    public static final String PANEL_INCOMING = "Incoming";
    public static final String PANEL_NODE_STATUS = "Node Status";
    public static final String PANEL_THROUGHPUT = "Throughput";
    public static final String PANEL_HEALTH = "Health";
    public static final String PANEL_SETUP = "Setup";
    public static final String PANEL_SPEED = "Speed";
    public static final String PANEL_FILE_SYNC = "File Sync";
    public static final String PANEL_MONITORS = "Monitors";
    public static final String PANEL_MONITOR_SUMMARY = "Monitor Summary";
    public static final String PANEL_GROUP_SUMMARY = "Group Summary";
    public static final String PANEL_NODE_SUMMARY = "Node Summary";
    public static final String PANEL_PURGE_SUMMARY = "Purge Summary";
    public static final String PANEL_ROUTING_SUMMARY = "Routing Summary";

    /**
     * The copy-on-write list lets the refresh loops iterate over a snapshot while buildLayout
     * clears and refills it. A loop that started before the clear keeps seeing the old panels.
     */
    public List<AbstractDashboardPanel> panels = new CopyOnWriteArrayList<>();

    public DashboardScreen(ConsoleController controller) {
        this.controller = controller;

        setMargin(false);
        setPadding(false);
        setSpacing(false);
        setWidthFull();
        addClassName("shade");

        insightPanel = new InsightPanel(controller);

        dashboardLayout = new Div();
        dashboardLayout.setSizeFull();
        dashboardLayout.addClassName("dashboard_screen");
        dashboardLayout.addClassName("pt-2");
        dashboardLayout.addClassName("container-fluid");

        dashboardLayout.getStyle().set("margin", "0 24px 0 8px");

        add(insightPanel, dashboardLayout);

        // Register the insight panel for background refreshes once the main window is attached
        if (!((MainWindow) controller).isAttached()) {
            ((MainWindow) controller).addAttachListener(this::onMainWindowAttach);
        } else {
            // If the main window is already attached, the insight panel is registered right away
            // instead of waiting for an attach event.
            controller.getBackgroundRefresherService().register(insightPanel);
        }
    }

    @Override
    public void init() {
    }

    /**
     * Calls refresh and then reload on each panel in the last built layout. Panels that are cached
     * but not in the layout are left alone.
     */
    public void refreshPanels() {
        for (AbstractDashboardPanel panel : panels) {
            panel.refresh();
            panel.reload();
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        for (AbstractDashboardPanel panel : panels) {
            log.debug("{}: refreshing data", panel.getClass().getSimpleName());
            panel.setEngine(engine);
        }
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // The layout is rebuilt on every UI refresh, so a changed layout string shows up at the
        // next cycle. Cached panel instances are re-added with their state intact.
        buildLayout();
        for (AbstractDashboardPanel panel : panels) {
            log.debug("{}: refreshing ui", panel.getClass().getSimpleName());
            panel.reload();
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public void onRefresh(Object... params) {
    }

    public InsightPanel getInsightPanel() {
        return insightPanel;
    }

    public void buildLayout() {
        IContextService context = controller.getSymmetricEngine().getContextService();
        String currentPanelOptions = context.getString(DASHBOARD_LAYOUT_KEY);

        // A missing stored value falls back to the eight-panel default.
        if (currentPanelOptions == null) {
            currentPanelOptions = getDefaultLayout();
        }

        // Clearing both the list and the container keeps the refreshed panels and the displayed
        // panels in step.
        panels.clear();
        dashboardLayout.removeAll();

        Div row = new Div();
        row.addClassName("row");
        row.getStyle().set("display", "flex");

        dashboardLayout.add(row);

        // Each entry is split on "-". For example, "Health-MICRO" gives name "Health" and size
        // token "MICRO".
        for (String panelOption : currentPanelOptions.split(",")) {
            String options[] = panelOption.split("-");

            // Entries that do not split into exactly two parts are skipped without notice, such as
            // a missing size or an extra dash. A name listed twice puts the same instance in the
            // list twice, so it is refreshed twice.
            if (options.length == 2) {
                AbstractDashboardPanel panel = createPanel(options[0]);

                panels.add(panel);
                panel.setHeight("400px");

                // Always default to 6 if not found in the list of sizes
                int selectedSize = 6;

                // The size token is compared with each PanelSize's string form. A match takes that
                // size's numeric width; an unrecognized token keeps 6.
                for (DashboardOptionLayout.PanelSize size : DashboardOptionLayout.getSizes()) {
                    if (size.toString().equals(options[1])) {
                        selectedSize = size.getSize();
                    }
                }

                // Replace size:
                for (Iterator<String> iterator = panel.getClassNames().iterator(); iterator
                        .hasNext();) {
                    if (iterator.next().matches("col-lg-.*")) {
                        iterator.remove();
                    }
                }

                // For example, a selected size of 6 gives the class "col-lg-6".
                panel.addClassName("col-lg-" + Integer.toString(selectedSize));

                row.add(panel);
            }
        }
    }

    /**
     * Creates each panel kind on first use and caches it in its field, so each kind exists once
     * per screen and keeps its state across rebuilds. Every name not matched below, including
     * "Recent", returns the recent panel.
     */
    protected AbstractDashboardPanel createPanel(String name) {
        if (name.equals(PANEL_UNSENT)) {
            if (unsentPanel == null) {
                unsentPanel = new UnsentBatchesPanel(controller);
            }
            return unsentPanel;
        } else if (name.equals(PANEL_PERFORMANCE)) {
            if (graphPanel == null) {
                graphPanel = new GraphPanel(controller);
            }
            return graphPanel;
        } else if (name.equals(PANEL_ALERTS)) {
            if (alertPanel == null) {
                alertPanel = new LoggingAlertPanel(controller);
            }
            return alertPanel;
        } else if (name.equals(PANEL_OUTGOING)) {
            if (outgoingPanel == null) {
                outgoingPanel = new OutgoingPanel(controller);
            }
            return outgoingPanel;
        } else if (name.equals(PANEL_INCOMING)) {
            if (incomingPanel == null) {
                incomingPanel = new IncomingPanel(controller);
            }
            return incomingPanel;
        } else if (name.equals(PANEL_NODE_STATUS)) {
            if (nodeStatusPanel == null) {
                nodeStatusPanel = new NodeStatusPanel(controller);
            }
            return nodeStatusPanel;
        } else if (name.equals(PANEL_MONITORS)) {
            if (monitorPanel == null) {
                monitorPanel = new MonitorPanel(controller);
            }
            return monitorPanel;
        } else if (name.equals(PANEL_MONITOR_SUMMARY)) {
            if (monitorSummaryPanel == null) {
                monitorSummaryPanel = new MonitorSummaryPanel(controller);
            }
            return monitorSummaryPanel;
        } else if (name.equals(PANEL_GROUP_SUMMARY)) {
            if (groupSummaryPanel == null) {
                groupSummaryPanel = new NodeGroupSummaryPanel(controller);
            }
            return groupSummaryPanel;
        } else if (name.equals(PANEL_NODE_SUMMARY)) {
            if (nodeSummaryPanel == null) {
                nodeSummaryPanel = new NodeSummaryPanel(controller);
            }
            return nodeSummaryPanel;
        } else if (name.equals(PANEL_PURGE_SUMMARY)) {
            if (purgePanel == null) {
                purgePanel = new PurgePanel(controller);
            }
            return purgePanel;
        } else if (name.equals(PANEL_ROUTING_SUMMARY)) {
            if (routingSummaryPanel == null) {
                routingSummaryPanel = new RoutingSummaryPanel(controller);
            }
            return routingSummaryPanel;
        } else if (name.equals(PANEL_THROUGHPUT)) {
            if (throughputPanel == null) {
                throughputPanel = new ThroughputPanel(controller);
            }
            return throughputPanel;
        } else if (name.equals(PANEL_SETUP)) {
            if (setupPanel == null) {
                setupPanel = new SetupPanel(controller);
            }
            return setupPanel;
        } else if (name.equals(PANEL_HEALTH)) {
            if (healthPanel == null) {
                healthPanel = new HealthPanel(controller);
            }
            return healthPanel;
        } else if (name.equals(PANEL_SPEED)) {
            if (speedPanel == null) {
                speedPanel = new SpeedChartPanel(controller);
            }
            return speedPanel;
        } else if (name.equals(PANEL_FILE_SYNC)) {
            if (fileSyncPanel == null) {
                fileSyncPanel = new FileSyncPanel(controller);
            }
            return fileSyncPanel;
        } else {
            if (recentPanel == null) {
                recentPanel = new RecentPanel(controller);
            }
            return recentPanel;
        }
    }

    /**
     * Joins eight "name-size" entries with commas and no trailing comma. The size part uses
     * PanelSize's string form, which is what buildLayout compares tokens against.
     */
    public static String getDefaultLayout() {
        StringBuilder sb = new StringBuilder();
        sb.append(PANEL_HEALTH).append("-").append(DashboardOptionLayout.PanelSize.MICRO).append(",");
        sb.append(PANEL_SPEED).append("-").append(DashboardOptionLayout.PanelSize.MICRO).append(",");
        sb.append(PANEL_RECENT).append("-").append(DashboardOptionLayout.PanelSize.SMALL).append(",");
        sb.append(PANEL_NODE_STATUS).append("-").append(DashboardOptionLayout.PanelSize.SMALL).append(",");
        sb.append(PANEL_SETUP).append("-").append(DashboardOptionLayout.PanelSize.MICRO).append(",");
        sb.append(PANEL_OUTGOING).append("-").append(DashboardOptionLayout.PanelSize.MINI).append(",");
        sb.append(PANEL_INCOMING).append("-").append(DashboardOptionLayout.PanelSize.MINI).append(",");
        sb.append(PANEL_THROUGHPUT).append("-").append(DashboardOptionLayout.PanelSize.SMALL);
        return sb.toString();
    }

    /**
     * Combines the base key, user id and node group id with dashes. For example, user "u1" in
     * group "g1" gives "ui_dashboard_layout-u1-g1".
     */
    public String getLayoutKey() {
        String group = controller.getSymmetricEngine().getNodeService().findIdentity()
                .getNodeGroupId();
        String user = controller.getConsoleUser().getUserId();
        return DASHBOARD_LAYOUT_KEY + "-" + user + "-" + group;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // The dashboard has nothing to confirm, so leaving it always goes ahead immediately.
        return true;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

    /**
     * Completes the registration that the constructor deferred when the main window was not yet
     * attached.
     */
    private void onMainWindowAttach(AttachEvent event) {
        controller.getBackgroundRefresherService().register(insightPanel);
    }
}
