/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.postgresql;

import java.sql.Types;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * DDL for PostgreSQL and the databases that speak its dialect; unquoted names are kept in lower
 * case.
 */
public class PostgreSqlDdlBuilder extends AbstractDdlBuilder {

    public PostgreSqlDdlBuilder(String databaseName) {
        super(databaseName);
        databaseInfo.setStoresLowerCaseIdentifiers(true);
        databaseInfo.setBinaryQuoteStart("decode('");
        databaseInfo.setBinaryQuoteEnd("','hex')");
        databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BIT);
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "BOOLEAN", Types.BIT);
        databaseInfo.addNativeTypeMapping(Types.TINYINT, "SMALLINT", Types.SMALLINT);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMERIC", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "TEXT", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "TEXT", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCLOB, "TEXT", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "TEXT", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        databaseInfo.addNativeTypeMapping(Types.BINARY, "BYTEA", Types.BINARY);
        databaseInfo.addNativeTypeMapping(Types.VARBINARY, "BYTEA", Types.BINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BYTEA", Types.BINARY);
        databaseInfo.addNativeTypeMapping(Types.BLOB, "BYTEA", Types.BINARY);
        databaseInfo.addNativeTypeMapping(Types.TIMESTAMP_WITH_TIMEZONE, "TIMESTAMP WITH TIME ZONE");
    }

    /**
     * A boolean column takes TRUE or FALSE for 1 or 0.
     */
    @Override
    protected String mapDefaultValue(String defaultValue, Column column) {
        int type = column.getMappedTypeCode();
        if ((type == Types.BIT || type == Types.BOOLEAN) && ("1".equals(defaultValue) || "0".equals(defaultValue))) {
            return "1".equals(defaultValue) ? "TRUE" : "FALSE";
        }
        return defaultValue;
    }

    /**
     * BYTEA takes no size.
     */
    @Override
    public String getSqlType(Column column) {
        String type = databaseInfo.getNativeType(column.getMappedTypeCode());
        return type.equals("BYTEA") ? type : super.getSqlType(column);
    }
}
