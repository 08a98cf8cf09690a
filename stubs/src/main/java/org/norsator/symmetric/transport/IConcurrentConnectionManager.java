/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

/**
 * Limits how many nodes are served at once; nodes on the white list are always let through.
 */
public interface IConcurrentConnectionManager {

    String[] getWhiteList();

    void addToWhitelist(String nodeId);

    void removeFromWhiteList(String nodeId);
}
