/*
 * Holds the DataObject entries of one xid as a first-in, first-out queue, in memory until a size
 * threshold is reached and then in a staged "logminer" file with one JSON line per entry. Once
 * spilled, appends go to the end of the file and reads come from a reader. The reader keeps a
 * one-entry lookahead and a count of lines already taken. The reader and writer are never open
 * together, so each switch reopens the file, and a new reader skips the counted lines to resume
 * where reading stopped. open rebuilds a file-backed queue from a resource already staged for the
 * xid, and the standard Queue methods delegate to the append, take and peek methods.
 */
package com.norsator.symmetric.log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsator.symmetric.console.impl.DataObject;
import com.norsator.symmetric.console.impl.JsonValue2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.apache.commons.lang3.NotImplementedException;
import org.norsator.exception.IoException;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XidDataQueue implements Queue<DataObject> {
    private final static Logger log = LoggerFactory.getLogger(XidDataQueue.class);    
    
    protected IStagingManager stagingManager;
    protected String xid;
    /**
     * Used only before the spill; spillToDisk drains it, so it stays empty while usingFile is
     * true.
     */
    protected LinkedList<DataObject> memoryQueue = new LinkedList<DataObject>();
    /**
     * An append spills once the in-memory size reaches this value: with 3, the third append makes
     * the size 3 and moves all three entries to the file; with 0 or less, the first append spills.
     */
    protected int maxQueueThreshold;
    protected boolean usingFile;
    protected IStagedResource resource;
    protected BufferedWriter writer;
    protected Gson gson;
    protected BufferedReader reader;
    /**
     * Lookahead: the next file entry already read but not yet taken. It is null at end of file and
     * is also reset to null whenever a stream closes, forcing a fresh read.
     */
    protected DataObject headData;
    /**
     * Lines taken from the file so far; a newly opened reader skips this many lines, so it must
     * count only entries actually returned, never the lookahead.
     */
    protected long consumedLines;
    
    public XidDataQueue(IStagingManager stagingManager, String xid, int maxQueueThreshold) {
        this.stagingManager = stagingManager;
        this.xid = xid;
        this.maxQueueThreshold = maxQueueThreshold;
        this.gson = new GsonBuilder().registerTypeAdapter(JsonValue2.class, new JsonValue2()).create();
    }
    
    /**
     * File-mode constructor with no staging manager or threshold, so the queue never spills again.
     * consumedLines starts at 0, so reading begins at the first line.
     */
    protected XidDataQueue(IStagedResource resource, String xid) {
        this.resource = resource;
        this.xid = xid;
        this.usingFile = true;
        this.gson = new GsonBuilder().registerTypeAdapter(JsonValue2.class, new JsonValue2()).create();
    }
    
    public static XidDataQueue open(IStagingManager stagingManager, String xid) {
        XidDataQueue dataQueue = null;
        // Returns null from open when nothing is staged for this xid.
        IStagedResource resource = stagingManager.find("logminer", xid);
        if (resource != null) {
            log.info("Loading open XID {} from staging", xid);
            dataQueue = new XidDataQueue(resource, xid);
        }
        return dataQueue;
    }
            
    public boolean appendData(DataObject data) {
        if (usingFile) {
            appendLine(gson.toJson(data));
        } else {
            memoryQueue.add(data);
            // Without a staging manager the queue stays in memory however large it grows.
            if (stagingManager != null && memoryQueue.size() >= maxQueueThreshold) {
                spillToDisk();
            }
        }
        return true;
    }

    public DataObject takeData() {
        if (usingFile) {
            // A null reader means the first read since opening or since a write, so the lookahead
            // must be filled before it is handed out.
            if (reader == null) {
                loadHead();
            }
            // Trace with lines A and B: the first take loads A, counts 1, preloads B and returns
            // A. The second returns B and counts 2. A third finds no head, counts nothing and
            // returns null.
            DataObject removeData = headData;
            if (removeData != null) {
                consumedLines++;
            }
            loadHead();
            return removeData;
        } else {
            return memoryQueue.poll();
        }
    }
    
    protected void loadHead() {
        String line = readLine();
        if (line != null) {
            headData = gson.fromJson(line, DataObject.class);
        } else {
            headData = null;
        }        
    }

    public DataObject peekData() {
        if (usingFile) {
            if (reader == null) {
                loadHead();
            } 
            return headData;
        } else {
            return memoryQueue.peek();
        }
    }
    
    public boolean offerData(DataObject data) {
        return appendData(data);
    }
    
    public DataObject takeRequired() {
        DataObject data = takeData();
        if (data == null) {
            throw new NoSuchElementException();
        } else {
            return data;
        }
    }

    public DataObject peekRequired() {
        DataObject data = peekData();
        if (data == null) {
            throw new NoSuchElementException();
        } else {
            return data;
        }
    }
    
    @Override
    public void clear() {
        // Deleting the file and switching back to memory leaves an empty queue, because the memory
        // list was already drained by the spill.
        if (usingFile) {
            closeStreams();
            resource.delete();
            usingFile = false;
        } else {
            memoryQueue.clear();
        }
    }

    @Override
    public int size() {
        // the file's element count is not tracked, so report 1 while data remains and 0 otherwise
        if (usingFile) { 
            return peekData() == null ? 0 : 1;
        } else {
            return memoryQueue.size();
        }
    }

    @Override
    public boolean isEmpty() {
        if (usingFile) {
            // Like size, this may open the reader and so close the writer.
            return peekData() == null;
        } else {
            return memoryQueue.isEmpty();
        }
    }

    /**
     * Element using the element interface
     */
    @Override
    public DataObject element() {
        return peekRequired();
    }
    

    /**
     * Peek with the peek interface
     */
    @Override
    public DataObject peek() {
        return peekData();
    }

    /**
     * Poll using the poll interface
     */
    @Override
    public DataObject poll() {
        return takeData();
    }

    /**
     * Remove using the remove interface
     * Note remove here is different than remove(Object o)!!
     */
    @Override
    public DataObject remove() {
        return takeRequired();
    }

    /**
     * Offer using the offer interface
     */
    @Override
    public boolean offer(DataObject data) {
        return offerData(data);
    }

    /**
     * Add using the add interface
     */
    @Override
    public boolean add(DataObject data) {
        return appendData(data);
    }
    
    
    /**
     * All other operations, identified below, are not implemented
     */
    
    @Override 
    public boolean remove(Object o) {
        throw new NotImplementedException();
    }
    
    @Override 
    public boolean containsAll(Collection collection) {
        throw new NotImplementedException();
    }
    
    @Override 
    public boolean addAll(Collection collection) {
        throw new NotImplementedException();
    }
    
    @Override 
    public boolean removeAll(Collection collection) {
        throw new NotImplementedException();
    }
    
    @Override 
    public boolean retainAll(Collection collection) {
        throw new NotImplementedException();
    }
    
    @Override 
    public boolean contains(Object collection) {
        throw new NotImplementedException();
    }
    
    @Override 
    public Iterator<DataObject> iterator() {
        throw new NotImplementedException();
    }
    
    @Override 
    public Object[] toArray() {
        throw new NotImplementedException();
    }
    
    @Override 
    public Object[] toArray(Object[] arr) {
        throw new NotImplementedException();
    }
    
    protected void spillToDisk() {
        try {
            log.info("Swapping XID {} to disk",xid);
            // The mode flips before the file exists, so every later append goes to the file.
            usingFile = true;
            consumedLines = 0;
            resource = stagingManager.create("logminer", xid);
            resource.setState(IStagedResource.State.DONE);
            File file = resource.getFile();
            file.getParentFile().mkdirs();
            // No append flag here, so any earlier contents of the staged file are overwritten
            // before the memory entries are written.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            DataObject data = null;
            // Polling keeps insertion order in the file and empties the memory list.
            while ((data = memoryQueue.poll()) != null) {
                writer.write(gson.toJson(data));
                writer.newLine();
            } 
            writer.flush();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }
   
    protected void appendLine(String line) {
        try {
            // Closing the reader drops the lookahead without counting it, so the next read reopens
            // the file, skips consumedLines and reads that entry again.
            if (reader != null) {
                closeReader();
            }
            if (writer == null) {
                // Opens in append mode so lines written earlier, including unread ones, are kept.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resource.getFile(),true), StandardCharsets.UTF_8));
            }
            writer.write(line);
            writer.newLine();
            // Flushing after every line makes it visible to a reader opened later on the same
            // file.
            writer.flush();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }
    
    /**
     * The reader and writer are never open together: opening one closes the other. A newly opened
     * reader skips the lines already taken from the file.
     */
    protected String readLine() {
        try {
            if (writer != null) {
                closeWriter();
            }
            if (reader == null) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(resource.getFile()), StandardCharsets.UTF_8));
                // If the file holds fewer lines than the count, the extra skips return null and
                // the final read also yields null, which callers see as an empty queue.
                for (long i = 0; i < consumedLines; i++) {
                    reader.readLine();
                }
            }
            return reader.readLine();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }
    
    public void destroy() {
        closeStreams();
        // The resource is null in memory mode when no spill has happened yet.
        if (resource != null) {
            resource.delete();
        }
        usingFile = false;
    }
    
    public void closeStreams() {
        closeReader();
        closeWriter();
    }
    
    protected void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ex) {
                log.warn("Failed to close reader", ex);
            }
            reader = null;
        }
        headData = null;
    }
    
    protected void closeWriter() {
        // The if guards only the close attempt; the writer and lookahead are cleared in either
        // case.
        if (writer != null)
        try {
            writer.close();
        } catch (IOException e) {
            log.warn("Failed to close writer", e);
        }
        writer = null;
        headData = null;
    }
    
    public String getXid() {
        return xid;
    }

    @Override
    public String toString() {
        // The file path is shown only in file mode, because the resource may be null otherwise.
        return "xid=" + xid + ", maxQueueThreshold=" + maxQueueThreshold + ", usingFile="
                + usingFile + ", resource=" + (usingFile ? resource.getFile().toString() : null) + ", queue=" + memoryQueue.toString();
    }

}
