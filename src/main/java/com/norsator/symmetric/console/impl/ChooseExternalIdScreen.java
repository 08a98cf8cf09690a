/*
 * Collects the node's external ID in a text field prefilled from the "external.id" setting of
 * nodeProperties. A Binder runs ExternalIdValidator on every keystroke and enables or disables the
 * wizard's next button to match. When the wizard advances, getNextStep writes the name back to
 * "external.id" and derives "sync.url" from the default sync URL plus the engine name. It moves on
 * to VerifySyncUrlScreen only when the saved ID is not blank; otherwise it shows a notification
 * and returns null.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.value.ValueChangeMode;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ChooseExternalIdScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    private TextField nameField;

    private ExternalIdValidator validator;

    private WizardSettings properties;

    public ChooseExternalIdScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller, WizardSettings properties) {
        super(controller, "Choose the Node's Name",
                "This name is an external ID used to refer to this node.  "
                        + "For example, you might use a location number, application name, or database name. <p/>", properties);
        setConnectWizard(connectDatabaseWizard);
        this.properties = properties;
        validator = new ExternalIdValidator(controller.getSymmetricEngine());
        nameField = new TextField(translate("Name"));
        nameField.setWidthFull();
        // Prefilled from the saved setting, falling back to an empty string when unset, so
        // returning to this step keeps the earlier name.
        nameField.setValue(nodeProperties.getProperty("external.id", ""));
        this.add(nameField);

        Binder<String> binder = new Binder<>();
        // The Binder exists here only to run the validator from the value-change listener; its
        // getter and setter just pass the string through.
        binder.forField(nameField).withValidator(validator).bind(id -> id, (id, newId) -> id = newId);

        // EAGER fires a value change on each keystroke, so the next button follows validity while
        // typing rather than only when the field loses focus.
        nameField.setValueChangeMode(ValueChangeMode.EAGER);
        // Enable the next button only while the entered name is valid
        nameField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> {
            nodeProperties.getWizard().nextButton.setEnabled(binder.validate().isOk());

        });

        // An empty expanding span takes up the remaining height below the field.
        addAndExpand(new Span());
    }

    @Override
    public void configureUploadButtons(Button nextButton, Button lastButton, Button finishButton, Upload upload) {
        super.configureUploadButtons(nextButton, lastButton, finishButton, upload);
        // Focus is set after the buttons are configured so the user can type straight away.
        nameField.focus();
    }

    @Override
    public boolean showsProgress() {
        // Each time the wizard asks this question, the current name is also written to
        // "external.id".
        saveExternalId();
        return true;
    }

    protected void saveExternalId() {
        nodeProperties.setProperty("external.id", nameField.getValue());
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public boolean isValid() {
    	return false;
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean canGoNext() {
        String externalId = nameField.getValue();
        // Uses the same validator as the Binder, so this check agrees with the next button's
        // state.
        return validator.isValid(externalId);
    }

    @Override
    public WizardScreen getNextStep() {
        saveExternalId();
        // This runs after saveExternalId, so getEngineName reads nodeProperties with the new
        // external ID already in it; for example, a default URL ending in "/sync/" and engine name
        // "store" give a value ending in "/sync/store".
        nodeProperties.setProperty("sync.url",
                properties.getDefaultSyncUrl().toExternalForm() + controller.getSymmetricEngineHolder().getEngineName(nodeProperties));
        // Reads back the saved value; an empty or whitespace-only ID keeps the user on this
        // screen.
        if(StringUtils.isNotBlank(nodeProperties.getProperty("external.id", ""))) {
            return new VerifySyncUrlScreen(getConnectWizard(), controller, nodeProperties);
        } else {
            // The callback disables Enter shortcuts when its boolean is true and enables them when
            // it is false.
            CommonUiUtils.notify("Please provide an unique identifier for this node", event -> 
            	getConnectWizard().setEnterShortcutsEnabled(event.booleanValue() == true? false: true));
        }
        return null;
    }

}
