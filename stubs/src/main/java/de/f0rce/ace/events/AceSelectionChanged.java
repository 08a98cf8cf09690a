/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace.events;

import com.vaadin.flow.component.ComponentEvent;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.util.AceSelection;

/**
 * The user moved the cursor or changed the selection.
 */
public class AceSelectionChanged extends ComponentEvent<AceEditor> {

    private static final long serialVersionUID = 1L;

    private final AceSelection selection;

    public AceSelectionChanged(AceEditor source, boolean fromClient, AceSelection selection) {
        super(source, fromClient);
        this.selection = selection;
    }

    public AceSelection getSelection() {
        return selection;
    }
}
