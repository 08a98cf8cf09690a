/*
 * A vertical layout wrapping one span styled "badge" plus "badge-" and the lowercased type name,
 * for example WARNING gives "badge-warning"; setValue and getValue write and read the span's text.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class BadgeLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;
    
    public static enum BadgeType { ERROR, WARNING, INFO, SUCCESS };
    
    Span span = new Span();
    
    public BadgeLayout(BadgeType type) {
        span.addClassName("badge");
        span.addClassName("badge-" + type.name().toLowerCase());
        add(span);
    }
    
    public void setValue(String newStringValue) {
        span.setText(newStringValue);
    }
    
    public String getValue() {
        return span.getText();
    }
    
}
