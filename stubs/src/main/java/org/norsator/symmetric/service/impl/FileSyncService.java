/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.service.IFileSyncService;

/**
 * File triggers and their routers in the file_trigger and file_trigger_router tables, their last
 * directory snapshots in memory.
 */
public class FileSyncService extends AbstractService implements IFileSyncService {

    protected Map<String, FileTrigger> fileTriggers = new ModelTable<>(this, "file_trigger", FileTrigger.class, FileTrigger::new,
            "create_time, trigger_id").asMap(FileTrigger::getTriggerId);

    protected List<FileTriggerRouter> fileTriggerRouters = new ModelTable<>(this, "file_trigger_router", FileTriggerRouter.class,
            FileTriggerRouter::new, "create_time, trigger_id, router_id").asList();

    protected Map<String, DirectorySnapshot> snapshots = new LinkedHashMap<>();

    public FileSyncService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public synchronized List<FileTrigger> getFileTriggers() {
        return new ArrayList<>(fileTriggers.values());
    }

    @Override
    public synchronized List<FileTriggerRouter> getFileTriggerRouters(boolean refreshCache) {
        List<FileTriggerRouter> list = new ArrayList<>(fileTriggerRouters);
        for (FileTriggerRouter router : list) {
            FileTrigger trigger = fileTriggers.get(router.getTriggerId());
            if (trigger != null) {
                router.setFileTrigger(trigger);
            }
            if (router.getRouterId() != null && engine.getTriggerRouterService().getRouterById(router.getRouterId()) != null) {
                router.setRouter(engine.getTriggerRouterService().getRouterById(router.getRouterId()));
            }
        }
        return list;
    }

    @Override
    public List<FileTriggerRouter> getFileTriggerRoutersFromDb() {
        return getFileTriggerRouters(true);
    }

    @Override
    public List<FileTriggerRouter> getFileTriggerRoutersForCurrentNode(boolean refreshCache) {
        List<FileTriggerRouter> list = new ArrayList<>();
        String group = parameterService.getNodeGroupId();
        for (FileTriggerRouter router : getFileTriggerRouters(refreshCache)) {
            if (router.getRouter() != null && router.getRouter().getNodeGroupLink() != null
                    && group != null && group.equals(router.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                list.add(router);
            }
        }
        return list;
    }

    @Override
    public FileTriggerRouter getFileTriggerRouter(String triggerId, String routerId, boolean refreshCache) {
        for (FileTriggerRouter router : getFileTriggerRouters(refreshCache)) {
            if (triggerId.equals(router.getTriggerId()) && routerId.equals(router.getRouterId())) {
                return router;
            }
        }
        return null;
    }

    @Override
    public synchronized DirectorySnapshot getDirectorySnapshot(FileTriggerRouter fileTriggerRouter) {
        String key = fileTriggerRouter.getTriggerId() + ":" + fileTriggerRouter.getRouterId();
        return snapshots.computeIfAbsent(key, k -> new DirectorySnapshot(fileTriggerRouter));
    }

    @Override
    public synchronized void saveFileTrigger(FileTrigger fileTrigger) {
        if (fileTrigger.getCreateTime() == null) {
            fileTrigger.setCreateTime(new Date());
        }
        fileTrigger.setLastUpdateTime(new Date());
        fileTriggers.put(fileTrigger.getTriggerId(), fileTrigger);
    }

    @Override
    public void saveFileTriggerAsCopy(String originalId, FileTrigger fileTrigger) {
        fileTrigger.setCreateTime(null);
        saveFileTrigger(fileTrigger);
    }

    @Override
    public synchronized void renameFileTrigger(String oldId, FileTrigger fileTrigger) {
        fileTriggers.remove(oldId);
        saveFileTrigger(fileTrigger);
    }

    @Override
    public synchronized void deleteFileTrigger(FileTrigger fileTrigger) {
        fileTriggers.remove(fileTrigger.getTriggerId());
    }

    @Override
    public synchronized void saveFileTriggerRouter(FileTriggerRouter fileTriggerRouter) {
        if (fileTriggerRouter.getCreateTime() == null) {
            fileTriggerRouter.setCreateTime(new Date());
        }
        fileTriggerRouter.setLastUpdateTime(new Date());
        fileTriggerRouters.removeIf(r -> r.getTriggerId().equals(fileTriggerRouter.getTriggerId())
                && r.getRouterId().equals(fileTriggerRouter.getRouterId()));
        fileTriggerRouters.add(fileTriggerRouter);
    }

    @Override
    public synchronized void renameFileTriggerRouter(String oldTriggerId, String oldRouterId, FileTriggerRouter fileTriggerRouter) {
        fileTriggerRouters.removeIf(r -> r.getTriggerId().equals(oldTriggerId) && r.getRouterId().equals(oldRouterId));
        saveFileTriggerRouter(fileTriggerRouter);
    }

    @Override
    public synchronized void deleteFileTriggerRouter(FileTriggerRouter fileTriggerRouter) {
        fileTriggerRouters.removeIf(r -> r.getTriggerId().equals(fileTriggerRouter.getTriggerId())
                && r.getRouterId().equals(fileTriggerRouter.getRouterId()));
    }
}
