/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.util.Map;

import org.norsator.extension.IExtensionPoint;

/**
 * Adds runtime properties to a support snapshot.
 */
public interface ISnapshotHelper extends IExtensionPoint {

    Map<String, String> getRuntimeProperties();
}
