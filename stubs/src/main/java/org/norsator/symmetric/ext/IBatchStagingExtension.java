/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.StagingPurgeContext;

public interface IBatchStagingExtension extends IExtensionPoint {

    void beforeClean(StagingPurgeContext context);

    boolean isValidPath(String category);

    boolean shouldCleanPath(IStagedResource resource, long ttlInMs, StagingPurgeContext context, String[] path, boolean resourceIsOld,
            boolean resourceClearsMinTimeHurdle);
}
