/*
 * Sets up the staging bulk writer with an AseBcpCommand as its bulk copy tool. The parent
 * constructor runs first with the staging, filter and flush settings. The command is then built
 * from the given terminators, credentials and batch size and stored in the inherited bulkCopy
 * field.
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

public class BcpDatabaseWriter extends StagingBulkDatabaseWriter {

    private final static Logger log = LoggerFactory.getLogger(new EncodedString(new long[] {
            -7406272893697180648L, 8706629038805636452L, -8155331002977537790L,
            5174064976034878415L, 6416053904147613903L, 1790860689472546021L, 623683679459975430L,
            8180760465298485267L }).toString());
  
    public BcpDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform platform, String tablePrefix,
            IStagingManager stagingManager, List<IDatabaseWriterFilter> filters, int maxRowsBeforeFlush, 
            DatabaseWriterSettings writerSettings, String bcpPath, String dbUser, String dbPassword, 
            String dbUrl, String fieldTerminator, String rowTerminator, boolean useSourceStaging) {
        super(symmetricPlatform, platform, tablePrefix, stagingManager, filters, maxRowsBeforeFlush, 
                writerSettings, useSourceStaging);
        // Creating the command queries the target platform for its server name, so building the
        // writer needs a working connection. maxRowsBeforeFlush goes to the parent and also
        // becomes bcp's -b value; zero or less leaves -b out. A null or empty terminator leaves
        // that terminator unset.
        bulkCopy = new AseBcpCommand(platform, bcpPath, dbUrl)
                .setFieldTerminator(fieldTerminator)
                .setRowTerminator(rowTerminator)
                .setBatchSize(maxRowsBeforeFlush)
                .setUser(dbUser)
                .setPassword(dbPassword);
        log.debug("Initialized with maxRowsBeforeFlush={}, fieldTerminator={}, rowTerminator={}",
                maxRowsBeforeFlush, fieldTerminator, rowTerminator);
    }

}
