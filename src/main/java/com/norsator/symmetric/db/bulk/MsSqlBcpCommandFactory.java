/*
 * Supplies the SQL Server bcp command for bulk extraction, configured from mssql.bulk.load
 * parameters.
 */
package com.norsator.symmetric.db.bulk;

import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.model.OutgoingBatch;

public class MsSqlBcpCommandFactory extends BulkExtractSource {
    
    public MsSqlBcpCommandFactory(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch, SelectFromTableEvent event, boolean isSingleLocalTarget) {
        super(engine, outgoingBatch, batch, event, isSingleLocalTarget);
    }    

    @Override
    protected BcpCommand createBcpCommand(IDatabasePlatform platform, String dbUrl) {
        MsSqlBcpCommand bcpCommand = new MsSqlBcpCommand(platform, parameterService.getString("mssql.bulk.load.bcp.cmd"), dbUrl);
        // The terminator parameters hold Java escapes such as \t, and unescapeJava turns them into
        // the actual characters before they reach the format file.
        bcpCommand.setFieldTerminator(StringEscapeUtils.unescapeJava(parameterService.getString("mssql.bulk.load.field.terminator")));
        bcpCommand.setRowTerminator(StringEscapeUtils.unescapeJava(parameterService.getString("mssql.bulk.load.row.terminator")));
        // Defaults: instance lookup on, keep-nulls off, certificate trust off. Trigger firing and
        // quoted identifiers are not set here and stay false.
        bcpCommand.setUseInstance(parameterService.is("mssql.bulk.load.bcp.use.instance", true));
        bcpCommand.setKeepNullValues(parameterService.is("mssql.bulk.load.bcp.keep.null.values", false));
        bcpCommand.setTrustServerCert(parameterService.is("mssql.bulk.load.bcp.trust.server.cert", false));
        bcpCommand.setCodePage(parameterService.getString("mssql.bulk.load.bcp.code.page"));
        return bcpCommand;
    }
    
}
