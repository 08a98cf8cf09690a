/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.mysql;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDatabasePlatform;

/**
 * Reads MySQL and MariaDB, where the catalog is the database.
 */
public class MySqlDdlReader extends AbstractJdbcDdlReader {

    public MySqlDdlReader(IDatabasePlatform platform) {
        super(platform);
    }
}
