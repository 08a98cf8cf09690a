/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;

/**
 * What the engine's Monitor job runs each time it fires: evaluate the monitors and send the
 * notifications.
 */
public interface IMonitorUpdater extends IExtensionPoint {

    void update();
}
