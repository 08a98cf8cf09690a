/*
 * Adds a CompareUriHandler to the server at init and enforces the license when the engine starts.
 * started throws LicenseException, which stops start-up, when a registered engine either uses a
 * target platform class from a package starting with "com" or has the log miner job enabled, and
 * LicenseManager.isLicenseValid fails. A registration server is spared during its first ten
 * minutes after registration, or while it has no node security row.
 */
package com.norsator.symmetric.console.impl;

import java.util.List;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.web.AuthenticationInterceptor;
import org.norsator.symmetric.web.IInterceptor;
import org.norsator.symmetric.web.IServerSymmetricEngineLifecycle;
import org.norsator.symmetric.web.IUriHandler;
import org.norsator.symmetric.web.NodeConcurrencyInterceptor;
import org.norsator.symmetric.web.ServerSymmetricEngine;

public class LicenseEngineLifecycle implements IBuiltInExtensionPoint, ISymmetricEngineLifecycle, IServerSymmetricEngineLifecycle {

    @Override
    public void initServer(ServerSymmetricEngine symmetricEngine, List<IUriHandler> uriHandlers, IInterceptor[] customInterceptors, AuthenticationInterceptor authInterceptor,
            NodeConcurrencyInterceptor concurrencyInterceptor) {
        // The handler's interceptors are the custom ones followed by authentication and
        // concurrency, combined by symmetricEngine.add.
        symmetricEngine.getUriHandlers().add(new CompareUriHandler(symmetricEngine,
                symmetricEngine.add(customInterceptors, new IInterceptor[] { authInterceptor, concurrencyInterceptor })));
    }

    @Override
    public void started(ISymmetricEngine engine) {
        boolean isLogMining = engine.getParameterService().is("start.log.miner.job");
        // Engines that are not registered are never blocked.
        if (engine.isRegistered() && (engine.getSymmetricDialect().getTargetPlatform().getClass().getPackage().getName().startsWith("com") || isLogMining)
                && !LicenseManager.isLicenseValid(engine.getParameterService())) {
            if (engine.getParameterService().isRegistrationServer()) {
                String nodeId = engine.getNodeService().findIdentityNodeId();
                NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(nodeId);
                // The grace period is 10 × 60 × 1000 = 600,000 ms, measured from the node security
                // registration time.
                if (nodeSecurity == null || System.currentTimeMillis() - nodeSecurity.getRegistrationTime().getTime() < 10 * 60 * 1000) {
                    return;
                }
            }
            // The message names the platform class, with " log mining" appended when that job is
            // on, for example "so XPlatform log mining is unavailable".
            throw new LicenseException(String.format("License key is expired or missing, so %s is unavailable",
                    engine.getSymmetricDialect().getTargetPlatform().getClass().getSimpleName() + (isLogMining ? " log mining" : "")));
        }
    }

    @Override
    public void stopped(ISymmetricEngine engine) {
    }

}
