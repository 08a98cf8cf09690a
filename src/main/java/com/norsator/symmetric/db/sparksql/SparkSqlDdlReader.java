/*
 * Reads Spark SQL table metadata through the inherited JDBC reader, but reports no primary keys
 * for any table.
 */
package com.norsator.symmetric.db.sparksql;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.DatabaseMetaDataWrapper;
import org.norsator.db.platform.IDatabasePlatform;

public class SparkSqlDdlReader extends AbstractJdbcDdlReader {
    public SparkSqlDdlReader(IDatabasePlatform platform) {
        super(platform);
    }

    @Override
    protected Collection<String> readPrimaryKeyNames(DatabaseMetaDataWrapper metaData, String tableName)
            throws SQLException {
        // The empty set means every table read back from Spark SQL has no primary-key columns.
        return Collections.emptySet();
    }
}
