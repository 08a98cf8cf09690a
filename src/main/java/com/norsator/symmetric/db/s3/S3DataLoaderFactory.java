/*
 * Supplies the data writer for a target platform named "S3". The engine's parameter, security and
 * staging services are read once, at construction. Each getDataWriter call then builds a new
 * S3DatabaseWriter from the dialect's source and target platforms, its table prefix, the channel
 * and those shared services. The transform writer, filters, error handlers, conflict settings and
 * resolved data passed in are not handed on, and the writer settings argument is null.
 */
package com.norsator.symmetric.db.s3;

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
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3DataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private ISecurityService securityService;
    private IStagingManager stagingManager;
    
    /**
     * The services are read here so every writer made later shares the same instances;
     * parameterService is an inherited field.
     */
    public S3DataLoaderFactory(ISymmetricEngine engine) {
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
        this.stagingManager = engine.getStagingManager();
    }
    
    @Override
    public String getTypeName() {
        return "S3";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        try {
            return new S3DatabaseWriter(symmetricDialect.getPlatform(),
                    symmetricDialect.getTargetPlatform(),channel,
                    symmetricDialect.getTablePrefix(),
                    null, this.parameterService,
                    securityService, stagingManager);
        } catch (Exception e) {
            // A failure while building the writer is logged, then rethrown. Examples are reading
            // or decrypting keys, or building the S3 client. Unchecked exceptions pass through
            // unchanged, and checked ones are wrapped in RuntimeException.
            log.warn("Failed to create the Amazon S3 database writer.", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // This matches the name S3DatabasePlatform.getName returns. The comparison is
        // case-sensitive, so a platform named "s3" is rejected.
        if("S3".equals(platform.getName())) {
            return true;
        } else {
            return false;
        }
    }

}
