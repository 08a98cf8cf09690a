/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDatabasePlatformFactory;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.extension.IProgressListener;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.cache.CacheManager;
import org.norsator.symmetric.cache.ICacheManager;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.ext.IHeartbeatListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.io.stage.BatchStagingManager;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.job.JobManager;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.IBandwidthService;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IDataExtractorService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.symmetric.service.ILoadFilterService;
import org.norsator.symmetric.service.INodeCommunicationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.symmetric.service.ISequenceService;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.IUpdateService;
import org.norsator.symmetric.service.impl.BandwidthService;
import org.norsator.symmetric.service.impl.ClusterService;
import org.norsator.symmetric.service.impl.ConfigurationService;
import org.norsator.symmetric.service.impl.ContextService;
import org.norsator.symmetric.service.impl.DataExtractorService;
import org.norsator.symmetric.service.impl.DataLoaderService;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.symmetric.service.impl.ExtensionService;
import org.norsator.symmetric.service.impl.FileSyncService;
import org.norsator.symmetric.service.impl.GroupletService;
import org.norsator.symmetric.service.impl.IncomingBatchService;
import org.norsator.symmetric.service.impl.LoadFilterService;
import org.norsator.symmetric.service.impl.NodeCommunicationService;
import org.norsator.symmetric.service.impl.NodeService;
import org.norsator.symmetric.service.impl.OutgoingBatchService;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.service.impl.RegistrationService;
import org.norsator.symmetric.service.impl.RouterService;
import org.norsator.symmetric.service.impl.SequenceService;
import org.norsator.symmetric.service.impl.StatisticService;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.service.impl.TriggerRouterService;
import org.norsator.symmetric.service.impl.UpdateService;
import org.norsator.symmetric.statistic.IStatisticManager;
import org.norsator.symmetric.statistic.StatisticManager;
import org.norsator.symmetric.transport.ConcurrentConnectionManager;
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.transport.ITransportManager;
import org.norsator.symmetric.transport.http.HttpTransportManager;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.symmetric.util.TypedPropertiesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An engine started from its properties (a file or a Properties object). Building it connects to
 * its database through a data source, picks the platform and the dialect (the factories listed in
 * the class path resources {@value #PLATFORM_FACTORY_LIST} and {@value #DIALECT_FACTORY_LIST}
 * when there are any), makes its services and registers the extension points the project lists.
 * A load-only engine with target.db.url set loads into that database: its dialect's target
 * dialect and target platform are built from the target.db.* keys, while its own tables stay in
 * the db.* database.
 * {@link #setup()} installs its tables and creates its identity node from group.id, external.id
 * and sync.url; {@link #start()} then starts its jobs and tells the lifecycle listeners, whose
 * exceptions fail the start, and an unregistered engine with a registration URL begins to register.
 */
public abstract class AbstractSymmetricEngine implements ISymmetricEngine {

    public static final String PLATFORM_FACTORY_LIST = "META-INF/services/org.norsator.db.platform.IDatabasePlatformFactory";

    public static final String DIALECT_FACTORY_LIST = "META-INF/services/org.norsator.symmetric.db.JdbcSymmetricDialectFactory";

    public static final String DATA_LOADER_FACTORY_LIST = "META-INF/services/org.norsator.symmetric.load.IDataLoaderFactory";

    public static final String EXTRACT_READER_FACTORY_LIST = "META-INF/services/org.norsator.symmetric.extract.ExtractDataReaderFactory";

    public static final String STATISTIC_MANAGER_LIST = "META-INF/services/org.norsator.symmetric.statistic.IStatisticManager";

    private static final Map<String, ISymmetricEngine> registeredEngines = new ConcurrentHashMap<>();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected File propertiesFile;

    protected Properties properties;

    protected boolean registerEngine;

    protected TypedPropertiesFactory propertiesFactory;

    protected ParameterService parameterService;

    protected ISecurityService securityService;

    protected DataSource dataSource;

    protected IDatabasePlatform platform;

    protected ISymmetricDialect symmetricDialect;

    protected ExtensionService extensionService;

    protected NodeService nodeService;

    protected ConfigurationService configurationService;

    protected TriggerRouterService triggerRouterService;

    protected RouterService routerService;

    protected DataService dataService;

    protected DataLoaderService dataLoaderService;

    protected DataExtractorService dataExtractorService;

    protected OutgoingBatchService outgoingBatchService;

    protected IncomingBatchService incomingBatchService;

    protected FileSyncService fileSyncService;

    protected TransformService transformService;

    protected GroupletService groupletService;

    protected LoadFilterService loadFilterService;

    protected RegistrationService registrationService;

    protected ClusterService clusterService;

    protected IContextService contextService;

    protected SequenceService sequenceService;

    protected NodeCommunicationService nodeCommunicationService;

    protected IStatisticManager statisticManager;

    protected StatisticService statisticService;

    protected IUpdateService updateService;

    protected IStagingManager stagingManager;

    protected JobManager jobManager;

    protected CacheManager cacheManager;

    protected ConcurrentConnectionManager concurrentConnectionManager;

    protected BandwidthService bandwidthService;

    protected ITransportManager transportManager;

    protected volatile boolean started;

    protected volatile boolean starting;

    protected volatile boolean initialized;

    protected Date lastRestartTime;

    protected Throwable lastException;

    protected String deploymentType;

    protected AbstractSymmetricEngine(File propertiesFile, boolean registerEngine) {
        this.propertiesFile = propertiesFile;
        this.registerEngine = registerEngine;
        init();
    }

    protected AbstractSymmetricEngine(Properties properties, boolean registerEngine) {
        this.properties = properties;
        this.registerEngine = registerEngine;
        init();
    }

    public static List<ISymmetricEngine> findEngines() {
        return new ArrayList<>(registeredEngines.values());
    }

    public static ISymmetricEngine findEngineByNodeId(String nodeId) {
        for (ISymmetricEngine engine : registeredEngines.values()) {
            if (nodeId != null && nodeId.equals(engine.getNodeId())) {
                return engine;
            }
        }
        return null;
    }

    protected void init() {
        LogSummaryAppenderUtils.registerLogSummaryAppender();
        propertiesFactory = new TypedPropertiesFactory(propertiesFile, properties);
        TypedProperties engineProperties = propertiesFactory.reload();
        securityService = SecurityServiceFactory.create(SecurityServiceFactory.SecurityServiceType.CLIENT, engineProperties);
        parameterService = new ParameterService(null, propertiesFactory, "sym");
        TypedProperties dbProperties = new TypedProperties(engineProperties);
        decryptUserAndPassword(dbProperties);
        dataSource = BasicDataSourceFactory.create(dbProperties);
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(parameterService.getAllParameters());
        platform = createDatabasePlatform(dataSource, settings);
        parameterService.setDatabasePlatform(platform);
        symmetricDialect = createSymmetricDialect(platform);
        if (parameterService.is("load.only", false) && StringUtils.isNotBlank(engineProperties.get("target.db.url"))
                && symmetricDialect instanceof AbstractSymmetricDialect) {
            ((AbstractSymmetricDialect) symmetricDialect).setTargetDialect(createSymmetricDialect(createTargetPlatform(engineProperties)));
        }
        extensionService = new ExtensionService(this);
        if (symmetricDialect instanceof AbstractSymmetricDialect) {
            ((AbstractSymmetricDialect) symmetricDialect).setExtensionService(extensionService);
            ((AbstractSymmetricDialect) symmetricDialect).setEngineName(getEngineName());
        }
        sequenceService = new SequenceService(this);
        nodeService = new NodeService(this);
        configurationService = new ConfigurationService(this);
        triggerRouterService = new TriggerRouterService(this);
        routerService = new RouterService(this);
        outgoingBatchService = new OutgoingBatchService(this);
        incomingBatchService = new IncomingBatchService(this);
        dataService = new DataService(this, extensionService);
        dataLoaderService = new DataLoaderService(this);
        dataExtractorService = new DataExtractorService(this);
        fileSyncService = new FileSyncService(this);
        transformService = new TransformService(this);
        groupletService = new GroupletService(this);
        loadFilterService = new LoadFilterService(this);
        registrationService = new RegistrationService(this);
        clusterService = new ClusterService(this);
        contextService = new ContextService(parameterService, symmetricDialect);
        nodeCommunicationService = new NodeCommunicationService(this);
        statisticService = new StatisticService(this);
        updateService = new UpdateService(this);
        cacheManager = new CacheManager(this);
        concurrentConnectionManager = new ConcurrentConnectionManager();
        bandwidthService = new BandwidthService(this);
        transportManager = new HttpTransportManager(this);
        stagingManager = new BatchStagingManager(this, parameterService.getString("staging.dir",
                new File(parameterService.getTempDirectory(), getEngineName() + "-staging").getPath()));
        statisticManager = createStatisticManager();
        jobManager = new JobManager(this);
        extensionService.registerFromList(ExtensionService.BUILT_IN_LIST);
        extensionService.registerFromList(DATA_LOADER_FACTORY_LIST);
        extensionService.registerFromList(EXTRACT_READER_FACTORY_LIST);
        jobManager.addExtensionJobs();
        if (registerEngine) {
            registeredEngines.put(getEngineName(), this);
        }
    }

    protected void decryptUserAndPassword(TypedProperties dbProperties) {
        for (String key : new String[] { "db.user", "db.password" }) {
            String value = dbProperties.getProperty(key);
            if (value != null && value.startsWith("enc:")) {
                dbProperties.setProperty(key, securityService.decrypt(value.substring("enc:".length())));
            }
        }
    }

    protected IDatabasePlatform createDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        List<String> factories = ExtensionService.readClassList(PLATFORM_FACTORY_LIST);
        IDatabasePlatformFactory factory = factories.isEmpty() ? JdbcDatabasePlatformFactory.getInstance()
                : (IDatabasePlatformFactory) ExtensionService.instantiate(factories.get(0), this);
        return factory.create(dataSource, settings, parameterService.is("db.delimited.identifier.mode", true),
                parameterService.is("db.metadata.ignore.case", true), parameterService.is("load.only", false),
                parameterService.is("start.log.miner.job", false));
    }

    /**
     * The platform of the database that a load-only engine loads: its own data source from the
     * target.db.* keys, read as the db.* keys are, and the engine's parameters with those keys in
     * place of the db.* ones for the platform factory.
     */
    protected IDatabasePlatform createTargetPlatform(TypedProperties engineProperties) {
        TypedProperties targetProperties = new TypedProperties();
        for (String key : engineProperties.stringPropertyNames()) {
            if (key.startsWith("target.db.")) {
                targetProperties.setProperty(key.substring("target.".length()), engineProperties.getProperty(key));
            }
        }
        decryptUserAndPassword(targetProperties);
        SqlTemplateSettings settings = new SqlTemplateSettings();
        TypedProperties parameters = parameterService.getAllParameters();
        parameters.putAll(targetProperties);
        settings.setProperties(parameters);
        return createDatabasePlatform(BasicDataSourceFactory.create(targetProperties), settings);
    }

    protected ISymmetricDialect createSymmetricDialect(IDatabasePlatform platform) {
        List<String> factories = ExtensionService.readClassList(DIALECT_FACTORY_LIST);
        JdbcSymmetricDialectFactory factory = factories.isEmpty() ? JdbcSymmetricDialectFactory.getInstance()
                : (JdbcSymmetricDialectFactory) ExtensionService.instantiate(factories.get(0), this);
        return factory.create(parameterService, platform);
    }

    protected IStatisticManager createStatisticManager() {
        List<String> managers = ExtensionService.readClassList(STATISTIC_MANAGER_LIST);
        IStatisticManager manager = managers.isEmpty() ? new StatisticManager()
                : (IStatisticManager) ExtensionService.instantiate(managers.get(0), this);
        if (manager instanceof ISymmetricEngineAware) {
            ((ISymmetricEngineAware) manager).setSymmetricEngine(this);
        }
        return manager;
    }

    /**
     * Installs the engine's tables and, when it has none, creates its identity node. Only a
     * registration server makes its own identity; a client gets one by registering, so it stays
     * unregistered here. The identity node carries the engine's deployment type; an engine that has
     * one saves it on an identity node that carries another or none.
     */
    @Override
    public synchronized void setup() {
        symmetricDialect.initTablesAndDatabaseObjects();
        parameterService.setDatabaseHasBeenInitialized(true);
        parameterService.rereadParameters();
        configurationService.createDefaults();
        extensionService.registerSavedExtensions();
        nodeService.readIdentity();
        Node identity = nodeService.findIdentity();
        if (identity != null && deploymentType != null && !deploymentType.equals(identity.getDeploymentType())) {
            identity.setDeploymentType(deploymentType);
            nodeService.save(identity);
        }
        if (identity == null && StringUtils.isNotBlank(parameterService.getExternalId())
                && parameterService.isRegistrationServer()) {
            Node node = new Node(parameterService.getExternalId(), parameterService.getNodeGroupId());
            node.setExternalId(parameterService.getExternalId());
            node.setSyncUrl(parameterService.getSyncUrl());
            node.setSymmetricVersion(Version.version());
            node.setDatabaseType(platform.getName());
            node.setDeploymentType(deploymentType);
            node.setCreatedAtNodeId(node.getNodeId());
            NodeSecurity security = new NodeSecurity(node.getNodeId());
            security.setNodePassword(securityService.nextSecureHexString(30));
            security.setCreatedAtNodeId(node.getNodeId());
            if (parameterService.isRegistrationServer()) {
                security.setRegistrationTime(new Date());
            }
            nodeService.saveIdentity(node, security);
            log.info("Created the identity node {} of the {} group", node.getNodeId(), node.getNodeGroupId());
        }
        initialized = true;
    }

    @Override
    public synchronized boolean start() {
        if (started) {
            return true;
        }
        starting = true;
        try {
            setup();
            jobManager.startJobs();
            lastRestartTime = new Date();
            heartbeat(false);
            for (ISymmetricEngineLifecycle lifecycle : extensionService.getExtensionPointList(ISymmetricEngineLifecycle.class)) {
                lifecycle.started(this);
            }
            registrationService.startRegistration();
            started = true;
            lastException = null;
            log.info("Started the {} engine", getEngineName());
            return true;
        } catch (RuntimeException e) {
            lastException = e;
            jobManager.stopJobs();
            log.error("Could not start the {} engine", getEngineName(), e);
            throw e;
        } finally {
            starting = false;
        }
    }

    @Override
    public synchronized void stop() {
        if (started) {
            for (ISymmetricEngineLifecycle lifecycle : extensionService.getExtensionPointList(ISymmetricEngineLifecycle.class)) {
                try {
                    lifecycle.stopped(this);
                } catch (RuntimeException e) {
                    log.warn("A lifecycle listener failed while the {} engine stopped", getEngineName(), e);
                }
            }
        }
        registrationService.stopRegistration();
        jobManager.stopJobs();
        nodeCommunicationService.stop();
        started = false;
    }

    /**
     * Drops the engine's tables and forgets the engine.
     */
    @Override
    public void uninstall() {
        stop();
        List<String> tables = new ArrayList<>(TableConstants.getTables(getTablePrefix()));
        java.util.Collections.reverse(tables);
        for (String name : tables) {
            Table table = platform.readTableFromDatabase(platform.getDefaultCatalog(), platform.getDefaultSchema(), name);
            if (table != null) {
                platform.getSqlTemplate().update("drop table " + table.getName());
            }
        }
        platform.resetCachedTableModel();
        registeredEngines.remove(getEngineName());
        initialized = false;
    }

    public void destroy() {
        stop();
        jobManager.destroy();
        registeredEngines.remove(getEngineName());
    }

    @Override
    public void clearCaches() {
        configurationService.clearCache();
        triggerRouterService.clearCache();
        transformService.clearCache();
        dataLoaderService.clearCache();
        parameterService.rereadParameters();
        platform.resetCachedTableModel();
    }

    /**
     * Records this host's heartbeat and tells the heartbeat listeners.
     */
    @Override
    public void heartbeat(boolean force) {
        Node identity = nodeService.findIdentity();
        if (identity == null) {
            return;
        }
        NodeHost host = new NodeHost(identity.getNodeId(), clusterService.getInstanceId());
        host.setLastRestartTime(lastRestartTime);
        nodeService.updateNodeHost(host);
        for (IHeartbeatListener listener : extensionService.getExtensionPointList(IHeartbeatListener.class)) {
            listener.heartbeat(identity);
        }
    }

    @Override
    public boolean syncTriggers() {
        return triggerRouterService.syncTriggers();
    }

    @Override
    public boolean forceTriggerRebuild() {
        return triggerRouterService.syncTriggers(null, null, true, true);
    }

    protected File getSnapshotsDirectory() {
        return new File(parameterService.getTempDirectory(), "snapshots");
    }

    @Override
    public List<File> listSnapshots() {
        File[] files = getSnapshotsDirectory().listFiles((dir, name) -> name.endsWith(".zip"));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    /**
     * Writes a zip of the engine's parameters and of what the snapshot helpers add.
     */
    @Override
    public File snapshot(IProgressListener listener) {
        File dir = getSnapshotsDirectory();
        dir.mkdirs();
        File file = new File(dir, getEngineName() + "-" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip");
        Collection<org.norsator.symmetric.util.ISnapshotHelper> helpers = extensionService
                .getExtensionPointList(org.norsator.symmetric.util.ISnapshotHelper.class);
        int total = 2;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("parameters.properties"));
            TypedProperties parameters = parameterService.getAllParameters();
            for (String key : parameters.stringPropertyNames()) {
                if (key.contains("password")) {
                    parameters.remove(key);
                }
            }
            parameters.store(zip, getEngineName());
            zip.closeEntry();
            if (listener != null) {
                listener.checkpoint(getEngineName(), 1, total);
            }
            Properties runtime = new Properties();
            for (org.norsator.symmetric.util.ISnapshotHelper helper : helpers) {
                Map<String, String> values = helper.getRuntimeProperties();
                if (values != null) {
                    runtime.putAll(values);
                }
            }
            zip.putNextEntry(new ZipEntry("runtime.properties"));
            runtime.store(zip, getEngineName());
            zip.closeEntry();
            if (listener != null) {
                listener.checkpoint(getEngineName(), 2, total);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the snapshot " + file, e);
        }
        return file;
    }

    @Override
    public String getEngineName() {
        return parameterService.getEngineName();
    }

    @Override
    public String getNodeId() {
        Node identity = nodeService == null ? null : nodeService.findIdentity();
        return identity == null ? null : identity.getNodeId();
    }

    @Override
    public String getSyncUrl() {
        return parameterService.getSyncUrl();
    }

    @Override
    public String getTablePrefix() {
        return parameterService.getTablePrefix();
    }

    @Override
    public Date getLastRestartTime() {
        return lastRestartTime;
    }

    @Override
    public Throwable getLastException() {
        return lastException;
    }

    /**
     * The kind of deployment that runs the engine, which its node carries, e.g. "professional"
     * for the web start; null when none was given.
     */
    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isStarting() {
        return starting;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isRegistered() {
        return nodeService.findIdentity() != null;
    }

    public File getPropertiesFile() {
        return propertiesFile;
    }

    @Override
    public IParameterService getParameterService() {
        return parameterService;
    }

    @Override
    public INodeService getNodeService() {
        return nodeService;
    }

    @Override
    public IConfigurationService getConfigurationService() {
        return configurationService;
    }

    @Override
    public ITriggerRouterService getTriggerRouterService() {
        return triggerRouterService;
    }

    @Override
    public IRouterService getRouterService() {
        return routerService;
    }

    @Override
    public IDataService getDataService() {
        return dataService;
    }

    @Override
    public IDataLoaderService getDataLoaderService() {
        return dataLoaderService;
    }

    @Override
    public IDataExtractorService getDataExtractorService() {
        return dataExtractorService;
    }

    @Override
    public IOutgoingBatchService getOutgoingBatchService() {
        return outgoingBatchService;
    }

    @Override
    public IIncomingBatchService getIncomingBatchService() {
        return incomingBatchService;
    }

    @Override
    public IFileSyncService getFileSyncService() {
        return fileSyncService;
    }

    @Override
    public ITransformService getTransformService() {
        return transformService;
    }

    @Override
    public IGroupletService getGroupletService() {
        return groupletService;
    }

    @Override
    public ILoadFilterService getLoadFilterService() {
        return loadFilterService;
    }

    @Override
    public IRegistrationService getRegistrationService() {
        return registrationService;
    }

    @Override
    public IClusterService getClusterService() {
        return clusterService;
    }

    @Override
    public IContextService getContextService() {
        return contextService;
    }

    @Override
    public ISequenceService getSequenceService() {
        return sequenceService;
    }

    @Override
    public INodeCommunicationService getNodeCommunicationService() {
        return nodeCommunicationService;
    }

    @Override
    public IStatisticManager getStatisticManager() {
        return statisticManager;
    }

    @Override
    public IStatisticService getStatisticService() {
        return statisticService;
    }

    @Override
    public IUpdateService getUpdateService() {
        return updateService;
    }

    @Override
    public void setUpdateService(IUpdateService updateService) {
        this.updateService = updateService;
    }

    @Override
    public ISecurityService getSecurityService() {
        return securityService;
    }

    @Override
    public IExtensionService getExtensionService() {
        return extensionService;
    }

    @Override
    public IStagingManager getStagingManager() {
        return stagingManager;
    }

    @Override
    public void setStagingManager(IStagingManager stagingManager) {
        this.stagingManager = stagingManager;
    }

    @Override
    public IJobManager getJobManager() {
        return jobManager;
    }

    @Override
    public ICacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public IConcurrentConnectionManager getConcurrentConnectionManager() {
        return concurrentConnectionManager;
    }

    @Override
    public IBandwidthService getBandwidthService() {
        return bandwidthService;
    }

    @Override
    public ITransportManager getTransportManager() {
        return transportManager;
    }

    @Override
    public void setTransportManager(ITransportManager transportManager) {
        this.transportManager = transportManager;
    }

    @Override
    public ISymmetricDialect getSymmetricDialect() {
        return symmetricDialect;
    }

    @Override
    public ISymmetricDialect getTargetDialect() {
        return symmetricDialect.getTargetDialect();
    }

    @Override
    public IDatabasePlatform getDatabasePlatform() {
        return platform;
    }

    @Override
    public ISqlTemplate getSqlTemplate() {
        return platform.getSqlTemplate();
    }

    @Override
    public String toString() {
        return getEngineName();
    }
}
