/*
 * Extends an editable text field with a row of before and after change markers. Six flags record
 * insert, update and delete for each side, and buildChangeIndicator turns the flags that are set
 * into spans next to the edit button. The mark methods only store flags, so a change shows only
 * after update rebuilds the layout.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class ChangeIndicatorField extends EditableTextField {

    private static final long serialVersionUID = 1L;

    private boolean isBInsert = false;

    private boolean isBUpdate = false;

    private boolean isBDelete = false;

    private boolean isAInsert = false;

    private boolean isAUpdate = false;

    private boolean isADelete = false;
    
    public ChangeIndicatorField(String name) {
        super(name);
    }

    public void markBInsert(boolean mark) {
        isBInsert = mark;
    }

    public void markBUpdate(boolean mark) {
        isBUpdate = mark;
    }

    public void markBDelete(boolean mark) {
        isBDelete = mark;
    }

    public void markAInsert(boolean mark) {
        isAInsert = mark;
    }

    public void markAUpdate(boolean mark) {
        isAUpdate = mark;
    }

    public void markADelete(boolean mark) {
        isADelete = mark;
    }
    
    @Override
    protected void init(String name) {
        button.setClassName("edit-button-text-field");
        layout = new HorizontalLayout();
        layout.add(button);
        buildChangeIndicator(layout);
        add(layout);
    }

    @Override
    public void update() {
        // Assumes the first child is the horizontal layout that init added; clearing it and
        // re-adding the button first keeps the button ahead of the markers.
        HorizontalLayout layout = (HorizontalLayout) this.getChildren().iterator().next();
        layout.removeAll();
        layout.add(button);
        buildChangeIndicator(layout);
    }
    
    private void buildChangeIndicator(HorizontalLayout layout) {
        HorizontalLayout indicators = new HorizontalLayout();
        Span before = new Span("Before:");
        Span after = new Span("After:");
        // The letters are taken from "IUD" by position: index 0 gives I, 1 gives U, and the rest
        // gives D, for insert, update and delete.
        Span bI = new Span("IUD".substring(0, 1));
        Span bU = new Span("IUD".substring(1, 2));
        Span bD = new Span("IUD".substring(2));
        Span aI = new Span("IUD".substring(0, 1));
        Span aU = new Span("IUD".substring(1, 2));
        Span aD = new Span("IUD".substring(2));
        // A side's heading is added only when at least one of its flags is set; for example, with
        // only isAUpdate set the row is "After:" then "U", with no "Before:".
        if (isBInsert || isBUpdate || isBDelete) {
            indicators.add(before);
        }
        if (isBInsert) {
            indicators.add(bI);
        }
        if (isBUpdate) {
            indicators.add(bU);
        }
        if (isBDelete) {
            indicators.add(bD);
        }
        if (isAInsert || isAUpdate || isADelete) {
            indicators.add(after);
        }
        if (isAInsert) {
            indicators.add(aI);
        }
        if (isAUpdate) {
            indicators.add(aU);
        }
        if (isADelete) {
            indicators.add(aD);
        }
        layout.add(indicators);
    }
    
}
