/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;

/**
 * Told when an engine has started and stopped. An exception from {@link #started} fails the start.
 */
public interface ISymmetricEngineLifecycle extends IExtensionPoint {

    void started(ISymmetricEngine engine);

    void stopped(ISymmetricEngine engine);
}
