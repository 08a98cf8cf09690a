/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.Map;

import org.norsator.symmetric.model.Lock;

public interface IClusterService {

    boolean lock(String action);

    void unlock(String action);

    boolean refreshLock(String action);

    boolean isLocked(String action);

    void clearInfiniteLock(String action);

    Map<String, Lock> findLocks();

    boolean isClusteringEnabled();

    void refreshLockEntries();

    String getServerId();

    String getInstanceId();
}
