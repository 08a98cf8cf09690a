/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.mssql;

import javax.sql.DataSource;

import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Microsoft SQL Server 2008 and later.
 */
public class MsSql2008DatabasePlatform extends MsSql2000DatabasePlatform {

    public MsSql2008DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }
}
