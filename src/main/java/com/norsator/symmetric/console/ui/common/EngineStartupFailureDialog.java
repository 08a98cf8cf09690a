/*
 * Shows why an engine failed to start, in a fixed-size resizable dialog. Engine name, property
 * file and error message appear as label and value rows, followed by the full stack trace in a
 * scrolling preformatted block. The footer offers restarting the engine through the holder,
 * copying the trace to the clipboard, and closing. The engine name is read once and reused by the
 * restart action.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Pre;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;

import java.io.Serializable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class EngineStartupFailureDialog extends ResizableDialog {
    private static final long serialVersionUID = 1L;

    public EngineStartupFailureDialog(SymmetricEngineHolder holder, FailedEngineInfo info) {
        super("Engine Startup Failure");
        this.setHeight("700px");
        this.setWidth("800px");
        final String engineName = info.getEngineName();
        HorizontalLayout engineNameLayout = new HorizontalLayout(newSpan("Engine Name:"),
                new Span(engineName));
        add(engineNameLayout);
        HorizontalLayout propertyFileLayout = new HorizontalLayout(newSpan("Property File:"),
                new Span(info.getPropertyFileName()));
        add(propertyFileLayout);
        HorizontalLayout errorMessageLayout = new HorizontalLayout(newSpan("Error Message:"),
                new Span(info.getErrorMessage()));
        add(errorMessageLayout);
        Scroller stackTraceScroller = new Scroller();
        stackTraceScroller.setWidthFull();
        stackTraceScroller.getStyle().set("margin", "16px 0");
        stackTraceScroller.setClassName("thin-border");
        Pre stackTracePre = new Pre();
        // Without an exception the trace block stays empty but is still shown.
        if(info.getException() != null) {
            stackTracePre.setText(ExceptionUtils.getStackTrace(info.getException()));
        }
        stackTracePre.setHeightFull();
        // Letting the block grow to its longest line makes the Scroller scroll sideways instead of
        // clipping the trace.
        stackTracePre.getStyle().set("min-width", "max-content");
        stackTracePre.getStyle().set("margin", "0");
        stackTraceScroller.setContent(stackTracePre);
        add(stackTraceScroller, 1);

        // Restart uses the engine name captured when the dialog was built, then closes the dialog.
        Button restartButton = new Button("Restart Engine", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            holder.restart(engineName);
            this.close();
        });
        
        Button copyButton = new Button("Copy to Clipboard", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Runs in the browser: it selects everything inside the trace block, copies the
            // selection, then clears it so no highlight is left.
            UI.getCurrent().getPage().executeJs(
                    "window.getSelection().selectAllChildren($0);"
                    + "document.execCommand('copy');"
                    + "window.getSelection().removeAllRanges();", stackTracePre);

        });
        buildButtonFooter(restartButton, copyButton, buildCloseButton());
    }

    private Span newSpan(String text) {
        Span span = new Span(text);
        span.setClassName("bold");
        // A fixed width with an equal min-width keeps every label 120px wide, so the value spans
        // line up and the labels never shrink.
        span.setWidth("120px");
        span.getStyle().set("min-width", "120px");
        return span;
    }

}
