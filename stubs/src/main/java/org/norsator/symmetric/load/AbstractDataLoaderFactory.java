/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.load;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.service.IParameterService;

/**
 * Builds the writer settings a loader factory hands to its writers from the engine parameters.
 */
public abstract class AbstractDataLoaderFactory {

    protected IParameterService parameterService;

    public DatabaseWriterSettings buildParameterDatabaseWriterSettings(List<? extends Conflict> conflictSettings) {
        DatabaseWriterSettings settings = new DatabaseWriterSettings();
        if (parameterService != null) {
            settings.setMaxRowsBeforeCommit(parameterService.getLong("dataloader.max.rows.before.commit", 10000));
            settings.setUsePrimaryKeysFromSource(parameterService.is("dataloader.use.primary.keys.from.source", true));
            settings.setIgnoreMissingTables(parameterService.is("dataloader.ignore.missing.tables", true));
            settings.setCreateTableAlterCaseToMatchDatabaseDefault(
                    parameterService.is("dataloader.create.table.alter.to.match.db.case", true));
            settings.setTextColumnExpression(parameterService.getString("dataloader.text.column.expression"));
            settings.setKeepBulkStagingFiles(parameterService.is("dataloader.bulk.keep.staging.files", false));
            settings.setMsSqlBulkLoadBcpCodePage(parameterService.getString("mssql.bulk.load.bcp.code.page"));
        }
        Map<String, Conflict> byChannel = new HashMap<>();
        Map<String, Conflict> byTable = new HashMap<>();
        if (conflictSettings != null) {
            for (Conflict conflict : conflictSettings) {
                if (conflict.getTargetTableName() != null) {
                    byTable.put(conflict.getTargetTableName(), conflict);
                } else if (conflict.getTargetChannelId() != null) {
                    byChannel.put(conflict.getTargetChannelId(), conflict);
                } else {
                    settings.setDefaultConflictSetting(conflict);
                }
            }
        }
        settings.setConflictSettingsByChannel(byChannel);
        settings.setConflictSettingsByTable(byTable);
        return settings;
    }

    public DatabaseWriterSettings buildDatabaseWriterSettings(List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        DatabaseWriterSettings settings = buildParameterDatabaseWriterSettings(conflictSettings);
        if (filters != null) {
            settings.setDatabaseWriterFilters(filters);
        }
        if (errorHandlers != null) {
            settings.setDatabaseWriterErrorHandlers(errorHandlers);
        }
        settings.setResolvedData(resolvedData);
        return settings;
    }
}
