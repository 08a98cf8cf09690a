/*
 * Shows the endpoints being deployed in a Vaadin grid, one row per endpoint, and lets the user
 * edit each one and check whether it is ready to deploy. The constructor queues a background
 * permissions check for every local endpoint. When a check finishes, its UI callback refreshes
 * that row and may queue a performance test, and each step re-evaluates the wizard's Next button.
 * Inner dialogs each edit one part of a single endpoint, write it back to the shared
 * DatabaseEndpoint object and refresh the grid. Registration is tracked through registersWith,
 * where a null value marks the registration server. getNextStep cancels any pending checks and
 * tests and removes the Ctrl+S shortcut.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.norsator.symmetric.console.ui.common.WorkerDialog.Worker;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.WordUtils;
import org.norsator.db.platform.PermissionResult;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;

/**
 * Wizard screen that works directly on the DatabaseEndpoint objects returned by the wizard
 * context's getDeployEndpoints. Every setter called here changes those objects as soon as a dialog
 * saves or a column icon is clicked.
 */
public class EndpointScreen extends AbstractWizardScreen3 {

	private static final long serialVersionUID = 1L;

	/**
	 * Field initializers run after the superclass constructor returns, so controller must already
	 * be set there. notApplicableLabel is also used as the sort key in several comparators, so
	 * rows that show the label also sort by it.
	 */
	private final String localLabel = controller.getMessage("Local");
	private final String remoteLabel = controller.getMessage("Remote");
	private final String notApplicableLabel = controller.getMessage("N/A");

	/**
	 * The grid's items. Every loop on this screen walks this list, including the registration-path
	 * search and the Next-button checks.
	 */
	private List<DatabaseEndpoint> endpoints;

	/**
	 * Holds the license-violation layout, if there is one. Its child count works as a flag: a
	 * nonzero count blocks Next in updateWizardButtons and blocks the Ctrl+S shortcut in
	 * production mode.
	 */
	private VerticalLayout warningLayout;
	private Grid<DatabaseEndpoint> endpointGrid;
	/**
	 * Columns shown only while "Show advanced" is ticked. They are all hidden at the end of the
	 * constructor.
	 */
	private List<Column<DatabaseEndpoint>> advancedColumns = new ArrayList<>();
	/**
	 * Kept so getNextStep can remove the Ctrl+S listener once the user leaves this screen.
	 */
	private ShortcutRegistration shortcutRegistration;
	/**
	 * Recomputed by every call to updateWizardButtons and read later by the Ctrl+S listener, so
	 * its value is only as fresh as the last button update.
	 */
	private boolean hasLocalEndpoint;
	/**
	 * The last error notification opened by a background task. It is reused so that repeated
	 * failures while it is still open add no second popup.
	 */
	private Notification notification;

	/**
	 * The order of steps matters. endpoints must be set before refreshViolationWarning, because
	 * that method calls updateWizardButtons, which walks the list. endpointGrid must exist before
	 * the permissions loop, because checkPermissions refreshes rows in it.
	 */
	public EndpointScreen(DeployWizard wizard, ConsoleController controller) {
		super(wizard, controller, controller.getMessage("Endpoint Summary"), controller.getMessage(
				"Determine how the following endpoints will be deployed and ensure that the required permissions have been granted."));

		this.endpoints = wizard.getContext().getDeployEndpoints();

		warningLayout = new VerticalLayout();
		warningLayout.setMargin(false);
		warningLayout.setPadding(false);
		// Builds the warning once up front. This also sets the first Next-button state through
		// updateWizardButtons.
		refreshViolationWarning();

		HorizontalLayout advancedLayout = new HorizontalLayout();
		advancedLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
		Span rootRegistrationServerSpan = new Span();
		// The root-server note is added only when the context names a root registration server. It
		// stays hidden until advanced mode is turned on.
		if (!wizard.getContext().isRootRegistrationServerEmpty()) {
			rootRegistrationServerSpan.setText(controller.getMessage("The '%s' endpoint is the root registration server.",
					wizard.getContext().getRootRegistrationServerName()));
			advancedLayout.add(rootRegistrationServerSpan);
			rootRegistrationServerSpan.setVisible(false);
		}
		// An empty span that expands to fill the row, pushing the checkbox to the far end.
		advancedLayout.addAndExpand(new Span());
		// Each listener here is cast to an intersection with Serializable so the lambda can be
		// serialized along with the Vaadin session. The same pattern repeats through the file.
		advancedLayout.add(new Checkbox(controller.getMessage("Show advanced"), (HasValue.ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
			boolean showAdvanced = event.getValue();
			rootRegistrationServerSpan.setVisible(showAdvanced && !wizard.getContext().isRootRegistrationServerEmpty());
			for (Column<DatabaseEndpoint> advancedColumn : advancedColumns) {
				advancedColumn.setVisible(showAdvanced);
			}
			// The columns use auto width, so widths must be recomputed whenever columns are shown
			// or hidden.
			endpointGrid.recalculateColumnWidths();
		}));

		endpointGrid = new Grid<>();
		// When at least one endpoint is local, updateNextButton is left to the check's UI
		// callback, which calls it once the results are in. With no local endpoint nothing would
		// call it, so it runs here instead.
		boolean checkingPermissions = false;
		for (DatabaseEndpoint endpoint : endpoints) {
			if (!endpoint.isRemote()) {
				checkPermissions(endpoint, false);
				checkingPermissions = true;
			}
		}
		if (!checkingPermissions) {
			updateNextButton();
		}
		endpointGrid.setSizeFull();
		endpointGrid.setSelectionMode(Grid.SelectionMode.NONE);
		// Remote rows get the CSS part name "disabled" so the theme can style them apart from the
		// local rows.
		endpointGrid.setPartNameGenerator((SerializableFunction<DatabaseEndpoint, String> & Serializable) endpoint -> {
			return endpoint.isRemote() ? "disabled" : "";
		});

		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			return createRow(
					new Span(endpoint.getExternalId()),
					createEditIcon(controller.getMessage("Edit External Id"), (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
						new ExternalIdDialog(endpoint).open();
					}));
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			return endpoint0.getExternalId().compareToIgnoreCase(endpoint1.getExternalId());
		}).setHeader(controller.getMessage("External Id"));

		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			DatabaseType type = endpoint.getType();
			// A row with no type shows "Not specified" with no icon.
			if (type != null) {
				return createRow(
						ButtonFactory.getEndpointIcon(controller.getContextPath(), type),
						new Span(type.getName()));
			} else {
				return new Span(controller.getMessage("Not specified"));
			}
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			// StringUtils.compare places null before non-null, so rows without a type sort first
			// in ascending order.
			return StringUtils.compare(endpoint0.getType() != null ? endpoint0.getType().getName() : null,
					endpoint1.getType() != null ? endpoint1.getType().getName() : null);
		}).setHeader(controller.getMessage("Endpoint Type"));

		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			// Remote or untyped rows show N/A. Types reporting isWriteOnly() show their capture
			// type with no edit icon, and all other types can be edited.
			if (endpoint.isRemote() || endpoint.getType() == null) {
				return new Span(notApplicableLabel);
			} else if (endpoint.getType().isWriteOnly()) {
				return new Span(endpoint.getCaptureType());
			} else {
				return createRow(
						new Span(endpoint.getCaptureType()),
						createEditIcon(controller.getMessage("Edit Capture Type"), (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
							new CaptureTypeDialog(endpoint).open();
						}));
			}
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			String type0 = endpoint0.isRemote() ? notApplicableLabel : endpoint0.getCaptureType();
			String type1 = endpoint1.isRemote() ? notApplicableLabel : endpoint1.getCaptureType();
			return type0.compareTo(type1);
		}).setHeader(controller.getMessage("Capture Type"));

		// Permissions status has three states. "Passed" comes from hasPermissions(). "Checking"
		// shows while the application results are empty, or while a runtime URL is set but the
		// runtime results are empty. "Failed" covers everything else.
		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			if (endpoint.isRemote()) {
				return new Span(notApplicableLabel);
			} else {
				Component icon = createIcon(VaadinIcon.FILE_SEARCH, null, controller.getMessage("View permissions check results"), (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
					new PermissionsDialog(endpoint).open();
				});
				Span span;
				if (endpoint.hasPermissions()) {
					span = new Span(controller.getMessage("Passed"));
					span.getStyle().set("color","var(--lumo-success-text-color)");
				} else if (endpoint.getPermissionResults().isEmpty()
						|| (endpoint.getRuntimeUrl() != null && endpoint.getRuntimePermissionResults().isEmpty())) {
					span = new Span(controller.getMessage("Checking"));
					// The spinner replaces the results icon, so PermissionsDialog cannot be opened
					// while a check is running.
					icon = ButtonFactory.getSpinnerIcon("24px", "inherit");
				} else {
					span = new Span(controller.getMessage("Failed"));
					span.getStyle().set("color","var(--lumo-error-text-color)");
				}
				return createRow(span, icon);
			}
		}).setHeader(controller.getMessage("Permissions"));

		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			// Only local trigger-based rows get a performance cell. The checks run in order:
			// missing connection details, a stored exception, a finished but failing permissions
			// check, then the test rating. Empty permission results count as still checking, so
			// they fall through to the spinner.
			if (!endpoint.isRemote() && "Trigger-based".equals(endpoint.getCaptureType())) {
				boolean missingConnectionInfo = endpoint.getType() == null || StringUtils.isBlank(endpoint.getUrl());
				if (missingConnectionInfo || endpoint.getExceptionMessage() != null
						|| (!endpoint.hasPermissions() && !endpoint.getPermissionResults().isEmpty())) {
					Icon icon = createIcon(VaadinIcon.EXCLAMATION_CIRCLE, "var(--lumo-error-color)", null, null);
					icon.setTooltipText(controller.getMessage(missingConnectionInfo ?
							"Requires valid connection details" : "Requires permissions"));
					return icon;
				}
				EndpointPerformanceDialog dialog = endpoint.getPerformanceTestDialog();
				if (dialog != null) {
					// A rating of 0 or more means a result exists. Below 3 gives a red frown, 8
					// and up gives a smile, and anything between gives a green neutral face. For
					// example, 5.5 gives MEH_O in the success color.
					float rating = dialog.getRating();
					if (rating >= 0) {
						VaadinIcon icon = VaadinIcon.MEH_O;
						String iconColor = "var(--lumo-success-color)";
						if (rating < 3) {
							icon = VaadinIcon.FROWN_O;
							iconColor = "var(--lumo-error-color)";
						} else if (rating >= 8) {
							icon = VaadinIcon.SMILEY_O;
						}
						return createIcon(icon, iconColor, controller.getMessage("View performance test results"), (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
							// Reopens the stored dialog and shows its saved results without
							// running the test again.
							dialog.open();
							dialog.displayResults(dialog.getResults());
						});
					}
					// Reached only when no rating of 0 or more exists. A stored error then takes
					// the place of the spinner.
					if (dialog.getError() != null) {
						Icon icon = createIcon(VaadinIcon.EXCLAMATION_CIRCLE, "var(--lumo-error-color)", null, null);
						icon.setTooltipText(controller.getMessage("Error when running performance test: %s", dialog.getError().getMessage()));
						return icon;
					}
				}
				return ButtonFactory.getSpinnerIcon("24px", "inherit");
			} else {
				return new Span();
			}
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			// Rows without a test dialog sort with -2, below every rating the cell accepts as a
			// result.
			float rating0 = endpoint0.getPerformanceTestDialog() != null ? endpoint0.getPerformanceTestDialog().getRating() : -2;
			float rating1 = endpoint1.getPerformanceTestDialog() != null ? endpoint1.getPerformanceTestDialog().getRating() : -2;
			return Float.compare(rating0, rating1);
		}).setHeader(controller.getMessage("Performance"));

		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			return createRow(
					new Span(endpoint.isRemote() ? remoteLabel : localLabel),
					createIcon(VaadinIcon.RANDOM, null, controller.getMessage(endpoint.isRemote() ?
							"Switch the Location to Local" : "Switch the Location to Remote"),
							(ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
								// The toggle flips the location first, so the branches below see
								// the new value.
								endpoint.setRemote(!endpoint.isRemote());
								if (endpoint.isRemote()) {
									// Going remote cancels any pending permissions check and
									// performance test, so their callbacks do not refresh a row
									// that now reads N/A.
									if (endpoint.getPermissionsCheckFuture() != null) {
										endpoint.getPermissionsCheckFuture().cancel(true);
									}
									if (endpoint.getPerformanceTestDialog() != null) {
										endpoint.getPerformanceTestDialog().cancelTest();
									}
									// If this endpoint was the registration server (registersWith
									// null), the first other local endpoint with a type and URL
									// takes over the role. The flipped endpoint is now remote, so
									// the loop skips it.
									if (endpoint.getRegistersWith() == null) {
										for (DatabaseEndpoint otherEndpoint : endpoints) {
											if (!otherEndpoint.isRemote() && otherEndpoint.getType() != null && StringUtils.isNotBlank(otherEndpoint.getUrl())) {
												propagateGroupId(otherEndpoint);
												break;
											}
										}
									}
								} else {
									// Going local reruns the permissions check when it is not
									// passing. Otherwise it reruns the performance test when there
									// is no dialog, the last test was cancelled, or there is no
									// rating yet.
									if (!endpoint.hasPermissions()) {
										checkPermissions(endpoint, false);
									} else if (endpoint.getPerformanceTestDialog() == null
											|| endpoint.getPerformanceTestDialog().isCancelled()
											|| endpoint.getPerformanceTestDialog().getRating() < 0) {
										runPerformanceTest(endpoint, false);
									}
									// When the context has no root registration server and no
									// local endpoint currently acts as one, this endpoint becomes
									// the server. This needs a type and a non-blank URL.
									if (wizard.getContext().isRootRegistrationServerEmpty() && endpoint.getType() != null && StringUtils.isNotBlank(endpoint.getUrl())
											&& endpoints.stream().noneMatch(e -> !e.isRemote() && e.getRegistersWith() == null)) {
										propagateGroupId(endpoint);
									}
								}
								// Recomputes the license warning after every location change, and
								// through it the Next-button state.
								refreshViolationWarning();
								// refreshAll rather than refreshItem, because propagateGroupId may
								// have changed registersWith on other rows.
								endpointGrid.getDataProvider().refreshAll();
								endpointGrid.recalculateColumnWidths();
								updateNextButton();
							}));
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			// false sorts before true, so local rows come first in ascending order.
			return Boolean.compare(endpoint0.isRemote(), endpoint1.isRemote());
		}).setHeader(controller.getMessage("Location"));

		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			if (endpoint.isRemote()) {
				return new Span(notApplicableLabel);
			} else {
				// Only the host part of the sync URL is shown. A null sync URL shows an empty
				// span.
				Span syncUrlSpan = new Span(endpoint.getSyncUrl() != null ? endpoint.getSyncUrl().getHost() : "");
				return createRow(syncUrlSpan, createEditIcon(controller.getMessage("Edit Sync URL"), (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
					new SyncUrlDialog(endpoint).open();
				}));
			}
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			String url0 = endpoint0.isRemote() ? notApplicableLabel : endpoint0.getSyncUrl() != null ? endpoint0.getSyncUrl().getHost() : "";
			String url1 = endpoint1.isRemote() ? notApplicableLabel : endpoint1.getSyncUrl() != null ? endpoint1.getSyncUrl().getHost() : "";
			return url0.compareTo(url1);
		}).setHeader(controller.getMessage("Sync URL"));

		// The runtime database is editable only for capture types other than "Trigger-based".
		// Trigger-based rows show the runtime type with no edit icon.
		endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			if (endpoint.isRemote() || endpoint.getType() == null) {
				return new Span(notApplicableLabel);
			} else {
				DatabaseType type = endpoint.getRuntimeType(true);
				if ("Trigger-based".equals(endpoint.getCaptureType())) {
					return createRow(
							ButtonFactory.getEndpointIcon(controller.getContextPath(), type),
							new Span(type.getName()));
				} else {
					return createRow(
							ButtonFactory.getEndpointIcon(controller.getContextPath(), type),
							new Span(type.getName()),
							createEditIcon(controller.getMessage("Edit Runtime Database"), (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
								new RuntimeDatabaseDialog(endpoint).open();
							}));
				}
			}
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			String type0 = endpoint0.isRemote() ? notApplicableLabel : endpoint0.getRuntimeType(true).getName();
			String type1 = endpoint1.isRemote() ? notApplicableLabel : endpoint1.getRuntimeType(true).getName();
			return type0.compareTo(type1);
		}).setHeader(controller.getMessage("Runtime Database"));

		// A plain text column, so sorting uses the group id strings themselves.
		advancedColumns.add(endpointGrid.addColumn((ValueProvider<DatabaseEndpoint, String> & Serializable) endpoint -> {
			return endpoint.getGroupId();
		}).setHeader(controller.getMessage("Group Id")).setSortable(true));

		// The registration-server picker exists only when the context has no root registration
		// server. Otherwise the server is taken from that context.
		if (wizard.getContext().isRootRegistrationServerEmpty()) {
			advancedColumns.add(endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
				// A single-item radio group marks whether this endpoint is the registration server

				RadioButtonGroup<String> radioButtonGroup = new RadioButtonGroup<>();
				radioButtonGroup.addClassName("hide-label");
				radioButtonGroup.setItems("");

				// Only local endpoints with a type and a URL can be picked. For all others the
				// radio group is disabled.
				if (!endpoint.isRemote() && endpoint.getType() != null && !StringUtils.isBlank(endpoint.getUrl())) {
					if (endpoint.getRegistersWith() == null) {
						radioButtonGroup.setValue("");
					}

					// The listener is added after setValue, so the preselection above does not
					// trigger propagateGroupId while the cell is being built.
					radioButtonGroup.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) changed -> {
						// Events with a null value are ignored. After a pick, refreshAll rebuilds
						// every cell, so only the new server's radio stays selected because it is
						// now the only row with null registersWith.
						if (changed.getValue() != null) {
							propagateGroupId(endpoint);
							endpointGrid.getDataProvider().refreshAll();
							endpointGrid.recalculateColumnWidths();
						}
					});
				} else {
					radioButtonGroup.setEnabled(false);
				}

				return radioButtonGroup;
			}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
				// Servers (null registersWith maps to false) sort ahead of endpoints that register
				// with another.
				return Boolean.compare(endpoint0.getRegistersWith() != null, endpoint1.getRegistersWith() != null);
			}).setHeader(controller.getMessage("Registration Server")));
		}

		advancedColumns.add(endpointGrid.addComponentColumn((ValueProvider<DatabaseEndpoint, Component> & Serializable) endpoint -> {
			// A null registersWith marks the registration server, which registers with nobody.
			if (endpoint.getRegistersWith() == null) {
				return new Span(notApplicableLabel);
			}
			List<String> optionList = listRegistrationOptions(endpoint);
			// The edit icon appears only when there is a real choice. With one option or none, the
			// value is shown as plain text.
			if (optionList.size() > 1) {
				return createRow(
						new Span(endpoint.getRegistersWith()),
						createEditIcon(controller.getMessage("Edit Registers With"), (ComponentEventListener<ClickEvent<Icon>> & Serializable) event -> {
							new RegistersWithDialog(endpoint, optionList).open();
						}));
			} else {
				return new Span(endpoint.getRegistersWith());
			}
		}).setComparator((Comparator<DatabaseEndpoint>) (endpoint0, endpoint1) -> {
			return StringUtils.compareIgnoreCase(endpoint0.getRegistersWith(), endpoint1.getRegistersWith());
		}).setHeader(controller.getMessage("Registers With")));

		// Applies to every column added so far, including the advanced ones.
		for (Column<DatabaseEndpoint> column : endpointGrid.getColumns()) {
			column.setAutoWidth(true).setResizable(true);
		}
		for (Column<DatabaseEndpoint> advancedColumn : advancedColumns) {
			advancedColumn.setVisible(false);
		}

		// Items are set after all columns are defined, so each row is rendered with the full set
		// of columns.
		endpointGrid.setItems(endpoints);

		add(warningLayout, advancedLayout, endpointGrid);

		// Ctrl+S moves to the next step when at least one endpoint is local and no license warning
		// is shown, or at any time outside production mode.
		shortcutRegistration = Shortcuts.addShortcutListener(this, (Command & Serializable) () -> {
			if ((hasLocalEndpoint && warningLayout.getChildren().count() == 0)
					|| !VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
				wizard.showScreen(getNextStep());
			}
		}, Key.KEY_S, KeyModifier.CONTROL);
	}

	/**
	 * Rebuilds the warning from scratch on each call. It must run before updateWizardButtons,
	 * which reads warningLayout's child count.
	 */
	private void refreshViolationWarning() {
		warningLayout.removeAll();
		VerticalLayout violationLayout = layoutLicenseViolations(true);
		if (violationLayout != null) {
			warningLayout.add(violationLayout);
			warningLayout.setVisible(true);
		} else {
			warningLayout.setVisible(false);
		}
		updateWizardButtons();
	}

	/**
	 * Next is disabled right away, before the background work starts. The earlier check future and
	 * any running performance test are cancelled so their late results cannot replace the new
	 * ones. When runtimeOnly is true, the application results are kept and only the runtime
	 * results are cleared and rechecked.
	 */
	private void checkPermissions(DatabaseEndpoint endpoint, boolean runtimeOnly) {
		wizard.setNextEnabled(false);
		wizard.setNextTooltip(controller.getMessage("All local endpoints must pass their permissions checks"));
		if (endpoint.getPermissionsCheckFuture() != null) {
			endpoint.getPermissionsCheckFuture().cancel(true);
		}
		if (endpoint.getPerformanceTestDialog() != null) {
			endpoint.getPerformanceTestDialog().cancelTest();
		}
		if (!runtimeOnly) {
			endpoint.getPermissionResults().clear();
		}
		endpoint.getRuntimePermissionResults().clear();
		// Refreshing the row now shows "Checking", because the results lists were just cleared.
		endpointGrid.getDataProvider().refreshItem(endpoint);
		endpointGrid.recalculateColumnWidths();
		// The data callback holds only endpoint calls, and the UI callback holds every grid and
		// wizard update. The returned future is stored on the endpoint so the location toggle,
		// later checks and getNextStep can cancel it.
		ScheduledFuture<?> future = controller.getBackgroundRefresherService().queueRefresh(new BackgroundRefreshListener<Object>() {
			@Override
			public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
				// The application check is skipped for runtime-only runs and when
				// needsPermissionCheck() is false. The runtime check always runs. Existing-node
				// detection runs only when no exception message was recorded.
				if (!runtimeOnly && endpoint.needsPermissionCheck()) {
					endpoint.checkPermissions();
				}
				endpoint.checkRuntimePermissions();
				if (endpoint.getExceptionMessage() == null) {
					detectExistingNode(endpoint);
				}
				return null;
			}

			@Override
			public void onBackgroundUIRefresh(Object work) {
				// Chains the performance test after a passing check, but only for trigger-based
				// endpoints with no usable result yet: no dialog, no rating, or a cancelled test.
				if (endpoint.getExceptionMessage() == null && endpoint.hasPermissions() && "Trigger-based".equals(endpoint.getCaptureType())
						&& (endpoint.getPerformanceTestDialog() == null
								|| endpoint.getPerformanceTestDialog().getRating() < 0
								|| endpoint.getPerformanceTestDialog().isCancelled())) {
					runPerformanceTest(endpoint, false);
				}
				endpointGrid.getDataProvider().refreshItem(endpoint);
				endpointGrid.recalculateColumnWidths();
				// Both button updates run: updateNextButton passes its result to the wizard, and
				// updateWizardButtons sets the Next enabled state and tooltip.
				updateNextButton();
				updateWizardButtons();
			}

			@Override
			public void onUIError(Throwable ex) {
				// Opens a new error notification only when none is open, so many failing rows
				// produce one popup.
				if (notification == null || !notification.isOpened()) {
					notification = CommonUiUtils.notifyError();
				}
			}
		});
		endpoint.setPermissionsCheckFuture(future);
	}

	/**
	 * An existing dialog is reused: its running test is cancelled and its results cleared first.
	 * refreshGrid is true only when the call comes from the dialog's startTest, so the row shows
	 * the spinner at once. A new dialog is created but not opened.
	 */
	private ScheduledFuture<?> runPerformanceTest(DatabaseEndpoint endpoint, final boolean refreshGrid) {
		if (endpoint.getPerformanceTestDialog() != null) {
			endpoint.getPerformanceTestDialog().cancelTest();
			endpoint.getPerformanceTestDialog().getResults().clear();
			if (refreshGrid) {
				endpointGrid.getDataProvider().refreshItem(endpoint);
				endpointGrid.recalculateColumnWidths();
			}
		} else {
			endpoint.setPerformanceTestDialog(new EndpointPerformanceDialog(controller, endpoint));
		}
		ScheduledFuture<?> future = controller.getBackgroundRefresherService().queueRefresh(new BackgroundRefreshListener<Object>() {
			@Override
			public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
				// Runs on the background service. The UI callback below only redraws this
				// endpoint's row.
				endpoint.getPerformanceTestDialog().runTestAndReport();
				return null;
			}

			@Override
			public void onBackgroundUIRefresh(Object backgroundData) {
				endpointGrid.getDataProvider().refreshItem(endpoint);
				endpointGrid.recalculateColumnWidths();
			}

			@Override
			public void onUIError(Throwable ex) {
				if (notification == null || !notification.isOpened()) {
					notification = CommonUiUtils.notifyError();
				}
			}
		});
		// Stored on the endpoint so the dialog's cancelTest can inspect it, and returned so
		// startTest can hand it back to the dialog.
		endpoint.setPerformanceTestFuture(future);
		return future;
	}

	private void updateWizardButtons() {
		// Starts as true when the context names a root registration server, so Next is not blocked
		// for lack of a local endpoint in that case.
		hasLocalEndpoint = !wizard.getContext().isRootRegistrationServerEmpty();
		boolean passedPermissionsChecks = true;
		for (DatabaseEndpoint endpoint : endpoints) {
			if (!endpoint.isRemote()) {
				hasLocalEndpoint = true;
				// Stops at the first local endpoint that fails. hasLocalEndpoint is already true
				// by then, so the early exit leaves it correct.
				if (!endpoint.hasPermissions()) {
					passedPermissionsChecks = false;
					break;
				}
			}
		}
		// Tooltip priority is: no local endpoint, then failed permissions, then license warning.
		// For example, one remote endpoint plus one local endpoint without permissions gives "All
		// local endpoints must pass their permissions checks".
		if (!hasLocalEndpoint || !passedPermissionsChecks || warningLayout.getChildren().count() != 0) {
			wizard.setNextEnabled(false);
			if (!hasLocalEndpoint) {
				wizard.setNextTooltip(controller.getMessage("At least one endpoint must be local"));
			} else if (!passedPermissionsChecks) {
				wizard.setNextTooltip(controller.getMessage("All local endpoints must pass their permissions checks"));
			} else {
				wizard.setNextTooltip(controller.getMessage("Deploying these endpoints would violate your license"));
			}
		} else {
			wizard.setNextEnabled(true);
			// When everything passes, the tooltip depends on whether the wizard shows Finish on
			// this step.
			wizard.setNextTooltip(controller.getMessage(wizard.isFinishVisible() ?
					"Deploy your changes and close the wizard" : "Proceed to the next screen"));
		}
	}

	private Icon createEditIcon(String tooltip, ComponentEventListener<ClickEvent<Icon>> clickListener) {
		return createIcon(VaadinIcon.EDIT, null, tooltip, clickListener);
	}

	private Icon createIcon(VaadinIcon vaadinIcon, String color, String tooltip,
            ComponentEventListener<ClickEvent<Icon>> clickListener) {
		Icon icon = new Icon(vaadinIcon);
		icon.setSize("24px");
		// A null color falls back to the primary text color. The min sizes keep the icon at 24px
		// inside auto-width cells.
		icon.setColor(color != null ? color : "var(--lumo-primary-text-color)");
		icon.getStyle().set("min-height", "24px").set("min-width", "24px").set("cursor", "pointer");
		icon.setTooltipText(tooltip);
		// A null listener gives a display-only icon, as used for the error markers.
		if (clickListener != null) {
			icon.addClickListener(clickListener);
		}
		return icon;
	}

	private HorizontalLayout createRow(Component... components) {
		HorizontalLayout iconLayout = new HorizontalLayout(components);
		iconLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		return iconLayout;
	}

	/**
	 * Makes this endpoint the registration server: its registersWith becomes null, and every
	 * endpoint in another group registers with its group, remote ones included. Endpoints in the
	 * same group are left alone. Example: A(g1), B(g2) and C(g1), with A chosen, gives A null, B
	 * g1 and C unchanged.
	 */
	private void propagateGroupId(DatabaseEndpoint endpoint) {
		endpoint.setRegistersWith(null);
		String groupId = endpoint.getGroupId();
		for (DatabaseEndpoint otherEndpoint : endpoints) {
			String otherGroupId = otherEndpoint.getGroupId();
			if (!otherGroupId.equals(groupId)) {
				otherEndpoint.setRegistersWith(groupId);
			}
		}
	}

	/**
	 * Candidates are local endpoints with a type, a URL and a different group id. The current
	 * target is always offered. Any other candidate is offered only if following its registersWith
	 * chain never returns to this endpoint's group. Deployed canvas endpoints are then added when
	 * a root registration server exists, and the list is sorted case-insensitively.
	 */
	private List<String> listRegistrationOptions(DatabaseEndpoint endpoint) {
		List<String> optionList = new ArrayList<>();
		String groupId = endpoint.getGroupId();
		String currentRegistersWith = endpoint.getRegistersWith();
		for (DatabaseEndpoint otherEndpoint : endpoints) {
			String otherGroupId = otherEndpoint.getGroupId();
			if (!otherEndpoint.isRemote() && otherEndpoint.getType() != null
					&& StringUtils.isNotBlank(otherEndpoint.getUrl())
					&& !otherGroupId.equals(groupId)) {
				if (otherGroupId.equals(currentRegistersWith)) {
					optionList.add(otherGroupId);
				} else {
					// A fresh visited set per candidate, seeded with this endpoint's group, so a
					// chain that leads back here is rejected.
					Set<String> visitedGroupIdSet = new HashSet<>();
					visitedGroupIdSet.add(groupId);
					if (isRegistrationPathOpen(endpoint, otherEndpoint, visitedGroupIdSet)) {
						optionList.add(otherGroupId);
					}
				}
			}
		}

		if (!wizard.getContext().isRootRegistrationServerEmpty()) {
			for (ConfigCanvasEndpoint otherEndpoint : wizard.getContext().getCanvasEndpoints()) {
				// Only deployed canvas endpoints are added, and an id already in the list is
				// skipped so no option appears twice.
				if (otherEndpoint.isDeployed()) {
					String otherGroupId = otherEndpoint.getId();
					if (!optionList.contains(otherGroupId)) {
						optionList.add(otherGroupId);
					}
				}
			}
		}
		optionList.sort(String.CASE_INSENSITIVE_ORDER);
		return optionList;
	}

	/**
	 * Follows registersWith from the candidate through the endpoints list. It returns false when a
	 * group id repeats, and true when the chain runs out of endpoints. Example: if A is in g1 and
	 * candidate B registers with g1, then g1 is already visited, so the result is false. A server
	 * with null registersWith matches no group id, so the lookup yields null and the result is
	 * true.
	 */
	private boolean isRegistrationPathOpen(DatabaseEndpoint endpoint, DatabaseEndpoint registrationServer, Set<String> visitedGroupIdSet) {
		if (registrationServer == null) {
			return true;
		} else {
			String registrationServerRegistersWith = registrationServer.getRegistersWith();
			if (visitedGroupIdSet.contains(registrationServerRegistersWith)) {
				return false;
			} else {
				visitedGroupIdSet.add(registrationServerRegistersWith);
				return isRegistrationPathOpen(registrationServer,
						endpoints.stream()
								.filter(e -> e.getGroupId().equals(registrationServerRegistersWith))
								.findFirst()
								.orElse(null),
						visitedGroupIdSet);
			}
		}
	}

	/**
	 * Makes no change when the context has no root registration server or isn't deployable.
	 * Otherwise it passes false to the wizard if any endpoint needs local infile, or any local
	 * endpoint with connection details is time-based read-only with configured tables or has an
	 * existing node detected.
	 */
	public void updateNextButton() {
		if (wizard.getContext().isRootRegistrationServerEmpty() || !wizard.getContext().isDeployable()) {
			return;
		}
		for (DatabaseEndpoint endpoint : endpoints) {
			if (endpoint.requiresLocalInfile() || (!endpoint.isRemote() && endpoint.getType() != null
					&& StringUtils.isNotBlank(endpoint.getUrl())
					&& (("Time-based (read-only)".equals(endpoint.getCaptureType())
							&& endpoint.isAnyTablesConfigured()) || detectExistingNode(endpoint)))) {
				wizard.updateNextButton(false);
				return;
			}
		}
		wizard.updateNextButton(true);
	}

	@Override
	public boolean isComplete() {
		// Returns false as soon as one local endpoint is found. An empty endpoints list returns
		// true.
		for (DatabaseEndpoint endpoint : endpoints) {
			if (!endpoint.isRemote()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public WizardStep2 getNextStep() {
		// Removes the shortcut and cancels all background work so nothing still running refreshes
		// this screen after the wizard moves on. cancelTest also clears each stored
		// performance-test future.
		shortcutRegistration.remove();
		for (DatabaseEndpoint endpoint : endpoints) {
			if (endpoint.getPermissionsCheckFuture() != null) {
				endpoint.getPermissionsCheckFuture().cancel(true);
				endpoint.setPermissionsCheckFuture(null);
			}
			if (endpoint.getPerformanceTestDialog() != null) {
				endpoint.getPerformanceTestDialog().cancelTest();
			}
		}
		return super.getNextStep();
	}

	@Override
	public String getHelpUrl() {
		// A path relative to the console. Every dialog's help anchor below uses the same value.
		return "/doc/html/user-guide.html#_endpoint_overview";
	}

	/**
	 * Edits the external id through a Binder. readBean only copies values into the field, so the
	 * endpoint is untouched until writeBeanIfValid runs on Save.
	 */
	class ExternalIdDialog extends TitledDialog {

		private static final long serialVersionUID = 1L;

		public ExternalIdDialog(DatabaseEndpoint endpoint) {
			super(controller.getMessage("Change External Id of '%s' Endpoint", endpoint.getEngineName()), controller.getContextPath(), null,
					controller.getMessage("Close the dialog without saving the External Id"));

			this.setHeight("300px");
			this.setWidth("600px");

			Label descriptionLabel = new Label(
					controller.getMessage("This is a name used to refer to this node. For example, you might use a location number, application name, or database name."));
			descriptionLabel.addClassName("less-contrast");

			TextField externalId = new TextField();
			externalId.setWidthFull();
			externalId.setValueChangeMode(ValueChangeMode.LAZY);
			externalId.setValueChangeTimeout(200);

			Binder<DatabaseEndpoint> binder = new Binder<>(DatabaseEndpoint.class);
			// asRequired rejects blank input. Through binder.isValid, the value listener at the
			// bottom keeps Save disabled while the field is empty.
			binder.forField(externalId)
					.asRequired(controller.getMessage("The external id can't be blank"))
					.bind((ValueProvider<DatabaseEndpoint, String> & Serializable) bean -> {
						return bean.getExternalId();
					} , (Setter<DatabaseEndpoint, String> & Serializable) (bean, value) -> {
						bean.setExternalId(value);
					});

			mainLayout.setSizeUndefined();
			mainLayout.add(descriptionLabel, externalId);

			Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getHelpUrl());
			helpAnchor.getStyle().set("margin-right", "auto");

			Button cancelButton = new Button(controller.getMessage("Cancel"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						close();
					});
			cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
			cancelButton.getStyle().set("margin-right", "10px");
			cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the External Id"));

			// The old values are captured before any edit. They are used to skip no-op saves and
			// to rewrite the end of the sync URL.
			String originalExternalId = endpoint.getExternalId();
			String originalEngineName = endpoint.getEngineName();
			Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						if (binder.validate().isOk()) {
							// A save with an unchanged external id only closes the dialog.
							if (!originalExternalId.equals(externalId.getValue())) {
								binder.writeBeanIfValid(endpoint);
								String syncUrl = endpoint.getSyncUrl().toExternalForm();
								// Only a sync URL that ends with the old engine name is rewritten.
								// Example: if it ends in "store-1" and the engine name becomes
								// "store-2", only that trailing "store-1" is replaced.
								if (syncUrl.endsWith(originalEngineName)) {
									syncUrl = Strings.CS.removeEnd(syncUrl, originalEngineName) + endpoint.getEngineName();
									try {
										endpoint.setSyncUrl(new URL(syncUrl));
									} catch (MalformedURLException e) {
									}
								}
								if (endpoint.getPerformanceTestDialog() != null) {
									// Keeps the performance dialog's title and engine name in step
									// with the renamed endpoint.
									endpoint.getPerformanceTestDialog().setEngineName(endpoint.getEngineName());
								}
								endpointGrid.getDataProvider().refreshItem(endpoint);
								endpointGrid.recalculateColumnWidths();
							}
							this.close();
						}
					});
			saveButton.setTooltipText(controller.getMessage("Save the External Id and close the dialog"));

			this.getFooter().add(helpAnchor, cancelButton, saveButton);

			binder.readBean(endpoint);

			externalId.addValueChangeListener(
					(HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) changed -> {
						saveButton.setEnabled(binder.isValid());
					});
		}
	}

	/**
	 * Edits the sync URL with manual validation. Each lazy value change is parsed with
	 * java.net.URL, which drives both the error state and whether Save is enabled.
	 */
	class SyncUrlDialog extends TitledDialog {

		private static final long serialVersionUID = 1L;

		public SyncUrlDialog(DatabaseEndpoint endpoint) {
			super(controller.getMessage("Change Sync URL of '%s' Endpoint", endpoint.getEngineName()), controller.getContextPath(), null,
					controller.getMessage("Close the dialog without saving the Sync URL"));

			this.setHeight("340px");
			this.setWidth("600px");

			Label descriptionLabel = new Label(
					controller.getMessage("This is the web address where this node can be reached by other nodes.  Typically, it is only changed for networking and load balancing purposes.  It can be accessed on the Manage Nodes screen later. <p/>"));
			descriptionLabel.addClassName("less-contrast");

			TextField syncUrl = new TextField();
			syncUrl.setWidthFull();
			// With manual validation, the field shows invalid only when the listener below calls
			// setInvalid.
			syncUrl.setManualValidation(true);
			syncUrl.setErrorMessage(controller.getMessage("Invalid URL"));
			syncUrl.setValueChangeMode(ValueChangeMode.LAZY);
			syncUrl.setValueChangeTimeout(200);

			mainLayout.setSizeUndefined();
			mainLayout.add(descriptionLabel, syncUrl);

			Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getHelpUrl());
			helpAnchor.getStyle().set("margin-right", "auto");

			Button cancelButton = new Button(controller.getMessage("Cancel"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						close();
					});
			cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
			cancelButton.getStyle().set("margin-right", "10px");
			cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Sync URL"));

			Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						try {
							endpoint.setSyncUrl(new URL(syncUrl.getValue()));
							endpointGrid.getDataProvider().refreshItem(endpoint);
							endpointGrid.recalculateColumnWidths();
							close();
						} catch (MalformedURLException e) {
							throw new RuntimeException(e);
						}
					});
			saveButton.setTooltipText(controller.getMessage("Save the Sync URL and close the dialog"));

			this.getFooter().add(helpAnchor, cancelButton, saveButton);

			syncUrl.addValueChangeListener(
					(HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) changed -> {
						try {
							new URL(changed.getValue());
							syncUrl.setInvalid(false);
							saveButton.setEnabled(true);
						} catch (MalformedURLException e) {
							syncUrl.setInvalid(true);
							saveButton.setEnabled(false);
						}
					});

			// Set last, after the listener is registered, so the initial value also passes through
			// validation and sets the Save button state.
			syncUrl.setValue(endpoint.getSyncUrl().toExternalForm());
		}
	}

	/**
	 * Lets the user choose among the capture types that DatabaseTypes.getValidCaptureTypeList
	 * returns for this endpoint's type. The capture type of the endpoint is changed only on Save.
	 */
	class CaptureTypeDialog extends TitledDialog {

		private static final long serialVersionUID = 1L;

		public CaptureTypeDialog(DatabaseEndpoint endpoint) {
			super(controller.getMessage("Change Capture Type of '%s' Endpoint", endpoint.getEngineName()), controller.getContextPath(), null,
					controller.getMessage("Close the dialog without saving the Capture Type"));

			this.setWidth("500px");

			RadioButtonGroup<String> captureType = new RadioButtonGroup<>(null,
					DatabaseTypes.getValidCaptureTypeList(endpoint.getType()));
			captureType.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
			String originalCaptureType = endpoint.getCaptureType();
			captureType.setValue(originalCaptureType);

			mainLayout.setSizeUndefined();
			mainLayout.add(captureType);

			Icon helpIcon = new Icon(VaadinIcon.QUESTION_CIRCLE);
			helpIcon.setSize("24px");
			helpIcon.setColor("var(--lumo-primary-color)");
			helpIcon.getStyle().set("min-height", "24px").set("min-width", "24px").set("margin-right", "auto").set("cursor", "pointer");

			// The help icon opens a context menu on a plain click, with a short description of
			// each capture type.
			ContextMenu helpMenu = new ContextMenu(helpIcon);
			helpMenu.setOpenOnClick(true);
			Label helpLabel = new Label(controller.getMessage("<b>Trigger-based:</b> SymmetricDS will capture data by installing triggers on the tables that you configure for replication.<br>"
					+ "<b>Log-based:</b> SymmetricDS will capture data by extracting it from your endpoint's log.<br>"
					+ "<b>Time-based (read-only):</b> SymmetricDS will capture data using a timestamp column or a single column numeric value.<br>"
					+ "<b>None (write-only):</b> Use this when you want to only load data into the endpoint. This is not typical."));
			helpMenu.addComponent(helpLabel);

			Button cancelButton = new Button(controller.getMessage("Cancel"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						close();
					});
			cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
			cancelButton.getStyle().set("margin-right", "10px");
			cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Capture Type"));

			Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						String selectedCaptureType = captureType.getValue();
						// Choosing the same capture type again only closes the dialog.
						if (!selectedCaptureType.equals(originalCaptureType)) {
							boolean triggerBased = "Trigger-based".equals(selectedCaptureType);
							// Log-based counts when it is the new type or the old one, so leaving
							// Log-based also triggers a recheck.
							boolean logBased = "Log-based".equals(selectedCaptureType) || "Log-based".equals(originalCaptureType);
							endpoint.setCaptureType(selectedCaptureType);
							if (triggerBased || logBased) {
								if (triggerBased) {
									endpoint.setCheckedForExistingNode(false);
									endpoint.resetRuntimeSettings();
								}
								// Runtime-only when moving to Trigger-based from a type other than
								// Log-based. Example: Time-based to Trigger-based keeps the
								// application results, while Log-based to Trigger-based reruns
								// both checks. Other changes only refresh the row and the Next
								// button.
								checkPermissions(endpoint, triggerBased && !logBased);
							} else {
								endpointGrid.getDataProvider().refreshItem(endpoint);
								endpointGrid.recalculateColumnWidths();
								updateNextButton();
							}
						}
						close();
					});
			saveButton.setTooltipText(controller.getMessage("Save the Capture Type and close the dialog"));

			this.getFooter().add(helpIcon, cancelButton, saveButton);
		}
	}

	/**
	 * Edits the runtime database connection. The original values are captured from the fields
	 * after they are first filled, and saveRuntimeDatabase compares against them to detect a
	 * no-op.
	 */
	class RuntimeDatabaseDialog extends TitledDialog {

		private static final long serialVersionUID = 1L;

		private DatabaseEndpoint endpoint;

		private ComboBox<DatabaseType> databaseTypeField;
		private DatabaseType originalDatabaseType;

		private TextField urlField;
		private String originalUrl;

		private Select<String> authenticationField;

		private TextField userIdField;
		private String originalUserId;

		private PasswordField passwordField;
		private String originalPassword;

		private Button saveButton;
		private Tooltip saveTooltip;

		public RuntimeDatabaseDialog(DatabaseEndpoint endpoint) {
			super(controller.getMessage("Change Runtime Database of '%s' Endpoint", endpoint.getEngineName()), controller.getContextPath(), null,
					controller.getMessage("Close the dialog without saving the Runtime Database"));

			this.endpoint = endpoint;
			this.setWidth("600px");
			this.setCloseOnOutsideClick(false);

			databaseTypeField = new ComboBox<>(controller.getMessage("Database Type"),
					(HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<DatabaseType>, DatabaseType>> & Serializable) event -> {
						DatabaseType type = event.getValue();
						if (type != null) {
							// Only a type chosen by the user replaces the URL with the sample URL
							// for that type. A programmatic setValue leaves the URL alone.
							if (event.isFromClient()) {
								String defaultUrl = DatabaseTypes.databaseToSampleUrlMap.get(type);
								urlField.setValue(defaultUrl);
								String DATABASENAME = "databasename";
								String HOSTNAME = "localhost";
								int index = defaultUrl.lastIndexOf(DATABASENAME);
								final String js = "$0.querySelector('[slot=\"input\"]').focus();$0.querySelector('[slot=\"input\"]').setSelectionRange($1, $2);$0.querySelector('[slot=\"input\"]').scrollLeft = 0;";
								// && binds tighter than ||. The "databasename" placeholder is
								// selected when it is found past index 0 and the type is not
								// either SQL Server variant, or when it appears more than once.
								// Otherwise "localhost" is selected, if found past index 0.
								if (index > 0 && !databaseTypeField.getValue().equals(DatabaseTypes.SQL_SERVER)
										&& !databaseTypeField.getValue().equals(DatabaseTypes.SQL_SERVER_AZURE)
										|| StringUtils.countMatches(defaultUrl, DATABASENAME) > 1) {
									// The script focuses the inner input, selects the placeholder
									// range $1 to $2 so typing replaces it, and scrolls the input
									// back to the start.
									UI.getCurrent().getPage().executeJs(js, urlField.getElement(), index, index + DATABASENAME.length());
								} else {
									index = defaultUrl.lastIndexOf(HOSTNAME);
									if (index > 0) {
										UI.getCurrent().getPage().executeJs(js, urlField.getElement(), index, index + HOSTNAME.length());
									}
								}
							}
							// Only the SQL Server types offer an authentication choice. Any other
							// type is forced back to native authentication without editing the
							// URL.
							if (type.equals(DatabaseTypes.SQL_SERVER) || type.equals(DatabaseTypes.SQL_SERVER_AZURE)) {
								authenticationField.setVisible(true);
							} else {
								authenticationField.setVisible(false);
								authenticationField.setValue(controller.getMessage("Database Native"));
								setWindowsAuthentication(false, false);
							}
							// The H2 type hides the URL and credential fields.
							final boolean isH2 = type.equals(DatabaseTypes.H2);
							urlField.setVisible(!isH2);
							userIdField.setVisible(!isH2);
							passwordField.setVisible(!isH2);
						}
						updateSaveState();
					});
			databaseTypeField.setWidthFull();
			databaseTypeField.setRenderer(new ComponentRenderer<>(
					(SerializableFunction<DatabaseType, Component> & Serializable) type -> {
						return createRow(
								ButtonFactory.getEndpointIcon(controller.getContextPath(), type),
								new Span(type.getName()));
					}));
			ComboBox.ItemFilter<DatabaseType> typeFilter = (ComboBox.ItemFilter<DatabaseType> & Serializable) (type, filter) -> {
				// Matches the typed filter against type.toString() through
				// CommonUiUtils.isFilteredOut.
				return !CommonUiUtils.isFilteredOut(type.toString(), filter);
			};
			// Only types whose isSupportsTriggers() returns true are offered.
			databaseTypeField.setItems(typeFilter, DatabaseTypes.databaseModuleIds.keySet().stream()
					.filter(t -> t.isSupportsTriggers()).collect(Collectors.toList()));

			urlField = new TextField(controller.getMessage("URL"),
					(HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) changed -> {
						updateSaveState();
					});

			authenticationField = new Select<>(controller.getMessage("Authentication"),
					(HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
						// Only a change made by the user edits the URL. The constructor's
						// programmatic setValue calls pass updateUrl=false themselves where they
						// need to.
						if (event.isFromClient()) {
							setWindowsAuthentication(event.getValue().equals(controller.getMessage("Windows")), true);
						}
					});
			List<String> authenticationList = new ArrayList<>();
			authenticationList.add(controller.getMessage("Database Native"));
			authenticationList.add(controller.getMessage("Windows"));
			authenticationField.setItems(authenticationList);

			userIdField = new TextField(controller.getMessage("User ID"));
			passwordField = new PasswordField(controller.getMessage("Password"));

			final FormLayout formLayout = new FormLayout(
					databaseTypeField, urlField, authenticationField, userIdField, passwordField);
			formLayout.setSizeFull();
			formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));

			mainLayout.setSizeUndefined();
			mainLayout.add(formLayout);

			Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getHelpUrl());
			helpAnchor.getStyle().set("margin-right", "auto");

			Button cancelButton = new Button(controller.getMessage("Cancel"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						close();
					});
			cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
			cancelButton.getStyle().set("margin-right", "10px");
			cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Runtime Database"));

			saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						saveRuntimeDatabase();
					});
			final Div saveDiv = new Div(saveButton);
			// The tooltip sits on the wrapping Div. updateSaveState swaps its text to explain why
			// Save is disabled.
			saveTooltip = Tooltip.forComponent(saveDiv)
					.withText(controller.getMessage("Save the Runtime Database and close the dialog"));

			// Must come after every field, saveButton and saveTooltip exist, because this setValue
			// fires the type listener, which uses all of them.
			originalDatabaseType = endpoint.getRuntimeType(true);
			databaseTypeField.setValue(originalDatabaseType);

			String runtimeUrl = endpoint.getRuntimeUrl();
			if (runtimeUrl != null) {
				urlField.setValue(runtimeUrl);
			}
			// Read back from the field, so when no runtime URL exists the original is the field's
			// empty value rather than null.
			originalUrl = urlField.getValue();

			String runtimeUserId = endpoint.getRuntimeUserId();
			if (runtimeUserId != null) {
				userIdField.setValue(runtimeUserId);
			}
			originalUserId = userIdField.getValue();

			String runtimePassword = endpoint.getRuntimePassword();
			if (runtimePassword != null) {
				passwordField.setValue(runtimePassword);
			}
			originalPassword = passwordField.getValue();

			// Windows authentication is assumed only for a SQL Server type whose URL contains the
			// integratedSecurity flag and whose user and password are both blank. updateUrl=false
			// keeps the flag from being appended a second time.
			if ((originalDatabaseType.equals(DatabaseTypes.SQL_SERVER) || originalDatabaseType.equals(DatabaseTypes.SQL_SERVER_AZURE))
					&& runtimeUrl != null && runtimeUrl.contains(";integratedSecurity=true")
					&& StringUtils.isBlank(runtimeUserId) && StringUtils.isBlank(runtimePassword)) {
				authenticationField.setValue(controller.getMessage("Windows"));
				setWindowsAuthentication(true, false);
			} else {
				authenticationField.setValue(controller.getMessage("Database Native"));
			}

			this.getFooter().add(helpAnchor, cancelButton, saveDiv);
		}

		private void updateSaveState() {
			// Save needs both a database type and a non-empty URL.
			boolean enabled = !databaseTypeField.isEmpty() && !urlField.isEmpty();
			saveButton.setEnabled(enabled);
			saveTooltip.setText(controller.getMessage(enabled ?
					"Save the Runtime Database and close the dialog" :
						"The Database Type and URL must be specified"));
		}

		/**
		 * Turning Windows authentication on appends ";integratedSecurity=true" to the URL and
		 * clears the credentials. Turning it off removes every occurrence of that text.
		 * updateUrl=false only toggles the field visibility and, when enabling, clears the
		 * credentials.
		 */
		private void setWindowsAuthentication(boolean enabled, boolean updateUrl) {
			userIdField.setVisible(!enabled);
			passwordField.setVisible(!enabled);
			if (enabled) {
				if (updateUrl) {
					urlField.setValue(urlField.getValue() + ";integratedSecurity=true");
				}
				userIdField.clear();
				passwordField.clear();
			} else if (updateUrl) {
				urlField.setValue(urlField.getValue().replaceAll(";integratedSecurity=true", ""));
			}
		}

		private void saveRuntimeDatabase() {
			DatabaseType newDatabaseType = databaseTypeField.getValue();
			String newUrl = urlField.getValue();
			String newUserId = userIdField.getValue();
			String newPassword = passwordField.getValue();
			// Strings.CS.equals is a case-sensitive, null-safe comparison, so unchanged values
			// simply close the dialog.
			if (originalDatabaseType.equals(newDatabaseType) && Strings.CS.equals(originalUrl, newUrl)
					&& Strings.CS.equals(originalUserId, newUserId) && Strings.CS.equals(originalPassword, newPassword)) {
				close();
			} else {
				// Cleared before either branch below, so any change to the runtime settings resets
				// this flag.
				endpoint.setCheckedForExistingNode(false);
				// Choosing the H2 type resets the runtime settings rather than storing the entered
				// values, then refreshes the row and closes.
				if (DatabaseTypes.H2.equals(newDatabaseType)) {
					endpoint.resetRuntimeSettings();
					endpointGrid.getDataProvider().refreshItem(endpoint);
					endpointGrid.recalculateColumnWidths();
					updateNextButton();
					close();
				} else {
					new WorkerDialog<>(controller.getMessage("Testing connection..."),
					new Worker<Object>() {
						@Override
						public Object doWork() {
							return null;
						}

						@Override
						public void doUI(Object data) {
							// The retry command calls saveRuntimeDatabase again. Only when
							// testConnection returns null are the new values stored and a
							// runtime-only permissions check queued. updateNextButton runs
							// whatever the result.
							if (DatabaseTypes.testConnection(controller, newDatabaseType, urlField, newUserId, newPassword,
									(Command & Serializable) () -> {
										saveRuntimeDatabase();
									}, null, false, true, true, true) == null) {
								endpoint.setRuntimeType(newDatabaseType);
								endpoint.setRuntimeUrl(newUrl);
								endpoint.setRuntimeUserId(newUserId);
								endpoint.setRuntimePassword(newPassword);
								checkPermissions(endpoint, true);
								close();
							}
							updateNextButton();
						}
					}, controller.getBackgroundRefresherService(), null, false, false)
					.show();
				}
			}
		}
	}

	/**
	 * Shows the permission results for one endpoint. With a runtime URL it uses a tab sheet, where
	 * the application tab appears only when needsPermissionCheck() is true. Check Again reruns the
	 * checks, and resultsChanged makes closing the dialog refresh the grid row and the wizard
	 * buttons.
	 */
	class PermissionsDialog extends TitledDialog {

		private static final long serialVersionUID = 1L;

		private DatabaseEndpoint endpoint;

		private VerticalLayout applicationLayout;
		private VerticalLayout runtimeLayout;
		private Button okButton;
		private Button checkAgainButton;
		boolean resultsChanged;

		public PermissionsDialog(DatabaseEndpoint endpoint) {
			super(controller.getMessage("View Permissions Check Results for '%s' Endpoint", endpoint.getEngineName()), controller.getContextPath());
			this.endpoint = endpoint;

			this.setWidth("720px");
			this.setCloseOnOutsideClick(false);

			applicationLayout = new VerticalLayout();
			applicationLayout.setWidthFull();
			mainLayout.setSizeUndefined();

			boolean noChecksRequired = false;
			if (endpoint.getRuntimeUrl() != null) {
				TabSheet tabSheet = new TabSheet();
				tabSheet.setWidthFull();
				if (endpoint.needsPermissionCheck()) {
					tabSheet.add(controller.getMessage("Application Database"), applicationLayout);
				}
				runtimeLayout = new VerticalLayout();
				runtimeLayout.setWidthFull();
				tabSheet.add(controller.getMessage("Runtime Database"), runtimeLayout);
				mainLayout.add(tabSheet);
			} else if (endpoint.needsPermissionCheck()) {
				mainLayout.add(applicationLayout);
			} else {
				mainLayout.add(new Span(controller.getMessage("No permissions checks required")));
				// With nothing to check, the dialog gets no Check Again button and refreshResults
				// is never called.
				noChecksRequired = true;
			}

			Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getHelpUrl());
			helpAnchor.getStyle().set("margin-right", "auto");

			okButton = new Button(controller.getMessage("OK"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						close();
					});
			checkAgainButton = ButtonFactory.createPrimaryButton(controller.getMessage("Check Again"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						new WorkerDialog<>(controller.getMessage("Checking database permissions..."),
								new Worker<Object>() {
									@Override
									public Object doWork() {
										if (endpoint.needsPermissionCheck()) {
											endpoint.checkPermissions();
										}
										endpoint.checkRuntimePermissions();
										if (endpoint.getExceptionMessage() == null) {
											detectExistingNode(endpoint);
										}
										return null;
									}
		
									@Override
									public void doUI(Object data) {
										resultsChanged = true;
										refreshResults();
									}
								}, controller.getBackgroundRefresherService(), null, false, false).show();
					});
			checkAgainButton.setTooltipText(controller.getMessage("Run the permissions check again"));

			this.getFooter().add(helpAnchor, okButton);
			if (!noChecksRequired) {
				this.getFooter().add(checkAgainButton);
				refreshResults();
			}

			// Fires on close. The grid is refreshed only if Check Again ran at least once.
			this.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event -> {
				if (!event.isOpened() && resultsChanged) {
					endpointGrid.getDataProvider().refreshItem(endpoint);
					endpointGrid.recalculateColumnWidths();
					updateWizardButtons();
				}
			});
		}

		/**
		 * The application results are always rebuilt. The runtime tab is rebuilt only when it was
		 * created.
		 */
		final void refreshResults() {
			populateResults(false);
			if (runtimeLayout != null) {
				populateResults(true);
			}
		}

		private void populateResults(boolean runtime) {
			VerticalLayout resultsLayout = runtime ? runtimeLayout : applicationLayout;
			resultsLayout.removeAll();
			List<PermissionResult> resultList = runtime ? endpoint.getRuntimePermissionResults() : endpoint.getPermissionResults();
			// A single application result with no permission type is shown as its details text
			// alone. In that case Check Again is hidden and OK becomes the primary button.
			if (!runtime && resultList.size() == 1 && resultList.get(0).getPermissionType() == null) {
				resultsLayout.add(new Span(resultList.get(0).getTestDetails()));
				checkAgainButton.setVisible(false);
				okButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			} else {
				Span permissionHeader = new Span(controller.getMessage("Permission"));
				permissionHeader.setClassName("sym_permission_title_md");
				permissionHeader.setWidth("140px");

				Span statusHeader = new Span(controller.getMessage("Status"));
				statusHeader.setClassName("sym_permission_title_md");
				statusHeader.setWidth("60px");

				resultsLayout.add(new HorizontalLayout(permissionHeader, statusHeader));
				// Sections always appear in this order. Categories with no results are skipped
				// inside addCategorySection.
				addCategorySection(resultList, PermissionResult.PermissionCategory.TABLE_MODIFICATION, resultsLayout);
				addCategorySection(resultList, PermissionResult.PermissionCategory.TRIGGERS, resultsLayout);
				addCategorySection(resultList, PermissionResult.PermissionCategory.ADDITIONAL, resultsLayout);
				okButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
				okButton.getStyle().set("margin-right", "10px");
			}
		}

		private void addCategorySection(List<PermissionResult> results,
				PermissionResult.PermissionCategory category, VerticalLayout resultsLayout) {
			boolean hasCategory = false;
			for (PermissionResult result : results) {
				if (result.getCategory().equals(category)) {
					hasCategory = true;
					break;
				}
			}
			// A category with no results gets no heading.
			if (hasCategory == false) {
				return;
			}
			// The enum name becomes the heading, for example TABLE_MODIFICATION becomes "Table
			// Modification". Permission type names on the rows are formatted the same way.
			String categoryName = WordUtils.capitalizeFully(category.name().replaceAll("_", " "));
			Span span = new Span(categoryName);
			span.setClassName("sym_permission_title_sm");
			resultsLayout.add(span);
			for (PermissionResult result : results) {
				if (result.getCategory().equals(category)) {
					Span s = new Span();
					Icon icon = null;
					s.setWidth("50px");
					s.getStyle().set("min-width", "50px");

					// Only FAIL shows "No" with a red ban icon. Every other status shows "Yes"
					// with a green check.
					if (result.getStatus().equals(PermissionResult.Status.FAIL)) {
						icon = new Icon(VaadinIcon.BAN);
						icon.setColor("red");
						s.add(icon);
						s.setText("No");
						s.setClassName("v-label-failure");
					} else {
						icon = new Icon(VaadinIcon.CHECK);
						icon.setColor("green");
						s.setText("Yes");
						s.setClassName("v-label-success");
					}
					String permission = WordUtils.capitalizeFully(result.getPermissionType().name().replaceAll("_", " "));
					Span permissionTypeSpan = new Span(permission);
					permissionTypeSpan.setClassName("sym_permission_layout_text");
					permissionTypeSpan.setWidth("140px");
					permissionTypeSpan.getStyle().set("min-width", "140px");

					Span solutionSpan = new Span(result.getSolution());
					resultsLayout.add(new HorizontalLayout(permissionTypeSpan, icon, s, solutionSpan));
				}
			}
		}
	}

	/**
	 * Performance-test dialog tied to one endpoint. Its test runs through runPerformanceTest, and
	 * the cancelled flag lets the grid and the Location toggle know whether the last test was
	 * interrupted.
	 */
	class EndpointPerformanceDialog extends DatabasePerformanceTest {

		private static final long serialVersionUID = 1L;

		private DatabaseEndpoint endpoint;
		private boolean cancelled;

		public EndpointPerformanceDialog(ConsoleController controller, DatabaseEndpoint endpoint) {
			super(controller, endpoint.getEngineName(), endpoint.getDatabasePlatform(), "-endpoint-perf-test", controller.getMessage("View Performance Test Results for '%s' Endpoint", endpoint.getEngineName()));
			this.endpoint = endpoint;
			outcomeLabel.setVisible(true);
		}

		@Override
		protected Future<?> startTest() {
			// Clears the cancelled flag before starting again. Passing refreshGrid=true shows the
			// spinner in the row at once.
			cancelled = false;
			return runPerformanceTest(endpoint, true);
		}

		@Override
		protected void showOverallRating(float overallRating) {
			// The rating is shown with one decimal, for example 7.46 becomes "7.5". The
			// poor/excellent split is a single cutoff at 3.0 on the unrounded value, while the
			// grid icons use two cutoffs, 3 and 8.
			DecimalFormat df = new DecimalFormat("#0.0");
			ratingLabel.setText(df.format(overallRating));
			if (overallRating < 3.0) {
				ratingLabel.setClassName("rating-poor");
				outcomeLabel.setText(controller.getMessage(
						"This endpoint scored low on the performance test. "
						+ "Consider making the Location Remote."));
			} else {
				ratingLabel.setClassName("rating-excellent");
				outcomeLabel.setText(controller.getMessage(
						"This endpoint scored high on the performance test. "
						+ "Consider making the Location Local."));
			}
		}

		public void cancelTest() {
			ScheduledFuture<?> future = endpoint.getPerformanceTestFuture();
			// The flags are set only when a stored future exists and is still running. The stored
			// future is cleared in every case.
			if (future != null && !future.isDone() && !future.isCancelled()) {
				resultsEnabled = false;
				cancelled = true;
			}
			endpoint.setPerformanceTestFuture(null);
		}

		/**
		 * Called after an external id change, so the inherited engineName and the dialog title
		 * follow the new name.
		 */
		public void setEngineName(String engineName) {
			this.engineName = engineName;
			setHeaderTitle(controller.getMessage("View Performance Test Results for '%s' Endpoint", engineName));
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Picks the group this endpoint registers with from the options prepared by
	 * listRegistrationOptions. The filter matches on the option text through
	 * CommonUiUtils.isFilteredOut.
	 */
	class RegistersWithDialog extends TitledDialog {

		private static final long serialVersionUID = 1L;

		public RegistersWithDialog(DatabaseEndpoint endpoint, List<String> optionList) {
			super(controller.getMessage("Change Registration Server of '%s' Endpoint", endpoint.getEngineName()), controller.getContextPath(), null,
					controller.getMessage("Close the dialog without saving the Registers With"));

			this.setHeight("300px");
			this.setWidth("600px");

			Label descriptionLabel = new Label(controller.getMessage("This is the endpoint that the '%s' endpoint will connect to in order to register and receive its configuration.", endpoint.getEngineName()));
			descriptionLabel.addClassName("less-contrast");

			ComboBox<String> registersWith = new ComboBox<>();
			registersWith.setWidthFull();
			registersWith.setItems((ComboBox.ItemFilter<String> & Serializable) (given, filter) -> {
				return !CommonUiUtils.isFilteredOut(given, filter);
			}, optionList);
			String originalRegistersWith = endpoint.getRegistersWith();
			registersWith.setValue(originalRegistersWith);

			mainLayout.setSizeUndefined();
			mainLayout.add(descriptionLabel, registersWith);

			Anchor helpAnchor = wizard.getCanvas().createHelpAnchor(getHelpUrl());
			helpAnchor.getStyle().set("margin-right", "auto");

			Button cancelButton = new Button(controller.getMessage("Cancel"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						close();
					});
			cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
			cancelButton.getStyle().set("margin-right", "10px");
			cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the Registers With"));

			Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"),
					(ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
						// Writes only a changed value. refreshAll, rather than a single-row
						// refresh, redraws the Registers With and Registration Server cells across
						// the grid.
						if (!originalRegistersWith.equals(registersWith.getValue())) {
							endpoint.setRegistersWith(registersWith.getValue());
							endpointGrid.getDataProvider().refreshAll();
							endpointGrid.recalculateColumnWidths();
						}
						close();
					});
			saveButton.setTooltipText(controller.getMessage("Save the Registers With and close the dialog"));

			this.getFooter().add(helpAnchor, cancelButton, saveButton);
		}
	}
}
