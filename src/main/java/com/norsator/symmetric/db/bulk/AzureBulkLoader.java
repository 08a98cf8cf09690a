/*
 * Prepares an Azure SQL target for BULK INSERT from blob storage, then runs one BULK INSERT per
 * staged data file. On open it makes sure three objects exist: a database master key, a database
 * scoped credential holding the SAS token, and an external data source that points at the storage
 * container through that credential. Each object is committed as soon as it is created. A SHA-256
 * hash of the token settings is kept through the context service; when the hash is missing or
 * differs, the data source and credential are dropped and created again. A load is bracketed by
 * the base writer's prepareBulkLoad and closeBulkLoad, with runBulkInsert reading dataFilePath
 * through the data source in between.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBulkLoader extends AbstractBulkWriter {
    private static final Logger logger = LoggerFactory.getLogger(AzureBulkLoader.class);
    /**
     * Fixed object names, so every existence check, drop and create on the target refers to the
     * same credential and data source; the data source names this credential in its CREDENTIAL
     * clause.
     */
    private static final String CREDENTIAL_NAME = "SymmetricDSDatabaseScopedCredential";
    private static final String DATA_SOURCE_NAME = "SymmetricDSExternalDataSource";
    /**
     * Context key under which the token hash survives between opens; a missing value is handled
     * like changed tokens.
     */
    private static final String TOKEN_HASH_CONTEXT_KEY = "AzureBulkLoadTokenHash";
    private IContextService contextService;
    
    public AzureBulkLoader(IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform, Channel channel,
            String tablePrefix, IStagingManager stagingManager,
            List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers,
            IParameterService parameterService,
            ISecurityService securityService,
            DatabaseWriterSettings settings,
            IContextService contextService) {
        
        super(symmetricPlatform, targetPlatform, channel, tablePrefix, stagingManager,
                filters, errorHandlers, parameterService, securityService, settings);
        this.writeOpen = false;
        this.contextService = contextService;
    }
    
    @Override
    public void open(DataContext context) {
        // The base open runs first; all the work below uses the target transaction's connection.
        super.open(context);
        
        // Null here, as on a first run, stays null past the check below and so sends open down the
        // drop-and-recreate path.
        String contextHashedAzureTokens = contextService.getString(TOKEN_HASH_CONTEXT_KEY);
        // The hash covers the SAS token, the container name and the storage account, so a change
        // to any one of them takes the drop-and-recreate path below.
        String hashedAzureTokens = DigestUtils.sha256Hex(sasToken + containerName + storageAccount);
        
        // A differing stored hash is nulled so it is handled like a missing one. For example, a
        // rotated SAS token gives a new hex digest, equals fails, and the drop block runs.
        if(contextHashedAzureTokens != null && !contextHashedAzureTokens.equals(hashedAzureTokens)) {
            logger.info("Stored hashed Azure tokens do not match current [stored, current]: " + contextHashedAzureTokens + ", " + hashedAzureTokens);
            contextHashedAzureTokens = null;
        }
        
        // All DDL below runs on this one JDBC connection and is committed step by step.
        JdbcSqlTransaction jdbcTransaction = (JdbcSqlTransaction) getTargetTransaction();
        Connection connection = jdbcTransaction.getConnection();
        int masterKeyCount = 0;
        // The database master key is listed in sys.symmetric_keys under this fixed name; a count
        // of 0 means none exists yet.
        String masterKeyCheckSql = "SELECT count(name) FROM sys.symmetric_keys where name = '##MS_DatabaseMasterKey##'";
        
        try (Statement stmt = connection.createStatement()){
            ResultSet rs = stmt.executeQuery(masterKeyCheckSql);
            
            // A count query returns one row, so masterKeyCount ends as that row's value.
            while(rs.next()) {
                masterKeyCount = rs.getInt(1);
            }
            
        } catch(Exception e) {
            logger.info("Unable to check if database master key exist for bulk loading. ", e);
            // A failed check aborts open with a RuntimeException instead of guessing whether the
            // key exists.
            throw new RuntimeException(e);
        }
        
        // The key is committed at once so it exists before the credential statement below runs.
        // Its password is generated: upper and lower case letters, digits and a symbol.
        if(masterKeyCount == 0) {
            String createMasterKeySql = "CREATE MASTER KEY ENCRYPTION BY PASSWORD='Sym" + securityService.nextSecureHexString(32) + "!'";
            
            try (Statement stmt = connection.createStatement()) {
                stmt.execute(createMasterKeySql);
                connection.commit();
            } catch(Exception e) {
                logger.info("Unable to create Azure database master key for bulk loading. ", e);
                throw new RuntimeException(e);
            }
        }
        
        // Existence is read after the master key step and before any drop, so both flags start
        // from the database's actual state and are then kept current by the steps below.
        boolean credentialExists = hasDatabaseScopedCredential(connection);
        boolean externalDataSourceExists = hasExternalDataSource(connection);
        
        // Reached on the first open and whenever the stored hash was missing or differed.
        if(contextHashedAzureTokens == null) {
            logger.debug("New bulk load azure tokens detected, dropping Azure external data source and scoped credential and recreating.");
            // The data source refers to the credential, so it is dropped first; in the other
            // order, the credential drop would fail with the in-use error.
            String dropDataSourceSql = "drop external data source " + DATA_SOURCE_NAME;
            String dropCredentialSql = "drop database scoped credential " + CREDENTIAL_NAME;
            
            try {
                try(Statement stmt = connection.createStatement()){                   
                    if(externalDataSourceExists) {
                        stmt.execute(dropDataSourceSql);
                        connection.commit();
                        logger.debug("Dropping external data source " + DATA_SOURCE_NAME);
                        // Clearing the flag makes the create step below rebuild the data source
                        // with the new location and credential.
                        externalDataSourceExists = false;
                    }
                } 
            } catch (Exception e) {
                // A drop refused because the object is in use is not fatal. The flag goes back to
                // true, so the old data source is kept and is not created again on this open.
                if(e.getMessage() != null && e.getMessage().contains("because it is being used")) {
                    logger.debug("Unable to drop data source for bulk loading because it is being used currently. ", e);
                    externalDataSourceExists = true;
                } else {
                    logger.debug("Unable to drop data source for bulk loading. ", e);
                    throw new RuntimeException(e);
                }
            }

            
            try {            
                try(Statement stmt = connection.createStatement()) {                    
                    if(credentialExists) {
                        stmt.execute(dropCredentialSql);
                        connection.commit();
                        logger.debug("Dropping scoped credential " + CREDENTIAL_NAME);
                        credentialExists = false;
                    }
                }
            } catch (Exception e) {
                // The same rule applies to the credential: if it is in use it is kept, and its old
                // secret stays in place.
                if(e.getMessage() != null && e.getMessage().contains("because it is being used")) {
                    logger.debug("Unable to drop credentials for bulk loading because it is being used currently. ", e);
                    credentialExists = true;
                } else {
                    logger.info("Unable to drop credentials for bulk loading. ", e);
                    throw new RuntimeException(e);
                }
            }
            // The new hash is saved even when a drop was skipped, so later opens leave these
            // objects alone until the settings change again.
            contextHashedAzureTokens = hashedAzureTokens;
            contextService.save(TOKEN_HASH_CONTEXT_KEY, contextHashedAzureTokens == null ? "-1" : String.valueOf(contextHashedAzureTokens));
        }

        // Created only when it was absent or was just dropped; the SAS token is placed as the
        // SECRET string literal.
        if(!credentialExists) {
            String credentialSql =
                    "CREATE DATABASE SCOPED CREDENTIAL " + CREDENTIAL_NAME + " WITH " + 
                    " IDENTITY = 'SHARED ACCESS SIGNATURE', " + 
                    " SECRET = '" + sasToken + "'";
            try (Statement stmt = connection.createStatement()) {
                // The statement carries the SAS token, so only the credential name is logged
                logger.debug("Azure create database scoped credential: " + CREDENTIAL_NAME);
                stmt.execute(credentialSql);
                connection.commit();
            } catch(Exception e) {
                // An already-exists error is logged and ignored, since the credential is then
                // present; any other failure aborts open.
                if(e.getMessage() != null && e.getMessage().contains("already exists")) {
                    logger.debug("Unable to create Azure database scoped credential for bulk loading because it already exists. ", e);
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
        
        if(!externalDataSourceExists) {
            String createDataSourceSql = 
                    "CREATE EXTERNAL DATA SOURCE " + DATA_SOURCE_NAME + "    "
                    + "WITH (        "
                    + "TYPE = BLOB_STORAGE,        "
                    + "LOCATION = 'https://" + storageAccount + ".blob.core.windows.net/" + containerName + "',        "
                    + "CREDENTIAL = " + CREDENTIAL_NAME + "    "
                    + ");";
            
            try (Statement stmt = connection.createStatement()){
                // Unlike the credential statement, this SQL holds no secret, so it is logged in
                // full.
                logger.debug("Azure create external data source sql: " + createDataSourceSql);
                stmt.execute(createDataSourceSql);
                connection.commit();
            } catch (Exception e) {
                if(e.getMessage() != null && e.getMessage().contains("already exists")) {
                    logger.debug("Unable to create Azure external data source for bulk loading because it already exists. ", e);
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void startBulkLoad() throws SQLException {
        // Only delegates to the base writer; the Azure object setup has already happened in open.
        prepareBulkLoad();
    }

    @Override
    public void runBulkInsert() throws SQLException {
        // Quote token and separators come from the target platform, so the qualified table name is
        // delimited the way that database expects.
        DatabaseInfo dbInfo = getPlatform().getDatabaseInfo();
        String quote = dbInfo.getDelimiterToken();
        String catalogSeparator = dbInfo.getCatalogSeparator();
        String schemaSeparator = dbInfo.getSchemaSeparator();
        // dataFilePath is resolved against the external data source's container location, so the
        // file must already be in that container. CODEPAGE is appended only for a non-empty
        // codePage.
        String copyCommand = 
            String.format("BULK INSERT " + getTargetTable().getQualifiedTableName(quote, catalogSeparator, schemaSeparator) + " FROM '" + dataFilePath) +
            "' WITH (" + 
            "DATA_SOURCE = '" + DATA_SOURCE_NAME + "', " + 
            "FORMAT = 'CSV', " + 
            "FIELDQUOTE = '" + fieldQuote + "', " + 
            "FIELDTERMINATOR='" + fieldTerminator + "', " +
            "ROWTERMINATOR='" + rowTerminator + "'" +
            (codePage != null && codePage.length() > 0 ? ", CODEPAGE='" + codePage + "'" : "") +
            ");";
        
        if(copyCommand != null) {
            logger.debug("Azure bulk insert sql: " + copyCommand);
            JdbcSqlTransaction jdbcTransaction = (JdbcSqlTransaction) getTargetTransaction();
            Connection connection = jdbcTransaction.getConnection();
            
            // No commit is issued here, unlike the DDL in open, so the loaded rows stay part of
            // the target transaction.
            try (Statement stmt = connection.createStatement()){     
             stmt.execute(copyCommand);
            } catch (Exception e) {
                logger.info("Unable to run the bulk insert command against Azure.  SQL executed: " + copyCommand, e);
                // After the full command is logged, the SQLException is rethrown unchanged to the
                // caller.
                throw e;
            }
        }
    }

    @Override
    public void finishBulkLoad() throws SQLException {
        // Only delegates to the base writer to close out the load.
        closeBulkLoad();
    }    
    
    /**
     * Counts matching rows in sys.database_scoped_credentials. A query failure becomes a
     * RuntimeException rather than false, so open stops instead of trying to create a duplicate.
     */
    public boolean hasDatabaseScopedCredential(Connection connection) {
        int dbScopedCredentialCount = 0;
        String dataSourceCheckSql = "select count(*) from sys.database_scoped_credentials where name = '" + CREDENTIAL_NAME + "'";
        
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(dataSourceCheckSql);
            
            while(rs.next()) {
                dbScopedCredentialCount = rs.getInt(1);
            }
            
            stmt.close();
            return dbScopedCredentialCount > 0;
        } catch(Exception e) {
            logger.info("Unable to check if db scoped credential exists for bulk loading. ", e);
            throw new RuntimeException(e);
        }

    }
    
    /**
     * Same pattern as the credential check, against sys.external_data_sources: true when at least
     * one row has the data source name.
     */
    public boolean hasExternalDataSource(Connection connection) {
        int externalDataSourceCount = 0;
        String dataSourceCheckSql = "select count(*) from sys.external_data_sources where name = '" + DATA_SOURCE_NAME + "'";
        
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery(dataSourceCheckSql);
            
            while(rs.next()) {
                externalDataSourceCount = rs.getInt(1);
            }
            
            stmt.close();
            return externalDataSourceCount > 0;
        } catch(Exception e) {
            logger.info("Unable to check if external data source exists for bulk loading. ", e);
            throw new RuntimeException(e);
        }
        
    }    
}
