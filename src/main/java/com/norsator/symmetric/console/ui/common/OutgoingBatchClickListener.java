/*
 * Click handler that navigates to the Outgoing Batches screen under Manage, passing the stored
 * load id.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;

/**
 * Typed on ClickEvent<?>, so unlike the incoming listener it can be attached to any clickable
 * component, and it closes no dialog.
 */
public class OutgoingBatchClickListener implements ComponentEventListener<ClickEvent<?>> {
    
    private static final long serialVersionUID = 1L;

    String loadId;
    ConsoleController controller;

    public OutgoingBatchClickListener(ConsoleController controller, String loadId) {
        this.loadId = loadId;
        this.controller = controller;
    }

    @Override
    public void onComponentEvent(ClickEvent<?> event) {       
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"),
                loadId);            
    }
}
