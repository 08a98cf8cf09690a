/*
 * Builds the security tab that shows the node's current SSL certificate and offers import, backup,
 * export and self-signed generation actions. The constructor adds the certificate view and import
 * upload first, then calls the two update methods, which put backup at slot 2 and export at slot
 * 3, before the generate button and a trailing spacer. Backup and export are plain buttons, or
 * buttons wrapped in download anchors when the security service can produce PEM text. refresh
 * reloads the certificate, rebuilds both download slots, and sets each control's enabled state and
 * tooltip from the user's write privilege and what the service supports.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CertificateInfoLayout;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.norsator.security.ISecurityService;
import org.norsator.util.AppUtils;

public class CertificatePanel extends SecurityPanelTab {
    private static final long serialVersionUID = 1L;

    private CertificateInfoLayout certificateView;

    private Upload importUpload;
    
    private Button backupButton;
    /**
     * Stays null until a backup PEM has been produced; afterwards it holds the most recent anchor,
     * even when the button is shown on its own.
     */
    private Anchor backupLink;
    
    private Button exportButton;
    private Anchor exportLink;

    private Button generateButton;
    
    public CertificatePanel(ConsoleController controller, SecurityPanel securityPanel) {
        super(controller, securityPanel);
        final ISecurityService securityService = this.controller.getSymmetricEngine().getSecurityService();

        this.certificateView = new CertificateInfoLayout(controller);
        this.add(this.certificateView);
        
        // The whole uploaded file is held in memory and passed to storeCertificate, with a file
        // type taken from the uploaded file name.
        this.importUpload = new Upload(UploadHandler.inMemory((metadata, data) -> {
            storeCertificate(data, getFileType(metadata.fileName()), true);
        }));
        this.importUpload.setDropAllowed(false);
        Button innerImportButton = new Button(controller.getMessage("Import certificate and key from file"));
        innerImportButton.setWidth("300px");
        this.importUpload.setUploadButton(innerImportButton);
        this.add(this.importUpload);
        
        // Only service support is checked at construction; the user's privilege is applied later
        // in refresh.
        if (!securityService.supportsImportCertificate()) {
            innerImportButton.setEnabled(false);            
        }
        
        this.backupButton = new Button("Backup certificate and key to file");
        this.backupButton.setWidth("300px");
        // The click only records a console event; the file itself is served by the enclosing
        // download anchor that updateBackupButton may wrap around this button.
        this.backupButton.addClickListener((event) -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Backup Certificate & Key", nodeId, nodeId, null, null));
        });
        
        // Runs before generateButton is added, so slot 2 is still free and the generate button
        // lands after the export slot.
        updateBackupButton();
        
        this.exportButton = new Button("Export certificate to file");
        this.exportButton.setWidth("300px");
        this.exportButton.addClickListener((event) -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Export Certificate", nodeId, nodeId, null, null));
        });
        
        updateExportButton();
        
        this.generateButton = new Button("Generate self-signed certificate");
        this.generateButton.setWidth("300px");
        this.generateButton.addClickListener((event) -> {
            // The wizard receives refreshCommand, inherited from the base tab, and is constructed
            // without keeping a reference here.
            new ImportCertWizard(controller, refreshCommand);
        });
        this.add(this.generateButton);
        
        if (!securityService.supportsGenerateSelfSignedCertificate()) {
            this.generateButton.setEnabled(false);
        }
        
        // An empty span takes up the leftover height, so the controls stay packed at the top.
        this.addAndExpand(new Span());

        this.setMargin(true);
        this.setSpacing(true);
    }

    @Override
    public void refresh(Object... params) {
        // The PEM text in the download links was captured when they were built, so both slots are
        // rebuilt here to pick up a changed certificate.
        this.certificateView.setValues(controller.getSymmetricEngine().getSecurityService().getCurrentSslCert());
        updateBackupButton();
        updateExportButton();
        
        if (controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
            if (controller.getSymmetricEngine().getSecurityService().supportsImportCertificate()) {
                ((Button) this.importUpload.getUploadButton()).setEnabled(true);
                // Along with disabling the button, a max file count of 0 stops the upload
                // component from accepting files, and 100 lifts that limit again.
                this.importUpload.setMaxFiles(100);
                this.importUpload.getElement().removeAttribute("title");
            } else {
                ((Button) this.importUpload.getUploadButton()).setEnabled(false);
                this.importUpload.setMaxFiles(0);
                this.importUpload.getElement().setAttribute("title", String.format("%s is not supported.", controller.getMessage("Import certificate and key from file")));
            }

            if (controller.getSymmetricEngine().getSecurityService().supportsBackupCertificate()) {
                this.backupButton.setEnabled(true);
                this.backupButton.getElement().removeAttribute("title");
            } else {
                this.backupButton.setEnabled(false);
                this.backupButton.getElement().setAttribute("title", String.format("%s is not supported.", controller.getMessage("Backup certificate and key to file")));
            }

            if (controller.getSymmetricEngine().getSecurityService().supportsExportCertificate()) {
                this.exportButton.setEnabled(true);
                this.exportButton.getElement().removeAttribute("title");
            } else {
                this.exportButton.setEnabled(false);
                this.exportButton.getElement().setAttribute("title", String.format("%s is not supported.", controller.getMessage("Export certificate to file")));
            }

            if (controller.getSymmetricEngine().getSecurityService().supportsGenerateSelfSignedCertificate()) {
                generateButton.setEnabled(true);
                this.generateButton.getElement().removeAttribute("title");
            } else {
                generateButton.setEnabled(false);
                this.generateButton.getElement().setAttribute("title", String.format("%s is not supported.", controller.getMessage("Generate self-signed certificate")));
            }
        } else {
            ((Button) this.importUpload.getUploadButton()).setEnabled(false);
            this.importUpload.setMaxFiles(0);
            this.backupButton.setEnabled(false);
            if (this.backupLink != null) {
                // The buttons sit inside these anchors, so the anchors are disabled as well to
                // stop the download.
                this.backupLink.setEnabled(false);
            }
            this.exportButton.setEnabled(false);
            if (this.exportLink != null) {
                this.exportLink.setEnabled(false);
            }
            generateButton.setEnabled(false);
            this.importUpload.getElement().setAttribute("title", String.format("Your role '%s' does not have the " +
                "privileges needed for this action.", controller.getConsoleUser().getRole()));
            this.backupButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the " +
                "privileges needed for this action.", controller.getConsoleUser().getRole()));
            this.exportButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the " +
                "privileges needed for this action.", controller.getConsoleUser().getRole()));
            generateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the " +
                "privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
    }
    
    /**
     * Removes whichever form currently occupies the slot, either the bare button or the anchor,
     * and re-inserts one at index 2 so the layout order stays fixed across refreshes.
     */
    private void updateBackupButton() {
        if (indexOf(this.backupButton) > -1) {
            this.remove(this.backupButton);
        }
        if (this.backupLink != null) {
            this.remove(this.backupLink);
            // Detaches the button from the old anchor so the same button can be added again,
            // either to a new anchor or directly to the layout.
            this.backupLink.removeAll();
        }        
        
        // When a PEM is available, the button is wrapped in a download link; otherwise it is added on its own
        if (controller.getSymmetricEngine().getSecurityService().supportsBackupCertificate()) {
            // Passes true, whereas the export slot passes false; the returned text is captured
            // once and reused by every download until the next rebuild.
            String pem = controller.getSymmetricEngine().getSecurityService().exportCurrentSslCert(true);
            if (pem != null) {
                this.backupLink = new Anchor(DownloadHandler.fromInputStream((event) -> {
                    byte[] pemData = pem.getBytes();
                    // The name is the host name, a dash, a 14-digit timestamp in the given pattern
                    // and .pem, computed at download time rather than at build time.
                    String fileName = AppUtils.getHostName() + "-" + ButtonFactory.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss") + ".pem";
                    return new DownloadResponse(new ByteArrayInputStream(pemData), fileName, null, pemData.length);
                }), null);
                // The download attribute makes the browser save the response as a file instead of
                // navigating to it.
                this.backupLink.getElement().setAttribute("download", true);
                this.backupLink.add(this.backupButton);
                this.addComponentAtIndex(2,this.backupLink);
                this.backupLink.setEnabled(true);
            } else {
                // No PEM was returned, so the button is shown without any download behaviour.
                this.addComponentAtIndex(2,this.backupButton);
            }
        } else {
            this.addComponentAtIndex(2,this.backupButton);
        }
    }
    
    /**
     * Same remove-and-reinsert routine as updateBackupButton, using slot 3 and the
     * certificate-only export.
     */
    private void updateExportButton() {
        if (indexOf(this.exportButton) > -1) {
            this.remove(this.exportButton);
        }
        if (this.exportLink != null) {
            this.remove(this.exportLink);
            this.exportLink.removeAll();
        }        
        
        if (controller.getSymmetricEngine().getSecurityService().supportsExportCertificate()) {
            String pem = controller.getSymmetricEngine().getSecurityService().exportCurrentSslCert(false);
            if (pem != null) {
                this.exportLink = new Anchor(DownloadHandler.fromInputStream((event) -> {
                    byte[] pemData = pem.getBytes();
                    // Differs from the backup name only by the "-certificate-" infix, so the two
                    // downloads can be told apart.
                    String fileName = AppUtils.getHostName() + "-certificate-" + ButtonFactory.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss") + ".pem";
                    return new DownloadResponse(new ByteArrayInputStream(pemData), fileName, null, pemData.length);
                }), null);
                this.exportLink.getElement().setAttribute("download", true);
                this.exportLink.add(this.exportButton);
                this.addComponentAtIndex(3,this.exportLink);
                this.exportLink.setEnabled(true);
            } else {
                this.addComponentAtIndex(3,this.exportButton);
            }
        } else {
            this.addComponentAtIndex(3,this.exportButton);
        }
    }
}
