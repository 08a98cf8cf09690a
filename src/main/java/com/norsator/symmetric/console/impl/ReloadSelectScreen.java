/*
 * Wizard step that shows the initial.load.reload.select.override parameter and builds one text
 * field for each :name variable in it. The constructor splits the override on colons and takes the
 * leading run of letters, digits and underscores from each non-blank piece after the first as a
 * variable name. nextScreen puts each entered value, quoted, in place of its :name, stores the
 * result in the shared model and advances to the summary screen. finish instead clears the stored
 * select.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep.LabelsPosition;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class ReloadSelectScreen extends AbstractWizardScreen4 implements
		WizardScreen3 {

	private static final long serialVersionUID = 1L;

	private final String reloadSelectOverride;

	/**
	 * Stays null when the override has no colon; nextScreen then stores the override unchanged.
	 * LinkedHashMap keeps field creation order, which is also the substitution order.
	 */
	private Map<String, TextField> variableFields;

	public ReloadSelectScreen(final LoadDataWizard loadDataWizard,
			final ConsoleController controller, LoadDataWizardModel properties) {

		super(loadDataWizard, controller,
				"Choose the where clause for these tables.", null, properties);

		H5 reloadSelectHeader = new H5(controller.getMessage("Reload Select:"));
		reloadSelectHeader.getStyle().set("margin-top", "16px").set("margin-bottom", "-4px");
		
		this.reloadSelectOverride = controller.getSymmetricEngine()
				.getParameterService()
				.getString("initial.load.reload.select.override");

		Span reloadSelectSpan = new Span(reloadSelectOverride);
		reloadSelectSpan.setWidthFull();
		
		add(reloadSelectHeader, reloadSelectSpan);
		
		// Example: "id = :node_id and x > :min" splits into "id = ", "node_id and x > " and "min",
		// so fields are made for node_id and min.
		String[] reloadSelectSplit = reloadSelectOverride.split(":");

		if (reloadSelectSplit.length > 1) {
			
			FormLayout variableFieldLayout = new FormLayout();
			variableFieldLayout.setSizeFull();
			variableFieldLayout.setResponsiveSteps(
					new ResponsiveStep("0", 1, LabelsPosition.TOP),
					new ResponsiveStep("624px", 2, LabelsPosition.TOP),
					new ResponsiveStep("948px", 3, LabelsPosition.TOP));

			variableFields = new LinkedHashMap<String, TextField>();

			for (int i = 1; i < reloadSelectSplit.length; i++) {

				if (StringUtils.isNotBlank(reloadSelectSplit[i])) {
					
					// Splitting on the first character that is not a letter, digit or underscore
					// keeps just the name, so "node_id and x > " yields node_id.
					String variable = reloadSelectSplit[i].split("[^a-zA-Z0-9_]")[0];
					
					TextField variableField = new TextField();
					variableField.setWidthFull();
					// Underscores become spaces and each word is capitalized, so node_id is
					// labelled "Node Id".
					String variableLabel = WordUtils.capitalize(variable.replace("_", " "));
					variableFieldLayout.addFormItem(variableField,	variableLabel);

					variableFields.put(variable, variableField);
				}
				
			}

			add(variableFieldLayout);

			expand(variableFieldLayout);

		}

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
		// Finishing from this step stores null, so any select built on an earlier pass through
		// nextScreen is dropped.
		properties.setReloadSelect(null);
		return true;
	}

	@Override
	public boolean isNextVisible() {
		return true;
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	@Override
	public WizardScreen3 nextScreen() {

		// Substitution starts from the raw override each time, so going back and advancing again
		// rebuilds the select from the original text.
		String reloadSelect = reloadSelectOverride;

		if (variableFields != null) {
			
			for (Map.Entry<String, TextField> entry : variableFields.entrySet()) {

				String value = entry.getValue().getValue();
				value =  "'" + value.replace("'", "''") + "'"; // add quotes and escape existing quotes
				
				// Each variable fills every case-sensitive occurrence of its whole name, in the
				// order the fields were created.
				reloadSelect = reloadSelect.replaceAll(":" + Pattern.quote(entry.getKey())
						+ "(?![a-zA-Z0-9_])", Matcher.quoteReplacement(value));
				
			}
		}

		// The model holds only the fully substituted text; with no variables this is the override
		// exactly as read.
		properties.setReloadSelect(reloadSelect);

		return new LoadDataSummaryScreen(getWizard(), controller, properties);
	}

}
