/*
 * Renders one applied filter as a tag: a close-icon button followed by a short label for the
 * criterion, with the full criterion text as the button's tooltip. Callers register on the button
 * through addButtonClickListerner and read the property id and criterion back to learn which
 * filter the tag stands for. A Date as the first value is shown formatted for the controller,
 * while the stored criterion keeps its Date.
 */
package com.norsator.symmetric.console.ui.common;

import com.google.gson.Gson;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Date;
import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;

public class FilterTagLayout extends HorizontalLayout {
    private static final long serialVersionUID = 1L;

    private Button filterButton;
    private String propertyId;
    private FilterCriterion filterCriterion;

    public FilterTagLayout(ConsoleController controller, FilterCriterion filterCriterion) {
        this.propertyId = filterCriterion.getPropertyId();
        this.filterCriterion = filterCriterion;
        this.filterButton = new Button();
        this.filterButton.getElement().setProperty("title", filterCriterion.toString());
        this.setClassName("tag_layout");
        filterButton.setIcon(new Icon(VaadinIcon.CLOSE_CIRCLE));
        filterButton.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_CONTRAST, ButtonVariant.LUMO_TERTIARY);
        this.add(filterButton);
        Span filterSpan = new Span(filterCriterion.toAbbrevString());
        // Reads the first value, so the criterion must hold at least one.
        Object firstValue = filterCriterion.getValues().get(0);
        if (firstValue instanceof Date) {
            // Round-tripping through JSON gives a separate copy, so replacing the first value
            // below changes only the label and not the criterion kept in the field.
            FilterCriterion copyCriterion = new Gson().fromJson(new Gson().toJson(filterCriterion), FilterCriterion.class); 
            List<Object> values = copyCriterion.getValues();
            values.remove(0);
            values.add(0, ButtonFactory.formatDate(controller, (Date)firstValue, true));
            filterSpan = new Span(copyCriterion.toAbbrevString());
        }
        filterSpan.setClassName("tag_label");
        this.add(filterSpan);
        this.setVerticalComponentAlignment(Alignment.CENTER, filterSpan);
    }

    public void addButtonClickListerner(ComponentEventListener<ClickEvent<Button>> listener) {
        this.filterButton.addClickListener(listener);
    }

    public String getPropertyId() {
        return propertyId;
    }

    public FilterCriterion getFilterCriterion() {
        return filterCriterion;
    }
}
