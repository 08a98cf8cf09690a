/*
 * Holds a list of outgoing batches and a list of incoming batches so both can be passed around as
 * one value. The lists are plain mutable fields with getters and setters.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;

public class BatchErrorHolder implements Comparable<Object> {
    
    List<OutgoingBatch> outgoingBatches;
    List<IncomingBatch> incomingBatches;
    
    /**
     * Starts with two empty lists, so the getters return null only if a setter or the other
     * constructor passes null.
     */
    public BatchErrorHolder() {
        outgoingBatches = new ArrayList<>();
        incomingBatches = new ArrayList<>();
    }
    
    /**
     * Keeps the given lists by reference, so changes made through the caller's lists are seen here
     * and the other way round.
     */
    public BatchErrorHolder(List<OutgoingBatch> outgoingBatch, List<IncomingBatch> incomingBatch) {
        this.outgoingBatches = outgoingBatch;
        this.incomingBatches = incomingBatch;
    }
    
    public List<OutgoingBatch> getOutgoingBatches() {
        return outgoingBatches;
    }
    
    public void setOutgoingBatches(List<OutgoingBatch> outgoingErrors) {
        this.outgoingBatches = outgoingErrors;
    }
    
    public List<IncomingBatch> getIncomingBatches() {
        return incomingBatches;
    }
    
    public void setIncomingBatches(List<IncomingBatch> incomingErrors) {
        this.incomingBatches = incomingErrors;
    }
    
    /**
     * Returns 0 for every argument, so any two holders rank equal when sorted.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
