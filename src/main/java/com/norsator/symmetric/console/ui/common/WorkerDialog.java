/*
 * Modal dialog that shows a spinner or progress bar while a Worker computes a result and then
 * applies it to the UI. show opens the dialog and queues a listener on BackgroundRefresherService.
 * doWork runs in the background callback and doUI runs in the UI callback, after which the dialog
 * closes. On error, a notification appears and the dialog closes. updateProgress lets the work
 * report progress while it runs.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.ui.BackgroundRefresherService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic vaadin dialog that can be used to perform work in the background.
 */
public class WorkerDialog<T> extends Dialog {

    private static final long serialVersionUID = 1L;

    final static Logger logger = LoggerFactory.getLogger(WorkerDialog.class);

    /**
     * Interface to decouple the UI from the work being performed on the UI.
     */
    public static interface Worker<T> {

        /**
         * The work to be performed in the background. The result of this execution is handed to the implemenation of doUI.
         *
         * @return an object call containing the data
         */
        public abstract T doWork();

        /**
         * Update the actual UI.
         *
         * @param result the object returned after the work has completed
         */
        public abstract void doUI(T result);
    }

    Worker<T> worker;

    /**
     * May be null in subclasses that override show, as NoHangupWorkerDialog does.
     */
    BackgroundRefresherService backgroundService;

    /**
     * When null, errors show the generic error notification instead.
     */
    String failureMessage;
    
    /**
     * Both are created only when showProgressBar is true; otherwise they stay null and
     * updateProgress must not be called.
     */
    Span percentComplete;
    
    ProgressBar progressBar;
    
    /**
     * Construct a dialog with a spinning icon and a dismiss button.
     */
    public WorkerDialog(String caption, Worker<T> worker, BackgroundRefresherService backgroundService) {
        // Defaults are no failure message, a dismiss button, and a spinner instead of a progress
        // bar.
        this(caption, worker, backgroundService, null, true, false);
    }

    /**
     * Construct a dialog with a spinning icon and a dismiss button.
     */
    public WorkerDialog(String caption, Worker<T> worker, BackgroundRefresherService backgroundService, String failureMessage) {
        this(caption, worker, backgroundService, failureMessage, true, false);
    }

    /**
     * Construct a dialog showing either a spinning icon or a progress bar.
     */
    public WorkerDialog(String caption, Worker<T> worker, BackgroundRefresherService backgroundService, String failureMessage,
            boolean showDismissButton, boolean showProgressBar) {
        // Every shorter constructor ends in the seven-argument one with a null description.
        this(caption, null, worker, backgroundService, failureMessage, showDismissButton, showProgressBar);
    }

    public WorkerDialog(String caption, String description, Worker<T> worker, BackgroundRefresherService backgroundService, String failureMessage,
            boolean showDismissButton, boolean showProgressBar) {
        this.backgroundService = backgroundService;
        this.worker = worker;
        this.failureMessage = failureMessage;

        this.setWidth("400px");
        this.setHeight("230px");
        this.setModal(true);
        this.setHeaderTitle("Working...");

        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        this.add(content);

        HorizontalLayout middle = new HorizontalLayout();
        middle.setSizeFull();
        // setSizeFull set width to 100%, and clearing it here leaves the row full height but sized
        // to its content horizontally.
        middle.setWidth(null);
        middle.setSpacing(true);
        middle.setMargin(true);
        // Spinner mode puts the icon before the caption. Progress mode puts the caption first,
        // expanded to take spare width, then the percentage text and the bar.
        if (!showProgressBar) {
            Component imageIcon = ButtonFactory.getSpinnerIcon("24px", "inherit");
            middle.add(imageIcon);
            
            if (StringUtils.isNotBlank(caption)) {
                Span span = new Span(caption);
                middle.add(span);
            }
        } else {
            
            if (StringUtils.isNotBlank(caption)) {
                Span span = new Span(caption);
                middle.addAndExpand(span);
            }

            percentComplete = new Span("0%");
            progressBar = new ProgressBar();
            progressBar.getStyle().set("width", "initial");
            progressBar.getStyle().set("min-width", "120px");
            progressBar.setValue(0);
            middle.add(percentComplete, progressBar);
            middle.getStyle().set("margin-left", "0");
        }        
        content.addAndExpand(middle);
        content.setHeight("45%");
        
        
        // Added to the dialog itself, below the content layout rather than inside it.
        if (StringUtils.isNotBlank(description)) {
            Span descriptionSpan = new Span(description);
            descriptionSpan.getStyle().set("font-size", "var(--lumo-font-size-s)").
                    set("display", "block").set("margin-top", "30px");
            add(descriptionSpan);
        }

        // With a dismiss button, Enter or a click closes the dialog, but the queued work is not
        // cancelled, and its UI callback still runs doUI. Without one, Esc and outside clicks are
        // disabled, so only the callbacks in show close the dialog.
        if (showDismissButton) {
            Button dismiss = new Button("Dismiss");
            dismiss.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            dismiss.addClickShortcut(Key.ENTER);
            // The intersection cast makes the lambda Serializable, as Vaadin session state may be
            // serialized; the same applies to the Command lambdas below.
            dismiss.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event->this.close());
            this.getFooter().add(dismiss);
        } else {
            this.setCloseOnEsc(false);
            this.setCloseOnOutsideClick(false);
        }
    }

    /**
     * Call this method to queue up the work to be done in the background, and then on the UI.
     */
    public void show() {
        this.open();
        backgroundService.queueRefresh(new BackgroundRefreshListener<T>() {
            @Override
            public T onBackgroundDataRefresh(ISymmetricEngine engine) {
                return worker.doWork();
            }

            @Override
            public void onBackgroundUIRefresh(T result) {
                // doUI runs before the close, so its UI changes happen while the dialog is still
                // open.
                worker.doUI(result);
                Optional<UI> ui = getUI();
                if (ui.isPresent()) {
                    ButtonFactory.securelyAccessUI(ui.get(), (Command & Serializable) ()->close());
                }
                close();
            }

            @Override
            public void onUIError(Throwable ex) {
                // Errors notify the user and close the dialog only if it is still attached.
                if (failureMessage != null) {
                    CommonUiUtils.notify(failureMessage);
                } else {
                    CommonUiUtils.notifyError();
                }
                Optional<UI> ui = getUI();
                if (ui.isPresent()) {
                    ButtonFactory.securelyAccessUI(ui.get(), (Command & Serializable) ()->close());
                }
            }
        });
    }
    
    public void updateProgress(int stepNumber, int totalSteps) {
        // Prefers the bar's own UI. If the bar is detached, it falls back to the current thread's
        // UI, and when neither exists the update is dropped.
        UI ui = progressBar.getUI().orElse(UI.getCurrent());
        if (ui != null) {
            // The ratio is capped at 0.99, so the bar never reads complete from progress alone.
            // For example, 3 of 4 gives 0.75 and "75%", while 4 of 4 gives 0.99 and "99%". A
            // positive step with totalSteps 0 divides to infinity and is capped the same way.
            float value = (float)stepNumber/(float)totalSteps;
            value = Math.min(value, 0.99f);
            final float newValue = value;
            // ui.access takes the session lock, so the bar and label can be updated from a
            // background thread. The value is copied to a final local for the lambda.
            ui.access((Command & Serializable) ()->{
                progressBar.setValue(newValue);
                percentComplete.setText(Math.round(newValue * 100.0f)+"%");
            });
        }
    }

}
