/*
 * Feeds a staged repair file to the engine's data loader by acting both as the chunk extract
 * callback and as the incoming transport the loader reads from. extract stores the resource and
 * then hands this object to loadDataFromTransport. openReader reads that stored resource, and its
 * readLine override counts insert, update and delete lines into loadCount. On an IOException the
 * file is carried over to nextResource for another attempt until the tenth attempt, after which
 * the error is rethrown.
 */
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

public class StagedDataTransport implements ChunkExtractCallback, IIncomingTransport {

    protected final Logger log = LoggerFactory.getLogger(StagedDataTransport.class);

    /**
     * Set by extract and read by openReader, so extract has to assign it before the reader is
     * opened.
     */
    protected IStagedResource stagedResource;
    
    /**
     * Created by openReader and used by close, so openReader runs before close.
     */
    protected BufferedReader reader;
    
    /**
     * Both counters grow across calls and are never reset, so reusing an instance adds to the
     * earlier totals.
     */
    protected int loadCount;
    protected int errorCount;

    @Override
    public void extract(ISymmetricEngine engine, CompareTableStatus status, ProcessInfo processInfo,
            IStagedResource resource, IStagedResource nextResource, int attemptCount) throws IOException {        
        stagedResource = resource;
        status.setErrorFlag(false);
        status.setErrorMessage(null);
        // The source node is looked up by the status's source node id and handed to the loader.
        Node sourceNode = engine.getNodeService().findNode(status.getSourceNodeId());   
        try {
            engine.getDataLoaderService().loadDataFromTransport(processInfo, sourceNode, this);
        } catch (IOException e) {
            // Before the tenth attempt, the failed file is copied into nextResource and marked
            // done, and the error is counted as a reject, so that the caller tries it again. From
            // the tenth attempt on, no copy is made, and the error is counted and rethrown.
            errorCount++;
            if (attemptCount < 10) {
                // The output stream is opened and closed empty before Files.copy writes the failed
                // file over nextResource's file.
                nextResource.getOutputStream().close();
                Files.copy(resource.getFile(), nextResource.getFile());
                nextResource.setState(IStagedResource.State.DONE);
                status.setErrorFlag(true);
                // The message is the exception class name, plus ": " and the message when there is
                // one, for example java.io.IOException: Stream closed.
                status.setErrorMessage(e.getClass().getName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                log.warn("Failed to load repair batch for compare request {} for table {}, it will be tried again: {}",
                        status.getNodeCompareIdStep(), status.getTargetTableName(), e.getMessage());
            } else {
                throw e;
            }
        } finally {
            resource.close();
            nextResource.close();
        }      
    }

    @Override
    public int getAppliedCount() {
        // The number of insert, update and delete rows read from the staged file.
        return loadCount;
    }

    @Override
    public int getRejectedCount() {
        return errorCount;
    }

    public BufferedReader openReader() throws IOException {
        reader = new BufferedReader(new InputStreamReader(stagedResource.getInputStream())) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                // Only lines that start with the word and a comma count: insert,1,a counts, while
                // header lines such as nodeid,... and the commit line do not.
                if (line != null && (line.startsWith("insert,") || line.startsWith("update,") || line.startsWith("delete,"))) {
                    loadCount++;
                }
                return line;
            }            
        };
        return reader;
    }

    @Override
    public InputStream openStream() throws IOException {
        // No stream is offered; data reaches the loader through openReader.
        return null;
    }

    @Override
    public void close() {
        try {
            // An IOException while closing is ignored.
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
