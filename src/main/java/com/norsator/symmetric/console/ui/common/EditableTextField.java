/*
 * A form field that keeps its string value in a private field and shows only an Edit button inside
 * a horizontal layout, with no input of its own. Click listeners and the caption go to that
 * button, and styles go to the layout. The value comes in through setPresentationValue and goes
 * out through getValue and generateModelValue.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.shared.Registration;

public class EditableTextField extends CustomField<String> implements HasStyle {

    private static final long serialVersionUID = 1L;
    protected HorizontalLayout layout;
    protected Button button = new Button("Edit");
    private String value;

    public EditableTextField(String name) {
        if (name != null) {
            this.setLabel(name);
        }
        this.setValue(null);
        init(name);
    }

    /**
     * Runs from the constructor, so an override executes before the subclass's own field
     * initializers have run.
     */
    protected void init(String name) {
        button.setClassName("edit-button-text-field");
        layout = new HorizontalLayout();
        layout.add(button);
        this.add(layout);
    }

    public void update() {
        // Intentionally does nothing.
    }

    /**
     * Add a click listener for the button click. The button is the event source
     */
    public Registration addClickListener(ComponentEventListener<ClickEvent<Button>> listener) {
        return button.addClickListener(listener);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Style getStyle() {
        // Styles go to the inner layout, which init must have created first.
        return layout.getStyle();
    }

    public void setButtonCaption(String caption) {
        button.setText(caption);
    }

    @Override
    protected String generateModelValue() {
        return value;
    }

    @Override
    protected void setPresentationValue(String newPresentationValue) {
        value = newPresentationValue;
    }
}
