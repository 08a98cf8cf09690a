/*
 * Shows a static notice that the web console is disabled on this node, with the parameter to set
 * to true, inside a scrollable bubble at three quarters of the width. Every ConsoleView callback
 * does nothing or returns a fixed value. onExit always returns true, so navigating away is never
 * held back.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class ConsoleDisabledScroller extends Scroller implements ConsoleView {

    private static final long serialVersionUID = 1L;

    protected ConsoleController consoleController;

    public ConsoleDisabledScroller(ConsoleController consoleController) {

        // The "bubble" class and 75% width apply to the scroller itself; the texts sit in a
        // margin-free vertical layout inside it.
        addClassName("bubble");
        setWidth("75%");

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setMargin(false);

        setContent(verticalLayout);

        Span message = new Span(consoleController.getMessage("Web Console Disabled"));
        verticalLayout.add(message);

        Span description = new Span(
            consoleController.getMessage("The web based console has been disabled on this node.  To enable, set the following parameter to true."));
        verticalLayout.add(description);

        // The parameter name goes through getMessage like the other texts. It is shown as a
        // full-width heading centered in the layout.
        H3 param = new H3(consoleController.getMessage("console.web.enabled"));
        param.addClassName("color");
        param.setWidthFull();
        verticalLayout.add(param);
        verticalLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, param);
    }

    @Override
    public void init() {
    }

    @Override
    public void onRefresh(Object... params) {
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDocAnchor() {
        return null;
    }
}
