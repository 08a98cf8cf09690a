/*
 * Passes the database name to the shared DDL builder and adds no Cosmos-specific DDL behavior.
 */
package com.norsator.symmetric.db.cosmos;

import org.norsator.db.platform.AbstractDdlBuilder;

public class CosmosDdlBuilder extends AbstractDdlBuilder {

    public CosmosDdlBuilder(String databaseName) {
        super(databaseName);
    }

}
