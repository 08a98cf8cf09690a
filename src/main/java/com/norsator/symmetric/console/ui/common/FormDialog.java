/*
 * Builds a form dialog on top of BaseDialog: a field area filled by addComponentsToLayout, then a
 * footer with hook buttons, Cancel, more hook buttons and a primary Apply button. Subclasses
 * override apply to check and save input, and returning false keeps the dialog open.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class FormDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    protected boolean applied = false;

    protected VerticalLayout fieldLayout;

    protected String descriptionKey;

    protected Button cancelButton;

    protected Button applyButton;

    public FormDialog(ConsoleController controller) {
        // Resolves to the varargs constructor with a null title key, so there is no header title
        // and addEnterShortcut is true.
        this(controller, null);
    }

    public FormDialog(ConsoleController controller, String titleKey, Object... values) {
        this(controller, titleKey, null, true, values);
    }

    public FormDialog(ConsoleController controller, String titleKey, String descriptionKey, boolean addEnterShortcut,
            Object... values) {
        super(controller, titleKey, values);
        setSizeUndefined();
        // closed runs each time the dialog stops being open, whether through Cancel, a successful
        // apply or any other close call.
        addOpenedChangeListener((input) -> {
            if (!input.isOpened()) {
                closed();
            }
        });
        this.descriptionKey = descriptionKey;
        fieldLayout = new VerticalLayout();
        fieldLayout.setSpacing(true);
        fieldLayout.setClassName("dialog-content");
        // These hooks run inside the constructor, before a subclass's own field initializers, so
        // overrides must not depend on subclass fields.
        addComponentsToLayout(fieldLayout);
        addButtonsToLeftOfCancel();
        cancelButton = new Button(controller.getMessage("Cancel"), (e -> close()));
        this.getFooter().add(cancelButton);
        addButtonsToRightOfCancel();
        applyButton = ButtonFactory.createPrimaryButton(controller.getMessage("Apply"), e -> {
            if (apply()) {
                close();
            }
        }, addEnterShortcut);
        this.getFooter().add(applyButton);
        addAndExpand(fieldLayout);
    }

    protected void addComponentsToLayout(VerticalLayout layout) {
    }

    protected void addButtonsToLeftOfCancel() {
    }

    protected void addButtonsToRightOfCancel() {
    }
    
    protected void closed() {
    }

    protected boolean apply() {
        applied = true;
        return true;
    }

    protected String getMessage(String key) {
        return controller.getMessage(key);
    }

}
