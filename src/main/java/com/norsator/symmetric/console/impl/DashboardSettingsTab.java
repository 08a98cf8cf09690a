/*
 * Builds the dashboard settings tab: clickable preset tiles, a column of editable panel option
 * rows, and a preview that sketches each row as a sized box. The rows start from the engine
 * context value "ui_dashboard_layout", or from DashboardScreen's default layout, parsed as
 * comma-separated panel-size pairs. A preset click replaces the rows, and "Add" appends one. Each
 * change calls refreshPreview, which rebuilds the preview only when the loading flag is off, so
 * the flag is held on while rows are built in bulk. hasDocumentation writes the rows back to the
 * same context key after rejecting duplicate panels.
 */
package com.norsator.symmetric.console.impl;

import static com.norsator.symmetric.console.impl.DashboardOptionLayout.PanelSize.*;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.impl.DashboardOptionLayout.PanelOption;
import com.norsator.symmetric.console.impl.DashboardOptionLayout.PanelSize;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

@SuppressWarnings("serial")
public class DashboardSettingsTab extends VerticalLayout implements DocumentedMenu {
    private static final long serialVersionUID = 1L;

    public final static String DASHBOARD_SETTINGS = "Dashboard Settings";

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private ConsoleController controller;
    private SettingsDialog dialog;
    private VerticalLayout optionsLayout;
    private HorizontalLayout contentLayout;
    /**
     * Holds the current preview; refreshPreview swaps in a new FlexLayout each time, so this field
     * is needed to remove the old one from contentLayout.
     */
    FlexLayout previewLayout = new FlexLayout();
    /**
     * Starts true so refreshPreview does nothing until the constructor has built the option rows;
     * the constructor clears it just before the first real preview.
     */
    boolean loading = true;

    public DashboardSettingsTab(ConsoleController controller, SettingsDialog dialog) {
        this.controller = controller;        
        this.dialog = dialog;
        
        setMargin(false);
        setSpacing(false);
                
        Span presetSpan = new Span("Select from Preset Views");
        presetSpan.addClassName("info-secondary-header");        
        add(presetSpan);
        setHorizontalComponentAlignment(Alignment.CENTER, presetSpan);
        
        // Each preset pairs panel names with sizes by index, so both arrays must be the same
        // length; the click handler reads sizes[i] for every panel index and would throw on a
        // shorter sizes array.
        HorizontalLayout presetMonitored = createPreset("Monitored", "Monitor remote nodes",
        		new String [] { "Setup", "Monitor Summary", "Group Summary", "Node Summary" },
            new PanelSize [] { PanelSize.MICRO, MEDIUM, SMALL, LARGE }); 
        HorizontalLayout presetDefault = createPreset("Default", "Recommended layout",
            new String [] { "Health", "Speed", "Throughput", "Node Status", "Setup",  "Recent", "Outgoing", "Incoming" },
            new PanelSize [] { MICRO, MICRO, SMALL, SMALL, MICRO, SMALL, MINI, MINI });
        HorizontalLayout presetOutgoing = createPreset("Outgoing", "Unidirectional source nodes",
            new String [] { "Health", "Speed", "Recent", "Node Status", "Setup", "Throughput", "Outgoing" },
            new PanelSize [] { MICRO, MICRO, SMALL, SMALL, MICRO, SMALL, MEDIUM });
        HorizontalLayout presetIncoming = createPreset("Incoming", "Unidirectional target nodes",
            new String [] { "Health", "Speed", "Recent", "Node Status", "Setup", "Throughput", "Incoming" },
            new PanelSize [] { MICRO, MICRO, SMALL, SMALL, MICRO, SMALL, MEDIUM });
        HorizontalLayout presetSimple = createPreset("Simple", "Simple dashboard",
        	new String [] { "Node Status", "Throughput", "Recent",  "Outgoing", "Incoming" },
        	new PanelSize [] { MEDIUM, MEDIUM, SMALL, SMALL, SMALL }); 
        HorizontalLayout presetAll = createPreset("All", "All dashboard panels",
            new String [] { "Health", "Speed", "Throughput", "Performance", "Setup", "Recent", "Node Status", "Alerts", "Outgoing", "Incoming", "Unsent" },
            new PanelSize [] { MICRO,  MICRO,  SMALL, SMALL, MICRO,  MINI,   SMALL, MINI,  SMALL, SMALL, SMALL });
        
        // Presets sit in two rows of three; the All tile later gets flex grow 2, so it takes a
        // larger share of its row than its neighbours.
        HorizontalLayout topPresetsLayout = new HorizontalLayout();
        topPresetsLayout.setSizeFull();
        topPresetsLayout.addClassName("presets");
        topPresetsLayout.addAndExpand(new Component[] { presetDefault, presetOutgoing, presetIncoming });
        HorizontalLayout bottomPresetsLayout = new HorizontalLayout();
        bottomPresetsLayout.setSizeFull();
        bottomPresetsLayout.addClassName("presets");
        bottomPresetsLayout.addAndExpand(new Component[] { presetMonitored, presetSimple, presetAll });
        bottomPresetsLayout.setFlexGrow(2, presetAll);
        add(topPresetsLayout, bottomPresetsLayout);        

        HorizontalLayout subHeaderLayout = new HorizontalLayout();
        Span createSpan = new Span("Create Custom Views");
        createSpan.addClassName("info-secondary-header");
        Span previewSpan = new Span("Preview");
        previewSpan.addClassName("info-secondary-header");
        subHeaderLayout.addAndExpand(createSpan, previewSpan);
        subHeaderLayout.setVerticalComponentAlignment(Alignment.START, createSpan, previewSpan);
        add(subHeaderLayout);
        
        VerticalLayout customOptionsLayout = new VerticalLayout();
        customOptionsLayout.setWidth("480px"); // Adjust to preview width
        customOptionsLayout.getStyle().set("margin-left", "0");
        customOptionsLayout.setSpacing(false);
        
        contentLayout = new HorizontalLayout();
                
        optionsLayout = new VerticalLayout();
        optionsLayout.setWidth("480px"); // Adjust to preview width
        optionsLayout.setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        optionsLayout.setMargin(false);
        
        // Needs optionsLayout to exist and runs while loading is still true, so the rows it adds
        // do not trigger a preview yet.
        refreshOptions();
        
        Button add = ButtonFactory.createIconButton(VaadinIcon.PLUS);
        add.setText("Add");
        // Appends a row with DashboardOptionLayout's own default settings, then redraws the
        // preview so the new box appears.
        add.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            optionsLayout.add(new DashboardOptionLayout(optionsLayout, this));               
            refreshPreview();
        });
        
        customOptionsLayout.add(optionsLayout, add);
        customOptionsLayout.setHorizontalComponentAlignment(Alignment.CENTER, optionsLayout, add);

        // The first preview is built here, after the rows exist; the next lines then place it
        // beside the options column.
        loading = false;
        refreshPreview();
    
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.addAndExpand(customOptionsLayout, previewLayout);
        contentLayout.setVerticalComponentAlignment(Alignment.START, customOptionsLayout, previewLayout);
            
        add(contentLayout);     
    }
    
    /**
     * Returns a clickable tile that replaces every option row with the given panels and sizes. It
     * saves each entry of the optional parameters map through the parameter service under
     * DASHBOARD_SETTINGS, then redraws the preview once. The constructor's presets all go through
     * the four-argument overload, so they pass no parameters.
     */
    public HorizontalLayout createPreset(String name, String description, String[] panels, PanelSize[] sizes, Map<String, Object> parameters) {
        HorizontalLayout preset = new HorizontalLayout();
        preset.add(AbstractDashboardPanel.createInfoHeader(name, new Span(description), new Icon(VaadinIcon.SPLIT_H)));
        preset.setSpacing(true);
        preset.setSizeFull();
         
        preset.addClickListener((ComponentEventListener<ClickEvent<HorizontalLayout>> & Serializable) event -> {
            // Keeps refreshPreview idle while the rows are rebuilt one by one; a single refresh
            // happens at the end of the handler.
            setLoading(true);
            optionsLayout.removeAll();
            for (int i = 0; i < panels.length; i++) {
                optionsLayout.add(new DashboardOptionLayout(optionsLayout, panels[i], sizes[i], this));
            }
            setLoading(false);
            if (parameters != null) {
                IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    parameterService.saveParameter(entry.getKey(), entry.getValue(), DASHBOARD_SETTINGS);
                }
            }
            refreshPreview();
        });
        return preset;
    }
    
    public HorizontalLayout createPreset(String name, String description, String[] panels, PanelSize[] sizes) {
        return createPreset(name, description, panels, sizes, null); 
    }
    
    /**
     * Sizes the preview from the rows in two passes. The first pass sums every row's size value
     * and turns the sum into a row count. The second adds one 20px-high span per row, 33px wide
     * per size unit. For example, sizes summing to 30 give (30 + 11) / 12 = 3 rows, so the preview
     * is 300px high.
     */
    public void refreshPreview() {
        if (!loading) {
            Iterator<Component> iterator = optionsLayout.getChildren().iterator();          
            int totalRows = 0;
            while (iterator.hasNext()) {
                Component comp = iterator.next();
                // The cast requires every child of optionsLayout to be a DashboardOptionLayout;
                // any other component throws ClassCastException. This local also shadows the field
                // of the same name.
                DashboardOptionLayout optionsLayout = (DashboardOptionLayout)comp;
                totalRows += optionsLayout.getSettings().getSize().getSize();
            }
  
            try {
                // Rounds up to whole rows: a sum of 0 gives 0, 12 gives 1 and 13 gives 2.
                totalRows = (totalRows + 11) / 12; // Assume 12 cols
            } catch (Exception ex) {
            }

            // The old preview is removed and a fresh one is added at the end of contentLayout,
            // rather than clearing the existing children.
            contentLayout.remove(previewLayout);
            previewLayout = new FlexLayout();            
            previewLayout.setSizeFull();
            previewLayout.setHeight(100 * totalRows + "px"); //Adjust based on preview
            // 396px equals 12 × 33px, so spans whose sizes add up to 12 fill exactly one line
            // before the flex layout wraps.
            previewLayout.setWidth("396px");
            previewLayout.getStyle().set("margin-left", "0");
            previewLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
            previewLayout.setAlignItems(FlexComponent.Alignment.CENTER);
            contentLayout.add(previewLayout);
            iterator = optionsLayout.getChildren().iterator();          
            while (iterator.hasNext()) {
                Component comp = iterator.next();
                PanelOption option = ((DashboardOptionLayout)comp).getSettings();
                Span span = new Span(option.getPanel());
                span.getElement().getThemeList().add("font-size-xs");
                span.setWidth(option.getSize().getSize() * 33 + "px"); //Adjust based on preview
                span.setHeight("20px"); //Adjust based on preview
                previewLayout.add(span);
            }           
        }
    }
    
    /**
     * Replaces the rows with those parsed from the stored layout; it does not redraw the preview
     * itself.
     */
    public void refreshOptions() {
        optionsLayout.removeAll();
        List<DashboardOptionLayout> options = loadSelectedOptions();
        for (DashboardOptionLayout option : options) {
            optionsLayout.add(option);
        }
    }
    
    /**
     * An unreadable context value is logged and treated like a missing one, which falls back to
     * the default layout. Each comma-separated entry must split on "-" into exactly two parts, or
     * it is skipped. The size part is matched against each PanelSize's toString(), and a row keeps
     * its default size when nothing matches. For example, "Recent-SMALL" gives panel "Recent" with
     * the size whose toString() is "SMALL".
     */
    private List<DashboardOptionLayout> loadSelectedOptions() {
        String currentPanelOptions = null;
        if (controller.getSymmetricEngine() != null) {
            try {
                currentPanelOptions = controller.getSymmetricEngine().getContextService().getString("ui_dashboard_layout");
            } catch (Exception ex) {
                logger.warn("Could not read dashboard settings", ex);
            }
        }
        
        if (currentPanelOptions == null) {
            currentPanelOptions = DashboardScreen.getDefaultLayout();
        }
        
        List<DashboardOptionLayout> selectedOptions = new ArrayList<DashboardOptionLayout>();
        for (String panelOption : currentPanelOptions.split(",")) {
            String[] options = panelOption.split("-");
            if (options.length == 2) {
                // The row is given optionsLayout as a reference but is not attached here;
                // refreshOptions adds it.
                DashboardOptionLayout layout = new DashboardOptionLayout(optionsLayout, this);
                layout.setPanel(options[0]);
                for (PanelSize size : DashboardOptionLayout.getSizes()) {
                    if (size.toString().equals(options[1])) {
                        layout.setSize(size);
                    }
                }
                selectedOptions.add(layout);
            }
        }
        return selectedOptions;
    }

    @Override
    public String getDocAnchor() {
        return "Dashboard";
    }    
 
    /**
     * Checks and saves the custom rows. The first panel name already seen shows a notification and
     * returns false, with nothing saved. Otherwise it joins the options' toString() values with
     * commas, stores them under "ui_dashboard_layout" (the key loadSelectedOptions reads),
     * refreshes the dashboard and returns true.
     */
    @Override
    public boolean hasDocumentation() {
        List<PanelOption> selectedOptions = new ArrayList<PanelOption>();
        for (int i = 0; i < optionsLayout.getComponentCount(); i++) {
            Component optionLayout = optionsLayout.getComponentAt(i);        
            if (optionLayout instanceof DashboardOptionLayout) {
                PanelOption option = ((DashboardOptionLayout)optionLayout).getSettings();
                if (selectedOptions.stream().anyMatch(p -> p.getPanel().equals(option.getPanel()))) {
                    CommonUiUtils.notify(controller.getMessage("The dashboard can only have one of each type of panel. Remove the duplicate panel(s) and try again."), 
                      isOpened -> dialog.setShortcutsEnabled(!isOpened));
                    return false;
                } else {
                    selectedOptions.add(option);
                }
            }
        }
        
        String contextValue = StringUtils.join(selectedOptions, ',');
        controller.getSymmetricEngine().getContextService().save("ui_dashboard_layout", contextValue);
        controller.refreshDashboard();
        return true;
    }
    
    public boolean isLoading() {
        return loading;
    }
    
    /**
     * Setting false does not redraw anything; callers call refreshPreview afterwards.
     */
    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }
 }
