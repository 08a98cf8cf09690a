/*
 * Fills the dialect hooks for Tibero with no-ops, so no trigger or database object is ever
 * created, dropped or toggled through this class. Only the binary encoding carries a real setting.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

/**
 * Dialect for Tibero targets without sync triggers: the trigger-existence check is always false,
 * and cleanup, drop and enable/disable do nothing. Binary values use BASE64 encoding.
 */
public class TiberoSymmetricDialect extends AbstractSymmetricDialect {

    public TiberoSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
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
    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema,
            String tableName, String triggerName) {
        // Returning false means any trigger lookup reports the trigger as missing, whatever the
        // table or trigger name.
        return false;
    }

    @Override
    public String getSyncTriggersExpression() {
        // No expression is given for checking whether sync triggers are on, so callers get null.
        return null;
    }

    @Override
    public void dropRequiredDatabaseObjects() {
    }

    @Override
    public BinaryEncoding getBinaryEncoding() {
        // Binary column values are encoded as BASE64 text.
        return BinaryEncoding.BASE64;
    }

}
