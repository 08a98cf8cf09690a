/*
 * Variant of WorkerDialog that runs its worker through the engine's IBackgroundNoHangupService
 * extension instead of BackgroundRefresherService. The constructor passes null as that service to
 * the parent and looks up the extension from the controller's current engine. show then queues the
 * same work, UI and error callbacks as the parent, and also passes the controller.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Optional;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * A generic vaadin dialog that can be used to perform work in the background.
 */
public class NoHangupWorkerDialog<T> extends WorkerDialog<T> {

    private static final long serialVersionUID = 1L;

    protected ConsoleController controller;

    protected IBackgroundNoHangupService backgroundService;

    public NoHangupWorkerDialog(String caption, Worker<T> worker, ConsoleController controller) {
        super(caption, worker, null);
        this.controller = controller;
        backgroundService = controller.getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IBackgroundNoHangupService.class);
    }

    @Override
    public void show() {
        this.open();
        backgroundService.queueWork(new BackgroundRefreshListener<T>() {
            @Override
            public T onBackgroundDataRefresh(ISymmetricEngine engine) {
                return worker.doWork();
            }

            @Override
            public void onBackgroundUIRefresh(T result) {
                worker.doUI(result);
                Optional<UI> ui = getUI();
                if (ui.isPresent()) {
                    // When the dialog is attached, it is closed through securelyAccessUI. close()
                    // is then also called directly.
                    ButtonFactory.securelyAccessUI(ui.get(), (Command & Serializable) ()->close());
                }
                close();
            }

            @Override
            public void onUIError(Throwable ex) {
                // On error, the dialog is closed only if it is still attached to a UI.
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
        }, controller);
    }

}
