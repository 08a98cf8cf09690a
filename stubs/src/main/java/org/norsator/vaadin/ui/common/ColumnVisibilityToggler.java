/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A menu button listing the registered grid columns, each with a check mark that shows or hides
 * its column.
 */
public class ColumnVisibilityToggler extends Composite<MenuBar> {

    private static final long serialVersionUID = 1L;

    private final SubMenu subMenu;

    private final Map<Component, MenuItem> items = new LinkedHashMap<>();

    public ColumnVisibilityToggler() {
        MenuBar menuBar = getContent();
        menuBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE);
        MenuItem button = menuBar.addItem(VaadinIcon.COG.create());
        button.setAriaLabel("Columns");
        subMenu = button.getSubMenu();
        // Callers hide columns after registering them, so the marks are read again when shown.
        addAttachListener(event -> syncCheckMarks());
    }

    /**
     * Takes a grid column, typed loosely because raw grids hand over their columns untyped, and
     * returns it.
     */
    public <C> C addColumn(C column, String caption) {
        Component gridColumn = (Component) column;
        MenuItem item = subMenu.addItem(caption);
        item.setCheckable(true);
        item.setChecked(gridColumn.isVisible());
        item.addClickListener(event -> gridColumn.setVisible(item.isChecked()));
        items.put(gridColumn, item);
        return column;
    }

    public void removeColumn(Component column) {
        MenuItem item = items.remove(column);
        if (item != null) {
            subMenu.remove(item);
        }
    }

    private void syncCheckMarks() {
        items.forEach((column, item) -> item.setChecked(column.isVisible()));
    }
}
