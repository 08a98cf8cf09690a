/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.textfield.TextArea;

import java.util.function.Consumer;

/**
 * Shows a text in a read-only text area, where it can be scrolled and copied.
 */
public class ReadOnlyTextAreaDialog extends ResizableDialog {

    private static final long serialVersionUID = 1L;

    public ReadOnlyTextAreaDialog(String title, String text, boolean wrapLines) {
        this(title, text, wrapLines, null);
    }

    /**
     * The callback hears true when the dialog opens and false when it closes.
     */
    public ReadOnlyTextAreaDialog(String title, String text, boolean wrapLines, Consumer<Boolean> openedCallback) {
        super(title);
        setWidth("700px");
        setHeight("500px");
        TextArea textArea = new TextArea();
        textArea.setValue(text == null ? "" : text);
        textArea.setReadOnly(true);
        textArea.setSizeFull();
        if (!wrapLines) {
            textArea.getStyle().set("white-space", "pre");
            textArea.getElement().setAttribute("wrap", "off");
        }
        add(textArea, 1);
        buildButtonFooter(buildCloseButton());
        if (openedCallback != null) {
            addOpenedChangeListener(event -> openedCallback.accept(event.isOpened()));
        }
    }

    public static ReadOnlyTextAreaDialog show(String title, String text, boolean wrapLines) {
        ReadOnlyTextAreaDialog dialog = new ReadOnlyTextAreaDialog(title, text, wrapLines);
        dialog.open();
        return dialog;
    }
}
