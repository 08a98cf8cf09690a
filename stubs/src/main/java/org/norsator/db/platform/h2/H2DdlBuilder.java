/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.h2;

import java.sql.Types;

import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * DDL for the H2 database, which keeps unquoted names in upper case.
 */
public class H2DdlBuilder extends AbstractDdlBuilder {

    public H2DdlBuilder() {
        super("h2");
        databaseInfo.setStoresUpperCaseIdentifiers(true);
        databaseInfo.setBinaryQuoteStart("X'");
        databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN", Types.BOOLEAN);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.NCLOB, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "CLOB", Types.CLOB);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB", Types.BLOB);
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);
        databaseInfo.addNativeTypeMapping(Types.TIMESTAMP_WITH_TIMEZONE, "TIMESTAMP WITH TIME ZONE");
    }
}
