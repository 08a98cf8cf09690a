/*
 * Wizard step where the user picks which tables a data load covers and what is done on the target
 * before loading. The constructor lists only the options the console user may read, enables only
 * those they may write, and picks defaults from the saved wizard model and from whether any other
 * node already has an initial load time. When nothing is readable in either group, the screen
 * shows a privilege message and disables Next. createNextScreen copies the choices back into the
 * model and chooses the following screen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CriteriaScreen extends AbstractWizardScreen4 implements WizardScreen3 {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each option label is also the name passed to the user's read and write privilege checks, so
     * changing a label changes which privilege governs it.
     */
    public static final String ALL_CONFIGURED_TABLES = "All Configured Tables";

    public static final String ALL_TABLES_FOR_CHANNEL = "All Tables for Channel";

    public static final String ALL_TABLES_FOR_RELOAD_CHANNEL = "All Tables for Reload Channel";

    public static final String SELECT_SPECIFIC_TABLES = "Select Specific Tables";

    public static final String[] LOAD_OPTIONS = { ALL_CONFIGURED_TABLES, SELECT_SPECIFIC_TABLES,
            ALL_TABLES_FOR_CHANNEL, ALL_TABLES_FOR_RELOAD_CHANNEL };

    public static final String NOTHING_JUST_SEND = "Nothing, just send the data.";

    public static final String CREATE_OR_ALTER_TABLES = "Create table(s) or alter them to match the source.";

    public static final String TRUNCATE_TABLES = "Truncate the table(s).";

    public static final String PURGE_TABLES = "Purge data in the table(s). (initial load delete or delete all)";
    
    public static final String TRUNCATE_DEFER_CONSTRAINTS = "Truncate the table(s) and defer constraints and indexes.";

    public static final String RUN_CUSTOM_SQL = "Run custom SQL for each table.";
    
    public static final String[] BEFORE_LOAD_OPTIONS = { NOTHING_JUST_SEND, CREATE_OR_ALTER_TABLES, PURGE_TABLES, TRUNCATE_TABLES,
        TRUNCATE_DEFER_CONSTRAINTS, RUN_CUSTOM_SQL };

    private RadioButtonGroup<String> loadOptions;

    private RadioButtonGroup<String> beforeOptions;

    private TextField beforeSqlField;

    /**
     * Cleared when the user can read no load option or no before-load option; the screen then
     * shows only a privilege message and cannot go on.
     */
    private boolean hasPriv;

    /**
     * Shown only while a channel-based load option is selected; its value becomes the channel
     * saved in the model.
     */
    private ComboBox<String> channelSelector = new ComboBox<String>();

    public CriteriaScreen(LoadDataWizard loadDataWizard, ConsoleController controller, 
            LoadDataWizardModel properties, boolean isEntry) {
        super(loadDataWizard, controller, "Choose the criteria for this load.", "", properties);

        hasPriv = true;
        channelSelector.setVisible(false);
        channelSelector.setWidth("12em");

        Span loadOptionsSpan = new Span("How many tables would you like to load?");
        loadOptions = new RadioButtonGroup<String>();
        loadOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        // Readable items are listed, but only writable ones can be picked.
        loadOptions.setItemEnabledProvider(item -> controller.getConsoleUser().hasPrivilegeWrite(item));
        List<String> loadItems = new ArrayList<String>();
        for (String item : LOAD_OPTIONS) {
            if (controller.getConsoleUser().hasPrivilegeRead(item)) {
                loadItems.add(item);
            }
        }
        loadOptions.setItems(loadItems);
        if (loadItems.size() > 0) {
            // Default choice: when either table option is readable, a saved full-load flag of
            // false selects specific tables, while true or no saved flag selects all configured
            // tables; otherwise the first readable option is used.
            if (loadItems.contains(ALL_CONFIGURED_TABLES) || loadItems.contains(SELECT_SPECIFIC_TABLES)) {
                if (this.properties.getFullLoad() != null && !this.properties.getFullLoad()) {
                    loadOptions.setValue(SELECT_SPECIFIC_TABLES);
                } else {
                    loadOptions.setValue(ALL_CONFIGURED_TABLES);
                }
            } else {
                loadOptions.setValue(loadItems.get(0));
            }
            loadOptions.addValueChangeListener(event -> {
                // Clearing the selection puts back the first readable option, so the code below
                // has a value to compare.
                if (loadOptions.getValue() == null) {
                    loadOptions.setValue(loadItems.get(0));
                }
                String option = loadOptions.getValue();
                if (option.equals(ALL_TABLES_FOR_CHANNEL) || option.equals(ALL_TABLES_FOR_RELOAD_CHANNEL)) {
                    // The flag is true only for the reload-channel option; the ids are sorted in
                    // natural string order and filtered by the text typed into the selector.
                    List<String> channels = ChannelListScroller.getChannelIdsByReloadFlag(controller.getSymmetricEngine(),
                            option.equals(ALL_TABLES_FOR_RELOAD_CHANNEL));
                    channels.sort(null);
                    channelSelector.setItems((item, filter) -> !CommonUiUtils.isFilteredOut(item, filter), channels);
                    // With no channels the selector is shown empty and disabled, so an empty
                    // string is what gets saved as the channel.
                    if (channels.size() > 0) {
                        channelSelector.setValue(channels.get(0));
                        channelSelector.setEnabled(true);
                    } else {
                        channelSelector.setValue("");
                        channelSelector.setEnabled(false);
                    }
                    channelSelector.setVisible(true);
                } else {
                    channelSelector.setVisible(false);
                }
            });
        } else {
            hasPriv = false;
        }
        
        Span spacer = new Span();
        spacer.setHeight("30px");

        Label beforeOptionsLabel = new Label("What should be done <span class=\"successGreen\">before</span> loading the target data?");
        // The before-load group is built only when some load option is readable; otherwise
        // beforeOptions and beforeSqlField stay null.
        if (hasPriv) {
            beforeOptions = new RadioButtonGroup<String>();
            ISymmetricEngine engine = controller.getSymmetricEngine();
            Node identity = engine.getNodeService().findIdentity();
            boolean anyNodesLoaded = false;
            String currentNodeId = identity != null ? identity.getNodeId() : null;
            if (identity != null) {
                // Check whether any other node has already received an initial load
                Map<String, NodeSecurity> nodeSecurities = engine.getNodeService().findAllNodeSecurity(true);
                // Entries for the local node are skipped, and the scan stops at the first other
                // node with an initial load time.
                for (Map.Entry<String, NodeSecurity> entry : nodeSecurities.entrySet()) {
                    if (!entry.getValue().getNodeId().equals(currentNodeId)) {
                        if (entry.getValue().getInitialLoadTime() != null) {
                            anyNodesLoaded = true;
                            break;
                        }
                    }
                }
            }
            
            beforeOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);        
            beforeOptions.setItemEnabledProvider(item -> controller.getConsoleUser().hasPrivilegeWrite(item));
            
            List<String> items = new ArrayList<String>();
            for (String item : BEFORE_LOAD_OPTIONS) {
                if (controller.getConsoleUser().hasPrivilegeRead(item)) {
                    items.add(item);
                }
            }
            beforeOptions.setItems(items);
            
            if (items.size() > 0) {
                // Default before-load choice: create or alter tables when no other node has an
                // initial load time yet, otherwise just send the data; if the preferred item is
                // not readable, the first readable one is used.
                if (!anyNodesLoaded) {
                    if (items.contains(CREATE_OR_ALTER_TABLES)) {
                        beforeOptions.setValue(CREATE_OR_ALTER_TABLES);
                    } else {
                        beforeOptions.setValue(items.get(0));
                    }
                } else {
                    if (items.contains(NOTHING_JUST_SEND)) {
                        beforeOptions.setValue(NOTHING_JUST_SEND);
                    } else {
                        beforeOptions.setValue(items.get(0));
                    }
                }
                // The SQL field is shown only while custom SQL is selected; the listener refers to
                // beforeSqlField, which is assigned just below, before any user change can fire
                // it.
                beforeOptions.addValueChangeListener(event -> {
                    if (beforeOptions.getValue().equals(RUN_CUSTOM_SQL)) {
                        beforeSqlField.setVisible(true);
                    } else {
                        beforeSqlField.setVisible(false);
                    }

                });
                beforeSqlField = new TextField();
                beforeSqlField.setWidth("400px");
                // Initial visibility follows the before option saved in the model, which may
                // differ from the default just selected.
                if (RUN_CUSTOM_SQL.equals(this.properties.getBeforeOption())) {
                    beforeSqlField.setVisible(true);
                } else {
                    beforeSqlField.setVisible(false);
                }
                // A saved custom SQL wins; otherwise the field starts with the
                // initial.load.delete.first.sql parameter, or empty when that parameter is unset.
                if (StringUtils.isEmpty(this.properties.getCustomBeforeSql())) {
                    String beforeSqlDefault = controller.getSymmetricEngine().getParameterService()
                    .getString("initial.load.delete.first.sql");
                    beforeSqlField.setValue(beforeSqlDefault == null ? "" : beforeSqlDefault);  
                } else {
                    beforeSqlField.setValue(this.properties.getCustomBeforeSql());
                }
            } else {
                hasPriv = false;
            }               
        }

        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSpacing(false);
        vLayout.getStyle().set("margin", "0 0 0 16px");
        vLayout.getStyle().set("padding-bottom", "0");
        if (hasPriv) {
            vLayout.add(loadOptionsSpan, loadOptions, channelSelector,
                spacer, beforeOptionsLabel, beforeOptions, beforeSqlField);
        } else {
            vLayout.add("You do not have the necessary privileges to access this screen.");
        }

        this.addAndExpand(vLayout);
        
    }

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

    /**
     * LoadDataWizard enables its Next button, which builds the next screen from the options, from
     * this value.
     */
    @Override
    public boolean isNextEnabled() {
        return hasPriv;
    }
    
    @Override
    public boolean finish() {
        // The next screen is built only for its side effect of writing the choices into the model;
        // the screen itself is discarded.
        createNextScreen(null);
        return true;
    }

    @Override
    public WizardScreen3 nextScreen() {        
        return createNextScreen(null);
    }
    
    /**
     * The argument is replaced on every path, so its value is never used. Custom SQL is kept only
     * when RUN_CUSTOM_SQL is chosen and is cleared otherwise.
     */
    public WizardScreen3 createNextScreen(WizardScreen3 nextScreen) {
        properties.setBeforeOption(beforeOptions.getValue());
        if (RUN_CUSTOM_SQL.equals(properties.getBeforeOption())) { 
            properties.setCustomBeforeSql(beforeSqlField.getValue());
        } else {
            properties.setCustomBeforeSql((String) null);
        }
        // A non-blank initial.load.reload.select.override containing a colon sends whole-table and
        // channel loads to ReloadSelectScreen; without it they go straight to the summary screen.
        String reloadSelectOverride = controller.getSymmetricEngine().getParameterService().getString("initial.load.reload.select.override");
        if (loadOptions.getValue().equals(ALL_CONFIGURED_TABLES)) {
            properties.setFullLoad(true);
            properties.setChannelSelected(null);
            if (StringUtils.isNotBlank(reloadSelectOverride) && reloadSelectOverride.contains(":")) { 
                nextScreen = new ReloadSelectScreen(getWizard(), controller, properties);
            } else {
                nextScreen = new LoadDataSummaryScreen(getWizard(), controller, properties);
            }
        } else if (loadOptions.getValue().equals(ALL_TABLES_FOR_CHANNEL) 
                || loadOptions.getValue().equals(ALL_TABLES_FOR_RELOAD_CHANNEL)) {
            properties.setFullLoad(false);
            properties.setChannelSelected(channelSelector.getValue());
            if (StringUtils.isNotBlank(reloadSelectOverride) && reloadSelectOverride.contains(":")) {
                nextScreen = new ReloadSelectScreen(getWizard(), controller, 
                        properties);
            } else {
                nextScreen = new LoadDataSummaryScreen(getWizard(), controller, 
                        this.properties);
            }
        } else {
            // Select Specific Tables, the only remaining option, goes to table selection whatever
            // the override parameter holds.
            properties.setFullLoad(false);
            properties.setChannelSelected(null);
            nextScreen = new TableSelectScreen2(getWizard(), controller, 
                    this.properties);
        }
        return nextScreen;
    }
}
