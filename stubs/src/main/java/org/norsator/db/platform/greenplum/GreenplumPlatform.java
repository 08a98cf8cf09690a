/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.greenplum;

import javax.sql.DataSource;

import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Greenplum: PostgreSQL under its own name.
 */
public class GreenplumPlatform extends PostgreSqlDatabasePlatform {

    public GreenplumPlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "greenplum";
    }
}
