/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.mssql;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Microsoft SQL Server, with the generic DDL.
 */
public class MsSql2000DatabasePlatform extends AbstractJdbcDatabasePlatform {

    public MsSql2000DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "mssql";
    }

    /**
     * The server's engine edition, e.g. 8 for Azure SQL Managed Instance.
     */
    public int getEngineEdition() {
        return getSqlTemplate().queryForInt("select cast(serverproperty('EngineEdition') as int)");
    }
}
