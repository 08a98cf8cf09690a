/*
 * Base for batch status commands: it parses comma-separated batch ids, times a process from its
 * start to its end or to now, and renders a list of BatchStatus entries. Output is either JSON
 * through the command's Gson or a pipe-separated text table. Subclasses collect the statuses and
 * pass them to formatResponse.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractBatchStatusCommand {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected RemoteStatusCommand remoteStatusCommand;
	/**
	 * Pretty-printing Gson used only for debug logging of each batch; the returned JSON is built
	 * with remoteStatusCommand's own Gson.
	 */
	protected Gson gsonPretty = new GsonBuilder().setPrettyPrinting().create();

	public AbstractBatchStatusCommand(RemoteStatusCommand remoteStatusCommand) {
		this.remoteStatusCommand = remoteStatusCommand;
	}

	protected long[] parseBatchIds(String batchId) {
		// Null or empty input yields null rather than an empty array, so callers must check for
		// null. Example: "1, 2" parses to [1, 2]; a non-numeric piece throws
		// NumberFormatException, and split drops trailing empty pieces, so "1,2," also gives [1,
		// 2].
		if (StringUtils.isEmpty(batchId)) {
			return null;
		}
		String[] batchIdStrings = batchId.split(",");
		long[] batchIds = new long[batchIdStrings.length];
		int i = 0;
		for (String batchIdString : batchIdStrings) {
			batchIds[i++] = Long.parseLong(batchIdString.trim());
		}
		return batchIds;
	}

	protected String formatResponse(List<BatchStatus> batchStatuses, boolean jsonFormat) {
		if (jsonFormat) {
			JsonObject json = new JsonObject();
			if (batchStatuses.isEmpty()) {
				json.addProperty("message", "No batches processing.");
			} else {
				JsonArray batchesArray = new JsonArray();
				for (BatchStatus batchStatus : batchStatuses) {
					JsonObject jsonBatch = new JsonObject();
					// Every entry carries the local engine's node id, not a node id taken from the
					// BatchStatus.
					jsonBatch.addProperty("nodeId", remoteStatusCommand.getEngine().getNodeId());
					jsonBatch.addProperty("batchId", batchStatus.getBatchId());
					jsonBatch.addProperty("status", batchStatus.getStatus());
					jsonBatch.addProperty("processedRowCount", batchStatus.getProcessedRowCount());
					jsonBatch.addProperty("processedMillis", batchStatus.getProcessedMillis());
					if (!StringUtils.isEmpty(batchStatus.getSqlMessage())) {
						jsonBatch.addProperty("sqlMessage", batchStatus.getSqlMessage());
					}
					batchesArray.add(jsonBatch);
					if (logger.isDebugEnabled()) {
						logger.debug("Add batch {}", gsonPretty.toJson(jsonBatch));
					}
				}
				json.add("batches", batchesArray);
			}
			return remoteStatusCommand.getGson().toJson(json);
		} else {
			StringBuilder buff = new StringBuilder();
			if (batchStatuses.isEmpty()) {
				buff.append("No batches processing.");
			} else {
				// Text rows omit processedMillis, and the SQL message column is written only when
				// a message is present.
				buff.append("Batch Id | Status | Rows Processed | SQL Message\n");
				for (BatchStatus batchStatus : batchStatuses) {
					buff.append(batchStatus.getBatchId()).append(" | ").append(batchStatus.getStatus()).append(" | ")
						.append(batchStatus.getProcessedRowCount());
					if (! StringUtils.isEmpty(batchStatus.getSqlMessage())) {
						buff.append(" | ").append(batchStatus.getSqlMessage());
					}
					buff.append("\n");
				}
			}
			return buff.toString();
		}
	}

	protected long getProcessedMillis(ProcessInfo info) {
		Date startDate = info.getStartTime();
		Date endDate = info.getEndTime();
		// A process still running has no end time, so elapsed time runs to now; a process started
		// 2,500 ms ago gives 2500.
		if (endDate == null) {
			endDate = new Date();
		}
		return endDate.getTime() - startDate.getTime();
	}
}
