/*
 * Chooses the DML statement class by database name for db2zos, Snowflake, Spark SQL and
 * Databricks, and leaves every other name to the inherited factory.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2ZosDmlStatement;
import com.norsator.symmetric.db.databricks.DatabricksDmlStatement;
import com.norsator.symmetric.db.snowflake.SnowflakeDmlStatement;
import com.norsator.symmetric.db.sparksql.SparkSqlDmlStatement;

import org.norsator.db.platform.DmlStatementFactory;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

public class ProDmlStatementFactory extends DmlStatementFactory {

    @Override
    public DmlStatement create(String databaseName, DmlStatementOptions options) {
        // Only db2zos is matched case-sensitively, so "DB2ZOS" goes to the inherited factory while
        // the other three names match in any case.
        if ("db2zos".equals(databaseName)) {
            return new Db2ZosDmlStatement(options);
        } else if ("snowflake".equalsIgnoreCase(databaseName)) {
            return new SnowflakeDmlStatement(options);
        } else if ("sparksql".equalsIgnoreCase(databaseName)) {
            return new SparkSqlDmlStatement(options);
        } else if ("databricks".equalsIgnoreCase(databaseName)) {
            return new DatabricksDmlStatement(options);
        } else {
            // A null name reaches this branch as well, because each comparison is made on the
            // literal.
            return super.create(databaseName, options);
        }
    }

}
