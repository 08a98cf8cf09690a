/*
 * Lets a user view and edit the OAuth 2.0/OIDC login parameters in one form. loadContent fills the
 * fields from the stored parameters, decrypting the client ID and secret. The constructor, Cancel
 * and Save each end by calling refresh. Save puts every field into one parameter map, encrypts the
 * two credentials, writes the map through saveParameters, notifies the user and refreshes. The
 * role group map is edited in a dialog that opens on focus rather than typed inline.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Settings tab for OAuth 2.0/OIDC login. It edits the console.auth.oauth2.* parameters that
 * LoginDialog, OAuth2Servlet and UserAuthenticationOAUTH2 read. The client ID and secret are
 * stored encrypted behind an "enc:" prefix.
 */
public class OAuth2SsoTab extends AbstractSsoTab {
    private static final long serialVersionUID = 1L;

    private SingleSignOnPanel panel;

    private Button saveButton;
    private Button cancelButton;

    private TextField clientIdField = new TextField();
    private PasswordField clientSecretField = new PasswordField();
    private TextField authorizationEndpointField = new TextField();
    private TextField tokenEndpointField = new TextField();
    private TextField jwksUriField = new TextField();
    private TextField issuerField = new TextField();
    private TextField roleClaimField = new TextField();

    public OAuth2SsoTab(ConsoleController controller, SingleSignOnPanel panel) {
        super(controller);
        this.panel = panel;

        FormLayout form = new FormLayout();
        form.setWidthFull();
        // The form uses one column below 624px of width, two from 624px and three from 948px, with
        // labels above their fields at every width.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("624px", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP),
                new FormLayout.ResponsiveStep("948px", 3, FormLayout.ResponsiveStep.LabelsPosition.TOP));

        clientIdField.setWidthFull();
        form.addFormItem(clientIdField, controller.getMessage("Client ID"));

        clientSecretField.setWidthFull();
        form.addFormItem(clientSecretField, controller.getMessage("Client Secret"));

        issuerField.setWidthFull();
        form.addFormItem(issuerField, controller.getMessage("Issuer"));

        authorizationEndpointField.setWidthFull();
        form.addFormItem(authorizationEndpointField, controller.getMessage("Authorization Endpoint"));

        tokenEndpointField.setWidthFull();
        form.addFormItem(tokenEndpointField, controller.getMessage("Token Endpoint"));

        jwksUriField.setWidthFull();
        form.addFormItem(jwksUriField, controller.getMessage("JWKS URI"));

        roleClaimField.setWidthFull();
        form.addFormItem(roleClaimField, controller.getMessage("Role Claim"));

        // textArea, roleGroupMapOpen and roleGroupMapDialog are not declared in this class, so
        // they come from AbstractSsoTab.
        textArea.setWidthFull();
        // Focusing the map field opens an editor dialog instead of allowing inline typing.
        textArea.addFocusListener(event -> onRoleGroupMapFocus(controller, event));
        form.addFormItem(textArea, controller.getMessage("Role Group Map"));

        add(form);

        saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), false);
        saveButton.addClickListener(this::onSave);
        cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickListener(this::onCancel);

        // Only users with write privilege on the SSO screen may save.
        if (controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            // The title attribute shows as a browser tooltip on the disabled button, naming the
            // user's role as the reason it cannot be clicked.
            saveButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.",
                            controller.getConsoleUser().getRole()));
        }

        HorizontalLayout buttonLayout = new HorizontalLayout(cancelButton, saveButton);
        buttonLayout.setSpacing(true);
        // The empty Span expands to fill the rest of the row, which keeps Cancel and Save at its
        // left end.
        buttonLayout.addAndExpand(new Span());
        add(buttonLayout);

        // Fills the form before the tab is first shown.
        refresh();

        // This filler takes the remaining height so the form and buttons stay at the top.
        addAndExpand(new Span());
    }

    @Override
    protected void loadContent() {
        TypedProperties allProperties = getParameters();

        // The credentials are decrypted for display, so the fields hold plain text. Save then
        // encrypts them again every time, even when they were not changed.
        clientIdField.setValue(decrypt(allProperties.get(ConsoleProperties.OAUTH2_CLIENT_ID, "")));
        clientSecretField.setValue(decrypt(allProperties.get(ConsoleProperties.OAUTH2_CLIENT_SECRET, "")));
        issuerField.setValue(allProperties.get(ConsoleProperties.OAUTH2_ISSUER, ""));
        authorizationEndpointField.setValue(allProperties.get(ConsoleProperties.OAUTH2_AUTHORIZATION_ENDPOINT, ""));
        tokenEndpointField.setValue(allProperties.get(ConsoleProperties.OAUTH2_TOKEN_ENDPOINT, ""));
        jwksUriField.setValue(allProperties.get(ConsoleProperties.OAUTH2_JWKS_URI, ""));
        // UserAuthenticationOAUTH2 reads the "roles" claim when this is blank.
        roleClaimField.setValue(allProperties.get(ConsoleProperties.OAUTH2_ROLE_CLAIM_ATTRIBUTE, OAuthConstants.rolesClaim));
        textArea.setValue(allProperties.get(ConsoleProperties.OAUTH2_ROLE_MAP, ""));
    }

    /**
     * Strips the "enc:" prefix and decrypts the rest with the engine's security service. A value
     * without the prefix, an empty one included, is returned unchanged, so plain-text parameters
     * still display.
     */
    private String decrypt(String value) {
        if (value.startsWith("enc:")) {
            return controller.getSymmetricEngine().getSecurityService().decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    private String encrypt(String value) {
        // A blank value stays blank, so LoginDialog still sees the parameter as missing.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        // The prefix marks the stored value as encrypted, which is what decrypt checks for on the
        // next load.
        return "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(value);
    }

    private void onCancel(ClickEvent<Button> event) {
        // Discards unsaved edits by calling refresh.
        refresh();
    }

    private void onSave(ClickEvent<Button> event) {
        // All eight parameters go into the map on every save, empty ones included. Only the client
        // ID and secret are encrypted; the rest are stored as typed.
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put(ConsoleProperties.OAUTH2_CLIENT_ID, encrypt(clientIdField.getValue()));
        parameterMap.put(ConsoleProperties.OAUTH2_CLIENT_SECRET, encrypt(clientSecretField.getValue()));
        parameterMap.put(ConsoleProperties.OAUTH2_ISSUER, issuerField.getValue());
        parameterMap.put(ConsoleProperties.OAUTH2_AUTHORIZATION_ENDPOINT, authorizationEndpointField.getValue());
        parameterMap.put(ConsoleProperties.OAUTH2_TOKEN_ENDPOINT, tokenEndpointField.getValue());
        parameterMap.put(ConsoleProperties.OAUTH2_JWKS_URI, jwksUriField.getValue());
        parameterMap.put(ConsoleProperties.OAUTH2_ROLE_CLAIM_ATTRIBUTE, roleClaimField.getValue());
        parameterMap.put(ConsoleProperties.OAUTH2_ROLE_MAP, textArea.getValue());

        saveParameters(parameterMap, "Save OAuth 2.0/OIDC Configuration", issuerField.getValue());

        CommonUiUtils.notify(controller.getMessage("Successfully saved OAuth 2.0/OIDC configuration"));
        // Refreshing after the save shows the values again, with the credentials decrypted.
        refresh();
    }

    private void onRoleGroupMapFocus(ConsoleController controller, FocusNotifier.FocusEvent<?> event) {
        // The flag is set before the dialog opens, so focus events that arrive while it is set
        // open no second dialog.
        if (!roleGroupMapOpen) {
            roleGroupMapOpen = true;
            roleGroupMapDialog = new RoleGroupMapDialog(controller.getMessage(
                    "The role group map allows OAuth 2.0/OIDC users to log in without having a corresponding console user if the role claim of their token holds one of the specified groups. Each group is mapped to a console role ID. If a user has multiple groups, the group that is specified first will take priority."),
                    controller.getMessage("OAuth Group"), textArea, null);
            roleGroupMapDialog.open();
        }
    }

}
