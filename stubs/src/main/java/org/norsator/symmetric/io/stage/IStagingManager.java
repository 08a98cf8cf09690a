/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.util.Collection;

/**
 * Creates and finds staged resources under the staging directory by their path parts.
 */
public interface IStagingManager {

    IStagedResource create(Object... path);

    IStagedResource find(String path);

    IStagedResource find(Object... path);

    String getStagingDirectory();

    Collection<String> getResourceReferences();

    long clean(long ttlInMs);
}
