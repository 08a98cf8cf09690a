/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps staged resources in files below one directory, by path (e.g. "outgoing/node-1/42").
 */
public class StagingManager implements IStagingManager {

    protected File directory;

    protected Map<String, IStagedResource> resourcePaths = new ConcurrentHashMap<>();

    public StagingManager(String directory) {
        this.directory = new File(directory);
        this.directory.mkdirs();
    }

    @Override
    public String getStagingDirectory() {
        return directory.getAbsolutePath();
    }

    protected String buildFilePath(Object... path) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            Object part = path[i];
            if (part instanceof Number) {
                part = StringUtils.leftPad(part.toString(), 10, "0");
            }
            if (i > 0) {
                buffer.append('/');
            }
            buffer.append(part);
        }
        return buffer.toString();
    }

    protected IStagedResource createStagedResource(String filePath) {
        return new StagedResource(directory, filePath, this);
    }

    @Override
    public IStagedResource create(Object... path) {
        String filePath = buildFilePath(path);
        IStagedResource resource = createStagedResource(filePath);
        if (resource.exists()) {
            resource.delete();
        }
        resourcePaths.put(filePath, resource);
        return resource;
    }

    @Override
    public IStagedResource find(String path) {
        IStagedResource resource = resourcePaths.get(path);
        if (resource == null) {
            IStagedResource candidate = createStagedResource(path);
            if (candidate.exists()) {
                resourcePaths.put(path, candidate);
                resource = candidate;
            }
        }
        return resource;
    }

    @Override
    public IStagedResource find(Object... path) {
        return find(buildFilePath(path));
    }

    @Override
    public Collection<String> getResourceReferences() {
        // Files staged before this manager started, e.g. before a restart, are found by their path without the extension.
        for (File file : FileUtils.listFiles(directory, new String[] { "create", "done" }, true)) {
            find(StringUtils.substringBeforeLast(directory.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'), "."));
        }
        return new ArrayList<>(resourcePaths.keySet());
    }

    public void removeResourcePath(String path) {
        resourcePaths.remove(path);
    }

    /**
     * Deletes the finished resources not touched for ttlInMs and returns how many were deleted.
     */
    @Override
    public long clean(long ttlInMs) {
        long count = 0;
        long now = System.currentTimeMillis();
        for (String path : new ArrayList<>(resourcePaths.keySet())) {
            IStagedResource resource = resourcePaths.get(path);
            if (resource != null && resource.getState() == IStagedResource.State.DONE && now - resource.getLastUpdateTime() >= ttlInMs) {
                if (resource.delete()) {
                    count++;
                }
                resourcePaths.remove(path);
            }
        }
        if (ttlInMs == 0) {
            for (File file : FileUtils.listFiles(directory, null, true)) {
                if (file.delete()) {
                    count++;
                }
            }
        }
        return count;
    }
}
