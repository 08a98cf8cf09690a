/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.IClusterInstanceGenerator;
import org.norsator.symmetric.service.IClusterService;

/**
 * Locks of this server, in memory, and the id of this installation.
 */
public class ClusterService extends AbstractService implements IClusterService {

    /**
     * The file in the working directory that keeps the instance id between starts.
     */
    public static final String INSTANCE_ID_FILE = "instance.uuid";

    private static String instanceId;

    protected Map<String, Lock> locks = new HashMap<>();

    public ClusterService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * The id of this installation: the one kept in {@value #INSTANCE_ID_FILE} when the
     * generator accepts it, else a new one from the generator, which is then kept.
     */
    public static synchronized String initInstanceId(IClusterInstanceGenerator generator) {
        if (instanceId != null && (generator == null || generator.isValid(instanceId))) {
            return instanceId;
        }
        File file = new File(INSTANCE_ID_FILE);
        try {
            if (file.exists()) {
                String stored = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
                if (!stored.isEmpty() && (generator == null || generator.isValid(stored))) {
                    instanceId = stored;
                    return instanceId;
                }
            }
            instanceId = generator != null ? generator.generateInstanceId() : UUID.randomUUID().toString();
            FileUtils.writeStringToFile(file, instanceId, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log().warn("Could not keep the instance id in {}", file.getAbsolutePath());
        }
        return instanceId;
    }

    private static org.slf4j.Logger log() {
        return org.slf4j.LoggerFactory.getLogger(ClusterService.class);
    }

    protected Lock lockFor(String action) {
        return locks.computeIfAbsent(action, a -> {
            Lock lock = new Lock();
            lock.setLockAction(a);
            return lock;
        });
    }

    @Override
    public synchronized boolean lock(String action) {
        Lock lock = lockFor(action);
        if (lock.getLockTime() != null) {
            return false;
        }
        lock.setLockTime(new Date());
        lock.setLockingServerId(getServerId());
        return true;
    }

    @Override
    public synchronized void unlock(String action) {
        Lock lock = lockFor(action);
        if (lock.getLockTime() != null) {
            lock.setLastLockTime(lock.getLockTime());
            lock.setLastLockingServerId(lock.getLockingServerId());
        }
        lock.setLockTime(null);
        lock.setLockingServerId(null);
    }

    @Override
    public synchronized boolean refreshLock(String action) {
        Lock lock = lockFor(action);
        if (lock.getLockTime() == null) {
            return false;
        }
        lock.setLockTime(new Date());
        return true;
    }

    @Override
    public synchronized boolean isLocked(String action) {
        return lockFor(action).getLockTime() != null;
    }

    @Override
    public void clearInfiniteLock(String action) {
        unlock(action);
    }

    @Override
    public synchronized Map<String, Lock> findLocks() {
        return new HashMap<>(locks);
    }

    @Override
    public boolean isClusteringEnabled() {
        return parameterService.is("cluster.lock.enabled", false);
    }

    @Override
    public void refreshLockEntries() {
    }

    @Override
    public String getServerId() {
        String serverId = parameterService.getString("cluster.server.id");
        if (serverId == null || serverId.isBlank()) {
            try {
                serverId = java.net.InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                serverId = "localhost";
            }
        }
        return serverId;
    }

    @Override
    public String getInstanceId() {
        IClusterInstanceGenerator generator = engine.getExtensionService().getExtensionPoint(IClusterInstanceGenerator.class);
        return initInstanceId(generator);
    }
}
