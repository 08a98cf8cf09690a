/*
 * Shows the outcome of a table repair from a compare run and, when a repair script file exists, a
 * preview of that script with a download link. The constructor picks a status message and looks up
 * the local or remote repair script through the compare extension service. It then reads up to
 * about 100 K characters of the script into a text area and adds the footer buttons.
 * readScriptPreview sets the truncated flag as a side effect, and the constructor checks it right
 * after the call to warn that the preview is cut short.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class TableStatusScriptDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(getClass());

    protected CompareTableStatus tableStatus;

    /**
     * Obtained from the engine's extension points; the constructor relies on it to find the script
     * resource.
     */
    protected ICompareService compareService;

    /**
     * Null or non-existent when no script was generated; closed once the preview has been read.
     */
    protected IStagedResource script;

    protected VerticalLayout layout;

    protected TextArea scriptArea;

    /**
     * Set only by readScriptPreview, so it has meaning only after that call.
     */
    protected boolean truncated;

    public TableStatusScriptDialog(ConsoleController controller, CompareTableStatus status,
                                   CompareRequest request, String titleKey, Object... values) {
        super(controller, titleKey, values);
        tableStatus = status;
        compareService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);

        layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setClassName("dialog-content");

        // A request that did not use repair takes precedence. With no request at all, the message
        // falls back to the reject count: 0 rejects reports success, and 3 reports that 3 rows
        // were rejected.
        if (request != null && !request.isUseRepair()) {
            Span label = new Span("Repair was not attempted.");
            label.setClassName("unhealthy");
            layout.add(label);
        } else if (status.getRepairRejectCount() == 0) {
            Span label = new Span("This table was repaired successfully.");
            layout.add(label);
        } else {
            Span label = new Span("Repair was attempted, but " + status.getRepairRejectCount() +
                        " rows were rejected.");
            label.setClassName("unhealthy");
            layout.add(label);
        }

        // When this engine is the source node, the script is looked up as repair, otherwise as
        // repair-remote.
        boolean isSource = status.getSourceNodeId().equals(controller.getSymmetricEngine().getNodeId());
        script = compareService.findResource(status, "repair" + (isSource ? "" : "-remote"));
        if (script != null && script.exists()) {
            String previewText = readScriptPreview();
            if (truncated) {
                Span label = new Span("Script is larger than can be displayed.  Click download button for full script.");
                label.setClassName("unhealthy");
                layout.add(label);
            }
            scriptArea = new TextArea();
            scriptArea.setWidthFull();
            scriptArea.setHeight("66px");
            scriptArea.setValue(previewText);
            layout.add(scriptArea);
            layout.expand(scriptArea);
            Button downloadButton = new Button(controller.getMessage("Download"), 
                (ComponentEventListener<ClickEvent<Button>> & Serializable) (e) -> onDownloadClicked(e));
            getFooter().add(downloadButton);
            File file = script.getFile();
            // The download name keeps the file name up to its first dot and adds .sql, so
            // orders.tmp becomes orders.sql.
            Anchor downloader = new Anchor(
                    DownloadHandler.forFile(file, file.getName().split("\\.")[0] + ".sql"), null);
            downloader.getElement().setAttribute("download", true);
            getFooter().add(downloader);
            // Adding the button to the anchor moves it from the footer into the link, so one click
            // starts the download and the button's listener closes the dialog.
            downloader.add(downloadButton);
            // A fixed size is set only when a script is shown; otherwise the dialog keeps its
            // default size.
            setHeight("630px");
            setWidth("800px");
        } else {
            Span label = new Span("No repair script was generated.");
            layout.add(label);
        }
        
        Button okButton = ButtonFactory.createPrimaryButton(controller.getMessage("OK"), 
                (ComponentEventListener<ClickEvent<Button>> & Serializable) (e) -> onOkClicked(e), true);
        getFooter().add(okButton);
        addAndExpand(layout);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        setResizable(true);
    }

    /**
     * Reads line by line, ending each line with a newline. The size check runs after each append,
     * so a truncated preview can run past the limit by up to one line. On an IOException the error
     * is logged and the text read so far is returned.
     */
    private String readScriptPreview() {
        StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(script.getInputStream()))) {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                    // Stop once the preview exceeds 100 KB
                    if (sb.length() > 100 * 1024) {
                        truncated = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            log.error("An error was encountered while reading repair script", e);
        } finally {
            // Closing in finally releases the staged resource even when reading fails.
            script.close();
        }
        return sb.toString();
    }
    
    private void onOkClicked(ClickEvent<Button> e) {
        close();
    }

    private void onDownloadClicked(ClickEvent<Button> e) {
        close();
    }
}
