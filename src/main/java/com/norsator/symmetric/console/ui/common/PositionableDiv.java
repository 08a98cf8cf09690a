/*
 * A Div marked with the "positionable" CSS class whose top and left offsets are set from raw CSS
 * length strings.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Div;

public class PositionableDiv extends Div {
    private static final long serialVersionUID = 1L;

    public PositionableDiv() {
        addClassName("positionable");
    }

    public void setTop(String top) {
        getStyle().set("top", top);
    }
    
    public void setLeft(String left) {
        getStyle().set("left", left);
    }

}
