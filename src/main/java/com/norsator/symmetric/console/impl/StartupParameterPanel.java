/*
 * Shows and edits the current engine's startup parameters, taken from its properties file, in a
 * Vaadin panel. init builds the controls once: if the servlet context does not set multiServerMode
 * to true, it shows only a warning and turns the screen off; otherwise it builds a hidden restart
 * bar, the filter controls and the grid. onRefresh reloads the properties file into
 * currentProperties, filters the parameter keys and fills the grid, adding an Edit button when the
 * user has write privilege. The edit popup saves to the file and updates the per-engine snapshots,
 * and comparing those snapshots decides whether the restart bar is shown.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ParametersPanel;

public class StartupParameterPanel extends ParametersPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Set on every successful onRefresh and used by the popup callbacks as the key into both
     * property maps.
     */
    String engineName;

    /**
     * Latest properties file contents per engine name, replaced on each refresh and after each
     * edit; the popup's loadParameters reads it.
     */
    Map<String, TypedProperties> currentProperties = new HashMap<String, TypedProperties>();

    /**
     * First pre-edit snapshot per engine, stored once, so that comparing it with currentProperties
     * tells whether any change since the first edit is still in place.
     */
    Map<String, TypedProperties> originalProperties  = new HashMap<String, TypedProperties>();

    private HorizontalLayout restartLayout;
    
    private Button restartButton;

    /**
     * Set to false when the screen is disabled, so onRefresh skips the checkbox and grid, which
     * are never created in that case.
     */
    private boolean screenEnabled = true;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public StartupParameterPanel(final ConsoleController controller, String description) {
        super(controller, description);
    }

    @Override
    public void init() {
        // restartLayout is assigned before the disabled-mode return as well, so repeated init
        // calls build nothing twice in either mode.
        if (restartLayout == null) {
            // Determine if we are running in multi-server mode or not.
            boolean isMultiServer = false;
            // getCurrentRequest can be null outside a request; isMultiServer then stays false and
            // the screen is disabled.
            VaadinServletRequest vaadinServletRequest = (VaadinServletRequest) VaadinService.getCurrentRequest();
            if(vaadinServletRequest != null) {
                ServletContext ctx = vaadinServletRequest.getServletContext();
                String multiServerMode = ctx.getInitParameter("multiServerMode");
                // equalsIgnoreCase returns false for a missing init parameter, so only a value
                // such as "true" or "TRUE" enables the screen.
                isMultiServer = Boolean.TRUE.toString().equalsIgnoreCase(multiServerMode);
            }
            
            // Init restart text and button
            restartLayout = new HorizontalLayout();

            // If we aren't separate web app and separate engine, then we need
            // to display warning message and disable everything on this screen
            if(!isMultiServer) {
                HorizontalLayout warningPanel = new HorizontalLayout();
                Span warningSpan = new Span();
                warningSpan.setSizeUndefined();
                warningSpan.setText(controller.getMessage("This screen is disabled because SymmetricDS is running inside a separate container."));
                warningSpan.setClassName("v-label-marked");
                warningPanel.add(warningSpan);    
                content.add(warningPanel);
                screenEnabled = false;

                // Returning here leaves the checkbox, filter field and grid uncreated.
                return; //leave so we don't add anything else.
            }
            
            ALL = controller.getMessage("All");
            Span restartSpan = new Span(controller.getMessage("A restart is required before any changes will take effect."));
            restartSpan.addClassName("v-label-marked");
            restartLayout.add(restartSpan);

            // The button stays hidden until updateRestartVisibility, and the whole bar starts
            // hidden.
            restartButton = new Button("Restart");
            restartButton.setVisible(false);
            restartLayout.add(restartButton);
            restartButton.addClickListener(event -> onRestartClicked(event));
            restartLayout.setVisible(false);
            content.add(restartLayout);

            HorizontalLayout firstPanel = new HorizontalLayout();
            firstPanel.setSpacing(true);

            showNonDefaultCheckbox = new Checkbox(controller.getMessage("Show only parameters that have been set"));
            firstPanel.add(showNonDefaultCheckbox);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, showNonDefaultCheckbox);
            // The empty expanding span pushes the filter field and column toggler to the right
            // edge.
            firstPanel.addAndExpand(new Span());

            TextField filterField = getFilterField();
            firstPanel.add(filterField);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);

            columnVisibilityToggler = new ColumnVisibilityToggler();
            firstPanel.add(columnVisibilityToggler);
            firstPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            content.add(firstPanel);

            // The grid must exist before it is added to the content and before onRefresh calls
            // setItems on it.
            generateGrid();
            content.addAndExpand(grid);

            // Toggling the checkbox reruns onRefresh, which reads its value to decide which keys
            // to keep.
            showNonDefaultCheckbox.addValueChangeListener(event -> onShowNonDefaultChanged(event));
        }
    }

    @Override
    public String getTitleKey() {
        return "Startup Parameters";
    }

    @Override
    public void onRefresh(Object... dialogParams) {
        if (screenEnabled) {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();

            // Rereading first makes getAllParameters reflect the current effective values.
            parameterService.rereadParameters();

            List<ParameterRow> items = new ArrayList<>();
            // Metadata supplies defaults and flags; keys with no metadata are later left out of
            // the grid.
            Map<String, ParameterMetaData> map = ParameterConstants.getParameterMetaData();
            // Entries from ConsoleProperties replace constant metadata with the same key.
            map.putAll(ConsoleProperties.getDefaultParameters());
            TypedProperties all = parameterService.getAllParameters();

            engineName = controller.getSymmetricEngine().getEngineName();
            File propFile = PropertiesUtil.findPropertiesFileForEngineWithName(engineName, parameterService.getReplacementValues());
            // On any failure to read the file the user is notified and the method returns, leaving
            // the grid's previous rows and currentProperties unchanged.
            try {
                ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propFile, null);
                TypedProperties prop = typedPropertiesFactory.reload(propFile);
                currentProperties.put(engineName, prop);
            } catch (Exception ex) {
                String msg = ex.getMessage();
                if (msg != null) {
                    CommonUiUtils.notifyError(msg);
                    logger.error(msg, ex);
                } else {
                    CommonUiUtils.notifyError("Cannot read properties file for " + engineName);
                    logger.error("Failed to read properties file for " + engineName, ex);
                }
                return;
            }

            Map<String, String> filteredProperties = new HashMap<String, String>();

            // A key is kept only if it passes the text filter, passes the show-only-set rule and
            // is not database overridable.
            for (String key : all.stringPropertyNames()) {
                boolean add = true;
                ParameterMetaData param = map.get(key);
                if (add && CommonUiUtils.isFilteredOut(key, filterValue)) {
                    add = false;
                }
                // With the checkbox on, a key is hidden when the file lacks it or holds its
                // default; for example, with a default of "10", a file value of "10" hides the row
                // and "20" shows it.
                if (add && showNonDefaultCheckbox.getValue() &&
                        ((currentProperties.get(engineName).get(key) == null) || (param != null && param.getDefaultValue().equals(currentProperties.get(engineName).get(key))))) {
                    add = false;
                }
                if (add && param != null && param.isDatabaseOverridable()) {
                    add = false;
                }
                if (add) {
                    String value = all.get(key);
                    // A value set in the file takes precedence over the effective value from the
                    // parameter service.
                    if (currentProperties.get(engineName).containsKey(key)) {
                        value = currentProperties.get(engineName).get(key);
                    }
                    filteredProperties.put(key, value);
                }
            }

            // Sorting the keys through a TreeSet gives the grid alphabetical order.
            for (String key : new TreeSet<String>(filteredProperties.keySet())) {
                ParameterMetaData p = map.get(key);
                if (p != null) {
                    ParameterMetaData param = p;
                    com.vaadin.flow.component.button.Button paramComponent = null;

                    // Users without write privilege get a row with a null component, so there is
                    // no Edit button.
                    if (controller.getConsoleUser().hasPrivilegeWrite("Startup Parameters Screen")) {
                        com.vaadin.flow.component.button.Button button = ButtonFactory.createLinkButton(controller.getMessage("Edit"));
                        button.addClickListener(event -> openParameterEditor(param, parameterService, event));
                        paramComponent = button;
                    }

                    items.add(new ParameterRow(param, paramComponent, filteredProperties.get(key)));
                }
            }
            grid.setItems(items);
        }
    }

    /**
     * The text bar appears whenever a restart is needed, but the button only when the controller
     * reports standalone running.
     */
    public void updateRestartVisibility(boolean isRestartRequired) {
        restartButton.setVisible(isRestartRequired && controller.isRunningStandalone());
        restartLayout.setVisible(isRestartRequired);
    }

    private void openParameterEditor(ParameterMetaData param, IParameterService parameterService, ClickEvent event) {
        // The anonymous popup supplies loading and saving against the engine's properties file and
        // reports edits back to this panel.
        ParameterEditPopup window = new ParameterEditPopup(controller, param, "ALL", "ALL") {

            private static final long serialVersionUID = 1L;

            @Override
            public void onParameterChanged(TypedProperties oldParams, TypedProperties newParams, String value) {
                // Only the first edit stores the pre-change contents, so later edits are compared
                // against the state before any editing.
                if(!originalProperties.containsKey(engineName)) {
                    originalProperties.put(engineName, oldParams);
                }                
                currentProperties.put(engineName, newParams);
                // The restart bar stays visible while the two maps differ, and the refresh then
                // shows the new file value.
                updateRestartVisibility(!currentProperties.equals(originalProperties));
                onRefresh();
            }

            @Override
            public TypedProperties loadParameters() {
                // Returns the properties cached by the last refresh or edit rather than rereading
                // the file.
                return currentProperties.get(engineName);
            }

            @Override
            public void saveParameter(String key, Object value, boolean encrypted) {
                // Reads the engine name again instead of using the panel's field, which this local
                // shadows.
                String engineName = controller.getSymmetricEngine().getEngineName();
                File propFile = PropertiesUtil.findPropertiesFileForEngineWithName(engineName, parameterService.getReplacementValues());

                // A missing or read-only file is reported and nothing is saved; the callback turns
                // off the popup's escape shortcut while the notification is open and back on when
                // it closes.
                if (propFile == null) {
                    CommonUiUtils.notifyError("Cannot open or find properties file for " + engineName, opened -> {
                        setEscapeShortcutEnabled(!opened.booleanValue());
                    });
                    log.error("Failed to open or find properties file for " + engineName);
                    return;
                } else if (!propFile.canWrite()) {
                    CommonUiUtils.notifyError("Cannot write to properties file for " + engineName, opened -> {
                        setEscapeShortcutEnabled(!opened.booleanValue());
                    });
                    log.error("Failed to write to properties file for " + engineName);
                    return;
                }

                try {
                    ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propFile, null);
                    // Reloading just before the change means the edit applies to the file's
                    // current contents, not to the cached copy.
                    TypedProperties prop = typedPropertiesFactory.reload(propFile);
                    // Records the file contents before and after the change in the popup's
                    // oldParams and newParams.
                    oldParams = new TypedProperties(prop);
                    // A null value removes the key from the file.
                    if (value == null) {
                        prop.remove(key);
                    } else {
                        if (encrypted) {
                            // Encrypted values are stored with an "enc:" prefix followed by the
                            // security service's output, so the value must be a String here.
                            value = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt((String) value);
                        }
                        prop.put(key, value);
                    }
                    newParams = prop;
                    // The whole property set is written back with a header comment.
                    typedPropertiesFactory.save(prop, propFile, "Updated by SymmetricDS");
                } catch (IOException ex) {
                    String msg = ex.getMessage();
                    if (msg != null) {
                        CommonUiUtils.notifyError(msg, opened -> {
                            setEscapeShortcutEnabled(!opened.booleanValue());
                        });
                        log.error(msg, ex);
                    } else {
                        CommonUiUtils.notifyError("Cannot read properties file for " + engineName, opened -> {
                            setEscapeShortcutEnabled(!opened.booleanValue());
                        });
                        log.error("Failed to read properties file for " + engineName, ex);
                    }
                }
            }
        };
        window.open();
    }

    private void onShowNonDefaultChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        onRefresh();
    }

    /**
     * The restart runs only after the user confirms in the dialog.
     */
    private void onRestartClicked(ClickEvent event) {
        new ConfirmDialog(controller.getMessage("Confirm"), "Restart the service?", controller.getMessage("Ok"),
                confirm -> {
                    onRestartConfirmed(confirm);
                }, controller.getMessage("Cancel"), cancel -> {
                    onRestartCancelled(cancel);
                }).open();
    }

    /**
     * Cancelling only closes the dialog.
     */
    private static void onRestartCancelled(ConfirmDialog.CancelEvent e) {
        // nothing to do when the restart is cancelled
    }

    private void onRestartConfirmed(ConfirmDialog.ConfirmEvent e) {
        // The string passed identifies this screen as the source of the restart.
        ButtonFactory.restartSymmetric(controller, "Manage Startup Parameters screen");
    }

}
