/*
 * Builds the console's About screen: a name/value grid describing product versions, database,
 * host, JVM and connection pool, plus a banner when a newer release is available. onRefresh does
 * all of the work, discarding the previous refresh's grid and banner, rebuilding them and adding
 * them to the inherited content layout. Each row is an Id constant; getLabel maps it to a
 * localized name and getEngineValue reads its current value from the engine, its dialect, a
 * refreshed NodeHost, the data source and the JVM.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ProVersion;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.i18n.Messages;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import javax.tools.ToolProvider;

import org.apache.commons.dbcp2.BasicDataSource;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.service.IUpdateService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutPanel extends PanelLayout implements TitleKeyed, ConsoleView {
    final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Kept between refreshes only so the next onRefresh can remove the old grid before adding a
     * new one; otherwise grids would pile up in content.
     */
    Grid<Id> grid;
    
    /**
     * Same purpose as grid, for the update banner, which only exists when a newer version was
     * reported.
     */
    HorizontalLayout updateLayout;
    
    public AboutPanel(ConsoleController controller) {        
        super(controller, null, Messages.AboutPanel_Copyright);
    }
    
    /**
     * Nothing is built here; all components are created in onRefresh, so the panel is empty until
     * it is first refreshed.
     */
    @Override
    public void init() {
        
    }
    
    @Override
    public String getTitleKey() {
        // Returned as a key rather than display text; the caller resolves it to the title.
        return "About";
    }
    
    @Override
    public void onRefresh(Object... params) {
        // Removes the banner added by the last refresh before deciding whether a new one is
        // needed.
        if (updateLayout != null) {
            content.remove(updateLayout);
        }
        
        // The check.software.updates parameter defaults to true, so the update service is asked
        // unless the parameter is explicitly turned off.
        if (controller.getSymmetricEngine().getParameterService().is("check.software.updates", true)) {
            IUpdateService updateService = controller.getSymmetricEngine().getUpdateService();
            if (updateService.isNewVersionAvailable()) {
                updateLayout = new HorizontalLayout();
                updateLayout.setSpacing(true);
                // The text embeds an HTML anchor built from the service's download URL, so the
                // link opens in a new browser tab.
                updateLayout.add(new Label(
                        VaadinIcon.WARNING, "New version of SymmetricDS Pro (" + updateService.getLatestVersion() 
                        + ") is available for <a target='_blank' href='" + 
                        updateService.getDownloadUrl() + "'>download</a>"));
                content.add(updateLayout);
            }
        }
        
        if (grid != null) {
            content.remove(grid);
        }
        // A new grid is built on every refresh rather than reloading items in the existing one, so
        // columns and value lambdas always capture the current engine objects.
        grid = new Grid<Id>();
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        
        grid.addColumn(id -> getLabel(id))
                .setHeader(controller.getMessage("Name")).setSortable(true).setWidth("200px");
        
        // Host name, IP address and Java version are read once here for this refresh and then
        // served to every row by getEngineValue.
        NodeHost host = new NodeHost();
        host.refresh(controller.getSymmetricEngine().getDatabasePlatform(), controller.getSymmetricEngine().getClusterService().getInstanceId());
        ISymmetricEngine engine = controller.getSymmetricEngine();
        DataSource dataSource = (DataSource) engine.getDatabasePlatform().getDataSource();
        ISymmetricDialect dialect = engine.getSymmetricDialect();
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();    
        
        // The value lambda receives the engine, dialect, host, data source and OS bean captured
        // above, so each row is looked up without fetching them again.
        grid.addColumn(id -> getEngineValue(engine, dialect, host, dataSource, osBean, id ))
                .setHeader(controller.getMessage("Value"));
        
        for (Grid.Column<Id> column : grid.getColumns()) {
            column.setResizable(true);
        }

        // Connection pool details are only available from a BasicDataSource
        List<Id> ids = new ArrayList<>();
        for (Id id : Id.values()) {
            // This filter is what keeps the casts in getEngineValue from failing: with any other
            // DataSource the four pool rows are dropped, leaving 20 of the 24 Id values.
            if (dataSource instanceof BasicDataSource
                    || (!id.equals(Id.DB_USER) && !id.equals(Id.CONNECTIONS_IN_POOL) &&
                    !id.equals(Id.CONNECTIONS_IN_USE) && !id.equals(Id.CONNECTIONS_IDLE))) {
                ids.add(id);
            }
        }
        // Rows appear in Id declaration order, because ids is filled by iterating Id.values().
        grid.setItems(ids);
        
        // addAndExpand lets the grid take the space left below the optional banner.
        content.addAndExpand(grid);
    }
    
    @Override
    public boolean onExit(Runnable exitClosure) {
        // Always allows leaving the panel; it holds no unsaved state, so exitClosure is never
        // needed.
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return null;
    }
    
    /**
     * Returns the display value for one row, mostly as a String; the trailing empty string only
     * satisfies the compiler, since every Id has a case.
     */
    private Object getEngineValue(ISymmetricEngine engine, ISymmetricDialect dialect, 
            NodeHost host, DataSource dataSource, OperatingSystemMXBean osBean, Id id) {
        
        switch (id) {
            case CONSOLE_VERSION:
                return ProVersion.getInstance().version();
            case SYMMETRICDS_VERSION:
                return Version.version();
            case BUILD_NUMBER:
                // The build time is shown as its raw long value, not formatted as a date.
                return Long.toString(Version.getBuildTime());
            case DB:
                return engine.getDatabasePlatform().getSqlTemplate().getDatabaseProductName();
            case DB_VERSION:
                return engine.getDatabasePlatform().getSqlTemplate().getDatabaseProductVersion();
            case DB_URL: 
                return engine.getParameterService().getString("db.url", "");
            case JDBC_VERSION:
                return dialect.getDriverVersion();
            case HOSTNAME: 
                return host.getHostName();
            case OS: 
                return System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")";
            case OS_USER: 
                return System.getProperty("user.name");
            case IP: 
                return host.getIpAddress();
            case JAVA: 
                return System.getProperty("java.vm.vendor") + ", " + 
                        System.getProperty("java.vm.name");
            case JAVA_VERSION: 
                return host.getJavaVersion();
            case JAVA_COMPILER: 
                // true means ToolProvider found a system compiler in the running Java
                // installation; a runtime without one reports false.
                return Boolean.toString(ToolProvider.getSystemJavaCompiler() != null);
            case SYSTEM_TIME: 
                return ButtonFactory.formatDate(controller, new Date(), true);
            case DB_TIME:
                // getDatabaseTime is read as epoch milliseconds and formatted like system time, so
                // the two rows can be compared for clock drift.
                return ButtonFactory.formatDate(controller, new Date(dialect.getDatabaseTime()), true);
            case DB_USER:
                // These four casts are reached only for BasicDataSource, because onRefresh filters
                // the rows; CONNECTIONS_IN_POOL shows getMaxTotal, the configured maximum.
                return ((BasicDataSource)dataSource).getUserName();
            case CONNECTIONS_IN_POOL: 
                return String.valueOf(((BasicDataSource)dataSource).getMaxTotal());
            case CONNECTIONS_IN_USE: 
                return String.valueOf(((BasicDataSource)dataSource).getNumActive());
            case CONNECTIONS_IDLE: 
                return String.valueOf(((BasicDataSource)dataSource).getNumIdle());
            case USED_HEAP_SIZE: 
                // Used heap is total minus free: for example, 512 MB allocated with 200 MB free
                // shows 312 MB, printed as a plain byte count.
                return Long.toString(Runtime.getRuntime().totalMemory() - 
                        Runtime.getRuntime().freeMemory());
            case TOTAL_HEAP_SIZE: 
                // Despite the label, this is maxMemory, the most the heap may grow to, not the
                // currently allocated total.
                return Long.toString(Runtime.getRuntime().maxMemory());
            case LOAD_AVG: 
                // getSystemLoadAverage returns a negative value when the platform cannot supply
                // one, and that value is shown as is.
                return Double.toString(osBean.getSystemLoadAverage());
            case LAST_RESTART: 
                return ButtonFactory.formatDate(controller, engine.getLastRestartTime(), true);
        }
        
        return "";
    }
    
    /**
     * Each label is passed through controller.getMessage, using the English phrase as the message
     * key.
     */
    private Object getLabel(Id id) {
        switch (id) {
            case CONSOLE_VERSION:
                return controller.getMessage("SymmetricDS Pro Version");
            case SYMMETRICDS_VERSION:
                return controller.getMessage("SymmetricDS Version");
            case BUILD_NUMBER:
                return controller.getMessage("Build Number");
            case DB:
                return controller.getMessage("Database");
            case DB_VERSION:
                return controller.getMessage("Database Version");
            case DB_URL: 
                return controller.getMessage("Database URL");
            case JDBC_VERSION:
                return controller.getMessage("JDBC Version");
            case HOSTNAME: 
                return controller.getMessage("Hostname");
            case OS: 
                return controller.getMessage("Operating System");
            case OS_USER: 
                return controller.getMessage("Operating System User");
            case IP: 
                return controller.getMessage("IP Address");
            case JAVA: 
                return controller.getMessage("Java");
            case JAVA_VERSION: 
                return controller.getMessage("Java Version");
            case JAVA_COMPILER: 
                return controller.getMessage("Java Compiler");
            case SYSTEM_TIME:
                return controller.getMessage("System Time");
            case DB_TIME:
                return controller.getMessage("Database Time");
            case DB_USER:
                return controller.getMessage("Database User");
            case CONNECTIONS_IN_POOL: 
                return controller.getMessage("Connections in Pool");
            case CONNECTIONS_IN_USE: 
                return controller.getMessage("Connections in Use");
            case CONNECTIONS_IDLE: 
                return controller.getMessage("Connections Idle");
            case USED_HEAP_SIZE: 
                return controller.getMessage("Used Heap Size");
            case TOTAL_HEAP_SIZE: 
                return controller.getMessage("Total Heap Size");
            case LOAD_AVG: 
                return controller.getMessage("Load Average");
            case LAST_RESTART: 
                return controller.getMessage("Last Restart");
        }
        
        return "";
    }
    
    /**
     * One constant per grid row; adding a constant needs matching cases in getLabel and
     * getEngineValue, or the row shows empty strings.
     */
    private enum Id {
        CONSOLE_VERSION,
        SYMMETRICDS_VERSION,
        BUILD_NUMBER,
        DB,
        DB_VERSION,
        DB_URL,
        JDBC_VERSION,
        HOSTNAME,
        OS,
        OS_USER,
        IP,
        JAVA,
        JAVA_VERSION,
        JAVA_COMPILER,
        SYSTEM_TIME,
        DB_TIME,
        DB_USER,
        CONNECTIONS_IN_POOL,
        CONNECTIONS_IN_USE,
        CONNECTIONS_IDLE,
        USED_HEAP_SIZE,
        TOTAL_HEAP_SIZE,
        LOAD_AVG,
        LAST_RESTART,
    } 
}
