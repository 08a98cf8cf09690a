/*
 * Vaadin scroller wrapping a vertical layout with margin and spacing, plus static helpers that
 * decide which channel ids the console lists. When console.web.hide.system.info is on, the visible
 * list is gathered from the channels that file triggers and table triggers actually use.
 * Heartbeat, "0" and null are filtered out and config is always present; otherwise every node
 * channel is listed. Other helpers filter node channels by reload flag, resolve ids to Channel
 * objects and classify system channel names.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ChannelListScroller extends Scroller {

    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected VerticalLayout contentLayout;

    public ChannelListScroller(String title, ConsoleController controller) {
        this.controller = controller;
        contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        contentLayout.setWidthFull();
        setContent(contentLayout);
    }

    /**
     * Returns the ids sorted alphabetically in both branches. For example, with hiding on,
     * triggers on channels default and heartbeat plus a reload channel named reload give [config,
     * default, reload].
     */
    public static List<String> getVisibleChannelIds(ISymmetricEngine engine) {
        List<String> channels = new ArrayList<>();
        if (engine.getParameterService().is("console.web.hide.system.info")) {
            //using a set to be able to detect and remove duplicates
            Set<String> tempChannels = new HashSet<>();
            // File trigger channels count only when file sync is enabled; a router with no file
            // trigger adds nothing, because its ids become empty strings.
            if(engine.getParameterService().is("file.sync.enable")) {
                List<FileTriggerRouter> ftrs = engine.getFileSyncService().getFileTriggerRoutersForCurrentNode(true);
                for (FileTriggerRouter ftr : ftrs) {
                    String channel = (ftr.getFileTrigger() != null ? ftr.getFileTrigger().getChannelId() : "");
                    String reloadChannel = (ftr.getFileTrigger() != null ? ftr.getFileTrigger().getReloadChannelId() : "");
                    if (channel.length() > 0 && !isHiddenSystemChannel(channel, engine)) {
                        tempChannels.add(channel);
                    }
                    if (reloadChannel.length() > 0 && !isHiddenSystemChannel(reloadChannel, engine)) {
                        tempChannels.add(reloadChannel);
                    }
                }
            }

            //fill channel list based on trigger router active channels
            for (TriggerRouter tr : engine.getTriggerRouterService()
                    .getTriggerRouters(false)) {
                // Triggers whose id starts with the engine's table prefix are left out, so their
                // channels are listed only if some other trigger uses them.
                if (!tr.getTriggerId().startsWith(engine.getTablePrefix())) {
                    Trigger t = engine.getTriggerRouterService()
                            .getTriggerById(tr.getTriggerId(), false);
                    String curChannel = (t != null ? t.getChannelId() : "");
                    if (curChannel.length() > 0 && !isHiddenSystemChannel(curChannel, engine)) {
                        tempChannels.add(curChannel);
                    }
                    String curReloadChannel = (t != null ? t.getReloadChannelId() : "");
                    if (curReloadChannel.length() > 0 && !isHiddenSystemChannel(curReloadChannel, engine)) {
                        tempChannels.add(curReloadChannel);
                    }
                }
            }
            //always add config to the list
            tempChannels.add("config");

            channels = new ArrayList<>(tempChannels);

        } else {
            List<NodeChannel> nodeChannels = engine.getConfigurationService()
                    .getNodeChannels(false);
            // In this branch nothing is filtered, so hidden and system channels stay in the list.
            channels = getChannelIds(nodeChannels);
        }
        Collections.sort(channels);
        return channels;
    }

    /**
     * Keeps node channels whose reload flag equals the argument, minus the hidden channels (only
     * when hiding is on) and the four system names, in node channel order.
     */
    public static List<String> getChannelIdsByReloadFlag(ISymmetricEngine engine, boolean reload) {
        List<NodeChannel> nodeChannels = engine.getConfigurationService()
                .getNodeChannels(false);
        List<String> channels = new ArrayList<String>(nodeChannels.size());
        for (int i = 0; i < nodeChannels.size(); i++) {
            NodeChannel n = nodeChannels.get(i);
            String id = n.getChannelId();
            if (n.isReloadFlag() == reload && !isHiddenSystemChannel(id, engine) && !isSystemChannel(id, engine)) {
                channels.add(id);
            }
        }
        return channels;
    }

    /**
     * Resolves the sorted visible ids to Channel objects, dropping any id the configuration
     * service cannot find.
     */
    public static List<Channel> getChannels(ISymmetricEngine engine) {
        List<String> nodeChannels = getVisibleChannelIds(engine);

        List<Channel> channels = new ArrayList<Channel>();
        for (String channelId : nodeChannels) {
            Channel channel = engine.getConfigurationService().getChannel(channelId);
            if(channel != null) {
                channels.add(channel);
            }
        }

        return channels;
    }

    /**
     * Maps ids one to one in input order; duplicates are kept.
     */
    public static List<String> getChannelIds(List<NodeChannel> channels) {
        List<String> channelIds = new ArrayList<String>(channels.size());
        for (NodeChannel nodeChannel : channels) {
            channelIds.add(nodeChannel.getChannelId());
        }
        return channelIds;
    }

    /**
     * Depends on the hiding parameter: with it off, nothing counts as hidden, not even heartbeat;
     * with it on, null, heartbeat and "0" do.
     */
    public static boolean isHiddenSystemChannel(String channelId, ISymmetricEngine engine) {
        if (engine.getParameterService().is(
                "console.web.hide.system.info")
                && (channelId == null
                        || channelId.equals("heartbeat")
                        || channelId.equals("0"))) {
            return true;
        }
        return false;
    }

    /**
     * A fixed name check that ignores engine parameters; the engine argument is not read.
     */
    public static boolean isSystemChannel(String channelId, ISymmetricEngine engine){
        if(channelId.equals("config") ||
                channelId.equals("system") ||
                channelId.equals("dynamic") ||
                channelId.equals("monitor")
          ){
            return true;
        }
        return false;
    }
}
