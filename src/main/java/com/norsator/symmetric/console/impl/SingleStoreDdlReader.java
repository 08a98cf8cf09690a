package com.norsator.symmetric.console.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.norsator.db.model.ForeignKey;
import org.norsator.db.platform.DatabaseMetaDataWrapper;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDdlReader;

/**
 * This class provides functionality to inspect a SingleStore database and build a Database model from it.
 */
public class SingleStoreDdlReader extends MySqlDdlReader
{
    /**
     * Reads the model the same way as the MySQL reader, except for foreign keys.
     */
    public SingleStoreDdlReader(IDatabasePlatform platform) {
        super(platform);
    }

    /*
     * Reads no foreign keys.
     */
    protected Collection<ForeignKey> readForeignKeys(Connection connection,
            DatabaseMetaDataWrapper metaData, String tableName) throws SQLException {
        // Returns a new, empty, mutable list, so every table is modelled without foreign keys.
        return new ArrayList<ForeignKey>();
    }
    
    
}
