/*
 * Turns a replication layout drawn on a configuration canvas into running engines and stored
 * configuration. The constructor builds a DatabaseEndpoint for each undeployed, non-remote canvas
 * endpoint and gives it a sync URL and a registration target. refreshChanges works out which
 * endpoints changed and whether anything needs deploying; deploy reads its results, so it must run
 * first. deploy installs engines on a thread pool, with the registration server first. It then
 * compares the canvas with the engine's stored groups, links, triggers, routers, trigger routers
 * and transforms, and applies deletions before saves in a fixed order. Progress from every thread
 * goes through ProgressStep objects into one shared dialog.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.model.ColumnRule;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.LookupRule;
import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.model.SubselectRule;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.sql.SqlScript;
import org.norsator.extension.IProcessInfoListener;
import org.norsator.properties.SortedProperties;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.ext.NodeRegistrationListener;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.symmetric.util.ModuleException;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.util.AppUtils;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigCanvasDeployer {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private ConsoleController controller;
    private ConfigCanvas canvas;
    /**
     * Endpoint list from before the user's edits; removed links and rules are resolved against it,
     * because the current list may no longer hold their targets or table groups.
     */
    private List<ConfigCanvasEndpoint> originalEndpoints;
    private List<ConfigCanvasEndpoint> endpoints;
    /**
     * Assigned by refreshChanges and null until then; deploy dereferences it, so refreshChanges
     * has to be called before deploy.
     */
    private List<ConfigCanvasEndpoint> changedEndpoints;
    /**
     * One entry for each canvas endpoint that was neither deployed nor remote when the deployer
     * was built; the wizard edits these and deploy installs from them.
     */
    private List<DatabaseEndpoint> deployEndpoints = new ArrayList<DatabaseEndpoint>();
    /**
     * Keyed by the source endpoint guid joined directly to the target endpoint guid, with no
     * separator; only non-empty sets are stored.
     */
    private Map<String, Set<ConfigCanvasTable>> missingSourceTables = new HashMap<String, Set<ConfigCanvasTable>>();
    /**
     * Ids of changed, deployed, time-based endpoints that still have at least one live table on a
     * live link; rebuilt on each refreshChanges call.
     */
    private List<String> timeBasedEndpointIds = new ArrayList<String>();
    /**
     * Cleared as soon as any canvas endpoint is already deployed or remote; it gates the import
     * file, the choice of engine lookups and the removal of import files at the end.
     */
    private boolean allEndpointsDeployable = true;
    /**
     * The import.sql file from the temp directory; set only when every endpoint is deployable and
     * the file exists.
     */
    private File importSqlFile;
    private boolean nothingToDeploy;
    private boolean licenseMissing;
    /**
     * Base URL that each endpoint id is appended to, ending in "/sync/"; stays null when the
     * canvas has no URL.
     */
    private String syncUrlPrefix;
    /**
     * Starts as the canvas's registration server, or the first endpoint if none is marked; deploy
     * reassigns it to the wizard endpoint that registers with nobody.
     */
    private String registrationServerId;
    /**
     * Copy-on-write because install tasks on pool threads add steps while updateProgress iterates
     * the list.
     */
    private List<ProgressStep> progressSteps = new CopyOnWriteArrayList<ProgressStep>();
    private WorkerDialog<?> progressDialog;
    private int totalProgressSteps;
    /**
     * Null until deploy looks it up on the current engine; installing the root registration server
     * replaces it with the new engine's service.
     */
    private IConsoleEventService consoleEventService;
    /**
     * Events created on pool threads before any console event service exists; deploy replays them
     * once the registration server engine is ready.
     */
    private List<ConsoleEvent> pendingEvents = new CopyOnWriteArrayList<ConsoleEvent>();
    /**
     * Time-based capture column per canvas table, filled by callers through the getter and read by
     * findOrCreateTrigger when matching or creating triggers.
     */
    private Map<ConfigCanvasTable, String> timeBasedCaptureColumns = new HashMap<ConfigCanvasTable, String>();
    /**
     * When non-null at deploy time, saved through the license extension point and logged as an
     * event.
     */
    private String licenseKey;
    /**
     * When set, deploy saves this user and the password parameters, and uses this user's id as the
     * acting user.
     */
    private ConsoleUser adminUser;
    private int minimumPasswordLength;
    private int prohibitedPreviousPasswordCount;
    private boolean passwordRequiresSymbol;
    private boolean passwordRequiresAlphanumeric;
    private boolean passwordRequiresMixedCase;
    private boolean passwordProhibitsCommonWords;
    /**
     * User id written as lastUpdateBy on every saved object and on every console event during
     * deploy.
     */
    private String actingUserId;
    /**
     * Node id used as both source and target of console events; set in deploy from the current
     * engine, or from the registration server id when no engine exists yet.
     */
    private String localNodeId;
    private boolean summaryVisited;
    private boolean licenseKeyVisited;

    /**
     * Reads the canvas once: derives the sync URL prefix, picks the registration server, wraps
     * undeployed endpoints, collects missing source tables, and decides whether an import file and
     * license check apply.
     */
    public ConfigCanvasDeployer(ConsoleController controller, ConfigCanvas canvas) {
        this.controller = controller;
        this.canvas = canvas;
        this.originalEndpoints = canvas.getContext().getOriginalEndpointList();
        this.endpoints = canvas.getEndpointList();
        // Without a canvas URL the prefix stays null and every wrapped endpoint gets a null sync
        // URL.
        URL url = canvas.getUrl();
        if (url != null) {
            try {
                int port = url.getPort();
                // A missing host defaults to localhost, and a loopback host is swapped for this
                // machine's host name so the prefix does not point at loopback.
                String hostName = url.getHost() == null ? "localhost" : url.getHost();
                if (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1")) {
                    hostName = AppUtils.getHostName();
                }
                syncUrlPrefix = new URL(url.getProtocol(), hostName, port, controller
                        .getContextPath() + "/sync/").toExternalForm();
                // Rewrites to https only when https.enable is true and http.enable is both set and
                // false; if http.enable is unset, the prefix keeps its original scheme.
                if (Boolean.getBoolean("https.enable")
                        && System.getProperty("http.enable") != null
                        && !Boolean.getBoolean("http.enable")) {
                    if (!Strings.CI.contains(syncUrlPrefix, "https")) {
                        syncUrlPrefix = Strings.CI.replace(syncUrlPrefix, "http", "https", 1);
                    }
                    // if the port number in the sync url is the http port replace it with https
                    String httpPort = System.getProperty("http.port");
                    // For example, with http.port 8080 and https.port 8443, ":8080" in the prefix
                    // becomes ":8443".
                    String httpsPort = System.getProperty("https.port");
                    if (syncUrlPrefix.contains(":" + httpPort)) {
                        syncUrlPrefix = syncUrlPrefix.replace(":" + httpPort, ":" + httpsPort);
                    }
                }
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        // orElse evaluates its argument even when a registration server is found, so
        // endpoints.get(0) runs every time and the canvas must hold at least one endpoint.
        registrationServerId = endpoints.stream()
                .filter(e -> e.isRegistrationServer())
                .map(e -> e.getId())
                .findFirst().orElse(endpoints.get(0).getId());
        for (ConfigCanvasEndpoint canvasEndpoint : endpoints) {
            // Deployed and remote endpoints are not wrapped for installation, but they still make
            // allEndpointsDeployable false.
            if (canvasEndpoint.isDeployed() || canvasEndpoint.isRemote()) {
                allEndpointsDeployable = false;
            } else {
                DatabaseEndpoint endpoint = new DatabaseEndpoint(canvasEndpoint);
                try {
                    // Each endpoint's sync URL is the prefix plus its canvas id, e.g. ".../sync/"
                    // + "store" gives ".../sync/store".
                    endpoint.setSyncUrl(syncUrlPrefix != null
                    		? new URL(syncUrlPrefix + canvasEndpoint.getId()) : null);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
                // Every wrapped endpoint except the registration server registers with it; the
                // registration server keeps a null registersWith, and deploy later uses that null
                // to recognise it.
                if (!registrationServerId.equals(endpoint.getGroupId())) {
                    endpoint.setRegistersWith(registrationServerId);
                }
                deployEndpoints.add(endpoint);
            }
            // Missing tables are gathered for every canvas endpoint, deployed or not, one set per
            // outgoing link.
            String sourceEndpointGuid = canvasEndpoint.getGuid();
            for (ConfigCanvasLink link : canvasEndpoint.getLinkList()) {
                String targetEndpointGuid = link.getTargetEndpointGuid();
                Set<ConfigCanvasTable> missingSourceTableSet = canvasEndpoint.getMissingSourceTableSet(targetEndpointGuid, false);
                if (!missingSourceTableSet.isEmpty()) {
                    missingSourceTables.put(sourceEndpointGuid + targetEndpointGuid, missingSourceTableSet);
                }
            }
        }
        // The import file is considered only on a fully new deployment, since it is run against
        // the freshly installed registration server.
        if (allEndpointsDeployable) {
            File importFile = new File(System.getProperty("java.io.tmpdir"), "import.sql");
            if (importFile.exists()) {
                importSqlFile = importFile;
                LicenseKey importedLicenseKey = canvas.getContext().getImportedLicenseKey();
                if (importedLicenseKey != null) {
                	licenseMissing = controller.getLicenseService().getKeyError(importedLicenseKey) == null;
                }
            }
        } else {
            // With any deployed or remote endpoint present, the license is treated as missing;
            // otherwise it stays false unless an imported key is checked.
            licenseMissing = true;
        }
    }

    /**
     * Recomputes changedEndpoints, the time-based endpoint ids and nothingToDeploy from the
     * canvas's current state; call it again after further canvas edits so deploy sees them.
     */
    public void refreshChanges() {
        changedEndpoints = canvas.getChangedEndpoints();
        timeBasedEndpointIds.clear();
        // The label lets an endpoint be recorded once and the search move on to the next endpoint
        // as soon as one live table is found.
        l1: for (ConfigCanvasEndpoint changedCanvasEndpoint : changedEndpoints) {
            if (changedCanvasEndpoint.isDeployed()
                    && "Time-based (read-only)".equals(changedCanvasEndpoint.getCaptureType())) {
                for (ConfigCanvasLink link : changedCanvasEndpoint.getLinkList()) {
                    if (!link.isRemoved()) {
                        for (ConfigCanvasTable table : link.getAllTables()) {
                            if (!table.isRemoved()) {
                                timeBasedEndpointIds.add(changedCanvasEndpoint.getId());
                                continue l1;
                            }
                        }
                    }
                }
            }
        }
        // Nothing to deploy needs no import file and either no table names anywhere with nothing
        // removed, or every changed endpoint new with zero incoming and outgoing tables on all
        // links; allMatch on an empty changed list is true, so with no changes and no import file
        // this is true.
        nothingToDeploy = importSqlFile == null && (
                canvas.getContext().getAllTableNames().isEmpty() && !hasRemovedTables()
                || changedEndpoints.stream().allMatch(e -> e.isNew()
                        && e.getLinkList().stream().allMatch(l -> l.getIncomingTableCount() == 0 && l.getOutgoingTableCount() == 0)));
    }

    /**
     * Returns true at the first sign of removed replication: a removed table group or table on a
     * live link, or any table at all on a link whose endpoint or link itself is removed.
     */
    private boolean hasRemovedTables() {
        for (ConfigCanvasEndpoint endpoint : changedEndpoints) {
            boolean endpointRemoved = endpoint.isRemoved();
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                // On a live endpoint and link only entries marked removed count; on a removed
                // endpoint or link every table it still lists is going away.
                if (!endpointRemoved && !link.isRemoved()) {
                    for (ConfigCanvasLink.ConfigCanvasTableGroup tableGroup : link.getTableGroupList()) {
                        if (tableGroup.isRemoved()) {
                            return true;
                        }
                        for (ConfigCanvasTable table : tableGroup.getTableSet()) {
                            if (table.isRemoved()) {
                                return true;
                            }
                        }
                    }
                } else {
                    if (link.getAllTables().size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the deployment: install engines, rebuild configuration on the registration server
     * engine, install an optional module, wait for installs, then open registrations and clean up
     * files. The stored configuration changes in a fixed order (conflicts, transforms, trigger
     * routers, routers, triggers, links, groups, then saves) so that nothing is deleted while a
     * dependent row still points at it.
     */
    public void deploy(WorkerDialog<?> deploymentDialog, boolean isProduction) throws ModuleException {
        progressDialog = deploymentDialog;
        // Uninstalls are a subset of installs: the same local endpoints with a type and URL that
        // also replace an existing node.
        int nodesToUninstall = (int) deployEndpoints.stream().filter(e ->
                !e.isRemote() && e.getType() != null && StringUtils.isNotBlank(e.getUrl()) && e.getExistingNode() != null).count();
        int nodesToInstall = (int) deployEndpoints.stream().filter(e ->
                !e.isRemote() && e.getType() != null && StringUtils.isNotBlank(e.getUrl())).count();

        // One shared step covers all configuration work; it is added first so the dialog shows it
        // from the start.
        ProgressStep configStep = new ProgressStep();
        progressSteps.add(configStep);
        // Not required by default; the flag then marks whether the step has already been added, so
        // it joins progressSteps at most once.
        ProgressStep oracleToolsModuleStep = new ProgressStep();
        oracleToolsModuleStep.setRequired(false);
        for (DatabaseEndpoint endpoint : deployEndpoints) {
            String id = endpoint.getGroupId();
            // Copies the wizard's choices back onto the matching canvas endpoint so later checks
            // such as isRegistrationServer and getRegistersWithGroupId follow what the user chose
            // in the wizard.
            for (ConfigCanvasEndpoint canvasEndpoint : endpoints) {
                if (id.equals(canvasEndpoint.getId())) {
                    canvasEndpoint.setRemote(endpoint.isRemote());
                    canvasEndpoint.setCaptureType(endpoint.getCaptureType());
                    canvasEndpoint.setRegistrationServer(endpoint.getRegistersWith() == null);
                    canvasEndpoint.setRegistersWithGroupId(endpoint.getRegistersWith());
                    break;
                }
            }
            // If several wizard endpoints register with nobody, the last one in the list becomes
            // the registration server id.
            if (endpoint.getRegistersWith() == null) {
                registrationServerId = endpoint.getGroupId();
            }
            // Only production deploys install the extra tools module, and only when some endpoint
            // reports the tools as installed.
            if (isProduction && endpoint.isOracleToolsInstalled() && !oracleToolsModuleStep.isRequired()) {
                oracleToolsModuleStep.setRequired(true);
                progressSteps.add(oracleToolsModuleStep);
            }
            // Only local trigger-based endpoints are checked; a rating from 0 up to but not
            // including 3 is logged as low, and a negative rating is skipped.
            if (!endpoint.isRemote()
                    && "Trigger-based".equals(endpoint.getCaptureType())) {
                EndpointScreen.EndpointPerformanceDialog performanceDialog = endpoint.getPerformanceTestDialog();
                if (performanceDialog != null) {
                    float performanceRating = performanceDialog.getRating();
                    if (performanceRating >= 0.0f && performanceRating < 3.0f) {
                        // One decimal place, e.g. a rating of 2.46 is logged as 2.5.
                        DecimalFormat df = new DecimalFormat("#0.0");
                        log.warn("The " + endpoint.getEngineName() + " endpoint"
                                + " is being deployed locally despite its low performance rating of " + df.format(performanceRating));
                    }
                }
            }
        }
        // Example: three installs, one replacing an existing node, plus the module gives 1 + 3 + 1
        // + 1 = 6 steps, each worth about 16.7 percent.
        totalProgressSteps = nodesToUninstall + nodesToInstall + 1
                + (oracleToolsModuleStep.isRequired() ? 1 : 0);

        ISymmetricEngine currentEngine = controller.getSymmetricEngine();
        // With no current engine there is no event service yet, and events raised meanwhile go to
        // pendingEvents.
        consoleEventService = currentEngine != null
                ? currentEngine.getExtensionService().getExtensionPoint(IConsoleEventService.class) : null;
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        // The staging directory of the current engine holds the canvas JSON files; without an
        // engine the temp directory is used.
        File stagingDir = currentEngine != null
                ? new File(currentEngine.getStagingManager().getStagingDirectory()) : tmpDir;
        // The canvas JSON files are named after the signed-in console user, so this id is kept
        // even when an admin user takes over as the acting user.
        String originalConsoleUserId = controller.getConsoleUser() != null
                ? controller.getConsoleUser().getUserId() : "Unknown";
        actingUserId = adminUser != null ? adminUser.getUserId() : originalConsoleUserId;
        Future<ISymmetricEngine> rootRegistrationServerFuture = null;
        // Number of engines installed in parallel, read from a system property with a default of
        // 5; a non-numeric value throws NumberFormatException.
        int poolSize = Integer.parseInt(System.getProperty("symmetric.concurrent.engines.starting.count", "5"));
        ExecutorService executor = Executors.newFixedThreadPool(poolSize,
                new CustomizableThreadFactory("symmetric-engine-deployment"));

        // install the registration server, then the other local engines, and write .remote files for remote endpoints
        for (ConfigCanvasEndpoint endpoint : endpoints) {
            if (!endpoint.isRegistrationServer()) {
                continue;
            }
            // localNodeId stays null when no canvas endpoint is marked as registration server.
            localNodeId = currentEngine != null ? currentEngine.getNodeId() : registrationServerId;
            if (!endpoint.isDeployed()) {
                for (DatabaseEndpoint wizardEndpoint : deployEndpoints) {
                    if (endpoint.getId().equals(wizardEndpoint.getGroupId())) {
                        // The root server is installed with a null registration URL, which in
                        // installEngine means it registers with nobody and runs the import file.
                        rootRegistrationServerFuture = executor.submit(() ->
                        installEngine(wizardEndpoint, null));
                        break;
                    }
                }
            }
            break;
        }
        // Endpoints with a null registersWith are skipped because the registration server was
        // handled above.
        for (DatabaseEndpoint endpoint : deployEndpoints) {
            // resolveRegistrationUrl runs inside the task, on a pool thread; it may flag the
            // endpoint as registering with a new endpoint, and that flag is read after the pool
            // has terminated.
            final String registersWith = endpoint.getRegistersWith();
            if (registersWith == null) {
                continue;
            }
            // Local endpoints with a type and URL are installed; the rest are written out as
            // .remote property files, but only when modified.
            if (!endpoint.isRemote() && endpoint.getType() != null
                    && !StringUtils.isBlank(endpoint.getUrl())) {
                executor.execute(() -> installEngine(endpoint,
                        resolveRegistrationUrl(endpoint)));
            } else if (endpoint.isModified()) {
                executor.execute(() -> writeRemoteProperties(endpoint,
                        resolveRegistrationUrl(endpoint)));
            }
        }
        // No more tasks are submitted; queued tasks still run and the threads end afterwards.
        executor.shutdown();
        // Blocks until the root registration server is installed and continues against it; if the
        // root was already deployed, the controller's engine is used instead, so one of the two
        // has to exist for the steps below.
        if (rootRegistrationServerFuture != null) {
            try {
                currentEngine = rootRegistrationServerFuture.get();
            } catch (Exception e) {
                throw new RuntimeException("Failed to deploy registration server engine", e);
            }
        }

        // Replays events that install tasks queued before any event service existed.
        for (ConsoleEvent event : pendingEvents) {
            consoleEventService.addEvent(event);
        }
        addEvent("Deploy", (String) null);
        // The fixed part of the total counts the advance calls below and the extra per-endpoint
        // part covers the loop; complete() at the end sets the step to full whatever count it
        // reached.
        configStep.setTotalSteps(changedEndpoints.size() + 22);
        ITriggerRouterService triggerRouterService = currentEngine.getTriggerRouterService();
        List<Trigger> existingTriggerListFromDb = triggerRouterService.getTriggers();
        configStep.advance();
        List<TriggerRouter> existingTriggerRouterList = triggerRouterService.getTriggerRoutersFromDatabase();
        configStep.advance();
        // Each stored trigger is paired with the source group of the first trigger router that
        // uses it; a trigger with no routing gets a null group and can be claimed by the first
        // endpoint that matches it.
        List<TriggerEntry> existingTriggerList = new ArrayList<TriggerEntry>();
        for (Trigger trigger : existingTriggerListFromDb) {
        	String triggerId = trigger.getTriggerId();
        	String nodeGroupId = null;
        	for (TriggerRouter triggerRouter : existingTriggerRouterList) {
        		if (triggerId.equals(triggerRouter.getTriggerId())) {
        	    	nodeGroupId = triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId();
        			break;
        		}
        	}
        	existingTriggerList.add(new TriggerEntry(trigger, nodeGroupId));
        }
        List<Router> existingRouterList = triggerRouterService.getRouters();
        configStep.advance();
        // Every change is gathered into these sets first, and nothing is written until all changed
        // endpoints have been walked.
        Set<String> groupIdsToSaveSet = new HashSet<String>();
        Set<NodeGroupLink> groupLinksToSaveSet = new HashSet<NodeGroupLink>();
        Set<Trigger> triggersToSaveSet = new HashSet<Trigger>();
        Set<Router> routersToSaveSet = new HashSet<Router>();
        Set<TriggerRouter> triggerRoutersToSaveSet = new HashSet<TriggerRouter>();
        Set<TransformTableNodeGroupLink> transformsToSaveSet = new HashSet<TransformTableNodeGroupLink>();
        Set<TransformTableNodeGroupLink> newTransformsToSaveSet = new HashSet<TransformTableNodeGroupLink>();
        Set<String> groupIdsToDeleteSet = new HashSet<String>();
        Set<NodeGroupLink> groupLinksToDeleteSet = new HashSet<NodeGroupLink>();
        Set<Trigger> triggersToCheckSet = new HashSet<Trigger>();
        Set<Router> routersToDeleteSet = new HashSet<Router>();
        Set<Router> defaultRoutersToCheckSet = new HashSet<Router>();
        Set<TriggerRouter> triggerRoutersToDeleteSet = new HashSet<TriggerRouter>();
        Set<String> transformIdsToDeleteSet = new HashSet<String>();
        // Maps a rule's original router id to its current name, for the rename step near the end.
        Map<String, String> routersToRenameMap = new HashMap<String, String>();

        // Collect objects to save and delete
        for (ConfigCanvasEndpoint endpoint : changedEndpoints) {
            boolean newEndpoint = endpoint.isNew();
            boolean removeEndpoint = endpoint.isRemoved();
            String id = endpoint.getId();
            (removeEndpoint ? groupIdsToDeleteSet : groupIdsToSaveSet).add(id);
            String registersWithId = endpoint.getRegistersWithGroupId();
            // A new endpoint that registers with another gets a pair of links: endpoint to server
            // with action P, and server to endpoint with action W.
            if (registersWithId != null && newEndpoint && !removeEndpoint) {
                groupLinksToSaveSet.add(new NodeGroupLink(id, registersWithId, NodeGroupLinkAction.P));
                groupLinksToSaveSet.add(new NodeGroupLink(registersWithId, id, NodeGroupLinkAction.W));
            }
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                // Newness and removal pass down: every link of a new endpoint counts as new, and
                // every link of a removed endpoint counts as removed.
                boolean newLink = newEndpoint || link.isNew();
                boolean removeLink = removeEndpoint || link.isRemoved();
                NodeGroupLink groupLink = new NodeGroupLink(id, link.getTargetEndpointId());
                if (!removeEndpoint) {
                    boolean targetRegistersWithSource = false;
                    String targetId = link.getTargetEndpointId();
                    // A removed link may point at an endpoint that exists only in the original
                    // list, so registration is looked up there in that case.
                    for (ConfigCanvasEndpoint otherEndpoint : (removeLink ? originalEndpoints : endpoints)) {
                        if (targetId.equals(otherEndpoint.getId())) {
                            targetRegistersWithSource = id.equals(otherEndpoint.getRegistersWithGroupId());
                            break;
                        }
                    }
                    // A link to an endpoint that registers with this one gets action W; any other
                    // link gets action P.
                    groupLink.setDataEventAction(targetRegistersWithSource
                            ? NodeGroupLinkAction.W : NodeGroupLinkAction.P);
                    // A removed link is deleted only when it is not a registration link in either
                    // direction; a live link is saved only when it carries table groups.
                    if (removeLink ? !targetRegistersWithSource && !targetId.equals(registersWithId) : !link.getTableGroupList().isEmpty()) {
                        (removeLink ? groupLinksToDeleteSet : groupLinksToSaveSet).add(groupLink);
                    }
                } else {
                    // Every link of a removed endpoint is deleted.
                    groupLinksToDeleteSet.add(groupLink);
                }
                for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
                    boolean removeRule = removeLink || rule.isRemoved();
                    // Rules on new links are skipped here and handled by the table loop; here only
                    // removed rules and rules on existing links are processed.
                    if (removeRule || !newLink) {
                        String originalRuleName = rule.getOriginalName();
                        if (originalRuleName != null) {
                            // A renamed rule maps its original name to its current one; the same
                            // router is looked up by the original name in findOrCreateRouter.
                            routersToRenameMap.put(originalRuleName, rule.getName());
                        }
                        for (ConfigCanvasTable table : rule.getTableSet()) {
                            // Removed rules look up their table group in the original endpoints,
                            // because the current endpoint may have dropped it.
                            for (ConfigCanvasEndpoint otherEndpoint : (removeRule ? originalEndpoints : endpoints)) {
                                if (endpoint.getGuid().equals(otherEndpoint.getGuid())) {
                                    ConfigCanvasLink.ConfigCanvasTableGroup tableGroup =
                                            otherEndpoint.getTableGroupForTable(link.getTargetEndpointGuid(), table);
                                    Trigger trigger = findOrCreateTrigger(
                                            endpoint, tableGroup, table, false, existingTriggerList);
                                    Router router = findOrCreateRouter(
                                            groupLink, tableGroup.getTargetCatalog(), tableGroup.getTargetSchema(),
                                            tableGroup.isUseSourceCatalogSchema(), rule, existingRouterList);
                                    TriggerRouter triggerRouter = new TriggerRouter(trigger, router);
                                    if (removeRule) {
                                        triggerRoutersToDeleteSet.add(triggerRouter);
                                    } else {
                                        routersToSaveSet.add(router);
                                        triggerRoutersToSaveSet.add(triggerRouter);
                                    }
                                    break;
                                }
                            }
                        }
                        String routerId = rule.getName();
                        // The router goes when its link is removed, or when its rule is removed
                        // and the canvas no longer requires that router id; dropping it from the
                        // list stops findOrCreateRouter from reusing it later in this pass.
                        if (removeLink || (removeRule && !canvas.getContext().isRouterRequired(routerId))) {
                            routersToDeleteSet.add(new Router(routerId, groupLink));
                            existingRouterList.removeIf((r) -> r.getRouterId().equals(routerId));
                        }
                    }
                }
                // Case-insensitive and sorted, so each skipped table appears once in the warning,
                // in name order.
                Set<String> tableNamesWithSkippedForeignKeysSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                for (ConfigCanvasLink.ConfigCanvasTableGroup tableGroup : link.getTableGroupList()) {
                    boolean removeTableGroup = removeLink || tableGroup.isRemoved();
                    for (ConfigCanvasTable table : tableGroup.getTableSet()) {
                        // Removed triggers go to a check set rather than straight to deletion;
                        // they are deleted later only if no trigger router still uses them.
                        boolean removeTable = removeTableGroup || table.isRemoved();
                        if (!removeTable && table.isSkippedForeignKeyCheck()) {
                            tableNamesWithSkippedForeignKeysSet.add(table.getFullyQualifiedSourceTableName());
                        }
                        Trigger trigger =
                                findOrCreateTrigger(endpoint, tableGroup, table, removeTable, existingTriggerList);
                        (removeTable ? triggersToCheckSet : triggersToSaveSet).add(trigger);
                        TriggerRouter triggerRouter = new TriggerRouter(trigger, null);
                        // The first subset rule that lists this table by catalog, schema and name
                        // supplies the router; rule catalog and schema are compared
                        // case-sensitively, with nulls equal.
                        for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
                            if (rule.getTableSet().stream().anyMatch(
                                    t -> Strings.CS.equals(t.getCatalog(), table.getCatalog())
                                    && Strings.CS.equals(t.getSchema(), table.getSchema())
                                    && t.getName().equals(table.getName()))) {
                                Router router;
                                if (!removeTable && !rule.isRemoved()) {
                                    router = findOrCreateRouter(
                                            groupLink, tableGroup.getTargetCatalog(), tableGroup.getTargetSchema(),
                                            tableGroup.isUseSourceCatalogSchema(), rule, existingRouterList);
                                    triggerRouter.setRouter(router);
                                    routersToSaveSet.add(router);
                                } else {
                                    // For a removed table or rule, a bare router built under the
                                    // stored (original) name is enough to identify the trigger
                                    // router to delete.
                                    router = new Router((rule.getOriginalName() != null ? rule.getOriginalName() : rule.getName()),
                                            groupLink);
                                    triggerRouter.setRouter(router);
                                }
                                break;
                            }
                        }
                        // Tables not covered by any rule use the link's default router; for a
                        // removed table that router is only a candidate for deletion and is
                        // checked later.
                        if (triggerRouter.getRouter() == null) {
                            Router defaultRouter = findOrCreateRouter(
                                    groupLink, tableGroup.getTargetCatalog(), tableGroup.getTargetSchema(),
                                    tableGroup.isUseSourceCatalogSchema(), null, existingRouterList);
                            triggerRouter.setRouter(defaultRouter);
                            (removeTable ? defaultRoutersToCheckSet : routersToSaveSet).add(defaultRouter);
                        }
                        (removeTable ? triggerRoutersToDeleteSet : triggerRoutersToSaveSet).add(triggerRouter);
                    }
                }
                if (!tableNamesWithSkippedForeignKeysSet.isEmpty()) {
                    log.warn("The foreign key check was skipped when adding the following tables to replication from '{}' to '{}': {}",
                            endpoint.getId(), link.getTargetEndpointId(),
                            StringUtils.join(tableNamesWithSkippedForeignKeysSet, ", "));
                }
                // Removed transforms, or any transform on a removed link, are deleted by id; the
                // others are rebuilt from the canvas and split into new and modified.
                for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                    for (ConfigCanvasTransformTable canvasTransform : transformSet) {
                        if (removeLink || canvasTransform.isRemoved()) {
                            transformIdsToDeleteSet.add(canvasTransform.getId());
                        } else {
                            TransformTableNodeGroupLink transform = new TransformTableNodeGroupLink();
                            String transformId = canvasTransform.getId();
                            transform.setTransformId(transformId);
                            transform.setSourceCatalogName(canvasTransform.getSourceCatalogName());
                            transform.setSourceSchemaName(canvasTransform.getSourceSchemaName());
                            transform.setSourceTableName(canvasTransform.getSourceTableName());
                            transform.setTargetCatalogName(canvasTransform.getTargetCatalogName());
                            transform.setTargetSchemaName(canvasTransform.getTargetSchemaName());
                            transform.setTargetTableName(canvasTransform.getTargetTableName());
                            transform.setTransformPoint(canvasTransform.getTransformPoint());
                            List<TransformColumn> transformColumnList = new ArrayList<TransformColumn>();
                            for (ConfigCanvasTransformColumn canvasTransformColumn : canvasTransform.getTransformColumns()) {
                                TransformColumn transformColumn = new TransformColumn(
                                        canvasTransformColumn.getSourceColumnName(),
                                        canvasTransformColumn.getTargetColumnName(),
                                        canvasTransformColumn.isPrimaryKey(),
                                        canvasTransformColumn.getTransformType(),
                                        canvasTransformColumn.getTransformExpression());
                                transformColumn.setTransformId(transformId);
                                transformColumn.setTransformOrder(canvasTransformColumn.getTransformOrder());
                                transformColumn.setIncludeOn(canvasTransformColumn.getIncludeOn());
                                // Every rebuilt column gets fresh create and update times and the
                                // acting user.
                                transformColumn.setCreateTime(new Date());
                                transformColumn.setLastUpdateTime(new Date());
                                transformColumn.setLastUpdateBy(actingUserId);
                                transformColumnList.add(transformColumn);
                            }
                            transform.setTransformColumns(transformColumnList);
                            transform.setUpdateAction(canvasTransform.getUpdateAction());
                            transform.setDeleteAction(canvasTransform.getDeleteAction());
                            transform.setColumnPolicy(canvasTransform.getColumnPolicy());
                            transform.setUpdateFirst(canvasTransform.isUpdateFirst());
                            transform.setTransformOrder(canvasTransform.getTransformOrder());
                            transform.setNodeGroupLink(groupLink);
                            (canvasTransform.isNew() ? newTransformsToSaveSet
                                    : transformsToSaveSet).add(transform);
                        }
                    }
                }
            }
            configStep.advance();
        }

        IConfigurationService configService = currentEngine.getConfigurationService();
        List<NodeGroupLink> existingGroupLinkList = null;
        // Deleting a group pulls in every stored link that starts or ends at it; the stored link
        // list is loaded only here or in the link save step.
        if (!groupIdsToDeleteSet.isEmpty()) {
            existingGroupLinkList = configService.getNodeGroupLinks(false);
            for (String groupId : groupIdsToDeleteSet) {
                for (NodeGroupLink groupLink : existingGroupLinkList) {
                    if (groupId.equals(groupLink.getSourceNodeGroupId())
                            || groupId.equals(groupLink.getTargetNodeGroupId())) {
                        groupLinksToDeleteSet.add(groupLink);
                    }
                }
            }
        }
        configStep.advance();
        ITransformService transformService = currentEngine.getTransformService();
        // Each link being deleted takes with it the routers on it (from the list that already lost
        // routers removed above), its transforms by id, and its conflict settings, which are
        // deleted at once.
        if (!groupLinksToDeleteSet.isEmpty()) {
            List<TransformTableNodeGroupLink> existingTransformList = transformService.getTransformTables(false);
            IDataLoaderService dataLoaderService = currentEngine.getDataLoaderService();
            List<ConflictNodeGroupLink> existingConflictList = dataLoaderService.getConflictSettingsNodeGroupLinks();
            Set<String> deletedConflictIdSet = new HashSet<String>();
            for (NodeGroupLink groupLink : groupLinksToDeleteSet) {
                for (Router router : existingRouterList) {
                    if (groupLink.equals(router.getNodeGroupLink())) {
                        routersToDeleteSet.add(router);
                    }
                }
                for (TransformTableNodeGroupLink transform : existingTransformList) {
                    if (groupLink.equals(transform.getNodeGroupLink())) {
                        transformIdsToDeleteSet.add(transform.getTransformId());
                    }
                }
                for (ConflictNodeGroupLink conflict : existingConflictList) {
                    if (groupLink.equals(conflict.getNodeGroupLink())) {
                        dataLoaderService.delete(conflict);
                        deletedConflictIdSet.add(conflict.getConflictId());
                    }
                }
            }
            if (!deletedConflictIdSet.isEmpty()) {
                addEventValues("Conflict Deleted", deletedConflictIdSet);
            }
        }
        configStep.advance();
        if (!transformIdsToDeleteSet.isEmpty()) {
            for (String transformId : transformIdsToDeleteSet) {
                transformService.deleteTransformTable(transformId);
            }
            addEventValues("Transform Deleted", transformIdsToDeleteSet);
        }
        configStep.advance();
        // Only trigger routers whose router type is not "default" cause existing routing on the
        // same link to be replaced.
        if (!triggerRoutersToSaveSet.isEmpty()) {
            // When a trigger gets a non-default router, delete its existing trigger_router entries on the same
            // group link.
            for (TriggerRouter triggerRouter : triggerRoutersToSaveSet) {
                if (!triggerRouter.getRouter().getRouterType().equals("default")) {
                    String triggerId = triggerRouter.getTriggerId();
                    for (TriggerRouter existingTriggerRouter : existingTriggerRouterList) {
                        if (existingTriggerRouter.getTriggerId().equals(triggerId)
                                && triggerRouter.getRouter().getNodeGroupLink().equals(
                                        existingTriggerRouter.getRouter().getNodeGroupLink())) {
                            triggerRoutersToDeleteSet.add(existingTriggerRouter);
                        }
                    }
                }
            }
        }
        // A trigger is skipped if its link is being deleted, the trigger itself is being removed,
        // or some trigger router to be saved already uses its id.
        if (!triggerRoutersToDeleteSet.isEmpty()) {
            // Give triggers whose routing is deleted a default router when they are not routed otherwise.
            for (TriggerRouter triggerRouter : triggerRoutersToDeleteSet) {
                Trigger trigger = triggerRouter.getTrigger();
                Router router = triggerRouter.getRouter();
                NodeGroupLink groupLink = router.getNodeGroupLink();
                if (!groupLinksToDeleteSet.contains(groupLink)
                        && !triggersToCheckSet.contains(trigger)
                        && triggerRoutersToSaveSet.stream().allMatch(
                                tr -> !tr.getTriggerId().equals(trigger.getTriggerId()))) {
                    Router defaultRouter = findOrCreateRouter(
                            groupLink, router.getTargetCatalogName(), router.getTargetSchemaName(),
                            router.isUseSourceCatalogSchema(), null, existingRouterList);
                    routersToSaveSet.add(defaultRouter);
                    triggerRoutersToSaveSet.add(new TriggerRouter(trigger, defaultRouter));
                }
            }
        }
        IFileSyncService fileSyncService = currentEngine.getFileSyncService();
        List<FileTriggerRouter> existingFileTriggerRouterList = null;
        // Routers already marked for deletion need no check; the rest are deleted only if no
        // surviving stored trigger router, trigger router to save or file trigger router uses them
        // and the canvas does not require them.
        defaultRoutersToCheckSet.removeAll(routersToDeleteSet);
        if (!defaultRoutersToCheckSet.isEmpty()) {
            // Drops trigger routers about to be deleted so that they do not keep a default router
            // alive.
            existingTriggerRouterList.removeAll(triggerRoutersToDeleteSet);
            existingFileTriggerRouterList = fileSyncService.getFileTriggerRoutersFromDb();
            for (Router router : defaultRoutersToCheckSet) {
                String routerId = router.getRouterId();
                if (existingTriggerRouterList.stream().noneMatch(
                        t -> routerId.equals(t.getRouterId()))
                        && triggerRoutersToSaveSet.stream().noneMatch(
                                t -> routerId.equals(t.getRouterId()))
                        && existingFileTriggerRouterList.stream().noneMatch(
                                f -> routerId.equals(f.getRouterId()))
                        && !canvas.getContext().isRouterRequired(routerId)) {
                    routersToDeleteSet.add(router);
                }
            }
        }
        configStep.advance();
        // Every stored trigger router that uses a router being deleted must go as well, so that no
        // trigger router points at a missing router.
        if (!routersToDeleteSet.isEmpty()) {
            for (Router router : routersToDeleteSet) {
                String routerId = router.getRouterId();
                for (TriggerRouter triggerRouter : existingTriggerRouterList) {
                    if (routerId.equals(triggerRouter.getRouterId())) {
                        triggerRoutersToDeleteSet.add(triggerRouter);
                    }
                }
            }
        }
        // Each deleted trigger router is also removed from the in-memory list, so the trigger
        // check below counts only routing that survives.
        if (!triggerRoutersToDeleteSet.isEmpty()) {
            for (TriggerRouter triggerRouter : triggerRoutersToDeleteSet) {
                triggerRouterService.deleteTriggerRouter(triggerRouter);
                existingTriggerRouterList.remove(triggerRouter);
            }
            addEventValues("Table Routing Deleted",
                    triggerRoutersToDeleteSet.stream().map(t -> t.toString()).collect(Collectors.toSet()));
        }
        configStep.advance();
        // The file trigger router list is loaded at most once, reusing the copy loaded for the
        // default router check; file routing on a router is deleted before the router itself.
        if (!routersToDeleteSet.isEmpty()) {
            if (existingFileTriggerRouterList == null) {
                existingFileTriggerRouterList = fileSyncService.getFileTriggerRoutersFromDb();
            }
            Set<String> deletedFileTriggerRouterNameSet = new HashSet<String>();
            Set<String> deletedRouterIdSet = new HashSet<String>();
            for (Router router : routersToDeleteSet) {
                String routerId = router.getRouterId();
                for (FileTriggerRouter fileTriggerRouter : existingFileTriggerRouterList) {
                    if (fileTriggerRouter.getRouterId().equals(routerId)) {
                        fileSyncService.deleteFileTriggerRouter(fileTriggerRouter);
                        deletedFileTriggerRouterNameSet.add(fileTriggerRouter.getTriggerId() + ":" + routerId);
                    }
                }
                triggerRouterService.deleteRouter(router);
                deletedRouterIdSet.add(routerId);
            }
            if (!deletedFileTriggerRouterNameSet.isEmpty()) {
                addEventValues("File Routing Deleted", deletedFileTriggerRouterNameSet);
            }
            if (!deletedRouterIdSet.isEmpty()) {
                addEventValues("Router Deleted", deletedRouterIdSet);
            }
        }
        configStep.advance();
        // A trigger in the check set is deleted only when no remaining trigger router uses its id;
        // it also leaves the stored trigger list, so a trigger that is saved again below is not
        // filtered out as already present.
        if (!triggersToCheckSet.isEmpty()) {
            Set<String> deletedTriggerIdSet = new HashSet<String>();
            for (Trigger trigger : triggersToCheckSet) {
                String triggerId = trigger.getTriggerId();
                if (existingTriggerRouterList.stream().noneMatch(tr -> triggerId.equals(tr.getTriggerId()))) {
                    triggerRouterService.deleteTrigger(trigger);
                    deletedTriggerIdSet.add(triggerId);
                    existingTriggerListFromDb.remove(trigger);
                }
            }
            if (!deletedTriggerIdSet.isEmpty()) {
                addEventValues("Table Capture Deleted", deletedTriggerIdSet);
            }
        }
        configStep.advance();
        // Conflict settings stored for each link are deleted first, then the link; the data loader
        // cache is cleared only when a conflict was actually deleted.
        if (!groupLinksToDeleteSet.isEmpty()) {
            IDataLoaderService dataLoaderService = currentEngine.getDataLoaderService();
            Set<String> deletedConflictIdSet = new HashSet<String>();
            for (NodeGroupLink groupLink : groupLinksToDeleteSet) {
                for (ConflictNodeGroupLink conflict : dataLoaderService.getConflictSettinsNodeGroupLinksFromDb(groupLink)) {
                    dataLoaderService.delete(conflict);
                    deletedConflictIdSet.add(conflict.getConflictId());
                }
                configService.deleteNodeGroupLink(groupLink);
                // Keeping the loaded link list in step with the deletions lets the save step below
                // recreate a link that was just deleted.
                if (existingGroupLinkList != null) {
                    existingGroupLinkList.remove(groupLink);
                }
            }
            if (!deletedConflictIdSet.isEmpty()) {
                dataLoaderService.clearCache();
                addEventValues("Conflict Deleted", deletedConflictIdSet);
            }
            addEventValues("Group Link Deleted",
                    groupLinksToDeleteSet.stream().map(l -> l.toString()).collect(Collectors.toSet()));
        }
        configStep.advance();
        // Groups are deleted only after their links, routers and conflicts are gone.
        if (!groupIdsToDeleteSet.isEmpty()) {
            for (String groupId : groupIdsToDeleteSet) {
                configService.deleteNodeGroup(groupId);
            }
            addEventValues("Group Deleted", groupIdsToDeleteSet);
        }
        configStep.advance();
        if (!groupIdsToSaveSet.isEmpty()) {
            // Groups that already exist are dropped from the save set, so only genuinely new
            // groups are created and logged.
            groupIdsToSaveSet.removeAll(configService.getNodeGroups().stream().map(g -> g.getNodeGroupId()).toList());
            if (!groupIdsToSaveSet.isEmpty()) {
                for (String groupId : groupIdsToSaveSet) {
                    NodeGroup group = new NodeGroup(groupId);
                    group.setCreateTime(new Date());
                    group.setLastUpdateTime(new Date());
                    group.setLastUpdateBy(actingUserId);
                    configService.saveNodeGroup(group);
                }
                addEventValues("Group Created", groupIdsToSaveSet);
            }
        }
        configStep.advance();
        if (!groupLinksToSaveSet.isEmpty()) {
            if (existingGroupLinkList == null) {
                existingGroupLinkList = configService.getNodeGroupLinks(false);
            }
            // Links that already exist are dropped from the save set; each remaining link is
            // stamped and saved.
            groupLinksToSaveSet.removeAll(existingGroupLinkList);
            if (!groupLinksToSaveSet.isEmpty()) {
                for (NodeGroupLink groupLink : groupLinksToSaveSet) {
                    groupLink.setCreateTime(new Date());
                    groupLink.setLastUpdateTime(new Date());
                    groupLink.setLastUpdateBy(actingUserId);
                    configService.saveNodeGroupLink(groupLink);
                }
                addEventValues("Group Link Created",
                        groupLinksToSaveSet.stream().map(l -> l.toString()).collect(Collectors.toSet()));
            }
        }

        // Save added objects
        configStep.advance();
        // Triggers that are still stored are not saved again; only triggers new to the database
        // get create times and events.
        triggersToSaveSet.removeAll(existingTriggerListFromDb);
        if (!triggersToSaveSet.isEmpty()) {
            for (Trigger trigger : triggersToSaveSet) {
                trigger.setCreateTime(new Date());
                trigger.setLastUpdateTime(new Date());
                trigger.setLastUpdateBy(actingUserId);
                triggerRouterService.saveTrigger(trigger);
            }
            addEventValues("Table Capture Created",
                    triggersToSaveSet.stream().map(t -> t.getTriggerId()).collect(Collectors.toSet()));
        }
        configStep.advance();
        // Reloaded after all deletions, so the save check and the rename step see the database as
        // it now is.
        existingRouterList = null;
        if (!routersToSaveSet.isEmpty()) {
            existingRouterList = triggerRouterService.getRouters();
            Set<String> newRouterIdSet = new HashSet<String>();
            for (Router router : routersToSaveSet) {
                if (existingRouterList.contains(router)) {
                    continue;
                }
                router.setCreateTime(new Date());
                router.setLastUpdateTime(new Date());
                router.setLastUpdateBy(actingUserId);
                triggerRouterService.saveRouter(router);
                newRouterIdSet.add(router.getRouterId());
            }
            if (!newRouterIdSet.isEmpty()) {
                addEventValues("Router Created", newRouterIdSet);
            }
        }
        configStep.advance();
        // A trigger router counts as existing when its toString matches one still stored; only the
        // others are saved and logged.
        if (!triggerRoutersToSaveSet.isEmpty()) {
            Set<String> newTriggerRouterNameSet = new HashSet<String>();
            for (TriggerRouter triggerRouter : triggerRoutersToSaveSet) {
                String name = triggerRouter.toString();
                if (existingTriggerRouterList.stream().anyMatch(tr -> tr.toString().equals(name))) {
                    continue;
                }
                triggerRouter.setCreateTime(new Date());
                triggerRouter.setLastUpdateTime(new Date());
                triggerRouter.setLastUpdateBy(actingUserId);
                triggerRouterService.saveTriggerRouter(triggerRouter, true);
                newTriggerRouterNameSet.add(name);
            }
            if (!newTriggerRouterNameSet.isEmpty()) {
                addEventValues("Table Routing Created", newTriggerRouterNameSet);
            }
        }
        configStep.advance();
        // The union saves every transform once; only new transforms get a create time, while all
        // get a fresh update time.
        for (TransformTableNodeGroupLink transform : SetUtils.union(newTransformsToSaveSet, transformsToSaveSet)) {
            if (newTransformsToSaveSet.contains(transform)) {
            	transform.setCreateTime(new Date());
            }
            transform.setLastUpdateTime(new Date());
            transform.setLastUpdateBy(actingUserId);
            transformService.saveTransformTable(transform, true);
        }
        if (!newTransformsToSaveSet.isEmpty()) {
            addEventValues("Transform Created",
                    newTransformsToSaveSet.stream().map(t -> t.getTransformId()).collect(Collectors.toSet()));
        }
        if (!transformsToSaveSet.isEmpty()) {
            addEventValues("Transform Modified",
                    transformsToSaveSet.stream().map(t -> t.getTransformId()).collect(Collectors.toSet()));
        }
        configStep.advance();
        // For each rename entry, the first stored router with the original id is given the new id
        // and renamed through the service; entries with no stored router are skipped.
        if (!routersToRenameMap.isEmpty()) {
            if (existingRouterList == null) {
                existingRouterList = triggerRouterService.getRouters();
            }
            Set<String> modifiedRouterIdSet = new HashSet<String>();
            for (Map.Entry<String, String> routerEntry : routersToRenameMap.entrySet()) {
                String originalRouterId = routerEntry.getKey();
                for (Router router : existingRouterList) {
                    if (originalRouterId.equals(router.getRouterId())) {
                        String newRouterId = routerEntry.getValue();
                        router.setRouterId(newRouterId);
                        triggerRouterService.renameRouter(originalRouterId, router);
                        modifiedRouterIdSet.add(newRouterId);
                        break;
                    }
                }
            }
            if (!modifiedRouterIdSet.isEmpty()) {
                addEventValues("Router Modified", modifiedRouterIdSet);
            }
        }
        configStep.advance();
        // The license extension point is cast to LicenseStatus to save the key under the acting
        // user.
        if (licenseKey != null) {
            ((LicenseStatus) currentEngine.getExtensionService()
                    .getExtensionPoint(LicenseStatus.class)).saveLicenseKey(licenseKey, actingUserId);
            addEvent("Install License key", (String) null);
        }
        configStep.advance();
        IParameterService parameterService = currentEngine.getParameterService();
        // Saving the admin user also stores the six password policy parameters and logs them as
        // one event.
        if (adminUser != null) {
            currentEngine.getExtensionService()
                    .getExtensionPoint(IConsoleUserService.class).save(adminUser);
            addEvent("Console User Created", adminUser.getUserId());
            parameterService.saveParameter("console.password.require.alphanum",
                    passwordRequiresAlphanumeric, actingUserId);
            parameterService.saveParameter("console.password.prohibit.common.words",
                    passwordProhibitsCommonWords, actingUserId);
            parameterService.saveParameter("console.password.require.mixed.case",
                    passwordRequiresMixedCase, actingUserId);
            parameterService.saveParameter("console.password.require.symbol",
                    passwordRequiresSymbol, actingUserId);
            parameterService.saveParameter("console.password.min.length",
                    minimumPasswordLength, actingUserId);
            parameterService.saveParameter("console.password.prohibit.previous",
                    prohibitedPreviousPasswordCount, actingUserId);
            StringBuilder requirementsStringBuilder = new StringBuilder("Require alphanumeric: ").append(
                    passwordRequiresAlphanumeric).append(", prohibit common words: ").append(
                            passwordProhibitsCommonWords).append(", require mixed case: ").append(
                                    passwordRequiresMixedCase).append(", require symbol: ").append(
                                            passwordRequiresSymbol).append(", minimum length: ").append(
                                                    minimumPasswordLength).append(", prohibit ").append(
                                                            prohibitedPreviousPasswordCount).append(" previous password");
            // Pluralises the last phrase: a count of 1 gives "prohibit 1 previous password", and 3
            // gives "prohibit 3 previous passwords".
            if (prohibitedPreviousPasswordCount != 1) {
                requirementsStringBuilder.append("s");
            }
            addEvent("Console Password Requirements Changed",
                    requirementsStringBuilder.toString());
        }
        // The first endpoint of that type sets the primary-key parameter from its advanced
        // property; later endpoints of the same type are ignored.
        for (DatabaseEndpoint endpoint : deployEndpoints) {
            if (DatabaseTypes.MONGO.equals(endpoint.getType())) {
                parameterService.saveParameter("dataloader.use.primary.keys.from.source",
                        endpoint.getAdvancedProperties().get("mongodb.use.mongo.ids"),
                        actingUserId);
                addEvent("Edit Parameter", "dataloader.use.primary.keys.from.source");
                break;
            }
        }
        configStep.complete();

        if (oracleToolsModuleStep.isRequired()) {
            // Any OS other than Linux takes the windows module; on Linux the id is
            // "oracle-tools-linux-x64".
            String moduleId = "oracle-tools-" + (SystemUtils.IS_OS_LINUX ? "linux" : "windows") + "-x64";
            try {
                ModuleManager.getInstance().install(moduleId, (engineName, stepNumber, totalSteps) -> {
                    oracleToolsModuleStep.setTotalSteps(totalSteps);
                    oracleToolsModuleStep.setCompletedSteps(stepNumber);
                });
                addEvent("Install Module", moduleId);
            } catch (ModuleException e) {
                // A module that is already installed is accepted; any other module failure aborts
                // the deploy.
                if (!Strings.CS.equals(e.getMessage(), "Module is already installed")) {
                    throw e;
                }
            }
            oracleToolsModuleStep.complete();
        }

        // Calling shutdown a second time has no effect; awaitTermination then waits without a
        // practical time limit for the remaining installs and .remote writes.
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            throw new RuntimeException("Executor was interrupted before engine deployment could complete",
                    e);
        }

        // After all installs, each local endpoint that registers with an already deployed
        // endpoint, or directly with the registration server, gets registration opened and its
        // pull job started.
        for (DatabaseEndpoint endpoint : deployEndpoints) {
            final String registersWith = endpoint.getRegistersWith();
            if (!endpoint.isRemote() && registersWith != null) {
                // Endpoints that register with some other newly installed endpoint are handled by
                // the registration listener added in installEngine.
                if (!endpoint.isRegistersWithNewEndpoint() || registrationServerId.equals(registersWith)) {
                    openRegistrationAndStartPull(findRegistrationServerEngine(endpoint), endpoint);
                }
            }
        }

        // Remove the .remote properties file for deleted endpoints
        for (ConfigCanvasEndpoint endpoint : changedEndpoints) {
            if (endpoint.isRemoved()) {
                // Removed endpoints lose their .remote file; deleteQuietly ignores a file that is
                // not there.
                FileUtils.deleteQuietly(new File(PropertiesUtil.getEnginesDir(), endpoint.getId() + ".remote"));
            }
        }

        // Remove the import files
        if (allEndpointsDeployable) {
            // Import files are cleared only on a fully new deployment, matching the constructor's
            // rule for using them.
            FileUtils.deleteQuietly(new File(PropertiesUtil.getEnginesDir(), "import.tmp"));
            FileUtils.deleteQuietly(new File(tmpDir, "import.sql"));
        }

        // Remove the configure-canvas JSON files from the staging directory
        FileUtils.deleteQuietly(new File(stagingDir, "configure-canvas-" + originalConsoleUserId + ".json"));
        // Uses the original console user id, because these files were named after the signed-in
        // user, not the admin user.
        FileUtils.deleteQuietly(new File(stagingDir, "configure-canvas-position-" + originalConsoleUserId + ".json"));

        // Position data is rewritten with ids instead of guids and saved under the acting user on
        // the engine now in use.
        canvas.replacePositionGuidsWithIds();
        canvas.savePositionJsonFile(actingUserId, currentEngine);
    }

    /**
     * Returns a deployed endpoint's sync URL when some endpoints are already deployed, otherwise a
     * new endpoint's sync URL, which also marks this endpoint as registering with a new endpoint;
     * returns null when registersWith is null or matches nothing.
     */
    private String resolveRegistrationUrl(DatabaseEndpoint endpoint) {
        String registersWith = endpoint.getRegistersWith();
        if (registersWith != null) {
            if (!allEndpointsDeployable) {
                for (ConfigCanvasEndpoint otherEndpoint : endpoints) {
                    if (otherEndpoint.isDeployed() && registersWith.equals(otherEndpoint.getId())) {
                        return otherEndpoint.getSyncUrl();
                    }
                }
            }
            for (DatabaseEndpoint otherEndpoint : deployEndpoints) {
                if (registersWith.equals(otherEndpoint.getGroupId())) {
                    endpoint.setRegistersWithNewEndpoint(true);
                    return otherEndpoint.getSyncUrl().toExternalForm();
                }
            }
        }
        return null;
    }

    /**
     * Writes the endpoint's engine properties, with its registration URL and type, to a sorted
     * .remote file named after the engine, and records an add or modify event depending on whether
     * the file existed.
     */
    private void writeRemoteProperties(DatabaseEndpoint endpoint, String registrationUrl) {
        TypedProperties engineProperties = endpoint.createEngineProperties(controller);
        engineProperties.setProperty("registration.url", registrationUrl);
        if (endpoint.getType() != null) {
            engineProperties.setProperty(ConfigCanvasEndpoint.ENDPOINT_TYPE, endpoint.getType().toString());
        }
        ITypedPropertiesFactory factory = PropertiesUtil.createTypedPropertiesFactory(null, engineProperties);
        TypedProperties properties = factory.reload(engineProperties);
        String password = properties.getProperty("db.password");
        // Encrypt the database password
        if (StringUtils.isNotBlank(password) && !password.startsWith("enc:")) {
            try {
                ISecurityService securityService =
                        SecurityServiceFactory.create(SecurityServiceFactory.SecurityServiceType.CLIENT, properties);
                properties.setProperty("db.password",
                        "enc:" + securityService.encrypt(password));
            } catch (Exception e) {
                log.warn("Could not encrypt password", e);
            }
        }
        properties = factory.reload(properties);
        File enginesDir = new File(PropertiesUtil.getEnginesDir());
        String engineName = endpoint.getEngineName();
        File remoteFile = new File(enginesDir, engineName + ".remote");
        // Checked before saving, since the save creates the file and would otherwise always look
        // like a modification.
        boolean newFile = !remoteFile.exists();
        try {
            SortedProperties sortedProperties = new SortedProperties();
            sortedProperties.putAll(properties);
            factory.save(sortedProperties, remoteFile, "Updated by SymmetricDS Pro");
            ConsoleEvent remoteNodeEvent = new ConsoleEvent(actingUserId,
                    newFile ? "Add Remote Node" : "Modify Remote Node",
                    localNodeId, engineName, null, null);
            // Runs on a pool thread; before any event service exists, the event is queued for
            // deploy to replay.
            if (consoleEventService != null) {
                consoleEventService.addEvent(remoteNodeEvent);
            } else {
                pendingEvents.add(remoteNodeEvent);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to write symmetric.remote to engine directory", e);
        }
    }

    /**
     * Runs on a pool thread: adds its own progress step, uninstalls any node being replaced,
     * installs the engine with per-statement progress, then either waits for registration or, as
     * the root, runs the import file and becomes the event source.
     */
    private ISymmetricEngine installEngine(DatabaseEndpoint endpoint, String registrationUrl) {
        ProgressStep installStep = new ProgressStep();
        progressSteps.add(installStep);
        TypedProperties engineProperties = endpoint.createEngineProperties(controller);
        if (endpoint.getRegistersWith() != null) {
            // The registration URL is set only for engines that register with another, leaving the
            // root engine without one.
            engineProperties.setProperty("registration.url", registrationUrl);
        }
        String engineName = endpoint.getEngineName();
        NodeEngine existingNode = endpoint.getExistingNode();
        if (existingNode != null) {
            uninstallExistingNode(existingNode, engineName, engineProperties);
        }
        try {
            ISymmetricEngine engine = controller.getSymmetricEngineHolder()
                    .install(engineProperties, (name, sql, statementNumber, totalStatements) -> {
                        installStep.setTotalSteps(totalStatements);
                        installStep.setCompletedSteps(statementNumber);
                    });
            // A null engine from install is turned into an exception whose message names the
            // failed node.
            if (engine == null) {
                throw new RuntimeException(controller.getMessage("The installation of the '%s' node failed.  "
                        + "Please check the log files for details about the failure.", engineName));
            }
            boolean imported = false;
            if (registrationUrl != null) {
                // The pull job stays stopped until registration is opened, either by the listener
                // below or by the loop at the end of deploy.
                engine.getJobManager().getJob("Pull").stop();
                engine.getExtensionService().addExtensionPoint(new NodeRegistrationListener() {
                    // Once this engine registers, it opens registration for every local endpoint
                    // that registers with it; the flag makes that fan-out happen only on the first
                    // successful registration.
                    private boolean registrationPending = true;

                    @Override
                    public void registrationSuccessful() {
                        if (registrationPending) {
                            for (DatabaseEndpoint otherEndpoint : deployEndpoints) {
                                if (!otherEndpoint.isRemote()
                                        && endpoint.getGroupId().equals(otherEndpoint.getRegistersWith())) {
                                    openRegistrationAndStartPull(engine, otherEndpoint);
                                }
                            }
                            registrationPending = false;
                        }
                    }
                });
            } else {
                // Only the root engine runs the import file, and only on a fully new deployment;
                // cached group links are flushed so the imported links are read.
                if (allEndpointsDeployable && importSqlFile != null) {
                    new SqlScript(importSqlFile.toURI().toURL(), engine.getSqlTemplate()).execute();
                    engine.getCacheManager().flushNodeGroupLinks();
                    imported = true;
                }
                // The root engine's event service becomes the shared one, so events written after
                // this point go straight to it.
                consoleEventService = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
            }
            installStep.complete();
            ConsoleEvent addNodeEvent = new ConsoleEvent(actingUserId,
                    "Add Node", localNodeId, engineName, null, null);
            if (consoleEventService != null) {
                consoleEventService.addEvent(addNodeEvent);
                if (imported) {
                    consoleEventService.addEvent(new ConsoleEvent(actingUserId,
                            "Import Configuration", localNodeId, engineName, null, null));
                }
            } else {
                pendingEvents.add(addNodeEvent);
            }
            return engine;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uninstalls the node being replaced by building a client engine from the new properties
     * overlaid with the old node's external id, group, sync URL and, when known, registration URL,
     * reporting data counts as progress.
     */
    private void uninstallExistingNode(NodeEngine existingNode, String engineName,
            TypedProperties engineProperties) {
        ProgressStep uninstallStep = new ProgressStep();
        progressSteps.add(uninstallStep);
        if (existingNode.getNodeId() != null) {
            log.info("About to uninstall the " + existingNode.getNodeId() + " node in order to replace it with the "
                    + engineName + " node");
        } else {
            log.info("About to uninstall a node in the " + existingNode.getNodeGroupId() + " group in order to replace it"
                    + " with the " + engineName + " node");
        }
        TypedProperties existingNodeProperties = new TypedProperties();
        existingNodeProperties.putAll(engineProperties);
        existingNodeProperties.setProperty("external.id", existingNode.getExternalId());
        existingNodeProperties.setProperty("group.id", existingNode.getNodeGroupId());
        if (existingNode.getSyncUrl() != null) {
            existingNodeProperties.setProperty("sync.url", existingNode.getSyncUrl());
        }
        // The old registration URL is used only when the old node records both where it was
        // created and a registration URL.
        if (existingNode.getCreatedAtNodeId() != null && existingNode.getRegistrationUrl() != null) {
            existingNodeProperties.setProperty("registration.url", existingNode.getRegistrationUrl());
        }
        new ClientSymmetricEngine(existingNodeProperties, false).uninstall(new IProcessInfoListener() {
            @Override
            public void changeDataCount(long totalDataCount, long currentDataCount) {
                // Counts are cast to int for the progress step.
                uninstallStep.setTotalSteps((int) totalDataCount);
                uninstallStep.setCompletedSteps((int) currentDataCount);
            }
        });
        uninstallStep.complete();
    }

    /**
     * Reuses a trigger when the table names one by id, else reuses an equivalent plain trigger for
     * the same table and channel, else creates a new trigger with a unique id; every created
     * trigger is added to existingTriggerList so later tables in the same deploy reuse it.
     */
    private Trigger findOrCreateTrigger(ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasLink.ConfigCanvasTableGroup tableGroup,
            ConfigCanvasTable table, boolean removeTable, List<TriggerEntry> existingTriggerList) {
        String nodeGroupId = sourceEndpoint.getId();
        String existingTriggerId = table.getTriggerId();
        if (existingTriggerId != null) {
            for (TriggerEntry deployWizardTrigger : existingTriggerList) {
                Trigger trigger = deployWizardTrigger.getTrigger();
                if (existingTriggerId.equals(trigger.getTriggerId())) {
                    // A trigger found by id is claimed for this group if it has no group yet and
                    // is returned without further checks.
                    assignNodeGroupId(deployWizardTrigger, nodeGroupId);
                    return deployWizardTrigger.getTrigger();
                }
            }
        }
        String catalog = table.getCatalog();
        String schema = table.getSchema();
        String defaultCatalog = sourceEndpoint.getDefaultCatalog();
        String defaultSchema = sourceEndpoint.getDefaultSchema();
        // A null catalog or schema, or one equal to the endpoint's default, counts as default and
        // is stored as null on a new trigger.
        boolean isDefaultCatalog = catalog == null || Strings.CS.equals(catalog, defaultCatalog);
        boolean isDefaultSchema = schema == null || Strings.CS.equals(schema, defaultSchema);
        String tableName = table.getName();
        boolean useStreamLobs = false;
        String excludedColumnNames = "";
        String timeBasedCaptureColumn = null;
        // Removed tables skip the platform lookups, since they only need a trigger to match for
        // deletion.
        if (!removeTable) {
            ISymmetricEngine sourceEngine = sourceEndpoint.getSymmetricEngine();
            IDatabasePlatform platform = sourceEndpoint.getDatabasePlatform();
            // Auto options apply on the three listed platform names or the SQL Server platform
            // class, when no source engine exists or its matching parameter is on.
            boolean isAutoOptions = (platform.getName().equals("oracle")
                    || platform.getName().equals("oracle122")
                    || platform.getName().equals("oracle23"))
                    && (sourceEngine == null
                    || sourceEngine.getParameterService().is("oracle.auto.create.trigger.options"));
            boolean isAutoOptionsSQLServer = platform instanceof MsSql2000DatabasePlatform
                    && (sourceEngine == null
                    || sourceEngine.getParameterService().is("mssql.auto.create.trigger.options"));
            if (isAutoOptions || isAutoOptionsSQLServer) {
                Table cachedTable =
                        platform.getTableFromCache(catalog, schema, tableName, false);
                if (cachedTable != null) {
                    for (Column column : cachedTable.getColumns()) {
                        // On the listed platforms a LONG-typed column turns on stream lobs and a
                        // ROWID column is excluded; on SQL Server a TIMESTAMP column is excluded;
                        // e.g. columns ID, RID (ROWID) and DATA (LONG) give stream lobs on and
                        // excluded "RID".
                        if (isAutoOptions && column.getJdbcTypeName().startsWith("LONG")) {
                            useStreamLobs = true;
                        } else if (column.getJdbcTypeName().equalsIgnoreCase(
                                isAutoOptions ? "ROWID" : "TIMESTAMP")) {
                            if (StringUtils.isNotEmpty(excludedColumnNames)) {
                                excludedColumnNames += ",";
                            }
                            excludedColumnNames += column.getName();
                        }
                    }
                }
            }
            // Time-based table locations are reduced to null when they equal the endpoint default
            // before comparing them with this table's catalog and schema.
            for (Map.Entry<ConfigCanvasTable, String> timeBasedEntry : timeBasedCaptureColumns.entrySet()) {
                ConfigCanvasTable timeBasedTable = timeBasedEntry.getKey();
                String timeBasedCatalog = !Strings.CS.equals(
                        timeBasedTable.getCatalog(), sourceEndpoint.getDefaultCatalog())
                        ? timeBasedTable.getCatalog() : null;
                String timeBasedSchema = !Strings.CS.equals(
                        timeBasedTable.getSchema(), sourceEndpoint.getDefaultSchema())
                        ? timeBasedTable.getSchema() : null;
                if (Strings.CS.equals(timeBasedCatalog, catalog)
                        && Strings.CS.equals(timeBasedSchema, schema)
                        && timeBasedTable.getName().equals(tableName)) {
                    timeBasedCaptureColumn = timeBasedEntry.getValue();
                    break;
                }
            }
        }
        // A null prefix becomes empty, which every trigger id starts with.
        String prefix = StringUtils.trimToEmpty(tableGroup.getTriggerIdPrefix());
        String channelId = tableGroup.getChannelId();
        for (TriggerEntry deployWizardTrigger : existingTriggerList) {
            Trigger trigger = deployWizardTrigger.getTrigger();
            String triggerCatalog = trigger.getSourceCatalogName();
            String triggerSchema = trigger.getSourceSchemaName();
            boolean triggerUsesDefaultCatalog = triggerCatalog == null
                    || Strings.CS.equals(triggerCatalog, defaultCatalog);
            boolean triggerUsesDefaultSchema = triggerSchema == null
                    || Strings.CS.equals(triggerSchema, defaultSchema);
            // A stored trigger matches only if it belongs to no group or to this group, starts
            // with the prefix, and covers the same location, table, channel and stream-lob
            // setting; it must also sync all three operations, have no incoming batch sync, use
            // blank or "1=1" conditions and have no custom text, expressions or key or included
            // columns.
            if ((deployWizardTrigger.getNodeGroupId() == null || deployWizardTrigger.getNodeGroupId().equals(nodeGroupId))
                    && trigger.getTriggerId().startsWith(prefix)
                    && ((Strings.CS.equals(catalog, triggerCatalog)
                            || isDefaultCatalog && triggerUsesDefaultCatalog))
                    && ((Strings.CS.equals(schema, triggerSchema)
                            || isDefaultSchema && triggerUsesDefaultSchema))
                    && tableName.equals(trigger.getSourceTableName())
                    && channelId.equals(trigger.getChannelId())
                    && useStreamLobs == trigger.isUseStreamLobs()
                    && (timeBasedCaptureColumn == null
                        || timeBasedCaptureColumn.equalsIgnoreCase(trigger.getTimeBasedCaptureColumn()))
                    && trigger.isSyncOnInsert()
                    && trigger.isSyncOnUpdate()
                    && trigger.isSyncOnDelete()
                    && !trigger.isSyncOnIncomingBatch()
                    && (StringUtils.isBlank(trigger.getSyncOnInsertCondition()) || "1=1".equals(trigger.getSyncOnInsertCondition()))
                    && (StringUtils.isBlank(trigger.getSyncOnUpdateCondition()) || "1=1".equals(trigger.getSyncOnUpdateCondition()))
                    && (StringUtils.isBlank(trigger.getSyncOnDeleteCondition()) || "1=1".equals(trigger.getSyncOnDeleteCondition()))
                    && StringUtils.isBlank(trigger.getCustomBeforeInsertText())
                    && StringUtils.isBlank(trigger.getCustomBeforeUpdateText())
                    && StringUtils.isBlank(trigger.getCustomBeforeDeleteText())
                    && StringUtils.isBlank(trigger.getCustomOnInsertText())
                    && StringUtils.isBlank(trigger.getCustomOnUpdateText())
                    && StringUtils.isBlank(trigger.getCustomOnDeleteText())
                    && StringUtils.isBlank(trigger.getExternalSelect())
                    && StringUtils.isBlank(trigger.getTxIdExpression())
                    && StringUtils.isBlank(trigger.getChannelExpression())
                    && StringUtils.isBlank(trigger.getIncludedColumnNames())
                    && StringUtils.isBlank(trigger.getSyncKeyNames())) {
                // Excluded columns match as trimmed strings or as lowercase sets, so "A,B" matches
                // "b,a"; items are not trimmed, so "a, b" does not match "a,b".
                String triggerExcludedColumnNames = StringUtils.trimToEmpty(
                        trigger.getExcludedColumnNames());
                if (excludedColumnNames.equals(triggerExcludedColumnNames)) {
                    assignNodeGroupId(deployWizardTrigger, nodeGroupId);
                    return trigger;
                } else if (StringUtils.isNotBlank(excludedColumnNames)
                        && StringUtils.isNotBlank(triggerExcludedColumnNames)) {
                    Set<String> excludedColumnNameSet = new HashSet<String>(Arrays.asList(
                            excludedColumnNames.toLowerCase().split(",")));
                    Set<String> triggerExcludedColumnNameSet = new HashSet<String>(Arrays.asList(
                            triggerExcludedColumnNames.toLowerCase().split(",")));
                    if (excludedColumnNameSet.equals(triggerExcludedColumnNameSet)) {
                        assignNodeGroupId(deployWizardTrigger, nodeGroupId);
                        return trigger;
                    }
                }
            }
        }
        // The table's existing trigger id wins over a built id; a suffix keeps it unique, e.g.
        // with "orders" and "orders 2" taken, the loop tries "orders", "orders 2", then "orders
        // 3", which is used.
        String id = StringUtils.defaultIfBlank(existingTriggerId, ConfigCanvas
                .buildTriggerId(prefix, catalog, schema, tableName));
        String suffix = "";
        Set<String> triggerIdSet = existingTriggerList.stream().map(t -> t.getTrigger().getTriggerId()).collect(Collectors.toSet());
        for (int i = 2; triggerIdSet.contains(id + suffix); i++) {
            suffix = " " + i;
        }
        Trigger trigger = new Trigger();
        trigger.setTriggerId(id + suffix);
        trigger.setSourceTableName(tableName);
        trigger.setSourceCatalogName(isDefaultCatalog ? null : catalog);
        trigger.setSourceSchemaName(isDefaultSchema ? null : schema);
        trigger.setChannelId(channelId);
        trigger.setTimeBasedCaptureColumn(timeBasedCaptureColumn);
        trigger.setUseStreamLobs(useStreamLobs);
        trigger.setExcludedColumnNames(StringUtils.trimToNull(excludedColumnNames));
        existingTriggerList.add(new TriggerEntry(trigger, nodeGroupId));
        return trigger;
    }

    /**
     * Only an unowned trigger is claimed, so the first group to use it keeps it and other groups
     * will not match it in later searches.
     */
    private void assignNodeGroupId(TriggerEntry trigger, String nodeGroupId) {
        if (trigger.getNodeGroupId() == null) {
            trigger.setNodeGroupId(nodeGroupId);
        }
    }

    /**
     * Returns the stored router for a renamed rule, otherwise an equivalent router on the same
     * link with the same target location, type and expression, otherwise a new router with a
     * unique id that is added to existingRouterList.
     */
    private Router findOrCreateRouter(NodeGroupLink groupLink, String targetCatalog,
            String targetSchema, boolean useSourceCatalogSchema, AbstractSubsetRule rule,
            List<Router> existingRouterList) {
        // Without a rule the router type is "default" and the expression is null.
        String type = "default";
        String expression = null;
        if (rule != null) {
            String originalRuleName = rule.getOriginalName();
            if (originalRuleName != null) {
                for (Router router : existingRouterList) {
                    if (originalRuleName.equals(router.getRouterId())) {
                        return router;
                    }
                }
            }
            if (rule instanceof ColumnRule) {
                ColumnRule columnRule = (ColumnRule) rule;
                type = "column";
                // A column rule gives "column=value", e.g. column region representing EAST gives
                // "region=EAST".
                expression = columnRule.getColumnName() + "=" + columnRule.getRepresents();
            } else if (rule instanceof LookupRule) {
                LookupRule lookupRule = (LookupRule) rule;
                type = "lookuptable";
                StringBuilder expressionBuilder = new StringBuilder();
                // Produces four space-separated name=value pairs, e.g. "LOOKUP_TABLE=node_map
                // KEY_COLUMN=store LOOKUP_KEY_COLUMN=store_id EXTERNAL_ID_COLUMN=ext_id".
                expressionBuilder.append("LOOKUP_TABLE").append("=").append(lookupRule.getLookupTableName()).append(" ")
                        .append("KEY_COLUMN").append("=").append(lookupRule.getLookupColumnName()).append(" ")
                        .append("LOOKUP_KEY_COLUMN").append("=").append(lookupRule.getReplicatedColumnName()).append(" ")
                        .append("EXTERNAL_ID_COLUMN").append("=").append(lookupRule.getExternalIdColumnName());
                expression = expressionBuilder.toString();
            } else if (rule instanceof SubselectRule) {
                SubselectRule subselectRule = (SubselectRule) rule;
                type = "subselect";
                expression = subselectRule.getSubselect();
            }
        }
        // A null target counts as default only when the source catalog and schema are not used;
        // equality with the target endpoint's default also counts, and two nulls are equal under
        // Strings.CS.equals.
        boolean isDefaultTargetCatalog = !useSourceCatalogSchema && targetCatalog == null;
        boolean isDefaultTargetSchema = !useSourceCatalogSchema && targetSchema == null;
        for (ConfigCanvasEndpoint otherEndpoint : endpoints) {
            if (groupLink.getTargetNodeGroupId().equals(otherEndpoint.getId())) {
                isDefaultTargetCatalog |= Strings.CS.equals(targetCatalog, otherEndpoint.getDefaultCatalog());
                isDefaultTargetSchema |= Strings.CS.equals(targetSchema, otherEndpoint.getDefaultSchema());
                break;
            }
        }
        for (Router router : existingRouterList) {
            String routerTargetCatalog = router.getTargetCatalogName();
            String routerTargetSchema = router.getTargetSchemaName();
            boolean routerUsesSourceCatalogSchema = router.isUseSourceCatalogSchema();
            boolean routerUsesDefaultTargetCatalog = !routerUsesSourceCatalogSchema && routerTargetCatalog == null;
            boolean routerUsesDefaultTargetSchema = !routerUsesSourceCatalogSchema && routerTargetSchema == null;
            // The stored router's target location is normalised the same way, against the endpoint
            // its own link targets.
            for (ConfigCanvasEndpoint otherEndpoint : endpoints) {
                if (router.getNodeGroupLink().getTargetNodeGroupId().equals(otherEndpoint.getId())) {
                    routerUsesDefaultTargetCatalog |= Strings.CS.equals(routerTargetCatalog, otherEndpoint.getDefaultCatalog());
                    routerUsesDefaultTargetSchema |= Strings.CS.equals(routerTargetSchema, otherEndpoint.getDefaultSchema());
                    break;
                }
            }
            if (groupLink.equals(router.getNodeGroupLink())
                    && (Strings.CS.equals(targetCatalog, routerTargetCatalog)
                            || isDefaultTargetCatalog && routerUsesDefaultTargetCatalog)
                    && (Strings.CS.equals(targetSchema, routerTargetSchema)
                            || isDefaultTargetSchema && routerUsesDefaultTargetSchema)
                    && StringUtils.isBlank(router.getTargetTableName())
                    && useSourceCatalogSchema == routerUsesSourceCatalogSchema
                    && router.isSyncOnInsert() && router.isSyncOnUpdate() && router.isSyncOnDelete()
                    && type.equals(router.getRouterType())
                    && (rule == null || expression.equals(router.getRouterExpression()))) {
                return router;
            }
        }
        // A renamed rule keeps its original name as the id; without a rule the id comes from the
        // link's group names.
        String id = rule != null ? (rule.getOriginalName() != null ? rule.getOriginalName() : rule.getName())
                : buildRouterId(groupLink);
        String suffix = "";
        Set<String> routerIdSet = existingRouterList.stream().map(r -> r.getRouterId()).collect(Collectors.toSet());
        for (int i = 2; routerIdSet.contains(id + suffix); i++) {
            suffix = " " + i;
        }
        Router defaultRouter = new Router(id + suffix, groupLink);
        defaultRouter.setTargetCatalogName(isDefaultTargetCatalog ? null : targetCatalog);
        defaultRouter.setTargetSchemaName(isDefaultTargetSchema ? null : targetSchema);
        defaultRouter.setUseSourceCatalogSchema(useSourceCatalogSchema);
        defaultRouter.setRouterType(type);
        defaultRouter.setRouterExpression(expression);
        existingRouterList.add(defaultRouter);
        return defaultRouter;
    }

    /**
     * Builds a lowercase "source to target" name and caps it at 47 characters, e.g. "Corp to
     * Store" becomes "corp to store"; a longer name is first shortened with FormatUtils and, if
     * still too long, cut by StringUtils.abbreviate to 47 characters ending in "...".
     */
    private String buildRouterId(NodeGroupLink groupLink) {
        String routerId = null;
        String name = (groupLink.getSourceNodeGroupId() + " to " + groupLink.getTargetNodeGroupId())
                .toLowerCase();
        if (name.length() > 47) {
            String abbrevName = FormatUtils.replaceCharsToShortenName(name);
            if (abbrevName.length() > 47) {
                routerId = StringUtils.abbreviate(abbrevName, 47);
            } else {
                routerId = abbrevName;
            }
        } else {
            routerId = name;
        }
        return routerId;
    }

    /**
     * Joins the values with ", " in the set's iteration order, e.g. {"a","b"} gives "a, b" or "b,
     * a"; a null or empty set gives a null value.
     */
    private void addEventValues(String code, Set<String> valueSet) {
        String value = null;
        if (valueSet != null && !valueSet.isEmpty()) {
            value = "";
            Iterator<String> valueIterator = valueSet.iterator();
            while (valueIterator.hasNext()) {
                value += valueIterator.next();
                if (valueIterator.hasNext()) {
                    value += ", ";
                }
            }
        }
        addEvent(code, value);
    }

    /**
     * Needs consoleEventService to be set; it is called only after deploy has a running engine,
     * and uses localNodeId as both source and target node.
     */
    private void addEvent(String code, String value) {
        consoleEventService.addEvent(new ConsoleEvent(actingUserId,
                code, localNodeId, localNodeId, null, value));
    }

    /**
     * When some endpoints are already deployed, their engines are checked first; otherwise, or if
     * none matches, a running engine whose node group equals registersWith is used; null if none
     * is found.
     */
    private ISymmetricEngine findRegistrationServerEngine(DatabaseEndpoint endpoint) {
        String registersWith = endpoint.getRegistersWith();
        if (!allEndpointsDeployable) {
            for (ConfigCanvasEndpoint otherEndpoint : endpoints) {
                if (otherEndpoint.isDeployed() && otherEndpoint.getId().equals(registersWith)) {
                    return otherEndpoint.getSymmetricEngine();
                }
            }
        }
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            if (engine.getParameterService().getNodeGroupId().equals(registersWith)) {
                return engine;
            }
        }
        return null;
    }

    /**
     * Opens registration for the endpoint's group and external id only when the server does not
     * auto-register and registration is not already open, then starts the endpoint's pull job if
     * it is stopped; both checks make repeat calls from the listener and from deploy harmless.
     */
    private void openRegistrationAndStartPull(ISymmetricEngine registrationServerEngine,
            DatabaseEndpoint endpoint) {
        String engineName = endpoint.getEngineName();
        if (registrationServerEngine != null) {
            IRegistrationService registrationService = registrationServerEngine.getRegistrationService();
            if (!registrationService.isAutoRegistration()
                    && !registrationService.isRegistrationOpen(endpoint.getGroupId(), endpoint.getExternalId())) {
                Node node = new Node(endpoint.createEngineProperties(controller));
                // The node is built from the endpoint's engine properties and marked with the
                // deployment type before registration is opened.
                node.setDeploymentType("professional");
                registrationService.openRegistration(node);
            }
        } else {
            log.warn("Could not open registration for the '" + engineName
                    + "' endpoint. If auto.registration=false, then registration"
                    + " must be opened on the '" + endpoint.getRegistersWith() + "' endpoint.");
        }
        ISymmetricEngine engine = controller.getSymmetricEngine(engineName);
        if (engine != null) {
            IJob pullJob = engine.getJobManager().getJob("Pull");
            if (!pullJob.isStarted()) {
                pullJob.start();
            }
        } else {
            log.warn("Could not start the pull job for the '" + engineName
                    + "' endpoint. This may indicate that the installation failed.");
        }
    }

    /**
     * Each step's completed fraction is weighted by 100 divided by totalProgressSteps; e.g. with
     * four steps, one at half and one done, (0.5 + 1.0) × 25 = 37.5, shown as 38.
     */
    private void updateProgress() {
        float totalProgress = 0.0f;
        float progressPerStep = 100.0f / totalProgressSteps;
        for (ProgressStep step : progressSteps) {
            totalProgress += step.getProgress() * progressPerStep;
        }
        progressDialog.updateProgress(Math.round(totalProgress), 100);
    }

    /**
     * Returns the live canvas list, the same one getCanvasEndpoints returns.
     */
    public List<ConfigCanvasEndpoint> getEndpoints() {
        return endpoints;
    }

    /**
     * Null until refreshChanges has been called.
     */
    public List<ConfigCanvasEndpoint> getChangedEndpoints() {
        return changedEndpoints;
    }

    /**
     * Returns the live list; wizard edits to these endpoints are what deploy installs.
     */
    public List<DatabaseEndpoint> getDeployEndpoints() {
        return deployEndpoints;
    }

    /**
     * Matches on group id; returns null when no wrapped endpoint has that id.
     */
    public DatabaseEndpoint findEndpoint(String groupId) {
        for (DatabaseEndpoint endpoint : deployEndpoints) {
            if (endpoint.getGroupId().equals(groupId)) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Keys are source guid followed directly by target guid, as built in the constructor.
     */
    public Map<String, Set<ConfigCanvasTable>> getMissingSourceTables() {
        return missingSourceTables;
    }

    public List<String> getTimeBasedEndpointIds() {
        return timeBasedEndpointIds;
    }

    public boolean isAllDeployable() {
        return allEndpointsDeployable;
    }

    public boolean hasImportSql() {
        return importSqlFile != null;
    }

    /**
     * Reflects the last refreshChanges call, not the canvas's current state.
     */
    public boolean isNothingToDeploy() {
        return nothingToDeploy;
    }

    public boolean isLicenseMissing() {
        // Set once by the constructor; later edits do not change it.
        return licenseMissing;
    }

    public String getSyncUrlPrefix() {
        return syncUrlPrefix;
    }

    /**
     * Can change during deploy to the wizard endpoint that registers with nobody.
     */
    public String getRegistrationServerId() {
        return registrationServerId;
    }

    public boolean isInitialSetup() {
        return canvas.isInitialSetup();
    }

    public boolean isSummaryVisited() {
        return summaryVisited;
    }

    public void setSummaryVisited(boolean summaryVisited) {
        this.summaryVisited = summaryVisited;
    }

    public boolean isLicenseKeyVisited() {
        return licenseKeyVisited;
    }

    public void setLicenseKeyVisited(boolean licenseKeyVisited) {
        this.licenseKeyVisited = licenseKeyVisited;
    }

    public List<ConfigCanvasEndpoint> getCanvasEndpoints() {
        return endpoints;
    }

    /**
     * The already deployed endpoint that is the registration server, which the new endpoints
     * register with. Null when none is deployed yet.
     */
    public String getRootRegistrationServerName() {
        for (ConfigCanvasEndpoint endpoint : endpoints) {
            if (endpoint.isDeployed() && endpoint.isRegistrationServer()) {
                return endpoint.getId();
            }
        }
        return null;
    }

    /**
     * True when no canvas endpoint is both deployed and marked as registration server.
     */
    public boolean isRootRegistrationServerEmpty() {
        return getRootRegistrationServerName() == null;
    }

    /**
     * The inverse of nothingToDeploy, so it has the same dependency on refreshChanges.
     */
    public boolean isDeployable() {
        return !nothingToDeploy;
    }

    /**
     * The database type of the registration server's endpoint.
     */
    public DatabaseType getType() {
        // Matches canvas ids against registrationServerId and returns null when none matches;
        // endpoints with a null id are skipped.
        for (ConfigCanvasEndpoint endpoint : endpoints) {
            if (endpoint.getId() != null && endpoint.getId().equals(registrationServerId)) {
                return endpoint.getType();
            }
        }
        return null;
    }

    /**
     * The live map is returned, so entries callers put here are what findOrCreateTrigger reads.
     */
    public Map<ConfigCanvasTable, String> getTimeBasedCaptureColumns() {
        return timeBasedCaptureColumns;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKeyText) {
        this.licenseKey = licenseKeyText;
    }

    public ConsoleUser getAdminUser() {
        return adminUser;
    }

    /**
     * Setting a user also makes its id the acting user for everything deploy writes.
     */
    public void setAdminUser(ConsoleUser adminUser) {
        this.adminUser = adminUser;
    }

    public int getMinimumPasswordLength() {
        return minimumPasswordLength;
    }

    public void setMinimumPasswordLength(int minimumPasswordLength) {
        this.minimumPasswordLength = minimumPasswordLength;
    }

    public int getProhibitedPreviousPasswordCount() {
        return prohibitedPreviousPasswordCount;
    }

    /**
     * Also decides whether the requirements event text says "password" or "passwords".
     */
    public void setProhibitedPreviousPasswordCount(int prohibitedPreviousPasswordCount) {
        this.prohibitedPreviousPasswordCount = prohibitedPreviousPasswordCount;
    }

    public boolean isPasswordRequiresSymbol() {
        return passwordRequiresSymbol;
    }

    public void setPasswordRequiresSymbol(boolean passwordRequiresSymbol) {
        this.passwordRequiresSymbol = passwordRequiresSymbol;
    }

    public boolean isPasswordRequiresAlphanumeric() {
        return passwordRequiresAlphanumeric;
    }

    public void setPasswordRequiresAlphanumeric(boolean passwordRequiresAlphanumeric) {
        this.passwordRequiresAlphanumeric = passwordRequiresAlphanumeric;
    }

    public boolean isPasswordRequiresMixedCase() {
        return passwordRequiresMixedCase;
    }

    public void setPasswordRequiresMixedCase(boolean passwordRequiresMixedCase) {
        this.passwordRequiresMixedCase = passwordRequiresMixedCase;
    }

    public boolean isPasswordProhibitsCommonWords() {
        return passwordProhibitsCommonWords;
    }

    public void setPasswordProhibitsCommonWords(boolean passwordProhibitsCommonWords) {
        this.passwordProhibitsCommonWords = passwordProhibitsCommonWords;
    }

    /**
     * A trigger paired with the source group that owns it in this deploy; a null group means any
     * endpoint may still claim it.
     */
    class TriggerEntry {
        private Trigger trigger;
        private String nodeGroupId;

        public TriggerEntry(Trigger trigger, String nodeGroupId) {
            this.trigger = trigger;
            this.nodeGroupId = nodeGroupId;
        }

        public Trigger getTrigger() {
            return trigger;
        }

        public String getNodeGroupId() {
            return nodeGroupId;
        }

        public void setNodeGroupId(String nodeGroupId) {
            this.nodeGroupId = nodeGroupId;
        }
    }

    /**
     * Tracks one unit of deployment work as completed over total steps; every change to the
     * completed count refreshes the shared dialog, from whichever thread makes it.
     */
    class ProgressStep {

        private int completedSteps;
        /**
         * Starts at one, so a new step reports 0 and complete() reports 1 until a real total is
         * set.
         */
        private int totalSteps = 1;
        /**
         * Defaults to true; only the optional module step is switched off, and the flag then
         * records whether that step has been added.
         */
        private boolean required = true;

        public int getCompletedSteps() {
            return completedSteps;
        }

        public void advance() {
            setCompletedSteps(completedSteps + 1);
        }

        public void complete() {
            setCompletedSteps(totalSteps);
        }

        /**
         * Each update recomputes the overall progress, so frequent calls from install callbacks
         * refresh the dialog often.
         */
        public void setCompletedSteps(int currentProgress) {
            this.completedSteps = currentProgress;
            updateProgress();
        }

        public int getTotalSteps() {
            return totalSteps;
        }

        /**
         * Changing the total does not refresh the dialog by itself; the next completed-count
         * update does.
         */
        public void setTotalSteps(int totalProgress) {
            this.totalSteps = totalProgress;
        }

        /**
         * Completed over total as a fraction, e.g. 3 of 12 gives 0.25.
         */
        public float getProgress() {
            return (float) completedSteps / totalSteps;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }
    }
}
