package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.impl.DeployWizard;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.dialog.Dialog;

import java.io.Serializable;

/**
 * Worker that creates the {@link DeployWizard} in doWork and opens it in
 * doUI.
 */
class DeployWizardWorker implements WorkerDialog.Worker<Void> {
    
    final ConsoleController controller;
    final ConfigCanvas canvas;
    
    DeployWizardWorker(final ConfigCanvas canvas, final ConsoleController controller) {
        this.canvas = canvas;
        this.controller = controller;
    }
    
    @Override
    public Void doWork() {
        // doUI depends on this field, so doWork must run first. Each run replaces any previous
        // wizard and adds a fresh listener to it.
        this.canvas.deployWizard = new DeployWizard(controller, canvas);
        canvas.deployWizard.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> {
            if (!e.isOpened()) {
                // Add the option to run it again once the wizard is closed
                canvas.deployButton.setEnabled(true);
            }
        });
        
        // There is no result. doUI reads its state from canvas.deployWizard.
        return null;
    }
    
    @Override
    public void doUI(final Void data) {
        // Once it's set up, advance it and open it
        canvas.deployWizard.advance();
        canvas.deployWizard.open();
    }
    
}
