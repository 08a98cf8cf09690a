/*
 * Shared constants for the compare handlers: status and level codes, staged resource names, and
 * markers read from row and chunk files.
 */
package com.norsator.symmetric.console.impl;

public class CompareConstants {

    private CompareConstants() {

    }

    public static final byte[] EMPTY_BYTES = new byte[0];

    public static final int MAX_CHUNK_ROWS = 200;

    public static final int MAX_CHUNK_SIZE = 200000000;

    /**
     * Upper bound on the numbered repair attempt resources the repair handler walks through.
     */
    public static final int MAX_REPAIR_ATTEMPTS = 10;

    /**
     * Separator between entries of the chunk diff list.
     */
    public static final char COMMA_CHAR = ',';

    /**
     * Level codes stored on the status: the chunk step sets LEVEL_ROW or LEVEL_CHUNK, and the row
     * step sets LEVEL_FIELD.
     */
    public static final String LEVEL_TABLE = "T";

    public static final String LEVEL_CHUNK = "C";

    public static final String LEVEL_ROW = "R";

    public static final String LEVEL_FIELD = "F";

    /**
     * Status codes stored on the compare status and checked with equals by the handlers.
     */
    public static final String STATUS_REQUESTED = "RQ";

    public static final String STATUS_NEEDS_REPAIR = "NE";

    public static final String STATUS_SELECTED = "SE";

    public static final String STATUS_FINISHED = "FI";

    public static final String STATUS_COMPLETE = "CO";

    public static final String STATUS_OK = "OK";

    public static final String STATUS_CANCELLED = "CA";

    public static final String PIPE_SEPARATOR = "|";

    /**
     * Staged resource names; a copy pulled from the other node is stored under the same name plus
     * REMOTE_SUFFIX.
     */
    public static final String TABLE_RESOURCE_NAME = "table";

    public static final String ROW_UNSORTED_RESOURCE = "row-unsorted";

    public static final String ROW_FILTERED_RESOURCE = "row-filtered";

    public static final String ROW_RESOURCE = "row";

    public static final String CHUNK_RESOURCE = "chunk";

    public static final String REPAIR_RESOURCE = "repair";

    public static final String REMOTE_SUFFIX = "-remote";

    /**
     * First token of a row record: a data row, or a row whose checksum mismatch is ignored.
     */
    public static final String DATA_ROW_MARKER = "cs";

    public static final String IGNORE_ROW_MARKER = "if";

    public static final String CRC_PURE_JAVA = "PureJavaCrc32";

    public static final String CHECKSUM_ADLER32 = "Adler32";

    public static final String CHECKSUM_XXHASH32 = "XXHash32";

    public static final String CHECKSUM_CRC32 = "CRC32";

    public static final String SOURCE_NODE_ID_KEY = "sourceNodeId";

    public static final String COMPARE_ID_KEY = "compareId";

    public static final String STEP_NUM_KEY = "stepNum";

    public static final String LEVEL_KEY = "level";

    public static final String DOWNLOAD_ACTION = "download";

    /**
     * Diff list entries for a local chunk with no remote match, placed before or after the end of
     * the remote list.
     */
    public static final String DIFF_MARK_BEGIN = "B";

    public static final String DIFF_MARK_END = "E";

}
