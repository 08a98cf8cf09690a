/*
 * Builds a two-column panel that shows a source endpoint and a target endpoint side by side, each
 * with an optional header, optional catalog and schema selects, and a table filter field. The
 * constructor only creates and arranges components; callers then call init(), which passes each
 * existing select pair and both filter fields to protected hooks that subclasses override to fill
 * and wire them. After that, getters report what the user picked, turning hidden or blank selects
 * into null. An optional "match source" checkbox on the target side clears and disables the target
 * selects while it is checked.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class ConfigCanvasSourceToTargetLayout extends HorizontalLayout {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Used to build endpoint icons from the context path and to translate every visible label.
     */
    protected ConsoleController controller;
    
    protected Icon arrowIcon;
    
    protected Select<String> sourceCatalogSelect;
    protected Select<String> sourceSchemaSelect;
    protected FormLayout sourceCatalogSchemaLayout;
    
    protected Select<String> targetCatalogSelect;
    protected Select<String> targetSchemaSelect;
    protected FormLayout targetCatalogSchemaLayout;
    
    /**
     * Created only when the target column is built with the match checkbox requested; otherwise it
     * stays null, which isMatchSourceCatalogSchema treats as unchecked.
     */
    protected Checkbox matchSource;
    
    /**
     * The filter fields and their rows are created eagerly, so both exist on every instance even
     * when an endpoint is null, and getFilter never sees a null field.
     */
    protected TextField sourceFilterField = new TextField();
    protected HorizontalLayout sourceFilterLayout = new HorizontalLayout();
    protected TextField targetFilterField = new TextField();
    protected HorizontalLayout targetFilterLayout = new HorizontalLayout();
    
    public ConfigCanvasSourceToTargetLayout(ConsoleController controller,
            ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint, 
            String sourceHeader, String targetHeader,
            boolean showSourceCatalogSchema, boolean showTargetCatalogSchema,
            boolean showMatchCatalogSchemaCheckbox) {
        
        this.controller = controller;
        
        setWidthFull();
        setMargin(false);
        
        // The source column never receives the match checkbox; that flag is passed only to the
        // target column.
        VerticalLayout sourceLayout = createLayout(true,
                sourceEndpoint, sourceHeader, showSourceCatalogSchema, false);
        VerticalLayout targetLayout = createLayout(false,
                targetEndpoint, targetHeader, showTargetCatalogSchema, showMatchCatalogSchemaCheckbox);
        
        // The arrow appears only when both endpoints are present; otherwise a fixed 90px spacer
        // keeps the two columns the same distance apart.
        if (sourceEndpoint != null && targetEndpoint != null) {
            arrowIcon = new Icon(VaadinIcon.ARROW_RIGHT);
            arrowIcon.setSize("40px");
            arrowIcon.addClassName("less-contrast");
            // Evaluated at construction, when any select that was created is still visible, so the
            // arrow sits 125px down whenever either side shows catalog and schema selects and 70px
            // down otherwise, roughly lining up with the filter row.
            arrowIcon.getStyle().set("margin-top",
                    areCatalogSchemaFieldsVisible() ? "125px" : "70px");
            add(sourceLayout, arrowIcon, targetLayout);
        }
        else {
            Span spacer = new Span();
            spacer.setWidth("90px");
            spacer.getStyle().set("min-width", "90px");
            add(sourceLayout, spacer, targetLayout);
        }
        
        // Both columns are expanded so they share the width equally, leaving the arrow or spacer
        // at its own size between them.
        expand(sourceLayout, targetLayout);
        
    }
    
    /**
     * Builds one column and, when showCatalogSchema is true, assigns the source or target select
     * fields as a side effect; init() and the getters rely on those fields staying null for a
     * column built without them.
     */
    private VerticalLayout createLayout(boolean source, ConfigCanvasEndpoint endpoint, String header, 
            boolean showCatalogSchema, boolean showMatchCatalogSchemaCheckbox) {
        
        VerticalLayout layout = new VerticalLayout();
        
        Component headerLayout = null;
        
        if (endpoint != null) {
            Component endpointIcon = ButtonFactory.getEndpointIcon(controller.getContextPath(),
                    endpoint.getType());
            endpointIcon.getStyle()
                .set("height", "48px").set("width", "48px");
            // With a header the header goes on top and the endpoint id below; without one the id
            // goes on top and a translated "Source" or "Target" goes below. For example, header
            // null and id "store-1" on the source side gives "store-1" over "Source".
            Span topSpan = new Span(header != null ? header : endpoint.getId());
            Span bottomSpan = new Span(header != null ? endpoint.getId()
                    : controller.getMessage(source ? "Source" : "Target"));
            bottomSpan.addClassName("less-contrast");
            VerticalLayout endpointIdLayout = new VerticalLayout(topSpan, bottomSpan);
            endpointIdLayout.setPadding(false);
            endpointIdLayout.setSpacing(false);
            endpointIdLayout.setWidth(null);
            HorizontalLayout horizontalHeaderLayout = new HorizontalLayout(endpointIcon, endpointIdLayout);
            if (showMatchCatalogSchemaCheckbox) {
                // An empty expanding span pushes the checkbox to the far right of the header row.
                horizontalHeaderLayout.addAndExpand(new Span());
                matchSource = new Checkbox(controller.getMessage("Match Source Catalog/Schema"),
                        (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable)event -> {
                            if (event.getValue()) {
                                // A hidden catalog select is left untouched, so a subclass that
                                // hides catalogs keeps it as it was.
                                if (targetCatalogSelect.isVisible()) {
                                    targetCatalogSelect.setValue("");
                                    targetCatalogSelect.setEnabled(false);
                                }
                                targetSchemaSelect.setValue("");
                                targetSchemaSelect.setEnabled(false);
                            }
                            else {
                                if (targetCatalogSelect.isVisible()) {
                                    targetCatalogSelect.setEnabled(true);
                                }
                                targetSchemaSelect.setEnabled(true);
                            }
                        });
                matchSource.getStyle().set("padding-top", "16px");
                horizontalHeaderLayout.add(matchSource);
                horizontalHeaderLayout.setWidthFull();
            }
            headerLayout = horizontalHeaderLayout;
        }
        else if (header != null) {
            // Without an endpoint a plain header is shown, with spacing removed so it sits tight
            // against the fields below.
            headerLayout = new H4(header);
            headerLayout.addClassName("less-contrast");
            layout.setSpacing(false);
        }
        
        if (headerLayout != null) {
            layout.add(headerLayout);
        }
        
        if (showCatalogSchema) {
            if (source) {
                sourceCatalogSelect = new Select<String>();
                sourceCatalogSelect.setLabel(controller.getMessage("Source Catalog"));
                sourceSchemaSelect = new Select<String>();
                sourceSchemaSelect.setLabel(controller.getMessage("Source Schema"));
                sourceCatalogSchemaLayout = new FormLayout(sourceCatalogSelect, sourceSchemaSelect);
            }
            else {
                targetCatalogSelect = new Select<String>();
                targetCatalogSelect.setLabel(controller.getMessage("Target Catalog"));
                targetSchemaSelect = new Select<String>();
                targetSchemaSelect.setLabel(controller.getMessage("Target Schema"));
                targetCatalogSchemaLayout = new FormLayout(targetCatalogSelect, targetSchemaSelect);
            }
            FormLayout catalogSchemaLayout = source ? sourceCatalogSchemaLayout : targetCatalogSchemaLayout;
            catalogSchemaLayout.setWidthFull();
            // A single step starting at width "0" with two columns keeps catalog and schema side
            // by side at every screen width.
            catalogSchemaLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2));
            layout.add(catalogSchemaLayout);
        }
        else if (headerLayout != null) {
            // With no selects in the column, the header takes up the spare vertical space instead.
            layout.expand(headerLayout);
        }
        
        TextField filterField = source ? sourceFilterField : targetFilterField;
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder(controller.getMessage("Filter Tables"));
        // Lazy mode fires value changes only after typing pauses; the pause length is set later in
        // initFilterField.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        HorizontalLayout filterLayout = source ? sourceFilterLayout : targetFilterLayout;
        filterLayout.addAndExpand(filterField);
        filterLayout.getStyle().set("padding-top", "16px")
                .set("border-top", "1px solid var(--lumo-contrast-20pct)");
        layout.add(filterLayout);

        layout.addClassName("subtle-border");
        
        return layout;
        
    }
    
    /**
     * Must run after construction so the hook overrides can see every field created by
     * createLayout. Select pairs are passed only when their column created them, while both filter
     * fields are always passed.
     */
    public void init() {
        
        if (sourceCatalogSelect != null) {
            initCatalogSchemaFields(true,
                    sourceCatalogSelect,
                    sourceSchemaSelect);
        }
        if (targetCatalogSelect != null) {
            initCatalogSchemaFields(false,
                    targetCatalogSelect,
                    targetSchemaSelect);
        }
        initFilterField(true, sourceFilterField, sourceFilterLayout);
        initFilterField(false, targetFilterField, targetFilterLayout);
        
    }
    
    protected void initCatalogSchemaFields(boolean source,
            Select<String> catalogSelect, Select<String> schemaSelect) {
        
        // Override to customize
        
    }

    
    protected void initFilterField(boolean source, TextField filterField,
            HorizontalLayout filterLayout) {
        
        // Override to customize
        filterField.setValueChangeTimeout(200);
        
    }
    
    public Icon getArrowIcon() {
        return arrowIcon;
    }
    
    public Select<String> getCatalogSelect(boolean source) {
        return source ? sourceCatalogSelect : targetCatalogSelect;
    }

    /**
     * Returns null when the select was never created, is hidden, or holds a blank value; a value
     * of "  ", for example, becomes null rather than whitespace.
     */
    public String getSelectedCatalog(boolean source) {
        Select<String> catalogSelect = getCatalogSelect(source);
        return catalogSelect != null && catalogSelect.isVisible() ? 
                StringUtils.defaultIfBlank(catalogSelect.getValue(), null) : null;
    }

    public Select<String> getSchemaSelect(boolean source) {
        return source ? sourceSchemaSelect : targetSchemaSelect;
    }

    public String getSelectedSchema(boolean source) {
        Select<String> schemaSelect = getSchemaSelect(source);
        return schemaSelect != null && schemaSelect.isVisible() ? 
                StringUtils.defaultIfBlank(schemaSelect.getValue(), null) : null;
    }

    public FormLayout getCatalogSchemaLayout(boolean source) {
        return source ? sourceCatalogSchemaLayout : targetCatalogSchemaLayout;
    }
    
    /**
     * True if any one of the four selects exists and is visible, so a subclass hiding only the
     * catalogs still counts as showing fields.
     */
    public boolean areCatalogSchemaFieldsVisible() {
        return (sourceCatalogSelect != null && sourceCatalogSelect.isVisible()) ||
                (sourceSchemaSelect != null && sourceSchemaSelect.isVisible()) ||
                (targetCatalogSelect != null && targetCatalogSelect.isVisible()) ||
                (targetSchemaSelect != null && targetSchemaSelect.isVisible());
    }
    
    public boolean isMatchSourceCatalogSchema() {
        return matchSource != null && matchSource.getValue();
    }

    public String getFilter(boolean source) {
        return (source ? sourceFilterField : targetFilterField).getValue();
    }

}
