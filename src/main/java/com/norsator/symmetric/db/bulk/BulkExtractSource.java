/*
 * Extracts a whole table for a batch by unloading it with a platform-specific bcp command into two
 * staged files named after the batch: a data file and a format file. Rows are then served from the
 * data file through a StagedDataCursor. When an engine for the target node is found locally and is
 * set to bulk load from the source's staging, the cursor is replaced by one placeholder row, and
 * the data file is left in place for that target to load. createCursor must run before close,
 * because close deletes the files it staged unless a failure was recorded.
 */
package com.norsator.symmetric.db.bulk;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableOptions;
import org.norsator.symmetric.extract.SelectFromTableSource;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.OutgoingBatch;

abstract public class BulkExtractSource extends SelectFromTableSource {

    protected IStagingManager stagingManager;
    protected ISecurityService securityService;
    protected String configPrefix = ""; 
    protected IStagedResource dataResource;
    protected IStagedResource formatResource;    
    protected boolean bcpStagingUsed;
    protected boolean singleLocalTarget;
    protected boolean failed;
    
    /**
     * isSingleLocalTarget is one of the conditions createCursor checks before it leaves the data
     * file in place for the target to load.
     */
    public BulkExtractSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch,
            SelectFromTableEvent event, boolean isSingleLocalTarget) {
        super(engine, outgoingBatch, batch, event);
        this.stagingManager = engine.getStagingManager();
        this.securityService = engine.getSecurityService();  
        this.singleLocalTarget = isSingleLocalTarget;
        
        /*
         * BCP unloads binary data in hex format
         */         
        batch.setBinaryEncoding(BinaryEncoding.HEX);
    }
    
    @Override
    protected ISqlReadCursor<Data> createCursor(ISymmetricDialect symmetricDialectToUse, SelectFromTableOptions options) {
        
        // With load.only, the connection settings are read under the target. prefix, for example
        // target.db.url instead of db.url. The field keeps that prefix for the life of this
        // source.
        if (parameterService.is("load.only")) {
            configPrefix = "target.";
        }
        
        String dbUrl = parameterService.getString(configPrefix + "db.url");
        String dbUser = parameterService.getString(configPrefix + "db.user");
        // A value stored as enc: followed by ciphertext is decrypted after the prefix is stripped.
        // Null and plain values pass through unchanged.
        if (dbUser !=null && dbUser.startsWith("enc:")) {
            dbUser = engine.getSecurityService().decrypt(dbUser.substring("enc:".length()));
        }
        String dbPassword = parameterService.getString(configPrefix + "db.password");
        if (dbPassword != null && dbPassword.startsWith("enc:")) {
            dbPassword = engine.getSecurityService().decrypt(dbPassword.substring("enc:".length()));
        }
        
        // The batch id is zero padded to ten digits, so batch 42 stages 0000000042.dat and
        // 0000000042.fmt. StagingBulkDatabaseWriter.start(Batch) looks up the same data file name
        // in this engine's staging.
        String name = StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, "0");
        dataResource = stagingManager.create("bulkextract", batch.getStagedLocation(), name + ".dat");
        formatResource = stagingManager.create("bulkextract", batch.getStagedLocation(), name + ".fmt");
        
        try {
            BcpCommand bcpCommand = createBcpCommand(platform, dbUrl)
                    .setBatchSize(options.getMaxBatchSize()).setUser(dbUser).setPassword(dbPassword);
            bcpCommand.unload(dataResource, formatResource, sourceTable);
            
            ISymmetricEngine targetEngine = AbstractSymmetricEngine.findEngineByNodeId(batch.getTargetNodeId());
            // The data file is handed over only when every one of these holds: the batch has a
            // single local target, the target engine is found, it enables
            // bcp.bulk.load.use.source.staging, it leaves db.jdbc.bulk.execute.batch.override off,
            // and it loads either with bcp into an mssql platform or into an ase platform.
            if (singleLocalTarget && targetEngine != null && targetEngine.getParameterService().is("bcp.bulk.load.use.source.staging")
                    && !targetEngine.getParameterService().is("db.jdbc.bulk.execute.batch.override")
                    && ((targetEngine.getParameterService().is("mssql.bulk.load.use.bcp") && 
                            targetEngine.getSymmetricDialect().getTargetPlatform().getName().startsWith(
                                    "mssql")) || 
                    (targetEngine.getSymmetricDialect().getTargetPlatform().getName().startsWith("ase")))) {
                bcpStagingUsed = true;
            }        
            
            StagedDataCursor cursor = createBcpCursor(options, bcpCommand.getFieldTerminator(), 
                    bcpCommand.getRowTerminator());
            // A cursor that converts dates changes values as it reads, so the raw file can't be
            // handed over. In that case the flag is cleared, close deletes the data file, and the
            // rows flow through the cursor.
            if (bcpStagingUsed && !cursor.getConvertDates()) {
                /*
                 * The target loads the staged data file directly, so the extract
                 * statistics are reverted and only a placeholder row is returned
                 */
                outgoingBatch.revertStatsOnError();                
                outgoingBatch.setDataInsertRowCount(outgoingBatch.getDataRowCount());
                outgoingBatch.setExtractInsertRowCount(outgoingBatch.getDataRowCount());
                return new SingleDataCursor();
            } else {
                bcpStagingUsed = false;
                return cursor;
            }            
        } catch (RuntimeException e) {
            // Recording the failure makes close keep both staged files.
            failed = true;
            throw e;
        }  
    }
    
    protected abstract BcpCommand createBcpCommand(IDatabasePlatform databasePlatform, String url);        
    
    protected StagedDataCursor createBcpCursor(SelectFromTableOptions options, 
            String fieldTerminator, String rowTerminator) {
        return new StagedDataCursor(batch, sourceTable, 
                dataResource, options, fieldTerminator, rowTerminator);        
    }
    
    @Override
    public boolean requiresLobsSelectedFromSource(CsvData data) {
        // Returns false for every row, so no separate LOB select from the source is requested.
        return false;
    }

    @Override
    public void close() {
        super.close();
        // On success the format file is always deleted. The data file is deleted too, unless the
        // target is to load it from this staging.
        if (!failed) {
            if (!bcpStagingUsed) {
                dataResource.delete();
            }
            formatResource.delete();
        }
    }
    
    /**
     * Yields one placeholder row that names the source table with event type UNKNOWN. takeData
     * hands the row out once and then sets it to null, so next returns the row on the first call
     * and null on every call after.
     */
    class SingleDataCursor implements ISqlReadCursor<Data> {

        protected Data data = new Data();
        
        SingleDataCursor() {
            data.setTableName(sourceTable.getName());
            data.setDataEventType(DataEventType.UNKNOWN);
        }
               
        public Data takeData() {
            try {
                return data;
            } finally {
                data = null;
            }
        }

        public void close() {
        }

        @SuppressWarnings("unchecked")
        public Data next() {
            return takeData();
        }
    }

}
