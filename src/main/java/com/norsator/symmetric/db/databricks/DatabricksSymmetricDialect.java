/*
 * Symmetric dialect for Databricks in which every trigger-related hook does nothing. Triggers are
 * never created, toggled or reported as present, cleanup does nothing, and binary values use no
 * encoding.
 */
package com.norsator.symmetric.db.databricks;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class DatabricksSymmetricDialect extends AbstractSymmetricDialect {

    public DatabricksSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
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
        // There is no SQL expression for the sync-trigger state on this platform.
        return null;
    }

    public void dropRequiredDatabaseObjects() {
    }

    @Override
    public BinaryEncoding getBinaryEncoding() {
        return BinaryEncoding.NONE;
    }

    @Override
    protected boolean doesTriggerExistOnPlatform(StringBuilder seqlBuffer, String catalogName, String schema,
                                                 String tableName, String triggerName) {
        // Always reports the trigger as absent, without querying the platform or touching the
        // buffer.
        return false;
    }

}
