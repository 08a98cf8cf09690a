/*
 * Asks a remote node for its pending-batch summary by sending "batchstatus -f json" with no batch
 * list, then builds a single BatchStatistics from the JSON reply and hands it to a listener. The
 * top-level "batches" and "rows" totals default to zero when absent. Each entry of an optional
 * "byChannel" array becomes a ChannelStatistics added to the result's channel list. Transport
 * errors are logged at debug level and never reach the listener.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingStatusFetcher {
    private IRemoteStatusService remoteStatusService;
    final Logger log = LoggerFactory.getLogger(getClass());

    public PendingStatusFetcher(IRemoteStatusService remoteStatusService) {
        this.remoteStatusService = remoteStatusService;
    }

    /**
     * The method returns right after sending, and statusHandler is invoked from the reply
     * callback.
     */
    public void fetchPendingStatus(String nodeId, final StatusListener statusHandler) {
        Gson gson = new GsonBuilder().create();

        remoteStatusService.sendMessage(nodeId, "batchstatus -f json", new IMessageHandler() {
            @Override
            public void onMessage(String message) {
                JsonObject json = gson.fromJson(message, JsonObject.class);

                BatchStatistics statusMessage = new BatchStatistics();
                // Example: a reply of {"rows":12} yields a batch count of 0 and a row count of 12.
                statusMessage.setBatchCount(json.get("batches") != null ? json.get("batches").getAsLong() : 0L);
                statusMessage.setRowCount(json.get("rows") != null ? json.get("rows").getAsLong() : 0L);
                // When byChannel is absent, the channel list stays as BatchStatistics created it.
                // Each entry that is present is expected to carry channelId, batches and rows.
                JsonArray byChannel = json.get("byChannel") != null ? json.get("byChannel").getAsJsonArray() : null;
                if (byChannel != null) {
                    for (int i = 0; i < byChannel.size(); i++) {
                        JsonObject obj = byChannel.get(i).getAsJsonObject();
                        BatchStatistics.ChannelStatistics pending = new BatchStatistics.ChannelStatistics();
                        pending.setChannelId(obj.get("channelId").getAsString());
                        pending.setBatchCount(obj.get("batches").getAsLong());
                        pending.setRowCount(obj.get("rows").getAsLong());
                        statusMessage.getChannels().add(pending);
                    }
                }
                // The listener is called once per reply, and only after every channel entry has
                // been added.
                statusHandler.onMessage(statusMessage);
            }

            @Override
            public void onError(Exception ex) {
                log.debug("Error on batch status", ex);
            }
            
        });
    }
}
