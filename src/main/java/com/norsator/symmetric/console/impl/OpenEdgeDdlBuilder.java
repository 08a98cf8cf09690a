/*
 * Generates OpenEdge DDL from the shared table model. The constructor registers type mappings,
 * default sizes and dialect flags in databaseInfo. Creating and dropping tables is extended so
 * that auto-increment columns get a sequence in the PUB schema and a BEFORE INSERT trigger with a
 * Java body. Column defaults write -1 for those columns so the trigger can spot rows that need a
 * generated value. Most table alterations are handled here: processTableStructureChanges writes
 * ALTER statements for the change kinds it knows, removes them from the list and passes the rest
 * to the superclass.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.ColumnAutoIncrementChange;
import org.norsator.db.alter.ColumnDataTypeChange;
import org.norsator.db.alter.ColumnDefaultValueChange;
import org.norsator.db.alter.ColumnRequiredChange;
import org.norsator.db.alter.ColumnSizeChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.alter.TableChange;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;

public class OpenEdgeDdlBuilder extends AbstractDdlBuilder {
    
    protected static final String TRIGGER_PREFIX = "TRG";
    
    protected static final String SEQUENCE_PREFIX = "SEQ";
    
    public OpenEdgeDdlBuilder(String databaseName) {
        super(databaseName);
        databaseInfo.setMaxIdentifierLength(32);
        databaseInfo.setDelimiterToken("\"");
        // Types with no native counterpart (ARRAY, DISTINCT, JAVA_OBJECT, NULL, OTHER, REF,
        // STRUCT) are stored as BLOB and paired with LONGVARBINARY as the JDBC type to use
        // instead.
        databaseInfo.addNativeTypeMapping(Types.ARRAY, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.BIT, "BIT");
        databaseInfo.addNativeTypeMapping(Types.BLOB, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "LVARCHAR", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMBER", Types.NUMERIC);        
        databaseInfo.addNativeTypeMapping(Types.DISTINCT, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "FLOAT", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.JAVA_OBJECT, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "LVARBINARY", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "LVARCHAR", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NULL, "BLOB", Types.LONGVARBINARY);  
        databaseInfo.addNativeTypeMapping(Types.OTHER, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.REF, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.STRUCT, "BLOB", Types.LONGVARBINARY);
        
        // vendor type codes for timestamps with time zone
        databaseInfo.addNativeTypeMapping(-101, "TIMESTAMP WITH TIME ZONE");
        databaseInfo.addNativeTypeMapping(-102, "TIMESTAMP WITH TIME ZONE", -101);
        
        // These string-keyed mappings cover type names given as text rather than as java.sql.Types
        // codes.
        databaseInfo.addNativeTypeMapping("BOOLEAN", "BIT", "BIT");
        databaseInfo.addNativeTypeMapping("DATALINK", "BLOB", "LONGVARBINARY");
        
        // National character types map onto the plain VARCHAR, LVARCHAR and CHAR types.
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "LVARCHAR", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        
        // A size of 1 is used for character and binary columns that declare none.
        databaseInfo.setDefaultSize(Types.CHAR, 1);
        databaseInfo.setDefaultSize(Types.VARCHAR, 1);
        databaseInfo.setDefaultSize(Types.BINARY, 1);
        databaseInfo.setDefaultSize(Types.VARBINARY, 1);
        
        databaseInfo.setHasNullDefault(Types.LONGVARCHAR, false);
        databaseInfo.setHasNullDefault(Types.LONGVARBINARY, false);
        databaseInfo.setHasNullDefault(Types.CLOB, false);
        databaseInfo.setHasNullDefault(Types.BLOB, false);

        // Triggers built here have Java bodies. The remaining flags say how CHAR values are padded
        // and trimmed, that empty strings stay distinct from NULL, and that DDL needs auto-commit.
        databaseInfo.setTriggersContainJava(true);
        databaseInfo.setDefaultValuesForLongTypesSupported(false);
        databaseInfo.setNonBlankCharColumnSpacePadded(true);
        databaseInfo.setBlankCharColumnSpacePadded(true);
        databaseInfo.setCharColumnSpaceTrimmed(true);
        databaseInfo.setEmptyStringNulled(false);
        databaseInfo.setRequiresAutoCommitForDdl(true);
        
        // Binary literals are written between x ' and '.
        databaseInfo.setBinaryQuoteStart("x '");
        databaseInfo.setBinaryQuoteEnd("'");
    }
    
    @Override
    protected String getFullyQualifiedTableNameShorten(Table table) {
        // The schema part and separator are added only when the table has a non-blank schema;
        // otherwise only the delimited table name is returned.
        String result = "";
        if (StringUtils.isNotBlank(table.getSchema())) {
            result += getDelimitedIdentifier(table.getSchema())
                    .concat(databaseInfo.getSchemaSeparator());
        }
        result += getDelimitedIdentifier(getTableName(table.getName()));
        return result;
    }
    
    @Override
    protected void createTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        // Sequences must exist before the triggers that read them, so they are written ahead of
        // the table. They are skipped for temporary tables and on recreate, matching dropTable,
        // which leaves sequences in place in those cases. Triggers follow the table they are
        // defined on and are written on recreate as well.
        Column[] columns = table.getAutoIncrementColumns();
        if (!temporary && !recreate) {
            for (int idx = 0; idx < columns.length; idx++) {
                createSequence(table, columns[idx], ddl);   
            }
        }
        super.createTable(table, ddl, temporary, recreate);
        if (!temporary) {
            for (int idx = 0; idx < columns.length; idx++) {
                // The trigger's row position is one higher than getColumnIndex, so a column at
                // index 2 is read with NEWROW.getValue(3, ...).
                createTrigger(table, columns[idx], table.getColumnIndex(columns[idx])+1, ddl);   
            }
        }
    }
    
    @Override
    protected void dropTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        // Each trigger is dropped before its sequence because the trigger body selects NEXTVAL
        // from that sequence; for temporary and recreate drops both are kept.
        if (!temporary && !recreate) {
            Column[] columns = table.getAutoIncrementColumns();
            for (int idx = 0; idx < columns.length; idx++) {
                dropTrigger(table, columns[idx], ddl);
                dropSequence(table, columns[idx], ddl);
            }
        }
        super.dropTable(table, ddl, temporary, recreate);
    }

    @Override
    public String getSqlType(Column column) {
        String sqlType = super.getSqlType(column);
        // Long types get a fixed width appended, so LVARCHAR becomes LVARCHAR(1073741823); the
        // time-zone type name from the superclass is replaced with the spelled-out form.
        if ("LVARCHAR".equals(sqlType) || "LVARBINARY".equals(sqlType)) {
            sqlType += "(1073741823)";
        } else if ("timestamp_timezone(32)".equals(sqlType)) {
            sqlType = "timestamp with time zone";
        }
        return sqlType;
    }
    
    protected void createSequence(Table table, Column column, StringBuilder ddl) {
        // Sequences are always created in the PUB schema, named from SEQ, the table and the
        // column.
        ddl.append("CREATE SEQUENCE ");
        ddl.append("PUB.");
        printIdentifier(getConstraintName(SEQUENCE_PREFIX, table, column.getName(), null), ddl);
        printEndOfStatement(ddl);
    }

    protected void createTrigger(Table table, Column column, int index, StringBuilder ddl) {
        // The sequence name is built from the same inputs as in createSequence, so the trigger
        // refers to the sequence made for this column.
        String triggerName = getConstraintName(TRIGGER_PREFIX, table, column.getName(), null);
        String sequenceName = getConstraintName(SEQUENCE_PREFIX, table, column.getName(), null);
        String type = column.getMappedType();
        // BIGINT columns are read and written as Long; any other type is cast to int and stored
        // back through newId.intValue().
        boolean isBigInt = type.equals("BIGINT");
        ddl.append("CREATE TRIGGER ");
        printlnIdentifier(triggerName, ddl);
        ddl.append("BEFORE INSERT ON ");
        ddl.append(getFullyQualifiedTableNameShorten(table));
        println(" REFERENCING NEWROW FOR EACH ROW", ddl);
        println("IMPORT", ddl);
        println("import java.sql.*;;", ddl);
        println("BEGIN", ddl);
        if (isBigInt) {
            println("Long id = (Long) NEWROW.getValue(" + index +", BIGINT);;", ddl);
        } else {
            println("int id = (int) NEWROW.getValue(" + index +", " + type + ");;", ddl);
        }
        // -1 is the default that writeColumnDefaultValue gives this column, so only rows whose
        // value is still -1 draw the next sequence value.
        println("if (id == -1) {", ddl);
        println("SQLCursor cursor = new SQLCursor(\"SELECT PUB." + sequenceName + ".NEXTVAL FROM SYSPROGRESS.SYSCALCTABLE\");;", ddl);
        println("cursor.open();;", ddl);
        println("cursor.fetch();;", ddl);
        println("Long newId = (Long) cursor.getValue(1, BIGINT);;", ddl);
        println("cursor.close();;", ddl);
        if (isBigInt) {
            println("NEWROW.setValue(" + index + ", newId);;", ddl);
        } else {
            println("NEWROW.setValue(" + index + ", newId.intValue());;", ddl);
        }
        println("}", ddl);
        ddl.append("END");
        printEndOfStatement(ddl); 
    }

    protected void dropSequence(Table table, Column column, StringBuilder ddl) {
        ddl.append("DROP SEQUENCE ");
        ddl.append("PUB.");
        printIdentifier(getConstraintName(SEQUENCE_PREFIX, table, column.getName(), null), ddl);
        printEndOfStatement(ddl);
    }

    protected void dropTrigger(Table table, Column column, StringBuilder ddl) {
        ddl.append("DROP TRIGGER ");
        printIdentifier(getConstraintName(TRIGGER_PREFIX, table, column.getName(), null), ddl);
        printEndOfStatement(ddl);
    }
    
    /**
     * Writes nothing, because auto-increment values come from the sequence and trigger pair.
     */
    @Override
    protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
    }    
    
    @Override
    protected void writeColumnDefaultValue(Table table, Column column, StringBuilder ddl) {
        // Auto-increment columns take -1 as their default, the marker the generated trigger
        // replaces with the next sequence value; other columns print their native default.
        if (ArrayUtils.contains(table.getAutoIncrementColumns(), column)) {
            ddl.append("-1");
        } else {
            printDefaultValue(getNativeDefaultValue(column), column, ddl);
        }
    }

    @Override
    protected boolean shouldUseQuotes(String defaultValue, Column column) {
        // Enclosing parentheses are stripped repeatedly, so ((SYSTIME)) is checked as SYSTIME.
        // Defaults starting with SYSTIME, in any case, are written unquoted even where the
        // superclass would quote them.
        String defaultValueStr = mapDefaultValue(defaultValue, column);
        while (defaultValueStr != null && defaultValueStr.startsWith("(") && defaultValueStr.endsWith(")")) {
            defaultValueStr = defaultValueStr.substring(1, defaultValueStr.length() - 1);
        }
        return super.shouldUseQuotes(defaultValue, column) && !defaultValueStr.trim().toUpperCase().startsWith("SYSTIME");
    }
    
    @Override
    protected void processTableStructureChanges(Database currentModel, Database desiredModel,
            Table sourceTable, Table targetTable, List<TableChange> changes, StringBuilder ddl) {
        // Each change handled here is removed from the list so the superclass does not write it
        // again. A size change stays in the list when alterColumnSize returns false, and other
        // kinds, such as data type changes, are left to the superclass.
        for (Iterator<TableChange> changeIt = changes.iterator(); changeIt.hasNext();) {
            TableChange change = changeIt.next();
            if (change instanceof ColumnSizeChange) {
                if (alterColumnSize(currentModel, desiredModel, (ColumnSizeChange) change, ddl)) {
                    changeIt.remove();
                }
            } else if (change instanceof ColumnDefaultValueChange) {
                alterColumnDefault(currentModel, desiredModel, (ColumnDefaultValueChange) change, ddl);
                changeIt.remove();
            } else if (change instanceof ColumnAutoIncrementChange) {
                if (alterColumnAutoIncrement(currentModel, desiredModel, (ColumnAutoIncrementChange) change, ddl)) {
                    changeIt.remove();
                }
            } else if (change instanceof ColumnRequiredChange) {
                alterColumnRequired(currentModel, desiredModel, (ColumnRequiredChange) change, ddl);
                changeIt.remove();
            } else if (change instanceof AddColumnChange) {
                addColumn(currentModel, desiredModel, (AddColumnChange) change, ddl);
                changeIt.remove();
            } else if (change instanceof RemoveColumnChange) {
                removeColumn(currentModel, desiredModel, (RemoveColumnChange) change, ddl);
                changeIt.remove();
            }
        }
        super.processTableStructureChanges(currentModel, desiredModel, sourceTable, targetTable, changes, ddl);
    }
    
    protected boolean alterColumnSize(Database currentModel, Database desiredModel,
            ColumnSizeChange change, StringBuilder ddl) {
        Column column = change.getChangedColumn();
        // Only character and binary types are resized here, through SET PRO_SQL_WIDTH; other types
        // return false and leave the change to the superclass.
        int type = column.getMappedTypeCode();
        if (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || 
                type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
            writeTableAlterStmt(change.getChangedTable(), ddl);
            ddl.append(" ALTER COLUMN ");
            printIdentifier(getColumnName(column), ddl);
            ddl.append(" SET PRO_SQL_WIDTH ");
            ddl.append(change.getNewSize());
            printEndOfStatement(ddl);
            return true;
        }
        return false;
    }

    protected void alterColumnDefault(Database currentModel, Database desiredModel,
            ColumnDefaultValueChange change, StringBuilder ddl) {
        writeTableAlterStmt(change.getChangedTable(), ddl);
        ddl.append(" ALTER COLUMN ");
        Column column = change.getChangedColumn();
        // The new default is stored on the column first because writeColumnDefaultValue reads it
        // from there; this changes the model's column object.
        column.setDefaultValue(change.getNewDefaultValue());
        printIdentifier(getColumnName(column), ddl);
        ddl.append(" SET DEFAULT ");
        writeColumnDefaultValue(change.getChangedTable(), column, ddl);
        printEndOfStatement(ddl);
    }
    
    protected boolean alterColumnAutoIncrement(Database currentModel, Database desiredModel,
            ColumnAutoIncrementChange change, StringBuilder ddl) {
        // The target state is taken as the opposite of the column's flag: a column not marked
        // auto-increment gets a sequence and trigger, and one that is marked loses both.
        boolean autoIncrement = !(change.getColumn().isAutoIncrement());
        Table table = change.getChangedTable();
        Column column = change.getColumn();
        if (!autoIncrement) {
            dropTrigger(table, column, ddl);
            dropSequence(table, column, ddl);
        } else {
            createSequence(table, column, ddl);
            createTrigger(table, column, table.getColumnIndex(column)+1, ddl);
        }
        return true;
    }
    
    protected void alterColumnRequired(Database currentModel, Database desiredModel,
            ColumnRequiredChange change, StringBuilder ddl) {
        // As with auto-increment, the target is the opposite of the column's flag, so a column not
        // marked required gets SET NOT NULL.
        boolean required = !(change.getChangedColumn().isRequired());
        writeTableAlterStmt(change.getChangedTable(), ddl);
        ddl.append(" ALTER COLUMN ");
        Column column = change.getChangedColumn();
        printIdentifier(getColumnName(column), ddl);
        if (required) {
            ddl.append(" SET NOT NULL");
        } else {
            ddl.append(" SET NULL");
        }
        printEndOfStatement(ddl);
    }

    /**
     * Widens the column in place by setting PRO_DATA_TYPE to BIGINT and always returns true.
     */
    protected boolean writeAlterColumnDataTypeToBigInt(ColumnDataTypeChange change,
            StringBuilder ddl) {
        writeTableAlterStmt(change.getChangedTable(), ddl);
        ddl.append(" ALTER COLUMN ");
        Column column = change.getChangedColumn();
        printIdentifier(getColumnName(column), ddl);
        ddl.append(" SET PRO_DATA_TYPE BIGINT");
        printEndOfStatement(ddl);
        return true;
    }
    
    protected void addColumn(Database currentModel, Database desiredModel,
            AddColumnChange change, StringBuilder ddl) {
        ddl.append("ALTER TABLE ");
        ddl.append(getFullyQualifiedTableNameShorten(change.getChangedTable()));
        printIndent(ddl);
        ddl.append("ADD ");
        writeColumn(change.getChangedTable(), change.getNewColumn(), ddl);
        printEndOfStatement(ddl);
        // The current model is updated so later changes in the same pass, and the trigger below,
        // see the added column.
        change.apply(currentModel, delimitedIdentifierModeOn);
        // The sequence is created before the trigger that reads from it.
        if (change.getNewColumn().isAutoIncrement()) {
            createSequence(change.getChangedTable(), change.getNewColumn(), ddl);
            createTrigger(change.getChangedTable(), change.getNewColumn(),
                    change.getChangedTable().getColumnIndex(change.getNewColumn()) + 1, ddl);
        }
    }
    
    protected void removeColumn(Database currentModel, Database desiredModel,
            RemoveColumnChange change, StringBuilder ddl) {
        // Trigger and sequence are dropped before the column, the trigger first since it reads
        // from the sequence.
        if (change.getColumn().isAutoIncrement()) {
            dropTrigger(change.getChangedTable(), change.getColumn(), ddl);
            dropSequence(change.getChangedTable(), change.getColumn(), ddl);
        }
        ddl.append("ALTER TABLE ");
        ddl.append(getFullyQualifiedTableNameShorten(change.getChangedTable()));
        printIndent(ddl);
        ddl.append("DROP COLUMN ");
        printIdentifier(getColumnName(change.getColumn()), ddl);
        printEndOfStatement(ddl);
        // The removal is applied to the current model after the DDL, so later changes in this pass
        // no longer see the column.
        change.apply(currentModel, delimitedIdentifierModeOn);
    }
    
}
