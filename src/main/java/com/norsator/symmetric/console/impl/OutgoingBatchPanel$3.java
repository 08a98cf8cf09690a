package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

import java.util.Set;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;

class OutgoingBatchPanel$3 implements WorkerDialog.Worker<Object> {
	 final OutgoingBatchPanel panel;

	    OutgoingBatchPanel$3(final OutgoingBatchPanel panel) {
	        this.panel = panel;
	    }

	    @Override
	    public Object doWork() {
	        Set<OutgoingBatch> set = panel.batchGrid.getSelectedItems();
	        for (OutgoingBatch batch : set) {
	            // Load batches report the failing line number, others the failing data id; this
	            // becomes the row part of the event.
	            boolean isLoad = batch.isLoadFlag();
	            try {
	                String rowNumber;
	                if (isLoad) {
	                    rowNumber = String.valueOf(batch.getFailedLineNumber());
	                } else {
	                    rowNumber = String.valueOf(batch.getFailedDataId());
	                }
	                // The grid's copy of the batch is saved as it is, without re-reading it from
	                // the service.
	                batch.setStatus(AbstractBatch.Status.LD);
	                batch.setErrorFlag(false);
	                panel.controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch(batch);
	                panel.controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingError(batch.getBatchId(), batch.getNodeId());
	                String userId = panel.controller.getConsoleUser().getUserId();
			        Node identity = panel.controller.getSymmetricEngine().getNodeService().findIdentity();
			        // One event per batch, with detail batchId:row, e.g. "1001:7".
			        panel.controller.getConsoleEventService().addEvent(
			                    new ConsoleEvent(userId, "Ignore row in outgoing batch", identity.getNodeId(), identity.getNodeId(), batch.getNodeId(), batch.getBatchId()+ ":" + rowNumber));
			        		                
	            } catch (Exception e) {
	                // A failure affects only this batch; the loop continues with the rest.
	                panel.log.error(e.getMessage(), e);
	                panel.notification("%s", "Failed to mark all selected rows as ignored.  Please check the log file for more details.");
	            }
	        }

	        return null;
	    }

	    @Override
	    public void doUI(Object data) {
	        panel.batchGrid.deselectAll();
	        panel.refreshBatches(true);
	    }
}
