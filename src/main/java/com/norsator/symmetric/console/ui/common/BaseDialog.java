/*
 * Builds modal dialogs whose body is one full-size, unpadded vertical layout. The constructors
 * differ only in the header, which gets a translated title, a caller-built layout or nothing.
 * Components passed to add, expand or addAndExpand all go into that inner layout.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class BaseDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    public ConsoleController controller;

    protected VerticalLayout content;

    public BaseDialog(ConsoleController controller, String titleKey, Object... values) {
        this(controller);
        if (titleKey != null) {
            setHeaderTitle(controller.getMessage(titleKey, values));
        }
    }

    public BaseDialog(ConsoleController controller, HorizontalLayout titleLayout) {
        this(controller);
        if (titleLayout != null) {
            this.getHeader().add(titleLayout);
        }
    }

    public BaseDialog(ConsoleController controller) {
        this.controller = controller;
        content = new VerticalLayout();
        content.setSizeFull();
        content.setPadding(false);
        // Calls the superclass add here because the overridden add would put content inside
        // itself.
        super.add(content);
        setModal(true);
        // Escape and outside clicks are turned off, so the dialog closes only through its own
        // controls or a close call.
        setCloseOnEsc(false);
        setCloseOnOutsideClick(false);
        setResizable(false);
    }

    @Override
    public void add(Component... components) {
        content.add(components);
    }

    public void expand(Component ... components) {
        content.expand(components);
    }

    public void addAndExpand(Component... components) {
        content.add(components);
        content.expand(components);
    }

    protected String message(String messageKey) {
        return controller.getMessage(messageKey);
    }

}
