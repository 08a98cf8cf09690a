/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.util.BinaryEncoding;

/**
 * A DML statement of one table with ? for its values, built from the options when it is made:
 * insert of the columns, update of the columns by the keys, delete by the keys, select of the
 * columns by the keys ("... where " when there are no keys), or select of all rows.
 */
public class DmlStatement {

    public enum DmlType {
        INSERT, UPDATE, DELETE, SELECT, SELECT_ALL
    }

    protected DmlType dmlType;

    protected String sql;

    protected Column[] keys;

    protected Column[] columns;

    protected boolean[] nullKeyValues;

    protected String quote;

    protected String tableName;

    protected String textColumnExpression;

    protected DatabaseInfo databaseInfo;

    public DmlStatement(DmlStatementOptions options) {
        this.dmlType = options.getDmlType();
        this.databaseInfo = options.getDatabaseInfo() != null ? options.getDatabaseInfo() : new DatabaseInfo();
        this.quote = options.isQuotedIdentifiers() ? StringUtils.defaultString(databaseInfo.getDelimiterToken()) : "";
        this.keys = options.getKeys() != null ? options.getKeys() : new Column[0];
        this.columns = options.getColumns() != null ? options.getColumns() : new Column[0];
        this.nullKeyValues = options.getNullKeyValues() != null ? options.getNullKeyValues() : new boolean[keys.length];
        this.textColumnExpression = options.getTextColumnExpression();
        this.tableName = Table.getFullyQualifiedTableName(options.getCatalogName(), options.getSchemaName(),
                options.getTableName(), quote, databaseInfo.getCatalogSeparator(), databaseInfo.getSchemaSeparator());
        switch (dmlType) {
            case INSERT:
                sql = buildInsertSql(tableName, keys, columns);
                break;
            case UPDATE:
                sql = buildUpdateSql(tableName, keys, columns);
                break;
            case DELETE:
                sql = buildDeleteSql(tableName, keys);
                break;
            case SELECT:
                sql = buildSelectSql(tableName, keys, columns);
                break;
            default:
                sql = "select " + columnList(columns) + " from " + tableName;
        }
    }

    protected String buildInsertSql(String tableName, Column[] keyColumns, Column[] columns) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            values.append(i > 0 ? ", " : "").append(placeholder(columns[i]));
        }
        return "insert into " + tableName + " (" + columnList(columns) + ") values (" + values + ")";
    }

    protected String buildUpdateSql(String tableName, Column[] keyColumns, Column[] columns) {
        StringBuilder sql = new StringBuilder("update ").append(tableName).append(" set ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote).append(" = ")
                    .append(placeholder(columns[i]));
        }
        return sql.append(" where ").append(keyConditions(keyColumns)).toString();
    }

    protected String buildDeleteSql(String tableName, Column[] keyColumns) {
        return "delete from " + tableName + " where " + keyConditions(keyColumns);
    }

    protected String buildSelectSql(String tableName, Column[] keyColumns, Column[] columns) {
        return "select " + columnList(columns) + " from " + tableName + " where " + keyConditions(keyColumns);
    }

    protected String columnList(Column[] columns) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            list.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote);
        }
        return list.toString();
    }

    /**
     * ? for a value; for a text column with a text column expression, that expression with
     * $(columnName) standing for the ?.
     */
    protected String placeholder(Column column) {
        if (StringUtils.isNotBlank(textColumnExpression) && column.isOfTextType()) {
            return textColumnExpression.replace("$(columnName)", "?");
        }
        return "?";
    }

    protected String keyConditions(Column[] keyColumns) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < keyColumns.length; i++) {
            where.append(i > 0 ? " and " : "").append(quote).append(keyColumns[i].getName()).append(quote)
                    .append(i < nullKeyValues.length && nullKeyValues[i] ? " is null" : " = ?");
        }
        return where.toString();
    }

    public String getSql() {
        return sql;
    }

    /**
     * The columns whose values the ? of the SQL take, in order.
     */
    protected Column[] getParameterColumns() {
        List<Column> parameters = new ArrayList<>();
        if (dmlType == DmlType.INSERT || dmlType == DmlType.UPDATE) {
            parameters.addAll(Arrays.asList(columns));
        }
        if (dmlType != DmlType.INSERT && dmlType != DmlType.SELECT_ALL) {
            for (int i = 0; i < keys.length; i++) {
                if (i >= nullKeyValues.length || !nullKeyValues[i]) {
                    parameters.add(keys[i]);
                }
            }
        }
        return parameters.toArray(new Column[parameters.size()]);
    }

    /**
     * The JDBC types of the parameter columns.
     */
    public int[] getTypes() {
        return Arrays.stream(getParameterColumns()).mapToInt(Column::getMappedTypeCode).toArray();
    }

    /**
     * The SQL with the values of the row, found by column name, in place of its ?, ending in ";".
     * useVariableDates is not supported: dates are written as they are. With
     * useJdbcTimestampFormat dates are written in the JDBC escape {ts '...'}.
     */
    public String buildDynamicSql(BinaryEncoding encoding, Row row, boolean useVariableDates,
            boolean useJdbcTimestampFormat) {
        Column[] parameters = getParameterColumns();
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        int index = 0;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted && index < parameters.length) {
                Column column = parameters[index++];
                out.append(literal(column, row.get(column.getName()), encoding, useJdbcTimestampFormat));
            } else {
                out.append(c);
            }
        }
        return out.append(";").toString();
    }

    /**
     * A delete of the row by the key values of the row; a null key value reads "is null".
     */
    public String buildDynamicDeleteSql(BinaryEncoding encoding, Row row, boolean useVariableDates,
            boolean useJdbcTimestampFormat) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            Object value = row.get(keys[i].getName());
            where.append(i > 0 ? " and " : "").append(quote).append(keys[i].getName()).append(quote)
                    .append(value == null ? " is null" : " = " + literal(keys[i], value, encoding, useJdbcTimestampFormat));
        }
        return "delete from " + tableName + " where " + where + ";";
    }

    protected String literal(Column column, Object value, BinaryEncoding encoding, boolean useJdbcTimestampFormat) {
        if (value == null) {
            return "null";
        } else if (value instanceof Number && column.isOfNumericType()) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            if (encoding == BinaryEncoding.HEX) {
                return databaseInfo.getBinaryQuoteStart() + HexFormat.of().formatHex(bytes) + databaseInfo.getBinaryQuoteEnd();
            }
            String text = encoding == BinaryEncoding.BASE64 ? Base64.getEncoder().encodeToString(bytes)
                    : new String(bytes, StandardCharsets.UTF_8);
            return "'" + text.replace("'", "''") + "'";
        } else if (value instanceof Date && TypeMap.isDateTimeType(column.getMappedTypeCode())) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value);
            return useJdbcTimestampFormat ? "{ts '" + text + "'}" : "'" + text + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
