/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;

public interface ISettingsProvider extends Serializable {

    /**
     * The settings, loaded on first use.
     */
    Settings get();

    Settings load();
}
