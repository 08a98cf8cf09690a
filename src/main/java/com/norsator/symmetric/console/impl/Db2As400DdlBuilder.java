package com.norsator.symmetric.console.impl;

import java.sql.Types;

import org.norsator.db.platform.db2.Db2DdlBuilder;

public class Db2As400DdlBuilder extends Db2DdlBuilder {

    public Db2As400DdlBuilder() {
        super();
        databaseName = "db2as400";
        // DB2 for i has no LONG VARCHAR of the LUW kind; long text is emitted as CLOB.
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB");
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "BLOB");
    }

}
