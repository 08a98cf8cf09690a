/*
 * Builds and runs the Vaadin edit form for routers, covering one new router, one existing router,
 * or several existing routers edited together in bulk mode. initFields creates the fields and
 * binds them by property name to a Router binder. The target catalog, schema and table appear
 * either as free text or, when remote metadata is available, as selects; these lists reload in a
 * chain when the group link, catalog or schema changes. save writes the bound values back and
 * passes routers to the trigger-router service, and bulk saves copy only the ticked fields.
 * Focusing the expression area opens an editor dialog chosen by router type, and the dialog's
 * apply writes its result back into that area.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.editor.EditorSaveListener;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializablePredicate;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SyntaxParsingException;
import org.norsator.symmetric.model.ColumnMatchExpression;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.JavaDataRouter;
import org.norsator.symmetric.route.LookupTableDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;

import com.norsator.symmetric.console.ui.common.AceCompletionProvider;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CodeEditorPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.FormDialog;
import com.norsator.symmetric.console.ui.common.VariableMenuDialog;
import com.norsator.symmetric.console.ui.common.VariableMenuField;

/**
 * Edit form for Router items. The inherited itemSet holds the routers being edited, newItemFlag
 * marks creation and isBulk marks editing several routers at once. Together these flags decide
 * which fields exist, which are required, and which save path runs.
 */
public class RouterForm extends AbstractEditForm<Router> {

    private static final long serialVersionUID = 1L;
    
    /**
     * Router type chooser. The expression opener reads it to pick a dialog, and typeHasExpression
     * uses its value to show or hide the expression field.
     */
    Select<String> routerType;
    
    /**
     * The target catalog and target schema are each held either as a select or as a text field.
     * initFields creates one of each pair, so the other may stay null, which is why the code that
     * touches them checks for null first.
     */
    Select<String> routerTargetCatalog;
    TextField targetCatalogName;
    Select<String> routerTargetSchema;
    TextField targetSchemaName;
    /**
     * Target table select. Only loadTargetTables creates it, and that method also runs from the
     * group link, catalog and schema listeners, so the select can exist even when the table field
     * is not on the form.
     */
    Select<String> routerTargetTable;
    
    /**
     * Group link select. The target node group id of its value names the node group whose
     * catalogs, schemas and tables are fetched.
     */
    Select<NodeGroupLink> nodeGroupLink;
    
    /**
     * Router id as it was loaded, set only for a single existing router. save compares it with the
     * edited id to choose a rename over a plain save.
     */
    String originalId;
    
    public RouterForm(ConsoleController controller,
            Set<Router> itemSet,
            boolean newItemFlag,
            boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }
    
    /* (non-Javadoc)
     * @see com.norsator.symmetric.console.impl.AbstractEditForm#initFields()
     */
    @Override
    public void initFields() {
        
        // Taken from the loaded router before any binding, so later edits to the id field cannot
        // change it.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getRouterId();
        }
        
        // This binder binds by property name, so each bind string below must match a Router
        // property, and each field's id is what saveFieldsToRouter and getOrderedFieldIds look up.
        binder = new Binder<>(Router.class);

        TextField routerId = new TextField();
        routerId.setId("routerId");
        routerId.setClassName("input-long");
        // The intersection cast makes the lambda Serializable so it can be kept with the
        // component. In bulk mode a blank id passes, because bulk saves copy only ticked fields
        // and never write the binder into the routers.
        binder.forField(routerId)
            .withValidator((SerializablePredicate<String> & Serializable)value -> 
                !StringUtils.isBlank(value) || isBulk,
                controller.getMessage("%s is required.", "Router Id"))
            .bind("routerId");
        // The required marker is hidden in bulk mode, matching the validator, which lets a blank
        // value through there.
        routerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Router Id")));
        
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        nodeGroupLink = new Select<>();
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        // A missing group link fails validation only outside bulk mode.
        binder.forField(nodeGroupLink).withValidator(
                (SerializablePredicate<NodeGroupLink> & Serializable)value -> value != null || isBulk,
                controller.getMessage("%s is required.", "Group Link")).bind("nodeGroupLink");
        // A group link change refetches catalogs, then schemas, then tables. The order matters
        // because each lookup reads the selection made by the one before it.
        nodeGroupLink.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<?>> & Serializable)event -> {
            loadTargetCatalogs(getTargetCatalogs());
            loadTargetSchemas(getTargetSchemas());
            loadTargetTables(getTargetTables());
        });
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);            
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        IRouterService routerService = controller.getSymmetricEngine().getRouterService();
        // Only routers whose isConfigurable returns true are offered, sorted by name. For example,
        // configurable keys "default", "column" and "bsh" give the list bsh, column, default.
        Map<String, IDataRouter> routerMap = routerService.getRouters();
        List<String> routerList = new ArrayList<>();
        for (String routerType : routerMap.keySet()) {
            if (routerMap.get(routerType).isConfigurable()) {
                routerList.add(routerType);
            }
        }
        Collections.sort(routerList);
        routerType = new Select<>();
        routerType.setItems(routerList);
        routerType.setId("routerType");
        formatComboBox(routerType);
        binder.forField(routerType)
            .withValidator((SerializablePredicate<String> & Serializable)value -> value != null || isBulk,
                    controller.getMessage("%s is required.", "Router Type"))
            .bind("routerType");
        routerType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerType, controller.getMessage("Router Type")));
        
        TextArea routerExpression = new TextArea();
        routerExpression.setId("routerExpression"); 
        routerExpression.setWidth("40em");
        routerExpression.setHeight("124px");

        // Any existing item, including a bulk set, hands the opener the id of the first router in
        // itemSet. Column names are shown only for a single existing router.
        ExpressionDialogOpener listener = new ExpressionDialogOpener(
                routerExpression,
                !newItemFlag ? itemSet.iterator().next().getRouterId() : null,
                !isBulk && !newItemFlag);
        routerExpression.addFocusListener(listener.getFocusListener());
        routerExpression.addBlurListener(listener.getBlurListener());

        // New routers always show the expression area. A single existing router shows it only when
        // its stored type takes an expression, and bulk edits of existing routers hide it.
        routerExpression.setVisible(newItemFlag ||
                !isBulk && typeHasExpression(itemSet.iterator().next().getRouterType()));
        routerExpression.setRequiredIndicatorVisible(true);

        // An empty value passes in bulk mode or while the area is hidden, so router types without
        // an expression are not blocked by this check.
        binder.forField(routerExpression)
            .withValidator((SerializablePredicate<String> & Serializable)value -> 
                    !value.isEmpty() || isBulk || !routerExpression.isVisible(), 
                    controller.getMessage("%s is required.", "Router Expression"))
            .bind("routerExpression");
        final FormField routerExpressionField = new FormField(routerExpression, controller.getMessage("Router Expression"));
        fieldList.add(routerExpressionField);
        
        // Choosing a type without an expression also clears the text, so a stale expression is not
        // saved with the new type.
        routerType.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable)event -> {
            if (typeHasExpression(event.getValue())) {
                routerExpressionField.setVisible(true);
            } else {
                routerExpression.clear();
                routerExpressionField.setVisible(false);
            }
        });

        Checkbox useSourceCatalogSchema = new Checkbox();
        useSourceCatalogSchema.setId("useSourceCatalogSchema");
        binder.forField(useSourceCatalogSchema)
            .bind("useSourceCatalogSchema");
        // The listener is registered only outside bulk mode. Ticking the box clears and disables
        // whichever catalog and schema controls exist; unticking re-enables them but does not
        // bring back the cleared values.
        if (!isBulk) {
            useSourceCatalogSchema.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<Boolean>> & Serializable)event -> {
                boolean enabled = event.getValue();
                if (routerTargetCatalog != null) {
                    if (enabled) {
                        routerTargetCatalog.clear();
                    }
                    routerTargetCatalog.setEnabled(!enabled);
                }
                if (targetCatalogName != null) {
                    if (enabled) {
                        targetCatalogName.clear();
                    }
                    targetCatalogName.setEnabled(!enabled);
                }
                if (routerTargetSchema != null) {
                    if (enabled) {
                        routerTargetSchema.clear();
                    }
                    routerTargetSchema.setEnabled(!enabled);
                }
                if (targetSchemaName != null) {
                    if (enabled) {
                        targetSchemaName.clear();
                    }
                    targetSchemaName.setEnabled(!enabled);
                }
            });
        }
        fieldList.add(new FormField(useSourceCatalogSchema, controller.getMessage("Use Source Catalog/Schema")));

        // getTargetCatalogs returns null when remote metadata is off or the lookup fails, and a
        // free-text field is used in that case; otherwise a select is filled from the list. Both
        // forms get the id targetCatalogName, so saving and field ordering treat them alike.
        List<String> catalogs = getTargetCatalogs();
        if (isBulk || catalogs == null) {
            targetCatalogName = new TextField();
            targetCatalogName.setId("targetCatalogName");
            targetCatalogName.setClassName("input-long");
            binder.forField(targetCatalogName).bind("targetCatalogName");
            fieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));
        } else {
            loadTargetCatalogs(catalogs);
            routerTargetCatalog.setId("targetCatalogName");
            binder.forField(routerTargetCatalog)
            .bind("targetCatalogName");
            fieldList.add(new FormField(routerTargetCatalog, controller.getMessage("Target Catalog")));
        }

        List<String> schemas = getTargetSchemas();
        // Because && binds tighter than ||, this reads isBulk || (catalogs == null && schemas ==
        // null). With a catalog list but no schema list, for instance before any catalog is
        // chosen, the schema select is used and offers only the blank choice.
        if (isBulk || catalogs == null && schemas == null) {
            targetSchemaName = new TextField();
            targetSchemaName.setId("targetSchemaName");
            targetSchemaName.setClassName("input-long");
            binder.forField(targetSchemaName).bind("targetSchemaName");
            fieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));
        } else {
            loadTargetSchemas(schemas);
            routerTargetSchema.setId("targetSchemaName");
            binder.forField(routerTargetSchema)
            .bind("targetSchemaName");
            fieldList.add(new FormField(routerTargetSchema, controller.getMessage("Target Schema")));
        }
        
        // Holds the fields shown in the advanced section. It is rebuilt on every initFields call.
        advancedFieldList = new ArrayList<FormField>();
        // The target table field is offered only when editing existing routers that all already
        // have a non-blank target table. New routers never get it.
        if (!newItemFlag && !itemSet.stream().anyMatch(router -> StringUtils.isBlank(router.getTargetTableName()))) {
            Icon warningIcon = new Icon(VaadinIcon.WARNING);
            warningIcon.setColor("orange");
            // Clicking the warning icon shows the notice. The form's cancel shortcut is off while
            // the notice is open and comes back when it closes.
            warningIcon.addClickListener((ComponentEventListener<ClickEvent<Icon>>&Serializable)event -> 
                CommonUiUtils.notify(controller.getMessage("The \"Target Table\" field is deprecated and " +
                        "will be removed in the future. Use a table transform to rename the table " +
                        "instead."), opened -> formListener.getFormLayout().enableCancelShortcut(!opened)));
            
            List<String> tables = getTargetTables();
            // Same precedence as above: free text is used in bulk mode or when all three lookups
            // returned null; otherwise the table select is used.
            if (isBulk || catalogs == null && schemas == null && tables == null) {
                TextField targetTableName = new TextField();
                targetTableName.setId("targetTableName");
                targetTableName.setClassName("input-long");
                    // In bulk mode the text field is indented 16 pixels.
                    if (isBulk) {
                        targetTableName.getStyle().set("padding-left", "16px");
                    }
                binder.forField(targetTableName).bind("targetTableName");
                advancedFieldList.add(new FormField(targetTableName, controller.getMessage("Target Table"), warningIcon));
            } else {
                loadTargetTables(tables);
                routerTargetTable.setId("targetTableName");
                binder.forField(routerTargetTable).bind("targetTableName");
                advancedFieldList.add(new FormField(routerTargetTable, controller.getMessage("Target Table"), warningIcon));
            }
        }
        
        // The three sync checkboxes are visible only in bulk mode. They are still bound in single
        // mode, so a single save writes their loaded values back unchanged.
        Checkbox syncOnUpdate = new Checkbox();
        syncOnUpdate.setId("syncOnUpdate");
        binder.forField(syncOnUpdate).bind("syncOnUpdate");
        syncOnUpdate.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnUpdate, controller.getMessage("Sync on Update")));
        
        Checkbox syncOnInsert = new Checkbox();
        syncOnInsert.setId("syncOnInsert");
        binder.forField(syncOnInsert).bind("syncOnInsert");
        syncOnInsert.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnInsert, controller.getMessage("Sync on Insert")));
        
        Checkbox syncOnDelete = new Checkbox();
        syncOnDelete.setId("syncOnDelete");
        binder.forField(syncOnDelete).bind("syncOnDelete");
        syncOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDelete, controller.getMessage("Sync on Delete")));

    }
    
    /**
     * Some routers don't require an expression to be valid
     */
    protected boolean typeHasExpression(String type) {
        // Returns false only for audit, csv, default, tps and dbf. Any other name, including null,
        // counts as taking an expression: "column" gives true and "csv" gives false.
        return !"audit".equals(type) &&
            !"csv".equals(type) &&
            !"default".equals(type) &&
            !"tps".equals(type) &&
            !"dbf".equals(type);
    }
    
    /**
     * Returns null, not an empty list, when console.remote.meta.data is off, and initFields reads
     * null as "no metadata, use free text".
     */
    protected List<String> getTargetCatalogs() {
        List<String> catalogList = null;
        try {
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                return catalogList;
            }
            // With no group link selected, link is null and the next call throws. The catch turns
            // that, and any lookup failure, into null.
            NodeGroupLink link = nodeGroupLink.getValue();
            catalogList = controller.getCatalogs(link.getTargetNodeGroupId());
            // Null names are dropped so the select never holds a null item.
            catalogList.removeIf(Objects::isNull);
        } catch (Exception ex) {
            return null;
        }
        return catalogList;
    }

    /**
     * Schemas depend on the chosen catalog. Without a catalog select or a catalog value there is
     * nothing to look up, and null comes back.
     */
    protected List<String> getTargetSchemas() {
        List<String> schemaList = null;
        try {
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                return schemaList;
            }
            if (routerTargetCatalog == null || routerTargetCatalog.getValue() == null) {
                return schemaList;
            }
            NodeGroupLink link = nodeGroupLink.getValue();
            schemaList = controller.getSchemas(link.getTargetNodeGroupId(), 
                    routerTargetCatalog.getValue());
            schemaList.removeIf(Objects::isNull);
        } catch (Exception ex) {
            return null;
        }
        return schemaList;
    }

    /**
     * Tables need both a catalog value and a schema value; if either select is missing or empty,
     * null comes back.
     */
    protected List<String> getTargetTables() {
        List<String> tableList = null;
        try {
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                return tableList;
            }
            if (routerTargetCatalog == null || routerTargetCatalog.getValue() == null ||
                routerTargetSchema == null || routerTargetSchema.getValue() == null) {
                return tableList;
            }
            NodeGroupLink link = nodeGroupLink.getValue();
            tableList = controller.getTables(link.getTargetNodeGroupId(), 
                    routerTargetCatalog.getValue(),
                    routerTargetSchema.getValue());
            tableList.removeIf(Objects::isNull);
        } catch (Exception ex) {
            return null;
        }
        return tableList;
    }

    /**
     * Creates the select on first use and reuses it afterwards, and turns a null list into an
     * empty one. A blank entry goes in at index 0 of the list passed in, so ["main", "temp"]
     * becomes ["", "main", "temp"] and the user can pick no catalog.
     */
    protected void loadTargetCatalogs(List<String> catalogs) {
        if (routerTargetCatalog == null) {
            routerTargetCatalog = new Select<>();  
        }
        if (catalogs == null) {
            catalogs = new ArrayList<>();
        }
        catalogs.add(0, "");
        // A catalog change refreshes schemas first and then tables, since the table lookup reads
        // the schema selection.
        routerTargetCatalog.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<?>> & Serializable)event -> {
            loadTargetSchemas(getTargetSchemas());
            loadTargetTables(getTargetTables());
        });
        routerTargetCatalog.setItems(catalogs);
    }

    /**
     * Same pattern as loadTargetCatalogs, applied to the schema select.
     */
    protected void loadTargetSchemas(List<String> schemas) {
        if (routerTargetSchema == null) {
            routerTargetSchema = new Select<>();  
        }
        if (schemas == null) {
            schemas = new ArrayList<>();
        }
        schemas.add(0, "");
        // A schema change refreshes only the table list.
        routerTargetSchema.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<?>> & Serializable)event -> { 
            loadTargetTables(getTargetTables());
        });
        routerTargetSchema.setItems(schemas);
    }

    /**
     * Same pattern as the other loaders, but no listener is added because nothing reads the table
     * choice.
     */
    protected void loadTargetTables(List<String> tables) {
        if (routerTargetTable == null) {
            routerTargetTable = new Select<>();  
        }
        if (tables == null) {
            tables = new ArrayList<>();
        }
        tables.add(0, "");
        routerTargetTable.setItems(tables);
    }

    @Override
    protected void generateNewItem() {
        // A new router starts with an empty id, creation and update times set to now, and the
        // current console user as last updater.
        Router router = new Router();
        router.setRouterId("");
        router.setCreateTime(new Date());
        router.setLastUpdateTime(new Date());
        router.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newItem = router;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written or saved unless every binder validator passes. If one fails the
        // method returns false and the form stays as it is.
        if (binder.validate().isOk()) {
            ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
            if (!isBulk) {
                Router router = null;
                if (!newItemFlag) {
                    try {
                        // Save as copy writes the form into a separate Router, generated on first
                        // use, so the loaded router stays unchanged.
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    if (saveAsCopy) {
                        router = newItem;
                    } else {
                        router = itemSet.iterator().next();
                    }
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    router.setLastUpdateTime(new Date());
                    // A copy goes through saveRouterAsCopy, and an id that differs from originalId
                    // goes through renameRouter with the old id; anything else is a plain save.
                    // For example, loaded "r1" edited to "r2" calls renameRouter("r1", router).
                    if (saveAsCopy) {
                        triggerRouterService.saveRouterAsCopy(router);
                    } else if(originalId != null && !originalId.equals(router.getRouterId())){
                        triggerRouterService.renameRouter(originalId, router);
                    } else {
                        triggerRouterService.saveRouter(router);
                    }
                } else {
                    try {
                        // New routers write into the item made by generateNewItem.
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    router = newItem;
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    router.setLastUpdateTime(new Date());
                    triggerRouterService.saveRouter(router);
                }
                // The label depends only on newItemFlag, so a copy of an existing router is logged
                // as "Router Modified" with the copy's id.
                addEvent(newItemFlag ? "Router Created" : "Router Modified", router.getRouterId());
            } else {
                // The bulk path skips the binder. Each router receives only the ticked main and
                // advanced fields, then fresh update stamps, and is saved one at a time.
                for (Router router : itemSet) {
                    saveFieldsToRouter(fieldList, router);
                    saveFieldsToRouter(advancedFieldList, router);
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    router.setLastUpdateTime(new Date());
                    triggerRouterService.saveRouter(router);
                }
                // One event records the whole set of edited router ids.
                addEvent("Router Modified", itemSet.stream().map(Router::getRouterId).collect(Collectors.toSet()));
            }
            // The listener may be null; when present it is told once, after all saves finish.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Copies into the router each field whose FormField has a checkbox that is ticked, choosing
     * the setter by the component id given in initFields. Fields with no checkbox, no id or an id
     * not listed below are skipped. The select and text forms of catalog, schema and table share
     * ids, so either form reaches the same setter.
     */
    @SuppressWarnings("unchecked")
    private void saveFieldsToRouter(List<FormField> fields, Router router) {

        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            // The id is read from Component, so fields that are not components are passed over.
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                switch (((Component)field).getId().orElse("")) {
                case "nodeGroupLink":
                    router.setNodeGroupLink((NodeGroupLink)field.getValue());
                    break;
                case "routerType":
                    router.setRouterType((String)field.getValue());
                    break;
                case "routerExpression":
                   router.setRouterExpression((String)field.getValue());
                   break;
                case "useSourceCatalogSchema":
                    router.setUseSourceCatalogSchema((Boolean)field.getValue());
                    break;
                case "targetCatalogName":
                    router.setTargetCatalogName((String)field.getValue());
                    break;
                case "targetSchemaName":
                    router.setTargetSchemaName((String)field.getValue());
                    break;
                case "targetTableName":
                    router.setTargetTableName((String)field.getValue());
                    break;
                case "syncOnUpdate":
                    router.setSyncOnUpdate((Boolean)field.getValue());
                    break;
                case "syncOnInsert":
                    router.setSyncOnInsert((Boolean)field.getValue());
                    break;
                case "syncOnDelete":
                    router.setSyncOnDelete((Boolean)field.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Deletes every router in itemSet, then records one event with the set of their ids and tells
     * the listener, if any.
     */
    @Override
    public void delete() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        for (Router router : itemSet) {
            triggerRouterService.deleteRouter(router);
        }
        addEvent("Router Deleted", itemSet.stream().map(Router::getRouterId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }
    
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("routerId");
        orderedFields.add("nodeGroupLink");
        orderedFields.add("routerType");
        orderedFields.add("routerExpression");
        if (isBulk) {
            orderedFields.add("syncOnUpdate");
            orderedFields.add("syncOnInsert");
            orderedFields.add("syncOnDelete");
        } else {
            orderedFields.add("useSourceCatalogSchema");
        }
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        if (isBulk) {
            orderedFields.add("useSourceCatalogSchema");
        }
        orderedFields.add("targetTableName");
        if (!isBulk) {
            orderedFields.add("syncOnUpdate");
            orderedFields.add("syncOnInsert");
            orderedFields.add("syncOnDelete");
        }
        return orderedFields;
    }
    
    @Override
    public String getKeyId() {
        return "routerId";
    }

    @Override
    public String getHelpSectionName() {
        // Names the help section linked to this form.
        return "_routers";
    }
    
    
    //---------------------------------------------------------------------
    //      Expression dialog classes
    //---------------------------------------------------------------------
    class ExpressionDialogOpener {
        /**
         * Both listeners are built once in the constructor, and initFields attaches them to the
         * expression area.
         */
        ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> focusListener;
        ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> blurListener;
        
        TextArea field;
        Dialog dialog;
        /**
         * Set when a dialog is opened, and cleared on blur only once no dialog is open, so focus
         * returning to the area while a dialog is showing does not open a second one.
         */
        boolean showing = false;
        String routerId;
        boolean showColumnNames;
        
        public ExpressionDialogOpener(TextArea field, String routerId, boolean showColumnNames) {
            this.field = field;
            this.routerId = routerId;
            this.showColumnNames = showColumnNames;
            // The dialog is chosen by the router type selected at focus time: column, bsh, java,
            // lookuptable or subselect. For any other type no new dialog is built and the area
            // stays plain text.
            focusListener = (ComponentEventListener<FocusNotifier.FocusEvent<TextArea>>&Serializable)event -> {
                if (!showing) {
                    String type = routerType.getValue();
                    if ("column".equals(type)) {
                        showing = true;
                        dialog = new ColumnExpressionDialog(field);
                    } else if ("bsh".equals(type)) {
                        showing = true;
                        // The Bean Shell and subselect types use the shared variable-menu dialogs
                        // and pass through the router id and the showColumnNames flag.
                        dialog = new VariableMenuField("Configure Bean Shell Router Expression",
                                "The Bean Shell router uses the Bean Shell scripting language " + 
                                        "to determine if and where data should be routed.",
                                    field, 
                                    controller, 
                                    routerId, 
                                    showColumnNames);
                    } else if ("java".equals(type)) {
                        showing = true;
                        dialog = new JavaExpressionDialog(field);
                    } else if ("lookuptable".equals(type)) {
                        showing = true;
                        dialog = new LookupTableExpressionDialog(field);
                    } else if ("subselect".equals(type)) {
                        showing = true;
                        dialog = new VariableMenuDialog("Configure Subselect Router Expression",
                                "select c.node_id from sym_node c " + 
                                        "where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and",
                                    field, 
                                    controller, 
                                    routerId, 
                                    showColumnNames);
                    }
                    
                    // Opens the dialog held by the opener, if one has been built.
                    if (dialog != null) {
                        dialog.open();
                    }
                }
            };
            // When blur happens while the dialog is open, showing stays set, so the area cannot
            // reopen a dialog until that one is closed.
            blurListener = (ComponentEventListener<BlurNotifier.BlurEvent<TextArea>>&Serializable)event -> {
                if (dialog == null || !dialog.isOpened()) {
                    showing = false;
                }
            };
        }

        public ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> getFocusListener() {
            return focusListener;
        }

        public ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> getBlurListener() {
            return blurListener;
        }
    }
    
    /**
     * Dialog that edits a Java router body in a code editor with variable and snippet menus. Apply
     * copies the body into the form's expression area.
     */
    class JavaExpressionDialog extends FormDialog {

        private static final long serialVersionUID = 1L;
        
        private JavaCodeEditor editor;
        private TextArea field;
        private HorizontalLayout menuLayout;
        
        public JavaExpressionDialog(TextArea field) {
            super(RouterForm.this.controller, "Edit Java Router", null, false, (Object[]) null);
            setResizable(true);
            // The size arrives from the browser asynchronously. An inner window of 1400 by 900
            // pixels gives a dialog 1200 pixels wide and 800 high.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver&Serializable)details -> {
                    setWidth(details.getWindowInnerWidth() - 200 + "px");
                    setHeight(details.getWindowInnerHeight() - 100 + "px");
                });
            // editor is assigned only in addComponentsToLayout, so that method must already have
            // run by this point.
            editor.setSizeFull();
            this.field = field;
            cancelButton.setVisible(true);
            // The form's cancel shortcut is off while this dialog is open and comes back when it
            // closes.
            addOpenedChangeListener(event -> {
                RouterForm.this.formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
            });
            // An existing expression is loaded as is. An empty one starts from a template that
            // declares routeToNodes and returns it.
            String value = field.getValue();
            if (value != null && !value.isEmpty()) {
                editor.getEditor().setValue(value);
            } else if (value == null || value.isEmpty()) {
                editor.getEditor().replaceTextAtCurrentSelection("Set<String> routeToNodes = new HashSet<String>();\r\n" + 
                                                            "return routeToNodes;");
            }
            editor.focus();
            // Clicks outside the dialog do not close it, so unapplied code is not dropped by
            // accident.
            setCloseOnOutsideClick(false);
        }
        
        /**
         * Builds a Variables menu and a Snippets menu above the editor. Each menu's labels are
         * sorted, and a click inserts text at the current selection, or sets the whole value when
         * the editor is empty.
         */
        protected HorizontalLayout generateMenuLayout() {
            
            menuLayout = new HorizontalLayout();
            MenuBar variableMenu = new MenuBar();
            MenuItem builtInVariables = variableMenu.addItem(controller.getMessage("Variables"));
            builtInVariables.add(ButtonFactory.getDropdownIcon());
            // The labels map to the types of the variables available in the routeToNodes body; the
            // completion provider uses this map.
            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            builtInVariableMap.put(controller.getMessage("context - SimpleRouterContext"), SimpleRouterContext.class);
            builtInVariableMap.put(controller.getMessage("dataMetaData - DataMetaData"), DataMetaData.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("initialLoad - boolean"), Boolean.TYPE);
            builtInVariableMap.put(controller.getMessage("initialLoadSelectUsed - boolean"), Boolean.TYPE);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
            builtInVariableMap.put(controller.getMessage("nodes - Set<Node>"), Set.class);
            builtInVariableMap.put(controller.getMessage("triggerRouter - TriggerRouter"), TriggerRouter.class);
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            Collections.sort(variables);
            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>>&Serializable)event -> {
                    String text = editor.getEditor().getValue();
                    MenuItem item = event.getSource();
                    
                    // Inserts only the text before the first space, so "context -
                    // SimpleRouterContext" inserts "context".
                    String var = item.getText().substring(0, item.getText().indexOf(" "));
                    // Inserting at the selection keeps existing code; an empty editor gets the
                    // value set instead.
                    if (StringUtils.isNotEmpty(text)) {
                        editor.getEditor().replaceTextAtCurrentSelection(var);
                    } else {
                        editor.getEditor().setValue(var);
                    }
                 });
            }
            
            menuLayout.add(variableMenu);
            
            MenuBar snippetsMenu = new MenuBar();
            MenuItem snippets = snippetsMenu.addItem(controller.getMessage("Snippets"));
            snippets.add(ButtonFactory.getDropdownIcon());
            // Snippet labels are inserted verbatim as whole statements.
            Map<String, Class<?>> snippetsMap = new HashMap<>();
            snippetsMap.put(controller.getMessage("addNodeId(nodeId, routeToNodes, nodes);"), String.class);
            snippetsMap.put(controller.getMessage("Map<String, String> map = getDataMap(dataMetaData, symmetricDialect);"), String.class);
            snippetsMap.put(controller.getMessage("Map<String, Object> map = getDataObjectMap(dataMetaData, symmetricDialect, true);"), String.class);
            snippetsMap.put(controller.getMessage("toNodeIds(nodes, routeToNodes);"), String.class);
            snippetsMap.put(controller.getMessage("toExternalIds(nodes);"), String.class);
            List<String> snippetList = new ArrayList<>(snippetsMap.keySet());
            Collections.sort(snippetList);
            for (String snippet : snippetList) {
                snippets.getSubMenu().addItem(snippet, (ComponentEventListener<ClickEvent<MenuItem>>&Serializable)event -> {
                    String text = editor.getEditor().getValue();
                    MenuItem item = event.getSource();
                    
                    String var = item.getText();
                    if (StringUtils.isNotEmpty(text)) {
                        editor.getEditor().replaceTextAtCurrentSelection(var);
                    } else {
                        editor.getEditor().setValue(var);
                    }
                });
            }
            
            menuLayout.add(snippetsMenu);
            
            // Gives completion the variable names together with their types.
            editor.getEditor().addValueChangeListener(
                    new AceCompletionProvider(editor.getEditor(), builtInVariableMap));
            
            return menuLayout;
        }

        @Override
        protected void addButtonsToLeftOfCancel() {
            // Validate asks the editor to check the body without applying it.
            Button validateButton = new Button(message("Validate"), (ComponentEventListener<ClickEvent<Button>>&Serializable)event -> editor.validate());
            getFooter().add(validateButton);
        }
        
        @Override
        protected boolean apply() {
            // A blank body returns false, which keeps the dialog open and leaves the form field
            // unchanged.
            String value = editor.getValue();
            if (StringUtils.isNotBlank(value)) {
                field.setValue(value);
                return super.apply();
            }
            return false;
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            // Created here, and read afterwards by the constructor and by generateMenuLayout.
            editor = new JavaCodeEditor();
            editor.setWidthFull();
            editor.setHeight("600px");
            editor.setWidth("600px");
            fieldLayout.add(new Span(controller.getMessage("The specified Java code will be used to make routing decisions.")));
            fieldLayout.addAndExpand(generateMenuLayout());
            fieldLayout.addAndExpand(editor);
        }
        
        
        /**
         * Code editor whose compile check wraps the body in a JavaDataRouter subclass, so errors
         * are reported against the routeToNodes method.
         */
        class JavaCodeEditor extends CodeEditorPanel {

            private static final long serialVersionUID = 1L;

            public JavaCodeEditor() {
                // Picks the routeToNodes method from JavaDataRouter's public methods; if more than
                // one matches, the last one seen wins.
                Method[] methods = JavaDataRouter.class.getMethods();
                setInterfaceClasses(IDataRouter.class);
                for (Method method : methods) {
                    if (method.getName().equals("routeToNodes")) {
                        setMethod(method);
                    }
                }
            }

            @Override
            protected void compile() throws Exception {
                // Wraps the body as the routeToNodes method of a JavaDataRouter subclass, so
                // context, dataMetaData, nodes, initialLoad, initialLoadSelectUsed and
                // triggerRouter are in scope. Any compile failure propagates as the thrown
                // exception.
                JavaExpressionDialog.this.controller.getSymmetricEngine().getExtensionService().getCompiledClass(
                        "import org.norsator.symmetric.route.*;\n" + 
                                "import org.norsator.symmetric.model.*;\n" + 
                                "import org.norsator.symmetric.service.*;\n" + 
                                "import java.util.*;\n" + 
                                "public class JavaDataRouterExt extends JavaDataRouter { \n" + 
                                "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n" + 
                                "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n\n" + getValue() + "\n\n   }\n}\n");
            }

            @Override
            protected int countHeaderLines() {
                // This text must stay identical to the prefix built in compile. split drops
                // trailing empty strings, so the two final newlines add nothing and the method
                // returns 7.
                String header = "import org.norsator.symmetric.route.*;\n" + 
                        "import org.norsator.symmetric.model.*;\n" + 
                        "import org.norsator.symmetric.service.*;\n" + 
                        "import java.util.*;\n" + 
                        "public class JavaDataRouterExt extends JavaDataRouter { \n" + 
                        "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n" + 
                        "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n\n";
                return header.split("\n").length;
            }

        }
    }
    
    /**
     * Dialog for column match expressions. A grid of name, operator and value rows can be switched
     * to and from a raw text view, and apply writes the result into the form's expression area.
     */
    class ColumnExpressionDialog extends FormDialog {

        private static final long serialVersionUID = 1L;

        private TextArea textField;
        private Grid<ColumnExpressionRow> columnGrid;
        private List<ColumnExpressionRow> columnGridItems;
        private Binder<ColumnExpressionRow> columnBinder;
        
        /**
         * The form's expression area; apply writes the final text into it.
         */
        private final TextArea formField;
        private String value;
        
        private VerticalLayout builderLayout;
        private VerticalLayout textLayout;
        
        public ColumnExpressionDialog(TextArea formField) {
            super(RouterForm.this.controller, "Configure Column Router Expression", null, false, (Object[]) null);
            setWidth("900px");
            this.formField = formField;
            addOpenedChangeListener(event -> {
                RouterForm.this.formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
            });
            cancelButton.setVisible(true);
            
            // A non-null value is copied into the text area and parsed. If it parses, the grid is
            // filled from it; otherwise the dialog opens in text view so the text can be
            // corrected.
            value = formField.getValue();
            
            if (value != null) {
                textField.setValue(value); 
                if (validateTextField()) {
                    setTableExpression(value);
                    for (ColumnExpressionRow item : columnGridItems) {
                        // Each row is read into the shared row binder in turn, so the last row's
                        // values end up in the editor fields.
                        columnBinder.readBean(item);
                    }
                } else {
                    builderLayout.setVisible(false);
                    textLayout.setVisible(true);
                }
            }
        }

        /**
         * Joins each row as "name operator value " and puts "\r\nOR " between rows. Rows a = 1 and
         * b != :NODE_ID give "a = 1 \r\nOR b != :NODE_ID ".
         */
        private String getTableExpression() {
            StringBuilder fullExp = new StringBuilder();
            int i = 0;
            for (ColumnExpressionRow expression : columnGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                if (expression.getName() != null) {
                    fullExp.append(expression.getName() + " ");
                }
                if (expression.getEquality() != null) {
                    fullExp.append(expression.getEquality() + " ");
                }
                if (expression.getValue() != null) {
                    fullExp.append(expression.getValue() + " ");
                }
                // The separator is appended after every row except the last, by comparing the
                // row's position with the grid's item count.
                if (i+1 < columnGrid.getDataProvider().fetch(new Query<>()).count()) {
                    fullExp.append("\r\nOR ");                    
                }
                i++;
            }
            return fullExp.toString();
        }

        /**
         * Rebuilds the row list in place from the parsed expression. Parts with fewer than two
         * tokens are skipped. On a parse error it shows a notice and returns false, leaving the
         * list cleared and the grid items unchanged.
         */
        private boolean setTableExpression(String expression) {
            if (columnGridItems == null) {
                columnGridItems = new ArrayList<>();
            } else {
                columnGridItems.clear();
            }
            try {   
                List<ColumnMatchExpression> expressions = ColumnMatchExpression.parse(expression);
                for (ColumnMatchExpression exp: expressions) {
                    if (exp.getTokens().length >= 2) {
                        ColumnExpressionRow row = new ColumnExpressionRow();
                        // The first token is the column name and the second is the compared value;
                        // the operator comes from the parsed expression.
                        row.setName(exp.getTokens()[0]);
                        row.setEquality(exp.getOperator());
                        row.setValue(exp.getTokens()[1]);
                        columnGridItems.add(row);
                    }
                }
            } catch (SyntaxParsingException ex) {
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
            columnGrid.setItems(columnGridItems);
            return true;
        }
        
        
        @Override
        protected boolean apply() {   
            boolean valid = true;
            // The view that is showing decides the source. The builder view composes text from the
            // rows and checks the row binder, while the text view parses the raw text.
            if (builderLayout.isVisible()) {
                value = getTableExpression();
                valid = columnBinder.validate().isOk();
            } else {
                value = textField.getValue();
                valid = validateTextField();
            }
            
            if (valid) {
                formField.setValue(value);
                return super.apply();
            }
            return false;
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            
            Span description = new Span(controller.getMessage("The column match router is used to limit when data is routed.  The first" 
                    + " value in the table is the column name.  The second value can be either a token expression choosen from the drop down"
                    + " list, another column name preceded with a ':' character, or a constant value to compare against."));
            description.setWidth("580px");
            fieldLayout.add(description);
            
            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);
            Button addButton = new Button(controller.getMessage("+"));
            Button deleteButton = new Button(controller.getMessage("-"));
            Button viewAsText = new Button(controller.getMessage("View As Text"));
            // A new row has no name or value yet, so View As Text stays disabled until an editor
            // save passes validation.
            addButton.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
                if (columnGridItems == null) {
                    columnGridItems = new ArrayList<>();
                }
                columnGridItems.add(new ColumnExpressionRow());
                columnGrid.setItems(columnGridItems);
                viewAsText.setEnabled(false);
            });
            builderButtonLayout.add(addButton);
            deleteButton.setEnabled(false);
            // Removes the first selected row, resets the grid items and saves the grid editor.
            deleteButton.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
                if (!columnGrid.getSelectedItems().isEmpty()) {
                    columnGridItems.remove(columnGrid.getSelectedItems().iterator().next());
                    columnGrid.setItems(columnGridItems);
                    columnGrid.getEditor().save();
                }
            });
            builderButtonLayout.add(deleteButton);

            // Starts disabled and is enabled only after a valid editor save.
            viewAsText.setEnabled(false);
            viewAsText.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
                textField.setValue(getTableExpression());
                textLayout.setVisible(true);
                builderLayout.setVisible(false);
            });
            builderButtonLayout.add(viewAsText);

            builderLayout = new VerticalLayout();
            builderLayout.add(builderButtonLayout);
            builderLayout.setSpacing(true);

            textLayout = new VerticalLayout();
            textLayout.setSpacing(true);
            textLayout.setHeightFull();
            textLayout.setVisible(false);
            HorizontalLayout textButtonLayout = new HorizontalLayout();
            textButtonLayout.setSpacing(true);

            Button viewInBuilder = new Button("View In Builder");
            // Switches back to the grid only when the text parses; otherwise the text view stays
            // open with the area marked invalid.
            viewInBuilder.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
                if (validateTextField()) {
                    setTableExpression(textField.getValue());
                    textLayout.setVisible(false);
                    builderLayout.setVisible(true);
                }
            });
            textButtonLayout.add(viewInBuilder);
            textLayout.add(textButtonLayout);

            
            columnGrid = new Grid<>();
            columnGrid.setHeight("300px");
            columnGrid.setWidthFull();
            columnBinder = new Binder<>();
            columnGrid.getEditor().setBinder(columnBinder);
            // The column name box starts with a single blank item. A typed name that is not in the
            // list is added to the items and then selected.
            ComboBox<String> name = new ComboBox<String>("", "");
            name.setWidthFull();
            name.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>>&Serializable)event -> { 
                Set<String> nameSet = name.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
                nameSet.add(event.getDetail());
                name.setItems((ComboBox.ItemFilter<String>&Serializable)(item, filter) -> 
                    !CommonUiUtils.isFilteredOut(item, filter), nameSet);
                name.setValue(event.getDetail());
            });
            // Name and value are required in the row editor; the operator always has a value,
            // since empty selection is turned off for its select.
            columnBinder.forField(name)
                .asRequired(controller.getMessage("Column Name is required."))
                .bind(ColumnExpressionRow::getName, ColumnExpressionRow::setName);
            columnGrid.addColumn(ColumnExpressionRow::getName).setEditorComponent(name).setHeader("Column Name");
            
            
            // Operator choices. The chosen text is stored as the row's equality and written
            // between name and value in the expression.
            List<String> equalityList = new ArrayList<>();
            equalityList.add("=");
            equalityList.add("!=");
            equalityList.add("contains");
            equalityList.add("ends with");
            equalityList.add("has");
            equalityList.add("starts with");
            equalityList.add("not contains");
            equalityList.add("not ends with");
            equalityList.add("not has");
            equalityList.add("not starts with");

            Select<String> equality = new Select<String>();
            equality.setItems(equalityList);
            equality.setEmptySelectionAllowed(false);
            equality.setWidthFull();
            columnBinder.forField(equality).bind(ColumnExpressionRow::getEquality, ColumnExpressionRow::setEquality);
            columnGrid.addColumn(ColumnExpressionRow::getEquality).setEditorComponent(equality).setHeader("").setWidth("165px").setFlexGrow(0);

            // Value suggestions are token placeholders. The LinkedHashSet keeps them in this
            // order, and custom values typed later are appended after them.
            Set<String> valueSet = new LinkedHashSet<>();
            valueSet.add(":NODE_ID");
            valueSet.add(":SOURCE_NODE_ID");
            valueSet.add(":EXTERNAL_ID");
            valueSet.add(":SOURCE_EXTERNAL_ID");
            valueSet.add(":NODE_GROUP_ID");
            valueSet.add(":SOURCE_NODE_GROUP_ID");
            ComboBox<String> value = new ComboBox<String>("");
            value.setItems((ComboBox.ItemFilter<String>&Serializable)(item, filter)-> 
                !CommonUiUtils.isFilteredOut(item, filter), valueSet);
            value.setWidthFull();
            value.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>>&Serializable)event -> {
                valueSet.add(event.getDetail());
                value.setItems((ComboBox.ItemFilter<String>&Serializable)(item, filter) ->
                        !CommonUiUtils.isFilteredOut(item, filter), valueSet);
                value.setValue(event.getDetail());
                });
            columnBinder.forField(value)
                .asRequired(controller.getMessage("Column Value is required."))
                .bind(ColumnExpressionRow::getValue, ColumnExpressionRow::setValue);
            columnGrid.addColumn(ColumnExpressionRow::getValue).setEditorComponent(value).setHeader("Value");

            // Delete is enabled only while a row is selected.
            columnGrid.addSelectionListener((SelectionListener<Grid<ColumnExpressionRow>, ColumnExpressionRow>&Serializable)event-> {
                deleteButton.setEnabled(!event.getAllSelectedItems().isEmpty());});
            for (Grid.Column<ColumnExpressionRow> column : columnGrid.getColumns()) {
                column.setResizable(true);
            }
            CommonUiUtils.configureEditor(columnGrid);
            // After each editor save, View As Text is enabled only if the row binder validates.
            columnGrid.getEditor().addSaveListener((EditorSaveListener<ColumnExpressionRow>&Serializable)event -> {
                viewAsText.setEnabled(columnBinder.validate().isOk());
            });
            builderLayout.add(columnGrid);
            
            textField = new TextArea();
            textField.setWidthFull();
            textField.setHeight("250px");
            textLayout.add(textField);
            
            fieldLayout.add(builderLayout);
            fieldLayout.add(textLayout);
        }

        /**
         * Parses the text area as a column expression. Any exception marks the area invalid, shows
         * a notice and returns false; success clears the invalid mark.
         */
        boolean validateTextField() {
            try {
                ColumnMatchExpression.parse(textField.getValue());
            } catch (Exception ex) {
                textField.setErrorMessage("Invalid Router Expression");
                textField.setInvalid(true);
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
            textField.setInvalid(false);
            return true;
        }
      
        
        /**
         * One grid row. The operator defaults to "=", so a freshly added row already has an
         * operator.
         */
        class ColumnExpressionRow {
            
            private String name;
            private String equality = "=";
            private String value;

            public ColumnExpressionRow() {
                super();
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getEquality() {
                return equality;
            }

            public void setEquality(String equality) {
                this.equality = equality;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
            
            
        }
    }

    /**
     * Dialog for lookup table expressions. Five named fields can be switched to and from a raw
     * key=value text view, and apply writes the result into the form's expression area.
     */
    class LookupTableExpressionDialog extends FormDialog {

        private static final long serialVersionUID = 1L;

        private TextArea textField;
        
        private final TextArea formField;
        
        private VerticalLayout builderLayout;
        private VerticalLayout textLayout;

        /**
         * Maps each expression key, such as LOOKUP_TABLE, to its text field; it is used to move
         * values both from text to fields and from fields to text.
         */
        private Map<String, TextField> formFields;
        
        /**
         * Used only to run the required checks on the builder fields.
         */
        private Binder<LookupTableFields> lookupBinder;
        
        public LookupTableExpressionDialog(TextArea formField) {
            super(RouterForm.this.controller, "Configure Lookup Table Router Expression", null, false, (Object[]) null);
            setWidth("800px");
            setHeight("620px");
            this.formField = formField;
            addOpenedChangeListener(event -> {
                RouterForm.this.formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
            });
            
            // fieldLayout belongs to the FormDialog base; it gets a fixed height inside the 620
            // pixel dialog.
            fieldLayout.setHeight("510px");
            
            cancelButton.setVisible(true);
            
            String value = formField.getValue();
            
            // Only a value that differs from the area's empty value is loaded. Text that does not
            // parse opens the dialog in text view.
            if (!value.equals(formField.getEmptyValue())) {
                textField.setValue(value); 
                if (validateTextField()) {
                    setTableExpression(value);
                } else {
                    builderLayout.setVisible(false);
                    textLayout.setVisible(true);
                }
            }
        }

        /**
         * Always writes the four required keys, one per line. With values t, k, lk and e it gives
         * "LOOKUP_TABLE=t\r\nKEY_COLUMN=k\r\nLOOKUP_KEY_COLUMN=lk\r\nEXTERNAL_ID_COLUMN=e", and
         * ALL_NODES_VALUE is added on a further line only when it is non-empty.
         */
        private String getTableExpression() {
            String tableExpression = (String.format("%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s",
                "LOOKUP_TABLE",
                formFields.get("LOOKUP_TABLE").getValue(),
                "KEY_COLUMN",
                formFields.get("KEY_COLUMN").getValue(),
                "LOOKUP_KEY_COLUMN",
                formFields.get("LOOKUP_KEY_COLUMN").getValue(),
                "EXTERNAL_ID_COLUMN",
                formFields.get("EXTERNAL_ID_COLUMN").getValue()));
            if (!StringUtils.isEmpty(formFields.get("ALL_NODES_VALUE").getValue())) {
                tableExpression += (String.format("\r\n%s=%s",
                    "ALL_NODES_VALUE",
                    formFields.get("ALL_NODES_VALUE").getValue()));
            }
            return tableExpression;
        }

        /**
         * Parses with LookupTableDataRouter and copies each of the five keys into its field. A
         * parse error shows a notice, returns false and leaves the fields unchanged.
         */
        private boolean setTableExpression(String expression) {
            try {   
                Map<String, String> expressionMap = new LookupTableDataRouter().parse(expression);
                String[] paramArray = {"LOOKUP_TABLE", "KEY_COLUMN", "LOOKUP_KEY_COLUMN", "EXTERNAL_ID_COLUMN", "ALL_NODES_VALUE"};
                for (String param : paramArray) {
                    String value = expressionMap.get(param);
                    // A key missing from the parsed expression is shown as an empty field.
                    formFields.get(param).setValue(value != null ? value : "");
                }
                return true;
            } catch (SyntaxParsingException ex) {
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
        }

        @Override
        protected boolean apply() {   
            boolean valid = true;
            String value;
            // The view that is showing decides the source. The builder view composes text and
            // checks the required fields, while the text view parses the raw text.
            if (builderLayout.isVisible()) {
                value = getTableExpression();
                valid = validateForm();
            } else {
                value = textField.getValue();
                valid = validateTextField();
            }
            
            if (valid) {
                formField.setValue(value);
                return super.apply();
            }
            return false;
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            
            Span description = new Span(controller.getMessage("The Lookup Table router is used to determine where data should be routed."));
            description.setWidth("720px");
            fieldLayout.add(description);
            
            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);
            Button viewAsText = new Button(controller.getMessage("View As Text"));
            // Switches to text only when the required fields are filled, so the text view never
            // starts from an incomplete expression.
            viewAsText.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
                if (validateForm()) {
                    textField.setValue(getTableExpression());
                    textLayout.setVisible(true);
                    builderLayout.setVisible(false);
                }
            });
            builderButtonLayout.add(viewAsText);


            builderLayout = new VerticalLayout();
            builderLayout.setSpacing(true);
            builderLayout.add(builderButtonLayout);

            FormLayout formLayout = new FormLayout();
            // A single responsive step puts the fields in two columns with labels on top at every
            // width.
            formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));
            // Binds by property name, so each bind string below must match a property of
            // LookupTableFields.
            lookupBinder = new Binder<>(LookupTableFields.class);

            formFields = new HashMap<>();
            TextField lookupTable = new TextField();
            lookupTable.setWidthFull();
            // The first four keys are required; their labels also carry the "required" class.
            lookupBinder.forField(lookupTable)
                .asRequired(String.format("%s is required.", "LOOKUP_TABLE"))
                .bind("lookupTable");
            formFields.put("LOOKUP_TABLE", lookupTable);
            NativeLabel lookupTableLabel = new NativeLabel("LOOKUP_TABLE");
            lookupTableLabel.setClassName("required");
            formLayout.addFormItem(lookupTable, lookupTableLabel);

            TextField keyColumn = new TextField();
            keyColumn.setWidthFull();
            lookupBinder.forField(keyColumn)
                .asRequired(String.format("%s is required.", "KEY_COLUMN"))
                .bind("keyColumn");
            formFields.put("KEY_COLUMN", keyColumn);
            NativeLabel keyColumnLabel = new NativeLabel("KEY_COLUMN");
            keyColumnLabel.setClassName("required");
            formLayout.addFormItem(keyColumn, keyColumnLabel);

            TextField lookupKeyColumn = new TextField();
            lookupKeyColumn.setWidthFull();
            lookupBinder.forField(lookupKeyColumn)
                .asRequired(String.format("%s is required.", "LOOKUP_KEY_COLUMN"))
                .bind("lookupKeyColumn");
            formFields.put("LOOKUP_KEY_COLUMN", lookupKeyColumn);
            NativeLabel lookupKeyColumnLabel = new NativeLabel("LOOKUP_KEY_COLUMN");
            lookupKeyColumnLabel.setClassName("required");
            formLayout.addFormItem(lookupKeyColumn, lookupKeyColumnLabel);

            TextField externalIdColumn = new TextField();
            externalIdColumn.setWidthFull();
            lookupBinder.forField(externalIdColumn)
                .asRequired(String.format("%s is required.", "EXTERNAL_ID_COLUMN"))
                .bind("externalIdColumn");
            formFields.put("EXTERNAL_ID_COLUMN", externalIdColumn);
            NativeLabel externalIdColumnLabel = new NativeLabel("EXTERNAL_ID_COLUMN");
            externalIdColumnLabel.setClassName("required");
            formLayout.addFormItem(externalIdColumn, externalIdColumnLabel);
            
            TextField allNodesValue = new TextField();
            allNodesValue.setWidthFull();
            // ALL_NODES_VALUE has no required check, which matches getTableExpression leaving it
            // out when empty.
            lookupBinder.forField(allNodesValue)
                .bind("allNodesValue");
            formFields.put("ALL_NODES_VALUE", allNodesValue);
            formLayout.addFormItem(allNodesValue, "ALL_NODES_VALUE");
            builderLayout.add(formLayout);

            textLayout = new VerticalLayout();
            textLayout.setSpacing(true);
            textLayout.setHeightFull();
            textLayout.setVisible(false);
            HorizontalLayout textButtonLayout = new HorizontalLayout();
            textButtonLayout.setSpacing(true);

            Button viewInBuilder = new Button("View In Builder");
            viewInBuilder.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
                if (validateTextField()) {
                    setTableExpression(textField.getValue());
                    textLayout.setVisible(false);
                    builderLayout.setVisible(true);
                }
            });
            textButtonLayout.add(viewInBuilder);
            textLayout.add(textButtonLayout);

            textField = new TextArea();
            textField.setWidthFull();
            textField.setHeight("168px");
            textLayout.add(textField);
            
            fieldLayout.add(builderLayout, textLayout);
            // Both layouts are set to expand, and only the visible one takes up the space.
            fieldLayout.expand(builderLayout, textLayout);
        }

        /**
         * Only a SyntaxParsingException from the lookup parser marks the text invalid here;
         * success clears the invalid mark.
         */
        boolean validateTextField() {
            try {
                new LookupTableDataRouter().parse(textField.getValue());
            } catch (SyntaxParsingException ex) {
                textField.setErrorMessage("Invalid Router Expression");
                textField.setInvalid(true);
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
            textField.setInvalid(false);
            return true;
        }      

        /**
         * Runs the required checks and shows a notice when any of them fails.
         */
        boolean validateForm() {
            boolean ret = lookupBinder.validate().isOk();
            if (!ret) {
                CommonUiUtils.notify("Invalid Router Expression");
            }
            return ret;
        }      
        
        /**
         * Property holder for lookupBinder; its property names are the bind strings used in
         * addComponentsToLayout.
         */
        class LookupTableFields {
            private String lookupTable;
            private String keyColumn;
            private String lookupKeyColumn;
            private String externalIdColumn;
            private String allNodesValue;

            public String getLookupTable() {
                return lookupTable;
            }

            public void setLookupTable(String lookupTable) {
                this.lookupTable = lookupTable;
            }

            public String getKeyColumn() {
                return keyColumn;
            }

            public void setKeyColumn(String keyColumn) {
                this.keyColumn = keyColumn;
            }

            public String getLookupKeyColumn() {
                return lookupKeyColumn;
            }

            public void setLookupKeyColumn(String lookupKeyColumn) {
                this.lookupKeyColumn = lookupKeyColumn;
            }

            public String getExternalIdColumn() {
                return externalIdColumn;
            }

            public void setExternalIdColumn(String externalIdColumn) {
                this.externalIdColumn = externalIdColumn;
            }

            public String getAllNodesValue() {
                return allNodesValue;
            }

            public void setAllNodesValue(String allNodesValue) {
                this.allNodesValue = allNodesValue;
            }
        }
      
    }    
}
