/*
 * Works out the URL at which other nodes will reach this node and shows it as read-only text with
 * an Edit button. The button swaps the text for an editable field. The URL starts from the default
 * sync URL plus the engine name, unless a stored "sync.url" parses as a URL. It is then moved to
 * the HTTPS scheme and port when only HTTPS is enabled. saveSettings stores either the edited or
 * the computed value, and getNextStep chooses the next wizard screen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class VerifySyncUrlScreen extends BaseWizardScreen implements WizardScreen {
	private static final long serialVersionUID = 1L;
	private String syncUrl;
	private TextField syncUrlField;

	public VerifySyncUrlScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller, WizardSettings properties) {
		super(controller, "Verify Sync URL", "This is the web address where this node can be reached by other nodes.  Typically, it is "
				+ "only changed for networking and load balancing purposes.  It can be accessed on the Manage Nodes screen later. <p/>", properties);
		this.setConnectWizard(connectDatabaseWizard);

		syncUrl = properties.getDefaultSyncUrl().toExternalForm() + controller.getSymmetricEngineHolder().getEngineName(nodeProperties);
		if (StringUtils.isNotBlank(properties.getProperty("sync.url"))) {
			try {
				// A stored value that does not parse as a URL is ignored and the computed default
				// is kept.
				syncUrl = new URL(properties.getProperty("sync.url")).toExternalForm();
			} catch (MalformedURLException e) {
			}
		}
		// Switch to the HTTPS scheme and port when only HTTPS is enabled
		if (Boolean.getBoolean("https.enable")
				&& (System.getProperty("http.enable") != null && !Boolean.getBoolean("http.enable"))) {
			if (!Strings.CI.contains(syncUrl, "https")) {
				syncUrl = Strings.CI.replace(syncUrl, "http", "https", 1);
			}
			var httpPort = System.getProperty("http.port");
			var httpsPort = System.getProperty("https.port");
			// Swaps ":" plus the http.port value for ":" plus the https.port value, wherever that
			// text occurs in the URL.
			if (syncUrl.contains(":" + httpPort)) {
				syncUrl = syncUrl.replace(":" + httpPort, ":" + httpsPort);
			}
		}
		var syncUrlSpan = new Span(syncUrl);
		syncUrlField = new TextField();
		syncUrlField.setVisible(false);
		syncUrlField.setWidth("90%");
		syncUrlField.setLabel("Sync URL");
		syncUrlField.setValue(syncUrl);
		var editButton = new Button(controller.getMessage("Edit"));
		// One-way switch: once opened, the field stays visible, and saveSettings uses its value
		// from then on.
		editButton.addClickListener(event -> {
			syncUrlSpan.setVisible(false);
			syncUrlField.setVisible(true);
			editButton.setVisible(false);
		});
		add(syncUrlSpan, syncUrlField, editButton);
	}

	@Override
	public boolean isValid() {
		return false;
	}

	@Override
	public boolean showsProgress() {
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
		saveSettings();
		// Log-capture setups go on to choose the runtime database; otherwise the choice matches
		// the runtime screen's own fallback order.
		if (nodeProperties.isLogCapture()) {
			return new RuntimeDatabaseScreen(getConnectWizard(), controller, nodeProperties);
		} else if (!nodeProperties.isServerInstall()) {
			return new ReadyToInstallScreen(controller, nodeProperties);
		} else if (!nodeProperties.hasLicense()) {
			return new LicenseKeyScreen(getConnectWizard(), controller, nodeProperties);
		} else {
			return new ConsoleUserScreen(getConnectWizard(), controller, nodeProperties);
		}
	}

	protected void saveSettings() {
		// A visible field means the user pressed Edit, so the typed value wins; otherwise the
		// computed URL is stored.
		if (syncUrlField.isVisible()) {
			nodeProperties.setProperty("sync.url", syncUrlField.getValue());
		} else {
			nodeProperties.setProperty("sync.url", syncUrl);
		}
	}

}
