/*
 * Finds which columns of a captured row changed, by pairing column names with the new and old row
 * values position by position.
 */
package com.norsator.symmetric.console.ui.common;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Table;
import org.norsator.symmetric.model.Data;

public class DataColumnDelta {

    /**
     * Column names come from a Table stored on the data as objTable. Without one the result is
     * null, which getDeltaColumns treats as no columns.
     */
    public String[] getColumns(Data data) {
        if (data.getAttribute("objTable") != null) {
            return ((Table)data.getAttribute("objTable")).getColumnNames();
        } else {
            return null;
        }
    }    

    public Set<String> getDeltaColumns(Data data) {
        return getDeltaColumns(getColumns(data), data);
    }
    
    public Set<String> getDeltaColumns(String[] columns, Data data) {
        String[] newData = data.getParsedData("rowData");
        String[] oldData = data.getParsedData("oldData");
        Set<String> deltaColumns = new HashSet<String>();
        // A value missing on either side counts as null, and two nulls are equal. With columns
        // [a,b,c], new values [1,2,3] and old values [1,2], only c is reported.
        for (int i = 0; columns != null && i < columns.length; i++) {
            String newValue = null;
            if (i < newData.length) {
                newValue = newData[i];
            }
            String oldValue = null;
            if (i < oldData.length) {
                oldValue = oldData[i];
            }
            if (!Strings.CS.equals(newValue, oldValue)) {
                deltaColumns.add(columns[i]);
            }
        }
        return deltaColumns;
    }
}
