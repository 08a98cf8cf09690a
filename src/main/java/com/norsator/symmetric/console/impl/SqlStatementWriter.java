/*
 * Turns each compare result row into target-dialect SQL text and writes it as its own line to the
 * staged resource. The constructor builds one insert, one update and one delete statement from a
 * single options object. The row methods therefore rely on a resource having been supplied,
 * because with a null resource the statements are never built.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.IOException;

import org.norsator.db.model.Table;
import org.norsator.db.platform.DdlBuilderFactory;
import org.norsator.db.platform.DmlStatementFactory;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes compare results as one SQL statement per line: an update for differing rows, an insert
 * for missing rows and a delete for extra rows.
 */
public class SqlStatementWriter extends AbstractTableDataLoader {

    protected final Logger writerLog = LoggerFactory.getLogger(SqlStatementWriter.class);
    
    /**
     * Used by processMissingRow; it is built only when the constructor receives a resource.
     */
    protected DmlStatement targetInsertStatement;
    
    /**
     * Used by processDifferentRow; it is built only when the constructor receives a resource.
     */
    protected DmlStatement targetUpdateStatement;
    
    /**
     * Used by processExtraRow; it is built only when the constructor receives a resource.
     */
    protected DmlStatement targetDeleteStatement;
    
    public SqlStatementWriter(ISymmetricEngine engine, CompareTableStatus status, Table table, String targetPlatformName,
            IStagedResource resource) {
        super(engine, status, table, targetPlatformName, resource);        
        if (resource != null) {
            // The time spent building the three statements is added to processingTime.
            long ts = System.currentTimeMillis();
            // The options start as INSERT, and the insert statement is created from them before
            // dmlType sets UPDATE and then DELETE for the next two.
            DmlStatementOptions options = new DmlStatementOptions(DmlStatement.DmlType.INSERT, status.getTargetTableName())
                    .catalogName(status.getTargetCatalogName()).schemaName(status.getTargetSchemaName())
                    .keys(primaryKeyColumns).columns(columns).textColumnExpression(textColumnExpression)
                    .databaseInfo(DdlBuilderFactory.getInstance().create(targetPlatformName).getDatabaseInfo());
            targetInsertStatement = DmlStatementFactory.getInstance().create(targetPlatformName, options);
            targetUpdateStatement = DmlStatementFactory.getInstance().create(targetPlatformName,
                    options.dmlType(DmlStatement.DmlType.UPDATE));
            targetDeleteStatement = DmlStatementFactory.getInstance().create(targetPlatformName,
                    options.dmlType(DmlStatement.DmlType.DELETE));
            processingTime += System.currentTimeMillis() - ts;
        }
    }

    @Override
    protected void processDifferentRow(Row row) throws IOException {
        String sql = targetUpdateStatement.buildDynamicSql(BinaryEncoding.HEX, row, false, false);
        // No statement terminator is added, so each statement ends at its line break.
        writer.write(sql);
        writer.newLine();
    }

    @Override
    protected void processMissingRow(Row row) throws IOException {
        String sql = targetInsertStatement.buildDynamicSql(BinaryEncoding.HEX, row, false, false);
        writer.write(sql);
        writer.newLine();
    }

    @Override
    protected void processExtraRow(Row row) throws IOException {
        // Deletes use buildDynamicDeleteSql and pass true as the last flag, where the update and
        // insert calls pass false.
        String sql = targetDeleteStatement.buildDynamicDeleteSql(BinaryEncoding.HEX, row, false, true);
        writer.write(sql);
        writer.newLine();
    }

}
