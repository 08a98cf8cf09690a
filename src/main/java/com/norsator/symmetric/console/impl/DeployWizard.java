/*
 * Modal wizard that shows one screen at a time in its content area, with a footer holding help,
 * Cancel, Previous and Next. advance either asks the current screen for its next step or picks the
 * first screen from the deployer context. showScreen swaps the content, appends to the history and
 * sets Next's label and enabled state from the screen's isSkippable and isComplete. goBack pops
 * the history when the current screen allows it. deploy closes the dialog and runs
 * ConfigCanvasDeployer.deploy in a background WorkerDialog. Afterwards it logs the user out or
 * resets the canvas.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.shared.Tooltip;

import java.util.LinkedList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that walks the user through deploying changes to the canvas to SymmetricDS.
 */
public class DeployWizard extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ConfigCanvas canvas;
    
    private ConfigCanvasDeployer context; 
    
    private Anchor helpAnchor;
    
    private Button cancelButton;
    
    private Button previousButton;
    
    private Button nextButton;
    
    private Div nextButtonWrapper;
    
    private Tooltip nextTooltip;
    
    /**
     * Every screen shown is appended, and the last entry is the one on display. goBack drops the
     * last entry and redisplays the one before it.
     */
    private LinkedList<AbstractWizardScreen3> screenHistory = new LinkedList<AbstractWizardScreen3>();
    
    /**
     * True from the start of deploy until the worker's result has been handled, whether it
     * succeeded or failed.
     */
    private boolean deploying;
    
    /**
     * Assigned in deploy before show() is called. The worker reads this field when it runs to pass
     * the dialog to the deployer.
     */
    private WorkerDialog<Exception> deployTask;
    
    /**
     * Creates and initializes the deployment wizard.  This constructor creates all common UI 
     * elements for the wizard.
     *
     * @param controller the console controller
     * @param canvas the configuration canvas
     */
    public DeployWizard(ConsoleController controller, ConfigCanvas canvas) {
        super(controller, controller.getMessage("Deploy Wizard"));
        this.canvas = canvas;
        this.context = new ConfigCanvasDeployer(controller, canvas);        
        
        setHeight("900px");
        setWidth("1400px");

        addThemeVariants(DialogVariant.LUMO_NO_PADDING);
        content.setPadding(true);
        content.getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");
        
        CircleIcon closeIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
        closeIcon.addClickListener(() -> close());
        Tooltip.forComponent(closeIcon).setText(message("Close the wizard without deploying anything"));
        getHeader().add(closeIcon);
        
        cancelButton = new Button(message("Cancel"), (ClickEvent<Button> event) -> close());
        cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        cancelButton.getStyle().set("margin-right", "10px");
        Tooltip.forComponent(cancelButton).withPosition(Tooltip.TooltipPosition.TOP).setText(
                message("Close the wizard without deploying anything"));
        
        previousButton = new Button(message("Previous"), (ClickEvent<Button> event) -> goBack());
        previousButton.getStyle().set("margin-right", "10px");
        Tooltip.forComponent(previousButton).withPosition(Tooltip.TooltipPosition.TOP).setText(
                message("Go back to the previous screen"));
        
        nextButton = ButtonFactory.createPrimaryButton(message("Next"), (ClickEvent<Button> event) -> advance());
        // The tooltip is attached to this wrapper rather than to the button, and the footer adds
        // the wrapper.
        nextButtonWrapper = new Div(nextButton);
        nextTooltip = Tooltip.forComponent(nextButtonWrapper).withPosition(Tooltip.TooltipPosition.TOP).withText(
                message("Proceed to the next screen"));
    }
    
    /**
     * Closes the wizard and deploys the changes in a background worker dialog.
     */
    public void deploy() {
        // Set before close() so isDeploying already reports true while the dialog is closing.
        deploying = true;
        close();

        // Read here, on the calling UI thread, because VaadinService.getCurrent is bound to the
        // current request thread. The background worker then only uses the captured boolean.
        final boolean isProduction = com.vaadin.flow.server.VaadinService.getCurrent()
                .getDeploymentConfiguration().isProductionMode();
        WorkerDialog.Worker<Exception> worker = new WorkerDialog.Worker() {
            public Exception deployInBackground() {
                try {
                    context.deploy(deployTask, isProduction);
                    return null;
                } catch (Exception e) {
                    log.error("An error occurred during deployment", e);
                    // The exception is returned, not thrown, so handleResult can show its stack
                    // trace in a notification on the UI side.
                    return e;
                }
            }

            public void handleResult(Exception exception) {
                if (exception == null) {
                    // A full deployment leaves canvas-only mode and logs out, which matches the
                    // "login screen will appear" text. A partial one resets the canvas instead.
                    if (context.isAllDeployable()) {
                        // Switch from canvas only mode back to normal mode.
                        com.norsator.symmetric.console.ui.MainWindow.setCanvasOnly(false);
                        controller.logout();
                    } else {
                        canvas.reset(true, true, false);
                    }
                } else {
                    CommonUiUtils.notify(message("An error occurred during deployment"),
                            ExceptionUtils.getStackTrace(exception));
                }                
                deploying = false;
            }

            @Override
            public void doUI(Object exception) {
                // doUI and doWork adapt the untyped Worker callbacks to the typed methods above.
                handleResult((Exception)exception);
            }
            
            @Override
            public Object doWork() {
                return deployInBackground();
            }
        };
        
        // The two dialogs differ only in the extra note that the login screen appears after a full
        // deployment.
        if (context.isAllDeployable()) {
            deployTask = new WorkerDialog<Exception>(message("Deploying..."), 
                    message("This might take a while.") + 
                    message(" The login screen will appear after deployment."), 
                    worker, controller.getBackgroundRefresherService(),
                    message("An error occurred during deployment.  Please check the log files for details about the error."),
                    false, true);
        } else {
            deployTask = new WorkerDialog<Exception>(message("Deploying..."), 
                    message("This might take a while."), worker, 
                    controller.getBackgroundRefresherService(),
                    message("An error occurred during deployment.  Please check the log files for details about the error."),
                    false, true);
        }
        deployTask.show();
    }
    
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }
    
    public void setNextTooltip(String tooltip) {
        nextTooltip.setText(tooltip);
    }
    
    public void updateNextButton(boolean visible) {
        nextButton.setText(message(visible ? "Finish" : "Next"));
        // The tooltip is changed only while Next is enabled, so a tooltip set through
        // setNextTooltip on a disabled button is kept.
        if (nextButton.isEnabled()) {
            nextTooltip.setText(message(visible ? "Deploy your changes and close the wizard" : 
                "Proceed to the next screen"));
        }
    }
    
    public boolean isFinishVisible() {
        // Compares against the translated "Finish" text, so it relies on the label set by
        // showScreen or updateNextButton.
        return nextButton.isVisible() && nextButton.getText().equals(message("Finish"));
    }
    
    public ConfigCanvas getCanvas() {
        return canvas;
    }
    
    public ConfigCanvasDeployer getContext() {
        return context;
    }
    
    public boolean isDeploying() {
        return deploying;
    }
    
    private WizardStep2 currentScreen() {
        // The current screen is the first content child. Before any screen has been shown there is
        // none, and advance treats that as the start.
        if (content.getComponentCount() > 0) {
            return (WizardStep2)content.getComponentAt(0);
        } else {
            return null;
        }
    }
    
    public void advance() {
        // With a current screen, a null next step leaves that screen in place, which happens on a
        // failed submit or after deploy. With no screen yet, missing source tables come first.
        // Otherwise the changes are refreshed and the start is the endpoint screen, then the
        // time-based column step for the first ID, then the summary.
        WizardStep2 screen = currentScreen();
        if (screen != null) {
            WizardStep2 nextScreen = screen.getNextStep();
            if (nextScreen != null) {
                showScreen(nextScreen);
            }            
        } else {
            if (!context.getMissingSourceTables().isEmpty()) {
                showScreen(new MissingTablesStep(this, controller));
            } else {
                context.refreshChanges();
                if (!context.getDeployEndpoints().isEmpty()) {
                    showScreen(new EndpointScreen(this, controller));
                } else if (!context.getTimeBasedEndpointIds().isEmpty()) {
                    String firstGroupId = context.getTimeBasedEndpointIds().get(0);
                    // The first time-based ID is passed as both constructor arguments.
                    showScreen(new TimeBasedColumnStep2(this, controller, firstGroupId, firstGroupId));
                } else {
                    showScreen(new ConfigSummaryScreen(this, controller));
                }
            }
        }
    }
    
    /**
     * Null is ignored, so callers can pass a getNextStep result directly. activate runs last,
     * after the footer and buttons reflect the new screen. When the screen is incomplete, Next is
     * disabled and its tooltip is left unchanged.
     */
    public void showScreen(WizardStep2 screen) {
        if (screen != null) {
            content.removeAll();
            addAndExpand((AbstractWizardScreen3)screen);
            
            screenHistory.add((AbstractWizardScreen3)screen);
            updateFooter(screen);
            updateBackButton();
            
            boolean isFinishVisible = screen.isSkippable();
            nextButton.setText(message(isFinishVisible ? "Finish" : "Next"));
            if (screen.isComplete()) {
                nextButton.setEnabled(true);
                nextTooltip.setText(message(isFinishVisible ? "Deploy your changes and close the wizard" : 
                    "Proceed to the next screen"));
            } else {
                nextButton.setEnabled(false);
            }

            screen.activate();
        }
    }
    
    /**
     * Needs at least two history entries, and the current screen's canFinish can veto leaving. The
     * restored screen always gets an enabled "Next", whatever its own isComplete or isSkippable
     * would give.
     */
    private void goBack() {
        if (screenHistory.size() > 1) {
            AbstractWizardScreen3 screen = screenHistory.getLast();
            if (screen.canFinish()) {
                screenHistory.removeLast();
                screen = screenHistory.getLast();
                content.removeAll();
                addAndExpand(screen);
                updateFooter(screen);
                updateBackButton();
    
                nextButton.setText(message("Next"));
                nextButton.setEnabled(true);
                nextTooltip.setText(message("Proceed to the next screen"));
                screen.activate();
            }
        }
    }
    
    private void updateFooter(WizardStep2 screen) {
        // A new help anchor is made for each screen. Rebuilding the footer in a fixed order swaps
        // in that anchor, and its auto right margin pushes the buttons to the right.
        helpAnchor = canvas.createHelpAnchor(screen.getHelpUrl());
        helpAnchor.getStyle().set("margin-right", "auto");
        
        getFooter().removeAll();
        getFooter().add(helpAnchor, cancelButton, previousButton, nextButtonWrapper);
    }
    
    private void updateBackButton() {
        int screenCount = screenHistory.size();
        if (screenCount > 1) {
            AbstractWizardScreen3 previousScreen = screenHistory.get(screenCount - 2);
            // Previous stays disabled when the screen before this one is a MissingTablesStep that
            // reports its tables removed. With a single history entry it is always disabled.
            boolean showBackButton = !(previousScreen instanceof MissingTablesStep) || 
                !((MissingTablesStep)previousScreen).getTablesRemoved();
            previousButton.setEnabled(showBackButton);
        } else {
            previousButton.setEnabled(false);
        }
    }

}
