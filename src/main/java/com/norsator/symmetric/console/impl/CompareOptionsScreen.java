/*
 * Builds the options step of a compare wizard and records the chosen settings in the shared
 * CompareWizardContext held in properties. The constructor sets up the widgets with defaults.
 * Chunking starts checked unless every source and target node has a local engine. saveOptions
 * copies the widget values into the context, and it runs both when going back and before choosing
 * the next step. getNextScreen requires source and target nodes, then looks for a table trigger
 * router or file trigger router on the source-to-target group link. If one exists, it moves on to
 * scheduling or table selection; if not, it offers the Add Tables wizard and stays put.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.validator.IntegerRangeValidator;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class CompareOptionsScreen extends AbstractWizardScreen {
    private static final long serialVersionUID = 1L;
    /**
     * Its value decides compareAllTables in saveOptions, which in turn picks the step after this
     * one.
     */
    private RadioButtonGroup<String> tablesGroup;
    /**
     * Its value sets levelRowCounts, which is true only when ROW_COUNTS is chosen.
     */
    private RadioButtonGroup<String> detectionGroup;
    private TextField decimalScaleField;
    private TextField timestampScaleField;
    private TextField floatDigitsField;
    private Binder<Integer> binder;
    private Checkbox inFlightCheckbox;
    private Checkbox chunkingCheckbox;
    private Checkbox surrogateKeysCheckbox;
    private Select<String> checksumSelect;

    /**
     * These strings are both the labels shown on screen and the values that saveOptions compares
     * with equals, so editing the text changes both.
     */
    public static final String ALL_TABLES = "All tables";
    public static final String SELECT_TABLES = "Select tables";
    public static final String ROW_COUNTS = "Row counts (faster)";
    public static final String ROW_CHECKSUMS = "Row checksums (more accurate)";

    public CompareOptionsScreen(final CompareWizard loadDataWizard, final ConsoleController controller, CompareWizardContext properties) {
        super(loadDataWizard, controller, "Comparison", null, properties);

        tablesGroup = new RadioButtonGroup<>("Tables to compare:");
        tablesGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        tablesGroup.setItems(ALL_TABLES, SELECT_TABLES);
        // With the ALL_TABLES default, saveOptions sets compareAllTables to true and getNextScreen
        // skips TableSelectScreen.
        tablesGroup.setValue(ALL_TABLES);

        detectionGroup = new RadioButtonGroup<>("How to detect difference:");
        detectionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        detectionGroup.setItems(ROW_COUNTS, ROW_CHECKSUMS);
        detectionGroup.setValue(ROW_COUNTS);

        decimalScaleField = new TextField("Scale for decimals");
        decimalScaleField.setValue("2");

        // Each binder converts the field text to Integer and shows the validator messages. Its
        // setter does nothing, so the binding checks input but never writes a value anywhere.
        binder = new Binder();
        binder.forField(decimalScaleField)
          .withConverter(new StringToIntegerConverter("Must be an integer."))
          .withValidator(new IntegerRangeValidator("This input is not a valid integer >= to 0.", 0, Integer.MAX_VALUE))
          .withValidator(value -> value != null, "Required field.")
          .bind(value -> value, (o, value) -> {});

        timestampScaleField = new TextField("Scale for timestamps");
        timestampScaleField.setValue("3");

        binder = new Binder();
        // Timestamp scale accepts 0 through 9, so "10" shows the range message.
        binder.forField(timestampScaleField)
          .withConverter(new StringToIntegerConverter("Must be an integer."))
          .withValidator(new IntegerRangeValidator("Must be an integer between 0 and 9.", 0, 9))
          .withValidator(value -> value != null, "Required field.")
          .bind(value -> value, (o, value) -> {});

        floatDigitsField = new TextField("Digits for floating points");
        floatDigitsField.setValue("6");

        binder = new Binder();
        // Float digits accept 1 through 45, so 0 is rejected even though the decimal scale allows
        // it.
        binder.forField(floatDigitsField)
          .withConverter(new StringToIntegerConverter("Must be an integer."))
          .withValidator(new IntegerRangeValidator("Must be an integer between 1 and 45.", 1, 45))
          .withValidator(value -> value != null, "Required field.")
          .bind(value -> value, (o, value) -> {});

        inFlightCheckbox = new Checkbox("Use in-flight data");
        inFlightCheckbox.setValue(false);

        chunkingCheckbox = new Checkbox("Use chunking");
        // Chunking is enabled by default unless every node is hosted by a local engine
        boolean isMultiHomed = true;
        // A new list is built here so that addAll leaves the list returned by getSourceNodes
        // untouched.
        List<Node> allNodes = new ArrayList<>(properties.getSourceNodes());
        allNodes.addAll(properties.getTargetNodes());
        for (Node node : allNodes) {
            // The flag stays true only while every node has a local engine. For example, one local
            // node plus one remote node gives false, so chunking is checked. Empty node lists
            // leave it true, so chunking is unchecked.
            isMultiHomed &= AbstractSymmetricEngine.findEngineByNodeId(node.getNodeId()) != null;
        }
        chunkingCheckbox.setValue(!isMultiHomed);

        checksumSelect = new Select<>();
        checksumSelect.setLabel("Checksum algorithm");
        checksumSelect.setItems("CRC32", "PureJavaCrc32", "Adler32", "XXHash32");
        checksumSelect.setValue("CRC32");

        surrogateKeysCheckbox = new Checkbox("Exclude surrogate keys");

        FormLayout vLayout = new FormLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(tablesGroup, detectionGroup, decimalScaleField, timestampScaleField, floatDigitsField,
                inFlightCheckbox, chunkingCheckbox, checksumSelect, surrogateKeysCheckbox);
        // A span of 2 gives each radio group a whole row, while the fields and checkboxes share
        // rows.
        vLayout.setColspan(tablesGroup, 2);
        vLayout.setColspan(detectionGroup, 2);

        addAndExpand(vLayout);
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
    }

    /**
     * Previous and Next are always shown and enabled. Input problems are handled inside
     * getNextScreen, which returns null, instead of by disabling buttons.
     */
    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    @Override
    public boolean isPreviousVisible() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        // Saving before going back keeps the context holding the current choices.
        saveOptions();
        return true;
    }

    @Override
    public WizardStep getNextScreen() {
        // Options are saved before the checks so that whichever step comes next reads the current
        // values.
        saveOptions();
        if (properties.getSourceNodes().size() == 0 || properties.getTargetNodes().size() == 0) {
            // The callback turns off the wizard's Escape shortcut while the notification is open
            // and turns it back on when it closes.
            CommonUiUtils.notify("Please select at least one target node.", (opened) -> getWizard()
                    .setEscapeShortcutEnabled(!opened));
            return null;
        }
        boolean tableFound = false;
        String sourceNodeGroup = properties.getSourceNodeGroupId();
        String targetNodeGroup = properties.getTargetNodeGroupId();

        List<TriggerRouter> trs = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
        for (TriggerRouter triggerRouter : trs) {
            NodeGroupLink groupLink = triggerRouter.getRouter().getNodeGroupLink();
            // A router counts only when both group ids match exactly and its initial load order is
            // zero or more, so routers with a negative order are ignored.
            if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink.getTargetNodeGroupId().equals(targetNodeGroup) &&
                    triggerRouter.getInitialLoadOrder() >= 0) {
                Trigger trigger = triggerRouter.getTrigger();
                // A trigger that is not wildcarded is enough by itself. A wildcarded one counts
                // only when a user trigger history has the same trigger id.
                if (!triggerRouter.getTrigger().isSourceWildCarded()) {
                    tableFound = true;
                    break;
                } else {
                    for (TriggerHistory hist : getUserTriggerHistories()) {
                        if (hist.getTriggerId().equals(trigger.getTriggerId())) {
                            tableFound = true;
                            break;
                        }
                    }
                    // The inner break leaves only the history loop, so this second break is needed
                    // to stop the outer loop.
                    if (tableFound) {
                        break;
                    }
                }
            }
        }
        if (!tableFound) {
            // This runs only when no table router matched. File trigger routers on the same link
            // also count, with no load-order check.
            List<FileTriggerRouter> fileTriggers = controller.getSymmetricEngine().getFileSyncService().getFileTriggerRouters(false);
            for (FileTriggerRouter fileTriggerRouter : fileTriggers) {
                NodeGroupLink groupLink = fileTriggerRouter.getRouter().getNodeGroupLink();
                if (groupLink.getSourceNodeGroupId().equals(sourceNodeGroup) && groupLink.getTargetNodeGroupId().equals(targetNodeGroup)) {
                    tableFound = true;
                    break;
                }
            }
        }
        if (tableFound) {
            // compareAllTables was just set by saveOptions from tablesGroup.
            if (properties.isCompareAllTables()) {
                return new CompareScheduleStep(getWizard(), controller, properties);
            } else {
                return new TableSelectScreen(getWizard(), controller, properties);
            }
        } else {
            String description = controller.getMessage("There are no tables configured for replication to the selected node(s). Would you like to configure tables using the Add Table(s) Wizard?");
            // Escape is turned off while the dialog is open. "Yes" closes this wizard and opens
            // AddTablesWizard, and "No" turns Escape back on.
            getWizard().setEscapeShortcutEnabled(false);
            new ConfirmDialog(controller.getMessage("No Tables Configured"), description, controller.getMessage("Yes"), event -> {
                getWizard().close();
                new AddTablesWizard(controller, false, false).open();
            }, controller.getMessage("No"), event -> {
                getWizard().setEscapeShortcutEnabled(true);
            }).open();
            // The dialog answers later through its callbacks, so the method returns null right
            // away with no next step.
            return null;
        }
    }

    /**
     * Copies widget values into the context. If the radio groups, decimal scale text or either of
     * the first two checkboxes is null, nothing is written.
     */
    protected void saveOptions() {
        if (tablesGroup.getValue() == null || detectionGroup.getValue() == null || decimalScaleField.getValue() == null
                    || inFlightCheckbox.getValue() == null || chunkingCheckbox.getValue() == null) {

        } else {
            // Any value other than ALL_TABLES, in practice SELECT_TABLES, stores false.
            if (tablesGroup.getValue().equals(ALL_TABLES)) {
                properties.setCompareAllTables(true);
            } else {
                properties.setCompareAllTables(false);
            }
            if (detectionGroup.getValue().equals(ROW_COUNTS)) {
                properties.setLevelRowCounts(true);
            } else {
                properties.setLevelRowCounts(false);
            }
            // The raw text is parsed directly, so "2" is stored as 2. The floating-point digits
            // are stored as the real scale.
            properties.setDecimalScale(Integer.parseInt(decimalScaleField.getValue()));
            properties.setTimestampScale(Integer.parseInt(timestampScaleField.getValue()));
            properties.setRealScale(Integer.parseInt(floatDigitsField.getValue()));
            properties.setIgnoreInFlight(inFlightCheckbox.getValue());
            properties.setUseChunking(chunkingCheckbox.getValue());
            properties.setChecksumAlgorithm(checksumSelect.getValue());
            properties.setExcludeSurrogate(surrogateKeysCheckbox.getValue());
        }
    }

}
