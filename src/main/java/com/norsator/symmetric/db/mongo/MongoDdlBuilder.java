/*
 * Adds nothing to the base DDL builder but the database name.
 */
package com.norsator.symmetric.db.mongo;

import org.norsator.db.platform.AbstractDdlBuilder;

public class MongoDdlBuilder  extends AbstractDdlBuilder {

    public MongoDdlBuilder(String databaseName) {
        super(databaseName);
    }	

}
