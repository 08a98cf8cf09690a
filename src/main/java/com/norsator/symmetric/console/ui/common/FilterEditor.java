/*
 * Abstract horizontal filter row that owns a shared Apply button and holds the property id, title
 * and filter window assigned to each editor. Subclasses add their own input fields and title
 * label, and a click on Apply calls onFilterApplied.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;

import org.norsator.vaadin.ui.common.Label;

@SuppressWarnings("serial")
abstract public class FilterEditor extends HorizontalLayout implements FilterableView {
    
    /**
     * This is an abstract HorizontalLayout with a generic Apply button for filtering
     * that is used by implementing classes.
     */

    private static final long serialVersionUID = 1L;

    /**
     * Starts null and stays so until setFilterWindow is called.
     */
    protected AdvancedFilterWindow window;

    protected String propertyId;

    protected Label titleLabel;

    protected String title;

    protected Button applyButton = new Button("Apply");

    public FilterEditor() {
        applyButton.setIcon(new Icon(VaadinIcon.PLUS));
        applyButton.addThemeVariants(ButtonVariant.LUMO_SUCCESS, ButtonVariant.LUMO_PRIMARY);
        applyButton
                .addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    onFilterApplied();
                });
    }

    @Override
    public void setFilterWindow(AdvancedFilterWindow window) {
        this.window = window;
    }

    @Override
    public String getPropertyId() {
        return propertyId;
    }

    @Override
    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
    
    @Override
    public void setTitleVisible(boolean visible) {
        // titleLabel is not created here, so a subclass must assign it before this is called.
        this.titleLabel.setVisible(visible);
    }
}
