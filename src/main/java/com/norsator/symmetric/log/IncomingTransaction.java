/*
 * Holds an incoming transaction's id, source node id and creation time, with a compact text form
 * for storing a collection of them. serializeIncoming writes entries as id:node:millis joined by
 * commas, and parseIncoming reads that back into a map keyed by transaction id; toString gives the
 * same id:node:millis form. Equality and hashing use only id and node, so the time never affects
 * matching.
 */
package com.norsator.symmetric.log;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/*
   Tracks an incoming transaction by its id and source node, with the time it was recorded.
*/
public class IncomingTransaction {

    /**
     * joinIncomingForLog stops on the 20th element: 25 elements print the first 19 joined by ", "
     * and then "..." with no separator before it.
     */
    private static final int MAX_ELEMENTS = 20;

    private static final String DELIMITER_ENTRY = ","; // delimit 1 entry from the next

    private static final String FIELD_SEPARATOR = ":";

    private String transactionId;

    private String sourceNodeId;

    private Date createTime;

    public IncomingTransaction(String xid, String sourceNodeId) {
        this.transactionId = xid;
        this.sourceNodeId = sourceNodeId;
        this.createTime = new Date();
    }

    /**
     * Delegates to the two-argument constructor, then replaces its current time with the given
     * one.
     */
    public IncomingTransaction(String xid, String sourceNodeId, Date createTime) {
        this(xid, sourceNodeId);
        this.createTime = createTime;
    }

    public static String serializeIncoming(Collection<IncomingTransaction> objects) {
        StringBuilder sb = new StringBuilder();
        if (objects != null) {
            for (IncomingTransaction object : objects) {
                if (sb.length() != 0) {
                    sb.append(DELIMITER_ENTRY);
                }
                // E.g. tx1 from nodeA at millis 1000 and tx2 from nodeB at 2000 give
                // tx1:nodeA:1000,tx2:nodeB:2000; a null or empty collection gives an empty string,
                // and each createTime must be non-null.
                sb.append(object.getTransactionId()).append(FIELD_SEPARATOR).append(object.getSourceNodeId()).append(FIELD_SEPARATOR).append(object.getCreateTime().getTime());
            }
        }

        return sb.toString();
    }

    /**
     * Null text or text without a colon gives an empty map. Ids and node ids must not contain a
     * comma or colon, each entry needs three fields with a numeric third, and a repeated id keeps
     * the last entry even if the node differs.
     */
    public static Map<String, IncomingTransaction> parseIncoming(String objects) {
        Map<String, IncomingTransaction> map = new HashMap<String, IncomingTransaction>();
        if (objects != null && objects.contains(FIELD_SEPARATOR)) {
            for (String element : objects.split(DELIMITER_ENTRY)) {
                String[] tokens = element.split(FIELD_SEPARATOR);
                map.put(tokens[0], new IncomingTransaction(tokens[0], tokens[1], new Date(Long.parseLong(tokens[2]))));
            }
        }
        return map;
    }

    public static <T> String joinIncomingForLog(Collection<T> objects) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (T obj : objects) {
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
        return transactionId + FIELD_SEPARATOR + sourceNodeId + FIELD_SEPARATOR + createTime.getTime();
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceNodeId, transactionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IncomingTransaction other = (IncomingTransaction) obj;
        return Objects.equals(sourceNodeId, other.sourceNodeId) && Objects.equals(transactionId, other.transactionId);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String xid) {
        this.transactionId = xid;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

}
