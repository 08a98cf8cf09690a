/*
 * Runs the outgoing batch extraction on its own thread and writes the extracted text into a pipe.
 * BatchWindow's download handler reads the other end of that pipe. Try-with-resources closes the
 * writer, and with it the pipe, when extraction ends or fails.
 */
package com.norsator.symmetric.console.impl;

import java.io.PipedOutputStream;
import java.io.PrintWriter;

class BatchExtractThread extends Thread {
    final PipedOutputStream out;

    final BatchWindow batchWindow;

    BatchExtractThread(final BatchWindow batchWindow, String name, final PipedOutputStream out) {
        super(name);
        this.batchWindow = batchWindow;
        this.out = out;
    }

    @Override
    public void run() {
        try (PrintWriter writer = new PrintWriter(out)) {
            batchWindow.controller.getSymmetricEngine().getDataExtractorService()
                    .extractOnlyOutgoingBatch(batchWindow.batch.getNodeId(), batchWindow.batch.getBatchId(),
                            writer);
        }
    }
}
