/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;

public interface IPurgeListener extends IExtensionPoint {

    long beforePurgeOutgoing(boolean force);

    long beforePurgeIncoming(boolean force);

    long purgeOutgoing(boolean force);

    long purgeIncoming(boolean force);
}
