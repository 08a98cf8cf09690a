/*
 * Dialog that starts a password reset from a user id. An enabled user gets a new confirmation
 * code, stored with its creation time and then emailed, and this dialog is swapped for a
 * verification dialog. An unknown or disabled id only raises a notification and leaves the dialog
 * open. The page title is set while the dialog is open and cleared when it closes. A link button
 * goes back to the normal login dialog, reusing the same listener and controller.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Date;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgotPasswordDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;
    private TextField userIdField;
    /**
     * Set to the user found by each lookup in requestPasswordReset.
     */
    private ConsoleUser consoleUser;
    final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Kept so the login or verification dialog opened next gets the same listener.
     */
    private LoginListener loginListener;

    public ForgotPasswordDialog(LoginListener loginListener, ConsoleController controller, String loginScreenUserId) {
        super(controller, "SymmetricDS Pro Forgot Password");

        this.loginListener = loginListener;

        setWidth("400px");
        setResizable(false);

        this.controller = controller;

        controller.setPageTitle("SymmetricDS Pro Forgot Password");

        // Clears the title on any close, whether from a button or from closing the dialog
        // directly.
        addOpenedChangeListener((e) -> {
            if (!e.isOpened()) {
                controller.setPageTitle(null);
            }
        });

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");

        userIdField = new TextField(controller.getMessage("User Id"));
        userIdField.setWidthFull();
        layout.add(userIdField);
        // Prefills only a non-null, non-empty id from the login screen; otherwise the field starts
        // blank.
        if(loginScreenUserId != null && !loginScreenUserId.equalsIgnoreCase("")) {
            userIdField.setValue(loginScreenUserId);
        }
        Button sendEmailButton = ButtonFactory.createPrimaryButton(controller.getMessage("Send Email"),
                e -> requestPasswordReset(userIdField.getValue()));
        Button normalLoginButton = ButtonFactory.createLinkButton("Back to Login Prompt",
                null, 
                e -> {
                    // Closing first means the old and new dialogs are never open together.
                    close();
                    new LoginDialog(loginListener, controller).open();
                    });
        normalLoginButton.getStyle().set("margin-right", "auto");
        normalLoginButton.setIconAfterText(true);
        
        sendEmailButton.setWidth("130px");
        addAndExpand(layout);
        getFooter().add(normalLoginButton, sendEmailButton);
    }
    
    public void focusUserId() {
        userIdField.focus();
    }
    
    protected void requestPasswordReset(String userId) {
        IConsoleUserService consoleUserService = controller.getConsoleUserService();
        
        // A null result means the id is unknown and leads to the "Invalid user id" notice.
        if (consoleUserService.findConsoleUser(userId)!=null) {
            ConsoleUser consoleUser = consoleUserService.findConsoleUser(userId);
            this.consoleUser = consoleUser;
            if (consoleUser.isEnabled()) {
                // The code is generated, saved and mailed before the dialog closes, so the
                // verification dialog receives a user that already carries the code.
                sendVerificationEmail(consoleUser);
                close();
                new VerificationConfirmationDialog(loginListener, controller, consoleUser, true).open();
            } else { 
                // A disabled account gets no code or email, and the dialog stays open so another
                // id can be tried.
                CommonUiUtils.notify(String.format("User '%s' has been disabled.  Please contact an admin to reset your password.",consoleUser.getUserId()));
            }
        } else {
            CommonUiUtils.notify(controller.getMessage("Invalid user id"));
            
        }
    }
    
    public void sendVerificationEmail(ConsoleUser consoleUser) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        String subject = "SymmetricDS Password Recovery";
        StringBuilder text = new StringBuilder();
        String recipients = consoleUser.getEmail();
        // The number is shown to the user in minutes in the email text.
        int verificationTimeout = controller.getSymmetricEngine().getParameterService().getInt("console.password.verificationcode.timeout");
        // Store a fresh confirmation code with its creation time before mailing it
        consoleUser.setConfirmCode(engine.getSecurityService().nextSecureHexString(6));
        consoleUser.setConfirmCreateTime(new Date());
        // Saved before the mail goes out, so the stored code is in place even if sending fails.
        controller.getConsoleUserService().save(consoleUser);

        text.append("Hi ").append(consoleUser.getFirstName()).append(",");
        
        
        text.append("\n\nA request has been made to reset your password. If this was you, ");
        text.append("please use the following code to reset your password in the SymmetricDS application:");
        text.append("\n \n").append(consoleUser.getConfirmCode());
        text.append("\n\nThis verification code will be used to confirm that you want to reset this account password.");
        text.append("\n\n NOTE: This code will be valid for ").append(verificationTimeout);
        // Picks singular or plural, for example 1 gives "1 minute." and 15 gives "15 minutes."; 0
        // or a negative value also gets "minute.".
        if (verificationTimeout>1) {
            text.append(" minutes.");
        } else {
            text.append(" minute.");
        }
            
        text.append("\n\nThanks,\n").append("SymmetricDS Support");

        // The only recipient is the address stored on the user.
        controller.getMailService().sendEmail(subject, text.toString(), recipients);
        log.info("Forgot Password email sent for " + consoleUser.getUserId() + " to " + recipients);
        }
    
}
