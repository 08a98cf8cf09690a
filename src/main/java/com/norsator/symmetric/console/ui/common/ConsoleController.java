/*
 * Declares the operations that console UI components call on a central controller: view
 * navigation, access to the console's services, selection and lookup of replication engines, the
 * logged-in user and role, localized messages, database metadata listing, license checks and the
 * display of setup wizards. Only the contract is given here. The click listeners and dialogs in
 * this package hold a ConsoleController and call goToView, getMessage and getSymmetricEngine on
 * it.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.LicenseKey;
import com.norsator.symmetric.console.impl.LicenseStatus;
import com.norsator.symmetric.console.impl.LoadDataWizard;
import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Violation;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMailService;
import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.web.SymmetricEngineHolder;

/**
 * The methods in this interface are driven by the different UI components.
 */
public interface ConsoleController {
    
    /**
     * Navigates to the view named by menuItem and hands params on to it. The batch click listeners
     * pass localized labels from getMessage: the "Manage" label as menuItem, then the "Incoming
     * Batches" or "Outgoing Batches" label and an id as params. They ignore the returned
     * Component.
     */
    Component goToView(String menuItem, Object... params);
    
    public IConsoleUserService getConsoleUserService();
    
    public IConsoleEventService getConsoleEventService();
    
    public LicenseStatus getLicenseService();
    
    public ITableGroupService getTableGroupService();
    
    public IMonitorService getMonitorService();
    
    public IMailService getMailService();
    
    public BackgroundRefresherService getBackgroundRefresherService();
    
    /**
     * Selects the current engine by name, and the no-argument getSymmetricEngine is its getter.
     * NoHangupWorkerDialog reads the extension service through that getter in its constructor, so
     * an engine must be current by then.
     */
    public void setSymmetricEngine(String engineName);
    
    public ISymmetricEngine getSymmetricEngine();
    
    public Collection<ISymmetricEngine> getSymmetricEngines();
    
    public ISymmetricEngine getSymmetricEngine(String engineName);

    public SymmetricEngineHolder getSymmetricEngineHolder();
    
    /**
     * Return the logged in {@link ConsoleUser}
     */
    public ConsoleUser getConsoleUser();
    
    public ConsoleRole getConsoleRole();
    
    public int getTimezoneOffset();
    
    /**
     * Enabled a menu option that can be used for logging out.
     */
    public void enableLogout();
    
    /**
     * Return the current {@link UI} instance associated with the main application.
     */
    public Optional<UI> getUI();
    
    /**
     * Return the message associated with a key.
     */
    public String getMessage(String key, Object... args);
    
    public String getCurrentSchema();
    
    public String getCurrentCatalog();

    /**
     * Return the HttpConnection associated with the URL provided.
     */
    public HttpConnection getHttpConnection(String url) throws IOException;
    
    public void refreshNodeList();
    
    public void setLoggingInWithSaml(boolean loggingInWithSaml);
    
    public void setLoggingInWithOAuth2(boolean loggingInWithOAuth2);
    
    public void logout();

    public boolean isExperimentOn();
    
    public void refreshAlerts();

    public void refreshDashboard();

    public void updateAppearance(UI ui, String menuItem);

    boolean isRunningStandalone();

    public boolean displayAddTables(boolean force);

    public boolean displayConnectDatabase(boolean force);

    public boolean displayLoadData(boolean force);
    
    /**
     * Takes the candidate list and the catalog, schema and table name to match. It returns a
     * collection, so more than one trigger can come back. findMatchingTriggerRouter returns a
     * single router and also takes the node group link.
     */
    public Collection<Trigger> findMatchingTriggers(List<Trigger> triggerList, String catalog,
            String schema, String tableName);
    
    public TriggerRouter findMatchingTriggerRouter(
            List<TriggerRouter> triggerRouterList, NodeGroupLink nodeGroupLink,
            String catalog, String schema, String tableName);

    public boolean isShowAdvanced();
    
    public void setShowAdvanced(boolean showAdvanced);
    
    public boolean isTabsInitialized();
    
    public boolean isTabsVisible();
    
    public boolean isDashboardTab();
    
    /**
     * Three overloads of the license check take a current count, a maximum and the counted items.
     * The longer forms add a list of Violation objects and then a LicenseKey.
     */
    public boolean checkLicenseViolations(int current, int max, Collection<String> items);

    public boolean checkLicenseViolations(int current, int max, Collection<String> items, List<Violation> violations);

    public boolean checkLicenseViolations(int current, int max, Collection<String> items, List<Violation> violations, LicenseKey licenseKey);

    public boolean checkIfGlassIsStillBroken();
    
    public void initializeTabs();
    
    public void resetLicense();
 
    public BadgeLayout getBadge();

	public List<MonitorEvent> getSevereMonitorEventList();
	
	public IRemoteStatusService getRemoteStatusService();

	public IMetaDataService getMetaDataService();

    /**
     * Metadata listing is keyed by engine name, so it can target an engine other than the current
     * one. getTables takes a schema pattern rather than an exact schema name.
     */
    public List<String> getCatalogs(String engineName);
    
    public List<String> getSchemas(String engineName, String catalog);

    public List<String> getTables(String engineName, String catalog, String schemaPattern);

    public String getDefaultCatalog(String engineName);

    public String getDefaultSchema(String engineName);

    public int getTableCount();
    
    public String getSessionId();
    
    public IProConsoleService getProConsoleService();

    public String getContextPath();
    
    public String getUrlPath();
    
    public void setPageTitle(String pageTitle);
    
    /**
     * Takes the view to set up, a flag saying whether to refresh it, and parameters. ConsoleView
     * declares the matching init and onRefresh(Object...) callbacks.
     */
    public void initAndRefreshView(ConsoleView consoleView, boolean refresh, Object... params);
    
    public void setLoadDataWizard(LoadDataWizard newWizard);
    
    public int getTriggersToSyncCount();
    
    public int getTriggersSyncedCount();
    
}
