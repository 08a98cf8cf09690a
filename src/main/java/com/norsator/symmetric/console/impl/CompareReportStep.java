/*
 * Final wizard step: chooses how deep the comparison goes and, on finish, turns the options
 * gathered in the shared context into stored compare requests. The constructor shows four radio
 * choices. createCompareRequest copies the context's scales, checksum algorithm, schedule time and
 * flags into one request, and maps the chosen label to row-level, script and repair flags. finish
 * builds one request per source/target pair, or one per selected table for each pair, and inserts
 * each through the context's compare service. It logs one console event per pair, then closes the
 * wizard and opens the comparison view.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.util.Date;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareReportStep extends AbstractWizardScreen {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The four public labels double as keys: createCompareRequest matches the radio value against
     * them by exact equality.
     */
    private RadioButtonGroup<String> levelGroup;
    public static final String level1Label = "Level 1 report whether tables match or not";
    public static final String level2Label = "Level 2 report row counts that match, differ, missing, or extras";
    public static final String level3Label = "Level 3 report differences with insert, update, and delete";
    public static final String repairLabel = "Repair data with detailed report";
    
    private ICompareService compareService;
    
    public CompareReportStep(CompareWizard compareWizard, ConsoleController controller,
            CompareWizardContext properties) {
        super(compareWizard, controller, "Comparison - Report or Repair", null, properties);
        
        // Taken from the context; finish uses it to insert every request.
        compareService = properties.getCompareService();

        Span actionOptionsSpan = new Span(controller.getMessage("Action to take:"));
        
        levelGroup = new RadioButtonGroup<>();
        levelGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        levelGroup.setItems(level1Label, level2Label, level3Label, repairLabel);
        
        
        // Level 1 is the default, so finishing without touching the radio gives requests with row
        // level and repair both off.
        levelGroup.setValue(level1Label);
        
        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(actionOptionsSpan, levelGroup);

        addAndExpand(vLayout);

        setHorizontalComponentAlignment(Alignment.CENTER, vLayout);
    }

    private CompareRequest createCompareRequest(String sourceNodeId, String targetNodeId,
            String triggerId, String routerId, Date createTime) {
        CompareRequest newRequest = new CompareRequest();
        newRequest.setSourceNodeId(sourceNodeId);
        newRequest.setTargetNodeId(targetNodeId);
        newRequest.setChecksumAlgorithm(properties.getChecksumAlgorithm());
        // The same time is used for creation and last update. finish passes one time to every
        // request, so the whole batch shares it.
        newRequest.setCreateTime(createTime);

        newRequest.setDecimalScale(properties.getDecimalScale());
        newRequest.setTimestampScale(properties.getTimestampScale());
        newRequest.setRealScale(properties.getRealScale());
        newRequest.setExcludeSurrogate(properties.isExcludeSurrogate());

        newRequest.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newRequest.setLastUpdateTime(createTime);
        // This is the schedule time saved by the schedule step: the moment of saving when
        // "Immediately" was chosen, otherwise the picked time.
        newRequest.setNotBefore(properties.getScheduleTime());

        newRequest.setTriggerId(triggerId);
        newRequest.setRouterId(routerId);
        
        // Level 1 sets row level false and repair false. Level 2 sets row level true and repair
        // false. Level 3 sets only the script flag. Any other value, here the repair label, sets
        // row level and repair both true.
        if (levelGroup.getValue().equals(level1Label)) {
            newRequest.setUseRowLevel(false);
            newRequest.setUseRepair(false);
        }
        else if (levelGroup.getValue().equals(level2Label)) {
            newRequest.setUseRowLevel(true);
            newRequest.setUseRepair(false);
        }
        else if (levelGroup.getValue().equals(level3Label)) {
            newRequest.setUseScript(true);
        }
        else {
            newRequest.setUseRowLevel(true);
            newRequest.setUseRepair(true);            
        }
        
        newRequest.setUseInflight(properties.isIgnoreInFlight());
        newRequest.setUseChunking(properties.isUseChunking());
        
        // If we are doing a row count comparison then we are not using table level checksums.
        newRequest.setUseTableChecksum(!properties.isLevelRowCounts());

        return newRequest;
    }

    @Override
    public void finish() {
        Date createTime = new Date();
        
        // The engine's node id fills both node fields of every console event; the target node id
        // is passed after it.
        String nodeId = controller.getSymmetricEngine().getNodeId();
        for (Node target : properties.getTargetNodes()) {
            // Reassigned for each source below, so each event's detail describes a single pair.
            String eventDetail = null;

            for (Node source : properties.getSourceNodes()) {
                String tableList = "";

                CompareRequest newRequest = null;
                // Example: 2 sources, 1 target and 3 selected tables give 6 requests and 2 events.
                // With compare-all they give 2 requests whose trigger and router ids are "ALL".
                if (properties.isCompareAllTables()) {
                    newRequest = createCompareRequest(source.getNodeId(), target.getNodeId(),
                            "ALL",
                            "ALL", createTime);
                    compareService.insertCompareRequest(newRequest);
                    eventDetail = "ALL tables";
                } else {
                    eventDetail = properties.getTablesSelected().size() + " tables";                    
                    for (TableSelect select : properties.getTablesSelected()) {
                        TriggerRouter triggerRouter = select.getTriggerRouter();
                        newRequest = createCompareRequest(source.getNodeId(), target.getNodeId(),
                                triggerRouter.getTriggerId(), triggerRouter.getRouterId(),
                                createTime);
                        compareService.insertCompareRequest(newRequest);
                        // For triggers a then b this builds ", tables=a, b".
                        tableList += (tableList.length() == 0 ? ", tables="
                                : ", ") + triggerRouter.getTriggerId();
                    }
                }
                // Read from the last request built for the pair; every request in a pair shares
                // these options.
                eventDetail += ", notBefore=" + newRequest.getNotBefore()
                        + ", decimalScale=" + newRequest.getDecimalScale()
                        + ", timestampScale=" + newRequest.getTimestampScale()
                        + ", realScale=" + newRequest.getRealScale()
                        + ", checksumAlgo=" + newRequest.getChecksumAlgorithm()
                        + ", useInflight=" + newRequest.isUseInflight()
                        + ", useRowLevel=" + newRequest.isUseRowLevel()
                        + ", useChunking=" + newRequest.isUseChunking()
                        + ", useScript=" + newRequest.isUseScript()
                        + ", useRepair=" + newRequest.isUseRepair()
                        + tableList;
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Compare Requested",
                        nodeId, nodeId, target.getNodeId(), eventDetail));
            }

        }

        // The wizard is closed before navigating, so the comparison view opens without it.
        getWizard().close();

        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Comparison"), "compareWizard");

    }

    @Override
    public boolean isFinishVisible() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousVisible() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }
}
