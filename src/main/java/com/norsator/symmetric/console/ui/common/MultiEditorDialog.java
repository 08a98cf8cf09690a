/*
 * Shows one SQL Ace editor per string form field, laid out in rows and columns, and copies values
 * between the fields and the editors. The form fields hold the values: updateValues copies them
 * into the editors on construction and before each open. apply writes the editors back into the
 * fields before deferring to FormDialog.apply. The dialog also acts as a button click listener
 * that opens it, and as a value-change listener that refreshes an optional root field.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.util.ArrayList;
import java.util.List;

import org.norsator.vaadin.ui.common.Label;

public class MultiEditorDialog extends FormDialog implements ComponentEventListener<ClickEvent<Button>>, HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> {

    private static final long serialVersionUID = 1L;

    protected List<AceEditor> textFields;

    protected List<Label> descriptionLayouts;

    protected final List<HasValue<?, String>> formFields;

    protected final EditableTextField rootField;

    protected final int numberOfColumns;

    protected final int numberOfRows;

    protected final boolean allOnSamePage;

    protected final static float HEIGHT_DIVISOR = 10;

    protected final static float HEIGHT_BUFFER = 15;

    protected final static float WIDTH_DIVISOR = 20;

    boolean showing = false;

    /**
     * Set to true right after the super constructor returns; addComponentsToLayout checks it
     * before building anything.
     */
    private boolean superConstructed = false;

    public MultiEditorDialog(String title, List<String> descriptions, EditableTextField rootField,
            List<HasValue<?, String>> formFields, int numberOfColumns, ConsoleController controller) {
        this(title, descriptions, rootField, formFields, numberOfColumns, false, controller);
    }

    public MultiEditorDialog(String title, List<String> descriptions, List<HasValue<?, String>> formFields, int numberOfColumns,
            ConsoleController controller) {
        this(title, descriptions, null, formFields, numberOfColumns, false, controller);
    }

    public MultiEditorDialog(String title, List<String> descriptions, List<HasValue<?, String>> formFields, int numberOfColumns,
            boolean allOnSamePage, ConsoleController controller) {
        this(title, descriptions, null, formFields, numberOfColumns, allOnSamePage, controller);
    }

    public MultiEditorDialog(String title, List<String> descriptions, EditableTextField rootField, List<HasValue<?, String>> formFields,
            int numberOfColumns, boolean allOnSamePage, ConsoleController controller) {
        super(controller, title, null, false, (Object[]) null);
        superConstructed = true;
        this.formFields = formFields;
        this.rootField = rootField;
        this.allOnSamePage = allOnSamePage;
        this.numberOfColumns = numberOfColumns;
        // Rounds up so a partial last row still counts; for example, 5 fields in 2 columns give 3
        // rows.
        this.numberOfRows = (int) Math.ceil((double) formFields.size() / (double) numberOfColumns);

        addComponentsToLayout(fieldLayout);

        for (int i = 0; i < formFields.size(); i++) {
            // descriptions needs at least as many entries as formFields, and each text is wrapped
            // in bold tags.
            descriptionLayouts.get(i).setText("<b>" + descriptions.get(i) + "</b>");
        }

        updateValues();
    }

    @Override
    public void valueChanged(HasValue.ValueChangeEvent<String> event) {
        // Has an effect only when a root field was given, and then runs on every value change this
        // dialog receives.
        if (rootField != null) {
            rootField.update();
        }
    }

    public void updateValues() {

        for (int i = 0; i < formFields.size(); i++) {
            String value = formFields.get(i).getValue();
            // A null field value leaves the editor's current text in place.
            if (value != null) {
                textFields.get(i).setValue(value);
            }
        }
    }

    @Override
    protected boolean apply() {

        for (int i = 0; i < formFields.size(); i++) {
            AceEditor textField = textFields.get(i);
            String value = textField.getValue();
            formFields.get(i).setValue(value);
        }

        // Reloads the editors from the fields just written, before the base class applies.
        updateValues();
        return super.apply();
    }

    @Override
    protected void addComponentsToLayout(VerticalLayout fieldLayout) {

        // Called from the super constructor before the fields are set; the layout is built afterwards
        if (!superConstructed) {
            return;
        }

        textFields = new ArrayList<>();
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        descriptionLayouts = new ArrayList<>();

        for (int i = 0; i < formFields.size(); i++) {
            Label descriptionLayout = new Label();
            descriptionLayouts.add(descriptionLayout);
        }

        for (int i = 0; i < formFields.size(); i++) {
            AceEditor textField = ButtonFactory.createAceEditor();
            textField.setMode(AceMode.sql);

            textFields.add(textField);

            if (allOnSamePage) {
                // Integer division shares a 600 by 900 pixel area; for example, 3 rows and 2
                // columns give editors 200px high and 450px wide.
                textField.setHeight((600 / numberOfRows) + "px");
                textField.setWidth((900 / numberOfColumns) + "px");
            } else {
                textField.setHeight("300px");
                textField.setWidth((900 / numberOfColumns) + "px");
            }

        }

        for (int i = 0; i < numberOfRows; i++) {
            HorizontalLayout row = new HorizontalLayout();

            for (int j = 0; j < numberOfColumns; j++) {
                // The last row may be short: with 5 fields in 2 columns, the third row holds only
                // index 4, and this check skips index 5.
                if (descriptionLayouts.size() > (i * numberOfColumns) + j) {
                    VerticalLayout element = new VerticalLayout();
                    element.add(descriptionLayouts.get(i * numberOfColumns + j));
                    element.add(textFields.get(i * numberOfColumns + j));

                    row.add(element);
                }
            }

            // Rows are inserted at the top of fieldLayout in order, ahead of any components
            // already there.
            fieldLayout.addComponentAtIndex(i, row);
        }

    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        // Refreshing before open makes the editors show the fields' current values rather than
        // those left from the last open.
        showing = true;
        updateValues();
        open();
    }

}
