/*
 * Feeds lines in the format of PostgreSQL's test_decoding plug-in to the parser, one row at a
 * time, each with a transaction id. matchesRow reports whether a line was captured, and nextData
 * then reads the captured change. Lines for other tables, lines without tuple data, and lines that
 * fail the trigger's condition are rejected. A transaction that replication loaded is skipped, or
 * captured with its source node when the trigger syncs incoming batches.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * PostgreSQL logical decoding: lines of the test_decoding plug-in become captured data.
 */
class TestDecodingParserTest {

    /**
     * The map is handed to the parser by reference. Its keys are schema-qualified table names, and
     * triggers changed later through it are seen by the parser.
     */
    private final Map<String, LogTrigger> triggers = new HashMap<>();

    private final TestDecodingParser parser = new TestDecodingParser(triggers);

    TestDecodingParserTest() {
        Trigger trigger = new Trigger("item", "default");
        trigger.setSyncOnInsert(true);
        trigger.setSyncOnUpdate(true);
        trigger.setSyncOnDelete(true);
        // The history lists six columns, so every row-data string below has six comma-separated
        // fields.
        triggers.put("public.item", new LogTrigger(trigger, new TriggerHistory("item", "id", "id,name,price,flag,img,at")));
    }

    /**
     * The parser reads the transaction id from the "xid" entry and the plug-in text from the
     * "data" entry.
     */
    private boolean matches(String xid, String line) throws MinerException {
        Row row = new Row(2);
        row.put("xid", xid);
        row.put("data", line);
        return parser.matchesRow(row);
    }

    @Test
    void insertUpdateAndDeleteLines() throws MinerException {
        // Traced into the row data: '' becomes ', double quotes are escaped with a backslash, null
        // becomes an empty field, true becomes 1, hex bytea becomes base64, and the zone offset is
        // set off by a space.
        assertTrue(matches("701", "table public.item: INSERT: id[integer]:1 name[text]:'it''s a \"b\"' price[numeric]:null"
                + " flag[boolean]:true img[bytea]:'\\x4869' at[timestamp with time zone]:'2024-01-02 10:15:00+02'"));
        Data data = parser.nextData();
        assertEquals(DataEventType.INSERT, data.getDataEventType());
        assertEquals("701", data.getTransactionId());
        assertEquals("1", data.getPkData());
        assertEquals("1,\"it's a \\\"b\\\"\",,1,SGk=,\"2024-01-02 10:15:00 +02\"", data.getRowData());

        // the key of an update comes from its old key
        assertTrue(matches("702", "table public.item: UPDATE: old-key: id[integer]:1 new-tuple: id[integer]:2 name[text]:'x'"));
        // nextData is called twice after a single match, and both calls read the same change: the
        // key from the old key and the row from the new tuple.
        assertEquals("1", parser.nextData().getPkData());
        // Columns missing from the tuple become empty fields: only id and name are given, so four
        // empty fields follow.
        assertEquals("2,\"x\",,,,", parser.nextData().getRowData());

        // a null first column leaves its field empty
        assertTrue(matches("704", "table public.item: INSERT: id[integer]:null name[text]:'y'"));
        assertEquals("", parser.nextData().getPkData());
        assertEquals(",\"y\",,,,", parser.nextData().getRowData());

        assertTrue(matches("703", "table public.item: DELETE: id[integer]:2"));
        assertEquals("2", parser.nextData().getPkData());
        // A delete carries key data only, so its row data is null.
        assertEquals(null, parser.nextData().getRowData());
    }

    @Test
    void skippedLines() throws MinerException {
        // Transaction boundaries, truncates, unmapped tables and deletes with no tuple data are
        // all rejected.
        assertFalse(matches("710", "BEGIN 710"));
        assertFalse(matches("710", "table public.item: TRUNCATE: (no-flags)"));
        assertFalse(matches("710", "table public.other: INSERT: id[integer]:1"));
        assertFalse(matches("710", "table public.item: DELETE: (no-tuple-data)"));
        // The condition is set on the trigger held in the shared map, so the parser applies it at
        // once: 'drop' is refused and 'keep' is captured.
        triggers.get("public.item").getTrigger().setSyncOnInsertCondition("NAME=keep");
        assertFalse(matches("710", "table public.item: INSERT: id[integer]:3 name[text]:'drop'"));
        assertTrue(matches("710", "table public.item: INSERT: id[integer]:4 name[text]:'keep'"));

        // loopback: a transaction that replication loaded is skipped and reported as mined
        Map<String, IncomingTransaction> incoming = new HashMap<>();
        incoming.put("720", new IncomingTransaction("720", "store-001"));
        parser.setIncomingTransactions(incoming);
        // Transaction 720 is listed as incoming, so its change is rejected, but its id is still
        // recorded as mined.
        assertFalse(matches("720", "table public.item: INSERT: id[integer]:5 name[text]:'keep'"));
        assertTrue(parser.getIncomingMinedTransactionIds().contains("720"));
        triggers.get("public.item").getTrigger().setSyncOnIncomingBatch(true);
        // Once the trigger syncs incoming batches, the same line is captured and carries the
        // source node from the incoming entry.
        assertTrue(matches("720", "table public.item: INSERT: id[integer]:5 name[text]:'keep'"));
        assertEquals("store-001", parser.nextData().getSourceNodeId());
    }
}
