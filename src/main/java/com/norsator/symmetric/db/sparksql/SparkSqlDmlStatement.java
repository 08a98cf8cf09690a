/*
 * Builds DML for Spark SQL on top of the generic DmlStatement. Building UPDATE or DELETE SQL
 * throws NotImplementedException naming the type, while every other statement type uses the
 * inherited builders.
 */
package com.norsator.symmetric.db.sparksql;

import org.apache.commons.lang3.NotImplementedException;
import org.norsator.db.model.Column;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

public class SparkSqlDmlStatement extends DmlStatement {
    public SparkSqlDmlStatement(DmlStatementOptions options) {
        super(options);
    }

    @Override
    protected String buildUpdateSql(String tableName, Column[] keyColumns, Column[] columns) {
        // Not supported and should never be used.
        throw new NotImplementedException("Unsupported SQL type for SparkSQL: " + DmlType.UPDATE);
    }

    @Override
    protected String buildDeleteSql(String tableName, Column[] keyColumns) {
        // Not supported and should never be used.
        throw new NotImplementedException("Unsupported SQL type for SparkSQL: " + DmlType.DELETE);
    }
}
