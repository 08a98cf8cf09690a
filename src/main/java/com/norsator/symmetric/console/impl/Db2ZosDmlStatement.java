package com.norsator.symmetric.console.impl;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

/**
 * DML statement for DB2 for z/OS, chosen by ProDmlStatementFactory for the name "db2zos".
 */
public class Db2ZosDmlStatement extends DmlStatement {

    public Db2ZosDmlStatement(DmlStatementOptions options) {
        super(options);
    }

}
