/*
 * A plain mutable holder that pairs an outgoing and an incoming batch with a log summary for each
 * direction. It has no logic: each field starts null and changes only through its setter or direct
 * access, so callers must check for null on any side they did not fill. The fields are
 * package-private, so code in the same package can also reach them directly.
 */
package com.norsator.symmetric.console.ui.common;

import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.util.LogSummary;

public class BatchSummaryHolder {

    OutgoingBatch outgoingBatch;

    IncomingBatch incomingBatch;

    LogSummary outgoingLogSummary;

    LogSummary incomingLogSummary;

    public OutgoingBatch getOutgoingBatch() {
        return outgoingBatch;
    }

    public void setOutgoingBatch(OutgoingBatch outgoingBatch) {
        this.outgoingBatch = outgoingBatch;
    }

    public IncomingBatch getIncomingBatch() {
        return incomingBatch;
    }

    public void setIncomingBatch(IncomingBatch incomingBatch) {
        this.incomingBatch = incomingBatch;
    }

    public LogSummary getOutgoingLogSummary() {
        return outgoingLogSummary;
    }

    public void setOutgoingLogSummary(LogSummary outgoingLogSummary) {
        this.outgoingLogSummary = outgoingLogSummary;
    }

    public LogSummary getIncomingLogSummary() {
        return incomingLogSummary;
    }

    public void setIncomingLogSummary(LogSummary incomingLogSummary) {
        this.incomingLogSummary = incomingLogSummary;
    }

}
