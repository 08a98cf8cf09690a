/*
 * Shows a dialog that asks for a user id and password to authorize node registration. Cancel, or
 * the Escape key, just closes it. Login closes the dialog, then logs the attempt with the user id
 * and client IP address, and calls authorize with the typed credentials only when the user id is
 * not blank.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRegistrationLoginDialog extends BaseDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Used only to record authorization attempts from the Login handler.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    public NodeRegistrationLoginDialog(ConsoleController controller) {
        super(controller, "Authorization Needed");
        this.setWidth("400px");
        this.setResizable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");
        Span introSpan = new Span("Authorize node registration");
        layout.add(introSpan);

        this.setWidth("300px");
        final TextField userField = new TextField(controller.getMessage("User Id"));
        userField.setWidthFull();
        layout.add(userField);

        final String passwordCaption = controller.getMessage("Password");
        final PasswordField passwordField = new PasswordField(passwordCaption);
        passwordField.setWidthFull();
        layout.add(passwordField);

        // now give us some buttons
        Button cancelButton = new Button("Cancel",
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            close();
        });
        // Escape triggers the same close as clicking Cancel.
        cancelButton.addClickShortcut(Key.ESCAPE);

        final Button loginButton = ButtonFactory.createPrimaryButton(
                controller.getMessage("Login"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The dialog closes before its fields are read; the field components still hold their
            // values after closing.
            close();
            // The address comes from the browser details of the current Vaadin session, which the
            // click handler runs within.
            String ip = VaadinSession.getCurrent().getBrowser().getAddress();
            String userId = userField.getValue();
            // A null, empty or whitespace-only user id skips both the log line and authorize, and
            // because the dialog is already closed nothing tells the user.
            if (!(userId == null || userId.trim().equals(""))) {
                log.info("Attempting to authorize registration by user " + userId + " from " + ip);
                authorize(userId, passwordField.getValue());
            }
        });

        this.getFooter().add(cancelButton, loginButton);
        this.addAndExpand(layout);

        // Puts the cursor in the user id field when the dialog appears.
        userField.focus();

    }

    public void authorize(String userId, String password) {
    }
}
