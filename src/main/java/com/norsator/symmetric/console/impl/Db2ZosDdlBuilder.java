/*
 * Makes the DB2 DDL builder report the name "db2zos" and map LONGVARCHAR columns to CLOB.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Types;

import org.norsator.db.platform.db2.Db2DdlBuilder;

public class Db2ZosDdlBuilder extends Db2DdlBuilder {

    public Db2ZosDdlBuilder() {
        super();
        databaseName = "db2zos";
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "CLOB");
    }

}
