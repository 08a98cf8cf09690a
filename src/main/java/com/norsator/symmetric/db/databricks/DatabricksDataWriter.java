/*
 * Database writer for Databricks targets that adds nothing to DynamicDefaultDatabaseWriter and
 * passes the source platform, target platform and table prefix straight through.
 */
package com.norsator.symmetric.db.databricks;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;

public class DatabricksDataWriter extends DynamicDefaultDatabaseWriter {

    public DatabricksDataWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
    }
}
