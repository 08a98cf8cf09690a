/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.Constants;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IConfigurationService;

/**
 * Channels, node groups and group links, in the engine's tables; the engine's own channels exist
 * once its tables are installed, its groups come from the configuration saved, deployed or imported.
 */
public class ConfigurationService extends AbstractService implements IConfigurationService {

    protected Map<String, Channel> channels = new ModelTable<>(this, "channel", Channel.class, Channel::new,
            "processing_order, channel_id").asMap(Channel::getChannelId);

    protected Map<String, NodeGroup> nodeGroups = new ModelTable<>(this, "node_group", NodeGroup.class, NodeGroup::new, "create_time")
            .asMap(NodeGroup::getNodeGroupId);

    protected List<NodeGroupLink> nodeGroupLinks = new ModelTable<>(this, "node_group_link", NodeGroupLink.class, NodeGroupLink::new,
            "create_time").asList();

    public ConfigurationService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * Adds the engine's own channels where its tables lack them.
     */
    public synchronized void createDefaults() {
        int order = 0;
        for (String id : new String[] { Constants.CHANNEL_CONFIG, Constants.CHANNEL_RELOAD, Constants.CHANNEL_HEARTBEAT,
                Constants.CHANNEL_DEFAULT, Constants.CHANNEL_DYNAMIC, Constants.CHANNEL_MONITOR, Constants.CHANNEL_FILESYNC,
                Constants.CHANNEL_FILESYNC_RELOAD }) {
            Channel channel = new Channel(id, order++);
            channel.setReloadFlag(id.endsWith("reload"));
            channel.setFileSyncFlag(id.startsWith("filesync"));
            channel.setCreateTime(new Date());
            channel.setLastUpdateTime(new Date());
            if (!channels.containsKey(id)) {
                channels.put(id, channel);
            }
        }
    }

    @Override
    public synchronized Map<String, Channel> getChannels(boolean refreshCache) {
        return new LinkedHashMap<>(channels);
    }

    @Override
    public synchronized Channel getChannel(String channelId) {
        return channels.get(channelId);
    }

    @Override
    public List<NodeChannel> getNodeChannels(boolean refreshCache) {
        List<NodeChannel> list = new ArrayList<>();
        for (Channel channel : getChannels(refreshCache).values()) {
            NodeChannel nodeChannel = new NodeChannel();
            nodeChannel.setChannel(channel);
            nodeChannel.setNodeId(engine.getNodeId());
            list.add(nodeChannel);
        }
        return list;
    }

    @Override
    public NodeChannel getNodeChannel(String channelId, boolean refreshCache) {
        Channel channel = getChannel(channelId);
        if (channel == null) {
            return null;
        }
        NodeChannel nodeChannel = new NodeChannel();
        nodeChannel.setChannel(channel);
        nodeChannel.setNodeId(engine.getNodeId());
        return nodeChannel;
    }

    @Override
    public List<Channel> getFileSyncChannels() {
        List<Channel> list = new ArrayList<>();
        for (Channel channel : getChannels(false).values()) {
            if (channel.isFileSyncFlag()) {
                list.add(channel);
            }
        }
        return list;
    }

    @Override
    public synchronized void saveChannel(Channel channel, boolean reloadChannels) {
        if (channel.getCreateTime() == null) {
            channel.setCreateTime(new Date());
        }
        channel.setLastUpdateTime(new Date());
        channels.put(channel.getChannelId(), channel);
    }

    @Override
    public void saveChannelAsCopy(Channel channel, boolean reloadChannels) {
        channel.setCreateTime(null);
        saveChannel(channel, reloadChannels);
    }

    @Override
    public synchronized void renameChannel(String oldId, Channel channel) {
        channels.remove(oldId);
        saveChannel(channel, true);
    }

    @Override
    public synchronized void deleteChannel(Channel channel) {
        channels.remove(channel.getChannelId());
    }

    @Override
    public boolean isChannelInUse(String channelId) {
        for (Trigger trigger : engine.getTriggerRouterService().getTriggers()) {
            if (channelId.equals(trigger.getChannelId()) || channelId.equals(trigger.getReloadChannelId())) {
                return true;
            }
        }
        for (FileTrigger trigger : engine.getFileSyncService().getFileTriggers()) {
            if (channelId.equals(trigger.getChannelId()) || channelId.equals(trigger.getReloadChannelId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized List<NodeGroup> getNodeGroups() {
        return new ArrayList<>(nodeGroups.values());
    }

    @Override
    public synchronized void saveNodeGroup(NodeGroup group) {
        if (group.getCreateTime() == null) {
            group.setCreateTime(new Date());
        }
        group.setLastUpdateTime(new Date());
        nodeGroups.put(group.getNodeGroupId(), group);
    }

    @Override
    public synchronized void deleteNodeGroup(String nodeGroupId) {
        nodeGroups.remove(nodeGroupId);
    }

    @Override
    public synchronized List<NodeGroupLink> getNodeGroupLinks(boolean refreshCache) {
        return new ArrayList<>(nodeGroupLinks);
    }

    @Override
    public List<NodeGroupLink> getNodeGroupLinksFor(String sourceNodeGroupId, boolean refreshCache) {
        List<NodeGroupLink> list = new ArrayList<>();
        for (NodeGroupLink link : getNodeGroupLinks(refreshCache)) {
            if (link.getSourceNodeGroupId().equals(sourceNodeGroupId)) {
                list.add(link);
            }
        }
        return list;
    }

    @Override
    public NodeGroupLink getNodeGroupLinkFor(String sourceNodeGroupId, String targetNodeGroupId, boolean refreshCache) {
        for (NodeGroupLink link : getNodeGroupLinks(refreshCache)) {
            if (link.getSourceNodeGroupId().equals(sourceNodeGroupId) && link.getTargetNodeGroupId().equals(targetNodeGroupId)) {
                return link;
            }
        }
        return null;
    }

    @Override
    public synchronized void saveNodeGroupLink(NodeGroupLink link) {
        if (link.getCreateTime() == null) {
            link.setCreateTime(new Date());
        }
        link.setLastUpdateTime(new Date());
        nodeGroupLinks.remove(link);
        nodeGroupLinks.add(link);
    }

    @Override
    public synchronized void renameNodeGroupLink(String oldSourceId, String oldTargetId, NodeGroupLink link) {
        nodeGroupLinks.remove(new NodeGroupLink(oldSourceId, oldTargetId));
        saveNodeGroupLink(link);
    }

    @Override
    public synchronized void deleteNodeGroupLink(NodeGroupLink link) {
        nodeGroupLinks.remove(link);
    }

    @Override
    public boolean isMasterToMaster() {
        String group = parameterService.getNodeGroupId();
        for (NodeGroupLink link : getNodeGroupLinks(false)) {
            if (group != null && group.equals(link.getSourceNodeGroupId()) && group.equals(link.getTargetNodeGroupId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isUseSourceStagingEnabled(String sourceNodeId) {
        return false;
    }

    @Override
    public void clearCache() {
    }
}
