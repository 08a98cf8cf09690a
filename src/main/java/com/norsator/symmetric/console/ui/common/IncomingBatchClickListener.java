/*
 * Button click handler that first closes an optional dialog and then navigates to the Incoming
 * Batches screen under the Manage menu, passing the stored batch id.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

public class IncomingBatchClickListener implements ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;

    String nodeBatchId;
    ConsoleController controller;
    /**
     * Null when built with the two-argument constructor; a click then only navigates.
     */
    Dialog closeWindow;



    public IncomingBatchClickListener(ConsoleController controller, String nodeBatchId) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
    }

    public IncomingBatchClickListener(ConsoleController controller, String nodeBatchId,
            Dialog closeWindow) {
        this.nodeBatchId = nodeBatchId;
        this.controller = controller;
        this.closeWindow = closeWindow;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        if (closeWindow != null) {
            closeWindow.close();
        }

        // Both view labels go through getMessage, so the controller receives localized names.
        // nodeBatchId is passed as the single view parameter.
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"),
                nodeBatchId);

    }

}
