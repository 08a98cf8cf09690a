/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.splitlayout.SplitLayout;
import com.vaadin.flow.component.tabs.Tab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

/**
 * A list of databases beside a query tab: Execute runs the editor's SQL on the chosen database
 * and shows the rows it returns, or the count of rows it changed. Results of other tools open in
 * further tabs.
 */
public class SqlExplorer extends SplitLayout {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(SqlExplorer.class);

    private final IDbProvider dbProvider;

    private final ISettingsProvider settingsProvider;

    private final IDbMenuItem[] additionalMenuItems;

    private final ListBox<IDb> dbList = new ListBox<>();

    private final MenuBar menuBar = new MenuBar();

    private final AceEditor editor = new AceEditor();

    private final Grid<List<Object>> resultGrid = new Grid<>();

    private final Span status = new Span();

    private final TabbedApplicationPanel contentTabs = new TabbedApplicationPanel();

    public SqlExplorer(String dir, IDbProvider dbProvider, ISettingsProvider settingsProvider, String user,
            IDbMenuItem[] additionalMenuItems) {
        this.dbProvider = dbProvider;
        this.settingsProvider = settingsProvider;
        this.additionalMenuItems = additionalMenuItems;
        setSizeFull();
        setSplitterPosition(20);

        dbList.setItemLabelGenerator(IDb::getName);
        VerticalLayout dbLayout = new VerticalLayout(new H4("Databases"), dbList);
        dbLayout.setSizeFull();
        addToPrimary(dbLayout);

        editor.setMode(AceMode.sql);
        editor.setWidthFull();
        editor.setHeight("200px");
        resultGrid.setSizeFull();
        VerticalLayout queryLayout = new VerticalLayout(editor, status, resultGrid);
        queryLayout.setPadding(false);
        queryLayout.setSizeFull();
        queryLayout.expand(resultGrid);
        contentTabs.setMainTab("Query", new Icon(VaadinIcon.DATABASE), queryLayout);
        contentTabs.addSelectedTabChangeListener(event -> {
            tellContentTab(event.getPreviousTab(), false);
            tellContentTab(event.getSelectedTab(), true);
        });
        VerticalLayout contentLayout = new VerticalLayout(menuBar, contentTabs);
        contentLayout.setSizeFull();
        contentLayout.expand(contentTabs);
        addToSecondary(contentLayout);

        refresh();
    }

    private static void tellContentTab(Tab tab, boolean selected) {
        if (tab instanceof TabbedApplicationPanel.EnhancedTab
                && ((TabbedApplicationPanel.EnhancedTab) tab).getComponent() instanceof IContentTab) {
            IContentTab contentTab = (IContentTab) ((TabbedApplicationPanel.EnhancedTab) tab).getComponent();
            if (selected) {
                contentTab.selected();
            } else {
                contentTab.unselected();
            }
        }
    }

    /**
     * Reads the databases and the menu entries again, keeping the chosen database by name.
     */
    public void refresh() {
        IDb selected = dbList.getValue();
        List<IDb> databases = new ArrayList<>(dbProvider.getDatabases());
        dbList.setItems(databases);
        IDb reselected = databases.stream()
                .filter(db -> selected != null && Objects.equals(db.getName(), selected.getName())).findFirst()
                .orElse(databases.isEmpty() ? null : databases.get(0));
        dbList.setValue(reselected);

        menuBar.removeAll();
        menuBar.addItem("Execute", event -> execute());
        if (additionalMenuItems != null) {
            for (IDbMenuItem item : additionalMenuItems) {
                ComponentEventListener<ClickEvent<MenuItem>> listener = item.getListener();
                if (listener != null) {
                    MenuItem menuItem = menuBar.addItem(item.getCaption(), listener);
                    if (item.getIcon() != null) {
                        menuItem.addComponentAsFirst(item.getIcon());
                    }
                }
            }
        }
    }

    public void focus() {
        editor.focus();
    }

    public ISettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public void addResultsTab(String caption, Icon icon, Component component) {
        contentTabs.addCloseableTab(caption, icon, component);
    }

    /**
     * Puts the SQL in the query tab's editor with the given database chosen, without running it.
     */
    public void putResultsInQueryTab(String sql, IDb db) {
        dbList.getListDataView().getItems().filter(item -> Objects.equals(item.getName(), db.getName()))
                .findFirst().ifPresent(dbList::setValue);
        editor.setValue(sql);
        contentTabs.setSelectedTab(1);
    }

    protected void execute() {
        IDb db = dbList.getValue();
        String sql = editor.getValue().trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        if (db == null || sql.isEmpty()) {
            CommonUiUtils.notify("Choose a database and enter a statement.");
            return;
        }
        boolean query = sql.toLowerCase().matches("(?s)^(select|with|show|values|explain|describe|desc)\\b.*");
        Settings settings = settingsProvider.get();
        if (query ? !settings.isAllowQueries() : !settings.isAllowDml()) {
            CommonUiUtils.notify("You are not allowed to run this statement.");
            return;
        }
        try {
            ISqlTemplate template = db.getPlatform().getSqlTemplate();
            resultGrid.removeAllColumns();
            if (query) {
                showRows(template.query(sql));
            } else {
                resultGrid.setItems(new ArrayList<>());
                status.setText(template.update(sql) + " row(s) affected");
            }
        } catch (Exception e) {
            log.warn("Failed to run SQL on {}", db.getName(), e);
            status.setText("");
            CommonUiUtils.notifyError(e.getMessage());
        }
    }

    private void showRows(List<Row> rows) {
        List<String> columnNames = rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet());
        for (int i = 0; i < columnNames.size(); i++) {
            int index = i;
            resultGrid.addColumn(row -> row.get(index)).setHeader(columnNames.get(i)).setResizable(true);
        }
        List<List<Object>> items = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            items.add(new ArrayList<>(row.values()));
        }
        resultGrid.setItems(items);
        status.setText(rows.size() + " row(s)");
    }
}
