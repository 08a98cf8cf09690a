/*
 * Runs a step-by-step dialog for adding tables. It keeps a history of WizardScreen objects and
 * shows only the newest one in its layout. The constructor decides whether configuration counts as
 * missing, builds the footer buttons and picks the first screen. goNext asks the shown screen for
 * its successor and hands it to showScreen, which pushes it onto the history, while goPrevious
 * pops the history. After each move, button visibility, enablement and the Enter shortcut are
 * recomputed from the new screen's flags, and that screen then gets the last word through
 * configureButtons.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;

public class AddTablesWizard extends ResizableDialog {
    
    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    
    /**
     * Context-service key that is saved with the value "true" when the user ticks the do-not-show
     * checkbox.
     */
    public static final String DO_NOT_SHOW_KEY = "table.wizard.do.not.show";

    protected Button nextButton;
    protected ShortcutRegistration enterShortcut;
    protected Button previousButton;
    protected Button finishButton;
    protected ShortcutRegistration finishShortcut;
    protected Button cancelButton;
    protected ShortcutRegistration escapeShortcut;
    protected Button selectAllButton;
    protected Button selectNoneButton;
    protected Checkbox doNotShowCheckbox;
    /**
     * History of screens in the order shown; the last entry is always the one in screenLayout,
     * goPrevious pops it, and MissingParentTablesScreen reads the entry just before it.
     */
    protected LinkedList<WizardScreen> screens = new LinkedList<>();
    /**
     * Holds one screen at a time because every change calls removeAll before adding, which lets
     * currentScreen read index 0.
     */
    VerticalLayout screenLayout;
    protected ConsoleController controller;
    protected WizardContext context;
    protected boolean missingConfig;
    protected Set<Trigger> selectedTriggers;
    protected ConsoleView refreshListener;
    
    public AddTablesWizard(ConsoleController controller, boolean autoCreateMode, boolean missingConfig) {
        this(controller, autoCreateMode, missingConfig, null, null, null);
    }
    
    public AddTablesWizard(ConsoleController controller, boolean autoCreateMode, boolean missingConfig,
            List<Router> routers, Set<Trigger> selectedTriggers, ConsoleView view) {
        super(autoCreateMode ? controller.getMessage("Auto Create Table Capture") :
            controller.getMessage("Add Table(s) Wizard"));
        
        this.setWidth("1297px");
        this.setHeight("825px");
        this.setCloseOnOutsideClick(false); 
        this.context = new WizardContext(autoCreateMode);
        this.controller = controller;
        this.selectedTriggers = selectedTriggers;
        this.refreshListener = view;
        this.missingConfig = missingConfig;
        // A false argument is checked again against the engine: with false passed, a registration
        // server that has 0 trigger routers gives true. A true argument is kept without querying
        // the engine.
        if (!this.missingConfig) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            this.missingConfig = engine.getNodeService().isRegistrationServer()
                    && engine.getTriggerRouterService().getTriggerRouters(false).size() == 0;
        }
        
        screenLayout = new VerticalLayout();
        screenLayout.setMargin(false);
        screenLayout.getStyle().set("padding", "0");
        screenLayout.setSizeFull();
        this.innerContent.add(screenLayout);
        this.innerContent.expand(screenLayout);
        
        selectAllButton = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
        // Select All and Select None call the shown screen's onEnter and onLeave hooks rather than
        // changing any list held here.
        selectAllButton.addClickListener(event -> this.currentScreen().onEnter());
        
        List<Component> leftComponentList = new ArrayList<>();
        leftComponentList.add(selectAllButton);

        selectNoneButton = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
        selectNoneButton.addClickListener(event -> this.currentScreen().onLeave());
        leftComponentList.add(selectNoneButton);
        
        // The checkbox does something only when configuration is missing: ticking it stores
        // DO_NOT_SHOW_KEY and closes the dialog, and unticking does nothing.
        if (this.missingConfig) {
            doNotShowCheckbox = new Checkbox(getMessage("Do not show this again."));
            doNotShowCheckbox.addValueChangeListener(event -> {
                if (event.getValue()) {
                    controller.getSymmetricEngine().getContextService().save(DO_NOT_SHOW_KEY, "true");
                    close();
                }
            });
        } else {
            // A hidden checkbox that is never added to the footer is still created, so the
            // setVisible calls in showScreen and goPrevious never meet a null field.
            doNotShowCheckbox = new Checkbox();
            doNotShowCheckbox.setVisible(false);
        }
        
        if (this.missingConfig) {
            leftComponentList.add(doNotShowCheckbox);
        }
        
        cancelButton = new Button(getMessage("Cancel"));
        cancelButton.addClickListener(event -> close());
        cancelButton.setVisible(true);
        cancelButton.setWidth("95px");
        // The registration is kept so setEscapeShortcutEnabled can remove it and add it again.
        escapeShortcut = this.cancelButton.addClickShortcut(Key.ESCAPE);
        
        previousButton = new Button(getMessage("Previous"));
        previousButton.addClickListener(event -> goPrevious());
        
        nextButton = ButtonFactory.createPrimaryButton(getMessage("Next"), event -> goNext(), false);
        // Enter starts on Next; showScreen and goPrevious move it to Finish on skippable screens
        // and back to Next on others.
        enterShortcut = this.nextButton.addClickShortcut(Key.ENTER);
        
        // Finish shows the current screen's parent step when there is one; otherwise it re-enables
        // itself, undoing the disable-on-click set at the end of the constructor.
        finishButton = ButtonFactory.createPrimaryButton(getMessage("Finish"), event -> {
            WizardScreen screen = this.currentScreen().getParentStep();
            if (screen != null) {
                this.showScreen(screen);
            } else {
                this.finishButton.setEnabled(true);
            }
        }, false);
        
        previousButton.setWidth("95px");
        nextButton.setWidth("95px");
        finishButton.setWidth("95px");
        
        buildButtonFooter(leftComponentList, cancelButton, previousButton, nextButton, finishButton);
        
        // The welcome step is built first. A router list replaces it with a TriggerRouterScreen,
        // and auto-create mode without routers skips it by taking its nextScreen, so routers win
        // when both apply.
        AbstractWizardScreen2 firstScreen = new AddTablesWelcomeStep(this, controller, context);
        if (routers != null) {
            firstScreen = new TriggerRouterScreen(
                this, controller, context, routers, null, null, null, null, null, null);
        } else if (autoCreateMode) {
            firstScreen = (AbstractWizardScreen2) firstScreen.nextScreen();
        }

        // Each control's visibility comes from one screen flag: Previous from canCancel, Next from
        // canGoBack, Finish from isValid, Select All from isFinishDisabled, Select None from
        // isCancelDisabled and the checkbox from isReloadStep. showScreen and goPrevious apply the
        // same mapping.
        previousButton.setVisible(firstScreen.canCancel());
        nextButton.setVisible(firstScreen.canGoBack());
        finishButton.setVisible(firstScreen.isValid());
        selectAllButton.setVisible(firstScreen.isFinishDisabled());
        selectNoneButton.setVisible(firstScreen.isCancelDisabled());
        doNotShowCheckbox.setVisible(firstScreen.isReloadStep());
        screenLayout.addAndExpand(firstScreen);
        
        screens.add(firstScreen);
        // Enablement is set here rather than read from the screen: Previous is off because there
        // is no history, Next is on and Finish is off. The constructor does not call
        // configureButtons for the first screen.
        previousButton.setEnabled(false);
        nextButton.setEnabled(true);
        finishButton.setEnabled(false);
        finishButton.setDisableOnClick(true);
    }
    
    /**
     * Does nothing when only one screen is left or when the last screen's isRequired returns
     * false. isRequired may also undo work, as MissingParentTablesScreen does by removing its
     * tables from the selection.
     */
    protected void goPrevious() {
        if (screens.size() > 1) {
            WizardScreen screen = screens.getLast();
            if (screen.isRequired()) {
                screenLayout.removeAll();               
                screens.removeLast();
                // The earlier screen object is shown again as it was, so any values the user
                // entered on it are still there.
                screenLayout.addAndExpand((AbstractWizardScreen2) screens.getLast());
                previousButton.setVisible(screens.getLast().canCancel());
                // Previous stays disabled on the first screen even when canFinish is true, because
                // the size must exceed one.
                previousButton.setEnabled(screens.size() > 1 && screens.getLast().canFinish());
                nextButton.setVisible(screens.getLast().canGoBack());
                nextButton.setEnabled(screens.getLast().canGoNext());
                finishButton.setVisible(screens.getLast().isValid());
                finishButton.setEnabled(screens.getLast().isSkippable());
                selectAllButton.setVisible(screens.getLast().isFinishDisabled());
                selectNoneButton.setVisible(screens.getLast().isCancelDisabled());
                doNotShowCheckbox.setVisible(screens.getLast().isReloadStep());
                // Enter moves to Finish on skippable screens and back to Next on screens that can
                // go on; when neither holds, the current bindings are left as they are.
                if (screens.getLast().isSkippable()) {
                    if (enterShortcut != null) {
                        enterShortcut.remove();
                        enterShortcut = null;
                    }
                    finishShortcut = finishButton.addClickShortcut(Key.ENTER);
                } else if (screens.getLast().canGoNext()) {
                    if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                        finishShortcut.remove();
                        finishShortcut = null;
                    }
                    if (enterShortcut == null) {
                        enterShortcut = nextButton.addClickShortcut(Key.ENTER);
                    }
                }
                screens.getLast().configureButtons(nextButton, previousButton, finishButton, null);
            }
        }
    }
    
    protected void goNext() {
        WizardScreen screen = currentScreen();
        if (screen != null) {
            try {
                WizardScreen nextScreen = screen.nextScreen();            
                showScreen(nextScreen);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e), opened -> {
                    // Escape is turned off while the notification is open so it does not click
                    // Cancel and close the wizard, and it is turned back on when the notification
                    // closes.
                    setEscapeShortcutEnabled(!opened.booleanValue());
                });
            }
        }  
    }
    
    /**
     * A null nextScreen or an empty layout leaves everything unchanged; otherwise the screen
     * replaces the shown one and is appended to the history, even if it is already in it.
     */
    public void showScreen(WizardScreen nextScreen) {
        WizardScreen screen = currentScreen();
        if (screen != null && nextScreen != null) {
            screenLayout.removeAll();
            screenLayout.addAndExpand((AbstractWizardScreen2) nextScreen);
            screens.add(nextScreen);
            selectAllButton.setVisible(nextScreen.isFinishDisabled());
            selectNoneButton.setVisible(nextScreen.isCancelDisabled());
            previousButton.setVisible(nextScreen.canCancel());
            // For example, a second screen with canFinish true gets an enabled Previous, since the
            // history then holds two entries.
            previousButton.setEnabled(screens.size() > 1 && nextScreen.canFinish());
            nextButton.setVisible(nextScreen.canGoBack());
            nextButton.setEnabled(nextScreen.canGoNext());
            finishButton.setVisible(nextScreen.isValid());
            finishButton.setEnabled(nextScreen.isSkippable());
            doNotShowCheckbox.setVisible(nextScreen.isReloadStep());
            if (nextScreen.isSkippable()) {
                if (enterShortcut != null) {
                    enterShortcut.remove();
                    enterShortcut = null;
                }
                finishShortcut = finishButton.addClickShortcut(Key.ENTER);
            } else if (nextScreen.canGoNext()) {
                if (finishShortcut != null && finishShortcut.isShortcutActive()) {
                    finishShortcut.remove();
                    finishShortcut = null;
                }
                if (enterShortcut == null) {
                    enterShortcut = nextButton.addClickShortcut(Key.ENTER);
                }
            }
            // Called last so the screen can override any of the settings above.
            nextScreen.configureButtons(nextButton, previousButton, finishButton, null);
        }
    }
    
    /**
     * Reads the layout rather than the history, and returns null before the first screen is added.
     */
    protected WizardScreen currentScreen() {
        if (screenLayout.getComponentCount() > 0) {
            return (WizardScreen) screenLayout.getComponentAt(0);            
        } else {
            return null;
        }
    }
    
    protected String getMessage(String messageKey) {
        return controller.getMessage(messageKey);
    }
    
    public boolean isMissingConfig() {
        return missingConfig;
    }

    // Notify the view to refresh
    public void notifyRefresh() {
        // Does nothing when the wizard was built without a view, as the three-argument constructor
        // builds it.
        if (refreshListener != null) {
            this.refreshListener.onRefresh();
        }
    }

    /**
     * Enables or disables the Escape shortcut of the cancel button.
     * 
     * @param enable
     *            Whether or not the shortcut should be enabled
     */
    public void setEscapeShortcutEnabled(boolean enable) {
        // Repeated calls have no extra effect: a null field means no shortcut is registered, so
        // enabling twice adds one shortcut and disabling twice removes it once.
        if (enable && escapeShortcut == null) {
            escapeShortcut = this.cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && escapeShortcut != null) {
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }
    
}
