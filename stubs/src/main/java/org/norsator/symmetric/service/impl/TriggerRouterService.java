/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerReBuildReason;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * Triggers, routers, their links and the trigger histories, in the engine's tables. Synchronizing the triggers matches each trigger
 * of this node's group to the tables of the database (a load-only engine's target.db.* database),
 * records a trigger history for each table it captures and tells the trigger creation listeners;
 * capture triggers are created in the database only by a dialect with a trigger template, and
 * none for the tables of a target database.
 */
public class TriggerRouterService extends AbstractService implements ITriggerRouterService {

    protected Map<String, Trigger> triggers = new ModelTable<>(this, "trigger", Trigger.class, Trigger::new, "create_time, trigger_id")
            .asMap(Trigger::getTriggerId);

    protected Map<String, Router> routers = new ModelTable<>(this, "router", Router.class, Router::new, "create_time, router_id")
            .asMap(Router::getRouterId);

    protected List<TriggerRouter> triggerRouters = new ModelTable<>(this, "trigger_router", TriggerRouter.class, TriggerRouter::new,
            "create_time, trigger_id, router_id").asList();

    protected ModelTable<TriggerHistory> historyTable = new ModelTable<>(this, "trigger_hist", TriggerHistory.class, TriggerHistory::new,
            "trigger_hist_id");

    protected List<TriggerHistory> histories = historyTable.asList();

    protected Map<String, TriggerHistory> lastErrorHistories = new HashMap<>();

    /** Whether triggers, routers or trigger routers were saved or deleted since the last sync of all triggers. */
    protected volatile boolean configurationChanged;

    public TriggerRouterService(ISymmetricEngine engine) {
        super(engine);
    }

    protected static <T> T touch(T item, java.util.function.Consumer<Date> setCreate, java.util.function.Supplier<Date> getCreate,
            java.util.function.Consumer<Date> setUpdate) {
        if (getCreate.get() == null) {
            setCreate.accept(new Date());
        }
        setUpdate.accept(new Date());
        return item;
    }

    @Override
    public synchronized List<Trigger> getTriggers() {
        return new ArrayList<>(triggers.values());
    }

    @Override
    public List<Trigger> getTriggers(boolean replaceTokens) {
        return getTriggers();
    }

    @Override
    public synchronized Trigger getTriggerById(String triggerId) {
        return triggers.get(triggerId);
    }

    @Override
    public Trigger getTriggerById(String triggerId, boolean refreshCache) {
        return getTriggerById(triggerId);
    }

    @Override
    public List<Trigger> getTriggersForCurrentNode(boolean refreshCache) {
        Set<Trigger> set = new java.util.LinkedHashSet<>();
        for (List<TriggerRouter> list : getTriggerRoutersForCurrentNode(refreshCache).values()) {
            for (TriggerRouter triggerRouter : list) {
                set.add(triggerRouter.getTrigger());
            }
        }
        return new ArrayList<>(set);
    }

    @Override
    public synchronized List<Router> getRouters() {
        return new ArrayList<>(routers.values());
    }

    @Override
    public List<Router> getRouters(boolean replaceVariables) {
        return getRouters();
    }

    @Override
    public List<Router> getRoutersByGroupLink(NodeGroupLink link) {
        List<Router> list = new ArrayList<>();
        for (Router router : getRouters()) {
            if (link != null && link.equals(router.getNodeGroupLink())) {
                list.add(router);
            }
        }
        return list;
    }

    @Override
    public synchronized Router getRouterById(String routerId) {
        return routers.get(routerId);
    }

    @Override
    public boolean isRouterBeingUsed(String routerId) {
        for (TriggerRouter triggerRouter : getTriggerRouters(false)) {
            if (routerId.equals(triggerRouter.getRouterId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized List<TriggerRouter> getTriggerRouters(boolean refreshCache) {
        List<TriggerRouter> list = new ArrayList<>();
        Map<String, Trigger> triggers = new HashMap<>(this.triggers);
        Map<String, Router> routers = new HashMap<>(this.routers);
        for (TriggerRouter triggerRouter : triggerRouters) {
            Trigger trigger = triggers.get(triggerRouter.getTriggerId());
            Router router = routers.get(triggerRouter.getRouterId());
            if (trigger != null) {
                triggerRouter.setTrigger(trigger);
            }
            if (router != null) {
                triggerRouter.setRouter(router);
            }
            list.add(triggerRouter);
        }
        return list;
    }

    @Override
    public List<TriggerRouter> getTriggerRoutersFromDatabase() {
        return getTriggerRouters(true);
    }

    @Override
    public Map<String, List<TriggerRouter>> getTriggerRoutersForCurrentNode(boolean refreshCache) {
        return byTriggerId(getAllTriggerRoutersForCurrentNode(parameterService.getNodeGroupId()));
    }

    protected Map<String, List<TriggerRouter>> byTriggerId(List<TriggerRouter> list) {
        Map<String, List<TriggerRouter>> map = new LinkedHashMap<>();
        for (TriggerRouter triggerRouter : list) {
            map.computeIfAbsent(triggerRouter.getTriggerId(), id -> new ArrayList<>()).add(triggerRouter);
        }
        return map;
    }

    @Override
    public List<TriggerRouter> getAllTriggerRoutersForCurrentNode(String sourceNodeGroupId) {
        List<TriggerRouter> list = new ArrayList<>();
        for (TriggerRouter triggerRouter : getTriggerRouters(false)) {
            NodeGroupLink link = triggerRouter.getRouter() == null ? null : triggerRouter.getRouter().getNodeGroupLink();
            if (link != null && link.getSourceNodeGroupId() != null && link.getSourceNodeGroupId().equals(sourceNodeGroupId)) {
                list.add(triggerRouter);
            }
        }
        return list;
    }

    @Override
    public Set<TriggerRouter> getTriggerRouterForTableForCurrentNode(String catalog, String schema, String tableName,
            boolean refreshCache) {
        Set<TriggerRouter> set = new HashSet<>();
        for (TriggerRouter triggerRouter : getAllTriggerRoutersForCurrentNode(parameterService.getNodeGroupId())) {
            if (matches(triggerRouter.getTrigger(), catalog, schema, tableName)) {
                set.add(triggerRouter);
            }
        }
        return set;
    }

    @Override
    public Map<String, List<TriggerRouter>> getTriggerRoutersByChannel(String nodeGroupId) {
        Map<String, List<TriggerRouter>> map = new LinkedHashMap<>();
        for (TriggerRouter triggerRouter : getAllTriggerRoutersForCurrentNode(nodeGroupId)) {
            map.computeIfAbsent(triggerRouter.getTrigger().getChannelId(), id -> new ArrayList<>()).add(triggerRouter);
        }
        return map;
    }

    @Override
    public Map<Integer, TriggerRouter> getTriggerRoutersByTriggerHist(String targetNodeGroupId, boolean refreshCache) {
        Map<Integer, TriggerRouter> map = new HashMap<>();
        for (TriggerHistory history : getActiveTriggerHistories()) {
            for (TriggerRouter triggerRouter : getTriggerRouters(false)) {
                NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
                if (history.getTriggerId().equals(triggerRouter.getTriggerId())
                        && (targetNodeGroupId == null || (link != null && targetNodeGroupId.equals(link.getTargetNodeGroupId())))) {
                    map.put(history.getTriggerHistoryId(), triggerRouter);
                }
            }
        }
        return map;
    }

    @Override
    public Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistId(String sourceNodeGroupId, String targetNodeGroupId,
            String targetExternalId, List<TriggerHistory> triggerHistories) {
        Map<Integer, List<TriggerRouter>> map = new HashMap<>();
        for (TriggerHistory history : triggerHistories) {
            for (TriggerRouter triggerRouter : getTriggerRouters(false)) {
                NodeGroupLink link = triggerRouter.getRouter().getNodeGroupLink();
                if (history.getTriggerId().equals(triggerRouter.getTriggerId()) && link != null
                        && link.getSourceNodeGroupId().equals(sourceNodeGroupId) && link.getTargetNodeGroupId().equals(targetNodeGroupId)) {
                    map.computeIfAbsent(history.getTriggerHistoryId(), id -> new ArrayList<>()).add(triggerRouter);
                }
            }
        }
        return map;
    }

    /**
     * Like fillTriggerRoutersByHistId; histories without a trigger router are dropped from the list
     * and the rest are sorted by the lowest initial load order of their trigger routers (foreign
     * keys are not looked at, so sortByFk changes nothing here).
     */
    @Override
    public Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistIdAndSortHist(String sourceNodeGroupId, String targetNodeGroupId,
            String targetExternalId, List<TriggerHistory> triggerHistories, boolean sortByFk) {
        Map<Integer, List<TriggerRouter>> map = fillTriggerRoutersByHistId(sourceNodeGroupId, targetNodeGroupId, targetExternalId,
                triggerHistories);
        triggerHistories.removeIf(history -> !map.containsKey(history.getTriggerHistoryId()));
        triggerHistories.sort(java.util.Comparator.comparingInt(history -> map.get(history.getTriggerHistoryId()).stream()
                .mapToInt(TriggerRouter::getInitialLoadOrder).min().orElse(0)));
        return map;
    }

    @Override
    public TriggerRouter getTriggerRouterByTriggerHist(String targetNodeGroupId, int triggerHistoryId, boolean refreshCache) {
        return getTriggerRoutersByTriggerHist(targetNodeGroupId, refreshCache).get(triggerHistoryId);
    }

    @Override
    public TriggerRouter findTriggerRouterById(String triggerId, String routerId, boolean refreshCache) {
        for (TriggerRouter triggerRouter : getTriggerRouters(refreshCache)) {
            if (triggerRouter.getTriggerId().equals(triggerId) && triggerRouter.getRouterId().equals(routerId)) {
                return triggerRouter;
            }
        }
        return null;
    }

    @Override
    public Collection<Trigger> findMatchingTriggers(List<Trigger> triggerList, String catalog, String schema, String table) {
        List<Trigger> list = new ArrayList<>();
        for (Trigger trigger : triggerList) {
            if (matches(trigger, catalog, schema, table)) {
                list.add(trigger);
            }
        }
        return list;
    }

    /**
     * Whether a name matches a pattern: names separated by commas, each of which may hold "*" and
     * may start with "!" to exclude.
     */
    protected static boolean matchesName(String pattern, String name) {
        if (StringUtils.isBlank(pattern)) {
            return true;
        }
        boolean matched = false;
        for (String part : pattern.split(",")) {
            part = part.trim();
            boolean exclude = part.startsWith("!");
            if (exclude) {
                part = part.substring(1);
            }
            String regex = "\\Q" + part.replace("*", "\\E.*\\Q") + "\\E";
            if (name != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).matches()) {
                if (exclude) {
                    return false;
                }
                matched = true;
            }
        }
        return matched;
    }

    protected static boolean matches(Trigger trigger, String catalog, String schema, String table) {
        return trigger != null && matchesName(trigger.getSourceTableName(), table)
                && (StringUtils.isBlank(trigger.getSourceSchemaName()) || matchesName(trigger.getSourceSchemaName(), schema))
                && (StringUtils.isBlank(trigger.getSourceCatalogName()) || matchesName(trigger.getSourceCatalogName(), catalog));
    }

    @Override
    public synchronized List<TriggerHistory> getActiveTriggerHistories() {
        List<TriggerHistory> list = new ArrayList<>();
        for (TriggerHistory history : historyTable.select("inactive_time is null order by trigger_hist_id desc")) {
            list.add(history);
        }
        return list;
    }

    @Override
    public List<TriggerHistory> getActiveTriggerHistories(String tableName) {
        List<TriggerHistory> list = new ArrayList<>();
        for (TriggerHistory history : getActiveTriggerHistories()) {
            if (history.getSourceTableName().equalsIgnoreCase(tableName)) {
                list.add(history);
            }
        }
        return list;
    }

    @Override
    public List<TriggerHistory> getActiveTriggerHistoriesFromCache() {
        return getActiveTriggerHistories();
    }

    @Override
    public synchronized Map<String, TriggerHistory> getLastErrorTriggerHistories() {
        return new HashMap<>(lastErrorHistories);
    }

    @Override
    public TriggerHistory findTriggerHistory(String catalogName, String schemaName, String tableName) {
        for (TriggerHistory history : getActiveTriggerHistories()) {
            if (history.getSourceTableName().equalsIgnoreCase(tableName)
                    && (catalogName == null || catalogName.equalsIgnoreCase(StringUtils.defaultString(history.getSourceCatalogName(), catalogName)))
                    && (schemaName == null || schemaName.equalsIgnoreCase(StringUtils.defaultString(history.getSourceSchemaName(), schemaName)))) {
                return history;
            }
        }
        return null;
    }

    /**
     * The history that generic changes (SQL and script events) are recorded under: that of the
     * node table, created when it is first needed.
     */
    @Override
    public synchronized TriggerHistory findTriggerHistoryForGenericSync() {
        String nodeTable = tableName("node");
        TriggerHistory history = findTriggerHistory(null, null, nodeTable);
        if (history == null) {
            history = new TriggerHistory(nodeTable, "node_id", "node_id");
            history.setTriggerId(nodeTable);
            history.setCreateTime(new Date());
            history.setLastTriggerBuildReason(TriggerReBuildReason.NEW_TRIGGERS);
            insert(history);
        }
        return history;
    }

    @Override
    public synchronized Map<Long, TriggerHistory> getHistoryRecords() {
        Map<Long, TriggerHistory> map = new HashMap<>();
        for (TriggerHistory history : histories) {
            map.put((long) history.getTriggerHistoryId(), history);
        }
        return map;
    }

    @Override
    public synchronized void insert(TriggerHistory newHistRecord) {
        if (newHistRecord.getTriggerHistoryId() <= 0) {
            newHistRecord.setTriggerHistoryId(getSqlTemplate().queryForInt("select coalesce(max(trigger_hist_id), 0) + 1 from "
                    + tableName("trigger_hist")));
        }
        if (newHistRecord.getCreateTime() == null) {
            newHistRecord.setCreateTime(new Date());
        }
        histories.add(newHistRecord);
    }

    @Override
    public synchronized void saveTrigger(Trigger trigger) {
        triggers.put(trigger.getTriggerId(), touch(trigger, trigger::setCreateTime, trigger::getCreateTime, trigger::setLastUpdateTime));
        configurationChanged = true;
    }

    @Override
    public void saveTriggerAsCopy(String originalId, Trigger trigger) {
        trigger.setCreateTime(null);
        saveTrigger(trigger);
    }

    @Override
    public synchronized void renameTrigger(String oldId, Trigger trigger) {
        triggers.remove(oldId);
        saveTrigger(trigger);
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (oldId.equals(triggerRouter.getTriggerId())) {
                triggerRouters.remove(triggerRouter);
                triggerRouter.setTrigger(trigger);
                triggerRouters.add(triggerRouter);
            }
        }
    }

    @Override
    public void insertTriggers(Set<Trigger> set) {
        for (Trigger trigger : set) {
            saveTrigger(trigger);
        }
    }

    @Override
    public void updateTriggers(Set<Trigger> set) {
        insertTriggers(set);
    }

    @Override
    public synchronized void deleteTrigger(Trigger trigger) {
        triggers.remove(trigger.getTriggerId());
        configurationChanged = true;
    }

    @Override
    public void deleteTriggers(Set<Trigger> set) {
        for (Trigger trigger : set) {
            deleteTrigger(trigger);
        }
    }

    @Override
    public synchronized void saveRouter(Router router) {
        routers.put(router.getRouterId(), touch(router, router::setCreateTime, router::getCreateTime, router::setLastUpdateTime));
        configurationChanged = true;
    }

    @Override
    public synchronized Router saveRouterAsCopy(Router router) {
        String id = router.getRouterId();
        int copy = 1;
        while (routers.containsKey(id)) {
            id = router.getRouterId() + "_" + copy++;
        }
        router.setRouterId(id);
        router.setCreateTime(null);
        saveRouter(router);
        return router;
    }

    @Override
    public synchronized void renameRouter(String oldId, Router router) {
        routers.remove(oldId);
        saveRouter(router);
        for (TriggerRouter triggerRouter : triggerRouters) {
            if (oldId.equals(triggerRouter.getRouterId())) {
                triggerRouters.remove(triggerRouter);
                triggerRouter.setRouter(router);
                triggerRouters.add(triggerRouter);
            }
        }
    }

    @Override
    public synchronized void deleteRouter(Router router) {
        routers.remove(router.getRouterId());
        configurationChanged = true;
    }

    @Override
    public synchronized void saveTriggerRouter(TriggerRouter triggerRouter, boolean updateTriggerRouterTableOnly) {
        if (!updateTriggerRouterTableOnly) {
            saveTrigger(triggerRouter.getTrigger());
            saveRouter(triggerRouter.getRouter());
        }
        touch(triggerRouter, triggerRouter::setCreateTime, triggerRouter::getCreateTime, triggerRouter::setLastUpdateTime);
        triggerRouters.remove(triggerRouter);
        triggerRouters.add(triggerRouter);
        configurationChanged = true;
    }

    @Override
    public void insertTriggerRouters(Collection<TriggerRouter> list) {
        for (TriggerRouter triggerRouter : list) {
            saveTriggerRouter(triggerRouter, true);
        }
    }

    @Override
    public void updateTriggerRouters(Set<TriggerRouter> set) {
        insertTriggerRouters(set);
    }

    @Override
    public synchronized void renameTriggerRouter(String oldTriggerId, String oldRouterId, TriggerRouter triggerRouter) {
        triggerRouters.removeIf(tr -> oldTriggerId.equals(tr.getTriggerId()) && oldRouterId.equals(tr.getRouterId()));
        saveTriggerRouter(triggerRouter, true);
    }

    @Override
    public synchronized void deleteTriggerRouter(TriggerRouter triggerRouter) {
        triggerRouters.remove(triggerRouter);
        configurationChanged = true;
    }

    @Override
    public void deleteTriggerRouters(Set<TriggerRouter> set) {
        for (TriggerRouter triggerRouter : set) {
            deleteTriggerRouter(triggerRouter);
        }
    }

    @Override
    public void insertTriggersAndTriggerRouters(Collection<Trigger> triggerList, Collection<TriggerRouter> triggerRouterList) {
        for (Trigger trigger : triggerList) {
            saveTrigger(trigger);
        }
        insertTriggerRouters(triggerRouterList);
    }

    @Override
    public synchronized void dropTriggers(TriggerHistory history) {
        String table = history.getSourceTableName();
        for (String name : new String[] { history.getNameForInsertTrigger(), history.getNameForUpdateTrigger(),
                history.getNameForDeleteTrigger() }) {
            if (StringUtils.isNotBlank(name)) {
                engine.getSymmetricDialect().removeTrigger(null, history.getSourceCatalogName(), history.getSourceSchemaName(), name, table);
            }
        }
        history.setInactiveTime(new Date());
        historyTable.save(history);
    }

    @Override
    public void clearCache() {
    }

    public boolean isConfigurationChanged() {
        return configurationChanged;
    }

    @Override
    public boolean syncTriggers() {
        return syncTriggers(null, null, false, true);
    }

    @Override
    public boolean syncTriggers(Table table, boolean force) {
        List<Trigger> list = new ArrayList<>();
        for (Trigger trigger : getTriggersForCurrentNode(false)) {
            if (matches(trigger, table.getCatalog(), table.getSchema(), table.getName())) {
                list.add(trigger);
            }
        }
        return syncTriggers(list, null, force, true);
    }

    @Override
    public boolean syncTriggers(String targetExternalId, boolean force) {
        return syncTriggers(null, null, force, true);
    }

    /**
     * Synchronizes the given triggers of this node's group, or all of them when none are given.
     */
    @Override
    public boolean syncTriggers(List<Trigger> triggerList, ITriggerCreationListener listener, boolean force, boolean verifyInDatabase) {
        if (!engine.getClusterService().lock("SyncTriggers")) {
            return false;
        }
        List<ITriggerCreationListener> listeners = new ArrayList<>(
                engine.getExtensionService().getExtensionPointList(ITriggerCreationListener.class));
        if (listener != null) {
            listeners.add(listener);
        }
        if (triggerList == null) {
            configurationChanged = false;
        }
        try {
            for (ITriggerCreationListener l : listeners) {
                l.syncTriggersStarted();
            }
            List<Trigger> toSync = triggerList != null ? triggerList : getTriggersForCurrentNode(true);
            int synced = 0;
            for (Trigger trigger : toSync) {
                synced++;
                syncTrigger(trigger, listeners, toSync.size(), synced, force);
            }
            if (triggerList == null) {
                inactivateRemovedTriggers(toSync, listeners, toSync.size(), synced);
            }
            for (ITriggerCreationListener l : listeners) {
                l.syncTriggersEnded();
            }
        } finally {
            engine.getClusterService().unlock("SyncTriggers");
        }
        return true;
    }

    protected void inactivateRemovedTriggers(List<Trigger> active, List<ITriggerCreationListener> listeners, int toSync, int synced) {
        Set<String> ids = new HashSet<>();
        for (Trigger trigger : active) {
            ids.add(trigger.getTriggerId());
        }
        for (TriggerHistory history : getActiveTriggerHistories()) {
            Trigger trigger = triggers.get(history.getTriggerId());
            if (!ids.contains(history.getTriggerId()) && !history.getSourceTableName().equalsIgnoreCase(tableName("node"))) {
                dropTriggers(history);
                for (ITriggerCreationListener l : listeners) {
                    l.triggerInactivated(toSync, synced, trigger, history);
                }
            }
        }
    }

    protected List<Table> findTables(Trigger trigger) {
        IDatabasePlatform platform = engine.getSymmetricDialect().getTargetPlatform();
        String catalog = StringUtils.defaultIfBlank(trigger.getSourceCatalogName(), platform.getDefaultCatalog());
        String schema = StringUtils.defaultIfBlank(trigger.getSourceSchemaName(), platform.getDefaultSchema());
        List<Table> tables = new ArrayList<>();
        if (trigger.isSourceWildCarded()) {
            for (String name : platform.getDdlReader().getTableNames(catalog, schema, new String[] { "TABLE" })) {
                if (matchesName(trigger.getSourceTableName(), name) && !name.toLowerCase().startsWith(parameterService.getTablePrefix().toLowerCase() + "_")) {
                    Table table = platform.getTableFromCache(catalog, schema, name, false);
                    if (table != null) {
                        tables.add(table);
                    }
                }
            }
        } else {
            Table table = platform.getTableFromCache(catalog, schema, trigger.getSourceTableName(), false);
            if (table != null) {
                tables.add(table);
            }
        }
        return tables;
    }

    protected void syncTrigger(Trigger trigger, List<ITriggerCreationListener> listeners, int toSync, int synced, boolean force) {
        List<Table> tables;
        try {
            tables = findTables(trigger);
        } catch (RuntimeException e) {
            for (ITriggerCreationListener l : listeners) {
                l.triggerFailed(toSync, synced, trigger, e);
            }
            return;
        }
        if (tables.isEmpty()) {
            for (ITriggerCreationListener l : listeners) {
                l.tableDoesNotExist(toSync, synced, trigger);
            }
            return;
        }
        for (Table table : tables) {
            TriggerHistory existing = null;
            for (TriggerHistory history : getActiveTriggerHistories()) {
                if (history.getTriggerId().equals(trigger.getTriggerId()) && history.getSourceTableName().equalsIgnoreCase(table.getName())) {
                    existing = history;
                    break;
                }
            }
            String columns = StringUtils.join(table.getColumnNames(), ",");
            String pks = StringUtils.join(table.getPrimaryKeyColumnNames(), ",");
            if (existing != null && !force && columns.equals(existing.getColumnNames()) && pks.equals(existing.getPkColumnNames())) {
                for (ITriggerCreationListener l : listeners) {
                    l.triggerChecked(toSync, synced);
                }
                continue;
            }
            TriggerReBuildReason reason = existing == null ? TriggerReBuildReason.NEW_TRIGGERS
                    : force ? TriggerReBuildReason.FORCED : TriggerReBuildReason.TABLE_SCHEMA_CHANGED;
            if (existing != null) {
                existing.setInactiveTime(new Date());
                historyTable.save(existing);
            }
            TriggerHistory history = new TriggerHistory(trigger);
            history.setSourceTableName(table.getName());
            history.setSourceCatalogName(table.getCatalog());
            history.setSourceSchemaName(table.getSchema());
            history.setColumnNames(columns);
            history.setPkColumnNames(StringUtils.isBlank(pks) ? null : pks);
            history.setLastTriggerBuildReason(reason);
            String shortName = StringUtils.left(table.getName(), 20);
            String prefix = parameterService.getTablePrefix();
            history.setNameForInsertTrigger((prefix + "_on_i_for_" + shortName).toUpperCase());
            history.setNameForUpdateTrigger((prefix + "_on_u_for_" + shortName).toUpperCase());
            history.setNameForDeleteTrigger((prefix + "_on_d_for_" + shortName).toUpperCase());
            insert(history);
            try {
                if (engine.getSymmetricDialect() instanceof AbstractSymmetricDialect
                        && engine.getSymmetricDialect().getTargetPlatform() == getPlatform()) {
                    Channel channel = engine.getConfigurationService().getChannel(trigger.getChannelId());
                    for (String ddl : ((AbstractSymmetricDialect) engine.getSymmetricDialect()).createTriggerStatements(trigger, history,
                            channel, table)) {
                        getSqlTemplate().update(ddl);
                    }
                }
                lastErrorHistories.remove(trigger.getTriggerId());
                for (ITriggerCreationListener l : listeners) {
                    l.triggerCreated(toSync, synced, trigger, history);
                }
            } catch (RuntimeException e) {
                history.setErrorMessage(e.getMessage());
                historyTable.save(history);
                lastErrorHistories.put(trigger.getTriggerId(), history);
                for (ITriggerCreationListener l : listeners) {
                    l.triggerFailed(toSync, synced, trigger, e);
                }
            }
        }
    }
}
