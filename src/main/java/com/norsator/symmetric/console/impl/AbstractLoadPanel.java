/*
 * Shows table reload loads in a multi-select grid and lets the user start new loads, cancel
 * selected ones and open a detail tab for each load. init builds the layout once, then refreshing
 * runs in two phases. onBackgroundDataRefresh gathers loads, pending reload requests and
 * disabled-channel blockers into a RefreshData without touching the grid. onBackgroundUIRefresh
 * then applies that data to the grid and may open a detail tab when exactly one load is active.
 * onRefresh runs both phases back to back. Subclasses supply the data, extra columns, privilege
 * name and detail view through the abstract hooks. A preference saved in the engine's context
 * service decides whether a newly active load opens its tab automatically, asks first, or does
 * nothing.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.common.TabSheet;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * The panel is its own grid item-click listener; init registers it, and clicks reach onItemClick
 * through onComponentEvent.
 */
public abstract class AbstractLoadPanel extends PanelLayout implements BackgroundRefreshListener<Object>,
		TitleKeyed, ConsoleView, ComponentEventListener<ItemClickEvent<TableReloadStatus>> {

	private static final long serialVersionUID = 1L;

	protected HorizontalLayout disabledChannelsLayout;

	/**
	 * Maps a channel id to the ids, as strings, of unfinished loads that channel is blocking.
	 * applyRefreshData replaces it on each refresh, and DisabledChannelsDialog reads it when
	 * opened.
	 */
	protected Map<String, Set<String>> disabledChannelsMap;

	protected Grid<TableReloadStatus> loadGrid;

	protected Checkbox activeOnlyBox;

	protected Checkbox autoRefreshBox;

	protected TabbedApplicationPanel tabPanel;

	protected String engineName;

	protected boolean defaultsChecked = true;

	protected boolean initialFlag = false;

	protected boolean notifyEnabled = true;

	/**
	 * Set by the checkbox in showLoadSwitchDialog and reset to false each time that dialog opens.
	 * The dialog's Ok and Cancel handlers read it to decide which preference value to save.
	 */
	boolean rememberDecision;

	/**
	 * Id of the load that last triggered the switch dialog or an automatic tab open.
	 * handleActiveLoad compares against it so the same active load does not prompt again on every
	 * refresh. Starts at 0, which no real load id (always positive) matches.
	 */
	protected long currentLoadId;

	/**
	 * Overwritten by every buildStatusSpan call, so after a grid render it holds the process found
	 * for whichever row was built last.
	 */
	protected ProcessInfo activeProcess;
	protected Button loadDataButton;

	/**
	 * Key and values of the popup preference: openNotificationValue opens the detail tab without
	 * asking, noNotificationValue does nothing, and notifyValue asks through the switch dialog
	 * each time.
	 */
	String popupPreferenceKey;
	String openNotificationValue;
	String noNotificationValue;
	String notifyValue = "notify";

	public AbstractLoadPanel(final ConsoleController controller, final String description) {
		super(controller, null, description);

		popupPreferenceKey = "loadPanelPopup";
		openNotificationValue = "noNotificationOpen";
		noNotificationValue = "noNotification";
		currentLoadId = 0L;
		// If this is the first time setting the popup preference
		// default to open
		if (controller.getSymmetricEngine().getContextService().getString(popupPreferenceKey) == null) {
			controller.getSymmetricEngine().getContextService().save(popupPreferenceKey, openNotificationValue);
		}
	}

	@Override
	public void init() {
		// Guards the whole build so a second init call leaves the existing components untouched.
		if (loadGrid == null) {
			HorizontalLayout infoLayout = createInfoLayout();
			if (infoLayout != null) {
				content.addAndExpand(infoLayout);
			}

			HorizontalLayout searchPanel = new HorizontalLayout();
			searchPanel.setSpacing(true);

			Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
			// The intersection cast makes the lambda serializable, so the listener can be stored
			// with the Vaadin session; the same cast is used for every listener and provider
			// below.
			refreshNow.addClickListener((ComponentEventListener & Serializable) event -> onRefresh());
			searchPanel.add(refreshNow);


			loadDataButton = new Button(controller.getMessage("Load Data..."));
			// Each click creates a new wizard model and wizard, registers the wizard on the
			// controller, then opens it. isAllTablesLoad sets the model's from-outgoing flag.
			loadDataButton.addClickListener(
					(ComponentEventListener & Serializable) event -> {
						LoadDataWizardModel context = new LoadDataWizardModel();
						context.setFromOutgoing(isAllTablesLoad());
						LoadDataWizard wizard = new LoadDataWizard(controller, context,
								controller.getSymmetricEngine().getNodeId(), null, false);
						controller.setLoadDataWizard(wizard);
						wizard.open();
					});
			// Write privilege decides whether the button is enabled, and a disabled button gets a
			// tooltip naming the role. Read privilege alone decides whether the button is shown at
			// all.
			if(controller.getConsoleUser().hasPrivilegeWrite("Load Data")) {
				loadDataButton.setEnabled(true);
			} else {
				loadDataButton.setEnabled(false);
				loadDataButton.getElement()
						.setAttribute("title", String.format(
								"Your role '%s' does not have the privileges needed for this action.",
								controller.getConsoleUser().getRole()));
			}
			if(controller.getConsoleUser().hasPrivilegeRead("Load Data")) {
				searchPanel.add(loadDataButton);
			}

			Span span = new Span();
			span.setClassName("vrule");
			span.setWidth(null);
			searchPanel.add(span);

			Button cancelButton = new Button(message("Cancel"));
			// Starts disabled; only the selection listener further down enables it.
			cancelButton.setEnabled(false);

			cancelButton.addClickListener((ComponentEventListener & Serializable) event -> {
				// Rows with a positive load id are cancelled through cancelLoad. Any other row is
				// a PendingLoadStatus built by onBackgroundDataRefresh with load id -1, so the
				// cast holds for those. Its reload request is rebuilt and cancelled, with the
				// create time written to the console event. Each handled row is deselected, and
				// one refresh runs at the end if any non-null row was seen.
				Collection<TableReloadStatus> selectedRows = loadGrid.getSelectedItems();
				if (selectedRows != null && selectedRows.size() > 0) {
					boolean refresh = false;
					for (TableReloadStatus status : selectedRows) {
						
						if (status != null) {
							refresh = true;
							
							if (status.getLoadId() > 0) {
								cancelLoad(status);
																
							} else {
								// Without a load id, cancel the pending reload request instead
								String nodeId = controller.getSymmetricEngine().getNodeId();
								String userId = controller.getConsoleUser().getUserId();
								controller.getConsoleEventService()
										.addEvent(new ConsoleEvent(userId, "Cancel load", nodeId,
												status.getSourceNodeId(), status.getTargetNodeId(),
												"createTime=" + String.valueOf(status.getStartTime())));

								PendingLoadStatus request = (PendingLoadStatus) status;
								controller.getSymmetricEngine().getDataService()
										.cancelTableReloadRequest(request.toReloadRequest());
								
							}							
							
							loadGrid.deselect(status);
						}
					}
					if (refresh) {
						onRefresh();
					}
				}
			});

			// Only the tooltip is set here; the enabled state comes from the selection listener,
			// which checks the same write privilege.
			if(!controller.getConsoleUser().hasPrivilegeWrite(getPrivilege())) {
				cancelButton.getElement()
						.setAttribute("title", String.format(
								"Your role '%s' does not have the privileges needed for this action.",
								controller.getConsoleUser().getRole()));
			}
			if(controller.getConsoleUser().hasPrivilegeRead(getPrivilege())) {
				searchPanel.add(cancelButton);
			}

			// The expanding empty span pushes the two checkboxes to the right edge of the toolbar.
			searchPanel.addAndExpand(new Span());
			activeOnlyBox = new Checkbox("Active Only");
			// Toggling Active Only refreshes at once. Auto Refresh has no listener; its value is
			// only read during the refresh phases.
			activeOnlyBox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> onRefresh());
			activeOnlyBox.setValue(false);
			searchPanel.add(activeOnlyBox);
			searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, activeOnlyBox);

			autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
			autoRefreshBox.setValue(true);
			searchPanel.add(autoRefreshBox);
			searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshBox);

			// Banner shown only when applyRefreshData receives a non-empty disabled channel map.
			// Its View button opens a DisabledChannelsDialog built from the map as it stands at
			// that moment.
			disabledChannelsLayout = new HorizontalLayout();
			disabledChannelsLayout.setVisible(false);
			disabledChannelsLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
			disabledChannelsLayout.setSpacing(false);
			disabledChannelsLayout.getStyle().set("margin", "0 0 -8px 0");
			Label disabledChannelsSpan = new Label(VaadinIcon.EXCLAMATION_CIRCLE,
					controller.getMessage("Load cannot finalize because channel is disabled."));
			disabledChannelsSpan.setClassName("unhealthy");
			disabledChannelsLayout.add(disabledChannelsSpan);
			Button viewButton = new Button(controller.getMessage("View"),
					(ComponentEventListener & Serializable) event -> new DisabledChannelsDialog().open());
			viewButton.getStyle().set("margin-left", "16px");
			disabledChannelsLayout.add(viewButton);

			// Building the grid from the bean class creates one column per property. The
			// removeColumnByKey calls below drop the ones the computed columns replace or that
			// should stay hidden.
			loadGrid = new Grid<>(TableReloadStatus.class);

			// Clearing the selection first makes a row click select just that row, even in
			// multi-select mode. The panel's own listener, added later, does the same and also
			// opens detail tabs.
			loadGrid.addItemClickListener((ComponentEventListener & Serializable) componentEvent -> {
				ItemClickEvent<TableReloadStatus> event = (ItemClickEvent<TableReloadStatus>) (Object) componentEvent;
				loadGrid.deselectAll();
				if (event != null && event.getItem() != null) {
					loadGrid.select(event.getItem());
				}
			});

			// A load id of zero or less shows as "Pending", which is how rows built from reload
			// requests appear.
			Grid.Column<TableReloadStatus> loadColumn = loadGrid.addColumn((ValueProvider
					& Serializable) load -> ((TableReloadStatus) load).getLoadId() > 0
							? String.valueOf(((TableReloadStatus) load).getLoadId())
							: "Pending");
			loadColumn.setKey("load");
			loadColumn.setHeader("Load Id");

			loadGrid.addColumn(new ComponentRenderer<>((SerializableFunction
					& Serializable) load -> buildStatusSpan((TableReloadStatus) load)))
							.setHeader("Progress")
							.setKey("progress")
							.setPartNameGenerator(
									(SerializableFunction & Serializable) load -> "align-center");

			// Groups digits by thousands with no decimals, for example 1234567 becomes
			// "1,234,567".
			final DecimalFormat df = new DecimalFormat("###,###,###,###,###");
			Grid.Column<TableReloadStatus> batchesColumn = loadGrid.addColumn(new ComponentRenderer<>((
					SerializableFunction & Serializable) load -> {
						TableReloadStatus loadStatus = (TableReloadStatus) load;
						Button button;
						// A negative total batch count means the count is not yet known, so the
						// button reads "0 of ?" and has no click action.
						if (loadStatus.getTotalBatchCount() < 0) {
							button = new Button("0 of ?");
							button.addThemeName("small");
							button.getStyle().set("margin", "0");
							return button;
						}

						button = new Button(
								df.format(loadStatus.getTotalBatchLoaded())
										+ " of "
										+ df.format(loadStatus.getTotalBatchCount()),
								(ComponentEventListener & Serializable) event ->
								{
									// Only rows with a real load id open the batch view; the load
									// id is read when the button is clicked.
									int loadId = loadStatus.getLoadId();
									if (loadId > 0) {
										showLoadBatches(loadId, loadStatus.getSourceNodeId());
									}
								});
						button.addThemeName("small");
						button.getStyle().set("margin", "0");

						return button;
					}));
			batchesColumn.setKey("batches");
			batchesColumn.setHeader("Batches");
			batchesColumn.setPartNameGenerator(
					(SerializableFunction & Serializable) load -> "align-center");

			Grid.Column<TableReloadStatus> tablesColumn = loadGrid.addColumn(
					(ValueProvider & Serializable) load -> ((TableReloadStatus) load).getLoadId() > 0
							? String.valueOf(((TableReloadStatus) load).getTableCount())
							: "");

			// Percent of loaded rows that were bulk loaded. For example, 500 bulk out of 1000
			// loaded gives "50 %". 995 out of 1000 rounds to 100, so it is shown as "99 %". "100
			// %" appears only when the two counts are equal, which includes both being 0 once the
			// total batch count is positive.
			Grid.Column<TableReloadStatus> percentageBatchColumn = loadGrid.addColumn((ValueProvider
					& Serializable) load -> {
						TableReloadStatus loadStatus = (TableReloadStatus) load;
						if (loadStatus.getLoadId() <= 0) {
							return "";
						} else {
							if (loadStatus.getTotalBatchCount() <= 0) {
								return "0 %";
							} else {
								if (loadStatus.getNumRowsBulkLoaded() == loadStatus.getRowsLoaded()) {
									return "100 %";
								} else {
									if (Math.round((float) loadStatus.getNumRowsBulkLoaded() / (float) loadStatus.getRowsLoaded() * 100f) == 100) {
										return "99 %";
									} else {
										return Math.round((float) loadStatus.getNumRowsBulkLoaded() / (float) loadStatus.getRowsLoaded() * 100f) + " %";
									}

								}
							}
						}

					});
			percentageBatchColumn.setKey("percentBatch");
			percentageBatchColumn.setHeader("Bulk Loaded").setPartNameGenerator(
					(SerializableFunction & Serializable) load -> "align-center");
			tablesColumn.setKey("tables");
			tablesColumn.setHeader("Tables");

			// Completed loads show only the loaded row count, for example "1,000". Running loads
			// show "loaded of total", for example "250 of 1,000".
			Grid.Column<TableReloadStatus> rowsColumn = loadGrid.addColumn(
					(ValueProvider & Serializable) load -> {
						TableReloadStatus loadStatus = (TableReloadStatus) load;
						if (loadStatus.getLoadId() > 0) {
							return loadStatus.isCompleted()
									? df.format(loadStatus.getRowsLoaded())
									: df.format(loadStatus.getRowsLoaded())
											+ " of "
											+ df.format(loadStatus.getRowsCount());
						} else {
							return "";
						}

					});
			rowsColumn.setKey("rows");
			rowsColumn.setHeader("Rows");

			Grid.Column<TableReloadStatus> durationColumn = loadGrid.addColumn(
					(ValueProvider & Serializable) load -> {
						TableReloadStatus loadStatus = (TableReloadStatus) load;
						// Only rows with load id exactly -1, the pending rows, are left blank.
						// Running loads measure up to the current time, so their duration grows
						// with each refresh.
						if (loadStatus.getLoadId() == -1) {
							return "";
						}
						Date startDate = loadStatus.getStartTime();
						Date endDate = loadStatus.getEndTime() == null ?
								new Date() : loadStatus.getEndTime();
						return ButtonFactory.formatDurationFull(endDate.getTime() - startDate.getTime());
					});
			durationColumn.setKey("duration");
			durationColumn.setHeader("Duration");

			// Real loads get a "View" badge with a chart icon and pending rows an hourglass.
			// Clicks on this column are handled in onItemClick by the "details" key.
			Grid.Column<TableReloadStatus> detailsColumn = loadGrid.addColumn(
					new ComponentRenderer<>((SerializableFunction&Serializable) load -> {
						HorizontalLayout detailsSpan = new HorizontalLayout();
						Icon icon;
						Span item = new Span();
						Span text = new Span(" View");
						detailsSpan.setClassName("mouse_pointer");

						if (((TableReloadStatus)load).getLoadId() > 0) {
							icon = new Icon(VaadinIcon.BAR_CHART);
							icon.setColor("#1676F3");
							item.setClassName("mouse_pointer");
							item.getElement().getThemeList().add("badge");
							icon.getStyle().setPadding("0.25em");
							item.add(icon);
							item.add(text);
							detailsSpan.setSpacing(true);
							detailsSpan.add(item);
						} else {
							icon = new Icon(VaadinIcon.HOURGLASS);
							detailsSpan.add(icon);
						}
						icon.setClassName("mouse_pointer");
						
						return detailsSpan;
					}));
			detailsColumn.setKey("details");
			detailsColumn.setHeader("Details")
			.setPartNameGenerator((SerializableFunction & Serializable) load -> "align-center");

			// Puts rows with positive ids before pending rows in ascending order, then orders by
			// id. Given ids 5, 12 and a pending row, ascending gives 5, 12, Pending. The
			// descending sort applied below gives Pending, 12, 5. Two pending rows compare equal.
			loadColumn.setComparator((Comparator<TableReloadStatus>) (o1, o2) -> {
				if ((o1.getLoadId() <= 0) ^ (o2.getLoadId() <= 0)) {
					return o1.getLoadId() <= 0 ? 1 : -1;
				} else {
					return o1.getLoadId() > o2.getLoadId() ? 1 : o1.getLoadId() == o2.getLoadId() ? 0
							: -1;
				}
			});

			// Replaces the bean's startTime column with a formatted "Created" column. It keeps the
			// same key but sorts by the Date value instead of the formatted text.
			loadGrid.removeColumnByKey("startTime");
			loadGrid.addColumn(
					(ValueProvider & Serializable) item -> ButtonFactory.formatDate(controller,
							((TableReloadStatus) item).getStartTime()))
							.setComparator(
									(ValueProvider & Serializable) item -> ((TableReloadStatus) item).getStartTime())
							.setKey("startTime")
							.setHeader("Created");

			loadGrid.setSizeFull();
			loadGrid.setSelectionMode(Grid.SelectionMode.MULTI);
			loadGrid.getColumnByKey("details").setWidth("80px");
			loadGrid.getColumnByKey("details").setAutoWidth(true);
			// Subclass columns are added before the removal list below runs, so a subclass column
			// using one of those keys would be removed too.
			addExtraColumns();

			loadGrid.removeColumnByKey("loadId");
			loadGrid.removeColumnByKey("endTime");
			loadGrid.removeColumnByKey("startDataBatchId");
			loadGrid.removeColumnByKey("endDataBatchId");

			loadGrid.removeColumnByKey("setupBatchCount");
			loadGrid.removeColumnByKey("dataBatchCount");
			loadGrid.removeColumnByKey("rowsLoaded");
			loadGrid.removeColumnByKey("tableCount");
			loadGrid.removeColumnByKey("finalizeBatchCount");
			loadGrid.removeColumnByKey("setupBatchLoaded");
			loadGrid.removeColumnByKey("dataBatchLoaded");
			loadGrid.removeColumnByKey("finalizeBatchLoaded");
			loadGrid.removeColumnByKey("totalBatchCount");
			loadGrid.removeColumnByKey("totalBatchLoaded");

			loadGrid.removeColumnByKey("lastUpdatedBy");
			loadGrid.removeColumnByKey("errorFlag");
			loadGrid.removeColumnByKey("sqlState");
			loadGrid.removeColumnByKey("sqlCode");
			loadGrid.removeColumnByKey("sqlMessage");
			loadGrid.removeColumnByKey("rowsCount");
			loadGrid.removeColumnByKey("completed");
			loadGrid.removeColumnByKey("cancelled");
			loadGrid.removeColumnByKey("lastUpdateTime");
			loadGrid.removeColumnByKey("numBatchesBulkLoaded");
			loadGrid.removeColumnByKey("numRowsBulkLoaded");

			// Runs after all additions and removals, so subclass columns become resizable as well.
			for (Grid.Column<TableReloadStatus> column : loadGrid.getColumns()) {
				column.setResizable(true);
			}

			configureGrid();

			loadGrid.addItemClickListener(this);

			List<GridSortOrder<TableReloadStatus>> sortOrderList = new ArrayList<>();
			// Default sort is the load column descending: pending rows on top, then the newest
			// load ids.
			sortOrderList.add(new GridSortOrder<TableReloadStatus>(loadColumn, SortDirection.DESCENDING));
			loadGrid.sort(sortOrderList);

			// Cancelled is checked before error, so a cancelled row that also has its error flag
			// gets only the cancelled style.
			loadGrid.setPartNameGenerator((SerializableFunction & Serializable) load -> {
				TableReloadStatus status = (TableReloadStatus) load;
				if (status.isCancelled()) {
					return "v-grid-row-ignored";
				} else if (status.isErrorFlag()) {
					return "marked";
				} else {
					return null;
				}
			});

			// Cancel is enabled only when the user has write privilege, at least one row is
			// selected, and no selected row is cancelled or completed. Pending rows count as
			// cancellable.
			loadGrid.addSelectionListener((SelectionListener & Serializable) event ->
			{
				if (controller.getConsoleUser().hasPrivilegeWrite(getPrivilege())) {
					if (loadGrid.getSelectedItems().isEmpty()) {
						cancelButton.setEnabled(false);
					} else {
						boolean foundCompleteOrCancel = false;
						for (TableReloadStatus status : loadGrid.getSelectedItems()) {
							if (status.isCancelled() || status.isCompleted()) {
								foundCompleteOrCancel = true;
								break;
							}
						}
						if (foundCompleteOrCancel) {
							cancelButton.setEnabled(false);
						} else {
							cancelButton.setEnabled(true);
						}
					}
				} else {
					cancelButton.setEnabled(false);
				}
			});

			VerticalLayout loadsLayout = new VerticalLayout();
			loadsLayout.add(searchPanel, disabledChannelsLayout, loadGrid);
			loadsLayout.expand(loadGrid);

			// Closing the selected tab moves the selection to its right neighbour, or to the left
			// one when it is last. With tabs [All Loads, Load 5, Load 7], closing the selected
			// Load 7 at index 2 selects index 1.
			tabPanel = new TabbedApplicationPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public void remove(TabSheet.EnhancedTab tab) {
					int tabCount = tabList.size();
					if (tab.isSelected() && tabCount > 1) {
						int index = tabList.indexOf(tab);
						if (index < tabCount - 1) {
							tabs.setSelectedIndex(index + 1);
						} else {
							tabs.setSelectedIndex(index - 1);
						}
					}
					tabs.remove(tab);
					tabList.remove(tab);
				}
			};
			// The main tab sits at index 0; clearing tabs on an engine switch keeps only this one.
			tabPanel.setMainTab("All Loads", new Icon(VaadinIcon.EXCHANGE), loadsLayout);
			tabPanel.setSizeFull();

			content.add(tabPanel);
			content.setFlexGrow(30, tabPanel);
		}
	}

	/**
	 * Renders the Progress cell. It first looks for a running INSERT_LOAD_EVENTS process with this
	 * row's load id, then checks the states in order: cancelled, completed, error flag, and
	 * otherwise in progress.
	 */
	public Span buildStatusSpan(TableReloadStatus r) {
		Label label = new Label();
		List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
		activeProcess = null;
		// Only unfinished rows look for a process; the counts of a found process drive the
		// "Preparing" phase.
		if (!r.isCompleted() && !r.isCancelled()) {
			for (ProcessInfo processInfo : processInfos) {
				if (processInfo.getProcessType() == ProcessType.INSERT_LOAD_EVENTS &&
						processInfo.getCurrentLoadId() == r.getLoadId()) {
					activeProcess = processInfo;
					break;
				}
			}
		}
		long currentDataCount = 0;
		if (activeProcess != null) {
			currentDataCount = activeProcess.getCurrentDataCount();
		}
		if (r.isCancelled()) {
			Icon icon = new Icon(VaadinIcon.BAN);
			label.setLeftIcon(icon);
			Span loadCancelled = new Span("(Cancelled)");
			return new Span(new HorizontalLayout(icon, loadCancelled));
		} else if (r.isCompleted()) {
			Boolean isComplete = true;
			OutgoingBatches batchesStatus = controller.getSymmetricEngine().getOutgoingBatchService()
					.getOutgoingBatchByLoad(r.getLoadId());
			// Any outgoing batch of the load not in OK status leaves the completed label without
			// its green check.
			for (OutgoingBatch batch : batchesStatus.getBatches()) {
				if (!batch.getStatus().equals(AbstractBatch.Status.OK)) {
					isComplete = false;
				}
			}
			if (isComplete) {
				Icon icon = new Icon(VaadinIcon.CHECK);
				icon.setColor("green");
				label.setLeftIcon(icon);
			}
			return label;
		} else if (r.isErrorFlag()) {
			Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
			icon.setColor("red");
			label.setLeftIcon(icon);
			Span batchError = new Span("Batch Error");
			batchError.setClassName("unhealthy");
			Span span = new Span(new HorizontalLayout(icon, batchError));
			// Clicking the error text loads the batches again and opens a BatchWindow for each one
			// in error.
			span.addClickListener
					((ComponentEventListener & Serializable) event ->
					{
						OutgoingBatches batches = controller.getSymmetricEngine().getOutgoingBatchService()
								.getOutgoingBatchByLoad(r.getLoadId());
						for (OutgoingBatch batch : batches.getBatches()) {
							if (batch.isErrorFlag()) {
								new BatchWindow<>(controller, batch).open();
							}
						}
					});
			span.getStyle().set("cursor", "pointer");
			return span;
		} else {
			double percent;
			String prefix;
			// Setup batches are still loading and no data batch has loaded yet. If the process is
			// still inserting load events, its counts are shown, for example 300 of 1200 as
			// "Preparing: 25%". Otherwise the setup batch ratio is shown as "Initializing".
			if (r.getSetupBatchLoaded() < r.getSetupBatchCount() && r.getDataBatchLoaded() == 0) {
				if (activeProcess != null && currentDataCount < activeProcess.getTotalDataCount()) {
					percent = (double) currentDataCount / (double) activeProcess.getTotalDataCount();
					prefix = "Preparing: ";
				} else {
					percent = (double) r.getSetupBatchLoaded() / (double) r.getSetupBatchCount();
					prefix = "Initializing: ";
				}
			} else if (r.getDataBatchCount() >= 0 && r.getDataBatchLoaded() >= r.getDataBatchCount()) {
				percent = (double) r.getFinalizeBatchLoaded() / (double) r.getFinalizeBatchCount();
				prefix = "Finalizing: ";
			} else {
				// A negative data batch count gives a 0 numerator, and a zero count divides by 1.
				// For example, 30 of 120 data batches gives "Loading: 25%".
				percent = (double) (r.getDataBatchCount() < 0 ? 0 : r.getDataBatchLoaded()) / (double) (r.getDataBatchCount() == 0 ? 1 : r.getDataBatchCount());
				prefix = "Loading: ";
			}
			percent *= 100;
			// NaN comes from dividing 0.0 by 0.0, for example a finalize count of 0 with 0 loaded;
			// such rows show an empty label.
			if (Double.isNaN(percent)) {
				return label;
			}
			// Caps the display at 99 so a load never shows 100% before it is marked completed.
			// Finalize 5 of 5 gives 100, shown as "Finalizing: 99%". A positive count divided by
			// zero gives Infinity, which is also capped to 99.
			if (percent > 99) {
				percent = 99;
			}
			if (percent < 0) {
				percent = 0;
			}
			Span percentComplete = new Span(prefix + new DecimalFormat("###").format(percent)
					+ "%");
			ProgressBar progressBar = new ProgressBar();
			progressBar.setWidth("180px");
			progressBar.setValue(percent / 100);
			return new Span(new HorizontalLayout(percentComplete, progressBar));
		}
	}

	@Override
	public void onComponentEvent(ItemClickEvent<TableReloadStatus> event) {
		onItemClick(event);
	}

	/**
	 * Selects only the clicked row. A click in the details column on a real load also opens a
	 * closeable "Load N" tab with that load's detail view.
	 */
	public void onItemClick(ItemClickEvent<TableReloadStatus> event) {
		if (event != null && event.getItem() != null && event.getColumn() != null
				&& loadGrid != null) {
			loadGrid.deselectAll();
			if (event.getItem() != null) {
				loadGrid.select(event.getItem());
				if (event.getColumn().getKey().equals("details")) {
					TableReloadStatus loadSummary = event.getItem();
					if (loadSummary.getLoadId() > 0) {

						LoadProgressView loadDetail = createLoadDetail(loadSummary);
						loadDetail.setHeight(null);
						tabPanel.addCloseableTab("Load " + loadSummary.getLoadId(),
								new Icon(VaadinIcon.LINE_CHART), loadDetail, false);
					}
				}
			}
		}
	}


	private void showLoadSwitchDialog(TableReloadStatus reloadStatus) {

		// Recorded before the dialog opens, so refreshes that happen while it is shown do not
		// prompt again for the same load.
		currentLoadId = reloadStatus.getLoadId();

		rememberDecision = false;
		Dialog dialog = new Dialog("Open Load Detail");
		// Outside clicks and Escape cannot close the dialog, so it always ends through Ok or
		// Cancel, and both save a preference.
		dialog.setCloseOnOutsideClick(false);
		dialog.setCloseOnEsc(false);

		Span popUp = new Span("There is a single load processing, switch to the load detail?");

		Checkbox combo = new Checkbox("Remember Decision");
		combo.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
			rememberDecision = (Boolean) event.getValue();
		});
		VerticalLayout open = new VerticalLayout();
		open.add(popUp);
		open.add(combo);

		Button button = ButtonFactory.createPrimaryButton("Ok");
		// Ok opens the tab. It saves "open without asking" if Remember Decision is checked, and
		// otherwise keeps asking.
		button.addClickListener((ComponentEventListener&Serializable) event -> {
			openLoadDetailTab(reloadStatus);
			if (rememberDecision) {
				controller.getSymmetricEngine().getContextService().save(popupPreferenceKey, openNotificationValue);
			} else {
				controller.getSymmetricEngine().getContextService().save(popupPreferenceKey, notifyValue);
			}
			dialog.close();
		});

		Button close = new Button("Cancel");
		close.setWidth("95px");
		// Cancel saves "do nothing" if Remember Decision is checked, and otherwise keeps asking on
		// the next new active load.
		close.addClickListener((ComponentEventListener & Serializable) event -> {
			dialog.close();
			if (rememberDecision) {
				controller.getSymmetricEngine().getContextService().save(popupPreferenceKey, noNotificationValue);
			} else {
				controller.getSymmetricEngine().getContextService().save(popupPreferenceKey, notifyValue);
			}
		});

		dialog.getFooter().add(close, button);
		dialog.setResizable(false);
		popUp.setSizeFull();
		dialog.addComponentAtIndex(0, open);
		dialog.setWidth("500px");
		dialog.setHeight("350px");
		dialog.open();
	}

	private void openLoadDetailTab(TableReloadStatus activeLoad) {

		// Pending rows, which have no positive load id, get no detail tab.
		if (activeLoad != null && activeLoad.getLoadId() > 0) {

			LoadProgressView loadDetail = createLoadDetail(activeLoad);
			loadDetail.setHeight(null);
			tabPanel.addCloseableTab("Load " + activeLoad.getLoadId(), new Icon(VaadinIcon.LINE_CHART),
					loadDetail, false);
		}
	}

	/**
	 * Acts only when exactly one load is active. It takes the first load that is neither cancelled
	 * nor completed, and reacts only if that load differs from currentLoadId.
	 */
	private void handleActiveLoad(RefreshData data) {
		if (data.getActiveLoadCount() == 1) {
			TableReloadStatus activeLoad = null;

			for(TableReloadStatus load : data.getLoads()) {
				if(!load.isCancelled() && !load.isCompleted()) {
					activeLoad = load;
					break;
				}
			}

			if (currentLoadId != activeLoad.getLoadId()) {
				// A popup preference has been stored
				if (controller.getSymmetricEngine().getContextService().getString(popupPreferenceKey) != null) {
					// Show popup and keep decision
					if (controller.getSymmetricEngine().getContextService().getString(popupPreferenceKey)
							.equals(notifyValue)) {
						showLoadSwitchDialog(activeLoad);
					}
					// User has previously decided to open tab
					if (controller.getSymmetricEngine().getContextService().getString(popupPreferenceKey)
							.equals(openNotificationValue)) {
						currentLoadId = activeLoad.getLoadId();
						openLoadDetailTab(activeLoad);
					}
					// User has previously decided not to open tab, do nothing
				} else {
					// Open the load detail but don't save preference
					currentLoadId = activeLoad.getLoadId();
					openLoadDetailTab(activeLoad);
				}
			}
		}
	}

	@Override
	public Object onBackgroundDataRefresh(ISymmetricEngine engine) {

		// engineName is null on the first call, so that call also takes this path. It has only the
		// main tab, so nothing is removed then.
		if (engineName == null || !engineName.equals(engine.getEngineName())) {
			// clear all tabs before starting new tabs as this is a tab engine switch
			Iterator<Component> tabIterator = tabPanel.iterator();
			int index = 0;
			// Tabs past index 0 are collected first and removed after the loop, so the panel is
			// not changed while its iterator is in use.
			Set<TabSheet.EnhancedTab> tabsToRemove = new HashSet<TabSheet.EnhancedTab>();
			while (tabIterator.hasNext()) {
				if (index > 0) {
					tabsToRemove.add(tabPanel.getTab(index));
				}
				// iterator.hasNext() is being called here and returned true so
				// index can safely be incremented
				index++;
				tabIterator.next();
			}
			engineName = engine.getEngineName();
			for (TabSheet.EnhancedTab t : tabsToRemove) {
				tabPanel.remove(t);
			}
		}

		TabSheet.EnhancedTab selectedTab = tabPanel.getSelectedTab();
		// A selected detail view gets its own data refresh in this same background phase.
		if (selectedTab.getComponent() instanceof LoadProgressView) {
			LoadProgressView loadDetail = (LoadProgressView) selectedTab.getComponent();
			loadDetail.onBackgroundDataRefresh(engine);
		}

		// With Auto Refresh unchecked this returns null, and both applyRefreshData and
		// handleActiveLoad skip null. This holds for onRefresh too, so the Refresh button and the
		// Active Only toggle leave the grid as it was.
		if (autoRefreshBox.getValue()) {
			List<TableReloadStatus> loads = null;
			int activeLoadCount = 0;
			if (activeOnlyBox.getValue()) {
				// In active-only mode every returned load counts as active; otherwise only loads
				// neither cancelled nor completed are counted. Pending rows appended below are not
				// counted either way.
				loads = getActiveLoads();
				activeLoadCount = loads.size();
			} else {
				loads = getAllLoads();
				for(TableReloadStatus load : loads) {
					if(!load.isCancelled() && !load.isCompleted()) {
						activeLoadCount++;
					}
				}
			}

			IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
			// Read with a default of 20 and only carried in RefreshData for the UI phase.
			int maxLoadCount = parameterService.getInt("initial.load.extract.thread.per.server.count", 20);

			List<TableReloadRequest> requests = getPendingRequests();
			// Deduplication changes the list in place before pending rows are built from it.
			removeDuplicateRequests(requests);
			for (TableReloadRequest request : requests) {
				// Requests with no load id yet become pending rows with load id -1. The create
				// time goes into startTime, and the trigger and router ids are kept, so
				// toReloadRequest can rebuild the request when it is cancelled. Requests that
				// already have a load id are shown through their load's row instead.
				if (request.getLoadId() <= 0) {
					PendingLoadStatus status = new PendingLoadStatus();
					status.setSourceNodeId(request.getSourceNodeId());
					status.setTargetNodeId(request.getTargetNodeId());
					status.setTriggerId(request.getTriggerId());
					status.setRouterId(request.getRouterId());
					status.setStartTime(request.getCreateTime());
					status.setLoadId(-1);
					loads.add(status);
				}
			}

			Set<String> disabledChannels = new HashSet<>();
			for (Channel channel : controller.getSymmetricEngine().getConfigurationService()
					.getChannels(false).values()) {
				if (!channel.isEnabled()) {
					disabledChannels.add(channel.getChannelId());
				}
			}
			Map<String, Set<String>> disabledChannelsMap = new HashMap<>();
			// The load-id request map and trigger lookups are skipped entirely when no channel is
			// disabled, leaving the map empty and the banner hidden.
			if (!disabledChannels.isEmpty()) {
				Map<Long, List<TableReloadRequest>> requestMap = engine.getDataService()
						.getTableReloadRequestByLoadIdMap();
				for (TableReloadStatus load : loads) {
					// Only unfinished loads with at least one finalize batch can be blocked.
					if (!load.isCompleted() && !load.isCancelled()
							&& load.getFinalizeBatchCount() > 0) {
						// For a full load, a disabled channel is recorded when one of its trigger
						// routers for the source node's group is also among that group's trigger
						// routers; retainAll intersects the per-channel list in place.
						if (load.isFullLoad()) {
							String nodeGroupId = engine.getNodeService().findNode(load.getSourceNodeId())
									.getNodeGroupId();
							Map<String, List<TriggerRouter>> triggerRouterMap = engine
									.getTriggerRouterService().getTriggerRoutersByChannel(nodeGroupId);
							List<TriggerRouter> triggerRoutersForSourceGroup = engine
									.getTriggerRouterService()
									.getAllTriggerRoutersForCurrentNode(nodeGroupId);
							if (triggerRoutersForSourceGroup != null && !triggerRoutersForSourceGroup.isEmpty()) {
								for (String channelId : disabledChannels) {
									List<TriggerRouter> triggerRoutersForChannel = triggerRouterMap
											.get(channelId);
									if (triggerRoutersForChannel != null) {
										triggerRoutersForChannel.retainAll(triggerRoutersForSourceGroup);
										if (!triggerRoutersForChannel.isEmpty()) {
											// Load ids are kept in a set per channel, so a load
											// appears once per channel however many triggers
											// match.
											Set<String> loadIds = disabledChannelsMap.get(channelId);
											if (loadIds == null) {
												loadIds = new HashSet<>();
											}
											loadIds.add(String.valueOf(load.getLoadId()));
											disabledChannelsMap.put(channelId, loadIds);
										}
									}									
								}
							}
						} else {
							// For other loads, the channel of each request's trigger is checked
							// against the disabled set.
							List<TableReloadRequest> loadRequests = requestMap.get((long)load.getLoadId());
							for (TableReloadRequest r : loadRequests) {
								Trigger trigger = engine.getTriggerRouterService()
										.getTriggerById(r.getTriggerId(), false);
								String channelId = trigger.getChannelId();
								if (disabledChannels.contains(channelId)) {
									Set<String> loadIds = disabledChannelsMap.get(channelId);
									if (loadIds == null) {
										loadIds = new HashSet<>();
									}
									loadIds.add(String.valueOf(load.getLoadId()));
									disabledChannelsMap.put(channelId, loadIds);
								}
							}
						}
					}
				}
			}

			return new RefreshData(loads, activeLoadCount, maxLoadCount, disabledChannelsMap);
		}

		return null;
	}

	/**
	 * Keeps the first request for each hashRequest value and removes later ones through the
	 * iterator, so the list must allow removal. For example, three requests for the same node pair
	 * with the same create time but different triggers leave one pending row.
	 */
	protected void removeDuplicateRequests(List<TableReloadRequest> requests) {
		// Make pending requests unique
		HashSet<Integer> requestHashes = new HashSet<>();
		for (Iterator<TableReloadRequest> it = requests.iterator(); it.hasNext();) {
			TableReloadRequest request = it.next();
			int hashCode = hashRequest(request);
			if (requestHashes.contains(hashCode)) {
				it.remove();
			} else {
				requestHashes.add(hashCode);
			}
		}
	}

	/**
	 * Combines source node, target node and create time with multiplier 47: res = 47 + h(source),
	 * then res = 47 * res + h(target), then res = 47 * res + h(createTime). Any of the three being
	 * null throws a NullPointerException.
	 */
	protected int hashRequest(TableReloadRequest tableReloadRequest){
		int prime = 47;
		int res = prime + tableReloadRequest.getSourceNodeId().hashCode();
		res = prime * res + tableReloadRequest.getTargetNodeId().hashCode();
		res = prime * res + tableReloadRequest.getCreateTime().hashCode();
		return res;
	}

	@Override
	public void onBackgroundUIRefresh(Object backgroundData) {
		TabSheet.EnhancedTab selectedTab = tabPanel.getSelectedTab();
		if (selectedTab.getComponent() instanceof LoadProgressView) {
			LoadProgressView loadDetail = (LoadProgressView) selectedTab.getComponent();
			loadDetail.onBackgroundUIRefresh(backgroundData);
			applyRefreshData((RefreshData) backgroundData);
		} else if (autoRefreshBox.getValue()) {
			applyRefreshData((RefreshData) backgroundData);
		}

		if (backgroundData instanceof RefreshData) {
			RefreshData data = ((RefreshData) backgroundData);
			handleActiveLoad(data);
		}
	}

	/**
	 * Selection is captured before setItems and selected again afterwards, since replacing the
	 * items would otherwise drop it. A non-empty list whose first element is null leaves the grid
	 * items unchanged, though the banner still updates.
	 */
	protected void applyRefreshData(RefreshData data) {
		if (data != null) {
			if (loadGrid != null) {
				Set<TableReloadStatus> selected = loadGrid.getSelectedItems();

				List<TableReloadStatus> loads = data.getLoads();
				if (loads != null && loads.size() > 0 && loads.get(0) != null) {
					Set<TableReloadStatus> selectedItems = loadGrid.getSelectedItems();
					loadGrid.setItems(loads);
					for (TableReloadStatus item : selectedItems) {
						loadGrid.select(item);
					}
				} else if (loads == null || loads.size() == 0) {
					loadGrid.setItems(new ArrayList<>());
				}
				// Keep selected rows selected after refresh
				for (TableReloadStatus item : selected) {
					loadGrid.select(item);
				}

			}
			// The banner's visibility follows the newest map, and the View dialog reads this
			// field.
			disabledChannelsMap = data.getDisabledChannelsMap();
			disabledChannelsLayout
					.setVisible(disabledChannelsMap != null && !disabledChannelsMap.isEmpty());
		}
	}

	@Override
	public void onRefresh(Object... params) {
		// Runs both refresh phases at once on the calling thread.
		onBackgroundUIRefresh(onBackgroundDataRefresh(controller.getSymmetricEngine()));
	}

	/**
	 * On a registration server, or when the client-config setting is "true", the parameter is
	 * edited for ALL external ids and node groups. Otherwise it is edited for this node's own
	 * external id and group. Any change triggers a panel refresh.
	 */
	protected void openThreadCountPopup() {
		IParameterService parameterService = controller.getSymmetricEngine().getParameterService();

		boolean clientConfig = parameterService.getString("console.auth.config.client", "false").equalsIgnoreCase("true");
		boolean server = parameterService.isRegistrationServer();

		String externalId = null;
		String nodeGroupId = null;
		if (server || clientConfig) {
			externalId = "ALL";
			nodeGroupId = "ALL";
		} else {
			externalId = parameterService.getExternalId();
			nodeGroupId = parameterService.getNodeGroupId();
		}

		Map<String, DefaultParameterParser.ParameterMetaData> map = ParameterConstants.getParameterMetaData();
		DefaultParameterParser.ParameterMetaData param = map.get("initial.load.extract.thread.per.server.count");
		ParameterEditPopup popup = new ParameterEditPopup(controller, param, externalId, nodeGroupId) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onParameterChanged(TypedProperties oldParams, TypedProperties newParams, String value) {
				AbstractLoadPanel.this.onRefresh();
			}
		};
		popup.open();
	}

	@Override
	public void onUIError(Throwable ex) {
	}

	/**
	 * Always allows leaving the view, without calling exitClosure.
	 */
	@Override
	public boolean onExit(Runnable exitClosure) {
        return true;
    }

	abstract protected HorizontalLayout createInfoLayout();

	abstract protected void addExtraColumns();

	abstract protected void configureGrid();

	abstract protected void showLoadBatches(int loadId, String sourceNodeId);

	/**
	 * The returned list must accept additions, since pending rows are appended to it.
	 */
	abstract protected List<TableReloadStatus> getAllLoads();

	/**
	 * Same rule as getAllLoads: pending rows are appended to the returned list.
	 */
	abstract protected List<TableReloadStatus> getActiveLoads();

	/**
	 * The returned list must allow removal through its iterator, since duplicates are dropped in
	 * place.
	 */
	abstract protected List<TableReloadRequest> getPendingRequests();

	abstract protected LoadProgressView createLoadDetail(TableReloadStatus reloadStatus);

	/**
	 * The privilege name checked for reading and writing when showing and enabling the Cancel
	 * button.
	 */
	abstract protected String getPrivilege();


	/**
	 * Passed to the wizard model as its from-outgoing flag each time Load Data is clicked.
	 */
	abstract protected boolean isAllTablesLoad();

	/**
	 * Carries results from the background data phase to the UI phase.
	 */
	class RefreshData {
		protected List<TableReloadStatus> loads;

		protected int activeLoadCount;

		protected int maxLoadCount;

		protected Map<String, Set<String>> disabledChannelsMap;

		public RefreshData(List<TableReloadStatus> loads, int activeLoadCount, int maxLoadCount,
				Map<String, Set<String>> disabledChannelsMap) {
			this.loads = loads;
			this.activeLoadCount = activeLoadCount;
			this.maxLoadCount = maxLoadCount;
			this.disabledChannelsMap = disabledChannelsMap;
		}

		public List<TableReloadStatus> getLoads() {
			return loads;
		}

		public int getActiveLoadCount() {
			return activeLoadCount;
		}

		public int getMaxLoadCount() {
			return maxLoadCount;
		}

		public Map<String, Set<String>> getDisabledChannelsMap() {
			return disabledChannelsMap;
		}
	}

	/**
	 * Grid row for a reload request that has no load id yet. Trigger and router ids are stored
	 * with it so the request can be rebuilt for cancellation.
	 */
	class PendingLoadStatus extends TableReloadStatus {
		protected String triggerId;

		protected String routerId;

		/**
		 * Uses the inherited source, target and start time fields; start time holds the request's
		 * create time copied in onBackgroundDataRefresh.
		 */
		public TableReloadRequest toReloadRequest() {
			TableReloadRequest request = new TableReloadRequest();
			request.setSourceNodeId(sourceNodeId);
			request.setTargetNodeId(targetNodeId);
			request.setTriggerId(triggerId);
			request.setRouterId(routerId);
			request.setCreateTime(startTime);
			return request;
		}

		public String getTriggerId() {
			return triggerId;
		}

		public void setTriggerId(String triggerId) {
			this.triggerId = triggerId;
		}

		public String getRouterId() {
			return routerId;
		}

		public void setRouterId(String routerId) {
			this.routerId = routerId;
		}
	}

	/**
	 * Lists each blocking channel with the loads it holds up. An Enable button asks for
	 * confirmation, enables and saves the channel, then drops its row, and the dialog closes after
	 * the last one.
	 */
	protected class DisabledChannelsDialog extends ResizableDialog {
		private static final long serialVersionUID = 1L;

		/**
		 * Entry set of the panel's disabledChannelsMap as it was when the dialog opened; later
		 * refreshes replace the field but not this set.
		 */
		private Set<Map.Entry<String, Set<String>>> entries;

		public DisabledChannelsDialog() {
			super(controller.getMessage("Disabled Channels"));
			setHeight("650px");
			setWidth("950px");

			Grid<Map.Entry<String, Set<String>>> disabledChannelsGrid = new Grid<>();
			disabledChannelsGrid.setHeight("200px");
			disabledChannelsGrid.getStyle().set("margin", "16px 0");

			disabledChannelsGrid.addColumn(
					(ValueProvider & Serializable) entry -> ((Map.Entry<?, ?>) entry).getKey())
					.setHeader(controller.getMessage("Channel Id")).setWidth("380px");
			disabledChannelsGrid
					.addColumn((ValueProvider & Serializable) entry -> String
							.join(", ", (Iterable) ((Map.Entry<?, ?>) entry).getValue()))
					.setHeader(controller.getMessage("Load Id(s)")).setWidth("380px");
			disabledChannelsGrid.addComponentColumn((ValueProvider & Serializable) item -> {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
				Button enableButton = new Button(controller.getMessage("Enable"),
						(ComponentEventListener & Serializable) event ->
						{
							final String channelId = (String) entry.getKey();
							// Escape is turned off while the confirmation is open and turned back
							// on when it is answered, unless the dialog closes.
							DisabledChannelsDialog.this.enableEscapeShortcut(false);
							new ConfirmDialog(
									controller.getMessage("Enable '%s' Channel",
											channelId),
									controller.getMessage(
											"Are you sure you want to enable the '%s' channel?",
											channelId),
									controller.getMessage("Yes"),
									(ComponentEventListener & Serializable) confirmEvent ->
									{
										IConfigurationService configService = controller
												.getSymmetricEngine().getConfigurationService();
										Channel channel = configService.getChannel(channelId);
										if (channel != null) {
											channel.setEnabled(true);
											configService.saveChannel(channel, false);
										}
										// The entry is removed even when the channel no longer
										// exists in configuration.
										entries.remove(entry);
										if (entries.isEmpty()) {
											close();
										} else {
											DisabledChannelsDialog.this.enableEscapeShortcut(true);
											disabledChannelsGrid.setItems(entries);
										}
									},
									controller.getMessage("No"),
									(ComponentEventListener & Serializable) cancelEvent -> DisabledChannelsDialog.this
											.enableEscapeShortcut(true)).open();
						});
				enableButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
				return enableButton;
			});

			entries = disabledChannelsMap.entrySet();
			disabledChannelsGrid.setItems(entries);

			addComponents(new Span(controller.getMessage(
					"The finalize step of a load waits for change data capture to catch up, so data integrity is established.  Then, it can apply deferred indexes and constraints to tables, which will finish the load.  The following channels need to be enabled for the load to finish.")),
					disabledChannelsGrid);
			innerContent.expand(disabledChannelsGrid);
			innerContent.getStyle().set("margin", "0");

			Button okButton = new Button(controller.getMessage("OK"),
					new CloseButtonListener(this));
			buildButtonFooter(okButton);
		}
	}

	protected void cancelLoad(TableReloadStatus status) {
		// Records a console event with this node's id and the load id, then hands the cancel to
		// the pro console service.
		Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
		String userId = controller.getConsoleUser().getUserId();
		controller.getConsoleEventService()
				.addEvent(new ConsoleEvent(userId, "Cancel load", identity.getNodeId(),
						status.getSourceNodeId(), status.getTargetNodeId(),
						String.valueOf(status.getLoadId())));

		controller.getProConsoleService().cancelLoad(status);
	}
}
