/*
 * Declares console operations as abstract methods of an extension point. Which implementation
 * runs, and how it treats nulls, unknown ids or a count of zero, is decided by that
 * implementation. Settings are read and saved as TypedProperties for a given user id. pauseNode
 * and resumeNode act on one node id at a time, and getPausedNodes returns a set of strings. The
 * purge and routing lists take a count, and their averages come back as a long.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.MonitorSummary;
import com.norsator.symmetric.console.model.NodeGroupSummary;

import java.util.List;
import java.util.Set;

import org.norsator.extension.IExtensionPoint;
import org.norsator.extension.IProgressListener;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadStatus;

/**
 * Console features on top of the engine: per-user settings, cancelling loads, spreading an
 * initial load over channels, pausing nodes, and the summaries shown on the dashboard.
 */
public interface IProConsoleService extends IExtensionPoint {

    public TypedProperties getSettings(String userId);

    public void saveSettings(TypedProperties settings, String userId);

    public void cancelLoad(TableReloadStatus status);

    public void balanceChannelsForInitialLoad(String sourceNodeGroupId, String targetNodeGroupId, int channelCount,
            String channelId, boolean splitLargeTables, String userId, IProgressListener listener);

    public Set<String> getPausedNodes();

    public void pauseNode(String nodeId);

    public void resumeNode(String nodeId);

    public List<MonitorSummary> getMonitorSummary();

    public List<NodeGroupSummary> getNodeGroupSummary();

    public List<Node> getNodeSyncSummary(boolean includeOffline);

    public List<Node> getOldestPurgeNodes(int count);

    public List<Node> getSlowestPurgeNodes(int count);

    public long getAveragePurge();

    public List<Node> getOldestRoutingNodes(int count);

    public List<Node> getSlowestRoutingNodes(int count);

    public long getAverageRouting();

}
