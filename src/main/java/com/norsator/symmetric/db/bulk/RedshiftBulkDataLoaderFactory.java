/*
 * Hands each Redshift load to a RedshiftBulkWriter built from the dialect's source and target
 * platforms, the engine's staging manager and security service, and writer settings derived only
 * from the conflict settings. The writer reads its S3 and COPY parameters once, in its
 * constructor, so a parameter change reaches only writers built later. Its three hooks share
 * dataFilePath: startBulkLoad sets and uploads that key, runBulkInsert names it in the COPY, and
 * finishBulkLoad deletes it and clears the field.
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
 * Bulk loader for Redshift targets, registered as "redshift_bulk": each table's inserted rows are
 * staged in a file, uploaded to the S3 bucket of the cloud.bulk.load.s3 settings and loaded with
 * COPY ... FROM 's3://...'; redshift.append.to.copy.command is added to the COPY.
 */
public class RedshiftBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    protected ISymmetricEngine engine;

    public RedshiftBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "redshift_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // Filters and error handlers go to the writer as they are; sourceNodeId, transformWriter
        // and resolvedData are not used.
        return new RedshiftBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(), channel,
                symmetricDialect.getTablePrefix(), engine.getStagingManager(), filters, errorHandlers, parameterService,
                engine.getSecurityService(), buildParameterDatabaseWriterSettings(conflictSettings));
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Exact, case-sensitive match; calling equals on the literal gives false, not an
        // exception, for a null name.
        return "redshift".equals(platform.getName());
    }

    public static class RedshiftBulkWriter extends AbstractBulkWriter {

        protected String bucket;
        protected String accessKey;
        protected String secretKey;
        protected String region;
        protected String endpoint;
        protected String appendToCopyCommand;

        public RedshiftBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel,
                String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
                List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
                ISecurityService securityService, DatabaseWriterSettings settings) {
            super(symmetricPlatform, targetPlatform, channel, tablePrefix, stagingManager, filters, errorHandlers,
                    parameterService, securityService, settings);
            // Each cloud.bulk.load.s3.* key is read with the older redshift.bulk.load.s3.* key as
            // its default, so either name works; region has no older name.
            bucket = parameterService.getString("cloud.bulk.load.s3.bucket", parameterService.getString("redshift.bulk.load.s3.bucket"));
            // Both keys pass through the inherited decrypt and are then used for the upload, the
            // delete and the COPY CREDENTIALS clause.
            accessKey = decrypt(parameterService.getString("cloud.bulk.load.s3.access.key",
                    parameterService.getString("redshift.bulk.load.s3.access.key")));
            secretKey = decrypt(parameterService.getString("cloud.bulk.load.s3.secret.key",
                    parameterService.getString("redshift.bulk.load.s3.secret.key")));
            region = parameterService.getString("cloud.bulk.load.s3.region");
            endpoint = parameterService.getString("cloud.bulk.load.s3.endpoint", parameterService.getString("redshift.bulk.load.s3.endpoint"));
            // Empty by default, so the COPY then ends with only a trailing space; a set value is
            // appended verbatim after the DELIMITER clause.
            appendToCopyCommand = parameterService.getString("redshift.append.to.copy.command", "");
        }

        @Override
        public void startBulkLoad() throws SQLException {
            // The key is the staged file's bare name plus .csv at the bucket root, e.g. staged
            // file batch-7 becomes batch-7.csv; runBulkInsert and finishBulkLoad expect this field
            // to be set here first.
            dataFilePath = stagedInputFile.getFile().getName() + ".csv";
            putS3Object(bucket, dataFilePath, accessKey, secretKey, region, endpoint);
        }

        @Override
        public void runBulkInsert() throws SQLException {
            DatabaseInfo dbInfo = getTargetPlatform().getDatabaseInfo();
            String quote = dbInfo.getDelimiterToken();
            StringBuilder columns = new StringBuilder();
            // Column names come from the source table, each wrapped in the target's delimiter
            // token: with token " and columns id, name the list is "id","name", and COPY maps the
            // CSV fields to them by position.
            for (String name : getSourceTable().getColumnNames()) {
                columns.append(columns.length() > 0 ? "," : "").append(quote).append(name).append(quote);
            }
            // The table name uses the target's own quote and separators; the S3 location is
            // rebuilt from bucket and dataFilePath, the same pair the upload and delete use.
            getTargetTransaction().execute("COPY "
                    + getTargetTable().getQualifiedTableName(quote, dbInfo.getCatalogSeparator(), dbInfo.getSchemaSeparator())
                    + " (" + columns + ") FROM 's3://" + bucket + "/" + dataFilePath + "' CREDENTIALS 'aws_access_key_id="
                    + accessKey + ";aws_secret_access_key=" + secretKey + "' CSV QUOTE '" + fieldQuote + "' DELIMITER '"
                    + fieldTerminator + "' " + appendToCopyCommand);
        }

        @Override
        public void finishBulkLoad() throws SQLException {
            // The null check makes a repeated call, or one where startBulkLoad never set the path,
            // do nothing; clearing the field stops a later call from deleting the same key again.
            if (dataFilePath != null) {
                deleteS3Object(bucket, dataFilePath, accessKey, secretKey, region, endpoint);
                dataFilePath = null;
            }
        }
    }

}
