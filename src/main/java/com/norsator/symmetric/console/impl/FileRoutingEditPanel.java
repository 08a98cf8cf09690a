/*
 * Shows the file routings, meaning the links between file captures and routers, in a searchable
 * console grid. Its new, edit, delete and auto-create actions are gated by file sync state and by
 * the user's privileges. The warning bar and its helper are built in buildMainTab and then read by
 * the enable checks, updateDisplaySpan and addButtonsLeft. The nested dialog is a two-step wizard.
 * Step one picks file captures or routers into selectedItems. Next swaps in a second screen and
 * rebinds Select All/None to it, and Save invokes that screen, refreshes this panel and closes.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.MultiSelectionEvent;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class FileRoutingEditPanel extends AbstractGridPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned only in buildMainTab, yet isDeleteEnabled, isNewEnabled, isEditEnabled,
	 * addButtonsLeft and updateDisplaySpan all dereference it, so they depend on buildMainTab
	 * having run first.
	 */
	private FileSyncUiHelper routingHelper;
	/**
	 * Inserted into the tab only for users with read privilege on "File Sync Control", but
	 * updateDisplaySpan still updates its visibility for every user.
	 */
	private HorizontalLayout routingLayout;

	public FileRoutingEditPanel(ConsoleController controller) {
		super("File routing will link file capture and routers", controller);
	}

	@Override
	protected Component buildMainTab() {
		// The cast assumes the base class builds its main tab as a VerticalLayout, and it throws
		// ClassCastException otherwise.
		VerticalLayout layout = (VerticalLayout) super.buildMainTab();
		routingHelper = new FileSyncUiHelper(controller);
		routingLayout = routingHelper.createFileSyncWarning();
		// Write privilege decides whether the warning bar's controls can be used, and the separate
		// read check below decides whether the bar is shown at all.
		if (controller.getConsoleUser().hasPrivilegeWrite("File Sync Control")) {
			routingLayout.setEnabled(true);
		} else {
			routingLayout.setEnabled(false);
		}
		if (controller.getConsoleUser().hasPrivilegeRead("File Sync Control")){
			// Index 1 puts the warning right after the base tab's first child.
			layout.addComponentAtIndex(1, routingLayout);
		}
		return layout;
	}

	@Override
	public String getNewTitle() {
		return "New File Router";
	}

	@Override
	public String getEditTitle() {
		return "Edit '%s' File Routing";
	}

	@Override
	public String getTitleKey() {
		return "File Routing";
	}

	/**
	 * Joins the trigger and router toString values with a colon, using an empty side for null, so
	 * a route with no trigger and router R gives ":" followed by R's text.
	 */
	protected String toRouteKey(FileTriggerRouter item) {
		FileTrigger fileTrigger = item.getFileTrigger();
		Router router = item.getRouter();
		return ((fileTrigger != null ? fileTrigger.toString() : "") + ":"
				+ (router != null ? router.toString() : ""));
	}

	@Override
	protected boolean isDeleteEnabled(StringBuilder tooltip) {
		// With nothing selected this returns false without a tooltip. Otherwise it needs file sync
		// enabled plus write privilege, and on refusal it names the role, or "unknown" when the
		// role is null.
		if(! grid.getSelectedItems().isEmpty()) {
			if (routingHelper.isFileSyncEnabled()
					&& controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
				return true;
			} else {
				String consoleRoleId = "unknown";
				if (controller.getConsoleUser().getRole() != null) {
					consoleRoleId = controller.getConsoleUser().getRole();
				}
				tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	protected boolean isNewEnabled(StringBuilder tooltip) {
		// Unlike delete, this does not look at the grid selection.
		if(routingHelper.isFileSyncEnabled() && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
			return true;
		} else {
			String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
		}
	}

	@Override
	protected boolean isEditEnabled(StringBuilder tooltip) {
		// Uses the same conditions as isNewEnabled, with no selection check.
		if(routingHelper.isFileSyncEnabled() && controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Files")) {
			return true;
		} else {
			String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
		}
	}

	@Override
	protected boolean gridCanBeModified() {
		// Read privilege on any one of the three file privileges is enough.
		if (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Files") ||
			controller.getConsoleUser().hasPrivilegeRead("File Sync Control") ||
			controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
			return true;
		}
		return false;
	}

	@Override
	protected AbstractEditForm<FileTriggerRouter> createForm(boolean newItemFlag, boolean deleteFlag) {
		// The form receives the grid's current selection along with both flags.
		return new FileTriggerRouterForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
	}

	@Override
	protected void initGrid() {
		// A bean-typed grid creates one column per property, and those are the keys that
		// hideColumns and getVisibleGridColumns refer to.
		grid = new Grid<FileTriggerRouter>(FileTriggerRouter.class);
	}

	@Override
	protected void fillGrid(Grid grid) {
		IFileSyncService fileSyncService = controller.getSymmetricEngine().getFileSyncService();
		// With a non-blank search, the list is emptied and refilled with matches. With a blank
		// search it is replaced by the full service list.
		if (itemList != null) {
			itemList.clear();
		}
		String searchValue = searchField.getValue();
		if (!StringUtils.isBlank(searchValue)) {
			List<FileTriggerRouter> allFileTriggerRouters = fileSyncService
					.getFileTriggerRouters(true);
			for (FileTriggerRouter fileTriggerRouter : allFileTriggerRouters) {
				// A row is skipped only when isFilteredOut is true for all four fields, so a
				// single field passing keeps it.
				if (CommonUiUtils.isFilteredOut(fileTriggerRouter.getTriggerId(), searchValue) &&
					CommonUiUtils.isFilteredOut(fileTriggerRouter.getRouterId(), searchValue) &&
					CommonUiUtils.isFilteredOut(fileTriggerRouter.getFileTrigger().getBaseDir(), searchValue) &&
					CommonUiUtils.isFilteredOut(fileTriggerRouter.getTargetBaseDir(), searchValue)) {
					continue;
				}
				itemList.add(fileTriggerRouter);
			}
		} else {
			itemList = fileSyncService.getFileTriggerRouters(true);
		}
		updateItems(itemList);
	}

	@Override
	protected Map<String, String> getVisibleGridColumns() {
		// LinkedHashMap keeps the put order, and the nested paths such as fileTrigger.triggerId
		// reach into the row's trigger and router.
		Map<String, String> visible = new LinkedHashMap<>();
		visible.put("fileTrigger.triggerId", "CaptureID");
		visible.put("router.routerId", "RouterID");
		visible.put("fileTrigger.baseDir", "Source Base Dir");
		visible.put("targetBaseDir", "Target Base Dir");
		visible.put("conflictStrategyString", "Conflict Strategy");
		visible.put("initialLoadEnabled", "Initial Load Enabled");
		visible.put("enabled", "Enabled");
		return visible;
	}

	@Override
	protected void updateDisplaySpan() {
		// After the base refresh, the file sync warning's visibility is recomputed.
		super.updateDisplaySpan();
		routingHelper.updateWarningVisibility(routingLayout);
	}

	@Override
	protected void addButtonsLeft(FlexLayout buttonLayout) {
		Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
		autoCreateButton.getStyle().set("margin", "4px");

		autoCreateButton.addClickListener((ClickEvent<Button> event) -> {
			openAutoCreateDialog(event);
		});
		// Enabling needs write privilege and showing needs read privilege, and both need file sync
		// enabled. A reader without write sees a disabled button whose title names their role.
		if (routingHelper.isFileSyncEnabled()
				&& controller.getConsoleUser().hasPrivilegeWrite("Auto Create Files")) {
			autoCreateButton.setEnabled(true);
		} else {
			autoCreateButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
			autoCreateButton.setEnabled(false);
		}

		if (routingHelper.isFileSyncEnabled()
				&& controller.getConsoleUser().hasPrivilegeRead("Auto Create Files")) {
			buttonLayout.add(autoCreateButton);
		}
	}

	@Override
	protected String getKeyColumn() {
		return "fileTrigger.triggerId";
	}

	@Override
	protected String[] getFilterColumns() {
		// These are the same four fields that fillGrid matches against the search text.
		return new String[] { "fileTrigger.triggerId", "router.routerId", "fileTrigger.baseDir",
				"targetBaseDir" };
	}

	@Override
	protected void hideColumns() {
		// Drops the audit columns that the bean grid generates on its own.
		grid.getColumnByKey("lastUpdateTime").setVisible(false);
		grid.getColumnByKey("lastUpdateBy").setVisible(false);
		grid.getColumnByKey("createTime").setVisible(false);
	}

	@Override
	public String getDocAnchor() {
		return "/doc/html/user-guide.html#_file_routing";
	}

	@Override
	protected String getId(IModelObject item) {
		// The id combines trigger and router, so two rows that share a trigger id still get
		// distinct ids.
		return toRouteKey((FileTriggerRouter) item);
	}

	private void openAutoCreateDialog(ClickEvent<Button> event) {
		// A new dialog is built on every click, so no wizard state carries over between openings.
		FileRoutingAutoCreateDialog autoCreateWindow = new FileRoutingAutoCreateDialog();
		autoCreateWindow.showAtSize(0.6);
	}

	/**
	 * Two-step wizard in which step one chooses file captures or routers and step two links them
	 * through a separate screen.
	 */
	class FileRoutingAutoCreateDialog extends ResizableDialog {

		private static final long serialVersionUID = 1L;

		/**
		 * Replaced by rebuildGrid on each rebuild, and its column lambdas cast every row to the
		 * type loaded in that same branch.
		 */
		Grid<Object> itemGrid;
		/**
		 * Holds the step-one choice, which is all FileTrigger or all Router depending on the radio
		 * value. onNextClicked casts every entry to that type.
		 */
		Set<Object> selectedItems = new HashSet<Object>();

		TextField searchField;
		RadioButtonGroup<String> entryTypeGroup;

		VerticalLayout gridContainer;
		Button selectAllButton;
		Button selectNoneButton;
		Button nextButton = new Button("Next");
		Button previousButton = new Button("Previous");
		Button saveButton = new Button("Save");
		public static final String FILE_CAPTURE_LABEL = "File Capture";
		public static final String ROUTERS_LABEL = "Routers";
		Span statusText = new Span();

		/**
		 * Listeners and registrations are kept so the Select All/None handlers can be swapped
		 * between steps. Each swap removes the old registration first, or both handlers would
		 * fire.
		 */
		ComponentEventListener<ClickEvent<Button>> selectNoneListener;
		Registration selectNoneRegistration;
		ComponentEventListener<ClickEvent<Button>> selectAllListener;
		Registration selectAllRegistration;

		public FileRoutingAutoCreateDialog() {
			super("Auto Create File Routing");

			// gridContainer must exist before rebuildGrid, which puts the grid into it.
			gridContainer = new VerticalLayout();
			gridContainer.setSizeFull();
			gridContainer.getStyle().set("padding", "16px 0");
			innerContent.getStyle().set("margin", "16px 0 0 0");
			// statusText is added first, so it sits above the options and the grid.
			innerContent.add(statusText);

			entryTypeGroup = new RadioButtonGroup<>();
			entryTypeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
			entryTypeGroup.setItems(FILE_CAPTURE_LABEL, ROUTERS_LABEL);
			entryTypeGroup.setValue(FILE_CAPTURE_LABEL);
			// The listener is registered after setValue, so the initial value does not trigger a
			// rebuild.
			entryTypeGroup.addValueChangeListener(event -> onEntryTypeChanged(event));

			searchField = ButtonFactory.createSearchField();
			searchField.addValueChangeListener(event -> onSearchChanged(event));

			selectAllButton = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
			selectAllListener = event -> onSelectAllClicked(event);
			selectAllRegistration = selectAllButton.addClickListener(selectAllListener);

			List<Component> leftComponentList = new ArrayList<>();
			leftComponentList.add(selectAllButton);

			selectNoneButton = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
			selectNoneListener = event -> onClearSelectionClicked(event);
			selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
			leftComponentList.add(selectNoneButton);

			// This is the step-one starting state: Previous is disabled and Save is hidden until
			// Next is pressed.
			previousButton.setEnabled(false);
			saveButton.setVisible(false);

			nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

			// rebuildGrid reads entryTypeGroup's value and writes statusText and nextButton, so
			// all three must already exist here.
			rebuildGrid();

			nextButton.addClickListener(event -> onNextClicked(event));
			previousButton.addClickListener(event -> onPreviousClicked(event));
			saveButton.addClickListener(event -> onSaveClicked(event));

			Button cancelButton = new Button("Cancel");
			cancelButton.addClickListener(event -> onCancelClicked(event));

			HorizontalLayout upperLayout = new HorizontalLayout(entryTypeGroup);
			// The empty expanding span pushes the search field to the right edge.
			upperLayout.addAndExpand(new Span());
			upperLayout.add(searchField);
			upperLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

			innerContent.add(upperLayout, gridContainer);
			innerContent.expand(gridContainer);

			buildButtonFooter(leftComponentList, cancelButton, previousButton, nextButton,
					saveButton);
		}

		protected void updateNextButton() {
			// Next is enabled only when step one has a selection. Making it visible again also
			// undoes the hiding done in step two.
			nextButton.setEnabled(!selectedItems.isEmpty());
			nextButton.setVisible(true);
		}

		public void setSaveEnabled(boolean enabled) {
			saveButton.setEnabled(enabled);
		}

		@SuppressWarnings("unchecked")
		protected void rebuildGrid() {
			// The selection is cleared on each rebuild, so switching the radio type or going back
			// discards earlier picks.
			selectedItems.clear();
			itemGrid = new Grid<>();
			itemGrid.setHeightFull();
			itemGrid.setWidthFull();
			itemGrid.setSelectionMode(Grid.SelectionMode.MULTI);
			itemGrid.addItemClickListener(event -> onItemClicked(event));
			((GridMultiSelectionModel<Object>) itemGrid.getSelectionModel())
					.addMultiSelectionListener(this::onSelectionChanged);

			ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
			IFileSyncService fileSyncService = symmetricEngine.getFileSyncService();
			if (entryTypeGroup.getValue().equals(FILE_CAPTURE_LABEL)) {
				statusText.setText(
						"Please choose the File Capture for which you would like to link Routers.");
				itemGrid.addColumn(e -> ((FileTrigger) e).getTriggerId())
						.setHeader(controller.getMessage("Identifier"));
				List<FileTrigger> allTriggers = fileSyncService.getFileTriggers();
				// The grid is Grid<Object>, so a trigger list and a router list can be swapped
				// into the same field.
				itemGrid.setItems(allTriggers.toArray());
				for (FileTrigger trigger : allTriggers) {
					for (Object item : selectedItems) {
						if (item instanceof FileTrigger
								&& (((FileTrigger) item).getTriggerId().equals(trigger.getTriggerId()))) {
							itemGrid.select(trigger);
						}
					}
				}
			} else {
				statusText.setText(
						"Please choose the Routers for which you would like to link File Capture.");
				itemGrid.addColumn(e -> ((Router) e).getRouterId())
						.setHeader(controller.getMessage("Router Id"));
				List<FileTriggerRouter> allFileTriggerRouters = fileSyncService
						.getFileTriggerRouters(false);
				ITriggerRouterService triggerRouterService = symmetricEngine
						.getTriggerRouterService();
				List<Router> allRouters = triggerRouterService.getRouters();
				itemGrid.setItems(allRouters.toArray());
				for (Router router : allRouters) {
					if (!selectedItems.isEmpty()) {
						for (Object item : selectedItems) {
							if (item instanceof Router
									&& (((Router) item).getRouterId().equals(router.getRouterId()))) {
								itemGrid.select(router);
							}
						}
					} else {
						// preselect routers that are already used by a file routing
						for (FileTriggerRouter triggerRouter : allFileTriggerRouters) {
							if (triggerRouter.getRouterId().equals(router.getRouterId())) {
								itemGrid.select(router);
								selectedItems.add(router);
							}
						}
					}
				}
			}
			// The container holds exactly one child, and onSaveClicked reads it at index 0.
			gridContainer.removeAll();
			gridContainer.add(itemGrid);
			// After a rebuild, Next is enabled only if routers were preselected.
			updateNextButton();
		}

		private void onSelectionChanged(MultiSelectionEvent<Grid<Object>, Object> event) {
			// Only user-made changes update selectedItems. Code-driven selections are tracked by
			// their callers.
			if (event.isFromClient()) {
				selectedItems.addAll(event.getAddedSelection());
				selectedItems.removeAll(event.getRemovedSelection());
			}
			updateNextButton();
		}

		private void onItemClicked(ItemClickEvent<Object> event) {
			// A click on a row cell makes that row the only selection. For example, with A and B
			// checked, clicking C's cell leaves just C. The set is pruned by hand because
			// deselectAll is not a client event.
			if (event.getColumn() != null) {
				selectedItems.removeAll(itemGrid.getSelectedItems());
				itemGrid.deselectAll();
				itemGrid.select(event.getItem());
				selectedItems.add(event.getItem());
			}
			updateNextButton();
		}

		private void onCancelClicked(ClickEvent<Button> event) {
			close();
		}

		private void onSaveClicked(ClickEvent<Button> event) {
			((Callback) gridContainer.getComponentAt(0)).invoke(null);
			// Refreshes the outer panel so that new routings appear before the dialog closes.
			FileRoutingEditPanel.this.onRefresh();
			close();
		}

		private void onPreviousClicked(ClickEvent<Button> event) {
			// swap the select all/none buttons back to acting on the first page's grid
			selectNoneRegistration.remove();
			selectAllRegistration.remove();
			selectAllListener = (e) -> onSelectAllClicked(e);
			selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
			selectNoneListener = (e) -> onClearSelectionClicked(e);
			selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
			previousButton.setEnabled(false);
			nextButton.setVisible(true);
			saveButton.setVisible(false);
			entryTypeGroup.setVisible(true);
			searchField.setVisible(true);
			// Rebuilding clears selectedItems, so step one starts over with only any preselection.
			rebuildGrid();
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		private void onNextClicked(ClickEvent<Button> event) {
			// The radio and search field are hidden for step two, so the type that selectedItems
			// was built for cannot change until Previous.
			String entryOption = entryTypeGroup.getValue();
			previousButton.setEnabled(true);
			nextButton.setVisible(false);
			saveButton.setVisible(true);
			entryTypeGroup.setVisible(false);
			searchField.setVisible(false);
			if (entryOption.equals(FILE_CAPTURE_LABEL)) {
				List<FileTrigger> triggers = new ArrayList<>();
				// Each cast holds because rebuildGrid clears selectedItems whenever the radio
				// value changes.
				for (Object fileTrigger : selectedItems) {
					triggers.add((FileTrigger) fileTrigger);
				}
				statusText.setText(
						"Now, choose the Routers you would like to link your File Capture to.");
				gridContainer.removeAll();
				FileTriggerRouterPanel screen = new FileTriggerRouterPanel(controller, this, triggers);
				gridContainer.add(screen);
				// Select All/None are rebound to act on the step-two screen instead of the
				// step-one grid.
				selectAllRegistration.remove();
				selectAllListener = (clickEvent) -> onRoutersSelectAll(screen, clickEvent);
				selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
				selectNoneRegistration.remove();
				selectNoneListener = (clickEvent) -> onRoutersClearSelection(screen, clickEvent);
				selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
			} else {
				List<Router> routers = new ArrayList<>();
				for (Object router : selectedItems) {
					routers.add((Router) router);
				}
				statusText.setText(
						"Now, choose the File Capture you would like to link your Routers to.");
				gridContainer.removeAll();
				ChooseFileCaptureByRouterScreen screen = new ChooseFileCaptureByRouterScreen(controller,
						this, routers);
				gridContainer.add(screen);
				selectAllRegistration.remove();
				selectAllListener = (clickEvent) -> onFileCapturesSelectAll(screen, clickEvent);
				selectAllRegistration = selectAllButton.addClickListener(selectAllListener);
				selectNoneRegistration.remove();
				selectNoneListener = (clickEvent) -> onFileCapturesSelectNone(screen, clickEvent);
				selectNoneRegistration = selectNoneButton.addClickListener(selectNoneListener);
			}
		}

		/**
		 * Next stays hidden throughout step two, where Save is the way forward.
		 */
		private void onFileCapturesSelectNone(ChooseFileCaptureByRouterScreen screen, ClickEvent<Button> event) {
			screen.clearSelection();
			nextButton.setVisible(false);
		}

		private void onFileCapturesSelectAll(ChooseFileCaptureByRouterScreen screen, ClickEvent<Button> event) {
			screen.selectAll();
			nextButton.setVisible(false);
		}

		/**
		 * Mirrors the file-capture handlers, clearing the router screen and keeping Next hidden.
		 */
		private void onRoutersClearSelection(FileTriggerRouterPanel screen, ClickEvent<Button> event) {
			screen.clearSelection();
			nextButton.setVisible(
					false);
		}

		private void onRoutersSelectAll(FileTriggerRouterPanel screen, ClickEvent<Button> event) {
			screen.selectAll();
			nextButton.setVisible(
					false);
		}

		private void onClearSelectionClicked(ClickEvent<Button> event) {
			// Cleared before the grid, so the selection listener enables Next from the new state.
			selectedItems.clear();
			itemGrid.deselectAll();
		}

		private void onSelectAllClicked(ClickEvent<Button> event) {
			// Selected items are added to selectedItems by hand, because select() here does not
			// reach onSelectionChanged as a client event. Each is added before it is selected, so
			// the listener's updateNextButton sees it.
			List<Object> items = itemGrid.getDataProvider().fetch(new Query<>())
					.collect(Collectors.toList());
			for (Object item : items) {
				selectedItems.add(item);
				itemGrid.select(item);
			}
		}

		private void onSearchChanged(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
			// Items are loaded again from the services on every change, and a blank search shows
			// them all.
			List<Object> itemList = new ArrayList<>();
			String searchValue = searchField.getValue();
			if (entryTypeGroup.getValue().equals(FILE_CAPTURE_LABEL)) {
				List<FileTrigger> allTriggers = controller.getSymmetricEngine().getFileSyncService()
						.getFileTriggers();
				if (StringUtils.isNotBlank(searchValue)) {
					for (FileTrigger trigger : allTriggers) {
						if (!CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue)) {
							itemList.add(trigger);
						}
					}
				} else {
					itemList.addAll(allTriggers);
				}
			} else {
				List<Router> allRouters = controller.getSymmetricEngine().getTriggerRouterService()
						.getRouters();
				if (StringUtils.isNotBlank(searchValue)) {
					for (Router router : allRouters) {
						if (!CommonUiUtils.isFilteredOut(router.getRouterId(), searchValue)) {
							itemList.add(router);
						}
					}
				} else {
					itemList.addAll(allRouters);
				}
			}
			// selectedItems is left as it is, so picks hidden by the filter still count toward
			// enabling Next.
			itemGrid.setItems(itemList);
			for (Object item : selectedItems) {
				// contains compares with equals, and any picked item that is in the new list is
				// selected again.
				if (itemList.contains(item)) {
					itemGrid.select(item);
				}
			}
		}

		private void onEntryTypeChanged(
				AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> event) {
			// Switching type loads the full list of the other type and drops the current
			// selection, without applying the search text.
			rebuildGrid();
		}
	}
}
