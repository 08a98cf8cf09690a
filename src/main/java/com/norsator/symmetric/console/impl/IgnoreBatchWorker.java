/*
 * Ignores an outgoing batch for a BatchWindow through a WorkerDialog. doWork re-reads the batch
 * into the window's batch field. When the batch exists with a status other than OK, it sets the
 * batch to ignored without error, saves it, interrupts local processes working on it other than
 * initial load extract jobs, and sends a batchstop message to its node. A console event is
 * recorded after the attempt. doUI expects the Boolean error flag that doWork returns; it closes
 * the window and notifies on failure.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;

import java.util.List;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.WorkerDialog;

class IgnoreBatchWorker implements WorkerDialog.Worker {

    /**
     * Shared with the window: this worker overwrites its batch field and uses its controller and
     * log.
     */
    final BatchWindow batchWindow;

    IgnoreBatchWorker(final BatchWindow batchWindow) {
        this.batchWindow = batchWindow;
    }

    public Boolean runIgnoreBatch() {
        IOutgoingBatchService batchService = batchWindow.controller.getSymmetricEngine().getOutgoingBatchService();
        // Stays empty when nothing was ignored, so the event then has an empty source node.
        String sourceNodeId = "";
        boolean error = false;
        // Kept for the console event, because the re-read below leaves null when the batch is gone.
        long batchId = batchWindow.batch.getBatchId();
        try {
            batchWindow.batch = batchService
                    .findOutgoingBatch(batchWindow.batch.getBatchId(), batchWindow.batch.getNodeId());
            // A batch that is gone or already OK is left as is, and no error is reported.
            if (batchWindow.batch != null
                    && batchWindow.batch.getStatus() != AbstractBatch.Status.OK) {
                batchWindow.log.info("Ignoring outgoing batch " + batchWindow.batch.getBatchId());

                batchWindow.batch.setStatus(AbstractBatch.Status.IG);
                batchWindow.batch.setErrorFlag(false);
                batchService.updateOutgoingBatch((OutgoingBatch) batchWindow.batch);

                List<ProcessInfo> infos = batchWindow.controller.getSymmetricEngine().getStatisticManager()
                        .getProcessInfos();
                for (ProcessInfo info : infos) {
                    // A process matches on current batch id and target node; initial load extract
                    // jobs are left running.
                    if (info.getCurrentBatchId() == batchWindow.batch.getBatchId()
                            && info.getTargetNodeId().equals(batchWindow.batch.getNodeId())
                            && !info.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                        batchWindow.log.info("Sending interrupt to " + info.getKey().toString());
                        info.getThread().interrupt();
                    }
                }

                batchWindow.controller
                        .getRemoteStatusService()
                        .sendMessage(batchWindow.batch.getNodeId(),
                                "batchstop " + batchWindow.batch.getBatchId());
                sourceNodeId = batchWindow.batch.getNodeId();
            }
        } catch (Exception e) {
            batchWindow.log.error(e.getMessage(), e);
            error = true;
        }

        // Recorded whether or not the ignore succeeded, using the id saved before the re-read.
        String userId = batchWindow.controller.getConsoleUser().getUserId();
        Node identity = batchWindow.controller.getSymmetricEngine().getNodeService().findIdentity();
        batchWindow.controller.getConsoleEventService().addEvent(new ConsoleEvent(userId,
                "Ignore outgoing batch", identity.getNodeId(), identity.getNodeId(), sourceNodeId,
                String.valueOf(batchId)));

        return error;
    }

    public void finishIgnoreBatch(Boolean error) {
        batchWindow.close();
        // The window closes in both cases; only a failure adds a notification.
        if (error) {
            CommonUiUtils.notify(
                    "Failed to mark batch as ignored.  Please check the log file for more details.");
        }
    }

    @Override
    public void doUI(Object error) {
        finishIgnoreBatch((Boolean) error);
    }

    @Override
    public Object doWork() {
        return runIgnoreBatch();
    }
}
