/*
 * Shows a string as a tag: a close-icon button followed by a vertically centred label. The button
 * does nothing by itself; callers attach behaviour through addButtonClickListener and read the
 * tag's text back with getValue.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class TagLayout extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    private Button closeButton;

    /**
     * Fixed at construction; the label shows the same text but is not linked to this field
     * afterwards.
     */
    private String value;

    public TagLayout(String value) {
        this.value = value;
        this.closeButton = new Button();

        this.setClassName("tag_layout");

        closeButton.setIcon(new Icon(VaadinIcon.CLOSE_CIRCLE));
        closeButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_CONTRAST, ButtonVariant.LUMO_TERTIARY);

        this.add(closeButton);

        Span span = new Span(value);
        span.setClassName("tag_label");
        add(span);

        this.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, span);
    }

    /**
     * Each call adds another listener; clicking does not remove the tag unless a listener does so.
     */
    public void addButtonClickListener(ComponentEventListener<ClickEvent<Button>> listener) {
        this.closeButton.addClickListener(listener);
    }

    public String getValue() {
        return value;
    }

}
