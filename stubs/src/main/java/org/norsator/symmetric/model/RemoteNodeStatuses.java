/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.Map;

public class RemoteNodeStatuses extends ArrayList<RemoteNodeStatus> {

    private static final long serialVersionUID = 1L;

    protected Map<String, Channel> channels;

    public RemoteNodeStatuses(Map<String, Channel> channels) {
        this.channels = channels;
    }

    public RemoteNodeStatus add(String nodeId, String queue) {
        RemoteNodeStatus status = new RemoteNodeStatus(nodeId, queue, channels);
        add(status);
        return status;
    }

    public boolean isComplete() {
        for (RemoteNodeStatus status : this) {
            if (!status.isComplete()) {
                return false;
            }
        }
        return true;
    }
}
