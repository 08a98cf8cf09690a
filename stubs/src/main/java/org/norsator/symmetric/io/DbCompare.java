/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.DbCompareReport.TableReport;

/**
 * Compares the tables of two engines' databases row by row, by primary key, and writes the SQL
 * that would make the target match the source when asked to.
 */
public class DbCompare {

    protected ISymmetricEngine sourceEngine;

    protected ISymmetricEngine targetEngine;

    protected DbCompareConfig config;

    public DbCompare(ISymmetricEngine sourceEngine, ISymmetricEngine targetEngine, DbCompareConfig config) {
        this.sourceEngine = sourceEngine;
        this.targetEngine = targetEngine;
        this.config = config;
    }

    public DbCompareReport compare() {
        DbCompareReport report = new DbCompareReport();
        IDatabasePlatform source = sourceEngine.getTargetDialect().getTargetPlatform();
        IDatabasePlatform target = targetEngine.getTargetDialect().getTargetPlatform();
        List<String> sourceNames = new ArrayList<>(config.getSourceTableNames());
        List<String> targetNames = new ArrayList<>(config.getTargetTableNames());
        if (sourceNames.isEmpty()) {
            for (String name : source.getDdlReader().getTableNames(source.getDefaultCatalog(), source.getDefaultSchema(),
                    new String[] { "TABLE" })) {
                if (!name.toLowerCase().startsWith(sourceEngine.getTablePrefix().toLowerCase() + "_")
                        && !config.getExcludedTableNames().contains(name)) {
                    sourceNames.add(name);
                    targetNames.add(name);
                }
            }
        }
        try (Writer sql = config.getOutputSql() == null ? null : new FileWriter(config.getOutputSql())) {
            for (int i = 0; i < sourceNames.size(); i++) {
                String sourceName = sourceNames.get(i);
                String targetName = i < targetNames.size() ? targetNames.get(i) : sourceName;
                report.getTableReports().add(compareTable(source, target, sourceName, targetName, sql));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + config.getOutputSql(), e);
        }
        return report;
    }

    protected Table findTable(IDatabasePlatform platform, String qualifiedName) {
        String[] parts = qualifiedName.split("\\.");
        String name = parts[parts.length - 1];
        String schema = parts.length > 1 ? parts[parts.length - 2] : platform.getDefaultSchema();
        String catalog = parts.length > 2 ? parts[parts.length - 3] : platform.getDefaultCatalog();
        return platform.getTableFromCache(catalog, schema, name, false);
    }

    protected TableReport compareTable(IDatabasePlatform source, IDatabasePlatform target, String sourceName, String targetName,
            Writer sql) throws IOException {
        TableReport report = new TableReport();
        report.sourceTable = sourceName;
        report.targetTable = targetName;
        Table sourceTable = findTable(source, sourceName);
        Table targetTable = findTable(target, targetName);
        if (sourceTable == null || targetTable == null) {
            report.errorRows = 1;
            return report;
        }
        Map<String, Row> sourceRows = readRows(source, sourceTable);
        Map<String, Row> targetRows = readRows(target, targetTable);
        report.sourceRows = sourceRows.size();
        report.targetRows = targetRows.size();
        for (Map.Entry<String, Row> entry : sourceRows.entrySet()) {
            Row targetRow = targetRows.remove(entry.getKey());
            if (targetRow == null) {
                report.missingRows++;
                write(sql, insert(targetTable, entry.getValue()));
            } else if (sameValues(sourceTable, entry.getValue(), targetRow)) {
                report.matchedRows++;
            } else {
                report.differentRows++;
                write(sql, update(targetTable, entry.getValue()));
            }
        }
        for (Row extra : targetRows.values()) {
            report.extraRows++;
            write(sql, delete(targetTable, extra));
        }
        return report;
    }

    protected void write(Writer sql, String statement) throws IOException {
        if (sql != null) {
            sql.write(statement + ";\n");
        }
    }

    protected Map<String, Row> readRows(IDatabasePlatform platform, Table table) {
        Map<String, Row> rows = new LinkedHashMap<>();
        Column[] keys = table.getPrimaryKeyColumns().length > 0 ? table.getPrimaryKeyColumns() : table.getColumns();
        for (Row row : platform.getSqlTemplate().query("select * from " + table.getName())) {
            StringBuilder key = new StringBuilder();
            for (Column column : keys) {
                key.append(normalize(row.get(column.getName()))).append('\u0000');
            }
            rows.put(key.toString(), row);
        }
        return rows;
    }

    protected String normalize(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).setScale(config.getNumericScale(), RoundingMode.HALF_UP).toPlainString();
        }
        if (value instanceof java.util.Date && config.getDateTimeFormat() != null) {
            return new java.text.SimpleDateFormat(config.getDateTimeFormat()).format((java.util.Date) value);
        }
        return value == null ? null : value.toString();
    }

    protected boolean sameValues(Table table, Row source, Row target) {
        for (Column column : table.getColumns()) {
            if (!Objects.equals(normalize(source.get(column.getName())), normalize(target.get(column.getName())))) {
                return false;
            }
        }
        return true;
    }

    protected String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    protected String insert(Table table, Row row) {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Column column : table.getColumns()) {
            names.add(column.getName());
            values.add(literal(row.get(column.getName())));
        }
        return "insert into " + table.getName() + " (" + String.join(", ", names) + ") values (" + String.join(", ", values) + ")";
    }

    protected String where(Table table, Row row) {
        List<String> conditions = new ArrayList<>();
        Column[] keys = table.getPrimaryKeyColumns().length > 0 ? table.getPrimaryKeyColumns() : table.getColumns();
        for (Column column : keys) {
            Object value = row.get(column.getName());
            conditions.add(column.getName() + (value == null ? " is null" : " = " + literal(value)));
        }
        return " where " + String.join(" and ", conditions);
    }

    protected String update(Table table, Row row) {
        List<String> sets = new ArrayList<>();
        for (Column column : table.getColumns()) {
            if (!column.isPrimaryKey()) {
                sets.add(column.getName() + " = " + literal(row.get(column.getName())));
            }
        }
        return "update " + table.getName() + " set " + String.join(", ", sets) + where(table, row);
    }

    protected String delete(Table table, Row row) {
        return "delete from " + table.getName() + where(table, row);
    }
}
