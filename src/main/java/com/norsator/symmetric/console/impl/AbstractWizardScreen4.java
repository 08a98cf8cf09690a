/*
 * Supplies a base screen for the load-data wizard: a full-size vertical layout with an optional
 * localized subheader and description, plus defaults for the WizardScreen3 queries it overrides.
 * By default the Finish, Previous and Next buttons are hidden and disabled, and the screen is
 * neither displayable nor refreshable. Subclasses override those defaults and reach the shared
 * LoadDataWizardModel through properties and the engine through controller. Two helpers read that
 * model and engine: one decides whether a full load targets an older installation, and the other
 * lists active trigger histories for user tables only.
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
import org.norsator.symmetric.Version;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWizardScreen4 extends VerticalLayout implements
        WizardScreen3 {
    private static final long serialVersionUID = 1L;
    final protected Logger log = LoggerFactory.getLogger(getClass());
    private LoadDataWizard wizard;
    protected ConsoleController controller;
    protected LoadDataWizardModel properties;

    /**
     * A null titleKey or descriptionKey adds nothing. A blank descriptionKey still adds a Label,
     * but with empty text and no message lookup; any other key is translated through
     * controller.getMessage.
     */
    public AbstractWizardScreen4(LoadDataWizard wizard,
            ConsoleController controller, String titleKey, String descriptionKey,LoadDataWizardModel properties) {
        this.controller = controller;
        this.wizard = wizard;
        setSpacing(true);
        getStyle().set("margin", "0");
        getStyle().set("padding-bottom", "0");
        setSizeFull();
        if (titleKey != null) {
            add(ButtonFactory.createSubHeader(controller, titleKey));
        }
        if (descriptionKey != null) {
            add(new Label(StringUtils.isBlank(descriptionKey) ? "" :
                    controller.getMessage(descriptionKey)));
        }
        this.properties = properties;
    }

    public LoadDataWizard getWizard() {
        return wizard;
    }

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
    public boolean isDisplayable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public boolean finish() {
        return false;
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    /**
     * By default no following screen is named.
     */
    @Override
    public WizardScreen3 nextScreen() {
        return null;
    }

    @Override
    public void setInError(boolean isPreviousScreen) {
    }

    /**
     * Returns true only when all three hold: the load is full (a null fullLoad counts as full),
     * the only target node is this engine's own identity, and at least one source node's version
     * is reported by Version.isOlderMinorVersion as older than 3.8. Example: targets [identity]
     * with sources at 3.7 and 3.9 gives true at the first source and stops there. Two targets give
     * false without looking at any source.
     */
    public boolean isLegacyInstallation() {
        boolean isLegacy = false;
        if (properties.getFullLoad() == null || properties.getFullLoad()) {
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            // The size check comes first, so get(0) is reached only on a one-element list.
            if (properties.getTargetNodes().size() == 1 &&
                    properties.getTargetNodes().get(0).equals(identity)) {
                for (Node node : properties.getSourceNodes()) {
                    if (Version.isOlderMinorVersion(node.getSymmetricVersion(), "3.8")) {
                        isLegacy = true;
                        break;
                    }
                }
            }
        }
        return isLegacy;
    }

    /**
     * Returns the active trigger histories minus those whose source table is one of the engine's
     * own tables, as listed by TableConstants for the configured table prefix.
     */
    protected List<TriggerHistory> getUserTriggerHistories() {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        boolean ignoreCase = controller.getSymmetricEngine().getParameterService()
                .is("db.metadata.ignore.case");
        Set<String> symTables = TableConstants.getTables(controller.getSymmetricEngine()
                .getParameterService().getTablePrefix());
        // Copies the service's result into a new list, so the removals below do not touch the
        // service's own list.
        List<TriggerHistory> histories = new ArrayList<TriggerHistory>(triggerRouterService
                .getActiveTriggerHistories());
        for (Iterator<TriggerHistory> iter = histories.iterator(); iter.hasNext();) {
            TriggerHistory hist = iter.next();
            for (String symTable : symTables) {
                // Because && binds tighter than ||, the case-insensitive comparison applies only
                // when db.metadata.ignore.case is set. Otherwise the names must match exactly.
                if (hist.getSourceTableName().equals(symTable) ||
                        ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable)) {
                    iter.remove();
                    // Stops after the first match, because a second iter.remove() on the same
                    // element would throw IllegalStateException.
                    break;
                }
            }
        }
        return histories;
    }
}
