/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.oracle;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Oracle, with the generic DDL.
 */
public class OracleDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public OracleDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "oracle";
    }
}
