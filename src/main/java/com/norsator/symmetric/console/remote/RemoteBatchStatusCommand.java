package com.norsator.symmetric.console.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteBatchStatusCommand extends AbstractBatchStatusCommand {
    final Logger logger = LoggerFactory.getLogger(getClass());

    public RemoteBatchStatusCommand(RemoteStatusCommand remoteStatusCommand) {
        super(remoteStatusCommand);
    }
    
    public String execute() throws Exception {
        DefaultParser parser = new DefaultParser();
        Options options = new Options();
        options.addOption("f", "format", true, "The format to receive the response.");
        options.addOption("b", "batchIds", true, "Comma-seperated list of batch ids to inquire about.");
        CommandLine cmd = parser.parse(options, remoteStatusCommand.getCommand().split(" "));
        String format = cmd.getOptionValue('f');
        String batchId = cmd.getOptionValue('b');
        long[] batchIds = parseBatchIds(batchId);
        
        boolean jsonFormat = false;
        if ("json".equals(format)) {
            jsonFormat = true;
        }
        if (batchId != null && batchId.length() > 0) {
            List<BatchStatus> batchStatuses = getBatchStatuses(batchIds);
            
            return formatResponse(batchStatuses, jsonFormat);
            
        } else {
            return formatPendingResponse(jsonFormat);
        }
        
    }

    protected String formatPendingResponse(boolean jsonFormat) {
        IOutgoingBatchService service = remoteStatusCommand.getEngine().getOutgoingBatchService();
        final AbstractBatch.Status[] pendingStatuses = {
                AbstractBatch.Status.NE,
                AbstractBatch.Status.LD,
                AbstractBatch.Status.QY,
                AbstractBatch.Status.ER,
                AbstractBatch.Status.SE,
                AbstractBatch.Status.RS
        };
        List<OutgoingBatchSummary> summaries = service.findOutgoingBatchSummaryByChannel(pendingStatuses);
        Map<String, OutgoingBatchSummary> byChannel = new HashMap<>();
        long unsentBatchCount = 0;
        long unsentRowCount = 0;
        for (OutgoingBatchSummary outgoingBatchSummary : summaries) {
            OutgoingBatchSummary combined = byChannel.get(outgoingBatchSummary.getChannel());
            if (combined == null) {
                combined = new OutgoingBatchSummary();
                combined.setChannel(outgoingBatchSummary.getChannel());
                byChannel.put(outgoingBatchSummary.getChannel(), combined);
            }
            combined.setBatchCount(combined.getBatchCount() + outgoingBatchSummary.getBatchCount());
            combined.setDataCount(combined.getDataCount() + outgoingBatchSummary.getDataCount());
            
            unsentBatchCount += outgoingBatchSummary.getBatchCount();
            unsentRowCount += outgoingBatchSummary.getDataCount();
        }
        
        if (jsonFormat) {
            JsonObject json = new JsonObject();

            if (unsentBatchCount == 0) {
                json.addProperty("message", "No batches to send.");
            } else {
                json.addProperty("batches", unsentBatchCount);
                json.addProperty("rows", unsentRowCount);
            }
            
            JsonArray byChannelArray = new JsonArray();
            for (OutgoingBatchSummary outgoingBatchSummary : byChannel.values()) {
                JsonObject jsonBatch = new JsonObject();
                jsonBatch.addProperty("channelId", outgoingBatchSummary.getChannel());
                jsonBatch.addProperty("batches", outgoingBatchSummary.getBatchCount());
                jsonBatch.addProperty("rows", outgoingBatchSummary.getDataCount());
                byChannelArray.add(jsonBatch);
            }
            json.add("byChannel", byChannelArray);

            return remoteStatusCommand.getGson().toJson(json);

        } else {
            StringBuilder buff = new StringBuilder();
            
            if (unsentBatchCount == 0) {
                buff.append("No batches to send.");
            } else {
                buff.append("Channel | Unsent Batch Count | Unsent Row Count\n");
                buff.append("ALL | ").append(unsentBatchCount).append(" | ").append(unsentRowCount).append("\n");
                for (OutgoingBatchSummary outgoingBatchSummary : byChannel.values()) {
                    buff.append(outgoingBatchSummary.getChannel())
                        .append(" | ").append(outgoingBatchSummary.getBatchCount())
                        .append(" | ").append(outgoingBatchSummary.getDataCount())
                            .append("\n");
                }
            }
            
            return buff.toString();
        }
    }

    protected List<BatchStatus> getBatchStatuses(long[] batchIds) {
        List<BatchStatus> batchStatuses = new ArrayList<>();
        
        ISymmetricEngine engine = remoteStatusCommand.getEngine();
        List<ProcessInfo> processInfos = filterForBatches(
                engine.getStatisticManager().getProcessInfosThatHaveDoneWork());
        
        if (batchIds == null) {
            for (ProcessInfo info : processInfos) {
                String mappedStatus = mapStatus(info.getStatus()).name();
                batchStatuses.add(new BatchStatus(
                        info.getCurrentBatchId(), mappedStatus, 
                        info.getCurrentDataCount(), getProcessedMillis(info)));
            }
            
        } else {
            for (long batchId : batchIds) {
                boolean found = false;
                for (ProcessInfo info : processInfos) {
                    if (info.getCurrentBatchId() == batchId) {
                        String mappedStatus = mapStatus(info.getStatus()).name();
                        batchStatuses.add(new BatchStatus(
                                info.getCurrentBatchId(), mappedStatus, 
                                info.getCurrentDataCount(), getProcessedMillis(info)));
                        found = true;
                        break;
                    }
                }
                if (! found) {

                    IncomingBatch batch = engine.getIncomingBatchService().findIncomingBatch(batchId,
                            remoteStatusCommand.getRemoteNodeId());
                    if (batch != null) {
                        batchStatuses.add(new BatchStatus(batchId, 
                                batch.getStatus().name(), batch.getLoadRowCount(), batch.getLoadMillis(),
                                batch.getSqlMessage()));
                        
                    } else {
                        // unknown
                        batchStatuses.add(new BatchStatus(
                                batchId, 
                                AbstractBatch.Status.XX.name(), 0, 0));
                    }
                }
            }
        }
        return batchStatuses;
    }

    protected long getUnsentRowCount() {
        ISymmetricEngine engine = remoteStatusCommand.getEngine();
        return engine.getOutgoingBatchService().countUnsentRowsByTargetNode(
                remoteStatusCommand.getRemoteNodeId());
    }
    
    protected int getUnsentBatchCount() {
        ISymmetricEngine engine = remoteStatusCommand.getEngine();
        return engine.getOutgoingBatchService().countUnsentBatchesByTargetNode(
                remoteStatusCommand.getRemoteNodeId(), false);

    }
    
    private AbstractBatch.Status mapStatus(ProcessInfo.ProcessStatus status) {
        switch (status) {
            case NEW:
                return AbstractBatch.Status.NE;
            case PROCESSING:
            case TRANSFERRING:
            case LOADING:
            case ACKING:
            case QUERYING:
                return AbstractBatch.Status.LD;
            case ERROR:
                return AbstractBatch.Status.ER;
            case OK:
                return AbstractBatch.Status.OK;
            default:
                return AbstractBatch.Status.XX;
        }
    }

    protected List<ProcessInfo> filterForBatches(List<ProcessInfo> processInfos) {
        List<ProcessInfo> batchProcessInfos = new ArrayList<>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0) {
                batchProcessInfos.add(info);
            }
        }
        return batchProcessInfos;
    }
}
