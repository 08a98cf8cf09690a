/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ChannelMap implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Set<String> suspendChannels = new HashSet<>();

    protected Set<String> ignoreChannels = new HashSet<>();

    public void addSuspendChannels(Collection<String> channelIds) {
        suspendChannels.addAll(channelIds);
    }

    public void addIgnoreChannels(Collection<String> channelIds) {
        ignoreChannels.addAll(channelIds);
    }

    public Set<String> getSuspendChannels() {
        return suspendChannels;
    }

    public void setSuspendChannels(Set<String> suspendChannels) {
        this.suspendChannels = suspendChannels;
    }

    public Set<String> getIgnoreChannels() {
        return ignoreChannels;
    }

    public void setIgnoreChannels(Set<String> ignoreChannels) {
        this.ignoreChannels = ignoreChannels;
    }
}
