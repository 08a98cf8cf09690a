package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.util.CustomizableThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs queued work on a thread of its own, so that it goes on when the dialog or view that queued
 * it is closed. The result is handed to the task's UI part inside the controller's UI, as long as
 * that UI is still attached.
 */
public class BackgroundNoHangupService implements IBackgroundNoHangupService, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(BackgroundNoHangupService.class);

    private ISymmetricEngine engine;

    private ExecutorService executor = Executors.newCachedThreadPool(new CustomizableThreadFactory("no-hangup-worker"));

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void queueWork(final BackgroundRefreshListener<? extends Object> task, ConsoleController controller) {
        final BackgroundRefreshListener<Object> work = (BackgroundRefreshListener<Object>) task;
        final UI ui = controller != null ? controller.getUI().orElse(null) : null;
        final ISymmetricEngine workEngine = controller != null && controller.getSymmetricEngine() != null
                ? controller.getSymmetricEngine() : engine;
        executor.submit(() -> {
            try {
                Object result = work.onBackgroundDataRefresh(workEngine);
                access(ui, (Command & Serializable) () -> work.onBackgroundUIRefresh(result));
            } catch (Throwable ex) {
                log.error("Background work failed", ex);
                access(ui, (Command & Serializable) () -> work.onUIError(ex));
            }
        });
    }

    /**
     * Without a UI, as when no screen queued the work, the command runs on the worker thread.
     */
    protected void access(UI ui, Command command) {
        if (ui == null) {
            command.execute();
        } else if (ui.isAttached()) {
            try {
                ui.access(command);
            } catch (UIDetachedException e) {
                log.debug("The UI was detached before the background work finished");
            }
        }
    }

}
