/*
 * Replays a staged SQL script against the target platform one statement at a time, acting as a
 * chunk extract callback. A statement that throws SqlException does not stop the run. It is
 * counted and recorded on the status, and while the attempt count is under 10 it is also written
 * with a trailing semicolon to nextResource, so a later attempt retries only the failures. Success
 * and failure totals are read back through getAppliedCount and getRejectedCount.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlScriptReader;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlScriptExecutor implements ChunkExtractCallback {

    protected final Logger log = LoggerFactory.getLogger(SqlScriptExecutor.class);

    /**
     * These counters are instance fields and are not reset in extract, so repeated calls on one
     * instance add up.
     */
    protected int successCount;
    protected int errorCount;

    @Override
    public void extract(ISymmetricEngine engine, CompareTableStatus status, ProcessInfo processInfo,
            IStagedResource resource, IStagedResource nextResource, int attemptCount) throws IOException {

        BufferedWriter writer = null;
        // The status error is cleared first, so after the loop it describes only the last failure
        // of this call.
        status.setErrorFlag(false);
        status.setErrorMessage(null);
        try (SqlScriptReader sqlReader = new SqlScriptReader(new InputStreamReader(resource.getInputStream()))) {
            ISqlTemplate sqlTemplate = engine.getTargetDialect().getTargetPlatform().getSqlTemplate();
            String sql = null;
            while ((sql = sqlReader.readSqlStatement()) != null) {                
                try {
                    sqlTemplate.update(sql);
                    successCount++;
                } catch (SqlException e) {
                    status.setErrorFlag(true);
                    SQLException se = ExceptionUtils.unwrapSqlException(e);
                    // The message has the form [SQLCODE=1 SQLSTATE=23000] followed by the
                    // exception text.
                    status.setErrorMessage(String.format("[SQLCODE=%d SQLSTATE=%s] %s", se.getErrorCode(), se.getSQLState(), se.getMessage()));
                    log.warn("SQL exception during repair request {} for table {} [SQLCODE={} SQLSTATE={}] {}",
                            status.getNodeCompareIdStep(), status.getTargetTableName(), se.getErrorCode(), se.getSQLState(),
                            se.getMessage());
                    // From the tenth attempt on, failed statements are only counted and are not
                    // carried forward.
                    if (attemptCount < 10) {
                        // The output is opened lazily, so nextResource gets no writer when every
                        // statement succeeds.
                        if (writer == null) {
                            writer = new BufferedWriter(new OutputStreamWriter(nextResource.getOutputStream()));
                        }
                        writer.write(sql + ";");
                        writer.newLine();
                    }                
                    errorCount++;
                }
            }
        } finally {
            // These closes also run when an exception other than SqlException ends the loop early.
            IOUtils.closeQuietly(writer);
            resource.close();
            nextResource.close();
        }        
    }   

    @Override
    public int getAppliedCount() {
        return successCount;
    }

    @Override
    public int getRejectedCount() {
        return errorCount;
    }    
}
