/*
 * Adapts the shared replication dialect to a database whose capture triggers come from
 * ProgressTriggerTemplate and whose system tables are queried for trigger existence, active
 * transactions and the current time. Binary values are encoded as Base64. Trigger disabling and
 * cleanup are empty, and the transaction id and sync-trigger expressions are constants.
 */
package com.norsator.symmetric.console.impl;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.db.AbstractSymmetricDialect;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.SequenceIdentifier;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ContextService;

public class ProgressSymmetricDialect extends AbstractSymmetricDialect
        implements ISymmetricDialect {

    final static String syncTriggersDisabledKey = "sync_triggers_disabled";

    final static String syncNodeDisabledKey = "sync_node_disabled";

    /**
     * Oldest start time among ACTIVE transactions, returned as text, or null when none is active;
     * both transaction methods below parse it with the same pattern.
     */
    final static String selectMinTransactionTimeSql = "select min(\"_Trans-txtime\") from \"PUB\".\"_Trans\" where \"_Trans-State\" = 'ACTIVE'";

    IContextService contextService;

    public ProgressSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
        // Gives the template this dialect so it can call back, for example for the initial-load
        // table alias.
        this.triggerTemplate = new ProgressTriggerTemplate(this);
        this.contextService = new ContextService(parameterService, this);
    }

    public void cleanDatabase() {
    }

    public BinaryEncoding getBinaryEncoding() {
        return BinaryEncoding.BASE64;
    }

    protected boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName,
            String schema, String tableName, String triggerName) {
        // Matches only table name and trigger name, so catalog and schema are ignored and a match
        // in any schema counts as existing.
        int count = platform
                .getSqlTemplate()
                .queryForInt("select count(*) from SYSPROGRESS.SYSTRIGGER where tbl = ? and triggername = ?",
                        new Object[] { tableName, triggerName });
        return count > 0;
    }

    protected String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName,
            String schemaName, String triggerName, String tableName) {
        // Drops by bare trigger name; the schema and table arguments are not used.
        return "drop trigger " + triggerName;
    }

    public String getSequenceName(SequenceIdentifier identifier) {
        // A base name x becomes seq_x; a null name stays null.
        String name = super.getSequenceName(identifier);
        if (name != null) {
            name = "seq_" + name;
        }
        return name;
    }

    @Override
    public String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema,
            Trigger trigger) {
        return "null";
    }

    public void disableSyncTriggers(ISqlTransaction transaction, String nodeId) {
    }

    public void enableSyncTriggers(ISqlTransaction transaction) {
    }

    public void dropRequiredDatabaseObjects() {

    }

    public String getSyncTriggersExpression() {
        // Constant; with disableSyncTriggers and enableSyncTriggers empty, nothing here switches
        // capture off for a session.
        return "true";
    }

    public String getSyncTriggersOnIncomingExpression() {
        return "true";
    }

    public boolean areDatabaseTransactionsPendingSince(long time) {
        String returnValue = platform
                .getSqlTemplate()
                .queryForObject(selectMinTransactionTimeSql,
                        String.class);
        // Pending means the oldest active transaction began before the cutoff in epoch
        // milliseconds; no active transaction gives false, and unparseable text gives true.
        if (returnValue != null) {

            try {
                Date date = DateUtils.parseDate(returnValue, new String[] { "EEE MMM dd HH:mm:ss yyyy" });
                return date.getTime() < time;
            } catch (ParseException e) {
                log.error("Could not parse the pending transactions date", e);
                return true;
            }
        } else {
            return false;
        }
    }

    public Date getEarliestTransactionStartTime() {
        Date date = null;
        String returnValue = platform
                .getSqlTemplate()
                .queryForObject(selectMinTransactionTimeSql,
                        String.class);

        // Null when no transaction is active; unparseable text falls back to the current time
        // after logging.
        if (returnValue != null) {
            try {
                date = DateUtils.parseDate(returnValue, new String[] { "EEE MMM dd HH:mm:ss yyyy" });
            } catch (ParseException e) {
                log.error("", e);
                date = new Date();
            }
        }
        return date;
    }

    @Override
    public String getDatabaseTimeSQL() {
        // The time comes from the database server's clock rather than the JVM's.
        return "select now() from sysprogress.syscalctable";
    }
}
