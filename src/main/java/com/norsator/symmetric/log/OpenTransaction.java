/*
 * Pairs a transaction id with the id where it started, and converts collections of these to and
 * from comma-separated id:startId text. parseMarkers returns a list in text order, and toString
 * uses the same id:startId form, so joinMarkersForLog output matches the stored text.
 */
package com.norsator.symmetric.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OpenTransaction {

    /**
     * joinMarkersForLog prints at most 19 entries, then "..." once a 20th is reached.
     */
    private static final int MAX_ELEMENTS = 20;

    private static final String DELIMITER_ENTRY = ","; // delimit 1 entry from the next

    private static final String FIELD_SEPARATOR = ":";

    private String transactionId;

    private long startId;

    public OpenTransaction(String xid, long startId) {
        this.transactionId = xid;
        this.startId = startId;
    }

    public static String serializeMarkers(Collection<OpenTransaction> markers) {
        StringBuilder sb = new StringBuilder();
        if (markers != null) {
            for (OpenTransaction marker : markers) {
                if (sb.length() != 0) {
                    sb.append(DELIMITER_ENTRY);
                }
                // E.g. tx1 started at 100 and tx2 at 250 give tx1:100,tx2:250.
                sb.append(marker.getTransactionId()).append(FIELD_SEPARATOR).append(marker.getStartId());
            }
        }

        return sb.toString();
    }

    /**
     * Null text or text without a colon gives an empty list. Each entry's second field must parse
     * as a long, or NumberFormatException escapes, and duplicate ids are all kept.
     */
    public static Collection<OpenTransaction> parseMarkers(String markers) {
        List<OpenTransaction> list = new ArrayList<OpenTransaction>();
        if (markers != null && markers.contains(FIELD_SEPARATOR)) {
            String[] entries = markers.split(DELIMITER_ENTRY);
            for (String xidDataId : entries) {
                String[] tokens = xidDataId.split(FIELD_SEPARATOR);
                list.add(new OpenTransaction(tokens[0], Long.parseLong(tokens[1])));
            }
        }
        return list;
    }

    public static <T> String joinMarkersForLog(Collection<T> logMarkers) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (T obj : logMarkers) {
            count++;
            if (count >= MAX_ELEMENTS) {
                sb.append("...");
                break;
            }

            if (count != 1) {
                sb.append(", ");
            }

            sb.append(obj.toString());

        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return transactionId + FIELD_SEPARATOR + startId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String xid) {
        this.transactionId = xid;
    }

    public long getStartId() {
        return startId;
    }

    public void setStartId(long startId) {
        this.startId = startId;
    }

}
