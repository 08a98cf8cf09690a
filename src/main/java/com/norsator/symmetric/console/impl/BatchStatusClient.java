/*
 * Asks a remote node for its batch status by sending the command "batchps -f json" through the
 * remote status service. The callback parses each reply and hands every batch in the reply to the
 * listener as its own BatchStatus, one call per batch. Transport errors are only logged, and the
 * listener is not told about them.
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

public class BatchStatusClient {

    private IRemoteStatusService remoteStatusService;

    final Logger logger = LoggerFactory.getLogger(getClass());

    public BatchStatusClient(IRemoteStatusService remoteStatusService) {
        this.remoteStatusService = remoteStatusService;
    }

    public void requestBatchStatus(String nodeId, final BatchStatusListener statusHandler) {

        // A Gson instance with default settings, shared by every reply handled for this request.
        final Gson gson = new GsonBuilder().create();

        remoteStatusService.sendMessage(nodeId, "batchps -f json", new IMessageHandler() {
            @Override
            public void onMessage(String message) {
                try {
                    // The expected reply is an object whose "batches" array holds objects with
                    // nodeId, batchId, status, processedRowCount and processedMillis.
                    JsonObject json = gson.fromJson(message, JsonObject.class);
                    JsonArray jsonArray = json.getAsJsonArray("batches");
                    for (JsonElement jsonListElement : jsonArray) {
                        JsonObject jsonBatch = jsonListElement.getAsJsonObject();
                        BatchStatus statusMessage = new BatchStatus();
                        statusMessage.setNodeId(jsonBatch.get("nodeId").getAsString());
                        statusMessage.setBatchId(jsonBatch.get("batchId").getAsLong());
                        statusMessage.setStatus(jsonBatch.get("status").getAsString());
                        statusMessage.setProcessedRowCount(jsonBatch.get("processedRowCount").getAsLong());
                        statusMessage.setProcessedMillis(jsonBatch.get("processedMillis").getAsLong());
                        statusHandler.onMessage(statusMessage);
                    }
                } catch (JsonSyntaxException e) {
                    logger.error(message, e);
                }
            }

            @Override
            public void onError(Exception ex) {
                // Failures are logged at debug level only, and the listener gets no call.
                logger.debug("Error on batch process info", ex);
            }
        });
    }
}
