package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.common.ConfigurationChangedListener;
import com.norsator.symmetric.console.remote.RemoteStatusHttpTransportManager;
import com.norsator.symmetric.console.remote.RemoteStatusInterceptor;
import com.norsator.symmetric.stage.EnhancedStagingManager;

import java.util.List;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineLifecycle;
import org.norsator.symmetric.web.AuthenticationInterceptor;
import org.norsator.symmetric.web.IInterceptor;
import org.norsator.symmetric.web.IServerSymmetricEngineLifecycle;
import org.norsator.symmetric.web.IUriHandler;
import org.norsator.symmetric.web.NodeConcurrencyInterceptor;
import org.norsator.symmetric.web.ServerSymmetricEngine;

/**
 * Hands the engine the console's parts that take the engine in their constructor, so that no
 * registry can build them: the configuration change listener, the remote status transport manager,
 * the update service and the encrypting staging manager; on a server also the remote status
 * interceptor.
 */
public class ConsoleEngineStarter implements IBuiltInExtensionPoint, ISymmetricEngineLifecycle,
        IServerSymmetricEngineLifecycle {

    @Override
    public void started(ISymmetricEngine engine) {
        engine.getExtensionService().addExtensionPoint(new ConfigurationChangedListener(engine));
        engine.setTransportManager(new RemoteStatusHttpTransportManager(engine));
        engine.setUpdateService(new ConsoleUpdateService(engine));
        engine.setStagingManager(new EnhancedStagingManager(engine, engine.getStagingManager().getStagingDirectory()));
    }

    @Override
    public void stopped(ISymmetricEngine engine) {
    }

    @Override
    public void initServer(ServerSymmetricEngine engine, List<IUriHandler> uriHandlers, IInterceptor[] customInterceptors,
            AuthenticationInterceptor authInterceptor, NodeConcurrencyInterceptor concurrencyInterceptor) {
        engine.addInterceptor(new RemoteStatusInterceptor(engine));
    }

}
