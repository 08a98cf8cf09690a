/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;

public interface IFileSyncService {

    List<FileTrigger> getFileTriggers();

    List<FileTriggerRouter> getFileTriggerRouters(boolean refreshCache);

    List<FileTriggerRouter> getFileTriggerRoutersFromDb();

    List<FileTriggerRouter> getFileTriggerRoutersForCurrentNode(boolean refreshCache);

    FileTriggerRouter getFileTriggerRouter(String triggerId, String routerId, boolean refreshCache);

    DirectorySnapshot getDirectorySnapshot(FileTriggerRouter fileTriggerRouter);

    void saveFileTrigger(FileTrigger fileTrigger);

    void saveFileTriggerAsCopy(String originalId, FileTrigger fileTrigger);

    void renameFileTrigger(String oldId, FileTrigger fileTrigger);

    void deleteFileTrigger(FileTrigger fileTrigger);

    void saveFileTriggerRouter(FileTriggerRouter fileTriggerRouter);

    void renameFileTriggerRouter(String oldTriggerId, String oldRouterId, FileTriggerRouter fileTriggerRouter);

    void deleteFileTriggerRouter(FileTriggerRouter fileTriggerRouter);
}
