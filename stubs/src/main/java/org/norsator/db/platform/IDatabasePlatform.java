/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatement.DmlType;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;

/**
 * One database: its SQL template, DDL builder and reader, and the conversions of values between
 * text and objects.
 */
public interface IDatabasePlatform {

    String getName();

    String getDefaultCatalog();

    String getDefaultSchema();

    <T> T getDataSource();

    ISqlTemplate getSqlTemplate();

    /**
     * A template for reads that may see uncommitted rows.
     */
    ISqlTemplate getSqlTemplateDirty();

    DatabaseInfo getDatabaseInfo();

    IDdlBuilder getDdlBuilder();

    IDdlReader getDdlReader();

    /**
     * The table read from the database and kept until the cache is reset or forceReread is set;
     * a null catalog or schema means the default one. Null when there is no such table.
     */
    Table getTableFromCache(String catalogName, String schemaName, String tableName, boolean forceReread);

    Table getTableFromCache(String tableName, boolean forceReread);

    Table readTableFromDatabase(String catalogName, String schemaName, String tableName);

    Database readDatabase(String catalogName, String schemaName, String[] tableTypes);

    void resetCachedTableModel();

    void createDatabase(Database database, boolean dropTablesFirst, boolean continueOnError);

    /**
     * Names in the case the database keeps unquoted names in.
     */
    void alterCaseToMatchDatabaseDefaultCase(Database database);

    /**
     * Column types as this database reads them back.
     */
    void makePlatformSpecific(Database database);

    Table makeAllColumnsPrimaryKeys(Table table);

    DmlStatement createDmlStatement(DmlStatementOptions options);

    DmlStatement createDmlStatement(DmlType dmlType, Table table, String textColumnExpression);

    DmlStatement createDmlStatement(DmlType dmlType, String catalogName, String schemaName, String tableName,
            Column[] keys, Column[] columns, boolean[] nullKeyValues, String textColumnExpression);

    /**
     * Text values converted to objects of the column types; binary values decoded.
     */
    Object[] getObjectValues(BinaryEncoding encoding, String[] values, Column[] columns);

    Object[] getObjectValues(BinaryEncoding encoding, Table table, String[] columnNames, String[] values);

    /**
     * The values of the columns in the row as text, binary values encoded. With indexByPosition
     * the row's values are taken in order instead of by name.
     */
    String[] getStringValues(BinaryEncoding encoding, Column[] columns, Row row, boolean useVariableDates,
            boolean indexByPosition);

    /**
     * The values as one CSV line: quoted, " and \ escaped with \, null left empty. A flagged
     * position is written unquoted.
     */
    String getCsvStringValue(BinaryEncoding encoding, Column[] columns, Row row, boolean[] isColumnPositionUsingTemplate);

    boolean isLob(Column column);

    boolean canColumnBeUsedInWhereClause(Column column);

    boolean supportsLimitOffset();

    String massageForLimitOffset(String sql, int limit, int offset);

    boolean supportsParametersInSelect();

    boolean supportsTruncate();

    List<PermissionResult> checkSymTablePermissions(PermissionType... permissionTypes);

    PermissionResult getCreateSymTriggerPermission();

    PermissionResult getLogMinePermission();
}
