/*
 * Lists in-flight batches that involve the command's remote node. execute reads an optional
 * -f/--format option from the command text. getBatchStatuses then scans the engine's process infos
 * and keeps load and transfer processes whose source or target is the remote node. Each kept
 * process's status is mapped to a batch status code, and formatResponse renders the result as JSON
 * or text.
 */
package com.norsator.symmetric.console.remote;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;

public class RemoteBatchPsCommand extends AbstractBatchStatusCommand {
	private RemoteStatusCommand remoteStatusCommand;

	public RemoteBatchPsCommand(RemoteStatusCommand remoteStatusCommand) {
		super(remoteStatusCommand);
		this.remoteStatusCommand = remoteStatusCommand;
	}

	public String execute() throws Exception {
		DefaultParser parser = new DefaultParser();
		Options options = new Options();
		options.addOption("f", "format", true, "The format to receive the response.");
		
        // The command is split on single spaces, so repeated spaces produce empty arguments; any
        // format value other than exactly json gives the text table.
        CommandLine cmd = parser.parse(options, remoteStatusCommand.getCommand().split(" "));
        String format = cmd.getOptionValue('f');
        boolean jsonFormat = false;
        if ("json".equals(format)) {
        	jsonFormat = true;
        }
        List<BatchStatus> statuses = getBatchStatuses();
        return formatResponse(statuses, jsonFormat);
	}
	
	protected List<BatchStatus> getBatchStatuses() {
		List<BatchStatus> batchStatuses = new ArrayList<BatchStatus>();
        ISymmetricEngine engine = remoteStatusCommand.getEngine();
        List<ProcessInfo> processInfos = engine.getStatisticManager().getProcessInfos();
        for (ProcessInfo info : processInfos) {
        	// Because && binds tighter than ||, the end-time check applies only to the four
        	// transfer types. Load processes with a nonzero batch id are kept even after they end,
        	// while transfer processes are kept only while unfinished. Processes with batch id 0
        	// are skipped.
        	if (info.getCurrentBatchId() != 0 && 
        		(info.getProcessType() == ProcessType.PULL_JOB_LOAD || 
        				info.getProcessType() == ProcessType.PUSH_HANDLER_LOAD ||
				(info.getProcessType() == ProcessType.PULL_JOB_TRANSFER ||
				info.getProcessType() == ProcessType.PUSH_JOB_TRANSFER ||
				info.getProcessType() == ProcessType.PULL_HANDLER_TRANSFER ||
				info.getProcessType() == ProcessType.PUSH_HANDLER_TRANSFER) && info.getEndTime() == null)) {
    			// Case-sensitive match; a process is kept if either its source or its target
    			// equals the remote node id.
    			if (Strings.CS.equals(info.getSourceNodeId(), remoteStatusCommand.getRemoteNodeId()) || 
    					Strings.CS.equals(info.getTargetNodeId(), remoteStatusCommand.getRemoteNodeId())) {
    				String mappedStatus = mapStatus(info.getStatus()).name();
    				batchStatuses.add(new BatchStatus(info.getCurrentBatchId(), 
    						mappedStatus, info.getCurrentDataCount(), getProcessedMillis(info)));
    			}
        	}
        }
        return batchStatuses;
	}

	protected AbstractBatch.Status mapStatus(ProcessInfo.ProcessStatus status) {
		switch (status) {
		case NEW:
			return AbstractBatch.Status.NE;
		case QUERYING:
		case PROCESSING:
			return AbstractBatch.Status.QY;
		case TRANSFERRING:
			return AbstractBatch.Status.SE;
		case LOADING:
		case ACKING:
			return AbstractBatch.Status.LD;
		case ERROR:
			return AbstractBatch.Status.ER;
		case OK:
			return AbstractBatch.Status.OK;
		}
		// Any status without a case above falls through to XX.
		return AbstractBatch.Status.XX;
	}


}
