/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.splitlayout.SplitLayout;

/**
 * A split layout that fills its container, its splitter in the middle until it is moved.
 */
public class CustomSplitLayout extends SplitLayout {

    private static final long serialVersionUID = 1L;

    public CustomSplitLayout() {
        setSizeFull();
        setSplitterPosition(50);
    }
}
