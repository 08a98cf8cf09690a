/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.DomListenerRegistration;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.f0rce.ace.enums.AceMarkerColor;
import de.f0rce.ace.enums.AceMode;
import de.f0rce.ace.events.AceForceSyncEvent;
import de.f0rce.ace.events.AceSelectionChanged;
import de.f0rce.ace.events.AceValueChanged;
import de.f0rce.ace.util.AceCursorPosition;
import de.f0rce.ace.util.AceSelection;
import elemental.json.JsonObject;
import elemental.json.JsonType;

/**
 * A code editor on the npm ace-builds editor. The browser sends the text with the cursor and
 * selection after each pause in typing, on blur and when sync() asks for it.
 */
@Tag("stub-ace-editor")
@NpmPackage(value = "ace-builds", version = "1.36.5")
@JsModule("./stub-ace-editor.js")
public class AceEditor extends Component implements HasSize, HasStyle, Focusable<AceEditor> {

    private static final long serialVersionUID = 1L;

    private static final String[] SELECTION_FIELDS = { "startRow", "startColumn", "endRow", "endColumn",
            "startIndex", "endIndex" };

    private AceSelection selection = new AceSelection(0, 0, 0, 0, 0, 0);

    private final List<String> markers = new ArrayList<>();

    public AceEditor() {
        setHeight("300px");
        getElement().setProperty("value", "");
        listen("ace-changed", event -> fireEvent(new AceValueChanged(this, true, getValue())));
        listen("ace-selection", event -> fireEvent(new AceSelectionChanged(this, true, selection)));
        listen("ace-sync", event -> fireEvent(new AceForceSyncEvent(this, true, getValue(), selection)));
    }

    /**
     * The value property is taken from the browser with each of these events, before the handler
     * runs.
     */
    private void listen(String eventType, Consumer<DomEvent> handler) {
        getElement().addPropertyChangeListener("value", eventType, event -> {
        });
        DomListenerRegistration registration = getElement().addEventListener(eventType, event -> {
            readSelection(event.getEventData());
            handler.accept(event);
        });
        for (String field : SELECTION_FIELDS) {
            registration.addEventData("event.detail." + field);
        }
    }

    private void readSelection(JsonObject data) {
        if (data.hasKey("event.detail.endIndex") && data.get("event.detail.endIndex").getType() == JsonType.NUMBER) {
            int[] values = new int[SELECTION_FIELDS.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = (int) data.getNumber("event.detail." + SELECTION_FIELDS[i]);
            }
            selection = new AceSelection(values[0], values[1], values[2], values[3], values[4], values[5]);
        }
    }

    public String getValue() {
        return getElement().getProperty("value", "");
    }

    public void setValue(String value) {
        getElement().setProperty("value", value == null ? "" : value);
    }

    public void setMode(AceMode mode) {
        getElement().setProperty("mode", mode == null ? "text" : mode.name());
    }

    public void setReadOnly(boolean readOnly) {
        getElement().setProperty("readonly", readOnly);
    }

    public void setHighlightActiveLine(boolean highlightActiveLine) {
        getElement().setProperty("highlightActiveLine", highlightActiveLine);
    }

    public void setAutoComplete(boolean autoComplete) {
        getElement().setProperty("autoComplete", autoComplete);
    }

    /**
     * The words that completion offers from now on.
     */
    public void addStaticWordCompleter(List<String> words) {
        getElement().setPropertyList("words", new ArrayList<>(words));
    }

    /**
     * Asks the browser for the current text and selection; an AceForceSyncEvent follows.
     */
    public void sync() {
        getElement().callJsFunction("sync");
    }

    public Registration addSyncCompletedListener(ComponentEventListener<AceForceSyncEvent> listener) {
        return addListener(AceForceSyncEvent.class, listener);
    }

    public Registration addSelectionChangeListener(ComponentEventListener<AceSelectionChanged> listener) {
        return addListener(AceSelectionChanged.class, listener);
    }

    public Registration addValueChangeListener(ComponentEventListener<AceValueChanged> listener) {
        return addListener(AceValueChanged.class, listener);
    }

    public AceCursorPosition getCursorPosition() {
        return new AceCursorPosition(selection.getEndRow(), selection.getEndColumn());
    }

    /**
     * Moves the cursor to the given offset into the text.
     */
    public void setCursorPosition(int index) {
        String value = getValue();
        int position = Math.max(0, Math.min(index, value.length()));
        int row = 0;
        int lineStart = 0;
        for (int i = 0; i < position; i++) {
            if (value.charAt(i) == '\n') {
                row++;
                lineStart = i + 1;
            }
        }
        selection = new AceSelection(row, position - lineStart, row, position - lineStart, position, position);
        getElement().callJsFunction("setCursor", row, position - lineStart);
    }

    public void replaceTextAtCurrentSelection(String text) {
        String value = getValue();
        int start = Math.max(0, Math.min(Math.min(selection.getStartIndex(), selection.getEndIndex()), value.length()));
        int end = Math.max(start, Math.min(Math.max(selection.getStartIndex(), selection.getEndIndex()), value.length()));
        setValue(value.substring(0, start) + text + value.substring(end));
        setCursorPosition(start + text.length());
    }

    public void addTextAtCurrentPosition(String text) {
        String value = getValue();
        int position = Math.max(0, Math.min(selection.getEndIndex(), value.length()));
        setValue(value.substring(0, position) + text + value.substring(position));
        setCursorPosition(position + text.length());
    }

    public void addMarkerAtSelection(int startRow, int startColumn, int endRow, int endColumn, AceMarkerColor color) {
        markers.add(startRow + "," + startColumn + "," + endRow + "," + endColumn + "," + color.name());
        getElement().setPropertyList("markers", new ArrayList<>(markers));
    }

    public void removeAllMarkers() {
        markers.clear();
        getElement().setPropertyList("markers", new ArrayList<>(markers));
    }
}
