/*
 * Shows a message in a resizable dialog of 600 by 400 pixels. The title comes from titleKey and
 * titleObj through the controller, the text fills a read-only text area, and the footer holds only
 * a close button.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import org.norsator.vaadin.ui.common.ResizableDialog;

public class MessageDialog extends ResizableDialog {
    
    private static final long serialVersionUID = 1L;

    public MessageDialog(ConsoleController controller, String titleKey, Object titleObj, String message) {
        super(controller.getMessage(titleKey, titleObj));
        setWidth("600px");
        setHeight("400px");
        innerContent.setClassName("dialog-content");
        
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        
        TextArea messageLabel = new TextArea();
        messageLabel.setValue(message);
        messageLabel.setSizeFull();
        // The area is read-only rather than disabled, so the message cannot be edited but can
        // still be selected and copied.
        messageLabel.setReadOnly(true);
        messageLabel.setSizeFull();
        layout.add(messageLabel);
        
        add(layout, 1);
        
        buildButtonFooter(buildCloseButton());
    }
}
