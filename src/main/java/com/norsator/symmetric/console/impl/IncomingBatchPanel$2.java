package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

import java.util.Set;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IDataLoaderService;

/**
 * Background worker that ignores the failing row of each selected incoming batch and sets the
 * batch back to LD with its error flag cleared.
 */
class IncomingBatchPanel$2 implements WorkerDialog.Worker<Object> {
    
    final IncomingBatchPanel outer;

    final IDataLoaderService dataLoaderService;
    
    IncomingBatchPanel$2(final IncomingBatchPanel outer,
            final IDataLoaderService dataLoaderService) {

        this.outer = outer;
        this.dataLoaderService = dataLoaderService;

    }
    
    @Override
    public Object doWork() {

        // Works on the selected objects as the grid holds them; they are not re-read first.
        Set<IncomingBatch> set = outer.batchGrid.getSelectedItems();
        for (IncomingBatch batch : set) {
            {
                boolean isLoad = batch.isLoadFlag();
                try {
                    String rowNumber;
                    // The row is the failed line number for load batches and the failed data id
                    // otherwise. The event records it as "batchId:row", e.g. "42:7".
                    if (isLoad) {
                        rowNumber = String.valueOf(batch.getFailedLineNumber());
                    } else {
                        rowNumber = String.valueOf(batch.getFailedDataId());
                    }
                    IncomingError error = dataLoaderService
                            .getCurrentIncomingError(batch.getBatchId(), batch.getNodeId());
                    if (error != null) {
                        error.setResolveIgnore(true);
                    }    
                    batch.setStatus(AbstractBatch.Status.LD);
                    batch.setErrorFlag(false);
                    // The batch is saved before the error, and the error is updated only when one
                    // was found.
                    outer.controller.getSymmetricEngine().getIncomingBatchService()
                            .updateIncomingBatch(batch);
                    if (error != null) {
                        outer.controller.getSymmetricEngine().getDataLoaderService()
                                .updateIncomingError(error);
                    }
                    String userId = outer.controller.getConsoleUser().getUserId();
                    Node identity = outer.controller.getSymmetricEngine().getNodeService().findIdentity();
                    outer.controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(userId, "Ignore row in incoming batch", identity.getNodeId(), identity.getNodeId(), 
                                    batch.getNodeId(), batch.getBatchId() + ":" + rowNumber));
                } catch (Exception ex) {
                    // A failure on one batch logs and notifies, then moves on to the next, so the
                    // message can appear once per failed batch.
                    outer.log.error(ex.getMessage(), ex);
                    outer.notification("%s", "Failed to mark all selected rows as ignored.  Please check the log file for more details.");
                }
            }
        }

        return null;
    }

    @Override
    public void doUI(Object data) {

        outer.batchGrid.deselectAll();
        
        outer.refreshData(true);

    }
}
