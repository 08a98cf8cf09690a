/*
 * Sends a remote node a request for the status of chosen batches and turns the JSON reply into
 * BatchStatus objects, which it passes one at a time to a listener. The request is a "batchstatus"
 * command that asks for JSON output and appends the given batch id list unchanged. The reply
 * arrives later in the message handler, which walks the "batches" array and calls the listener
 * once per element. Transport errors are only logged at debug level.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchStatusFetcher {
    private IRemoteStatusService remoteStatusService;
    final Logger log = LoggerFactory.getLogger(getClass());

    public BatchStatusFetcher(IRemoteStatusService remoteStatusService) {
        this.remoteStatusService = remoteStatusService;
    }

    /**
     * The method returns as soon as the message is sent, and statusHandler is called later from
     * the handler. batchIdList is added after "-b" exactly as passed.
     */
    public void fetchBatchStatus(String nodeId, String batchIdList, final BatchStatusListener statusHandler) {
        Gson gson = new GsonBuilder().create();

        remoteStatusService.sendMessage(nodeId, "batchstatus -f json -b " + batchIdList, new IMessageHandler() {
            @Override
            public void onMessage(String message) {                
                try {
                    JsonObject json = gson.fromJson(message, JsonObject.class);
                    // The reply must be a JSON object that holds a "batches" array. An empty array
                    // means the listener is never called.
                    JsonArray jsonArray = json.getAsJsonArray("batches");
        
                    for (JsonElement jsonListElement : jsonArray) {
                        JsonObject jsonBatch = jsonListElement.getAsJsonObject();
                        BatchStatus statusMessage = new BatchStatus();
                        statusMessage.setNodeId(jsonBatch.get("nodeId").getAsString());
                        statusMessage.setBatchId(jsonBatch.get("batchId").getAsLong());
                        statusMessage.setStatus(jsonBatch.get("status").getAsString());
                        statusMessage.setProcessedRowCount(jsonBatch.get("processedRowCount").getAsLong());
                        statusMessage.setProcessedMillis(jsonBatch.get("processedMillis").getAsLong());
                        // The listener gets one call per batch, in array order, and each call
                        // comes before the next element is read.
                        statusHandler.onMessage(statusMessage);
                    }
                } catch (JsonSyntaxException e) {
                    log.error(message, e);
                }
            }

            @Override
            public void onError(Exception ex) {
                log.debug("Error on batch status", ex);
            }
            
        });
    }
}
