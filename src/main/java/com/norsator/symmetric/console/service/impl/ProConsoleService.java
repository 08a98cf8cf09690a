/*
 * Adds console features on top of a running engine: per-user settings stored as name and value
 * rows, a paused-node list kept as one comma-separated context value, load cancelling,
 * initial-load channel balancing, and read-only dashboard summaries. setSymmetricEngine must run
 * before any other method, because it supplies both the engine that every method reads from and
 * the SQL map behind getSql. The settings methods run SQL directly through the engine's template.
 * Everything else delegates to the engine's node, configuration, trigger-router, context, data and
 * extension services. Only pauseNode and resumeNode are synchronized, since they read, change and
 * rewrite one shared context value.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.MonitorSummary;
import com.norsator.symmetric.console.model.NodeGroupSummary;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.extension.IProgressListener;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Console features on top of the engine's services: each user's settings in the
 * console_user_setting table, paused nodes in the context service, load cancelling, channel
 * balancing for initial loads, and the dashboard summaries.
 */
public class ProConsoleService implements IProConsoleService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(ProConsoleService.class);

    /**
     * The context entry holding paused node ids joined by commas.
     */
    protected static final String PAUSED_NODES_CONTEXT_KEY = "console.paused.nodes";

    /**
     * One day, the shortest interval that the update reminder offers.
     */
    protected static final String DEFAULT_REMIND_INTERVAL = "86400000";

    private ISymmetricEngine engine;

    /**
     * Built from the engine in setSymmetricEngine, so getSql fails until that has run.
     */
    private ISqlMap sql;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.sql = new ProConsoleServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
    }

    @Override
    public TypedProperties getSettings(String userId) {
        // The remind interval is seeded first, from the registered parameter default or, when that
        // is missing or blank, from DEFAULT_REMIND_INTERVAL; a stored row for the same name then
        // overrides it.
        TypedProperties settings = new TypedProperties();
        DefaultParameterParser.ParameterMetaData remindInterval = ConsoleProperties.getDefaultParameters()
                .get(ConsoleProperties.PRO_CONSOLE_REMIND_INTERVAL);
        settings.setProperty(ConsoleProperties.PRO_CONSOLE_REMIND_INTERVAL,
                remindInterval != null && StringUtils.isNotBlank(remindInterval.getDefaultValue())
                        ? remindInterval.getDefaultValue() : DEFAULT_REMIND_INTERVAL);
        for (Row row : engine.getSqlTemplate().query(getSql("selectConsoleUserSettingSql"), userId)) {
            String value = row.getString("setting_value");
            // Rows with a null value are skipped, so they leave any default in place instead of
            // clearing it.
            if (value != null) {
                settings.setProperty(row.getString("setting_name"), value);
            }
        }
        return settings;
    }

    @Override
    public void saveSettings(TypedProperties settings, String userId) {
        // The user's rows are replaced wholesale: all are deleted and the given settings inserted
        // in one transaction, so a name missing from settings is removed from storage and a
        // failure leaves the old rows intact.
        ISqlTransaction transaction = null;
        try {
            transaction = engine.getSqlTemplate().startSqlTransaction();
            transaction.prepareAndExecute(getSql("deleteConsoleUserSettingSql"), new Object[] { userId });
            // One timestamp is shared by every row written in this save.
            Date now = new Date();
            for (String name : settings.stringPropertyNames()) {
                transaction.prepareAndExecute(getSql("insertConsoleUserSettingSql"),
                        new Object[] { userId, name, settings.getProperty(name), now });
            }
            transaction.commit();
        } catch (RuntimeException ex) {
            // The null check covers a failure inside startSqlTransaction itself, where there is
            // nothing to roll back or close.
            if (transaction != null) {
                transaction.rollback();
            }
            throw ex;
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
    }

    @Override
    public void cancelLoad(TableReloadStatus status) {
        log.info("Cancelling load {} from {} to {}", status.getLoadId(), status.getSourceNodeId(),
                status.getTargetNodeId());
        engine.getDataService().updateTableReloadStatusCancelled(status.getLoadId());
    }

    /**
     * Creates channelCount reload channels with the settings of channelId, named channelId_1 and
     * so on, and spreads the triggers routed over the group link across them, in table name
     * order. With splitLargeTables the tables go largest first, each to the channel with the fewest
     * rows so far, so large tables are extracted on channels of their own instead of queuing
     * behind each other on one.
     */
    @Override
    public void balanceChannelsForInitialLoad(String sourceNodeGroupId, String targetNodeGroupId, int channelCount,
            String channelId, boolean splitLargeTables, String userId, IProgressListener listener) {
        IConfigurationService configurationService = engine.getConfigurationService();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        Channel template = configurationService.getChannels(false).get(channelId);
        if (template == null) {
            throw new SymmetricException("Could not find channel " + channelId);
        }
        log.info("Balancing initial load of {} to {} over {} channels copied from {}, split large tables {}",
                sourceNodeGroupId, targetNodeGroupId, channelCount, channelId, splitLargeTables);

        // The key is table name, a colon, then trigger id. The TreeMap gives table-name order, and
        // a trigger reached through several routers on this link is stored only once.
        Map<String, Trigger> triggers = new TreeMap<String, Trigger>();
        for (TriggerRouter triggerRouter : triggerRouterService.getTriggerRouters(false)) {
            NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
            if (link.getSourceNodeGroupId().equals(sourceNodeGroupId)
                    && link.getTargetNodeGroupId().equals(targetNodeGroupId)) {
                Trigger trigger = triggerRouter.getTrigger();
                triggers.put(trigger.getSourceTableName() + ":" + trigger.getTriggerId(), trigger);
            }
        }
        // Progress runs over one step per created channel and one per trigger, so a listener sees
        // the total before any work is done.
        int totalSteps = channelCount + triggers.size();
        int step = 0;

        List<String> channelIds = new ArrayList<String>();
        // Channels are saved before any trigger points its reload channel at them.
        for (int i = 1; i <= channelCount; i++) {
            Channel channel = copyChannel(template);
            channel.setChannelId(channelId + "_" + i);
            channel.setReloadFlag(true);
            configurationService.saveChannel(channel, true);
            channelIds.add(channel.getChannelId());
            listener.checkpoint(engine.getEngineName(), ++step, totalSteps);
        }

        List<Trigger> ordered = new ArrayList<Trigger>(triggers.values());
        // Keyed by instance, so each trigger object gets its own count whatever equality Trigger
        // defines.
        Map<Trigger, Long> rowCounts = new IdentityHashMap<Trigger, Long>();
        long[] channelRows = new long[channelCount];
        if (splitLargeTables) {
            ordered.forEach(trigger -> rowCounts.put(trigger, countRows(trigger)));
            // The sort is stable, so tables with equal counts keep their table-name order.
            ordered.sort(Comparator.comparing((Trigger trigger) -> rowCounts.get(trigger)).reversed());
        }
        int i = 0;
        for (Trigger trigger : ordered) {
            // Without splitting this is plain round robin and assumes channelCount is positive.
            // With splitting it is only the starting choice, which the scan below replaces by any
            // channel with strictly fewer rows. With 2 channels and counts 100, 60, 50 and 20, the
            // totals go to 100/0, then 100/60, then 100/110, then 120/110.
            int channel = i++ % channelCount;
            if (splitLargeTables) {
                for (int c = 0; c < channelCount; c++) {
                    channel = channelRows[c] < channelRows[channel] ? c : channel;
                }
                channelRows[channel] += rowCounts.get(trigger);
            }
            trigger.setReloadChannelId(channelIds.get(channel));
            trigger.setLastUpdateBy(userId);
            trigger.setLastUpdateTime(new Date());
            triggerRouterService.saveTrigger(trigger);
            listener.checkpoint(engine.getEngineName(), ++step, totalSteps);
        }
    }

    /**
     * Counts rows with a full select count(*) on the trigger's source table. A table that is not
     * found in the platform cache counts as 0 and so is sorted last.
     */
    protected long countRows(Trigger trigger) {
        IDatabasePlatform platform = engine.getDatabasePlatform();
        Table table = platform.getTableFromCache(trigger.getSourceCatalogName(), trigger.getSourceSchemaName(),
                trigger.getSourceTableName(), false);
        DatabaseInfo info = platform.getDatabaseInfo();
        return table == null ? 0 : engine.getSqlTemplate().queryForLong("select count(*) from "
                + table.getQualifiedTableName(info.getDelimiterToken(), info.getCatalogSeparator(), info.getSchemaSeparator()));
    }

    protected Channel copyChannel(Channel channel) {
        try {
            // BeanUtils copies the channel through its bean properties. Every checked exception
            // that cloneBean declares is a ReflectiveOperationException.
            return (Channel) BeanUtils.cloneBean(channel);
        } catch (ReflectiveOperationException e) {
            throw new SymmetricException("Failed to copy channel " + channel.getChannelId(), e);
        }
    }

    @Override
    public Set<String> getPausedNodes() {
        // Keeps stored order and drops duplicates. A missing or blank value yields an empty set,
        // and entries are not trimmed.
        Set<String> nodeIds = new LinkedHashSet<String>();
        String value = engine.getContextService().getString(PAUSED_NODES_CONTEXT_KEY);
        if (StringUtils.isNotBlank(value)) {
            for (String nodeId : value.split(",")) {
                nodeIds.add(nodeId);
            }
        }
        return nodeIds;
    }

    @Override
    public synchronized void pauseNode(String nodeId) {
        // Read, change and save happen under this object's lock, so two pause or resume calls here
        // cannot overwrite each other.
        Set<String> nodeIds = getPausedNodes();
        nodeIds.add(nodeId);
        engine.getContextService().save(PAUSED_NODES_CONTEXT_KEY, StringUtils.join(nodeIds, ","));
    }

    @Override
    public synchronized void resumeNode(String nodeId) {
        Set<String> nodeIds = getPausedNodes();
        nodeIds.remove(nodeId);
        // Resuming the last paused node saves an empty string, which getPausedNodes reads back as
        // an empty set.
        engine.getContextService().save(PAUSED_NODES_CONTEXT_KEY, StringUtils.join(nodeIds, ","));
    }

    /**
     * One entry per enabled monitor: the nodes with an unresolved event and the highest value
     * they reported.
     */
    @Override
    public List<MonitorSummary> getMonitorSummary() {
        IMonitorService monitorService = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        // The event list is fetched once and rescanned for every monitor, so the cost grows with
        // monitors times events.
        List<MonitorEvent> unresolved = monitorService.getMonitorEventsFiltered(-1, null, 0, null, false);
        List<MonitorSummary> summaries = new ArrayList<MonitorSummary>();
        for (Monitor monitor : monitorService.getMonitors()) {
            if (monitor.isEnabled()) {
                MonitorSummary summary = new MonitorSummary();
                summary.setMonitorId(monitor.getMonitorId());
                summary.setType(monitor.getType());
                summary.setPinned(monitor.isPinned());
                summary.setSeverityLevel(monitor.getSeverityLevel());
                summary.setThreshold(monitor.getThreshold());
                Set<String> nodeIds = new HashSet<String>();
                // Starting at 0 means a monitor with no matching event, or only negative values,
                // reports 0.
                long value = 0;
                for (MonitorEvent event : unresolved) {
                    if (monitor.getMonitorId().equals(event.getMonitorId())) {
                        // A set, so a node with several events is counted once.
                        nodeIds.add(event.getNodeId());
                        value = Math.max(value, event.getValue());
                    }
                }
                summary.setNodeCount(nodeIds.size());
                summary.setValue(value);
                summaries.add(summary);
            }
        }
        return summaries;
    }

    /**
     * One entry per node group: its nodes, the database type of its first node, and the tables
     * it captures (as the source of a group link) and loads (as the target).
     */
    @Override
    public List<NodeGroupSummary> getNodeGroupSummary() {
        List<Node> nodes = engine.getNodeService().findAllNodes();
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
        List<NodeGroupSummary> summaries = new ArrayList<NodeGroupSummary>();
        for (NodeGroup group : engine.getConfigurationService().getNodeGroups()) {
            String groupId = group.getNodeGroupId();
            NodeGroupSummary summary = new NodeGroupSummary();
            summary.setNodeGroupId(groupId);
            List<Node> groupNodes = nodes.stream().filter(n -> groupId.equals(n.getNodeGroupId()))
                    .collect(Collectors.toList());
            summary.setNodes(groupNodes.size());
            // The database type comes from the first node in findAllNodes order and stays unset
            // for a group with no nodes.
            if (groupNodes.size() > 0) {
                summary.setDatabaseType(groupNodes.get(0).getDatabaseType());
            }
            Set<String> sourceTables = new HashSet<String>();
            Set<String> targetTables = new HashSet<String>();
            for (TriggerRouter triggerRouter : triggerRouters) {
                NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
                Trigger trigger = triggerRouter.getTrigger();
                // Tables are deduplicated by fully qualified name, so several triggers on one
                // table count once. A group that is both source and target of links counts the
                // table on both sides.
                String table = Table.getFullyQualifiedTableName(trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName());
                if (groupId.equals(link.getSourceNodeGroupId())) {
                    sourceTables.add(table);
                }
                if (groupId.equals(link.getTargetNodeGroupId())) {
                    targetTables.add(table);
                }
            }
            summary.setSourceTableCount(sourceTables.size());
            summary.setTargetTableCount(targetTables.size());
            summaries.add(summary);
        }
        return summaries;
    }

    /**
     * All nodes, without those offline longer than console.report.as.offline.minutes unless
     * asked for.
     */
    @Override
    public List<Node> getNodeSyncSummary(boolean includeOffline) {
        List<Node> nodes = engine.getNodeService().findAllNodes();
        if (!includeOffline) {
            // The offline ids go into a set for quick lookup in the filter; the threshold defaults
            // to ConsoleProperties.MINUTES_PER_DAY minutes.
            Set<String> offline = new HashSet<String>(engine.getNodeService().findOfflineNodeIds(
                    engine.getParameterService().getInt("console.report.as.offline.minutes", ConsoleProperties.MINUTES_PER_DAY)));
            nodes = nodes.stream().filter(n -> !offline.contains(n.getNodeId())).collect(Collectors.toList());
        }
        return nodes;
    }

    @Override
    public List<Node> getOldestPurgeNodes(int count) {
        // Nodes that never purged are dropped first, since Comparator.comparing throws on a null
        // key. The oldest last run comes first, capped at count.
        return engine.getNodeService().findAllNodes().stream().filter(n -> n.getPurgeOutgoingLastRun() != null)
                .sorted(Comparator.comparing(Node::getPurgeOutgoingLastRun)).limit(count)
                .collect(Collectors.toList());
    }

    @Override
    public List<Node> getSlowestPurgeNodes(int count) {
        // A time of 0 or less is treated as never run and excluded. The reversed comparator puts
        // the slowest first.
        return engine.getNodeService().findAllNodes().stream().filter(n -> n.getPurgeOutgoingLastMs() > 0)
                .sorted(Comparator.comparing(Node::getPurgeOutgoingLastMs).reversed()).limit(count)
                .collect(Collectors.toList());
    }

    /**
     * The mean of the nodes' average purge times, leaving out nodes that never purged.
     */
    @Override
    public long getAveragePurge() {
        // Each node weighs the same regardless of how often it purged. Averages of 150 and 251
        // give 200.5, which the cast truncates to 200; with no qualifying node the result is 0.
        return (long) engine.getNodeService().findAllNodes().stream().filter(n -> n.getPurgeOutgoingAverageMs() > 0)
                .mapToLong(Node::getPurgeOutgoingAverageMs).average().orElse(0);
    }

    @Override
    public List<Node> getOldestRoutingNodes(int count) {
        return engine.getNodeService().findAllNodes().stream().filter(n -> n.getRoutingLastRun() != null)
                .sorted(Comparator.comparing(Node::getRoutingLastRun)).limit(count)
                .collect(Collectors.toList());
    }

    @Override
    public List<Node> getSlowestRoutingNodes(int count) {
        // Same shape as getSlowestPurgeNodes, using routing times.
        return engine.getNodeService().findAllNodes().stream().filter(n -> n.getRoutingLastMs() > 0)
                .sorted(Comparator.comparing(Node::getRoutingLastMs).reversed()).limit(count)
                .collect(Collectors.toList());
    }

    @Override
    public long getAverageRouting() {
        // Unweighted mean of the per-node routing averages, truncated, or 0 when no node has one.
        return (long) engine.getNodeService().findAllNodes().stream().filter(n -> n.getRoutingAverageMs() > 0)
                .mapToLong(Node::getRoutingAverageMs).average().orElse(0);
    }

    /**
     * Passes the keys straight to the SQL map built in setSymmetricEngine.
     */
    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

}
