/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace.events;

import com.vaadin.flow.component.ComponentEvent;

import de.f0rce.ace.AceEditor;

/**
 * The user changed the editor's text.
 */
public class AceValueChanged extends ComponentEvent<AceEditor> {

    private static final long serialVersionUID = 1L;

    private final String value;

    public AceValueChanged(AceEditor source, boolean fromClient, String value) {
        super(source, fromClient);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
