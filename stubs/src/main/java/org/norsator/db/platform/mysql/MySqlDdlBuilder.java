/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.mysql;

import java.sql.Types;

import org.norsator.db.alter.ColumnAutoIncrementChange;
import org.norsator.db.alter.ColumnChange;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * DDL for MySQL and MariaDB: names quoted with backticks, columns changed with MODIFY COLUMN.
 */
public class MySqlDdlBuilder extends AbstractDdlBuilder {

    public MySqlDdlBuilder(String databaseName) {
        super(databaseName);
        databaseInfo.setDelimiterToken("`");
        databaseInfo.setDefaultValuesForLongTypesSupported(false);
        databaseInfo.setCanDeleteUsingExists(false);
        databaseInfo.setBinaryQuoteStart("0x");
        databaseInfo.setBinaryQuoteEnd("");
        databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BIT);
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "BOOLEAN", Types.BIT);
        databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "DATETIME", Types.TIMESTAMP);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.REAL, "FLOAT", Types.REAL);
        databaseInfo.addNativeTypeMapping(Types.NUMERIC, "DECIMAL", Types.DECIMAL);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCLOB, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "LONGTEXT", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "LONGBLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.BLOB, "LONGBLOB", Types.LONGVARBINARY);
        databaseInfo.setDefaultSize(Types.VARCHAR, 255);
        databaseInfo.setDefaultSize(Types.NVARCHAR, 255);
        databaseInfo.setDefaultSize(Types.VARBINARY, 255);
    }

    @Override
    protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
        ddl.append("AUTO_INCREMENT");
    }

    /**
     * The whole column definition in its changed state.
     */
    @Override
    protected void writeAlterColumn(Table table, Column column, ColumnChange change, StringBuilder ddl) {
        if (change instanceof ColumnAutoIncrementChange) {
            return;
        }
        writeTableAlterStmt(table, ddl);
        ddl.append(" MODIFY COLUMN ");
        writeColumn(table, column, ddl);
        printEndOfStatement(ddl);
    }
}
