/*
 * Wraps a modal dialog with a text area for pasting a license key, plus Cancel and Save buttons in
 * the footer. The caller passes a click listener: Save closes the dialog and then forwards its
 * click event to that listener, which can read the pasted text through getLicenseKey. Cancel, or
 * the Escape key, only closes the dialog. open shows the dialog and moves focus into the text
 * area.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.value.ValueChangeMode;

public class LicenseKeyDialog {
    protected Dialog dialog = new Dialog();
    protected TextArea licenseKeyField = new TextArea();
    
    public LicenseKeyDialog(ConsoleController controller, ComponentEventListener<ClickEvent<Button>> listener) {
        dialog.setModal(true);
        // Width and height are in ex units, so the dialog scales with the font size rather than
        // being fixed in pixels.
        dialog.setWidth("110ex");
        dialog.setHeight("65ex");
        dialog.setHeaderTitle(controller.getMessage("Install License Key"));
                
        licenseKeyField.setSizeFull();
        licenseKeyField.getStyle().set("max-height", "360px");
        licenseKeyField.setLabel(controller.getMessage("Paste the license key here:"));
        // EAGER mode sends the value on every change, so getLicenseKey returns the latest text
        // even if the area never loses focus.
        licenseKeyField.setValueChangeMode(ValueChangeMode.EAGER);
                
        Button cancelButton = new Button(controller.getMessage("Cancel"));
        cancelButton.addClickShortcut(Key.ESCAPE);
        cancelButton.addClickListener(event -> onCancel(event));        
        cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the license key"));
        
        Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), event -> onSave(listener, event));
        saveButton.setTooltipText(controller.getMessage("Save the license key and close the dialog"));
                
        dialog.add(licenseKeyField);
        dialog.getFooter().add(cancelButton, saveButton);
    }
    
    public void open() {
        dialog.open();
        // Focus is set after opening so the key can be pasted at once.
        licenseKeyField.focus();
    }
    
    public void close() {
        dialog.close();
    }
    
    public String getLicenseKey() {
        return licenseKeyField.getValue();
    }
    
    public void setLicenseKey(String value) {
        licenseKeyField.setValue(value);
    }
    
    /**
     * The dialog is closed before the listener runs; the text area keeps its value, so the
     * listener can still call getLicenseKey.
     */
    private void onSave(ComponentEventListener listener, ClickEvent event) {
        dialog.close();
        listener.onComponentEvent(event);
    }

    private void onCancel(ClickEvent event) {
        dialog.close();      
    }
}
