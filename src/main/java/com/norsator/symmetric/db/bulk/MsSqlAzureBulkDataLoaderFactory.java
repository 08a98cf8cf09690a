/*
 * Supplies the "azure_sql_bulk" loader type, which returns an AzureBulkLoader for platforms named
 * "mssql". The constructor captures the engine, its staging manager, its security service and its
 * parameter service. This factory reads no parameters itself. It forwards the parameter and
 * security services, the channel, the filters, the error handlers and the engine's context service
 * to the loader. Conflict settings become writer settings through the inherited builder.
 */
package com.norsator.symmetric.db.bulk;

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

public class MsSqlAzureBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    private IStagingManager stagingManager;

    private ISecurityService securityService;

    public MsSqlAzureBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.stagingManager = engine.getStagingManager();
        this.securityService = engine.getSecurityService();
        this.parameterService = engine.getParameterService();
    }


    public String getTypeName() {
        return "azure_sql_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {

        // The whole Channel object is passed, not just its batch size. This gives the loader
        // access to any channel setting it needs.
        return new AzureBulkLoader(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), channel, 
                symmetricDialect.getTablePrefix(), stagingManager, filters, errorHandlers, parameterService,
                securityService, buildParameterDatabaseWriterSettings(conflictSettings), engine.getContextService());
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Matching uses only the platform name "mssql", so this type is offered for any platform
        // reporting that exact name.
        return "mssql".equals(platform.getName());
    }

}
