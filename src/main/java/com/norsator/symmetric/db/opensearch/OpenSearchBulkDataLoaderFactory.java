/*
 * Plugs the OpenSearch bulk writer into the loader framework. The engine supplies the parameter
 * and security services when the factory is built. isPlatformSupported accepts only a platform
 * named "opensearch". getDataWriter builds a new OpenSearchBulkWriter on each call from the
 * dialect's platforms and table prefix and from writer settings derived from the conflict
 * settings.
 */
package com.norsator.symmetric.db.opensearch;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    private ISecurityService securityService;

    public OpenSearchBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "opensearch_bulk";
    }

    /**
     * Only the dialect, the conflict settings and the two held services reach the writer; the
     * source node, channel, transform writer, filters, error handlers and resolved data are not
     * passed on.
     */
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        return new OpenSearchBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings),
                parameterService, this.securityService);
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The constant is the receiver of equals, so a null platform name gives false rather than
        // an exception.
        return "opensearch".equals(platform.getName());
    }
}
