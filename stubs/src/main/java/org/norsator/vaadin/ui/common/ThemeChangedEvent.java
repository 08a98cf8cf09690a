/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.UI;

/**
 * Fired on the UI when the console switches between its light and dark theme.
 */
public class ThemeChangedEvent extends ComponentEvent<UI> {

    private static final long serialVersionUID = 1L;

    public ThemeChangedEvent(UI source, boolean fromClient) {
        super(source, fromClient);
    }
}
