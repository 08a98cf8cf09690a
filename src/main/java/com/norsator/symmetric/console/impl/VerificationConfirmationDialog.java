/*
 * Asks for an emailed verification code and checks it against the code and creation time stored on
 * the given ConsoleUser. The forgotPasswordPage flag picks one of two modes. In forgot-password
 * mode, a correct code resets failed attempts and opens ChangePasswordDialog, wrong or expired
 * codes count as failed logins that can disable the user, and the footer links back to
 * LoginDialog. Otherwise, a correct code saves the user and closes, and the footer shows Cancel.
 * Every attempt made with a non-null user ends by saving that user. The Escape shortcut is
 * detached while an error notification is open.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerificationConfirmationDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Selects the mode, both for the footer layout and for what a correct or wrong code does.
     */
    private boolean forgotPasswordPage;

    final Logger log = LoggerFactory.getLogger(getClass());

    private TextField verificationCodeField;

    private Button cancelButton;

    private ShortcutRegistration escapeShortcut;

    /**
     * May be null; in that case every submit reports an incorrect code and nothing is saved.
     */
    private ConsoleUser user;

    private LoginListener loginListener;

    public VerificationConfirmationDialog(LoginListener loginListener, ConsoleController controller,
            ConsoleUser user, boolean forgotPasswordPage) {
        super(controller, "SymmetricDS Pro Verification");
        this.user = user;
        this.loginListener = loginListener;
        this.forgotPasswordPage = forgotPasswordPage;

        this.setWidth("400px");
        this.setResizable(false);
        controller.setPageTitle("SymmetricDS Pro Verification");
        // Clears the page title whenever the dialog closes, whether by submit, cancel, Escape or
        // the back link.
        this.addOpenedChangeListener(event -> {
            if (!event.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");

        Span introSpan = new Span(
                "You should have received an email with a verification code. Please enter that code below.");
        introSpan.setWidthFull();
        layout.add(introSpan);

        verificationCodeField = new TextField(controller.getMessage("Enter Verification Code"));
        verificationCodeField.setWidthFull();
        layout.add(verificationCodeField);
        addAndExpand(layout);

        Button loginButton = ButtonFactory.createPrimaryButton(controller.getMessage("Submit"),
                evt -> verifyCode(verificationCodeField.getValue()));
        Button normalLoginButton =
                ButtonFactory.createLinkButton("Back to Login Prompt", null, evt -> {
                    close();
                    // The back link replaces this dialog with a new login prompt that uses the
                    // same listener.
                    LoginDialog loginDialog = new LoginDialog(loginListener, controller);
                    loginDialog.open();
                });
        cancelButton = new Button(controller.getMessage("Cancel"), evt -> cancel());
        // Kept so that setEscapeShortcutEnabled can remove it and add it again.
        escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        normalLoginButton.setIconAfterText(true);

        this.getFooter().add(loginButton);
        if (forgotPasswordPage) {
            // An automatic right margin pushes this button to the left edge of the footer, away
            // from the submit button.
            normalLoginButton.getStyle().set("margin-right", "auto");
            this.getFooter().add(normalLoginButton);
        } else {
            cancelButton.getStyle().set("margin-right", "auto");
            this.getFooter().add(cancelButton);
        }
        this.getFooter().add(loginButton);
    }

    public void focusCodeField() {
        verificationCodeField.focus();
    }

    protected void verifyCode(String verificationCode) {

        IConsoleUserService userService = controller.getConsoleUserService();
        if (user == null) {
            CommonUiUtils.notify(String.format("Code incorrect"),
                    (opened) -> setEscapeShortcutEnabled(!opened));
            return;
        }
        // A disabled user gets no code check at all, and a console event is recorded that uses the
        // local node's id as both node ids.
        if (!user.isEnabled()) {
            CommonUiUtils.notify(String.format(
                    "User '%s' has been disabled.  Please contact an admin to reset your password.",
                    user.getUserId()), (opened) -> setEscapeShortcutEnabled(!opened));

            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(user.getUserId(), "Console User Disabled",
                            identity.getNodeId(), identity.getNodeId(), null, null));
        } else {
            Date currentTime = new Date();
            Date confirmCodeTime = user.getConfirmCreateTime();

            // The timeout is in minutes. For example, a code created at 10:00 with a timeout of 15
            // is accepted only before 10:15; at exactly 10:15, before() is false and the code
            // counts as expired.
            int timeoutLimit = controller.getSymmetricEngine().getParameterService()
                    .getInt("console.password.verificationcode.timeout");
            confirmCodeTime = DateUtils.addMinutes(confirmCodeTime, timeoutLimit);

            if (currentTime.before(confirmCodeTime)) {
                // This is an exact, case-sensitive comparison against the text currently in the
                // field.
                if (user.getConfirmCode().equals(verificationCodeField.getValue())) {
                    close();
                    if (forgotPasswordPage) {
                        // The counter reset is stored by the save at the end of this method, which
                        // runs after the password dialog is opened.
                        user.setFailedLoginAttempts(0);
                        new ChangePasswordDialog(loginListener, user, true, null, controller)
                                .open();
                    } else {
                        controller.getConsoleUserService().save(user);
                        close();
                    }
                } else {
                    // Failed attempts are counted only in forgot-password mode; in the other mode
                    // a wrong code only shows a message.
                    if (forgotPasswordPage) {
                        recordFailedLogin(user);
                    }
                    CommonUiUtils.notify(String.format("Code incorrect"),
                            (opened) -> setEscapeShortcutEnabled(!opened));
                }
            } else {
                if (forgotPasswordPage) {
                    recordFailedLogin(user);
                }
                CommonUiUtils.notify(String.format("Code Expired"),
                        (opened) -> setEscapeShortcutEnabled(!opened));
            }
        }
        // Stores any change to the failed-attempt counter or the enabled flag made above.
        userService.save(user);

    }

    protected void recordFailedLogin(ConsoleUser user) {
        // A limit of 0, which is also the default, turns counting off and leaves the counter
        // unchanged. With a limit of 3 and 2 prior failures, the count becomes 3 and the user is
        // disabled, so the next submit takes the disabled-user branch.
        int maxFailedLoginAttempts = controller.getSymmetricEngine().getParameterService()
                .getInt("console.password.failed.attempts", 0);
        if (maxFailedLoginAttempts > 0) {
            int failedLoginAttempts = user.getFailedLoginAttempts() + 1;
            user.setFailedLoginAttempts(failedLoginAttempts);

            if (failedLoginAttempts >= maxFailedLoginAttempts) {
                user.setEnabled(false);
            }
        }
    }

    /**
     * Only closes the dialog; being protected, it can be overridden to add behavior.
     */
    protected void cancel() {
        close();
    }

    private void setEscapeShortcutEnabled(boolean enabled) {
        // Adds the shortcut only when none is held and removes it only when one is, so repeated
        // calls with the same flag change nothing.
        if (enabled && escapeShortcut == null) {
            escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enabled && escapeShortcut != null) {
            escapeShortcut.remove();
            escapeShortcut = null;
        }
    }

}
