/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatement.DmlType;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlScript;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BinaryEncoding;

/**
 * What all platforms share: the table cache, DDL through the builder, conversions of values and
 * the permission checks, which create, alter and drop a test table and trigger.
 */
public abstract class AbstractDatabasePlatform implements IDatabasePlatform {

    protected static final String PERMISSION_TEST_TABLE = "SYM_PERMISSION_TEST";

    protected static final String PERMISSION_TEST_TRIGGER = "TEST_TRIGGER";

    protected SqlTemplateSettings settings;

    protected IDdlBuilder ddlBuilder;

    protected IDdlReader ddlReader;

    protected String defaultCatalog;

    protected String defaultSchema;

    protected boolean supportsTruncate = true;

    protected Map<String, Table> tableCache = new ConcurrentHashMap<>();

    public AbstractDatabasePlatform(SqlTemplateSettings settings) {
        this.settings = settings != null ? settings : new SqlTemplateSettings();
    }

    @Override
    public IDdlBuilder getDdlBuilder() {
        return ddlBuilder;
    }

    @Override
    public IDdlReader getDdlReader() {
        return ddlReader;
    }

    @Override
    public DatabaseInfo getDatabaseInfo() {
        return ddlBuilder.getDatabaseInfo();
    }

    @Override
    public boolean supportsTruncate() {
        return supportsTruncate;
    }

    @Override
    public Table getTableFromCache(String tableName, boolean forceReread) {
        return getTableFromCache(null, null, tableName, forceReread);
    }

    @Override
    public Table getTableFromCache(String catalogName, String schemaName, String tableName, boolean forceReread) {
        catalogName = catalogName == null ? getDefaultCatalog() : catalogName;
        schemaName = schemaName == null ? getDefaultSchema() : schemaName;
        String key = Table.getFullyQualifiedTableName(catalogName, schemaName, tableName).toLowerCase();
        Table table = forceReread ? null : tableCache.get(key);
        if (table == null) {
            table = readTableFromDatabase(catalogName, schemaName, tableName);
            if (table != null) {
                tableCache.put(key, table);
            }
        }
        return table;
    }

    @Override
    public Table readTableFromDatabase(String catalogName, String schemaName, String tableName) {
        return ddlReader.readTable(catalogName == null ? getDefaultCatalog() : catalogName,
                schemaName == null ? getDefaultSchema() : schemaName, tableName);
    }

    @Override
    public Database readDatabase(String catalogName, String schemaName, String[] tableTypes) {
        return ddlReader.readTables(catalogName == null ? getDefaultCatalog() : catalogName,
                schemaName == null ? getDefaultSchema() : schemaName, tableTypes);
    }

    @Override
    public void resetCachedTableModel() {
        tableCache.clear();
    }

    /**
     * With dropTablesFirst the tables are dropped first, where they exist.
     */
    @Override
    public void createDatabase(Database database, boolean dropTablesFirst, boolean continueOnError) {
        if (dropTablesFirst) {
            StringBuilder drops = new StringBuilder();
            for (Table table : database.getTables()) {
                drops.append("drop table ").append(table.getQualifiedTableName(ddlBuilder.isDelimitedIdentifierModeOn()
                        ? getDatabaseInfo().getDelimiterToken() : "", getDatabaseInfo().getCatalogSeparator(),
                        getDatabaseInfo().getSchemaSeparator())).append(";\n");
            }
            new SqlScript(drops.toString(), getSqlTemplate(), false, ";").execute(true);
        }
        new SqlScript(ddlBuilder.createTables(database, false), getSqlTemplate(), !continueOnError, ";").execute(true);
        resetCachedTableModel();
    }

    @Override
    public void alterCaseToMatchDatabaseDefaultCase(Database database) {
        boolean upper = getDatabaseInfo().isStoresUpperCaseIdentifiers();
        boolean lower = getDatabaseInfo().isStoresLowerCaseIdentifiers();
        if (!upper && !lower) {
            return;
        }
        for (Table table : database.getTables()) {
            table.setName(changeCase(table.getName(), upper));
            for (Column column : table.getColumns()) {
                column.setName(changeCase(column.getName(), upper));
            }
            for (ForeignKey fk : table.getForeignKeys()) {
                fk.setForeignTableName(changeCase(fk.getForeignTableName(), upper));
                for (Reference reference : fk.getReferences()) {
                    reference.setLocalColumnName(changeCase(reference.getLocalColumnName(), upper));
                    reference.setForeignColumnName(changeCase(reference.getForeignColumnName(), upper));
                }
            }
        }
    }

    private static String changeCase(String name, boolean upper) {
        return name == null ? null : upper ? name.toUpperCase() : name.toLowerCase();
    }

    @Override
    public void makePlatformSpecific(Database database) {
        for (Table table : database.getTables()) {
            for (Column column : table.getColumns()) {
                column.setMappedTypeCode(getDatabaseInfo().getTargetJdbcType(column.getMappedTypeCode()));
            }
        }
    }

    @Override
    public Table makeAllColumnsPrimaryKeys(Table table) {
        Table copy = table.copy();
        for (Column column : copy.getColumns()) {
            column.setPrimaryKey(true);
        }
        return copy;
    }

    /**
     * Made by the DML statement factory for this platform's name, with this platform's database
     * info unless the options carry one.
     */
    @Override
    public DmlStatement createDmlStatement(DmlStatementOptions options) {
        if (options.getDatabaseInfo() == null) {
            options.databaseInfo(getDatabaseInfo());
        }
        return DmlStatementFactory.getInstance().create(getName(), options);
    }

    @Override
    public DmlStatement createDmlStatement(DmlType dmlType, Table table, String textColumnExpression) {
        return createDmlStatement(dmlType, table.getCatalog(), table.getSchema(), table.getName(),
                table.getPrimaryKeyColumns(), table.getColumns(), null, textColumnExpression);
    }

    @Override
    public DmlStatement createDmlStatement(DmlType dmlType, String catalogName, String schemaName, String tableName,
            Column[] keys, Column[] columns, boolean[] nullKeyValues, String textColumnExpression) {
        return createDmlStatement(new DmlStatementOptions(dmlType, tableName).catalogName(catalogName)
                .schemaName(schemaName).keys(keys).columns(columns).nullKeyValues(nullKeyValues)
                .textColumnExpression(textColumnExpression)
                .quotedIdentifiers(ddlBuilder.isDelimitedIdentifierModeOn()));
    }

    @Override
    public Object[] getObjectValues(BinaryEncoding encoding, Table table, String[] columnNames, String[] values) {
        Column[] columns = new Column[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            Column column = table.getColumnWithName(columnNames[i]);
            columns[i] = column != null ? column : new Column(columnNames[i]);
        }
        return getObjectValues(encoding, values, columns);
    }

    @Override
    public Object[] getObjectValues(BinaryEncoding encoding, String[] values, Column[] columns) {
        if (values == null) {
            return null;
        }
        Object[] objects = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            objects[i] = i < columns.length ? getObjectValue(values[i], columns[i], encoding) : values[i];
        }
        return objects;
    }

    protected Object getObjectValue(String value, Column column, BinaryEncoding encoding) {
        int type = column.getMappedTypeCode();
        if (value == null || (value.isBlank() && !column.isOfTextType())) {
            return null;
        }
        String text = value.trim();
        switch (type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return Integer.valueOf(text);
            case Types.BIGINT:
                return Long.valueOf(text);
            case Types.DECIMAL: case Types.NUMERIC:
                return new BigDecimal(text);
            case Types.DOUBLE: case Types.FLOAT:
                return Double.valueOf(text);
            case Types.REAL:
                return Float.valueOf(text);
            case Types.BIT: case Types.BOOLEAN:
                return text.equals("1") || text.equalsIgnoreCase("true");
            case Types.DATE:
                return java.sql.Date.valueOf(text.length() > 10 ? text.substring(0, 10) : text);
            case Types.TIME:
                return Time.valueOf(text.length() > 8 && text.charAt(2) == ':' ? text.substring(0, 8) : text);
            case Types.TIMESTAMP:
                return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
            default:
                if (TypeMap.isBinaryType(type)) {
                    if (encoding == BinaryEncoding.HEX) {
                        return HexFormat.of().parseHex(text);
                    } else if (encoding == BinaryEncoding.BASE64) {
                        return Base64.getDecoder().decode(text);
                    }
                    return value.getBytes(StandardCharsets.UTF_8);
                }
                return value;
        }
    }

    @Override
    public String[] getStringValues(BinaryEncoding encoding, Column[] columns, Row row, boolean useVariableDates,
            boolean indexByPosition) {
        List<Object> byPosition = indexByPosition ? new ArrayList<>(row.values()) : null;
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object value = indexByPosition ? (i < byPosition.size() ? byPosition.get(i) : null) : row.get(columns[i].getName());
            values[i] = getStringValue(value, columns[i], encoding);
        }
        return values;
    }

    /**
     * Dates as yyyy-MM-dd, times as HH:mm:ss and timestamps as JDBC timestamps; booleans as 1 or 0;
     * binary values encoded.
     */
    protected String getStringValue(Object value, Column column, BinaryEncoding encoding) {
        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            return encoding == BinaryEncoding.HEX ? HexFormat.of().formatHex(bytes)
                    : encoding == BinaryEncoding.BASE64 ? Base64.getEncoder().encodeToString(bytes)
                            : new String(bytes, StandardCharsets.UTF_8);
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof java.sql.Date || value instanceof Time || value instanceof Timestamp) {
            return value.toString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value);
        }
        return value.toString();
    }

    @Override
    public String getCsvStringValue(BinaryEncoding encoding, Column[] columns, Row row,
            boolean[] isColumnPositionUsingTemplate) {
        String[] values = getStringValues(encoding, columns, row, false, false);
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            csv.append(i > 0 ? "," : "");
            if (values[i] != null) {
                boolean template = isColumnPositionUsingTemplate != null && i < isColumnPositionUsingTemplate.length
                        && isColumnPositionUsingTemplate[i];
                csv.append(template ? values[i]
                        : "\"" + values[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
        }
        return csv.toString();
    }

    @Override
    public boolean isLob(Column column) {
        switch (column.getMappedTypeCode()) {
            case Types.CLOB: case Types.NCLOB: case Types.BLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
            case Types.LONGVARBINARY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean canColumnBeUsedInWhereClause(Column column) {
        return true;
    }

    @Override
    public boolean supportsLimitOffset() {
        return false;
    }

    @Override
    public String massageForLimitOffset(String sql, int limit, int offset) {
        return sql;
    }

    @Override
    public boolean supportsParametersInSelect() {
        return true;
    }

    /**
     * Checks in this order whatever is asked of: create table, alter table, create trigger, drop
     * trigger, drop table, log mining; the test table is dropped at the end.
     */
    @Override
    public List<PermissionResult> checkSymTablePermissions(PermissionType... permissionTypes) {
        List<PermissionType> types = List.of(permissionTypes);
        Database database = getPermissionTestDatabase();
        List<PermissionResult> results = new ArrayList<>();
        dropPermissionTestTable();
        if (types.contains(PermissionType.CREATE_TABLE)) {
            results.add(getCreateSymTablePermission(database));
        }
        if (types.contains(PermissionType.ALTER_TABLE)) {
            results.add(getAlterSymTablePermission(database));
        }
        if (types.contains(PermissionType.CREATE_TRIGGER)) {
            results.add(getCreateSymTriggerPermission());
        }
        if (types.contains(PermissionType.DROP_TRIGGER)) {
            results.add(getDropSymTriggerPermission());
        }
        if (types.contains(PermissionType.DROP_TABLE)) {
            results.add(getDropSymTablePermission());
        } else {
            dropPermissionTestTable();
        }
        if (types.contains(PermissionType.LOG_MINE)) {
            results.add(getLogMinePermission());
        }
        return results;
    }

    protected Database getPermissionTestDatabase() {
        Table table = new Table(null, null, PERMISSION_TEST_TABLE);
        table.addColumn(new Column("TEST_ID", true, Types.INTEGER, 0, 0));
        table.addColumn(new Column("TEST_VALUE", false, Types.VARCHAR, 50, 0));
        Database database = new Database();
        database.addTable(table);
        alterCaseToMatchDatabaseDefaultCase(database);
        return database;
    }

    /**
     * Where it exists.
     */
    protected void dropPermissionTestTable() {
        try {
            getSqlTemplate().update("drop table " + PERMISSION_TEST_TABLE);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Runs the SQL; PASS when every statement runs.
     */
    protected PermissionResult runPermissionTest(PermissionType type, String sql, String solution) {
        PermissionResult result = new PermissionResult(type, sql);
        try {
            new SqlScript(sql, getSqlTemplate(), true, ";").execute(true);
            result.setStatus(PermissionResult.Status.PASS);
        } catch (RuntimeException e) {
            result.setException(e);
            result.setSolution(solution);
        }
        return result;
    }

    protected PermissionResult getCreateSymTablePermission(Database database) {
        return runPermissionTest(PermissionType.CREATE_TABLE, ddlBuilder.createTables(database, false),
                "Grant CREATE TABLE permission");
    }

    protected PermissionResult getAlterSymTablePermission(Database database) {
        Database desired = database.clone();
        desired.getTables()[0].addColumn(new Column("TEST_ALTER", false, Types.INTEGER, 0, 0));
        alterCaseToMatchDatabaseDefaultCase(desired);
        return runPermissionTest(PermissionType.ALTER_TABLE, ddlBuilder.alterDatabase(database, desired),
                "Grant ALTER TABLE permission");
    }

    protected PermissionResult getDropSymTablePermission() {
        return runPermissionTest(PermissionType.DROP_TABLE, "drop table " + PERMISSION_TEST_TABLE,
                "Grant DROP TABLE permission");
    }

    /**
     * Platforms with triggers check by creating one on the test table; here there is no check.
     */
    @Override
    public PermissionResult getCreateSymTriggerPermission() {
        PermissionResult result = new PermissionResult(PermissionType.CREATE_TRIGGER, "");
        result.setSolution("Triggers are not checked on " + getName());
        return result;
    }

    protected PermissionResult getDropSymTriggerPermission() {
        return runPermissionTest(PermissionType.DROP_TRIGGER, "drop trigger " + PERMISSION_TEST_TRIGGER,
                "Grant DROP TRIGGER permission");
    }

    /**
     * Platforms whose log can be mined check their settings; here there is no log to mine.
     */
    @Override
    public PermissionResult getLogMinePermission() {
        PermissionResult result = new PermissionResult(PermissionType.LOG_MINE, "");
        result.setSolution("Log mining is not available on " + getName());
        return result;
    }
}
