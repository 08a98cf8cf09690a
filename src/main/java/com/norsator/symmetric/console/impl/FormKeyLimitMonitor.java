/*
 * Checks the engine's log summaries, since the monitor's last approval, for messages about the
 * transport form key limit and turns them into a monitor event. Value 0 means nothing to report.
 * Value 1 means warnings show the limit was reduced below the configured transport.max.form.keys,
 * and comes with three options for saving that lower value at node, group or global scope. Value 2
 * means an error said the limit could not be reduced further, and comes with advice only.
 * handleMonitorEvent saves the chosen option as a parameter and records a console event.
 * setSymmetricEngine must run before check or handleMonitorEvent, because both use the engine and
 * the parameter service.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IMonitorService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.util.LogSummary;

import com.norsator.symmetric.console.ui.common.ButtonFactory;

public class FormKeyLimitMonitor implements MonitorEventFilter, IBuiltInExtensionPoint, ISymmetricEngineAware {
    private ISymmetricEngine engine;
    private IParameterService parameterService;

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();

        // Stays true unless an error since the last approval says the limit cannot be reduced
        // further.
        boolean canReduceParameter = true;

        IMonitorService monitorService = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
        // Must be non-null, since it is compared with every log summary's time; entries at or
        // before it are ignored.
        Date notBefore = monitorService.getLastApprovalTime(monitor.getMonitorId(), getMonitorType());

        String engineName = engine.getEngineName();
        for (LogSummary logSummary : LogSummaryAppenderUtils.getLogSummaryErrors(engineName)) {
            String message = logSummary.getMessage();
            if (notBefore.before(new Date(logSummary.getMostRecentTime())) && message != null && message.contains("The form key limit of")
                    && message.endsWith("cannot be reduced any further.")) {
                canReduceParameter = false;
                break;
            }
        }

        String groupId = parameterService.getNodeGroupId();
        // Stays 0 when no matching warning is found; otherwise it holds the smallest limit read
        // from the warnings.
        int reducedFormKeyLimit = 0;
        if (canReduceParameter) {
            for (LogSummary logSummary : LogSummaryAppenderUtils.getLogSummaryWarnings(engineName)) {
                String message = logSummary.getMessage();
                if (notBefore.before(new Date(logSummary.getMostRecentTime())) && message != null && message.contains("form key limit")
                        && message.endsWith(" during the next attempt.")) {
                    int formKeyLimitFromMessage;
                    // Any other message takes its number from the last word before the suffix. For
                    // example, "... to 2500 during the next attempt." gives "2500". A non-numeric
                    // word there throws NumberFormatException out of check.
                    if (message.contains("of 50000")) {
                        formKeyLimitFromMessage = 50000;
                    } else {
                        String numInMessage = Strings.CS.removeEnd(message, " during the next attempt.");
                        numInMessage = StringUtils.substringAfterLast(numInMessage, " ");
                        formKeyLimitFromMessage = Integer.parseInt(numInMessage);
                    }
                    // Keeps the minimum, so warnings for 4000 and 2500 give 2500.
                    if (reducedFormKeyLimit == 0 || formKeyLimitFromMessage < reducedFormKeyLimit) {
                        reducedFormKeyLimit = formKeyLimitFromMessage;
                    }
                }
            }
            int maxFormKeys = parameterService.getInt("transport.max.form.keys");
            // A reduced limit at or above the configured value is not reported. For example,
            // configured 5000 with a reduced limit of 2500 gives value 1, while 6000 gives value
            // 0.
            if (reducedFormKeyLimit > 0 && reducedFormKeyLimit < maxFormKeys) {
                event.setValue(1);

                String problemDescription = String.format(
                        "Batch acknowledgments were failing due to too many form keys. SymmetricDS resolved the issue by temporarily reducing the number of form keys to %d.",
                        reducedFormKeyLimit);
                String actionDescription = String.format("Permanently resolve the issue by reducing the %s parameter.", "transport.max.form.keys");
                Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);

                List<Recommendation.Option> options = new ArrayList<Recommendation.Option>();
                // Ids 1 to 3 are the values handleMonitorEvent compares with the approved option,
                // and each carries the same reduced limit.
                options.add(recommendation.new Option(1, String.format("Reduce the %s parameter to %d for the '%s' node.", "transport.max.form.keys",
                        reducedFormKeyLimit, engineName), reducedFormKeyLimit));
                options.add(recommendation.new Option(2, String.format("Reduce the %s parameter to %d for the '%s' group.", "transport.max.form.keys",
                        reducedFormKeyLimit, groupId), reducedFormKeyLimit));
                options.add(recommendation.new Option(3,
                        String.format("Reduce the %s parameter to %d for all nodes.", "transport.max.form.keys", reducedFormKeyLimit),
                        reducedFormKeyLimit));
                recommendation.setOptions(options);

                // The recommendation is kept in the event details as JSON.
                event.setDetails(ButtonFactory.getMonitorEventGson().toJson(recommendation));
            } else {
                event.setValue(0);
            }
        } else {
            event.setValue(2);

            List<String> sourceGroupIdList = new ArrayList<String>();
            // Source groups of W links that target this node's group become the groups named in
            // the advice.
            for (NodeGroupLink groupLink : engine.getConfigurationService().getNodeGroupLinks(false)) {
                if (groupLink.getDataEventAction().equals(NodeGroupLinkAction.W) && groupLink.getTargetNodeGroupId().equals(groupId)) {
                    sourceGroupIdList.add(groupLink.getSourceNodeGroupId());
                }
            }

            String problemDescription = "Batch acknowledgments are failing due to too many form keys. SymmetricDS attempted to resolve the issue by reducing the number of form keys but was unsuccessful.";
            String actionDescription;
            if (!sourceGroupIdList.isEmpty()) {
                // One group is named in quotes; several are shown through the list's toString,
                // such as [a, b]; with none, the advice refers to this engine by name.
                if (sourceGroupIdList.size() == 1) {
                    actionDescription = String.format("Increase the form key limit for incoming requests on the node(s) in the '%s' group.", sourceGroupIdList.get(0));
                } else {
                    actionDescription = "Increase the form key limit for incoming requests on the nodes in the following groups: " + sourceGroupIdList + ".";
                }
            } else {
                actionDescription = String.format("Increase the form key limit for incoming requests on the node(s) that the '%s' node pulls from.", engineName);
            }
            Recommendation recommendation = new Recommendation(problemDescription, actionDescription, false);

            event.setDetails(ButtonFactory.getMonitorEventGson().toJson(recommendation));
        }

        return event;
    }

    @Override
    public boolean handleMonitorEvent(MonitorEvent event, Recommendation recommendation) {
        // Recommendations that are not actionable change nothing, but the method still returns
        // true.
        if (recommendation.isActionable()) {
            int approvedOption = event.getApprovedOption();
            String userId = event.getApprovedBy();
            // Option 1 saves the value for this node's external id and group, option 2 saves it
            // for "ALL" within this group, and any other approved value saves it globally using
            // option 3's value.
            if (approvedOption == 1) {
                parameterService.saveParameter(parameterService.getExternalId(), parameterService.getNodeGroupId(), "transport.max.form.keys",
                        recommendation.getOptionValue(1), userId);
            } else if (approvedOption == 2) {
                parameterService.saveParameter("ALL", parameterService.getNodeGroupId(), "transport.max.form.keys",
                        recommendation.getOptionValue(2), userId);
            } else {
                parameterService.saveParameter("transport.max.form.keys", recommendation.getOptionValue(3), userId);
            }
            IConsoleEventService consoleEventService = engine.getExtensionService().getExtensionPoint(IConsoleEventService.class);
            String nodeId = engine.getNodeId();
            consoleEventService.addEvent(new ConsoleEvent(userId, "Edit Parameter", nodeId, nodeId, null, "transport.max.form.keys"));
        }
        return true;
    }

    @Override
    public String getMonitorType() {
        return "formKeys";
    }

    @Override
    public boolean isAutoApproved() {
        // Events from this monitor are never marked as auto-approved.
        return false;
    }

    /**
     * Caches the parameter service from the engine, so it follows the engine given here.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }
}
