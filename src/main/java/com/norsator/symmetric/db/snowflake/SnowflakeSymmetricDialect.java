/*
 * Dialect for Snowflake that installs a SnowflakeTriggerTemplate but does no trigger work.
 * doesTriggerExistOnPlatform returns false, and the methods that enable or disable sync triggers,
 * clean the database or drop required objects are empty. The sync triggers expression is null.
 * Binary data is encoded as hex.
 */
package com.norsator.symmetric.db.snowflake;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class SnowflakeSymmetricDialect extends AbstractSymmetricDialect {
    
    public SnowflakeSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
        this.triggerTemplate = new SnowflakeTriggerTemplate(this);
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
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema,
            String tableName, String triggerName) {
        return false;
    }

    @Override
    public String getSyncTriggersExpression() {
        return null;
    }

    @Override
    public void dropRequiredDatabaseObjects() {
    }
    @Override
    public BinaryEncoding getBinaryEncoding() {
        return BinaryEncoding.HEX;
    }

}
