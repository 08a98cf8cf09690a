/*
 * Calls the journal miner's decoding methods directly, with hand-built journal rows and
 * packed-decimal bytes. One test checks which image becomes oldData for an update. The other
 * checks that packed decimals come back digit for digit.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.as400.access.AS400PackedDecimal;
import com.norsator.symmetric.console.impl.ObjectValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.norsator.db.model.Column;
import org.norsator.db.model.PlatformColumn;
import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;

/**
 * IBM i journal entries are decoded column by column into row and old data.
 */
class AS400JournalLogMinerTest {

    /**
     * Builds a two-entry row holding the library and the entry data, which is the id as four
     * big-endian bytes (ByteBuffer's default order) to fit the single 4-byte INTEGER column. Each
     * call gets a fresh ObjectValue, but the miner is passed in, so any state it keeps carries
     * over between calls.
     */
    private static ObjectValue populate(AS400JournalLogMiner miner, Table table, int id, int eventType, boolean isUpdateOld) {
        Row row = new Row(2);
        row.put("library", "LIB");
        row.put("entry_data", ByteBuffer.allocate(4).putInt(id).array());
        ObjectValue data = new ObjectValue();
        miner.populateData(data, table, row, eventType, isUpdateOld);
        return data;
    }

    @Test
    void updateWithoutBeforeImageUsesItsOwnImage() {
        Column column = new Column("ID", true, Types.INTEGER, 4, 0);
        column.addPlatformColumn("db2as400", new PlatformColumn("ID", "INTEGER", 4, 0));
        Table table = new Table(null, "LIB", "T1");
        table.addColumn(column);
        AS400JournalLogMiner miner = new AS400JournalLogMiner();
        // Event type -1 with isUpdateOld true stores id 1 as a before image. The next update,
        // event type 3, reports that stored 1 as its oldData. By the third call that image has
        // been used, so the update falls back to its own image, 3.
        populate(miner, table, 1, -1, true);
        assertEquals("1", ((ObjectValue) populate(miner, table, 2, 3, false).get("oldData")).getString("ID"));
        assertEquals("3", ((ObjectValue) populate(miner, table, 3, 3, false).get("oldData")).getString("ID"));
    }

    @Test
    void packedDecimalKeepsEveryDigit() throws Exception {
        AS400JournalLogMiner miner = new AS400JournalLogMiner();
        ObjectValue value = new ObjectValue();
        Column whole = new Column("N", false, Types.DECIMAL, 15, 0);
        // Each value goes through the IBM Toolbox encoder at the column's precision and scale. Its
        // string form must match the input exactly: 11 whole digits, and 12345678.25 with its
        // two-place scale.
        miner.readDecimal(new AS400PackedDecimal(15, 0).toBytes(new BigDecimal("12345678901")), value, null, whole, 0, null);
        Column scaled = new Column("D", false, Types.DECIMAL, 15, 2);
        miner.readDecimal(new AS400PackedDecimal(15, 2).toBytes(new BigDecimal("12345678.25")), value, null, scaled, 0, null);
        assertEquals("12345678901", value.getString("N"));
        assertEquals("12345678.25", value.getString("D"));
    }
}
