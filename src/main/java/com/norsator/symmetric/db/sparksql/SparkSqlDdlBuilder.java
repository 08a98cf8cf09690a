/*
 * Configures DDL generation for Spark SQL. It turns off identity, primary key, index, foreign key,
 * unique and generated-column support, and it uses no identifier delimiters. It maps DATE, TIME,
 * LONGVARCHAR and OTHER JDBC types to STRING. Columns are written with only their type, default
 * and required parts, and primary keys are never generated.
 */
package com.norsator.symmetric.db.sparksql;

import java.sql.Types;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;

public class SparkSqlDdlBuilder extends AbstractDdlBuilder {
    /**
     * Creates a new builder instance.
     */
    public SparkSqlDdlBuilder() {
        super("sparksql");
        databaseInfo.setAutoIncrementUpdateAllowed(false);
        databaseInfo.setNonPKIdentityColumnsSupported(false);
        databaseInfo.setIdentityStatusReadingSupported(false);
        databaseInfo.setPrimaryKeyEmbedded(false);
        databaseInfo.setIndicesSupported(false);
        databaseInfo.setIdentityOverrideAllowed(false); // SparkSQL cannot do
        // IDENTITY
        // inserts.
        databaseInfo.setDefaultValueUsedForIdentitySpec(false);
        // An empty delimiter token, together with delimitedIdentifierModeOn set to false below,
        // leaves identifiers unquoted in generated DDL.
        databaseInfo.setDelimiterToken("");
        databaseInfo.setDelimitedIdentifiersSupported(false);
        databaseInfo.setGeneratedColumnsSupported(false);
        databaseInfo.setForeignKeysSupported(false);
        databaseInfo.setUniqueEmbedded(false);
        delimitedIdentifierModeOn = false;

        // Dates and times become STRING columns, so their values are stored as text on the target.
        databaseInfo.addNativeTypeMapping(Types.DATE, "STRING");
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "STRING");
        databaseInfo.addNativeTypeMapping(Types.OTHER, "STRING");
        databaseInfo.addNativeTypeMapping(Types.TIME, "STRING");
    }

    @Override
    protected boolean shouldGeneratePrimaryKeys(Column[] primaryKeyColumns) {
        // Always false, so no primary key clause is written. This matches SparkSqlDdlReader, which
        // reports no key columns.
        return false;
    }

    @Override
    protected void writeColumn(Table table, Column column, StringBuilder ddl) {
        writeColumnTypeDefaultRequired(table, column, ddl);
    }
}
