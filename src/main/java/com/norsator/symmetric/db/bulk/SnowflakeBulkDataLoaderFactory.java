/*
 * Hands each Snowflake load to a SnowflakeBulkWriter built from the dialect's platforms, the
 * engine's staging manager and security service, and settings derived from the conflict settings.
 * The writer fixes stagingType and the S3 settings in its constructor. Each of its three hooks
 * branches on that one value, so for a given value the place startBulkLoad puts the staged file,
 * the FROM source runBulkInsert gives COPY INTO, and the place finishBulkLoad removes it from all
 * agree.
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
 * Bulk loader for Snowflake targets, registered as "snowflake_bulk": each table's inserted rows
 * are staged in a file, put on the stage that snowflake.staging.type names (SNOWFLAKE_INTERNAL
 * with snowflake.internal.stage.name, AWS_S3 or AZURE with the cloud.bulk.load settings) and loaded
 * with COPY INTO.
 */
public class SnowflakeBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected ISymmetricEngine engine;

    public SnowflakeBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "snowflake_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        return new SnowflakeBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), channel,
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, errorHandlers, parameterService,
                engine.getSecurityService(), buildParameterDatabaseWriterSettings(conflictSettings));
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Prefix match, so any name beginning with snowflake qualifies; a null name gives false.
        return platform.getName() != null && platform.getName().startsWith("snowflake");
    }

    public static class SnowflakeBulkWriter extends AbstractBulkWriter {

        protected String stagingType;
        protected String internalStage;
        protected String bucket;
        protected String accessKey;
        protected String secretKey;
        protected String region;
        protected String endpoint;

        public SnowflakeBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel,
                String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
                List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
                ISecurityService securityService, DatabaseWriterSettings settings) {
            super(symmetricPlatform, targetPlatform, channel, tablePrefix, stagingManager, filters, errorHandlers,
                    parameterService, securityService, settings);
            // Compared case-sensitively with AZURE and AWS_S3; any other value, the default
            // included, takes the internal-stage branches.
            stagingType = parameterService.getString("snowflake.staging.type", "SNOWFLAKE_INTERNAL");
            // The default ~ is the user's own stage, giving @~ in PUT and @~/name in COPY and
            // REMOVE.
            internalStage = parameterService.getString("snowflake.internal.stage.name", "~");
            // These keys have no older fallback names and are used only in AWS_S3 mode.
            bucket = parameterService.getString("cloud.bulk.load.s3.bucket");
            accessKey = decrypt(parameterService.getString("cloud.bulk.load.s3.access.key"));
            secretKey = decrypt(parameterService.getString("cloud.bulk.load.s3.secret.key"));
            region = parameterService.getString("cloud.bulk.load.s3.region");
            endpoint = parameterService.getString("cloud.bulk.load.s3.endpoint");
        }

        @Override
        public void startBulkLoad() throws SQLException {
            if ("AZURE".equals(stagingType)) {
                // Azure upload is left to the inherited prepareBulkLoad; runBulkInsert builds the
                // Azure location from inherited fields.
                prepareBulkLoad();
            } else {
                // The S3 key is the file name plus .csv, but the internal-stage branch uploads and
                // later names the plain file name, e.g. batch-7 rather than batch-7.csv.
                dataFilePath = stagedInputFile.getFile().getName() + ".csv";
                if ("AWS_S3".equals(stagingType)) {
                    putS3Object(bucket, dataFilePath, accessKey, secretKey, region, endpoint);
                } else {
                    getTargetTransaction().execute("PUT 'file://" + stagedInputFile.getFile().getAbsolutePath().replace("\\", "/")
                            + "' @" + internalStage + " AUTO_COMPRESS=FALSE");
                }
            }
        }

        @Override
        public void runBulkInsert() throws SQLException {
            DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
            String quote = dbInfo.getDelimiterToken();
            StringBuilder columns = new StringBuilder();
            // Source column names in the target's delimiter token, e.g. "id","name"; COPY INTO
            // maps the CSV fields to them by position.
            for (String name : getSourceTable().getColumnNames()) {
                columns.append(columns.length() > 0 ? "," : "").append(quote).append(name).append(quote);
            }
            String from;
            // Each FROM form matches an upload branch of startBulkLoad; the cloud forms carry
            // their credentials inline, while the internal stage needs none.
            if ("AZURE".equals(stagingType)) {
                from = "'azure://" + storageAccount + ".blob.core.windows.net/" + containerName + "/" + dataFilePath
                        + "' CREDENTIALS=(AZURE_SAS_TOKEN='" + sasToken + "')";
            } else if ("AWS_S3".equals(stagingType)) {
                from = "'s3://" + bucket + "/" + dataFilePath + "' CREDENTIALS=(AWS_KEY_ID='" + accessKey
                        + "' AWS_SECRET_KEY='" + secretKey + "')";
            } else {
                from = "@" + internalStage + "/" + stagedInputFile.getFile().getName();
            }
            // FIELD_OPTIONALLY_ENCLOSED_BY accepts quoted and unquoted fields alike, and
            // EMPTY_FIELD_AS_NULL=TRUE loads an empty field as NULL rather than an empty string.
            getTargetTransaction().execute("COPY INTO "
                    + getTargetTable().getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator())
                    + " (" + columns + ") FROM " + from + " FILE_FORMAT=(TYPE=CSV FIELD_DELIMITER='" + fieldTerminator
                    + "' FIELD_OPTIONALLY_ENCLOSED_BY='" + fieldQuote + "' EMPTY_FIELD_AS_NULL=TRUE)");
        }

        @Override
        public void finishBulkLoad() throws SQLException {
            if ("AZURE".equals(stagingType)) {
                closeBulkLoad();
            } else if ("AWS_S3".equals(stagingType)) {
                deleteS3Object(bucket, dataFilePath, accessKey, secretKey, region, endpoint);
            } else {
                getTargetTransaction().execute("REMOVE @" + internalStage + "/" + stagedInputFile.getFile().getName());
            }
            // Cleared on every branch, so the next table starts without the previous key.
            dataFilePath = null;
        }
    }

}
