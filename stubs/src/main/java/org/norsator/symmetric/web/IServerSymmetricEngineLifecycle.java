/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.util.List;

import org.norsator.extension.IExtensionPoint;

/**
 * Told when a server engine sets up its URI handlers, so it can add its own interceptors.
 */
public interface IServerSymmetricEngineLifecycle extends IExtensionPoint {

    void initServer(ServerSymmetricEngine engine, List<IUriHandler> uriHandlers, IInterceptor[] customInterceptors,
            AuthenticationInterceptor authInterceptor, NodeConcurrencyInterceptor concurrencyInterceptor);
}
