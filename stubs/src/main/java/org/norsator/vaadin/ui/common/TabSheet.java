/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A row of tabs over the component of the selected tab.
 */
public class TabSheet extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Tabs tabs = new Tabs();

    protected final List<EnhancedTab> tabList = new ArrayList<>();

    private final VerticalLayout content = new VerticalLayout();

    public TabSheet() {
        setPadding(false);
        setSpacing(false);
        tabs.setWidthFull();
        content.setPadding(false);
        content.setSizeFull();
        super.add(tabs);
        addAndExpand(content);
        tabs.addSelectedChangeListener(event -> showSelectedComponent());
    }

    public EnhancedTab add(Component component, String caption) {
        return add(component, caption, null);
    }

    public EnhancedTab add(Component component, String caption, Icon icon) {
        return addTab(new EnhancedTab(caption, icon, component), tabList.size());
    }

    protected EnhancedTab addTab(EnhancedTab tab, int index) {
        tabList.add(index, tab);
        tabs.addTabAtIndex(index, tab);
        showSelectedComponent();
        return tab;
    }

    private void showSelectedComponent() {
        content.removeAll();
        EnhancedTab tab = getSelectedTab();
        if (tab != null && tab.getComponent() != null) {
            content.add(tab.getComponent());
        }
    }

    public EnhancedTab getSelectedTab() {
        return (EnhancedTab) tabs.getSelectedTab();
    }

    public EnhancedTab getTab(String caption) {
        return tabList.stream().filter(t -> t.getName() != null && t.getName().equals(caption)).findFirst()
                .orElse(null);
    }

    public EnhancedTab getTab(Component component) {
        return tabList.stream().filter(t -> t.getComponent() == component).findFirst().orElse(null);
    }

    public void setSelectedTab(String caption) {
        setSelectedTab(getTab(caption));
    }

    public void setSelectedTab(Component component) {
        setSelectedTab(getTab(component));
    }

    /**
     * The position counts from 1, as the callers count their tabs.
     */
    public void setSelectedTab(int position) {
        if (position >= 1 && position <= tabList.size()) {
            setSelectedTab(tabList.get(position - 1));
        }
    }

    private void setSelectedTab(EnhancedTab tab) {
        if (tab != null) {
            tabs.setSelectedTab(tab);
        }
    }

    public Iterator<Component> iterator() {
        return tabList.stream().map(EnhancedTab::getComponent).collect(Collectors.toList()).iterator();
    }

    public void addThemeVariants(TabsVariant... variants) {
        tabs.addThemeVariants(variants);
    }

    public Registration addSelectedTabChangeListener(ComponentEventListener<Tabs.SelectedChangeEvent> listener) {
        return tabs.addSelectedChangeListener(listener);
    }

    /**
     * A tab that knows its caption and the component it shows.
     */
    public static class EnhancedTab extends Tab {

        private static final long serialVersionUID = 1L;

        private final String name;

        private final Component component;

        public EnhancedTab(String name, Icon icon, Component component) {
            this.name = name;
            this.component = component;
            if (icon != null) {
                add(icon);
            }
            add(new Span(name));
        }

        public String getName() {
            return name;
        }

        public Component getComponent() {
            return component;
        }
    }
}
