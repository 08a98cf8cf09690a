/*
 * Round-trips the two kinds of transaction marker through their text forms. Open transactions
 * serialize as id:startId pairs joined by commas, in list order. Incoming transactions serialize
 * with their source node and create time and parse back into a map keyed by transaction id.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Open and incoming transaction markers kept in the context table round trip.
 */
class TransactionMarkersTest {

    @Test
    void openTransactionsRoundTrip() {
        List<OpenTransaction> markers = new ArrayList<>();
        markers.add(new OpenTransaction("t1", 100));
        markers.add(new OpenTransaction("t2", 250));
        String text = OpenTransaction.serializeMarkers(markers);
        assertEquals("t1:100,t2:250", text);
        // The parsed collection is copied into a list so entries can be checked by index; the
        // second marker comes back second.
        List<OpenTransaction> parsed = new ArrayList<>(OpenTransaction.parseMarkers(text));
        assertEquals(2, parsed.size());
        assertEquals("t2", parsed.get(1).getTransactionId());
        assertEquals(250, parsed.get(1).getStartId());
        // Both null and empty text give an empty collection rather than an error.
        assertTrue(OpenTransaction.parseMarkers(null).isEmpty());
        assertTrue(OpenTransaction.parseMarkers("").isEmpty());
    }

    @Test
    void incomingTransactionsRoundTrip() {
        List<IncomingTransaction> incoming = new ArrayList<>();
        incoming.add(new IncomingTransaction("a-41", "store-001", new Date(1000)));
        incoming.add(new IncomingTransaction("a-42", "store-002", new Date(2000)));
        // A round trip keeps each source node and the create time to the millisecond, and a lookup
        // by transaction id finds the right entry.
        Map<String, IncomingTransaction> parsed = IncomingTransaction.parseIncoming(IncomingTransaction.serializeIncoming(incoming));
        assertEquals(2, parsed.size());
        assertEquals("store-002", parsed.get("a-42").getSourceNodeId());
        assertEquals(2000, parsed.get("a-42").getCreateTime().getTime());
        assertTrue(IncomingTransaction.parseIncoming(null).isEmpty());
    }
}
