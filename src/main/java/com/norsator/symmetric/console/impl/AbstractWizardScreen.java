/*
 * Base layout for the steps of the compare wizard. The constructor adds an optional sub-header and
 * description, then keeps the wizard, controller and shared CompareWizardContext for subclasses.
 * Every WizardStep callback has a default here: flags return false, getNextScreen returns null and
 * the lifecycle methods do nothing, so a subclass overrides only what it needs.
 * getUserTriggerHistories gives subclasses the engine's active trigger histories, minus those for
 * the engine's own tables.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWizardScreen extends VerticalLayout implements WizardStep {

    private static final long serialVersionUID = 1L;
    
    /**
     * The logger is named after the runtime subclass, because it uses getClass() and not a class
     * literal.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    private CompareWizard wizard;
    protected ConsoleController controller;
    /**
     * Subclasses share this context object with the other steps of the same wizard; the
     * constructor stores it only after the header widgets are added.
     */
    protected CompareWizardContext properties;

    public AbstractWizardScreen(CompareWizard wizard, ConsoleController controller,
            String titleKey, String descriptionKey, CompareWizardContext properties) {
        this.controller = controller;
        this.wizard = wizard;
        setSpacing(true);
        getStyle().set("margin", "0").set("padding-bottom", "0");
        setSizeFull();
        if (titleKey != null) {
            add(ButtonFactory.createSubHeader(controller, titleKey));
        }
        // Only a null key skips the label; a blank but non-null key still adds a Label, with empty
        // text, and no message lookup.
        if (descriptionKey != null) {
            add(new Label(StringUtils.isBlank(descriptionKey) ? "" : controller
                    .getMessage(descriptionKey)));
        }
        this.properties = properties;
    }

    public CompareWizard getWizard() {
        return wizard;
    }

    /**
     * Every flag below returns false and getNextScreen returns null, so a step that overrides
     * nothing reports no enabled or visible button and no following screen.
     */
    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isPreviousVisible() {
        return false;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    @Override
    public boolean isNextVisible() {
        return false;
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public boolean isStartable() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void finish() {
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    @Override
    public WizardStep getNextScreen() {
        return null;
    }

    @Override
    public void setActive(boolean isPreviousScreen) {
    }

    /**
     * The engine's own tables come from TableConstants for the configured table prefix, and each
     * active history whose source table matches one of them is removed.
     */
    protected List<TriggerHistory> getUserTriggerHistories() {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        
        // When true, a history whose source table differs from an engine table only in letter case
        // is dropped too; when false, only exact matches are dropped.
        boolean ignoreCase = controller.getSymmetricEngine().getParameterService().is("db.metadata.ignore.case");
        Set<String> symTables = TableConstants.getTables(controller.getSymmetricEngine().getParameterService().getTablePrefix());
        // Removals happen on this new ArrayList through its iterator, so the list the service
        // returned is not changed.
        List<TriggerHistory> histories = new ArrayList<>(triggerRouterService.getActiveTriggerHistories());        
        // Drop histories of the engine's own tables
        Iterator<TriggerHistory> iter = histories.iterator();
        while (iter.hasNext()) {
            TriggerHistory hist = iter.next();
            for (String symTable : symTables) {
                if (hist.getSourceTableName().equals(symTable) || (ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable))) {
                    iter.remove();
                    // The break is required: after one match the history is gone, and a second
                    // iter.remove() for the same element would throw IllegalStateException.
                    break;
                }
            }
        }
        
        return histories;
    }

}
