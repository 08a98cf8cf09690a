package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.microsoft.azure.documentdb.repackaged.com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds a staged file to the data loader as if it were an incoming transport, so the loader reads
 * the stage through openReader.
 */
public class StagedDataTransport implements ChunkExtractCallback, IIncomingTransport {

    protected final Logger log = LoggerFactory.getLogger(StagedDataTransport.class);

    protected IStagedResource stagedResource;
    
    protected BufferedReader reader;
    
    protected int loadCount;
    protected int errorCount;

    @Override
    public void extract(ISymmetricEngine engine, CompareTableStatus status, ProcessInfo processInfo,
            IStagedResource resource, IStagedResource nextResource, int attemptCount) throws IOException {        
        // Must be set before the load starts, because openReader reads from this field.
        stagedResource = resource;
        status.setErrorFlag(false);
        status.setErrorMessage(null);
        Node sourceNodeId = engine.getNodeService().findNode(status.getSourceNodeId());   
        try {
            engine.getDataLoaderService().loadDataFromTransport(processInfo, sourceNodeId, this);
            loadCount++;
        } catch (IOException e) {
            // Before the tenth attempt, the failed file is copied into nextResource and marked
            // done so it can be tried again. From the tenth attempt on, no copy is made, but the
            // error is still counted and rethrown.
            if (attemptCount < 10) {
                nextResource.getOutputStream().close();
                Files.copy(resource.getFile(), nextResource.getFile());
                nextResource.setState(IStagedResource.State.DONE);
            }                
            errorCount++;
            throw e;
        } finally {
            resource.close();
            nextResource.close();
        }      
    }

    @Override
    public int getFirstIndex() {
        // Counts every readLine call, including the last one that returns null, plus one for each
        // completed load.
        return loadCount;
    }

    @Override
    public int getLastIndex() {
        return errorCount;
    }

    public BufferedReader openReader() throws IOException {
        reader = new BufferedReader(new InputStreamReader(stagedResource.getInputStream())) {
            @Override
            public String readLine() throws IOException {
                // Counted before reading, so the end-of-stream call is counted too.
                loadCount++;
                return super.readLine();
            }            
        };
        return reader;
    }

    @Override
    public InputStream openStream() throws IOException {
        return null;
    }

    @Override
    public void close() {
        // An IOException on close is ignored.
        try {
            reader.close();
        } catch (IOException e) {
        }
    }

    public boolean isOpen() {
        return false;
    }

    public String getRedirectionUrl() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }
}
