/*
 * Supplies the "exasol_bulk" loader type, which returns an ImportCsvBulkWriter for platforms named
 * "exasol". The constructor caches the staging manager and the parameter service. Each writer gets
 * two flush limits: a row count taken from the channel and a byte count read from parameters. No
 * connection credentials are read here.
 */
package com.norsator.symmetric.db.bulk;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

public class ExasolBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    private IStagingManager stagingManager;

    public ExasolBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.stagingManager = engine.getStagingManager();
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "exasol_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // If the parameter is unset, the default is 1000 × 1000 × 1000 = 1,000,000,000 bytes. The
        // l suffix makes the multiplication run in long arithmetic.
        final long maxBytesBeforeFlush = parameterService.getLong("bulk.load.max.bytes.before.flush", 1000l * 1000l * 1000l);

        // The channel's max batch size acts as the row limit beside the byte limit. Conflict
        // settings are turned into writer settings by the inherited
        // buildParameterDatabaseWriterSettings.
        return new ImportCsvBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), stagingManager, channel.getMaxBatchSize(),
                maxBytesBeforeFlush, buildParameterDatabaseWriterSettings(conflictSettings), filters);
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Only the exact, case-sensitive platform name "exasol" is accepted.
        return "exasol".equals(platform.getName());
    }

}
