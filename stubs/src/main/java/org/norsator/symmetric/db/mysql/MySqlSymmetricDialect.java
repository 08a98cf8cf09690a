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

    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        Object id = transaction.queryForObject("select trx_id from information_schema.innodb_trx where trx_mysql_thread_id = connection_id()",
                String.class);
        return id == null ? null : id.toString();
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema, String tableName,
            String triggerName) {
        return platform.getSqlTemplate().queryForInt("select count(*) from information_schema.triggers where trigger_name = ?",
                triggerName) > 0;
    }
}
