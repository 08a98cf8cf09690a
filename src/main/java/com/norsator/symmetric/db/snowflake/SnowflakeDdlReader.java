/*
 * Reads Snowflake schema through the base class's generic JDBC metadata reader, with no
 * Snowflake-specific changes.
 */
package com.norsator.symmetric.db.snowflake;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDatabasePlatform;

public class SnowflakeDdlReader extends AbstractJdbcDdlReader {

    public SnowflakeDdlReader(IDatabasePlatform platform) {
        super(platform);
    }
}
