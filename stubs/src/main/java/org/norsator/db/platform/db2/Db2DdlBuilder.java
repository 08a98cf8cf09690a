/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.db2;

import org.norsator.db.platform.AbstractDdlBuilder;

/**
 * DDL for DB2, which keeps unquoted names in upper case.
 */
public class Db2DdlBuilder extends AbstractDdlBuilder {

    public Db2DdlBuilder() {
        super("db2");
        databaseInfo.setStoresUpperCaseIdentifiers(true);
    }
}
