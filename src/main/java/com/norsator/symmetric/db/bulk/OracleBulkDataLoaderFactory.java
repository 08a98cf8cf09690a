/*
 * Supplies the "oracle_bulk" loader type, which builds an OracleBulkWriter for platforms named
 * "oracle", "oracle122" or "oracle23". It extends DefaultDataLoaderFactory and uses that class's
 * engine field. It overrides the getDataWriter overload that takes no Channel, so no batch-size
 * flush limit is passed. The writer receives the connection settings, the sqlldr command, options
 * and infile charset, the ezconnect string, the terminators, the delimited-identifier mode and
 * full writer settings.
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
import org.norsator.symmetric.load.DefaultDataLoaderFactory;
import org.norsator.symmetric.service.IParameterService;

public class OracleBulkDataLoaderFactory extends DefaultDataLoaderFactory {

    public OracleBulkDataLoaderFactory(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public String getTypeName() {
        return "oracle_bulk";
    }

    /**
     * Every setting is re-read from the parameter service on each call, so parameter changes apply
     * to the next writer created.
     */
    @Override
    public IDataWriter getDataWriter(String sourceNodeId, ISymmetricDialect symmetricDialect, TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {

        IParameterService parmService = engine.getParameterService();

        // With load.only set, the keys become "target.db.url", "target.db.user" and
        // "target.db.password". The sqlldr keys below are never prefixed.
        String prefix = parmService.is("load.only") ? "target." : "";

        String dbUrl = parmService.getString(prefix + "db.url");
        String dbUser = parmService.getString(prefix + "db.user");
        // The "enc:" marker is stripped and the remainder decrypted. The security service is
        // fetched from the engine at the moment of use, and null or unmarked values pass through
        // as read.
        if (dbUser != null && dbUser.startsWith("enc:")) {
            dbUser = engine.getSecurityService().decrypt(dbUser.substring("enc:".length()));
        }
        String dbPassword = parmService.getString(prefix + "db.password");
        if (dbPassword != null && dbPassword.startsWith("enc:")) {
            dbPassword = engine.getSecurityService().decrypt(dbPassword.substring("enc:".length()));
        }

        String sqlLoaderCommand  = parmService.getString("oracle.bulk.load.sqlldr.cmd");
        String sqlLoaderOptions = parmService.getString("oracle.bulk.load.sqlldr.options");
        String sqlLoaderInfileCharset  = parmService.getString("oracle.bulk.load.sqlldr.infile.charset");
        String ezConnectString = parmService.getString("oracle.bulk.load.ezconnect");
        // The terminators are passed to the writer exactly as stored, with no escape processing.
        String lineTerminator = parmService.getString("oracle.bulk.load.line.terminator");
        String fieldTerminator = parmService.getString("oracle.bulk.load.field.terminator");
        // Delimited identifiers default to true when the parameter is absent.
        boolean delimitTokens = parmService.is("db.delimited.identifier.mode", true);

        // The table prefix comes from the engine, not the dialect. The filters go both into the
        // combined writer settings and to the writer as a separate argument.
        return new OracleBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                engine.getStagingManager(), engine.getTablePrefix(),
                sqlLoaderCommand, sqlLoaderOptions,
                dbUser, dbPassword, dbUrl, ezConnectString, sqlLoaderInfileCharset, fieldTerminator,
                lineTerminator,
                buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                delimitTokens, filters);
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Three exact platform names are accepted; any other name, including other case forms, is
        // rejected.
        return "oracle".equals(platform.getName()) || "oracle122".equals(platform.getName()) || "oracle23".equals(platform.getName());
    }
}
