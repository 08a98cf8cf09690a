/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db.postgresql;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.db.GenericSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class PostgreSqlSymmetricDialect extends GenericSymmetricDialect {

    public PostgreSqlSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    /**
     * The major version of the server, e.g. 16.
     */
    public int getMajorVersion() {
        String version = platform.getSqlTemplate().getDatabaseProductVersion();
        try {
            return Integer.parseInt(version.split("\\.")[0].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        return String.valueOf(transaction.queryForObject("select txid_current()", Long.class));
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema, String tableName,
            String triggerName) {
        return platform.getSqlTemplate().queryForInt("select count(*) from information_schema.triggers where trigger_name = ?",
                triggerName.toLowerCase()) > 0;
    }
}
