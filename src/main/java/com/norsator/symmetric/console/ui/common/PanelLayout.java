/*
 * Provides a full-size, unpadded vertical panel with a controller for translated messages and
 * notifications. Only the three-argument constructor, which the two-string one also reaches, adds
 * an optional sub-header and the inner content layout. The other constructors leave content null.
 * The description key is exposed through Describable.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class PanelLayout extends VerticalLayout implements Describable {

    private static final long serialVersionUID = 1L;

    public final Logger log = LoggerFactory.getLogger(getClass());

    public ConsoleController controller = null;

    protected VerticalLayout content;

    protected String descriptionKey;

    /**
     * Leaves controller null, so message and notification can't be used on a panel built this way.
     */
    public PanelLayout() {
        setSizeFull();
        setMargin(false);
        setSpacing(false);
        setPadding(false);
    }

    public PanelLayout(ConsoleController controller) {
        this.controller = controller;
        setSizeFull();
        setMargin(false);
        setSpacing(false);
        setPadding(false);
    }

    public PanelLayout(ConsoleController controller, String titleKey) {
        this(controller, titleKey, null);
    }

    public PanelLayout(ConsoleController controller, String titleKey, String descriptionKey) {
        this(controller);
        this.descriptionKey = descriptionKey;
        if (titleKey != null) {
            add(ButtonFactory.createSubHeader(controller, titleKey));
        }
        content = new VerticalLayout();
        content.setSizeFull();
        content.setMargin(false);
        content.setSpacing(true);
        content.setPadding(false);
        // addAndExpand gives content all the space left under the sub-header.
        addAndExpand(content);
    }

    public void notification(String messageKey, Object... args) {
        CommonUiUtils.notify(controller.getMessage(messageKey, args));
    }

    protected String message(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    public void applicationClosing() {
    }

    @Override
    public String getDescriptionKey() {
        return descriptionKey;
    }

}
