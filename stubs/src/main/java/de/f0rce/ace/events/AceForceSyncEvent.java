/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace.events;

import com.vaadin.flow.component.ComponentEvent;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.util.AceSelection;

/**
 * The browser answered AceEditor.sync() with the editor's current text and selection.
 */
public class AceForceSyncEvent extends ComponentEvent<AceEditor> {

    private static final long serialVersionUID = 1L;

    private final String value;

    private final AceSelection selection;

    public AceForceSyncEvent(AceEditor source, boolean fromClient, String value, AceSelection selection) {
        super(source, fromClient);
        this.value = value;
        this.selection = selection;
    }

    public String getValue() {
        return value;
    }

    public AceSelection getSelection() {
        return selection;
    }
}
