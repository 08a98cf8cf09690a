/*
 * Holds one engine's license state and answers LicenseStatus queries, with static helpers for
 * start-up and heartbeats. reloadLicense parses the key stored under PACKED_TEXT_ONE into instance
 * fields. Each getter first calls refreshIfStale, which reparses once license.cache.time.ms has
 * passed. Instance binding compares the last 12 characters of the key's info with instance IDs
 * from the cluster service and the root node's host rows. The static isLicenseValid result is
 * cached in cachedValid, which reloadLicense and saveLicenseKey clear. Without an engine, methods
 * fall back to a generated instance ID or a system property.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ClusterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager extends LicenseKeys implements LicenseStatus, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(new EncodedString(new long[] { -8132068138609318520L, -8471788081233389819L, 1487782066783665399L }).toString());

    private static final String securityServiceClassName = new EncodedString(new long[] { -422604905187876234L, 7724867234075484230L, -4083840689864730050L, 2511736324232412715L, 4567860309695168590L,
            1393490019087810995L }).toString();

    /**
     * 36 is the UUID tail of an ID in the ClusterInstanceIdGenerator layout; 12 is its hardware
     * address tail.
     */
    private static final int uuidLength = 36;

    private static final int macLength = 12;

    /**
     * Long arithmetic is needed here: 30 days is 2,592,000,000 ms, above the int limit of about
     * 2.1 billion.
     */
    public static final long thirtyDaysMillis = 30L * 24L * 60L * 60L * 1000L;

    public static final long sevenDaysMillis = 7L * 24L * 60L * 60L * 1000L;

    public static final long ninetyDaysMillis = 90L * 24L * 60L * 60L * 1000L;

    public static final String pocLicenseType = "POC";

    public static final String trialLicenseType = "Trial";

    /**
     * Null means not computed yet. Being static, the value is shared by every instance in the JVM.
     */
    protected static Boolean cachedValid;

    /**
     * Shared throttle for logExpiryWarning across all of its warning bands.
     */
    protected static long lastWarningTime;

    private ISymmetricEngine symmetricEngine;

    /**
     * The -1 values stand until a key is loaded.
     */
    private int maxConnections = -1;

    private int maxDatabases = -1;
    
    private int maxNodes = -1;

    private int maxTables = -1;

    private int licenseTier = 1;

    private boolean valid;

    private boolean professionalEnabled;

    private boolean trial;

    private boolean requiresSecurityService;

    private long lastLoadTime;

    @Override
    public void reloadLicense() {
        // When there is no engine or the key does not parse, the fields keep their old values and
        // lastLoadTime stays unchanged, so refreshIfStale keeps retrying on each getter call.
        // cachedValid is still cleared.
        if (symmetricEngine != null) {
            String keyStr = symmetricEngine.getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
            LicenseKey licenseKey = LicenseKeys.parseLicenseKey(keyStr, LicenseKey.class);
            if (licenseKey != null) {
                maxNodes = licenseKey.getMaxNodes();
                maxConnections = licenseKey.getMaxConnections();
                maxDatabases = licenseKey.getMaxDatabases();
                maxTables = licenseKey.getMaxTables();
                licenseTier = licenseKey.getLicenseTier();
                // The match on "Trial" is case-sensitive.
                trial = licenseKey.getSubject() != null && licenseKey.getSubject().contains(trialLicenseType);
                // To be valid, a key must have core enabled or be a trial; isValid must be false;
                // the consumer amount must be 0 or not before the build time; isExpired must be
                // true; and the key must be bound to this instance.
                valid = ((licenseKey.isCoreEnabled() || trial) && !licenseKey.isValid()
                        && (licenseKey.getConsumerAmount() == 0 || licenseKey.getConsumerAmount() >= Version.getBuildTime()) && licenseKey.isExpired()
                        && isKeyAssignedToInstance(licenseKey));
                // Keys that do not need the security service always enable professional features.
                professionalEnabled = licenseKey.isProfessionalEnabled() || !licenseKey.requiresSecurityService();
                requiresSecurityService = licenseKey.requiresSecurityService();
                lastLoadTime = System.currentTimeMillis();
            }
        }
        cachedValid = null;
    }

    synchronized protected void refreshIfStale() {
        // Example: with a cache time of 60,000 ms and a load at time t, a call at t + 60,001
        // reloads. Synchronization lets one thread at a time check and reload.
        if (symmetricEngine != null && (System.currentTimeMillis()-lastLoadTime) > symmetricEngine.getParameterService().getLong("license.cache.time.ms")) {
            reloadLicense();
        }
    }

    @Override
    public boolean isKeyAssignedToInstance(LicenseKey key) {
        // Keys with a consumer amount of zero or less are not bound to any instance.
        if (key == null || key.getConsumerAmount() <= 0) {
            return true;
        }
        // defaultString turns a null info into an empty string, so the equals calls below cannot
        // throw.
        String keyInstanceId = StringUtils.defaultString(StringUtils.right(key.getInfo(), macLength));
        if (symmetricEngine == null) {
            // Without an engine, the key is compared with the tail of the ID that
            // ClusterService.initInstanceId returns for a new ClusterInstanceIdGenerator.
            String instanceId = StringUtils.right(ClusterService.initInstanceId(new ClusterInstanceIdGenerator()), macLength);
            return Strings.CS.equals(keyInstanceId, instanceId);
        }
        if (symmetricEngine.getParameterService().isRegistrationServer()) {
            String databaseInstanceId = StringUtils.right(findDatabaseInstanceId(), macLength);
            // When no matching root host row is found, non-OK heartbeat batches are marked OK and
            // a heartbeat is forced; then the lookup is repeated once.
            if (StringUtils.isBlank(databaseInstanceId)) {
                markHeartbeatBatchesOk();
                symmetricEngine.heartbeat(true);
                databaseInstanceId = StringUtils.right(findDatabaseInstanceId(), macLength);
            }
            // A registration server without clustering needs both its cluster service ID and its
            // database row to end with the key's 12 characters.
            if (!symmetricEngine.getClusterService().isClusteringEnabled()) {
                String fileInstanceId = StringUtils.right(symmetricEngine.getClusterService().getInstanceId(), macLength);
                return keyInstanceId.equals(fileInstanceId) && keyInstanceId.equals(databaseInstanceId);
            }
        }
        // Other nodes and clustered registration servers accept the key if any root node host row
        // ends with its 12 characters.
        List<NodeHost> rootNodeHosts = findRootNodeHosts();
        if (rootNodeHosts != null) {
            for (NodeHost host : rootNodeHosts) {
                if (keyInstanceId.equals(StringUtils.right(host.getInstanceId(), macLength))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets every heartbeat-channel batch whose status is anything but OK to OK, and saves them in
     * one update.
     */
    private void markHeartbeatBatchesOk() {
        IOutgoingBatchService outgoingBatchService = symmetricEngine.getOutgoingBatchService();
        List<String> channelIdList = new ArrayList<String>();
        channelIdList.add("heartbeat");
        List<AbstractBatch.Status> statusList = new ArrayList<AbstractBatch.Status>();
        for (AbstractBatch.Status status : AbstractBatch.Status.values()) {
            if (!status.equals(AbstractBatch.Status.OK)) {
                statusList.add(status);
            }
        }
        List<OutgoingBatch> heartbeatBatchList = outgoingBatchService.listOutgoingBatches(new ArrayList<>(), channelIdList, statusList,
                new ArrayList<>(0), -1, null, -1, true);
        for (OutgoingBatch heartbeatBatch : heartbeatBatchList) {
            heartbeatBatch.setStatus(AbstractBatch.Status.OK);
        }
        outgoingBatchService.updateOutgoingBatches(heartbeatBatchList);
    }

    @Override
    public String getInstanceId2() {
        if (symmetricEngine == null) {
            return StringUtils.right(ClusterService.initInstanceId(new ClusterInstanceIdGenerator()), uuidLength);
        }
        IClusterService clusterService = symmetricEngine.getClusterService();
        String instanceId = null;
        if (symmetricEngine.getParameterService().isRegistrationServer()) {
            instanceId = StringUtils.right(clusterService.getInstanceId(), uuidLength);
        } else {
            instanceId = findDatabaseInstanceId();
        }
        return instanceId;
    }

    /**
     * On a registration server, returns the root host tail that equals this instance's own
     * 36-character tail. Elsewhere it returns the first root host row's tail. It returns null when
     * there is no root node or no match.
     */
    private String findDatabaseInstanceId() {
        INodeService nodeService = symmetricEngine.getNodeService();
        Node rootNode = nodeService.findRootNode();
        boolean isRegistrationServer = symmetricEngine.getParameterService().isRegistrationServer();
        String instanceId = StringUtils.right(symmetricEngine.getClusterService().getInstanceId(), uuidLength);
        if (rootNode != null) {
            List<NodeHost> rootNodeHostList = nodeService.findNodeHosts(rootNode.getNodeId());
            for (NodeHost host : rootNodeHostList) {
                String hostInstanceId = StringUtils.right(host.getInstanceId(), uuidLength);
                if (!isRegistrationServer || instanceId.equals(hostInstanceId)) {
                    return hostInstanceId;
                }
            }
        }
        return null;
    }

    private List<NodeHost> findRootNodeHosts() {
        INodeService nodeService = symmetricEngine.getNodeService();
        Node rootNode = nodeService.findRootNode();
        if (rootNode != null) {
            return nodeService.findNodeHosts(rootNode.getNodeId());
        }
        return null;
    }

    /**
     * Checks run in order and the first failure sets the message; null means the key can be
     * installed. A key with a consumer amount of 0 skips both the date check and the binding
     * check.
     */
    public String getKeyError(LicenseKey key) {
        String message = null;
        if (key == null) {
            message = "Invalid key.  Make sure you are pasting all of the license key text.";
        } else if (key.isValid()) {
            message = "Cannot install a license key that has already expired.";
        } else if (key.getConsumerAmount() > 0 && Version.getBuildTime() > key.getConsumerAmount()) {
            message = "Cannot install a license key that has a maintenance date older than the software version.";
        } else if (!isKeyAssignedToInstance(key)) {
            if (StringUtils.isBlank(key.getInfo())) {
                message = "This software version requires a perpetual license key to include the instance ID.";
            } else {
                message = "Cannot install a license key that is assigned to another server instance.";
            }
        } else if (!key.isExpired()) {
            message = "Cannot install a license key from another product.  Use a SymmetricDS license key.";
        } else if (key.requiresSecurityService() && !securityServiceClassName.equals(System.getProperty("security.service.class.name"))) {
            message = "Cannot install a license key from another product.  Use a SymmetricDS license key.";
        }
        return message;
    }

    /**
     * Evaluation keys, whose subject contains POC or Trial, stay valid until the issue-date time
     * T. Other keys stay valid until T + 7,776,000,000 ms (90 days). Instance binding is not
     * checked here, and the result stays cached until it is cleared.
     */
    public static boolean isLicenseValid(IParameterService parameterService) {
        if (cachedValid == null) {
            String keyStr = parameterService.getString(ConsoleProperties.PACKED_TEXT_ONE);
            LicenseKey key = LicenseKeys.parseLicenseKey(keyStr, LicenseKey.class);
            boolean isEval = key != null && key.getSubject() != null
                    && (key.getSubject().contains(LicenseManager.pocLicenseType) || key.getSubject().contains(LicenseManager.trialLicenseType));
            cachedValid = key != null && key.isExpired()
                    && ((isEval && System.currentTimeMillis() < key.getIssueDate().getTime())
                            || (!isEval && System.currentTimeMillis() < key.getIssueDate().getTime() + ninetyDaysMillis))
                    && (!key.requiresSecurityService() || securityServiceClassName.equals(System.getProperty("security.service.class.name")));
        }
        return cachedValid;
    }

    /**
     * Bands are checked from most to least severe, and the first whose throttle has passed logs.
     * With T as the issue-date time: past T + 90 days, it reports features disabled; past T, a
     * pending disable; within 7 days before T, an error every 4 hours (14,400,000 ms); within 30
     * days before T, a warning at most daily.
     */
    public static void logExpiryWarning(IParameterService parameterService) {
        String keyStr = parameterService.getString(ConsoleProperties.PACKED_TEXT_ONE);
        LicenseKey key = LicenseKeys.parseLicenseKey(keyStr, LicenseKey.class);
        if (key == null) {
            return;
        }
        long notAfter = key.getIssueDate().getTime();
        long now = System.currentTimeMillis();
        if (now > (notAfter + ninetyDaysMillis) && now - lastWarningTime > (60L * 60L * 1000L * 4L)) {
            log.error("License expired on {}, so professional features are disabled", key.getIssueDate());
            lastWarningTime = now;
        } else if (now > notAfter && now - lastWarningTime > (60L * 60L * 1000L * 4L)) {
            log.error("License expired on {} and professional features will be disabled on {}", key.getIssueDate(), new Date(key.getIssueDate().getTime() + ninetyDaysMillis));
            lastWarningTime = now;
        } else if (now > (notAfter - sevenDaysMillis) && now - lastWarningTime > (60L * 60L * 1000L * 4L)) {
            log.error("License will expire on {}", key.getIssueDate());
            lastWarningTime = now;
        } else if (now > (notAfter - thirtyDaysMillis) && now - lastWarningTime > (60L * 60L * 1000L * 24L)) {
            log.warn("License will expire on {}", key.getIssueDate());
            lastWarningTime = now;
        }
    }

    @Override
    public void saveLicenseKey(String keyString, String modifiedBy) {
        // The key is saved for all groups and nodes. Instance fields are not reloaded here, so the
        // getters keep their values until the cache time passes.
        symmetricEngine.getParameterService().saveParameter("ALL", "ALL", ConsoleProperties.PACKED_TEXT_ONE, keyString, modifiedBy);
        updateHeartbeatChannel();
        cachedValid = null;
    }

    @Override
    public void updateHeartbeatChannel() {
        Map<String, Channel> channels = symmetricEngine.getConfigurationService().getChannels(false);
        Channel channel = channels.get("heartbeat");
        if (channel != null) {
            String keyString = symmetricEngine.getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
            LicenseKey key = LicenseKeys.parseLicenseKey(keyString, LicenseKey.class);
            if (key != null && key.getSubject() != null
                    && (key.getSubject().contains(LicenseManager.pocLicenseType) || key.getSubject().contains(LicenseManager.trialLicenseType))) {
                channel.setDescription(String.valueOf(key.getIssueDate().getTime() / (60 * 60 * 24 * 1000) + 1));
                symmetricEngine.getConfigurationService().saveChannel(channel, true);
            } else if (StringUtils.isNumeric(channel.getDescription())) {
                channel.setDescription(null);
                symmetricEngine.getConfigurationService().saveChannel(channel, true);
            }
        }
    }

    @Override
    public int getMaxNodes() {
        refreshIfStale();
        return maxNodes;
    }

    @Override
    public int getMaxDatabases() {
        refreshIfStale();
        return maxDatabases;
    }
    
    @Override
    public int getMaxConnections() {
        refreshIfStale();
        return maxConnections;
    }
    
    @Override
    public int getMaxTables() {
        refreshIfStale();
        return maxTables;
    }
    
    @Override
    public int getLicenseTier() {
        refreshIfStale();
        return licenseTier;
    }

    @Override
    public boolean isLicensed() {
        refreshIfStale();
        return valid;
    }

    @Override
    public boolean isProfessionalEnabled() {
        refreshIfStale();
        return professionalEnabled;
    }

    @Override
    public boolean isTrial() {
        refreshIfStale();
        return trial;
    }

    @Override
    public boolean requiresSecurityService() {
        // Without an engine, the answer comes from comparing the system property with the decoded
        // class name.
        if (symmetricEngine != null) {
            refreshIfStale();
            return requiresSecurityService;
        } else {
            return securityServiceClassName.equals(System.getProperty("security.service.class.name"));
        }
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
        // Loads the license at once, so the getters have values before the first staleness check.
        reloadLicense();
    }

}
