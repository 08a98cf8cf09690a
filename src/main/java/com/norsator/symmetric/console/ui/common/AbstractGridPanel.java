/*
 * Shows model objects in an abstract tabbed panel with a multi-select grid, a toolbar of new, edit
 * and delete buttons, a search field and a column toggler, and opens edit forms in closeable tabs.
 * init builds the components once. It calls the subclass hooks initGrid and configureGridColumns,
 * which in turn calls getVisibleGridColumns and hideColumns, and then installs the main tab. The
 * grid's selection is mirrored in selectedItemSet so that updateItems can reselect remembered
 * items after a reload. Saving or deleting from an EditFormLayout tab calls onRefresh, which
 * refills the grid, updates the row count and rebuilds the toolbar. Closing a tab goes through
 * remove, which sends edit tabs to closeForm so unsaved changes can be confirmed before
 * forceRemove.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.AbstractEditForm;
import com.norsator.symmetric.console.impl.FormListener;
import com.norsator.symmetric.console.impl.TransformEditPanel;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply grid creation and filling, column metadata, form creation, and the new, edit
 * and delete checks, which take a StringBuilder to fill with a reason when they return false.
 */
public abstract class AbstractGridPanel<T extends IModelObject> extends TabbedApplicationPanel
        implements Describable, ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * Built from the runtime class, so log entries name the concrete subclass rather than this
     * base class.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected Grid<T> grid;

    protected List<T> itemList;

    /**
     * Mirror of the user's selection, kept apart from the grid's own selection. It is fed by
     * client-side selection events, item clicks and the select-all and select-none links.
     * updateItems reads it to reselect items after the grid's items are replaced.
     */
    protected Set<T> selectedItemSet;

    protected TextField searchField;

    protected ColumnVisibilityToggler columnVisibilityToggler;

    protected FlexLayout buttonLayout;

    protected Button newButton;

    protected Button editButton;

    protected Button deleteButton;

    protected Button selectAllLink;

    protected Span displaySpan;

    /**
     * Null when the one-argument constructor is used; getDescriptionKey returns it as stored.
     */
    protected String descriptionKey;

    public ConsoleController controller;

    /**
     * Click handler installed by init; its registration is kept in itemClickListenerRegistration.
     */
    protected ComponentEventListener<ItemClickEvent<T>> defaultItemClickListener;

    protected Registration itemClickListenerRegistration;

    protected Registration itemMultiSelectListenerRegistration;

    /**
     * Kept in a field because updateItems must re-register it on the new selection model that is
     * created whenever the selection mode is switched.
     */
    private MultiSelectionListener<Grid<T>, T> multiSelectionListener;

    protected Registration itemShortcutListenerRegistration;

    /**
     * Enter shortcut, which init scopes to the grid with listenOn.
     */
    protected ShortcutRegistration defaultEnterRegistration;

    /**
     * Delegates with a null description key.
     */
    public AbstractGridPanel(ConsoleController controller) {
        this(null, controller);
    }

    public abstract String getNewTitle();

    public abstract String getEditTitle();

    public abstract String getTitleKey();

    public AbstractGridPanel(String descriptionKey, final ConsoleController controller) {
        this.descriptionKey = descriptionKey;
        this.controller = controller;
    }

    /**
     * Runs only while grid is null, so repeated calls do not rebuild the panel or stack duplicate
     * listeners.
     */
    @Override
    public void init() {
        if (grid == null) {
            buttonLayout = new FlexLayout();
            // Wrapping lets the toolbar flow onto extra rows when the panel is narrower than its
            // buttons.
            buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
            buttonLayout.getElement().setAttribute("theme", "spacing");
            buttonLayout.setWidthFull();

            searchField = ButtonFactory.createSearchField();
            // Every value change runs search, which refills the grid through fillGrid, recounts
            // the rows and puts focus back in this field.
            searchField.addValueChangeListener(
                    (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                search(searchField.getValue());
            });

            newButton = new Button(controller.getMessage("New"));
            newButton.getStyle().set("margin", "4px");
            newButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // checkViolations returns false in this class; a subclass returning true stops the
                // New tab from opening. The form is built with newItemFlag true.
                if (!checkViolations()) {
                    EditFormLayout formLayout = new EditFormLayout(getNewTitle(), true, true, true);
                    addCloseableTab(getNewTitle(), new Icon(VaadinIcon.EDIT), formLayout);
                }
            });

            editButton = new Button(controller.getMessage("Edit"));
            editButton.getStyle().set("margin", "4px");
            editButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                showEditTab();
            });

            deleteButton = new Button(controller.getMessage("Delete"));
            deleteButton.getStyle().set("margin", "4px");
            // Starts disabled; resetButtonLayout later sets its state from isDeleteEnabled.
            deleteButton.setEnabled(false);
            deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                final String message;
                // Picks the wording by selection count: one row gives the singular prompt, two or
                // more the plural one. The cancel handler is empty, so Cancel only closes the
                // dialog.
                if (grid.getSelectedItems().size() > 1) {
                    message = controller.getMessage("About to delete these rows.\n Are you sure?");
                } else {
                    message = controller.getMessage("About to delete this row.\n Are you sure?");
                }
                new ConfirmDialog(controller.getMessage("Confirm"), message, controller.getMessage("Ok"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                            deleteSelectedItems();
                        }, controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {
                        }).open();
            });

            displaySpan = new Span();
            displaySpan.setSizeUndefined();

            columnVisibilityToggler = new ColumnVisibilityToggler();
            columnVisibilityToggler.getStyle().set("margin-left", "8px");

            // initGrid must assign the grid field, because the calls that follow use it directly.
            initGrid();
            // MULTI mode is needed here because the listener registration below casts the
            // selection model to GridMultiSelectionModel.
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            grid.setColumnReorderingAllowed(true);
            configureGridColumns();
            // Sorts ascending on the subclass's key column only when a column with that key
            // exists; otherwise the grid keeps its unsorted order.
            if (grid.getColumnByKey(getKeyColumn()) != null) {
                GridSortOrder<T> order = new GridSortOrder<T>(grid.getColumnByKey(getKeyColumn()),
                        SortDirection.ASCENDING);
                List<GridSortOrder<T>> orderList = new ArrayList<>();
                orderList.add(order);
                grid.sort(orderList);
            }

            selectedItemSet = new HashSet<>();
            // Rebuilds the toolbar on every selection change. Only changes that come from the
            // client are copied into selectedItemSet; code that selects on the server, such as the
            // select-all link and the item-click handler, updates the set itself. The hooks are
            // then chosen from the grid's actual selection, not from the set.
            multiSelectionListener = (MultiSelectionListener<Grid<T>, T> & Serializable) event -> {
                resetButtonLayout();
                if (event.isFromClient()) {
                    selectedItemSet.addAll(event.getAddedSelection());
                    selectedItemSet.removeAll(event.getRemovedSelection());
                }
                if (!grid.getSelectedItems().isEmpty()) {
                    itemSelected();
                } else {
                    noItemsSelected();
                }
            };
            itemMultiSelectListenerRegistration = ((GridMultiSelectionModel<T>) grid.getSelectionModel()).addMultiSelectionListener(
                    multiSelectionListener);

            // Enter on the grid acts like clicking Edit, but only when gridCanBeModified is true,
            // which in this class it never is unless a subclass overrides it.
            defaultEnterRegistration = Shortcuts.addShortcutListener(this,
                    (Command & Serializable) () -> {
                        if (gridCanBeModified()) {
                            editButton.click();
                        }
                    }, Key.ENTER).listenOn(grid);

            // A click that reports a column replaces the whole selection with the clicked item, in
            // both the grid and the set. A double-click also opens the edit tab when the grid is
            // modifiable and editing is enabled; the reason builder passed to isEditEnabled is
            // discarded here.
            defaultItemClickListener = (ComponentEventListener<ItemClickEvent<T>> & Serializable) event -> {
                if (event.getColumn() != null && grid.getSelectionModel() instanceof GridMultiSelectionModel) {
                    selectedItemSet.removeAll(grid.getSelectedItems());
                    grid.deselectAll();
                    grid.select(event.getItem());
                    selectedItemSet.add(event.getItem());
                }
                StringBuilder tooltipTest = new StringBuilder();
                if (gridCanBeModified() && isEditEnabled(tooltipTest) && event.getClickCount() == 2 && event.getItem() != null) {
                    showEditTab();
                }
            };
            itemClickListenerRegistration = grid.addItemClickListener(defaultItemClickListener);
            grid.setSizeFull();
            // The main tab's caption is the message looked up for the subclass's title key.
            setMainTab(message(getTitleKey()), new Icon(VaadinIcon.TABLE), buildMainTab());
        }
    }

    /**
     * Deletes by building a form with create false and bulkForm true and calling its delete. The
     * listener only reacts to formDeleted, by refreshing the grid and row count; the other
     * callbacks do nothing, and getForm and getFormLayout return null.
     */
    protected void deleteSelectedItems() {
        AbstractEditForm<T> form = createForm(false, true);
        form.setFormListener(new FormListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void formSaved() {
            }

            @Override
            public void formDeleted() {
                onRefresh();
                updateDisplaySpan();
            }

            @Override
            public AbstractEditForm<?> getForm() {
                return null;
            }

            @Override
            public EditFormLayout getFormLayout() {
                return null;
            }

            @Override
            public void closeForm(boolean force) {
            }
        });
        form.delete();
    }

    /**
     * Stacks the toolbar, the grid (expanded to take the spare height) and a footer holding the
     * select links and the row count.
     */
    protected Component buildMainTab() {
        VerticalLayout layout = new VerticalLayout();
        layout.setClassName("tab-layout");
        layout.setMargin(false);
        layout.setSpacing(true);
        // Removing the padding theme lets the grid reach the tab's edges.
        layout.getThemeList().remove("padding");

        layout.setSizeFull();
        layout.add(buttonLayout);
        layout.addAndExpand(grid);
        HorizontalLayout hlayout = new HorizontalLayout();
        layout.add(hlayout);

        selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
        hlayout.add(selectAllLink);
        selectAllLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Fetches every item the data provider yields for an empty Query and selects each one.
            // It adds each to selectedItemSet directly, because the selection listener ignores
            // changes made on the server.
            for (T item : grid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                grid.select(item);
                selectedItemSet.add(item);
            }
        });

        Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
        hlayout.add(selectNoneLink);
        selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            grid.deselectAll();
            selectedItemSet.clear();
        });
        // The expanded empty span pushes displaySpan to the right end of the footer.
        hlayout.addAndExpand(new Span());
        hlayout.setWidth("99%");
        hlayout.add(displaySpan);
        return layout;
    }

    /**
     * Reloads through the subclass's fillGrid, refreshes the row count and returns focus to the
     * search field so the user can keep typing.
     */
    protected void search(String searchText) {
        fillGrid(grid);
        updateDisplaySpan();
        searchField.focus();
    }

    /**
     * Counts rows by fetching everything from the data provider again; with 12 items the text is
     * the translated "Rows Returned" followed by ": 12".
     */
    protected void updateDisplaySpan() {
        displaySpan.setText(controller.getMessage("Rows Returned") + ": " + grid.getDataProvider()
                .fetch(new Query<>()).count());
    }

    /**
     * Empty hook, called when at least one row is selected and from refreshUI.
     */
    protected void itemSelected() {
    }

    /**
     * Empty hook, called when the selection becomes empty and from refreshUI.
     */
    protected void noItemsSelected() {
    }

    public void deselectAll() {
        grid.deselectAll();
        selectedItemSet.clear();
    }

    /**
     * Switching to SINGLE and back to MULTI refreshes the data and installs a fresh
     * multi-selection model, so the shared listener must be registered again. The items are then
     * replaced and only remembered items still present are reselected, using contains. Example:
     * with the set {A, B} and new items [B, C], only B is selected, while A stays in the set.
     */
    protected void updateItems(Collection<T> items) {
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.getDataProvider().refreshAll();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        itemMultiSelectListenerRegistration = ((GridMultiSelectionModel<T>) grid.getSelectionModel()).addMultiSelectionListener(
                multiSelectionListener);
        grid.setItems(items);
        for (T item : selectedItemSet) {
            if (items.contains(item)) {
                grid.select(item);
            }
        }
    }

    /**
     * Does nothing when no row is selected. Two or more rows give the caption "Bulk Edit"; one row
     * gives a message built from getEditTitle with getId of that item. The caption is also the key
     * closeForm uses to find the tab.
     */
    protected void showEditTab() {
        if (!grid.getSelectedItems().isEmpty()) {
            String caption = null;
            if (grid.getSelectedItems().size() > 1) {
                caption = "Bulk Edit";
            } else {
                caption = controller.getMessage(getEditTitle(), getId(grid.getSelectedItems().iterator().next()));
            }
            EditFormLayout formLayout = new EditFormLayout(caption, true, true, false);
            addCloseableTab(caption, new Icon(VaadinIcon.EDIT), formLayout);
        }
    }

    /**
     * Returns an empty string here; it is only used as the argument for the single-item edit
     * caption.
     */
    protected String getId(T item) {
        return "";
    }

    @Override
    public String getDescriptionKey() {
        return this.descriptionKey;
    }

    /**
     * Rebuilds the toolbar from scratch on each call. When the grid cannot be modified, only the
     * spacer, the right-hand buttons, the search field and the column toggler are shown. Edit is
     * enabled only when isEditEnabled passes and at least one row is selected; otherwise its
     * tooltip shows the reason. Delete and New take their state straight from their checks, and
     * their tooltips always get the reason text, which may be empty.
     */
    protected void resetButtonLayout() {
        buttonLayout.removeAll();
        boolean canModify = gridCanBeModified();
        if (canModify) {
            buttonLayout.add(newButton);
            addButtonsLeft(buttonLayout);
            buttonLayout.add(buildSeperater());
        }

        if (canModify) {
            buttonLayout.add(editButton);
            StringBuilder tooltipDelete = new StringBuilder();
            StringBuilder tooltipNew = new StringBuilder();
            StringBuilder tooltipEdit = new StringBuilder();
            if (isEditEnabled(tooltipEdit)) {
                editButton.setEnabled(!grid.getSelectedItems().isEmpty());
                editButton.getElement().removeAttribute("title");
            } else {
                editButton.setEnabled(false);
                editButton.getElement().setAttribute("title", tooltipEdit.toString());
            }
            deleteButton.setEnabled(isDeleteEnabled(tooltipDelete));
            deleteButton.getElement().setAttribute("title", tooltipDelete.toString());
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title", tooltipNew.toString());
            buttonLayout.add(deleteButton);
            addButtonsMiddle(buttonLayout);
        }
        // The expanded spacer pushes the right-hand group, the search field and the toggler to the
        // far end of the toolbar.
        Span spacer = new Span();
        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);
        addButtonsRight(buttonLayout);
        buttonLayout.add(searchField);
        buttonLayout.add(columnVisibilityToggler);
    }

    /**
     * Returns false here, which leaves the panel read-only and hides New, Edit and Delete unless a
     * subclass overrides it.
     */
    protected boolean gridCanBeModified() {
        return false;
    }

    protected abstract boolean isDeleteEnabled(StringBuilder reason);

    protected abstract boolean isNewEnabled(StringBuilder reason);

    protected abstract boolean isEditEnabled(StringBuilder reason);

    protected void addButtonsLeft(FlexLayout buttonLayout) {
    }

    protected void addButtonsMiddle(FlexLayout buttonLayout) {
    }

    protected void addButtonsRight(FlexLayout buttonLayout) {
    }

    protected abstract AbstractEditForm<T> createForm(boolean create, boolean bulkForm);

    protected abstract void initGrid();

    protected abstract void fillGrid(Grid<T> grid);

    protected abstract Map<String, String> getVisibleGridColumns();

    protected abstract String getKeyColumn();

    protected abstract String[] getFilterColumns();

    protected abstract void hideColumns();

    /**
     * Adds three audit columns to the subclass's map, so that map must accept put. setColumns
     * creates property columns by key. The two date columns are then replaced with columns that
     * show formatted text but sort on the raw Date, so sorting is chronological rather than
     * alphabetical. lastUpdateBy stays a plain property column. setColumnOrder is needed because
     * the replaced columns are appended at the end; the final order follows the map's key
     * iteration order. Each column gets its header from the map, is made resizable and is
     * registered with the visibility toggler before hideColumns runs.
     */
    protected void configureGridColumns() {
        Map<String, String> visibleColumns = getVisibleGridColumns();
        visibleColumns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        visibleColumns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        visibleColumns.put("createTime", controller.getMessage("Created"));

        Set<String> colKeys = visibleColumns.keySet();
        grid.setColumns(colKeys.toArray(new String[colKeys.size()]));
        grid.removeColumnByKey("lastUpdateTime");
        grid.addColumn((ValueProvider<T, Object> & Serializable) item -> ButtonFactory.formatDate(controller, item.getLastUpdateTime())).setComparator(
                (ValueProvider<T, Date> & Serializable) item -> item.getLastUpdateTime()).setKey("lastUpdateTime").setHeader(
                        controller.getMessage("Last Updated"));
        grid.removeColumnByKey("createTime");
        grid.addColumn((ValueProvider<T, Object> & Serializable) item -> ButtonFactory.formatDate(controller, item.getCreateTime())).setComparator(
                (ValueProvider<T, Date> & Serializable) item -> item.getCreateTime()).setKey("createTime").setHeader(
                        controller.getMessage("Created"));
        List<Grid.Column<T>> cols = colKeys.stream().map(key -> grid.getColumnByKey(key)).collect(Collectors.toList());
        grid.setColumnOrder(cols);
        for (String key : colKeys) {
            grid.getColumnByKey(key).setHeader(visibleColumns.get(key)).setResizable(true);
            columnVisibilityToggler.addColumn(grid.getColumnByKey(key), visibleColumns.get(key));
        }

        hideColumns();
    }

    /**
     * Ignores params and performs a full refreshUI.
     */
    @Override
    public void onRefresh(Object... params) {
        refreshUI();
    }

    /**
     * Any failure is logged and shown as a generic error notification, so a failed refresh does
     * not reach callers such as the form save listeners.
     */
    protected void refreshUI() {
        try {
            search(searchField.getValue());
            updateDisplaySpan();
            if (grid.getSelectedItems().isEmpty()) {
                noItemsSelected();
            } else {
                itemSelected();
            }
            resetButtonLayout();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            CommonUiUtils.notifyError();
        }
    }

    /**
     * Chooses the close path by the tab's content. Edit forms go through closeForm(false), which
     * may ask to confirm; column-editing panels close themselves; any other tab is removed at
     * once.
     */
    @Override
    public void remove(TabSheet.EnhancedTab tab) {
        Component component = tab.getComponent();
        if (component instanceof AbstractGridPanel<?>.EditFormLayout) {
            ((EditFormLayout) component).closeForm(false);
        } else if (component instanceof TransformEditPanel.EditColumnsPanel) {
            ((TransformEditPanel.EditColumnsPanel) component).closeTab();
        } else {
            forceRemove(tab);
        }
    }

    /**
     * Before removing a selected tab, selects its right-hand neighbour, or its left-hand one if it
     * is last. Example: with tabs [main, A, B], closing a selected A at index 1 selects index 2,
     * B; closing a selected B at index 2, which equals the count minus 1, selects A. Every removal
     * then refreshes the grid.
     */
    protected void forceRemove(TabSheet.EnhancedTab tab) {
        int tabCount = tabList.size();
        if (tab.isSelected() && tabCount > 1) {
            int index = tabList.indexOf(tab);
            if (index < tabCount - 1) {
                tabs.setSelectedIndex(index + 1);
            } else {
                tabs.setSelectedIndex(index - 1);
            }
        }
        tabs.remove(tab);
        tabList.remove(tab);
        onRefresh();
    }

    @Override
    public boolean onExit(final Runnable exitClosure) {
        return true;
    }

    protected String message(String messageKey) {
        return controller.getMessage(messageKey);
    }

    /**
     * Joins the values with ", " in the set's iteration order; {x, y} gives "x, y", and an empty
     * set gives an empty string.
     */
    protected void addEvent(String eventCode, Set<String> values) {
        String finalValue = "";
        Iterator<String> iterator = values.iterator();
        while (iterator.hasNext()) {
            finalValue += iterator.next();
            if (iterator.hasNext()) {
                finalValue += ", ";
            }
        }
        addEvent(eventCode, finalValue);
    }

    /**
     * Records a console event for the current user with the engine's node id passed twice and null
     * as the following argument.
     */
    protected void addEvent(String eventCode, String value) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), eventCode, nodeId, nodeId,
                null, value));
    }

    @Override
    public void applicationClosing() {
    }

    /**
     * Returns false here, so the Save as Copy button is never added unless a subclass overrides
     * it.
     */
    protected boolean canSaveAsCopy() {
        return false;
    }

    /**
     * Adds the separator to buttonLayout itself as well as returning it.
     */
    protected Span buildSeperater() {
        Span separator = new Span(" ");
        separator.addClassName("vrule");
        separator.setHeight("100%");
        separator.setWidth(null);
        buttonLayout.add(separator);
        return separator;
    }

    /**
     * Returns false here; a true result blocks the New button from opening a tab.
     */
    protected boolean checkViolations() {
        return false;
    }

    /*************************
     * EditFormLayout
     *************************/
    public class EditFormLayout extends VerticalLayout implements FormListener {

        private static final long serialVersionUID = 1L;

        /**
         * Created per layout by createForm; this layout registers itself as its FormListener.
         */
        AbstractEditForm<?> form;

        /**
         * Used both as the heading and as the lookup key for getTab when the tab is closed.
         */
        String caption;

        Button helpButton;

        Button advancedOptionsButton;

        /**
         * Set once the user toggles the advanced options; only then does closeForm write the
         * preference back to the controller.
         */
        boolean showAdvancedChanged = false;

        Button saveButton;

        Button cancelButton;

        ShortcutRegistration cancelRegistration;

        CustomSplitLayout hsplit;

        /**
         * Splitter position saved by hideHelp and restored by showHelp.
         */
        double lastSplitPosition;

        Label helpTextLabel;

        /**
         * The help button exists only when help HTML is available and toggles on its own text.
         * Save calls form.save(false) and Save as Copy calls form.save(true); both close the tab
         * with force only when save returns true, which skips the unsaved-changes prompt. Cancel
         * closes without force.
         */
        public EditFormLayout(String caption, boolean save, boolean cancel, boolean newItemFlag) {
            this.form = createForm(newItemFlag, false);
            this.form.setFormListener(this);
            this.caption = caption;

            if (ButtonFactory.hasHelpHtml()) {
                helpButton = ButtonFactory.createLinkButton("Hide Help", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    if (helpButton.getText().equals("Hide Help")) {
                        hideHelp();
                    } else {
                        showHelp();
                    }
                });
            }
            // Decides by comparing the button text with the literal "Show Advanced Options"; the
            // hide label goes through getMessage, while the show label is set as a literal.
            advancedOptionsButton = ButtonFactory.createLinkButton("Show Advanced Options",
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                        showAdvancedChanged = true;
                        if (advancedOptionsButton.getText().equals("Show Advanced Options")) {
                            form.setAdvancedOptionsVisible(true);
                            advancedOptionsButton.setText(controller.getMessage("Hide Advanced Options"));
                        } else {
                            form.setAdvancedOptionsVisible(false);
                            advancedOptionsButton.setText("Show Advanced Options");
                        }
                        updateHelpTextSpan();
                    });
            saveButton = new Button(controller.getMessage("Save"));
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (form.save(false)) {
                    closeForm(true);
                }
            });
            Button saveAsCopyButton = new Button(controller.getMessage("Save as Copy"));
            saveAsCopyButton.addClickListener(
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                        if (form.save(true)) {
                            closeForm(true);
                        }
                    });
            cancelButton = new Button(controller.getMessage("Cancel"));
            // The Escape shortcut is active from construction; closeForm turns it off while its
            // confirm dialog is open.
            enableCancelShortcut(true);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                closeForm(false);
            });

            HorizontalLayout toolbarLayout = new HorizontalLayout();
            toolbarLayout.setSpacing(true);
            add(toolbarLayout);
            // Save appears only when the grid is modifiable and save was requested. Save as Copy
            // additionally needs canSaveAsCopy, an existing item rather than a new one, and
            // exactly one selected row.
            if (gridCanBeModified() && save) {
                toolbarLayout.add(saveButton);
                if (canSaveAsCopy() && !newItemFlag && grid.getSelectedItems().size() == 1) {
                    toolbarLayout.add(saveAsCopyButton);
                }
            }
            if (cancel) {
                toolbarLayout.add(cancelButton);
            }
            toolbarLayout.addAndExpand(new Span());
            // The advanced toggle is left out for bulk forms; updateHelpTextSpan treats bulk forms
            // as if advanced options were shown.
            if (form.hasAdvancedOptions() && !form.isBulkForm()) {
                toolbarLayout.add(advancedOptionsButton);
            }
            if (helpButton != null) {
                toolbarLayout.add(helpButton);
            }

            // The form goes in the primary side and the help text in the secondary side of the
            // split.
            hsplit = new CustomSplitLayout();
            hsplit.setWidthFull();

            Scroller leftPanel = new Scroller();
            leftPanel.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
            leftPanel.setClassName("form");
            leftPanel.setHeight("93%");
            VerticalLayout leftVert = new VerticalLayout();
            leftVert.setWidth("98%");
            leftVert.setPadding(false);
            leftVert.setSpacing(false);
            leftVert.setMargin(false);
            leftVert.add(new H3(caption));
            leftVert.add(form);
            leftPanel.setContent(leftVert);
            hsplit.addToPrimary(leftPanel);

            Scroller rightPanel = new Scroller();
            rightPanel.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
            rightPanel.setHeight("93%");
            rightPanel.setClassName("help");
            VerticalLayout rightVert = new VerticalLayout();
            rightVert.setWidth("97%");
            rightVert.setPadding(false);
            rightVert.setSpacing(false);
            rightVert.setMargin(false);
            helpTextLabel = new Label();
            helpTextLabel.setWidth(rightVert.getWidth());
            updateHelpTextSpan();
            // Help starts hidden when no help HTML exists or the console.help.show parameter is
            // false.
            if (!ButtonFactory.hasHelpHtml() || !controller.getSymmetricEngine().getParameterService().is("console.help.show")) {
                hideHelp();
            }
            rightVert.add(new H3("Help"));
            rightVert.add(helpTextLabel);
            rightPanel.setContent(rightVert);
            hsplit.addToSecondary(rightPanel);
            addAndExpand(hsplit);
            // Recording the position after setting it to 50 means a later showHelp restores an
            // even split, even if hideHelp ran above.
            hsplit.setSplitterPosition(50.0);
            lastSplitPosition = hsplit.getSplitterPosition();

            setSpacing(true);
            setMargin(false);
            setSizeFull();

            // The controller carries the advanced-options preference across forms, so a new form
            // opens with advanced options visible if the last one closed that way.
            if (controller.isShowAdvanced()) {
                form.setAdvancedOptionsVisible(true);
                advancedOptionsButton.setText(controller.getMessage("Hide Advanced Options"));
                updateHelpTextSpan();
            }
        }

        /**
         * Refreshes the grid, the row count and the toolbar after a save; the tab itself is closed
         * by the save button handler.
         */
        @Override
        public void formSaved() {
            onRefresh();
            updateDisplaySpan();
        }

        @Override
        public void formDeleted() {
            onRefresh();
            updateDisplaySpan();
        }

        /**
         * Saves the current position before moving the splitter fully right and forcing the
         * primary side to full width, which pushes the help pane out of view.
         */
        protected void hideHelp() {
            lastSplitPosition = hsplit.getSplitterPosition();
            hsplit.setSplitterPosition(100);
            hsplit.setPrimaryStyle("min-width", "100%");
            if (helpButton != null) {
                helpButton.setText("Show Help");
            }
        }

        /**
         * Restores the position saved by hideHelp and lifts the full-width constraint on the
         * primary side.
         */
        protected void showHelp() {
            hsplit.setSplitterPosition(lastSplitPosition);
            hsplit.setPrimaryStyle("min-width", "0%");
            if (helpButton != null) {
                helpButton.setText("Hide Help");
            }
        }

        /**
         * Requests the help section with the advanced flag set when the toggle shows the
         * translated hide label or the form is a bulk form. Blank help hides both the help pane
         * and the help button.
         */
        protected void updateHelpTextSpan() {
            if (ButtonFactory.hasHelpHtml()) {
                final String html = ButtonFactory.getHelpHtml(form.getHelpSectionName(), advancedOptionsButton.getText()
                        .equals(controller.getMessage("Hide Advanced Options")) ||
                                form.isBulkForm());
                if (!StringUtils.isBlank(html)) {
                    helpTextLabel.setText(html);
                } else {
                    hideHelp();
                    helpButton.setVisible(false);
                }
            }
        }

        /**
         * Registers only when no registration exists and removes only when one does, so repeated
         * calls with the same flag change nothing. Escape clicks Cancel in the client, which leads
         * to closeForm(false).
         */
        public void enableCancelShortcut(boolean enable) {
            if (enable && cancelRegistration == null) {
                cancelRegistration = Shortcuts.addShortcutListener(this,
                        (Command & Serializable) () -> cancelButton.clickInClient(),
                        Key.ESCAPE);
            } else if (!enable && cancelRegistration != null) {
                cancelRegistration.remove();
                cancelRegistration = null;
            }
        }

        @Override
        public AbstractEditForm<?> getForm() {
            return form;
        }

        @Override
        public EditFormLayout getFormLayout() {
            return this;
        }

        /**
         * Saves the advanced preference first, but only if the user toggled it. Without force, a
         * binder with changes triggers a confirmation: Escape is disabled while the dialog is
         * open, Yes removes the tab found by its caption, and No re-enables Escape. Otherwise the
         * tab is removed only if one with this caption is found.
         */
        @Override
        public void closeForm(boolean force) {
            if (showAdvancedChanged) {
                controller.setShowAdvanced(!advancedOptionsButton.getText().equals("Show Advanced Options"));
            }
            if (!force && form.getBinder() != null && form.getBinder().hasChanges()) {
                enableCancelShortcut(false);
                ConfirmDialog cf = new ConfirmDialog(controller.getMessage("Cancel Editing?"),
                        controller.getMessage("Changes will be lost.  Are you sure you want to leave edit mode?"),
                        controller.getMessage("Yes"),
                        (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) confirmEvent -> {
                            forceRemove(getTab(caption));
                        }, controller.getMessage("No"),
                        (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) cancelEvent -> {
                            enableCancelShortcut(true);
                        });
                cf.open();
            } else {
                TabSheet.EnhancedTab tab = getTab(caption);
                if (tab != null) {
                    forceRemove(tab);
                }
            }
        }
    }
}
