package com.norsator.symmetric.db.snowflake;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

/**
 * DML statement for Snowflake, chosen by ProDmlStatementFactory for the name "snowflake".
 */
public class SnowflakeDmlStatement extends DmlStatement {

    public SnowflakeDmlStatement(DmlStatementOptions options) {
        super(options);
    }

}
