/*
 * Lists grouplets in a grid and lets a user link the one selected grouplet to node external ids
 * and to trigger/router pairs. The panel loads rows from the grouplet service, adds computed count
 * columns and a readable link-policy column, and allows new, edit and delete only when the console
 * user holds the matching write privilege. Two buttons open nested dialogs for the selected
 * grouplet. Each dialog builds a multi-select grid of candidates, preselects the current links,
 * and on Apply deletes and saves links, records a "Grouplet Modified" console event and refreshes
 * this panel. The upload dialog only changes the selection of the external-id grid it is handed;
 * saving still happens through that grid's Apply.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.editor.EditorSaveListener;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;
import org.norsator.symmetric.model.TriggerRouterGrouplet.AppliesWhen;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * Fills in the AbstractGridPanel hooks for Grouplet rows and adds the two link buttons, whose
 * enabled state follows the grid selection.
 */
public class GroupletEditPanel extends AbstractGridPanel<Grouplet> implements TitleKeyed {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Both buttons are null until addButtonsMiddle creates them, so any code that touches them
     * before then needs a null check, as noItemsSelected has.
     */
    Button linkTableRoutingButton;
    Button linkExternalIdsButton;
    
    public GroupletEditPanel(ConsoleController controller) {
        super("Grouplets are user defined sub groups of nodes as defined by a node's external id. They are used to enable or disable synchronization at a finer grained level than group. " +
                "Grouplets are typically used to accomplish piloting or rolling out partial synchronization functionality to a smaller group of nodes in a large network of nodes.", controller);
    }

    @Override
    protected AbstractEditForm<Grouplet> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the grid's current selection set along with the new and delete flags,
        // so it works on whatever rows are selected when it is created.
        return new GroupletForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    public String getTitleKey() {
        return "Grouplets";
    }

    @Override
    public String getEditTitle() {
        // Format pattern with one %s placeholder.
        return "Edit '%s' Grouplet";
    }

    @Override
    public String getNewTitle() {
        return "New Grouplet";
    }
    
    /**
     * getId delegates here, so the grouplet id is the identity the base panel uses for a row.
     */
    protected String groupletIdOf(Grouplet item) {
        return item.getGroupletId();
    }

    /**
     * Both link buttons work on exactly one grouplet, so they turn on only for a single selection;
     * selecting two or more rows turns both off. Both buttons must already exist, which
     * addButtonsMiddle ensures.
     */
    @Override
    protected void itemSelected() {
        if (grid.getSelectedItems().size() == 1) {
            linkExternalIdsButton.setEnabled(true);
            linkTableRoutingButton.setEnabled(true);
        } else {
            linkExternalIdsButton.setEnabled(false);
            linkTableRoutingButton.setEnabled(false);
        }
    }

    @Override
    protected void noItemsSelected() {
        // The null guard lets this run before the buttons exist without throwing.
        if (linkExternalIdsButton != null && linkTableRoutingButton != null) {
            linkExternalIdsButton.setEnabled(false);
            linkTableRoutingButton.setEnabled(false);
        }
    }

    @Override
    protected void addButtonsMiddle(FlexLayout buttonLayout) {
        linkTableRoutingButton = new Button(message("Link Table Routing"));
        linkTableRoutingButton.getStyle().set("margin", "4px");
        // The intersection cast makes the lambda Serializable, as Vaadin needs for components kept
        // in a session. The size check repeats the enable rule, so a click does nothing unless
        // exactly one row is selected.
        linkTableRoutingButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
            if (grid.getSelectedItems().size() == 1) {
                SelectTableRoutingDialog window = new SelectTableRoutingDialog(grid.getSelectedItems().iterator().next(), controller);
                window.open();
            }
        });
        buttonLayout.add(linkTableRoutingButton);
        
        linkExternalIdsButton = new Button(message("Link External Ids"));
        linkExternalIdsButton.getStyle().set("margin", "4px");
        linkExternalIdsButton.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) event -> {
            // Unlike the routing button, this only requires a non-empty selection and takes the
            // first item the selection iterator returns.
            if (!grid.getSelectedItems().isEmpty()) {
                SelectExternalIdsDialog window = new SelectExternalIdsDialog(grid.getSelectedItems().iterator().next(), controller);
                window.open();
            }
        });
        buttonLayout.add(linkExternalIdsButton);
        
        // Starts with both buttons disabled, because nothing is selected when the buttons are
        // first added.
        noItemsSelected();
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class makes Vaadin create one column per Grouplet
        // property, keyed by property name; the keys used later (groupletId, description,
        // lastUpdateTime and so on) come from this.
        grid = new Grid<Grouplet>(Grouplet.class);
    }

    @Override
    protected void fillGrid(Grid grid) {
        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        
        // When a search is active, rows are added to the existing itemList, so it is emptied first
        // to avoid keeping rows from an earlier fill.
        if (itemList != null) {
            itemList.clear();
        }
        
        String searchValue = searchField.getValue();
        
        // With search text, every grouplet is fetched and only those whose id passes
        // CommonUiUtils.isFilteredOut are kept. With a blank field, the service result becomes the
        // list directly.
        if (!StringUtils.isBlank(searchValue)) {
            List<Grouplet> allGrouplets = groupletService.getGrouplets(true);
            for (Grouplet grouplet : allGrouplets) {
                if (!CommonUiUtils.isFilteredOut(grouplet.getGroupletId(), searchValue)) {
                    itemList.add(grouplet);
                }
            }
        } else {
            itemList = groupletService.getGrouplets(true);
        }

        // The grid gets the list either way. With a search that matches nothing it receives an
        // empty list, which shows no rows.
        grid.setItems(itemList);
    }

    @Override
    protected void configureGridColumns() {
        // The base configuration runs first, so the toggler and bean columns exist before the
        // extra columns are added and reordered.
        super.configureGridColumns();
        columnVisibilityToggler.addColumn(
                grid.addColumn(new ComponentRenderer<Span, Grouplet>((Serializable & SerializableFunction<Grouplet, Span>)item -> {
                    // The cell shows the link count as text, but the comparator sorts on the
                    // integer, so 10 sorts after 9 rather than before it as text would.
                    return new Span(Integer.toString(item.getGroupletLinks().size()));
                })).setKey("externalIds").setHeader(controller.getMessage("External Ids")).setResizable(true).setComparator((Serializable & ValueProvider<Grouplet, Integer>)item -> {return item.getGroupletLinks().size();}), 
                controller.getMessage("External Ids"));
        columnVisibilityToggler.addColumn(
                grid.addColumn(new ComponentRenderer<Span, Grouplet>((Serializable & SerializableFunction<Grouplet, Span>)item -> {
                    // Same pattern as the external-id column, counting trigger-router links
                    // instead.
                    return new Span(Integer.toString(item.getTriggerRouterGrouplets().size()));
                })).setKey("tableRouting").setHeader(controller.getMessage("Table Routing")).setResizable(true).setComparator((Serializable & ValueProvider<Grouplet, Integer>)item -> {return item.getTriggerRouterGrouplets().size();}), 
                controller.getMessage("Table Routing"));
        
        // The bean column for the policy shows the raw enum. It is removed so a column with
        // readable labels can take the same key, which setColumnOrder and getVisibleGridColumns
        // look up.
        grid.removeColumnByKey("groupletLinkPolicy");
        
        columnVisibilityToggler.addColumn(
                grid.addColumn(new ComponentRenderer<Span, Grouplet>((Serializable & SerializableFunction<Grouplet, Span>)item -> {
                Grouplet.GroupletLinkPolicy policy = item.getGroupletLinkPolicy();
                
                String text = policy.toString();
                
                if (policy == Grouplet.GroupletLinkPolicy.E) {
                    text = "Exclusive";
                } else if (policy == Grouplet.GroupletLinkPolicy.I) {
                    text = "Inclusive";
                }
                
                return new Span(text);
            })).setKey("groupletLinkPolicy").setHeader(controller.getMessage("Link Policy")).setResizable(true).setComparator((Serializable & ValueProvider<Grouplet, Grouplet.GroupletLinkPolicy>)item -> {return item.getGroupletLinkPolicy();}), 
            controller.getMessage("Link Policy"));
        
        // Puts id and policy first and the two count columns last, with the audit columns that
        // hideColumns hides placed between them.
        grid.setColumnOrder(Arrays.asList(
                grid.getColumnByKey("groupletId"),
                grid.getColumnByKey("groupletLinkPolicy"),
                grid.getColumnByKey("description"),
                grid.getColumnByKey("lastUpdateTime"),
                grid.getColumnByKey("lastUpdateBy"),
                grid.getColumnByKey("createTime"),
                grid.getColumnByKey("externalIds"),
                grid.getColumnByKey("tableRouting")
            ));
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // With nothing selected, delete is off and no tooltip text is added. With a selection, the
        // answer depends only on write privilege.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
                return true;
            } else {
                // For a user whose role is "viewer", the tooltip reads "Your role 'viewer' does
                // not have the privileges needed for this action."; "unknown" is used when the
                // role is null.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId = controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // Same privilege check and tooltip as delete, but it does not depend on the selection.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Identical to isNewEnabled. Edit is allowed by privilege alone, and selection is left to
        // the caller.
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Uses read privilege, on either of two privilege names, unlike the write checks above.
        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables") || controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "groupletId";
    }

    @Override
    protected String[] getFilterColumns() {
        // The search field filters on the grouplet id only, matching the check in fillGrid.
        String[] columns = {"groupletId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so id, policy and description come back in that
        // order.
        Map<String,String> columns = new LinkedHashMap<>();
        columns.put("groupletId", controller.getMessage("Grouplet Id"));
        columns.put("groupletLinkPolicy", controller.getMessage("Link Policy"));
        columns.put("description", controller.getMessage("Description"));
        return columns;
    }

    @Override
    protected void hideColumns() {
        // These columns exist in the bean grid but start hidden, and they sit in the middle of the
        // order set in configureGridColumns.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_grouplets";
    }

    @Override
    protected String getId(Grouplet item) {
        // Rows are identified by grouplet id.
        return groupletIdOf(item);
    }


    /**
     * Multi-select dialog of node external ids for one grouplet. Its selection is the full desired
     * set of links, and applyLinks turns it into deletes and saves.
     */
    class SelectExternalIdsDialog extends BaseDialog {
        private static final long serialVersionUID = 1L;
        
        private final Grid<String> externalIdGrid;
        private final Grouplet grouplet;
        
        public SelectExternalIdsDialog(Grouplet grouplet, ConsoleController controller) {
            super(controller, "Select External Ids");
            this.grouplet = grouplet;
            setWidth("600px");
            
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            
            layout.add(new Span(controller.getMessage("Please select external ids that should be linked to the %s grouplet.", grouplet.getGroupletId())));
            
            externalIdGrid = new Grid<>();
            externalIdGrid.setWidthFull();
            externalIdGrid.setHeight("300px");
            externalIdGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // clicking a cell selects only the clicked row
            externalIdGrid.addItemClickListener((Serializable & ComponentEventListener<ItemClickEvent<String>>)event -> {
                // Clicks that report no column are left to the grid's default multi-select
                // handling, so only clicks on a data cell replace the selection.
                if (event.getColumn() != null) {
                    externalIdGrid.deselectAll();
                    externalIdGrid.select(event.getItem());
                }
            });
            // The items are the external id strings themselves, so this single column shows each
            // item unchanged.
            externalIdGrid.addColumn(new ValueProvider<String, String>() {
                private static final long serialVersionUID = 1L;
                @Override
                public String apply(String item) {
                    return item;
                }                        
            }).setHeader("External Id");
            layout.add(externalIdGrid);
            
            Button selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.getStyle().set("margin-right", "16px");
            selectAllLink.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
               // An unbounded Query fetches every item from the in-memory provider, and each one
               // is selected.
               for (String id : externalIdGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                   externalIdGrid.select(id);
               }
            });
            
            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                externalIdGrid.deselectAll();
            });
            
            // The upload dialog receives this grid and only changes its selection; nothing is
            // stored until Apply is pressed here.
            Button uploadButton = new Button(controller.getMessage("Upload"), ((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                UploadExternalIdDialogs window = new UploadExternalIdDialogs(externalIdGrid, controller);
                window.open();
            }));
            
            Button cancelButton = new Button(controller.getMessage("Cancel"), ((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                close();
            }));
            cancelButton.addClickShortcut(Key.ESCAPE);
            
            Button applyButton = ButtonFactory.createPrimaryButton(controller.getMessage("Apply"), ((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                if (applyLinks()) {
                    close();                    
                }
            }));
            
            getFooter().add(selectAllLink, selectNoneLink, uploadButton, cancelButton, applyButton);
            
            // Runs after the grid exists, because it sets the items and the initial selection.
            loadExternalIds();
        }
        
        /**
         * Computes a diff between stored links and the selection. With links {A, B} and selection
         * {B, C}: linksToDelete starts as A, B and loses B, so A is deleted; externalIdsToAdd
         * starts as B, C and loses B, which is already linked, so only C is saved. It always
         * returns true, so Apply always closes the dialog.
         */
        protected boolean applyLinks() {
            List<GroupletLink> links = grouplet.getGroupletLinks();
            
            List<GroupletLink> linksToDelete = new ArrayList<>(links);
            
            for (String id : externalIdGrid.getSelectedItems()) {
                Iterator<GroupletLink> it = linksToDelete.iterator();
                while (it.hasNext()) {
                    GroupletLink link = it.next();
                    // The inner loop runs over every remaining link, so all links carrying the
                    // same external id as a selected row are kept, not just the first.
                    if (link.getExternalId().equals(id)) {
                        it.remove();
                    }
                }
            }
            
            IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
            
            for (GroupletLink groupletLink : linksToDelete) {
                groupletService.deleteGroupletLink(grouplet, groupletLink);
            }
            
            // A HashSet is used so an id is saved at most once, even if the selection somehow held
            // it twice.
            Set<String> externalIdsToAdd = new HashSet<>(externalIdGrid.getSelectedItems());
            
            Iterator<String> it = externalIdsToAdd.iterator();
            while (it.hasNext()) {
                String externalId = it.next();
                for (GroupletLink link : links) {
                    if (link.getExternalId().equals(externalId)) {
                        it.remove();
                    }
                }
            }
            
            for (String externalId : externalIdsToAdd) {
                GroupletLink newLink = new GroupletLink();
                newLink.setExternalId(externalId);
                // Each new link records the console user as its last updater. The links that were
                // deleted get no such record.
                newLink.setLastUpdateBy(controller.getConsoleUser().getUserId());
                groupletService.saveGroupletLink(grouplet, newLink);
            }
            
            String nodeId = controller.getSymmetricEngine().getNodeId();
            // The engine's own node id fills both node fields of the event, which is tagged with
            // the grouplet id.
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Grouplet Modified", nodeId, nodeId, null, grouplet.getGroupletId()));
            
            // Refreshing the outer panel reloads the grouplets so the External Ids count column
            // shows the new totals.
            GroupletEditPanel.this.onRefresh();
            
            return true;
        }
        
        /**
         * The candidate list is built from nodes only. A linked external id that matches no node
         * is neither listed nor selected, so pressing Apply here deletes that link.
         */
        protected void loadExternalIds() {
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
            
            List<GroupletLink> links = grouplet.getGroupletLinks();
            
            // TreeSet removes duplicates and sorts. Three nodes with external ids "s2", "s1", "s2"
            // give the rows "s1", "s2".
            TreeSet<String> externalIds = new TreeSet<>();
            
            for (Node node : nodes) {
                externalIds.add(node.getExternalId());
            }
            
            List<String> selectedExternalIds = new ArrayList<>();
            
            // Each id is added at most once, even when several links share it, because of the
            // break.
            for (String externalId : externalIds) {
                for (GroupletLink groupletLink : links) {
                    if (groupletLink.getExternalId().equals(externalId)) {
                        selectedExternalIds.add(externalId);
                        break;
                    }
                }
            }
            
            // Items are set before anything is selected, so each select call refers to an item the
            // grid already holds.
            externalIdGrid.setItems(externalIds);
            
            for (String id : selectedExternalIds) {
                externalIdGrid.select(id);
            }
        }
    }
    
    
    /**
     * Takes pasted text and selects the matching rows of the external-id grid it is given. It
     * keeps no data of its own and saves nothing.
     */
    class UploadExternalIdDialogs extends BaseDialog {

        private static final long serialVersionUID = 1L;
        
        private final TextArea externalIdsText;
        private final Checkbox replaceCheckbox;
        private final Grid<String> externalIdGrid;
        
        public UploadExternalIdDialogs(Grid<String> externalIdGrid, ConsoleController controller) {
            super(controller, "Enter External Ids");
            this.externalIdGrid = externalIdGrid;
            setWidth("425px");
            
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            
            layout.add(new Span(controller.getMessage("Please paste in a list of external ids.  They can either be comma separated or line feed separated.")));
            
            externalIdsText = new TextArea();
            // The rows attribute is set on the element directly, giving a twelve-line text area.
            externalIdsText.getElement().setAttribute("rows", "12");
            externalIdsText.setWidthFull();
            layout.add(externalIdsText);
            
            replaceCheckbox = new Checkbox("Replace?");
            replaceCheckbox.getStyle().set("margin-right", "auto");
            
            Button cancelButton = new Button(controller.getMessage("Cancel"), ((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                close();
            }));
            cancelButton.addClickShortcut(Key.ESCAPE);
            
            Button applyButton = ButtonFactory.createPrimaryButton(controller.getMessage("Apply"), ((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                if (applyPastedIds()) {
                    close();
                }
            }));
            
            getFooter().add(replaceCheckbox);
            getFooter().add(cancelButton);
            getFooter().add(applyButton);
            
        }
        
        /**
         * Splits on commas and then on line feeds, trimming each piece. "a, b\nc" gives "a", "b"
         * and "c", and trim also removes a carriage return left by CRLF line endings.
         */
        protected boolean applyPastedIds() {
            List<String> externalIds = new ArrayList<>();
            
            String content = externalIdsText.getValue();
            
            String[] firstSplit = content.split(",");
            
            for (String string : firstSplit) {
                String [] secondSplit = string.split("\n");
                for (String externalId : secondSplit) {
                    externalIds.add(externalId.trim());
                }
            }
            
            // With Replace ticked, every row is deselected before matching, so only pasted ids
            // stay selected. Without it, the existing selection is kept and matches are added to
            // it.
            boolean replace = replaceCheckbox.getValue();
            
            for (String id : externalIdGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                if (replace) {
                    externalIdGrid.deselect(id);
                }
                // Only rows already in the grid can be selected; a pasted id with no matching row
                // is silently ignored. Matching is exact and case-sensitive.
                if (externalIds.contains(id)) {
                    externalIdGrid.select(id);
                }
            }
            
            // The dialog closes only when parsing produced at least one entry, whether or not any
            // of them matched a row.
            return externalIds.size() > 0;
        }
    }
    
    
    /**
     * Multi-select, editable grid with one row per trigger router. The selected rows are the links
     * the grouplet should have, and each row's Applied When value is editable inline.
     */
    class SelectTableRoutingDialog extends BaseDialog {
        private static final long serialVersionUID = 1L;
        
        private final Grid<TriggerRouterGrouplet> routingGrid;
        private final Grouplet grouplet;
        /**
         * Built by loadRouting and reused by the save listener, so edited row objects stay the
         * same instances across a reload of the items.
         */
        private List<TriggerRouterGrouplet> allRoutingLinks;
        
        public SelectTableRoutingDialog(Grouplet grouplet, ConsoleController controller) {
            super(controller, "Select Table Routing Links");
            this.grouplet = grouplet;
            setHeight("549px");
            setWidth("800px");
            setResizable(true);
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            
            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setClassName("dialog-content");
            addAndExpand(layout);
            
            HorizontalLayout topLayout = new HorizontalLayout();
            
            Span descriptionSpan = new Span(controller.getMessage("Please select the table routing that should be linked to the %s grouplet.", grouplet.getGroupletId()));
            descriptionSpan.setWidth("90%");
            topLayout.add(descriptionSpan);
            topLayout.addAndExpand(new Span());
            
            // The toggler lives in this dialog's header and controls only the routing grid's
            // columns. Catalog and Schema start hidden.
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            topLayout.add(columnVisibilityToggler);
            topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            
            layout.add(topLayout);
            
            routingGrid = new Grid<>();
            routingGrid.setWidthFull();
            routingGrid.setHeight("128px");
            routingGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // clicking a cell selects only the clicked row
            routingGrid.addItemClickListener((Serializable & ComponentEventListener<ItemClickEvent<TriggerRouterGrouplet>>)event -> {
                if (event.getColumn() != null) {
                    routingGrid.deselectAll();
                    routingGrid.select(event.getItem());
                }
            });
            
            // The binder connects the grid editor to a single field, the Applied When select, so
            // that is the only editable column.
            Binder<TriggerRouterGrouplet> binder = new Binder<>();
            routingGrid.getEditor().setBinder(binder);
            
            columnVisibilityToggler.addColumn(routingGrid.addColumn(((Serializable & ValueProvider<TriggerRouterGrouplet, String>) triggerRouterGrouplet -> {
                // Each cell calls findTriggerRouter, which fetches the full trigger-router list
                // from the service and scans it. Every catalog, schema and table cell therefore
                // does its own lookup, and it shows an empty string when no pair matches.
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) { 
                    return triggerRouter.getTrigger().getSourceCatalogName();
                }    
                return "";
            })).setHeader("Catalog"), "Catalog").setVisible(false);
            
            columnVisibilityToggler.addColumn(routingGrid.addColumn(((Serializable & ValueProvider<TriggerRouterGrouplet, String>) triggerRouterGrouplet -> {
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceSchemaName();
                }    
                return "";
            })).setHeader("Schema"), "Schema").setVisible(false);
            
            columnVisibilityToggler.addColumn(routingGrid.addColumn(((Serializable & ValueProvider<TriggerRouterGrouplet, String>) triggerRouterGrouplet -> {
                TriggerRouter triggerRouter = findTriggerRouter(triggerRouterGrouplet);
                if (triggerRouter != null) {
                    return triggerRouter.getTrigger().getSourceTableName();
                }    
                return "";
            })).setHeader("Table"), "Table");
            
            columnVisibilityToggler.addColumn(routingGrid.addColumn(((Serializable & ValueProvider<TriggerRouterGrouplet, String>) triggerRouterGrouplet -> {
                return triggerRouterGrouplet.getTriggerId();
            })).setHeader("Capture Id"), "Capture Id");
            
            columnVisibilityToggler.addColumn(routingGrid.addColumn(((Serializable & ValueProvider<TriggerRouterGrouplet, String>) triggerRouterGrouplet -> {
                return triggerRouterGrouplet.getRouterId();
            })).setHeader("Router Id"), "Router Id");
            
            // Order of choices in the editor: Both, Source, Target.
            List<AppliesWhen> appliesWhenList = new ArrayList<>();
            appliesWhenList.add(AppliesWhen.B);
            appliesWhenList.add(AppliesWhen.S);
            appliesWhenList.add(AppliesWhen.T);
            Select<AppliesWhen> appliesWhen = new Select<AppliesWhen>();
            appliesWhen.setItems(appliesWhenList);
            appliesWhen.setItemLabelGenerator((Serializable & ItemLabelGenerator<AppliesWhen>)item -> {
                switch (item) {
                case B:
                    return "Both";
                case T:
                    return "Target";
                case S:
                    return "Source";
                default:
                    return "";
                }                                
            });
            // Empty selection is turned off so the editor cannot clear the value. The display
            // column switches on this value for every row.
            appliesWhen.setEmptySelectionAllowed(false);
            appliesWhen.setWidth("110px");
            // The setter writes the chosen value straight into the row object, which is one of the
            // instances in allRoutingLinks that applyRouting later saves.
            binder.forField(appliesWhen).bind(((Serializable & ValueProvider<TriggerRouterGrouplet, TriggerRouterGrouplet.AppliesWhen>) item -> item.getAppliesWhen()), ((Serializable & Setter<TriggerRouterGrouplet,TriggerRouterGrouplet.AppliesWhen>)(item, value) -> item.setAppliesWhen(value)));
            columnVisibilityToggler.addColumn(routingGrid
                    .addColumn(((Serializable & ValueProvider<TriggerRouterGrouplet, String>) triggerRouterGrouplet -> {
                        switch (triggerRouterGrouplet.getAppliesWhen()) {
                        case B:
                            return "Both";
                        case S:
                            return "Source";
                        case T:
                            return "Target";
                        default:
                            return "";
                        }
                    }))
                    .setEditorComponent(appliesWhen)
                    .setHeader("Applied When")
                    .setWidth("142px"), "Applied When");
            
            // Applies to every column added above, including the hidden ones.
            for (Grid.Column<TriggerRouterGrouplet> column : routingGrid.getColumns()) {
                column.setResizable(true);
            }
            
            // resetting the items after an edit drops the selection, so restore it
            routingGrid.getEditor().addSaveListener((Serializable & EditorSaveListener<TriggerRouterGrouplet>)event -> {
                // The selection is read before setItems replaces the items, and then reapplied to
                // the same objects from allRoutingLinks.
                Set<TriggerRouterGrouplet> selectedTriggerRouterGrouplets = routingGrid.getSelectedItems();
                routingGrid.setItems(allRoutingLinks);
                for (TriggerRouterGrouplet triggerRouterGrouplet : selectedTriggerRouterGrouplets) {
                    routingGrid.select(triggerRouterGrouplet);
                }
            });
            
            CommonUiUtils.configureEditor(routingGrid);
            
            // Runs after all columns and the editor are configured, so the first render already
            // has rows and selection.
            loadRouting();
            
            layout.add(routingGrid);
            
            Button selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.getStyle().set("margin-right", "16px");
            selectAllLink.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
               for (TriggerRouterGrouplet triggerRouterGrouplet : routingGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                   routingGrid.select(triggerRouterGrouplet);
               }
            });
            
            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.getStyle().set("margin-right", "auto");
            selectNoneLink.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                routingGrid.deselectAll();
            });
            
            Button cancelButton = new Button(controller.getMessage("Cancel"), ((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                close();
            }));
            cancelButton.addClickShortcut(Key.ESCAPE);
            
            Button applyButton = ButtonFactory.createPrimaryButton(controller.getMessage("Apply"), ((Serializable & ComponentEventListener<ClickEvent<Button>>)componentEvent -> {
                if (applyRouting()) {
                    close();
                }
                
            }));
            // Unlike the external-id dialog, there is no upload button here.
            getFooter().add(selectAllLink, selectNoneLink, cancelButton, applyButton);
        }

        /**
         * Acts only on rows in the grid. Deletion is requested for every unselected row, whether
         * or not it was linked before, and every selected row is saved with its current Applied
         * When value. It always returns true, so Apply closes the dialog.
         */
        protected boolean applyRouting() {
            IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
            // Membership is tested against the selected set, so row objects must be the same
            // instances the grid was given.
            for (TriggerRouterGrouplet triggerRouterGrouplet : routingGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                if (!routingGrid.getSelectedItems().contains(triggerRouterGrouplet)) {
                    groupletService.deleteTriggerRouterGrouplet(grouplet, triggerRouterGrouplet);
                }
            }
            
            for (TriggerRouterGrouplet triggerRouterGrouplet : routingGrid.getSelectedItems()) {
                groupletService.saveTriggerRouterGrouplet(grouplet, triggerRouterGrouplet);
            }
            
            // Same event and refresh as the external-id dialog, so the Table Routing count column
            // updates.
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Grouplet Modified", nodeId, nodeId, null, grouplet.getGroupletId()));
            
            GroupletEditPanel.this.onRefresh();
            
            return true;
        }
        
        /**
         * Matches on both trigger id and router id and returns the grouplet's own stored object,
         * so its Applied When value is kept; it returns null when that pair is not linked.
         */
        protected TriggerRouterGrouplet findSelectedLink(TriggerRouter triggerRouter, List<TriggerRouterGrouplet> selectedLinks) {
            for (TriggerRouterGrouplet triggerRouterGrouplet : selectedLinks) {
                if (triggerRouterGrouplet.getTriggerId().equals(triggerRouter.getTrigger().getTriggerId()) && triggerRouterGrouplet.getRouterId().equals(triggerRouter.getRouter().getRouterId())) {
                    return triggerRouterGrouplet;
                }
            }
            
            return null;
        }

        /**
         * Reverse lookup used by the display columns. It re-fetches the trigger routers on every
         * call and returns the first pair with equal ids, or null.
         */
        protected TriggerRouter findTriggerRouter(TriggerRouterGrouplet triggerRouterGrouplet) {
            for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false)) {
                if (triggerRouter.getTriggerId().equals(triggerRouterGrouplet.getTriggerId()) && triggerRouter.getRouterId().equals(triggerRouterGrouplet.getRouterId())) {
                    return triggerRouter;
                }
            }
            return null;
        }
        
        /**
         * Builds one row per trigger router: an existing link is reused and preselected, and any
         * other pair gets a new unselected row that defaults to Both. Links whose pair has no
         * trigger router get no row, so applyRouting neither deletes nor saves them.
         */
        protected void loadRouting() {
            List<TriggerRouter> triggerRouters = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
            
            List<TriggerRouterGrouplet> selectedLinks = grouplet.getTriggerRouterGrouplets();
            
            allRoutingLinks = new ArrayList<>();
            
            List<TriggerRouterGrouplet> selectedTriggerRouterGrouplets = new ArrayList<>();
            
            for (TriggerRouter triggerRouter : triggerRouters) {
                TriggerRouterGrouplet triggerRouterGrouplet = findSelectedLink(triggerRouter, selectedLinks);
                if (triggerRouterGrouplet == null) {
                    triggerRouterGrouplet = new TriggerRouterGrouplet();
                    triggerRouterGrouplet.setTriggerId(triggerRouter.getTrigger().getTriggerId());
                    triggerRouterGrouplet.setRouterId(triggerRouter.getRouter().getRouterId());
                    triggerRouterGrouplet.setAppliesWhen(AppliesWhen.B);
                } else {
                    selectedTriggerRouterGrouplets.add(triggerRouterGrouplet);
                }
                allRoutingLinks.add(triggerRouterGrouplet);                
            }
            
            // The items are set before selecting, and the same list is reused by the save listener
            // so the selection can be restored after edits.
            routingGrid.setItems(allRoutingLinks);
            
            for (TriggerRouterGrouplet triggerRouterGrouplet : selectedTriggerRouterGrouplets) {
                routingGrid.select(triggerRouterGrouplet);
            }  
        }
    }

}
