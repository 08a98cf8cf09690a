/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.load;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.model.Channel;

/**
 * Makes the writer that loads a batch, for the loader type a channel names.
 */
public interface IDataLoaderFactory extends IExtensionPoint {

    String getTypeName();

    IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData);

    boolean isPlatformSupported(IDatabasePlatform platform);
}
