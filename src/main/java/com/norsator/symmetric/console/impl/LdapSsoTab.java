/*
 * Builds a console form for LDAP login settings. The constructor lays out the fields and the Test,
 * Cancel and Save buttons, enables Save and Test only for users with write privilege on the SSO
 * screen, and then calls refresh(), through which loadContent fills the fields from stored
 * properties. Save collects the fields into a property map, encrypts the admin password behind an
 * "enc:" prefix, and persists the map through saveParameters. The inner test dialog authenticates
 * a typed user against the values currently in the form, not the saved ones. While the test dialog
 * or the role group map dialog is open, the Enter shortcut on Save is removed, and it is restored
 * when that dialog closes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationConnectionException;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationCredentialException;
import com.norsator.symmetric.console.service.impl.UserAuthenticationLDAP;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.FormDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashMap;
import java.util.Map;

import org.norsator.properties.TypedProperties;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapSsoTab extends AbstractSsoTab {
    private static final long serialVersionUID = 1L;

    /**
     * Placeholder template shown when no security principal is stored, so a new configuration
     * starts from a search-attribute, username and base DN pattern.
     */
    private static final String DEFAULT_SECURITY_PRINCIPAL = "${searchAttribute}=${username},${baseDN}";

    private final Logger log = LoggerFactory.getLogger(getClass());

    private HorizontalLayout buttonLayout;
    private Button saveButton;
    /**
     * Handle used to remove the Enter shortcut later; null means no shortcut is currently
     * registered on Save.
     */
    private ShortcutRegistration enterShortcut;
    private Button cancelButton;
    private Button testButton;

    private TextField baseDnField = new TextField();
    private TextField hostField = new TextField();
    private TextField searchAttributeField = new TextField();
    private TextField securityPrincipalField = new TextField();
    private TextField adminDnField = new TextField();
    private PasswordField adminPasswordField = new PasswordField();
    private Checkbox memberOfCheckbox = new Checkbox("Use memberOf");
    private TextField memberAttributeField = new TextField();

    /**
     * Kept on the tab rather than the dialog, so each new test dialog can pre-fill the user id
     * entered last time.
     */
    private String lastTestUserId;

    public LdapSsoTab(ConsoleController controller) {
        super(controller);

        FormLayout form = new FormLayout();
        form.setWidthFull();
        // One column below 624px, two from 624px, three from 948px, with labels above the fields
        // in every step.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("624px", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("948px", 3, FormLayout.ResponsiveStep.LabelsPosition.TOP));

        hostField.setWidthFull();
        form.addFormItem(hostField, controller.getMessage("LDAP URL"));

        baseDnField.setWidthFull();
        form.addFormItem(baseDnField, controller.getMessage("Base DN"));

        searchAttributeField.setWidthFull();
        form.addFormItem(searchAttributeField, controller.getMessage("Search Attribute"));

        securityPrincipalField.setWidthFull();
        form.addFormItem(securityPrincipalField, controller.getMessage("Security Principal"));

        textArea.setWidthFull();
        // Focusing the role group map text area opens an editor dialog for it instead of leaving
        // the user to edit the raw text in place.
        textArea.addFocusListener(event -> onRoleGroupMapFocus(controller, event));
        form.addFormItem(textArea, controller.getMessage("Role Group Map"));

        adminDnField.setWidthFull();
        form.addFormItem(adminDnField, controller.getMessage("Admin DN"));

        adminPasswordField.setWidthFull();
        form.addFormItem(adminPasswordField, controller.getMessage("Admin Password"));
        // The cast selects the addFormItem overload that takes a label string; null gives the
        // checkbox no label because it already has its own caption.
        form.addFormItem(memberOfCheckbox, (String) null); // no label for the checkbox

        memberAttributeField.setWidthFull();
        form.addFormItem(memberAttributeField, controller.getMessage("Member Attribute"));

        add(form);

        buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), false);
        // The registration is kept so toggleSaveShortcut can remove it and add it again; Enter
        // within the tab clicks Save.
        enterShortcut = saveButton.addClickShortcut(Key.ENTER);
        saveButton.addClickListener(event -> onSave(controller, event));
        cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickListener(this::onCancel);
        testButton = new Button(controller.getMessage("Test"));
        testButton.addClickListener(this::onTest);

        // Cancel stays enabled in both branches; only Save and Test are disabled, and each carries
        // a title tooltip naming the user's role.
        if (controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
            saveButton.setEnabled(true);
            testButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            saveButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
            testButton.setEnabled(false);
            testButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }

        buttonLayout.add(testButton, cancelButton, saveButton);
        // The expanding empty span takes up the remaining width, which keeps the three buttons
        // packed to the left.
        buttonLayout.addAndExpand(new Span());

        add(buttonLayout);

        // Called only after every field exists, so loadContent can set their values.
        refresh();

        addAndExpand(new Span());
    }

    /**
     * The null checks make repeated calls harmless: a second "opened" call finds no shortcut to
     * remove, and a second "closed" call finds one already present, so Save never gets two Enter
     * registrations.
     */
    protected void toggleSaveShortcut(boolean opened) {
        // while the dialog is open, the enter key should not trigger the save button
        if (opened && enterShortcut != null) {
            enterShortcut.remove();
            enterShortcut = null;
        } else if (!opened && enterShortcut == null) {
            enterShortcut = saveButton.addClickShortcut(Key.ENTER);
        }
    }

    @Override
    protected void loadContent() {
        TypedProperties allProperties = getParameters();

        baseDnField.setValue(allProperties.get("console.auth.ldap.baseDN", ""));
        hostField.setValue(allProperties.get("console.auth.ldap.host", ""));
        searchAttributeField.setValue(allProperties.get("console.auth.ldap.searchAttribute", ""));
        // An unset property falls back to DEFAULT_SECURITY_PRINCIPAL rather than an empty string.
        securityPrincipalField.setValue(allProperties.get("console.auth.ldap.securityPrincipal",
                DEFAULT_SECURITY_PRINCIPAL));
        textArea.setValue(allProperties.get("console.auth.ldap.role.group.map", ""));
        adminDnField.setValue(allProperties.get("console.auth.ldap.adminDN", ""));

        // the admin password is stored encrypted behind an "enc:" prefix
        String adminPassword = allProperties.get("console.auth.ldap.admin.password", "");
        // A value without the prefix is shown as stored; with it, only the text after the
        // four-character prefix is passed to decrypt.
        if (adminPassword.startsWith("enc:")) {
            adminPassword =
                    controller.getSymmetricEngine().getSecurityService().decrypt(
                            adminPassword.substring("enc:".length()));
        }
        adminPasswordField.setValue(adminPassword);
        // Boolean.valueOf returns true only for the text "true" in any letter case, so an absent
        // or other value leaves the box unchecked.
        memberOfCheckbox.setValue(Boolean.valueOf(allProperties.get("console.auth.ldap.use.memberOf")));
        // Defaults to "member" when no member attribute is stored.
        memberAttributeField.setValue(allProperties.get("console.auth.ldap.memberAttribute", "member"));
    }

    private void onTest(ClickEvent event) {
        // A new dialog is built on every click; only the last user id carries over, through
        // lastTestUserId.
        LdapTestDialog dialog = new LdapTestDialog();
        dialog.open();
    }

    private void onCancel(ClickEvent event) {
        refresh();
    }

    private void onSave(ConsoleController controller, ClickEvent event) {
        // Base DN, host and search attribute must all be non-null for anything to be written;
        // otherwise only a failure notification is shown.
        if (baseDnField.getValue() != null && hostField.getValue() != null && searchAttributeField.getValue() != null) {
            Map<String, Object> parameterMap = new HashMap<>();
            parameterMap.put("console.auth.ldap.baseDN", baseDnField.getValue());
            parameterMap.put("console.auth.ldap.host", hostField.getValue());
            parameterMap.put("console.auth.ldap.searchAttribute", searchAttributeField.getValue());
            parameterMap.put("console.auth.ldap.securityPrincipal", securityPrincipalField.getValue());
            parameterMap.put("console.auth.ldap.role.group.map", textArea.getValue());
            parameterMap.put("console.auth.ldap.adminDN", adminDnField.getValue());

            String adminPassword = adminPasswordField.getValue();
            // The field holds decrypted text after loadContent, so the password is encrypted again
            // on every save, even when unchanged, and stored with the same prefix that loadContent
            // strips.
            adminPassword = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(adminPassword);
            parameterMap.put("console.auth.ldap.admin.password", adminPassword);
            // Stored as a Boolean object; loadContent reads it back as text through
            // Boolean.valueOf.
            parameterMap.put("console.auth.ldap.use.memberOf", memberOfCheckbox.getValue());
            parameterMap.put("console.auth.ldap.memberAttribute", memberAttributeField.getValue());

            saveParameters(parameterMap, "Save LDAP Configuration", hostField.getValue());

            CommonUiUtils.notify("Successfully saved LDAP configuration");
            // Reloads the form from the stored values just saved.
            refresh();
        } else {
            CommonUiUtils.notify("Failed to save LDAP configuration");
        }
    }

    private void onRoleGroupMapFocus(ConsoleController controller, FocusNotifier.FocusEvent event) {
        // Stops a second dialog from being created if the text area gains focus while the map
        // dialog is already open.
        if (!roleGroupMapOpen) {
            roleGroupMapOpen = true;
            // The dialog edits textArea directly and reports its open state to toggleSaveShortcut,
            // so pressing Enter inside it does not save the tab.
            roleGroupMapDialog = new RoleGroupMapDialog(controller.getMessage("The role group map allows LDAP users to log in without having a corresponding console user if they are a member of one of the specified groups. Each LDAP group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. The map does not account for group inheritance, meaning that each individual group must be specified. The entire DN must be specified for each group."),
                    controller.getMessage("LDAP Group DN"), textArea, opened -> toggleSaveShortcut(opened));
            roleGroupMapDialog.open();
        }
    }

    /**
     * Lets a user try a login with the LDAP settings currently typed into the tab, before they are
     * saved.
     */
    class LdapTestDialog extends FormDialog {
        private static final long serialVersionUID = 1L;

        UserAuthenticationLDAP authenticator;
        TextField userIdField;
        PasswordField passwordField;

        public LdapTestDialog() {
            // Qualified with the outer instance so the dialog uses the tab's controller.
            super(LdapSsoTab.this.controller, "LDAP Test");
            // Every open or close of this dialog removes or restores the Save shortcut on the tab.
            addOpenedChangeListener(event -> onOpenedChanged(event));
            setWidth("350px");

            // Apply is hidden and Cancel is relabelled "Done", so the dialog only runs tests and
            // then closes.
            applyButton.setVisible(false);
            cancelButton.setVisible(true);
            cancelButton.setText("Done");

            authenticator = new UserAuthenticationLDAP();

            // This local button shadows the tab's testButton field; it runs the authentication,
            // while the tab's button only opens the dialog.
            Button testButton = ButtonFactory.createPrimaryButton("Test", event -> onTestClick(event));
            getFooter().add(testButton);
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            userIdField = new TextField("User Id");
            fieldLayout.add(userIdField);
            passwordField = new PasswordField("Password");
            fieldLayout.add(passwordField);

            // With a remembered user id, focus goes straight to the password field; otherwise the
            // user id field gets focus.
            if (lastTestUserId != null) {
                userIdField.setValue(lastTestUserId);
                passwordField.focus();
            } else {
                userIdField.focus();
            }
        }

        private void testAuthentication() {
            try {
                // Saved before authenticating, so the id is remembered even if the attempt throws.
                lastTestUserId = userIdField.getValue();
                // Uses the live, unsaved field values from the tab; a false return produces no
                // notification at all.
                if (authenticator.authenticate(
                        userIdField.getValue(),
                        passwordField.getValue(),
                        hostField.getValue(),
                        baseDnField.getValue(),
                        searchAttributeField.getValue(),
                        securityPrincipalField.getValue(),
                        LdapSsoTab.this.controller.getSymmetricEngine())) {
                    CommonUiUtils.notify("User authentication succeeded");
                }
            } catch (Throwable t) {
                // Throwable is caught so any failure is logged with its stack trace and reported
                // in the UI; the two console exception types get fixed messages, and anything else
                // shows its own message.
                log.warn("Failed LDAP test authentication", t);

                if (t instanceof ConsoleAuthenticationConnectionException) {
                    CommonUiUtils.notify("Unable to connect to network resource.");
                } else if (t instanceof ConsoleAuthenticationCredentialException) {
                    CommonUiUtils.notify("Invalid user id or password");
                } else {
                    CommonUiUtils.notify("General Error: " + t.getMessage());
                }
            }
        }

        private void onTestClick(ClickEvent event) {
            testAuthentication();
        }

        private void onOpenedChanged(Dialog.OpenedChangeEvent event) {
            // true when the dialog opens, which removes Enter from Save; false when it closes,
            // which restores it.
            toggleSaveShortcut(event.isOpened());
        }
    }

}
