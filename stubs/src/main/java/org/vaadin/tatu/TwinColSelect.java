/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.tatu;

import com.vaadin.flow.component.AbstractCompositeField;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.listbox.MultiSelectListBox;
import com.vaadin.flow.component.listbox.dataview.ListBoxListDataView;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.selection.MultiSelect;
import com.vaadin.flow.data.selection.MultiSelectionEvent;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Two lists: the items not selected on the left and the selected ones on the right, with buttons
 * between them that move the marked items, or all of them, across.
 */
public class TwinColSelect<T> extends AbstractCompositeField<HorizontalLayout, TwinColSelect<T>, Set<T>>
        implements MultiSelect<TwinColSelect<T>, T>, HasSize, HasStyle {

    private static final long serialVersionUID = 1L;

    private final MultiSelectListBox<T> available = new MultiSelectListBox<>();

    private final MultiSelectListBox<T> selected = new MultiSelectListBox<>();

    private final Button addButton = new Button(VaadinIcon.ANGLE_RIGHT.create());

    private final Button addAllButton = new Button(VaadinIcon.ANGLE_DOUBLE_RIGHT.create());

    private final Button removeButton = new Button(VaadinIcon.ANGLE_LEFT.create());

    private final Button removeAllButton = new Button(VaadinIcon.ANGLE_DOUBLE_LEFT.create());

    private ListDataProvider<T> dataProvider = new ListDataProvider<>(new ArrayList<>());

    public TwinColSelect() {
        super(Collections.emptySet());
        available.setWidthFull();
        selected.setWidthFull();
        for (MultiSelectListBox<T> list : new MultiSelectListBox[] { available, selected }) {
            list.setHeightFull();
            list.getStyle().set("overflow", "auto").set("border", "1px solid var(--lumo-contrast-20pct)");
        }
        addButton.addClickListener(event -> move(available.getSelectedItems(), true));
        addAllButton.addClickListener(event -> move(available.getListDataView().getItems().toList(), true));
        removeButton.addClickListener(event -> move(selected.getSelectedItems(), false));
        removeAllButton.addClickListener(event -> move(selected.getListDataView().getItems().toList(), false));
        VerticalLayout buttons = new VerticalLayout(addButton, addAllButton, removeButton, removeAllButton);
        buttons.setWidth(null);
        buttons.setPadding(false);
        buttons.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        HorizontalLayout layout = getContent();
        layout.setSizeFull();
        layout.add(available, buttons, selected);
        layout.setFlexGrow(1, available, selected);
        setI18n(TwinColSelectI18n.getDefault());
        setItems(new ArrayList<>());
    }

    private void move(Collection<T> items, boolean toSelected) {
        Set<T> value = new LinkedHashSet<>(getValue());
        if (toSelected) {
            value.addAll(items);
        } else {
            value.removeAll(items);
        }
        setModelValue(value, true);
    }

    /**
     * The collection is kept, so its later changes show after getListDataView().refreshAll().
     */
    public void setItems(Collection<T> items) {
        dataProvider = new ListDataProvider<>(items);
        available.setItems(dataProvider);
        selected.setItems(dataProvider);
        applyFilters(getValue());
    }

    private void applyFilters(Set<T> value) {
        available.deselectAll();
        selected.deselectAll();
        available.getListDataView().setFilter(item -> !value.contains(item));
        selected.getListDataView().setFilter(value::contains);
    }

    public ListBoxListDataView<T> getListDataView() {
        return available.getListDataView();
    }

    public void setItemLabelGenerator(ItemLabelGenerator<T> generator) {
        available.setItemLabelGenerator(generator);
        selected.setItemLabelGenerator(generator);
    }

    public void setI18n(TwinColSelectI18n i18n) {
        addButton.setTooltipText(i18n.getAddToSelected());
        addAllButton.setTooltipText(i18n.getAddAllToSelected());
        removeButton.setTooltipText(i18n.getRemoveFromSelected());
        removeAllButton.setTooltipText(i18n.getRemoveAllFromSelected());
    }

    @Override
    public void setValue(Set<T> value) {
        super.setValue(value == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(value)));
    }

    @Override
    protected void setModelValue(Set<T> value, boolean fromClient) {
        super.setModelValue(Collections.unmodifiableSet(new LinkedHashSet<>(value)), fromClient);
        applyFilters(getValue());
    }

    @Override
    protected void setPresentationValue(Set<T> value) {
        applyFilters(value);
    }

    @Override
    public Set<T> getValue() {
        return super.getValue();
    }

    @Override
    public Set<T> getEmptyValue() {
        return Collections.emptySet();
    }

    @Override
    public void updateSelection(Set<T> addedItems, Set<T> removedItems) {
        Set<T> value = new LinkedHashSet<>(getValue());
        value.addAll(addedItems);
        value.removeAll(removedItems);
        setValue(value);
    }

    @Override
    public Set<T> getSelectedItems() {
        return getValue();
    }

    @Override
    public Registration addSelectionListener(MultiSelectionListener<TwinColSelect<T>, T> listener) {
        return addValueChangeListener(event -> listener.selectionChange(
                new MultiSelectionEvent<>(this, this, event.getOldValue(), event.isFromClient())));
    }

    /**
     * The tooltips of the buttons that move items between the lists.
     */
    public static class TwinColSelectI18n implements Serializable {

        private static final long serialVersionUID = 1L;

        private String addToSelected;

        private String addAllToSelected;

        private String removeFromSelected;

        private String removeAllFromSelected;

        private String toggleSelection;

        public static TwinColSelectI18n getDefault() {
            TwinColSelectI18n i18n = new TwinColSelectI18n();
            i18n.setAddToSelected("Add to selected");
            i18n.setAddAllToSelected("Add all to selected");
            i18n.setRemoveFromSelected("Remove from selected");
            i18n.setRemoveAllFromSelected("Remove all from selected");
            i18n.setToggleSelection("Toggle selection");
            return i18n;
        }

        public String getAddToSelected() {
            return addToSelected;
        }

        public void setAddToSelected(String addToSelected) {
            this.addToSelected = addToSelected;
        }

        public String getAddAllToSelected() {
            return addAllToSelected;
        }

        public void setAddAllToSelected(String addAllToSelected) {
            this.addAllToSelected = addAllToSelected;
        }

        public String getRemoveFromSelected() {
            return removeFromSelected;
        }

        public void setRemoveFromSelected(String removeFromSelected) {
            this.removeFromSelected = removeFromSelected;
        }

        public String getRemoveAllFromSelected() {
            return removeAllFromSelected;
        }

        public void setRemoveAllFromSelected(String removeAllFromSelected) {
            this.removeAllFromSelected = removeAllFromSelected;
        }

        public String getToggleSelection() {
            return toggleSelection;
        }

        public void setToggleSelection(String toggleSelection) {
            this.toggleSelection = toggleSelection;
        }
    }
}
