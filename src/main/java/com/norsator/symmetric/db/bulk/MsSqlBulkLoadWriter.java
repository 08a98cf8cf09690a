/*
 * Staging bulk writer for SQL Server whose loads go through bcp. The constructor passes the common
 * writer settings to StagingBulkDatabaseWriter. It then builds bulkCopy as an MsSqlBcpCommand
 * configured from its own arguments, taking only the code page from the writer settings.
 */
package com.norsator.symmetric.db.bulk;

import com.norsator.symmetric.console.impl.EncodedString;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlBulkLoadWriter extends StagingBulkDatabaseWriter {

    private static final Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{-3661537207703510776L,
            553272674561819473L, -1540694192083065574L, 7621564216976882954L, -2598420871704651130L,
            -6276347500138608681L, 5051307450989677303L, 6684997097008412261L}).toString());

    public MsSqlBulkLoadWriter(
            IDatabasePlatform symmetricPlatform, IDatabasePlatform platform,
            String tablePrefix, IStagingManager stagingManager,
            List<IDatabaseWriterFilter> filters, int maxRowsBeforeFlush,
            boolean fireTriggers, String bcpPath, String dbUser,
            String dbPassword, String dbUrl, String fieldTerminator,
            String rowTerminator,
            DatabaseWriterSettings writerSettings,
            boolean useInstance, boolean keepNullValues, boolean trustServerCert,
            boolean useSourceStaging, boolean useQuotedIdentifiers) {
        super(symmetricPlatform, platform, tablePrefix, stagingManager, filters, maxRowsBeforeFlush,
                writerSettings, useSourceStaging);

        // With no writer settings the code page stays null, so buildCommand falls back to its own
        // code page rule.
        String codePage = writerSettings != null ? writerSettings.getMsSqlBulkLoadBcpCodePage() : null;
        // setUseInstance queries the server during construction, and the command's batch size is
        // set to the same maxRowsBeforeFlush given to the base writer.
        bulkCopy = new MsSqlBcpCommand(platform, bcpPath, dbUrl)
            .setFireTriggers(fireTriggers)
            .setUseInstance(useInstance)
            .setKeepNullValues(keepNullValues)
            .setTrustServerCert(trustServerCert)
            .setUseQuotedIdentifiers(useQuotedIdentifiers)
            .setCodePage(codePage)
            .setFieldTerminator(fieldTerminator)
            .setRowTerminator(rowTerminator)
            .setBatchSize(maxRowsBeforeFlush)
            .setUser(dbUser)
            .setPassword(dbPassword);
        
        // User and password are left out of this log line.
        log.debug("Initialized with maxRowsBeforeFlush={}, fireTriggers={}, fieldTerminator={}, rowTerminator={}, codePage={}",
                maxRowsBeforeFlush, fireTriggers, fieldTerminator, rowTerminator, codePage);
    }
    
}
