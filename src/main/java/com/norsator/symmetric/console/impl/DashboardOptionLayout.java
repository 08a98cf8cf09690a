/*
 * Builds one editable row of a dashboard settings list, where a panel name and a PanelSize are
 * picked from two selects and arrow and close buttons reorder or drop the row. Each row shares the
 * caller's VerticalLayout with its sibling rows, and its index in that layout is the panel order.
 * Every value change, move or removal calls refreshPreview on the DashboardSettingsTab so the
 * preview follows the edits. getSettings reads the two selects into a PanelOption snapshot.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DashboardOptionLayout extends HorizontalLayout {

    private static final long serialVersionUID = -4464464187004071410L;

    private Select<String> panelSelect;

    private Select<PanelSize> sizeSelect;

    private Button upButton;

    private Button downButton;

    private Button removeButton;

    /**
     * Container owned by the caller and shared with sibling rows; the row only reads and changes
     * its own position in it.
     */
    private VerticalLayout optionsLayout;

    private DashboardSettingsTab settingsTab;

    public DashboardOptionLayout(VerticalLayout selectedOptionsLayout, DashboardSettingsTab tab) {
        this.optionsLayout = selectedOptionsLayout;
        this.settingsTab = tab;

        // The panel select starts on "Recent" and the size select on MEDIUM, and empty selection
        // is off, so getSettings returns a panel name and a size unless a setter stores null.
        panelSelect = new Select<String>();
        panelSelect.setItems(getPanelNames());
        panelSelect.setWidth("10em");
        panelSelect.setEmptySelectionAllowed(false);
        panelSelect.setValue("Recent");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the component.
        panelSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            tab.refreshPreview();
        });

        sizeSelect = new Select<PanelSize>();
        sizeSelect.setItems(getSizes());
        sizeSelect.setWidth("8em");
        sizeSelect.setEmptySelectionAllowed(false);
        sizeSelect.setValue(PanelSize.MEDIUM);
        sizeSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            tab.refreshPreview();
        });

        upButton = ButtonFactory.createIconButton(VaadinIcon.ARROW_UP);
        upButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            moveUp();
        });

        downButton = ButtonFactory.createIconButton(VaadinIcon.ARROW_DOWN);
        downButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            moveDown();
        });
        removeButton = ButtonFactory.createIconButton(VaadinIcon.CLOSE);
        removeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            removeSelf();
        });

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(false);
        add(panelSelect, sizeSelect);
        buttonLayout.add(upButton, downButton, removeButton);
        add(buttonLayout);

        setVerticalComponentAlignment(Alignment.END, panelSelect);
        setVerticalComponentAlignment(Alignment.END, sizeSelect);
        setVerticalComponentAlignment(Alignment.END, buttonLayout);
        
    }

    /**
     * Runs the base constructor first so the listeners are registered; setPanel and setSize then
     * fire them whenever the value differs from the defaults.
     */
    public DashboardOptionLayout(VerticalLayout selectedOptionsLayout, String panel, PanelSize size,
            DashboardSettingsTab tab) {
        this(selectedOptionsLayout, tab);
        setPanel(panel);
        setSize(size);        
    }
    
    /**
     * Builds a new PanelOption from the current selections, so later edits to the row do not
     * change an option already returned.
     */
    public PanelOption getSettings() {
        return new PanelOption(panelSelect.getValue(), sizeSelect.getValue());
    }

    /**
     * A row at index 0 is left alone; for example, a row at index 2 is removed and reinserted at
     * 1, which swaps it with the row above, and only then is the preview refreshed.
     */
    public void moveUp() {
        int index = optionsLayout.indexOf(this);
        if (index > 0) {
            optionsLayout.remove(this);
            optionsLayout.addComponentAtIndex(index - 1, this);
            settingsTab.refreshPreview();
        }
    }

    /**
     * The last row, at index getComponentCount() - 1, cannot move down; any other row is
     * reinserted one place lower.
     */
    public void moveDown() {
        int index = optionsLayout.indexOf(this);
        if (index < optionsLayout.getComponentCount() - 1) {
            optionsLayout.remove(this);
            optionsLayout.addComponentAtIndex(index + 1, this);
            settingsTab.refreshPreview();
        }
    }
    
    public void removeSelf() {        
        optionsLayout.remove(this);
        settingsTab.refreshPreview();        
    }
    
    public void setPanel(String panel) {
        panelSelect.setValue(panel);
    }
    
    public void setSize(PanelSize size) {
        sizeSelect.setValue(size);
    }
    
    /**
     * Builds a new array on each call, so callers may change the result without affecting later
     * calls.
     */
    public static String[] getPanelNames() {
        String[] panels = {
            "Performance",
            "Unsent",
            "Alerts",
            "Recent",
            "Outgoing",
            "Incoming",
            "Node Status",
            "Throughput",
            "Health",
            "Setup",
            "Speed",
            "File Sync",
            "Monitors",
            "Monitor Summary",
            "Group Summary",
            "Node Summary",
            "Purge Summary",
            "Routing Summary"
        };
        return panels;
    }
    
    /**
     * Copies the constants in declaration order, from MICRO through LARGE, which is the order the
     * size select shows.
     */
    public static List<PanelSize> getSizes() {
        List<PanelSize> sizes = new ArrayList<PanelSize>();
        for (PanelSize size : PanelSize.values()) {
            sizes.add(size);
        }
        return sizes;
    }

    /**
     * Each constant pairs a display label with the int that getSize returns; toString returns the
     * label, so the select shows "Medium Large" and not MEDIUM_LARGE.
     */
    public enum PanelSize {
        MICRO("Micro", 2), MINI("Mini", 3), SMALL("Small", 4), MEDIUM("Medium", 6), MEDIUM_LARGE(
                "Medium Large", 9), LARGE("Large", 12);

        private String description;

        private int size;

        private PanelSize(String description, int size) {
            this.description = description;
            this.size = size;
        }
        public int getSize() {
            return size;
        }
        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * A non-static inner class, so each instance also holds a reference to the row that created
     * it.
     */
    public class PanelOption {
        
        private String panel;
        
        private PanelSize size;
        
        public PanelOption(String name, PanelSize size) {
            this.panel = name;
            this.size = size;
        }

        public String getPanel() {
            return panel;
        }

        public void setPanel(String name) {
            this.panel = name;
        }

        public PanelSize getSize() {
            return size;
        }

        public void setSize(PanelSize size) {
            this.size = size;
        }
        
        @Override
        public String toString() {
            // Joins the panel and the size label with a hyphen; for example, "Recent" and MEDIUM
            // give "Recent-Medium".
            return panel+"-"+size.toString();
        }
        
    }


}
