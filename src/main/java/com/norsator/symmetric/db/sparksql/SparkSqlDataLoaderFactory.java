/*
 * Registers the loader factory for the sparksql platform type. It accepts only platforms whose
 * name is exactly sparksql, and it hands each load a SparkSqlDatabaseWriter built from the
 * dialect's platforms and table prefix.
 */
package com.norsator.symmetric.db.sparksql;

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

public class SparkSqlDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    @Override
    public String getTypeName() {
        return "sparksql";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // The writer is built only from the dialect: its platform, target platform and table
        // prefix. The channel, transform writer, filters, error handlers, conflict settings and
        // resolved data passed here have no effect on loading.
        return new SparkSqlDatabaseWriter(symmetricDialect.getPlatform(),
                symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix());
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // String.equals is case-sensitive, so only the name returned by
        // SparkSqlDatabasePlatform.getName matches; any other platform is refused.
        return "sparksql".equals(platform.getName());
    }
}
