/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a database writer is configured with: its filters, error handlers and conflict settings.
 */
public class DatabaseWriterSettings {

    protected List<IDatabaseWriterFilter> databaseWriterFilters = new ArrayList<>();

    protected List<IDatabaseWriterErrorHandler> databaseWriterErrorHandlers = new ArrayList<>();

    protected Map<String, Conflict> conflictSettingsByChannel;

    protected Map<String, Conflict> conflictSettingsByTable;

    protected Conflict defaultConflictSetting;

    protected List<ResolvedData> resolvedData;

    protected boolean usePrimaryKeysFromSource = true;

    protected boolean keepBulkStagingFiles;

    protected boolean createTableAlterCaseToMatchDatabaseDefault;

    protected boolean ignoreMissingTables = true;

    protected String textColumnExpression;

    protected String msSqlBulkLoadBcpCodePage;

    protected long maxRowsBeforeCommit = 10000;

    public List<IDatabaseWriterFilter> getDatabaseWriterFilters() {
        return databaseWriterFilters;
    }

    public void setDatabaseWriterFilters(List<IDatabaseWriterFilter> databaseWriterFilters) {
        this.databaseWriterFilters = databaseWriterFilters;
    }

    public List<IDatabaseWriterErrorHandler> getDatabaseWriterErrorHandlers() {
        return databaseWriterErrorHandlers;
    }

    public void setDatabaseWriterErrorHandlers(List<IDatabaseWriterErrorHandler> databaseWriterErrorHandlers) {
        this.databaseWriterErrorHandlers = databaseWriterErrorHandlers;
    }

    public Map<String, Conflict> getConflictSettingsByChannel() {
        return conflictSettingsByChannel;
    }

    public void setConflictSettingsByChannel(Map<String, Conflict> conflictSettingsByChannel) {
        this.conflictSettingsByChannel = conflictSettingsByChannel;
    }

    public Map<String, Conflict> getConflictSettingsByTable() {
        return conflictSettingsByTable;
    }

    public void setConflictSettingsByTable(Map<String, Conflict> conflictSettingsByTable) {
        this.conflictSettingsByTable = conflictSettingsByTable;
    }

    public Conflict getDefaultConflictSetting() {
        return defaultConflictSetting;
    }

    public void setDefaultConflictSetting(Conflict defaultConflictSetting) {
        this.defaultConflictSetting = defaultConflictSetting;
    }

    public List<ResolvedData> getResolvedData() {
        return resolvedData;
    }

    public void setResolvedData(List<ResolvedData> resolvedData) {
        this.resolvedData = resolvedData;
    }

    public boolean isUsePrimaryKeysFromSource() {
        return usePrimaryKeysFromSource;
    }

    public void setUsePrimaryKeysFromSource(boolean usePrimaryKeysFromSource) {
        this.usePrimaryKeysFromSource = usePrimaryKeysFromSource;
    }

    public boolean isKeepBulkStagingFiles() {
        return keepBulkStagingFiles;
    }

    public void setKeepBulkStagingFiles(boolean keepBulkStagingFiles) {
        this.keepBulkStagingFiles = keepBulkStagingFiles;
    }

    public boolean isCreateTableAlterCaseToMatchDatabaseDefault() {
        return createTableAlterCaseToMatchDatabaseDefault;
    }

    public void setCreateTableAlterCaseToMatchDatabaseDefault(boolean value) {
        this.createTableAlterCaseToMatchDatabaseDefault = value;
    }

    public boolean isIgnoreMissingTables() {
        return ignoreMissingTables;
    }

    public void setIgnoreMissingTables(boolean ignoreMissingTables) {
        this.ignoreMissingTables = ignoreMissingTables;
    }

    public String getTextColumnExpression() {
        return textColumnExpression;
    }

    public void setTextColumnExpression(String textColumnExpression) {
        this.textColumnExpression = textColumnExpression;
    }

    public String getMsSqlBulkLoadBcpCodePage() {
        return msSqlBulkLoadBcpCodePage;
    }

    public void setMsSqlBulkLoadBcpCodePage(String msSqlBulkLoadBcpCodePage) {
        this.msSqlBulkLoadBcpCodePage = msSqlBulkLoadBcpCodePage;
    }

    public long getMaxRowsBeforeCommit() {
        return maxRowsBeforeCommit;
    }

    public void setMaxRowsBeforeCommit(long maxRowsBeforeCommit) {
        this.maxRowsBeforeCommit = maxRowsBeforeCommit;
    }

    /**
     * The conflict setting for a table: its own, else its channel's, else the default.
     */
    public Conflict pickConflict(String qualifiedTableName, String channelId) {
        Conflict conflict = conflictSettingsByTable == null ? null : conflictSettingsByTable.get(qualifiedTableName);
        if (conflict == null && conflictSettingsByChannel != null && channelId != null) {
            conflict = conflictSettingsByChannel.get(channelId);
        }
        return conflict == null ? defaultConflictSetting : conflict;
    }
}
