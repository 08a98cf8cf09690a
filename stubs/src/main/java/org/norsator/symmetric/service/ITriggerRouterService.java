/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public interface ITriggerRouterService {

    List<Trigger> getTriggers();

    List<Trigger> getTriggers(boolean replaceTokens);

    Trigger getTriggerById(String triggerId);

    Trigger getTriggerById(String triggerId, boolean refreshCache);

    List<Trigger> getTriggersForCurrentNode(boolean refreshCache);

    List<Router> getRouters();

    List<Router> getRouters(boolean replaceVariables);

    List<Router> getRoutersByGroupLink(NodeGroupLink link);

    Router getRouterById(String routerId);

    boolean isRouterBeingUsed(String routerId);

    List<TriggerRouter> getTriggerRouters(boolean refreshCache);

    List<TriggerRouter> getTriggerRoutersFromDatabase();

    Map<String, List<TriggerRouter>> getTriggerRoutersForCurrentNode(boolean refreshCache);

    List<TriggerRouter> getAllTriggerRoutersForCurrentNode(String sourceNodeGroupId);

    Set<TriggerRouter> getTriggerRouterForTableForCurrentNode(String catalog, String schema, String tableName, boolean refreshCache);

    Map<String, List<TriggerRouter>> getTriggerRoutersByChannel(String nodeGroupId);

    Map<Integer, TriggerRouter> getTriggerRoutersByTriggerHist(String targetNodeGroupId, boolean refreshCache);

    Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistIdAndSortHist(String sourceNodeGroupId, String targetNodeGroupId,
            String targetExternalId, List<TriggerHistory> triggerHistories, boolean sortByFk);

    TriggerRouter getTriggerRouterByTriggerHist(String targetNodeGroupId, int triggerHistoryId, boolean refreshCache);

    Map<Integer, List<TriggerRouter>> fillTriggerRoutersByHistId(String sourceNodeGroupId, String targetNodeGroupId, String targetExternalId,
            List<TriggerHistory> triggerHistories);

    TriggerRouter findTriggerRouterById(String triggerId, String routerId, boolean refreshCache);

    Collection<Trigger> findMatchingTriggers(List<Trigger> triggers, String catalog, String schema, String table);

    List<TriggerHistory> getActiveTriggerHistories();

    List<TriggerHistory> getActiveTriggerHistories(String tableName);

    List<TriggerHistory> getActiveTriggerHistoriesFromCache();

    Map<String, TriggerHistory> getLastErrorTriggerHistories();

    TriggerHistory findTriggerHistory(String catalogName, String schemaName, String tableName);

    TriggerHistory findTriggerHistoryForGenericSync();

    Map<Long, TriggerHistory> getHistoryRecords();

    void insert(TriggerHistory newHistRecord);

    void saveTrigger(Trigger trigger);

    void saveTriggerAsCopy(String originalId, Trigger trigger);

    void renameTrigger(String oldId, Trigger trigger);

    void insertTriggers(Set<Trigger> triggers);

    void updateTriggers(Set<Trigger> triggers);

    void deleteTrigger(Trigger trigger);

    void deleteTriggers(Set<Trigger> triggers);

    void saveRouter(Router router);

    Router saveRouterAsCopy(Router router);

    void renameRouter(String oldId, Router router);

    void deleteRouter(Router router);

    void saveTriggerRouter(TriggerRouter triggerRouter, boolean updateTriggerRouterTableOnly);

    void insertTriggerRouters(Collection<TriggerRouter> triggerRouters);

    void updateTriggerRouters(Set<TriggerRouter> triggerRouters);

    void renameTriggerRouter(String oldTriggerId, String oldRouterId, TriggerRouter triggerRouter);

    void deleteTriggerRouter(TriggerRouter triggerRouter);

    void deleteTriggerRouters(Set<TriggerRouter> triggerRouters);

    void insertTriggersAndTriggerRouters(Collection<Trigger> triggers, Collection<TriggerRouter> triggerRouters);

    void dropTriggers(TriggerHistory history);

    void clearCache();

    boolean syncTriggers();

    boolean syncTriggers(Table table, boolean force);

    boolean syncTriggers(String targetExternalId, boolean force);

    boolean syncTriggers(List<Trigger> triggers, ITriggerCreationListener listener, boolean force, boolean verifyInDatabase);
}
