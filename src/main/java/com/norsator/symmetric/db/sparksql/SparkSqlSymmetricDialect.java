/*
 * Supplies a minimal dialect for a Spark SQL node. Cleaning the database, enabling or disabling
 * sync triggers and dropping required objects all do nothing. No sync-trigger expression is given,
 * binary data uses BinaryEncoding.NONE, and no trigger is ever reported to exist on the platform.
 */
package com.norsator.symmetric.db.sparksql;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class SparkSqlSymmetricDialect extends AbstractSymmetricDialect {

    public SparkSqlSymmetricDialect(
            IParameterService parameterService,
            IDatabasePlatform targetPlatform) {
        super(parameterService, targetPlatform);
    }

    @Override
    public void cleanDatabase() { }

    @Override
    public void disableSyncTriggers(ISqlTransaction transaction, String nodeId) {
    }

    @Override
    public void enableSyncTriggers(ISqlTransaction transaction) {
    }

    @Override
    public String getSyncTriggersExpression() {
        // Null is returned instead of an expression, so callers receive no sync-trigger condition
        // text.
        return null;
    }

    @Override
    public void dropRequiredDatabaseObjects() {
    }

    @Override
    public BinaryEncoding getBinaryEncoding() {
        return BinaryEncoding.NONE;
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder seqlBuffer, String catalogName, String schema,
                                                 String tableName, String triggerName) {
        return false;
    }
}
