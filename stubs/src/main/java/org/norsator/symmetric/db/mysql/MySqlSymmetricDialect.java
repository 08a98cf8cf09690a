/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db.mysql;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.db.GenericSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class MySqlSymmetricDialect extends GenericSymmetricDialect {

    public MySqlSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    /**
     * The transaction number of the last GTID the server executed, the form the binlog miner
     * gives a mined row's transaction.
     */
    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        return transactionNumber(transaction.queryForObject("select @@global.gtid_executed", String.class));
    }

    /** The number after the last dash or colon of a GTID or GTID set: uuid:1-41 and 0-1-41 give 41. */
    protected static String transactionNumber(String gtid) {
        if (gtid == null) {
            return null;
        }
        String last = gtid.trim();
        return last.substring(Math.max(last.lastIndexOf('-'), last.lastIndexOf(':')) + 1);
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema, String tableName,
            String triggerName) {
        return platform.getSqlTemplate().queryForInt("select count(*) from information_schema.triggers where trigger_name = ?",
                triggerName) > 0;
    }
}
