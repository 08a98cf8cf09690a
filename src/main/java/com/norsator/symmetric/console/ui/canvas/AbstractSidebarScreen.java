package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

/**
 * Optional base class for a sidebar screen that supplies a header, a
 * description and default behavior for the screen's buttons.
 */
public abstract class AbstractSidebarScreen extends VerticalLayout implements ISidebarScreen {

    private static final long serialVersionUID = 1L;

    protected ConsoleController controller;
    protected ConfigCanvas canvas;
    protected Span descriptionSpan;

    protected boolean readOnly;
    protected boolean errorMessageVisible;

    /**
     * A null header or description is left out. When description is null, descriptionSpan stays
     * null.
     */
    public AbstractSidebarScreen(ConsoleController controller, ConfigCanvas canvas, String header, String description) {
        this.controller = controller;
        this.canvas = canvas;
        setHeight("0");
        setSpacing(false);

        if (header != null) {
            H5 headerComponent = new H5(header);
            headerComponent.setWidthFull();
            headerComponent.addClassName("less-contrast");
            headerComponent.getStyle().set("font-weight", "700");
            add(headerComponent);
        }

        if (description != null) {
            descriptionSpan = new Span(description);
            descriptionSpan.setWidthFull();
            descriptionSpan.addClassName("less-contrast");
            add(descriptionSpan);
        }
        
        // With no engine the screen is always editable. With an engine, it is read-only unless the
        // user has the "Create/Edit/Delete Configuration" write privilege.
        this.readOnly = controller.getSymmetricEngine() != null && 
                !controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Configuration");
        // Read once here, so later changes on the canvas don't reach a screen that already exists.
        this.errorMessageVisible = canvas.isSidebarErrorMessageVisible();
    }

    @Override
    public void onAttach(AttachEvent event) {
        // Runs on every attach, so going back to a screen marks its step active again. The index
        // comes from the subclass.
        super.onAttach(event);
        
        // Set the stepper display to this screen
        canvas.getProgressStepper().setStepActive(getProgressStepperIndex());
    }

    @Override
    public boolean isPreviousVisible() {
        // By default, show the previous button
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        // By default, don't show the finish button
        return false;
    }

    @Override
    public void addComponentsToFooter(HorizontalLayout footer) {
        // By default do nothing
    }

    @Override
    public boolean last() {
        // By default, this is the last screen
        return true;
    }

    @Override
    public void onCloseIconClick() {
        // By default, close the sidebar when clicking the close icon
        canvas.closeSidebarAndClearSelection(false, true);
    }

    @Override
    public void onClose(boolean endpointDeleted, Command callback) {
        // By default, trigger the callback and then redraw the diagram
        if (callback != null) {
            // The callback runs before the redraw, so the diagram shows whatever the callback
            // changed. A null callback only redraws.
            callback.execute();
        }
        canvas.redrawDiagram();
    }

    @Override
    public String getNextButtonTooltip() {
        return controller.getMessage("Proceed to the next screen");
    }

    @Override
    public String getPreviousButtonTooltip() {
        return controller.getMessage("Go back to the previous screen");
    }

    @Override
    public String getCloseIconTooltip() {
        return controller.getMessage("Close the sidebar");
    }
    
}
