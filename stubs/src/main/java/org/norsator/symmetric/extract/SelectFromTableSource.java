/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.extract;

import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;

/**
 * Extracts every row of one table (an initial load) as inserts, from the dialect's target platform.
 */
public class SelectFromTableSource implements IExtractDataReaderSource {

    protected ISymmetricEngine engine;

    protected OutgoingBatch outgoingBatch;

    protected Batch batch;

    protected ISymmetricDialect symmetricDialect;

    protected IDatabasePlatform platform;

    protected IParameterService parameterService;

    protected INodeService nodeService;

    protected IConfigurationService configurationService;

    protected Map<String, IDataRouter> routers;

    protected IDataRouter dataRouter;

    protected SimpleRouterContext routingContext;

    protected boolean initialLoadSelectUsed;

    protected SelectFromTableEvent currentInitialLoadEvent;

    protected Table sourceTable;

    protected Table targetTable;

    protected ISqlReadCursor<Data> cursor;

    public SelectFromTableSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch, SelectFromTableEvent event) {
        this.engine = engine;
        this.outgoingBatch = outgoingBatch;
        this.batch = batch;
        this.currentInitialLoadEvent = event;
        this.symmetricDialect = engine.getSymmetricDialect();
        this.platform = symmetricDialect.getTargetPlatform();
        this.parameterService = engine.getParameterService();
        this.nodeService = engine.getNodeService();
        this.configurationService = engine.getConfigurationService();
        this.routers = engine.getRouterService().getRouters();
        if (event != null && event.getTriggerHistory() != null) {
            TriggerHistory history = event.getTriggerHistory();
            ColumnsAccordingToTriggerHistory lookup = new ColumnsAccordingToTriggerHistory(engine, nodeService.findIdentity(), null);
            String routerId = event.getTriggerRouter() == null ? null : event.getTriggerRouter().getRouterId();
            this.sourceTable = lookup.lookup(routerId, history, false, true, false, false);
            this.targetTable = lookup.lookup(routerId, history, true, false, false, false);
        }
    }

    @Override
    public Batch getBatch() {
        return batch;
    }

    @Override
    public Table getSourceTable() {
        return sourceTable;
    }

    @Override
    public Table getTargetTable() {
        return targetTable;
    }

    @Override
    public CsvData next() {
        return selectNext();
    }

    protected CsvData selectNext() {
        if (cursor == null) {
            SelectFromTableOptions options = new SelectFromTableOptions().triggerHistory(currentInitialLoadEvent.getTriggerHistory())
                    .whereClause(currentInitialLoadEvent.getInitialLoadSelect());
            cursor = createCursor(symmetricDialect.getTargetDialect(), options);
        }
        return cursor.next();
    }

    protected ISqlReadCursor<Data> createCursor(ISymmetricDialect symmetricDialectToUse, SelectFromTableOptions options) {
        IDatabasePlatform sourcePlatform = symmetricDialectToUse.getPlatform();
        String quote = sourcePlatform.getDdlBuilder().isDelimitedIdentifierModeOn() ? sourcePlatform.getDatabaseInfo().getDelimiterToken() : "";
        StringBuilder sql = new StringBuilder("select ");
        Column[] columns = sourceTable.getColumns();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote);
        }
        sql.append(" from ").append(sourceTable.getQualifiedTableName(quote, sourcePlatform.getDatabaseInfo().getCatalogSeparator(),
                sourcePlatform.getDatabaseInfo().getSchemaSeparator()));
        if (options.getWhereClause() != null && !options.getWhereClause().isBlank()) {
            sql.append(" where ").append(options.getWhereClause());
        }
        TriggerHistory history = options.getTriggerHistory();
        return sourcePlatform.getSqlTemplate().queryForCursor(sql.toString(), (Row row) -> {
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.getString(columns[i].getName());
            }
            return new Data(0, null, CsvUtils.escapeCsvData(values), DataEventType.INSERT, history.getSourceTableName(), null, history,
                    batch == null ? null : batch.getChannelId(), null, null);
        });
    }

    @Override
    public boolean requiresLobsSelectedFromSource(CsvData data) {
        return false;
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
