/*
 * Base wizard screen laid out as a full-size vertical column. The constructor stores the
 * controller and context, then adds an optional heading and description whose text comes from the
 * controller's messages. Every WizardScreen hook has a permissive default: back, next, finish and
 * cancel are allowed, and nothing is disabled, hidden, skippable or loading. There is also no
 * parent step, so a subclass overrides only the checks it needs. The owning AddTablesWizard is not
 * set by the constructor and stays null until setWindow is called.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWizardScreen2 extends VerticalLayout implements WizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * getClass() is resolved at runtime, so log entries carry the concrete subclass name rather
     * than this abstract class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected WizardContext context;
    
    private AddTablesWizard window;
    
    protected Span header;

    /**
     * The controller is assigned before addHeaders runs because header text is looked up through
     * it; calling addHeaders first would fail on a null controller.
     */
    public AbstractWizardScreen2(ConsoleController controller, WizardContext context,
            String headerKey, String descriptionKey) {
    	this.controller = controller;
        this.context = context;
        
        setSpacing(true);
        setSizeFull();
        addHeaders(headerKey, descriptionKey);
    }

    /**
     * Both keys are optional: a null or empty key adds nothing, so two empty keys give a screen
     * with no header text. The description uses the same sub-header styling as the heading but is
     * not kept in a field.
     */
    public void addHeaders(String headerKey, String descriptionKey) {
        if (headerKey != null && headerKey.length() > 0) {
            // The header is kept in a field so subclasses can reach it later; it stays null when
            // no headerKey is given.
            header = ButtonFactory.createSubHeader(controller, controller.getMessage(headerKey));
            add(header);
        }
        
        if (descriptionKey != null && descriptionKey.length() > 0) {
            Span description = ButtonFactory.createSubHeader(controller, controller.getMessage(descriptionKey));
            add(description);
        }
    }

    @Override
    public void configureButtons(Button nextButton, Button lastButton, Button finishButton, Upload upload) {
        ;// no-op
    }

    @Override
    public boolean isBackDisabled() {
        return false;
    }

    @Override
    public boolean isNextDisabled() {
        return false;
    }

    @Override
    public void onShow() {
        ;// no-op
    }
    
    @Override
    public boolean isFinishDisabled() {
        return false;
    }
    
    @Override
    public boolean isCancelDisabled() {
        return false;
    }
    
    @Override
    public void onEnter() {
        ;// no-op
    }    

    @Override
    public void onLeave() {
        ;// no-op
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean canGoNext() {
        return true;
    }

    @Override
    public boolean canFinish() {
        return true;
    }

    @Override
    public boolean canCancel() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return false;
    }
    
    @Override
    public boolean isRequired() {
        return true;
    }
    
    
    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public WizardScreen getParentStep() {
        // Returns null, so callers must handle a step that has no parent.
        return null;
    }

    @Override
    public boolean isReloadStep() {
        return false;
    }

    /**
     * Extra args are passed through unchanged, so placeholder formatting follows the controller's
     * message lookup.
     */
    protected String getMessage(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

	/**
	 * Null until setWindow has been called, since the constructor never sets it.
	 */
	public AddTablesWizard getWindow() {
		return window;
	}

	public void setWindow(AddTablesWizard window) {
		this.window = window;
	}

}
