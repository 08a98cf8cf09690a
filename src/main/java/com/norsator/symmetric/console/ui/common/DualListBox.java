/*
 * Presents one choice across two side-by-side list boxes, each half the width, as a single form
 * field whose value is whichever item is selected. setItems splits the items alternately between
 * the two boxes, and setValue keeps at most one box selected by clearing the other. A user pick in
 * either box is copied through setValue and then reported with updateValue, which reads the result
 * back through generateModelValue and getValue. setItems must run before setValue, since setValue
 * looks items up in the two lists that setItems builds.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("serial")
public class DualListBox<T> extends CustomField<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Built by field initializers, so both boxes and their listeners exist before either
     * constructor body runs.
     */
    ListBox<T> leftBox = createListBox();
    ListBox<T> rightBox = createListBox();
    List<T> leftItems;
    List<T> rightItems;

    public DualListBox() {
        this(null);
    }

    public DualListBox(Collection<T> items) {
        if (items != null) {
            setItems(items);
        }
        HorizontalLayout layout = new HorizontalLayout(leftBox, rightBox);
        layout.setSpacing(false);
        add(layout);
    }
    
    private ListBox<T> createListBox() {
        ListBox<T> listBox = new ListBox<T>();
        listBox.setWidth("50%");
        listBox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<ListBox<T>, T>> & Serializable) componentEvent -> {
            // Only user picks are passed on, and updateValue tells this field's listeners of them.
            // The setValue calls below change the boxes from the server, and their events are
            // skipped here, so they never re-enter.
            if (componentEvent.isFromClient()) {
                setValue(componentEvent.getValue());
                updateValue();
            }
        });
        return listBox;
    }

    public void setItems(Collection<T> newItems) {
        leftItems = new ArrayList<>();
        rightItems = new ArrayList<>();
        for (T newItem : newItems) {
            // Equal sizes send the item left and unequal sizes send it right, so items alternate:
            // a, b, c, d, e gives left a, c, e and right b, d.
            if (leftItems.size() == rightItems.size()) {
                leftItems.add(newItem);
            } else {
                rightItems.add(newItem);
            }
        }
        leftBox.setItems(leftItems);
        rightBox.setItems(rightItems);
    }

    @Override
    public T getValue() {
        // The left box wins if both hold a value, though setValue never leaves both selected.
        if (leftBox.getValue() != null) {
            return leftBox.getValue();
        } else {
            return rightBox.getValue();
        }
    }

    @Override
    public void setValue(T newValue) {
        if (leftItems.contains(newValue)) {
            leftBox.setValue(newValue);
            rightBox.setValue(null);
        } else if (rightItems.contains(newValue)) {
            leftBox.setValue(null);
            rightBox.setValue(newValue);
        } else {
            leftBox.setValue(null);
            rightBox.setValue(null);
        }
    }

    public void setRenderer(ComponentRenderer<? extends Component, T> renderer) {
        leftBox.setRenderer(renderer);
        rightBox.setRenderer(renderer);
    }

    @Override
    protected T generateModelValue() {
        return getValue();
    }

    @Override
    protected void setPresentationValue(T newPresentationValue) {
        setValue(newPresentationValue);
    }
}
