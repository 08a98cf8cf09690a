/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IConfigurationChangedListener;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataProcessor;
import org.norsator.symmetric.io.data.IDataProcessorListener;
import org.norsator.symmetric.io.data.IDataReader;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DatabaseWriterFilterAdapter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.load.DefaultDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.NodeBatchId;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IIncomingBatchListener;
import org.norsator.symmetric.transport.IIncomingTransport;

/**
 * Loads batches written in the engine's protocol into this node's database through the data
 * loader factory of each batch's channel, and keeps the conflict settings in the conflict table.
 */
public class DataLoaderService extends AbstractService implements IDataLoaderService {

    /**
     * A conflict setting for one group link.
     */
    public static class ConflictNodeGroupLink extends Conflict {

        private static final long serialVersionUID = 1L;

        protected NodeGroupLink nodeGroupLink;

        public NodeGroupLink getNodeGroupLink() {
            return nodeGroupLink;
        }

        public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
            this.nodeGroupLink = nodeGroupLink;
        }
    }

    protected Map<String, ConflictNodeGroupLink> conflicts = new ModelTable<>(this, "conflict", ConflictNodeGroupLink.class,
            ConflictNodeGroupLink::new, "create_time, conflict_id").asMap(ConflictNodeGroupLink::getConflictId);

    protected Map<NodeBatchId, IncomingError> errors = new LinkedHashMap<>();

    public DataLoaderService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * The loader factories by type: the project's registered ones first, then the host's own.
     */
    protected Map<String, IDataLoaderFactory> getDataLoaderFactories() {
        Map<String, IDataLoaderFactory> factories = new LinkedHashMap<>();
        for (IDataLoaderFactory factory : engine.getExtensionService().getExtensionPointList(IDataLoaderFactory.class)) {
            factories.putIfAbsent(factory.getTypeName(), factory);
        }
        factories.putIfAbsent("default", new DefaultDataLoaderFactory(engine));
        return factories;
    }

    @Override
    public List<String> getAvailableDataLoaderFactories() {
        return new ArrayList<>(getDataLoaderFactories().keySet());
    }

    @Override
    public synchronized List<ConflictNodeGroupLink> getConflictSettingsNodeGroupLinks() {
        return new ArrayList<>(conflicts.values());
    }

    @Override
    public List<ConflictNodeGroupLink> getConflictSettinsNodeGroupLinksFromDb(NodeGroupLink link) {
        List<ConflictNodeGroupLink> list = new ArrayList<>();
        for (ConflictNodeGroupLink conflict : getConflictSettingsNodeGroupLinks()) {
            if (link == null || link.equals(conflict.getNodeGroupLink())) {
                list.add(conflict);
            }
        }
        return list;
    }

    @Override
    public synchronized void save(ConflictNodeGroupLink settings) {
        if (settings.getCreateTime() == null) {
            settings.setCreateTime(new Date());
        }
        settings.setLastUpdateTime(new Date());
        conflicts.put(settings.getConflictId(), settings);
    }

    @Override
    public void saveAsCopy(ConflictNodeGroupLink settings) {
        settings.setCreateTime(null);
        save(settings);
    }

    @Override
    public synchronized void rename(String oldId, ConflictNodeGroupLink settings) {
        conflicts.remove(oldId);
        save(settings);
    }

    @Override
    public synchronized void delete(ConflictNodeGroupLink settings) {
        conflicts.remove(settings.getConflictId());
    }

    @Override
    public void clearCache() {
    }

    @Override
    public List<IncomingBatch> loadDataBatch(String batchData) {
        try {
            return load(new ProtocolDataReader(Batch.BatchType.LOAD, engine.getNodeId(), stage(new BufferedReader(new StringReader(batchData)))), null,
                    new DataContext());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads the transport's batches; when one ends in error, after it is recorded, throws an
     * IOException with the batch's error as its cause.
     */
    @Override
    public List<IncomingBatch> loadDataFromTransport(ProcessInfo processInfo, Node sourceNode, IIncomingTransport transport)
            throws IOException {
        DataContext context = new DataContext();
        List<IncomingBatch> loaded = load(new ProtocolDataReader(Batch.BatchType.LOAD, engine.getNodeId(), stage(transport.openReader())), processInfo,
                context);
        if (context.getLastError() != null) {
            throw new IOException(context.getLastError().getMessage(), context.getLastError());
        }
        return loaded;
    }

    /**
     * Keeps each batch of the input, with the last lines before it that name its node, encoding and
     * channel, in staging as incoming/source node/batch id, where the batch window's Received Data
     * reads it. Returns the whole input.
     */
    protected String stage(BufferedReader input) throws IOException {
        StringBuilder all = new StringBuilder();
        Map<String, String> header = new LinkedHashMap<>();
        StringBuilder batch = null;
        String nodeId = null;
        long batchId = 0;
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            all.append(line).append('\n');
            if (line.isEmpty()) {
                continue;
            }
            String[] tokens = org.norsator.symmetric.io.data.CsvUtils.tokenizeCsvData(line);
            if (batch != null) {
                batch.append(line).append('\n');
            } else if (tokens[0].equals("batch")) {
                batchId = Long.parseLong(tokens[1]);
                batch = new StringBuilder(String.join("\n", header.values())).append('\n').append(line).append('\n');
            } else {
                header.put(tokens[0], line);
                nodeId = tokens[0].equals("nodeid") ? tokens[1] : nodeId;
            }
            if (batch != null && tokens[0].equals("commit")) {
                IStagedResource resource = engine.getStagingManager().create("incoming", nodeId, batchId);
                try (BufferedWriter writer = resource.getWriter(0)) {
                    writer.write(batch.toString());
                }
                resource.setState(IStagedResource.State.DONE);
                resource.close();
                batch = null;
            }
        }
        return all.toString();
    }

    /**
     * Loads every batch of the reader; each batch is recorded as an incoming batch, OK when it
     * loaded and ER when it failed, and loading stops at the first failed batch.
     */
    protected List<IncomingBatch> load(IDataReader reader, ProcessInfo processInfo, DataContext context) {
        List<IncomingBatch> loaded = new ArrayList<>();
        List<IDatabaseWriterFilter> filters = new ArrayList<>(engine.getExtensionService().getExtensionPointList(IDatabaseWriterFilter.class));
        filters.add(new ConfigurationChangedFilter());
        LoadListener listener = new LoadListener(loaded, processInfo);
        filters.add(listener);
        List<IDatabaseWriterErrorHandler> errorHandlers = engine.getExtensionService().getExtensionPointList(IDatabaseWriterErrorHandler.class);
        IDataWriter writer = new LoadWriter(filters, errorHandlers);
        try {
            new DataProcessor(reader, writer, listener, "load").process(context);
        } catch (RuntimeException e) {
            log.error("Failed to load batch", e);
        }
        return loaded;
    }

    /**
     * Picks the writer of each batch from its channel's loader type when the batch starts, and
     * hands it the engine's dialect: the engine's tables are on its platform, the rows go to its
     * target platform.
     */
    protected class LoadWriter extends TransformWriter {

        protected List<IDatabaseWriterFilter> filters;

        protected List<IDatabaseWriterErrorHandler> errorHandlers;

        protected DataContext context;

        LoadWriter(List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers) {
            super(null);
            this.filters = filters;
            this.errorHandlers = errorHandlers;
        }

        @Override
        public void open(DataContext context) {
            this.context = context;
        }

        @Override
        public void start(Batch batch) {
            Channel channel = engine.getConfigurationService().getChannel(batch.getChannelId());
            String type = channel == null ? "default" : channel.getDataLoaderType();
            IDataLoaderFactory factory = getDataLoaderFactories().get(type);
            if (factory == null || !factory.isPlatformSupported(engine.getTargetDialect().getPlatform())) {
                factory = new DefaultDataLoaderFactory(engine);
            }
            targetWriter = factory.getDataWriter(batch.getSourceNodeId(), channel, engine.getSymmetricDialect(), this, filters, errorHandlers,
                    getConflictSettingsNodeGroupLinks(), null);
            context.put(org.norsator.symmetric.io.AbstractBulkDatabaseWriter.DEFAULT_WRITER, (java.util.function.Supplier<IDataWriter>) () ->
                    getDataLoaderFactories().get("default").getDataWriter(batch.getSourceNodeId(), channel, engine.getSymmetricDialect(), this,
                            filters, errorHandlers, getConflictSettingsNodeGroupLinks(), null));
            targetWriter.open(context);
            targetWriter.start(batch);
        }

        @Override
        public void close() {
            if (targetWriter != null) {
                targetWriter.close();
            }
        }
    }

    protected class LoadListener extends DatabaseWriterFilterAdapter implements IDataProcessorListener {

        protected List<IncomingBatch> loaded;

        protected ProcessInfo processInfo;

        protected IncomingBatch current;

        protected DataContext context;

        /** The last row that was written, or passed over, without failing. */
        protected CsvData processed;

        LoadListener(List<IncomingBatch> loaded, ProcessInfo processInfo) {
            this.loaded = loaded;
            this.processInfo = processInfo;
        }

        @Override
        public boolean beforeBatchStarted(DataContext context) {
            this.context = context;
            current = new IncomingBatch(context.getBatch());
            current.setSummary("");
            // no table or row of an earlier batch counts for this one
            context.setTable(null);
            context.setData(null);
            engine.getIncomingBatchService().insertIncomingBatch(current);
            loaded.add(current);
            if (processInfo != null) {
                processInfo.setCurrentBatchId(current.getBatchId());
                processInfo.setCurrentChannelId(current.getChannelId());
            }
            return true;
        }

        @Override
        public void afterBatchStarted(DataContext context) {
            for (IIncomingBatchListener listener : engine.getExtensionService().getExtensionPointList(IIncomingBatchListener.class)) {
                if (listener.isInterestedInBatches()) {
                    listener.batchStarted(context, engine.getTargetDialect());
                }
            }
        }

        @Override
        public void beforeBatchEnd(DataContext context) {
        }

        @Override
        public void batchSuccessful(DataContext context) {
            current.setStatus(Status.OK);
            current.setErrorFlag(false);
            current.setLoadMillis(System.currentTimeMillis() - current.getStartTime().getTime());
            engine.getIncomingBatchService().updateIncomingBatch(current);
            engine.getStatisticManager().incrementDataLoaded(current.getChannelId(), current.getDataRowCount());
            engine.getStatisticManager().incrementDataBytesLoaded(current.getChannelId(), current.getByteCount());
            engine.getStatisticManager().flush();
        }

        /**
         * Told by the batch's writer after its commit, while its target transaction is still
         * open, so that a listener can read the id the commit gave it.
         */
        @Override
        public void batchCommitted(DataContext context) {
            for (IIncomingBatchListener listener : engine.getExtensionService().getExtensionPointList(IIncomingBatchListener.class)) {
                if (listener.isInterestedInBatches()) {
                    listener.batchCommitted(context, engine.getTargetDialect());
                }
            }
        }

        @Override
        public void batchInError(DataContext context, Throwable ex) {
            current.setStatus(Status.ER);
            current.setErrorFlag(true);
            addTable(context.getTable());
            current.setSqlMessage(ex.getMessage());
            for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
                if (cause instanceof SQLException) {
                    current.setSqlState(((SQLException) cause).getSQLState());
                    current.setSqlCode(((SQLException) cause).getErrorCode());
                    break;
                }
            }
            // a failure at the end of a table or of the batch names no row
            boolean rowFailed = context.getData() != null && context.getData() != processed;
            current.setFailedRowNumber(rowFailed ? current.getProcessedRowCount() + 1 : 0);
            current.setFailedLineNumber(current.getFailedRowNumber());
            current.setFailedDataId(current.getFailedRowNumber());
            engine.getIncomingBatchService().updateIncomingBatch(current);
            IncomingError error = new IncomingError();
            error.setBatchId(current.getBatchId());
            error.setNodeId(current.getNodeId());
            error.setFailedRowNumber(current.getFailedRowNumber());
            error.setFailedLineNumber(current.getFailedLineNumber());
            Table table = context.getTable();
            if (table != null) {
                error.setTargetCatalogName(table.getCatalog());
                error.setTargetSchemaName(table.getSchema());
                error.setTargetTableName(table.getName());
                error.setColumnNames(org.norsator.symmetric.io.data.CsvUtils.escapeCsvData(table.getColumnNames()));
                error.setPrimaryKeyColumnNames(org.norsator.symmetric.io.data.CsvUtils.escapeCsvData(table.getPrimaryKeyColumnNames()));
            }
            CsvData data = context.getData();
            if (data != null) {
                error.setEventType(data.getDataEventType());
                error.setRowData(data.getCsvData(CsvData.ROW_DATA));
                error.setOldData(data.getCsvData(CsvData.OLD_DATA));
            }
            error.setBinaryEncoding(context.getBatch().getBinaryEncoding());
            error.setCreateTime(new Date());
            synchronized (DataLoaderService.this) {
                errors.put(new NodeBatchId(current.getBatchId(), current.getNodeId()), error);
            }
            engine.getStatisticManager().incrementDataLoadedErrors(current.getChannelId(), 1);
            engine.getStatisticManager().flush();
        }

        /**
         * Adds the table to the batch's summary, the names of its tables in the order first met.
         */
        protected void addTable(Table table) {
            String summary = current.getSummary();
            if (table != null && !Arrays.asList(summary.split(",")).contains(table.getName())) {
                current.setSummary(summary.isEmpty() ? table.getName() : summary + "," + table.getName());
            }
        }

        /**
         * Uses the saved resolution of the batch's incoming error for the row that failed: the row
         * is passed over when it is marked ignore, else its resolve data is written in its place.
         */
        @Override
        public boolean beforeWrite(DataContext context, Table table, CsvData data) {
            IncomingError error = getCurrentIncomingError(current.getBatchId(), current.getNodeId());
            if (error == null || error.getFailedRowNumber() != current.getProcessedRowCount() + 1) {
                return true;
            }
            if (error.getResolveData() != null) {
                data.putCsvData(CsvData.ROW_DATA, error.getResolveData());
            }
            if (error.isResolveIgnore()) {
                current.setIgnoreRowCount(current.getIgnoreRowCount() + 1);
            }
            return !error.isResolveIgnore();
        }

        @Override
        public void afterWrite(DataContext context, Table table, CsvData data) {
            current.setLoadRowCount(current.getLoadRowCount() + 1);
        }

        @Override
        public void batchProgressUpdate(DataContext context) {
        }

        @Override
        public void dataRowProcessed() {
            current.setProcessedRowCount(current.getProcessedRowCount() + 1);
            current.setDataRowCount(current.getDataRowCount() + 1);
            processed = context.getData();
            addTable(context.getTable());
            CsvData data = context.getData();
            String values = data.getCsvData(data.getCsvData(CsvData.ROW_DATA) == null ? CsvData.PK_DATA : CsvData.ROW_DATA);
            current.setByteCount(current.getByteCount() + (values == null ? 0 : values.getBytes(java.nio.charset.StandardCharsets.UTF_8).length));
            if (processInfo != null) {
                processInfo.incrementCurrentDataCount();
            }
        }
    }

    /**
     * Tells the configuration changed listeners about each row loaded and about the end of the batch.
     */
    protected class ConfigurationChangedFilter extends DatabaseWriterFilterAdapter {

        protected List<IConfigurationChangedListener> listeners() {
            return engine.getExtensionService().getExtensionPointList(IConfigurationChangedListener.class);
        }

        @Override
        public void afterWrite(DataContext context, Table table, CsvData data) {
            for (IConfigurationChangedListener listener : listeners()) {
                listener.handleChange(context, table, data);
            }
        }

        @Override
        public void batchCommitted(DataContext context) {
            for (IConfigurationChangedListener listener : listeners()) {
                listener.contextCommitted(context);
            }
        }

        @Override
        public void batchComplete(DataContext context) {
            for (IConfigurationChangedListener listener : listeners()) {
                listener.contextComplete(context);
            }
        }
    }

    /**
     * Marks the batch's current error as ignore, so the next load of the batch passes its row over.
     * The console's Ignore Row, its only caller, passes false (not the whole batch) and -1 (the error's own row).
     */
    @Override
    public void ignoreCurrentDataInError(IncomingBatch batch, boolean ignoreBatch, int lineNumber) {
        IncomingError error = getCurrentIncomingError(batch.getBatchId(), batch.getNodeId());
        if (error != null) {
            error.setResolveIgnore(true);
            updateIncomingError(error);
        }
        batch.setIgnoreRowCount(batch.getIgnoreRowCount() + 1);
        engine.getIncomingBatchService().updateIncomingBatch(batch);
    }

    @Override
    public synchronized IncomingError getCurrentIncomingError(long batchId, String nodeId) {
        return errors.get(new NodeBatchId(batchId, nodeId));
    }

    @Override
    public synchronized void updateIncomingError(IncomingError incomingError) {
        incomingError.setLastUpdateTime(new Date());
        errors.put(new NodeBatchId(incomingError.getBatchId(), incomingError.getNodeId()), incomingError);
    }
}
