package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.IIncomingBatchService;

/**
 * Background worker that marks the selected incoming batches ignored, then clears the selection
 * and refreshes the grid on the UI side.
 */
class IncomingBatchPanel$1 implements WorkerDialog.Worker<Object> {
    
    final IncomingBatchPanel outer;
    
    IncomingBatchPanel$1(final IncomingBatchPanel outer) {

        this.outer = outer;
        
    }
    
    @Override
    public Object doWork() {
        Set<IncomingBatch> set = outer.batchGrid.getSelectedItems();
        MainWindow mainWindow = (MainWindow)outer.controller;
        String engineName = outer.controller.getSymmetricEngine().getEngineName();
        int totalBatches = set.size();
        
        // Progress is reported only for multi-batch runs, starting at 0 of the total.
        if (totalBatches > 1) {
            mainWindow.updateIgnoredBatchesProgress(engineName, 0, totalBatches);    
        }
        
        IIncomingBatchService batchService = outer.controller.getSymmetricEngine().getIncomingBatchService();

        String sourceNodeId = "";
        StringBuilder batchIds = new StringBuilder();
        
        int batchNumber = 0;
        for (IncomingBatch batch : set) {
            
            // This is counted before the null check, so progress still reaches the total when a
            // selected entry is null or can no longer be found.
            batchNumber++;
            
            if (batch != null) {
                
                // Get the updated batch
                
                batch = batchService.findIncomingBatch(batch.getBatchId(), batch.getNodeId());

                // The batch is re-read so that a status change since selection counts. Batches now
                // OK or no longer found are skipped.
                if (batch != null && batch.getStatus() != AbstractBatch.Status.OK) {
                    outer.log.info("Ignoring incoming batch " + batch.getBatchId());                    
                    batch.setStatus(AbstractBatch.Status.IG);
                    batch.setErrorFlag(false);
                    batchService.updateIncomingBatch(batch);
                    List<ProcessInfo> infos = outer.controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
                    for (ProcessInfo info : infos) {
                        // Interrupts threads working on this batch for the same node, except
                        // initial load extract jobs.
                        if (info.getCurrentBatchId() == batch.getBatchId() && 
                                info.getTargetNodeId().equals(batch.getNodeId()) &&
                                !info.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                            outer.log.info("Sending interrupt to " + info.getKey().toString());
                            info.getThread().interrupt();
                        }
                    }
                    
                    outer.controller.getRemoteStatusService().sendMessage(batch.getNodeId(), "batchstop " +
                                batch.getBatchId());
                    sourceNodeId = batch.getNodeId();
                    if (batchIds.length() > 0) {
                        batchIds.append(",");
                    }
                    batchIds.append(batch.getBatchId());
                }
            }
            
            if (totalBatches > 1) {
                mainWindow.updateIgnoredBatchesProgress(engineName, batchNumber, totalBatches);    
            }
            
        }
        
        // One event covers the whole run. Its source node is that of the last ignored batch, and
        // its ids are comma-joined, e.g. "12,15". The event is added even when nothing was
        // ignored, with an empty id list.
        String userId = outer.controller.getConsoleUser().getUserId();
        Node identity = outer.controller.getSymmetricEngine().getNodeService().findIdentity();
        outer.controller.getConsoleEventService().addEvent(
                new ConsoleEvent(userId, "Ignore incoming batch", identity.getNodeId(), identity.getNodeId(), sourceNodeId, batchIds.toString()));
                
        return null;
    }

    @Override
    public void doUI(Object data) {
        
        outer.batchGrid.deselectAll();
        
        outer.refreshData(true);

    } 
}
