/*
 * Shows one captured change row from a `Data` object in a Vaadin grid, under a header with a
 * message, a display-option select and a column filter field. `showData` stores the row and has
 * `createDataGrid` build a new grid, which is placed in the scroller. Insert, update and delete
 * events go through `populateGrid`, which builds "New" and "Old" rows as lists: element 0 is the
 * row label and later elements are column values. Any other event type gets a single-column grid
 * showing the raw row data. Changing the option or the filter rebuilds the whole grid from the
 * stored row, reading `optionSelect`, `filterText` and `changedColumns` during the build.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DataColumnDelta;

public class BatchWindowDataLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    private ConsoleController controller;

    /**
     * Used only for updates that carry old data, to fill `changedColumns`.
     */
    private DataColumnDelta deltaCalculator = new DataColumnDelta();

    private Scroller scroller = new Scroller();

    private Span messageSpan;
    
    /**
     * When not null, this text replaces the computed header message on every build.
     */
    private String spanText;

    private Select<String> optionSelect = new Select<>();

    /**
     * Held upper-cased by `onFilterChanged`; an empty value disables column filtering.
     */
    private String filterText = "";

    private Grid<List<Object>> dataGrid;

    private Data data;

    /**
     * Null unless the shown row is an update with old data; when set, cells in the listed columns
     * get the highlight part name.
     */
    private Set<String> changedColumns;

    public BatchWindowDataLayout(ConsoleController controller, String spanText) {
        this.controller = controller;
        this.spanText = spanText;
        setMargin(false);
        getStyle().set("padding-bottom", "0");

        HorizontalLayout header = new HorizontalLayout();
        header.setSpacing(true);
        messageSpan = new Span("");
        messageSpan.setClassName("h5 color");
        header.addAndExpand(messageSpan);
        header.setVerticalComponentAlignment(Alignment.END, messageSpan);

        List<String> optionList = new ArrayList<>();
        optionList.add("Show All");
        optionList.add("Show Changes");
        optionList.add("Show Non Blank");
        optionSelect.setItems(optionList);
        optionSelect.setEmptySelectionAllowed(false);
        // Starting on a real option keeps `getValue()` from being null in `isRowVisible`, since
        // empty selection is also disallowed.
        optionSelect.setValue("Show All");
        optionSelect.addValueChangeListener(l -> onOptionChanged(l));
        header.add(optionSelect);
        header.setVerticalComponentAlignment(Alignment.CENTER, optionSelect);

        TextField filterField = new TextField();
        filterField.setPlaceholder("Filter Columns");
        // The lazy mode with a 200 ms timeout rebuilds the grid only after typing pauses, not on
        // every keystroke.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener(l -> onFilterChanged(l));
        header.add(filterField);
        header.setVerticalComponentAlignment(Alignment.CENTER, filterField);

        add(header, scroller);
        scroller.setSizeFull();
    }

    /**
     * The option and filter listeners do nothing until this has stored a row.
     */
    public void showData(Data data) {
        this.data = data;
        scroller.setContent(createDataGrid());
    }

    protected Grid<List<Object>> createDataGrid() {
        dataGrid = new Grid<>();
        dataGrid.setSizeFull();
        dataGrid.setColumnReorderingAllowed(true);
        // The reset must come before `populateGrid`, which checks this field, so highlights from a
        // previous row are not carried over.
        changedColumns = null;

        TriggerHistory history = data.getTriggerHistory();
        // Primary key values are only displayed when both the new and old data are null.
        String[] pkColumns = history.getParsedPkColumnNames();
        String[] pkData = new String[pkColumns.length];
        for (int pk = 0; pk < pkColumns.length; pk++) {
            String column = pkColumns[pk];
            pkData[pk] = data.getPkDataFor(column);
        }

        if (data.getDataEventType() == DataEventType.INSERT) {
            messageSpan.setText(controller.getMessage("Insert data for %s", data.getDataId()));
            populateGrid(history, data.toParsedRowData(), null, pkColumns, pkData, false);
        } else if (data.getDataEventType() == DataEventType.UPDATE) {
            messageSpan.setText(controller.getMessage("New and old update data for %s", data.getDataId()));
            // Without old data there is nothing to compare, so no columns are highlighted.
            if (data.toParsedOldData() != null) {
                changedColumns = deltaCalculator.getDeltaColumns(getColumns(history), data);
            }
            populateGrid(history, data.toParsedRowData(), data.toParsedOldData(), pkColumns, pkData, false);
        } else if (data.getDataEventType() == DataEventType.DELETE) {
            messageSpan.setText(controller.getMessage("Deleted data for %s", data.getDataId()));
            // `isDelete` makes `populateGrid` add an "Old" row and then drop the "New" row.
            populateGrid(history, null, data.toParsedOldData(), pkColumns, pkData, true);
        } else {
            messageSpan.setText(controller.getMessage("%s for %s", data.getDataEventType(), data.getDataId()));
            // Other event types show `getRowData()` as a single value in a single row with a fixed
            // height.
            dataGrid.addColumn(x -> getFirstRowValue(x)).setHeader("Value").setSortable(false).setResizable(true);
            List<List<Object>> dataList = new ArrayList<>();
            dataList.add(new ArrayList<Object>());
            dataList.get(0).add(data.getRowData());
            dataGrid.setItems(dataList);
            dataGrid.setHeight("110px");
        }
        if (spanText != null) {
            messageSpan.setText(spanText);
        } else {
            messageSpan.setText(messageSpan.getText() + ", Table: " + data.getTableName());
        }
        return dataGrid;
    }

    protected String[] getColumns(TriggerHistory history) {
        if (history != null) {
            String[] columns = history.getColumnNames().split(",");
            return columns;
        }
        return null;
    }

    /**
     * Both rows receive one value per visible column, so a column's index into row 0 is also its
     * index into row 1. No rows are added when `getColumns` returns null.
     */
    protected void populateGrid(TriggerHistory history, String[] data, String[] oldData, String[] pkColumns, String[] pkData,
            boolean isDelete) {
        String[] columns = getColumns(history);
        List<List<Object>> dataList = new ArrayList<List<Object>>();
        if (columns != null) {
            dataList.add(new ArrayList<Object>());
            dataList.get(0).add("New");
            if (isDelete || oldData != null) {
                dataList.add(new ArrayList<Object>());
                dataList.get(1).add("Old");
            }
            // This first column shows each row's label from element 0.
            dataGrid.addColumn(BatchWindowDataLayout::getFirstValue).setHeader("").setSortable(false).setResizable(true)
                    .setAutoWidth(true);

            if (data == null && oldData == null) {
                // primary key only
                for (int pk = 0; pk < pkColumns.length; pk++) {
                    // The offset of one skips the label in element 0.
                    Integer colIndex = pk + 1;
                    dataGrid.addColumn(x -> formatPkValue(colIndex, x)).setHeader(pkColumns[pk]).setSortable(false).setResizable(true)
                            .setAutoWidth(true);
                    // For a delete the key values go into the "Old" row, which is the only row
                    // left after the "New" row is removed below.
                    if (!isDelete) {
                        dataList.get(0).add(pkData[pk]);
                    } else {
                        dataList.get(1).add(pkData[pk]);
                    }
                }
            } else {
                // data columns that pass the selected option and the filter text
                for (int i = 0; i < columns.length; i++) {
                    if (isColumnVisible(columns, data, oldData, i)) {
                        // A missing or short new-data array is padded with "" so that both rows
                        // stay aligned.
                        if (data != null && i < data.length) {
                            dataList.get(0).add(data[i]);
                        } else {
                            dataList.get(0).add("");
                        }
                        if (oldData != null) {
                            // A short old-data array is also padded with "".
                            dataList.get(1).add(i < oldData.length ? oldData[i] : "");
                        }
                        // The index is captured per column at creation time. For example, with
                        // columns A, B and C where B is hidden, A reads element 1 and C reads
                        // element 2.
                        Integer colIndex = dataList.get(0).size() - 1;
                        // The key is the column name, which `highlightClass` looks up in
                        // `changedColumns`.
                        Grid.Column<List<Object>> col = dataGrid.addColumn(x -> formatDataValue(colIndex, x)).setHeader(columns[i]).setKey(columns[i]).setSortable(false).setResizable(true)
                                .setAutoWidth(true);
                        if (changedColumns != null) {
                            col.setPartNameGenerator(x -> highlightClass(col, x));
                        }
                    }
                }
            }
            // For a delete with no old data, the rows ["New"] and ["Old", k1] become ["Old", k1]
            // once element 0 is removed.
            if (isDelete) {
                dataList.remove(0);
            }
            dataGrid.setItems(dataList);
            // About 35 px per row plus 76 px; for example, two rows give 146px and one row gives
            // 111px.
            dataGrid.setHeight(dataList.size() * 35 + 76 + "px");
        }
    }

    protected boolean isColumnVisible(String[] columns, String[] data, String[] oldData, int index) {
        if (isRowVisible(data, oldData, index)) {
            return matchesFilter(columns[index], data, oldData, index);
        }
        return false;
    }

    protected boolean isRowVisible(String[] data, String[] oldData, int index) {
        // The select value is compared by its label, so these strings must match the option list
        // built in the constructor.
        boolean showAll = optionSelect.getValue().equals("Show All");
        boolean showChanges = optionSelect.getValue().equals("Show Changes");
        boolean showNonBlank = optionSelect.getValue().equals("Show Non Blank");

        // With no new data, as in a delete, every column passes regardless of the option.
        if (showAll || data == null) {
            return true;
        } else if (showChanges) {
            // A column counts as changed when there is no old data, when the old array is too
            // short, or when the values differ by a case-sensitive, null-safe comparison.
            boolean isChanged = oldData == null || index >= oldData.length || !Strings.CS.equals(data[index], oldData[index]);
            return isChanged;
        } else if (showNonBlank) {
            // A column is kept if either its new or its old value is not blank.
            return StringUtils.isNotBlank(data[index])
                    || (oldData != null && index < oldData.length && StringUtils.isNotBlank(oldData[index]));
        } else {
            return true;
        }
    }

    protected boolean matchesFilter(String columnName, String[] data, String[] oldData, int index) {
        if (StringUtils.isEmpty(filterText)) {
            return true;
        }

        // Null values become "" so `isFilteredOut` always receives a non-null string.
        String value = data != null ? data[index] : "";
        String oldValue = oldData != null && index < oldData.length ? oldData[index] : "";

        if (value == null) {
            value = "";
        }
        if (oldValue == null) {
            oldValue = "";
        }
        if (columnName == null) {
            columnName = "";
        }

        // The column is kept if any one of its name, new value or old value is not filtered out.
        return (!CommonUiUtils.isFilteredOut(columnName, filterText)
                || !CommonUiUtils.isFilteredOut(value, filterText)
                || !CommonUiUtils.isFilteredOut(oldValue, filterText));

    }

    /**
     * The `batch.window.max.data.length` parameter is read on each call; `StringUtils.abbreviate`
     * shortens longer text with "..." and rejects limits below 4.
     */
    private Object formatPkValue(Integer colIndex, List pkVal) {
        Object value = pkVal.get(colIndex);
        if (value != null) {
            String stringValue = pkVal.get(colIndex).toString();
            int maxLength = controller.getSymmetricEngine().getParameterService().getInt("batch.window.max.data.length");
            return StringUtils.abbreviate(stringValue, maxLength);
        } else {
            return null;
        }
    }

    /**
     * The same part name applies to every row of a changed column, so both the new and old cells
     * are highlighted.
     */
    private String highlightClass(Grid.Column col, List x) {
        if (changedColumns.contains(col.getKey())) {
            return "highlight";
        } else {
            return null;
        }
    }

    private Object formatDataValue(Integer colIndex, List value) {
        Object dataValue = value.get(colIndex);
        if (dataValue != null) {
            String stringValue = value.get(colIndex).toString();
            int maxLength = controller.getSymmetricEngine().getParameterService().getInt("batch.window.max.data.length");
            return StringUtils.abbreviate(stringValue, maxLength);
        } else {
            return null;
        }
    }

    /**
     * In insert, update and delete grids, element 0 is the row label.
     */
    private static Object getFirstValue(List value) {
        return value.get(0);
    }

    /**
     * In the grid for other event types, element 0 is the raw row data.
     */
    private static Object getFirstRowValue(List value) {
        return value.get(0);
    }

    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField, String> l) {
        // Upper-casing happens once here rather than on each comparison.
        filterText = l.getValue().toUpperCase();
        if (data != null) {
            scroller.setContent(createDataGrid());
        }
    }

    /**
     * The new value is not used here, because `isRowVisible` reads the select itself during the
     * rebuild.
     */
    private void onOptionChanged(AbstractField.ComponentValueChangeEvent<Select<String>, String> l) {
        if (data != null) {
            scroller.setContent(createDataGrid());
        }
    }

}
