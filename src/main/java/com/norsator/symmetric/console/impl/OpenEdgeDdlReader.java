package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDatabasePlatform;

/**
 * Reads OpenEdge metadata through the generic JDBC superclass.
 */
public class OpenEdgeDdlReader extends AbstractJdbcDdlReader {

    public OpenEdgeDdlReader(IDatabasePlatform platform) {
        super(platform);
    }

}
