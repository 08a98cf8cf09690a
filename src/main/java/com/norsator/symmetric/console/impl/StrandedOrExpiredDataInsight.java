/*
 * Reports how many stranded and expired data rows the purge job removed on this node over the last
 * four hours, as a monitor event whose value is their sum. A nonzero count adds a recommendation
 * to raise routing.stale.dataid.gap.time.ms; handling it raises that parameter by 1200000 ms (20
 * minutes) for this node and records an edit console event. The engine must be injected before
 * either method runs.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.statistic.HostStats;

public class StrandedOrExpiredDataInsight implements MonitorEventFilter,
        IBuiltInExtensionPoint, ISymmetricEngineAware {

    private ISymmetricEngine engine;

    @Override
    public MonitorEvent check(Monitor monitor) {
        /*
         * Sums the purged stranded and expired data rows from the host stats of the last 4 hours.
         */
        MonitorEvent event = new MonitorEvent();

        int strandedDataCount = 0;
        int expiredDataCount = 0;
        // 4*60*60*1000 = 14,400,000 ms, so the window runs from four hours before now to now,
        // limited to this node's own host stats.
        for (HostStats stats : engine.getStatisticService().getHostStatsForPeriod(new Date(System.currentTimeMillis()-4*60*60*1000), new Date(), engine.getNodeId())) {
            strandedDataCount += stats.getPurgedStrandedDataRows();
            expiredDataCount += stats.getPurgedExpiredDataRows();
        }

        int totalCount = strandedDataCount + expiredDataCount;
        event.setValue(totalCount);
        if (totalCount > 0) {
            // Example: 3 stranded and 0 expired give "The Purge Outgoing job detected 3 rows of
            // stranded data" plus "."; the trim removes the trailing space left when no expired
            // part follows, and 1 and 1 give "...1 row of stranded data and 1 row of expired
            // data."
            String problemDescription = "The Purge Outgoing job detected ";
            if (strandedDataCount == 1) {
                problemDescription += "1 row of stranded data ";
            } else if (strandedDataCount > 1) {
                problemDescription += strandedDataCount + " rows of stranded data ";
            }
            if (strandedDataCount > 0 && expiredDataCount > 0) {
                problemDescription += "and ";
            }
            if (expiredDataCount == 1) {
                problemDescription += "1 row of expired data";
            } else if (expiredDataCount > 1) {
                problemDescription += expiredDataCount + " rows of expired data";
            }
            problemDescription = problemDescription.trim() + ".";
            String actionDescription = "Increase the routing.stale.dataid.gap.time.ms parameter.";
            Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);
            List<Recommendation.Option> options = new ArrayList<>();
            options.add(recommendation.new Option(1, "Increase the routing.stale.dataid.gap.time.ms parameter by 20 minutes"));
            recommendation.setOptions(options);
            
            // Details are set only when the count is positive; a zero event carries none.
            event.setDetails(ButtonFactory.getMonitorEventGson().toJson(recommendation));
        }

        return event;
    }

    @Override
    public boolean handleMonitorEvent(MonitorEvent event, Recommendation recommendation) {
        IParameterService parameterService = engine.getParameterService();
        INodeService nodeService = engine.getNodeService();
        Node identity = nodeService.findIdentity();
        // 1200000 ms is 20 minutes, used both as the default when unset and as the increment, so
        // an unset parameter is saved as 2400000.
        int currentValue = parameterService.getInt("routing.stale.dataid.gap.time.ms", 1200000);
        String userId = event.getApprovedBy();
        // Saved scoped to this node's external ID and node group.
        parameterService.saveParameter(identity.getExternalId(), identity.getNodeGroupId(), "routing.stale.dataid.gap.time.ms", currentValue+1200000, userId);
        IConsoleEventService consoleEventService = engine.getExtensionService()
                .getExtensionPoint(IConsoleEventService.class);
        String nodeId = engine.getNodeId();
        consoleEventService.addEvent(new ConsoleEvent(userId, "Edit Parameter",
                nodeId, nodeId, null, "routing.stale.dataid.gap.time.ms"));
        return true;
    }

    @Override
    public String getMonitorType() {
        return "strandedOrExpiredData";
    }

    @Override
    public boolean isAutoApproved() {
        // handleMonitorEvent never reads the approved option, since the recommendation offers only
        // one.
        return true;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

}
