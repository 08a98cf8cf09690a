/*
 * Builds the wizard step that optionally places the runtime tables in a separate database, instead
 * of the default local embedded one. A checkbox reveals the runtime fields: a type select limited
 * to four supported types, a URL field, and user and password fields. Choosing a type fills the
 * URL with a sample and highlights its placeholder in the browser. A Windows-authentication
 * checkbox, shown only for SQL Server, edits the URL and hides the credentials. saveSettings
 * writes the connection properties only when the checkbox is ticked, and getNextStep picks the
 * following screen.
 */
package com.norsator.symmetric.console.impl;

import static com.norsator.symmetric.console.ui.common.DatabaseTypes.MY_SQL;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.ORACLE;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.POSTGRE_SQL;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.SQL_SERVER;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.databaseConnectionProperties;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.databaseInitSqlProperties;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.databaseToDriverMap;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.databaseToSampleUrlMap;
import static com.norsator.symmetric.console.ui.common.DatabaseTypes.databaseToValidationQueryMap;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.HasValue.ValueChangeEvent;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RuntimeDatabaseScreen extends BaseWizardScreen implements WizardScreen {

	private static final long serialVersionUID = 1L;
	private final Checkbox useSeparateDbCheckbox = new Checkbox();
	private final Select<DatabaseType> dbTypeSelect;
	private final TextField urlField;
	private final TextField userField;
	private final PasswordField passwordField;
	/**
	 * Used only to read the initial URL and user from "target."-prefixed keys; saveSettings writes
	 * the unprefixed "db.*" keys.
	 */
	private String propertyPrefix = "target.";

	private ValueChangeListener<ValueChangeEvent<DatabaseType>> dbTypeChangeListener = new DbTypeChangeListener();
	private final Checkbox integratedSecurityCheckbox;

	private static final String SQL_SERVER_NAME = "SQL Server";
	/**
	 * Reference type that the type-change listener compares against field by field, by name and
	 * all five flags, to decide whether Windows authentication applies.
	 */
	public static final DatabaseType SQL_SERVER_TYPE = new DatabaseType(SQL_SERVER_NAME, false, false, true, true, false);

	/**
	 * Runs on every type change, including the programmatic setValue in the constructor; it
	 * replaces the URL with the type's sample and clears the credentials.
	 */
	class DbTypeChangeListener implements ValueChangeListener<ValueChangeEvent<DatabaseType>> {
		private static final long serialVersionUID = 1L;

		@Override
		public void valueChanged(ValueChangeEvent<DatabaseType> event) {
			DatabaseType dbType = dbTypeSelect.getValue();
			String url = databaseToSampleUrlMap.get(dbTypeSelect.getValue());
			urlField.setValue(url);

			String DATABASENAME = "databasename";
			String HOSTNAME = "localhost";
			// Finds the placeholder to pre-select so the user can type over it; if the sample has
			// no "databasename", "localhost" is tried instead.
			int index = url.lastIndexOf(DATABASENAME);
			String js = "$0.shadowRoot.querySelector('[part=\"value\"]').focus();"
					+"$0.shadowRoot.querySelector('[part=\"value\"]').setSelectionRange($1, $2);"
					+"$0.shadowRoot.querySelector('[part=\"value\"]').scrollLeft = 0;";
			// A result of 0 or -1 both skip the selection; for example a match at index 30 selects
			// characters 30 to 42 of the field.
			if (index > 0) {
				UI.getCurrent().getPage().executeJs(js,
						urlField.getElement(), index, index+DATABASENAME.length());
			} else {
				index = url.lastIndexOf(HOSTNAME);
				if (index > 0) {
					UI.getCurrent().getPage().executeJs(js,
							urlField.getElement(), index, index+HOSTNAME.length());
				}
			}

			// Only show the integrated security option for SQL Server
			if (dbType.getName().equalsIgnoreCase(SQL_SERVER_TYPE.getName())
					&& ((dbType.isWriteOnly() == SQL_SERVER_TYPE.isWriteOnly())
							&& (dbType.isAdvancedOptions() == SQL_SERVER_TYPE.isAdvancedOptions())
							&& (dbType.hasBuiltInBulkLoader() == SQL_SERVER_TYPE.hasBuiltInBulkLoader())
							&& (dbType.hasBulkLoader() == SQL_SERVER_TYPE.hasBulkLoader())
							&& (dbType.hasLogMiner() == SQL_SERVER_TYPE.hasLogMiner()))
					&& (Boolean.TRUE.equals(useSeparateDbCheckbox.getValue()))) {
				integratedSecurityCheckbox.setVisible(true);
				integratedSecurityCheckbox.setValue(false);
			} else {
				integratedSecurityCheckbox.setVisible(false);
			}

			userField.setValue("");
			passwordField.setValue("");
		}
	}

	public RuntimeDatabaseScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller, WizardSettings properties) {
		super(controller, "Runtime Database Settings", "For log based replication the default setup is to create and manage SymmetricDS runtime"
				+ " tables in a local embedded database (H2).  Hit next to proceed with defaults or ", properties);
		this.setConnectWizard(connectDatabaseWizard);
		dbTypeSelect = new Select<>();
		dbTypeSelect.setLabel(controller.getMessage("Database"));
		urlField = new TextField(controller.getMessage("Url"));
		integratedSecurityCheckbox = new Checkbox("Use Windows authentication for current user");
		integratedSecurityCheckbox.setVisible(false);

		userField = new TextField(controller.getMessage("User Id"));
		userField.setWidth("15em");
		passwordField = new PasswordField(controller.getMessage("Password"));
		passwordField.setWidth("15em");

		urlField.setWidth("550px");
		dbTypeSelect.setItems(filterSupportedTypes(databaseToDriverMap.keySet()));
		dbTypeSelect.setWidth("16em");
		// Registered before the initial setValue so that call already runs the listener; the URL
		// and user it writes are overwritten below by the stored values.
		dbTypeSelect.addValueChangeListener(dbTypeChangeListener);
		dbTypeSelect.setValue(nodeProperties.getDatabaseType());
		useSeparateDbCheckbox.setLabel(controller.getMessage("Use a different database for SymmetricDS runtime tables."));
		add(useSeparateDbCheckbox);

		// Shows or hides the runtime fields. The integrated-security checkbox follows only when
		// both the node's own database and the selected runtime type are named SQL Server.
		useSeparateDbCheckbox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>>) event -> {
			setRuntimeFieldsVisible(event.getValue());

			// Add the Integrated Security checkbox since beginning
			//  while in local DB
			if (nodeProperties.getDatabaseType().getName().equalsIgnoreCase(SQL_SERVER_NAME)) {
				if (dbTypeSelect.getValue().getName().equalsIgnoreCase(SQL_SERVER_NAME)) {
					integratedSecurityCheckbox.setVisible(event.getValue());
				}
			}
		});

		// Hides the runtime fields until the separate-database checkbox is ticked; the
		// integrated-security checkbox is hidden separately in the constructor.
		setRuntimeFieldsVisible(false);
		// A second type listener that shows the credential fields again after any type change.
		dbTypeSelect.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Select<DatabaseType>, DatabaseType>>) event -> {
			userField.setVisible(true);
			passwordField.setVisible(true);
		});
		add(dbTypeSelect);
		urlField.setValue(nodeProperties.getProperty(propertyPrefix + "db.url"));
		add(urlField);

		integratedSecurityCheckbox.setValue(false);
		// Ticking appends ";integratedSecurity=true" to the URL and clears and hides the
		// credentials. Unticking removes every such suffix, so ";db=x;integratedSecurity=true"
		// returns to ";db=x". The listener runs only when the value actually changes, so each tick
		// appends the suffix once.
		integratedSecurityCheckbox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>>) event -> {
			if (event.getValue()) {
				userField.setValue("");
				userField.setVisible(false);
				passwordField.setValue("");
				passwordField.setVisible(false);
				urlField.setValue(urlField.getValue() + ";integratedSecurity=true");
			} else {
				userField.setVisible(true);
				passwordField.setVisible(true);
				urlField.setValue(urlField.getValue().replaceAll(";integratedSecurity=true", ""));
			}
		});
		add(integratedSecurityCheckbox);

		userField.setValue(nodeProperties.getProperty(propertyPrefix + "db.user"));
		add(userField);

		// The password always starts empty; it is never pre-filled from stored properties.
		passwordField.setValue("");
		add(passwordField);
		nodeProperties.getWizard().testButton.setEnabled(true);
	}

	/**
	 * Keeps only the types equal to the MySQL, Oracle, PostgreSQL or SQL Server constants. The
	 * result is a new HashSet, so it has no fixed order, and empty input gives an empty set.
	 */
	public Set<DatabaseType> filterSupportedTypes(Set<DatabaseType> allTypes) {
        Set<DatabaseType> filteredTypes = new HashSet<DatabaseType>();
        for (DatabaseType type : allTypes) {
            if (type.equals(MY_SQL) || type.equals(ORACLE) || type.equals(POSTGRE_SQL) || type.equals(SQL_SERVER)) {
                filteredTypes.add(type);
            }
        }

        return filteredTypes;
    }

	/**
	 * Does not include the integrated-security checkbox, whose visibility is managed by the
	 * listeners.
	 */
	public void setRuntimeFieldsVisible(boolean value) {
		dbTypeSelect.setVisible(value);
		urlField.setVisible(value);
		userField.setVisible(value);
		passwordField.setVisible(value);
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public boolean showsProgress() {
		// Saves the current field values as a side effect before reporting that progress is shown.
		saveSettings();
		return true;
	}

	@Override
	public boolean canGoNext() {
		return true;
	}

	@Override
	public boolean isSkippable() {
		return false;
	}

	@Override
	public WizardScreen getNextStep() {
		// Settings are saved first so the next screen sees them. A separate database leads to the
		// permissions check; otherwise the screen depends on whether this is a server install and
		// whether a license is present.
		saveSettings();
		if (useSeparateDbCheckbox.getValue()) {
			return new CheckRuntimePermissionsScreen(getConnectWizard(), controller, nodeProperties);
		} else if (!nodeProperties.isServerInstall()) {
			return new ReadyToInstallScreen(controller, nodeProperties);
		} else if (!nodeProperties.hasLicense()) {
			return new LicenseKeyScreen(getConnectWizard(), controller, nodeProperties);
		} else {
			return new ConsoleUserScreen(getConnectWizard(), controller, nodeProperties);
		}
	}

	/**
	 * Does nothing when the local database is kept. Otherwise driver, validation query, connection
	 * properties and init SQL are looked up by the selected type. trimToEmpty stores "" for a type
	 * with no entry.
	 */
	protected void saveSettings() {
		if (useSeparateDbCheckbox.getValue()) {
			DatabaseType dbType = dbTypeSelect.getValue();
			nodeProperties.setProperty("db.url", urlField.getValue());
			nodeProperties.setProperty("db.user", userField.getValue());
			nodeProperties.setProperty("db.password", passwordField.getValue());
			nodeProperties.setProperty("db.driver", databaseToDriverMap.get(dbType));
			nodeProperties.setProperty("db.validation.query", databaseToValidationQueryMap.get(dbType));
			nodeProperties.setProperty("db.connection.properties", StringUtils.trimToEmpty(databaseConnectionProperties.get(dbType)));
			nodeProperties.setProperty("db.init.sql", StringUtils.trimToEmpty(databaseInitSqlProperties.get(dbType)));
		}
	}
}
