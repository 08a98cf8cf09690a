/*
 * Load progress view specialised for a table reload. It leaves grid updates and remote batch
 * tracking empty and reads loaded row and byte counts straight from ChannelStats. It reports the
 * status's target node as the source node. It asks the data extractor service for extract requests
 * matching the status's load ID and the local engine's node ID.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;

import java.util.List;

import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.statistic.ChannelStats;

public class TableReloadPanel extends LoadProgressView {
    
    private static final long serialVersionUID = 1L;
    
    public TableReloadPanel(ConsoleController controller,
            TableReloadStatus status) {
        super(controller, status);
    }

    @Override
    public void updateGridData(List<ExtractRequest> incompleteTables) { }
    
    @Override
    protected void trackRemoteBatches() { }

    @Override
    public long getDataLoaded(ChannelStats channelStats) {
        return channelStats.getDataLoaded();
    }

    @Override
    public long getDataBytesLoaded(ChannelStats channelStats) {
        return channelStats.getDataBytesLoaded();
    }

    @Override
    public String getSourceNodeId(TableReloadStatus status) {
        // The target node ID from the status is returned as the source node ID.
        return status.getTargetNodeId();
    }

    @Override
    public List<ExtractRequest> getTablesForExtract() {
        // Uses the inherited controller and status. The node ID is the local engine's own, not one
        // taken from the status.
        return controller.getSymmetricEngine().getDataExtractorService()
                .getTablesForExtractByLoadIdAndNodeId(
                        status.getLoadId(), controller.getSymmetricEngine().getNodeId());
    }

}
