/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

import java.util.Set;
import java.util.TreeSet;

/**
 * The nodes that are always served, however many connections are open.
 */
public class ConcurrentConnectionManager implements IConcurrentConnectionManager {

    protected Set<String> whiteList = new TreeSet<>();

    @Override
    public synchronized String[] getWhiteList() {
        return whiteList.toArray(new String[whiteList.size()]);
    }

    @Override
    public synchronized void addToWhitelist(String nodeId) {
        whiteList.add(nodeId);
    }

    @Override
    public synchronized void removeFromWhiteList(String nodeId) {
        whiteList.remove(nodeId);
    }
}
