/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

/**
 * A component shown in a tab of the explorer, told when its tab is selected and unselected.
 */
public interface IContentTab {

    void selected();

    void unselected();
}
