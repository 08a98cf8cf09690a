/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IBatchStagingExtension;

/**
 * The engine's staging manager; cleaning asks the registered batch staging extensions first.
 */
public class BatchStagingManager extends StagingManager {

    protected ISymmetricEngine engine;

    public BatchStagingManager(ISymmetricEngine engine, String directory) {
        super(directory);
        this.engine = engine;
    }

    @Override
    public long clean(long ttlInMs) {
        StagingPurgeContext context = new StagingPurgeContext();
        java.util.List<IBatchStagingExtension> extensions = engine.getExtensionService().getExtensionPointList(IBatchStagingExtension.class);
        for (IBatchStagingExtension extension : extensions) {
            extension.beforeClean(context);
        }
        long count = 0;
        long now = System.currentTimeMillis();
        for (String path : getResourceReferences()) {
            IStagedResource resource = resourcePaths.get(path);
            if (resource == null) {
                continue;
            }
            String[] parts = path.split("/");
            boolean old = now - resource.getLastUpdateTime() >= ttlInMs;
            boolean clean = old && resource.getState() == IStagedResource.State.DONE;
            for (IBatchStagingExtension extension : extensions) {
                if (extension.isValidPath(parts[0])) {
                    clean = extension.shouldCleanPath(resource, ttlInMs, context, parts, old, old);
                }
            }
            if (clean) {
                if (resource.delete()) {
                    count++;
                }
                resourcePaths.remove(path);
            }
        }
        return count;
    }
}
