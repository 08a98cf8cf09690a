/*
 * Modal password prompt that re-checks the current console user's password before a sensitive
 * action goes ahead. The constructor builds the field and buttons and sets the page title, which
 * an opened-change listener clears once the dialog closes. Submit (or Enter) calls authorize,
 * which checks the typed password through UserAuthenticationInternal for the controller's user and
 * engine. Success sets the authenticated flag, runs the onAuthorized hook that callers override,
 * then closes the dialog. A disabled account also ends the whole Vaadin session, and while a
 * result notification is shown the Escape shortcut is taken off the cancel button.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    private PasswordField passwordField;
    private Button cancelButton;
    private ShortcutRegistration escapeShortcut;
    private ConsoleUser consoleUser;
    VaadinSession session;
    private ConsoleController controller;
    /**
     * Stays false until authorize reaches its success branch; nothing in this class sets it back
     * to false.
     */
    private boolean authenticated = false;

    public AuthorizationDialog(LoginListener loginListener, ConsoleController controller) {
        // The user to verify is captured once here, from the controller at construction.
        this.consoleUser = controller.getConsoleUser();
        this.controller = controller;

        setWidth("400px");
        setResizable(false);
        setCloseOnOutsideClick(false);
        controller.setPageTitle("SymmetricDS Pro Authorization");
        // Clears the title set above whenever the dialog closes, whether by success, cancel or
        // Escape.
        addOpenedChangeListener((ComponentEventListener<OpenedChangeEvent> & Serializable) ev -> {
            if (!ev.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        session = VaadinSession.getCurrent();
        setHeaderTitle("SymmetricDS Pro Authorization");

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);

        layout.setSpacing(true);

        setWidth("300px");

        Span introSpan = new Span("Please enter your password to authorize this action.");
        introSpan.setWidthFull();
        layout.add(introSpan);

        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidthFull();
        layout.add(passwordField);

        Button loginButton = ButtonFactory.createPrimaryButton(
                controller.getMessage("Submit"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> authorize(
                        passwordField.getValue()));

        cancelButton = new Button(controller.getMessage("Cancel"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onCancel());
        // The registration is kept so updateEscapeShortcut can remove it and add it back later.
        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        loginButton.addClickShortcut(Key.ENTER);

        getFooter().add(cancelButton, loginButton);
        add(layout);
    }

    public final void openModal(final boolean modal) {
        setModal(modal);
        open();
    }

    public final boolean isAuthenticated() {
        return authenticated;
    }

    public void onAuthorized() {
        // override this
    }

    /**
     * The password checked is read from passwordField at the time of the call.
     */
    public void authorize(String verificationCode) {
        String password = null;
        if (passwordField.getValue() != null) {
            password = passwordField.getValue();
        }

        IConsoleUserAuthentication authenticationMethod = new UserAuthenticationInternal();
        // Only DISABLED and INVALID are handled as failures; any other status falls to the else
        // branch and counts as success.
        IConsoleUserAuthentication.AuthenticationStatus status = authenticationMethod.authenticate(consoleUser.getUserId(),
                password, controller.getSymmetricEngine());

        if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.DISABLED)) {
            // The callback passes the negation of its flag to updateEscapeShortcut, so a true flag
            // removes the Escape shortcut and a false flag restores it.
            CommonUiUtils.notify(
                    String.format(
                            "User '%s' has been disabled.  Please contact an admin to reset your password.",
                            consoleUser.getUserId()),
                    opened -> updateEscapeShortcut(!opened));
            // A disabled user loses the whole Vaadin session, not just this dialog.
            closeSession();
        } else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.INVALID)) {
            // On a wrong password the dialog stays open so the user can try again.
            CommonUiUtils.notify("Password Invalid",
                    opened -> updateEscapeShortcut(!opened));
        } else {
            // Set before onAuthorized so an override already sees isAuthenticated return true;
            // close runs after the hook and so also triggers the page-title reset.
            authenticated = true;
            onAuthorized();
            this.close();
        }
    }

    protected void onCancel() {
        this.close();
    }

    protected void closeSession() {
        VaadinSession.getCurrent().close();
    }

    // The escape shortcut is suspended while a notification is open
    private void updateEscapeShortcut(boolean enabled) {
        // Both branches check the stored registration, so repeated calls with the same flag
        // neither add a second Escape shortcut nor remove one twice.
        if (enabled && escapeShortcut == null) {
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enabled && escapeShortcut != null) {
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }

}
