/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.service.IParameterService;

/**
 * The dialect of a database with no dialect of its own (H2 among them): it installs the
 * engine's tables and creates no capture triggers.
 */
public class GenericSymmetricDialect extends AbstractSymmetricDialect {

    public GenericSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    @Override
    public void cleanDatabase() {
    }

    @Override
    public void disableSyncTriggers(ISqlTransaction transaction, String nodeId) {
    }

    @Override
    public void enableSyncTriggers(ISqlTransaction transaction) {
    }

    @Override
    public String getSyncTriggersExpression() {
        return "1=1";
    }

    @Override
    public void dropRequiredDatabaseObjects() {
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema, String tableName,
            String triggerName) {
        return false;
    }
}
