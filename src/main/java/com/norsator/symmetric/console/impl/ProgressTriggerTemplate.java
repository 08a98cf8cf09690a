/*
 * Generates the SQL and embedded Java source for capture triggers on the target database, plus the
 * selects used for initial loads and primary-key loads. The constructor fills the column templates
 * and five trigger bodies. replaceTemplateVariables lets the superclass expand the common
 * variables, then adds Java setParam calls that bind each ? in the column templates, numbered
 * through the shared paramIndex counter. The initialLoad flag switches buildColumnsString and
 * adjustColumnTemplate between that parameter-bound form and plain SQL over table columns. The two
 * CSV methods therefore set the flag around their column building and clear it afterwards.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Types;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.db.AbstractTriggerTemplate;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.util.FormatUtils;

public class ProgressTriggerTemplate extends AbstractTriggerTemplate {

    /**
     * Chosen instead of the inherited template for TINYINT columns in adjustColumnTemplate; like
     * the number template it takes the value twice, null test first, but casts to varchar(4)
     * instead of using to_char and strips spaces from the quoted result.
     */
    private final String tinyIntColumnTemplate = "case when ? is null then '' else replace('\\\"'||cast(? as varchar(4))||'\\\"', ' ', '') end";

    /**
     * Next parameter number for generated stmt.setParam calls; it keeps counting across every
     * buildSetParams call in one replaceTemplateVariables run, so key, new-column and old-column
     * setters get consecutive numbers, and that run sets it back to 1 at the end.
     */
    private int paramIndex = 1;

    // set while building initial load / primary key select columns
    private boolean initialLoad;

    /**
     * All templates are text with $(name) variables; each value template tests the column for null
     * and otherwise wraps its text in escaped double quotes, so every column yields one CSV field,
     * empty when the value is null.
     */
    protected ProgressTriggerTemplate(ISymmetricDialect symmetricDialect) {
        super(symmetricDialect);
        // A column with no value contributes an empty SQL string literal, which is an empty CSV
        // field.
        emptyColumnTemplate = "''";
        // Both ? marks stand for the same column: the first only for the null test, the second for
        // the text itself, which is why buildSetParams binds every such column twice. Backslashes
        // are doubled and double quotes backslash-escaped before quoting; the backslash-quote
        // pairs in the resulting text keep the quotes intact while it sits inside a Java string
        // literal in the trigger body.
        stringColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(?,'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        // Numbers go through to_char, and the outer replace removes any spaces from the quoted
        // result.
        numberColumnTemplate = "case when ? is null then '' else replace('\\\"'||to_char(?)||'\\\"', ' ', '') end";
        // Dates render with the YYYY-MM-DD pattern and get the same backslash and quote escaping
        // as strings.
        dateColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(to_char(?, 'YYYY-MM-DD'),'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        // Timestamps use the date pattern followed by a time part, with the same escaping.
        datetimeColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(to_char(?, 'YYYY-MM-DD HH:MI:SS.MLS'),'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        // Times use only the time part of the datetime pattern.
        timeColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(to_char(?, 'HH:MI:SS.MLS'),'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        // LOB columns emit a fixed quoted text with no ? mark, so no value is read or bound for
        // them; buildSetParams likewise adds no setters for LONGVARCHAR and LONGVARBINARY columns.
        clobColumnTemplate = "'\\\"\\b\\\"'";
        blobColumnTemplate = "'\\\"\\b\\\"'";
        // Booleans use the same text as numbers; for BIT columns buildSetParams binds the text 1
        // or 0 as the second value.
        booleanColumnTemplate = "case when ? is null then '' else replace('\\\"'||to_char(?)||'\\\"', ' ', '') end";
        // Same escaping as strings; for BINARY and VARBINARY columns buildSetParams binds Base64
        // text to the second mark, in line with the dialect's Base64 binary encoding.
        binaryColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(?,'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        // SQL concatenation operator, also used by buildColumnsString to join column fields with
        // commas.
        triggerConcatCharacter = "||";
        // These names match the REFERENCING clauses of the trigger templates and are the objects
        // whose getValue calls read row values in the generated setters.
        newTriggerValue = "NEWROW";
        oldTriggerValue = "OLDROW";
        // Empty because trigger column values are read through getValue, not through prefixed
        // column names.
        oldColumnPrefix = "";
        newColumnPrefix = "";
        // Each trigger body is Java code run for every row: it builds an insert into the data
        // table from concatenated Java string literals, binds the ? marks in them, then executes
        // it.
        sqlTemplates = new HashMap<String, String>();

        sqlTemplates.put("insertTriggerTemplate", ""
                + "create trigger $(triggerName) after insert on $(schemaName)$(tableName) referencing NEWROW                                                                                                              \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_insert_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnInsertCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, row_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'I',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(columns),\" +                                                                                                                                                 \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setColumnValues)                                                                                                                                                  \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_insert_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n"

        );

        // Reload on insert records an R event carrying only the new primary key in pk_data, so
        // only key columns are bound, through $(setNewKeyValues).
        sqlTemplates.put("insertReloadTriggerTemplate", ""
                + "create trigger $(triggerName) after insert on $(schemaName)$(tableName) referencing NEWROW                                                                                                              \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_insert_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnInsertCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'R',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(newKeys),\" +                                                                                                                                                 \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setNewKeyValues)                                                                                                                                                  \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_insert_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n"

        );

        // Update capture writes a U event with old keys in pk_data, new values in row_data and old
        // values in old_data; the three setter blocks sit in the same order as those column lists,
        // and parameter numbering depends on that order.
        sqlTemplates.put("updateTriggerTemplate", ""
                + "create trigger $(triggerName) after update on $(schemaName)$(tableName) referencing NEWROW, OLDROW                                                                                                      \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_update_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnUpdateCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, row_data, old_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'U',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(oldKeys),\" +                                                                                                                                                 \n"
                + "                                        $(columns),\" +                                                                                                                                                 \n"
                + "                                        $(oldColumns),\" +                                                                                                                                              \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setOldKeyValues)                                                                                                                                                  \n"
                + "                                    $(setColumnValues)                                                                                                                                                  \n"
                + "                                    $(setOldColumnValues)                                                                                                                                               \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_update_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n"

        );

        // Reload on update records an R event keyed by the old primary key values, bound through
        // $(setOldKeyValues).
        sqlTemplates.put("updateReloadTriggerTemplate", ""
                + "create trigger $(triggerName) after update on $(schemaName)$(tableName) referencing NEWROW, OLDROW                                                                                                      \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_update_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnUpdateCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'R',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(oldKeys),\" +                                                                                                                                                 \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setOldKeyValues)                                                                                                                                                  \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_update_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n"

        );

        // Delete capture writes a D event with old keys in pk_data and old values in old_data.
        // Without old-data capture, $(oldColumns) becomes the literal null and
        // $(setOldColumnValues) becomes empty.
        sqlTemplates.put("deleteTriggerTemplate", ""
                + "create trigger $(triggerName) after delete on $(schemaName)$(tableName) referencing OLDROW                                                                                                              \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_delete_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnDeleteCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, old_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'D',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(oldKeys),\" +                                                                                                                                                 \n"
                + "                                        $(oldColumns),\" +                                                                                                                                              \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setOldKeyValues)                                                                                                                                                  \n"
                + "                                    $(setOldColumnValues)                                                                                                                                               \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_delete_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n"

        );

        // Initial-load select over the source table aliased t; the CSV methods below fill
        // $(selectColumns) with expressions built while initialLoad is set.
        sqlTemplates.put("initialLoadSqlTemplate", ""
                + "select $(selectColumns) from $(schemaName)$(tableName) t where $(whereClause)                                                                                                                                  ");

    }

    /**
     * Returns the source schema followed by a dot, or empty text when it is blank, so it can sit
     * directly before a table name; schema PUB gives the prefix PUB. with its dot.
     */
    protected String getSourceTablePrefix(Table table) {
        String prefix = getSourceTableSchema(table);
        return StringUtils.isNotBlank(prefix) ? prefix + "." : "";
    }

    /**
     * Same rule as the Table overload, with the schema taken from the trigger history.
     */
    protected String getSourceTablePrefix(TriggerHistory triggerHistory) {
        String prefix = getSourceTableSchema(triggerHistory);
        return StringUtils.isNotBlank(prefix) ? prefix + "." : "";
    }

    /**
     * Expands a trigger template in three passes: local variables first, then the superclass's
     * variables, then the setter code. The setter passes run in a fixed order (new keys, old keys,
     * new columns, old columns), so parameter numbers follow the order of the ? marks in each
     * template's SQL.
     */
    @Override
    protected String replaceTemplateVariables(DataEventType dml, Trigger trigger, TriggerHistory history, Channel channel,
            String tablePrefix, Table originalTable, Table table, String defaultCatalog, String defaultSchema, String ddl) {

        // Trigger conditions are pasted into a Java if statement, where 1=1 would not compile, so
        // that default is rewritten to the Java literal true; this changes the Trigger object
        // passed in, not only the output.
        if ("1=1".equals(trigger.getSyncOnInsertCondition())) {
            trigger.setSyncOnInsertCondition("true");
        }

        if ("1=1".equals(trigger.getSyncOnUpdateCondition())) {
            trigger.setSyncOnUpdateCondition("true");
        }

        if ("1=1".equals(trigger.getSyncOnDeleteCondition())) {
            trigger.setSyncOnDeleteCondition("true");
        }

        // The separator dot is added here, so with schema PUB the text
        // $(defaultSchema)$(prefixName)_data becomes PUB. followed by the prefix and _data.
        ddl = FormatUtils.replace("defaultSchema", defaultSchema + ".", ddl);
        // Filled before the superclass pass, which then finds it already expanded. Without
        // old-data capture it becomes a quote followed by null; with the template's trailing ,\" +
        // this forms the Java literal "null," and puts SQL null into old_data.
        ddl = FormatUtils.replace("oldColumns",
                trigger.isUseCaptureOldData() ? buildColumnsString("orig", oldTriggerValue, oldColumnPrefix, table, table.getColumns(),
                        dml, true, channel, trigger).toString() : "\"null", ddl);
        ddl = super.replaceTemplateVariables(dml, trigger, history, channel, tablePrefix, originalTable, table, defaultCatalog,
                defaultSchema, ddl);

        // Setter generation is skipped when the superclass returns no text.
        if (ddl != null) {
            Column[] primaryKeyColumns = table.getPrimaryKeyColumns();
            // The contains checks keep buildSetParams, and so paramIndex, from advancing for
            // setter blocks a template lacks, which would shift later numbers. Example: an update
            // with old data captured, key id and columns id and name: old keys take 1-2, new
            // columns 3-6, old columns 7-10.
            if (ddl.contains("$(setNewKeyValues)")) {
                ddl = FormatUtils.replace("setNewKeyValues", buildSetParams(newTriggerValue, table, primaryKeyColumns), ddl);
            }

            if (ddl.contains("$(setOldKeyValues)")) {
                ddl = FormatUtils.replace("setOldKeyValues", buildSetParams(oldTriggerValue, table, primaryKeyColumns), ddl);
            }

            Column[] orderedColumns = table.getColumns();
            if (ddl.contains("$(setColumnValues)")) {
                ddl = FormatUtils.replace("setColumnValues", buildSetParams(newTriggerValue, table, orderedColumns), ddl);
            }
            // Runs last and without a contains check, so numbers it uses cannot shift the setters
            // above. Without old-data capture the block is empty, matching the null literal
            // already placed in $(oldColumns), so nothing needs binding.
            ddl = FormatUtils.replace("setOldColumnValues",
                    trigger.isUseCaptureOldData() ? buildSetParams(oldTriggerValue, table, orderedColumns) : "", ddl);
            // Resets the counter so the next template expanded by this instance starts binding at
            // 1.
            paramIndex = 1;
        }

        return ddl;
    }

    /**
     * Builds the initial-load select. The superclass produces the statement, and the table is
     * narrowed to the column and key names recorded in the trigger history. The column expressions
     * are then built in initialLoad mode, so they read aliased table columns instead of ?
     * parameters.
     */
    public String createCsvDataSql(Trigger trigger, TriggerHistory triggerHistory, Table originalTable, Channel channel,
            String whereClause) {
        Column[] columns = originalTable.getColumns();
        String sql = super.createCsvDataSql(trigger, triggerHistory, originalTable, channel, whereClause);
        Table table = originalTable.copyAndFilterColumns(triggerHistory.getParsedColumnNames(), triggerHistory.getParsedPkColumnNames(),
                true, false);
        columns = table.getColumns();

        // initialLoad is true only around this call: it makes buildColumnsString defer to the
        // superclass and adjustColumnTemplate turn each ? into a column reference.
        initialLoad = true;
        String columnsText = buildColumnsString(symmetricDialect.getInitialLoadTableAlias(), symmetricDialect.getInitialLoadTableAlias(), "", table, columns,
                DataEventType.INSERT, false, channel, trigger).columnString;
        // Cleared straight after, so later trigger generation on this instance gets the
        // parameter-bound form again.
        initialLoad = false;

        // Fills any $(selectColumns) still present in the superclass result with the built column
        // list.
        sql = FormatUtils.replace("selectColumns", columnsText, sql);

        return sql;
    }

    /**
     * Same flow as createCsvDataSql, but over the table's primary key columns with no filtering by
     * trigger history.
     */
    @Override
    public String createCsvPrimaryKeySql(Trigger trigger, TriggerHistory triggerHistory, Table table, Channel channel,
            String whereClause) {
        Column[] columns = table.getPrimaryKeyColumns();
        String sql = super.createCsvPrimaryKeySql(trigger, triggerHistory, table, channel, whereClause);
        initialLoad = true;
        String columnsText = buildColumnsString(symmetricDialect.getInitialLoadTableAlias(), symmetricDialect.getInitialLoadTableAlias(), "", table, columns,
                DataEventType.INSERT, false, channel, trigger).columnString;
        initialLoad = false;
        sql = FormatUtils.replace("selectColumns", columnsText, sql);
        return sql;
    }

    // Builds the Java statements that bind each column value (twice) to the trigger's insert statement
    private String buildSetParams(String tableAlias, Table table, Column[] columns) {

        // Accumulates one pair of setParam lines per column; LONGVARCHAR and LONGVARBINARY columns
        // add none and use no numbers. Each paramIndex++ writes the current number, then advances
        // it.
        String code = "";
        for (Column column : columns) {

            // Generated read of the column from the trigger row, using the table position plus one
            // and the mapped type text; a column at position 2 of NEWROW reads NEWROW.getValue(3,
            // <mapped type>).
            String getValue = tableAlias + ".getValue(" + (table.getColumnIndex(column) + 1) + ", " + column.getMappedType() + ")";

            // Binary columns bind the raw value for the null test, then the Base64 text of the
            // byte array, or null.
            if (column.getMappedTypeCode() == Types.VARBINARY || column.getMappedTypeCode() == Types.BINARY) {
                code += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
                code += "stmt.setParam(" + paramIndex++ + ", " + getValue + " == null ? null : java.util.Base64.getEncoder().encodeToString((byte[]) " + getValue + "));\n";
            } else if (column.getMappedTypeCode() == Types.BIT) {
                code += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
                code += "stmt.setParam(" + paramIndex++ + ", " + getValue + " == null ? null : ((Boolean) " + getValue + " ? \"1\" : \"0\"));\n";
            } else if (!(column.getMappedTypeCode() == Types.LONGVARCHAR || column.getMappedTypeCode() == Types.LONGVARBINARY)) {
                code += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
                code += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
            }
        }

        return code;

    }

    /**
     * In initialLoad mode this defers to the superclass. Otherwise it emits one Java
     * string-literal line per column, starting with a newline, indentation and an opening quote,
     * then the column's template text. The trigger body then concatenates these lines into the
     * insert statement.
     */
    protected ColumnString buildColumnsString(String origTableAlias, String tableAlias, String columnPrefix, Table table,
            Column[] columns, DataEventType dml, boolean isOld, Channel channel, Trigger trigger) {
        if (initialLoad) {
            return super.buildColumnsString(origTableAlias, tableAlias, columnPrefix, table, columns, dml, isOld, channel, trigger);
        } else {
            String columnsText = "";
            boolean containsLob = false;

            // Separator placed between column fields inside the SQL: ||','|| normally, or
            // ||'',''|| with doubled quotes when the dialect escapes templates for database
            // inserts.
            String lastCommandToken =
                    symmetricDialect.escapesTemplatesForDatabaseInserts() ? triggerConcatCharacter + "'',''" + triggerConcatCharacter
                            : (triggerConcatCharacter + "','" + triggerConcatCharacter);
            for (int i = 0; i < columns.length; i++) {
                Column column = columns[i];
                if (column != null) {
                    ColumnString columnString = fillOutColumnTemplate(origTableAlias, tableAlias, columnPrefix, table, column, dml,
                            isOld, channel, trigger, false);
                    // Every column but the last closes its literal with \" + to chain onto the
                    // next line; the last is left open for the template's own closing text.
                    if (i != columns.length - 1) {
                        // For two columns with template texts A and B, the lines become "A||','||"
                        // + and then "B||','||, and the trailing separator after B is cut below.
                        columnsText += ("\n          \"" + columnString.columnString + lastCommandToken + "\" +");
                    } else {
                        columnsText += ("\n          \"" + columnString.columnString + lastCommandToken);
                    }
                    // Marks the result when any column's template is a BLOB or CLOB one.
                    containsLob |= columnString.isBlobClob;
                }
            }
            // Removes the separator appended after the last column, so the text ends with that
            // column's expression.
            if (columnsText.endsWith(lastCommandToken)) {
                columnsText = columnsText.substring(0, columnsText.length() - lastCommandToken.length());
            }
            return new ColumnString(columnsText, containsLob);
        }
    }

    /**
     * TINYINT is swapped in first, so the initial-load rewrite below also applies to it.
     */
    protected String adjustColumnTemplate(String template, int typeCode) {

        if (typeCode == Types.TINYINT) {
            template = tinyIntColumnTemplate;
        }

        // In initial load the text goes straight into a select rather than a Java literal. Each ?
        // therefore becomes $(tableAlias)."$(columnName)", and each backslash-quote pair becomes a
        // plain double quote. For example, the number template reads case when
        // $(tableAlias)."$(columnName)" is null then '' else replace('"'||to_char(...)||'"', ' ',
        // '') end.
        if (initialLoad) {
            template = template.replace("?", "$(tableAlias).\"$(columnName)\"");
            template = template.replace("\\\"", "\"");
            template = template.replace("\\\"", "\"");
        }
        return template;
    }

}
