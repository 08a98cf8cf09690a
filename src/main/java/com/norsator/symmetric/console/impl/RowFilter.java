/*
 * Narrows a compare request's staged row file to the rows whose primary keys fall inside the chunk
 * ranges named in the status's chunk diff list. filterRows loads the finished "chunk" resource and
 * picks ranges from the comma-separated list. It then streams the "row" resource through
 * copyRowsInChunks into a new "row-filtered" resource and appends its own timing stats. The walk
 * only moves forward through rows and ranges, so both must be in the same ascending key order. A
 * source side with no usable chunk file updates the table status instead.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the unfiltered row data file and removes the rows that are outside of the chunk ranges
 * listed in the chunk diff list.
 */
public class RowFilter extends AbstractCompareService {

    final protected Logger log = LoggerFactory.getLogger(RowFilter.class);

    public RowFilter(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
    }

    /**
     * isSource chooses which status timing field is set, whether "B"/"E" markers are honoured and
     * whether a missing chunk file updates the status; any IOException is rethrown as IoException.
     */
    public void filterRows(CompareTableStatus status, boolean isSource, ProcessInfo processInfo) {

        IStagedResource resourceChunks = findResource(status, "chunk");

        // A chunk file that is absent or not yet DONE is handled like a missing one.
        if (resourceChunks != null && resourceChunks.exists()
                && resourceChunks.getState() == IStagedResource.State.DONE) {

            processInfo.setStatus(ProcessInfo.ProcessStatus.EXTRACTING);

            List<ChunkRange> chunks = new ArrayList<ChunkRange>();
            try {
                List<ChunkRange> allChunks = new ArrayList<ChunkRange>();
                ChunkRange.readChunkFile(resourceChunks, allChunks, null);

                // Diff list numbers are 1-based, so offset -1 maps "1" to allChunks[0]. On the
                // source, "B" adds the first range and raises offset, so later numbers shift one
                // range further: "B,1,3" picks ranges 0, 1 and 3, while "1,3" picks 0 and 2. "E"
                // adds the last range and leaves offset alone; the target side ignores both
                // markers.
                int offset = -1;
                for (String chunkItem : status.getChunkDiffList().split(",")) {
                    try {
                        int chunkNum = Integer.parseInt(chunkItem);
                        // A number past the end of allChunks raises IndexOutOfBoundsException,
                        // which this catch does not handle.
                        chunks.add(allChunks.get(chunkNum+offset));
                    } catch (NumberFormatException e) {
                        if (isSource) {
                            // Add beginning or end of table ranges as chunks
                            if (chunkItem.equals("B")) {
                                chunks.add(allChunks.get(0));
                                offset += 1;
                            } else if (chunkItem.equals("E")) {
                                chunks.add(allChunks.get(allChunks.size()-1));
                            }
                        }
                    }
                }

            } catch (IOException e) {
                throw new IoException(e);
            }

            log.info("Filtering rows by {} chunks for compare request {}", chunks.size(),
                    status.getNodeCompareIdStep());

            IStagedResource resourceIn = findResource(status, "row");
            IStagedResource resourceOut = createResource(status, "row-filtered");

            long ts = System.currentTimeMillis();
            long rowFilterMillis = 0l;
            long count = 0;

            try (CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(resourceIn
                    .getInputStream()));
                    CsvWriter writer = new CsvWriter(resourceOut.getOutputStream(), ',', Charset
                            .defaultCharset())) {

                // The count covers data rows both skipped and kept, up to where the walk stopped.
                count = copyRowsInChunks(reader, writer, chunks, processInfo);

                rowFilterMillis = System.currentTimeMillis() - ts;

                // write then writeRecord put the label and values in one record, e.g.
                // "stats_columns,sourceRowFilterMillis" then "stats,1234", after any stats lines
                // copied from the input.
                writer.write("stats_columns");
                if (isSource) {
                    status.setSourceRowFilterMillis(rowFilterMillis);
                    writer.writeRecord(new String[] { "sourceRowFilterMillis" });
                    writer.write("stats");
                    writer.writeRecord(new String[] { String.valueOf(status
                            .getSourceRowFilterMillis()) });
                } else {
                    status.setTargetRowFilterMillis(rowFilterMillis);
                    writer.writeRecord(new String[] { "targetRowFilterMillis" });
                    writer.write("stats");
                    writer.writeRecord(new String[] { String.valueOf(status
                            .getTargetRowFilterMillis()) });
                }

            } catch (IOException e) {
                throw new IoException(e);
            } finally {
                // The streams are already closed by the try; the resources are also closed here,
                // even when copying failed.
                resourceIn.close();
                resourceOut.close();
            }

            // Reached only when no exception was thrown, so a failed filter never leaves the
            // output marked DONE.
            resourceOut.setState(IStagedResource.State.DONE);

            log.info("Filtered {} rows for compare request {} in {} seconds", count,
                    status.getNodeCompareIdStep(), rowFilterMillis / 1000);

        } else {
            log.warn("Compare request {} is missing chunk file to filter rows",
                    status.getNodeCompareIdStep());
            // Update status to C if this is source chunk missing
            if (isSource) {
                // Only the source side records this outcome on the status; a target side with no
                // chunk file just logs the warning.
                status.setLevel("C");
                status.setStatus("NE");
                compareService.updateCompareTableStatus(status);
            }
        }

    }

    /**
     * Merges the sorted row stream with the sorted chunk list, writing rows inside a range and
     * dropping rows before it, and returns how many data rows were read.
     */
    protected long copyRowsInChunks(CsvReader reader, CsvWriter writer, List<ChunkRange> chunks,
            ProcessInfo processInfo) throws IOException {

        long count = 0;

        Comparator<String[]> comparator = new StartIndexComparator(0);

        Iterator<ChunkRange> iterator = chunks.iterator();
        // With an empty chunk list, chunk is null, the main loop never runs and only stats lines
        // are copied below.
        ChunkRange chunk = (iterator.hasNext() ? iterator.next() : null);

        reader.readRecord();
        String[] tokens = reader.getValues();

        boolean foundStats = false;

        while (tokens.length != 0 && chunk != null) {
            // Data lines carry a marker in column 0 and a value in column 1; the primary key
            // values start at index 2.
            if (tokens.length > 2 && (tokens[0].equals("cs") ||
                    tokens[0].equals("if"))) {

                String[] pkValues = ArrayUtils.subarray(tokens, 2, tokens.length);

                // The row key is compared against both range bounds with StartIndexComparator(0),
                // so each row needs two comparisons per range it is tested against.
                int compareStart = Objects.compare(pkValues, chunk.getStartPkValues(), comparator);
                int compareEnd = Objects.compare(pkValues, chunk.getEndPkValues(), comparator);

                if (compareStart < 0) {
                    // Begin row before chunk range. Skip these rows
                    reader.readRecord();
                    tokens = reader.getValues();
                    count++;
                    processInfo.incrementCurrentDataCount();
                } else if (compareEnd <= 0) {
                    // Row is before or equal to the end of chunk range. Keep these rows.
                    writer.writeRecord(tokens);
                    reader.readRecord();
                    tokens = reader.getValues();
                    count++;
                    processInfo.incrementCurrentDataCount();

                    // A row equal to the range end is kept and closes the range, so the next row
                    // is tested against the following range.
                    if (compareEnd == 0) {
                        // Row is the last row within chunk range. Move to next mini chunk.
                        chunk = (iterator.hasNext() ? iterator.next() : null);
                    }
                } else {
                    // Row is after chunk range. Move to next mini chunk.
                    chunk = (iterator.hasNext() ? iterator.next() : null);
                }

            } else {
                // Non-data lines are dropped unless they are stats lines; this branch does not
                // count rows.
                if (tokens[0].equals("stats_columns")
                        || tokens[0].equals("stats")) {
                    // Keep these lines even if they are after the chunk range.
                    writer.writeRecord(tokens);
                    foundStats = true;
                }
                reader.readRecord();
                tokens = reader.getValues();
            }
        }

        // Copy remaining stats lines if they were not reached while walking the chunk ranges
        if (!foundStats) {
            // Runs only if the walk ended before reaching a stats line, either because the ranges
            // ran out or because there were none, and scans the rest of the file for stats lines.
            while (tokens.length > 0) {
                if (tokens[0].equals("stats_columns")
                        || tokens[0].equals("stats")) {
                    // Keep these lines even if they are after the chunk range.
                    writer.writeRecord(tokens);
                }
                reader.readRecord();
                tokens = reader.getValues();
            }
        }

        return count;
    }

}
