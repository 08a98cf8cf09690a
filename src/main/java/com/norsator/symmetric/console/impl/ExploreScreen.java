/*
 * Hosts an SqlExplorer as a console view, built once on the first init. It lists one or two
 * databases per engine known to the controller. Explorer settings live in a per-user folder under
 * the system temp directory. The settings provider replaces the permission flags with the console
 * user's privileges on every load, and those flags also decide whether the DB Compare menu item
 * gets a listener. onRefresh compares a sum of engine hash codes with the previous sum to choose
 * between refreshing the explorer and only focusing it.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.sqlexplorer.DefaultSettingsProvider;
import org.norsator.vaadin.ui.sqlexplorer.IDb;
import org.norsator.vaadin.ui.sqlexplorer.IDbMenuItem;
import org.norsator.vaadin.ui.sqlexplorer.IDbProvider;
import org.norsator.vaadin.ui.sqlexplorer.ISettingsProvider;
import org.norsator.vaadin.ui.sqlexplorer.Settings;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;

@SuppressWarnings("serial")
public class ExploreScreen extends VerticalLayout implements ConsoleView {
    private static final long serialVersionUID = 1L;

    ConsoleController controller;
    ISettingsProvider settingsProvider;
    SqlExplorer sqlExplorer;
    /**
     * Starts at 0, so the first refresh with any engines whose hash codes sum to nonzero reloads
     * the explorer.
     */
    int lastEnginesHash;

    public ExploreScreen(ConsoleController controller) {
        this.controller = controller;
    }

    @Override
    public void init() {
        // Guards against building a second explorer when init is called again.
        if (sqlExplorer == null) {
            setClassName("sqlexplorer-screen");
            setSizeFull();
            setMargin(false);
            setPadding(false);
            // The folder is named by the user id inside java.io.tmpdir and is created if missing;
            // SqlExplorer and the settings provider both use it.
            File settingsDir = new File(System.getProperty("java.io.tmpdir"), controller
                .getConsoleUser().getUserId());
            settingsDir.mkdirs();
            settingsProvider = new ConsoleSettingsProvider(settingsDir.getAbsolutePath(), 
            		controller.getConsoleUser().getUserId());
            List<IDbMenuItem> additionalItems = new ArrayList<IDbMenuItem>();
            additionalItems.add(new DbCompareMenuItem());
            sqlExplorer = new SqlExplorer(settingsDir.getAbsolutePath(), new EngineDbProvider(),
                settingsProvider, controller.getConsoleUser().getUserId(), 
                	additionalItems.toArray(new IDbMenuItem[0]));
            add(sqlExplorer);
        }
    }

	@Override
	public boolean onExit(Runnable exitClosure) {
		return true;
	}
    
	@Override
	public void applicationClosing() {
	}

    /**
     * Requires init to have run, since sqlExplorer is used directly. The int sum wraps on
     * overflow, which is harmless because it is only compared for equality. An empty engine
     * collection sums to 0, so with the initial value it only focuses the explorer.
     */
    @Override
    public void onRefresh(Object... params) {
        int calcHash = 0;
        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            calcHash += engine.hashCode();
        }
        if (calcHash != lastEnginesHash) {
            sqlExplorer.refresh();
            lastEnginesHash = calcHash;
        } else {
            sqlExplorer.focus();
        }
    }

    /**
     * When an engine's target platform is present and differs from its own platform, it lists two
     * entries. For an engine named "store", these are "store" for the target database and
     * "store-config" for the other one. Otherwise it lists one entry under the engine name.
     */
    class EngineDbProvider implements IDbProvider {
        public List<IDb> getDatabases() {
            Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
            List<IDb> databases = new ArrayList<IDb>(engines.size());

            for (ISymmetricEngine engine : engines) {
                IDatabasePlatform targetPlatform = engine.getTargetDialect().getPlatform();
                IDatabasePlatform platform = engine.getSymmetricDialect().getPlatform();
                if (targetPlatform != null && !targetPlatform.equals(platform)) {
                    databases.add(createDatabase(engine.getEngineName(), targetPlatform));
                    databases.add(createDatabase(engine.getEngineName() + "-config", platform));
                } else {
                    databases.add(createDatabase(engine.getEngineName(), platform));
                }
            }
            return databases;            
        }
    }

    /**
     * Wraps the name and platform in an anonymous IDb that returns them unchanged.
     */
    protected IDb createDatabase(String engineName, IDatabasePlatform platform ) {
        return new IDb() {
               private static final long serialVersionUID = 1L;
    
               @Override
               public IDatabasePlatform getPlatform() {
                   return platform;
               }
    
               @Override
               public String getName() {
                   return engineName;
               }                    
           };
    }
    
    class DbCompareMenuItem implements IDbMenuItem {
		@Override
		public Icon getIcon() {
			return new Icon(VaadinIcon.SCALE);
		}

		@Override
		public ComponentEventListener<ClickEvent<MenuItem>> getListener() {
			// Reads the flag that ConsoleSettingsProvider sets from the "DB Compare" read
			// privilege; without it the item gets no listener. settingsProvider must already be
			// set by init.
			if (settingsProvider.get().isAllowCompare()) {
			    return (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> {
			        // Each click opens a new compare dialog over the explorer and all current
			        // engines.
			        new DbCompareDialog(controller, sqlExplorer, controller.getSymmetricEngines()).show();
			    };
			} else {
				return null;
			}
		}
		@Override
		public String getCaption() {
			return "DB Compare";
		}    	
    }
	
    @Override
    public String getDocAnchor() {
        return null;
    }
    
    class ConsoleSettingsProvider extends DefaultSettingsProvider {
        private static final long serialVersionUID = 1L;
        
        public ConsoleSettingsProvider(String dir, String user) {
            super(dir, user);
        }
        
        @Override
        public Settings load() {            
            Settings settings = super.load();
            // Applied after super.load, so these flags come from the user's privileges on every
            // load, whatever the stored settings hold. Compare needs read rights on "DB Compare",
            // while repair needs write rights on it.
            settings.setAllowQueries(controller.getConsoleUser().hasPrivilegeRead("SQL Editor"));
            settings.setAllowDml(controller.getConsoleUser().hasPrivilegeWrite("SQL Editor"));
            settings.setAllowImport(controller.getConsoleUser().hasPrivilegeWrite("DB Import"));
            settings.setAllowExport(controller.getConsoleUser().hasPrivilegeRead("DB Export"));
            settings.setAllowFill(controller.getConsoleUser().hasPrivilegeWrite("DB Fill"));
            settings.setAllowCompare(controller.getConsoleUser().hasPrivilegeRead("DB Compare"));
            settings.setAllowRepair(controller.getConsoleUser().hasPrivilegeWrite("DB Compare"));
            return settings;
        }
    }
}
