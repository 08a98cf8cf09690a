/*
 * Shows a dialog that acts as a text terminal to one remote node. The user types a command and
 * presses Enter; the command is echoed into a read-only output area and sent through the
 * controller's remote status service. Replies and errors come back through callbacks and are
 * appended to the same area, and a value-change listener scrolls the area to its end after every
 * update. Earlier output passed in as history replaces the initial hint. Typing "exit" in any
 * letter case closes the dialog instead of sending anything.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteNodeTerminalDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the whole transcript as one string. Every append rebuilds that string from getValue()
     * plus the new text.
     */
    TextArea terminalArea;

    private TextField commandField;

    private IRemoteStatusService remoteStatusService;

    protected final Logger log = LoggerFactory.getLogger(getClass()); 

    /**
     * history seeds the transcript, and a null or empty value shows a help hint instead.
     * remoteNodeId fills the title's %s and is also the address for every command sent.
     */
    public RemoteNodeTerminalDialog(ConsoleController controller, String history, String remoteNodeId) {
        super(controller, "Node %s Terminal", remoteNodeId);
        this.remoteStatusService = controller.getRemoteStatusService();
        setWidth("900px");
        setHeight("500px");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        VerticalLayout content = new VerticalLayout();
        content.setWidthFull();
        content.setSpacing(true);
        content.setClassName("dialog-content remote-terminal-content");
        addAndExpand(content);

        terminalArea = new TextArea("Terminal");
        terminalArea.setReadOnly(true);
        // Keep the terminal scrolled to the latest output
        terminalArea.addValueChangeListener(event -> {
            // The script finds the input-field part inside the text area's shadow DOM and sets
            // scrollTop to the largest safe integer. The browser clamps that value to the bottom,
            // so the newest output stays in view.
            UI.getCurrent().getPage()
            .executeJs(
                    "let textArea = $0.shadowRoot.querySelector(\"div[part='input-field']\");"
                  + "textArea.scrollTop = Number.MAX_SAFE_INTEGER;", 
                  terminalArea.getElement());
        });
        if (StringUtils.isEmpty(history)) {
            terminalArea.setValue("Enter node command or 'help' for help.");	
        } else {
            terminalArea.setValue(history);	
        }
        
        // Runs on Enter, and the order of steps matters. The exit check comes before the field is
        // cleared. The field is cleared before the empty check, so an empty submit only returns.
        // Example: typing "Exit" closes the dialog while the text is still in the field.
        Command enter = () -> {
            String command = commandField.getValue();
            if (command.equalsIgnoreCase("exit")) {
                close();
                return;
            }
            commandField.setValue("");
            if (StringUtils.isEmpty(command)) { 
                return;
            }
            // The command is echoed on a new line with a ">" prefix before the request goes out,
            // so it appears even if no reply ever comes.
            terminalArea.setValue(terminalArea.getValue() + "\n>" + command);
            remoteStatusService.sendMessage(remoteNodeId, command, new IMessageHandler() {
                @Override
                public void onMessage(final String message) {
                    // The reply is appended inside ButtonFactory.securelyAccessUI, using the
                    // dialog's UI, or the current UI when the dialog has none.
                    ButtonFactory.securelyAccessUI(getUI().orElse(UI.getCurrent()), () -> {
                        terminalArea.setValue(String.format("%s\n%s", terminalArea.getValue(), message));
                    });
                }

                @Override
                public void onError(final Exception ex) {
                    ButtonFactory.securelyAccessUI(getUI().orElse(UI.getCurrent()), () -> {
                        // An error is appended on a new line as " ERROR: " followed by the
                        // exception's toString().
                        terminalArea.setValue(String.format("%s\n ERROR: %s", terminalArea.getValue(), ex.toString()));
                    });
                }
            });
        };
        
        Span span = new Span("Command:");
        span.setWidth("70px");
        commandField = new TextField();
        commandField.focus();
        commandField.setWidthFull();
        // EAGER mode syncs the value on each keystroke, so getValue() in the Enter command sees
        // the text just typed.
        commandField.setValueChangeMode(ValueChangeMode.EAGER);
        HorizontalLayout promptContent = new HorizontalLayout();
        promptContent.setWidthFull();
        promptContent.add(span, commandField);
        promptContent.setSpacing(true);
        promptContent.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, span);
        promptContent.expand(commandField);

        // Pressing Enter runs the enter command above; the dialog has no separate send button.
        Shortcuts.addShortcutListener(commandField, enter, Key.ENTER);
        
        terminalArea.setSizeFull();
        content.add(terminalArea, promptContent);
        content.expand(terminalArea);

        Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"),
                event -> {
                    close();
                }, false);
        // Escape triggers the Close button, alongside setCloseOnEsc above.
        closeButton.addClickShortcut(Key.ESCAPE);
        getFooter().add(closeButton);

        // Moves focus back to the command field each time the dialog opens, so typing can start at
        // once.
        addOpenedChangeListener(event -> {
            if (event.isOpened()) {
                commandField.focus();
            }
        });

    }

}
