/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.ase;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Sybase Adaptive Server Enterprise, with the generic DDL.
 */
public class AseDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public AseDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "ase";
    }
}
