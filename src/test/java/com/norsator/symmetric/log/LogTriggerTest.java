/*
 * Tests the rules that decide whether a mined change is captured. A LogTrigger wraps a trigger and
 * its history; it answers whether a numeric DML code or an event type is enabled, and whether a
 * change's row and old data meet the trigger's sync condition. A trigger's conditions are set on
 * the wrapped object after construction and are still seen, and swapping the trigger with
 * setTrigger changes which codes match.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * Which mined changes a trigger captures: DML codes, event types and sync conditions.
 */
class LogTriggerTest {

    /**
     * The history names ID as the key and ID,STATUS as the columns, which is what lets the
     * conditions below refer to STATUS by name.
     */
    static LogTrigger logTrigger(boolean insert, boolean update, boolean delete) {
        Trigger trigger = new Trigger("ITEM", "default");
        trigger.setSyncOnInsert(insert);
        trigger.setSyncOnUpdate(update);
        trigger.setSyncOnDelete(delete);
        return new LogTrigger(trigger, new TriggerHistory("ITEM", "ID", "ID,STATUS"));
    }

    @Test
    void dmlCodesAndEventTypes() {
        LogTrigger insertDelete = logTrigger(true, false, true);
        // With updates off, code 3 is refused while codes 1 and 2 both pass.
        assertTrue(insertDelete.matchesDmlType(1));
        assertFalse(insertDelete.matchesDmlType(3));
        assertTrue(insertDelete.matchesDmlType(2));
        assertFalse(insertDelete.matchesEventType(DataEventType.UPDATE));
        assertTrue(insertDelete.matchesEventType(DataEventType.DELETE));
        // all three DML types capture any code
        assertTrue(logTrigger(true, true, true).matchesDmlType(7));
        // a trigger changed later rebuilds the shortcut
        LogTrigger all = logTrigger(true, true, true);
        all.setTrigger(insertDelete.getTrigger());
        // The replacement trigger has updates off, so code 3, which matched before, is now
        // refused.
        assertFalse(all.matchesDmlType(3));
    }

    @Test
    void syncConditions() {
        LogTrigger logTrigger = logTrigger(true, true, true);
        Trigger trigger = logTrigger.getTrigger();
        // A condition compares a column to a literal; the :OLD_ prefix reads the old value, and
        // "or" joins the tests. Trace: row NEW with old OLD fails both tests; old NEW makes the
        // second test true; row OK makes the first test true.
        trigger.setSyncOnUpdateCondition("STATUS=OK or STATUS=:OLD_STATUS");
        trigger.setSyncOnInsertCondition("1=1");
        trigger.setSyncOnDeleteCondition("STATUS=NULL");

        Data update = new Data("ITEM", DataEventType.UPDATE, "1,\"NEW\"", "1", logTrigger.getTriggerHistory(), "default", "x1", null);
        update.setOldData("1,\"OLD\"");
        assertTrue(logTrigger.hasSyncCondition(DataEventType.UPDATE));
        assertFalse(logTrigger.isSyncConditionMet(update));
        update.setOldData("1,\"NEW\"");
        assertTrue(logTrigger.isSyncConditionMet(update));
        update.setRowData("1,\"OK\"");
        update.setOldData("1,\"OLD\"");
        assertTrue(logTrigger.isSyncConditionMet(update));

        // The insert condition "1=1" is not reported as a sync condition, and the insert is still
        // accepted.
        assertFalse(logTrigger.hasSyncCondition(DataEventType.INSERT));
        assertTrue(logTrigger.isSyncConditionMet(new Data("ITEM", DataEventType.INSERT, "1,\"X\"", "1",
                logTrigger.getTriggerHistory(), "default", "x1", null)));

        Data delete = new Data("ITEM", DataEventType.DELETE, null, "1", logTrigger.getTriggerHistory(), "default", "x1", null);
        // The delete has no row data, so STATUS=NULL is tested against the old data: the empty
        // second field in "1," counts as null and passes, while "A" does not.
        delete.setOldData("1,");
        assertTrue(logTrigger.isSyncConditionMet(delete));
        delete.setOldData("1,\"A\"");
        assertFalse(logTrigger.isSyncConditionMet(delete));
    }
}
