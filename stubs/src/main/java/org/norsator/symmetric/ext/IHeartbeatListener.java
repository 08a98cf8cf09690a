/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.Node;

public interface IHeartbeatListener extends IExtensionPoint {

    void heartbeat(Node me);

    long getTimeBetweenHeartbeatsInSeconds();
}
