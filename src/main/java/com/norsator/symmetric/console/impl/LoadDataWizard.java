/*
 * Runs a resizable multi-screen dialog that builds a data load, with every screen sharing one
 * LoadDataWizardModel. The constructor picks the first screen from the load mode and from engine
 * state: a missing load, a held SyncTriggers lock, trigger histories older than their triggers, or
 * else node selection. Next asks the current screen for its successor and pushes it onto
 * screenHistory through showScreen. Previous pops history once the leaving screen's finish()
 * agrees. After each move the footer buttons copy visibility and enabled state from the shown
 * screen, and Enter is rebound to Finish or Next.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class LoadDataWizard extends BaseDialog {

    final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Context-service key saved with the value "true" when the user ticks the checkbox; the dialog
     * closes at the same moment.
     */
    public static final String DO_NOT_SHOW_WIZARD_KEY = "load.wizard.do.not.show";

    protected Button nextButton;
    /**
     * Null whenever Enter has been moved to the Finish button; the screen-change code tests for
     * null before re-adding it.
     */
    protected ShortcutRegistration nextShortcut;

    protected Button previousButton;

    protected Button finishButton;
    /**
     * Stays null until a screen with Finish enabled is shown.
     */
    protected ShortcutRegistration finishShortcut;

    protected Button cancelButton;
    /**
     * Null while Escape is unbound, as when an error notification is open;
     * setEscapeShortcutEnabled relies on this to avoid binding twice.
     */
    protected ShortcutRegistration cancelShortcut;

    protected Checkbox doNotShowCheckbox;

    /**
     * Every screen shown, in order, with the displayed one last; it always starts with the first
     * screen, which Previous never removes.
     */
    protected LinkedList<AbstractWizardScreen4> screenHistory = new LinkedList<AbstractWizardScreen4>();

    /**
     * Holds exactly one screen at a time; getCurrentScreen reads its child at index 0.
     */
    VerticalLayout screenLayout;
    LoadDataWizardModel model;

    public LoadDataWizard(final ConsoleController controller, final LoadDataWizardModel context, String sourceNodeId, 
            List<Node> targetNodes, boolean isMissingLoad) {
        super(controller, controller.getMessage("Load Data Wizard"));

        setWidth("1297px");
        setHeight("825px");
        
        setResizable(true);
        // A null context gets a fresh model, and the isMissingLoad argument always overwrites the
        // flag on whichever model is used.
        model = context == null ? new LoadDataWizardModel() : context;
        model.setMissingLoad(isMissingLoad);
        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setMargin(false);
        content.getThemeList().remove("padding");
        addAndExpand(content);

        screenLayout = new VerticalLayout();
        screenLayout.setSizeFull();
        screenLayout.setClassName("wizard-layout dialog-content");
        content.add(screenLayout);
        content.expand(screenLayout);

        doNotShowCheckbox = new Checkbox(message("Do not show this again."));
        doNotShowCheckbox.getStyle().set("margin-right", "auto");
        // Only ticking acts; unticking has nothing to undo because ticking already closed the
        // dialog.
        doNotShowCheckbox.addValueChangeListener(event -> {
            if(event.getValue()) {
                controller.getSymmetricEngine().getContextService().save(DO_NOT_SHOW_WIZARD_KEY, "true");
                close();
            }
        });

        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener(event -> close());
        cancelButton.setWidth("95px");
        cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);

        previousButton = new Button(message("Previous"));
        previousButton.addClickListener(event -> showPreviousScreen());

        // Finish hands off to whichever screen is current, so each screen decides what finishing
        // means.
        finishButton = ButtonFactory.createPrimaryButton(message("Finish"), event -> this.getCurrentScreen().onFinish(), false);
        nextButton = ButtonFactory.createPrimaryButton(message("Next"), event -> this.showNextScreen(), false);

        // Enter starts bound to Next; finishShortcut stays null until a later screen enables
        // Finish.
        nextShortcut = nextButton.addClickShortcut(Key.ENTER);
        previousButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");

        getFooter().add(doNotShowCheckbox, cancelButton, previousButton, nextButton, finishButton);

        AbstractWizardScreen4 firstScreen = null;
        // Checks run in a fixed order: a missing load skips the lock and history checks, and a
        // running trigger sync wins over stale histories. Only the node-select path stores
        // targetNodes in the model.
        if (isMissingLoad) {
            firstScreen = new SendExistingDataScreen(this, controller, model);
        } else {
            Date syncTriggersLockTime = getSyncTriggersLockTime();
            if (syncTriggersLockTime != null) {
                firstScreen = new TableSetupInProgressScreen(this, controller, model, syncTriggersLockTime);
            } else if (!isTriggerHistoryCurrent()) {
                firstScreen = new TableSetupIncompleteScreen(this, controller, model);
            } else {
                model.setTargetNodes(targetNodes);
                firstScreen = new NodeSelectScreen(this, controller, model);
            }
        }
        previousButton.setVisible(firstScreen.isPreviousVisible());
        nextButton.setVisible(firstScreen.isNextVisible());
        finishButton.setVisible(firstScreen.isFinishVisible());
        doNotShowCheckbox.setVisible(firstScreen.isDoNotShowVisible());
        screenLayout.addAndExpand(firstScreen);
        screenHistory.add(firstScreen);

        // Previous and Finish start disabled whatever the first screen reports, since history
        // holds no earlier screen yet.
        previousButton.setEnabled(false);
        nextButton.setEnabled(firstScreen.isNextEnabled());
        finishButton.setEnabled(false);
        
        // After a click Finish stays disabled until a later screen change calls setEnabled on it
        // again, so onFinish cannot run twice from fast clicks.
        finishButton.setDisableOnClick(true);
    }

    /**
     * Returns the lock time of the cluster lock named SyncTriggers, or null when no such lock is
     * listed; a non-null time sends the constructor to TableSetupInProgressScreen.
     */
    public Date getSyncTriggersLockTime() {
        Map<String, Lock> locks = controller.getSymmetricEngine().getClusterService().findLocks();
        Lock lock = locks.get("SyncTriggers");

        return lock != null ? lock.getLockTime() : null;
    }

    // False when a non-system trigger has no active history or was updated after its history was created
    public boolean isTriggerHistoryCurrent() {
        boolean found = true;
        // Maps each trigger id to its active history's create time; when one id has several
        // histories, the last one iterated wins.
        Map<String, Date> triggerHistMap = new HashMap<String, Date>();
        for (TriggerHistory hist : controller.getSymmetricEngine().getTriggerRouterService().getActiveTriggerHistories()) {
            if (!hist.getTriggerId().startsWith(controller.getSymmetricEngine().getParameterService().getTablePrefix())) {
                triggerHistMap.put(hist.getTriggerId(), hist.getCreateTime());
            }
        }
        for (Trigger trigger : controller.getSymmetricEngine().getTriggerRouterService().getTriggersForCurrentNode(false)) {
            if (!trigger.getTriggerId().startsWith(controller.getSymmetricEngine().getParameterService().getTablePrefix())) {
                // Example: a trigger updated at 10:05 whose history was created at 10:00 counts as
                // stale, but equal times count as current because after() is strict.
                if (triggerHistMap.get(trigger.getTriggerId()) == null ||
                        trigger.getLastUpdateTime().after(triggerHistMap.get(trigger.getTriggerId()))) {
                    found = false;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Progress is passed on only while the in-progress screen is displayed; at any other time it
     * is dropped.
     */
    public void updateTableSetupProgress(int stepNumber, int totalSteps) {
        AbstractWizardScreen4 currentScreen = getCurrentScreen();
        if (currentScreen != null && currentScreen instanceof TableSetupInProgressScreen) {
            ((TableSetupInProgressScreen)currentScreen).updateSyncTriggersProgress(stepNumber, totalSteps);
        }
    }

    /**
     * Returns null only before the constructor has added the first screen.
     */
    protected AbstractWizardScreen4 getCurrentScreen() {
        if (screenLayout.getComponentCount() > 0) {
            return (AbstractWizardScreen4) screenLayout.getComponentAt(0);
        }
        return null;
    }

    protected void showPreviousScreen() {
        if(screenHistory.size() > 1) {
            AbstractWizardScreen4 screen = screenHistory.getLast();
            // The leaving screen's finish() can veto: on false it stays displayed and history is
            // unchanged.
            if(screen.finish()) {
                screenLayout.removeAll();
                screenHistory.removeLast();
                // The same instance kept in history is shown again, so whatever it held before the
                // forward step is still there.
                screenLayout.addAndExpand(screenHistory.getLast());

                previousButton.setVisible(screenHistory.getLast().isPreviousVisible());
                // Needs both an earlier screen in history and isPreviousEnabled on the screen being
                // shown.
                previousButton.setEnabled(screenHistory.size() > 1 && screenHistory.getLast().isPreviousEnabled());

                nextButton.setVisible(screenHistory.getLast().isNextVisible());
                nextButton.setEnabled(screenHistory.getLast().isNextEnabled());

                finishButton.setVisible(screenHistory.getLast().isFinishVisible());
                finishButton.setEnabled(screenHistory.getLast().isFinishEnabled());
                doNotShowCheckbox.setVisible(screenHistory.getLast().isDoNotShowVisible());
                // Enter moves to Finish when isFinishEnabled is true and back to Next when
                // isNextEnabled is true. If neither is true, the bindings are left as they were.
                if (screenHistory.getLast().isFinishEnabled()) {
                    if (nextShortcut != null) {
                        nextShortcut.remove();
                        nextShortcut = null;
                    }
                    // Any earlier Finish binding is removed before a new one is added, so Enter is
                    // never registered twice on the button.
                    if (finishShortcut != null) {
                        finishShortcut.remove();
                    }
                    finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                } else if (screenHistory.getLast().isNextEnabled()) {
                    // The old Finish binding is dropped only while still active; Next is re-bound
                    // only if it was removed earlier.
                    if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                        finishShortcut.remove();
                        finishShortcut = null;
                    }
                    if (nextShortcut == null) {
                        nextShortcut = nextButton.addClickShortcut(Key.ENTER);
                    }
                }
                screenHistory.getLast().setInError(true);
            }
        }
    }

    protected void showNextScreen() {
        AbstractWizardScreen4 screen = getCurrentScreen();
        if(screen != null) {
            try {
                // Any exception from nextScreen, including a failed cast, is logged and its stack
                // trace shown in a notification, and the wizard stays on the current screen.
                AbstractWizardScreen4 nextScreen = (AbstractWizardScreen4) screen.nextScreen();
                showScreen(nextScreen);
            } catch(Exception e) {
                log.error(e.getMessage(), e);
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), opened -> {
                    // While the notification is open the Escape binding is removed, so Escape does
                    // not also cancel the wizard; it is restored when the callback reports the
                    // notification closed.
                    setEscapeShortcutEnabled(!opened);
                });
            }
        }
    }

    /**
     * Does nothing if nextScreen is null or no screen is shown. Otherwise history grows by one on
     * every call, with no check for screens already in it.
     */
    public void showScreen(AbstractWizardScreen4 nextScreen) {
        AbstractWizardScreen4 screen = getCurrentScreen();
        if(screen != null && nextScreen != null) {
            screenLayout.removeAll();
            screenLayout.addAndExpand(nextScreen);
            screenHistory.add(nextScreen);

            previousButton.setVisible(nextScreen.isPreviousVisible());
            previousButton.setEnabled(screenHistory.size() > 1 && nextScreen.isPreviousEnabled());

            nextButton.setVisible(nextScreen.isNextVisible());
            nextButton.setEnabled(nextScreen.isNextEnabled());

            finishButton.setVisible(nextScreen.isFinishVisible());
            finishButton.setEnabled(nextScreen.isFinishEnabled());
            doNotShowCheckbox.setVisible(nextScreen.isDoNotShowVisible());
            // Finish takes priority: when both flags are true, Enter goes to Finish and the Next
            // binding is removed.
            if (nextScreen.isFinishEnabled()) {
                if (nextShortcut != null) {
                    nextShortcut.remove();
                    nextShortcut = null;
                }
                if (finishShortcut != null) {
                    finishShortcut.remove();
                }
                finishShortcut = finishButton.addClickShortcut(Key.ENTER);
            } else if (nextScreen.isNextEnabled()) {
                if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                    finishShortcut.remove();
                    finishShortcut = null;
                }
                if (nextShortcut == null) {
                    nextShortcut = nextButton.addClickShortcut(Key.ENTER);
                }
            }
            // A screen reached by a forward step starts with its error flag cleared.
            nextScreen.setInError(false);
        }
    }

    /**
     * Adds a binding only when none exists and removes one only when present, so repeated calls
     * with the same value change nothing.
     */
    public void setEscapeShortcutEnabled(boolean enable) {
        if (enable && cancelShortcut == null) {
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else
            if (!enable && cancelShortcut != null) {
                cancelShortcut.remove();
                cancelShortcut = null;
            }
    }
}
