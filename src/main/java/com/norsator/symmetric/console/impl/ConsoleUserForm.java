/*
 * Builds and runs the console-user edit form, which creates one new user, edits one existing user,
 * or applies a bulk edit to several selected users. initFields creates the bound widgets and the
 * listeners that switch password and flag fields on and off by authentication method. save copies
 * the widget values into the user beans, sends any typed password through updatePassword, stores
 * each bean through updateConsoleUser and then logs audit events. The state shared between these
 * steps is the typed password kept in userPassword and the constructor's snapshot of the first
 * user's authentication, reset and enabled flags. save and the listeners read fields that
 * initFields assigns, so initFields has to run first.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.AppSession;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationMessageException;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.SessionRegistry;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.PasswordStrengthPanel;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Field ids passed to setId must match the names in getOrderedFieldIds and the case labels in the
 * bulk branch of save, because those ids are how widgets are found later.
 */
public class ConsoleUserForm extends AbstractEditForm<ConsoleUser> {

    private static final long serialVersionUID = 1L;

    // Fields specific to console user
    private String userPassword;
    private FormField authenticationMethodField;
    private PasswordField passField;
    private PasswordStrengthField progressField;
    /**
     * Starts equal to newItemFlag and is recomputed by adjustFieldVisibility; it only drives the
     * required markers, while save works out its own password condition.
     */
    private boolean passFieldRequired = false;
    private FormField progressFormField;
    private PasswordStrengthPanel passwordProgressBar;
    /**
     * Kept as a field because save and adjustFieldVisibility read this checkbox after initFields
     * returns.
     */
    private Checkbox glassBreakRequired;
    private FormField glassBreakRequiredField;
    private FormField resetRequiredField;    
    /**
     * Set in the constructor; true only when exactly one user is edited and that user's method is
     * not INTERNAL, so a switch to INTERNAL needs a first password.
     */
    private boolean authWasExternal;
    /**
     * Snapshot of the first user's reset flag, so save logs a reset event only when the flag
     * changes from off to on.
     */
    private boolean resetWasRequired;
    /**
     * Snapshot of the first user's enabled flag, compared in save to choose an Enabled or Disabled
     * event.
     */
    private boolean userWasEnabled;
    /**
     * User id as it was when the form opened; set only for single existing-user edits and null for
     * new or bulk forms, where rename checks are skipped.
     */
    private String originalId;
    private ConsoleRoleHierarchy roleHierarchyUtils;
    /**
     * Notification.show takes milliseconds, so complexity messages stay visible for 15 seconds.
     */
    private final int DURATION_OF_NOTIFICATION = 15000;

    @Override
    public void initFields() {

        // The set holds exactly the edited user here, so its first element is that user.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getUserId();
        }
        binder = new Binder<>(ConsoleUser.class);
        List<String> authMethodList = new ArrayList<>();
        authMethodList.add("INTERNAL");
        authMethodList.add("LDAP");
        authMethodList.add("SAML");
        Select<String> authenticationMethod = new Select<>();
        authenticationMethod.setItems(authMethodList);
        authenticationMethod.setId("authenticationMethod");
        formatComboBox(authenticationMethod);
        // Null passes only in bulk mode, where each field is optional and applied only when its
        // checkbox is ticked.
        binder.forField(authenticationMethod).withValidator(s -> s != null || isBulk, controller.getMessage("%s is required.",
                "Authenticantion Method")).bind("authenticationMethod");
        authenticationMethod.setRequiredIndicatorVisible(!isBulk);
        authenticationMethodField = new FormField(authenticationMethod, controller.getMessage("Authenticantion Method"));
        fieldList.add(authenticationMethodField);

        TextField userId = new TextField();
        userId.setId("userId");
        // isBlank also rejects whitespace, so "  " fails the same way as "".
        binder.forField(userId).withValidator(s -> !StringUtils.isBlank(s) || isBulk, controller.getMessage("%s is required.",
                "User Id")).bind("userId");
        userId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(userId, controller.getMessage("User Id")));

        passField = new PasswordField();
        // The wrapper's constructor registers the listener that copies typed text into
        // userPassword, so passField must exist before this call.
        progressField = new PasswordStrengthField(passField);
        progressField.setId("password");
        // Only a new user needs a password at first; existing users keep their stored one when the
        // field is left empty.
        passFieldRequired = newItemFlag;
        passField.setRequiredIndicatorVisible(passFieldRequired);
        progressField.setRequiredIndicatorVisible(passFieldRequired);
        progressFormField = new FormField(progressField,
                newItemFlag ? controller.getMessage("Password") : controller.getMessage("New Password"));
        fieldList.add(progressFormField);
        // Binds to passField rather than the wrapper, so the bean's password property gets the raw
        // text; the check reads the live userId field, so "alice"/"alice" fails while an empty
        // password passes.
        binder.forField(passField).withValidator(s -> validatePasswordAgainstUserId(s, userId.getValue()),
                controller.getMessage("Password value can not be the same as the user value.")).bind("password");

        TextField firstName = new TextField();
        firstName.setId("firstName");
        // Compares against the TextField empty value "", so a whitespace-only name passes here,
        // unlike the blank check on userId.
        binder.forField(firstName)
                .withValidator(s -> !s.equals(firstName.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "First Name"))
                .bind("firstName");
        firstName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(firstName, controller.getMessage("First Name")));

        TextField lastName = new TextField();
        lastName.setId("lastName");
        binder.forField(lastName)
                .withValidator(s -> !s.equals(lastName.getEmptyValue()) || isBulk,
                        controller.getMessage("%s is required.", "Last Name"))
                .bind("lastName");
        lastName.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(lastName, controller.getMessage("Last Name")));

        roleHierarchyUtils = new ConsoleRoleHierarchy(controller.getConsoleUserService());
        List<String> roleIds = new ArrayList<>();
        String userRole = controller.getConsoleUser().getRole();
        // The role list depends on the signed-in user: ADMIN, matched ignoring case, gets every
        // role; a role in the hierarchy gets only its descendants; any other role gets the roles
        // outside the hierarchy.
        if (userRole.equalsIgnoreCase("ADMIN")) {
            roleIds = roleHierarchyUtils.getAllRoleIds();
        } else if (roleHierarchyUtils.isInHierarchy(userRole)) {
            roleIds = roleHierarchyUtils.getDescendantRoleIds(userRole);
            // if current user is setting his own role, add to the list of possible roles
            if ((originalId != null) && (originalId.equals(controller.getConsoleUser().getUserId()))){
                roleIds.add(userRole);
            } 
        } else {
            roleIds = roleHierarchyUtils.getNonHierarchicalRoleIds();
            // the ADMIN role is never offered here
            roleIds.remove("ADMIN");
        }
        
        // Case-insensitive order keeps "admin", "Editor" and "viewer" in that order, not with
        // capitals first.
        Collections.sort(roleIds, String.CASE_INSENSITIVE_ORDER);
        Select<String> role = new Select<>();
        role.setItems(roleIds);
        role.setId("role");
        formatComboBox(role);
        binder.forField(role).withValidator(s -> s != null || isBulk, controller.getMessage("%s is required.", "Role")).bind("role");
        role.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(role, controller.getMessage("Role")));

        // Email is never bulk-edited; the bulk switch in save has no email case either.
        if (!isBulk) {
            TextField email = new TextField();
            email.setId("email");
            binder.forField(email).bind("email");
            fieldList.add(new FormField(email, controller.getMessage("Email")));
        }

        Checkbox resetRequired = new Checkbox();
        resetRequired.setId("resetRequired");
        binder.forField(resetRequired).bind("resetRequired");
        resetRequiredField = new FormField(resetRequired, controller.getMessage("Password Reset Required"));
        // For new or bulk forms the short-circuit avoids reading itemSet, and for a single user
        // the flag shows only when the user authenticates as INTERNAL.
        resetRequiredField
                .setVisible(newItemFlag || isBulk || "INTERNAL".equals(itemSet.iterator().next().getAuthenticationMethod()));
        fieldList.add(resetRequiredField);
        
        glassBreakRequired = new Checkbox();
        glassBreakRequired.setId("glassBreakRequired");
        binder.forField(glassBreakRequired).bind("glassBreakRequired");

        // Reacts only to user clicks, so server-side setValue calls, including the one inside
        // adjustFieldVisibility, do not re-enter this handler.
        authenticationMethod.addValueChangeListener(valueChange -> {
            if (valueChange.isFromClient()) {
                adjustFieldVisibility(valueChange.getValue(), glassBreakRequired.getValue());
            }
        });
        
        // Runs for any change, including server-side ones, so a glass-break value set from the
        // bean also narrows the method list.
        glassBreakRequired.addValueChangeListener(valueChange -> {
            adjustFieldVisibility(authenticationMethod.getValue(), valueChange.getValue());
        });

        glassBreakRequiredField = new FormField(glassBreakRequired, controller.getMessage("Glass Break Required"));
        glassBreakRequiredField
                .setVisible(newItemFlag || isBulk || "INTERNAL".equals(itemSet.iterator().next().getAuthenticationMethod()));
        fieldList.add(glassBreakRequiredField);
        
        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));
    }

    /**
     * Returns false only when the password is non-empty and equal to the user id; ("x","x") gives
     * false, while ("","") and (null,"x") give true.
     */
    private boolean validatePasswordAgainstUserId(String password, String userId) {
        return (password == null || (password.length() <= 0) || !(password.equals(userId)) || (password == null
                || password.length() == 0));
    }

    /**
     * Example: INTERNAL without glass break on a new user shows the password and marks it
     * required; LDAP hides password, reset and glass-break; INTERNAL with glass break hides the
     * password and leaves INTERNAL as the only choice.
     */
    private void adjustFieldVisibility(String authenticationMethod, boolean glassBreakRequired) {
		boolean isInternal = "INTERNAL".equals(authenticationMethod);
		progressFormField.setVisible(isInternal && !glassBreakRequired);
		// A password is demanded only when none can be reused: a new user, or a user moving from
		// an external method to INTERNAL.
		passFieldRequired = isInternal && !glassBreakRequired && (newItemFlag || authWasExternal);
		passField.setRequiredIndicatorVisible(passFieldRequired);
		progressField.setRequiredIndicatorVisible(passFieldRequired);
		resetRequiredField.setVisible(isInternal);
		glassBreakRequiredField.setVisible(isInternal);

		List<String> authMethodList = new ArrayList<>();
		authMethodList.add("INTERNAL");
		if (!glassBreakRequired) {
			authMethodList.add("LDAP");
			authMethodList.add("SAML");
		}

		@SuppressWarnings("unchecked")
		Select<String> authenticationMethodSelect = (Select<String>) authenticationMethodField.getField();
		authenticationMethodSelect.setItems(authMethodList);
		// The chosen method is set back after the option list is replaced, so the selection
		// matches the method passed in.
		authenticationMethodSelect.setValue(authenticationMethod);
	}
    
    @Override
    protected void generateNewItem() {
        // Defaults give an enabled INTERNAL user with empty strings; the role is left unset, so
        // the role validator makes the operator pick one.
        ConsoleUser user = new ConsoleUser();
        user.setUserId("");
        user.setLastName("");
        user.setFirstName("");
        user.setEmail("");
        user.setHashedPassword("");
        user.setAuthenticationMethod("INTERNAL");
        user.setEnabled(true);
        newItem = user;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Every binder validator must pass before anything is written; on failure save returns
        // false and the bound fields show their own messages.
        if (binder.validate().isOk()) {
            try {
                if (!isBulk) {
                    boolean isInternalAuth = authenticationMethodField.getField().getValue().equals("INTERNAL");
                    boolean isGlassBreakRequired = glassBreakRequired.getValue();
                    // userPassword stays null until the password field first changes, so a
                    // required internal password that was never typed stops the save here.
                    if (userPassword == null && isInternalAuth && !isGlassBreakRequired && (newItemFlag || authWasExternal)) {
                        return false;
                    }
                    ConsoleUser user;
                    // Picks the target bean: an in-place edit writes into the selected user, a
                    // copy writes into newItem (created on demand) and a new user uses newItem.
                    if (!newItemFlag) {
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            user = newItem;
                        } else {
                            user = itemSet.iterator().next();
                        }
                    } else {
                    	user = newItem;
                    }
                    try {
                        binder.writeBean(user);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    // Runs after writeBean because the new id only exists in the bean; it blocks
                    // renaming the signed-in user's own account.
                    if (!isBulk && !newItemFlag && (originalId != null) && (!originalId.equals(user.getUserId()))
                            && originalId.equals(controller.getConsoleUser().getUserId())) {
                        CommonUiUtils.notify("Cannot edit the ID of the current user");
                        return false;
                    }
                    // The typed password is applied only for INTERNAL users without glass break;
                    // otherwise the stored credentials are kept by updateConsoleUser.
                    if (isInternalAuth && !isGlassBreakRequired && userPassword != null) {
                        user.setPassword(userPassword);
                        updatePassword(user);
                    }                    
                    updateConsoleUser(user, saveAsCopy);
                    String id = user.getUserId();
                    addEvent(newItemFlag ? "Console User Created" : "Console User Modified", id);
                    // Logged only on an off-to-on change, so saving a user whose flag was already
                    // set adds no reset event.
                    if (!resetWasRequired && user.isResetRequired()) {
                        addEvent("Console User Reset", id);
                    }
                    if (!newItemFlag && userWasEnabled != user.isEnabled()) {
                        addEvent(userWasEnabled ? "Console User Disabled" : "Console User Enabled", id);
                    }
                } else {
                    // Bulk mode copies a value only when the operator ticked that field's
                    // checkbox; the same widget value goes to every selected user, and the flags
                    // below gather results for one summary event per kind.
                    boolean resetRequired = false;
                    boolean enabledChanged = false;
                    boolean enabled = false;
                    Iterator<ConsoleUser> iter = itemSet.iterator();
                    while (iter.hasNext()) {
                        ConsoleUser user = iter.next();
                        for (FormField formField : fieldList) {
                            HasValue<?, ?> field = formField.getField();
                            Checkbox checkbox = formField.getCheckbox();
                            // Only Component fields carry an id, which is matched against the ids
                            // given by setId in initFields.
                            if (checkbox != null && checkbox.getValue().booleanValue() && field instanceof Component) {
                                String id = ((Component) field).getId().orElse("");
                                switch (id) {
                                case "authenticationMethod":
                                    // A ticked but empty method is skipped so existing users keep
                                    // their current method.
                                    if (field.getValue() != null) {
                                        user.setAuthenticationMethod((String) field.getValue());
                                    }
                                    break;
                                case "firstName":
                                    user.setFirstName((String) field.getValue());
                                    break;
                                case "lastName":
                                    user.setLastName((String) field.getValue());
                                    break;
                                case "role":
                                    user.setRole((String) field.getValue());
                                    break;
                                case "resetRequired":
                                    if ((boolean) field.getValue()) {
                                        resetRequired = true;
                                    }
                                    user.setResetRequired((boolean) field.getValue());
                                    break;
                                case "glassBreakRequired":
                                    user.setGlassBreakRequired((boolean) field.getValue());
                                    break;
                                case "enabled":
                                    enabledChanged = true;
                                    enabled = (boolean) field.getValue();
                                    user.setEnabled(enabled);
                                    break;
                                }
                            }
                        }
                        // A ticked password field with nothing typed aborts the whole bulk save,
                        // even if earlier users were already stored.
                        Checkbox progressFieldCheckbox = progressFormField.getCheckbox();
                        if (progressFieldCheckbox != null && progressFieldCheckbox.getValue().booleanValue()) {
                            if (userPassword == null) {
                                return false;
                            }
                            Checkbox authenticationMethodCheckbox = authenticationMethodField.getCheckbox();
                            Checkbox glassBreakRequiredCheckbox = glassBreakRequiredField.getCheckbox();
                            boolean isAuthChecked = authenticationMethodCheckbox != null && authenticationMethodCheckbox.getValue();
                            boolean isGlassBreakChecked = glassBreakRequiredCheckbox != null && glassBreakRequiredCheckbox.getValue();
                            Object authMethodValue = authenticationMethodField.getField().getValue();
                            String authMethod = authMethodValue == null ? null : authMethodValue.toString();
                            // With no method chosen the value counts as INTERNAL, so the user's
                            // own method then decides.
                            boolean isInternalAuth = authMethod == null || authMethod.equals("INTERNAL");
                            boolean isGlassBreakRequired = glassBreakRequired.getValue();
                            // Example: method ticked as LDAP skips the password; method not ticked
                            // applies it only if this user is INTERNAL; glass break ticked and on
                            // skips it.
                            if ((!isAuthChecked || isInternalAuth) && (isAuthChecked || user.getAuthenticationMethod().equals("INTERNAL"))
                            		&& (!isGlassBreakChecked || !isGlassBreakRequired)) {
                                user.setPassword(userPassword);
                                updatePassword(user);
                            } 
                        }
                        updateConsoleUser(user, saveAsCopy);
                    }
                    // Events are logged once with the set of all edited ids rather than once per
                    // user.
                    Set<String> ids = itemSet.stream().map(u -> u.getUserId()).collect(Collectors.toSet());
                    addEvent("Console User Modified", ids);
                    if (resetRequired) {
                        addEvent("Console User Reset", ids);
                    }
                    if (enabledChanged) {
                        addEvent(enabled ? "Console User Enabled" : "Console User Disabled", ids);
                    }
                }
                if (formListener != null) {
                    formListener.formSaved();
                }
                controller.enableLogout();
                return true;
            } catch (ValidationMessageException ex) {
                Notification.show(ex.getMessage(), DURATION_OF_NOTIFICATION, Notification.Position.BOTTOM_END);
                return false;
            }
        }
        return false;
    }
    
    /**
     * Chooses between encrypting a new password and keeping the stored one, by comparing the bean
     * with the user stored under the same id.
     */
    protected void updatePassword(ConsoleUser user) {
        IConsoleUserService service = controller.getConsoleUserService();
        ConsoleUser oldUser = service.findConsoleUser(user.getUserId());
        if (user.getAuthenticationMethod().equals("INTERNAL")) {
			// && binds before ||, so this reads (password non-empty) or (no stored user); a
			// brand-new user is always checked for complexity, even with an empty password.
			if (user.getPassword() != null && !user.getPassword().equals("") || oldUser == null) {
				ValidationResult result = service.validatePasswordComplexity(user, null, user.getPassword());
				if (!result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
					throw new ValidationMessageException(result.getMessage());
				}
                // After encryption the password time and failed-login count are reset and history
                // is updated; the event is skipped for beans with no create time yet.
                service.updateUserEncryption(user);
	        	user.setLastPasswordTime(new Date());
	        	user.setFailedLoginAttempts(0);
                service.updateUserHistory(user);        		
                if (user.getCreateTime() != null) {
                    addEvent("Console Password Changed", user.getUserId());
                }
        	} else {
				// Reached with an empty password and an existing stored user; a user moving from
				// LDAP or SAML has no stored internal password to reuse, so a blank one is
				// refused.
				if (oldUser.getAuthenticationMethod().equals("LDAP")
						|| oldUser.getAuthenticationMethod().equals("SAML")) {
					if (user.getPassword() == null || user.getPassword().equals("")) {
						throw new ValidationMessageException("Password must not be blank ");
					}
				}
				// Keep the stored credentials of the existing user
				user.setHashedPassword(oldUser.getHashedPassword());
				// Method and salt are copied along with the hash, so the kept hash can still be
				// checked.
				user.setEncryptionMethod(oldUser.getEncryptionMethod());
				user.setSalt(oldUser.getSalt());
			} 
        } else {
        	// Externally authenticated user: only the password time is recorded
        	user.setLastPasswordTime(new Date());
            if (user.getCreateTime() != null) {
                addEvent("Console Password Changed", user.getUserId());
            }
        }
    }    

    /**
     * Looks up the stored user under originalId when the id changed, so a rename can still reach
     * the old record, then stores the bean by copy, plain save or rename.
     */
    protected void updateConsoleUser(ConsoleUser user, boolean saveAsCopy) {
        IConsoleUserService service = controller.getConsoleUserService();
        boolean changedId = !isBulk && !newItemFlag && (originalId != null) && !originalId.equals(user.getUserId());
        ConsoleUser existingUser = service.findConsoleUser(changedId ? originalId : user.getUserId());
        // Enabling a user also clears its failed-login count, so the count does not carry over
        // once the user is enabled.
        if (user.isEnabled()) {
            user.setFailedLoginAttempts(0);
        }
        user.setLastUpdateBy(controller.getConsoleUser().getUserId());
        // Create time is set only once; later saves keep the first value, which updatePassword
        // also uses to tell new users from existing ones.
        if (user.getCreateTime() == null) {
            user.setCreateTime(new Date());
        }
        // An empty password field on an existing user means "unchanged", so the stored hash
        // replaces whatever the bean holds.
        if (!newItemFlag && passField.getValue().equals(passField.getEmptyValue())) {
            user.setHashedPassword(existingUser.getHashedPassword());
        }
        if (saveAsCopy) {
            service.saveAsCopy(user);
        } else if (!changedId) {
            service.save(user);
        } else {
            service.rename(originalId, user);
        }
    }    

    @Override
    public void delete() {
        IConsoleUserService service = controller.getConsoleUserService();
        Iterator<ConsoleUser> iter = itemSet.iterator();
        while (iter.hasNext()) {
            ConsoleUser user = iter.next();
            service.delete(user);
            VaadinSession session;
            for (AppSession sess : SessionRegistry.getSessions().values()) {
                if (user.getUserId().equals(sess.getUserId())) {
                    session = sess.getVaadinSession();
                    WrappedSession wsess = session.getSession();
                    // The wrapped HTTP session may already be gone; the registry entry is removed
                    // either way.
                    if (wsess != null) {
                        wsess.invalidate();
                    }
                    SessionRegistry.unregister(session);
                }
            }
        }
        addEvent("Console User Deleted", itemSet.stream().map(u -> u.getUserId()).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    ////////////////////////////////////////////////////////////    
    // Sub-classes and helper functions specific to console user
    ////////////////////////////////////////////////////////////
        
    public ConsoleUserForm(ConsoleController myController, Set<ConsoleUser> itemSet, boolean newItemFlag, boolean isBulk) {
        super(myController, itemSet, newItemFlag, isBulk);
        // True only for a single-user set whose user is not INTERNAL; bulk sets of two or more
        // always give false.
        authWasExternal = (itemSet.size() == 1) && 
                !itemSet.iterator().next().getAuthenticationMethod().equals("INTERNAL");
        // For new items both snapshots are false, so the later comparisons in save treat the user
        // as starting from off.
        resetWasRequired = !newItemFlag && itemSet.iterator().next().isResetRequired();
        userWasEnabled = !newItemFlag && itemSet.iterator().next().isEnabled();
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("authenticationMethod");
        orderedFields.add("userId");
        orderedFields.add("password");
        orderedFields.add("firstName");
        orderedFields.add("lastName");
        orderedFields.add("role");
        orderedFields.add("email");
        orderedFields.add("resetRequired");
        orderedFields.add("glassBreakRequired");
        orderedFields.add("enabled");
        return orderedFields;
    }    

    @Override
    public String getKeyId() {
        return "userId";
    }

    @Override
    public String getHelpSectionName() {
        return "_users";
    }

    /**
     * Wraps the password field with a strength bar and requirement labels; its Float value is only
     * stored and returned, while the password text reaches the bean through passField's own
     * binding.
     */
    protected class PasswordStrengthField extends CustomField<Float> implements HasStyle {

        private static final long serialVersionUID = 1L;

        HorizontalLayout passwordRequirementLayout = new HorizontalLayout();
        VerticalLayout passwordLayout = new VerticalLayout();

        PasswordField passField;

        Float value;

        public PasswordStrengthField(PasswordField password) {
            // Assigns the outer passwordProgressBar, which must exist before the listener below
            // calls it.
            passwordProgressBar = new PasswordStrengthPanel(controller, newItemFlag);
            this.setValue(0f);
            this.passField = password;
            // Each keystroke refreshes the strength display and keeps the raw text in
            // userPassword, which save reads.
            passField.addValueChangeListener(valueChange -> {
                passwordProgressBar.updateProgress(valueChange.getValue());
                userPassword = valueChange.getValue();
            });
            passwordLayout.add(passField);
            passwordLayout.setWidth("200px");
            passwordLayout.add(passwordProgressBar.getProgressBar());
            Span spacer = new Span();
            passwordLayout.setMargin(false);
            passwordLayout.getStyle().set("margin-left", "0");
            passwordLayout.getStyle().set("padding", "0");
            passwordRequirementLayout.add(passwordLayout);
            passwordRequirementLayout.add(spacer);
            passwordRequirementLayout.add(passwordProgressBar.getPasswordRequirementLabels());
            passwordProgressBar.setMargin(false);
            add(passwordRequirementLayout);
        }

        @Override
        public Float getValue() {
            return value;
        }

        @Override
        public Style getStyle() {
            return passwordRequirementLayout.getStyle();
        }

        @Override
        protected Float generateModelValue() {
            return value;
        }

        @Override
        protected void setPresentationValue(Float newPresentationValue) {
            value = newPresentationValue;
        }
    };

}
