/*
 * Handles a button click by navigating the console to the Outgoing Batches view under Manage and
 * passing the stored node batch id; if a dialog was given at construction, it is closed first.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

public class GoToOutgoingBatchesListener implements ComponentEventListener<ClickEvent<Button>> {
    
    private static final long serialVersionUID = 1L;

    String nodeBatchId;
    ConsoleController controller;
    Dialog closeDialog;
    
    public GoToOutgoingBatchesListener(ConsoleController controller, String nodeBatchId) {
        super();
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
    }
    
    /**
     * Use this form when the button sits inside a dialog. The two-argument constructor leaves
     * closeDialog null, so a click then only navigates.
     */
    public GoToOutgoingBatchesListener(ConsoleController controller, String nodeBatchId, Dialog closeDialog) {
        super();
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
        this.closeDialog = closeDialog;
    }
    
    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        if (closeDialog != null) {
            closeDialog.close();
        }
        // Both view names go through controller.getMessage before being passed to goToView, and
        // nodeBatchId travels along as the view's argument.
        controller.goToView(controller.getMessage("Manage"),
                            controller.getMessage("Outgoing Batches"),
                            nodeBatchId);
    }

}
