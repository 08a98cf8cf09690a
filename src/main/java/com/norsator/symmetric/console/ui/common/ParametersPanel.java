/*
 * Base panel that lists configuration parameters in a grid, with a lazy filter field and a
 * default-value column that starts hidden. Each ParameterRow copies a parameter's metadata and
 * adds an edit button and the current value. The filter field stores its text in filterValue and
 * calls onRefresh. generateGrid builds the columns in a fixed order and lets subclasses insert
 * more through addColumns before the description column. columnVisibilityToggler must be assigned
 * before generateGrid runs, because generateGrid registers the default-value column with it.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.LitRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Objects;

import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

abstract public class ParametersPanel extends PanelLayout implements TitleKeyed,
        ConsoleView {

    /**
     * Never blocks leaving the view: the action is not run here, and true is returned.
     */
    @Override
    public boolean onExit(Runnable action) {
        return true;
    }

    protected static String ALL;

    protected static final long serialVersionUID = 1L;

    protected Grid<ParameterRow> grid;

    /**
     * Updated by the listener in getFilterField just before onRefresh is called.
     */
    protected String filterValue = "";

    protected Checkbox showNonDefaultCheckbox;

    protected ColumnVisibilityToggler columnVisibilityToggler;

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_parameters";
    }

    public ParametersPanel(final ConsoleController controller, String description) {
        super(controller, null, description);
    }

    /**
     * Each call creates a new field with its own listener. About 200 ms after typing stops, the
     * field's text is copied into filterValue and onRefresh runs.
     */
    @SuppressWarnings("unchecked")
    public TextField getFilterField() {
        TextField f = new TextField();
        f.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        f.setPlaceholder("Filter Parameters");
        f.setValueChangeMode(ValueChangeMode.LAZY);
        f.setValueChangeTimeout(200);
        f.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) (e -> {
            filterValue = e.getValue();
            this.onRefresh();
        }));
        return f;
    }

    /**
     * Key, default value, description and the encrypted flag are copied from the metadata once, at
     * construction, so a later setMetaData does not change them.
     */
    public static class ParameterRow {
        private ParameterMetaData metaData;
        private String key;
        private Button editValue;
        private String currentValue;
        private String defaultValue;
        private String description;
        /**
         * Has no setter, so it keeps the value read from the metadata at construction.
         */
        private boolean encrypted;

        public ParameterRow(ParameterMetaData metaData, Button editValue,
                String currentValue) {
            this.metaData = metaData;
            this.key = metaData.getKey();
            this.editValue = editValue;
            this.currentValue = currentValue;
            this.defaultValue = metaData.getDefaultValue();
            this.description = metaData.getDescription();
            this.encrypted = metaData.isEncryptedType();
        }

        public ParameterMetaData getMetaData() {
            return metaData;
        }

        public void setMetaData(ParameterMetaData metaData) {
            this.metaData = metaData;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Button getEditValue() {
            return editValue;
        }

        public void setEditValue(Button editValue) {
            this.editValue = editValue;
        }

        public String getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(String currentValue) {
            this.currentValue = currentValue;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isEncrypted() {
            return encrypted;
        }
    }

    public void generateGrid() {
        this.grid = new Grid<>();

        this.grid.addColumn((ValueProvider<ParameterRow, String> & Serializable) (row -> row.getKey()))
                .setHeader(controller.getMessage("Key")).setSortable(true)
                .setFlexGrow(3);
        
        // The edit-button column appears only for users who have write privilege on the parameters
        // screen.
        if (controller.getConsoleUser().hasPrivilegeWrite("Parameters Screen")) {
            this.grid.addComponentColumn(ParameterRow::getEditValue)
                    .setHeader(controller.getMessage("Edit Value")).setFlexGrow(0)
                    .setWidth("90px");
        }

        // Encrypted values are masked, and a null current value shows as empty text.
        this.grid.addColumn(
                (ValueProvider<ParameterRow, String> & Serializable) (row -> row
                        .isEncrypted() ? "********"
                        : row.getCurrentValue() != null ? row.getCurrentValue() : ""))
                .setHeader(controller.getMessage("Current Value"))
                .setWidth("90px")
                .setPartNameGenerator(
                        (SerializableFunction<ParameterRow, String> & Serializable) (row -> {
                            // highlight values that differ from the default
                            if (!Objects.equals(row.getCurrentValue(),
                                    row.getDefaultValue())) {
                                // Objects.equals treats two nulls as equal, so a parameter with
                                // neither a current nor a default value is not highlighted.
                                return "v-grid-cell-highlight";
                            }
                            // Returning null gives the cell no extra part name.
                            return null;
                        })).setFlexGrow(1);
        // Registering the column with the toggler lets the user show it later; the toggler must
        // already be assigned at this point.
        this.columnVisibilityToggler
                .addColumn(
                        this.grid.addColumn(ParameterRow::getDefaultValue)
                                .setHeader(controller.getMessage("Default Value"))
                                .setFlexGrow(1)
                                .setWidth("90px"),
                        controller.getMessage("Default Value"))
                .setVisible(false);
        // Hook that places subclass columns between the default-value and description columns.
        addColumns();

        // The description is set both as the span's title property and as its text, so long
        // descriptions can be read in full on hover.
        this.grid.addColumn(
                LitRenderer.<ParameterRow> of("<span .title=${item.description}>${item.description}</span>").withProperty(
                        "description", ParameterRow::getDescription))
                .setHeader(controller.getMessage("Description"))
                .setFlexGrow(9);

        // Applies to every column added so far, including any added by addColumns.
        for (Grid.Column<ParameterRow> column : this.grid.getColumns()) {
            column.setResizable(true);
        }
        
        this.grid.setSizeFull();
        // Rows are not selectable; changes go through the per-row edit button.
        this.grid.setSelectionMode(Grid.SelectionMode.NONE);
    }

    /**
     * Does nothing by default.
     */
    protected void addColumns() {
    }
}
