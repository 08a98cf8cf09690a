/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.redshift;

import javax.sql.DataSource;

import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Redshift: PostgreSQL under its own name.
 */
public class RedshiftDatabasePlatform extends PostgreSqlDatabasePlatform {

    public RedshiftDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "redshift";
    }
}
