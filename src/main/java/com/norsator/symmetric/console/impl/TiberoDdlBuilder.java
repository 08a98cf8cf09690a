/*
 * Sets up the DDL type rules for Tibero on top of the shared builder under the name "tibero".
 * Identifiers may be up to 128 characters. Each JDBC type is mapped to a Tibero native type, along
 * with the JDBC type the column is treated as. Character and binary types get a default size.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Types;

import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * Tibero DDL builder: Tibero takes the Oracle type names.
 */
public class TiberoDdlBuilder extends AbstractDdlBuilder {

    public TiberoDdlBuilder() {
        super("tibero");
        databaseInfo.setMaxIdentifierLength(128);
        // Integer types become NUMBER with a fixed precision, so BIGINT is NUMBER(38) and TINYINT
        // is NUMBER(3). All of them are treated as NUMERIC.
        databaseInfo.addNativeTypeMapping(Types.BIGINT, "NUMBER(38)", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.INTEGER, "NUMBER(22)", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.SMALLINT, "NUMBER(5)", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.TINYINT, "NUMBER(3)", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMBER", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.NUMERIC, "NUMBER", Types.NUMERIC);
        // BIT and BOOLEAN are stored as NUMBER(1), a one-digit number, since no boolean type is
        // mapped.
        databaseInfo.addNativeTypeMapping(Types.BIT, "NUMBER(1)", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.BOOLEAN, "NUMBER(1)", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "BINARY_DOUBLE", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "BINARY_DOUBLE", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.REAL, "BINARY_FLOAT", Types.REAL);
        databaseInfo.addNativeTypeMapping(Types.VARCHAR, "VARCHAR2", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB", Types.CLOB);
        // TIME columns are created as DATE and treated as DATE.
        databaseInfo.addNativeTypeMapping(Types.TIME, "DATE", Types.DATE);
        databaseInfo.addNativeTypeMapping(Types.BINARY, "RAW", Types.VARBINARY);
        databaseInfo.addNativeTypeMapping(Types.VARBINARY, "RAW", Types.VARBINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB", Types.BLOB);
        // CHAR, VARCHAR, BINARY and VARBINARY columns get 254 as their default size.
        databaseInfo.setDefaultSize(Types.CHAR, 254);
        databaseInfo.setDefaultSize(Types.VARCHAR, 254);
        databaseInfo.setDefaultSize(Types.BINARY, 254);
        databaseInfo.setDefaultSize(Types.VARBINARY, 254);
    }

}
