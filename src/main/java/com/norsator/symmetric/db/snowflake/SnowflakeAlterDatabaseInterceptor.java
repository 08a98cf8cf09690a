/*
 * Adjusts detected schema changes before Snowflake DDL is generated. For each added column, each
 * column of an added table, and each changed or resized column, it caps sizes in place to the
 * limits below. The same list is returned, with nothing added or removed. Other change types pass
 * through untouched.
 */
package com.norsator.symmetric.db.snowflake;

import java.sql.Types;
import java.util.List;

import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.AddTableChange;
import org.norsator.db.alter.ColumnChange;
import org.norsator.db.alter.ColumnSizeChange;
import org.norsator.db.alter.IModelChange;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.platform.IAlterDatabaseInterceptor;
import org.norsator.extension.IBuiltInExtensionPoint;

public class SnowflakeAlterDatabaseInterceptor implements IAlterDatabaseInterceptor, IBuiltInExtensionPoint {

    @Override
    public List<IModelChange> intercept(List<IModelChange> detectedChanges, Database currentModel,
            Database desiredModel) {
        for (IModelChange change : detectedChanges) {
            modifyModelChange(change);
        }
        return detectedChanges;
    }

    private void modifyModelChange(IModelChange change) {
        if (change instanceof AddColumnChange) {
            AddColumnChange addColumnChange = (AddColumnChange) change;
            Column column = addColumnChange.getNewColumn();
            modifyColumn(column);
        } else if (change instanceof AddTableChange) {
            for (Column column : ((AddTableChange) change).getNewTable().getColumns()) {
                modifyColumn(column);
            }
        } else if (change instanceof ColumnChange) {
            ColumnChange columnChange = (ColumnChange) change;
            Column column = columnChange.getChangedColumn();
            modifyColumn(column);
        } else if (change instanceof ColumnSizeChange) {
            ColumnSizeChange columnSizeChange = (ColumnSizeChange) change;
            Column column = columnSizeChange.getChangedColumn();
            modifyColumn(column);
        }
    }

    private void modifyColumn(Column column) {
        if (column.getMappedTypeCode() == Types.DECIMAL) {
            // DECIMAL precision is capped at 38, and scale at the smaller of that precision and
            // 37. For example, size 50 with scale 40 becomes 38 and 37, and size 10 with scale 12
            // becomes 10 and 10.
            int precision = Math.min(column.getSizeAsInt(), 38);
            int scale = Math.min(column.getScale(), Math.min(precision, 37));
            column.setSizeAndScale(precision, scale);
        } else if (column.getMappedTypeCode() == Types.VARCHAR || column.getMappedTypeCode() == Types.CHAR) {
            // Character columns are capped at 16777216 and binary columns at 8388608; scale is set
            // to 0 for both.
            int size = Math.min(column.getSizeAsInt(), 16777216);
            column.setSizeAndScale(size, 0);
        } else if (column.getMappedTypeCode() == Types.VARBINARY || column.getMappedTypeCode() == Types.BINARY) {
            int size = Math.min(column.getSizeAsInt(), 8388608);
            column.setSizeAndScale(size, 0);
        }
    }
}
