/*
 * Gives the loader framework a writer for platforms named "opensearch", built the same way as in
 * OpenSearchBulkDataLoaderFactory, except that construction failures are logged before they
 * propagate. The engine's parameter and security services are captured once in the constructor and
 * handed to each writer this factory creates.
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

public class OpenSearchDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected final Logger log = LoggerFactory.getLogger(getClass());
    private ISecurityService securityService;

    public OpenSearchDataLoaderFactory(ISymmetricEngine engine) {
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public String getTypeName() {
        return "opensearch_bulk";
    }

    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // Building the writer reads credentials, may decrypt them and builds the REST client, so
        // it can fail here; the cause is logged as a warning, runtime exceptions are rethrown as
        // they are, and checked ones are wrapped in a RuntimeException.
        try {
            return new OpenSearchBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                    symmetricDialect.getTablePrefix(), buildParameterDatabaseWriterSettings(conflictSettings),
                    parameterService, this.securityService);
        } catch (Exception e) {
            log.warn("Failed to create the OpenSearch database writer.", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The constant is the receiver of equals, so a null name gives false.
        return "opensearch".equals(platform.getName());
    }
}
