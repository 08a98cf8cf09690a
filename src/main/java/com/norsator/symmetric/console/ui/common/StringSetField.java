/*
 * A form field whose value is a set of strings. Text typed into the inner field is added with the
 * Add button, and each member is shown as a removable tag. setValue calls setPresentationValue,
 * and generateModelValue returns that same backing set to CustomField. Optional validators check
 * each string before it is added and the whole set afterwards, with the binder passed into their
 * ValueContext.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationResult;
import com.vaadin.flow.data.binder.Validator;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.dom.Style;

import java.util.HashSet;
import java.util.Set;

public class StringSetField extends CustomField<Set<String>> implements HasStyle {

    private static final long serialVersionUID = 1L;

    private Div outerDiv;

    private FlexLayout stringLayout;

    private Set<String> stringSet;

    private TextField field;

    private Validator<String> addToListValidator;

    private Validator<Set<String>> finishListValidator;

    private Binder<?> binder;

    public StringSetField() {

        HorizontalLayout fieldLayout = new HorizontalLayout();
        field = new TextField();
        fieldLayout.addAndExpand(field);
        fieldLayout.setWidth(null);

        Button addButton = new Button("Add");
        addButton.setIcon(new Icon(VaadinIcon.PLUS));
        addButton.addThemeVariants(ButtonVariant.LUMO_SUCCESS, ButtonVariant.LUMO_PRIMARY);
        // Adds whatever text is in the field, without trimming.
        addButton.addClickListener(e -> addString(field.getValue()));

        fieldLayout.add(addButton);

        stringLayout = new FlexLayout();
        stringLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);

        outerDiv = new Div(fieldLayout, stringLayout);
        add(outerDiv);

        // The tags and the field value share this one set instance. Removals change it in place,
        // and adds replace it with a copy.
        stringSet = new HashSet<>();
        setValue(stringSet);
    }

    /**
     * Validators and binder are optional; with no add validator, every add is accepted.
     */
    public StringSetField(Validator<String> addToListValidator, Validator<Set<String>> finishListValidator, Binder<?> binder) {
        this();
        this.addToListValidator = addToListValidator;
        this.finishListValidator = finishListValidator;
        this.binder = binder;
    }

    public void addString(String string) {

        ValidationResult addToListResult = null;

        if (addToListValidator != null) {
            // The string is validated against the text field, so a rejection is shown on the text
            // field rather than on this component.
            addToListResult = addToListValidator.apply(string, new ValueContext(binder, field));
        }

        if (addToListResult != null && addToListResult.isError()) {
            field.setErrorMessage(addToListResult.getErrorMessage());
            field.setInvalid(true);
        } else {

            // On success the input is cleared, and the set is replaced only if the string is new.
            // A duplicate leaves the value unchanged and fires no value-change event.
            field.setValue("");

            Set<String> newSet = new HashSet<>(stringSet);
            if (newSet.add(string)) {
                setValue(newSet);
            }
        }

        // Runs after every attempt, including a rejected one. A passing result clears this
        // component's invalid state; a failing one leaves the state as it was.
        if (finishListValidator != null) {
            ValidationResult finishListResult = finishListValidator.apply(getValue(), new ValueContext(binder, this));
            if (!finishListResult.isError()) {
                setInvalid(false);
            }
        }
    }

    @Override
    public Style getStyle() {
        // Styles go to the inner div that holds the input row and the tags, not to the custom
        // field element itself.
        return outerDiv.getStyle();
    }

    public void setWidth(String width) {
        outerDiv.setWidth(width);
    }

    @Override
    protected Set<String> generateModelValue() {
        // Returns the live backing set, which already includes tag removals.
        return stringSet;
    }

    /**
     * Swaps the backing set and rebuilds the tags shown from the new value, also after an add.
     */
    @Override
    protected void setPresentationValue(Set<String> newPresentationValue) {
        stringSet = newPresentationValue;
        stringLayout.removeAll();
        // A null value leaves no tags and a null backing set.
        if (newPresentationValue != null) {
            for (String string : newPresentationValue) {
                stringLayout.add(createTag(string));
            }
        }
    }

    private TagLayout createTag(String string) {
        TagLayout tag = new TagLayout(string);
        tag.addButtonClickListener(e -> {
            stringLayout.remove(tag);
            // There is no setValue call here, so removing a tag fires no value-change event.
            stringSet.remove(tag.getValue());
        });
        return tag;
    }

    public TextField getField() {
        return field;
    }
}
