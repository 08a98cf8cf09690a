/*
 * Registers a data loader type named cosmos_bulk for platforms named cosmos and creates a bulk
 * Cosmos writer from the symmetric dialect's own platform, its target platform and its table
 * prefix.
 */
package com.norsator.symmetric.db.cosmos;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

public class CosmosDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    @Override
    public String getTypeName() {
        return "cosmos_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
                                     List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // A new writer is built on every call, and only the dialect supplies its arguments; the
        // transform writer, filters, error handlers, conflict settings and resolved data are not
        // passed to it.
        return new CosmosBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), symmetricDialect.getTablePrefix());
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Calling equals on the literal means a null platform name yields false instead of
        // throwing, and the match is case-sensitive.
        return "cosmos".equals(platform.getName());
    }
}
