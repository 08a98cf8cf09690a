/*
 * Builds a MySqlBulkWriter for each batch, passing it the engine's staging manager, security
 * service and parameter service. The writer reads its local and replace flags once, when it is
 * constructed. The constructor sets the quote, field terminator, row terminator and null marker
 * for the staged data. runBulkInsert turns the staged file into one LOAD DATA statement on the
 * target transaction. That statement declares the same comma, double quote and newline, so a
 * change to either side needs the same change to the other.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.SQLException;
import java.util.List;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IParameterService;

/**
 * Bulk loader for MySQL, MariaDB and SingleStore targets, registered as "mysql_bulk": each table's
 * inserted rows are staged in a file and loaded with LOAD DATA [LOCAL] INFILE
 * (mysql.bulk.load.local, default true), replacing rows with the same key when
 * mysql.bulk.load.replace is true (the default) and ignoring them otherwise.
 */
public class MySqlBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    /**
     * Kept for the staging manager and security service handed to each writer.
     */
    protected ISymmetricEngine engine;

    public MySqlBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "mysql_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        return new MySqlBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), channel,
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, errorHandlers, parameterService,
                engine.getSecurityService(), buildParameterDatabaseWriterSettings(conflictSettings));
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        String name = platform.getName();
        // An exact, case-sensitive match, so a platform name that only begins with one of these
        // three is rejected.
        return "mysql".equals(name) || "mariadb".equals(name) || "singlestore".equals(name);
    }

    public static class MySqlBulkWriter extends AbstractBulkWriter {

        /**
         * True adds LOCAL, so the server reads the file through the client connection instead of
         * from its own file system.
         */
        protected boolean isLocal;

        /**
         * Chooses REPLACE or IGNORE for rows whose unique key already exists in the target.
         */
        protected boolean isReplace;

        public MySqlBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel,
                String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
                List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
                ISecurityService securityService, DatabaseWriterSettings settings) {
            super(symmetricPlatform, targetPlatform, channel, tablePrefix, stagingManager, filters, errorHandlers,
                    parameterService, securityService, settings);
            isLocal = parameterService.is("mysql.bulk.load.local", true);
            isReplace = parameterService.is("mysql.bulk.load.replace", true);
            fieldQuote = "\"";
            fieldTerminator = ",";
            rowTerminator = "\n";
            // With an empty escape character an unquoted NULL is read as null.
            nullValue = "NULL";
        }

        @Override
        public void runBulkInsert() throws SQLException {
            // The column list comes from the source table, so the staged fields must follow the
            // source column order. Each name is wrapped in the target's delimiter token; for
            // example, a backtick token with columns id and name gives `id`,`name`.
            DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
            String quote = dbInfo.getDelimiterToken();
            StringBuilder columns = new StringBuilder();
            for (String name : getSourceTable().getColumnNames()) {
                columns.append(columns.length() > 0 ? "," : "").append(quote).append(name).append(quote);
            }
            // Backslashes in the path become forward slashes and single quotes are doubled to fit
            // the quoted literal, so C:\stage\o'k becomes C:/stage/o''k. With ESCAPED BY '',
            // backslashes in the data load as written.
            String sql = "LOAD DATA " + (isLocal ? "LOCAL " : "") + "INFILE '"
                    + stagedInputFile.getFile().getAbsolutePath().replace("\\", "/").replace("'", "''") + "' "
                    + (isReplace ? "REPLACE " : "IGNORE ") + "INTO TABLE "
                    + getTargetTable().getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator())
                    + " CHARACTER SET utf8mb4 FIELDS TERMINATED BY ',' OPTIONALLY ENCLOSED BY '\"' ESCAPED BY ''"
                    + " LINES TERMINATED BY '\\n' (" + columns + ")";
            // Runs through the writer's target transaction, not a separate connection.
            getTargetTransaction().execute(sql);
        }
    }

}
