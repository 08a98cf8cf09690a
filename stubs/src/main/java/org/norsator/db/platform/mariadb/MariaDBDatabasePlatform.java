/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.mariadb;

import javax.sql.DataSource;

import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * MariaDB: MySQL under its own name.
 */
public class MariaDBDatabasePlatform extends MySqlDatabasePlatform {

    public MariaDBDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "mariadb";
    }
}
