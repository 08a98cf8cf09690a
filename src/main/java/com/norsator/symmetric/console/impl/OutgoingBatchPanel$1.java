package com.norsator.symmetric.console.impl;

import java.util.Set;

import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IOutgoingBatchService;

import com.norsator.symmetric.console.ui.common.WorkerDialog;

class OutgoingBatchPanel$1 implements WorkerDialog.Worker<Object> {
	  final OutgoingBatchPanel panel;

	    OutgoingBatchPanel$1(final OutgoingBatchPanel panel) {
	        this.panel = panel;
	    }

	    @Override
	    public Object doWork() {
	        Set<OutgoingBatch> set = panel.batchGrid.getSelectedItems();
	        IOutgoingBatchService batchService = panel.controller.getSymmetricEngine().getOutgoingBatchService();
	        for (OutgoingBatch batch : set) {
	            try {
	                if (batch != null) {
	                    // Re-read the batch so the resend uses its stored state; a batch no longer
	                    // found is skipped.
	                    batch = batchService.findOutgoingBatch(batch.getBatchId(), batch.getNodeId());
	                    if (batch != null) {
	                        IDataService ds = panel.controller.getSymmetricEngine().getDataService();
	                        ds.resendBatchAsReload(batch.getBatchId(), batch.getNodeId());
	                    }
	                }
	            } catch (Exception e) {
	                // A failure is logged and reported for that batch only, and the loop goes on
	                // with the remaining selections.
	                panel.log.error(e.getMessage(), e);
	                panel.notification("%s", "Failed to resend batch as reload.  Please check the log file for more details.");
	            }
	        }

	        return null;
	    }

	    @Override
	    public void doUI(Object data) {
	        // Clears the selection and refreshes so the grid shows the state after the resend.
	        panel.batchGrid.deselectAll();
	        panel.refreshBatches(true);
	    }
}
