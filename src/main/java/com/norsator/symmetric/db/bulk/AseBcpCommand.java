/*
 * Extends the bcp command line that BcpCommand builds with one extra flag, -Y, placed after every
 * base argument. Server lookup, process execution and output logging stay in the parent class.
 */
package com.norsator.symmetric.db.bulk;

import java.util.List;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.stage.IStagedResource;

public class AseBcpCommand extends BcpCommand {

    public AseBcpCommand(IDatabasePlatform platform, String bcpPath, String dbUrl) {
        super(platform, bcpPath, dbUrl);
    }

    @Override
    protected List<String> buildCommand(IStagedResource dataFile, 
            IStagedResource formatFile, Table table, Direction direction, String query) {
        // The parent returns a new ArrayList, so the flag can be appended to it in place.
        List<String> cmd = super.buildCommand(dataFile, formatFile, table, direction, query);
        cmd.add("-Y");
        return cmd;
    }

}
