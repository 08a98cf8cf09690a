/*
 * Builds the SQL Server bulk writer for each batch. getDataWriter reads the connection settings,
 * decrypting the user and password when they carry the "enc:" marker. It then hands them to
 * MsSqlBulkLoadWriter together with the bcp command, the terminators and the option flags. The
 * parameter and security services are taken once in the constructor but read on every
 * getDataWriter call, so a changed parameter applies to the next writer built. isPlatformSupported
 * limits the factory to platforms whose name starts with "mssql".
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

/**
 * Bulk loader for SQL Server targets, registered as "mssql_bulk". Rows are loaded with bcp
 * through MsSqlBulkLoadWriter, configured from the mssql.bulk.load.* parameters.
 */
public class MsSqlBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    /**
     * Kept so each writer gets the engine's staging manager when it is built.
     */
    private ISymmetricEngine engine;

    private ISecurityService securityService;

    public MsSqlBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    @Override
    public String getTypeName() {
        return "mssql_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // In load-only mode, connection settings come from the "target." keys.
        String prefix = parameterService.is("load.only") ? "target." : "";
        // The URL is passed on as read, with no decryption, unlike the user and password below.
        String dbUrl = parameterService.getString(prefix + "db.url");
        String dbUser = decrypt(parameterService.getString(prefix + "db.user"));
        String dbPassword = decrypt(parameterService.getString(prefix + "db.password"));

        // Both terminators are Java-unescaped, so the default row terminator text, backslash-r
        // backslash-n, becomes the two characters carriage return and line feed. The field
        // terminator defaults to "||". Null values are kept unless
        // mssql.bulk.load.bcp.keep.null.values is false. The source-staging flag is read from a
        // key without the mssql prefix.
        return new MsSqlBulkLoadWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, channel.getMaxBatchSize(),
                parameterService.is("mssql.bulk.load.fire.triggers", false),
                parameterService.getString("mssql.bulk.load.bcp.cmd"), dbUser, dbPassword, dbUrl,
                StringEscapeUtils.unescapeJava(parameterService.getString("mssql.bulk.load.field.terminator", "||")),
                StringEscapeUtils.unescapeJava(parameterService.getString("mssql.bulk.load.row.terminator", "\\r\\n")),
                buildParameterDatabaseWriterSettings(conflictSettings),
                parameterService.is("mssql.bulk.load.bcp.use.instance", false),
                parameterService.is("mssql.bulk.load.bcp.keep.null.values", true),
                parameterService.is("mssql.bulk.load.bcp.trust.server.cert", false),
                parameterService.is("bcp.bulk.load.use.source.staging", false),
                parameterService.is("mssql.bulk.load.bcp.quoted.identifiers", false));
    }

    /**
     * Strips the "enc:" prefix and decrypts the remainder with the security service. Null values
     * and values without the prefix come back unchanged, so plain-text settings keep working.
     */
    private String decrypt(String value) {
        if (value != null && value.startsWith("enc:")) {
            return securityService.decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // The null check makes a platform with no name unsupported instead of raising a
        // NullPointerException.
        return platform.getName() != null && platform.getName().startsWith("mssql");
    }

}
