/*
 * Turns redo SQL text into ChangeRecord objects, and pulls the target, row filter and buffer text
 * out of PL/SQL lob write blocks. parseStatement picks a parser by type. Each DML parser runs
 * JSqlParser, fills the table names, then maps column values through convertValue. convertValue
 * unquotes literals, reformats TO_DATE/TO_TIMESTAMP through a TimestampConverter, and evaluates
 * UNISTR on the database connection given to setConnection, so that call must come before any
 * non-empty UNISTR value is seen. When JSqlParser rejects a statement, the parser strips an
 * empty-identifier pattern, doubles backslashes and recurses once with the original text as
 * unfixedSql.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DmlStatementParser {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * One converter shared by every TO_DATE and TO_TIMESTAMP value this parser converts.
     */
    private TimestampConverter timestampConverter = new TimestampConverter();
    /**
     * Running total of milliseconds spent inside JSqlParser, counted only by parseInsert and never
     * reset here.
     */
    long parseTimeMillis = 0L;
    /**
     * Used only by convertUnistr; stays null until setConnection is called.
     */
    private Connection connection;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * dmlType is matched exactly and case-sensitively, so it must be non-null. For INSERT, UPDATE
     * or DELETE with a null schema, and for unknown types, it returns an empty ChangeRecord with
     * no operation set. COMMIT and ROLLBACK ignore the schema.
     */
    public ChangeRecord parseStatement(String dmlType, String sql,
                                       CollectionDefinition collectionSchema)
            throws SqlParseException {
        if (dmlType.equals("INSERT")) {
            if (collectionSchema == null) {
                return new ChangeRecord();
            }
            return parseInsert(sql, collectionSchema, null);
        } else if (dmlType.equals("UPDATE")) {
            if (collectionSchema == null) {
                return new ChangeRecord();
            }
            return parseUpdate(sql, collectionSchema, null);
        } else if (dmlType.equals("DELETE")) {
            if (collectionSchema == null) {
                return new ChangeRecord();
            }
            return parseDelete(sql, collectionSchema, null);
        } else if (dmlType.equals("COMMIT")) {
            return parseCommit(collectionSchema);
        } else if (dmlType.equals("ROLLBACK")) {
            return parseRollback(collectionSchema);
        } else {
            log.warn("Unsupported dmlType: '" + dmlType + "' sql=" + sql + " collectionSchema="
                    + collectionSchema);
            return new ChangeRecord();
        }
    }

    /**
     * Extract the raw change to a lob column from the log mining row.
     */
    public LobWrite parseLobWrite(OracleLogRow row, CollectionDefinition collectionSchema) {
        String sql = row.getSql();
        try {
            // The body runs from just after the first "BEGIN" up to the first "dbms_lob."; if
            // "dbms_lob." is absent the end index is -1, substring throws, and the catch below
            // wraps it.
            String trimmedSql = extractPlsqlBody(sql);
            
            // Only the first ";\n" splits the body, so statements[1] holds the buffer assignment
            // plus anything after it. For example, ` select "DOC" into loc_c from "HR"."T" where
            // "ID" = 1 for update;\n buf_c := 'abc';\n ` splits into the SELECT and ` buf_c :=
            // 'abc';\n `.
            String [] statements = trimmedSql.split(";\n", 2);
            String trimmedSelect = statements[0].trim();
            
            // The column is the text between a lowercase "select " and " into ", unquoted; in the
            // example that is DOC.
            String columnName = unquote(trimmedSelect.substring("select ".length(), trimmedSelect.indexOf(" into ")));
            String table = null;
            String where = null;
            // With a WHERE, the table ends at " where " and the filter runs to " for update" or to
            // the end. Without one, " for update" must be present or substring throws. In the
            // example the table is "HR"."T" and the filter is "ID" = 1.
            if (trimmedSelect.indexOf(" where ") > -1) {
                table = trimmedSelect.substring(trimmedSelect.indexOf(" from ") + " from ".length(),
                        trimmedSelect.indexOf(" where "));
                if (trimmedSelect.indexOf(" for update") > -1) {
                    where = trimmedSelect.substring(trimmedSelect.indexOf(" where ") + " where ".length(),
                            trimmedSelect.indexOf(" for update"));
                } else {
                    where = trimmedSelect.substring(trimmedSelect.indexOf(" where ") + " where ".length());
                }
            } else {
                table = trimmedSelect.substring(trimmedSelect.indexOf(" from ") + " from ".length(),
                        trimmedSelect.indexOf(" for update"));
            }
            
            // Indexes 0 and 1 are used below, so an unqualified table name throws here and is
            // wrapped.
            String[] ownerAndTable = splitQualifiedName(table);
            String lobBuff = statements[1].trim();
            // The buffer kind is read from the text before the LOB_TRIM check, so isBlob stays
            // accurate even when the buffer is cleared.
            boolean isNClob = lobBuff.startsWith("buf_nc := ");
            boolean isBlob = lobBuff.startsWith("buf_b := ");
            // LOB_TRIM rows carry no data to keep, so the buffer becomes empty.
            if (row.isLobTrim()) {
                lobBuff = "";
            } else if (isNClob) {
                // Drops the prefix and the trailing "';"; buf_c := 'abc'; in the example gives
                // abc.
                lobBuff = lobBuff.substring("buf_nc := '".length(), lobBuff.length() - 2);
            } else if (isBlob) {
                // Drops the prefix and the trailing "');", leaving only the hex digits.
                lobBuff = lobBuff.substring("buf_b := HEXTORAW('".length(), lobBuff.length() - 3);
            } else {
                lobBuff = lobBuff.substring("buf_c := '".length(), lobBuff.length() - 2);
            }
            return new LobWrite(ownerAndTable[0], ownerAndTable[1], columnName, lobBuff, isBlob, where);
        } catch (Exception ex) {
            // Display the row contents when we fail to parse something.
            log.info(row.toString());
            // Any failure in the slicing above, including index errors from absent markers, is
            // logged with the whole row and rethrown as OracleLogMinerException.
            throw new OracleLogMinerException("Failed to parse lob write. sql='" + sql
                    + "' collectionSchema=" + collectionSchema, ex);
        }
    }
    
    private String extractPlsqlBody(String sql) {
        return sql.substring(sql.indexOf("BEGIN") + "BEGIN".length(), sql.indexOf("dbms_lob."));
    }
    

    private boolean isBlankOrComment(String sql) {
        return StringUtils.isBlank(sql) || (sql.startsWith("/*") && sql.endsWith("*/"));
    }

    /**
     * unfixedSql is null on the first call. On the single retry it holds the original text, which
     * switches on the backslash unescaping and the give-up branch below.
     */
    protected ChangeRecord parseInsert(String sql, CollectionDefinition collectionSchema, String unfixedSql)
            throws SqlParseException {
        ChangeRecord statement = new ChangeRecord();
        if (!checkDmlInput("INSERT", sql, collectionSchema)) {
            return statement;
        }

        try {
            long start = System.currentTimeMillis();
            Insert insert = (Insert) CCJSqlParserUtil.parse(sql);            
            long end = System.currentTimeMillis();
            parseTimeMillis += (end - start);

            // Column names are unquoted so they match schema field names and become the map keys;
            // "ID" becomes ID.
            insert = unquoteInsertColumns(insert, collectionSchema);

            Table table = insert.getTable();
            setTableNames(statement, table);
            List<Column> columns = insert.getColumns();
            ExpressionList<?> values = insert.getValues().getExpressions();

            // Columns and values are paired by position. A column with no matching value gets
            // null. A column missing from the schema is still stored, converted with a null field,
            // and identity columns are copied into the primary key map.
            for (int i = 0; i < columns.size(); i++) {
                Column column = columns.get(i);
                FieldDescriptor field = collectionSchema.getField(column.getColumnName());
                String value = null;
                if (i < values.size()) {
                    value = convertValue(values.get(i), field);
                }
                statement.getValues().put(column.getColumnName(), value);
                if (field != null) {
                    if (field.isIdentity()) {
                        statement.getPrimaryKeyValues().put(column.getColumnName(), value);
                    }
                }
            }
            
            // Undoes the backslash doubling done before the retry, so the stored values match the
            // original text.
            if (unfixedSql != null) {
                unescapeBackslashes(statement.getPrimaryKeyValues());
                unescapeBackslashes(statement.getValues());
            }
        } catch (JSQLParserException e) {
            if (unfixedSql != null) {
                // This is not the first time we encountered this failure. 
                // Fail or warn if we should.
                if (isBlankOrComment(sql)) {
                    // The record returned here has no operation set, because the return skips
                    // setOperation below.
                    return statement;
                } else {
                    // Failed on the second try too, give up.
                    log.info("Failed to parse insert: sql='" + sql + "' collectionSchema="
                            + collectionSchema);
                    throw new SqlParseException(e);
                }
            }
            
            // Remember the original SQL for error logging and parse the
            // replaced SQL.
            String fixedSql = escapeBackslashes(sql.replace(",\"\"", ""));
            statement = parseInsert(fixedSql, collectionSchema, sql);
        } catch (Exception ex) {
            throw new OracleLogMinerException("Failed to parse insert. sql='" + sql
                    + "' collectionSchema=" + collectionSchema, ex);
        }

        statement.setOperation(ChangeRecord.OP_INSERT);
        return statement;
    }

    /**
     * Each WHERE pair goes into both old and new values, so columns the SET list leaves alone
     * still appear in the new values. The SET assignments then overwrite the new values for the
     * columns they name. Only WHERE columns can become primary key values.
     */
    protected ChangeRecord parseUpdate(String sql, CollectionDefinition collectionSchema, String unfixedSql)
            throws SqlParseException {
        ChangeRecord statement = new ChangeRecord();
        if (!checkDmlInput("UPDATE", sql, collectionSchema)) {
            return statement;
        }

        try {

            Update update = (Update) CCJSqlParserUtil.parse(sql);

            update = unquoteUpdateColumns(update, collectionSchema);

            Table table = update.getTable();
            setTableNames(statement, table);

            // A missing WHERE gives a null expression, which collectWhereValues ignores, so the
            // map is empty.
            Map<String, String> whereClause = parseWhereClause(update.getWhere());
            for (String whereColumnName : whereClause.keySet()) {
                // WHERE keys come from the expression text and may be qualified and quoted;
                // "T"."ID" becomes ID.
                String fieldName = unqualifyColumn(whereColumnName);
                FieldDescriptor field = collectionSchema.getField(fieldName);
                if (field != null) {
                    if (field.isIdentity()) {
                        statement.getPrimaryKeyValues().put(fieldName,
                                whereClause.get(whereColumnName));
                    }
                }
                statement.getOldValues().put(fieldName, whereClause.get(whereColumnName));
                statement.getValues().put(fieldName, whereClause.get(whereColumnName));
            }

            // SET values are converted with their field descriptor, unlike WHERE values, which
            // always get a null field.
            for (UpdateSet updateSet : update.getUpdateSets()) {
                List<Column> setColumns = updateSet.getColumns();
                ExpressionList<?> setValues = updateSet.getValues();
                for (int i = 0; i < setColumns.size(); i++) {
                    Column column = setColumns.get(i);

                    FieldDescriptor field = collectionSchema.getField(column.getColumnName());
                    String value = null;
                    if (i < setValues.size()) {
                        value = convertValue(setValues.get(i), field);
                    }
                    statement.getValues().put(column.getColumnName(), value);
                }
            }
            
            if (unfixedSql != null) {
                unescapeBackslashes(statement.getPrimaryKeyValues());
                unescapeBackslashes(statement.getValues());
                unescapeBackslashes(statement.getOldValues());
            }
        } catch (JSQLParserException e) {
            if (unfixedSql != null) {
                // This is not the first time we encountered this failure. 
                // Fail or warn if we should.
                if (isBlankOrComment(sql)) {
                    return statement;
                } else {
                    // Failed on the second try too, give up.
                    log.info("Failed to parse update: sql='" + sql + "' collectionSchema="
                            + collectionSchema);
                    throw new SqlParseException(e);
                }
            }

            // Remember the original SQL for error logging and parse the
            // replaced SQL.
            String fixedSql = escapeBackslashes(sql.replace(", \"\" = NULL", ""));
            statement = parseUpdate(fixedSql, collectionSchema, sql);
        } catch (Exception ex) {
            throw new OracleLogMinerException("Failed to parse update. sql='" + sql
                    + "' collectionSchema=" + collectionSchema, ex);
        }

        statement.setOperation(ChangeRecord.OP_UPDATE);
        return statement;
    }

    /**
     * A delete fills only old values and primary key values; the new value map stays empty.
     */
    protected ChangeRecord parseDelete(String sql, CollectionDefinition collectionSchema, String unfixedSql)
            throws SqlParseException {
        ChangeRecord statement = new ChangeRecord();
        if (!checkDmlInput("DELETE", sql, collectionSchema)) {
            return statement;
        }

        try {

            Delete delete = (Delete) CCJSqlParserUtil.parse(sql);
            Table table = delete.getTable();
            setTableNames(statement, table);

            Map<String, String> whereClause = parseWhereClause(delete.getWhere());
            for (String whereColumnName : whereClause.keySet()) {
                String fieldName = unqualifyColumn(whereColumnName);
                FieldDescriptor field = collectionSchema.getField(fieldName);
                if (field != null) {
                    if (field.isIdentity()) {
                        statement.getPrimaryKeyValues().put(fieldName,
                                whereClause.get(whereColumnName));
                    }
                }
                statement.getOldValues().put(fieldName, whereClause.get(whereColumnName));
            }
            
            if (unfixedSql != null) {
                unescapeBackslashes(statement.getPrimaryKeyValues());
                unescapeBackslashes(statement.getOldValues());
            }
        } catch (JSQLParserException e) {
            if (unfixedSql != null) {
                // This is not the first time we encountered this failure. 
                // Fail or warn if we should.
                if (isBlankOrComment(sql)) {
                    return statement;
                } else {
                    // Failed on the second try too, give up.
                    log.info("Failed to parse delete: sql='" + sql + "' collectionSchema="
                            + collectionSchema);
                    throw new SqlParseException(e);
                }
            }

            // Remember the original SQL for error logging and parse the
            // replaced SQL.
            String fixedSql = escapeBackslashes(sql.replace("and \"\" = NULL", ""));
            statement = parseDelete(fixedSql, collectionSchema, sql);
        } catch (Exception ex) {
            throw new OracleLogMinerException("Failed to parse delete. sql='" + sql
                    + "' collectionSchema=" + collectionSchema, ex);
        }

        statement.setOperation(ChangeRecord.OP_DELETE);
        return statement;
    }

    /**
     * C:\tmp becomes C:\\tmp; unescapeBackslashes reverses this on the parsed values.
     */
    protected String escapeBackslashes(String sql) {
        return sql.replace("\\", "\\\\");
    }

    /**
     * Rewrites the entries in place and skips null values, so the caller's maps change directly.
     */
    protected void unescapeBackslashes(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                entry.setValue(entry.getValue().replace("\\\\", "\\"));
            }
        }

    }

    /**
     * Returns false, with a warning, for null or empty SQL or a null schema. The caller then
     * returns an empty record with no operation.
     */
    protected boolean checkDmlInput(String dmlType, String sql, CollectionDefinition collectionSchema) {
        if (StringUtils.isEmpty(sql)) {
            log.warn("Skipping SQL statement because SQL argument is an empty string. "
                    + "dmlType: '" + dmlType + "' collectionSchema=" + collectionSchema);
            return false;
        } else if (collectionSchema == null) {
            log.warn("collectionSchema cannot be null -- while parsing sql '" + sql + "' dmlType: '"
                    + dmlType + "'");
            return false;
        }
        return true;
    }

    protected ChangeRecord parseCommit(CollectionDefinition collectionSchema) {
        ChangeRecord statement = new ChangeRecord();
        statement.setOperation(ChangeRecord.OP_COMMIT);
        return statement;
    }

    protected ChangeRecord parseRollback(CollectionDefinition collectionSchema) {
        ChangeRecord statement = new ChangeRecord();
        statement.setOperation(ChangeRecord.OP_ROLLBACK);
        return statement;
    }

    /**
     * "HR"."EMP" gives schema HR and table EMP. Any part count other than 2 or 3 puts only the
     * first part into the table.
     */
    protected void setTableNames(ChangeRecord statement, Table table) {
        String[] parts = splitQualifiedName(table.getFullyQualifiedName());
        if (parts.length == 3) {
            statement.setCatalog(parts[0]);
            statement.setSchema(parts[1]);
            statement.setTable(parts[2]);
        } else if (parts.length == 2) {
            statement.setSchema(parts[0]);
            statement.setTable(parts[1]);
        } else {
            statement.setTable(parts[0]);
        }
    }

    /**
     * Splits on every period, then unquotes each part.
     */
    protected String[] splitQualifiedName(String qualifiedName) {
        String[] parts = qualifiedName.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = unquote(parts[i]);
        }
        return parts;
    }

    /**
     * Keeps the text after the first period, then unquotes it; "T"."ID" gives ID.
     */
    protected String unqualifyColumn(String fieldName) {
        int periodIndex = fieldName.indexOf(".");
        if (periodIndex > -1) {
            fieldName = fieldName.substring(periodIndex + 1);
        }
        return unquote(fieldName);
    }

    /**
     * A leading double quote removes both the first and the last character, without checking the
     * last one; null passes through.
     */
    protected String unquote(String s) {
        if (s != null && s.startsWith("\"")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    /**
     * Edits the parsed statement in place and returns the same object; the schema argument is not
     * read.
     */
    protected Update unquoteUpdateColumns(Update update, CollectionDefinition collectionSchema) {
        for (UpdateSet s : update.getUpdateSets()) {
            for (Column c : s.getColumns()) {
                c.setColumnName(unquote(c.getColumnName()));
            }
        }
        return update;
    }

    protected Insert unquoteInsertColumns(Insert insert, CollectionDefinition collectionSchema) {
        for (Column c : insert.getColumns()) {
            c.setColumnName(unquote(c.getColumnName()));
        }
        return insert;
    }

    /**
     * The LinkedHashMap keeps WHERE order, so old values and primary keys follow the order of the
     * statement.
     */
    private Map<String, String> parseWhereClause(Expression expression) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        collectWhereValues(values, expression);
        return values;
    }

    /**
     * Walks only AND trees of equality and IS NULL tests; OR, ranges and other predicates are
     * skipped silently. A repeated column keeps its last value, and IS NULL stores a null value.
     */
    protected void collectWhereValues(Map<String, String> values, Expression expression) {
        if (expression instanceof AndExpression) {
            AndExpression and = (AndExpression) expression;
            collectWhereValues(values, and.getLeftExpression());
            collectWhereValues(values, and.getRightExpression());
        } else if (expression instanceof EqualsTo) {
            EqualsTo equalsExpression = (EqualsTo) expression;
            String column = equalsExpression.getLeftExpression().toString();
            String value = convertValue(equalsExpression.getRightExpression(), (FieldDescriptor) null);
            values.put(column, value);
        } else if (expression instanceof IsNullExpression) {
            IsNullExpression isNullExpression = (IsNullExpression) expression;
            String column = isNullExpression.getLeftExpression().toString();
            String value = null;
            values.put(column, value);
        }

    }

    /**
     * String literals lose their single quotes, and numbers, including signed ones, keep their
     * text. SQL NULL becomes null. The function branch matches on text: any function that mentions
     * TO_TIMESTAMP or TO_DATE is tested first, and an unrecognized function throws.
     */
    protected String convertValue(Object expression, FieldDescriptor field) {
        if (expression instanceof StringValue) {
            return unquoteString(expression.toString());
        } else if (expression instanceof Function) {
            String function = expression.toString();
            if (function.contains("TO_TIMESTAMP") || function.contains("TO_DATE")) {
                return convertToTimestamp(((Function) expression), field);
            } else if (function.contains("EMPTY_CLOB()")) {
                return "EMPTY_CLOB()";
            } else if (function.contains("EMPTY_BLOB()")) {
                return "EMPTY_BLOB()";
            } else if (function.startsWith("UNISTR(")) {
                return convertUnistr((Function) expression);
            } else if (function.startsWith("TO_YMINTERVAL") || function.startsWith("TO_DSINTERVAL") || function.startsWith("HEXTORAW")) {
                // Only the first argument is kept, unquoted; HEXTORAW('0A1B') gives 0A1B.
                String value = ((Expression) ((Function) expression).getParameters().get(0)).toString();
                return unquoteString(value);
            } else {
                throw new OracleLogMinerException("Unknown function " + function);
            }
        } else if (expression instanceof NullValue) {
            return null;
        } else if (expression instanceof LongValue || expression instanceof DoubleValue || expression instanceof SignedExpression) { 
            return expression.toString();
        } else {
            log.warn("Unknown " + expression.getClass() + " toString " + expression);
            return expression.toString();
        }
    }

    /**
     * The first argument is unquoted and then evaluated by the database.
     */
    private String convertUnistr(Expression expression) {
        Function function = (Function) expression;
        String oracleAscii = ((Expression) function.getParameters().get(0)).toString();
        oracleAscii = unquoteString(oracleAscii);

        return asciiToUnicode(oracleAscii, connection);
    }

    /**
     * A leading single quote removes both the first and the last character; null passes through.
     */
    private String unquoteString(String s) {
        if (s != null && s.startsWith("'")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    /**
     * The first argument must be a quoted literal, and any format argument is ignored.
     * TO_DATE('2002-06-22 14:15:20', ...) yields {ts '2002-06-22 14:15:20.000000'}.
     */
    protected String convertToTimestamp(Expression expression, FieldDescriptor field) {
        Function function = (Function) expression;
        String dateString = ((Expression) function.getParameters().get(0)).toString();

        dateString = dateString.substring(1); // remove begin quote
        dateString = dateString.substring(0, dateString.length() - 1); // remove end quote

        return timestampConverter.formatValue(dateString, field);
    }

    public long getParseTimeMillis() {
        return parseTimeMillis;
    }

    /**
     * Null and empty input return at once without a query. Otherwise doubled single quotes left
     * from the SQL literal are collapsed before binding, and the database evaluates UNISTR in one
     * round trip per value. An empty result throws, the parser's own exception passes through
     * unchanged, and any other exception is wrapped.
     */
    public String asciiToUnicode(String oracleAscii, Connection connection) {
        if (oracleAscii == null) {
            return null;
        } else if (oracleAscii.isEmpty()) {
            return oracleAscii;
        }

        PreparedStatement st = null;
        ResultSet rs = null;

        String query = "SELECT UNISTR(?) as UNICODE_VALUE FROM DUAL";

        try {
            st = connection.prepareStatement(query);
            st.setString(1, oracleAscii.replace("''", "'"));
            rs = st.executeQuery();
            if (rs.next()) {
                return rs.getString("UNICODE_VALUE");
            } else {
                throw new OracleLogMinerException("Failed to get result for query " + query);
            }
        } catch (OracleLogMinerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new OracleLogMinerException(
                    "Exception while converting ascii to unicode using query " + query, ex);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(st);
        }
    }
    
	/**
	 * Returns the unquoted, trimmed text between "select " and the first " from "; "select "DOC"
	 * from T" gives DOC.
	 */
	public String extractSelectColumn(String sql) {
		return unquote(sql.substring("select ".length(), sql.indexOf(" from ")).trim());
	}

}
