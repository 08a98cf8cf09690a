/*
 * Reads connection parameters on every getDataWriter call and passes them, with the
 * tibero.bulk.load.* settings, to an OracleBulkWriter. In load-only mode the user, password and
 * URL are looked up under a target. prefix, and the user and password are decrypted when marked
 * before use.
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

/**
 * tbLoader-based loader for Tibero targets, registered as "tibero_bulk". tbLoader reads the same
 * control and data files as SQL*Loader, so the rows go through OracleBulkWriter with the
 * tibero.bulk.load.* settings; the database name takes the place of the EZConnect string.
 */
public class TiberoBulkDataLoaderFactory extends DefaultDataLoaderFactory {

    public TiberoBulkDataLoaderFactory(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public String getTypeName() {
        return "tibero_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        // The engine field is inherited from DefaultDataLoaderFactory.
        IParameterService parmService = engine.getParameterService();
        // With load.only set, the keys become target.db.user, target.db.password and
        // target.db.url; otherwise the plain db.* keys are read.
        String prefix = parmService.is("load.only") ? "target." : "";
        String dbUser = parmService.getString(prefix + "db.user");
        // A marked value such as enc:ABC has the enc: marker cut off and ABC passed to the
        // security service's decrypt; null or unmarked values are used as they are.
        if (dbUser != null && dbUser.startsWith("enc:")) {
            dbUser = engine.getSecurityService().decrypt(dbUser.substring("enc:".length()));
        }
        String dbPassword = parmService.getString(prefix + "db.password");
        if (dbPassword != null && dbPassword.startsWith("enc:")) {
            dbPassword = engine.getSecurityService().decrypt(dbPassword.substring("enc:".length()));
        }
        // The loader command defaults to tbloader and delimited identifier mode to true; the
        // staging manager and table prefix come from the engine, not the dialect.
        return new OracleBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                engine.getStagingManager(), engine.getTablePrefix(),
                parmService.getString("tibero.bulk.load.tbloader.cmd", "tbloader"),
                parmService.getString("tibero.bulk.load.tbloader.options"),
                dbUser, dbPassword, parmService.getString(prefix + "db.url"),
                parmService.getString("tibero.bulk.load.dbname"), null,
                parmService.getString("tibero.bulk.load.field.terminator"),
                parmService.getString("tibero.bulk.load.line.terminator"),
                buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                parmService.is("db.delimited.identifier.mode", true), filters);
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Exact, case-sensitive match; a null name gives false.
        return "tibero".equals(platform.getName());
    }

}
