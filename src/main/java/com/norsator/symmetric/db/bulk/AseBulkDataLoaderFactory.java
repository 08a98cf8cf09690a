/*
 * Supplies the "ase_bulk" loader type, which loads batches through a BcpDatabaseWriter on
 * platforms named "ase". The constructor caches the engine, its parameter service and its security
 * service. Each getDataWriter call then reads the connection settings, decrypting any value marked
 * with "enc:". It also reads the bcp command path, the terminators and the staging flag, and hands
 * them to the writer with the dialect's platforms, table prefix and the engine's staging manager.
 */
package com.norsator.symmetric.db.bulk;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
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

public class AseBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    private ISymmetricEngine engine;

    private ISecurityService securityService;

    public AseBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    @Override
    public String getTypeName() {
        return "ase_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // The writer flushes after this many rows, so a channel with a max batch size of 10000
        // flushes every 10000 rows.
        final int maxRowsBeforeFlush = channel.getMaxBatchSize();

        // When load.only is set, every connection key gains the "target." prefix, so "db.url" is
        // read as "target.db.url". The bcp and terminator keys below stay unprefixed.
        String prefix = parameterService.is("load.only") ? "target." : "";

        String dbUrl = parameterService.getString(prefix + "db.url");
        String dbUser = parameterService.getString(prefix + "db.user") ;
        // A value starting with "enc:" has those four characters stripped, and the rest is
        // decrypted by the security service. A null or unmarked value is passed to the writer
        // unchanged.
        if (dbUser != null && dbUser.startsWith("enc:")) {
            dbUser = securityService.decrypt(dbUser.substring("enc:".length()));
        }
        String dbPassword = parameterService.getString(prefix + "db.password");
        if (dbPassword != null && dbPassword.startsWith("enc:")) {
            dbPassword = securityService.decrypt(dbPassword.substring("enc:".length()));
        }

        String bcpPath = parameterService.getString("ase.bulk.load.bcp.cmd");
        // Terminators are stored as Java escape text, so a parameter holding backslash-n becomes a
        // real newline character before it reaches the writer.
        String rowTerminator = StringEscapeUtils.unescapeJava(parameterService.getString("ase.bulk.load.row.terminator"));
        String fieldTerminator = StringEscapeUtils.unescapeJava(parameterService.getString("ase.bulk.load.field.terminator"));
        boolean useSourceStaging = parameterService.is("bcp.bulk.load.use.source.staging");

        return new BcpDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters,
                maxRowsBeforeFlush, buildParameterDatabaseWriterSettings(conflictSettings), bcpPath,
                dbUser, dbPassword, dbUrl, fieldTerminator, rowTerminator, useSourceStaging);
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Only a platform whose name is exactly "ase" matches; the comparison is case-sensitive.
        return "ase".equals(platform.getName());
    }

}
