/*
 * Builds one filter line for a single property: a bold title, an operator select, a start value
 * field and, for numeric properties, an end field used only by BETWEEN. Binders without a bean
 * check the inputs, and the two numeric validators share startBinderValid and endBinderValid to
 * keep a range check in step across both fields. On apply, valid input becomes a FilterCriterion
 * holding the property, the option and one or two values, which is passed to window.applyFilter.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToLongConverter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.Label;

public class FilterRow extends FilterEditor {

    private static final long serialVersionUID = 1L;

    private boolean isNumeric;

    private Select<FilterOption> options;

    private TextField startText;

    private TextField endText;

    private Binder<?> startBinder;

    /**
     * Holds the start validator's last result; the end validator compares it with its own result
     * to decide whether the start field must be checked again.
     */
    private boolean startBinderValid = false;

    private Binder<Long> endBinder;

    private boolean endBinderValid = false;

    public FilterRow(String propertyId, boolean isNumeric) {
        setSpacing(true);
        this.propertyId = propertyId;
        this.isNumeric = isNumeric;
        // Turns a camel-case id into a heading: lastUpdateTime splits into last, Update and Time,
        // is joined as "last Update Time" and is capitalized to "Last Update Time".
        title = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));
        titleLabel = new Label("<b>" + title + "</b>");
        titleLabel.setWidth("100px");
        titleLabel.getStyle().set("margin-top", "8px");
        add(titleLabel);
        List<FilterOption> optionList = new ArrayList<FilterOption>();
        optionList.add(FilterOption.EQUALS);
        optionList.add(FilterOption.NOT_EQUALS);
        optionList.add(FilterOption.CONTAINS);
        optionList.add(FilterOption.NOT_CONTAINS);
        // Text properties get the four equality and containment options; numeric ones add four
        // comparisons and BETWEEN, nine in all.
        if (isNumeric) {
            optionList.add(FilterOption.GREATER);
            optionList.add(FilterOption.GREATER_EQUAL);
            optionList.add(FilterOption.LESS);
            optionList.add(FilterOption.LESS_EQUAL);
            optionList.add(FilterOption.BETWEEN);
        }
        options = new Select<FilterOption>();
        options.setItems(optionList);
        // Empty selection is not allowed and EQUALS is preselected, so an option is chosen from
        // the start.
        options.setEmptySelectionAllowed(false);
        options.setValue(FilterOption.EQUALS);
        options.setWidth("200px");
        add(options);
        HorizontalLayout fieldLayout = new HorizontalLayout();
        startText = new TextField();
        startText.setWidth("200px");
        if (isNumeric) {
            startBinder = new Binder<Long>();
            ((Binder<Long>) startBinder).forField(startText).asRequired("Please Enter a Value")
                    .withConverter(new StringToLongConverter("Please Enter a Valid Number"))
                    .withValidator((((Serializable & SerializablePredicate<Long>) input -> {
                        // The range rule applies only under BETWEEN and only once both fields hold
                        // text; otherwise any number passes. A non-numeric end makes parseNumber
                        // throw, and that counts as an invalid range.
                        if (options.getValue().equals(FilterOption.BETWEEN)) {
                            if (!startText.isEmpty() && !endText.isEmpty()) {
                                try {
                                    startBinderValid = (input <= parseNumber(endText));
                                } catch (NumberFormatException e) {
                                    startBinderValid = false;
                                }
                            } else {
                                startBinderValid = true;
                            }
                        } else {
                            startBinderValid = true;
                        }
                        // When the two flags disagree, the end field is validated again so both
                        // fields show the same range state. Each validator calls the other only on
                        // disagreement, so the calls stop once the flags match. Example: end was
                        // valid, then start 10 and end 5 give false here, end checks 10 <= 5, also
                        // false, and no further call follows.
                        if (options.getValue().equals(FilterOption.BETWEEN) && startBinderValid != endBinderValid) {
                            endBinder.validate();
                        }
                        return startBinderValid;
                    })), "Please Enter a Valid Number Range")
                    .bind((((ValueProvider<Long, Long> & Serializable) (input) -> input)),
                            (((Setter<Long, Long> & Serializable) (input, newValue) -> input = newValue)));
        } else {
            // Text input must only be non-empty; there is no conversion or range check.
            startBinder = new Binder<String>();
            ((Binder<String>) startBinder).forField(startText).asRequired("Please Enter a Value")
                    .bind((((ValueProvider<String, String> & Serializable) (input) -> input)),
                            (((Setter<String, String> & Serializable) (input, newValue) -> input = newValue)));
        }
        startText.setRequiredIndicatorVisible(false);
        fieldLayout.add(startText);
        if (isNumeric) {
            endBinder = new Binder<Long>();
            endText = new TextField();
            // The end field starts hidden because EQUALS is the initial option.
            endText.setVisible(false);
            endText.setPlaceholder("End");
            endText.setWidth("200px");
            endBinder.forField(endText).asRequired("Please Enter a Value")
                    .withConverter(new StringToLongConverter("Please Enter a Valid Number"))
                    .withValidator((((Serializable & SerializablePredicate<Long>) input -> {
                        // Runs the same comparison as the start validator, seen from the end side;
                        // the BETWEEN check is left out because the listener below shows this
                        // field only for BETWEEN.
                        if (!startText.isEmpty() && !endText.isEmpty()) {
                            try {
                                endBinderValid = (parseNumber(startText) <= input);
                            } catch (NumberFormatException e) {
                                endBinderValid = false;
                            }
                        } else {
                            endBinderValid = true;
                        }
                        if (startBinderValid != endBinderValid) {
                            startBinder.validate();
                        }
                        return endBinderValid;
                    })), "Please Enter a Valid Number Range")
                    .bind((((ValueProvider<Long, Long> & Serializable) (input) -> input)),
                            (((Setter<Long, Long> & Serializable) (input, newValue) -> input = newValue)));
            endText.setRequiredIndicatorVisible(false);
            fieldLayout.add(endText);
        }
        options.addValueChangeListener((((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<FilterOption>, FilterOption>> & Serializable) (
                
                (input) -> {
                    // Switching to BETWEEN shows the end field and checks any end text against the
                    // start again. Leaving it hides the end field, which exists only for numeric
                    // rows, and checks the start again so a stale range error can clear.
                    if (input.getValue().equals(FilterOption.BETWEEN)) {
                        endText.setVisible(true);
                        startText.setPlaceholder("Start");
                        if (!endText.getValue().isEmpty()) {
                            endBinder.validate();
                        }
                    } else {
                        if (isNumeric) {
                            endText.setVisible(false);
                        }
                        startText.setPlaceholder("");
                        if (!startText.getValue().isEmpty()) {
                            ((Binder<String>) startBinder).validate();
                        }
                    }
                }))));
        add(fieldLayout);
        add(applyButton);
    }

    private Long parseNumber(TextField field) {
        // Uses the same converter as the binders and turns a failed conversion into a
        // NumberFormatException carrying the converter's message, which the validators catch.
        return new StringToLongConverter("Please Enter a Valid Number")
                .convertToModel(field.getValue(), new ValueContext(field))
                .getOrThrow(message -> new NumberFormatException(message));
    }

    @Override
    public void onFilterApplied() {
        // Required markers show only while this validation runs and are hidden again at the end,
        // whether or not the filter was applied.
        if (startText.getValue().isEmpty()) {
            startText.setRequiredIndicatorVisible(true);
        }
        if (isNumeric && endText.getValue().isEmpty()) {
            endText.setRequiredIndicatorVisible(true);
        }
        // The non-short-circuit & evaluates both sides, so under BETWEEN the end field is
        // validated and shows its errors even when the start field has already failed.
        if (startBinder.validate().isOk() & (!options.getValue().equals(FilterOption.BETWEEN)
                || endBinder.validate().isOk())) {
            FilterCriterion filterCriterion = new FilterCriterion();
            filterCriterion.setPropertyId(propertyId);
            List<Object> values = new ArrayList<Object>();
            // Numeric rows send one Long, or two in start, end order for BETWEEN; text rows send
            // the raw string.
            if (isNumeric) {
                values.add(parseNumber(startText));
                if (options.getValue().equals(FilterOption.BETWEEN)) {
                    values.add(parseNumber(endText));
                }
            } else {
                values.add(startText.getValue());
            }
            filterCriterion.setValues(values);
            filterCriterion.setOption(options.getValue());
            window.applyFilter(filterCriterion);
        }
        startText.setRequiredIndicatorVisible(false);
        if (isNumeric) {
            endText.setRequiredIndicatorVisible(false);
        }
    }
    
}
