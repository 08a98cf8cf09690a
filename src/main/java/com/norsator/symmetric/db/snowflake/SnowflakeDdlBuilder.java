/*
 * Configures the generic DDL builder for Snowflake. It sets a 255-character identifier limit and
 * default sizes, and a native type map that folds every integer and decimal type into NUMBER,
 * floating types into FLOAT, and CHAR and CLOB into VARCHAR. alterDatabase appends a
 * SnowflakeAlterDatabaseInterceptor after any interceptors the caller passes. When creating a
 * table, it adds a cluster-by clause on the primary key columns. That clause is skipped when the
 * system property snowflake.cluster.primary.keys is set to anything other than "true", compared
 * case-insensitively.
 */
package com.norsator.symmetric.db.snowflake;

import java.sql.Types;
import java.util.Arrays;

import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;
import org.norsator.db.platform.IAlterDatabaseInterceptor;

public class SnowflakeDdlBuilder extends AbstractDdlBuilder {
    public SnowflakeDdlBuilder() {
        super("snowflake");

        this.databaseInfo.setMaxIdentifierLength(255);
        this.databaseInfo.setDefaultSize(Types.NUMERIC, 38);
        this.databaseInfo.setDefaultSize(Types.VARCHAR, 16777216);
        this.databaseInfo.setDefaultSize(Types.CHAR, 1);
        this.databaseInfo.setDefaultSize(Types.BINARY, 8388608);

        this.databaseInfo.addNativeTypeMapping(Types.NUMERIC, "NUMBER", Types.NUMERIC);
        this.databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMBER", Types.NUMERIC);
        this.databaseInfo.addNativeTypeMapping(Types.INTEGER, "NUMBER", Types.NUMERIC);
        this.databaseInfo.addNativeTypeMapping(Types.BIGINT, "NUMBER", Types.NUMERIC);
        this.databaseInfo.addNativeTypeMapping(Types.SMALLINT, "NUMBER", Types.NUMERIC);
        this.databaseInfo.addNativeTypeMapping(Types.TINYINT, "NUMBER", Types.NUMERIC);
        this.databaseInfo.addNativeTypeMapping(Types.FLOAT, "FLOAT", Types.DOUBLE);
        this.databaseInfo.addNativeTypeMapping(Types.DOUBLE, "FLOAT", Types.DOUBLE);
        this.databaseInfo.addNativeTypeMapping(Types.REAL, "FLOAT", Types.DOUBLE);

        this.databaseInfo.addNativeTypeMapping(Types.CHAR, "VARCHAR", Types.VARCHAR);
        this.databaseInfo.addNativeTypeMapping(Types.VARBINARY, "BINARY", Types.VARBINARY);
        this.databaseInfo.addNativeTypeMapping(Types.TIMESTAMP, "TIMESTAMP_NTZ", Types.TIMESTAMP);
        this.databaseInfo.addNativeTypeMapping(Types.CLOB, "VARCHAR", Types.VARCHAR);
        this.databaseInfo.addNativeTypeMapping(Types.BLOB, "VARBINARY", Types.VARBINARY);
        // BIT maps to BOOLEAN without a target type code, unlike the mappings above.
        this.databaseInfo.addNativeTypeMapping(Types.BIT, "BOOLEAN");

        this.databaseInfo.setCharColumnSpaceTrimmed(true);
        this.databaseInfo.setDateOverridesToTimestamp(false);
        this.databaseInfo.setNonBlankCharColumnSpacePadded(false);
        // Binary literals are framed as x'…', e.g. x'0a1f'.
        this.databaseInfo.setBinaryQuoteStart("x'");
        this.databaseInfo.setBinaryQuoteEnd("'");
    }

    @Override
    public String alterDatabase(Database currentModel, Database desiredModel,
            IAlterDatabaseInterceptor... alterDatabaseInterceptors) {
        IAlterDatabaseInterceptor[] interceptors = null;
        if (alterDatabaseInterceptors != null) {
            // The copy is one slot longer, so the caller's array is left unchanged and the last
            // slot, null after copying, takes the Snowflake interceptor. A null argument yields a
            // one-element array instead.
            interceptors = Arrays.copyOf(alterDatabaseInterceptors, alterDatabaseInterceptors.length+1);
        } else {
            interceptors = new IAlterDatabaseInterceptor[1];
        }
        interceptors[interceptors.length - 1] = new SnowflakeAlterDatabaseInterceptor();
        alterDatabaseInterceptors = interceptors;
        return super.alterDatabase(currentModel, desiredModel, alterDatabaseInterceptors);
    }

    @Override
    protected void writeTableCreationStmtEnding(Table table, StringBuilder ddl) {
        /*
         * Cluster the table by its primary key columns unless disabled by system property.
         */
        if (Strings.CI.equals(System.getProperty("snowflake.cluster.primary.keys", "true"), "true") && table.hasPrimaryKey()) {
            final String quote = getDatabaseInfo().getDelimiterToken();
            ddl.append(" cluster by (");
            for (Column c : table.getPrimaryKeyColumnsInIndexOrder()) {
                ddl.append(quote).append(c.getName()).append(quote).append(",");
            }
            // This removes the comma after the last key column, e.g. keys id and region with quote
            // " give cluster by ("id","region"). hasPrimaryKey guarantees at least one column, so
            // the removed character is always a comma.
            ddl.deleteCharAt(ddl.length() - 1);
            ddl.append(")");
        }
        
        // The clause is appended before the base ending, so it comes ahead of whatever the base
        // class writes.
        super.writeTableCreationStmtEnding(table, ddl);
    }
}
