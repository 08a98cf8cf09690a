/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Index;
import org.norsator.db.model.PlatformColumn;
import org.norsator.db.model.PlatformTrigger;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlException;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

/**
 * Reads the model through the JDBC metadata of the platform's data source. A table name is
 * looked up as given, then in upper and in lower case.
 */
public abstract class AbstractJdbcDdlReader implements IDdlReader {

    protected IDatabasePlatform platform;

    public AbstractJdbcDdlReader(IDatabasePlatform platform) {
        this.platform = platform;
    }

    interface MetaDataCallback<T> {
        T execute(Connection connection, DatabaseMetaData metaData) throws SQLException;
    }

    protected <T> T withMetaData(MetaDataCallback<T> callback) {
        DataSource dataSource = platform.getDataSource();
        try (Connection connection = dataSource.getConnection()) {
            return callback.execute(connection, connection.getMetaData());
        } catch (SQLException e) {
            throw new SqlException(e);
        }
    }

    @Override
    public Table readTable(String catalog, String schema, String tableName) {
        return withMetaData((connection, metaData) -> {
            for (String name : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() }) {
                try (ResultSet rs = new DatabaseMetaDataWrapper(metaData, catalog, schema).getTables(name, null)) {
                    while (rs.next()) {
                        if (name.equals(rs.getString("TABLE_NAME"))) {
                            Table table = new Table(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), name);
                            table.setType(rs.getString("TABLE_TYPE"));
                            table.setDescription(rs.getString("REMARKS"));
                            return readTable(connection, new DatabaseMetaDataWrapper(metaData, table.getCatalog(),
                                    table.getSchema()), table);
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * Fills the table with its columns, primary key, foreign keys and unique indices.
     */
    protected Table readTable(Connection connection, DatabaseMetaDataWrapper metaData, Table table) throws SQLException {
        String tableName = table.getName();
        try (ResultSet rs = metaData.getColumns(tableName)) {
            while (rs.next()) {
                if (tableName.equals(rs.getString("TABLE_NAME"))) {
                    table.addColumn(readColumn(rs));
                }
            }
        }
        int sequence = 1;
        for (String keyName : readPrimaryKeyNames(metaData, tableName)) {
            Column column = table.getColumnWithName(keyName);
            if (column != null) {
                column.setPrimaryKey(true);
                column.setPrimaryKeySequence(sequence++);
            }
        }
        for (ForeignKey fk : readForeignKeys(connection, metaData, tableName)) {
            for (Reference reference : fk.getReferences()) {
                reference.setLocalColumn(table.getColumnWithName(reference.getLocalColumnName()));
            }
            table.addForeignKey(fk);
        }
        for (Index index : readUniqueIndices(metaData, table)) {
            table.addIndex(index);
        }
        return table;
    }

    protected Column readColumn(ResultSet rs) throws SQLException {
        Column column = new Column(rs.getString("COLUMN_NAME"));
        int type = rs.getInt("DATA_TYPE");
        int size = rs.getInt("COLUMN_SIZE");
        int digits = rs.getInt("DECIMAL_DIGITS");
        column.setJdbcTypeCode(type);
        column.setMappedTypeCode(type);
        column.setJdbcTypeName(rs.getString("TYPE_NAME"));
        if (size > 0) {
            column.setSizeAndScale(size, digits);
        }
        column.setPrecisionRadix(rs.getInt("NUM_PREC_RADIX"));
        column.setRequired(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
        column.setAutoIncrement("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")));
        if (!column.isAutoIncrement()) {
            column.setDefaultValue(unquoteDefault(rs.getString("COLUMN_DEF")));
        }
        column.setDescription(rs.getString("REMARKS"));
        column.addPlatformColumn(platform.getName(),
                new PlatformColumn(column.getName(), column.getJdbcTypeName(), size, digits));
        return column;
    }

    /**
     * The default as a plain value: without casts (::type), outer parentheses and quotes; null
     * for NULL.
     */
    protected String unquoteDefault(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        while (value.startsWith("(") && value.endsWith(")")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        int cast = value.lastIndexOf("::");
        if (cast > 0 && value.lastIndexOf('\'') < cast) {
            value = value.substring(0, cast);
        }
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1).replace("''", "'");
        } else if (value.equalsIgnoreCase("NULL")) {
            return null;
        }
        return value;
    }

    /**
     * In key order.
     */
    protected Collection<String> readPrimaryKeyNames(DatabaseMetaDataWrapper metaData, String tableName)
            throws SQLException {
        Map<Integer, String> names = new TreeMap<>();
        try (ResultSet rs = metaData.getPrimaryKeys(tableName)) {
            while (rs.next()) {
                if (tableName.equals(rs.getString("TABLE_NAME"))) {
                    names.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
        }
        return names.values();
    }

    protected Collection<ForeignKey> readForeignKeys(Connection connection, DatabaseMetaDataWrapper metaData,
            String tableName) throws SQLException {
        Map<String, ForeignKey> keys = new LinkedHashMap<>();
        try (ResultSet rs = metaData.getImportedKeys(tableName)) {
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                String key = name != null ? name : rs.getString("PKTABLE_NAME");
                ForeignKey fk = keys.get(key);
                if (fk == null) {
                    fk = new ForeignKey(name);
                    fk.setForeignTableCatalog(rs.getString("PKTABLE_CAT"));
                    fk.setForeignTableSchema(rs.getString("PKTABLE_SCHEM"));
                    fk.setForeignTableName(rs.getString("PKTABLE_NAME"));
                    keys.put(key, fk);
                }
                Reference reference = new Reference();
                reference.setLocalColumnName(rs.getString("FKCOLUMN_NAME"));
                reference.setForeignColumnName(rs.getString("PKCOLUMN_NAME"));
                fk.addReference(reference);
            }
        }
        return keys.values();
    }

    /**
     * The unique indices other than the one of the primary key.
     */
    protected Collection<Index> readUniqueIndices(DatabaseMetaDataWrapper metaData, Table table) throws SQLException {
        Map<String, Index> indices = new LinkedHashMap<>();
        try (ResultSet rs = metaData.getIndexInfo(table.getName(), true)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                if (name != null && !rs.getBoolean("NON_UNIQUE") && rs.getShort("TYPE") != DatabaseMetaData.tableIndexStatistic) {
                    indices.computeIfAbsent(name, n -> new Index(n, true)).getColumnNames().add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        List<String> keyNames = Arrays.asList(table.getPrimaryKeyColumnNames());
        indices.values().removeIf(index -> index.getColumnNames().size() == keyNames.size()
                && index.getColumnNames().stream().allMatch(c -> keyNames.stream().anyMatch(c::equalsIgnoreCase)));
        return indices.values();
    }

    @Override
    public Table readTable(ISqlTransaction transaction, String catalog, String schema, String tableName) {
        return readTable(catalog, schema, tableName);
    }

    @Override
    public Database readTables(String catalog, String schema, String[] tableTypes) {
        Database database = new Database();
        for (String tableName : getTableNames(catalog, schema, tableTypes)) {
            Table table = readTable(catalog, schema, tableName);
            if (table != null) {
                database.addTable(table);
            }
        }
        database.initialize();
        return database;
    }

    @Override
    public List<String> getTableTypes() {
        return readStrings((connection, metaData) -> metaData.getTableTypes(), "TABLE_TYPE");
    }

    @Override
    public List<String> getCatalogNames() {
        return readStrings((connection, metaData) -> metaData.getCatalogs(), "TABLE_CAT");
    }

    @Override
    public List<String> getSchemaNames(String catalog) {
        return readStrings((connection, metaData) -> metaData.getSchemas(catalog, null), "TABLE_SCHEM");
    }

    /**
     * Tables of the type TABLE when no types are given.
     */
    @Override
    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        String[] types = tableTypes == null || tableTypes.length == 0 ? new String[] { "TABLE" } : tableTypes;
        return readStrings((connection, metaData) -> metaData.getTables(catalog, schema, "%", types), "TABLE_NAME");
    }

    private List<String> readStrings(MetaDataCallback<ResultSet> query, String columnName) {
        return withMetaData((connection, metaData) -> {
            List<String> values = new ArrayList<>();
            try (ResultSet rs = query.execute(connection, metaData)) {
                while (rs.next()) {
                    values.add(rs.getString(columnName));
                }
            }
            return values;
        });
    }

    @Override
    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        Table table = readTable(catalog, schema, tableName);
        return table == null ? new ArrayList<>() : Arrays.asList(table.getColumnNames());
    }

    /**
     * From information_schema.triggers, one trigger a name. The source is the action statement
     * where the database has one, else the Java class of the trigger.
     */
    @Override
    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        Map<String, Trigger> triggers = new LinkedHashMap<>();
        for (Row row : platform.getSqlTemplate().query(
                "select * from information_schema.triggers where event_object_table = ?", tableName)) {
            String triggerSchema = row.getString("event_object_schema");
            if (schema != null && triggerSchema != null && !schema.equalsIgnoreCase(triggerSchema)
                    && !triggerSchema.equalsIgnoreCase(catalog)) {
                continue;
            }
            String name = row.getString("trigger_name");
            Trigger trigger = triggers.get(name);
            if (trigger == null) {
                trigger = new Trigger(name, row.getString("trigger_catalog"), row.getString("trigger_schema"), tableName,
                        row.getString("action_timing") + " " + row.getString("event_manipulation"));
                trigger.setSource(row.containsKey("action_statement") ? row.getString("action_statement")
                        : row.getString("java_class"));
                triggers.put(name, trigger);
            }
        }
        return new ArrayList<>(triggers.values());
    }

    @Override
    public Trigger getTriggerFor(Table table, String name) {
        for (Trigger trigger : getTriggers(table.getCatalog(), table.getSchema(), table.getName())) {
            if (trigger.getName().equalsIgnoreCase(name)) {
                return trigger;
            }
        }
        return null;
    }

    @Override
    public List<Trigger> getApplicationTriggersForModel(String catalog, String schema, String tableName,
            String triggerPrefix) {
        List<Trigger> triggers = getTriggers(catalog, schema, tableName);
        triggers.removeIf(t -> triggerPrefix != null && t.getName().toLowerCase().startsWith(triggerPrefix.toLowerCase()));
        return triggers;
    }

    @Override
    public PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
        return new PlatformTrigger(platform.getName(), trigger.getSource());
    }

    @Override
    public Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName) {
        Table table = readTable(catalog, schema, tableName);
        return table == null ? new ArrayList<>() : Arrays.asList(table.getForeignKeys());
    }

    @Override
    public Collection<ForeignKey> getExportedKeys(Table table) {
        return withMetaData((connection, metaData) -> {
            Map<String, ForeignKey> keys = new LinkedHashMap<>();
            try (ResultSet rs = new DatabaseMetaDataWrapper(metaData, table.getCatalog(), table.getSchema())
                    .getExportedKeys(table.getName())) {
                while (rs.next()) {
                    String name = rs.getString("FK_NAME");
                    String key = name != null ? name : rs.getString("FKTABLE_NAME");
                    ForeignKey fk = keys.get(key);
                    if (fk == null) {
                        fk = new ForeignKey(name);
                        fk.setForeignTableCatalog(rs.getString("FKTABLE_CAT"));
                        fk.setForeignTableSchema(rs.getString("FKTABLE_SCHEM"));
                        fk.setForeignTableName(rs.getString("FKTABLE_NAME"));
                        keys.put(key, fk);
                    }
                    Reference reference = new Reference();
                    reference.setLocalColumnName(rs.getString("PKCOLUMN_NAME"));
                    reference.setLocalColumn(table.getColumnWithName(reference.getLocalColumnName()));
                    reference.setForeignColumnName(rs.getString("FKCOLUMN_NAME"));
                    fk.addReference(reference);
                }
            }
            return keys.values();
        });
    }

    @Override
    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited,
            BinaryEncoding encoding) {
        List<TableRow> found = new ArrayList<>();
        for (TableRow tableRow : tableRows) {
            for (ForeignKey fk : tableRow.getTable().getForeignKeys()) {
                found.addAll(readRelatedRows(tableRow, fk, visited));
            }
        }
        if (!found.isEmpty()) {
            found.addAll(getImportedForeignTableRows(new ArrayList<>(found), visited, encoding));
        }
        return found;
    }

    @Override
    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        List<TableRow> found = new ArrayList<>();
        for (TableRow tableRow : tableRows) {
            for (ForeignKey fk : getExportedKeys(tableRow.getTable())) {
                found.addAll(readRelatedRows(tableRow, fk, visited));
            }
        }
        if (!found.isEmpty()) {
            found.addAll(getExportedForeignTableRows(transaction, new ArrayList<>(found), visited, encoding));
        }
        return found;
    }

    /**
     * The rows of the key's foreign table whose foreign columns hold the local values of the row.
     */
    protected List<TableRow> readRelatedRows(TableRow tableRow, ForeignKey fk, Set<TableRow> visited) {
        List<TableRow> found = new ArrayList<>();
        Table table = platform.getTableFromCache(fk.getForeignTableCatalog(), fk.getForeignTableSchema(),
                fk.getForeignTableName(), false);
        if (table == null) {
            return found;
        }
        String quote = platform.getDdlBuilder().isDelimitedIdentifierModeOn() ? platform.getDatabaseInfo().getDelimiterToken() : "";
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Reference reference : fk.getReferences()) {
            Object value = tableRow.getRow().get(reference.getLocalColumnName());
            if (value == null) {
                return found;
            }
            where.append(where.length() > 0 ? " and " : "").append(quote).append(reference.getForeignColumnName())
                    .append(quote).append(" = ?");
            args.add(value);
        }
        String sql = "select * from " + table.getQualifiedTableName(quote, platform.getDatabaseInfo().getCatalogSeparator(),
                platform.getDatabaseInfo().getSchemaSeparator()) + " where " + where;
        for (Row row : platform.getSqlTemplate().query(sql, args.toArray())) {
            TableRow related = new TableRow(table, row, whereOfRow(table, row, quote),
                    fk.getReferences()[0].getForeignColumnName(), fk.getName());
            if (visited.add(related)) {
                found.add(related);
            }
        }
        return found;
    }

    /**
     * A where clause that finds the row by its primary key, or by all its columns when the table
     * has none.
     */
    protected String whereOfRow(Table table, Row row, String quote) {
        Column[] columns = table.hasPrimaryKey() ? table.getPrimaryKeyColumns() : table.getColumns();
        StringBuilder where = new StringBuilder();
        for (Column column : columns) {
            Object value = row.get(column.getName());
            where.append(where.length() > 0 ? " and " : "").append(quote).append(column.getName()).append(quote)
                    .append(value == null ? " is null" : " = '" + value.toString().replace("'", "''") + "'");
        }
        return where.toString();
    }
}
