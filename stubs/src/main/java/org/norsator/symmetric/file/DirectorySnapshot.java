/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileSnapshot.LastEventType;
import org.norsator.symmetric.model.FileTriggerRouter;

/**
 * The files a file trigger router saw at one time.
 */
public class DirectorySnapshot extends ArrayList<FileSnapshot> {

    private static final long serialVersionUID = 1L;

    protected FileTriggerRouter fileTriggerRouter;

    public DirectorySnapshot(FileTriggerRouter fileTriggerRouter) {
        this.fileTriggerRouter = fileTriggerRouter;
    }

    public FileTriggerRouter getFileTriggerRouter() {
        return fileTriggerRouter;
    }

    /**
     * What changed from this snapshot to a later one: new files as created, changed ones as
     * modified and missing ones as deleted.
     */
    public DirectorySnapshot diff(DirectorySnapshot later) {
        DirectorySnapshot changes = new DirectorySnapshot(fileTriggerRouter);
        Map<String, FileSnapshot> before = new HashMap<>();
        for (FileSnapshot snapshot : this) {
            before.put(snapshot.getPath(), snapshot);
        }
        for (FileSnapshot snapshot : later) {
            FileSnapshot old = before.remove(snapshot.getPath());
            if (old == null) {
                snapshot.setLastEventType(LastEventType.CREATE);
                changes.add(snapshot);
            } else if (old.getFileModifiedTime() != snapshot.getFileModifiedTime() || old.getFileSize() != snapshot.getFileSize()) {
                snapshot.setLastEventType(LastEventType.MODIFY);
                changes.add(snapshot);
            }
        }
        for (FileSnapshot snapshot : before.values()) {
            snapshot.setLastEventType(LastEventType.DELETE);
            changes.add(snapshot);
        }
        return changes;
    }
}
