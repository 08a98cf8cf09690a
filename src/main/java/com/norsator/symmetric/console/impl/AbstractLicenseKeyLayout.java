/*
 * Lets an operator supply a license key in three ways: uploading a file, pasting text into
 * LicenseKeyDialog, or, outside production mode, pressing Ctrl+S to read license.txt. Each path
 * turns its input into a String and hands it to the abstract importLicenseKey, which subclasses
 * implement. The layout also shows the server's instance ID from the license service, above a
 * contentLayout that is added empty here.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;
import com.vaadin.flow.server.streams.UploadMetadata;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicenseKeyLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected LicenseKeyDialog licenseTextPanel;

    /**
     * Added empty, with no margin or padding.
     */
    protected VerticalLayout contentLayout;

    protected ShortcutRegistration shortcutRegistration;

    public AbstractLicenseKeyLayout(ConsoleController controller) {
        setPadding(false);
        
        Button importButton = new Button("Select License Key File", new Icon(VaadinIcon.DOWNLOAD_ALT));
        importButton.setWidthFull();
        // The upload is held in memory and passed whole to importUploadedLicenseKey once received.
        Upload upload = new Upload(UploadHandler.inMemory((InMemoryUploadCallback & Serializable) this::importUploadedLicenseKey));
        upload.setWidth("50%");
        upload.setUploadButton(importButton);
        upload.setDropAllowed(false);
        // Up to 100 files may be uploaded, and each one calls importLicenseKey on its own.
        upload.setMaxFiles(100);
        
        Label label = new Label("OR");
        label.getStyle().set("margin", "10px 10px 0px 10px");

        // pass the importLicense method to the dialog as a listener, so that the dialog can call it
        licenseTextPanel = new LicenseKeyDialog(controller, (ComponentEventListener & Serializable) event -> importLicenseKeyText((ClickEvent) event));
        
        Button copyPasteButton = new Button("Paste License Key Text", new Icon(VaadinIcon.CLIPBOARD_TEXT));
        copyPasteButton.setWidth("50%");
        // Opening the dialog only shows it; the key is imported when the dialog fires the listener
        // passed to it above.
        copyPasteButton.addClickListener((ComponentEventListener & Serializable) event -> openLicenseKeyDialog((ClickEvent) event));
        
        HorizontalLayout buttonLayout = new HorizontalLayout(upload, label, copyPasteButton);
        
        String instanceId = controller.getLicenseService().getInstanceId2();
        
        contentLayout = new VerticalLayout();
        contentLayout.setMargin(false);
        contentLayout.setPadding(false);
        
        add(buttonLayout, new Label("<br/> Instance ID for this server: &nbsp; " + instanceId), contentLayout);
        
        // The shortcut exists only outside production mode, so shortcutRegistration stays null in
        // production and removeShortcut checks for that.
        if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            shortcutRegistration = Shortcuts.addShortcutListener(this, (Command & Serializable) this::importDefaultLicenseFile, Key.KEY_S, KeyModifier.CONTROL);
        }
    }

    protected abstract void importLicenseKey(final String importedLicenseKey);
    
    public void removeShortcut() {
        if (shortcutRegistration != null) {
            shortcutRegistration.remove();
        }
    }

    private void importDefaultLicenseFile() {
        // A relative path, resolved against the JVM's working directory.
        File file = new File("license.txt");
        // An absent or unreadable file is ignored without any message.
        if (file.canRead()) {
            try {
                importLicenseKey(FileUtils.readFileToString(file, Charset.defaultCharset()));
            } catch (IOException e) {
                // Read failures are both shown to the user and logged.
                CommonUiUtils.notify(e.getMessage());
                log.error("Failed to import license.txt", e);
            }
        }
    }

    private void openLicenseKeyDialog(ClickEvent event) {
        licenseTextPanel.open();
    }
    
    private void importLicenseKeyText(ClickEvent event) {
        importLicenseKey(licenseTextPanel.getLicenseKey());
    }
    
    private void importUploadedLicenseKey(UploadMetadata metadata, byte[] data) throws IOException {
        // new String(byte[]) uses the platform default charset, the same one used when reading
        // license.txt, so both paths decode alike.
        importLicenseKey(new String(data));
    }
    
}
