/*
 * Builds the console tab for editing SAML single sign-on settings. The tab holds a responsive
 * form, a Test button that opens a dialog linking to the SAML test page, and a Save button that
 * depends on the user's write privilege. loadContent fills every field from the inherited
 * parameters and decides whether SAML is configured through an external properties file. That
 * flag, stored in externalConfigured, makes every validator pass and hides the required markers.
 * Saving runs all five binders, and only if all pass are the field values gathered into a map
 * keyed by console.auth.saml.* names and passed to saveParameters.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.FormDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep.LabelsPosition;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class SamlSsoTab extends AbstractSsoTab {
    private static final long serialVersionUID = 1L;

    /**
     * Set only in loadContent and read by every validate* method, so it must be computed before
     * any binder validates. When true, an empty form still passes validation.
     */
    private boolean externalConfigured;

    /**
     * The nine name ID format URNs serve two purposes: they are the select's items, and
     * loadContent only accepts a stored value that matches one of them exactly.
     */
    private List<String> nameIdFormats;

    private Select<String> nameIdFormatSelect = new Select<String>();
    /**
     * Each Binder<String> here is used only for validation. No bean is ever assigned, and the
     * class calls only validate() and isValid() on them.
     */
    private Binder<String> nameIdFormatBinder = new Binder<String>();

    private TextField entityIdField = new TextField();
    private Binder<String> entityIdBinder = new Binder<String>();

    private TextField ssoUrlField = new TextField();
    private Binder<String> ssoUrlBinder = new Binder<String>();

    private TextField metadataUrlField = new TextField();
    private Binder<String> metadataUrlBinder = new Binder<String>();

    private TextField certPathField = new TextField();
    private Binder<String> certPathBinder = new Binder<String>();

    /**
     * The organization fields and the group attribute field have no binder, so their values are
     * saved without any check.
     */
    private TextField orgNameField = new TextField();
    private TextField orgDisplayNameField = new TextField();
    private TextField orgUrlField = new TextField();
    private TextField orgLanguageField = new TextField();

    private TextField groupAttributeField = new TextField();

    public SamlSsoTab(ConsoleController controller) {
        super(controller);

        FormLayout form = new FormLayout();
        form.setWidthFull();
        // Gives one column below 624px, two columns from 624px up to 948px, and three columns at
        // 948px and wider, with labels above the fields in every case.
        form.setResponsiveSteps(
                new ResponsiveStep("0", 1, LabelsPosition.TOP), 
                new ResponsiveStep("624px", 2, LabelsPosition.TOP),
                new ResponsiveStep("948px", 3, LabelsPosition.TOP));

        nameIdFormats = new ArrayList<String>();
        nameIdFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        nameIdFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        nameIdFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
        nameIdFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
        nameIdFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
        nameIdFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
        nameIdFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        nameIdFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        nameIdFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted");
        nameIdFormatSelect.setItems(nameIdFormats);
        nameIdFormatSelect.setEmptySelectionAllowed(false);
        nameIdFormatSelect.setWidthFull();
        // The validator ignores the value it receives and checks the select itself. The error text
        // fills the "%s" in the message with the field name.
        nameIdFormatBinder.forField(nameIdFormatSelect)
                .withValidator(value -> validateNameIdFormat(value), controller.getMessage("%s is required.", "SP Name ID Format"))
                .bind((ValueProvider<String, String> & Serializable) value -> getNameIdFormat(value),
                        (Setter<String, String> & Serializable) (value,  newValue) -> setNameIdFormat(value, newValue));
        // Passing true only adds the "required" CSS class to the label, whatever
        // externalConfigured is. The separate required indicator set in loadContent is what
        // follows that flag.
        form.addFormItem(nameIdFormatSelect, createLabel(controller.getMessage("SP Name ID Format"), true));

        entityIdField.setWidthFull();
        entityIdBinder.forField((HasValue<?, String>) entityIdField)
                .withValidator(value -> validateEntityId(value), controller.getMessage("%s is required.", "IDP Entity ID"))
                .bind((ValueProvider<String, String> & Serializable) value -> getEntityId(value),
                        (Setter<String, String> & Serializable) (value,  newValue) -> setEntityId(value, newValue));
        form.addFormItem(entityIdField, createLabel(controller.getMessage("IDP Entity ID"), true));

        ssoUrlField.setWidthFull();
        ssoUrlBinder.forField((HasValue<?, String>) ssoUrlField)
                .withValidator(value -> validateSsoUrl(value), controller.getMessage("%s is required.", "IDP SSO Service URL"))
                .bind((ValueProvider<String, String> & Serializable) value -> getSsoUrl(value),
                        (Setter<String, String> & Serializable) (value,  newValue) -> setSsoUrl(value, newValue));
        form.addFormItem(ssoUrlField, createLabel(controller.getMessage("IDP SSO Service URL"), true));

        metadataUrlField.setWidthFull();
        // The metadata URL and certificate path validators share one message and both test both
        // fields. For example, a filled metadata URL with an empty certificate path makes both
        // validators pass; two empty fields make both fail unless externalConfigured is true.
        metadataUrlBinder.forField((HasValue<?, String>) metadataUrlField)
                .withValidator(value -> validateMetadataUrl(value), controller.getMessage("You must specify either the metadata URL or a certificate path."))
                .bind((ValueProvider<String, String> & Serializable) value -> getMetadataUrl(value),
                        (Setter<String, String> & Serializable) (value,  newValue) -> setMetadataUrl(value, newValue));
        form.addFormItem(metadataUrlField, createLabel(controller.getMessage("IDP Metadata URL"), false));

        certPathField.setWidthFull();
        certPathBinder.forField((HasValue<?, String>) certPathField)
                .withValidator(value -> validateCertPath(value), controller.getMessage("You must specify either the metadata URL or a certificate path."))
                .bind((ValueProvider<String, String> & Serializable) value -> getCertPath(value),
                        (Setter<String, String> & Serializable) (value,  newValue) -> setCertPath(value, newValue));
        form.addFormItem(certPathField, createLabel(controller.getMessage("Path to IDP x509 Certificate"), false));

        orgNameField.setWidthFull();
        form.addFormItem(orgNameField, createLabel(controller.getMessage("SP Organization Name"), false));

        orgDisplayNameField.setWidthFull();
        form.addFormItem(orgDisplayNameField, createLabel(controller.getMessage("SP Organization Display Name"), false));

        orgUrlField.setWidthFull();
        form.addFormItem(orgUrlField, createLabel(controller.getMessage("SP Organization URL"), false));

        orgLanguageField.setWidthFull();
        form.addFormItem(orgLanguageField, createLabel(controller.getMessage("SP Organization Language"), false));

        // textArea comes from the parent class. Focusing it opens the role group map dialog.
        textArea.setWidthFull();
        textArea.addFocusListener(e -> onRoleGroupMapFocus(controller, e));
        form.addFormItem(textArea, createLabel(controller.getMessage("Role Group Map"), false));

        groupAttributeField.setWidthFull();
        form.addFormItem(groupAttributeField, createLabel(controller.getMessage("Group Attribute"), false));

        // Runs after every field and binder is configured, so whatever it triggers can safely set
        // their values.
        refresh();
        add(form);

        Button testButton = new Button(controller.getMessage("Test"), this::onTestClicked);
        Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), this::onSaveClicked, false);
        // The privilege is checked once, when the tab is built. A change to the role later does
        // not re-enable or disable the button.
        if (controller.getConsoleUser().hasPrivilegeWrite("SSO Screen")) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            // A disabled button gets no click events, so the title attribute serves as a tooltip
            // explaining why saving is unavailable.
            saveButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                    controller.getConsoleUser().getRole()));
        }
        add(new HorizontalLayout(testButton, saveButton));
    }

    private NativeLabel createLabel(String value, boolean required) {
        NativeLabel label = new NativeLabel(value);
        if (required) {
            label.setClassName("required");
        }
        return label;
    }

    @Override
    protected void loadContent() {
        TypedProperties allProperties = getParameters();

        // When SAML is configured through an external properties file, the form fields are not required
        externalConfigured = StringUtils.isNotBlank(allProperties.get("console.auth.saml.properties.file"));
        // If the loaded parameters lack the file property, one fallback is tried. For
        // externalIdTarget, the parameter service's own value is used. For any other target except
        // allTarget, the database parameters for "ALL"/"ALL" are used. allTarget gets no fallback.
        if (!externalConfigured) {
            if (selectedTarget.equals(externalIdTarget)) {
                externalConfigured = StringUtils.isNotBlank(parameterService.getString("console.auth.saml.properties.file"));
            } else if (!selectedTarget.equals(allTarget)) {
                externalConfigured = StringUtils
                        .isNotBlank(parameterService.getDatabaseParameters("ALL", "ALL").get("console.auth.saml.properties.file"));
            }
        }
        nameIdFormatSelect.setRequiredIndicatorVisible(!externalConfigured);

        String spNameIdFormat = allProperties.get("console.auth.saml.sp.nameid.format", "");
        // A missing property yields "" and so fails the contains check. Any unlisted string, even
        // one that differs only in case, also falls back to the SAML 1.1 "unspecified" format.
        if (nameIdFormats.contains(spNameIdFormat)) {
            nameIdFormatSelect.setValue(spNameIdFormat);
        } else {
            nameIdFormatSelect.setValue("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        }

        entityIdField.setRequiredIndicatorVisible(!externalConfigured);
        ssoUrlField.setRequiredIndicatorVisible(!externalConfigured);

        entityIdField.setValue(allProperties.get("console.auth.saml.idp.entityid", ""));
        ssoUrlField.setValue(allProperties.get("console.auth.saml.idp.sso.service.url", ""));

        // Both values must be set before validation, because each validator reads both fields.
        metadataUrlField.setValue(allProperties.get("console.auth.saml.idp.metadata.url", ""));
        certPathField.setValue(allProperties.get("console.auth.saml.idp.cert", ""));
        // isValid() checks the metadata-or-certificate rule. Only when that rule holds are both
        // binders validated, which refreshes the status shown on both fields after loading.
        if (metadataUrlBinder.isValid()) {
            metadataUrlBinder.validate();
            certPathBinder.validate();
        }

        orgNameField.setValue(allProperties.get("console.auth.saml.organization.name", ""));
        orgDisplayNameField.setValue(allProperties.get("console.auth.saml.organization.display.name", ""));
        orgUrlField.setValue(allProperties.get("console.auth.saml.organization.url", ""));
        orgLanguageField.setValue(allProperties.get("console.auth.saml.organization.language", ""));

        textArea.setValue(allProperties.get("console.auth.saml.role.group.map", ""));

        // Unlike the other fields, the group attribute defaults to "group" instead of an empty
        // string.
        groupAttributeField.setValue(allProperties.get("console.auth.saml.groupAttribute", "group"));
    }

    private void saveConfiguration() {
        // The single & does not short-circuit, so every binder validates and shows its error even
        // after an earlier one has failed. With &&, the first failure would hide the errors of the
        // fields after it.
        if (nameIdFormatBinder.validate().isOk() & entityIdBinder.validate().isOk() & ssoUrlBinder.validate().isOk() & metadataUrlBinder.validate().isOk()
                & certPathBinder.validate().isOk()) {
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            // Every key is written on each save, including empty values. A cleared field is
            // therefore stored as "" rather than left as it was.
            parameterMap.put("console.auth.saml.sp.nameid.format", nameIdFormatSelect.getValue());
            parameterMap.put("console.auth.saml.idp.entityid", entityIdField.getValue());
            parameterMap.put("console.auth.saml.idp.sso.service.url", ssoUrlField.getValue());
            parameterMap.put("console.auth.saml.idp.metadata.url", metadataUrlField.getValue());
            parameterMap.put("console.auth.saml.idp.cert", certPathField.getValue());
            parameterMap.put("console.auth.saml.organization.name", orgNameField.getValue());
            parameterMap.put("console.auth.saml.organization.display.name", orgDisplayNameField.getValue());
            parameterMap.put("console.auth.saml.organization.url", orgUrlField.getValue());
            parameterMap.put("console.auth.saml.organization.language", orgLanguageField.getValue());
            parameterMap.put("console.auth.saml.role.group.map", textArea.getValue());
            parameterMap.put("console.auth.saml.groupAttribute", groupAttributeField.getValue());
            saveParameters(parameterMap, "Save SAML Configuration", entityIdField.getValue());
            CommonUiUtils.notify(controller.getMessage("Successfully saved SAML configuration"));
        } else {
            CommonUiUtils.notify(controller.getMessage("Failed to save SAML configuration"));
        }
    }

    private void onSaveClicked(ClickEvent event) {
        saveConfiguration();
    }

    private void onTestClicked(ClickEvent event) {
        // The dialog is an inner class, so it is created against this tab and reaches its
        // controller.
        this.new SamlTestDialog().open();
    }

    private void onRoleGroupMapFocus(ConsoleController controller, FocusNotifier.FocusEvent e) {
        // The flag keeps repeated focus events from opening a second dialog while it is set.
        // Resetting it is left to other code.
        if (!roleGroupMapOpen) {
            roleGroupMapOpen = true;
            roleGroupMapDialog = new RoleGroupMapDialog(controller.getMessage(
                    "The role group map allows SAML users to log in without having a corresponding console user if they are a member of one of the specified groups. Each SAML group is mapped to a console role ID. If a user is a member of multiple groups, the group that is specified first will take priority. The map does not account for group inheritance, meaning that each individual group must be specified."),
                    controller.getMessage("SAML Group"), textArea, null);
            roleGroupMapDialog.open();
        }
    }

    private static void setCertPath(String value, String newValue) {
        value = newValue;
    }

    /**
     * Identity value provider: it returns the bean string unchanged. The get/set pairs for the
     * other bound fields have the same shape.
     */
    private static String getCertPath(String value) {
        return value;
    }

    /**
     * The value argument is not used. The result comes from the live contents of both fields, so
     * validating either binder reflects the current state of the pair.
     */
    private boolean validateCertPath(String value) {
        return externalConfigured || !metadataUrlField.isEmpty() || !certPathField.isEmpty();
    }

    private static void setMetadataUrl(String value, String newValue) {
        value = newValue;
    }

    private static String getMetadataUrl(String value) {
        return value;
    }

    private boolean validateMetadataUrl(String value) {
        return externalConfigured || !metadataUrlField.isEmpty() || !certPathField.isEmpty();
    }

    private static void setSsoUrl(String value, String newValue) {
        value = newValue;
    }

    private static String getSsoUrl(String value) {
        return value;
    }

    /**
     * Passes when an external file is configured or the SSO URL field has text.
     */
    private boolean validateSsoUrl(String value) {
        return externalConfigured || !ssoUrlField.isEmpty();
    }

    private static void setEntityId(String value, String newValue) {
        value = newValue;
    }

    private static String getEntityId(String value) {
        return value;
    }

    /**
     * Passes when an external file is configured or the entity ID field has text.
     */
    private boolean validateEntityId(String value) {
        return externalConfigured || !entityIdField.isEmpty();
    }

    private static void setNameIdFormat(String value, String newValue) {
        value = newValue;
    }

    private static String getNameIdFormat(String value) {
        return value;
    }

    /**
     * Since empty selection is turned off and loadContent always sets a listed value, this
     * normally fails only if the select has been cleared.
     */
    private boolean validateNameIdFormat(String value) {
        return externalConfigured || !nameIdFormatSelect.isEmpty();
    }

    /**
     * A non-static inner class, so the constructor can pass the enclosing tab's controller to
     * FormDialog.
     */
    class SamlTestDialog extends FormDialog {
        private static final long serialVersionUID = 1L;

        public SamlTestDialog() {
            super(SamlSsoTab.this.controller, "SAML Test");
            setWidth("710px");

            // The inherited apply button is hidden. The only action is a Test button wrapped in an
            // anchor, so one click both opens the test page and closes the dialog.
            applyButton.setVisible(false);
            Button testButton = ButtonFactory.createPrimaryButton(controller.getMessage("Test"), e -> closeDialog(e), false);
            testButton.setIcon(new Icon(VaadinIcon.EXTERNAL_LINK));
            Anchor testAnchor = new Anchor();
            // fetchCurrentURL is asynchronous. The anchor's href is filled in only when the
            // browser's URL arrives, and until then the anchor has no href.
            UI.getCurrent().getPage().fetchCurrentURL((SerializableConsumer<URL>) url -> updateTestHref(testAnchor, url));
            // "_blank" opens the test page in a new browser tab, so the console page stays open.
            testAnchor.setTarget("_blank");
            testAnchor.add(testButton);
            getFooter().add(testAnchor);
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            Span spacer = new Span();
            // The engine name fills the "%s" in the message, which tells the user which node's
            // saved parameters the test uses.
            Html description = new Html(controller.getMessage(
                    "<ul><li>The SAML test will use the parameters that are set for the '%s' node</li><li>You must save your changes if you want them to apply when you run the SAML test</li></ul>",
                    controller.getSymmetricEngine().getEngineName()));
            fieldLayout.add(spacer, description);
        }

        private void updateTestHref(Anchor testAnchor, URL url) {
            // The path is rewritten with String.replace, which replaces every "/app" in it. For
            // example, "/app" becomes "/saml/<engine>/test" and "/console/app" becomes
            // "/console/saml/<engine>/test". The query and host of the URL are dropped, which
            // gives a path relative to the same server.
            testAnchor.setHref(url.getPath().replace("/app", "/saml/" + controller.getSymmetricEngine().getEngineName() + "/test"));
        }

        /**
         * The event is ignored. Closing only dismisses the dialog, and the anchor still follows
         * its href in the new tab.
         */
        private void closeDialog(ClickEvent e) {
            close();
        }
    }
}
