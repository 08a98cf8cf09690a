/*
 * Lists the trusted certificate entries of the engine's trust store in a multi-select grid,
 * filters them with a search box, and lets the user view, delete, export or import them. Each
 * refresh rebuilds the grid from loadCertificates and then calls refreshButtons. refreshButtons
 * enables the buttons according to the selection count. When exactly one entry is selected, it
 * also binds the export anchor to a PEM download of that entry. Deleting writes the whole trust
 * store back, records a console event, flags the security panel for restart and asks it to
 * refresh. File import passes the uploaded bytes to storeCertificate, and URL import starts an
 * ImportCertWizard given refreshCommand.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CertInfo;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.FlexLayout.FlexWrap;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CertificateInfoLayout;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class SecurityPanelTabAuthorities extends SecurityPanelTab {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as fields so refreshButtons can enable and disable them after every selection change or
     * reload.
     */
    private Button viewButton;
    private Button deleteButton;
    private Button exportButton;
    /**
     * Wraps exportButton; it carries a download href only while export is enabled, so the button
     * click and the file download come from the same element.
     */
    private Anchor exportLink;
    /**
     * Built from the CertInfo bean properties; the constructor removes several of these generated
     * columns and re-adds the date columns with its own rendering.
     */
    private Grid<CertInfo> certGrid = new Grid<CertInfo>(CertInfo.class);
    /**
     * Shows the number of entries left after search filtering, not the total size of the trust
     * store.
     */
    private Span rowCountLabel = new Span();
    /**
     * loadCertificates reads its value on every reload, and each change to it triggers a full
     * refresh.
     */
    private TextField searchField;

    public SecurityPanelTabAuthorities(ConsoleController controller, SecurityPanel securityPanel) {
        super(controller, securityPanel);
        this.setSizeFull();
        FlexLayout buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme", "spacing");
        buttonLayout.setWidthFull();

        viewButton = new Button("View");
        viewButton.getStyle().set("margin", "4px");
        // refreshButtons enables View only for a single selection, so the first selected item is
        // the one shown. Any failure is only logged and no dialog opens.
        viewButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            Set<CertInfo> items = certGrid.getSelectedItems();
            if (items != null && items.size() > 0) {
                KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
                try {
                    // A null protection parameter is accepted by KeyStore.getEntry for trusted
                    // certificate entries, which are the only kind this grid lists.
                    KeyStore.Entry entry = trustStore.getEntry(items.iterator().next().getAlias(), null);
                    CertViewDialog d = new CertViewDialog(entry);
                    d.open();
                } catch (Exception e) {
                    logger.error("Cannot view trusted certificate for alias " + items.iterator().next().getAlias(), e);
                }
            }
        });

        deleteButton = new Button("Delete");
        deleteButton.getStyle().set("margin", "4px");
        deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            Set<CertInfo> items = certGrid.getSelectedItems();
            if (items != null && items.size() > 0) {
                // The message carries the selection count, e.g. three selected rows give "Delete
                // the 3 selected entries?". The confirm handler works on this same captured set.
                ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"),
                        String.format("Delete the %s selected entries?", items.size()), controller.getMessage("Ok"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) yesEvent -> {
                            KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
                            try {
                                // Builds a comma-separated list for the event; the empty check
                                // keeps a leading separator off, so names A then B give "A, B".
                                String names = "";
                                for (CertInfo certInfo : items) {
                                    // Entries are removed from the in-memory store one by one and
                                    // persisted once after the loop. If a delete throws, the save,
                                    // event and refresh are skipped and only the error is logged.
                                    trustStore.deleteEntry(certInfo.getAlias());
                                    if (names.equals("")) {
                                        names = certInfo.getName();
                                    } else {
                                        names = names + ", " + certInfo.getName();
                                    }
                                }
                                controller.getSymmetricEngine().getSecurityService().saveTrustStore(trustStore);

                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                        "Delete Authority", nodeId, nodeId, null, names));
                                // Marks the panel as needing a restart before refreshing, so the
                                // refreshed panel can reflect that flag.
                                securityPanel.setRestartRequired(true);
                                securityPanel.onRefresh();
                            } catch (Exception ex) {
                                logger.error("Exception while deleting from trust store", ex);
                            }
                        }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) noEvent -> {
                        });
                dialog.open();
            }
        });

        exportButton = new Button("Export");
        exportButton.getStyle().set("margin", "4px");
        // Only records the export event for the first selected entry; the file itself comes from
        // the anchor href set in refreshButtons. refreshButtons is called again, which binds a new
        // download handler.
        exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    "Export Authority", nodeId, nodeId, null, certGrid.getSelectedItems().iterator().next().getName()));
            refreshButtons();
        });
        exportLink = new Anchor();
        exportLink.add(exportButton);

        // visual separator.
        Span separator = new Span();
        separator.setClassName("vrule");
        separator.setWidth(null);
        separator.setHeight("100%");
        // The in-memory handler buffers the whole file as a byte array. It then passes the bytes
        // to storeCertificate with the type that getFileType derives from the file name.
        Upload importFileButton = new Upload(
                UploadHandler.inMemory((InMemoryUploadCallback & Serializable) (metadata, data) -> {
                    storeCertificate(data, getFileType(metadata.fileName()), false);
                }));
        // Drag and drop is turned off, so files only arrive through the upload button.
        importFileButton.setDropAllowed(false);

        Button innerImportFileButton = new Button(controller.getMessage("Import File"));
        innerImportFileButton.getStyle().set("margin", "4px");
        importFileButton.setUploadButton(innerImportFileButton);

        // Users without write privilege on the security screen get a disabled button and a limit
        // of zero files; everyone else may send up to 100 files.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
            ((Button) importFileButton.getUploadButton()).setEnabled(false);
            importFileButton.setMaxFiles(0);
        } else {
            importFileButton.setMaxFiles(100);
        }

        Button importUrlButton = new Button(controller.getMessage("Import URL"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) (ClickEvent<Button> event) -> {
                    new ImportCertWizard(controller, null, refreshCommand);
                });
        importUrlButton.getStyle().set("margin", "4px");

        Span topSpacer = new Span();
        searchField = ButtonFactory.createSearchField();
        // Every keystroke that changes the value reloads and re-filters the entire trust store.
        searchField.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {
            refresh();
        });

        buttonLayout.add(viewButton, deleteButton, exportLink, separator, importFileButton, importUrlButton, topSpacer,
                searchField);
        // The expanding spacer pushes the search field to the far end of the toolbar.
        buttonLayout.expand(topSpacer);
        this.add(buttonLayout);

        // The date columns are re-added with formatted text but compared on the raw date values,
        // so sorting is chronological rather than by display string.
        certGrid.removeColumnByKey("alias");
        certGrid.removeColumnByKey("subject");
        certGrid.removeColumnByKey("issuer");
        certGrid.removeColumnByKey("effective");
        certGrid.addColumn((ValueProvider & Serializable) item -> ButtonFactory.formatDate(controller, ((CertInfo) item).getEffective()))
                .setComparator((ValueProvider & Serializable) item -> ((CertInfo) item).getEffective()).setKey("effective")
                .setHeader(controller.getMessage("Effective"));
        certGrid.removeColumnByKey("expiration");
        certGrid.addColumn((ValueProvider & Serializable) item -> ButtonFactory.formatDate(controller, ((CertInfo) item).getExpiration()))
                .setComparator((ValueProvider & Serializable) item -> ((CertInfo) item).getExpiration()).setKey("expiration")
                .setHeader(controller.getMessage("Expiration"));
        // After the removals, name, keyType, effective and expiration are the columns left to
        // order.
        certGrid.setColumnOrder(certGrid.getColumnByKey("name"), certGrid.getColumnByKey("keyType"),
                certGrid.getColumnByKey("effective"), certGrid.getColumnByKey("expiration"));
        certGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        Iterator<Grid.Column<CertInfo>> i = certGrid.getColumns().iterator();
        while (i.hasNext()) {
            i.next().setResizable(true);
        }
        certGrid.setSizeFull();
        // Any selection change, including the checkbox clicks of multi-select mode, re-evaluates
        // which buttons are enabled.
        certGrid.addSelectionListener((SelectionListener & Serializable) event -> {
            refreshButtons();
        });
        // A click on a data cell replaces the selection with just that row, giving the single
        // selection that View and Export need. Clicks that report no column leave the selection as
        // it is.
        certGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<CertInfo>> & Serializable) event -> {
            if (event.getColumn() != null) {
                certGrid.deselectAll();
                certGrid.select(event.getItem());
            }
        });

        this.addAndExpand(certGrid);
        HorizontalLayout bottom = new HorizontalLayout();
        this.add(bottom);
        Button selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
        bottom.add(selectAllLink);
        selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The provider holds only the filtered list built by loadCertificates, so entries
            // hidden by the search are not selected. The cast relies on refresh having set a
            // ListDataProvider.
            for (CertInfo item : ((ListDataProvider<CertInfo>) certGrid.getDataProvider()).getItems()) {
                certGrid.select(item);
            }
            refreshButtons();
        });
        Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
        bottom.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            certGrid.deselectAll();
            refreshButtons();
        });
        bottom.addAndExpand(new Span());
        rowCountLabel.setSizeUndefined();
        bottom.add(rowCountLabel);
    }

    /**
     * Enumerates every alias and keeps only certificate entries, so key entries never appear. It
     * drops names filtered out by the search value and sorts the rest by name. If the trust store
     * throws, the error is logged and whatever was collected so far is returned, possibly an empty
     * list.
     */
    protected ListDataProvider<CertInfo> loadCertificates() {
        List<CertInfo> certInfos = new ArrayList<>();
        KeyStore trustStore = controller.getSymmetricEngine().getSecurityService().getTrustStore();
        String searchValue = searchField.getValue();
        try {
            Enumeration<String> enumer = trustStore.aliases();
            while (enumer.hasMoreElements()) {
                String alias = enumer.nextElement();
                if (trustStore.isCertificateEntry(alias)) {
                    Certificate cert = trustStore.getCertificate(alias);
                    CertInfo certInfo = new CertInfo(cert, alias);
                    if (!CommonUiUtils.isFilteredOut(certInfo.getName(), searchValue)) {
                        certInfos.add(new CertInfo(cert, alias));
                    }
                }
            }
        } catch (KeyStoreException e) {
            logger.error("Failed to access trust store", e);
        }
        // Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha" because uppercase
        // letters come first.
        certInfos.sort(new Comparator() {
            public int compareCertInfos(CertInfo c1, CertInfo c2) {
                return c1.getName().compareTo(c2.getName());
            }

            @Override
            public int compare(Object c1, Object c2) {
                return compareCertInfos((CertInfo) c1, (CertInfo) c2);
            }
        });
        ListDataProvider<CertInfo> provider = new ListDataProvider<CertInfo>(certInfos);
        return provider;
    }

    @Override
    public void refresh(final Object... params) {
        ListDataProvider<CertInfo> provider = loadCertificates();
        certGrid.setItems(provider);
        // For example, four matching entries give "Rows Returned: 4", with the prefix taken from
        // the controller's messages.
        rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + provider.getItems().size());
        refreshButtons();
    }

    /**
     * View and Export need exactly one selected row. Delete needs at least one selected row plus
     * write privilege. With nothing selected, all three are disabled.
     */
    protected void refreshButtons() {
        Set<CertInfo> certInfos = certGrid.getSelectedItems();
        if (certInfos != null && certInfos.size() == 1) {
            viewButton.setEnabled(true);
            exportButton.setEnabled(true);
        } else {
            viewButton.setEnabled(false);
            exportButton.setEnabled(false);
        }
        if (certInfos != null && certInfos.size() > 0) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Security Screen")) {
                deleteButton.setEnabled(true);
            }
        } else {
            viewButton.setEnabled(false);
            deleteButton.setEnabled(false);
            exportButton.setEnabled(false);
        }

        if (exportButton.isEnabled()) {
            // A new handler is bound on each call. The alias is read when the download runs, so it
            // uses the selection at that moment.
            exportLink.setHref(DownloadHandler.fromInputStream((InputStreamDownloadCallback & Serializable) event -> {
                String alias = certGrid.getSelectedItems().iterator().next().getAlias();
                // The PEM text becomes bytes in the platform default charset, and the byte count
                // is passed as the content length.
                byte[] pem = controller.getSymmetricEngine().getSecurityService().exportTrustedCert(alias).getBytes();
                // The name is the host name, a dash, the current time formatted as yyyyMMddHHmmss,
                // and a ".pem" suffix.
                String fileName = AppUtils.getHostName() + "-" + ButtonFactory.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss")
                        + ".pem";
                return new DownloadResponse(new ByteArrayInputStream(pem), fileName, null, pem.length);
            }));
            exportLink.setTarget("_blank");
            exportLink.getElement().setAttribute("download", true);
        } else {
            // Removing the href stops a disabled export from still triggering a download through
            // the anchor.
            exportLink.removeHref();
            exportLink.getElement().setAttribute("download", false);
        }

    }

    /**
     * Inner class so it can use the outer tab's controller. It shows the certificate of the given
     * entry in a modal, resizable dialog.
     */
    class CertViewDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        public CertViewDialog(KeyStore.Entry entry) {
            setHeight("550px");
            setModal(true);
            setResizable(true);
            setHeaderTitle(controller.getMessage("View certificate"));
            CertificateInfoLayout certInfo = new CertificateInfoLayout(controller);
            // A private key entry shows its own certificate and a trusted entry shows its trusted
            // certificate; any other entry type leaves the info layout without values.
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                certInfo.setValues(((KeyStore.PrivateKeyEntry) entry).getCertificate());
            } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
                certInfo.setValues(((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
            }

            Span spacer = new Span();
            VerticalLayout layout = new VerticalLayout(certInfo, spacer);
            layout.setMargin(true);
            layout.setSpacing(true);
            // The expanding spacer keeps the certificate details at the top of the fixed-height
            // dialog.
            layout.expand(spacer);
            VerticalLayout content = new VerticalLayout(layout);
            content.setSizeFull();
            content.setPadding(false);
            content.expand(layout);
            this.add(content);
            this.getFooter().add(ButtonFactory.createPrimaryButton(controller.getMessage("OK"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                        this.close();
                    }));
            // The Escape shortcut is registered on the current UI and closes this dialog.
            UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
                this.close();
            }, Key.ESCAPE);
        }
    }

}
