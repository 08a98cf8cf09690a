/*
 * Hosts a multi-step compare dialog that shows one screen at a time above a row holding a
 * do-not-show checkbox and the Cancel, Previous, Next and Finish buttons. Shown screens are kept
 * in a history list, and the last entry is always the one on display. Next asks the current screen
 * for its successor and pushes it. Previous pops the list. After each move, the buttons'
 * visibility and enabled state are copied from the new screen's WizardStep flags, and Enter is
 * rebound to Finish or Next to match.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareWizard extends BaseDialog {
    
    final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;
    
    /**
     * Context-service key that is saved with the value "true" when the user ticks the checkbox.
     */
    public static final String doNotShowKey = "compare.wizard.do.not.show";

    protected Button nextButton;
    /**
     * These registrations are kept so Enter can be moved between Next and Finish; each is set to
     * null after remove() so later code can tell whether a binding exists.
     */
    protected ShortcutRegistration nextShortcut;

    protected Button previousButton;

    protected Button finishButton;
    protected ShortcutRegistration finishShortcut;

    protected Button cancelButton;
    /**
     * Null while setEscapeShortcutEnabled(false) has removed the Escape binding.
     */
    protected ShortcutRegistration cancelShortcut;

    protected Checkbox doNotShowCheckbox;

    /**
     * Navigation history: the last element is the screen in screenLayout, and the list size
     * decides whether Previous may be enabled.
     */
    protected LinkedList<AbstractWizardScreen> screens
            = new LinkedList<AbstractWizardScreen>();
    protected VerticalLayout screenLayout;
    protected CompareWizardContext wizardContext;
    
    protected ICompareService compareService;

    public CompareWizard(ConsoleController controller, CompareWizardContext context, String initialSourceNodeId,
            List<Node> initialTargetNodes, boolean showFinishOnInitialScreen, ICompareService compareService) {
        super(controller, controller.getMessage("Compare Wizard"));

        setWidth("1297px");
        setHeight("825px");
        setResizable(true);
        
        // A null context is replaced by a new default CompareWizardContext, which is then handed
        // to the first screen.
        wizardContext = context == null ? new CompareWizardContext() : context;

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

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.setWidthFull();
        
        doNotShowCheckbox = new Checkbox(message("Do not show this again."));
        // Ticking the box saves the preference at once and closes the dialog; unticking it does
        // nothing.
        doNotShowCheckbox.addValueChangeListener(event -> {
            if (event.getValue().booleanValue()) {
                controller.getSymmetricEngine().getContextService().save(doNotShowKey, "true");
                close();
            }
        });

        cancelButton = new Button(message("Cancel"));
        cancelButton.addClickListener(event -> {
            close();
        });
        cancelButton.setWidth("95px");
        // Escape clicks Cancel, which closes the dialog; the registration is stored so
        // setEscapeShortcutEnabled can remove and restore it.
        cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);

        Span spacer = new Span();

        previousButton = new Button(message("Previous"));
        previousButton.addClickListener(event -> {
            goToPreviousScreen();
        });

        finishButton = ButtonFactory.createPrimaryButton(message("Finish"),
                event -> {
                    getCurrentScreen().finish();
                }, false);

        nextButton = ButtonFactory.createPrimaryButton(message("Next"),
                event -> {
                    goToNextScreen();
                }, false);
        // Enter starts on Next because the first screen opens with Next enabled and Finish
        // disabled below.
        nextShortcut = nextButton.addClickShortcut(Key.ENTER);

        previousButton.setWidth("95px");
        nextButton.setWidth("95px");        
        finishButton.setWidth("95px");

        buttonLayout.add(doNotShowCheckbox, spacer, cancelButton, previousButton, nextButton, finishButton);
        buttonLayout.expand(spacer);
        content.add(buttonLayout);

        AbstractWizardScreen firstScreen = null;
        // The first screen is always a node selection step; its visibility flags are applied, but
        // its enabled states are set directly rather than read from the screen.
        firstScreen = new CompareNodeSelectStep(this, controller, wizardContext);

        previousButton.setVisible(firstScreen.isPreviousVisible());
        nextButton.setVisible(firstScreen.isNextVisible());
        finishButton.setVisible(firstScreen.isFinishVisible());
        doNotShowCheckbox.setVisible(firstScreen.isDoNotShowVisible());        
        screenLayout.addAndExpand(firstScreen);
        screens.add(firstScreen);
        previousButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
        // After a click, Finish stays disabled until code enables it again, so a double click
        // cannot call finish() twice.
        finishButton.setDisableOnClick(true);
        
        this.compareService = compareService;

    }

    /**
     * Returns the first child of screenLayout, which holds one screen after each removeAll and
     * add, or null when the layout is empty.
     */
    protected AbstractWizardScreen getCurrentScreen() {
        if (screenLayout.getComponentCount() > 0) {
            return (AbstractWizardScreen) screenLayout.getComponentAt(0);
        } else {
            return null;
        }        
    }

    /**
     * Goes back only when there is history and the current screen allows it; the screen is dropped
     * from the list, so a later Next gets a screen from getNextScreen again.
     */
    protected void goToPreviousScreen() {
        if (screens.size() > 1) {
            AbstractWizardScreen screen = screens.getLast();
            if (screen.canGoBack()) {
                screenLayout.removeAll();
                screens.removeLast();
                screenLayout.addAndExpand(screens.getLast());

                previousButton.setVisible(screens.getLast().isPreviousVisible());
                // The size check keeps Previous disabled on the first screen whatever that screen
                // reports.
                previousButton.setEnabled(screens.size() > 1 && screens.getLast().isPreviousEnabled());
                nextButton.setVisible(screens.getLast().isNextVisible());
                nextButton.setEnabled(screens.getLast().isNextEnabled());
                finishButton.setVisible(screens.getLast().isFinishVisible());
                finishButton.setEnabled(screens.getLast().isFinishEnabled());
                doNotShowCheckbox.setVisible(screens.getLast().isDoNotShowVisible());               

                // Bind Enter to whichever button moves this screen forward
                if (screens.getLast().isFinishEnabled()) {
                    // Finish takes priority: a screen with both Finish and Next enabled gets Enter
                    // on Finish, and the Next binding is removed. If neither is enabled, the
                    // existing bindings stay as they were.
                    if (nextShortcut != null) {
                        nextShortcut.remove();
                        nextShortcut = null;
                    }
                    finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                } else if (screens.getLast().isNextEnabled()) {
                    // Next is re-added only when no binding is held, so the same button never gets
                    // a second Enter registration.
                    if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                        finishShortcut.remove();
                        finishShortcut = null;
                    }
                    if (nextShortcut == null) {
                        nextShortcut = nextButton.addClickShortcut(Key.ENTER);
                    }
                }
                screens.getLast().setActive(true);
            }
        }
    }

    /**
     * Any exception from the current screen's getNextScreen or from showScreen is logged and shown
     * as a notification with its full stack trace, and the wizard stays on the current screen.
     */
    protected void goToNextScreen() {
        AbstractWizardScreen screen = this.getCurrentScreen();
        if (screen != null) {
            try {
                AbstractWizardScreen nextScreen = (AbstractWizardScreen) screen.getNextScreen();
                showScreen(nextScreen);
            } catch (Exception e) {              
                log.error(e.getMessage(), e);
                // The callback removes the wizard's Escape binding while the notification reports
                // itself opened and restores it when the notification closes.
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e),
                        opened -> setEscapeShortcutEnabled(!opened));

            }
        }
    }

    /**
     * Does nothing when no screen is shown or nextScreen is null, so a step returning null from
     * getNextScreen keeps the wizard where it is.
     */
    public void showScreen(AbstractWizardScreen nextScreen) {
        AbstractWizardScreen screen = this.getCurrentScreen();
        if (screen != null && nextScreen != null) {
            screenLayout.removeAll();
            screenLayout.addAndExpand(nextScreen);
            screens.add(nextScreen);

            previousButton.setVisible(nextScreen.isPreviousVisible());
            // After the add, the size is at least 2, so the screen's own flag decides whether
            // Previous is enabled.
            previousButton.setEnabled(screens.size() > 1 && nextScreen.isPreviousEnabled());
            nextButton.setVisible(nextScreen.isNextVisible());
            nextButton.setEnabled(nextScreen.isNextEnabled());
            finishButton.setVisible(nextScreen.isFinishVisible());
            finishButton.setEnabled(nextScreen.isFinishEnabled());
            doNotShowCheckbox.setVisible(nextScreen.isDoNotShowVisible());

            // Bind Enter to whichever button moves this screen forward
            if (nextScreen.isFinishEnabled()) {
                if (nextShortcut != null) {
                    nextShortcut.remove();
                    nextShortcut = null;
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

            nextScreen.setActive(false);
        }
    }

    /**
     * Repeated calls are harmless: enabling when a binding exists, or disabling when none exists,
     * changes nothing.
     */
    public void setEscapeShortcutEnabled(boolean enable) {
        if (enable && cancelShortcut == null) {
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && cancelShortcut != null) {
            cancelShortcut.remove();
            cancelShortcut = null;
        }
    }
}
