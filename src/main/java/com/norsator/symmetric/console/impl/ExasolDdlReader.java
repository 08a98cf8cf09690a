/*
 * Reads table metadata for the Exasol platform entirely through the generic JDBC reader.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDatabasePlatform;

public class ExasolDdlReader extends AbstractJdbcDdlReader {

    public ExasolDdlReader(IDatabasePlatform platform) {
        super(platform);
    }    

}
