/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.provider.DataCommunicator;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The grid's visible columns that have a value provider, over the grid's current items in its
 * current order.
 */
public class GridDataProvider<T> implements IDataProvider<T> {

    private static final long serialVersionUID = 1L;

    private final Grid<T> grid;

    private final Map<Grid.Column<T>, ValueProvider<T, Object>> columnValueProviders;

    public GridDataProvider(Grid<T> grid, Map<Grid.Column<T>, ValueProvider<T, Object>> columnValueProviders) {
        this.grid = grid;
        this.columnValueProviders = columnValueProviders;
    }

    protected List<Grid.Column<T>> getColumns() {
        return grid.getColumns().stream().filter(c -> c.isVisible() && columnValueProviders.containsKey(c))
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getHeaders() {
        return getColumns().stream().map(c -> c.getHeaderText() != null ? c.getHeaderText() : c.getKey())
                .collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<List<Object>> getRows() {
        List<Grid.Column<T>> columns = getColumns();
        DataCommunicator<T> communicator = grid.getDataCommunicator();
        DataProvider dataProvider = communicator.getDataProvider();
        int size = dataProvider.size(new Query<>());
        List<T> items = (List<T>) dataProvider.fetch(new Query(0, size, communicator.getBackEndSorting(),
                communicator.getInMemorySorting(), null)).collect(Collectors.toList());
        List<List<Object>> rows = new ArrayList<>(items.size());
        for (T item : items) {
            List<Object> row = new ArrayList<>(columns.size());
            for (Grid.Column<T> column : columns) {
                row.add(columnValueProviders.get(column).apply(item));
            }
            rows.add(row);
        }
        return rows;
    }
}
