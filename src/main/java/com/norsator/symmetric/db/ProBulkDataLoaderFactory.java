/*
 * Chooses the writer that loads data into the target database, based on a parameter, the license
 * state and the target platform's class or name. getDataWriter reads the target platform from the
 * engine's target dialect and walks an ordered if-else chain in which the first match wins, so the
 * order of checks sets precedence. Most branches build a platform-specific factory and forward the
 * arguments to its getDataWriter. Unmatched platforms and the invalid-license case fall back to
 * the inherited writer. isPlatformSupported removes RabbitMqDatabasePlatform from what the parent
 * accepts.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.ExasolDatabasePlatform;
import com.norsator.symmetric.console.impl.LicenseManager;
import com.norsator.symmetric.console.impl.RabbitMqDatabasePlatform;
import com.norsator.symmetric.console.impl.SingleStoreDatabasePlatform;
import com.norsator.symmetric.console.impl.TiberoDatabasePlatform;
import com.norsator.symmetric.db.bigquery.BigQueryDataLoaderFactory;
import com.norsator.symmetric.db.bigquery.BigQueryDatabasePlatform;
import com.norsator.symmetric.db.bulk.AseBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.ExasolBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.MsSqlAzureBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.MsSqlBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.MySqlBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.OracleBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.PostgresBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.RedshiftBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.SnowflakeBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.TeradataBulkDataLoaderFactory;
import com.norsator.symmetric.db.bulk.TiberoBulkDataLoaderFactory;
import com.norsator.symmetric.db.cosmos.CosmosDataLoaderFactory;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.databricks.DatabricksDataLoaderFactory;
import com.norsator.symmetric.db.databricks.DatabricksPlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchDataLoaderFactory;
import com.norsator.symmetric.db.elasticsearch.ElasticsearchDatabasePlatform;
import com.norsator.symmetric.db.mongo.MongoDataLoaderFactory;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchDataLoaderFactory;
import com.norsator.symmetric.db.opensearch.OpenSearchDatabasePlatform;
import com.norsator.symmetric.db.sparksql.SparkSqlDataLoaderFactory;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.platform.redshift.RedshiftDatabasePlatform;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.BulkDataLoaderFactory;
import org.norsator.symmetric.io.JdbcBatchBulkDatabaseWriter;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.model.Channel;

public class ProBulkDataLoaderFactory extends BulkDataLoaderFactory {

    /**
     * Each branch returns, so the first condition that holds decides the writer, and moving a
     * branch changes which targets reach it.
     */
    @Override
    public IDataWriter getDataWriter(
            String sourceNodeId,
            Channel channel,
            ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData
    ) {
        // Read from the engine's target dialect, not from the symmetricDialect argument;
        // databaseName is used only by the name-prefix branches.
        IDatabasePlatform targetPlatform = engine.getTargetDialect().getPlatform();
        String databaseName = targetPlatform.getName();

        // When this parameter is true (default false), the JDBC batch writer is used for every
        // target, ahead of the license check and all platform branches. It gets symmetricDialect's
        // platform, the target platform and settings built from conflictSettings.
        if (engine.getParameterService().is("db.jdbc.bulk.execute.batch.override", false)) {
            return new JdbcBatchBulkDatabaseWriter(symmetricDialect.getPlatform(), targetPlatform, symmetricDialect.getTablePrefix(),
                    buildParameterDatabaseWriterSettings(conflictSettings));
        } else if (targetPlatform instanceof PostgreSqlDatabasePlatform) {
            // PostgreSQL is tested before the license check, so a PostgreSQL target gets its bulk
            // loader even when the license is not valid.
            return new PostgresBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (!LicenseManager.isLicenseValid(parameterService)) {
            // With an invalid license, every target not caught above falls back to the parent
            // factory's writer. This check reads the inherited parameterService field, while the
            // override check asks the engine for its parameter service.
            return super.getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof MySqlDatabasePlatform || targetPlatform instanceof SingleStoreDatabasePlatform) {
            // MySQL and SingleStore targets share the MySQL bulk loader.
            return new MySqlBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof MsSql2000DatabasePlatform) {
            // Engine edition 8 selects the Azure SQL Server loader; any other edition uses the
            // standard SQL Server loader.
            if (((MsSql2000DatabasePlatform) targetPlatform).getEngineEdition() == 8) {
                return new MsSqlAzureBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter,
                        filters,
                        errorHandlers, conflictSettings, resolvedData);
            } else {
                return new MsSqlBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                        errorHandlers, conflictSettings, resolvedData);
            }
        } else if (targetPlatform instanceof AseDatabasePlatform) {
            return new AseBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof OracleDatabasePlatform) {
            // The Oracle and Tibero factories take no channel argument, unlike the other
            // delegates.
            return new OracleBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof TiberoDatabasePlatform) {
            return new TiberoBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof RedshiftDatabasePlatform) {
            return new RedshiftBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (databaseName != null && databaseName.startsWith("teradata")) {
            // Teradata and Snowflake are recognized by a prefix of the platform name rather than
            // by class. The null check stops a nameless platform from throwing here and lets it
            // continue down the chain.
            return new TeradataBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (databaseName != null && databaseName.startsWith("snowflake")) {
            return new SnowflakeBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof BigQueryDatabasePlatform) {
            return new BigQueryDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof MongoPlatform) {
            // The non-relational targets (BigQuery, MongoDB, Elasticsearch, OpenSearch) each have
            // their own loader factory, all built with the engine.
            return new MongoDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof ElasticsearchDatabasePlatform) {
            return new ElasticSearchDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof OpenSearchDatabasePlatform) {
	        return new OpenSearchDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
	                errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof CosmosPlatform) {
            // The Cosmos, Spark SQL and Databricks factories are built without the engine, unlike
            // the other delegates.
            return new CosmosDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof ExasolDatabasePlatform) {
            return new ExasolBulkDataLoaderFactory(engine).getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof SparkSqlDatabasePlatform) {
            return new SparkSqlDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
            		errorHandlers, conflictSettings, resolvedData);
        } else if (targetPlatform instanceof DatabricksPlatform) {
            return new DatabricksDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
            		errorHandlers, conflictSettings, resolvedData);
        } else {
            // Platforms matched by no branch use the parent factory's writer, the same path as an
            // invalid license.
            return super.getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter, filters,
                    errorHandlers, conflictSettings, resolvedData);
        }
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // RabbitMqDatabasePlatform is reported unsupported whatever the parent would say; all
        // other platforms defer to the parent's check.
        if (platform instanceof RabbitMqDatabasePlatform) {
            return false;
        }
        return super.isPlatformSupported(platform);
    }

}
