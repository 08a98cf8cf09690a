/*
 * A Vaadin console screen that lists modules from the module manager in a multi-select grid and
 * offers buttons to install, upgrade, remove, list files and list dependencies. init builds the
 * layout once, and onRefresh fills the grid with every id from listAll. Each selection change runs
 * updateButtons, which enables actions based on whether the selected ids are in the installed
 * list, the user's write privilege and a system property. The install, upgrade and remove handlers
 * work through the selected ids one by one, report each failure, and record one console event
 * naming the ids that succeeded.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.symmetric.util.ModuleException;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ReadOnlyTextAreaDialog;

public class ModulesPanel extends PanelLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;
    
    /**
     * Set in init; it stays null if getInstance throws, and onRefresh then leaves the grid empty.
     */
    private ModuleManager moduleManager;
    /**
     * Rows are plain module id strings. A non-null grid also marks that init has already built the
     * layout.
     */
    private Grid<String> moduleGrid;

    public ModulesPanel(ConsoleController controller) {
        super(controller, null, controller.getMessage("This screen allows you to install, upgrade and remove modules."));
    }

    @Override
    public void init() {
        // Guards against building and adding a second set of components when init is called again.
        if (moduleGrid == null) {
            
            try {
                // A failure is only logged, so the panel is still built, just with no data source.
                moduleManager = ModuleManager.getInstance();
            } catch (ModuleException ex) {
                log.error("Failed to retrieve instance of module manager", ex);
            }
            
            setSizeFull();
                        
            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);

            Button button = new Button(controller.getMessage("Install"));
            // The intersection cast makes the lambda Serializable, so the listener can be
            // serialized together with the component tree.
            button.addClickListener((ComponentEventListener & Serializable)(e -> installSelected((ClickEvent) e)));
            // Every action button starts disabled; updateButtons enables buttons once a selection
            // changes.
            button.setEnabled(false);
            buttonLayout.add(button);
            
            // Each button is kept in its own local before `button` is reused, because the
            // selection listener lambda needs effectively final references to all five.
            Button installButton = button;
            button = new Button(controller.getMessage("Upgrade"));
            button.addClickListener((ComponentEventListener & Serializable)(e -> upgradeSelected((ClickEvent)e)));
            button.setEnabled(false);
            buttonLayout.add(button);
            
            Button upgradeButton = button;
            button = new Button(controller.getMessage("Remove"));
            button.addClickListener((ComponentEventListener & Serializable)(e -> removeSelected((ClickEvent) e)));
            button.setEnabled(false);
            buttonLayout.add(button);
            
            Button removeButton = button;
            button = new Button(controller.getMessage("List Files"));
            button.addClickListener((ComponentEventListener & Serializable)(e -> showFiles((ClickEvent)e)));
            button.setEnabled(false);
            buttonLayout.add(button);
            
            Button listFilesButton = button;
            button = new Button(controller.getMessage("List Dependencies"));
            button.addClickListener((ComponentEventListener & Serializable)(e -> showDependencies((ClickEvent)e)));
            button.setEnabled(false);
            buttonLayout.add(button);
            
            Button listDependenciesButton = button;
            content.add(buttonLayout);
            
            moduleGrid = new Grid<>();
            moduleGrid.setSizeFull();
            // MULTI selection lets install, upgrade and remove act on several modules in one
            // click.
            moduleGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            
            // The renderer calls installedIcon for each row, so each row asks the manager for its
            // installed list.
            moduleGrid.addComponentColumn((ValueProvider<String, Component> & Serializable) this::installedIcon)
                    .setHeader(controller.getMessage("Installed"))
                    .setFlexGrow(0);
            
            // toModuleId returns the id unchanged, so this column shows the raw id string.
            moduleGrid.addColumn((ValueProvider<String, Object> & Serializable) ModulesPanel::toModuleId)
                    .setHeader(controller.getMessage("Module Id"))
                    .setFlexGrow(1);
            
            for (Grid.Column<String> column : moduleGrid.getColumns()) {
                column.setResizable(true);
            }
            
            // Passes all five buttons to updateButtons so their enabled state follows the current
            // selection.
            moduleGrid.addSelectionListener((SelectionListener & Serializable)(e -> updateButtons(installButton, upgradeButton, removeButton, listFilesButton, listDependenciesButton, e)));
            moduleGrid.addItemClickListener((ComponentEventListener & Serializable)(e -> onItemClick((ItemClickEvent) e)));
            content.addAndExpand(moduleGrid);
            
            HorizontalLayout linkLayout = new HorizontalLayout();
            
            Button selectAllLink = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            selectAllLink.addClickListener((ComponentEventListener & Serializable)(e -> selectAll((ClickEvent) e)));
            linkLayout.add(selectAllLink);
            
            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            selectNoneLink.addClickListener((ComponentEventListener & Serializable)(e -> clearSelection((ClickEvent)e)));
            linkLayout.add(selectNoneLink);            
            
            content.add(linkLayout);
        }
    }

    @Override
    public String getTitleKey() {
        return controller.getMessage("Modules");
    }

    @Override
    public void onRefresh(Object... params) {
        if (moduleManager != null) {
            // listAll supplies every row, while list (used by installedIcon and updateButtons)
            // tells which of them are installed.
            moduleGrid.setItems(moduleManager.listAll());
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Leaving this screen is never blocked, and exitClosure is not used.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }        
    
    private void clearSelection(ClickEvent e) {
        moduleGrid.deselectAll();
    }

    private void selectAll(ClickEvent e) {
        // A Query with no limits fetches every item in the grid, and each id is then selected one
        // at a time.
        DataProvider<String, ?> dataProvider = moduleGrid.getDataProvider();
        List<String> allModuleIds = dataProvider.fetch(
                new Query<>()).collect(Collectors.toList());

        for (String id : allModuleIds) {
            moduleGrid.select(id);
        }
    }
    
    private void onItemClick(ItemClickEvent e) {
        // A click event that reports no column leaves the current selection untouched.
        if (e.getColumn() != null) {
            /*
             * Unselect all when clicking on a row so that only the clicked
             * row ends up selected.
             */
            moduleGrid.deselectAll();
            
            // next select just the row that was clicked
            moduleGrid.select((String) e.getItem());
        }
    }

    /**
     * With write privilege, selecting installed A and uninstalled B gives: A disables Install, and
     * B disables Upgrade, Remove and List Files. List Dependencies stays enabled.
     */
    private void updateButtons(Button installButton, Button upgradeButton, Button removeButton, Button listFilesButton, Button listDependenciesButton, SelectionEvent<Grid<String>, String> e) {
        
        boolean moduleSelected = !moduleGrid.getSelectedItems().isEmpty();
        
        // Install needs a non-empty selection and write privilege on "Modules Screen", and then no
        // selected module may be installed yet.
        boolean installEnabled = moduleSelected && controller.getConsoleUser().hasPrivilegeWrite("Modules Screen");
        // Upgrade and Remove start from the same value, so they also need a selection and write
        // privilege. Then every selected module must be installed.
        boolean upgradeRemoveEnabled = installEnabled;
        boolean listFilesEnabled = moduleSelected;
        
        if (moduleSelected) {
            // check whether the selected modules are installed
            List<String> installedModules = moduleManager.list();
            
            for (String id : moduleGrid.getSelectedItems()) {
                if (installedModules.contains(id)) {
                    installEnabled = false;
                } else {
                    // a module selected that is not yet installed
                    upgradeRemoveEnabled = false;
                    listFilesEnabled = false;
                }
            }
        }        
        
        // install, upgrade and remove are only enabled when running as standalone web
        String dockerWeb = System.getProperty("symmetric.standalone.web", Boolean.FALSE.toString());
        if (dockerWeb.equalsIgnoreCase(Boolean.TRUE.toString())) {
            installButton.setEnabled(installEnabled);
            upgradeButton.setEnabled(upgradeRemoveEnabled);
            removeButton.setEnabled(upgradeRemoveEnabled);
        }
        
        // List Files needs every selected module to be installed, but List Dependencies needs only
        // a non-empty selection.
        listFilesButton.setEnabled(listFilesEnabled);
        listDependenciesButton.setEnabled(moduleSelected);
    }
    
    private static Object toModuleId(String id) {
        return id;
    }
    
    private Component installedIcon(String id) {
        Component component;
        
        // Installed modules get a green check icon. Others get an empty Span, so the column always
        // has a component.
        if (moduleManager.list().contains(id)) {
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("green");
            component =  icon;
        } else {
            // return an empty span instead of null
            component = new Span();
        }
        
        return component;
    }
    
    private void showDependencies(ClickEvent e) {
        // Only the first id from the selected set is shown. The button is enabled only while the
        // selection is non-empty, so next() has an item.
        String id = moduleGrid.getSelectedItems().iterator().next();
        try {
            ReadOnlyTextAreaDialog dlg = new ReadOnlyTextAreaDialog("List Dependencies of '" + id + "'", String.join("\n", moduleManager.listDependencies(id)), false);
            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                    (Page.ExtendedClientDetailsReceiver & Serializable)(details -> {
                        // The dialog is sized from the browser's inner window size once the client
                        // details arrive. For example, a 900 by 1400 px window gives a 600 px
                        // high, 800 px wide dialog.
                        dlg.setHeight(details.getWindowInnerHeight() - 300 + "px");
                        dlg.setWidth(details.getWindowInnerWidth() - 600 + "px");
            }));
            // Show runs without waiting for the size callback, which resizes the dialog later.
            dlg.show();
        } catch (ModuleException ex) {
            String message = "Failed to list dependencies of module '" + id + "'";
            log.error(message, ex);
            CommonUiUtils.notifyError(message);
        }
    }
    
    private void showFiles(ClickEvent e) {
        // Shows the first selected id only, as in showDependencies.
        String id = moduleGrid.getSelectedItems().iterator().next();
        try {
            // The manager's file list is shown one entry per line in a read-only dialog.
            ReadOnlyTextAreaDialog dlg = new ReadOnlyTextAreaDialog("List Files for '" + id + "'", String.join("\n", moduleManager.listFiles(id)), false);
            UI.getCurrent().getPage().retrieveExtendedClientDetails(
                    (Page.ExtendedClientDetailsReceiver & Serializable)(details -> {
                        dlg.setHeight(details.getWindowInnerHeight() - 300 + "px");
                        dlg.setWidth(details.getWindowInnerWidth() - 600 + "px");
            }));
            dlg.show();
        } catch (ModuleException ex) {
            String message = "Failed to list files for module '" + id + "'";
            log.error(message, ex);
            CommonUiUtils.notifyError(message);
        }
    }
    
    private void removeSelected(ClickEvent e) {
        
        // Builds a comma-separated list of the ids that were removed. For example, removing x then
        // y gives "x, y".
        String removedModules = "";
        
        for (String id : moduleGrid.getSelectedItems()) {
            try {
                moduleManager.remove(id);
                
                // Adds the ", " separator only after the first success, so the list never starts
                // with a comma.
                if (!removedModules.equals("")) {
                    removedModules = removedModules + ", " + id;
                } else {
                    removedModules = removedModules + id;
                }
            } catch (ModuleException ex) {
                String message = "Failed to remove module '" + id + "'";
                log.error(message, ex);
                // One failure does not stop the loop, so the remaining selected modules are still
                // tried.
                CommonUiUtils.notifyError(message);
            }
        }
        
        // Records one console event, with this node's id as both node values, only when at least
        // one removal succeeded.
        if (!removedModules.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                    "Remove Module", nodeId, nodeId, null, removedModules));
        }
        
        // Reloads the rows so the installed icons and the grid reflect the removals.
        onRefresh();
    }
    
    /**
     * Unlike install and remove, this handler shows a notification for each module that succeeds
     * and does not call onRefresh afterwards.
     */
    private void upgradeSelected(ClickEvent e) {
        
        String upgradedModules = "";
        
        for (String id : moduleGrid.getSelectedItems()) {
            try {
                // Each id is upgraded on its own, and a failure only skips that id.
                moduleManager.upgrade(id);
                
                if (!upgradedModules.equals("")) {
                    upgradedModules = upgradedModules + ", " + id;
                } else {
                    upgradedModules = upgradedModules + id;
                }
                
                CommonUiUtils.notify("Successfully upgraded module '" + id + "'");
            } catch (ModuleException ex) {
                String message = "Failed to upgrade module '" + id + "'";
                log.error(message, ex);
                CommonUiUtils.notifyError(message);
            }
        }
        
        // Records no event when every upgrade failed.
        if (!upgradedModules.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                    "Upgrade Module", nodeId, nodeId, null, upgradedModules));
        }
    }
    
    /**
     * Installs each selected id in turn, notifies on each success, and logs and reports each
     * failure without stopping.
     */
    private void installSelected(ClickEvent e) {
        
        String installedModules = "";
        
        for (String id : moduleGrid.getSelectedItems()) {
            try {
                moduleManager.install(id);
                
                if (!installedModules.equals("")) {
                    installedModules = installedModules + ", " + id;
                } else {
                    installedModules = installedModules + id;
                }
                
                CommonUiUtils.notify("Successfully installed module '" + id + "'");
            } catch (ModuleException ex) {
                String message = "Failed to install module '" + id + "'";
                log.error(message, ex);
                CommonUiUtils.notifyError(message);
            }
        }
        
        // The event details hold the comma-joined ids that installed without an exception.
        if (!installedModules.equals("")) {
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                    "Install Module", nodeId, nodeId, null, installedModules));
        }
        
        // Refreshing re-renders the rows so newly installed modules show the check icon.
        onRefresh();
    }
}
