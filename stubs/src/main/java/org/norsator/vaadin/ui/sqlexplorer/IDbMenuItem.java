/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.icon.Icon;

import java.io.Serializable;

/**
 * An extra entry of the explorer's menu; an item whose listener is null is left out.
 */
public interface IDbMenuItem extends Serializable {

    String getCaption();

    Icon getIcon();

    ComponentEventListener<ClickEvent<MenuItem>> getListener();
}
