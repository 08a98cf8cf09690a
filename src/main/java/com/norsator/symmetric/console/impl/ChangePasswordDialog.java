/*
 * Shows a dialog in which a console user sets a new password, either by choice (the current
 * password must be typed again) or after it has expired (the password passed in from login is used
 * instead). The constructor builds the fields, sends each change of the new-password field to a
 * strength meter, and binds Escape to cancel and Enter to confirm. On confirm, savePassword checks
 * the current password when the old one has not expired, requires the two new entries to match and
 * to pass the complexity rule, then saves the user, records a console event and hands the user to
 * the login listener. While a notification reports itself open, the Escape binding is removed; it
 * is restored when the notification closes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.impl.UserAuthenticationInternal;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.PasswordStrengthPanel;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordDialog extends BaseDialog {
	final Logger log = LoggerFactory.getLogger(getClass());	
	private static final long serialVersionUID = 1L;
	private PasswordField originalPassword;
	private PasswordField newPassword;
	private PasswordField confirmPassword;
	private Span messageSpan;
	private LoginListener loginListener;
	private ConsoleUser user;
	/**
	 * Password given by the caller. On each save it is replaced by the Password field's value
	 * whenever that field exists, and it is passed to complexity validation as the old password.
	 */
	private String password;
	/**
	 * When true, the current-password field is never built, re-authentication is skipped, and
	 * cancelling reopens the login dialog.
	 */
	private boolean expired;
	private PasswordStrengthPanel passwordStrengthMeter;
	private Button cancelButton;
	/**
	 * Kept so that setEscapeShortcutEnabled can remove and re-add the Escape binding. It is null
	 * while the binding is removed.
	 */
	private ShortcutRegistration escapeShortcut;
	
	public ChangePasswordDialog(LoginListener loginListener, ConsoleUser user,
			boolean expired, String password, ConsoleController controller) {
		super(controller, "Change Password");
		this.loginListener = loginListener;
		this.user = user;
		this.password = password;
		this.expired = expired;

		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setClassName("dialog-content");

		messageSpan = new Span("");
		layout.add(messageSpan);

		passwordStrengthMeter = new PasswordStrengthPanel(controller, false);

		if (!expired) {
			String passwordCaption = controller.getMessage("Password");
			originalPassword = new PasswordField(passwordCaption);
			originalPassword.setWidth("200px");
			originalPassword.getStyle().set("padding-top", "0");
			layout.add(originalPassword);
		}

		HorizontalLayout passwordLayout = new HorizontalLayout();
		passwordLayout.setMargin(false);
		passwordLayout.setPadding(false);
		VerticalLayout passwordFields = new VerticalLayout();
		passwordFields.setMargin(false);
		passwordFields.setPadding(false);
		passwordFields.getStyle().set("margin", "0");
		passwordFields.setWidth("200px");
		passwordLayout.add(passwordFields);

		// new password controls
		String newPasswordCaption = controller.getMessage("New Password");
		newPassword = new PasswordField(newPasswordCaption);
		newPassword.setWidth("200px");
		// EAGER sends each keystroke to the server, so the strength meter updates while the user
		// types instead of when the field loses focus.
		newPassword.setValueChangeMode(ValueChangeMode.EAGER);
		// The intersection cast makes the lambda Serializable, matching the serializable dialog
		// that holds it.
		newPassword.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<PasswordField, String>> & Serializable) event -> {
			passwordStrengthMeter.updateProgress(event.getValue());
		});
		passwordFields.add(newPassword);
		passwordFields.add(passwordStrengthMeter.getProgressBar());
		String confirmPasswordCaption = controller.getMessage("Confirm New Password");
		confirmPassword = new PasswordField(confirmPasswordCaption);
		confirmPassword.setWidth("200px");
		passwordFields.add(confirmPassword);
		
		// password complexity requirements
		VerticalLayout passwordRequirementLabels = new VerticalLayout();
		passwordLayout.add(passwordRequirementLabels);
		passwordRequirementLabels.add(passwordStrengthMeter.getPasswordRequirementLabels());
		
		layout.add(passwordLayout);

		cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) click -> {
			cancel();
		});
		escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
		
		Button confirmButton = ButtonFactory.createPrimaryButton(controller.getMessage("Confirm"), (ComponentEventListener<ClickEvent<Button>> & Serializable) click -> {
			savePassword();
		});
		confirmButton.addClickShortcut(Key.ENTER);

		addAndExpand(layout);
		getFooter().add(cancelButton);
		getFooter().add(confirmButton);
	}

	protected void savePassword() {
		IConsoleUserService service = controller.getConsoleUserService();
		// originalPassword is non-null only when not expired, so an expired change keeps using the
		// password given to the constructor.
		if (originalPassword != null) {
			password = originalPassword.getValue();
		}
		String newPassword = this.newPassword.getValue();
		String confirmPassword = this.confirmPassword.getValue();
		if (!expired) {
			IConsoleUserAuthentication authenticationMethod = new UserAuthenticationInternal();
			// Only INVALID and DISABLED stop the save here; any other status falls through to the
			// match and complexity checks.
			IConsoleUserAuthentication.AuthenticationStatus status = authenticationMethod.authenticate(user.getUserId(), password, controller.getSymmetricEngine());
			if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.INVALID)) {
				CommonUiUtils.notify("Invalid Original Password", opened -> setEscapeShortcutEnabled(!opened));
				return;
			} else if (status.equals(IConsoleUserAuthentication.AuthenticationStatus.DISABLED)) {
				CommonUiUtils.notify(String.format("User '%s' has been disabled.  Please contact an admin to reset your password.", user.getUserId()),
						opened -> setEscapeShortcutEnabled(!opened));
				// A disabled user is not sent back to login; the whole Vaadin session is closed
				// instead.
				logout();
				return;
			}
		}

		// The match check comes first, so on a mismatch nothing on the user object is changed.
		if (newPassword.equals(confirmPassword)) {
			// The password is set before validation. If validation fails, the in-memory user keeps
			// the new value but save is never called.
			user.setPassword(newPassword);
			ValidationResult result = service.validatePasswordComplexity(user, password, newPassword);
			if (result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
				// These calls run after setPassword, so they see the new value. Reset flag, audit
				// fields and history are all set before the single save.
				service.updateUserEncryption(user);
				user.setResetRequired(false);
				user.setLastUpdateBy(user.getUserId());
				user.setLastPasswordTime(new Date());
				service.updateUserHistory(user);
				service.save(user);
				Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
				String eventCode = null;
				eventCode = "Console Password Changed";
				// a confirm code younger than 15 minutes means the change came from a forgotten password request
				if (user.getConfirmCode() != null) {
					Date currentTime = new Date();
					Date confirmCodeTime = user.getConfirmCreateTime();
					// The cutoff is 15 minutes after the confirm code was created. A code created
					// 10 minutes ago is still before the cutoff and logs "Console Password
					// Forgot"; one created 20 minutes ago keeps "Console Password Changed".
					confirmCodeTime = DateUtils.addMinutes(confirmCodeTime, 15);
					if (currentTime.before(confirmCodeTime)) {
						eventCode = "Console Password Forgot";
					}
				}
				controller.getConsoleEventService().addEvent(
						new ConsoleEvent(user.getUserId(), eventCode, identity.getNodeId(), identity.getNodeId(), null, user.getUserId()));
				// The dialog closes before the listener is told of the login, and true is passed
				// along with the user.
				close();
				loginListener.onLogin(user, true);
				log.info("Password changed for " + user.getUserId());
			} else {
				// The complexity failure message from the service is shown unchanged, and the
				// dialog stays open for another try.
				CommonUiUtils.notify(result.getMessage(), opened -> setEscapeShortcutEnabled(!opened));
			}
		} else {
			CommonUiUtils.notify("Passwords Do Not Match", opened -> setEscapeShortcutEnabled(!opened));
		}
	}
	
    protected void logout() {
		VaadinSession.getCurrent().close();
	}

	protected void cancel() {
    	close();
    	// An expired user is not logged in yet, so cancelling returns to the login dialog; a
    	// change made by choice just closes.
    	if (expired) {
    		new LoginDialog(loginListener, controller).open();
    	}
    }
	
	protected void setEscapeShortcutEnabled(boolean enable) {
		// Repeated calls with the same flag do nothing, because the null check tracks whether the
		// binding currently exists.
		if (enable && escapeShortcut == null) {
			escapeShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
		} else if (!enable && escapeShortcut != null) {
			escapeShortcut.remove();
			escapeShortcut = null;
		}
	}

}
