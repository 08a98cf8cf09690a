/*
 * Shows progress while the sync triggers job sets up table change capture before a data load. The
 * elapsed time is counted from the lock time if one is given, otherwise from when the screen was
 * built. updateSyncTriggersProgress can be called repeatedly to move the progress bar inside a UI
 * access block. Once the synced count reaches the total it reports completion and enables Next,
 * which leads to node selection.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.vaadin.ui.common.Label;

public class TableSetupInProgressScreen extends AbstractWizardScreen4 {

	private static final long serialVersionUID = 1L;

	private long startTime;

	private Label statusLabel;
	private Label detailLabel;
	private ProgressBar progressBar;
	private HorizontalLayout progressRow;
	
	private boolean lastEnabled = true;

	public TableSetupInProgressScreen(final LoadDataWizard loadDataWizard, final ConsoleController controller, LoadDataWizardModel properties, Date lockTime) {
		super(loadDataWizard, controller, null, null, properties);
		Map<String, Date> triggerHistMap = new HashMap<String, Date>();
		for (TriggerHistory hist : controller.getSymmetricEngine().getTriggerRouterService().getActiveTriggerHistories()) {
			if (!hist.getTriggerId().startsWith(controller.getSymmetricEngine().getParameterService().getTablePrefix())) {
				triggerHistMap.put(hist.getTriggerId(), hist.getCreateTime());
			}
		}

		loadDataWizard.setHeaderTitle("Capture Setup in Progress");
		
		VerticalLayout content = new VerticalLayout();
		content.setWidthFull();
		content.setMargin(false);
		content.getThemeList().remove("padding");
		this.addAndExpand(content);
		
		VerticalLayout warn = new VerticalLayout();
		warn.setMargin(false);
		warn.setWidthFull();
		warn.setPadding(false);
		
		// Elapsed-time messages are measured from this start time.
		startTime = lockTime != null ? lockTime.getTime() : System.currentTimeMillis();
		
		statusLabel = new Label();		
		detailLabel = new Label();
		progressBar = new ProgressBar();
		progressBar.setWidth("300px");
		progressRow = new HorizontalLayout(detailLabel, progressBar);
		progressRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		
		// With triggers still to sync, progress is shown straight away; otherwise only the
		// elapsed-time message appears and the progress row stays hidden until the first update.
		int triggersToSyncCount = controller.getTriggersToSyncCount();
		if (triggersToSyncCount > 0) {
			updateSyncTriggersProgress(controller.getTriggersSyncedCount(), triggersToSyncCount);
		} else {
			showElapsedTime();
			progressRow.setVisible(false);
		}		
		warn.add(statusLabel, progressRow);		
		content.add(warn);		
	}

	public void updateSyncTriggersProgress(int stepNumber, int totalSteps) {
		// The update runs through a UI access call, falling back to the current UI when this
		// screen is not attached; the intersection cast makes the lambda serializable.
		ButtonFactory.securelyAccessUI(getUI().orElse(UI.getCurrent()), (Command & Serializable) () -> {
			// Progress stays below 100% until all triggers are synced
			float value = Math.min(((float) stepNumber)/((float) totalSteps), .99f);
			// For example 50 of 100 shows "50%", 199 of 200 is capped at 99%, and only 100 of 100
			// or more sets 100%, shows the completion text and enables Next.
			if (stepNumber >= totalSteps) {
				statusLabel.setText(controller.getMessage("Capture Setup is complete."));
				value = 1f;
				getWizard().nextButton.setEnabled(true);
			} else {
				showElapsedTime();
			}
			progressBar.setValue(value);
			detailLabel.setText(controller.getMessage("Preparing replication: %d%%", Math.round(value*100f)));
			progressRow.setVisible(true);
		});
	}

	private void showElapsedTime() {
		// Leading and trailing zero units are dropped, so 90000 ms reads "1 minute 30 seconds".
		statusLabel.setText(String.format("New configuration detected. Table Change Capture (sync triggers job) has been running for the last <b>%s</b>. ",
				DurationFormatUtils.formatDurationWords(System.currentTimeMillis() - startTime, true, true)));
	}

	@Override
	public boolean isPreviousVisible() {
		return true;
	}
	
	
	@Override
	public boolean isPreviousEnabled() {
		// Previous is enabled by default, until setLastEnabled(false) is called.
		return lastEnabled;
	}
	/**
	 * Lets the wizard turn off the Previous button once going back is no longer allowed.
	 */
	public void setLastEnabled(boolean lastEnabled) {
		this.lastEnabled = lastEnabled;
	}
	
	@Override
	public boolean isNextVisible() {
		return true;
	}

	@Override
	public boolean finish() {
		return true;
	}
	
	/**
	 * Restores the wizard title changed in the constructor and builds a new node-selection screen
	 * that shares the same model, with its Previous button disabled.
	 */
	@Override
	public WizardScreen3 nextScreen() {
		LoadDataWizard wizard = getWizard();
		wizard.setHeaderTitle("Load Data Wizard");
		NodeSelectScreen nodeSelectScreen = new NodeSelectScreen(wizard, controller, properties);
		nodeSelectScreen.setLastEnabled(false);
		return nodeSelectScreen;
	}	
}
