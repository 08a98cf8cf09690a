/*
 * Edits an equals or not-equals filter on one property. The layout holds, in order, a bold title
 * made from the property id, an option select, a value picker and the inherited apply button.
 * setItems builds the value picker on its first call and fills it. onFilterApplied packs the
 * chosen option and value into a FilterCriterion and hands it to the window's applyFilter.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

public class PropertyFilterField extends FilterEditor {

    private static final long serialVersionUID = 1L;
    private Select<FilterOption> options;
    protected Select<Object> select = null;
    protected ComboBox<Object> comboSelect = null;
    /**
     * Lists with at most this many items get a plain Select, and longer ones get a filterable
     * ComboBox.
     */
    private static final int NATIVE_SELECT_CUTOFF = 8;

    public PropertyFilterField(String propertyId) {
        this(propertyId, null);
    }

    public PropertyFilterField(String propertyId, List<Object> itemIds) {
        this.setSpacing(true);
        this.propertyId = propertyId;
        // Camel case is split into words, joined with spaces, and the first letter raised:
        // sourceNodeId becomes Source Node Id.
        this.title = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));
        this.titleLabel = new Label("<b>" + this.title + "</b>");
        this.titleLabel.setWidth("100px");
        titleLabel.getStyle().set("margin-top", "8px");
        this.add(titleLabel);

        List<FilterOption> optionList = new ArrayList<>();
        optionList.add(FilterOption.EQUALS);
        optionList.add(FilterOption.NOT_EQUALS);

        this.options = new Select<FilterOption>();
        this.options.setItems(optionList);
        this.options.setEmptySelectionAllowed(false);
        this.options.setValue(FilterOption.EQUALS);
        this.options.setWidth("200px");
        this.add(options);

        if (itemIds != null) {
            setItems(itemIds);
        }
         
        this.add(applyButton);
    }

    @Override
    public void onFilterApplied() {
        FilterCriterion filterCriterion = new FilterCriterion();
        filterCriterion.setPropertyId(propertyId);
        List<Object> values = new ArrayList<>();
        // Only one picker is ever built; if setItems never ran, the criterion goes out with an
        // empty value list.
        if (select != null) {
            values.add(select.getValue());
        } else if (comboSelect != null) {
            values.add(comboSelect.getValue());
        }
        filterCriterion.setValues(values);
        filterCriterion.setOption(options.getValue());
        this.window.applyFilter(filterCriterion);        
    }

    public void setItems(List<Object> itemIds) {
        // The picker type is fixed on the first call, so a later list that crosses the cutoff
        // keeps the first choice. Index 2 places the picker after the title and option select and
        // before the apply button.
        if (select == null && comboSelect == null) {
            if (itemIds.size() <= NATIVE_SELECT_CUTOFF) {
                this.select = new Select<Object>();
                this.select.setEmptySelectionAllowed(false);
                this.select.setWidth("200px");
                this.addComponentAtIndex(2, select);
            } else {
                this.comboSelect = new ComboBox<Object>();
                this.comboSelect.setWidth("200px");
                this.addComponentAtIndex(2, comboSelect);
            }
        }

        // A null comparator sorts by natural order, in place in the caller's list, so the items
        // must be mutually comparable.
        Collections.sort(itemIds, null);
        if (select != null) {
            select.setItems(itemIds);
            if (itemIds.size() > 0) {
                select.setValue(itemIds.get(0));
            }
        } else if (comboSelect != null) {
            comboSelect.setItems((ComboBox.ItemFilter<Object> & Serializable)
                    (item, filter) -> !CommonUiUtils.isFilteredOut(Objects.toString(item, null), filter), itemIds);
            if (itemIds.size() > 0) {
                comboSelect.setValue(itemIds.get(0));
            }
        }
    }
}
