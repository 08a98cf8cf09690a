/*
 * Shows the Data rows of one incoming or outgoing batch in a grid, with a detail view of the
 * selected row below it. The grid starts from columns generated for the bean, rebuilds several of
 * them with custom rendering, and removes or reorders columns depending on whether the batch is
 * incoming and whether the first row is an insert, update or delete. When there are more than ten
 * rows, a header row of per-column filters is added; these filters share filterList and are
 * re-applied together to the grid's list data provider whenever one changes. The failed row is
 * styled through a part-name generator, and clicking a row shows its details.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.BatchWindowDataLayout;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * A panel that displays the data contents of a batch. Used to display both incoming and outgoing data batches.
 */
public class DataBatchPanel extends PanelLayout {

    private static final long serialVersionUID = 1L;
    // The number of the row that a load error occurred on (incomingBatch.getFailedRowNumber()),
    // or -1 if no load error for this batch
    private long failedRowNumber = -1;
    /**
     * Active header filters, at most one per filter field. The list is created only when filter
     * fields exist, which is also the only case in which the listeners that read it are
     * registered.
     */
    private List<ColumnFilter> filterList;
    Grid<Data> grid;

    /**
     * Default Constructor.
     */
    public DataBatchPanel() {
    }

    /**
     * Constructor.
     * 
     * @param controller The console controller.
     * @param batch The current batch to display.
     * @param dataIds The list of Data objects in the batch.
     */
    public DataBatchPanel(ConsoleController controller, final AbstractBatch batch, List<Data> dataIds) {
        super(controller);
        setSizeFull();
        // An empty batch keeps the default of true, so it gets the pk column and pk-based column
        // order.
        boolean isInsertUpdateOrDelete = true;
        if (!dataIds.isEmpty()) {
            // Only the first row's event type decides the layout for the whole batch.
            DataEventType eventType = dataIds.get(0).getDataEventType();
            isInsertUpdateOrDelete = eventType.equals(DataEventType.INSERT)
                    || eventType.equals(DataEventType.UPDATE)
                    || eventType.equals(DataEventType.DELETE);
        }
        if (isInsertUpdateOrDelete) {
            // Runs before the grid is built so the pk column shows the derived values.
            generateMissingPkData(dataIds);
        }
		ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
		add(columnVisibilityToggler);
		setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
        // Bean introspection creates one column per Data property. Each column replaced below is
        // re-added under the same key, so the later getColumnByKey calls and order lists still
        // find it.
        grid = new Grid<>(Data.class);
        grid.setWidthFull();
        grid.setHeight("110px");
        grid.setColumnReorderingAllowed(true);
        addAndExpand(grid);

        grid.removeColumnByKey("dataId");
        // Rendered as text with commas stripped, and frozen so it stays visible while scrolling
        // sideways.
        grid.addColumn((ValueProvider<Data, String> & Serializable) item -> {
            String id = String.valueOf(item.getDataId());
            return id.replace(",", "");
        })
                .setHeader(controller.getMessage("Data Id")).setKey("dataId").setFrozen(true);

        grid.removeColumnByKey("createTime");
        grid.addColumn((ValueProvider<Data, Object> & Serializable) item -> {
            Date date = item.getCreateTime();
            return ButtonFactory.formatDate(controller, date);
        })
                .setHeader("Create Time").setKey("createTime");

        // Re-added only for insert, update or delete; otherwise no "pkData" column exists, so the
        // non-pk order lists below must not name it.
        grid.removeColumnByKey("pkData");
        if (isInsertUpdateOrDelete) {
            grid.addColumn((ValueProvider<Data, String> & Serializable) item -> {
                return StringUtils.abbreviate(item.getPkData(), 100);
            })
					.setHeader("Pk Data").setKey("pkData");
        }

        grid.removeColumnByKey("rowData");
		// Row data, old data and pk data are each cut to at most 100 characters by
		// StringUtils.abbreviate, which ends shortened text with "...". The full value is still
		// available in the detail view.
		Grid.Column<Data> rowData = grid.addColumn((ValueProvider<Data, String> & Serializable) item -> {
			return StringUtils.abbreviate(item.getRowData(), 100);
		}).setHeader("Row Data").setKey("rowData");
		columnVisibilityToggler.addColumn(rowData, "Row Data");

        grid.removeColumnByKey("oldData");
        Grid.Column<Data> oldData = grid.addColumn((ValueProvider<Data, String> & Serializable) item -> {
            return StringUtils.abbreviate(item.getOldData(), 100);
        }).setHeader("Old Data").setKey("oldData");
        columnVisibilityToggler.addColumn(oldData, "Old Data");

        // Row and old data start hidden but can be shown through the visibility toggler.
        grid.getColumnByKey("rowData").setVisible(false);
        grid.getColumnByKey("oldData").setVisible(false);
        // These remaining generated columns are registered with the toggler so the user can show
        // or hide them.
        columnVisibilityToggler.addColumn(grid.getColumnByKey("sourceNodeId"), "Source Node Id").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("nodeList"), "Node List").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("externalData"), "External Data").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("transactionId"), "Transaction Id").setVisible(false);
        columnVisibilityToggler.addColumn(grid.getColumnByKey("preRouted"), "Pre Routed").setVisible(false);

        // These columns are dropped entirely and cannot be toggled back.
        grid.removeColumnByKey("attributes");
        grid.removeColumnByKey("channelId");
        grid.removeColumnByKey("changedDataIndicators");
        grid.removeColumnByKey("noBinaryOldData");
        grid.removeColumnByKey("sizeInBytes");
        grid.removeColumnByKey("triggerHistory");

        // Incoming batches lose the routing-related columns, so their order lists contain only the
        // seven or six columns left.
        if (batch instanceof IncomingBatch) {
            grid.removeColumnByKey("sourceNodeId");
            grid.removeColumnByKey("nodeList");
            grid.removeColumnByKey("externalData");
            grid.removeColumnByKey("transactionId");
            grid.removeColumnByKey("preRouted");

            if (isInsertUpdateOrDelete) {
                // Vaadin's setColumnOrder expects every column still in the grid, so adding or
                // removing a column above requires updating the matching list among these four.
                grid.setColumnOrder(grid.getColumnByKey("dataId"),
                        grid.getColumnByKey("dataEventType"), grid.getColumnByKey("tableName"),
                        grid.getColumnByKey("pkData"), grid.getColumnByKey("oldData"),
                        grid.getColumnByKey("rowData"), grid.getColumnByKey("createTime"));
            } else {
                grid.setColumnOrder(grid.getColumnByKey("dataId"),
                        grid.getColumnByKey("dataEventType"), grid.getColumnByKey("tableName"),
                        grid.getColumnByKey("oldData"), grid.getColumnByKey("rowData"),
                        grid.getColumnByKey("createTime"));
            }
        } else if (isInsertUpdateOrDelete) {
            grid.setColumnOrder(grid.getColumnByKey("dataId"), grid.getColumnByKey("dataEventType"),
                    grid.getColumnByKey("tableName"), grid.getColumnByKey("pkData"),
                    grid.getColumnByKey("externalData"), grid.getColumnByKey("nodeList"),
                    grid.getColumnByKey("oldData"), grid.getColumnByKey("preRouted"),
                    grid.getColumnByKey("rowData"), grid.getColumnByKey("sourceNodeId"),
                    grid.getColumnByKey("transactionId"), grid.getColumnByKey("createTime"));
        } else {
            grid.setColumnOrder(grid.getColumnByKey("dataId"), grid.getColumnByKey("dataEventType"),
                    grid.getColumnByKey("tableName"), grid.getColumnByKey("externalData"),
                    grid.getColumnByKey("nodeList"), grid.getColumnByKey("oldData"),
                    grid.getColumnByKey("preRouted"), grid.getColumnByKey("rowData"),
                    grid.getColumnByKey("sourceNodeId"), grid.getColumnByKey("transactionId"),
                    grid.getColumnByKey("createTime"));
        }

        // Sorting is disabled on every column; only resizing is allowed.
        for (Grid.Column<Data> col : grid.getColumns()) {
            col.setSortable(false).setResizable(true);
        }
        // Passing a list makes the grid use a ListDataProvider, which the filter listeners below
        // cast to and filter.
        grid.setItems(dataIds);

        // add filter fields if the list is > 10
        if (dataIds.size() > 10) {
            // Created here because only filtered grids use it; 11 or more rows get filters, and 10
            // or fewer do not.
            filterList = new ArrayList<>();
            HeaderRow header = grid.appendHeaderRow();

            for (Grid.Column<Data> col : grid.getColumns()) {
                String colKey = col.getKey();
                HeaderRow.HeaderCell cell = header.getCell(grid.getColumnByKey(colKey));

                // The event type gets a fixed-choice combo box; every other column gets a
                // free-text field.
                if (colKey.equals("dataEventType")) {
                    // combo box filter for the data event type
                    List<Object> options = new ArrayList<>();
                    options.add(controller.getMessage("<Any>"));
                    options.add(DataEventType.INSERT);
                    options.add(DataEventType.UPDATE);
                    options.add(DataEventType.DELETE);
                    options.add(DataEventType.CREATE);
                    options.add(DataEventType.RELOAD);
                    options.add(DataEventType.SQL);
                    options.add(DataEventType.BSH);
                    ComboBox<Object> select = new ComboBox<>();
                    // Typing in the combo box narrows the options by their string form through
                    // CommonUiUtils.isFilteredOut.
                    select.setItems((ComboBox.ItemFilter<Object> & Serializable) (option, filter) ->
                            !CommonUiUtils.isFilteredOut(Objects.toString(option, null), filter), options);
                    // The localized "<Any>" entry is the no-filter value and is compared against
                    // again in the listener.
                    select.setValue(controller.getMessage("<Any>"));
                    select.setWidthFull();
                    select.getElement().getThemeList().add("small");
                    cell.setComponent(select);
                    select.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<Object>, Object>> & Serializable) event -> {
                        // The filters are rebuilt from scratch: all are cleared, then those owned
                        // by other fields are re-added, and this field's previous filter is
                        // dropped. Because the provider combines filters with AND, choosing DELETE
                        // while a table-name filter is set keeps only DELETE rows that match that
                        // table name.
                        ListDataProvider<Data> dataProvider = (ListDataProvider<Data>) grid.getDataProvider();
                        dataProvider.clearFilters();

                        List<ColumnFilter> updatedFilterList = new ArrayList<>();
                        for (ColumnFilter filter : filterList) {
                            if (!filter.getField().equals(event.getSource())) {
                                dataProvider.addFilter(filter.getGetter(), filter.getPredicate());
                                updatedFilterList.add(filter);
                            }
                        }
                        filterList = updatedFilterList;
                        // A null value or "<Any>" leaves this column unfiltered.
                        if (event.getValue() != null && !event.getValue().equals(controller.getMessage("<Any>"))) {
                            filterList.add(new ColumnFilter((ValueProvider<Data, Object> & Serializable) item -> item.getDataEventType(),
                                    (SerializablePredicate<Object> & Serializable) type -> type.equals(event.getValue()),
                                    event.getSource()));
                            // The same getter and predicate are stored in filterList and added to
                            // the provider, so later rebuilds from other fields can restore them.
                            dataProvider.addFilter((ValueProvider<Data, Object> & Serializable) item -> item.getDataEventType(),
                                    (SerializablePredicate<Object> & Serializable) eventType -> eventType.equals(event.getValue()));
                        }

                        // reapply the filtered provider to the grid
                        grid.setItems(dataProvider);
                    });
                } else {
                    TextField filterField = new TextField();
                    filterField.setWidth("12em");
                    filterField.addThemeName("small");
                    filterField.setPlaceholder("Filter");
                    // The same rebuild as the combo box, keyed by the text field that fired the
                    // event.
                    filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                        ListDataProvider<Data> dataProvider = (ListDataProvider<Data>) grid.getDataProvider();
                        dataProvider.clearFilters();

                        List<ColumnFilter> updatedFilterList = new ArrayList<>();
                        for (ColumnFilter filter : filterList) {
                            if (!filter.getField().equals(event.getSource())) {
                                dataProvider.addFilter(filter.getGetter(), filter.getPredicate());
                                updatedFilterList.add(filter);
                            }
                        }
                        filterList = updatedFilterList;

                        String filterValue = event.getValue();
                        // A blank value removes this column's filter without adding a new one.
                        if (!StringUtils.isBlank(filterValue)) {
                            ValueProvider<Data, Object> getter = null;
                            // colKey is fixed per loop iteration, so each field filters only its
                            // own column. Event type is absent here because its combo box handles
                            // it.
                            switch (colKey) {
                                case "dataId":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getDataId();
                                    break;
                                case "tableName":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getTableName();
                                    break;
                                case "pkData":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getPkData();
                                    break;
                                case "rowData":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getRowData();
                                    break;
                                case "oldData":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getOldData();
                                    break;
                                case "sourceNodeId":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getSourceNodeId();
                                    break;
                                case "nodeList":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getNodeList();
                                    break;
                                case "externalData":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getExternalData();
                                    break;
                                case "transactionId":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getTransactionId();
                                    break;
                                case "createTime":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.getCreateTime();
                                    break;
                                case "preRouted":
                                    getter = (ValueProvider<Data, Object> & Serializable) item -> item.isPreRouted();
                                    break;
                                default:
                                    break;
                            }

                            // Values are matched by their toString, with null treated as "".
                            // Create time is therefore matched against Date.toString rather than
                            // the formatted text shown in the column.
                            filterList.add(new ColumnFilter(getter,
                                    (SerializablePredicate<Object> & Serializable) type -> !CommonUiUtils.isFilteredOut(Objects.toString(type, ""), filterValue),
                                    event.getSource()));
                            dataProvider.addFilter(getter,
                                    (SerializablePredicate<Object> & Serializable) type -> !CommonUiUtils.isFilteredOut(Objects.toString(type, ""), filterValue));
                        }

                        // reapply the filtered provider to the grid
                        grid.setItems(dataProvider);
                    });
                    // The field is placed in the header cell after its listener is attached.
                    cell.setComponent(filterField);
                }
            }
        }

        /* Mark the data row that caused a batch to fail */
        if ((batch instanceof IncomingBatch) && batch.isErrorFlag()
                && ((((IncomingBatch) batch).getFailedLineNumber() > 1)
                        || ((IncomingBatch) batch).getFailedRowNumber() > 1)) {
            // Only incoming batches with the error flag and a failed line or row number above 1
            // record a row to mark.
            failedRowNumber = ((IncomingBatch) batch).getFailedRowNumber();
        }

        // Outgoing batches mark the row whose data id equals the batch's failed data id; incoming
        // batches mark the row whose data id equals failedRowNumber. Returning null gives an
        // unmarked row.
        grid.setPartNameGenerator((SerializableFunction<Data, String> & Serializable) data -> {
            if (data != null && ((batch instanceof OutgoingBatch)
                    && (data.getDataId() == batch.getFailedDataId()))) {
                return "v-grid-row-marked";
            }
            if (data != null && ((batch instanceof IncomingBatch) && (data.getDataId() == failedRowNumber))) {
                return "v-grid-row-marked";
            }
            return null;
        });

        // Detail area below the grid; it is filled by row clicks and by the initial selection.
        final BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller, null);
        add(dataLayout);

        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<Data>> & Serializable) event -> {
            dataLayout.showData(event.getItem());
        });

        // The first row is selected and shown up front so the detail area is not empty.
        if (!dataIds.isEmpty()) {
            grid.select(dataIds.get(0));
            dataLayout.showData(dataIds.get(0));
        }
    }

    /**
     * Fills in missing pk data from the leading columns of the old data, or of the row data if there is no old data.
     */
    protected void generateMissingPkData(List<Data> dataIds) {
        // Rows are changed in place; rows that already have pk data are left unchanged.
        for (int i = 0; i < dataIds.size(); i++) {
            Data data = dataIds.get(i);
            if (data.getPkData() == null) {
                // The trigger history must be present, because it gives the pk column count used
                // below.
                TriggerHistory hist = data.getTriggerHistory();
                String[] oldData = data.getParsedData(CsvData.OLD_DATA);
                if (oldData != null) {
                    // Old data is preferred over row data. Example: with one pk column and old
                    // data ["5","abc"], the pk data becomes "\"5\"".
                    data.setPkData(getColumnString(oldData, hist.getParsedPkColumnNames().length));
                } else {
                    String[] rowData = data.getParsedData(CsvData.ROW_DATA);
                    data.setPkData(getColumnString(rowData, hist.getParsedPkColumnNames().length));
                }
            }
        }
    }


    /**
     * Quotes the first count values and joins them with commas: ["1","2","x"] with count 2 gives
     * "\"1\",\"2\"". A null array or a count of 0 gives "".
     */
    private String getColumnString(String[] data, int count) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (int i = 0; i < count && i < data.length; i++) {
                sb.append("\"");
                sb.append(data[i]);
                sb.append("\"");
                if (i + 1 < count) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Links a getter and predicate to the field that created them, so a changed field can find and
     * replace its own previous filter by comparing the event source.
     */
    class ColumnFilter {

        private ValueProvider<Data, Object> getter;
        private SerializablePredicate<Object> predicate;
        private HasValue<?, ?> field;

        public ColumnFilter(ValueProvider<Data, Object> getter, SerializablePredicate<Object> predicate,
                HasValue<?, ?> field) {
            this.getter = getter;
            this.predicate = predicate;
            this.field = field;
        }

        public ValueProvider<Data, Object> getGetter() {
            return getter;
        }

        public void setGetter(ValueProvider<Data, Object> getter) {
            this.getter = getter;
        }

        public SerializablePredicate<Object> getPredicate() {
            return predicate;
        }

        public void setPredicate(SerializablePredicate<Object> predicate) {
            this.predicate = predicate;
        }

        public HasValue<?, ?> getField() {
            return field;
        }

        public void setField(HasValue<?, ?> field) {
            this.field = field;
        }
    }

}
