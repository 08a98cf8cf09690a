package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.Checksum;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given the row data from one side of the comparison, chunks the data. Chunking consists of 
 * creating another CSV file with the checksum of chunk followed by the PK values of the first 
 * and last rows of the chunk.
 * <p>
 * If a list of chunks from the other side of the comparison is provided, then the remote 
 * chunk data is used to define the chunks.  This is only done on the side that receives 
 * the remote chunk data.
 * @see ChunkRange
 *
 */
public class CompareChunker extends AbstractCompareService {

    final protected Logger log = LoggerFactory.getLogger(CompareChunker.class);
    
    protected RowExtractor extractor;
    
    public CompareChunker(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.extractor = new RowExtractor(engine, compareService);
    }

    /**
     * Reads this side's sorted "row" file and writes a "chunk" file of records ("cs", checksum,
     * start PK values, end PK values), followed by a stats_columns/stats pair. The chunk file is
     * marked DONE only when writing finished without an IOException.
     */
    public void chunk(CompareTableStatus status, List<ChunkRange> remoteChunks, 
            boolean isSource, ProcessInfo processInfo) {
        
        processInfo.setStatus(ProcessStatus.PROCESSING);

        /*
         * If the row data from this side hasn't been extracted yet, then extract it first, 
         * then re-read the row data.
         */
        IStagedResource resourceIn = findResource(status, "row");
        // A row file that is missing, not on disk or not yet DONE cannot be used. The extractor
        // sets DONE only after sorting and appending stats, so a half-written file leads to a
        // fresh extract.
        if (resourceIn == null || !resourceIn.exists() || resourceIn.getState() != State.DONE) {
            extractor.extractRows(status, isSource, processInfo);
            // Reset counter for row chunking
            resourceIn = findResource(status, "row");
            // Extraction advanced the data count, so it is zeroed here and chunking progress
            // starts from zero again.
            processInfo.setCurrentDataCount(0);
            processInfo.incrementBatchCount();
        }
        
        String tableName = isSource ? status.getSourceTableName() : status.getTargetTableName();
        IStagedResource resourceOut = createResource(status, "chunk");
        long rowCount = isSource ? status.getSourceRowCount() : status.getTargetRowCount();
        long chunkSize = getChunkSize(rowCount);
        long ts = System.currentTimeMillis();
        long count = 0;
        long chunkMillis = 0;

        log.info("Chunking compare request {} for table {} using chunk size {}", 
                status.getNodeCompareIdStep(), tableName, chunkSize);
        
        try (CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(resourceIn.getInputStream()));
                CsvWriter writer = new CsvWriter(resourceOut.getOutputStream(), ',', Charset.defaultCharset())){
            
            Checksum checksum = getChecksumAlgo(status.getCompareRequest());
            // Null or empty remote chunks mean this side sets its own boundaries. Otherwise the
            // remote boundaries are followed, so both sides produce ranges that can be compared.
            if (remoteChunks != null && remoteChunks.size() > 0) {
                count = chunkRowsWithRemote(reader, writer, checksum, chunkSize, remoteChunks, processInfo);
            } else {
                count = chunkRows(reader, writer, checksum, chunkSize, processInfo);
            }
            
            chunkMillis = System.currentTimeMillis() - ts;
            if (isSource) {
                status.setSourceChunkMillis(chunkMillis);
            } else {
                status.setTargetChunkMillis(chunkMillis);
            }

            /*
             * Write chunk stats at the end of the file
             */
            writer.write("stats_columns");
            if (isSource) {
                writer.writeRecord(new String[] { "sourceChunkMillis" });
            } else {
                writer.writeRecord(new String[] { "targetChunkMillis" });
            }
            writer.write("stats");
            if (isSource) {
                writer.writeRecord(new String[] { 
                        String.valueOf(status.getSourceChunkMillis()) });
            } else {
                writer.writeRecord(new String[] { 
                        String.valueOf(status.getTargetChunkMillis()) });
            }

        } catch (IOException e) {
            throw new IoException(e);
        } finally {
            resourceIn.close();
            resourceOut.close();
        }
        
        // Not reached when an IOException was thrown, so a partial chunk file is never marked
        // finished.
        resourceOut.setState(State.DONE);

        log.info("Chunked {} rows for compare request {} for table {} in {} seconds", 
                count, status.getNodeCompareIdStep(), 
                tableName, chunkMillis/1000);

    }

    /**
     * Chunk the rows in the current data, using local chunking.  
     */
    protected long chunkRows(CsvReader reader, CsvWriter writer, Checksum checksum,
            long maxChunkSize, ProcessInfo processInfo) throws IOException {
        
        long count = 0;        
        long chunkCount = 1;
        long currentChunkSize = 0;
        String[] startTokens = null;
        String[] lastTokens = null;
        // Rows marked "if" (inflight) and the stats records appended by the extractor do not start
        // with "cs", so they are neither checksummed nor counted.
        while(reader.readRecord()) {
            String[] tokens = reader.getValues();
            /*
             * Only consider checksummed rows
             */
            if (tokens[0].equals("cs")) {
                updateChecksum(checksum, tokens[1]);
                // Full chunks are emitted only while fewer than 200 have been written. After the
                // 199th, currentChunkSize grows past maxChunkSize and never equals it again, so
                // every remaining row lands in one final chunk. Example: maxChunkSize 10 and 5000
                // rows give 199 chunks of 10 and a last chunk of 3010 rows.
                if (++currentChunkSize == maxChunkSize && chunkCount < 200L) {
                    // Index 2 skips the "cs" marker and the row checksum, so only PK values are
                    // written as the range bounds.
                    writeChunk(writer, checksum, startTokens, tokens, 2);
                    checksum.reset();
                    chunkCount++;
                    currentChunkSize = 0;
                } else {
                    if (currentChunkSize == 1) {
                        // Save the first row values of the chunk
                        startTokens = tokens;
                    }
                }
                count++;
                processInfo.incrementCurrentDataCount();
                lastTokens = tokens;
            }
        }
        // Flushes the trailing partial chunk, which after the 200-chunk cap also holds all
        // overflow rows. An input without any "cs" rows writes no chunk.
        if (currentChunkSize > 0) {
           writeChunk(writer, checksum, startTokens, lastTokens, 2);
        }
        return count;
    }

    /**
     * Chunk the rows of data, using the remote chunks to define the breaks.  
     * The local data will then be chunked into sub-chunks using the remote 
     * chunks to define them.
     * <p>
     * This implementation assumes the data and chunks are both sorted by
     * the primary key values.  
     */
    protected long chunkRowsWithRemote(CsvReader reader, CsvWriter writer, Checksum checksum,
            long maxChunkSize, List<ChunkRange> remoteChunks, ProcessInfo processInfo) throws IOException {
        
        // pkValues already have the marker and checksum stripped, so comparison starts at index 0.
        // The row file was sorted with StartIndexComparator(2) over whole records, so both orders
        // begin at the first PK column.
        Comparator<String[]> comparator = new StartIndexComparator(0);
        
        Iterator<ChunkRange> iterator = remoteChunks.iterator();
        ChunkRange chunk = iterator.hasNext() ? iterator.next() : null;

        String[] extraChunkStartPkValues = null;
        String[] extraChunkEndPkValues = null;
        
        // The loop below treats an empty token array as the end of the input.
        reader.readRecord();
        String[] tokens = reader.getValues();
        int compare;
        boolean inChunk = false;
        long count = 0;

        // Runs until the input yields an empty record and every remote chunk has been consumed.
        while (!(tokens.length == 0 && chunk == null)) {
            
            if (tokens.length == 0) {
                // The local rows ran out while remote chunks remain: each is closed with what it
                // holds, so the rows it lacks show up as missing.
                if (extraChunkStartPkValues != null) {
                    writeChunk(writer, checksum, extraChunkStartPkValues, extraChunkEndPkValues, 0);
                    extraChunkStartPkValues = null;
                }
                writeChunk(writer, checksum, chunk.getStartPkValues(), chunk.getEndPkValues(), 0);
                checksum.reset();
                chunk = iterator.hasNext() ? iterator.next() : null;
                continue;
            }

            /*
             * Only consider checksummed rows
             */
            if (tokens.length <= 2 || !tokens[0].equals("cs")) {
                reader.readRecord();
                tokens = reader.getValues();
                continue;
            }
            
            String[] pkValues = ArrayUtils.subarray(tokens, 2, tokens.length);

            if (inChunk) {
                compare = Objects.compare(pkValues, chunk.getEndPkValues(), comparator);
                // If the row equals the end bound, it is added and the chunk is closed. If it is
                // greater, the chunk is closed without consuming the row, and the row is then
                // tested against the next chunk's start.
                if (compare <= 0) {
                    // write to the chunk
                    updateChecksum(checksum, tokens[1]);
                    reader.readRecord();
                    tokens = reader.getValues();
                    count++;
                    processInfo.incrementCurrentDataCount();
                }
                if (compare >= 0) {
                    // close the chunk
                    writeChunk(writer, checksum, chunk.getStartPkValues(), chunk.getEndPkValues(), 0);
                    checksum.reset();
                    chunk = iterator.hasNext() ? iterator.next() : null;
                    inChunk = false;
                }
            } else {
                // are we starting a new chunk ??
                compare = chunk == null ? -1 : Objects.compare(pkValues, chunk.getStartPkValues(), comparator);
                // Rows sorting before the current remote start, or after the last remote chunk,
                // have no remote counterpart. They are merged into one "extra" range per gap, and
                // no checksum is accumulated for them.
                if (compare < 0) {
                    // Outside the current range, save the "extra" PK values for later
                    if (extraChunkStartPkValues == null) {
                        extraChunkStartPkValues = pkValues;
                    } 
                    extraChunkEndPkValues = pkValues;
                    // Nothing to write, just keep going
                    reader.readRecord();
                    tokens = reader.getValues();
                    count++;
                    processInfo.incrementCurrentDataCount();
                } else {
                    // We're in a chunk, so don't read the next row
                    inChunk = true;
                    // Flushing the extras before the chunk starts keeps the output records in PK
                    // order.
                    if (extraChunkStartPkValues != null) {
                        // write the "extras" from outside the current range
                        writeChunk(writer, checksum, extraChunkStartPkValues, extraChunkEndPkValues, 0);
                        extraChunkEndPkValues = null;
                        extraChunkStartPkValues = null;
                    }
                }
            }
        }

        // Write out any extras beyond the last range
        if (extraChunkStartPkValues != null) {
            writeChunk(writer, checksum, extraChunkStartPkValues, extraChunkEndPkValues, 0);
        }

        return count;

    }

    /**
     * Start and end PK values are not delimited from each other, so a reader splits the record by
     * PK column count. With a two-column PK a record has 6 fields.
     */
    protected void writeChunk(CsvWriter writer, Checksum checksum, String[] startPkValues, String[] endPkValues, int pkValuesIndex) throws IOException {
        writer.write("cs");
        writer.write(String.valueOf(checksum.getValue()));
        writePkValues(writer, startPkValues, pkValuesIndex);
        writePkValues(writer, endPkValues, pkValuesIndex);
        writer.endRecord();
    }

    protected void writePkValues(CsvWriter writer, String[] tokens, int index)
            throws IOException {
        for (int i=index ; i < tokens.length; i++) {
            writer.write(tokens[i]);
        }
    }
}
