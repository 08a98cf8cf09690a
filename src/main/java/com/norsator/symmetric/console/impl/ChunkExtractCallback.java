package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.IOException;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;

/**
 * Extracts chunks for a compare request. The start and end indexes for the chunks being
 * processed are returned by getFirstIndex() and getLastIndex().
 */
public interface ChunkExtractCallback {
    /**
     * IOException from reading or writing the staged chunk and row resources is passed up for the
     * caller to handle.
     */
    public void extract(ISymmetricEngine engine, CompareTableStatus status, ProcessInfo processInfo, 
            IStagedResource resourceChunks, IStagedResource resourceRows, int totalThreads) throws IOException;
    
    public int getFirstIndex();
    
    public int getLastIndex();
}
