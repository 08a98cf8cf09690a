package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteProcessStatusCommand {
    final Logger logger = LoggerFactory.getLogger(getClass());

    private RemoteStatusCommand remoteStatusCommand;
    private Gson gsonPretty = new GsonBuilder().setPrettyPrinting().create();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public RemoteProcessStatusCommand(RemoteStatusCommand remoteStatusCommand) {
        this.remoteStatusCommand = remoteStatusCommand;
    }

    public String execute() throws Exception {
        DefaultParser parser = new DefaultParser();
        Options options = new Options();
        options.addOption("f", "format", true, "The format to receive the response.");
        CommandLine cmd = parser.parse(options, remoteStatusCommand.getCommand().split(" "));
        String format = cmd.getOptionValue('f');

        boolean jsonFormat = false;
        boolean jsonPrettyFormat = false;
        if ("json".equals(format)) {
            jsonFormat = true;
        } else if ("jsonPretty".equalsIgnoreCase(format)) {
            jsonFormat = true;
            jsonPrettyFormat = true;
        }
        
        ISymmetricEngine engine = remoteStatusCommand.getEngine();
        List<ProcessInfo> processInfos = engine.getStatisticManager().getProcessInfos();
        if (jsonFormat) {
            return formatAsJson(processInfos, jsonPrettyFormat);
        } else {
            return formatHumanReadable(processInfos);
        }
    }

    private String formatAsJson(List<ProcessInfo> processInfos, boolean jsonPrettyFormat) {
        JsonObject json = new JsonObject();

        if (processInfos.isEmpty()) {
            json.addProperty("message", "No processes.");

        } else {
            JsonArray batchesArray = new JsonArray();
            for (ProcessInfo processInfo : processInfos) {
                JsonObject jsonProcess = new JsonObject();
                jsonProcess.addProperty("nodeId", remoteStatusCommand.getEngine().getNodeId());
                jsonProcess.addProperty("processType", processInfo.getProcessType().toString());
                jsonProcess.addProperty("status", processInfo.getStatus().toString());
                jsonProcess.addProperty("startTime", formatDate(processInfo.getStartTime()));
                jsonProcess.addProperty("lastStatusChangeTime", formatDate(processInfo.getLastStatusChangeTime()));
                jsonProcess.addProperty("endTime", formatDate(processInfo.getEndTime()));
                jsonProcess.addProperty("currentChannelId", processInfo.getCurrentChannelId());
                jsonProcess.addProperty("currentChannelThread", processInfo.getQueue());
                jsonProcess.addProperty("currentTableName", processInfo.getCurrentTableName());
                jsonProcess.addProperty("sourceNodeId", processInfo.getSourceNodeId());
                jsonProcess.addProperty("targetNodeId", processInfo.getTargetNodeId());
                jsonProcess.addProperty("batchCount", processInfo.getTotalBatchCount());
                jsonProcess.addProperty("currentBatchCount", processInfo.getCurrentBatchCount());
                jsonProcess.addProperty("currentBatchId", processInfo.getCurrentBatchId());
                jsonProcess.addProperty("currentDataCount", processInfo.getCurrentDataCount());
                jsonProcess.addProperty("currentLoadId", processInfo.getCurrentLoadId());
                jsonProcess.addProperty("totalDataCount", processInfo.getTotalDataCount());
                jsonProcess.addProperty("currentBatchStartTime", formatDate(processInfo.getCurrentBatchStartTime()));
                jsonProcess.addProperty("key", processInfo.getKey().toString());
                batchesArray.add(jsonProcess);
                if (logger.isDebugEnabled()) {
                    logger.debug("Add process {}", gsonPretty.toJson(jsonProcess));
                }
            }
            json.add("processes", batchesArray);
        }

        if (jsonPrettyFormat) {
            return gsonPretty.toJson(json);
        } else {
            return remoteStatusCommand.getGson().toJson(json);
        }
    }
    
    private String formatDate(Date date) {
        if (date == null) {
            return "null";
        }
        return dateFormat.format(date);
    }
    
    private String formatHumanReadable(List<ProcessInfo> processInfos) {
        if (processInfos.isEmpty()) {
            return "No processes.";
            
        } else {
            StringBuilder buff = new StringBuilder();
            for (ProcessInfo processInfo : processInfos) {
                buff.append(String.format("%s,endTime=%s\r\n", 
                        processInfo.toString(), processInfo.getEndTime()));
            }
            return buff.toString();
        }
    }
}
