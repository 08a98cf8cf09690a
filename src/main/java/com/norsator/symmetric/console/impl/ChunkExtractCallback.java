package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.IOException;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;

/**
 * Extracts chunks for a compare request. The counts of applied and rejected rows or statements
 * are returned by getAppliedCount() and getRejectedCount().
 */
public interface ChunkExtractCallback {
    /**
     * IOException from reading or writing the staged chunk and row resources is passed up for the
     * caller to handle.
     */
    public void extract(ISymmetricEngine engine, CompareTableStatus status, ProcessInfo processInfo, 
            IStagedResource resource, IStagedResource nextResource, int attemptCount) throws IOException;
    
    public int getAppliedCount();
    
    public int getRejectedCount();
}
