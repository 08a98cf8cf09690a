/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.cache;

import org.norsator.symmetric.ISymmetricEngine;

/**
 * The engine's configuration caches.
 */
public class CacheManager implements ICacheManager {

    protected ISymmetricEngine engine;

    public CacheManager(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /**
     * Whether a router names target tables by the target's external id, $(targetExternalId).
     */
    @Override
    public boolean isUsingTargetExternalId(boolean refreshCache) {
        for (org.norsator.symmetric.model.Router router : engine.getTriggerRouterService().getRouters()) {
            for (String name : new String[] { router.getTargetCatalogName(), router.getTargetSchemaName(), router.getTargetTableName() }) {
                if (name != null && name.contains("$(targetExternalId)")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void flushNodeGroupLinks() {
        engine.getConfigurationService().clearCache();
    }
}
