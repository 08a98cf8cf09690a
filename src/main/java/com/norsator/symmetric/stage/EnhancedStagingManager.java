/*
 * Chooses the staged resource type from parameters read once at construction. A plain
 * StagedResource is used when encryption and compression are both off, and EncryptedStagedResource
 * otherwise.
 */
package com.norsator.symmetric.stage;

import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.BatchStagingManager;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.StagedResource;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnhancedStagingManager extends BatchStagingManager {

    protected final static Logger log = LoggerFactory.getLogger(EnhancedStagingManager.class);

    protected boolean useCrypto;
    protected boolean useCompression;
    protected ISecurityService securityService;
    protected int compressionLevel;

    public EnhancedStagingManager(ISymmetricEngine engine, String directory) {
        super(engine, directory);
        IParameterService parameterService = engine.getParameterService();
        // Assigns and tests the flag in one step. The security service is fetched only when
        // encryption is on, so otherwise it stays null and the resource adds no cipher layer.
        if (useCrypto = parameterService.is("stream.to.file.encrypt.enabled", false)) {
            securityService = engine.getSecurityService();
            log.info("Encrypted staging is enabled");
        }

        if (useCompression = parameterService.is("stream.to.file.compression.enabled", false)) {
            // When compression is off, the level keeps its default of 0, Deflater.NO_COMPRESSION,
            // which makes the resource skip gzip even when encryption is on.
            compressionLevel = parameterService.getInt("stream.to.file.compression.level", -1 /*See javadoc for Deflater class*/);
            log.info("Compressed staging is enabled");
        }
    }

    @Override
    protected IStagedResource createStagedResource(String filePath) {
        if (!useCrypto && !useCompression) {
            return new StagedResource(directory, filePath, this);
        } else {
            return new EncryptedStagedResource(directory, filePath, this, securityService, compressionLevel);
        }
    }
}
