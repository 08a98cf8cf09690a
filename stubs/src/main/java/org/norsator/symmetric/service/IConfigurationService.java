/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;

public interface IConfigurationService {

    Map<String, Channel> getChannels(boolean refreshCache);

    Channel getChannel(String channelId);

    List<NodeChannel> getNodeChannels(boolean refreshCache);

    NodeChannel getNodeChannel(String channelId, boolean refreshCache);

    List<Channel> getFileSyncChannels();

    void saveChannel(Channel channel, boolean reloadChannels);

    void saveChannelAsCopy(Channel channel, boolean reloadChannels);

    void renameChannel(String oldId, Channel channel);

    void deleteChannel(Channel channel);

    boolean isChannelInUse(String channelId);

    List<NodeGroup> getNodeGroups();

    void saveNodeGroup(NodeGroup group);

    void deleteNodeGroup(String nodeGroupId);

    List<NodeGroupLink> getNodeGroupLinks(boolean refreshCache);

    List<NodeGroupLink> getNodeGroupLinksFor(String sourceNodeGroupId, boolean refreshCache);

    NodeGroupLink getNodeGroupLinkFor(String sourceNodeGroupId, String targetNodeGroupId, boolean refreshCache);

    void saveNodeGroupLink(NodeGroupLink link);

    void renameNodeGroupLink(String oldSourceId, String oldTargetId, NodeGroupLink link);

    void deleteNodeGroupLink(NodeGroupLink link);

    boolean isMasterToMaster();

    boolean isUseSourceStagingEnabled(String sourceNodeId);

    void clearCache();
}
