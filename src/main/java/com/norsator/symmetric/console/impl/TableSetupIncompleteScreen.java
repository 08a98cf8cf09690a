/*
 * Step shown when table capture is not ready. It warns of new configuration and, when any trigger
 * for the current node has a last-error history, offers a button to the table capture view. It
 * then asks whether to set up replication before loading. Proceeding either starts the
 * SyncTriggers job in the background or reuses the wizard's stored lock time, then opens the
 * in-progress screen. Continuing restores the wizard title and goes to node selection. The choice
 * is matched by its translated label, so the labels built in the constructor and in nextScreen
 * must stay identical.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.IJobManager;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.vaadin.ui.common.Label;

public class TableSetupIncompleteScreen extends AbstractWizardScreen4 {

    private static final long serialVersionUID = 1L;

    /**
     * Holds translated labels rather than keys; it starts on the proceed option, and nextScreen
     * compares its value by text.
     */
    private RadioButtonGroup<String> replicationChoice;

    public TableSetupIncompleteScreen(final LoadDataWizard loadDataWizard,
            final ConsoleController controller, LoadDataWizardModel properties) {
        super(loadDataWizard, controller, null, null, properties);

        // This retitles the whole wizard, not just this step; the continue branch in nextScreen
        // sets the title back to "Load Data Wizard".
        loadDataWizard.setHeaderTitle("Capture Not Ready");

        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);

        VerticalLayout warn = new VerticalLayout(new Label(String.format("New configuration detected.")));
        warn.setMargin(false);
        warn.setWidthFull();
        warn.setPadding(false);
        
        // Error histories whose trigger is not in the current node's list are ignored. Only the
        // first match adds the notice and button, and the break stops them being added again for
        // later matches.
        List<Trigger> triggerList = controller.getSymmetricEngine().getTriggerRouterService().getTriggersForCurrentNode(false);
        Map<String, TriggerHistory> triggerErrorMap = controller.getSymmetricEngine().getTriggerRouterService().getLastErrorTriggerHistories();
        for (TriggerHistory hist : triggerErrorMap.values()) {
            if (triggerList.contains(controller.getSymmetricEngine().getTriggerRouterService().getTriggerById(hist.getTriggerId(), false))) {
                Label failed = new Label(String.format("One or more tables failed to set up."));
                Button review = new Button("Review Table Capture");
                // The wizard is closed before the console moves to the Manage / Table Capture
                // view.
                review.addClickListener(event -> {
                    loadDataWizard.close();
                    goToTableCapture();
                });
                warn.add(failed, review);
                break;
            }
        }

        replicationChoice = new RadioButtonGroup<>(null, new String[] {
                controller.getMessage("Proceed and set up replication"),
                controller.getMessage("Continue without setting up replication") });
        replicationChoice.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        replicationChoice.setValue(controller.getMessage("Proceed and set up replication"));
        
        content.add(warn, replicationChoice);
    }

    protected void goToTableCapture() {
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Table Capture"));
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
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean finish() {
        return true;
    }

    @Override
    public WizardScreen3 nextScreen() {

        LoadDataWizard wizard = getWizard();
        // Only an exact match with the proceed label takes this branch; the other option goes to
        // node selection.
        if (replicationChoice.getValue().equals(controller.getMessage("Proceed and set up replication"))) {
            
            IJobManager jobManager = controller.getSymmetricEngine().getJobManager();
            IClusterService clusterService = controller.getSymmetricEngine().getClusterService();
            IJob syncTriggersJob = jobManager.getJob("SyncTriggers");

            Date lockTime = null;
            // The job is started only when it is neither running here nor locked in the cluster.
            // Otherwise the screen follows the run already under way using the wizard's stored
            // lock time, which can be null.
            if (!syncTriggersJob.isRunning() && !clusterService.isLocked("SyncTriggers")) {
                //run it and show it
                lockTime = new Date();
                // lockTime is set to the current time before queueing, so the in-progress screen
                // has a start time even before the background work runs.
                controller.getSymmetricEngine().getExtensionService().getExtensionPoint(IBackgroundNoHangupService.class)
                        .queueWork(new BackgroundRefreshListener() {
                            
                            // Runs on the background service: it records a "Run Job Now" console
                            // event for this node as both source and target, then invokes
                            // SyncTriggers with true.
                            public Void loadBackgroundData(ISymmetricEngine engine) {
                                String nodeId = engine.getNodeId();
                                controller.getConsoleEventService().addEvent(
                                        new ConsoleEvent(controller.getConsoleUser().getUserId(), "Run Job Now", nodeId,
                                                nodeId, null, "SyncTriggers"));
                                jobManager.getJob("SyncTriggers").invoke(true);
                                return null;
                            }
                            
                            public void updateUi(Void backgroundData) {};

                            @Override
                            public void onUIError(Throwable ex) {
                            }

                            // The refresh hooks just forward to loadBackgroundData and updateUi;
                            // no data comes back, so the UI update does nothing.
                            @Override
                            public void onBackgroundUIRefresh(Object backgroundData) {
                                updateUi((Void) backgroundData);
                            }

                            @Override
                            public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
                                return loadBackgroundData(engine);
                            }
                        }, controller);
            } else {
                lockTime = wizard.getSyncTriggersLockTime();
            }
            TableSetupInProgressScreen inProgressScreen = new TableSetupInProgressScreen(wizard, controller, properties, lockTime);
            // setLastEnabled(false) is applied only on this path, not when SendExistingDataScreen
            // opens the same in-progress screen.
            inProgressScreen.setLastEnabled(false);
            return inProgressScreen;
        } else {
            // Restores the title replaced in the constructor, since node selection is not part of
            // the capture warning.
            wizard.setHeaderTitle("Load Data Wizard");
            NodeSelectScreen nodeSelectScreen = new NodeSelectScreen(wizard, controller, properties);
            return nodeSelectScreen;
        }
    }
    
}
