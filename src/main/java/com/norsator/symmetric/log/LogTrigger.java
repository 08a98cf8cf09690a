/*
 * Wraps a Trigger and its TriggerHistory and decides whether a captured row change should be
 * synchronized. The decision is made in two steps: matchesDmlType or matchesEventType checks the
 * change kind against the trigger's insert, update and delete flags, and isSyncConditionMet then
 * evaluates the per-event sync condition against the row's column values. syncOnAllDml caches the
 * case where all three flags are on, and it is rebuilt whenever the trigger is replaced. Static
 * helpers render short human-readable summaries of many triggers.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.EncodedString;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.ColumnMatchExpression;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.util.DataUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTrigger {
    
    private static final Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{1581042408997431306L,
            -3698925458935856861L, 3223016586420033477L, 7028532475471020791L, 5039755254893269508L,
            -6269081479973416568L}).toString());

    /**
     * Caps summary output: the entry that pushes the count to this value is replaced by "...", so
     * at most 19 entries are printed.
     */
    protected static final int maxSummaryEntries = 20;

    protected Trigger trigger;

    protected TriggerHistory triggerHistory;
    
    protected boolean syncOnAllDml;

    public LogTrigger(Trigger trigger, TriggerHistory triggerHistory) {
        this.trigger = trigger;
        this.triggerHistory = triggerHistory;
        // Derived from the three flags; setTrigger must recompute it, or the matches methods would
        // use the old trigger's flags.
        this.syncOnAllDml = trigger.isSyncOnInsert() && trigger.isSyncOnUpdate() && trigger.isSyncOnDelete();
    }
    
    // dml types: 1 = insert, 3 = update, 2 = delete
    public boolean matchesDmlType(int dmlType) {
        return syncOnAllDml ||
                (trigger.isSyncOnInsert() && dmlType == 1) ||
                (trigger.isSyncOnUpdate() && dmlType == 3) ||
                (trigger.isSyncOnDelete() && dmlType == 2);
    }
    
    public boolean matchesEventType(DataEventType eventType) {
        return syncOnAllDml ||
                (trigger.isSyncOnInsert() && eventType.equals(DataEventType.INSERT)) ||
                (trigger.isSyncOnUpdate() && eventType.equals(DataEventType.UPDATE)) ||
                (trigger.isSyncOnDelete() && eventType.equals(DataEventType.DELETE));
    }
    
    /**
     * Returns true when there is no condition or no parsable expression. Otherwise it returns true
     * if at least one expression matches, because the expressions are combined with OR.
     */
    public boolean isSyncConditionMet(Data data) {
        
        if(!hasSyncCondition(data.getDataEventType())) {
            return true;
        }

        String syncCondition = getSyncCondition(data.getDataEventType());
        List<ColumnMatchExpression> expressionList = ColumnMatchExpression.parse(syncCondition);
        
        if(!expressionList.isEmpty()) {

            // Builds a column-name-to-value map from the row's data; if this yields null, the
            // condition is skipped and the row passes.
            Map<String, String> columnValues = DataUtils.getDataMap(new DataMetaData(data, null, null, null));

            if(columnValues != null) {
                for(ColumnMatchExpression expression : expressionList) {

                    // Token 0 is the column name and is trimmed. Token 1 is the compared value and
                    // is left as written, so spaces inside it count.
                    String column = expression.getTokens()[0].trim();
                    String value = expression.getTokens()[1];

                    // A column missing from the map gives null here, which the expression then
                    // compares as a null value.
                    String columnValue = columnValues.get(column);

                    // resolve value to a referenced column value or null
                    if (value.startsWith(":")) {
                        // For example, ":OLD_ID" compares against the value of column OLD_ID in
                        // the same row, or null if there is no such column.
                        value = columnValues.get(value.substring(1));
                    } else if (value.equals("NULL")) {
                        value = null;
                    }

                    if(expression.run(columnValue, value)) {
                        return true;
                    }

                }

                // Debug output only; it does not affect the result.
                if(log.isDebugEnabled()) {
                    log.debug("Sync condition wasn't met: {}", syncCondition);
                    String csvData = data.getCsvData("rowData");
                    if(StringUtils.isNotBlank(csvData)) {
                        log.debug("Row data: {}", csvData);
                    }
                    csvData = data.getCsvData("oldData");
                    if(StringUtils.isNotBlank(csvData)) {
                        log.debug("Old data: {}", csvData);
                    }
                }

                // Reached only when the expressions are non-empty, the map is non-null and no
                // expression matched.
                return false;
            }
        }
        
        return true;
    }

    public boolean hasSyncCondition(DataEventType dataEventType) {
        String syncCondition = getSyncCondition(dataEventType);
        // "1=1" is treated as no condition only on an exact match; "1 = 1" would still be parsed
        // and evaluated.
        return StringUtils.isNotBlank(syncCondition) && !("1=1".equals(syncCondition));
    }

    public String getSyncCondition(DataEventType dataEventType) {
        switch (dataEventType) {
            case INSERT:
                return trigger.getSyncOnInsertCondition();
            case UPDATE:
                return trigger.getSyncOnUpdateCondition();
            case DELETE:
                return trigger.getSyncOnDeleteCondition();
            default:
                // Event types other than insert, update and delete map to an empty condition, so
                // hasSyncCondition is false and such rows always pass isSyncConditionMet.
                return "";
        }
    }

    public Trigger getTrigger() {
        return trigger;
    }
    
    /**
     * Helper in case we receive an updated trigger object. 
     * Automatically rebuilds the syncOnAllDml field from 
     * the new trigger.
     * 
     * @param trigger updated trigger object
     */
    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
        this.syncOnAllDml = trigger.isSyncOnInsert() && trigger.isSyncOnUpdate() && trigger.isSyncOnDelete();
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public void setTriggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }

    /**
     * One letter per enabled flag in the fixed order I, U, D; for example, insert and delete only
     * gives "ID", and no flags gives "".
     */
    public String getSyncSummary() {
        String summary = "";
        if (trigger.isSyncOnInsert()) {
            summary += "I";
        }
        if (trigger.isSyncOnUpdate()) {
            summary += "U";
        }
        if (trigger.isSyncOnDelete()) {
            summary += "D";
        }
        return summary;
    }

    @Override
    public int hashCode() {
        // Uses only trigger and triggerHistory, matching equals; syncOnAllDml is left out because
        // it is derived from trigger.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((trigger == null) ? 0 : trigger.hashCode());
        result = prime * result + ((triggerHistory == null) ? 0 : triggerHistory.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain LogTrigger.
        if (getClass() != obj.getClass())
            return false;
        LogTrigger other = (LogTrigger) obj;
        if (trigger == null) {
            if (other.trigger != null)
                return false;
        } else if (!trigger.equals(other.trigger))
            return false;
        if (triggerHistory == null) {
            if (other.triggerHistory != null)
                return false;
        } else if (!triggerHistory.equals(other.triggerHistory))
            return false;
        return true;
    }

    /**
     * Writes each entry as "key (IUD)", separated by commas, in the map's iteration order. For
     * example, with 25 entries, entries 1 to 19 are written and the 20th adds "..." directly after
     * the 19th with no comma. With 19 or fewer entries, no ellipsis is added. An empty map gives
     * "".
     */
    public static String buildSummaryFromMap(Map<String, LogTrigger> logTriggerMap) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, LogTrigger> entry : logTriggerMap.entrySet()) {
            if (++count >= maxSummaryEntries) {
                sb.append("...");
                break;
            }
            if (count != 1) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append(" (").append(entry.getValue().getSyncSummary()).append(")");
        }
        return sb.toString();
    }

    /**
     * Same format and limit as the map version, but labels each entry with its history's fully
     * qualified source table name instead of a map key.
     */
    public static String buildSummaryFromList(List<LogTrigger> logTriggers) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for (LogTrigger logTrigger : logTriggers) {
            if (++count >= maxSummaryEntries) {
                sb.append("...");
                break;
            }
            if (count != 1) {
                sb.append(", ");
            }
            sb.append(logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName());
            sb.append(" (").append(logTrigger.getSyncSummary()).append(")");
        }
        return sb.toString();
    }

}
