/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.util.FormatUtils;

/**
 * Builds capture trigger DDL and initial load SQL from a dialect's named SQL templates: each
 * $(variable) of a template is replaced by its value, and $(columns) by the column templates of
 * the table's columns joined into one comma separated value.
 */
public abstract class AbstractTriggerTemplate {

    protected ISymmetricDialect symmetricDialect;

    protected Map<String, String> sqlTemplates = new HashMap<>();

    protected String triggerConcatCharacter = "||";

    protected String newTriggerValue = "new";

    protected String oldTriggerValue = "old";

    protected String newColumnPrefix = "";

    protected String oldColumnPrefix = "";

    protected String emptyColumnTemplate = "''";

    protected String stringColumnTemplate;

    protected String numberColumnTemplate;

    protected String dateColumnTemplate;

    protected String datetimeColumnTemplate;

    protected String timeColumnTemplate;

    protected String clobColumnTemplate;

    protected String blobColumnTemplate;

    protected String booleanColumnTemplate;

    protected String binaryColumnTemplate;

    protected AbstractTriggerTemplate(ISymmetricDialect symmetricDialect) {
        this.symmetricDialect = symmetricDialect;
    }

    /**
     * A column's part of a captured row, and whether it is a LOB.
     */
    protected static class ColumnString {

        public String columnString;

        public boolean isBlobClob;

        public ColumnString(String columnString, boolean isBlobClob) {
            this.columnString = columnString;
            this.isBlobClob = isBlobClob;
        }

        @Override
        public String toString() {
            return columnString;
        }
    }

    public String createTriggerDDL(DataEventType dml, Trigger trigger, TriggerHistory history, Channel channel, String tablePrefix,
            Table table, String defaultCatalog, String defaultSchema) {
        String name = dml == DataEventType.INSERT ? "insertTriggerTemplate"
                : dml == DataEventType.UPDATE ? "updateTriggerTemplate" : "deleteTriggerTemplate";
        String ddl = sqlTemplates.get(name);
        if (ddl == null) {
            return null;
        }
        return replaceTemplateVariables(dml, trigger, history, channel, tablePrefix, table, table, defaultCatalog, defaultSchema, ddl);
    }

    protected String getSourceTableSchema(Table table) {
        return table.getSchema();
    }

    protected String getSourceTableSchema(TriggerHistory triggerHistory) {
        return triggerHistory.getSourceSchemaName();
    }

    protected String getSourceTablePrefix(Table table) {
        String schema = getSourceTableSchema(table);
        return StringUtils.isNotBlank(schema) ? schema + "." : "";
    }

    protected String replaceTemplateVariables(DataEventType dml, Trigger trigger, TriggerHistory history, Channel channel,
            String tablePrefix, Table originalTable, Table table, String defaultCatalog, String defaultSchema, String ddl) {
        String triggerName = history == null ? null
                : dml == DataEventType.INSERT ? history.getNameForInsertTrigger()
                        : dml == DataEventType.UPDATE ? history.getNameForUpdateTrigger() : history.getNameForDeleteTrigger();
        ddl = FormatUtils.replace("triggerName", triggerName, ddl);
        ddl = FormatUtils.replace("prefixName", tablePrefix, ddl);
        ddl = FormatUtils.replace("schemaName", getSourceTablePrefix(table), ddl);
        ddl = FormatUtils.replace("tableName", table.getName(), ddl);
        ddl = FormatUtils.replace("targetTableName", table.getName(), ddl);
        ddl = FormatUtils.replace("triggerHistoryId", history == null ? "null" : String.valueOf(history.getTriggerHistoryId()), ddl);
        ddl = FormatUtils.replace("channelName", trigger.getChannelId(), ddl);
        ddl = FormatUtils.replace("channelExpression", StringUtils.isNotBlank(trigger.getChannelExpression())
                ? trigger.getChannelExpression() : "'" + trigger.getChannelId() + "'", ddl);
        ddl = FormatUtils.replace("txIdExpression", symmetricDialect instanceof AbstractSymmetricDialect
                ? ((AbstractSymmetricDialect) symmetricDialect).getTransactionTriggerExpression(defaultCatalog, defaultSchema, trigger)
                : "null", ddl);
        ddl = FormatUtils.replace("externalSelect", StringUtils.isBlank(trigger.getExternalSelect()) ? "null"
                : "(" + trigger.getExternalSelect() + ")", ddl);
        ddl = FormatUtils.replace("syncOnInsertCondition", StringUtils.defaultIfBlank(trigger.getSyncOnInsertCondition(), "1=1"), ddl);
        ddl = FormatUtils.replace("syncOnUpdateCondition", StringUtils.defaultIfBlank(trigger.getSyncOnUpdateCondition(), "1=1"), ddl);
        ddl = FormatUtils.replace("syncOnDeleteCondition", StringUtils.defaultIfBlank(trigger.getSyncOnDeleteCondition(), "1=1"), ddl);
        ddl = FormatUtils.replace("custom_before_insert_text", StringUtils.defaultString(trigger.getCustomBeforeInsertText()), ddl);
        ddl = FormatUtils.replace("custom_before_update_text", StringUtils.defaultString(trigger.getCustomBeforeUpdateText()), ddl);
        ddl = FormatUtils.replace("custom_before_delete_text", StringUtils.defaultString(trigger.getCustomBeforeDeleteText()), ddl);
        ddl = FormatUtils.replace("custom_on_insert_text", StringUtils.defaultString(trigger.getCustomOnInsertText()), ddl);
        ddl = FormatUtils.replace("custom_on_update_text", StringUtils.defaultString(trigger.getCustomOnUpdateText()), ddl);
        ddl = FormatUtils.replace("custom_on_delete_text", StringUtils.defaultString(trigger.getCustomOnDeleteText()), ddl);
        ddl = FormatUtils.replace("columns", buildColumnsString(newTriggerValue, newTriggerValue, newColumnPrefix, table,
                table.getColumns(), dml, false, channel, trigger).columnString, ddl);
        ddl = FormatUtils.replace("oldColumns", buildColumnsString(oldTriggerValue, oldTriggerValue, oldColumnPrefix, table,
                table.getColumns(), dml, true, channel, trigger).columnString, ddl);
        ddl = FormatUtils.replace("oldKeys", buildColumnsString(oldTriggerValue, oldTriggerValue, oldColumnPrefix, table,
                table.getPrimaryKeyColumns(), dml, true, channel, trigger).columnString, ddl);
        return ddl;
    }

    public String createCsvDataSql(Trigger trigger, TriggerHistory triggerHistory, Table table, Channel channel, String whereClause) {
        return initialLoadSql(table, whereClause);
    }

    public String createCsvPrimaryKeySql(Trigger trigger, TriggerHistory triggerHistory, Table table, Channel channel, String whereClause) {
        return initialLoadSql(table, whereClause);
    }

    protected String initialLoadSql(Table table, String whereClause) {
        String sql = sqlTemplates.get("initialLoadSqlTemplate");
        if (sql == null) {
            sql = "select $(selectColumns) from $(schemaName)$(tableName) t where $(whereClause)";
        }
        sql = FormatUtils.replace("schemaName", getSourceTablePrefix(table), sql);
        sql = FormatUtils.replace("tableName", table.getName(), sql);
        sql = FormatUtils.replace("whereClause", StringUtils.defaultIfBlank(whereClause, "1=1"), sql);
        return sql;
    }

    protected ColumnString buildColumnsString(String origTableAlias, String tableAlias, String columnPrefix, Table table,
            Column[] columns, DataEventType dml, boolean isOld, Channel channel, Trigger trigger) {
        StringBuilder text = new StringBuilder();
        boolean containsLob = false;
        String separator = triggerConcatCharacter + "','" + triggerConcatCharacter;
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i] == null) {
                continue;
            }
            ColumnString column = fillOutColumnTemplate(origTableAlias, tableAlias, columnPrefix, table, columns[i], dml, isOld, channel,
                    trigger, false);
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(column.columnString);
            containsLob |= column.isBlobClob;
        }
        return new ColumnString(text.length() == 0 ? "''" : text.toString(), containsLob);
    }

    protected ColumnString fillOutColumnTemplate(String origTableAlias, String tableAlias, String columnPrefix, Table table,
            Column column, DataEventType dml, boolean isOld, Channel channel, Trigger trigger, boolean ignoreStreamLobs) {
        int typeCode = column.getMappedTypeCode();
        boolean lob = false;
        String template;
        switch (typeCode) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                template = numberColumnTemplate;
                break;
            case Types.DATE:
                template = dateColumnTemplate;
                break;
            case Types.TIME:
                template = timeColumnTemplate;
                break;
            case Types.TIMESTAMP:
                template = datetimeColumnTemplate;
                break;
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
                template = clobColumnTemplate;
                lob = true;
                break;
            case Types.BLOB:
            case Types.LONGVARBINARY:
                template = blobColumnTemplate;
                lob = true;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                template = binaryColumnTemplate;
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                template = booleanColumnTemplate;
                break;
            default:
                template = stringColumnTemplate;
        }
        if (template == null) {
            template = StringUtils.defaultString(stringColumnTemplate, emptyColumnTemplate);
        }
        template = adjustColumnTemplate(template, typeCode);
        String value = template.replace("$(tableAlias)", tableAlias).replace("$(columnName)", column.getName())
                .replace("$(origTableAlias)", origTableAlias);
        return new ColumnString(value, lob);
    }

    protected String adjustColumnTemplate(String template, int typeCode) {
        return template;
    }
}
