/*
 * Builds the "Transform Data" sidebar step of a two-endpoint configuration canvas. For each
 * direction between the endpoints that has tables, it shows a panel listing the saved transform
 * sets and menus that open editing dialogs. TransformDialog draws a table-level diagram, where the
 * user links source tables to target tables or accepts same-name auto mappings, and it works on a
 * separate transform set that is written back to the source endpoint only on Save.
 * TransformColumnsDialog does the same at column level for one transform, and
 * TransformDetailsDialog and AddTargetColumnDialog edit a transform's properties or add a target
 * column. The screen keeps the open table and column dialogs in fields, so window resizes can move
 * their floating panels and nested dialogs can push results back into the table dialog.
 */
package com.norsator.symmetric.console.ui.canvas;

import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.Strings.CI;
import static org.apache.commons.lang3.Strings.CS;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.impl.TransformColumnDetailsDialog;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;
import com.norsator.symmetric.console.ui.canvas.TransformDiagramDetail.TransformDiagramTable;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.PositionableDiv;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class TransformDataScreen extends AbstractSidebarScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Most recently created table-level dialog. TransformDetailsDialog and TransformColumnsDialog
     * write their results into this dialog's transform set and redraw it, so it must be assigned
     * before either of them opens.
     */
    private TransformDialog transformDialog;
    /**
     * Most recently created column dialog, kept so updateDivPosition can move its floating panels
     * when the window changes size.
     */
    private TransformColumnsDialog transformColumnsDialog;

    public TransformDataScreen(ConsoleController controller, ConfigCanvas canvas) {
        super(controller, canvas, controller.getMessage("Transform Data"), controller.getMessage("Optionally transform data as it gets extracted from the source or loaded into the target."));

        ConfigCanvasEndpoint sourceEndpoint = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint targetEndpoint = canvas.getSecondEndpoint();

        // A panel is shown for a direction only when the first endpoint has tables for the second
        // one.
        if (sourceEndpoint.getTableCount(targetEndpoint.getGuid()) > 0) {
            add(new TransformLayout(sourceEndpoint, targetEndpoint));
        }

        // The reverse panel is skipped when both endpoints share a GUID, so a link from an
        // endpoint to itself gets a single panel.
        if (targetEndpoint.getTableCount(sourceEndpoint.getGuid()) > 0 && !sourceEndpoint.getGuid().equals(targetEndpoint.getGuid())) {
            add(new TransformLayout(targetEndpoint, sourceEndpoint));
        }
    }

    /**
     * Forwards the new window size to any dialog that is still open. A dialog that was closed is
     * left alone even though the field still refers to it.
     */
    public void updateDivPosition(int windowHeight, int windowWidth) {
        if (transformDialog != null && transformDialog.isOpened()) {
            transformDialog.updateDivPosition(windowHeight, windowWidth);
        }
        if (transformColumnsDialog != null && transformColumnsDialog.isOpened()) {
            transformColumnsDialog.updateDivPosition(windowHeight, windowWidth);
        }
    }

    /**
     * Builds the compact icon buttons used in the floating action panels. Each button starts
     * disabled, and callers enable it once a selection or permission allows the action.
     */
    private Button createButton(String text, VaadinIcon vaadinIcon, ComponentEventListener<ClickEvent<Button>> listener) {
        Icon icon = new Icon(vaadinIcon);
        icon.setSize("16px");
        icon.addClassName("contrast");
        icon.getStyle()
                .set("min-width", "16px")
                .set("min-height", "16px")
                .set("padding", "0")
                .set("margin-bottom", "3px");
        Button button = new Button(text, icon, listener);
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_SMALL);
        button.addClassName("contrast");
        button.setEnabled(false);
        return button;
    }

    /**
     * Builds the floating legend that explains dashed versus solid links. It picks the dark image
     * when the current UI's theme list contains "dark", and places the box 330px left of the
     * window's right edge. Callers set the vertical position themselves because the two dialogs
     * use different offsets.
     */
    private PositionableDiv createLegend(String headerMessageKey, String dashedMessageKey, String solidMessageKey) {
        H5 legendHeader = new H5(controller.getMessage(headerMessageKey));
        legendHeader.addClassName("less-contrast");
        legendHeader.getStyle().set("font-weight", "700");
        Span dashedSpan = new Span(controller.getMessage(dashedMessageKey));
        dashedSpan.addClassName("less-contrast");
        Span solidSpan = new Span(controller.getMessage(solidMessageKey));
        solidSpan.addClassName("less-contrast");
        VerticalLayout legendLabelLayout = new VerticalLayout(dashedSpan, solidSpan);
        legendLabelLayout.setMargin(false);
        legendLabelLayout.setPadding(false);
        legendLabelLayout.setSpacing(false);
        Image legendImage = ButtonFactory.createImage(controller.getContextPath(),
                UI.getCurrent().getElement().getThemeList().contains("dark") ? "/icons/dashed_vs_solid_dark.png" : "/icons/dashed_vs_solid.png");
        legendImage.setHeight("50px");
        legendImage.setWidth("122px");
        legendImage.getStyle().set("margin-top", "1px");
        VerticalLayout legendLayout = new VerticalLayout(legendHeader, new HorizontalLayout(legendLabelLayout, legendImage));
        legendLayout.getStyle()
                .set("margin", "0")
                .set("padding", "8px")
                .set("gap", "0");
        PositionableDiv legendDiv = new PositionableDiv();
        legendDiv.setHeight("100px");
        legendDiv.setWidth("260px");
        // Example: with a window width of 1600 the legend's left edge is at 1270px.
        legendDiv.setLeft(canvas.getWindowWidth() - 330 + "px");
        legendDiv.getStyle().set("z-index", "300");
        legendDiv.add(legendLayout);
        return legendDiv;
    }

    @Override
    public int getProgressStepperIndex() {
        // Position of this step in the canvas progress stepper. last() uses the same index to mark
        // the step complete.
        return 4;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        return true;
    }

    @Override
    public ISidebarScreen next() {
        // Closing the sidebar ends the wizard here, so no following screen is returned.
        canvas.closeSidebarAndClearSelection(false, true);
        return null;
    }

    @Override
    public boolean last() {
        // Finishing marks this step complete in the stepper before reporting success.
        canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
        return true;
    }

    @Override
    public String getNextButtonTooltip() {
        return controller.getMessage("Close the sidebar");
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_transform_configuration";
    }

    /**
     * Scrollable panel for one direction, sourceEndpoint to targetEndpoint. It has a header with
     * both endpoint icons and IDs, a list of transform-set rows that refresh() rebuilds, and an
     * add menu that opens TransformDialog for an extract or load transform.
     */
    class TransformLayout extends Scroller {

        private static final long serialVersionUID = 1L;

        private ConfigCanvasEndpoint sourceEndpoint;
        private ConfigCanvasEndpoint targetEndpoint;

        private Component sourceEndpointIcon;
        private Span sourceEndpointIdSpan;
        private Icon arrowIcon;
        private Component targetEndpointIcon;
        private Span targetEndpointIdSpan;

        private VerticalLayout transformLayout;

        public TransformLayout(ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint) {
            this.sourceEndpoint = sourceEndpoint;
            this.targetEndpoint = targetEndpoint;

            this.sourceEndpointIcon = ButtonFactory.getEndpointIcon(controller.getContextPath(), sourceEndpoint.getType());
            this.targetEndpointIcon = ButtonFactory.getEndpointIcon(controller.getContextPath(), targetEndpoint.getType());
            this.sourceEndpointIdSpan = new Span(sourceEndpoint.getId());
            sourceEndpointIdSpan.addClassName("less-contrast");
            this.arrowIcon = new Icon(VaadinIcon.ARROW_RIGHT);
            arrowIcon.addClassName("less-contrast");
            this.targetEndpointIdSpan = new Span(targetEndpoint.getId());
            targetEndpointIdSpan.addClassName("less-contrast");
            HorizontalLayout linkLayout = new HorizontalLayout(sourceEndpointIcon, sourceEndpointIdSpan, arrowIcon, targetEndpointIcon, targetEndpointIdSpan);
            linkLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

            this.transformLayout = new VerticalLayout();
            transformLayout.setPadding(false);
            transformLayout.setMargin(false);

            MenuBar addTransformBar = new MenuBar();
            addTransformBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE, MenuBarVariant.LUMO_ICON);
            // The intersection cast with Serializable makes the lambda serializable, so the
            // listener can be stored with the component tree. The same pattern is used for every
            // listener in this screen.
            ComponentEventListener<ClickEvent<MenuItem>> extractTransformClickListener = (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
                transformDialog = new TransformDialog(this, sourceEndpoint, targetEndpoint, TransformPoint.EXTRACT);
                transformDialog.open();
            };
            // The main menu item creates an extract transform. The dropdown next to it offers both
            // extract and load, and the extract entry reuses the same listener.
            MenuItem addTransformMenuItem = addTransformBar.addItem(controller.getMessage("Add transform"), extractTransformClickListener);
            addTransformMenuItem.getStyle().set("cursor", "pointer");
            addTransformBar.setTooltipText(addTransformMenuItem, controller.getMessage("Open the Define Table Extract Transform dialog"));
            MenuItem addTransformDropdown = addTransformBar.addItem(ButtonFactory.getDropdownIcon());
            addTransformDropdown.getStyle().set("cursor", "pointer");
            addTransformDropdown.getSubMenu().addItem(controller.getMessage("Add extract transform"), extractTransformClickListener);
            addTransformDropdown.getSubMenu().addItem(controller.getMessage("Add load transform"),
                    (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
                        transformDialog = new TransformDialog(this, sourceEndpoint, targetEndpoint, TransformPoint.LOAD);
                        transformDialog.open();
                    });

            VerticalLayout leftLayout = new VerticalLayout(linkLayout, transformLayout);
            leftLayout.getStyle().set("max-width", "80%");

            HorizontalLayout mainLayout = new HorizontalLayout(leftLayout);
            mainLayout.addAndExpand(new Span());

            // readOnly and errorMessageVisible come from the sidebar base class. When either is
            // set, the menu is disabled and wrapped in a Div so the explaining tooltip sits on a
            // component that is not disabled.
            if (!readOnly && !errorMessageVisible) {
                mainLayout.add(addTransformBar);
                mainLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, addTransformBar);
            } else {
                addTransformBar.setEnabled(false);
                Div addTransformDiv = new Div(addTransformBar);
                Tooltip.forComponent(addTransformDiv).setText(controller.getMessage(readOnly ? "Requires write permission" : "Requires valid connection details"));
                mainLayout.add(addTransformDiv);
                mainLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, addTransformDiv);
            }

            setContent(mainLayout);
            setWidthFull();
            // Capping the height at 42% lets two direction panels share the sidebar, each
            // scrolling on its own.
            setMaxHeight("42%");
            setScrollDirection(ScrollDirection.VERTICAL);
            addClassName("subtle-border-disabled");
            getStyle()
                .set("padding", "0 8px 0 0")
                .set("margin-left", "0");

            // First fill of the rows. Neither flag is set because the canvas already reflects the
            // stored transforms.
            refresh(false, false);
        }

        /**
         * Refresh the transform layout
         * 
         * @param refreshCanvas True if the canvas needs to be refreshed. This should be true if the transformList has
         *                      changed.
         * @param forceRedraw True if the diagram must be refreshed even if the state has not changed. This should be
         *                    true if a transform set has been added or removed.
         */
        public void refresh(boolean refreshCanvas, boolean forceRedraw) {
            // Rows are rebuilt from scratch every time, so the index captured by each row's edit
            // and delete handlers always matches the current list.
            transformLayout.removeAll();

            // Each element of the list is one transform set, shown as one row. The row's position
            // in this list is the index passed to removeTransforms and to TransformDialog.
            List<Set<ConfigCanvasTransformTable>> transformList = sourceEndpoint.getTransformList(targetEndpoint.getGuid());
            int transformCount = transformList.size();

            // With transforms configured, the header is shown at full contrast with a normal
            // border. Otherwise the icons are greyed with a grayscale filter and the border uses
            // the disabled style.
            if (transformCount > 0) {
                sourceEndpointIcon.getStyle().remove("filter");
                sourceEndpointIdSpan.removeClassName("less-contrast");
                arrowIcon.removeClassName("less-contrast");
                targetEndpointIcon.getStyle().remove("filter");
                targetEndpointIdSpan.removeClassName("less-contrast");

                for (int i = 0; i < transformCount; i++) {
                    addLayoutForTransformSet(transformList.get(i), i);
                }

                removeClassName("subtle-border-disabled");
                addClassName("subtle-border");
            } else {
                sourceEndpointIcon.getStyle().set("filter", "grayscale(1)");
                sourceEndpointIdSpan.addClassName("less-contrast");
                arrowIcon.addClassName("less-contrast");
                targetEndpointIcon.getStyle().set("filter", "grayscale(1)");
                targetEndpointIdSpan.addClassName("less-contrast");

                // A null set makes addLayoutForTransformSet render the "No transforms configured"
                // placeholder.
                addLayoutForTransformSet(null, 0);

                removeClassName("subtle-border");
                addClassName("subtle-border-disabled");
            }

            if (refreshCanvas) {
                if (forceRedraw) {
                    // Manually refresh entire canvas
                    canvas.refreshEndpoints();
                    canvas.redrawDiagram();
                } else {
                    // Redraw the diagram only if the state changed
                    canvas.redrawDiagramIfStateChanged(sourceEndpoint);
                }
            }
        }

        /**
         * Builds one row that summarises a transform set: how many distinct source tables it
         * covers, its transform point, and its source catalog and schema. An edit icon opens
         * TransformDialog on the set at this index, and a delete icon removes the set from the
         * endpoint.
         */
        private void addLayoutForTransformSet(Set<ConfigCanvasTransformTable> transformSet, int index) {
            Label label = new Label();
            label.addClassName("less-contrast");

            if (transformSet != null) {
                // Distinct fully qualified source names are counted, so two transforms from the
                // same source table into different targets give "Transforming 1 table".
                Set<String> sourceTableNameSet = new HashSet<String>();
                for (ConfigCanvasTransformTable transform : transformSet) {
                    sourceTableNameSet.add(transform.getFullyQualifiedSourceTableName());
                }
                int sourceTableCount = sourceTableNameSet.size();

                String labelText = controller.getMessage("Transforming <b>%d</b> table", sourceTableCount);
                if (sourceTableCount > 1) {
                    // The plural is built by appending "s" to the localized message, so "2"
                    // becomes "Transforming <b>2</b> tables".
                    labelText += "s";
                }

                // Any member stands for the whole set. TransformDialog creates every transform of
                // a set with its own transform point and with the selected source catalog and
                // schema, and clears the set when the source catalog or schema changes.
                ConfigCanvasTransformTable transform = transformSet.iterator().next();

                // Example: EXTRACT becomes "Extract".
                String transformPoint = capitalize(transform.getTransformPoint().toString().toLowerCase());
                labelText += " (<b>" + transformPoint + "</b>, ";
                // A blank catalog on the transform means the source endpoint's default, which is
                // shown instead. The part is omitted entirely when both are blank.
                String sourceCatalog = defaultIfBlank(transform.getOriginalSourceCatalogName(), sourceEndpoint.getDefaultCatalog());
                if (isNotBlank(sourceCatalog)) {
                    labelText += controller.getMessage("Source Catalog") + ": <b>" + sourceCatalog + "</b>, ";
                }
                String sourceSchema = defaultIfBlank(transform.getOriginalSourceSchemaName(), sourceEndpoint.getDefaultSchema());
                if (isNotBlank(sourceSchema)) {
                    labelText += controller.getMessage("Source Schema") + ": <b>" + sourceSchema + "</b>, ";
                }
                // Every part ends with ", ", so the last two characters are cut before the
                // parenthesis is closed. Example: "(<b>Load</b>, Source Schema: <b>s</b>, "
                // becomes "(<b>Load</b>, Source Schema: <b>s</b>)". With no catalog or schema the
                // result is "(<b>Extract</b>)".
                labelText = labelText.substring(0, labelText.length() - 2) + ")";
                label.setText(labelText);

                HorizontalLayout transformMapLayout = new HorizontalLayout(label);

                // The edit icon is hidden only when connection details are invalid. In read-only
                // mode it still opens the dialog, which then shows View titles and a Close button.
                if (!errorMessageVisible) {
                    Icon editIcon = new Icon(VaadinIcon.EDIT);
                    editIcon.setSize("20px");
                    editIcon.setColor("var(--lumo-primary-text-color)");
                    editIcon.getStyle()
                        .set("min-height", "20px")
                        .set("min-width", "20px")
                        .set("margin", "4px 0 0 8px")
                        .set("cursor", "pointer");
                    editIcon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
                        // The dialog receives this set's transform point and index, so it edits a
                        // copy of the stored set and Save replaces it at the same position.
                        transformDialog = new TransformDialog(this, sourceEndpoint, targetEndpoint, transform.getTransformPoint(), index);
                        transformDialog.open();
                    });
                    editIcon.setTooltipText(controller.getMessage(readOnly ? "View transform(s)" : "Edit transform(s)"));
                    transformMapLayout.add(editIcon);
                }

                if (!readOnly) {
                    label.getStyle().set("padding-left", "8px");

                    CircleIcon deleteIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
                    // Removing the last set also clears the target endpoint's incoming-transformed
                    // flag for this link, and requests a forced canvas redraw because a set was
                    // removed.
                    deleteIcon.addClickListener((Runnable & Serializable) () -> {
                        sourceEndpoint.removeTransforms(targetEndpoint.getGuid(), index);

                        boolean removedAllTransforms = false;
                        if (sourceEndpoint.getTransformList(targetEndpoint.getGuid()).isEmpty()) {
                            targetEndpoint.setIncomingTransformedForLink(sourceEndpoint.getGuid(), false);
                            removedAllTransforms = true;
                        }

                        refresh(true, removedAllTransforms);
                    });
                    Tooltip.forComponent(deleteIcon).setText(controller.getMessage("Remove transform(s)"));
                    // Added as the first component so the delete icon sits to the left of the
                    // label; the label's left padding is set above for the same case.
                    transformMapLayout.addComponentAsFirst(deleteIcon);
                }

                transformMapLayout.setPadding(false);
                transformMapLayout.setMargin(false);
                transformMapLayout.setSpacing(false);

                transformLayout.add(transformMapLayout);
            } else {
                label.setText(controller.getMessage("No transforms configured"));
                transformLayout.add(label);
            }
        }
    }

    /**
     * Table-level transform editor. It loads source tables, pseudo-tables for existing extract
     * outputs (LOAD only) and target tables for the selected catalogs and schemas. It filters them
     * by text and visibility, and hands a TransformDiagram the visible tables, the explicit links
     * from transformSet and same-name auto links. Diagram callbacks (selection, link, edit, map,
     * delete) change the selection fields and transformSet and then redraw. Nothing reaches the
     * source endpoint until Save.
     */
    class TransformDialog extends TitledDialog {

        private static final long serialVersionUID = 1L;

        private final Logger log = LoggerFactory.getLogger(getClass());
        /**
         * Suffix appended to the names of pseudo-tables that stand for an extract transform's
         * output in a LOAD dialog. It carries HTML so the diagram shows it coloured, and every
         * comparison against real table or transform names removes it first.
         */
        private final String TRANSFORMED_SUFFIX = " <span style=\"color: var(--lumo-primary-color-50pct);\">(transformed)</span>";

        /**
         * Source-endpoint tables in the selected source catalog and schema, except those whose
         * output an extract transform already produces.
         */
        private List<ConfigCanvasTable> sourceTableList = new ArrayList<>();
        /**
         * Pseudo-tables named target table plus TRANSFORMED_SUFFIX, built from extract transforms.
         * It stays empty in EXTRACT dialogs because allExtractTransformList is only filled for
         * LOAD.
         */
        private List<ConfigCanvasTable> transformedTableList = new ArrayList<>();
        /**
         * Target tables of the selected target catalog and schema, read from the cache or the
         * database, plus tables named only by transforms in transformSet.
         */
        private List<ConfigCanvasTable> targetTableList = new ArrayList<>();
        /**
         * Names that passed filtering in the last refresh. The comparator ignores case, so
         * contains("ORDERS") is true after "Orders" was added, and names differing only in case
         * collapse to one entry.
         */
        private Set<String> viewableSourceTableNameSet = new TreeSet<>((t0, t1) -> t0.toLowerCase().compareTo(t1.toLowerCase()));
        private Set<String> viewableTargetTableNameSet = new TreeSet<>((t0, t1) -> t0.toLowerCase().compareTo(t1.toLowerCase()));
        /**
         * Working set of transforms edited by this dialog. For an existing set it is a
         * deserialized copy, so Cancel leaves the endpoint's stored set unchanged.
         */
        private Set<ConfigCanvasTransformTable> transformSet = new HashSet<>();
        // Extract transforms of this link, only collected when defining a LOAD transform
        private List<ConfigCanvasTransformTable> allExtractTransformList = new ArrayList<>();
        /**
         * Every table on this link, minus (for LOAD) tables whose source is already handled by an
         * extract transform. populateColumnNames looks up source columns here regardless of the
         * selected catalog or schema.
         */
        private List<ConfigCanvasTable> allSourceTableList = new ArrayList<>();

        private ConfigCanvasEndpoint sourceEndpoint;
        private ConfigCanvasEndpoint targetEndpoint;
        private TransformPoint transformPoint;
        private String tablePrefix;

        private ConfigCanvasSourceToTargetLayout sourceToTargetLayout;
        /**
         * Set while a catalog change refreshes the schema list, so the schema listener does not
         * redraw with a half-updated state. A single redraw follows once the flag is cleared.
         */
        private boolean preventDiagramRefresh;

        private Scroller diagramScroller;
        private TransformDiagram diagram;

        private RadioButtonGroup<String> tableVisibilityGroup;
        private PositionableDiv tableVisibilityDiv;

        private Button editButton;
        private Div editDiv;
        private Tooltip editTooltip;
        private Button mapColumnsButton;
        private Div mapColumnsDiv;
        private Tooltip mapColumnsTooltip;
        private Button deleteButton;
        private Div deleteDiv;
        private Tooltip deleteTooltip;

        private PositionableDiv diagramActionDiv;
        private PositionableDiv legendDiv;

        /**
         * Tables currently selected in the diagram, or null. refreshDiagram clears a selection
         * whose table is no longer visible in the selected catalog and schema.
         */
        private ConfigCanvasTable selectedSourceTable;
        private ConfigCanvasTable selectedTargetTable;

        public TransformDialog(TransformLayout transformLayout, ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint, TransformPoint transformPoint) {
            // An index of -1 means a new transform set, which Save appends instead of replacing.
            this(transformLayout, sourceEndpoint, targetEndpoint, transformPoint, -1);
        }

        public TransformDialog(TransformLayout transformLayout, ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint, TransformPoint transformPoint, int transformSetIndex) {
            super(controller.getMessage(TransformPoint.LOAD.equals(transformPoint) ? readOnly ? "View Table Load Transform" : "Define Table Load Transform" : readOnly ? "View Table Extract Transform" : "Define Table Extract Transform"), controller.getContextPath(), VaadinIcon.TABLE,
                    readOnly ? null : controller.getMessage("Close the dialog without saving any transforms"));

            this.sourceEndpoint = sourceEndpoint;
            this.targetEndpoint = targetEndpoint;
            this.transformPoint = transformPoint;

            // A set's transform point is read from its first member. In a LOAD dialog all extract
            // transforms on the link are gathered, because their outputs become pseudo-tables that
            // load transforms can start from.
            if (TransformPoint.LOAD.equals(transformPoint)) {
                for (Set<ConfigCanvasTransformTable> otherTransformSet : sourceEndpoint.getTransformList(targetEndpoint.getGuid())) {
                    if (TransformPoint.EXTRACT.equals(otherTransformSet.iterator().next().getTransformPoint())) {
                        allExtractTransformList.addAll(otherTransformSet);
                    }
                }
            }

            for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                // Filter out all tables in LOAD Transform Dialog with source in an EXTRACT transform
                // Populate allSourceTableList with all source tables
                if (!TransformPoint.LOAD.equals(transformPoint) || !hasTableBeenTransformed(table)) {
                    allSourceTableList.add(table);
                }
            }

            if (transformSetIndex >= 0) {
                // Edit existing transform
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
                this.transformSet = gson.fromJson(gson.toJson(sourceEndpoint.getTransformList(targetEndpoint.getGuid()).get(transformSetIndex)), new TypeToken<Set<ConfigCanvasTransformTable>>() {
                }.getType());

                for (ConfigCanvasTransformTable transform : transformSet) {
                    // Gson brings the column name sets back as plain sets, so the case-insensitive
                    // ordering is rebuilt.
                    Set<String> sourceColumnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    sourceColumnNames.addAll(transform.getSourceColumnNames());
                    transform.setSourceColumnNames(sourceColumnNames);
                    Set<String> targetColumnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    targetColumnNames.addAll(transform.getTargetColumnNames());
                    transform.setTargetColumnNames(targetColumnNames);

                    // A transform with neither source nor target column names is filled from the
                    // database. Target names used only by non-remove transform columns are then
                    // recorded as added columns, so the column dialog can show them and let them
                    // be deleted.
                    if (transform.getSourceColumnNames().isEmpty() && transform.getTargetColumnNames().isEmpty()) {
                        populateColumnNames(transform);

                        // Add any transform columns that do not map to an existing target column
                        // These will be added as specified target columns
                        for (ConfigCanvasTransformColumn transformColumn : transform.getTransformColumns()) {
                            String targetColumnName = transformColumn.getTargetColumnName();
                            if (!"remove".equals(transformColumn.getTransformType())
                                    && transform.getTargetColumnNames().stream().noneMatch(c -> CI.equals(c, targetColumnName))) {
                                transform.getTargetColumnNames().add(targetColumnName);
                                transform.getAddedColumnNames().add(targetColumnName);
                            }
                        }
                    }
                }
            }

            // Without an engine the prefix defaults to "sym_". filterTables hides any table whose
            // name starts with it, compared without regard to case.
            tablePrefix = (controller.getSymmetricEngine() != null) ? controller.getSymmetricEngine().getTablePrefix() : "sym_";

            setSizeFull();
            setCloseOnOutsideClick(false);
            addClassName("base-color-footer");

            // Target catalogs are read before the layout is built because the overridden
            // initCatalogSchemaFields below uses this list for the target side.
            List<String> targetCatalogList = getCatalogs(false);
            Collections.sort(targetCatalogList, String.CASE_INSENSITIVE_ORDER);

            // The anonymous subclass supplies the hooks that fill the catalog, schema and filter
            // fields. They call back into this dialog through TransformDialog.this because the
            // hooks run while the layout initializes.
            sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, sourceEndpoint, targetEndpoint, null, null, true, true, false) {

                private static final long serialVersionUID = 1L;

                @Override
                protected void initCatalogSchemaFields(boolean source, Select<String> catalogSelect, Select<String> schemaSelect) {
                    if (source) {
                        // The source catalogs come from the link's own tables rather than the
                        // database, and the source schema list is filled right after the catalog
                        // is chosen.
                        TransformDialog.this.refreshSourceCatalogs();
                        TransformDialog.this.refreshSchemas(true);
                    } else {
                        // The target catalog select is hidden when the database reports no
                        // catalogs. getCatalogs removes null entries, so the null check on the
                        // first item only matters for an empty list.
                        if (targetCatalogList != null && !targetCatalogList.isEmpty() && targetCatalogList.get(0) != null) {
                            catalogSelect.setItems(targetCatalogList);
                        } else {
                            catalogSelect.setVisible(false);
                        }
                    }

                    if (catalogSelect.isVisible()) {
                        catalogSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
                            // Only user changes react. A new source catalog empties transformSet,
                            // because every transform of a set must share one source catalog and
                            // schema.
                            if (event.isFromClient()) {
                                if (source) {
                                    // Clear existing transforms on source catalog change
                                    transformSet.clear();
                                }
                                preventDiagramRefresh = true;
                                TransformDialog.this.refreshSchemas(source);
                                preventDiagramRefresh = false;
                                // Only the side that changed is reloaded: a source change reloads
                                // source tables, a target change reloads target tables.
                                TransformDialog.this.refreshDiagram(source, !source);
                            }
                        });

                        if (!source) {
                            // The initial target catalog is taken from the first transform, then
                            // from the endpoint default, then from the first listed catalog.
                            String catalog = !transformSet.isEmpty() ? defaultIfBlank(transformSet.iterator().next().getTargetCatalogName(), targetEndpoint.getDefaultCatalog()) : targetEndpoint.getDefaultCatalog();
                            if (catalog == null && catalogSelect.getListDataView().getItemCount() > 0) {
                                catalog = catalogSelect.getListDataView().getItem(0);
                            }
                            catalogSelect.setValue(catalog);
                        }
                    }

                    String schema;
                    if (source) {
                        // The initial schema uses the same fallback order as the catalog. The
                        // target schema list is filled only after the catalog is chosen, because
                        // getSchemas reads the selected catalog.
                        schema = !transformSet.isEmpty() ? defaultIfBlank(transformSet.iterator().next().getOriginalSourceSchemaName(), sourceEndpoint.getDefaultSchema()) : sourceEndpoint.getDefaultSchema();
                    } else {
                        schema = !transformSet.isEmpty() ? defaultIfBlank(transformSet.iterator().next().getTargetSchemaName(), targetEndpoint.getDefaultSchema()) : targetEndpoint.getDefaultSchema();
                    }
                    if (schema == null && schemaSelect.getListDataView().getItemCount() > 0) {
                        schema = schemaSelect.getListDataView().getItem(0);
                    }
                    if (!source) {
                        TransformDialog.this.refreshSchemas(false);
                    }
                    schemaSelect.setValue(schema);

                    // This listener has no isFromClient check, so programmatic schema changes also
                    // run it. preventDiagramRefresh is what stops a redraw during a catalog
                    // change.
                    schemaSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
                        if (source) {
                            // Clear existing transforms on source schema change
                            transformSet.clear();
                        }
                        if (!preventDiagramRefresh) {
                            TransformDialog.this.refreshDiagram(source, !source);
                        }
                    });
                }

                @Override
                protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                    filterField.setValueChangeTimeout(500);
                    // The filter text only changes which names are visible, so neither table list
                    // is reloaded.
                    filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                        TransformDialog.this.refreshDiagram(false, false);
                    });
                }
            };
            sourceToTargetLayout.init();

            // The tall placeholder fills the scroller until refreshDiagram, called at the end of
            // the constructor, replaces its content with the diagram.
            Div sizingDiv = new Div();
            sizingDiv.setHeight("8000px");
            sizingDiv.setWidthFull();
            diagramScroller = new Scroller(sizingDiv);
            diagramScroller.setSizeFull();
            diagramScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);

            tableVisibilityGroup = new RadioButtonGroup<>();
            tableVisibilityGroup.setItems(
                    controller.getMessage("Show all"),
                    controller.getMessage("Show mapped only"),
                    controller.getMessage("Show unmapped only"));
            tableVisibilityGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            // The visibility choices are compared against their localized labels in filterTables,
            // so the labels serve as the values.
            tableVisibilityGroup.setValue(controller.getMessage("Show all"));
            tableVisibilityGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
                refreshDiagram(false, false);
            });

            tableVisibilityDiv = new PositionableDiv();
            tableVisibilityDiv.setHeight("98px");
            tableVisibilityDiv.setWidth("200px");
            tableVisibilityDiv.setLeft(canvas.getWindowWidth() - 270 + "px");
            tableVisibilityDiv.getStyle().set("z-index", "300");
            tableVisibilityDiv.add(tableVisibilityGroup);

            editButton = createButton(controller.getMessage(readOnly ? "View Details" : "Edit"), VaadinIcon.EDIT,
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> editSelection());
            editDiv = new Div(editButton);
            editDiv.getStyle().set("margin", "4px 0 0 12px");
            editTooltip = Tooltip.forComponent(editDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage("Select exactly 1 transform first"));

            mapColumnsButton = createButton(controller.getMessage(readOnly ? "View Columns" : "Map Columns"), VaadinIcon.SITEMAP,
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> mapColumnsForSelection());
            mapColumnsDiv = new Div(mapColumnsButton);
            mapColumnsDiv.getStyle().set("margin", "4px 0 0 12px");
            mapColumnsTooltip = Tooltip.forComponent(mapColumnsDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage("Select exactly 1 transform first"));

            deleteButton = createButton(controller.getMessage("Delete"), VaadinIcon.TRASH,
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> deleteSelection());
            deleteDiv = new Div(deleteButton);
            deleteDiv.getStyle().set("margin", "4px 0 0 12px");
            deleteTooltip = Tooltip.forComponent(deleteDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage(readOnly ? "Requires write permission" : "Select 1 or more transforms first"));

            VerticalLayout diagramActionLayout = new VerticalLayout(editDiv, mapColumnsDiv, deleteDiv);
            diagramActionLayout.setMargin(false);
            diagramActionLayout.setPadding(false);
            diagramActionLayout.setSpacing(false);

            diagramActionDiv = new PositionableDiv();
            diagramActionDiv.setHeight("94px");
            diagramActionDiv.setWidth("140px");
            // When the catalog or schema fields are shown, both panels move down 93px (243
            // to 336 and 353 to 446). The action panel stays 110px below the visibility panel.
            if (sourceToTargetLayout.areCatalogSchemaFieldsVisible()) {
                tableVisibilityDiv.setTop("336px");
                diagramActionDiv.setTop("446px");
            } else {
                tableVisibilityDiv.setTop("243px");
                diagramActionDiv.setTop("353px");
            }
            // Horizontal offsets from the right edge: visibility panel 270px, action panel 210px,
            // legend 330px. updateDivPosition applies the same numbers.
            diagramActionDiv.setLeft(canvas.getWindowWidth() - 210 + "px");
            diagramActionDiv.getStyle().set("z-index", "300");
            diagramActionDiv.add(diagramActionLayout);

            legendDiv = createLegend("Table Mapping", "Auto Mapped", "User Mapped");
            // Example: in a window 900px high the legend's top is at 686px.
            legendDiv.setTop(canvas.getWindowHeight() - 214 + "px");

            Div diagramPaddingDiv = new Div(diagramScroller, tableVisibilityDiv, diagramActionDiv, legendDiv);
            diagramPaddingDiv.setHeight("0");
            diagramPaddingDiv.setWidthFull();
            diagramPaddingDiv.getStyle().set("padding", "0 8px 8px 8px");

            mainLayout.add(sourceToTargetLayout, diagramPaddingDiv);
            mainLayout.setPadding(false);
            mainLayout.setSpacing(false);
            mainLayout.expand(diagramPaddingDiv);

            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");

            if (readOnly) {
                getFooter().add(
                        helpAnchor,
                        new Button(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close()));
            } else {
                Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
                cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                cancelButton.getStyle().set("margin-right", "10px");
                cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving any transforms"));

                Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    // A new dialog with nothing linked saves nothing. An edited set is always
                    // written, even when emptied, so the stored set at that index is replaced.
                    if (transformSetIndex >= 0 || !transformSet.isEmpty()) {
                        String targetEndpointGuid = targetEndpoint.getGuid();
                        List<Set<ConfigCanvasTransformTable>> transformList = sourceEndpoint.getTransformList(targetEndpointGuid);
                        // Checked before the update. Together with the second check after the
                        // update, it tells whether this save added the first set or removed the
                        // last one, which forces a full canvas redraw.
                        boolean addedFirstTransform = transformList.isEmpty();

                        if (transformSetIndex >= 0) {
                            sourceEndpoint.removeTransforms(targetEndpointGuid, transformSetIndex);
                        }

                        Set<String> transformIdSet = canvas.getContext().getAllTransformIds();
                        for (ConfigCanvasTransformTable transform : transformSet) {
                            String newId = transform.getId();
                            // Makes each ID unique across the canvas. A taken ID is replaced by
                            // generateDefaultId(2), then 3 and so on, and each accepted ID is
                            // added to the set so two transforms saved together cannot collide.
                            for (int i = 2; transformIdSet.contains(newId); newId = transform.generateDefaultId(i++)) {
                            }
                            transform.setId(newId);
                            transformIdSet.add(newId);
                        }

                        sourceEndpoint.addTransforms(targetEndpointGuid, transformSet, transformSetIndex);

                        // transformList is read again after the update to see whether the link now
                        // has no sets. The incoming-transformed flag on the target follows that
                        // result.
                        boolean removedAllTransforms = !addedFirstTransform && transformList.isEmpty();
                        targetEndpoint.setIncomingTransformedForLink(sourceEndpoint.getGuid(), !removedAllTransforms);

                        transformLayout.refresh(true, addedFirstTransform || removedAllTransforms);
                    }

                    close();
                });
                saveButton.setTooltipText(controller.getMessage("Save the transform(s) and close the dialog"));

                getFooter().add(helpAnchor, cancelButton, saveButton);
            }

            // First load of both table lists; this also replaces the placeholder in the scroller.
            refreshDiagram(true, true);

            // The canvas delete shortcut is turned off while this dialog is open and back on when
            // it closes, so the Delete key does not act on the canvas behind it.
            addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event -> canvas.toggleDeleteShortcut(!event.isOpened()));
        }

        public void updateDivPosition(int windowHeight, int windowWidth) {
            tableVisibilityDiv.setLeft(windowWidth - 270 + "px");
            diagramActionDiv.setLeft(windowWidth - 210 + "px");
            legendDiv.setTop(windowHeight - 214 + "px");
            legendDiv.setLeft(windowWidth - 330 + "px");
            // The panels overlap the diagram, so it is redrawn at the new width.
            refreshDiagram(false, false);
        }

        /**
         * Fills a transform's source and target column names and primary keys. Source columns come
         * from the link table whose target catalog and schema match the transform's source ones,
         * loaded from the database on first use. In a LOAD dialog, the columns produced by an
         * extract transform into that table are added too. Target columns come from the target
         * database, or from the transform's own columns when the target table does not exist.
         */
        public void populateColumnNames(ConfigCanvasTransformTable transform) {
            String sourceCatalog = transform.getSourceCatalogName();
            String sourceSchema = transform.getSourceSchemaName();
            String sourceTableName = transform.getSourceTableName();

            for (ConfigCanvasTable sourceTable : allSourceTableList) {
                // Matching uses the table's target catalog and schema because createTransform
                // stores those as the transform's source catalog and schema.
                if (CS.equals(sourceTable.getTargetCatalog(), sourceCatalog) && CS.equals(sourceTable.getTargetSchema(), sourceSchema) &&
                        sourceTable.getName().equals(sourceTableName)) {

                    if (sourceTable.getColumnCount() == 0) {
                        // Columns are read from the database only when the table object has none,
                        // and are then kept on it for later calls.
                        Table dbTable = sourceEndpoint.getDatabasePlatform().getDdlReader().readTable(
                                sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());
                        sourceTable.addColumns(dbTable.getColumnsAsList());
                    }

                    transform.getSourceColumnNames().addAll(sourceTable.getColumnNames());
                    transform.getSourcePrimaryKeyColumnNames().addAll(sourceTable.getPrimaryKeyColumnNames());
                }
            }

            // If this is a LOAD transform, add columns from extract transform
            for (ConfigCanvasTransformTable otherTransform : allExtractTransformList) {
                // An extract transform whose output table is this transform's source supplies its
                // non-remove target columns and its implied columns as source columns.
                if (CS.equals(otherTransform.getTargetCatalogName(), sourceCatalog) && CS.equals(otherTransform.getTargetSchemaName(), sourceSchema) &&
                        otherTransform.getTargetTableName().equals(sourceTableName)) {
                    for (ConfigCanvasTransformColumn column : otherTransform.getTransformColumns()) {
                        if (!"remove".equals(column.getTransformType())) {
                            String columnName = column.getTargetColumnName();
                            transform.getSourceColumnNames().add(columnName);
                            if (column.isPrimaryKey()) {
                                transform.getSourcePrimaryKeyColumnNames().add(columnName);
                            }
                        }
                    }

                    for (Column impliedColumn : otherTransform.getImpliedColumnSet()) {
                        String columnName = impliedColumn.getName();
                        transform.getSourceColumnNames().add(columnName);
                        if (impliedColumn.isPrimaryKey()) {
                            transform.getSourcePrimaryKeyColumnNames().add(columnName);
                        }
                    }
                }
            }

            Table targetTable = targetEndpoint.getDatabasePlatform().getDdlReader().readTable(
                    transform.getTargetCatalogName(), transform.getTargetSchemaName(), transform.getTargetTableName());

            // readTable returns null when the target table is absent; the transform's own target
            // column names are used instead.
            if (targetTable != null) {
                transform.getTargetColumnNames().addAll(Arrays.asList(targetTable.getColumnNames()));
                transform.getTargetPrimaryKeyColumnNames().addAll(Arrays.asList(targetTable.getPrimaryKeyColumnNames()));
            } else {
                // The target table does not exist, so just use the target column names from the transform
                for (ConfigCanvasTransformColumn transformColumn : transform.getTransformColumns()) {
                    if (!"remove".equals(transformColumn.getTransformType())) {
                        transform.getTargetColumnNames().add(transformColumn.getTargetColumnName());
                    }
                }
            }
        }

        /**
         * Rebuilds the table diagram. Source tables and pseudo-tables are reloaded only when
         * refreshSourceTables is true, and target tables only when refreshTargetTables is true.
         * After that the code filters names, builds the source and target sets with mapped-column
         * counts, restores the selection where still valid, adds explicit links and auto links,
         * updates the buttons and shows the new diagram.
         */
        private void refreshDiagram(boolean refreshSourceTables, boolean refreshTargetTables) {
            String selectedSourceCatalog = sourceToTargetLayout.getSelectedCatalog(true);
            String selectedSourceSchema = sourceToTargetLayout.getSelectedSchema(true);

            if (refreshSourceTables) {
                // Generate list of transformed tables
                transformedTableList.clear();
                // Only extract transforms whose original source catalog and schema match the
                // selected source ones produce pseudo-tables. A blank original value means the
                // source endpoint's default.
                for (ConfigCanvasTransformTable transform : allExtractTransformList) {
                    String originalSourceCatalog = defaultIfBlank(transform.getOriginalSourceCatalogName(), sourceEndpoint.getDefaultCatalog());
                    String originalSourceSchema = defaultIfBlank(transform.getOriginalSourceSchemaName(), sourceEndpoint.getDefaultSchema());

                    if (CS.equals(selectedSourceCatalog, originalSourceCatalog) && CS.equals(selectedSourceSchema, originalSourceSchema)) {
                        String tableName = transform.getTargetTableName() + TRANSFORMED_SUFFIX;
                        ConfigCanvasTable transformedTable = null;

                        // Several extract transforms writing into the same target table share one
                        // pseudo-table, so transforms A to T and B to T give a single "T"
                        // pseudo-table holding the columns of both.
                        for (ConfigCanvasTable table : transformedTableList) {
                            if (CS.equals(transform.getOriginalSourceCatalogName(), table.getCatalog()) && CS.equals(transform.getOriginalSourceSchemaName(), table.getSchema()) && tableName.equals(table.getName())) {
                                transformedTable = table;
                                break;
                            }
                        }

                        if (transformedTable == null) {
                            transformedTable = new ConfigCanvasTable(transform.getOriginalSourceCatalogName(), transform.getOriginalSourceSchemaName(), tableName,
                                    transform.getTargetCatalogName(), transform.getTargetSchemaName());
                            transformedTable.setSourceTableExists(true);  // Transformed table is treated as existing
                            transformedTableList.add(transformedTable);
                        }

                        // Add each column produced by the transform to the transformed table, if it does not already exist
                        for (ConfigCanvasTransformColumn column : transform.getTransformColumns()) {
                            if (!"remove".equals(column.getTransformType())) {
                                String columnName = column.getTargetColumnName();
                                if (!transformedTable.hasColumnWithName(columnName)) {
                                    transformedTable.addColumn(columnName, column.isPrimaryKey());
                                }
                            }
                        }

                        // If Auto Mapped Columns exist, add them
                        for (Column impliedColumn : transform.getImpliedColumnSet()) {
                            if (!transformedTable.hasColumnWithName(impliedColumn.getName())) {
                                transformedTable.addColumn(impliedColumn.getName(), impliedColumn.isPrimaryKey());
                            }
                        }
                    }
                }

                // Generate list of source tables
                sourceTableList.clear();
                // A source table whose output already comes from an extract transform is left out;
                // its pseudo-table stands in for it.
                for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                    String catalog = defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    String schema = defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());

                    if (CS.equals(selectedSourceCatalog, catalog) && CS.equals(selectedSourceSchema, schema)) {
                        boolean extractTransformExists = false;
                        for (ConfigCanvasTransformTable transform : allExtractTransformList) {
                            if (CS.equals(table.getTargetCatalog(), transform.getTargetCatalogName())
                                    && CS.equals(table.getTargetSchema(), transform.getTargetSchemaName())
                                    && table.getName().equals(transform.getTargetTableName())) {
                                extractTransformExists = true;
                                break;
                            }
                        }
                        if (!extractTransformExists) {
                            sourceTableList.add(table);
                        }
                    }
                }
            }

            String selectedTargetCatalog = sourceToTargetLayout.getSelectedCatalog(false);
            String selectedTargetSchema = sourceToTargetLayout.getSelectedSchema(false);

            String defaultTargetCatalog = targetEndpoint.getDefaultCatalog();
            String defaultTargetSchema = targetEndpoint.getDefaultSchema();

            if (refreshTargetTables) {
                // Generate list of target tables (and any added by configured target transforms)
                targetTableList.clear();
                // Target tables are cached per catalog and schema on the endpoint, so switching
                // back to a schema does not query the database again.
                List<ConfigCanvasTable> cachedTables = targetEndpoint.getTablesFromCache(selectedTargetCatalog, selectedTargetSchema);
                if (cachedTables != null) {
                    targetTableList.addAll(cachedTables);
                } else {
                    List<String> tableNames = targetEndpoint.getDatabasePlatform().getDdlReader().getTableNames(selectedTargetCatalog, selectedTargetSchema, new String[] { "TABLE" });
                    Collections.sort(tableNames, String.CASE_INSENSITIVE_ORDER);

                    // The default catalog and schema are stored as null on the table objects.
                    // Example: if the selected schema equals the endpoint's default schema, each
                    // new table gets a null schema.
                    String catalog = CS.equals(selectedTargetCatalog, targetEndpoint.getDefaultCatalog()) ? null : selectedTargetCatalog;
                    String schema = CS.equals(selectedTargetSchema, targetEndpoint.getDefaultSchema()) ? null : selectedTargetSchema;

                    for (String tableName : tableNames) {
                        ConfigCanvasTable table = new ConfigCanvasTable(catalog, schema, tableName);
                        table.setSourceTableExists(true);
                        targetTableList.add(table);
                    }

                    // Cache target tables
                    targetEndpoint.cacheTables(selectedTargetCatalog, selectedTargetSchema, targetTableList);
                }

                // Adds any tables configured in this dialog to the targetTableList if it's not already in the targetTableList
                for (ConfigCanvasTransformTable transform : transformSet) {
                    String transformTargetCatalog = defaultIfBlank(transform.getTargetCatalogName(), defaultTargetCatalog);
                    String transformTargetSchema = defaultIfBlank(transform.getTargetSchemaName(), defaultTargetSchema);
                    String transformTargetTableName = transform.getTargetTableName();

                    boolean foundTargetTable = false;
                    for (ConfigCanvasTable targetTable : targetTableList) {
                        String targetCatalog = defaultIfBlank(targetTable.getTargetCatalog(), defaultTargetCatalog);
                        String targetSchema = defaultIfBlank(targetTable.getTargetSchema(), defaultTargetSchema);
                        if (CS.equals(transformTargetCatalog, targetCatalog) && CS.equals(transformTargetSchema, targetSchema) && targetTable.getName().equals(transformTargetTableName)) {
                            foundTargetTable = true;
                        }
                    }

                    // A table named only by a transform is marked as not existing, which keeps Map
                    // Columns disabled for it and lets the diagram show it as missing.
                    if (!foundTargetTable) {
                        ConfigCanvasTable targetTableFromTransform = new ConfigCanvasTable(
                                transform.getTargetCatalogName(), transform.getTargetSchemaName(), transformTargetTableName);
                        targetTableFromTransform.setSourceTableExists(false);
                        targetTableList.add(targetTableFromTransform);
                    }
                }
            }

            // Generate diagram
            diagram = new TransformDiagram(this, diagram != null ? diagram.getDetail() : null);
            TransformDiagramDetail diagramDetail;

            // Filter the source and target tables
            viewableSourceTableNameSet.clear();
            viewableTargetTableNameSet.clear();
            // Filtering must run before the sets are built because both loops and the link checks
            // read the viewable name sets.
            filterTables(true);
            filterTables(false);

            // Add source tables to the diagram that are not filtered out
            diagramDetail = diagram.getDetail();
            Set<TransformDiagramTable> diagramSourceTableSet = diagramDetail.getSourceTableSet();
            diagramSourceTableSet.clear();
            // Pseudo-tables come first in the union, then the real source tables.
            for (ConfigCanvasTable sourceTable : ListUtils.union(transformedTableList, sourceTableList)) {
                String sourceTableName = sourceTable.getName();
                if (viewableSourceTableNameSet.contains(sourceTableName)) {
                    diagramSourceTableSet.add(diagramDetail.new TransformDiagramTable(sourceTableName, sourceTable.getSourceTableExists()));
                }
            }

            // Add target tables to the diagram that are not filtered out
            Set<TransformDiagramTable> diagramTargetTableSet = diagramDetail.getTargetTableSet();
            diagramTargetTableSet.clear();
            for (ConfigCanvasTable targetTable : targetTableList) {
                String targetTableName = targetTable.getName();
                if (viewableTargetTableNameSet.contains(targetTableName)) {
                    // A target table's count is the number of distinct mapped columns over all
                    // transforms into it in the selected target catalog and schema, merged through
                    // a set.
                    Set<String> mappedColumnSet = new HashSet<>();
                    for (ConfigCanvasTransformTable transform : transformSet) {
                        String transformTargetCatalog = defaultIfBlank(transform.getTargetCatalogName(), defaultTargetCatalog);
                        String transformTargetSchema = defaultIfBlank(transform.getTargetSchemaName(), defaultTargetSchema);
                        if (CS.equals(transformTargetCatalog, selectedTargetCatalog)
                                && CS.equals(transformTargetSchema, selectedTargetSchema)
                                && transform.getTargetTableName().equals(targetTable.getName())) {
                            mappedColumnSet.addAll(transform.getMappedColumnSet());
                        }
                    }
                    diagramTargetTableSet.add(diagramDetail.new TransformDiagramTable(targetTableName, targetTable.getSourceTableExists(), mappedColumnSet.size()));
                }
            }

            // Attempt to set the selected source table in the diagram, if any
            boolean deselectSourceTable = true;
            // A selection survives only if its table is still visible and belongs to the selected
            // catalog and schema. Otherwise both the field and the diagram selection are cleared.
            if (selectedSourceTable != null && viewableSourceTableNameSet.contains(selectedSourceTable.getName())) {
                String selectedSourceTableCatalog = defaultIfBlank(selectedSourceTable.getCatalog(), sourceEndpoint.getDefaultCatalog());
                String selectedSourceTableSchema = defaultIfBlank(selectedSourceTable.getSchema(), sourceEndpoint.getDefaultSchema());

                if (CS.equals(selectedSourceTableCatalog, selectedSourceCatalog) && CS.equals(selectedSourceTableSchema, selectedSourceSchema)) {
                    diagramDetail.setSelectedSourceTableName(selectedSourceTable.getName());
                    deselectSourceTable = false;
                }
            }
            if (deselectSourceTable) {
                selectedSourceTable = null;
                diagramDetail.setSelectedSourceTableName(null);
            }

            // Attempt to set the selected target table in the diagram, if any
            boolean deselectTargetTable = true;
            if (selectedTargetTable != null && viewableTargetTableNameSet.contains(selectedTargetTable.getName())) {
                String selectedTargetTableCatalog = defaultIfBlank(selectedTargetTable.getCatalog(), targetEndpoint.getDefaultCatalog());
                String selectedTargetTableSchema = defaultIfBlank(selectedTargetTable.getSchema(), targetEndpoint.getDefaultSchema());

                if (CS.equals(selectedTargetTableCatalog, selectedTargetCatalog) && CS.equals(selectedTargetTableSchema, selectedTargetSchema)) {
                    diagramDetail.setSelectedTargetTableName(selectedTargetTable.getName());
                    deselectTargetTable = false;
                }
            }
            if (deselectTargetTable) {
                selectedTargetTable = null;
                diagramDetail.setSelectedTargetTableName(null);
            }

            // Add links to the diagram
            Map<String, Set<String>> linkMap = diagramDetail.getLinkMap();
            linkMap.clear();
            diagramDetail.setReadOnly(readOnly);
            for (ConfigCanvasTransformTable transform : transformSet) {
                String sourceCatalog = defaultIfBlank(transform.getOriginalSourceCatalogName(), sourceEndpoint.getDefaultCatalog());
                String sourceSchema = defaultIfBlank(transform.getOriginalSourceSchemaName(), sourceEndpoint.getDefaultSchema());
                String sourceTableName = transform.getSourceTableName();

                String targetCatalog = defaultIfBlank(transform.getTargetCatalogName(), targetEndpoint.getDefaultCatalog());
                String targetSchema = defaultIfBlank(transform.getTargetSchemaName(), targetEndpoint.getDefaultSchema());
                String targetTableName = transform.getTargetTableName();

                // Add all visible links
                if (CS.equals(sourceCatalog, selectedSourceCatalog) && CS.equals(sourceSchema, selectedSourceSchema)
                        && CS.equals(targetCatalog, selectedTargetCatalog) && CS.equals(targetSchema, selectedTargetSchema)
                        && viewableTargetTableNameSet.contains(targetTableName)) {

                    // In a LOAD dialog a transform from a pseudo-table stores the source name
                    // without the suffix. When only the pseudo-table is visible, the link is drawn
                    // from the suffixed name.
                    if (viewableSourceTableNameSet.contains(sourceTableName)) {
                        diagramDetail.addLink(sourceTableName, targetTableName);
                    } else if (TransformPoint.LOAD.equals(transformPoint) && viewableSourceTableNameSet.contains(sourceTableName + TRANSFORMED_SUFFIX)) {
                        diagramDetail.addLink(sourceTableName + TRANSFORMED_SUFFIX, targetTableName);
                    }
                }
            }

            // Create the auto-map links if the tables do not have configured links
            Map<String, String> autoLinkMap = diagramDetail.getAutoLinkMap();
            autoLinkMap.clear();
            for (ConfigCanvasTable table : ListUtils.union(transformedTableList, sourceTableList)) {
                String sourceTableName = table.getName();
                // Auto links join a source table to the target table of the same name, with the
                // suffix removed from pseudo-tables. Both must be visible, the source's target
                // catalog and schema must be the selected ones, and the source must have no
                // explicit link. Example: visible "orders" on both sides with no link gives orders
                // to orders.
                String targetTableName = CS.removeEnd(sourceTableName, TRANSFORMED_SUFFIX);
                String targetCatalog = defaultIfBlank(table.getTargetCatalog(), defaultTargetCatalog);
                String targetSchema = defaultIfBlank(table.getTargetSchema(), defaultTargetSchema);
                if (viewableSourceTableNameSet.contains(sourceTableName) && viewableTargetTableNameSet.contains(targetTableName)
                        && CS.equals(targetCatalog, selectedTargetCatalog) && CS.equals(targetSchema, selectedTargetSchema)
                        && !linkMap.containsKey(sourceTableName)) {
                    autoLinkMap.put(sourceTableName, targetTableName);
                }
            }

            // Buttons are updated after the auto links are rebuilt, because isAutoMapped with
            // checkFilter false reads that map.
            updateButtonsEnabled();

            diagramScroller.setContent(diagram);
        }

        /**
         * Adds the names that should appear on one side. A table must not start with the system
         * prefix, must pass the text filter, and on the LOAD source side must not already be
         * handled by an extract transform. It must also match the visibility choice: "Show mapped
         * only" keeps tables with countTransforms above 0, and "Show unmapped only" keeps those at
         * 0.
         */
        private void filterTables(boolean source) {
            List<ConfigCanvasTable> tableList = source ? ListUtils.union(transformedTableList, sourceTableList) : targetTableList;
            Set<String> filteredTableNameSet = source ? viewableSourceTableNameSet : viewableTargetTableNameSet;
            String visibility = tableVisibilityGroup.getValue();
            boolean showAll = visibility.equals(controller.getMessage("Show all"));
            boolean showMappedOnly = visibility.equals(controller.getMessage("Show mapped only"));

            for (ConfigCanvasTable table : tableList) {
                String tableName = table.getName();
                // Example: with prefix "sym_", a table "SYM_NODE" is hidden regardless of filter
                // or visibility.
                if (!CI.startsWith(tableName, tablePrefix)
                        && !isFilteredOut(tableName, source)
                        && (!source || !TransformPoint.LOAD.equals(transformPoint) || !hasTableBeenTransformed(table))
                        && (showAll || (showMappedOnly ? countTransforms(table, source) > 0 : countTransforms(table, source) == 0))) {
                    filteredTableNameSet.add(tableName);
                }
            }
        }

        /**
         * In a LOAD dialog the suffix is cut before filtering, so the filter text is matched
         * against the real table name only.
         */
        private boolean isFilteredOut(String tableName, boolean source) {
            String filter = sourceToTargetLayout.getFilter(source);
            String tableNameToFilter = tableName;
            if (TransformPoint.LOAD.equals(transformPoint) && tableName.endsWith(TRANSFORMED_SUFFIX)) {
                // Don't include TRANSFORMED_SUFFIX in filter
                tableNameToFilter = tableName.substring(0, tableName.length() - TRANSFORMED_SUFFIX.length());
            }
            return CommonUiUtils.isFilteredOut(tableNameToFilter, filter);
        }

        /**
         * The transform's source catalog and schema are compared with the table's target catalog
         * and schema, the same pairing that createTransform sets up.
         */
        private boolean hasTableBeenTransformed(ConfigCanvasTable table) {
            // Check if a matching extract transform exists
            // If so, then do not consider this source table for a matching load transform
            return allExtractTransformList.stream().anyMatch(t ->
                    CS.equals(t.getSourceCatalogName(), table.getTargetCatalog())
                    && CS.equals(t.getSourceSchemaName(), table.getTargetSchema())
                    && t.getSourceTableName().equals(table.getName()));
        }

        /**
         * Counts the links a table would show. It runs during filtering, before the auto link map
         * is rebuilt, so it uses isAutoMapped with checkFilter true.
         */
        private int countTransforms(ConfigCanvasTable table, boolean source) {
            int transformCount = 0;

            if (isAutoMapped(table, source, true)) {
                if (source) {
                    // Source table can only be auto mapped to one target table
                    return 1;
                }
                transformCount++;
            }

            transformCount += getTransformsForTable(table, source).size();

            return transformCount;
        }

        /**
         * Two ways to decide auto mapping. With checkFilter false it reads the current diagram's
         * auto link map, which is valid only after refreshDiagram filled it. With checkFilter true
         * it recomputes the same rule from the table lists and filters, for use while that map is
         * being rebuilt.
         */
        private boolean isAutoMapped(ConfigCanvasTable table, boolean source, boolean checkFilter) {
            String tableName = table.getName();

            if (!checkFilter) {
                Map<String, String> autoLinkMap = diagram.getDetail().getAutoLinkMap();
                return source ? autoLinkMap.containsKey(tableName) : autoLinkMap.containsValue(tableName);
            } else {
                String tableNameWithoutSuffix = CS.removeEnd(tableName, TRANSFORMED_SUFFIX);

                // Tables that already have a configured transform are not auto mapped
                if (transformSet.stream().anyMatch(t -> tableNameWithoutSuffix.equals(t.getSourceTableName()))) {
                    return false;
                }

                String selectedTargetCatalog = sourceToTargetLayout.getSelectedCatalog(false);
                String selectedTargetSchema = sourceToTargetLayout.getSelectedSchema(false);
                String defaultTargetCatalog = targetEndpoint.getDefaultCatalog();
                String defaultTargetSchema = targetEndpoint.getDefaultSchema();

                // If checking from the target side, check if there is a matching source table in this catalog and schema
                if (!source) {
                    boolean foundSourceTable = false;
                    for (ConfigCanvasTable sourceTable : ListUtils.union(transformedTableList, sourceTableList)) {
                        String sourceTableTargetCatalog = defaultIfBlank(sourceTable.getTargetCatalog(), defaultTargetCatalog);
                        String sourceTableTargetSchema = defaultIfBlank(sourceTable.getTargetSchema(), defaultTargetSchema);
                        String sourceTableName = sourceTable.getName();
                        if (CS.equals(sourceTableTargetCatalog, selectedTargetCatalog)
                                && CS.equals(sourceTableTargetSchema, selectedTargetSchema)
                                && (sourceTableName.equals(tableName) || sourceTableName.equals(tableName + TRANSFORMED_SUFFIX))) {
                            foundSourceTable = true;
                            break;
                        }
                    }
                    if (!foundSourceTable) {
                        return false;
                    }
                } else {
                    // If checking from the source side, check if this source table is in the target table list
                    String targetCatalog = defaultIfBlank(table.getTargetCatalog(), defaultTargetCatalog);
                    String targetSchema = defaultIfBlank(table.getTargetSchema(), defaultTargetSchema);
                    if (!CS.equals(targetCatalog, selectedTargetCatalog)
                            || !CS.equals(targetSchema, selectedTargetSchema)
                            || targetTableList.stream().noneMatch(t -> tableNameWithoutSuffix.equals(t.getName()))) {
                        return false;
                    }
                }

                // Only auto mapped if the table is not filtered out on either side
                return !isFilteredOut(tableName, true) && !isFilteredOut(tableName, false);
            }
        }

        /**
         * Returns the transforms in transformSet that start from (source true) or end at (source
         * false) the given table, keeping only those whose other table passes that side's filter.
         * Catalogs and schemas equal to the target endpoint's defaults become null on both sides
         * before comparing, so null and an explicit default value match.
         */
        private Set<ConfigCanvasTransformTable> getTransformsForTable(ConfigCanvasTable table, boolean source) {
            String tableCatalog;
            String tableSchema;
            if (source) {
                tableCatalog = CS.equals(table.getTargetCatalog(), targetEndpoint.getDefaultCatalog()) ? null : table.getTargetCatalog();
                tableSchema = CS.equals(table.getTargetSchema(), targetEndpoint.getDefaultSchema()) ? null : table.getTargetSchema();
            } else {
                tableCatalog = CS.equals(table.getCatalog(), targetEndpoint.getDefaultCatalog()) ? null : table.getCatalog();
                tableSchema = CS.equals(table.getSchema(), targetEndpoint.getDefaultSchema()) ? null : table.getSchema();
            }
            String tableName = table.getName();

            // In a LOAD dialog a pseudo-table matches transforms stored under the real table name.
            if (TransformPoint.LOAD.equals(transformPoint) && tableName.contains(TRANSFORMED_SUFFIX)) {
                // Ignore the TRANSFORMED_SUFFIX when matching LOAD transforms
                tableName = tableName.replace(TRANSFORMED_SUFFIX, "");
            }

            Set<ConfigCanvasTransformTable> transformsForTable = new HashSet<>();

            for (ConfigCanvasTransformTable transform : transformSet) {
                String transformCatalog;
                String transformSchema;
                String transformTableName;

                if (source) {
                    transformCatalog = CS.equals(transform.getSourceCatalogName(), targetEndpoint.getDefaultCatalog()) ? null : transform.getSourceCatalogName();
                    transformSchema = CS.equals(transform.getSourceSchemaName(), targetEndpoint.getDefaultSchema()) ? null : transform.getSourceSchemaName();
                    transformTableName = transform.getSourceTableName();
                } else {
                    transformCatalog = CS.equals(transform.getTargetCatalogName(), targetEndpoint.getDefaultCatalog()) ? null : transform.getTargetCatalogName();
                    transformSchema = CS.equals(transform.getTargetSchemaName(), targetEndpoint.getDefaultSchema()) ? null : transform.getTargetSchemaName();
                    transformTableName = transform.getTargetTableName();
                }

                if (CS.equals(tableCatalog, transformCatalog) && CS.equals(tableSchema, transformSchema) && tableName.equals(transformTableName)) {
                    if (!isFilteredOut(source ? transform.getTargetTableName() : transform.getSourceTableName(), !source)) {
                        transformsForTable.add(transform);
                    }
                }
            }

            return transformsForTable;
        }

        /**
         * Enables the action buttons from the current selection. With both sides selected, Edit is
         * always on, Delete is on unless the pair is an auto link, and Map Columns needs both
         * tables to exist. With one side selected, explicit transforms plus any auto link are
         * counted: Edit needs exactly one, Delete needs an explicit one, and Map Columns also
         * needs both tables to exist.
         */
        private void updateButtonsEnabled() {
            if (selectedSourceTable != null && selectedTargetTable != null) {
                // 1 source table and 1 target table selected
                editButton.setEnabled(true);
                deleteButton.setEnabled(!readOnly & !isAutoMapped(selectedSourceTable, true, false));
                mapColumnsButton.setEnabled(selectedSourceTable.getSourceTableExists() && selectedTargetTable.getSourceTableExists());
            } else if (selectedSourceTable == null && selectedTargetTable == null) {
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
                mapColumnsButton.setEnabled(false);
            } else {
                boolean source = selectedSourceTable != null;

                ConfigCanvasTable selectedTable = source ? selectedSourceTable : selectedTargetTable;
                Set<ConfigCanvasTransformTable> transformsForTable = getTransformsForTable(selectedTable, source);

                int transformCount = transformsForTable.size();
                deleteButton.setEnabled(!readOnly && transformCount > 0);

                boolean autoMapped = isAutoMapped(selectedTable, source, false);
                transformCount += autoMapped ? 1 : 0;

                editButton.setEnabled(transformCount == 1);
                if (transformCount == 1 && selectedTable.getSourceTableExists()) {
                    // Check if other table exists
                    boolean otherTableExists = false;

                    String otherTableName;
                    if (autoMapped) {
                        Map<String, String> autoLinkMap = diagram.getDetail().getAutoLinkMap();
                        otherTableName = source ? autoLinkMap.get(selectedTable.getName())
                                : autoLinkMap.entrySet().stream().filter(e -> selectedTable.getName().equals(e.getValue())).map(Entry::getKey).findFirst().orElse(null);
                    } else {
                        ConfigCanvasTransformTable transform = transformsForTable.iterator().next();
                        // autoMapped is false in this branch, so a selected source table looks up
                        // the transform's target and a selected target looks up its source.
                        otherTableName = (source ^ autoMapped) ? transform.getTargetTableName() : transform.getSourceTableName();
                    }

                    // The other table's existence is taken from the diagram's set for the other
                    // side. If that table is not visible there, Map Columns stays off.
                    for (TransformDiagramTable table : source ? diagram.getDetail().getTargetTableSet() : diagram.getDetail().getSourceTableSet()) {
                        if (table.getName().equals(otherTableName)) {
                            otherTableExists = table.isExists();
                            break;
                        }
                    }
                    mapColumnsButton.setEnabled(otherTableExists);
                } else {
                    mapColumnsButton.setEnabled(false);
                }
            }

            // The tooltips follow the enabled state so a disabled button explains what it needs.
            if (editButton.isEnabled()) {
                editTooltip.setText(controller.getMessage(readOnly ? "View the selected transform's details" : "Edit the selected transform's details"));
                if (mapColumnsButton.isEnabled()) {
                    mapColumnsTooltip.setText(controller.getMessage(readOnly ? "View the selected transform's columns" : "Map the selected transform's columns"));
                } else {
                    mapColumnsTooltip.setText(controller.getMessage("The source or target table is missing from the database"));
                }
            } else {
                editTooltip.setText(controller.getMessage("Select exactly 1 transform first"));
                mapColumnsTooltip.setText(controller.getMessage("Select exactly 1 transform first"));
            }
            if (deleteButton.isEnabled()) {
                deleteTooltip.setText(controller.getMessage("Delete the selected transform(s) (excluding auto mappings)"));
            } else {
                deleteTooltip.setText(controller.getMessage(readOnly ? "Requires write permission" : "Select 1 or more transforms first"));
            }
        }

        /**
         * Reloads one side's schema list for the selected catalog. The select is hidden when the
         * list is empty. The previous value is kept if it is still listed; otherwise the source
         * side falls back to the first schema and the target side to no selection.
         */
        private void refreshSchemas(boolean source) {
            Select<String> schemaSelect = sourceToTargetLayout.getSchemaSelect(source);
            String oldValue = schemaSelect.getValue();

            List<String> schemaList = getSchemas(source);
            Collections.sort(schemaList, String.CASE_INSENSITIVE_ORDER);

            schemaSelect.setItems(schemaList);
            if (schemaList.size() == 0) {
                schemaSelect.setVisible(false);
            } else {
                schemaSelect.setVisible(true);
                // Keep old value if possible -- otherwise select the first option on the source side
                schemaSelect.setValue(schemaList.contains(oldValue) ? oldValue : source ? schemaList.get(0) : null);
            }
        }

        /**
         * Source schemas come from the link's tables in the selected catalog, with blank schemas
         * counted as the endpoint default. Target schemas are read from the database, and a
         * failure is logged at debug level and gives an empty list, which hides the select.
         */
        private List<String> getSchemas(boolean source) {
            String selectedCatalog = sourceToTargetLayout.getSelectedCatalog(source);
            List<String> schemas = null;

            if (source) {
                schemas = new ArrayList<>();
                for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                    String catalog = defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    String schema = defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());

                    if (!schemas.contains(schema) && CS.equals(selectedCatalog, catalog)) {
                        schemas.add(schema);
                    }
                }
            } else {
                try {
                    schemas = targetEndpoint.getDatabasePlatform().getDdlReader().getSchemaNames(selectedCatalog);
                } catch (Exception e) {
                    log.debug("Unable to get schemas for catalog " + selectedCatalog, e);
                }
                if (schemas == null) {
                    schemas = new ArrayList<String>();
                }
            }
            schemas.removeIf(Objects::isNull);
            return schemas;
        }

        /**
         * Fills the source catalog select and picks the first transform's original source catalog.
         * When that is null or the set is empty, the first catalog in sorted order is chosen.
         */
        private void refreshSourceCatalogs() {
            List<String> catalogList = getCatalogs(true);
            Collections.sort(catalogList, String.CASE_INSENSITIVE_ORDER);

            Select<String> sourceCatalogSelect = sourceToTargetLayout.getCatalogSelect(true);
            sourceCatalogSelect.setItems(catalogList);

            if (catalogList.size() == 0) {
                sourceCatalogSelect.setVisible(false);
            } else {
                sourceCatalogSelect.setVisible(true);
                String catalog = null;
                if (!transformSet.isEmpty()) {
                    catalog = transformSet.iterator().next().getOriginalSourceCatalogName();
                }
                sourceCatalogSelect.setValue(catalog != null ? catalog : catalogList.get(0));
            }
        }

        /**
         * Source catalogs come from the link's tables, with the default catalog in place of blanks
         * and each name once. Target catalogs come from the database. Nulls are removed on both
         * paths.
         */
        private List<String> getCatalogs(boolean source) {
            List<String> catalogs = new ArrayList<>();
            if (source) {
                for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                    String catalog = defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    if (!catalogs.contains(catalog)) {
                        catalogs.add(catalog);
                    }
                }
                catalogs.removeIf(Objects::isNull);
            } else {
                catalogs = (source ? sourceEndpoint : targetEndpoint).getDatabasePlatform().getDdlReader().getCatalogNames();
                if (catalogs != null) {
                    catalogs.removeIf(Objects::isNull);
                } else {
                    catalogs = new ArrayList<>();
                }
            }

            return catalogs;
        }

        /**
         * Finds the transforms matching the current selection. The source name is the selected
         * table's fully qualified target name with any suffix removed. The target name is built
         * from the selected target catalog and schema. Both selected: both names must match.
         * Source only: the transform's target must be visible. Target only: its source, or its
         * pseudo-table in LOAD, must be visible.
         */
        private Set<ConfigCanvasTransformTable> getSelectedTransforms() {
            String fullyQualifiedSourceTableName = null;
            if (selectedSourceTable != null) {
                fullyQualifiedSourceTableName = selectedSourceTable.getFullyQualifiedTargetTableName();
                if (TransformPoint.LOAD.equals(transformPoint) && fullyQualifiedSourceTableName.contains(TRANSFORMED_SUFFIX)) {
                    // Do not include TRANSFORMED_SUFFIX in fullyQualifiedSourceTableName
                    fullyQualifiedSourceTableName = fullyQualifiedSourceTableName.replace(TRANSFORMED_SUFFIX, "");
                }
            }

            String fullyQualifiedTargetTableName = null;
            if (selectedTargetTable != null) {
                fullyQualifiedTargetTableName = Table.getFullyQualifiedTableName(sourceToTargetLayout.getSelectedCatalog(false),
                        sourceToTargetLayout.getSelectedSchema(false), selectedTargetTable.getName());
            }

            Set<ConfigCanvasTransformTable> selectedTransformSet = new HashSet<>();

            for (ConfigCanvasTransformTable transform : transformSet) {
                String sourceTableName = transform.getSourceTableName();
                String transformTargetCatalog = defaultIfBlank(transform.getTargetCatalogName(), targetEndpoint.getDefaultCatalog());
                String transformTargetSchema = defaultIfBlank(transform.getTargetSchemaName(), targetEndpoint.getDefaultSchema());
                String transformFullyQualifiedTargetTableName = Table.getFullyQualifiedTableName(transformTargetCatalog, transformTargetSchema, transform.getTargetTableName());

                if (selectedSourceTable != null && selectedTargetTable != null) {
                    // 1 source and 1 target selected
                    if (fullyQualifiedSourceTableName.equals(transform.getFullyQualifiedSourceTableName())
                            && fullyQualifiedTargetTableName.equals(transformFullyQualifiedTargetTableName)) {
                        selectedTransformSet.add(transform);
                    }
                } else if (selectedSourceTable != null) {
                    // Source table selected
                    if (fullyQualifiedSourceTableName.equals(transform.getFullyQualifiedSourceTableName())
                            && viewableTargetTableNameSet.contains(transform.getTargetTableName())) {
                        selectedTransformSet.add(transform);
                    }
                } else if (fullyQualifiedTargetTableName.equals(transformFullyQualifiedTargetTableName)
                            && (viewableSourceTableNameSet.contains(sourceTableName)
                                || TransformPoint.LOAD.equals(transformPoint) && viewableSourceTableNameSet.contains(sourceTableName + TRANSFORMED_SUFFIX))) {
                    // Target table selected
                    selectedTransformSet.add(transform);
                }
            }

            return selectedTransformSet;
        }

        /**
         * With no explicit transform selected, an auto link is turned into a new transform. It
         * joins transformSet only if the details dialog is saved.
         */
        private void editSelection() {
            Set<ConfigCanvasTransformTable> selectedTransformSet = getSelectedTransforms();

            // Select the auto generated transform if no transform exists to be selected
            ConfigCanvasTransformTable transform = selectedTransformSet.isEmpty() ? createSelectedAutoMappedTransform() : selectedTransformSet.iterator().next();

            TransformDetailsDialog dialog = new TransformDetailsDialog(transform);
            dialog.open();
        }

        private void mapColumnsForSelection() {
            Set<ConfigCanvasTransformTable> selectedTransformSet = getSelectedTransforms();
            // Select the auto generated transform if no transform exists to be selected
            ConfigCanvasTransformTable transform;
            if (selectedTransformSet.isEmpty()) {
                // createTransform fills only source columns, so target columns are added here
                // before the column dialog reads them. The column dialog adds the transform to
                // transformSet on Save.
                transform = createSelectedAutoMappedTransform();
                populateColumnNames(transform);
            } else {
                transform = selectedTransformSet.iterator().next();
            }

            transformColumnsDialog = new TransformColumnsDialog(transform, sourceEndpoint, targetEndpoint);
            transformColumnsDialog.open();
        }

        private void deleteSelection() {
            // Auto links are not in transformSet, so they survive a delete.
            transformSet.removeAll(getSelectedTransforms());
            // Reset selected tables and update the diagram
            selectionEvent(null, null);
            refreshDiagram(false, false);
        }

        /**
         * Resolves names reported by the diagram to table objects in the selected catalog and
         * schema. Suffixed names in a LOAD dialog are looked up among the pseudo-tables, other
         * names among the real source tables. A null name clears that side.
         */
        public void selectionEvent(String sourceTableName, String targetTableName) {
            if (sourceTableName != null) {
                boolean isSourceTableTransformed = TransformPoint.LOAD.equals(transformPoint) && sourceTableName.endsWith(TRANSFORMED_SUFFIX);
                String sourceCatalog = sourceToTargetLayout.getSelectedCatalog(true);
                String sourceSchema = sourceToTargetLayout.getSelectedSchema(true);

                for (ConfigCanvasTable sourceTable : isSourceTableTransformed ? transformedTableList : sourceTableList) {
                    String catalog = defaultIfBlank(sourceTable.getCatalog(), sourceEndpoint.getDefaultCatalog());
                    String schema = defaultIfBlank(sourceTable.getSchema(), sourceEndpoint.getDefaultSchema());

                    if (CS.equals(catalog, sourceCatalog) && CS.equals(schema, sourceSchema) && sourceTable.getName().equals(sourceTableName)) {
                        selectedSourceTable = sourceTable;
                        break;
                    }
                }
            } else {
                selectedSourceTable = null;
            }

            if (targetTableName != null) {
                String targetCatalog = sourceToTargetLayout.getSelectedCatalog(false);
                String targetSchema = sourceToTargetLayout.getSelectedSchema(false);

                for (ConfigCanvasTable targetTable : targetTableList) {
                    String catalog = defaultIfBlank(targetTable.getCatalog(), targetEndpoint.getDefaultCatalog());
                    String schema = defaultIfBlank(targetTable.getSchema(), targetEndpoint.getDefaultSchema());

                    if (CS.equals(catalog, targetCatalog) && CS.equals(schema, targetSchema) && targetTable.getName().equals(targetTableName)) {
                        selectedTargetTable = targetTable;
                        break;
                    }
                }
            } else {
                selectedTargetTable = null;
            }

            updateButtonsEnabled();
        }

        /**
         * A link drawn in the diagram becomes a new transform with both column lists filled. The
         * selection is then reset and the diagram redrawn to show the link.
         */
        public void linkCreatedEvent(String sourceTableName, String targetTableName) {
            ConfigCanvasTransformTable transform = createTransform(sourceTableName, targetTableName);
            populateColumnNames(transform);
            transformSet.add(transform);

            // Reset selected tables and update diagram
            selectionEvent(null, null);
            refreshDiagram(false, false);
        }

        /**
         * Builds a transform for the selected auto link. With only a target selected, the source
         * name is found by a reverse lookup in the auto link map, falling back to the same name.
         * With a source selected, the target name is the source name without the suffix.
         */
        private ConfigCanvasTransformTable createSelectedAutoMappedTransform() {
            String sourceTableName;
            String targetTableName;

            if (selectedSourceTable == null) {
                // Target side is selected
                sourceTableName = targetTableName = selectedTargetTable.getName();
                for (Entry<String, String> autoLinkEntry : diagram.getDetail().getAutoLinkMap().entrySet()) {
                    if (targetTableName.equals(autoLinkEntry.getValue())) {
                        sourceTableName = autoLinkEntry.getKey();
                        break;
                    }
                }
            } else {
                sourceTableName = selectedSourceTable.getName();
                targetTableName = CS.removeEnd(sourceTableName, TRANSFORMED_SUFFIX);
            }

            return createTransform(sourceTableName, targetTableName);
        }

        /**
         * Creates a transform for the given names in the selected catalogs and schemas. Values
         * equal to an endpoint default are stored as null. The selected source catalog and schema
         * go into the original-source fields, while the source catalog and schema fields get the
         * matching table's target catalog and schema. Source columns are copied from that table,
         * and the ID comes from generateDefaultId.
         */
        private ConfigCanvasTransformTable createTransform(String sourceTableName, String targetTableName) {
            boolean isSourceTableTransformed = false;

            ConfigCanvasTransformTable transform = new ConfigCanvasTransformTable(sourceTableName, targetTableName, transformPoint);

            if (TransformPoint.LOAD.equals(transformPoint) && sourceTableName.endsWith(TRANSFORMED_SUFFIX)) {
                isSourceTableTransformed = true;
                // The stored source name drops the suffix so later matching works on the real
                // table name.
                transform.setSourceTableName(sourceTableName.substring(0, sourceTableName.length() - TRANSFORMED_SUFFIX.length()));
            }

            // Set the source and target catalogs and schemas, leaving them null if they are the default values
            String sourceCatalog = CS.equals(sourceToTargetLayout.getSelectedCatalog(true), sourceEndpoint.getDefaultCatalog()) ? null : sourceToTargetLayout.getSelectedCatalog(true);
            String sourceSchema = CS.equals(sourceToTargetLayout.getSelectedSchema(true), sourceEndpoint.getDefaultSchema()) ? null : sourceToTargetLayout.getSelectedSchema(true);
            String targetCatalog = CS.equals(sourceToTargetLayout.getSelectedCatalog(false), targetEndpoint.getDefaultCatalog()) ? null : sourceToTargetLayout.getSelectedCatalog(false);
            String targetSchema = CS.equals(sourceToTargetLayout.getSelectedSchema(false), targetEndpoint.getDefaultSchema()) ? null : sourceToTargetLayout.getSelectedSchema(false);

            transform.setOriginalSourceCatalogName(sourceCatalog);
            transform.setOriginalSourceSchemaName(sourceSchema);
            transform.setTargetCatalogName(targetCatalog);
            transform.setTargetSchemaName(targetSchema);

            // Use the matching source table's target catalog and schema as the transform's source, and copy its columns
            for (ConfigCanvasTable sourceTable : isSourceTableTransformed ? transformedTableList : sourceTableList) {
                // The table's catalog and schema are normalized to null for defaults, the same way
                // sourceCatalog and sourceSchema were above, so the two compare equal.
                String catalog = CS.equals(sourceTable.getCatalog(), sourceEndpoint.getDefaultCatalog()) ? null : sourceTable.getCatalog();
                String schema = CS.equals(sourceTable.getSchema(), sourceEndpoint.getDefaultSchema()) ? null : sourceTable.getSchema();
                if (CS.equals(catalog, sourceCatalog) && CS.equals(schema, sourceSchema) && sourceTable.getName().equals(sourceTableName)) {
                    sourceCatalog = sourceTable.getTargetCatalog();
                    sourceSchema = sourceTable.getTargetSchema();

                    // Populate columns if not a transformed table
                    if (!isSourceTableTransformed && sourceTable.getColumnCount() == 0) {
                        Table dbTable = sourceEndpoint.getDatabasePlatform().getDdlReader().readTable(sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName());
                        sourceTable.addColumns(dbTable.getColumnsAsList());
                    }

                    transform.getSourceColumnNames().addAll(sourceTable.getColumnNames());
                    transform.getSourcePrimaryKeyColumnNames().addAll(sourceTable.getPrimaryKeyColumnNames());
                    break;
                }
            }

            transform.setSourceCatalogName(sourceCatalog);
            transform.setSourceSchemaName(sourceSchema);

            transform.setId(transform.generateDefaultId());

            return transform;
        }

        /**
         * Diagram callback: selects the pair and then edits it. The redraw afterwards resets the
         * buttons and selection to match the diagram.
         */
        public void editEvent(String sourceTable, String targetTable) {
            selectionEvent(sourceTable, targetTable);
            editSelection();
            refreshDiagram(false, false);
        }

        public void mapColumnsEvent(String sourceTable, String targetTable) {
            selectionEvent(sourceTable, targetTable);
            mapColumnsForSelection();
            refreshDiagram(false, false);
        }

        /**
         * deleteSelection already redraws, so no further refresh is needed here.
         */
        public void deleteEvent(String sourceTable, String targetTable) {
            selectionEvent(sourceTable, targetTable);
            deleteSelection();
        }

        public Set<ConfigCanvasTransformTable> getTransformSet() {
            return transformSet;
        }
    }

    /**
     * Form for one transform's column policy, update-first flag, update and delete actions and
     * transform order. The Binder reads the transform at the end of the constructor and writes it
     * back on Save. Save also regenerates the ID and, for an auto-mapped transform not yet in the
     * table dialog's set, fills its columns and adds it.
     */
    class TransformDetailsDialog extends TitledDialog {

        private static final long serialVersionUID = 1L;

        private Button saveButton;
        private Tooltip saveTooltip;

        public TransformDetailsDialog(ConfigCanvasTransformTable transform) {
            super(controller.getMessage(readOnly ? "View Details of '%s to %s' Transform" : "Edit Details of '%s to %s' Transform", transform.getSourceTableName(), transform.getTargetTableName()),
                    controller.getContextPath(), VaadinIcon.TABLE,
                    readOnly ? null : controller.getMessage("Close the dialog without saving the transform's details"));

            setHeight("420px");
            setWidth("600px");
            setCloseOnOutsideClick(false);

            Binder<ConfigCanvasTransformTable> binder = new Binder<>(ConfigCanvasTransformTable.class);

            Select<ColumnPolicy> columnPolicy = new Select<>();
            columnPolicy.setLabel(controller.getMessage("Column Policy"));
            columnPolicy.setItems(ColumnPolicy.values());
            // Fields are bound by property name, so each name must match a property of
            // ConfigCanvasTransformTable or binding fails when the dialog is built.
            binder.forField(columnPolicy).bind("columnPolicy");

            Checkbox updateFirst = new Checkbox(controller.getMessage("Update First"));
            binder.forField(updateFirst).bind("updateFirst");

            // The update action is offered as enum names in the order UPD_ROW, INS_ROW, DEL_ROW,
            // NONE and bound as a string.
            Select<String> updateAction = new Select<>();
            updateAction.setLabel(controller.getMessage("Update Action"));
            List<String> updateActionList = new ArrayList<>();
            updateActionList.add(TargetDmlAction.UPD_ROW.name());
            updateActionList.add(TargetDmlAction.INS_ROW.name());
            updateActionList.add(TargetDmlAction.DEL_ROW.name());
            updateActionList.add(TargetDmlAction.NONE.name());
            updateAction.setItems(updateActionList);
            binder.forField(updateAction).bind("updateAction");

            Select<TargetDmlAction> deleteAction = new Select<>();
            deleteAction.setLabel(controller.getMessage("Delete Action"));
            List<TargetDmlAction> deleteActionList = new ArrayList<>();
            deleteActionList.add(TargetDmlAction.NONE);
            deleteActionList.add(TargetDmlAction.DEL_ROW);
            deleteActionList.add(TargetDmlAction.UPDATE_COL);
            deleteAction.setItems(deleteActionList);
            binder.forField(deleteAction).bind("deleteAction");

            TextField transformOrder = new TextField(controller.getMessage("Transform Order"));
            // Only digits can be typed, so a negative order cannot be entered. EAGER mode
            // validates on every keystroke and switches Save and its tooltip.
            transformOrder.setAllowedCharPattern("[0-9]");
            transformOrder.setValueChangeMode(ValueChangeMode.EAGER);
            transformOrder.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                // saveButton is null in read-only mode, where readBean still fires this listener.
                if (saveButton != null) {
                    boolean enabled = binder.validate().isOk();
                    saveButton.setEnabled(enabled);
                    saveTooltip.setText(controller.getMessage(enabled ? "Save the transform's details and close the dialog" : "Transform Order is invalid"));
                }
            });
            // An empty field converts to null, which the validator rejects with the "required"
            // message. Non-numeric text is rejected by the converter first.
            binder.forField(transformOrder)
                    .withConverter(new StringToIntegerConverter(controller.getMessage("Transform Order must be an integer.")))
                    .withValidator((value -> value != null), controller.getMessage("%s is required.", "Transform Order"))
                    .bind("transformOrder");

            FormLayout fieldLayout = new FormLayout(columnPolicy, updateFirst, updateAction, deleteAction, transformOrder);
            fieldLayout.setSizeFull();
            fieldLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));

            mainLayout.add(fieldLayout);
            mainLayout.setSizeUndefined();

            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");

            if (readOnly) {
                columnPolicy.setReadOnly(true);
                columnPolicy.setReadOnly(true);
                updateFirst.setReadOnly(true);
                updateAction.setReadOnly(true);
                deleteAction.setReadOnly(true);
                transformOrder.setReadOnly(true);

                getFooter().add(
                        helpAnchor,
                        new Button(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close()));
            } else {
                Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
                cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                cancelButton.getStyle().set("margin-right", "10px");
                cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the transform's details"));

                saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    try {
                        // writeBean throws ValidationException when any field is invalid and then
                        // writes nothing; the catch keeps the dialog open.
                        binder.writeBean(transform);
                        // The ID is regenerated after writing the fields.
                        transform.setId(transform.generateDefaultId());
                        // A transform built from an auto link is not yet in the set; it gets its
                        // column names filled before it is added.
                        if (!transformDialog.getTransformSet().contains(transform)) {
                            transformDialog.populateColumnNames(transform);
                            transformDialog.getTransformSet().add(transform);
                        }
                        transformDialog.refreshDiagram(false, false);
                        close();
                    } catch (ValidationException e) {
                    }
                });

                Div saveDiv = new Div(saveButton);
                saveTooltip = Tooltip.forComponent(saveDiv).withText(controller.getMessage("Save the transform's details and close the dialog"));

                getFooter().add(
                        helpAnchor,
                        cancelButton,
                        saveDiv);
            }

            // Loading the bean after the footer is built lets the resulting value change enable or
            // disable Save.
            binder.readBean(transform);
        }
    }

    /**
     * Column-level editor for one transform. It lists the transform's source columns and the
     * target columns, including user-added ones, and draws explicit transform columns plus
     * same-name auto mappings when the policy is IMPLIED. Edits go into this dialog's own sets,
     * and Save copies them onto the transform and adds it to the table dialog's set.
     */
    public class TransformColumnsDialog extends TitledDialog {

        private static final long serialVersionUID = 1L;

        /**
         * Names of the diagram's pseudo-columns for "no source column" and "remove". isFilteredOut
         * never hides them.
         */
        private final String EMPTY = "diagram | empty";
        private final String REMOVE = "diagram | remove";
        /**
         * A remove transform column stores its target as the source name plus this suffix.
         * Example: removing "email" stores target "email remove".
         */
        private final String REMOVE_SUFFIX = " remove";

        /**
         * Target columns ordered without regard to case. A name differing only in case counts as
         * present, which AddTargetColumnDialog relies on.
         */
        private Set<String> targetColumnSet = new TreeSet<>((c0, c1) -> CI.compare(c0, c1));
        /**
         * Target columns added in this dialog rather than read from the database. Only these can
         * be deleted as columns.
         */
        private Set<String> addedColumnSet = new HashSet<>();
        private Set<String> viewableSourceColumnSet = new TreeSet<>((c0, c1) -> CI.compare(c0, c1));
        private Set<String> viewableTargetColumnSet = new TreeSet<>((c0, c1) -> CI.compare(c0, c1));
        /**
         * Source names of transform columns that are null or not among the transform's source
         * columns. Their links are drawn without a source column.
         */
        private Set<String> missingSourceColumnSet = new HashSet<>();
        /**
         * A separate set, so adding or removing entries leaves the transform's column list
         * unchanged until Save.
         */
        private Set<ConfigCanvasTransformColumn> transformColumnSet = new HashSet<>();

        private ConfigCanvasTransformTable transform;

        private ConfigCanvasSourceToTargetLayout sourceToTargetLayout;

        private Scroller diagramScroller;
        private TransformColumnsDiagram diagram;

        private RadioButtonGroup<String> columnVisibilityGroup;
        private PositionableDiv columnVisibilityDiv;

        private Button editButton;
        private Div editDiv;
        private Tooltip editTooltip;
        private Button deleteButton;
        private Div deleteDiv;
        private Tooltip deleteTooltip;
        private Button addButton;

        private PositionableDiv diagramActionDiv;
        private PositionableDiv legendDiv;

        private String selectedSourceColumn;
        private String selectedTargetColumn;

        private ColumnPolicy columnPolicy;
        private Tooltip switchTooltip;

        public TransformColumnsDialog(ConfigCanvasTransformTable transform, ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetDatabase) {
            super(controller.getMessage(readOnly ? "View Columns for '%s to %s' Transform" : "Edit Columns for '%s to %s' Transform", transform.getSourceTableName(), transform.getTargetTableName()),
                    controller.getContextPath(), VaadinIcon.CHART_3D,
                    readOnly ? null : controller.getMessage("Close the dialog without saving any transforms"));

            this.transform = transform;

            addedColumnSet.addAll(transform.getAddedColumnNames());
            transformColumnSet.addAll(transform.getTransformColumns());

            for (ConfigCanvasTransformColumn transformColumn : transform.getTransformColumns()) {
                String sourceColumnName = transformColumn.getSourceColumnName();
                // Example: a transform column reading "old_col" when the table has no such column
                // puts "old_col" here.
                if (sourceColumnName == null || !transform.getSourceColumnNames().contains(sourceColumnName)) {
                    missingSourceColumnSet.add(sourceColumnName);
                }
            }

            setSizeFull();
            setCloseOnOutsideClick(false);
            addClassNames("second-layer", "base-color-footer");

            sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, sourceEndpoint, targetDatabase, transform.getSourceTableName(), transform.getTargetTableName(), false, false, false) {

                private static final long serialVersionUID = 1L;

                @Override
                protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                    filterField.setPlaceholder(controller.getMessage("Filter Columns"));
                    filterField.setValueChangeTimeout(500);
                    filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                        TransformColumnsDialog.this.refreshDiagram();
                    });
                }
            };
            sourceToTargetLayout.init();

            Div sizingDiv = new Div();
            sizingDiv.setHeight("8000px");
            sizingDiv.setWidthFull();
            diagramScroller = new Scroller(sizingDiv);
            diagramScroller.setSizeFull();
            diagramScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);

            columnVisibilityGroup = new RadioButtonGroup<>();
            columnVisibilityGroup.setItems(
                    controller.getMessage("Show all"),
                    controller.getMessage("Show mapped only"),
                    controller.getMessage("Show unmapped only"));
            columnVisibilityGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            columnVisibilityGroup.setValue(controller.getMessage("Show all"));
            columnVisibilityGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
                refreshDiagram();
            });

            columnVisibilityDiv = new PositionableDiv();
            columnVisibilityDiv.setHeight("98px");
            columnVisibilityDiv.setWidth("200px");
            columnVisibilityDiv.setTop("243px");
            columnVisibilityDiv.setLeft(canvas.getWindowWidth() - 270 + "px");
            columnVisibilityDiv.getStyle().set("z-index", "300");
            columnVisibilityDiv.add(columnVisibilityGroup);

            editButton = createButton(controller.getMessage(readOnly ? "View Details" : "Edit"), VaadinIcon.EDIT,
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> editSelection());
            editDiv = new Div(editButton);
            editDiv.getStyle().set("margin", "4px 0 0 12px");
            editTooltip = Tooltip.forComponent(editDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage("Select exactly 1 transform first (excluding remove transforms)"));

            deleteButton = createButton(controller.getMessage("Delete"), VaadinIcon.TRASH,
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> deleteSelection());
            deleteDiv = new Div(deleteButton);
            deleteDiv.getStyle().set("margin", "4px 0 0 12px");
            deleteTooltip = Tooltip.forComponent(deleteDiv)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage(readOnly ? "Requires write permission" : "Select 1 or more transforms or an added column first"));

            addButton = createButton(controller.getMessage("Add Target Column"), VaadinIcon.PLUS,
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> addTargetColumnEvent());
            addButton.getStyle().set("margin", "4px 0 0 12px");
            addButton.setEnabled(!readOnly);

            // A local copy of the policy, toggled by the switch button and written to the
            // transform only on Save.
            columnPolicy = transform.getColumnPolicy();

            Button switchButton = createButton(controller.getMessage(ColumnPolicy.IMPLIED.equals(columnPolicy) ? "Switch to Specified" : "Switch to Implied"),
                    VaadinIcon.RANDOM, (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                        // The button label and tooltip always describe the opposite policy, the
                        // one a click switches to.
                        if (ColumnPolicy.IMPLIED.equals(columnPolicy)) {
                            event.getSource().setText(controller.getMessage("Switch to Implied"));
                            switchTooltip.setText(controller.getMessage("Automatically map columns with matching names"));
                            columnPolicy = ColumnPolicy.SPECIFIED;
                        } else {
                            event.getSource().setText(controller.getMessage("Switch to Specified"));
                            switchTooltip.setText(controller.getMessage("Remove the automatic column mappings"));
                            columnPolicy = ColumnPolicy.IMPLIED;
                        }
                        refreshDiagram();
                    });
            switchButton.getStyle().set("margin", "4px 0 0 12px");
            switchButton.setEnabled(!readOnly);
            switchTooltip = Tooltip.forComponent(switchButton)
                    .withPosition(Tooltip.TooltipPosition.START)
                    .withText(controller.getMessage(ColumnPolicy.IMPLIED.equals(columnPolicy) ? "Remove the automatic column mappings" : "Automatically map columns with matching names"));

            VerticalLayout diagramActionLayout = new VerticalLayout(editDiv, deleteDiv, addButton, switchButton);
            diagramActionLayout.setMargin(false);
            diagramActionLayout.setPadding(false);
            diagramActionLayout.setSpacing(false);

            diagramActionDiv = new PositionableDiv();
            diagramActionDiv.setHeight("124px");
            diagramActionDiv.setWidth("186px");
            diagramActionDiv.setTop("353px");
            diagramActionDiv.setLeft(canvas.getWindowWidth() - 256 + "px");
            diagramActionDiv.getStyle().set("z-index", "300");
            diagramActionDiv.add(diagramActionLayout);

            legendDiv = createLegend("Transform Column Policy", "Implied", "Specified");
            legendDiv.setTop(canvas.getWindowHeight() - 269 + "px");

            Div diagramPaddingDiv = new Div(diagramScroller, columnVisibilityDiv, diagramActionDiv, legendDiv);
            diagramPaddingDiv.setHeight("0");
            diagramPaddingDiv.setWidthFull();
            diagramPaddingDiv.getStyle().set("padding", "0 8px 8px 8px");

            mainLayout.add(sourceToTargetLayout, diagramPaddingDiv);
            mainLayout.setPadding(false);
            mainLayout.setSpacing(false);
            mainLayout.expand(diagramPaddingDiv);

            Anchor helpAnchor = canvas.createHelpAnchor(getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");

            if (readOnly) {
                getFooter().add(
                        helpAnchor,
                        new Button(controller.getMessage("Close"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close()));
            } else {
                Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
                cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                cancelButton.getStyle().set("margin-right", "10px");
                cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving any transforms"));

                Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    // Save replaces the transform's column list, target names, added names and
                    // policy with this dialog's state. It adds the transform to the table dialog's
                    // set, which covers a transform created from an auto link, and redraws the
                    // table diagram.
                    transform.setTransformColumns(new ArrayList<>(transformColumnSet));
                    transform.getTargetColumnNames().clear();
                    transform.getTargetColumnNames().addAll(targetColumnSet);
                    transform.getAddedColumnNames().clear();
                    transform.getAddedColumnNames().addAll(addedColumnSet);
                    transform.setColumnPolicy(columnPolicy);
                    transformDialog.getTransformSet().add(transform);
                    transformDialog.refreshDiagram(false, false);
                    close();
                });
                saveButton.setTooltipText(controller.getMessage("Save the transform(s) and close the dialog"));

                getFooter().add(
                        helpAnchor,
                        cancelButton,
                        saveButton);
            }

            // Collect the target columns, including those only named by transform columns, then draw the diagram
            targetColumnSet.addAll(transform.getTargetColumnNames());
            for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                String targetColumn = transformColumn.getTargetColumnName();
                // Stored remove targets end with the suffix and are not real target columns, so
                // they are skipped.
                if (!targetColumnSet.contains(targetColumn) && !targetColumn.endsWith(REMOVE_SUFFIX)) {
                    targetColumnSet.add(targetColumn);
                }
            }
            refreshDiagram();
        }

        public void updateDivPosition(int windowHeight, int windowWidth) {
            columnVisibilityDiv.setLeft(windowWidth - 270 + "px");
            diagramActionDiv.setLeft(windowWidth - 256 + "px");
            legendDiv.setTop(windowHeight - 269 + "px");
            legendDiv.setLeft(windowWidth - 330 + "px");
            refreshDiagram();
        }

        /**
         * Rebuilds the column diagram: filters both sides, keeps a selection only while its column
         * is visible, updates the buttons, adds the transform columns whose ends are visible, and
         * passes the primary keys, the auto-map flag and read-only mode.
         */
        public void refreshDiagram() {
            // Generate diagram
            diagram = new TransformColumnsDiagram(this, diagram != null ? diagram.getDetail() : null);
            TransformColumnsDiagramDetail diagramDetail;

            // Filter the source and target columns
            viewableSourceColumnSet.clear();
            viewableTargetColumnSet.clear();
            filterColumns(true);
            filterColumns(false);

            // Add source columns to the diagram that are not filtered out
            diagramDetail = diagram.getDetail();
            diagramDetail.setSourceColumnSet(viewableSourceColumnSet);

            // Add target columns to the diagram that are not filtered out
            diagramDetail.setTargetColumnSet(viewableTargetColumnSet);

            // Attempt to set the selected source column in the diagram, if any
            if (selectedSourceColumn != null && viewableSourceColumnSet.contains(selectedSourceColumn)) {
                diagramDetail.setSelectedSourceColumn(selectedSourceColumn);
            } else {
                selectedSourceColumn = null;
                diagramDetail.setSelectedSourceColumn(null);
            }

            // Attempt to set the selected target column in the diagram, if any
            if (selectedTargetColumn != null && viewableTargetColumnSet.contains(selectedTargetColumn)) {
                diagramDetail.setSelectedTargetColumn(selectedTargetColumn);
            } else {
                selectedTargetColumn = null;
                diagramDetail.setSelectedTargetColumn(null);
            }

            updateButtonsEnabled();

            // Add transform columns to the diagram that are not filtered out
            diagramDetail.getTransformColumnSet().clear();
            for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                String sourceColumn = transformColumn.getSourceColumnName();
                String targetColumn = transformColumn.getTargetColumnName();

                // A link is drawn when its source is null, visible or missing. Missing sources are
                // drawn as null so the link starts from "no source column".
                if (sourceColumn == null || viewableSourceColumnSet.contains(sourceColumn) || missingSourceColumnSet.contains(sourceColumn)) {
                    if (sourceColumn != null && missingSourceColumnSet.contains(sourceColumn)) {
                        sourceColumn = null;
                    }
                    if (viewableTargetColumnSet.contains(targetColumn)) {
                        diagramDetail.addTransformColumn(sourceColumn, targetColumn, transformColumn.getTransformType(), transformColumn.isPrimaryKey(), transformColumn.getIncludeOn());
                    } else if ("remove".equals(transformColumn.getTransformType()) && targetColumn.endsWith(REMOVE_SUFFIX)) {
                        targetColumn = targetColumn.substring(0, targetColumn.length() - REMOVE_SUFFIX.length());
                        if (viewableTargetColumnSet.contains(targetColumn)) {
                            diagramDetail.addTransformColumn(sourceColumn, targetColumn, "remove", transformColumn.isPrimaryKey(), transformColumn.getIncludeOn());
                        }
                    }
                }
            }

            diagramDetail.setSourcePkSet(transform.getSourcePrimaryKeyColumnNames());
            diagramDetail.setTargetPkSet(transform.getTargetPrimaryKeyColumnNames());
            diagramDetail.setAutoMap(ColumnPolicy.IMPLIED.equals(columnPolicy));
            diagramDetail.setReadOnly(readOnly);

            diagramScroller.setContent(diagram);
        }

        /**
         * Adds the visible columns for one side: each must pass the text filter and match the
         * visibility choice, counted without remove transforms. Example: with "Show mapped only",
         * a column linked only by a remove transform is hidden.
         */
        private void filterColumns(boolean source) {
            Set<String> columnSet = source ? transform.getSourceColumnNames() : targetColumnSet;
            Set<String> filteredColumnSet = source ? viewableSourceColumnSet : viewableTargetColumnSet;
            String visibility = columnVisibilityGroup.getValue();
            boolean showAll = visibility.equals(controller.getMessage("Show all"));
            boolean showMappedOnly = visibility.equals(controller.getMessage("Show mapped only"));

            for (String column : columnSet) {
                if (!isFilteredOut(column, source) && (showAll || (showMappedOnly ? countConnections(column, source, true, false) > 0 : countConnections(column, source, true, false) == 0))) {
                    filteredColumnSet.add(column);
                }
            }
        }

        private boolean isFilteredOut(String column, boolean source) {
            // The pseudo-columns always stay visible, whatever the filter text.
            return !EMPTY.equals(column) && !REMOVE.equals(column) && CommonUiUtils.isFilteredOut(column, sourceToTargetLayout.getFilter(source));
        }

        /**
         * Counts a column's links. An auto-mapped column counts as exactly 1. Otherwise distinct
         * "source -> target" pairs are counted where the column is at the given end and the other
         * end passes its filter. For the REMOVE pseudo-column, each remove transform whose source
         * passes the filter counts. includeRemove false skips remove transforms, so removal does
         * not count as a mapping.
         */
        private int countConnections(String column, boolean source, boolean checkFilter, boolean includeRemove) {
            if (isAutoMapped(column, checkFilter)) {
                return 1;
            } else {
                Set<String> connectionSet = new HashSet<>();

                for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                    // A null source is counted under the EMPTY name, matching how the diagram
                    // reports "no source column".
                    String sourceColumn = transformColumn.getSourceColumnName() != null ? transformColumn.getSourceColumnName() : EMPTY;
                    String targetColumn = transformColumn.getTargetColumnName();

                    if (column.equals(REMOVE) ? !CS.equals(sourceColumn + REMOVE_SUFFIX, targetColumn) || isFilteredOut(sourceColumn, source) :
                            (!includeRemove && "remove".equals(transformColumn.getTransformType()) || !CS.equals(source ? sourceColumn : targetColumn, column) || isFilteredOut(source ? targetColumn : sourceColumn, !source))) {
                        continue;
                    }
                    connectionSet.add(sourceColumn + " -> " + targetColumn);
                }
                return connectionSet.size();
            }
        }

        /**
         * A column is auto-mapped only under the IMPLIED policy, when the same name is present on
         * both sides and no transform column uses it at either end. checkFilter true checks the
         * full column sets and filters; false uses the sets viewable after the last filtering.
         */
        private boolean isAutoMapped(String column, boolean checkFilter) {
            return ColumnPolicy.IMPLIED.equals(columnPolicy)
                    && column != null
                    && (checkFilter ? (transform.getSourceColumnNames().contains(column) && targetColumnSet.contains(column) && !isFilteredOut(column, true) && !isFilteredOut(column, false))
                            : (viewableSourceColumnSet.contains(column) && viewableTargetColumnSet.contains(column)))
                    && transformColumnSet.stream().noneMatch(tc -> column.equals(tc.getSourceColumnName()) || column.equals(tc.getTargetColumnName()));
        }

        /**
         * Enables Edit and Delete from the selection. A selected pair can be edited unless either
         * end is REMOVE, and deleted unless read-only. A single column needs exactly one
         * connection, counting removes, and must not be removed to edit. To delete it needs a
         * connection, or must be an added target column.
         */
        private void updateButtonsEnabled() {
            if (selectedSourceColumn != null && selectedTargetColumn != null) {
                // 1 source column and 1 target column selected
                editButton.setEnabled(!selectedSourceColumn.equals(REMOVE) && !selectedTargetColumn.equals(REMOVE));
                deleteButton.setEnabled(!readOnly);
            } else if (selectedSourceColumn == null && selectedTargetColumn == null) {
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                boolean source = selectedSourceColumn != null;

                String selectedColumn = source ? selectedSourceColumn : selectedTargetColumn;

                int transformCount = countConnections(selectedColumn, source, false, true);
                editButton.setEnabled(transformCount == 1 && !isRemoved(selectedColumn, source));
                deleteButton.setEnabled(!readOnly && (transformCount > 0 || (!source && addedColumnSet.contains(selectedColumn))));
            }

            if (editButton.isEnabled()) {
                editTooltip.setText(controller.getMessage(readOnly ? "View the selected transform's details" : "Edit the selected transform's details"));
            } else {
                editTooltip.setText(controller.getMessage("Select exactly 1 transform first (excluding remove transforms)"));
            }
            if (deleteButton.isEnabled()) {
                deleteTooltip.setText(controller.getMessage("Delete the selected transform(s) or added column"));
            } else {
                deleteTooltip.setText(controller.getMessage(readOnly ? "Requires write permission" : "Select 1 or more transforms or an added column first"));
            }
        }

        /**
         * A source column counts as removed when a remove transform maps it to its own name plus
         * the suffix. On the target side only the REMOVE pseudo-column counts.
         */
        private boolean isRemoved(String column, boolean source) {
            if (source) {
                for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                    if ("remove".equals(transformColumn.getTransformType())
                            && CS.equals(transformColumn.getSourceColumnName(), column)
                            && CS.equals(transformColumn.getTargetColumnName(), column + REMOVE_SUFFIX)) {
                        return true;
                    }
                }
                return false;
            } else {
                return REMOVE.equals(column);
            }
        }

        /**
         * Finds the transform columns matching the selection. Remove transforms are compared with
         * REMOVE as their target and null sources with EMPTY, the names the diagram uses. With one
         * side selected, the other end must be visible or be the matching pseudo-column.
         */
        private Set<ConfigCanvasTransformColumn> getSelectedTransformColumns() {
            Set<ConfigCanvasTransformColumn> selectedTransformColumnSet = new HashSet<>();

            if (selectedSourceColumn == null && selectedTargetColumn == null) {
                return selectedTransformColumnSet;
            }

            for (ConfigCanvasTransformColumn transformColumn : transformColumnSet) {
                String sourceColumn = transformColumn.getSourceColumnName() != null ? transformColumn.getSourceColumnName() : EMPTY;
                String targetColumn = "remove".equals(transformColumn.getTransformType()) ? REMOVE : transformColumn.getTargetColumnName();

                if (selectedSourceColumn != null && selectedTargetColumn != null) {
                    // 1 source and 1 target selected
                    if (selectedSourceColumn.equals(sourceColumn) && selectedTargetColumn.equals(targetColumn)) {
                        selectedTransformColumnSet.add(transformColumn);
                    }
                } else if (selectedSourceColumn != null ? (selectedSourceColumn.equals(sourceColumn) && (viewableTargetColumnSet.contains(targetColumn) || REMOVE.equals(targetColumn))) :
                        (targetColumn.equals(selectedTargetColumn) && (viewableSourceColumnSet.contains(sourceColumn) || EMPTY.equals(sourceColumn)))) {
                    selectedTransformColumnSet.add(transformColumn);
                }
            }

            return selectedTransformColumnSet;
        }

        private void editSelection() {
            Set<ConfigCanvasTransformColumn> selectedTransformColumnSet = getSelectedTransformColumns();

            TransformColumnDetailsDialog dialog;
            if (!selectedTransformColumnSet.isEmpty()) {
                // The false flag marks existing transform columns; true below marks a new one that
                // does not exist yet.
                dialog = new TransformColumnDetailsDialog(controller, canvas, this, transform, selectedTransformColumnSet, false, readOnly);
            } else {
                // A single column is selected which does not have a transform mapping
                String selectedColumn = selectedSourceColumn != null ? selectedSourceColumn : selectedTargetColumn;

                Set<ConfigCanvasTransformColumn> newTransformColumnSet = new HashSet<>();
                // An unmapped column is edited as a new same-name mapping, flagged as a primary
                // key when the source side lists it as one.
                newTransformColumnSet.add(transform.new ConfigCanvasTransformColumn(selectedColumn, selectedColumn, transform.getSourcePrimaryKeyColumnNames().contains(selectedColumn)));
                dialog = new TransformColumnDetailsDialog(controller, canvas, this, transform, newTransformColumnSet, true, readOnly);
            }

            dialog.open();
            dialog.focusEditor();
        }

        private void deleteSelection() {
            // An added target column is removed from the column list as well as having its
            // transforms deleted.
            if (selectedSourceColumn == null && selectedTargetColumn != null && addedColumnSet.contains(selectedTargetColumn)) {
                targetColumnSet.remove(selectedTargetColumn);
                addedColumnSet.remove(selectedTargetColumn);
            }

            deleteSelectedTransforms();
        }

        /**
         * Deletes the selected transform columns. An auto-mapped column cannot be deleted that
         * way, so a remove transform column is added for it, which stops it counting as
         * auto-mapped. Example: deleting auto-mapped "id" adds source "id", target "id remove".
         */
        public void deleteSelectedTransforms() {
            String matchingColumn = null;
            if (selectedSourceColumn != null && (selectedTargetColumn == null || selectedSourceColumn.equals(selectedTargetColumn)) && isAutoMapped(selectedSourceColumn, false)) {
                matchingColumn = selectedSourceColumn;
            } else if (selectedSourceColumn == null && selectedTargetColumn != null && isAutoMapped(selectedTargetColumn, false)) {
                matchingColumn = selectedTargetColumn;
            }

            transformColumnSet.removeAll(getSelectedTransformColumns());

            // Add a remove transform for the auto mapped column so it no longer shows up as auto mapped
            if (matchingColumn != null) {
                ConfigCanvasTransformColumn removeTransformColumn = transform.new ConfigCanvasTransformColumn(
                        matchingColumn, matchingColumn + REMOVE_SUFFIX, transform.getSourcePrimaryKeyColumnNames().contains(matchingColumn));
                removeTransformColumn.setTransformType("remove");
                transformColumnSet.add(removeTransformColumn);
            }

            // Reset selected columns and update the diagram
            selectionEvent(null, null);
            refreshDiagram();
        }

        public Set<ConfigCanvasTransformColumn> getTransformColumnSet() {
            return transformColumnSet;
        }

        /**
         * Only records the names; refreshDiagram later clears a name that is no longer visible.
         */
        public void selectionEvent(String sourceColumn, String targetColumn) {
            selectedSourceColumn = sourceColumn;
            selectedTargetColumn = targetColumn;

            updateButtonsEnabled();
        }

        /**
         * Turns a drawn link into a transform column. A link from EMPTY gets type "const" with no
         * source. A link to REMOVE gets type "remove" with target source name plus the suffix. The
         * primary-key flag comes from the source column.
         */
        public void linkCreatedEvent(String sourceColumn, String targetColumn) {
            boolean noSourceColumn = sourceColumn.equals(EMPTY);
            boolean remove = targetColumn.equals(REMOVE);
            boolean pk = transform.getSourcePrimaryKeyColumnNames().contains(sourceColumn);

            ConfigCanvasTransformColumn transformColumn = transform.new ConfigCanvasTransformColumn(
                    noSourceColumn ? null : sourceColumn, remove ? sourceColumn + REMOVE_SUFFIX : targetColumn, pk);
            if (noSourceColumn) {
                transformColumn.setTransformType("const");
            } else if (remove) {
                transformColumn.setTransformType("remove");
            }
            transformColumnSet.add(transformColumn);

            refreshDiagram();
        }

        public void editEvent(String sourceColumn, String targetColumn) {
            selectionEvent(sourceColumn, targetColumn);
            editSelection();
            refreshDiagram();
        }

        public void deleteEvent(String sourceColumn, String targetColumn) {
            // Fields are set directly because deleteSelectedTransforms resets the selection and
            // button state. This path does not remove added columns.
            selectedSourceColumn = sourceColumn;
            selectedTargetColumn = targetColumn;
            deleteSelectedTransforms();
        }

        public void addTargetColumnEvent() {
            new AddTargetColumnDialog(this).open();
        }
    }

    /**
     * Small dialog that adds a target column name to a TransformColumnsDialog, optionally with a
     * constant mapping from no source column. It writes straight into that dialog's sets and
     * redraws it.
     */
    class AddTargetColumnDialog extends Dialog {

        private static final long serialVersionUID = 1L;

        private Button saveButton;
        private Tooltip saveTooltip;

        public AddTargetColumnDialog(TransformColumnsDialog dialog) {
            setWidth("350px");
            setCloseOnOutsideClick(false);

            Icon headerIcon = new Icon(VaadinIcon.CHART_3D);
            H2 header = new H2(controller.getMessage("Add Target Column"));
            header.getStyle()
                    .set("font-size", "22px")
                    .set("font-weight", "600");

            HorizontalLayout headerLayout = new HorizontalLayout(headerIcon, header);
            headerLayout.addAndExpand(new Span());

            CircleIcon closeIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
            closeIcon.addClickListener((Runnable & Serializable) () -> close());
            Tooltip.forComponent(closeIcon).setText(controller.getMessage("Close the dialog without adding the new target column"));
            headerLayout.add(closeIcon);

            getHeader().add(headerLayout);

            TextField columnName = new TextField(controller.getMessage("Column name"));
            columnName.setWidthFull();
            columnName.getStyle()
                .set("padding", "0")
                .set("margin-bottom", "16px");
            columnName.setManualValidation(true);
            columnName.setValueChangeMode(ValueChangeMode.EAGER);
            columnName.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                boolean blank = StringUtils.isBlank(event.getValue());
                // The check uses the target column set, which ignores case, so "ID" is rejected
                // when "id" already exists.
                boolean invalid = blank ? true : dialog.targetColumnSet.contains(event.getValue());
                if (invalid) {
                    if (blank) {
                        columnName.setErrorMessage(controller.getMessage("%s is required.", "Column name"));
                    } else {
                        columnName.setErrorMessage(controller.getMessage("Column name already exists"));
                    }
                }
                columnName.setInvalid(invalid);
                // saveButton is assigned further down, but this listener only runs after the
                // dialog is built.
                saveButton.setEnabled(!invalid);
                saveTooltip.setText(controller.getMessage(invalid ? "Column name is invalid" : "Save the new target column and close the dialog"));
            });

            Checkbox mapToNoSourceColumn = new Checkbox(controller.getMessage("Map this to \"(no source column)\""));
            mapToNoSourceColumn.setValue(true);

            add(columnName, mapToNoSourceColumn);

            Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without adding the new target column"));

            saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                String newColumnName = columnName.getValue();
                dialog.targetColumnSet.add(newColumnName);
                dialog.addedColumnSet.add(newColumnName);
                // The checkbox starts checked, so the new column normally gets a "const" transform
                // column. Without it the column is unmapped, so "Show mapped only" is switched to
                // "Show all" to keep it visible.
                if (mapToNoSourceColumn.getValue()) {
                    ConfigCanvasTransformColumn newTransform = dialog.transform.new ConfigCanvasTransformColumn(null, newColumnName, false);
                    newTransform.setTransformType("const");
                    dialog.transformColumnSet.add(newTransform);
                } else if (dialog.columnVisibilityGroup.getValue().equals(controller.getMessage("Show mapped only"))) {
                    dialog.columnVisibilityGroup.setValue(controller.getMessage("Show all"));
                }
                dialog.refreshDiagram();
                close();
            });
            // Save starts disabled because the empty name is invalid until the user types one.
            saveButton.setEnabled(false);

            Div saveDiv = new Div(saveButton);
            saveTooltip = Tooltip.forComponent(saveDiv).withText(controller.getMessage("Column name is invalid"));

            getFooter().add(
                    cancelButton,
                    saveDiv);
        }
    }
}
