/*
 * Hands loads for any platform whose name starts with teradata to a JdbcBatchBulkDatabaseWriter
 * built from the dialect's source and target platforms and table prefix. Filters, error handlers,
 * conflict settings and resolved data all go into one settings object rather than to the writer
 * separately.
 */
package com.norsator.symmetric.db.bulk;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.JdbcBatchBulkDatabaseWriter;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

/**
 * Bulk loader for Teradata targets, registered as "teradata_bulk": inserted rows are loaded in
 * JDBC batches.
 */
public class TeradataBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    public TeradataBulkDataLoaderFactory(ISymmetricEngine engine) {
        // Only the parameter service is kept, for the inherited settings builder; the engine
        // itself is not stored.
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "teradata_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // Channel, sourceNodeId and transformWriter are not used.
        return new JdbcBatchBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData));
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Prefix match guarded against a null name, which gives false.
        return platform.getName() != null && platform.getName().startsWith("teradata");
    }

}
