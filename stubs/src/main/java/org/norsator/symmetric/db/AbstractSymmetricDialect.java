/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part of a dialect common to all databases: the engine's tables are installed and upgraded
 * by {@link SchemaInstaller}; capture triggers are created only by dialects that have a trigger
 * template.
 */
public abstract class AbstractSymmetricDialect implements ISymmetricDialect {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected IDatabasePlatform platform;

    protected IDatabasePlatform targetPlatform;

    protected ISymmetricDialect targetDialect;

    protected IParameterService parameterService;

    protected AbstractTriggerTemplate triggerTemplate;

    protected IExtensionService extensionService;

    protected String engineName;

    public AbstractSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        this.parameterService = parameterService;
        this.platform = platform;
        this.targetPlatform = platform;
        this.targetDialect = this;
    }

    public abstract void cleanDatabase();

    public abstract void disableSyncTriggers(ISqlTransaction transaction, String nodeId);

    public abstract void enableSyncTriggers(ISqlTransaction transaction);

    public abstract String getSyncTriggersExpression();

    public abstract void dropRequiredDatabaseObjects();

    protected abstract boolean doesTriggerExistOnPlatform(StringBuilder sqlBuffer, String catalogName, String schema, String tableName,
            String triggerName);

    public void setExtensionService(IExtensionService extensionService) {
        this.extensionService = extensionService;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    /**
     * Makes the dialect of the database that a load-only engine loads this one's target dialect,
     * and its platform this one's target platform.
     */
    public void setTargetDialect(ISymmetricDialect targetDialect) {
        this.targetDialect = targetDialect;
        this.targetPlatform = targetDialect.getPlatform();
    }

    @Override
    public IDatabasePlatform getPlatform() {
        return platform;
    }

    @Override
    public IDatabasePlatform getTargetPlatform() {
        return targetPlatform;
    }

    @Override
    public ISymmetricDialect getTargetDialect() {
        return targetDialect;
    }

    @Override
    public String getName() {
        return platform.getName();
    }

    @Override
    public String getTablePrefix() {
        return parameterService.getTablePrefix();
    }

    @Override
    public IParameterService getParameterService() {
        return parameterService;
    }

    @Override
    public BinaryEncoding getBinaryEncoding() {
        return BinaryEncoding.HEX;
    }

    @Override
    public int getSqlTypeForIds() {
        return Types.NUMERIC;
    }

    @Override
    public String getInitialLoadTableAlias() {
        return "t";
    }

    @Override
    public boolean escapesTemplatesForDatabaseInserts() {
        return false;
    }

    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        return null;
    }

    @Override
    public PermissionType[] getSymTablePermissions() {
        return new PermissionType[] { PermissionType.CREATE_TABLE, PermissionType.CREATE_TRIGGER };
    }

    @Override
    public String getDriverVersion() {
        return platform.getSqlTemplate().getDatabaseProductVersion();
    }

    public String getDatabaseTimeSQL() {
        return "select current_timestamp";
    }

    @Override
    public long getDatabaseTime() {
        try {
            java.util.Date date = platform.getSqlTemplate().queryForObject(getDatabaseTimeSQL(), java.util.Date.class);
            return date == null ? System.currentTimeMillis() : date.getTime();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    public String getSequenceName(SequenceIdentifier identifier) {
        return identifier == null ? null : identifier.name().toLowerCase();
    }

    public String getTransactionTriggerExpression(String defaultCatalog, String defaultSchema, Trigger trigger) {
        return "null";
    }

    @Override
    public void initTablesAndDatabaseObjects() {
        new SchemaInstaller(this, extensionService, engineName).install();
    }

    public boolean doesTriggerExist(String catalogName, String schema, String tableName, String triggerName) {
        return StringUtils.isNotBlank(triggerName) && doesTriggerExistOnPlatform(null, catalogName, schema, tableName, triggerName);
    }

    protected String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName, String schemaName, String triggerName,
            String tableName) {
        return "drop trigger " + triggerName;
    }

    @Override
    public void removeTrigger(StringBuilder sqlBuffer, String catalogName, String schemaName, String triggerName, String tableName) {
        if (!doesTriggerExist(catalogName, schemaName, tableName, triggerName)) {
            return;
        }
        String sql = getDropTriggerSql(sqlBuffer, catalogName, schemaName, triggerName, tableName);
        if (sqlBuffer != null) {
            sqlBuffer.append(sql).append(";\n");
        } else {
            platform.getSqlTemplate().update(sql);
        }
    }

    /**
     * The statements that create the capture triggers of a table, for a dialect with a trigger
     * template; none for the others.
     */
    public List<String> createTriggerStatements(Trigger trigger, org.norsator.symmetric.model.TriggerHistory history,
            org.norsator.symmetric.model.Channel channel, org.norsator.db.model.Table table) {
        List<String> statements = new ArrayList<>();
        if (triggerTemplate != null) {
            for (org.norsator.symmetric.io.data.DataEventType dml : new org.norsator.symmetric.io.data.DataEventType[] {
                    org.norsator.symmetric.io.data.DataEventType.INSERT, org.norsator.symmetric.io.data.DataEventType.UPDATE,
                    org.norsator.symmetric.io.data.DataEventType.DELETE }) {
                String ddl = triggerTemplate.createTriggerDDL(dml, trigger, history, channel, getTablePrefix(), table,
                        platform.getDefaultCatalog(), platform.getDefaultSchema());
                if (ddl != null) {
                    statements.add(ddl);
                }
            }
        }
        return statements;
    }
}
