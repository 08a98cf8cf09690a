/*
 * Lists, adds, renames and deletes the subset rules on the link between the canvas's first and
 * second endpoints, as one step of the sidebar. The screen reads each endpoint's rule list for the
 * other endpoint's guid, and refreshRulesLayout rebuilds one collapsible entry per rule, or shows
 * a placeholder when there are none. Open entries are remembered by rule name across rebuilds. The
 * inner dialog moves from a name, direction and column page to a table picker filled by a
 * background metadata worker, then to a lookup-table or subselect page. Finish builds a
 * ColumnRule, LookupRule or SubselectRule, appends it to the source endpoint's list, then
 * refreshes the rule list and the diagram.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.model.ColumnRule;
import com.norsator.symmetric.console.model.LookupRule;
import com.norsator.symmetric.console.model.SubselectRule;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutEventListener;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.details.DetailsVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.vaadin.tatu.TwinColSelect;

/**
 * Configuration setup screen used to create, edit, or delete subset rules.
 */
public class SubsetDataScreen extends AbstractSidebarScreen {
    private static final long serialVersionUID = 1L;

    /**
     * True when rules can flow from the first endpoint to the second. Set once in the constructor
     * by canSubset, and read by createNewRuleDiv and by the dialog's direction choice.
     */
    private boolean canSubsetFirst;
    /**
     * True when rules can flow from the second endpoint back to the first. It is forced false when
     * both endpoints share an id, so a self link offers only one direction.
     */
    private boolean canSubsetSecond;
    /**
     * Names of the rule entries that are currently open. It is keyed by name rather than by rule
     * object, so it survives refreshRulesLayout building new Details components each time.
     */
    private Set<String> expandedRuleNameSet = new HashSet<>();
    /**
     * Placeholder text in the empty layout. Besides its initial value, createNewRuleDiv can
     * replace it when neither direction can be subset.
     */
    private Span newRuleSpan;
    private VerticalLayout emptyLayout;
    private HorizontalLayout rulesHeader;
    private VerticalLayout rulesLayout;
    private Button collapseAllButton;
    /**
     * While true, each refresh opens the first three rules. Only Collapse all clears it, and
     * nothing in this class sets it back to true.
     */
    private boolean autoExpand = true;

    public SubsetDataScreen (ConsoleController controller, ConfigCanvas canvas) {
        super(controller, canvas, controller.getMessage("Subset Data"),
              controller.getMessage("Optionally define subsets of data that get routed to different target endpoints."));

        CircleIcon infoIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.INFO_CIRCLE_O, CircleIcon.Size.MEDIUM);
        infoIcon.getCircleDiv().setHeight("48px");
        infoIcon.getCircleDiv().setWidth("48px");

        // readOnly and errorMessageVisible are not declared in this class, so they come from the
        // superclass. They must already hold their values here because the wording is fixed once,
        // at construction.
        newRuleSpan = new Span(controller.getMessage((readOnly || errorMessageVisible) ? "No subset rules are configured."
                : "Create a new rule to define specific data that gets pulled from tables."));
        newRuleSpan.addClassName("less-contrast");

        ConfigCanvasEndpoint firstEndpoint = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint secondEndpoint = canvas.getSecondEndpoint();
        // Both flags must be computed before createNewRuleDiv runs below, because it reads them to
        // decide whether the button is enabled.
        canSubsetFirst = canSubset(firstEndpoint, secondEndpoint);
        // When first and second share an id the link points back to the same endpoint, so the
        // reverse direction would only repeat the forward one.
        canSubsetSecond = canSubset(secondEndpoint, firstEndpoint) && !firstEndpoint.getId().equals(secondEndpoint.getId());

        emptyLayout = new VerticalLayout();
        emptyLayout.setSizeFull();
        emptyLayout.addAndExpand(new Span());
        // createNewRuleDiv may rewrite newRuleSpan's text, so the span has to exist before this
        // call. The blank expanding spans above and below centre the group vertically.
        emptyLayout.add(infoIcon, newRuleSpan, createNewRuleDiv(true));
        emptyLayout.addAndExpand(new Span());
        emptyLayout.setDefaultHorizontalComponentAlignment(FlexComponent.Alignment.CENTER);
        emptyLayout.addClassName("subtle-border");
        emptyLayout.getStyle().set("margin-left", "0")
                              .set("border-style", "dashed");

        // Clearing the set alone is not enough. autoExpand is also switched off so the rebuild
        // does not reopen the first three rules straight away.
        collapseAllButton = new Button(controller.getMessage("Collapse all"), clickEvent -> {
            expandedRuleNameSet.clear();
            autoExpand = false;
            refreshRulesLayout();
        });
        collapseAllButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Starts disabled. refreshRulesLayout enables it once there are rules and at least one of
        // them is, or will be, open.
        collapseAllButton.setEnabled(false);

        rulesHeader = new HorizontalLayout(createNewRuleDiv(false));
        rulesHeader.addAndExpand(new Span());
        rulesHeader.add(collapseAllButton);
        rulesHeader.setWidthFull();
        rulesHeader.getStyle().set("padding", "0 12px")
                              .set("border-bottom", "1px solid var(--lumo-contrast-20pct)");

        rulesLayout = new VerticalLayout(rulesHeader);
        rulesLayout.setMaxHeight("90%");
        rulesLayout.setSpacing(false);
        rulesLayout.addClassName("subtle-border");
        rulesLayout.getStyle().set("margin-left", "0")
                              .set("padding", "0");
        // Hidden until refreshRulesLayout decides which of the two layouts to show, based on
        // whether any rules exist.
        rulesLayout.setVisible(false);
        refreshRulesLayout();

        add(emptyLayout, rulesLayout);
    }

    /**
     * Builds the New Subset Rule button inside a Div. It is called twice: once for the primary
     * button in the empty placeholder and once for the tertiary button in the rules header. The
     * tooltip is attached to the wrapping Div rather than to the button, and the disabled cases
     * rely on that.
     */
    private Div createNewRuleDiv(boolean primary) {
        Button newRuleButton = new Button(controller.getMessage("New Subset Rule"), new Icon(VaadinIcon.PLUS), clickEvent -> {
            new SubsetRuleDialog().open();
        });
        newRuleButton.addThemeVariants(primary ? ButtonVariant.LUMO_PRIMARY : ButtonVariant.LUMO_TERTIARY);

        Div newRuleDiv = new Div(newRuleButton);
        // The checks run in priority order. Missing write permission wins over bad connection
        // details, which wins over the endpoint types, so only one reason is ever shown.
        if (readOnly) {
            newRuleButton.setEnabled(false);
            Tooltip.forComponent(newRuleDiv).setText(controller.getMessage("Requires write permission"));
        } else if (errorMessageVisible) {
            newRuleButton.setEnabled(false);
            Tooltip.forComponent(newRuleDiv).setText(controller.getMessage("Requires valid connection details"));
        } else if (canSubsetFirst || canSubsetSecond) {
            newRuleButton.setEnabled(true);
            Tooltip.forComponent(newRuleDiv).setText(controller.getMessage("Open the Define Subset Rule dialog"));
        } else {
            // This branch also changes the shared placeholder text. Both calls take the same
            // branch, so the text is set to the same value twice.
            newRuleSpan.setText(controller.getMessage("Subsetting must be configured post-deployment for the selected endpoint types."));
            newRuleButton.setEnabled(false);
        }

        return newRuleDiv;
    }

    /**
     * A direction can be subset when the source type is unknown (null), or is neither write-only
     * nor one of the three excluded database types. The source must also list at least one table
     * toward the target's guid. For example, a permitted type with zero tables for that target
     * still returns false.
     */
    private boolean canSubset(ConfigCanvasEndpoint sourceEndpoint, ConfigCanvasEndpoint targetEndpoint) {
        DatabaseTypes.DatabaseType sourceType = sourceEndpoint.getType();
        return (sourceType == null || (!sourceType.isWriteOnly() && !sourceType.equals(DatabaseTypes.SQLITE) 
                && !sourceType.equals(DatabaseTypes.MONGO) && !sourceType.equals(DatabaseTypes.COSMOS))) 
                && sourceEndpoint.getTableCount(targetEndpoint.getGuid()) > 0;
    }

    /**
     * Rebuilds the whole rules panel from the endpoints' current rule lists. Delete, rename,
     * Finish and Collapse all call it after they change state.
     */
    private void refreshRulesLayout() {
        // removeAll also drops the header, so it is added back first to keep it above the
        // scroller.
        rulesLayout.removeAll();
        rulesLayout.add(rulesHeader);

        ConfigCanvasEndpoint firstEndpoint = canvas.getFirstEndpoint();
        ConfigCanvasEndpoint secondEndpoint = canvas.getSecondEndpoint();
        List<AbstractSubsetRule> outgoingRuleList = firstEndpoint.getSubsetRuleList(secondEndpoint.getGuid());
        List<AbstractSubsetRule> incomingRuleList = secondEndpoint.getSubsetRuleList(firstEndpoint.getGuid());

        List<AbstractSubsetRule> ruleList;
        // On a self link both lookups return the same endpoint's list for its own guid, so only
        // one copy is used. Otherwise every rule would be shown twice.
        if (firstEndpoint.getGuid().equals(secondEndpoint.getGuid())) {
            ruleList = outgoingRuleList;
        } else {
            // Stream.toList gives an unmodifiable combined view. Deletions therefore go through
            // outgoingRuleList or incomingRuleList, never through ruleList.
            ruleList = Stream.concat(outgoingRuleList.stream(), incomingRuleList.stream()).toList();
        }

        if (!ruleList.isEmpty()) {
            VerticalLayout innerRulesLayout = new VerticalLayout();
            innerRulesLayout.setMargin(false);
            innerRulesLayout.setPadding(false);
            innerRulesLayout.setSpacing(false);
            // During auto-expansion the first rules are about to be opened, so the button is
            // enabled even though the set may still be empty at this point.
            collapseAllButton.setEnabled(autoExpand || !expandedRuleNameSet.isEmpty());
            for (int i = 0; i < ruleList.size(); i++) {
                final AbstractSubsetRule rule = ruleList.get(i);
                // With autoExpand on and five rules, rules 0, 1 and 2 are added to the set and
                // open, while 3 and 4 stay closed.
                if (autoExpand && i < 3) {
                    expandedRuleNameSet.add(rule.getName());
                }

                HorizontalLayout ruleHeader = new HorizontalLayout();
                if (!readOnly) {
                    CircleIcon deleteIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
                    // Keep the click from reaching the enclosing rule details header
                    deleteIcon.getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
                    }).addEventData("event.stopPropagation()");
                    // Ownership is worked out with contains on the outgoing list. Whatever is not
                    // outgoing must come from the second endpoint's incoming list. That owning
                    // endpoint is the one passed to the diagram redraw.
                    deleteIcon.addClickListener(() -> {
                        final ConfigCanvasEndpoint endpoint;
                        if (outgoingRuleList.contains(rule)) {
                            endpoint = firstEndpoint;
                            outgoingRuleList.remove(rule);
                        } else {
                            endpoint = secondEndpoint;
                            incomingRuleList.remove(rule);
                        }
                        refreshRulesLayout();
                        canvas.redrawDiagramIfStateChanged(endpoint);
                    });
                    Tooltip.forComponent(deleteIcon).setText(controller.getMessage("Remove this rule"));

                    ruleHeader.add(deleteIcon);
                }

                Span typeSpan = new Span();
                if (rule instanceof ColumnRule) {
                    typeSpan.setText(controller.getMessage("Subset by Column"));
                } else if (rule instanceof LookupRule) {
                    typeSpan.setText(controller.getMessage("Subset by Table"));
                } else {
                    typeSpan.setText(controller.getMessage("Subset by SQL"));
                }
                typeSpan.addClassNames("less-contrast", "font-bold");

                // The count comes from the rule's own table set, with a separate message for
                // exactly one table. For example, 3 gives "3 tables".
                int tableCount = rule.getTableSet().size();
                Span tableCountSpan;
                if (tableCount == 1) {
                    tableCountSpan = new Span(controller.getMessage("1 table"));
                } else {
                    tableCountSpan = new Span(controller.getMessage("%d tables", tableCount));
                }
                tableCountSpan.addClassName("less-contrast");

                // The link layout's direction is chosen by whether the rule lives on the first
                // endpoint's outgoing list.
                ruleHeader.add(typeSpan, canvas.getLinkLayout(outgoingRuleList.contains(rule), false), tableCountSpan);
                ruleHeader.setWidthFull();
                ruleHeader.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
                ruleHeader.getStyle().set("padding-left", "12px");

                FlexLayout parameterLayout = new FlexLayout();
                parameterLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
                if (rule instanceof ColumnRule columnRule) {
                    Span columnNameBadge = createBadge(controller.getMessage("Column name: <b>%s</b>", columnRule.getColumnName()));
                    String represents = columnRule.getRepresents();
                    // Column rules store the represented value with a leading colon, as the dialog
                    // builds ":" plus the choice. It is stripped only for display, so ":NODE_ID"
                    // shows as NODE_ID.
                    if (represents != null && represents.startsWith(":")) {
                        represents = represents.substring(1);
                    }
                    Span representsBadge = createBadge(controller.getMessage("Represents: <b>%s</b>", represents));
                    parameterLayout.add(columnNameBadge, representsBadge);
                } else if (rule instanceof LookupRule lookupRule) {
                    Span tableNameBadge = createBadge(controller.getMessage("Table name: <b>%s</b>", lookupRule.getLookupTableName()));
                    Span lookupColumnNameBadge = createBadge(controller.getMessage("Lookup column name: <b>%s</b>", lookupRule.getLookupColumnName()));
                    Span externalIdColumnNameBadge = createBadge(controller.getMessage("External ID column name: <b>%s</b>", lookupRule.getExternalIdColumnName()));
                    Span replicatedColumnNameBadge = createBadge(controller.getMessage("Replicated column name: <b>%s</b>", lookupRule.getReplicatedColumnName()));
                    parameterLayout.add(tableNameBadge, lookupColumnNameBadge, externalIdColumnNameBadge, replicatedColumnNameBadge);
                } else {
                    // Any rule that is neither a ColumnRule nor a LookupRule is cast to
                    // SubselectRule. A new AbstractSubsetRule subtype would need its own branch
                    // here.
                    parameterLayout.add(createBadge(controller.getMessage("SQL: <b>%s</b>", ((SubselectRule) rule).getSubselect())));
                }

                Label ruleNameLabel = new Label(controller.getMessage("Rule Name: <b>%s</b>", rule.getName()));
                ruleNameLabel.addClassName("less-contrast");
                ruleNameLabel.getStyle().set("padding-left", "8px");

                HorizontalLayout ruleNameLayout = new HorizontalLayout(ruleNameLabel);
                ruleNameLayout.setPadding(false);

                // Inline renaming is offered only when the screen is writable and the connection
                // details are valid, the same conditions that gate creating rules.
                if (!readOnly && !errorMessageVisible) {
                    Icon editIcon = new Icon(VaadinIcon.EDIT);
                    editIcon.setSize("20px");
                    editIcon.setColor("var(--lumo-primary-text-color)");
                    editIcon.getStyle().set("margin-top", "4px")
                                       .set("cursor", "pointer");
                    editIcon.setTooltipText(controller.getMessage("Edit this rule's name"));

                    ruleNameLayout.add(editIcon);

                    TextField ruleNameField = new TextField(controller.getMessage("Rule Name"));
                    ruleNameField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
                    ruleNameField.setValueChangeMode(ValueChangeMode.EAGER);
                    // Manual validation means the invalid state changes only through the listener
                    // below and the blur handler, never through built-in validators.
                    ruleNameField.setManualValidation(true);
                    ruleNameField.setValue(rule.getName());
                    ruleNameField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                        AbstractField.ComponentValueChangeEvent<TextField, String> event = (AbstractField.ComponentValueChangeEvent<TextField, String>) changeEvent;
                        String ruleName = event.getValue();
                        // The same 47-character limit is enforced in the dialog's Rule Name field.
                        // An empty name is rejected here, whereas the dialog relies on
                        // isNextEnabled for that.
                        if (ruleName.length() > 47) {
                            ruleNameField.setErrorMessage(controller.getMessage("Rule Name cannot exceed 47 characters"));
                            ruleNameField.setInvalid(true);
                        } else if (ruleName.length() == 0) {
                            ruleNameField.setErrorMessage(controller.getMessage("Rule Name cannot be empty"));
                            ruleNameField.setInvalid(true);
                        } else {
                            ruleNameField.setInvalid(false);
                        }
                    });
                    // Enter commits by blurring the field, which hands control to the blur
                    // listener below.
                    Shortcuts.addShortcutListener(ruleNameField, (ShortcutEventListener & Serializable) event -> {
                        ruleNameField.blur();
                    }, Key.ENTER);
                    // The blur listener is the commit point. It keeps focus in the field while the
                    // name is invalid or clashes, and otherwise writes the name to the rule and
                    // swaps the label back in.
                    ruleNameField.addBlurListener((ComponentEventListener & Serializable) blurEvent -> {
                        String ruleName = rule.getName();
                        String newRuleName = ruleNameField.getValue();
                        boolean ruleNameAlreadyInvalid = ruleNameField.isInvalid();
                        // An unchanged name skips the uniqueness check. isRuleNameUnique would
                        // otherwise find the rule's own name and reject it.
                        boolean ruleNameChanged = !ruleName.equals(newRuleName);
                        if (ruleNameAlreadyInvalid || (ruleNameChanged && !isRuleNameUnique(newRuleName))) {
                            if (!ruleNameAlreadyInvalid) {
                                ruleNameField.setErrorMessage(controller.getMessage("Rule Name must be unique"));
                                ruleNameField.setInvalid(true);
                            }
                            ruleNameField.focus();
                        } else {
                            ruleNameField.setInvalid(false);

                            // If the old and new names are the same as the original name, it's not considered to be a change
                            if (ruleNameChanged) {
                                // This tracks the name the rule had before its first rename. For
                                // example, renaming A to B stores A. Renaming B back to A clears
                                // it again, because the rule is then back to its original name.
                                String originalRuleName = rule.getOriginalName();
                                if (originalRuleName == null) {
                                    rule.setOriginalName(ruleName);
                                } else if (originalRuleName.equals(newRuleName)) {
                                    rule.setOriginalName(null);
                                }
                            }

                            rule.setName(newRuleName);
                            ruleNameLabel.setText(controller.getMessage("Rule Name: <b>%s</b>", newRuleName));
                            ruleNameLayout.removeAll();
                            ruleNameLayout.add(ruleNameLabel, editIcon);
                            // Re-enables the canvas shortcuts that the edit icon's click handler
                            // turned off while the field was shown.
                            canvas.enableShortcuts(true);

                            if (ruleNameChanged) {
                                // The diagram is redrawn only for a real rename, and only for the
                                // endpoint that owns the rule.
                                canvas.redrawDiagramIfStateChanged(outgoingRuleList.contains(rule) ? firstEndpoint : secondEndpoint);
                            }
                        }
                    });
                    canvas.addListenersToToggleDeleteShortcut(ruleNameField);
                    // Swaps the read-only label for the text field and focuses it. The blur
                    // listener above reverses the swap after a valid edit.
                    editIcon.addClickListener((ComponentEventListener & Serializable) clickEvent -> {
                        canvas.enableShortcuts(false);
                        ruleNameLayout.removeAll();
                        ruleNameLayout.add(ruleNameField);
                        ruleNameField.focus();
                    });
                }

                VerticalLayout ruleLayout = new VerticalLayout(parameterLayout, ruleNameLayout);
                ruleLayout.setSpacing(false);
                ruleLayout.getStyle().set("padding", "0 8px 8px 8px");

                Details ruleDetails = new Details(ruleHeader, ruleLayout);
                ruleDetails.setWidthFull();
                ruleDetails.addThemeVariants(DetailsVariant.REVERSE);
                // The open state is restored by name, so an entry open before a rebuild stays open
                // afterwards.
                ruleDetails.setOpened(expandedRuleNameSet.contains(rule.getName()));
                // A manual open or close keeps the name set in step. Collapse all is enabled only
                // while at least one entry remains open.
                ruleDetails.addOpenedChangeListener((ComponentEventListener & Serializable) openedChangeEvent -> {
                    Details.OpenedChangeEvent event = (Details.OpenedChangeEvent) openedChangeEvent;
                    if (event.isOpened()) {
                        expandedRuleNameSet.add(rule.getName());
                    } else {
                        expandedRuleNameSet.remove(rule.getName());
                    }
                    collapseAllButton.setEnabled(!expandedRuleNameSet.isEmpty());
                });

                Hr divider = new Hr();
                // The last entry gets extra bottom margin so the final divider does not sit flush
                // against the scroller's edge.
                if (ruleList.indexOf(rule) == (ruleList.size() - 1)) {
                    // Add space below the last divider
                    divider.getStyle().set("margin", "0 16px 32px 16px");
                } else {
                    divider.getStyle().set("margin", "0 16px");
                }

                innerRulesLayout.add(ruleDetails, divider);
            }

            // Only the rule entries go into the scroller, so the header with New Subset Rule and
            // Collapse all stays fixed above them.
            final Scroller scroller = new Scroller(innerRulesLayout);
            scroller.setSizeFull();
            scroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
            scroller.getStyle().set("padding", "0")
                               .set("margin", "0");
            rulesLayout.add(scroller);
            // Exactly one of the two layouts is visible after every refresh, depending on whether
            // the combined list is empty.
            emptyLayout.setVisible(false);
            rulesLayout.setVisible(true);
        } else {
            rulesLayout.setVisible(false);
            emptyLayout.setVisible(true);
        }
    }

    /**
     * Wraps rule parameters in a contrast badge. The maximum width lets long values such as SQL
     * text wrap inside the flex layout rather than overflow it.
     */
    private Label createBadge(String text) {
        Label badge = new Label(text);
        badge.getElement().getThemeList().add("badge contrast");
        badge.addClassName("subtle-border");
        badge.getStyle().set("max-width", "98%")
                        .set("padding", "0.4em calc(0.5em + var(--lumo-border-radius-s) / 4)");
        return badge;
    }

    /**
     * Collects the names of every subset rule on every link of every endpoint on the canvas, not
     * only the current pair. A name is unique only if it matches none of them exactly. The
     * comparison is case-sensitive, so "Rule1" and "rule1" can coexist.
     */
    private boolean isRuleNameUnique(String ruleName) {
        Set<String> ruleNameSet = new HashSet<>();
        for (ConfigCanvasEndpoint endpoint : canvas.getEndpointList()) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                ruleNameSet.addAll(link.getSubsetRuleList()
                                       .stream()
                                       .map(r -> r.getName())
                                       .collect(Collectors.toList()));
            }
        }
        return !ruleNameSet.contains(ruleName);
    }

    @Override
    public int getProgressStepperIndex() {
        // Position of this screen in the canvas progress stepper. next and last mark this same
        // index complete.
        return 3;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    /**
     * Marks this step complete before moving on to the transform screen.
     */
    @Override
    public ISidebarScreen next() {
        canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
        return new TransformDataScreen(controller, canvas);
    }

    /**
     * Marks this step complete and reports success. Subset rules are optional, so there is nothing
     * to check first.
     */
    @Override
    public boolean last() {
        canvas.getProgressStepper().setStepComplete(getProgressStepperIndex());
        return true;
    }

    @Override
    public String getDocAnchor() {
        // Also used by the dialog's help link, through canvas.createHelpAnchor.
        return "/doc/html/user-guide.html#_subset_rule_configuration";
    }

    /**
     * A non-static inner class that reads the screen's canvas, controller and direction flags
     * directly. Finish calls the screen's refreshRulesLayout.
     */
    class SubsetRuleDialog extends TitledDialog {
        private static final long serialVersionUID = 1L;

        /**
         * Item values of the Node Link select. The renderer turns each one into the canvas's
         * direction graphic instead of showing the raw text.
         */
        private final String OUTGOING = "outgoing";
        private final String INCOMING = "incoming";
        /**
         * Choices for the Represents select. ColumnRule receives the choice with a colon prefix,
         * for example ":EXTERNAL_ID".
         */
        private final String EXTERNAL_ID = "EXTERNAL_ID";
        private final String NODE_ID = "NODE_ID";
        private final String NODE_GROUP_ID = "NODE_GROUP_ID";

        final SubsetDataScreen screen = SubsetDataScreen.this;

        /**
         * Chosen from the Node Link value. They stay null until a direction is picked when both
         * directions are allowed.
         */
        ConfigCanvasEndpoint sourceEndpoint;
        ConfigCanvasEndpoint targetEndpoint;
        /**
         * Tables whose names start with this prefix, ignoring case, are hidden from the picker.
         * "sym_" is used when the controller has no engine.
         */
        private String tablePrefix;

        private TextField ruleName;
        private Select<String> nodeLink;
        /**
         * The direction used to build the current table-selection layout. A different choice on
         * the next pass forces that layout to be rebuilt.
         */
        private String selectedNodeLink;
        RadioButtonGroup<String> subsetOptions;
        TextField columnName;
        private Select<String> represents;
        private VerticalLayout columnLayout;
        VerticalLayout subsetLayout;

        private List<ConfigCanvasTable> tables = new ArrayList<>();
        /**
         * Tables the user has picked. It persists across filter and catalog/schema changes, while
         * the picker only shows a filtered subset.
         */
        Set<ConfigCanvasTable> selectedTables = new HashSet<>();
        /**
         * The picker's item collection, sorted by lower-cased name. Tables whose names match
         * ignoring case count as one element.
         */
        Set<ConfigCanvasTable> viewableTables = new TreeSet<>((t0, t1) -> t0.getName().toLowerCase().compareTo(t1.getName().toLowerCase()));
        private Label tableSelectionLabel;
        ConfigCanvasSourceToTargetLayout sourceToTargetLayout;
        private TwinColSelect<ConfigCanvasTable> tableSelector = new TwinColSelect<>();
        /**
         * Set while refreshTableSelector changes the picker's value itself, so the selection
         * listener ignores those programmatic events.
         */
        private boolean refreshingTableSelector;
        VerticalLayout tableSelectionLayout;

        private RadioButtonGroup<String> relatedTableOptions;
        private ComboBox<LookupDetails> relatedTableName;
        private ComboBox<String> externalIdColumnName;
        private VerticalLayout lookupLayout;
        private MenuBar dataVariableMenu;
        private AceEditor subselect;
        private VerticalLayout subselectLayout;
        private VerticalLayout relatedTableLayout;

        /**
         * One button serves as both Next and Finish. Its current text decides which action a click
         * performs.
         */
        Button nextButton = ButtonFactory.createPrimaryButton(controller.getMessage("Next"));
        private Tooltip nextTooltip;
        WorkerDialog<Object> metadataDialog;

        /**
         * Builds the first page, the related-table page and the footer. The table-selection page
         * is built lazily on the first Next.
         */
        @SuppressWarnings({ "unchecked" })
        public SubsetRuleDialog() {
            super(controller.getMessage("Define Subset Rule"), controller.getContextPath(), null,
                    controller.getMessage("Close the dialog without saving the new rule"));
            // When the controller has no engine, "sym_" is used as the table prefix to hide.
            tablePrefix = controller.getSymmetricEngine() != null ? controller.getSymmetricEngine().getTablePrefix() : "sym_";

            setHeight("770px");
            setWidth("1400px");
            setCloseOnOutsideClick(false);

            // Only the 47-character limit is flagged here. A blank name simply keeps Next disabled
            // through isNextEnabled.
            ruleName = new TextField(controller.getMessage("Rule Name"), (HasValue.ValueChangeListener & Serializable) changeEvent -> {
                AbstractField.ComponentValueChangeEvent<TextField, String> event = (AbstractField.ComponentValueChangeEvent<TextField, String>) changeEvent;
                if (event.getValue().length() > 47) {
                    ruleName.setErrorMessage(controller.getMessage("Rule Name cannot exceed 47 characters"));
                    ruleName.setInvalid(true);
                } else {
                    ruleName.setInvalid(false);
                }
                refreshNextButton(isNextEnabled());
            });
            ruleName.setWidth("40%");
            ruleName.getStyle().set("padding-bottom", "16px");
            ruleName.setPlaceholder(controller.getMessage("My rule name"));
            ruleName.setValueChangeMode(ValueChangeMode.EAGER);
            ruleName.setManualValidation(true);

            nodeLink = new Select<>();
            nodeLink.setLabel(controller.getMessage("Node Link"));
            nodeLink.setPlaceholder(controller.getMessage("Choose a node link"));
            nodeLink.setWidth("40%");
            nodeLink.getStyle().set("padding-bottom", "16px");
            // The dialog only opens when at least one direction is allowed. Here the first cannot
            // be subset, so the direction is fixed to incoming, with the second endpoint as
            // source.
            if (!canSubsetFirst) {
                nodeLink.setReadOnly(true);
                nodeLink.setItems(INCOMING);
                nodeLink.setValue(INCOMING);
                sourceEndpoint = canvas.getSecondEndpoint();
                targetEndpoint = canvas.getFirstEndpoint();
            } else if (!canSubsetSecond) {
                nodeLink.setReadOnly(true);
                nodeLink.setItems(OUTGOING);
                nodeLink.setValue(OUTGOING);
                sourceEndpoint = canvas.getFirstEndpoint();
                targetEndpoint = canvas.getSecondEndpoint();
            } else {
                nodeLink.setItems(OUTGOING, INCOMING);
                Hr linkDivider = new Hr();
                linkDivider.getStyle().set("margin", "0 32px");
                nodeLink.addComponents(OUTGOING, linkDivider);
            }
            nodeLink.setRenderer(new ComponentRenderer<>((SerializableFunction<String, Component> & Serializable) link -> {
                return canvas.getLinkLayout(link.equals(OUTGOING), false);
            }));
            String sameTableOption = controller.getMessage("Subset by a column on <b>the same table</b> to determine target endpoints.");
            String relatedTableOption = controller.getMessage("Subset by a column on <b>a related table</b> to determine target endpoints.");
            nodeLink.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                AbstractField.ComponentValueChangeEvent<Select<String>, String> event = (AbstractField.ComponentValueChangeEvent<Select<String>, String>) changeEvent;
                // Keeps the source and target endpoints in step with the chosen direction, then
                // re-checks Next.
                sourceEndpoint = event.getValue().equals(OUTGOING) ? canvas.getFirstEndpoint() : canvas.getSecondEndpoint();
                targetEndpoint = event.getValue().equals(OUTGOING) ? canvas.getSecondEndpoint() : canvas.getFirstEndpoint();
                refreshNextButton(isNextEnabled());

                // The target is checked too because switching away from a Redshift source leaves
                // Redshift as the target. The options still need refreshing then so the
                // related-table choice becomes enabled again.
                if (DatabaseTypes.REDSHIFT.equals(sourceEndpoint.getType()) || DatabaseTypes.REDSHIFT.equals(targetEndpoint.getType())) {
                    String selectedOption = subsetOptions.getValue();
                    // refreshAll makes the item-enabled provider below run again against the new
                    // source endpoint.
                    subsetOptions.getListDataView().refreshAll();
                    // A related-table choice is not allowed with a Redshift source, so it falls
                    // back to the same-table option. Otherwise the earlier selection is put back
                    // after the refresh.
                    if (relatedTableOption.equals(selectedOption) && (DatabaseTypes.REDSHIFT.equals(sourceEndpoint.getType()))) {
                        subsetOptions.setValue(sameTableOption);
                    } else {
                        subsetOptions.setValue(selectedOption);
                    }
                }
            });

            Span subsetSpan = new Span(controller.getMessage("How would you like to subset tables?"));
            subsetSpan.addClassName("less-contrast");
            subsetSpan.getStyle().set("padding-top", "16px")
                                 .set("font-size", "var(--lumo-font-size-l)");

            subsetOptions = new RadioButtonGroup<>();
            subsetOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            subsetOptions.setRenderer(new ComponentRenderer<>((SerializableFunction<String, Component> & Serializable) option -> {
                Label label = new Label(option);
                label.addClassName("less-contrast");
                return label;
            }));
            subsetOptions.getStyle().set("padding-bottom", "24px");
            subsetOptions.setItems(sameTableOption, relatedTableOption);
            // The related-table option is disabled only when the source is known and is Redshift.
            // A null source, before any direction is chosen, leaves it enabled.
            subsetOptions.setItemEnabledProvider((SerializablePredicate<String> & Serializable) item -> {
                return !relatedTableOption.equals(item) || sourceEndpoint == null || !DatabaseTypes.REDSHIFT.equals(sourceEndpoint.getType());
            });
            // Switching between same-table and related-table rebuilds the column area, because the
            // Represents field appears only for same-table rules.
            subsetOptions.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                refreshColumnLayout();
                refreshNextButton(isNextEnabled());
            });

            columnName = new TextField();
            columnName.setPlaceholder(controller.getMessage("Enter a column"));
            columnName.setWidth("250px");
            columnName.setValueChangeMode(ValueChangeMode.EAGER);
            // Typing clears any earlier invalid mark on the column field, then re-checks Next.
            columnName.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                columnName.setInvalid(false);
                refreshNextButton(isNextEnabled());
            });
            columnName.setManualValidation(true);

            represents = new Select<String>();
            represents.setLabel(controller.getMessage("Represents"));
            represents.setPlaceholder(controller.getMessage("Choose a value"));
            List<String> columnRepresentsList = new ArrayList<String>();
            columnRepresentsList.add(EXTERNAL_ID);
            columnRepresentsList.add(NODE_ID);
            columnRepresentsList.add(NODE_GROUP_ID);
            represents.setItems(columnRepresentsList);
            represents.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                refreshNextButton(isNextEnabled());
            });

            columnLayout = new VerticalLayout();
            columnLayout.setMargin(false);
            columnLayout.setPadding(false);
            columnLayout.setSpacing(false);

            subsetLayout = new VerticalLayout(ruleName, nodeLink, subsetSpan, subsetOptions, columnLayout);
            subsetLayout.setSizeFull();
            subsetLayout.setMargin(false);
            subsetLayout.setSpacing(false);

            relatedTableOptions = new RadioButtonGroup<>();
            relatedTableOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            relatedTableOptions.setRenderer(new ComponentRenderer<>((SerializableFunction<String, Component> & Serializable) option -> {
                Label label = new Label(option);
                label.addClassName("less-contrast");
                return label;
            }));
            relatedTableOptions.getStyle().set("padding-bottom", "16px");
            String oneTableOption = controller.getMessage("Join to <b>one</b> external table to determine target endpoints.");
            String multipleTablesOption = controller.getMessage("Join to <b>multiple</b> external tables to determine target endpoints.");
            relatedTableOptions.setItems(oneTableOption, multipleTablesOption);
            // Picks between a single lookup table and free-form subselect SQL. The two layouts are
            // shown alternately, and isNextEnabled reads lookupLayout's visibility to choose its
            // check.
            relatedTableOptions.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> event = (AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>) changeEvent;
                boolean oneTable = event.getValue().equals(oneTableOption);
                lookupLayout.setVisible(oneTable);
                subselectLayout.setVisible(!oneTable);
                refreshNextButton(isNextEnabled());
            });

            tableSelectionLabel = new Label();
            tableSelectionLabel.addClassName("less-contrast");
            tableSelectionLabel.getStyle().set("padding", "0 0 8px 8px");

            // These must run before relatedTableLayout is built on the next line, which needs
            // lookupLayout and subselectLayout to exist.
            buildLookupLayout();
            buildSubselectLayout();

            relatedTableLayout = new VerticalLayout(relatedTableOptions, lookupLayout, subselectLayout);
            relatedTableLayout.setVisible(false);

            mainLayout.add(subsetLayout, relatedTableLayout);
            mainLayout.setSpacing(false);
            mainLayout.getStyle().set("margin", "0");

            Anchor helpAnchor = canvas.createHelpAnchor(SubsetDataScreen.this.getDocAnchor());
            helpAnchor.getStyle().set("margin-right", "auto");

            Button cancelButton = new Button(controller.getMessage("Cancel"), (ComponentEventListener & Serializable) clickEvent -> {
                close();
            });
            cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            cancelButton.getStyle().set("margin-right", "10px");
            cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the new rule"));

            Button previousButton = new Button(controller.getMessage("Previous"));
            previousButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            previousButton.getStyle().set("margin-right", "10px");
            previousButton.setVisible(false);
            // Steps back one page. From the table picker it returns to the first page and hides
            // Previous; from the related-table page it returns to the picker. Either way the
            // button reads Next again.
            previousButton.addClickListener((ComponentEventListener & Serializable) clickEvent -> {
                if (tableSelectionLayout.isVisible()) {
                    tableSelectionLayout.setVisible(false);
                    subsetLayout.setVisible(true);
                    previousButton.setVisible(false);
                } else {
                    relatedTableLayout.setVisible(false);
                    tableSelectionLayout.setVisible(true);
                }
                nextButton.setText(controller.getMessage("Next"));
                refreshNextButton(isNextEnabled());
            });
            previousButton.setTooltipText(controller.getMessage("Go back to the previous screen"));

            nextButton.addClickListener((ComponentEventListener & Serializable) clickEvent -> {
                // The mode comes from the button's text: Next advances a page and anything else
                // finishes. The text is compared with the localized "Next".
                if (nextButton.getText().equals(controller.getMessage("Next"))) {
                    if (subsetLayout.isVisible()) {
                        // Uniqueness is checked on leaving the first page, against the rule names
                        // on every canvas link.
                        if (!isRuleNameUnique(ruleName.getValue())) {
                            ruleName.setErrorMessage(controller.getMessage("Rule Name must be unique"));
                            ruleName.setInvalid(true);
                            return;
                        }

                        // Picks are cleared each time the first page is left, since a new column
                        // or direction may change which tables qualify.
                        selectedTables.clear();
                        if (subsetOptions.getValue().equals(controller.getMessage("Subset by a column on <b>the same table</b> to determine target endpoints."))) {
                            // The label text names the column typed on the first page, so it is
                            // rebuilt on every pass rather than once.
                            tableSelectionLabel.setText(controller.getMessage(
                                    "Choose tables that will be impacted by this subset rule. The below tables all have a column named <b>%s</b>.", columnName.getValue()));
                        } else {
                            tableSelectionLabel.setText(controller.getMessage(
                                    "Choose tables that will be impacted by this subset rule. The below tables all have a foreign key that references a column named <b>%s</b>.", columnName.getValue()));
                        }

                        // The table page is built on the first pass and rebuilt only when the
                        // direction changes. Its source-to-target layout is tied to the endpoints
                        // chosen at build time.
                        if (tableSelectionLayout == null || !nodeLink.getValue().equals(selectedNodeLink)) {
                            selectedNodeLink = nodeLink.getValue();
                            if (tableSelectionLayout != null) {
                                mainLayout.remove(tableSelectionLayout);
                            }
                            buildTableSelectionLayout();
                            mainLayout.add(tableSelectionLayout);
                        }

                        // Catalogs and schemas are filled before the worker runs so the selects
                        // have values.
                        refreshCatalogs();
                        // Schemas are refreshed after catalogs because getSchemas filters by the
                        // catalog that refreshCatalogs has just selected.
                        refreshSchemas();
    
                        // Table metadata is loaded on the controller's background refresher
                        // service. The worker receives this dialog and the Previous button.
                        metadataDialog = new WorkerDialog<>(controller.getMessage("Loading table metadata..."),
                                new SubsetRuleWorker(this, previousButton), controller.getBackgroundRefresherService(), null, false, true);
                        metadataDialog.show();
                    } else {
                        // Second Next: leaves the table picker for the related-table page. The
                        // lookup choices and data variables are filled in from the tables just
                        // picked.
                        tableSelectionLayout.setVisible(false);
                        relatedTableLayout.setVisible(true);
                        refreshLookupLayout();
                        refreshSubselectLayout();
                        // From now on the button acts as Finish. Previous sets it back to Next.
                        nextButton.setText("Finish");
                        refreshNextButton(isNextEnabled());
                    }
                } else {
                    AbstractSubsetRule rule;
                    // The rule type follows the page state. The same-table option gives a
                    // ColumnRule with the colon-prefixed choice. A visible lookup layout gives a
                    // LookupRule. Anything else gives a SubselectRule.
                    if (subsetOptions.getValue().equals(sameTableOption)) {
                        rule = new ColumnRule(selectedTables, ruleName.getValue(), columnName.getValue(), ":" + represents.getValue());
                    } else if (lookupLayout.isVisible()) {
                        LookupDetails lookupDetails = relatedTableName.getValue();
                        // The lookup rule stores the fully qualified lookup table name, the local
                        // foreign-key column, the chosen external-ID column and the join column
                        // from the first page.
                        rule = new LookupRule(selectedTables, ruleName.getValue(), 
                                lookupDetails.getLookupTable().getFullyQualifiedSourceTableName(),
                                lookupDetails.getLocalColumnName(), externalIdColumnName.getValue(), columnName.getValue());
                    } else {
                        rule = new SubselectRule(selectedTables, ruleName.getValue(), subselect.getValue());
                    }
                    // The rule is appended to the list object held by the source endpoint, the
                    // same list refreshRulesLayout reads, so the rebuild shows it straight away.
                    List<AbstractSubsetRule> ruleList = sourceEndpoint.getSubsetRuleList(targetEndpoint.getGuid());
                    ruleList.add(rule);

                    refreshRulesLayout();
                    canvas.redrawDiagramIfStateChanged(sourceEndpoint);
                    close();
                }
            });

            Div nextDiv = new Div(nextButton);
            // The tooltip sits on the wrapping Div, and refreshNextButton rewrites its text for
            // each state.
            nextTooltip = Tooltip.forComponent(nextDiv).withText(controller.getMessage("Proceed to the next screen"));

            getFooter().add(helpAnchor, cancelButton, previousButton, nextDiv);
            // This has to come after nextTooltip is assigned. The value-change listener calls
            // refreshNextButton, which writes to that tooltip. Setting the value also fills the
            // column area through refreshColumnLayout.
            subsetOptions.setValue(sameTableOption);
            tableSelector.addSelectionListener((MultiSelectionListener & Serializable) event -> {
                if (!refreshingTableSelector) {
                    // Added and removed selections are merged into selectedTables, which keeps
                    // picks that the current filter hides. Next is enabled whenever at least one
                    // table is picked.
                    selectedTables.addAll(event.getAddedSelection());
                    selectedTables.removeAll(event.getRemovedSelection());
                    refreshNextButton(!selectedTables.isEmpty());
                    // Resets the picker's items to the shared viewableTables set after the user's
                    // change.
                    tableSelector.setItems(viewableTables);
                }
            });
            addOpenedChangeListener((ComponentEventListener & Serializable) openedChangeEvent -> {
                // Disable delete shortcut when dialog is open
                canvas.toggleDeleteShortcut(!((Dialog.OpenedChangeEvent) openedChangeEvent).isOpened());
            });
        }

        /**
         * Rebuilds the column area for the chosen subset option. Represents is attached only for
         * same-table rules, and isNextEnabled requires it only while it is attached.
         */
        private void refreshColumnLayout() {
            columnLayout.removeAll();
            if (subsetOptions.getValue() != null) {
                boolean useSameTable = subsetOptions.getValue().equals(controller.getMessage("Subset by a column on <b>the same table</b> to determine target endpoints."));
                H5 header = new H5(controller.getMessage(useSameTable ? "Subset by Columns Rule" : "Subset Using a Related Table"));
                header.addClassName("less-contrast");

                Span description = new Span(controller.getMessage(useSameTable ? "Specify a column that represents a value. The column name will be used to find tables for you to select from."
                        : "Specify a column on a related table to join to. The column name will be used to find tables for you to select from."));
                description.addClassName("less-contrast");

                columnName.setLabel(controller.getMessage(useSameTable ? "Column name" : "Join Column Name"));

                if (useSameTable) {
                    HorizontalLayout layout = new HorizontalLayout();
                    layout.add(columnName, represents);
                    columnLayout.add(header, description, layout);
                } else {
                    columnLayout.add(header, description, columnName);
                }
            }
        }

        /**
         * Builds the picker page for the current direction. The anonymous subclass wires only the
         * source side's catalog and schema selects and filter field so that they refresh the
         * picker.
         */
        private void buildTableSelectionLayout() {
            sourceToTargetLayout = new ConfigCanvasSourceToTargetLayout(controller, sourceEndpoint, targetEndpoint, null, null, true, false, false) {
                private static final long serialVersionUID = 1L;

                @Override
                protected void initCatalogSchemaFields(boolean source, Select<String> catalogSelect, Select<String> schemaSelect) {
                    if (source) {
                        // The catalog and schema selects start at the source endpoint's defaults.
                        // refreshCatalogs and refreshSchemas run next and may replace those
                        // values.
                        catalogSelect.setValue(SubsetRuleDialog.this.sourceEndpoint.getDefaultCatalog());
                        catalogSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                            AbstractField.ComponentValueChangeEvent<Select<String>, String> event = (AbstractField.ComponentValueChangeEvent<Select<String>, String>) changeEvent;
                            // Only user-made catalog changes cascade to schemas and tables.
                            // Programmatic changes from refreshCatalogs are left to the caller,
                            // which refreshes schemas itself.
                            if (event.isFromClient()) {
                                SubsetRuleDialog.this.refreshSchemas();
                                SubsetRuleDialog.this.refreshTableSelector();
                            }
                        });
                        schemaSelect.setValue(SubsetRuleDialog.this.sourceEndpoint.getDefaultSchema());
                        schemaSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                            SubsetRuleDialog.this.refreshTableSelector();
                        });
                    }
                }

                @Override
                protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
                    super.initFilterField(source, filterField, filterLayout);
                    filterField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                        AbstractField.ComponentValueChangeEvent<TextField, String> event = (AbstractField.ComponentValueChangeEvent<TextField, String>) changeEvent;
                        filterField.setValue(event.getValue());
                        SubsetRuleDialog.this.refreshTableSelector();
                    });
                }
            };
            sourceToTargetLayout.init();

            // The picker is given the same viewableTables set that refreshTableSelector refills,
            // so refreshing its data view shows the new contents.
            tableSelector.setItems(viewableTables);
            tableSelector.setHeight(null);
            tableSelector.getStyle().set("padding", "0 8px 8px 8px");
            tableSelector.setItemLabelGenerator((ItemLabelGenerator<ConfigCanvasTable> & Serializable) table -> table.getName());

            TwinColSelect.TwinColSelectI18n tableSelectorI18n = TwinColSelect.TwinColSelectI18n.getDefault();
            tableSelectorI18n.setAddAllToSelected(controller.getMessage("Select all tables"));
            tableSelectorI18n.setAddToSelected(controller.getMessage("Select tables"));
            tableSelectorI18n.setRemoveFromSelected(controller.getMessage("Deselect tables"));
            tableSelectorI18n.setRemoveAllFromSelected(controller.getMessage("Deselect all tables"));
            tableSelectorI18n.setToggleSelection(controller.getMessage("Toggle table selection"));
            tableSelector.setI18n(tableSelectorI18n);

            tableSelectionLayout = new VerticalLayout(tableSelectionLabel, sourceToTargetLayout, tableSelector);
            tableSelectionLayout.setSizeFull();
            tableSelectionLayout.setMargin(false);
            tableSelectionLayout.setSpacing(false);
            tableSelectionLayout.setVisible(false);
            // The picker takes the height left over after the label and the source-to-target
            // layout.
            tableSelectionLayout.expand(tableSelector);
        }

        /**
         * Refills viewableTables from the tables in the current catalog and schema that match the
         * column rule. It leaves out prefixed tables, already-picked tables and tables outside the
         * available-side filter, then adds picked tables that pass the selected-side filter. For
         * example, with prefix "sym_", a table named SYM_NODE never appears.
         */
        final void refreshTableSelector() {
            String availableFilter = sourceToTargetLayout.getFilter(true);
            String selectedFilter = sourceToTargetLayout.getFilter(false);

            viewableTables.clear();

            // getTables(true) applies the catalog, schema and column or foreign-key criteria
            // before the name filters here.
            tables = getTables(true);
            for (ConfigCanvasTable table : tables) {
                String tableName = table.getName();
                if (!Strings.CI.startsWith(tableName, tablePrefix) && !selectedTables.contains(table)
                        && !CommonUiUtils.isFilteredOut(tableName, availableFilter)) {
                    viewableTables.add(table);
                }
            }

            // Include selected table in the Available column only when it's visible in the Selected column so it can be un-selected
            Set<ConfigCanvasTable> viewableSelectedTables = new HashSet<>();
            for (ConfigCanvasTable table : selectedTables) {
                String tableName = table.getName();
                if (!Strings.CI.startsWith(tableName, tablePrefix) && !CommonUiUtils.isFilteredOut(tableName, selectedFilter)) {
                    viewableTables.add(table);
                    viewableSelectedTables.add(table);
                }
            }

            // Add the viewable selected tables so they'll be highlighted as selected in the Available tables column
            refreshingTableSelector = true;
            tableSelector.setValue(viewableSelectedTables);
            tableSelector.getListDataView().refreshAll();
            refreshingTableSelector = false;
        }

        /**
         * Repopulates the source schema select for the selected catalog. It keeps the previous
         * schema when it is still listed, otherwise it picks the first. The catalog and schema
         * area stays visible while either select is visible, and the arrow's offset follows it,
         * for example 125px when shown and 70px when hidden.
         */
        public void refreshSchemas() {
            Select<String> schemaSelect = sourceToTargetLayout.getSchemaSelect(true);
            String oldValue = schemaSelect.getValue();
            List<String> schemaList = getSchemas();
            Collections.sort(schemaList, String.CASE_INSENSITIVE_ORDER);
            schemaSelect.setItems(schemaList);
            FormLayout catalogSchemaLayout = sourceToTargetLayout.getCatalogSchemaLayout(true);
            if (schemaList.size() == 0) {
                schemaSelect.setVisible(false);
                catalogSchemaLayout.setVisible(sourceToTargetLayout.getCatalogSelect(true).isVisible());
            } else {
                schemaSelect.setVisible(true);
                schemaSelect.setValue(schemaList.contains(oldValue) ? oldValue : schemaList.get(0));
                catalogSchemaLayout.setVisible(true);
            }
            sourceToTargetLayout.getArrowIcon().getStyle().set("margin-top", catalogSchemaLayout.isVisible() ? "125px" : "70px");
        }

        /**
         * Collects distinct schemas of the source's tables toward the target that lie in the
         * selected catalog. Blank catalogs and schemas fall back to the endpoint defaults, and
         * nulls are removed at the end.
         */
        public List<String> getSchemas() {
            String selectedCatalog = sourceToTargetLayout.getSelectedCatalog(true);
            List<String> schemas = new ArrayList<String>();
            for (ConfigCanvasTable table: sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                String catalog = StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                String schema = StringUtils.defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());
                if (!schemas.contains(schema) && Strings.CS.equals(selectedCatalog, catalog)) {
                    schemas.add(schema);
                }
            }
            schemas.removeIf(Objects::isNull);
            return schemas;
        }

        /**
         * Unlike refreshSchemas, this always selects the first catalog in case-insensitive order
         * rather than keeping the previous choice.
         */
        public void refreshCatalogs() {
            Select<String> catalogSelect = sourceToTargetLayout.getCatalogSelect(true);
            List<String> catalogList = getCatalogs();
            Collections.sort(catalogList, String.CASE_INSENSITIVE_ORDER);
            catalogSelect.setItems(catalogList);
            FormLayout catalogSchemaLayout = sourceToTargetLayout.getCatalogSchemaLayout(true);
            if (catalogList.size() == 0) {
                catalogSelect.setVisible(false);
                catalogSchemaLayout.setVisible(sourceToTargetLayout.getSchemaSelect(true).isVisible());
            } else {
                catalogSelect.setVisible(true);
                catalogSelect.setValue(catalogList.get(0));
                catalogSchemaLayout.setVisible(true);
            }
            sourceToTargetLayout.getArrowIcon().getStyle().set("margin-top", catalogSchemaLayout.isVisible() ? "125px" : "70px");
        }

        /**
         * Distinct catalogs of the source's tables toward the target, with blanks replaced by the
         * endpoint's default catalog. A null default leaves a null, which is removed before
         * returning.
         */
        public List<String> getCatalogs() {
            List<String> catalogList = new ArrayList<String>();
            for (ConfigCanvasTable table: sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                String catalog = StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                if (!catalogList.contains(catalog)) {
                    catalogList.add(catalog);
                }
            }
            catalogList.removeIf(Objects::isNull);
            return catalogList;
        }

        /**
         * Retrieves all tables that pass the filters.
         * @param filterByCatalogSchema Set to true to include tables that match the catalog/schema, set to false to also
         * include tables from other catalogs/schemas.
         */
        public List<ConfigCanvasTable> getTables(boolean filterByCatalogSchema) {
            String selectedCatalog = sourceToTargetLayout.getSelectedCatalog(true);
            String selectedSchema = sourceToTargetLayout.getSelectedSchema(true);

            List<ConfigCanvasTable> tables = new ArrayList<>();
            // The mode follows the first-page option. Related-table rules match on foreign keys,
            // and same-table rules match on a column name.
            boolean joiningRelatedTable = !subsetOptions.getValue().equals(controller.getMessage("Subset by a column on <b>the same table</b> to determine target endpoints."));
            for (ConfigCanvasTable table : sourceEndpoint.getAllTables(targetEndpoint.getGuid())) {
                String catalog = StringUtils.defaultIfBlank(table.getCatalog(), sourceEndpoint.getDefaultCatalog());
                String schema = StringUtils.defaultIfBlank(table.getSchema(), sourceEndpoint.getDefaultSchema());
                // Blank catalogs and schemas were already replaced by the defaults, so tables with
                // no qualifier match when the defaults are selected.
                if (filterByCatalogSchema && (!Strings.CS.equals(selectedCatalog, catalog) || !Strings.CS.equals(selectedSchema, schema))) {
                    continue;
                }

                // A table qualifies when any foreign-key reference's foreign column equals the
                // join column, ignoring case. Both loops stop at the first match so the table is
                // added only once.
                if (joiningRelatedTable) {
                    boolean addedTable = false;
                    String foreignColumnName = columnName.getValue();
                    for (ConfigCanvasTable.ConfigCanvasForeignKey foreignKey : table.getForeignKeys()) {
                        for (ConfigCanvasTable.ConfigCanvasForeignKey.ConfigCanvasReference reference : foreignKey.getReferences()) {
                            if (reference.getForeignColumnName().equalsIgnoreCase(foreignColumnName)) {
                                tables.add(table);
                                addedTable = true;
                                break;
                            }
                        }
                        if (addedTable) {
                            break;
                        }
                    }
                } else if (table.hasColumnWithName(columnName.getValue())) {
                    tables.add(table);
                }
            }
            // Sorted by lower-cased name, the same order as viewableTables.
            Collections.sort(tables, (t0, t1) -> t0.getName().toLowerCase().compareTo(t1.getName().toLowerCase()));
            return tables;
        }

        /**
         * Builds the single-lookup-table page. Choosing a table fills the external-ID column
         * choices from that table.
         */
        private void buildLookupLayout() {
            H5 header = new H5(controller.getMessage("Subset by Lookup Table Rule"));
            header.addClassName("less-contrast");

            Span description = new Span(controller.getMessage("Choose a table and column to look up the target endpoint's external ID from."));
            description.addClassName("less-contrast");

            relatedTableName = new ComboBox<>(controller.getMessage("Table Name"));
            relatedTableName.setPlaceholder(controller.getMessage("Choose a table"));
            relatedTableName.setWidth("400px");
            relatedTableName.getStyle().set("padding-right", "16px");
            relatedTableName.setItemLabelGenerator((ItemLabelGenerator<LookupDetails> & Serializable) lookupDetails -> {
                return lookupDetails.getLookupTable().getFullyQualifiedSourceTableName();
            });
            relatedTableName.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                AbstractField.ComponentValueChangeEvent<ComboBox<LookupDetails>, LookupDetails> event = (AbstractField.ComponentValueChangeEvent<ComboBox<LookupDetails>, LookupDetails>) changeEvent;
                ComboBox.ItemFilter<String> columnNameFilter = (ComboBox.ItemFilter<String> & Serializable) (candidate, filterText) -> {
                    return !CommonUiUtils.isFilteredOut(candidate, filterText);
                };
                ConfigCanvasTable table = event.getValue() != null ? event.getValue().getLookupTable() : null;
                // A lookup table built from foreign-key data starts with no columns, so its
                // columns are read from the source database the first time it is chosen.
                if (table != null && table.getColumnCount() == 0) {
                    table.addColumns(sourceEndpoint.getDatabasePlatform().getDdlReader()
                            .readTable(table.getCatalog(), table.getSchema(), table.getName()).getColumnsAsList());
                }
                // The earlier external-ID column is kept only if the new table also has it.
                // Otherwise the field is cleared, which keeps Finish disabled until a column is
                // chosen.
                String selectedColumnName = externalIdColumnName.getValue();
                List<String> columnNameList = table != null ? table.getColumnNames() : new ArrayList<>();
                columnNameList.sort(String.CASE_INSENSITIVE_ORDER);
                externalIdColumnName.setItems(columnNameFilter, columnNameList);
                externalIdColumnName.setValue(columnNameList.contains(selectedColumnName) ? selectedColumnName : null);

                refreshNextButton(isNextEnabled());
            });

            externalIdColumnName = new ComboBox<>(controller.getMessage("External ID Column Name"));
            externalIdColumnName.setPlaceholder(controller.getMessage("Choose a column"));
            externalIdColumnName.setWidth("250px");
            externalIdColumnName.addValueChangeListener((HasValue.ValueChangeListener & Serializable) changeEvent -> {
                refreshNextButton(isNextEnabled());
            });

            HorizontalLayout fieldLayout = new HorizontalLayout(relatedTableName, externalIdColumnName);
            fieldLayout.setMargin(false);
            fieldLayout.setPadding(false);
            fieldLayout.setSpacing(false);
            lookupLayout = new VerticalLayout(header, description, fieldLayout);
            lookupLayout.setMargin(false);
            lookupLayout.setPadding(false);
            lookupLayout.setSpacing(false);
        }

        /**
         * Builds the subselect SQL page. It holds a built-in variables menu, a data variables menu
         * filled later by refreshSubselectLayout, a validate button and an SQL editor.
         */
        private void buildSubselectLayout() {
            H5 header = new H5(controller.getMessage("Subset by Subselect SQL Rule"));
            header.addClassName("less-contrast");

            Span description = new Span(controller.getMessage("Write a SQL select statement which returns a result set of the node IDs that need routed to. Column names preceded with a colon character \":\" can be used in the SQL expression and will be replaced with row column data."));
            description.addClassName("less-contrast");
            description.getStyle().set("padding-bottom", "8px");

            MenuBar builtInVariableMenu = new MenuBar();
            MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
            builtInVariables.add(ButtonFactory.getDropdownIcon());
            List<String> variables = new ArrayList<String>();
            variables.add(controller.getMessage(":DATA_EVENT_TYPE - String"));
            variables.add(controller.getMessage(":EXTERNAL_DATA - String"));
            variables.add(controller.getMessage(":NODE_GROUP_ID - String"));
            variables.add(controller.getMessage(":TABLE_NAME - String"));
            for (String variable : variables) {
                builtInVariables.getSubMenu().addItem(variable, (ComponentEventListener & Serializable) clickEvent -> {
                    String text = subselect.getValue();
                    MenuItem item = (MenuItem) clickEvent.getSource();
                    // The inserted token is the menu text up to its first space, so ":TABLE_NAME -
                    // String" inserts ":TABLE_NAME".
                    String var = item.getText().substring(0, item.getText().indexOf(" "));
                    // With a null editor value there is no text to replace a selection in, so the
                    // token becomes the whole value instead.
                    if (text != null) {
                        subselect.replaceTextAtCurrentSelection(var);
                    } else {
                        subselect.setValue(var);
                    }
                });
            }

            dataVariableMenu = new MenuBar();

            Button validateButton = new Button(controller.getMessage("Validate"), (ComponentEventListener & Serializable) clickEvent -> {
                try {
                    // The user's SQL is the tail of a WHERE clause, so it is parsed after the
                    // fixed prefix shown as helper text. A fragment that does not finish that
                    // clause fails to parse.
                    CCJSqlParserUtil.parse(controller.getMessage("select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and") + " "
                            + subselect.getValue());
                    CommonUiUtils.notify("", controller.getMessage("Valid SQL Script"));
                } catch (JSQLParserException e) {
                    // The parser exception's cause message is shown when there is one, otherwise a
                    // generic invalid message.
                    String message = e.getCause().getMessage();
                    if (message != null) {
                        CommonUiUtils.notify("", message);
                    } else {
                        CommonUiUtils.notify("", controller.getMessage("Invalid SQL Script"));
                    }
                }
            });
            validateButton.getStyle().set("margin", "2px 0 0 0");
            validateButton.setTooltipText(controller.getMessage("Verify that the subselect SQL is valid"));

            HorizontalLayout menuLayout = new HorizontalLayout(builtInVariableMenu, dataVariableMenu, validateButton);
            menuLayout.getStyle().set("padding-bottom", "8px");

            Span helperText = new Span(controller.getMessage("select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and"));
            helperText.addClassName("less-contrast");

            subselect = ButtonFactory.createAceEditor();
            subselect.setMode(AceMode.sql);
            subselect.setWidthFull();
            subselect.setHeight("320px");
            // The editor's value is re-checked only when it loses focus, so Finish updates after
            // the user leaves the editor rather than on each keystroke.
            subselect.addBlurListener((ComponentEventListener & Serializable) blurEvent -> {
                refreshNextButton(isNextEnabled());
            });

            subselectLayout = new VerticalLayout(header, description, menuLayout, helperText, subselect);
            subselectLayout.setWidth("75%");
            subselectLayout.setMargin(false);
            subselectLayout.setPadding(false);
            subselectLayout.setSpacing(false);
        }

        /**
         * Offers only lookup tables that every picked table reaches through a foreign key on the
         * join column. For example, tables referencing {X, Y} and {Y} leave {Y}. An empty
         * intersection forces the multiple-tables (subselect) option and locks the choice.
         */
        private void refreshLookupLayout() {
            ComboBox.ItemFilter<LookupDetails> lookupDetailsFilter = (ComboBox.ItemFilter<LookupDetails> & Serializable) (item, filterText) -> {
                return !CommonUiUtils.isFilteredOut(item.getLookupTable().getFullyQualifiedSourceTableName(), filterText);
            };

            // This looks for the set of external tables shared between the selected tables
            Set<LookupDetails> commonLookupDetailsSet = null;
            for (ConfigCanvasTable table : selectedTables) {
                if (commonLookupDetailsSet == null) {
                    commonLookupDetailsSet = getLookupDetails(table);
                } else {
                    commonLookupDetailsSet.retainAll(getLookupDetails(table));
                }
            }
            relatedTableName.setItems(lookupDetailsFilter, commonLookupDetailsSet);
            // Clears any earlier lookup choice, since the offered tables may have changed since
            // the last visit.
            relatedTableName.clear();
            if (commonLookupDetailsSet.isEmpty()) {
                // Setting the value fires relatedTableOptions' listener, which switches between
                // the lookup and subselect layouts and re-checks Finish.
                relatedTableOptions.setValue(controller.getMessage("Join to <b>multiple</b> external tables to determine target endpoints."));
                relatedTableOptions.setReadOnly(true);
            } else {
                relatedTableOptions.setValue(controller.getMessage("Join to <b>one</b> external table to determine target endpoints."));
                relatedTableOptions.setReadOnly(false);
            }
        }

        /**
         * Offers data variables for the column names that all picked tables share, plus OLD_
         * variants. The search stops early once nothing is shared. For example, shared {id,
         * region} gives :ID, :OLD_ID, :OLD_REGION and :REGION after sorting.
         */
        private void refreshSubselectLayout() {
            List<String> commonColumnNames = new ArrayList<String>();
            for (ConfigCanvasTable table : selectedTables) {
                if (commonColumnNames.isEmpty()) {
                    commonColumnNames.addAll(table.getColumnNames());
                } else {
                    commonColumnNames.retainAll(table.getColumnNames());
                    if (commonColumnNames.isEmpty()) {
                        break;
                    }
                }
            }
            List<String> oldColumnNames = new ArrayList<String>();
            for (String columnName : commonColumnNames) {
                oldColumnNames.add("OLD_" + columnName);
            }
            commonColumnNames.addAll(oldColumnNames);
            // Names are upper-cased and given a colon so they match the variable syntax described
            // above the editor.
            commonColumnNames = commonColumnNames.stream().map(name -> ":" + name.toUpperCase()).collect(Collectors.toList());
            Collections.sort(commonColumnNames);
            
            dataVariableMenu.removeAll();
            MenuItem dataVariables = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
            dataVariables.add(ButtonFactory.getDropdownIcon());
            for (String columnName : commonColumnNames) {
                dataVariables.getSubMenu().addItem(columnName.toUpperCase(), (ComponentEventListener & Serializable) clickEvent -> {
                    String text = subselect.getValue();
                    MenuItem item = (MenuItem) clickEvent.getSource();
                    if (text != null) {
                        subselect.replaceTextAtCurrentSelection(item.getText());
                    } else {
                        subselect.setValue(item.getText());
                    }
                });
            }

            // The menu is hidden when the picked tables share no columns.
            dataVariableMenu.setVisible(!commonColumnNames.isEmpty());
        }

        /**
         * Builds one LookupDetails per foreign-key reference whose foreign column matches the join
         * column, ignoring case. The catalog and schema are set to null when they equal the source
         * defaults, so references with and without the default qualifiers compare equal. The
         * TreeSet orders by lower-cased qualified name and keeps one entry per name.
         */
        private Set<LookupDetails> getLookupDetails(ConfigCanvasTable table) {
            String joinColumnName = columnName.getValue();
            String defaultCatalog = sourceEndpoint.getDefaultCatalog();
            String defaultSchema = sourceEndpoint.getDefaultSchema();
            Set<LookupDetails> lookupDetailsSet = new TreeSet<>();
            for (ConfigCanvasTable.ConfigCanvasForeignKey foreignKey : table.getForeignKeys()) {
                for (ConfigCanvasTable.ConfigCanvasForeignKey.ConfigCanvasReference reference : foreignKey.getReferences()) {
                    if (reference.getForeignColumnName().equalsIgnoreCase(joinColumnName)) {
                        String catalog = Strings.CS.equals(foreignKey.getForeignTableCatalog(), defaultCatalog)
                                ? null : foreignKey.getForeignTableCatalog();
                        String schema = Strings.CS.equals(foreignKey.getForeignTableSchema(), defaultSchema)
                                ? null : foreignKey.getForeignTableSchema();
                        lookupDetailsSet.add(new LookupDetails(reference.getLocalColumnName(), catalog, schema, foreignKey.getForeignTableName()));
                    }
                }
            }
            return lookupDetailsSet;
        }

        /**
         * Decides the Next or Finish state for the page shown. Each branch tests the layout's own
         * visibility flag, not whether its parent is shown. The first page needs a non-blank valid
         * name, a direction, a column, and Represents when attached. Lookup needs a table and a
         * column. Subselect needs non-blank SQL.
         */
        private boolean isNextEnabled() {
            if (subsetLayout.isVisible()) {
                return StringUtils.isNotBlank(ruleName.getValue()) && !ruleName.isInvalid() && !nodeLink.isEmpty() && StringUtils.isNotBlank(columnName.getValue())
                        && (!represents.isAttached() || !represents.isEmpty());
            } else if (lookupLayout.isVisible()) {
                return !relatedTableName.isEmpty() && !externalIdColumnName.isEmpty();
            } else {
                return StringUtils.isNotBlank(subselect.getValue());
            }
        }

        /**
         * Enables or disables the button and rewrites the tooltip to match the current mode and
         * state.
         */
        final void refreshNextButton(boolean enabled) {
            if (enabled) {
                nextButton.setEnabled(true);
                if (nextButton.getText().equals(controller.getMessage("Next"))) {
                    nextTooltip.setText(controller.getMessage("Proceed to the next screen"));
                } else {
                    nextTooltip.setText(controller.getMessage("Save the new rule and close the dialog"));
                }
            } else {
                nextButton.setEnabled(false);
                nextTooltip.setText(controller.getMessage("This rule's details are incomplete or invalid"));
            }
        }

        /**
         * Pairs a local foreign-key column with the external table it references. Ordering is by
         * lower-cased qualified name, while equals and hashCode compare catalog, schema and name
         * exactly. The local column name plays no part in either.
         */
        class LookupDetails implements Comparable<LookupDetails> {
            private String localColumnName;
            private ConfigCanvasTable lookupTable;

            public LookupDetails(String localColumnName, String lookupCatalogName, String lookupSchemaName, String lookupTableName) {
                this.localColumnName = localColumnName;
                this.lookupTable = new ConfigCanvasTable(lookupCatalogName, lookupSchemaName, lookupTableName);
            }

            public String getLocalColumnName() {
                return localColumnName;
            }

            public ConfigCanvasTable getLookupTable() {
                return lookupTable;
            }

            @Override
            public int compareTo(LookupDetails other) {
                // Ordering ignores case, so two entries whose qualified names match ignoring case
                // count as one element in a TreeSet.
                return lookupTable.getFullyQualifiedSourceTableName()
                        .toLowerCase()
                        .compareTo(other.getLookupTable()
                                        .getFullyQualifiedSourceTableName()
                                        .toLowerCase());
            }

            @Override
            public int hashCode() {
                // Combines catalog, schema and table name with the usual multiplier of 31,
                // treating nulls as 0. It uses the same three fields as equals, so equal objects
                // have equal hashes.
                final int prime = 31;
                int result = 1;
                String lookupCatalogName = lookupTable.getCatalog();
                result = prime * result + ((lookupCatalogName == null) ? 0 : lookupCatalogName.hashCode());
                String lookupSchemaName = lookupTable.getSchema();
                result = prime * result + ((lookupSchemaName == null) ? 0 : lookupSchemaName.hashCode());
                String lookupTableName = lookupTable.getName();
                result = prime * result + ((lookupTableName == null) ? 0 : lookupTableName.hashCode());
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof LookupDetails)) {
                    return false;
                }
                LookupDetails other = (LookupDetails) obj;
                String lookupCatalogName = lookupTable.getCatalog();
                ConfigCanvasTable otherLookupTable = other.getLookupTable();
                String otherLookupCatalogName = otherLookupTable.getCatalog();
                // Each of the three parts must match exactly, with both null counting as a match.
                // For example, null and null match, but null and "dbo" do not.
                if (lookupCatalogName == null) {
                    if (otherLookupCatalogName != null) {
                        return false;
                    }
                } else if (!lookupCatalogName.equals(otherLookupCatalogName)) {
                    return false;
                }
                String lookupSchemaName = lookupTable.getSchema();
                String otherLookupSchemaName = otherLookupTable.getSchema();
                if (lookupSchemaName == null) {
                    if (otherLookupSchemaName != null) {
                        return false;
                    }
                } else if (!lookupSchemaName.equals(otherLookupSchemaName)) {
                    return false;
                }
                String lookupTableName = lookupTable.getName();
                String otherLookupTableName = otherLookupTable.getName();
                if (lookupTableName == null) {
                    if (otherLookupTableName != null) {
                        return false;
                    }
                } else if (!lookupTableName.equals(otherLookupTableName)) {
                    return false;
                }
                return true;
            }
        }
    }
}
