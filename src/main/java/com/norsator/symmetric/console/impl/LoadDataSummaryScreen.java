/*
 * The summary screen of the load-data wizard shows the chosen source and target nodes, the table
 * scope and the before-action, and on finish turns the shared wizard model into reload work. On
 * legacy installations it only flags a reverse initial load for each source node. Otherwise it
 * maps the before-option text to create, delete or custom SQL settings and cancels unfinished full
 * loads for the targets when a full load is chosen. It then writes reload requests or per-table
 * reload events inside one SQL transaction that is committed or rolled back as a whole. Finally it
 * logs a "Send load" console event per source, closes the wizard and opens Incoming or Outgoing
 * Loads; for Outgoing Loads it also queues background runs of the initial-load jobs.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IBackgroundNoHangupService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last step of the load data wizard. The summary is built in the constructor; onFinish is where
 * reload requests or reload events are written, events are logged, and the view changes.
 */
public class LoadDataSummaryScreen extends AbstractWizardScreen4 {

	private static final long serialVersionUID = 1L;

	final Logger log = LoggerFactory.getLogger(getClass());

	public LoadDataSummaryScreen(final LoadDataWizard loadDataWizard, final ConsoleController controller,
			LoadDataWizardModel properties) {
		super(loadDataWizard, controller, "Load Data Summary", null, properties);

		// Shows a count once there is more than one node, so three targets read "3 nodes"; with
		// exactly one node its id is shown, and an empty collection would make iterator().next()
		// throw NoSuchElementException.
		String targetNodeStr = properties.getTargetNodes().size() > 1 ? properties.getTargetNodes().size() + " nodes"
				: properties.getTargetNodes().iterator().next().getNodeId();
		String sourceNodeStr = properties.getSourceNodes().size() > 1 ? properties.getSourceNodes().size() + " nodes"
				: properties.getSourceNodes().iterator().next().getNodeId();
		Label summaryItem = new Label(
				controller.getMessage("Load data from <span>%s</span> into <span>%s</span>", sourceNodeStr, targetNodeStr));
		summaryItem.setClassName("wizard_summary_item_sm");
		add(summaryItem);

		// The table text is "ALL" for a full load, "ALL tables in X channel" when a channel was
		// picked, and otherwise the number of selected tables, for example 4.
		Label summaryItemTables = new Label(controller.getMessage("Tables: <span>%s</span>", properties.getFullLoad()
				? "ALL" : properties.getChannelSelected() != null ? "ALL tables in " + properties.getChannelSelected() + " channel"
						: properties.getTablesSelected().size()));
		summaryItemTables.setClassName("wizard_summary_item_sm");
		add(summaryItemTables);

		Label summaryItemBeforeAction = new Label(
				controller.getMessage("Before action: <span>%s</span>", properties.getBeforeOption()));
		summaryItemBeforeAction.setClassName("wizard_summary_item_sm");
		add(summaryItemBeforeAction);

		// Reads the beforeOption field directly, so a null option throws here; only this exact
		// option text adds the custom SQL line.
		if (properties.beforeOption.equals("Run custom SQL for each table.")) {
			Label summaryItemBeforeActionSQL = new Label(
					controller.getMessage("Before SQL: <span>%s</span>", properties.getCustomBeforeSql()));
			summaryItemBeforeActionSQL.setClassName("wizard_summary_item_sm");
			add(summaryItemBeforeActionSQL);
		}

		// The expanded empty span takes up the remaining space below the summary labels.
		Span filler = new Span();
		addAndExpand(filler);
	}

	@Override
	public void onFinish() {
		ISymmetricEngine engine = controller.getSymmetricEngine();
		String userId = controller.getConsoleUser().getUserId();

		// Both flags start false and customSQL starts as the user's own SQL; the truncate options
		// below overwrite it, and the final values also feed the logged summary.
		boolean createFirst = false;
		boolean deleteFirst = false;
		String customSQL = properties.getCustomBeforeSql();

		Date createTime = new Date();
		// The legacy path writes no reload requests or events and opens no transaction, so the
		// flags stay false and customSQL keeps the user's value.
		if (isLegacyInstallation()) {
			for (Node sourceNode : properties.getSourceNodes()) {
				engine.getNodeService().setReverseInitialLoadEnabled(sourceNode.getNodeId(), true, true, -1L, userId);
			}
		} else {
			// Any option text not matched here leaves both flags false and keeps the user's custom
			// SQL; the "%s" in the truncate statement is later filled with each source table name
			// by String.format in insertReloadEvents.
			if (properties.getBeforeOption().equals("Create table(s) or alter them to match the source.")) {
				createFirst = true;
			} else if (properties.getBeforeOption().equals("Purge data in the table(s). (initial load delete or delete all)")) {
				deleteFirst = true;
			} else if (properties.getBeforeOption().equals("Truncate the table(s).")) {
				customSQL = "truncate table %s";
			} else if (properties.getBeforeOption().equals("Truncate the table(s) and defer constraints and indexes.")) {
				createFirst = true;
				customSQL = "truncate table %s";
			}

			ISqlTransaction transaction = null;

			// A full load cancels any unfinished full loads already queued for the target nodes
			if (properties.fullLoad) {
				Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
				for (Node target : properties.getTargetNodes()) {
					List<TableReloadStatus> statuses = engine.getDataService().getTableReloadStatusByTarget(target.getNodeId());
					for (TableReloadStatus status : statuses) {
						if (!status.isCompleted() && !status.isCancelled()) {
							TableReloadRequest reloadRequest = engine.getDataService()
									.getTableReloadRequest(status.getLoadId());
							// Only queued loads without their own reload select are cancelled, and
							// each one is logged as a console event first; this runs before the
							// transaction opens, so a later rollback does not restore these loads.
							if (StringUtils.isBlank(reloadRequest.getReloadSelect())) {
								ConsoleEvent event = new ConsoleEvent(userId, "Cancel load", identity.getNodeId(),
										status.getSourceNodeId(), status.getTargetNodeId(), String.valueOf(status.getLoadId()));
								controller.getConsoleEventService().addEvent(event);
								controller.getProConsoleService().cancelLoad(status);
							}
						}
					}
				}
			}

			try {
				transaction = controller.getSymmetricEngine().getDatabasePlatform().getSqlTemplate()
						.startSqlTransaction();
				for (Node targetNode : properties.getTargetNodes()) {

					// Collects the tables' non-empty initial load selects; a full load with none
					// of them takes the single "ALL" request path below.
					List<String> initialLoadSelects = properties.getTablesSelected().stream()
							.map(e -> e.getInitialLoadSelect())
							.filter(e -> e != null && !e.equalsIgnoreCase("")).collect(Collectors.toList());
					// One request per source and target pair covers every trigger and router, and
					// it is used whenever a channel is chosen even without a full load; for
					// example 2 sources and 3 targets give 6 requests.
					if ((properties.getFullLoad() && (initialLoadSelects == null || initialLoadSelects.size() == 0))
							|| properties.getChannelSelected() != null) {
						for (Node source : properties.getSourceNodes()) {
							TableReloadRequest request = new TableReloadRequest();
							request.setTriggerId("ALL");
							request.setRouterId("ALL");
							request.setSourceNodeId(source.getNodeId());
							request.setTargetNodeId(targetNode.getNodeId());
							request.setCreateTable(createFirst);
							request.setDeleteFirst(deleteFirst);
							request.setBeforeCustomSql(customSQL);
							request.setReloadSelect(properties.getReloadSelect());
							request.setCreateTime(createTime);
							request.setLastUpdateBy(userId);
							request.setChannelId(properties.getChannelSelected());
							engine.getDataService().insertTableReloadRequest(transaction, request);
						}
					} else {
						for (Node source : properties.getSourceNodes()) {
							List<TriggerHistory> histories = new ArrayList<>();
							// Keyed by trigger history id, so if two selected tables share an id
							// the later entry wins.
							Map<Integer, String> loadSqlMap = new HashMap<>();

							// Tables that already have a trigger history become reload events;
							// tables without one become a reload request for their trigger router,
							// and the wizard-level reload select, when set, overrides the table's
							// own initial load select in both cases.
							for (TableSelect select : properties.getTablesSelected()) {
								if (select.getTriggerHistory() != null) {
									loadSqlMap.put(select.getTriggerHistory().getTriggerHistoryId(),
											properties.getReloadSelect() != null ? properties.getReloadSelect()
													: select.getInitialLoadSelect());
									histories.add(select.getTriggerHistory());
								} else {
									TriggerRouter triggerRouter = select.getTriggerRouter();
									TableReloadRequest request = new TableReloadRequest();
									request.setTriggerId(triggerRouter.getTriggerId());
									request.setRouterId(triggerRouter.getRouterId());
									request.setSourceNodeId(source.getNodeId());
									request.setTargetNodeId(targetNode.getNodeId());
									request.setCreateTable(createFirst);
									request.setDeleteFirst(deleteFirst);
									request.setBeforeCustomSql(customSQL);
									request.setReloadSelect(properties.getReloadSelect() != null
											? properties.getReloadSelect() : select.getInitialLoadSelect());
									request.setCreateTime(createTime);
									request.setLastUpdateBy(userId);
									engine.getDataService().insertTableReloadRequest(transaction, request);
								}
							}

							// Events are written per source node, but only when at least one
							// selected table had a trigger history.
							if (histories.size() > 0) {
								insertReloadEvents(transaction, targetNode, histories, loadSqlMap, createFirst,
										deleteFirst, customSQL);
							}

						}
					}
				}
				// Committing once after all targets means every request and event either lands
				// together or, on a thrown Error or RuntimeException, is rolled back; the finally
				// block closes the transaction in both cases.
				transaction.commit();
			} catch (Error ex) {
				if (transaction != null) {
					transaction.rollback();
				}
				throw ex;
			} catch (RuntimeException ex) {
				if (transaction != null) {
					transaction.rollback();
				}
				throw ex;
			} finally {
				if (transaction != null) {
					transaction.close();
				}
			}
		}

		Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
		String targetNode = properties.getTargetNodes().size() > 1 ? properties.getTargetNodes().size() + " nodes"
				: properties.getTargetNodes().iterator().next().getNodeId();
		// Builds the event text, for example "Full Load, Tables[3], Create First[true], Delete
		// First[false], customSQL[truncate table %s]"; "ALL" appears only when no table list is
		// set.
		StringBuilder value = new StringBuilder(properties.getFullLoad().booleanValue() ? "Full Load" : "Partial Load")
				.append(", Tables[")
				.append(properties.getTablesSelected() == null ? "ALL" : properties.getTablesSelected().size())
				.append("], Create First[").append(createFirst).append("], Delete First[").append(deleteFirst)
				.append("], customSQL[").append(customSQL).append("]");

		for (Node source : properties.getSourceNodes()) {
			controller.getConsoleEventService()
					.addEvent(new ConsoleEvent(userId, "Send load", identity.getNodeId(), source.getNodeId(),
							targetNode, value.toString()));
		}

		this.getWizard().close();
		// Only a single target equal to the local identity node counts as an incoming load; any
		// other target set opens Outgoing Loads.
		if (properties.getTargetNodes().size() == 1 && properties.getTargetNodes().get(0).equals(identity)) {
			controller.goToView(controller.getMessage("Manage"),
					controller.getMessage("Incoming Loads"), "dataLoadWizard");
		} else {
			ConsoleView manageScreen = (ConsoleView) controller.goToView(controller.getMessage("Manage"),
					controller.getMessage("Outgoing Loads"), "dataLoadWizard");
			// Kick off the initial load jobs in the background and refresh the outgoing loads view afterwards
			engine.getExtensionService().getExtensionPoint(IBackgroundNoHangupService.class)
					.queueWork(new BackgroundRefreshListener() {
						@Override
						public void onUIError(Throwable ex) {
						}

						// The queue job runs before the extract job, and only the queue job's
						// outcome is returned, so the view refreshes only if that job was actually
						// invoked.
						public Boolean runInitialLoadJobs(ISymmetricEngine engine) {
							boolean ranInitialLoadQueueJob = runJob(engine, "Initial Load Queue");
							runJob(engine, "Initial Load Extract");
							return ranInitialLoadQueueJob;
						}

						public void refreshOutgoingLoads(Boolean ranInitialLoadQueueJob) {
							if (ranInitialLoadQueueJob) {
								manageScreen.onRefresh(controller.getMessage("Outgoing Loads"), "dataLoadWizard");
							}
						}

						@Override
						public void onBackgroundUIRefresh(Object result) {
							// The result is the Boolean produced by onBackgroundDataRefresh, which
							// is run first.
							refreshOutgoingLoads((Boolean) result);
						}

						@Override
						public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
							return runInitialLoadJobs(engine);
						}
					}, controller);
		}
	}

	/**
	 * For each trigger history, and for each trigger router found for it on the target, writes a
	 * create event if requested, then one SQL event (custom SQL takes priority over delete-first),
	 * then the reload event, all inside the caller's transaction so they commit or roll back with
	 * the rest. Foreign-key sorting is turned off only when tables are created first and the
	 * parameter that defers constraint creation is true.
	 */
	protected void insertReloadEvents(ISqlTransaction transaction, Node targetNode,
			List<TriggerHistory> triggerHistories, Map<Integer, String> loadSqlMap, boolean createFirst,
			boolean deleteFirst, String customSQL) {
		ISymmetricEngine engine = controller.getSymmetricEngine();

		ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
		IDataService dataService = engine.getDataService();
		IParameterService parameterService = engine.getParameterService();

		boolean sortByFk = !createFirst || !parameterService.is("initial.load.defer.create.constraints", false);

		Map<Integer, List<TriggerRouter>> triggerRoutersByHistoryId = triggerRouterService
				.fillTriggerRoutersByHistIdAndSortHist(parameterService.getNodeGroupId(),
						targetNode.getNodeGroupId(), targetNode.getExternalId(), triggerHistories, sortByFk);
		String createBy = controller.getConsoleUser().getUserId();

		for (TriggerHistory triggerHistory : triggerHistories) {
			List<TriggerRouter> triggerRouters = triggerRoutersByHistoryId.get(triggerHistory.getTriggerHistoryId());
			for (TriggerRouter triggerRouter : triggerRouters) {
				String reloadChannelId = triggerRouter.getTrigger().getReloadChannelId();
				if (createFirst) {
					dataService.insertCreateEvent(transaction, targetNode, triggerHistory, reloadChannelId, false, -1L,
							createBy, false, false, false);
				}
				if (StringUtils.isNotBlank(customSQL)) {
					// Fills the table name into the SQL, so "truncate table %s" for table ITEM
					// becomes "truncate table ITEM".
					String sql = String.format(customSQL, triggerHistory.getSourceTableName());
					dataService.insertSqlEvent(transaction, triggerHistory, reloadChannelId, targetNode, sql, false, -1L,
							createBy);
				} else if (deleteFirst) {
					// The delete statement comes from the initial.load.delete.first.sql parameter
					// and is formatted the same way.
					String sql = parameterService.getString("initial.load.delete.first.sql");
					sql = String.format(sql, triggerHistory.getSourceTableName());
					dataService.insertSqlEvent(transaction, triggerHistory, reloadChannelId, targetNode, sql, false, -1L,
							createBy);
				}
				// The load SQL is null when no entry was put for this history id.
				String loadSql = loadSqlMap.get(triggerHistory.getTriggerHistoryId());
				dataService.insertReloadEvent(transaction, targetNode, triggerRouter, triggerHistory, loadSql, false, -1L,
						createBy, AbstractBatch.Status.NE, 0L);
			}
		}
	}

	/**
	 * Invokes the job only when it is not already running and its cluster lock is not held; a
	 * console event is logged and true returned only when the invoke call reports success.
	 */
	protected boolean runJob(ISymmetricEngine engine, String jobName) {
		IJob job = engine.getJobManager().getJob(jobName);
		if (!job.isRunning() && !engine.getClusterService().isLocked(jobName)) {
			boolean isInvoked = job.invoke(true);
			if (isInvoked) {
				String nodeId = engine.getNodeId();
				controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
						"Run Job Now", nodeId, nodeId, null, jobName));
				return true;
			}
		}
		return false;
	}

	/**
	 * Finish and Previous are always shown and enabled, and finish() always returns true; the
	 * actual work happens in onFinish.
	 */
	@Override
	public boolean isFinishVisible() {
		return true;
	}

	@Override
	public boolean isFinishEnabled() {
		return true;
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
	public boolean finish() {
		return true;
	}
}
