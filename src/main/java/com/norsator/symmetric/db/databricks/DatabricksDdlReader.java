/*
 * Reads Databricks table metadata with the generic JDBC reader, unchanged, for the given platform.
 */
package com.norsator.symmetric.db.databricks;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDatabasePlatform;

public class DatabricksDdlReader extends AbstractJdbcDdlReader {
    public DatabricksDdlReader(IDatabasePlatform platform) {
        super(platform);
    }

}
