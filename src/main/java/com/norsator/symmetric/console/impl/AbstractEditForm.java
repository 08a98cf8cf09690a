/*
 * Builds a Vaadin form panel that edits one item of type T, creates a new one, or bulk-edits
 * several selected items. The constructor first asks the subclass to create its fields through
 * initFields. It then adds each field to the FormLayout in the order given by getOrderedFieldIds,
 * matching fields by component id. A single-item form lays the fields out in one to three
 * responsive columns and loads the bean into the binder. A bulk form places a checkbox beside each
 * label, and that checkbox is ticked automatically when the field's value changes; FormField ties
 * each input to its label, extra component, form item and checkbox so that visibility changes
 * reach all of them.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.EditableTextField;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.FormItem;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.binder.Binder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEditForm<T> extends PanelLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The selected items; a single-item edit reads only the first element returned by the set's
     * iterator.
     */
    protected Set<T> itemSet;
    protected T newItem;

    protected List<FormField> fieldList;
    /**
     * Stays null unless a subclass assigns it in initFields; null means the form has no advanced
     * options.
     */
    protected List<FormField> advancedFieldList;
    /**
     * Must be assigned by the subclass before the constructor reaches readBean in single-item
     * mode.
     */
    protected Binder<T> binder;
    protected FormListener formListener;
    protected boolean newItemFlag;
    /**
     * True only when editing existing items and more than one is selected: three selected items
     * give a bulk form, one gives a single form, and a new item is never bulk.
     */
    protected boolean isBulk;
    protected FormLayout layout;
    
    /**
     * When deleteFlag is true only the controller, layout and itemSet are set, so no fields are
     * built, fieldList stays null and newItemFlag stays false.
     */
    public AbstractEditForm(final ConsoleController controller, Set<T> itemSet, boolean newItemFlag,
            boolean deleteFlag) {
        super(controller);
        this.layout = new FormLayout();
        this.itemSet = itemSet;

        if (!deleteFlag) {
            this.newItemFlag = newItemFlag;
            // isBulk must be set before initFields, because each FormField constructor reads it to
            // decide width and margin.
            this.isBulk = !newItemFlag && itemSet.size() > 1;

            setPadding(false);
            setSpacing(false);
            setMargin(false);

            getStyle().set("margin-bottom", "0");
            getStyle().set("padding-bottom", "0");

            // Created before initFields so the subclass can add its fields to it.
            fieldList = new ArrayList<FormField>();

            // Runs from the superclass constructor, so field initializers declared in the subclass
            // have not run yet when this hook executes.
            initFields();

            List<FormField> fullFieldList;

            if (this.hasAdvancedOptions()) {
                // Combine the two lists.
                fullFieldList = Stream.concat(fieldList.stream(), advancedFieldList.stream())
                        .collect(Collectors.toList());
            } else {
                fullFieldList = fieldList;
            }

            // Only fields whose component id appears in this list are placed, and they are placed
            // in list order; a field whose id is not listed never reaches the layout.
            List<String> orderedFieldIds = getOrderedFieldIds();
              
            layout.setWidthFull();

            if (!isBulk) {
               
                // Create form layout with 1-3 responsive columns with TOP label positioning.
                layout.setResponsiveSteps(
                        new ResponsiveStep("0", 1, ResponsiveStep.LabelsPosition.TOP),
                        new ResponsiveStep("624px", 2, ResponsiveStep.LabelsPosition.TOP),
                        new ResponsiveStep("948px", 3, ResponsiveStep.LabelsPosition.TOP));

                // For each id, the inner loop scans all fields and adds the first component with
                // that id, then breaks; fields that are not Components are never matched.
                for (int i = 0; i < orderedFieldIds.size(); i++) {
                    for (FormField formField : fullFieldList) {
                        HasValue<?, ?> field = formField.getField();
                        if (field instanceof Component) {
                            if (Objects.equals(((Component) field).getId().orElse(null), orderedFieldIds.get(i))) {
                                Component fieldComponent = (Component) field;
                                Component extraComponent = formField.getExtraComponent();
                                if (extraComponent != null) {
                                    // Fields with extra component are always grouped in a HorizontalLayout.
                                    HorizontalLayout fieldLayout = new HorizontalLayout();
                                    fieldLayout.add(fieldComponent);
                                    fieldLayout.add(extraComponent);
                                    fieldLayout.setVerticalComponentAlignment(Alignment.CENTER, extraComponent);
                                    // The wrapper takes the field's current visibility so that a
                                    // hidden field does not leave an empty row showing.
                                    fieldLayout.setVisible(fieldComponent.isVisible());
                                    // Replacing the extra component with the wrapper lets
                                    // FormField.setVisible later toggle the whole row.
                                    formField.setExtraComponent(fieldLayout);
                                    formField.setFormItem(layout.addFormItem(fieldLayout, formField.getLabelComponent()));
                                } else {
                                    formField.setFormItem(layout.addFormItem(fieldComponent, formField.getLabelComponent()));
                                }
                                break;
                            }
                        }
                    }
                }

                // Advanced fields start hidden; this runs after their form items exist, so the
                // items are hidden as well.
                setAdvancedOptionsVisible(false);
                add(layout);

                // Edits read the first selected item, while a new form first lets the subclass
                // build newItem and then reads that.
                if (newItemFlag == false) {
                    binder.readBean(itemSet.iterator().next());
                } else {
                    generateNewItem();
                    binder.readBean(newItem);
                }
            } else {
                // Bulk form layout.
                
                // Create form layout with one aside label column.
                layout.setResponsiveSteps(
                        new ResponsiveStep("0", 1, ResponsiveStep.LabelsPosition.ASIDE));

                add(new Span(controller.getMessage("Bulk editing allows a user to modify multiple table rows.")));
                add(new Span(controller.getMessage("Only selected fields will be updated.")));

                for (int i = 0; i < orderedFieldIds.size(); i++) {
                    for (FormField formField : fullFieldList) {
                        HasValue<?, ?> field = formField.getField();
                        if (field instanceof Component) {
                            if (Objects.equals(((Component) field).getId().orElse(null), orderedFieldIds.get(i))) {
                                Component fieldComponent = (Component) field;

                                // The field whose id equals getKeyId is left out of the bulk
                                // layout; continue moves on to the next field for the same id.
                                if (fieldComponent.getId().orElse("").equals(getKeyId())) {
                                    continue;
                                }

                                // The checkbox records whether this field takes part in the bulk
                                // update.
                                Checkbox checkbox = new Checkbox();
                                checkbox.setVisible(fieldComponent.isVisible());
                                formField.setCheckbox(checkbox);
                                
                                HorizontalLayout label = new HorizontalLayout();
                                label.setWidth("250px");
                                label.add(checkbox, formField.getLabelComponent());
                                label.setVerticalComponentAlignment(Alignment.CENTER, checkbox);

                                // Checkbox fields are not auto-ticked. The intersection cast makes
                                // the lambda Serializable as well as a listener.
                                if (!(field instanceof Checkbox)) {
                                    field.addValueChangeListener(((HasValue.ValueChangeListener & Serializable) event -> {
                                        formField.getCheckbox().setValue(true);
                                    }));
                                }
                                Component extraComponent = formField.getExtraComponent();
                                if (extraComponent != null) {
                                    HorizontalLayout fieldLayout = new HorizontalLayout();
                                    label.setVisible(fieldComponent.isVisible());
                                    // Fields with extra component are always grouped in a HorizontalLayout.
                                    fieldLayout.add(fieldComponent);
                                    fieldLayout.add(extraComponent);
                                    fieldLayout.setVerticalComponentAlignment(Alignment.CENTER, extraComponent);
                                    fieldLayout.setVisible(fieldComponent.isVisible());
                                    formField.setExtraComponent(fieldLayout);
                                    FormItem formItem = layout.addFormItem(fieldLayout, label);
                                    // Checkbox and Slider rows align to the bottom (flex-end), and
                                    // all other rows align to the start.
                                    if (fieldComponent instanceof Checkbox ||
                                            fieldComponent instanceof Slider) {
                                        formItem.getStyle().set("align-items", "flex-end");
                                    } else {
                                        formItem.getStyle().set("align-items", "start");
                                        
                                    }
                                    formField.setFormItem(formItem);
                                } else {
                                    FormItem formItem = layout.addFormItem(fieldComponent, label);
                                    if (fieldComponent instanceof Checkbox ||
                                            fieldComponent instanceof Slider) {
                                        formItem.getStyle().set("align-items", "flex-end");
                                    } else {
                                        formItem.getStyle().set("align-items", "start");
                                        
                                    }
                                    formField.setFormItem(formItem);
                                }
                                break;
                            }
                        }
                    }
                }
                // addAndExpand lets the layout grow into the space left below the two explanatory
                // spans.
                addAndExpand(layout);
            }
        }
    }

    public abstract void initFields();

    protected abstract void generateNewItem();

    public abstract boolean save(boolean overwrite);

    public abstract void delete();

    /**
     * Joins the values with ", " in the set's iteration order: {"a","b"} becomes "a, b", and an
     * empty set gives "".
     */
    protected void addEvent(String eventCode, Set<String> values) {
        String finalValue = "";
        for (Iterator<String> iterator = values.iterator(); iterator.hasNext();) {
            finalValue += iterator.next();
            if (iterator.hasNext()) {
                finalValue += ", ";
            }
        }
        addEvent(eventCode, finalValue);
    }

    /**
     * Records a ConsoleEvent for the current console user, passing the engine's node id as both
     * node arguments and null as the fifth.
     */
    protected void addEvent(String eventCode, String value) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                eventCode, nodeId, nodeId, null, value));
    }

    public boolean hasAdvancedOptions() {
        return advancedFieldList != null;
    }

    /**
     * Does nothing when the subclass defined no advanced fields.
     */
    public void setAdvancedOptionsVisible(boolean isVisible) {
        if (hasAdvancedOptions()) {
            for (FormField formField : advancedFieldList) {
                formField.setVisible(isVisible);
            }
        }
    }

    /**
     * Disallowing empty selection forces the user to keep a value chosen.
     */
    protected void formatComboBox(Select<?> box) {
        box.setEmptySelectionAllowed(false);
        box.setWidth("16em");
    }

    public void setFormListener(FormListener formListener) {
        this.formListener = formListener;
    }

    public boolean isBulkForm() {
        return isBulk;
    }

    public Binder<T> getBinder() {
        return binder;
    }
    
    protected abstract List<String> getOrderedFieldIds();
    
    abstract public String getKeyId();

    /**
     * Defaults to no help section; subclasses may override.
     */
    public String getHelpSectionName() {
        return null;
    }


    /**
     * Bundles one input with its label, optional extra component, form item and, in bulk mode, its
     * checkbox.
     */
    protected class FormField {

        private HasValue<?, ?> field;
        private String label;
        private NativeLabel labelComponent;
        private Component extraComponent;
        private FormItem formItem;
        private Checkbox checkbox;

        public FormField(HasValue<?, ?> field) {
            this(field, null, null);
        }

        public FormField(HasValue<?, ?> field, String label) {
            this(field, label, null);
        }

        /**
         * Reads the outer form's isBulk, so it must be constructed after the constructor has set
         * that flag.
         */
        public FormField(HasValue<?, ?> field, String label, Component extraComponent) {
            this.field = field;
            this.label = label;            
            this.extraComponent = extraComponent;
            this.checkbox = null;
            // Only plain fields in a single-item form, with no extra component, stretch to full
            // width; the cast assumes such a field implements HasSize.
            if (!(field instanceof Checkbox)
                    && !(field instanceof Slider)
                    && !(field instanceof EditableTextField)
                    && extraComponent == null 
                    && !isBulk) {
                ((HasSize)field).setWidthFull();
            }
            // Bulk mode indents each field by 80px.
            if (isBulk && field instanceof HasStyle) {
                ((HasStyle)field).getStyle().set("margin-left", "80px");
            }
            // A Checkbox shows its own label, so an empty NativeLabel is used to fill the form
            // item's label slot.
            if (!(field instanceof Checkbox)) {
                labelComponent = new com.vaadin.flow.component.html.NativeLabel(label);
            } else {
                // Labels are part of the Checkbox component.
                labelComponent = new com.vaadin.flow.component.html.NativeLabel();
                ((Checkbox) field).setLabel(label);
            }

            // A field hidden at construction also hides its label; formItem is still null at this
            // point.
            if (!((Component) field).isVisible()) {
                setVisible(false);
            }
        }

        /**
         * Toggles every part of the row; before setFormItem runs, only the other parts change.
         */
        public void setVisible(boolean isVisible) {
            if (formItem != null) {
                formItem.setVisible(isVisible);
            }
            if (field instanceof Component) {
                ((Component) field).setVisible(isVisible);
            }
            labelComponent.setVisible(isVisible);
            if (extraComponent != null) {
                extraComponent.setVisible(isVisible);
            }
            if (checkbox != null) {
                checkbox.setVisible(isVisible);
            }
        }

        public HasValue<?, ?> getField() {
            return field;
        }

        public void setField(HasValue<?, ?> field) {
            this.field = field;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public NativeLabel getLabelComponent() {
            return labelComponent;
        }

        public void setLabelComponent(NativeLabel labelComponent) {
            this.labelComponent = labelComponent;
        }

        public Component getExtraComponent() {
            return extraComponent;
        }

        public void setExtraComponent(Component extraComponent) {
            this.extraComponent = extraComponent;
        }

        public FormItem getFormItem() {
            return formItem;
        }

        public void setFormItem(FormItem formItem) {
            this.formItem = formItem;
            // Reapplies hidden state to the form item, which did not exist when the field was
            // first hidden.
            if (!((Component) field).isVisible()) {
                formItem.setVisible(false);
            }
        }

        public Checkbox getCheckbox() {
            return checkbox;
        }

        /**
         * Only the bulk layout sets this, so getCheckbox returns null in single-item forms.
         */
        public void setCheckbox(Checkbox checkbox) {
            this.checkbox = checkbox;
        }
    }
}
