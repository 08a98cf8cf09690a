/*
 * Plugs Databricks into data loading: it names the loader type "databricks", accepts only
 * platforms named "databricks", and for each load builds a DatabricksDataWriter from the dialect's
 * source platform, target platform and table prefix.
 */
package com.norsator.symmetric.db.databricks;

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

public class DatabricksDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    @Override
    public String getTypeName() {
        return "databricks";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel,
                                     ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
                                     List<IDatabaseWriterFilter> filters,
                                     List<IDatabaseWriterErrorHandler> errorHandlers,
                                     List<? extends Conflict> conflictSettings,
                                     List<ResolvedData> resolvedData) {
        // Only the dialect is used here; the channel, transform writer, filters, error handlers,
        // conflict settings and resolved data never reach the writer.
        return new DatabricksDataWriter(symmetricDialect.getPlatform(),
                symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix());
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // An exact, case-sensitive match on the name that DatabricksPlatform.getName returns.
        return "databricks".equals(platform.getName());
    }
}
