package com.norsator.symmetric.console.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * A screen of the certificate import wizard: a header, an optional description and the content a
 * subclass adds. Next calls advance, which by default moves on to the screen the wizard's flow puts
 * after this one.
 */
public abstract class WizardScreen2 extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected ImportCertWizard wizard;

    protected ConsoleController controller;

    protected ImportCertWizard.ImportCertModel model;

    public WizardScreen2(ImportCertWizard wizard, ConsoleController controller, String title, String description) {
        this(wizard, controller, title);
        if (description != null) {
            Span descriptionSpan = new Span(description);
            descriptionSpan.setWidthFull();
            add(descriptionSpan);
        }
    }

    public WizardScreen2(ImportCertWizard wizard, ConsoleController controller, String header) {
        this.wizard = wizard;
        this.controller = controller;
        this.model = wizard.getModel();
        setPadding(false);
        if (header != null) {
            add(ButtonFactory.createSubHeader(controller, header));
        }
    }

    /**
     * The screen to show next, or null to stay on this one.
     */
    public WizardScreen2 advance() {
        return wizard.nextScreen(this);
    }

    /**
     * The last screen shows Finish instead of Next.
     */
    public boolean isFinishStep() {
        return false;
    }

    /**
     * Called each time the screen is shown.
     */
    public void onShow() {
    }

    /**
     * Whether Next starts enabled when the screen is shown.
     */
    public boolean isNextEnabled() {
        return true;
    }

    /**
     * Called when Back is clicked; false keeps the wizard on this screen.
     */
    public boolean canGoBack() {
        return true;
    }

}
