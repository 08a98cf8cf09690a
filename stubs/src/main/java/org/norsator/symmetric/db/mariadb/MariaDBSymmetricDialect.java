/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db.mariadb;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class MariaDBSymmetricDialect extends MySqlSymmetricDialect {

    public MariaDBSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    /**
     * The sequence of the last GTID this session committed, the form the binlog miner gives a
     * mined row's transaction.
     */
    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        return transactionNumber(transaction.queryForObject("select @@last_gtid", String.class));
    }
}
