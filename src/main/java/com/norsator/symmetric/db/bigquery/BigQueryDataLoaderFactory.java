/*
 * Supplies the BigQuery writer to the loader for BigQuery targets. For each batch it builds a
 * BigQueryDataWriter from the dialect's platforms and table prefix, a conflict resolver wrapped
 * around the transform writer, and writer settings built from the filters, error handlers,
 * conflict settings and resolved data. The number of rows per streamed insert request is read from
 * the parameter service each time a writer is made.
 */
package com.norsator.symmetric.db.bigquery;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DefaultTransformWriterConflictResolver;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

/**
 * Bulk loader for BigQuery targets, registered as "bigquery_bulk": inserted rows are streamed in
 * requests of google.bigquery.max.rows.per.rpc rows (100 by default).
 */
public class BigQueryDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    public BigQueryDataLoaderFactory(ISymmetricEngine engine) {
        // Kept for getDataWriter, which reads the rows-per-request limit afresh for every writer
        // it builds.
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "bigquery_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // A limit of zero or less read from the parameter is replaced with 100 by the writer's
        // constructor.
        return new BigQueryDataWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), new DefaultTransformWriterConflictResolver(transformWriter),
                buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                parameterService.getInt("google.bigquery.max.rows.per.rpc", 100));
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The writer casts the target platform to BigQueryDatabasePlatform to reach the client, so
        // any other platform is turned away here.
        return platform instanceof BigQueryDatabasePlatform;
    }

}
