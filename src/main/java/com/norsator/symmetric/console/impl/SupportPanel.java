/*
 * Provides a console panel for creating, listing, downloading and deleting the engine's snapshot
 * zip files. init builds a button row and a single-selection grid once; onRefresh reloads the grid
 * from the engine's snapshot listing and must run only after init has created the grid and
 * buttons. Selecting a row rebuilds the download control in slot 3 of the button row. Snapshots up
 * to four hours old download directly through an anchor that wraps the Download button; older ones
 * go through a confirmation dialog that clicks a hidden anchor by script. Each action records a
 * console event under the current user and the engine's node id.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.shared.Registration;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IProgressListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportPanel extends PanelLayout implements TitleKeyed, ConsoleView {
    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Also serves as the marker that init has already run; its columns render File items straight
     * from the engine's snapshot listing.
     */
    private Grid<File> snapshotGrid;

    private Button takeSnapshotButton;

    /**
     * Holds the Enter key binding for Take Snapshot while it is active and is null while it is
     * suspended, so callers can check it before adding or removing the binding.
     */
    private ShortcutRegistration enterShortcut;

    private Button clearAllButton;

    private Button downloadButton;

    final protected static String snapshotName = "snapshot";

    /**
     * Recreated for every selection by prepareDownloadLink, and points at the currently selected
     * file; it either wraps downloadButton or sits hidden in the panel.
     */
    private Anchor downloadAnchor;

    /**
     * Handle to the extra confirmation listener added to downloadButton for old snapshots, kept so
     * the next selection can detach it before adding another.
     */
    private Registration downloadListenerRegistration;

    /**
     * File with the greatest modification time seen by onRefresh, marked with a star in the grid;
     * null when the listing is empty.
     */
    private File latestSnapshot;

    /**
     * Set by the selection listener; true when the selected snapshot is more than four hours old,
     * which switches downloadButton's own listener to the hidden-anchor path.
     */
    private boolean snapshotOld;

    /**
     * Passes null and an HTML help text to PanelLayout; no components are built until init.
     */
    public SupportPanel(ConsoleController controller) {
        super(controller, null,
                "You can open support tickets with <a href='https://support.vendor.example'>Vendor Support</a>." +
                        "<p>When submitting support tickets it is helpful to provide as much information about your " +
                        "synchronization scenario as possible.  The snapshot function will capture information about the " +
                        "SymmetricDS engine installation in a zip file in the tmp/snapshots directory.  When entering a " +
                        "support ticket, please attach the resulting zip file to the ticket.</p>");
    }

    @Override
    public void init() {
        // The null check makes repeated init calls a no-op, so buttons, listeners and the grid are
        // created only once per panel.
        if (snapshotGrid == null) {
            HorizontalLayout buttonLayout = new HorizontalLayout();

            takeSnapshotButton = ButtonFactory.createPrimaryButton(
                    controller.getMessage("Take Snapshot"), false);
            // Enter triggers Take Snapshot while the panel has no dialog open; dialogs below
            // suspend this binding.
            enterShortcut = takeSnapshotButton.addClickShortcut(Key.ENTER);
            takeSnapshotButton.addClickListener((ComponentEventListener<ClickEvent<Button>>)
                    event -> {
                        WorkerDialog<Object> dialog =
                                new WorkerDialog<>("Taking snapshot...",
                                        new WorkerDialog.Worker<Object>() {
                                            @Override
                                            public Object doWork() {
                                                // Runs inside the WorkerDialog worker; the engine's
                                                // snapshot call returns the zip File, and only its
                                                // name is passed on to doUI.
                                                ISymmetricEngine engine = controller.getSymmetricEngine();
                                                return engine.snapshot(new IProgressListener() {
                                                    @Override
                                                    public void checkpoint(String engineName,
                                                            int stepNumber, int totalSteps) {
                                                        ((MainWindow) controller).updateSnapshotProgress(
                                                                engine.getEngineName(), stepNumber, totalSteps);
                                                    }
                                                }).getName();

                                            }

                                            @Override
                                            public void doUI(Object data) {
                                                // Records the snapshot file name returned by doWork,
                                                // then refreshes so the new file appears and can
                                                // become latestSnapshot.
                                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                                        controller.getConsoleUser().getUserId(),
                                                        "Take Snapshot", nodeId, nodeId, null, (String) data));
                                                onRefresh();
                                            }
                                        }, controller.getBackgroundRefresherService());
                        // Removes the Enter binding while the progress dialog is open, so Enter
                        // cannot start a second snapshot, and restores it once the dialog closes;
                        // the null checks keep the binding from being added twice.
                        dialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent>) e -> {
                            if (!e.isOpened() && enterShortcut == null) {
                                enterShortcut = takeSnapshotButton.addClickShortcut(Key.ENTER);
                            } else if (e.isOpened() && enterShortcut != null) {
                                enterShortcut.remove();
                                enterShortcut = null;
                            }
                        });
                        dialog.show();
                    });
            buttonLayout.add(takeSnapshotButton);

            clearAllButton = new Button(controller.getMessage("Clear All"));
            clearAllButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                // Same suspension as for the snapshot dialog; both the Yes and No handlers restore
                // the binding, so it comes back whichever way the dialog closes.
                setEnterShortcutEnabled(false);
                new ConfirmDialog(controller.getMessage("Clear All Snapshots?"),
                        controller.getMessage("All snapshots will be deleted.  Are you sure you want to clear all snapshots?"),
                        controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent>) e -> {
                    List<File> files = controller.getSymmetricEngine().listSnapshots();
                    long clearedSize = 0;
                    int failedCount = 0;
                    for (File file : files) {
                        // The length is read before deleting because a deleted file reports zero;
                        // only sizes of files actually removed count, so with two 1 MB files where
                        // one delete fails the event reports about 1 MB and the notice shows 1.
                        long size = file.length();
                        if (FileUtils.deleteQuietly(file)) {
                            clearedSize += size;
                        } else {
                            failedCount++;
                            logger.warn("Unable to delete snapshot {}", file.getAbsolutePath());
                        }
                    }
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(
                            controller.getConsoleUser().getUserId(),
                            "Clear Snapshots", nodeId, nodeId, null,
                            controller.getMessage("Size of space cleared: %s",
                                    FileUtils.byteCountToDisplaySize(clearedSize))));
                    // Failures are already logged per file; the notification appears only when at
                    // least one file remained.
                    if (failedCount > 0) {
                        Notification.show(controller.getMessage("Snapshots that could not be deleted: %s",
                                String.valueOf(failedCount)));
                    }
                    setEnterShortcutEnabled(true);
                    onRefresh();
                }, controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent>) e -> {
                    setEnterShortcutEnabled(true);
                }).open();
            });
            buttonLayout.add(clearAllButton);

            // Thin spacer between the bulk actions and the per-file actions; it occupies index 2,
            // so the download control always goes at index 3, after Take Snapshot, Clear All and
            // the separator.
            Span separator = new Span(" ");
            separator.setClassName("vrule");
            separator.setHeightFull();
            separator.setWidth(null);
            buttonLayout.add(separator);

            downloadButton = new Button(controller.getMessage("Download"));
            downloadButton.setEnabled(false);
            downloadButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                // The button is enabled only while a row is selected, so the iterator below has an
                // element; for a fresh snapshot the browser download comes from the wrapping
                // anchor, and this handler logs it and detaches and re-inserts the anchor at index
                // 3.
                if (!snapshotOld) {
                    String nodeId = controller.getSymmetricEngine().getNodeId();
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(
                            controller.getConsoleUser().getUserId(),
                            "Download Snapshot", nodeId, nodeId, null,
                            snapshotGrid.getSelectedItems().iterator().next().getName()));
                    buttonLayout.remove(downloadAnchor);
                    buttonLayout.addComponentAtIndex(3, downloadAnchor);
                } else {
                    // For an old snapshot this rebuilds the hidden anchor, while the confirmation
                    // listener added by the selection handler on the same button asks before
                    // clicking it.
                    prepareDownloadLink(false);
                }
            });
            buttonLayout.add(downloadButton);

            Button removeSnapshot = new Button(controller.getMessage("Remove"));
            removeSnapshot.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
                // Deletes only when the selected file is still in the engine's current listing;
                // the event is logged and the grid refreshed either way.
                File selectedFile = snapshotGrid.getSelectedItems().iterator().next();
                List<File> files = controller.getSymmetricEngine().listSnapshots();
                for (File file : files) {
                    if (file.equals(selectedFile)) {
                        FileUtils.deleteQuietly(file);
                    }
                }
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(),
                        "Remove Snapshot", nodeId, nodeId, null,
                        selectedFile.getName()));
                onRefresh();
            });
            removeSnapshot.setEnabled(false);
            buttonLayout.add(removeSnapshot);

            snapshotGrid = new Grid<>();
            snapshotGrid.setWidth("100%");
            snapshotGrid.setSizeFull();

            snapshotGrid.addComponentColumn((ValueProvider<File, Component>) file -> {
                // latestSnapshot is compared by File equality, so only the entry matching the
                // newest file from the last refresh gets the star.
                if (file.equals(latestSnapshot)) {
                    return new HorizontalLayout(new Span(file.getName()),
                            new Icon(VaadinIcon.STAR));
                }
                return new Span(file.getName());
            }).setHeader(controller.getMessage("Snapshot"));

            snapshotGrid.addColumn((ValueProvider<File, String>) file ->
                    ButtonFactory.formatFileSize(file.length()))
                    .setHeader(controller.getMessage("File Size"));

            snapshotGrid.addColumn((ValueProvider<File, String>) file ->
                    ButtonFactory.formatDate(controller, new Date(file.lastModified())))
                    .setHeader(controller.getMessage("Create Time"));

            snapshotGrid.addColumn((ValueProvider<File, String>) file -> {
                // Age is now minus lastModified; for a file written 90 minutes ago the difference
                // is 5,400,000 ms, formatted by formatDurationFull and suffixed with "ago", while
                // an empty formatted result shows "Just now".
                Date timestamp = new Date(new Date().getTime() - file.lastModified());
                String lastModified = ButtonFactory.formatDurationFull(timestamp.getTime());
                if (!StringUtils.isEmpty(lastModified)) {
                    return lastModified + " ago";
                } else {
                    return "Just now";
                }
            }).setHeader(controller.getMessage("Created"));

            for (Grid.Column<File> column : snapshotGrid.getColumns()) {
                column.setResizable(true);
            }

            snapshotGrid.setSelectionMode(Grid.SelectionMode.SINGLE);

            snapshotGrid.addSelectionListener(
                    (SelectionListener<Grid<File>, File>) event -> {
                        // Runs on both select and deselect; the old anchor is removed from the row
                        // first, which also removes downloadButton when the anchor was wrapping
                        // it, and one of the branches below puts a control back at index 3.
                        boolean fileSelected = !snapshotGrid.getSelectedItems().isEmpty();
                        if (downloadAnchor != null && buttonLayout.getChildren().anyMatch(
                                child -> child.equals(downloadAnchor))) {
                            buttonLayout.remove(downloadAnchor);
                        }
                        if (fileSelected) {
                            // Without detaching the previous registration, each selection of an
                            // old snapshot would stack another confirmation listener on the same
                            // button.
                            if (downloadListenerRegistration != null) {
                                downloadListenerRegistration.remove();
                                downloadListenerRegistration = null;
                            }
                            // Snapshots older than four hours ask for confirmation before downloading
                            if (System.currentTimeMillis() - snapshotGrid
                                    .getSelectedItems().iterator().next().lastModified()
                                    <= (1000 * 60 * 60 * 4)) {
                                // Within 14,400,000 ms, for example a file written three hours ago
                                // (10,800,000 ms), the button is moved inside the anchor and the
                                // anchor takes slot 3, so a click starts the download directly.
                                snapshotOld = false;
                                prepareDownloadLink(true);
                                buttonLayout.addComponentAtIndex(3, downloadAnchor);
                            } else {
                                // Here the anchor is hidden in the panel and the plain button
                                // takes slot 3; the click goes through the confirmation dialog
                                // instead.
                                snapshotOld = true;
                                prepareDownloadLink(false);
                                downloadListenerRegistration =
                                        downloadButton.addClickListener(
                                                (ComponentEventListener<ClickEvent<Button>>) clickEvent -> {
                                                    ConfirmDialog dialog = new ConfirmDialog(
                                                            controller.getMessage("Old Snapshot"),
                                                            controller.getMessage("This snapshot is older than 4 hours."
                                                                    + "  Are you sure you want to download this instead of taking a new one?"),
                                                            controller.getMessage("Ok"),
                                                            (ComponentEventListener<ConfirmDialog.ConfirmEvent>) e -> {
                                                                // The script clicks the hidden anchor and resolves
                                                                // after 150 ms, and only then is the anchor removed
                                                                // from the panel, so the click reaches the element
                                                                // before it is detached.
                                                                Element downloaderElement = downloadAnchor.getElement();
                                                                downloaderElement.executeJs(
                                                                        "return new Promise(resolve =>{this.click(); setTimeout(() => resolve(true), 150)})",
                                                                        downloaderElement)
                                                                        .then(jsonValue -> {
                                                                            remove(downloadAnchor);
                                                                        });
                                                                String nodeId = controller.getSymmetricEngine().getNodeId();
                                                                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                                                        controller.getConsoleUser().getUserId(),
                                                                        "Download Snapshot", nodeId, nodeId, null,
                                                                        snapshotGrid.getSelectedItems().iterator().next().getName()));
                                                            },
                                                            controller.getMessage("Cancel"),
                                                            (ComponentEventListener<ConfirmDialog.CancelEvent>) e -> {
                                                            });
                                                    dialog.open();
                                                });
                                buttonLayout.addComponentAtIndex(3, downloadButton);
                            }
                        } else {
                            // With nothing selected, the bare button returns to slot 3 and is
                            // disabled by the line after this branch.
                            buttonLayout.addComponentAtIndex(3, downloadButton);
                        }
                        downloadButton.setEnabled(fileSelected);
                        removeSnapshot.setEnabled(fileSelected);
                    });
            // First load happens before the components are added to content, so the grid already
            // has items and Clear All the right state when shown.
            onRefresh();

            content.add(buttonLayout);
            content.addAndExpand(snapshotGrid);
        }
    }

    @Override
    public String getTitleKey() {
        return "Support";
    }

    @Override
    public void onRefresh(Object... params) {
        // Assumes init has run, since clearAllButton and snapshotGrid are used without null
        // checks.
        List<File> files = controller.getSymmetricEngine().listSnapshots();
        if (!files.isEmpty()) {
            for (File file : files) {
                // The scan starts from the previous latestSnapshot, so it changes only when a file
                // is strictly newer; with files modified at 100 and 200 the one at 200 is chosen.
                if (latestSnapshot == null || file.lastModified() > latestSnapshot.lastModified()) {
                    latestSnapshot = file;
                }
            }
        } else {
            latestSnapshot = null;
        }
        // Clear All is enabled only while at least one snapshot exists.
        clearAllButton.setEnabled(files.size() > 0);

        snapshotGrid.setItems(files);
        // Column widths are recomputed because file names and sizes change with each reload.
        snapshotGrid.recalculateColumnWidths();
    }

    /**
     * Adds or removes the Enter binding only when its state actually changes, so enabling twice
     * never registers two shortcuts.
     */
    private void setEnterShortcutEnabled(boolean enable) {
        if (enable && enterShortcut == null) {
            enterShortcut = takeSnapshotButton.addClickShortcut(Key.ENTER);
        } else if (!enable && enterShortcut != null) {
            enterShortcut.remove();
            enterShortcut = null;
        }
    }

    /**
     * Requires a selected row; with an empty selection iterator().next() throws
     * NoSuchElementException, which callers avoid by calling it only when a file is selected.
     */
    protected void prepareDownloadLink(boolean addButtonToAnchor) {
        if (downloadAnchor != null) {
            // The previous anchor is removed from whatever parent holds it and from the panel, so
            // only one download anchor exists at a time.
            downloadAnchor.remove();
            remove(downloadAnchor);
        }
        File selectedFile = snapshotGrid.getSelectedItems().iterator().next();
        downloadAnchor = new Anchor(DownloadHandler.forFile(selectedFile), null);
        // The download attribute makes the browser save the served file instead of navigating to
        // it.
        downloadAnchor.getElement().setAttribute("download", true);
        if (addButtonToAnchor) {
            // Adding the button moves it into the anchor, so clicking the visible button also
            // follows the anchor's download link.
            downloadAnchor.add(downloadButton);
        } else {
            // Hidden, but still added to the panel so it exists in the page and the confirmation
            // handler's script can click it.
            downloadAnchor.getElement().getStyle().set("display", "none");
            add(downloadAnchor);
        }
        downloadAnchor.setEnabled(true);
    }

    /**
     * Always allows leaving the panel; exitClosure is never called.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }

}
