/*
 * Edits the SMTP settings that are stored as database parameters, either for all node groups
 * ("ALL") or for one chosen node group, and can test the connection or send a test email using the
 * values currently on the form. init builds the form once. onRefresh fills it from the parameter
 * service through loadSettings and then refreshes the list of targets, and changing the target
 * reloads the fields. saveSettings writes each field back as a parameter under the selected target
 * and encrypts the password when its metadata asks for it. testConnection and the test email
 * dialog use an unsaved property set built from the form by buildMailProperties. Whether the
 * console user has write access for "Mail Server Screen" decides whether the save and test buttons
 * are enabled.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.SplitHelpLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class MailServerEditPanel extends SplitHelpLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;
    
    /**
     * Transport choices offered by transportSelect; smtp is also used when no smtp.transport
     * parameter is stored.
     */
    protected static final String TRANSPORT_SMTP = "smtp";
    protected static final String TRANSPORT_SMTPS = "smtps";
    /**
     * Value written to smtp.socket.factory.class when the SSL authentication box is ticked; on
     * load the box only checks whether that parameter is non-blank, not what it holds.
     */
    protected static final String SSL_SOCKET_FACTORY_CLASS = "javax.net.ssl.SSLSocketFactory";
    
    /**
     * Assigned in the first init call and used by loadSettings and saveSettings, so neither may
     * run before init.
     */
    protected IParameterService parameterService;
    /**
     * Also marks whether the form is built, since init builds it only while this is null. Its
     * value, ALL or a node group id, is the group under which every parameter is read and saved.
     */
    protected Select<String> targetSelect;
    protected TextField hostnameField;
    protected Select<String> transportSelect;
    protected TextField portField;
    protected TextField fromAddressField;
    protected Checkbox startTlsCheckbox;
    protected Checkbox authCheckbox;
    protected Checkbox sslAuthCheckbox;
    protected Checkbox allowUntrustedCertCheckbox;
    protected TextField userField;
    protected PasswordField passwordField;
    protected Button saveButton;
    /**
     * Registration of the Enter shortcut that clicks Save; the test email dialog removes it while
     * open and registers it again on close, so it is null while the dialog is open.
     */
    protected ShortcutRegistration enterShortcut;
    
    public MailServerEditPanel(ConsoleController controller) {
        super(controller, null, "The mail server is a SMTP server used to send email notifications "
                + "about batch errors and resource usage.  "
                + "Use the Configure->Monitors and Notifications screens to configure what email notifications to receive.");
    }
    
    @Override
    public void init() {
        // Later init calls do nothing once the select exists, so the form is built only once per
        // panel.
        if (targetSelect == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
            
            FormLayout form = new FormLayout();
            content.add(form);
            
            List<String> targetList = new ArrayList<String>();
            targetList.add("ALL");
            targetSelect = new Select<String>();
            targetSelect.setItems(targetList);
            targetSelect.setLabel(controller.getMessage("Target Nodes"));
            targetSelect.setEmptySelectionAllowed(false);
            targetSelect.setWidth("16em");
            // The value is set before the listener below is added, so building the form does not
            // call loadSettings; the first load comes from onRefresh.
            targetSelect.setValue("ALL");
            // Switching the target reloads every field from that target's parameters and discards
            // any unsaved edits.
            targetSelect.addValueChangeListener(
                    (HasValue.ValueChangeListener<? super HasValue.ValueChangeEvent<String>> & Serializable) 
                    (event) -> loadSettings());
            form.add(targetSelect);
            
            hostnameField = new TextField(controller.getMessage("Hostname"));
            hostnameField.setWidth("22em");
            form.add(hostnameField);
            
            List<String> transportList = new ArrayList<String>();
            transportList.add(TRANSPORT_SMTP);
            transportList.add(TRANSPORT_SMTPS);
            transportSelect = new Select<String>();
            transportSelect.setItems(transportList);
            transportSelect.setLabel(controller.getMessage("Transport"));
            transportSelect.setEmptySelectionAllowed(false);
            transportSelect.setWidth("16em");
            transportSelect.setValue(TRANSPORT_SMTP);
            form.add(transportSelect);
            
            portField = new TextField(controller.getMessage("Port"));
            portField.setWidth("4em");
            form.add(portField);
            
            fromAddressField = new TextField(controller.getMessage("From Address"));
            fromAddressField.setWidth("22em");
            form.add(fromAddressField);
            
            startTlsCheckbox = new Checkbox(controller.getMessage("Use StartTLS"));
            form.add(startTlsCheckbox);
            
            authCheckbox = new Checkbox(controller.getMessage("Use authentication"), false);
            // userField and passwordField are created further down, but this listener runs only on
            // later value changes, including those made by loadSettings, so both fields exist by
            // then. Their enabled state follows the box; for example, loading smtp.auth=true
            // enables both.
            authCheckbox.addValueChangeListener((HasValue.ValueChangeListener<? super HasValue.ValueChangeEvent<Boolean>> & Serializable) 
                    (changeEvent) -> {
                        boolean enabled = changeEvent.getValue();
                        userField.setEnabled(enabled);
                        passwordField.setEnabled(enabled);
                    });
            form.add(authCheckbox);
            
            sslAuthCheckbox = new Checkbox(controller.getMessage("Use SSL authentication"), false);
            form.add(sslAuthCheckbox);
            
            allowUntrustedCertCheckbox = new Checkbox(controller.getMessage("Allow untrusted cert"), false);
            form.add(allowUntrustedCertCheckbox);
            
            userField = new TextField(controller.getMessage("User"));
            userField.setWidth("12em");
            // Starts disabled to match the unticked authentication box.
            userField.setEnabled(false);
            form.add(userField);
            
            passwordField = new PasswordField(controller.getMessage("Password"));
            passwordField.setWidth("12em");
            passwordField.setEnabled(false);
            form.add(passwordField);
            
            // The expanded spacer takes the free vertical space so the button row sits below it.
            Span spacer = new Span();
            content.add(spacer);
            content.expand(spacer);
            
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            Button testButton = new Button(controller.getMessage("Test Connection"));
            testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> testConnection());
            buttonLayout.add(testButton);
            Button testEmailButton = new Button(controller.getMessage("Send Test Email"));
            testEmailButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> new SendTestEmailDialog().open());
            buttonLayout.add(testEmailButton);
            saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), false);
            // The registration is kept so the test email dialog can suspend Enter-to-save while it
            // is open.
            enterShortcut = saveButton.addClickShortcut(Key.ENTER);
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> saveSettings());
            // Without write privilege, all three buttons are disabled and get a tooltip naming the
            // user's role; the form fields stay editable.
            if (controller.getConsoleUser().hasPrivilegeWrite("Mail Server Screen")) {
                saveButton.setEnabled(true);
                testButton.setEnabled(true);
                testEmailButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
                saveButton.getElement().setAttribute("title", String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                testButton.setEnabled(false);
                testButton.getElement().setAttribute("title", String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                testEmailButton.setEnabled(false);
                testEmailButton.getElement().setAttribute("title", String.format(
                        "Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
            }
            buttonLayout.add(saveButton);
            content.add(buttonLayout);
            content.getStyle().set("margin", "0");
        }
    }
    
    @Override
    public String getTitleKey() {
        return "Mail Server";
    }
    
    @Override
    public String getHelpSectionName() {
        return "_mail_server";
    }
    
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_mail_server";
    }
    
    @Override
    public void onRefresh(Object... params) {
        loadSettings();
        refreshTargetNodes();
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void refreshTargetNodes() {
        Collection<String> nodeGroupIds = getNodeGroupIds();
        // Starting from the items already shown keeps ALL and the earlier groups in their order,
        // and new groups are appended.
        List<String> targetList = (List<String>) targetSelect.getDataProvider().fetch(new Query()).collect(Collectors.toList());
        for (String nodeGroupId : nodeGroupIds) {
            if (!targetList.contains(nodeGroupId)) {
                targetList.add(nodeGroupId);
            }
        }
        targetList.removeIf(nodeGroupId -> !nodeGroupId.equals("ALL") && !nodeGroupIds.contains(nodeGroupId));
        // Items are replaced when a group was dropped or when the merged list contains a target
        // the select does not yet hold.
        boolean isChanged = targetSelect.getDataProvider().fetch(new Query()).count() != targetList.size();
        for (String target : targetList) {
            if (targetSelect.getItemPosition(target) == -1) {
                isChanged = true;
                break;
            }
        }
        // Items are replaced only when something changed, so an unchanged list leaves the user's
        // selection alone. If no value remains after setItems, ALL is selected, which fires the
        // value listener and reloads the fields.
        if (isChanged) {
            targetSelect.setItems(targetList);
            if (targetSelect.getValue() == null) {
                targetSelect.setValue("ALL");
            }
        }
    }

    /**
     * Reads the parameters for engine ALL and the selected group and copies each into its field.
     * When a parameter is absent the field gets a default: blank text, the smtp transport, or an
     * unticked box. Setting authCheckbox here also enables or disables the user and password
     * fields through its listener.
     */
    protected void loadSettings() {
        String targetNodeGroupId = targetSelect.getValue();
        TypedProperties prop = parameterService.getDatabaseParameters("ALL", targetNodeGroupId);
        hostnameField.setValue(prop.get( "smtp.host", ""));
        transportSelect.setValue(prop.get( "smtp.transport", TRANSPORT_SMTP));
        portField.setValue(prop.get( "smtp.port", ""));
        fromAddressField.setValue(prop.get( "smtp.from", ""));
        startTlsCheckbox.setValue(prop.is("smtp.starttls", false));
        authCheckbox.setValue(prop.is( "smtp.auth", false));
        sslAuthCheckbox.setValue(StringUtils.isNotBlank(prop.get("smtp.socket.factory.class")));
        allowUntrustedCertCheckbox.setValue(prop.is("smtp.allow.untrusted.cert", false));
        userField.setValue(prop.get( "smtp.user", ""));
        // Here the password metadata comes from ParameterConstants. The stored value is decrypted
        // only when that metadata marks it as encrypted and the text carries the prefix; otherwise
        // it is shown as stored.
        DefaultParameterParser.ParameterMetaData passwordMetaData = ParameterConstants.getParameterMetaData().get("smtp.password");
        String password = prop.get("smtp.password", "");
        if (passwordMetaData != null && password != null) {
            // Encrypted passwords are stored with an "enc:" prefix
            if (passwordMetaData.isEncryptedType() && password.startsWith("enc:")) {
                password = controller.getSymmetricEngine().getSecurityService().decrypt(password.substring("enc:".length()));
            }
        }
        passwordField.setValue(password);
    }    
    
    protected void saveSettings() {
        // Each field is saved in its own saveParameter call under ALL and the selected target,
        // stamped with the console user id, and values are written as entered.
        String userId = controller.getConsoleUser().getUserId();
        String nodeGroupId = targetSelect.getValue();
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.host", hostnameField.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.transport", transportSelect.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.port", portField.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.from", fromAddressField.getValue(), userId);
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.starttls", startTlsCheckbox.getValue(), userId);
        parameterService.saveParameter( "ALL", nodeGroupId, "smtp.auth", authCheckbox.getValue(), userId);
        // When the box is unticked the parameter is deleted rather than saved blank, which
        // loadSettings later reads back as unticked.
        if (sslAuthCheckbox.getValue()) {
            parameterService.saveParameter( "ALL", nodeGroupId, "smtp.socket.factory.class", SSL_SOCKET_FACTORY_CLASS, userId);
        } else {
            parameterService.deleteParameter( "ALL", nodeGroupId, "smtp.socket.factory.class");
        }
        parameterService.saveParameter("ALL", nodeGroupId, "smtp.allow.untrusted.cert", allowUntrustedCertCheckbox.getValue(), userId);
        parameterService.saveParameter( "ALL", nodeGroupId, "smtp.user", userField.getValue(), userId);
        // Whether to encrypt is decided from the ConsoleProperties default parameter metadata.
        // When it marks the password as encrypted, the stored value is the prefix followed by the
        // encrypted text, the form that loadSettings decrypts. An empty password is encrypted as
        // well.
        DefaultParameterParser.ParameterMetaData passwordMetaData = ConsoleProperties.getDefaultParameters().get("smtp.password");
        String password = passwordField.getValue();
        if (passwordMetaData != null && passwordMetaData.isEncryptedType()) {
            password = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(password);
        }
        parameterService.saveParameter( "ALL", nodeGroupId, "smtp.password", password, userId);
        // Records a console event with the local node id as both node arguments and the host name
        // as the last argument.
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Save Mail Server Config", nodeId, nodeId, null, hostnameField.getValue()));
        CommonUiUtils.notify("Mail server settings saved.");
    }

    protected void testConnection() {
        // Tests with the form's current values, even if they are unsaved. A null result from
        // testTransport means success, and any other string is shown to the user as the error.
        String error = controller.getMailService().testTransport(buildMailProperties());
        if (error == null) {
            CommonUiUtils.notify("Mail server test was successful.");
        } else {
            CommonUiUtils.notifyError("Mail server test failed.\n" + error);
        }
    }
    
    protected TypedProperties buildMailProperties() {
        // Builds the same keys saveSettings writes, but only from the form and with the password
        // as plain text. Booleans become "true" or "false", and the socket factory key is left
        // out, not blanked, when SSL authentication is off.
        TypedProperties prop = new TypedProperties();
        prop.setProperty("smtp.host", hostnameField.getValue());
        prop.setProperty("smtp.transport", transportSelect.getValue());
        prop.setProperty("smtp.port", portField.getValue());
        prop.setProperty("smtp.from", fromAddressField.getValue());
        prop.setProperty("smtp.starttls", startTlsCheckbox.getValue().toString());
        prop.setProperty("smtp.auth", authCheckbox.getValue().toString());
        if (sslAuthCheckbox.getValue()) {
            prop.setProperty("smtp.socket.factory.class", SSL_SOCKET_FACTORY_CLASS);
        }
        prop.setProperty("smtp.allow.untrusted.cert", allowUntrustedCertCheckbox.getValue().toString());
        prop.setProperty("smtp.user", userField.getValue());
        prop.setProperty("smtp.password", passwordField.getValue());
        return prop;
    }
    
    protected Collection<String> getNodeGroupIds() {
        // Returns every configured node group id only when this node is the registration server;
        // on any other node it returns an empty list, which leaves ALL as the only target.
        Collection<String> nodeGroupIds = new ArrayList<String>();
        INodeService nodeService = controller.getSymmetricEngine().getNodeService();
        if (nodeService.isRegistrationServer()) {
            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
            List<NodeGroup> groups = configurationService.getNodeGroups();
            for (NodeGroup group : groups) {
                nodeGroupIds.add(group.getNodeGroupId());
            }
        }
        return nodeGroupIds;
    }
    
    /**
     * Modal dialog that asks for a recipient and sends one test message with the form's current
     * settings. As an inner class it uses the panel's controller, saveButton, enterShortcut and
     * buildMailProperties.
     */
    class SendTestEmailDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        private TextField emailField;

        public SendTestEmailDialog() {
            setModal(true);
            // Escape and outside clicks do not close the dialog by themselves; instead, Escape is
            // bound to the Cancel button below.
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(false);
            setWidth("500px");
            // Suspend the panel's Enter shortcut for saving while this dialog is open
            addOpenedChangeListener((ComponentEventListener<OpenedChangeEvent> & Serializable) event -> {
                // The null checks ensure that a repeated open or close event neither removes the
                // shortcut twice nor registers a second Enter shortcut.
                if (event.isOpened() && enterShortcut != null) {
                    enterShortcut.remove();
                    enterShortcut = null;
                } else if (!event.isOpened() && enterShortcut == null) {
                    enterShortcut = saveButton.addClickShortcut(Key.ENTER);
                }
            });
            
            setHeaderTitle(message("Send Test Email"));

            VerticalLayout content = new VerticalLayout();
            content.setMargin(false);
            content.setSpacing(true);
            add(content);
            
            content.add(new Span("Enter the email address where the test message should be sent:"));
            emailField = new TextField();
            emailField.setWidth("100%");
            emailField.focus();
            content.add(emailField);
            
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> close());
            Button sendButton = ButtonFactory.createPrimaryButton(controller.getMessage("Send"));
            sendButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) (event) -> {
                // The dialog closes before sending, so the result appears as a notification on the
                // panel. The recipient field is passed to sendEmail as entered; a null result
                // means the mail was sent, and any other string is shown as the error.
                close();
                String error = controller.getMailService().sendEmail(
                        "SymmetricDS Email Test",  
                        "This is a test message sent from the SymmetricDS server", 
                        emailField.getValue(), 
                        buildMailProperties());
                if (error == null) {
                    CommonUiUtils.notify("Mail server test email was sent successfully.");
                } else {
                    CommonUiUtils.notifyError("Mail server test email failed to send.\n" + error);
                }
            });
            getFooter().add(cancelButton, sendButton);
        }
    }
    
}
