/*
 * Builds a filter editor for one property, adding four parts in order: a bold title made from the
 * property id, a choice between IN_LIST and NOT_IN_LIST, a multi-select grid of candidate values,
 * and the inherited apply button. When onFilterApplied is called, the selected values and the
 * chosen option become a FilterCriterion that is passed to the inherited window. Call
 * setShortcutToggler beforehand if the notice shown for an empty selection needs a toggler.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class FilterCriterionPanel extends FilterEditor {

    private static final long serialVersionUID = 1L;

    private Select<FilterOption> options;

    private Grid<Object> checkGrid;

    private Consumer<Boolean> shortcutToggler;

    public FilterCriterionPanel(String propertyId, List<Object> itemIds) {

        setSpacing(true);

        this.propertyId = propertyId;
        // Splits the camel-case id into words, joins them with spaces and capitalizes the first
        // letter, so "tableName" becomes "table Name" and then "Table Name".
        this.title = StringUtils.capitalize(
                StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));

        this.titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");
        titleLabel.getStyle().set("margin-top", "8px");

        add(titleLabel);

        List<FilterOption> optionList = new ArrayList<>();
        optionList.add(FilterOption.IN_LIST);
        optionList.add(FilterOption.NOT_IN_LIST);

        options = new Select<>();
        options.setItems(optionList);
        // With empty selection disallowed and IN_LIST preset, the option read on apply starts as
        // IN_LIST and can only be switched to the other listed option.
        options.setEmptySelectionAllowed(false);
        options.setValue(FilterOption.IN_LIST);
        options.setWidth("200px");
        add(options);

        checkGrid = new Grid<>();
        // A click that reports a column clears the selection and selects only the clicked row.
        // Several rows can still be selected through the grid's multi-select mode.
        checkGrid.addItemClickListener(e -> {
            if (e.getColumn() != null) {
                checkGrid.deselectAll();
                checkGrid.select(e.getItem());
            }
        });

        checkGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        checkGrid.addColumn(item -> item.toString()).setHeader(title);
        checkGrid.setItems(itemIds);
        checkGrid.setHeight("201px");
        checkGrid.setWidth("200px");

        add(checkGrid);

        add(applyButton);

    }

    @Override
    public void onFilterApplied() {
        if (checkGrid.getSelectedItems().size() > 0) {
            FilterCriterion filterCriterion = new FilterCriterion();
            filterCriterion.setPropertyId(propertyId);
            // Copies the selection into a new list, so the criterion does not hold the grid's own
            // set.
            filterCriterion.setValues(new ArrayList<Object>(checkGrid.getSelectedItems()));
            filterCriterion.setOption(options.getValue());

            window.applyFilter(filterCriterion);
        } else {
            // With nothing selected, no criterion is built and the user is only notified. The
            // toggler passed here is null until setShortcutToggler has been called.
            CommonUiUtils.notify("Please Select at Least One Value", shortcutToggler);
        }
    }

    public void setShortcutToggler(Consumer<Boolean> shortcutToggler) {
        this.shortcutToggler = shortcutToggler;
    }

}
