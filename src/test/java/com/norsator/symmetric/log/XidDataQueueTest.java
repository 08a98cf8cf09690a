/*
 * Checks that a per-transaction queue of mined rows keeps FIFO order. It holds rows in memory up
 * to a threshold and past it writes them to a "logminer" staging entry keyed by the transaction
 * id. XidDataQueue.open finds such an entry and returns null when there is none. Rows read back
 * keep their data id, and number values keep their type. Appending and taking can be mixed after
 * the spill, and destroy deletes the staged file.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.console.impl.DataObject;
import com.norsator.symmetric.console.impl.NumberValue;
import com.norsator.symmetric.console.impl.ObjectValue;

import java.io.File;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.io.stage.StagingManager;

/**
 * A transaction's queue moves to a "logminer" staging file past its threshold and can be reopened
 * from there after a restart.
 */
class XidDataQueueTest {

    @TempDir
    Path staging;

    /**
     * ID is stored as a NumberValue so the test can tell whether the value's type survives
     * staging. Every row belongs to transaction x9 with event type 1.
     */
    private static DataObject row(long id) {
        ObjectValue rowData = new ObjectValue();
        rowData.put("ID", new NumberValue(Long.toString(id)));
        rowData.putString("NAME", "n" + id);
        ObjectValue data = new ObjectValue();
        data.put("rowData", rowData);
        DataObject row = new DataObject();
        row.setDataId(id);
        row.setEventType(1);
        row.setTransactionId("x9");
        row.setData(data);
        return row;
    }

    @Test
    void spillsToStagingAndReopens() {
        StagingManager stagingManager = new StagingManager(staging.toString());
        // With a threshold of 2, one appended row stays in memory, so open finds nothing staged.
        XidDataQueue queue = new XidDataQueue(stagingManager, "x9", 2);
        queue.appendData(row(1));
        assertNull(XidDataQueue.open(stagingManager, "x9"));
        queue.appendData(row(2));
        queue.appendData(row(3));
        // The writing queue's streams are closed before the same transaction is reopened from
        // staging.
        queue.closeStreams();

        XidDataQueue reopened = XidDataQueue.open(stagingManager, "x9");
        assertNotNull(reopened);
        for (long id = 1; id <= 3; id++) {
            DataObject row = reopened.takeRequired();
            assertEquals(id, row.getDataId());
            ObjectValue rowData = (ObjectValue) row.getData().getObject().get("rowData");
            assertTrue(rowData.get("ID") instanceof NumberValue);
            assertEquals("n" + id, rowData.getString("NAME"));
        }
        // Once drained, size is 0 and takeRequired throws NoSuchElementException rather than
        // returning null.
        assertEquals(0, reopened.size());
        assertThrows(NoSuchElementException.class, reopened::takeRequired);
        // The file is looked up before destroy, so its existence can still be checked after
        // destroy deletes it.
        File file = stagingManager.find("logminer", "x9").getFile();
        reopened.destroy();
        assertTrue(!file.exists());
        assertNull(XidDataQueue.open(stagingManager, "x9"));
    }

    @Test
    void fileModeResumesAfterAppendAndDrains() {
        // With a threshold of 1 the queue is already in file mode. Taking 1, appending 3, then
        // taking 2 and removing 3 shows that an append made between reads still comes out in
        // order.
        XidDataQueue queue = new XidDataQueue(new StagingManager(staging.toString()), "x9", 1);
        queue.appendData(row(1));
        queue.appendData(row(2));
        assertEquals(1, queue.takeRequired().getDataId());
        queue.appendData(row(3));
        assertEquals(2, queue.takeRequired().getDataId());
        assertEquals(3, queue.remove().getDataId());
        assertTrue(queue.isEmpty());
        queue.destroy();
    }

    @Test
    void reopenedQueueTakesAppendsAfterClear() {
        StagingManager stagingManager = new StagingManager(staging.toString());
        // One append with a threshold of 1 is enough for open to find a staged queue, even though
        // this queue's streams are never closed.
        new XidDataQueue(stagingManager, "x9", 1).appendData(row(1));
        XidDataQueue reopened = XidDataQueue.open(stagingManager, "x9");
        // After clear, the staged row 1 is gone and the next take returns the newly appended row
        // 2.
        reopened.clear();
        reopened.appendData(row(2));
        assertEquals(2, reopened.takeRequired().getDataId());
    }
}
