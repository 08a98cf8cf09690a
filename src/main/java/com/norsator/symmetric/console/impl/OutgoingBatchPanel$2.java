package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.norsator.symmetric.console.ui.MainWindow;

import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.IOutgoingBatchService;

class OutgoingBatchPanel$2 implements WorkerDialog.Worker<Object> {
	  final OutgoingBatchPanel panel;

	    OutgoingBatchPanel$2(final OutgoingBatchPanel panel) {
	        this.panel = panel;
	    }

	    @Override
	    public Object doWork() {
	        Set<OutgoingBatch> set = panel.batchGrid.getSelectedItems();
	        MainWindow mainWindow = (MainWindow) panel.controller;
	        String engineName = panel.controller.getSymmetricEngine().getEngineName();
	        int totalBatches = set.size();
	        // Progress is only reported when more than one batch is selected.
	        if (totalBatches > 1) {
	            mainWindow.updateIgnoredBatchesProgress(engineName, 0, totalBatches);
	        }
	        IOutgoingBatchService batchService = panel.controller.getSymmetricEngine().getOutgoingBatchService();
	        StringBuilder batchIds = new StringBuilder();
	        // Holds the node of the last ignored batch and stays empty if none was ignored; the
	        // event records only this one node.
	        String sourceNodeId = "";
	        int batchNumber = 0;
	        for (OutgoingBatch batch : set) {
	            batchNumber++;
	            try {
	                if (batch != null) {
	                    batch = batchService.findOutgoingBatch(batch.getBatchId(), batch.getNodeId());
	                    // Checks the stored status, not the grid copy, so batches already OK are
	                    // left untouched.
	                    if (batch != null && batch.getStatus() != AbstractBatch.Status.OK) {
	                        panel.log.info("Ignoring outgoing batch " + batch.getBatchId());
	                        batch.setStatus(AbstractBatch.Status.IG);
	                        batch.setErrorFlag(false);
	                        batchService.updateOutgoingBatch(batch);
	                        // Interrupt any process still working on this batch, except initial load extracts
	                        List<ProcessInfo> infos = panel.controller.getSymmetricEngine()
	                                .getStatisticManager().getProcessInfos();
	                        for (ProcessInfo info : infos) {
	                            // A process matches only when both its current batch id and its
	                            // target node equal the batch's.
	                            if (info.getCurrentBatchId() == batch.getBatchId()
	                                    && info.getTargetNodeId().equals(batch.getNodeId())
	                                    && !info.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
	                                panel.log.info("Sending interrupt to " + info.getKey().toString());
	                                info.getThread().interrupt();
	                            }
	                        }
	                        // The batch's node is also told to stop it, e.g. the message
	                        // "batchstop 42".
	                        panel.controller.getRemoteStatusService().sendMessage(batch.getNodeId(),
	                                "batchstop " + batch.getBatchId());
	                        
	                        // Builds the id list for the event, e.g. "12,15,20".
	                        if (batchIds.length() > 0) {
	                            batchIds.append(",");
	                        }
	                        batchIds.append(batch.getBatchId());
	                        sourceNodeId = batch.getNodeId();
	                    }
	                }
	            } catch (Exception e) {
	                // A failed batch doesn't end the loop, and progress below still advances for
	                // it.
	                panel.log.error(e.getMessage(), e);
	                panel.notification("%s", "Failed to mark all selected batches as ignored.  Please check the log file for more details.");
	            }
	            // Every selected batch counts, whether ignored, skipped or failed, so progress
	            // ends at totalBatches.
	            if (totalBatches > 1) {
	                mainWindow.updateIgnoredBatchesProgress(engineName, batchNumber, totalBatches);
	            }
	        }

	        // One event covers the whole run and is added even when nothing was ignored, leaving
	        // batchIds empty.
	        String userId = panel.controller.getConsoleUser().getUserId();
	        Node identity = panel.controller.getSymmetricEngine().getNodeService().findIdentity();
	        panel.controller.getConsoleEventService().addEvent(
	                    new ConsoleEvent(userId, "Ignore outgoing batch", identity.getNodeId(), identity.getNodeId(), sourceNodeId, batchIds.toString()));


	        return null;
	    }

	    @Override
	    public void doUI(Object data) {
	        panel.batchGrid.deselectAll();
	        panel.refreshBatches(true);
	    }
}
