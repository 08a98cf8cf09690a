/*
 * Dialog that lets the current console user change their stored email, gated behind a password
 * re-check. The email field validates as the user types and enables Save only for a valid value
 * that differs, ignoring case, from the stored one. Save opens an AuthorizationDialog whose
 * onAuthorized hook calls back into saveEmail, so the user object is changed and persisted only
 * after the password is confirmed. saveEmail then records a console event against this node's
 * identity, logs the change and closes the dialog.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;

import org.norsator.symmetric.model.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEmailDialog extends BaseDialog{

    private static final long serialVersionUID = 1L;

    public final static String HEALTHY = "healthy";
    public final static String UNHEALTHY = "unhealthy";

    private EmailField emailField;
    /**
     * Passed through unchanged to the AuthorizationDialog created in requestAuthorization.
     */
    private LoginListener loginListener;

    final Logger logger = LoggerFactory.getLogger(getClass());
    private ConsoleUser user;
    private Span messageSpan;
    
    protected Button cancelButton;
    protected Button saveButton;

    ValidationResult validationResult;

    public ChangeEmailDialog(LoginListener loginListener, ConsoleUser user, ConsoleController controller) {
        super(controller, "Edit Email");
        this.loginListener = loginListener;
        this.user = user;

        VerticalLayout layout = new VerticalLayout();
        layout.setPadding(false);
        layout.setSpacing(true);
        layout.setWidth("500px");

        messageSpan = new Span("This will be the new email account for the current user: " + user.getUserId());
        messageSpan.setWidthFull();

        VerticalLayout emailLayout = new VerticalLayout();
        emailLayout.setMargin(false);
        emailLayout.setSizeFull();

        emailLayout.add(messageSpan);

        HorizontalLayout emailFields = new HorizontalLayout();

        emailFields.setSizeFull();
        emailFields.setMargin(false);
        emailFields.setSpacing(false);

        VerticalLayout emailComponents = new VerticalLayout();
        emailComponents.setHeightFull();
        emailComponents.setMargin(false);
        emailFields.add(emailComponents);

        final String emailCaption = controller.getMessage("Email:");
        emailField = new EmailField(emailCaption);

        emailField.setWidthFull();
        emailField.setErrorMessage("Invalid e-mail address");
        emailField.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<EmailField, String>> & Serializable) event -> {
            saveButton.setEnabled(
                    !emailField.isInvalid() && (user.getEmail() == null || !user.getEmail().equalsIgnoreCase(event.getValue())));
        });
        emailField.setValueChangeMode(ValueChangeMode.EAGER);             
        emailComponents.add(emailField);

        Span spacer = new Span();

        emailComponents.add(spacer);

        // Created before the stored email is put into the field, because that setValue fires the
        // listener above, which dereferences saveButton.
        saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save Email"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> requestAuthorization());
        // Enabled at first; if a stored email is loaded next, the listener disables it again
        // because the field then equals the stored value.
        saveButton.setEnabled(true);
        
        // A null or empty stored email leaves the field blank, so Save stays enabled from the line
        // above.
        if(user.getEmail() != null && !user.getEmail().equalsIgnoreCase("")){
            emailField.setValue(user.getEmail());
        }

        cancelButton = new Button(controller.getMessage("Cancel"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onCancel());
        cancelButton.addClickShortcut(Key.ESCAPE);

        emailLayout.add(emailFields);

        layout.add(emailLayout);

        addAndExpand(layout);

        getFooter().add(cancelButton, saveButton);
    }
    
    protected void requestAuthorization() {
        // The anonymous subclass ties the password check to this dialog: saveEmail runs only when
        // authorize reaches its success branch.
        AuthorizationDialog auth = new AuthorizationDialog(loginListener, controller) {
            private static final long serialVersionUID = 1L;

            @Override
            public void onAuthorized() {
                ChangeEmailDialog.this.saveEmail();
            }
        };

        // Opened modal so this email dialog cannot be used until the password check finishes.
        auth.openModal(true);
    }

    protected void saveEmail() {
        // Captured before the setter so the event and the log can show both the old and the new
        // address.
        String oldEmail = user.getEmail();
        user.setEmail(emailField.getValue().toString());

        // Persisted through the console user service before the event is recorded.
        controller.getConsoleUserService().save(user);

        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(user.getUserId(), "Console Email Changed",
                identity.getNodeId(), identity.getNodeId(), null, oldEmail + " to " + emailField.getValue().toString()));

        logger.info("Email changed for " + user.getUserId() + " from " + oldEmail + " to " + emailField.getValue().toString());

        this.close();
    }

    protected void onCancel() {
        this.close();
    }

}
