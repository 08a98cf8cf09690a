/*
 * Models a checksum chunk: the primary key values that open and close a key range, plus a checksum
 * over the rows in that range. readChunkFile streams a staged CSV resource and sorts each record
 * by its first token. "stats_columns" records supply column names, "stats" records copy values
 * into a caller map under those names, and "cs" records are split by parseChunk into ChunkRange
 * objects appended to the caller's list in file order.
 */
package com.norsator.symmetric.console.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;

public class ChunkRange {

    private String[] startPkValues;

    private String[] endPkValues;

    private long checksum;

    public ChunkRange(String[] startPkValues, String[] endPkValues, long checksum) {
        this.startPkValues = startPkValues;
        this.endPkValues = endPkValues;
        this.checksum = checksum;
    }

    public String[] getStartPkValues() {
        return startPkValues;
    }

    public String[] getEndPkValues() {
        return endPkValues;
    }

    public long getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("startPkValues", startPkValues)
                .append("endPkValues", endPkValues).append("checksum", checksum).toString();
    }

    public static void readChunkFile(IStagedResource resource, List<ChunkRange> chunks, Map<String, Object> statMap) throws IOException {
        // The reader is closed by try-with-resources and the staged resource in the finally block,
        // so both are released even when parsing throws.
        try (CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(resource.getInputStream()))) {
            String statsColumns[] = null;
            while (reader.readRecord()) {
                String tokens[] = reader.getValues();
                // Single-token records match no tag and are skipped.
                if (tokens.length > 1) {
                    // The most recent "stats_columns" record names the columns that later "stats"
                    // records use, position by position.
                    if ("stats_columns".equals(tokens[0])) {
                        statsColumns = tokens;
                    } else if ("stats".equals(tokens[0]) && statMap != null) {
                        // Index 0 holds the tag itself, so values start at 1, and each goes under
                        // the column name at the same index.
                        for (int i = 1; i < tokens.length; i++) {
                            statMap.put(statsColumns[i], tokens[i]);
                        }
                    } else if ("cs".equals(tokens[0]) && tokens.length > 2) {
                        chunks.add(parseChunk(tokens));
                    }
                }
            }
        } finally {
            resource.close();
        }
    }
    
    /**
     * Layout is tag, checksum, then start keys and end keys of equal length. For
     * ["cs","42","1","a","9","z"], pkCount is (6-2)/2 = 2, giving start [1,a], end [9,z] and
     * checksum 42. With an odd number of key tokens the integer division puts the extra value in
     * the end key. A non-numeric checksum throws NumberFormatException from Long.parseLong.
     */
    protected static ChunkRange parseChunk(String[] tokens) {
        int pkCount = (tokens.length - 2) / 2;
        int pk1Start = 2;
        int pk1End = pk1Start + pkCount;
        int pk2Start = pk1End;
        int pk2End = tokens.length;
        return new ChunkRange(ArrayUtils.subarray(tokens, pk1Start, pk1End),
                ArrayUtils.subarray(tokens, pk2Start, pk2End), Long.parseLong(tokens[1]));
    }
}
