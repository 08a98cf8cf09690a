/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.extension.IProgressListener;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.cache.ICacheManager;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.job.IJobManager;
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
import org.norsator.symmetric.statistic.IStatisticManager;
import org.norsator.symmetric.transport.IConcurrentConnectionManager;
import org.norsator.symmetric.transport.ITransportManager;

/**
 * One engine: a database, its identity node and the services that work on it.
 */
public interface ISymmetricEngine {

    String getEngineName();

    String getNodeId();

    String getSyncUrl();

    String getTablePrefix();

    Date getLastRestartTime();

    Throwable getLastException();

    boolean isStarted();

    boolean isStarting();

    boolean isInitialized();

    boolean isRegistered();

    boolean start();

    void stop();

    void setup();

    void uninstall();

    void clearCaches();

    void heartbeat(boolean force);

    boolean syncTriggers();

    boolean forceTriggerRebuild();

    List<File> listSnapshots();

    File snapshot(IProgressListener listener);

    IParameterService getParameterService();

    INodeService getNodeService();

    IConfigurationService getConfigurationService();

    ITriggerRouterService getTriggerRouterService();

    IRouterService getRouterService();

    IDataService getDataService();

    IDataLoaderService getDataLoaderService();

    IDataExtractorService getDataExtractorService();

    IOutgoingBatchService getOutgoingBatchService();

    IIncomingBatchService getIncomingBatchService();

    IFileSyncService getFileSyncService();

    ITransformService getTransformService();

    IGroupletService getGroupletService();

    ILoadFilterService getLoadFilterService();

    IRegistrationService getRegistrationService();

    IClusterService getClusterService();

    IContextService getContextService();

    ISequenceService getSequenceService();

    INodeCommunicationService getNodeCommunicationService();

    IStatisticManager getStatisticManager();

    IStatisticService getStatisticService();

    IUpdateService getUpdateService();

    void setUpdateService(IUpdateService updateService);

    ISecurityService getSecurityService();

    IExtensionService getExtensionService();

    IStagingManager getStagingManager();

    void setStagingManager(IStagingManager stagingManager);

    IJobManager getJobManager();

    ICacheManager getCacheManager();

    IConcurrentConnectionManager getConcurrentConnectionManager();

    IBandwidthService getBandwidthService();

    ITransportManager getTransportManager();

    void setTransportManager(ITransportManager transportManager);

    ISymmetricDialect getSymmetricDialect();

    ISymmetricDialect getTargetDialect();

    IDatabasePlatform getDatabasePlatform();

    ISqlTemplate getSqlTemplate();
}
