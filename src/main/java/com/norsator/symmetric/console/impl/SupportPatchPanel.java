/*
 * Builds a console screen for managing patch files kept in a "patches" directory and for
 * restarting the process. init assembles a toolbar and a single-select grid, and onRefresh
 * re-lists the directory and re-applies role privileges to the restart and upload controls.
 * Upload, download and delete each record a ConsoleEvent with the user id and the engine node id.
 * While a patch is selected, the download button sits inside an anchor that streams that file. The
 * selection listener and refreshDownloadLink share the toolbar, anchor and button fields.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.FileFactory;
import com.vaadin.flow.server.streams.FileUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportPatchPanel extends PanelLayout implements TitleKeyed, ConsoleView {

    final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    Upload patchUpload;

    Button restartButton;

    Button downloadButton;

    Button deleteButton;

    /**
     * A relative path, so it resolves against the process working directory; onRefresh reads it,
     * so init must run before onRefresh.
     */
    File patchesDir;

    HorizontalLayout toolbar;

    Grid<File> patchGrid;

    /**
     * Rebuilt on each non-empty selection so that it always points at the currently selected file.
     */
    Anchor downloadLink;    

    public SupportPatchPanel(ConsoleController controller) {
        super(controller, null, "This screen allows you to upload patches "
                + "and restart SymmetricDS.  The restart capability relies on "
                + "the fact that SymmetricDS is installed as a standalone "
                + "application and is running as a service.");
    }

    @Override
    public void init() {

        // Components are built only on the first call, so calling init again does not duplicate
        // the toolbar or grid.
        if (patchGrid == null) {                    

            toolbar = new HorizontalLayout();
            toolbar.setSpacing(true);
            restartButton = new Button("Restart");
            // The intersection cast with Serializable lets the lambda be serialized along with the
            // component, as is done for every listener here.
            restartButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                new ConfirmDialog(controller.getMessage("Confirm"), "Are you sure you "
                        + "want to exit the SymmetricDS process in order to let the "
                        + "service wrapper restart it?  \n\nPlease note that you will "
                        + "have to refresh the web page in the browser to reconnect to "
                        + "the user interface after the application has restarted.",
                        controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                            ButtonFactory.restartSymmetric(controller, "Help Maintenance screen");
                        }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {
                        }).open();
            });

            // Restart starts enabled only when the console runs standalone and the user has write
            // privilege on "Restart"; otherwise a tooltip names the user's role.
            if (controller.isRunningStandalone() && controller.getConsoleUser().hasPrivilegeWrite("Restart")) {
                restartButton.setEnabled(true);
            } else {
                restartButton.setEnabled(false);
                restartButton.getElement().setProperty("title", String.format(
                        "Your role '%s' does not have the privileges needed " +
                        "for this action.", controller.getConsoleUser().getRole()
                ));
            }

            toolbar.add(restartButton);

            patchesDir = new File("patches");

            // The callback runs after the file is written: it logs the upload, notifies the user,
            // re-seats components and refreshes the grid.
            patchUpload = new Upload(UploadHandler.toFile((FileUploadCallback & Serializable) (metadata, file) -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(), "Upload Patch",
                    nodeId, nodeId, null, metadata.fileName()
                ));
                CommonUiUtils.notify("Finished uploading " + metadata.fileName() + " to the " +
                        "patches directory.  Please restart the server to apply the patch.");
                // Removing and re-adding puts the upload back at index 1, right after restart, and
                // moves delete to the end of the toolbar.
                toolbar.remove(patchUpload);
                toolbar.remove(deleteButton);
                toolbar.addComponentAtIndex(1, patchUpload);
                toolbar.add(deleteButton);
                onRefresh();
            }, (FileFactory & Serializable) metadata -> {
                // keep only the base name so the upload stays inside the patches directory
                return new File(patchesDir, new File(metadata.fileName()).getName());
            }));

            // prevent drag-n-drop
            patchUpload.setDropAllowed(false);
            patchUpload.setUploadButton(new Button(controller.getMessage("Upload Patch")));

            // Without the privilege, a file limit of 0 and a disabled button together block
            // uploads, and the tooltip gives the reason.
            if (controller.getConsoleUser().hasPrivilegeWrite("Upload Patch")) {
                patchUpload.setMaxFiles(100);
                ((Button)patchUpload.getUploadButton()).setEnabled(true);
            } else {
                patchUpload.setMaxFiles(0);
                ((Button)patchUpload.getUploadButton()).setEnabled(false);
                patchUpload.getElement().setAttribute("title", String.format(
                        "Your role '%s' does not have the privileges needed " +
                        "for this action.", controller.getConsoleUser().getRole()
                ));
            }

            toolbar.add(patchUpload);

            // A visual rule between the upload and download controls, hidden on Windows like the
            // delete button.
            Span separator = new Span(" ");
            separator.setClassName("vrule");
            separator.setHeightFull();
            separator.setWidth(null);
            separator.setVisible(!SystemUtils.IS_OS_WINDOWS);
            toolbar.add(separator);

            downloadButton = new Button(controller.getMessage("Download Patch"));
            downloadButton.setEnabled(false);
            // This only logs the download; the browser fetches the file through the anchor that
            // wraps this button. The click needs a selection, and the button is enabled only when
            // one exists.
            downloadButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(), "Download Patch",
                    nodeId, nodeId, null, patchGrid.getSelectedItems().iterator().next().getName()
                ));
            });

            toolbar.add(downloadButton);

            deleteButton = new Button(controller.getMessage("Delete Patch"));
            deleteButton.setEnabled(false);
            // Delete is never shown on Windows, whatever the user's privileges.
            deleteButton.setVisible(!SystemUtils.IS_OS_WINDOWS);
            deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                File file = patchGrid.getSelectedItems().iterator().next();
                new ConfirmDialog(controller.getMessage("Confirm"),
                        "Are you sure you want to delete the " + file.getName() + " patch?",
                        controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                    // deleteQuietly returns false instead of throwing when the file cannot be
                    // removed; in that case the file is scheduled for removal when the JVM exits.
                    // The event is logged either way.
                    if (!FileUtils.deleteQuietly(file)) {
                        file.deleteOnExit();
                    }                                
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Delete Patch",
                        nodeId, nodeId, null, file.getName()
                    ));
                    onRefresh();
                }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {}).open();
            });
            // Only the tooltip is set here; whether delete is enabled is decided in the selection
            // listener.
            if (!controller.getConsoleUser().hasPrivilegeWrite("Delete Patch")) {
                deleteButton.getElement().setAttribute("title", String.format(
                        "Your role '%s' does not have the privileges needed " +
                        "for this action.", controller.getConsoleUser().getRole()
                ));
            }

            toolbar.add(deleteButton);

            content.add(toolbar);

            patchGrid = new Grid<>();                                
            patchGrid.setWidth("100%");
            patchGrid.setSizeFull();
            patchGrid.addColumn((ValueProvider<File, String> & Serializable) file -> {                
                return file.getName();                
            }).setHeader("Patch");

            patchGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
            // On selection, refreshDownloadLink moves the download button into a new anchor, which
            // is placed at index 3 of the toolbar. On deselection, the bare button is inserted
            // back at index 3, and download and delete are disabled.
            patchGrid.addSelectionListener((SelectionListener<Grid<File>, File> & Serializable) selectionEvent -> {
                if (!patchGrid.getSelectedItems().isEmpty()) {
                    refreshDownloadLink();
                    downloadButton.setEnabled(true);
                    // Delete depends on the privilege, while download needs only a selection.
                    deleteButton.setEnabled(controller.getConsoleUser().hasPrivilegeWrite("Delete Patch"));
                    toolbar.addComponentAtIndex(3, downloadLink);
                } else {
                    downloadButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    toolbar.addComponentAtIndex(3, downloadButton);
                }                        
            });

            content.addAndExpand(patchGrid);
        }
    }

    @Override
    public String getTitleKey() {
        return "Support";
    }

    @Override
    public void onRefresh(Object... varargs) {
        // Example: running standalone with the user holding both privileges, but with no "patches"
        // directory, gives enable as false, so restart and upload both end up disabled.
        boolean enable = controller.isRunningStandalone() && patchesDir.exists() && patchesDir.isDirectory();
        if (controller.getConsoleUser().hasPrivilegeWrite("Restart")) {
            if (enable) {
                restartButton.setEnabled(true);
            } else {
                restartButton.setEnabled(false);
            }
        } else {
            restartButton.setEnabled(false);
            restartButton.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed " +
                    "for this action.", controller.getConsoleUser().getRole()
            ));
        }
        if (controller.getConsoleUser().hasPrivilegeWrite("Upload Patch")) {
            if (enable) {
                patchUpload.setMaxFiles(100);
                ((Button)patchUpload.getUploadButton()).setEnabled(true);
                // The tooltip is removed whether or not enable is true, because it only ever
                // explains a missing privilege.
                patchUpload.getElement().removeAttribute("title");
            } else {
                patchUpload.setMaxFiles(0);
                ((Button)patchUpload.getUploadButton()).setEnabled(false);
                patchUpload.getElement().removeAttribute("title");
            }
        } else {
            patchUpload.setMaxFiles(0);
            ((Button)patchUpload.getUploadButton()).setEnabled(false);
            patchUpload.getElement().setAttribute("title", String.format(
                    "Your role '%s' does not have the privileges needed " +
                    "for this action.", controller.getConsoleUser().getRole()
            ));
        }
        // The grid shows every entry that listFiles returns, subdirectories included. If the path
        // is not a directory, the grid keeps its previous items.
        if (patchesDir.isDirectory()) {
            File[] files = patchesDir.listFiles();       
            patchGrid.setItems(files);
        }         
    }

    protected void refreshDownloadLink() {
        // The old anchor is detached before a new one is built, so at most one anchor stays in the
        // toolbar.
        if (downloadLink != null) {
            downloadLink.remove();
        }
        File selectedFile = patchGrid.getSelectedItems().iterator().next();            
        // The anchor streams the selected file, and the download attribute makes the browser save
        // it instead of opening it.
        downloadLink = new Anchor(DownloadHandler.forFile(selectedFile), null);
        downloadLink.getElement().setAttribute("download", true);
        // Adding the button moves it out of the toolbar and into the anchor, so the anchor becomes
        // the clickable download control.
        downloadLink.add(downloadButton);
    };

    @Override
    public String getDocAnchor() {
        return null;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Returns true without running exitClosure.
        return true;
    }        
}
