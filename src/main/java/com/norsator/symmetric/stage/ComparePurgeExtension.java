/*
 * Lets staging purge keep files in the "compare" category while their compare request still
 * exists. beforeClean reads every source node and compare id pair from the prefixed compare_status
 * table into a set stored in the purge context. shouldCleanPath later reads that set from the same
 * context, so beforeClean must run first. setSymmetricEngine must be called before either method
 * uses the engine.
 */
package com.norsator.symmetric.stage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.IBatchStagingExtension;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.StagingPurgeContext;

/**
 * Handle purge for compare files
 */
public class ComparePurgeExtension implements IBuiltInExtensionPoint, IBatchStagingExtension, ISymmetricEngineAware {
    
    protected final static String compareRequestsKey = "compareRequests";
    
    protected ISymmetricEngine symmetricEngine;

    @Override
    public void beforeClean(StagingPurgeContext context) {
        Set<String> compareRequests = new HashSet<String>();
        IDatabasePlatform platform = symmetricEngine.getDatabasePlatform();
        String prefix = symmetricEngine.getParameterService().getTablePrefix();
        // Checks that the table exists first; without it an empty set is still stored, so no file
        // is protected by a live request.
        Table table = platform.readTableFromDatabase(null, null,
                TableConstants.getTableName(prefix, "compare_status"));
        if (table != null) {
            List<Row> rows = symmetricEngine.getSqlTemplate().query("select source_node_id, compare_id from " + prefix + "_compare_status");
            for (Row row : rows) {
                String sourceNodeId = row.getString("source_node_id");
                long compareId = row.getLong("compare_id");
                // Keys take the form node id, hyphen, compare id, e.g. "n1-42", the same form
                // shouldCleanPath builds from a path.
                compareRequests.add(sourceNodeId + "-" + Long.toString(compareId));
            }
        }
        context.putContextValue(compareRequestsKey, compareRequests);
    }

    @Override
    public boolean isValidPath(String category) {
        if (category.equals("compare")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldCleanPath(IStagedResource resource, long ttlInMs, StagingPurgeContext context, String[] path, boolean resourceIsOld, boolean resourceClearsMinTimeHurdle) {
        @SuppressWarnings("unchecked")
        Set<String> compareRequests = (Set<String>)context.getContextValue(compareRequestsKey);
        try {
            // The parent folder is the node id and the file name up to its first hyphen is the
            // compare id, so a path ending ["n1", "42-x"] gives "n1-42". A path with fewer than
            // two parts yields index -1 and throws.
            String sourceNodeCompareId = path[path.length-2] + "-" + path[path.length-1].split("-")[0];
            // Keeps the file while it fails the minimum-time hurdle or its compare is still
            // listed; a ttl of zero purges it anyway.
            if ((!resourceClearsMinTimeHurdle || compareRequests.contains(sourceNodeCompareId)) && ttlInMs != 0) {
                return false;
            } else {
                return true;
            }
        } catch (IndexOutOfBoundsException e) {
            // For paths too short to parse, only age decides: files that are not old are kept
            // unless ttl is zero.
            if (!resourceIsOld  && ttlInMs != 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
    }

}
