/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * A tab sheet with a main tab first and closeable tabs after it.
 */
public class TabbedApplicationPanel extends TabSheet {

    private static final long serialVersionUID = 1L;

    protected EnhancedTab mainTab;

    public TabbedApplicationPanel() {
        setSizeFull();
    }

    public void setMainTab(String caption, Icon icon, Component component) {
        if (mainTab != null) {
            tabs.remove(mainTab);
            tabList.remove(mainTab);
        }
        mainTab = addTab(new EnhancedTab(caption, icon, component), 0);
        tabs.setSelectedTab(mainTab);
    }

    public EnhancedTab addCloseableTab(String caption, Icon icon, Component component) {
        return addCloseableTab(caption, icon, component, true);
    }

    /**
     * A tab of the same caption that is already open is selected instead of adding another.
     */
    public EnhancedTab addCloseableTab(String caption, Icon icon, Component component, boolean sizeFull) {
        EnhancedTab tab = getTab(caption);
        if (tab == null) {
            if (sizeFull && component instanceof HasSize) {
                ((HasSize) component).setSizeFull();
            }
            tab = addTab(new EnhancedTab(caption, icon, component), tabList.size());
            EnhancedTab closingTab = tab;
            Button closeButton = new Button(VaadinIcon.CLOSE_SMALL.create(), event -> remove(closingTab));
            closeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
            closeButton.setAriaLabel("Close " + caption);
            tab.add(closeButton);
        }
        tabs.setSelectedTab(tab);
        return tab;
    }

    public EnhancedTab getTab(int index) {
        return tabList.get(index);
    }

    public int getTabCount() {
        return tabList.size();
    }

    /**
     * A selected tab hands the selection to the next tab, or to the previous one when it is last.
     */
    public void remove(EnhancedTab tab) {
        int index = tabList.indexOf(tab);
        if (index < 0) {
            return;
        }
        if (tab.isSelected() && tabList.size() > 1) {
            tabs.setSelectedIndex(index < tabList.size() - 1 ? index + 1 : index - 1);
        }
        tabs.remove(tab);
        tabList.remove(tab);
    }
}
