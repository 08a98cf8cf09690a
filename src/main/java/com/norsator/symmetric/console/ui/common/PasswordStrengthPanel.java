/*
 * Shows password strength as a progress bar with a caption and a list of requirement labels, each
 * switched between a healthy and an unhealthy class and icon as the password changes. The
 * requirements come from the parameter service when an engine is available; otherwise every check
 * is on with a minimum of 15 characters, and setPasswordRequirements can override them.
 * getPasswordRequirementLabels has to run before updateProgress, because updateProgress writes
 * into the labels it creates. The score is a sum of fixed weights that can reach at most 1.0 and
 * picks the caption.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.service.impl.ConsoleUserServiceHelper;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;

import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.Label;

public class PasswordStrengthPanel extends VerticalLayout {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These class names act as style hooks, and setHealthy leaves exactly one of them on a label.
	 */
	public static final String HEALTHY = "healthy";
	public static final String UNHEALTHY = "unhealthy";
	IParameterService parameterService;
	boolean needSymbol;
	boolean needNumber;
	boolean needMixedCase;
	boolean needCommonWord;
	int passwordLength;
	private float complexity;
	private Label containsSymbol;
	private Label containsNumber;
	private Label containsMixedCase;
	private Label containsCommonWord;
	private Label passwordLengthRequirement;
	private ProgressBar progressBar;
	private NativeLabel progressBarLabel;
	private boolean firstLoad;
	VerticalLayout passwordLayout;
	
	public PasswordStrengthPanel(ConsoleController controller, boolean loadType) {
		
		// When loadType is false, the engine is used without a null check. When it is true, a
		// missing engine falls back to the defaults below.
		firstLoad = loadType;
		
		if (!firstLoad) {
			parameterService = controller.getSymmetricEngine().getParameterService();
			needSymbol = parameterService.is("console.password.require.symbol");
			needNumber = parameterService.is("console.password.require.alphanum");
			needMixedCase = parameterService.is("console.password.require.mixed.case");
			needCommonWord = parameterService.is("console.password.prohibit.common.words");
			passwordLength = parameterService.getInt("console.password.min.length");
		} else if (firstLoad && controller.getSymmetricEngine() != null) {
			parameterService = controller.getSymmetricEngine().getParameterService();
			needSymbol = parameterService.is("console.password.require.symbol");
			needNumber = parameterService.is("console.password.require.alphanum");
			needMixedCase = parameterService.is("console.password.require.mixed.case");
			needCommonWord = parameterService.is("console.password.prohibit.common.words");
			passwordLength = parameterService.getInt("console.password.min.length");
		} else {
			// Defaults used when no engine exists: every check on and a 15-character minimum.
			needSymbol = true;
			needNumber = true;
			needMixedCase = true;
			needCommonWord = true;
			passwordLength = 15;
		}
		
		
		
		progressBar = new ProgressBar();
		progressBar.setId("progressBar");
		progressBar.setWidthFull();
		
		// The starting caption matches the score of an empty password, which is 0.
		progressBarLabel = new NativeLabel("Password Strength: Poor");
		progressBarLabel.setFor(progressBar);
		
	}
	
	public VerticalLayout getProgressBar() { 
		// Each call builds a new layout around the same bar and caption.
		VerticalLayout progressBarLayout = new VerticalLayout(progressBarLabel, progressBar);
		progressBarLayout.getStyle().set("margin-top", "15px");
		// Overwriting the theme attribute drops VerticalLayout's default padding and spacing
		// themes.
		progressBarLayout.getElement().setAttribute("theme", "");

		return progressBarLayout;		
	}
	
	/**
	 * The flags and length are read when the labels are next built and on every updateProgress
	 * call; labels that already exist keep their text.
	 */
	public void setPasswordRequirements(boolean reqSymbol, boolean reqNumber, boolean reqMixedCase, boolean reqCommonWord, int reqLength) {
		needSymbol = reqSymbol;
		needNumber = reqNumber;
		needMixedCase = reqMixedCase;
		needCommonWord = reqCommonWord;
		passwordLength = reqLength;
	}
	
	/**
	 * Only required checks get a label, while the length label is always added. Each call creates
	 * new labels and replaces the fields, so updateProgress acts on the latest set.
	 */
	public VerticalLayout getPasswordRequirementLabels() {
		passwordLayout = new VerticalLayout();
		passwordLayout.getStyle().set("padding", "0 16px");

		if (needSymbol) {
			containsSymbol = createLabel("Contains a Symbol");
			passwordLayout.add(containsSymbol);
		}
		
		if (needNumber) {
			containsNumber = createLabel("Contains a Number");
			passwordLayout.add(containsNumber);
		}
		
		if (needMixedCase) {
			containsMixedCase = createLabel("Contains Mixed Case");
			passwordLayout.add(containsMixedCase);
		}
		
		if (needCommonWord) {
			containsCommonWord = createLabel("Does Not Contain Common Words");
			passwordLayout.add(containsCommonWord);
		}

		passwordLengthRequirement = createLabel(String.format("Minimum Password Length: %s", passwordLength));
		passwordLengthRequirement.addClassName(UNHEALTHY);
		passwordLayout.add(passwordLengthRequirement);
		
		return passwordLayout;
	}
	
	/**
	 * Updates progress when a password is typing in text field.
	 * @param password
	 */
	public void updateProgress(final String password) {
		// construct a string builder
		StringBuilder builder = new StringBuilder();
		// A symbol is any character that is not a letter, digit or underscore, so a space counts
		// and an underscore does not.
		String symbolPattern = ".*[^\\w].*";
		String upperPattern = ".*[A-Z].*";
		String lowerPattern = ".*[a-z].*";
		String numberPattern = ".*[0-9].*";
		boolean hasSymbol = false;
		boolean hasMixedCase = false;
		boolean hasNumber = false;
		boolean hasLength = false;
		boolean hasCommonWord = false;
		
		ConsoleUserServiceHelper commonWordCheck = new ConsoleUserServiceHelper();
		hasCommonWord = commonWordCheck.containsCommonWords(password);
		// Weights: symbol 0.0625, mixed case 0.075, digit 0.05, no common word 0.0625, and a
		// length tier of up to 0.75; together they reach 1.0. If the helper finds no common word
		// in "Tqx7!mbRz" (9 characters), the score is 0.0625+0.075+0.05+0.0625+0.25 = 0.5, which
		// reads Fair.
		complexity = 0;
		
	
		// check for a symbol
		if (password.matches(symbolPattern)) {
		    complexity += 0.0625;
			hasSymbol = true;
		}
		
		// check for mixed cases
		if (password.matches(upperPattern) && password.matches(lowerPattern)) {
			hasMixedCase = true;
			complexity += 0.075; 
		} 
		
		// check for a number
		if (password.matches(numberPattern)) { 
			hasNumber = true;
			complexity += 0.05;
		}  
	
		// check if it contains a common password
		if (!hasCommonWord && password.length() >= 1) {
		    complexity += 0.0625;
		}  
	
		// check if it is at least 15 chars 
		if (password.length() >= 15) {
			complexity += 0.75;  
		} else if (password.length() < 15 && password.length() >= 12) {
			complexity += 0.50;  
		} else if (password.length() < 12 && password.length() >= 8) {
			complexity += 0.25;
		}
		
		if (password.length() >= this.passwordLength) {
			hasLength = true;
		}
			
		setHealthy(passwordLengthRequirement, hasLength);
		passwordLengthRequirement.setText(String.format("Minimum Password Length: %s", this.passwordLength));
		
		if (needSymbol) {
			setHealthy(containsSymbol, hasSymbol);
			containsSymbol.setText("Contains a Symbol");
		}
			
		if (needMixedCase) {
			setHealthy(containsMixedCase, hasMixedCase);
			containsMixedCase.setText("Contains Mixed Case");
		}
		
		if (needNumber) { 
			setHealthy(containsNumber, hasNumber);
			containsNumber.setText("Contains a Number");
		}
			
		if (needCommonWord) {
			setHealthy(containsCommonWord, !hasCommonWord && password.length() >= 1);
			containsCommonWord.setText("Does Not Contain Common Words");
		}
		
	
		// set complexity value depending on complexity
		progressBar.setValue(complexity);
		
		// Bands: up to 0.35 is Poor, up to 0.5 Fair, up to 0.8 Good, up to 1.0 Excellent. Fifteen
		// lowercase letters with no common word score 0.75+0.0625 = 0.8125, which is already
		// Excellent.
		if (complexity >= 0 && complexity <= 0.35) {
			builder.append("Password Strength: Poor");
		} else if (complexity > 0.35 && complexity <= 0.5) {
			builder.append("Password Strength: Fair");
		} else if (complexity > 0.5 && complexity <= 0.8) {
			builder.append("Password Strength: Good");
		} else if (complexity > 0.8 && complexity <= 1.0) {
			builder.append("Password Strength: Excellent");
		}
		progressBarLabel.setText(builder.toString());
	}

	/**
	 * Every label starts unhealthy with the red warning icon until updateProgress evaluates it.
	 */
	private Label createLabel(String text) {
		Label label = new Label(failIcon(), text);
		label.getStyle().set("line-height", "initial");
		label.addClassName(UNHEALTHY);
		return label;
	}
	
	protected Icon failIcon() {
		Icon icon = new Icon(VaadinIcon.WARNING);
		icon.setColor("red");
		return icon;		
	}
	
	protected Icon passIcon() {
		Icon icon = new Icon(VaadinIcon.CHECK);
		icon.setColor("green");
		return icon;
	}
	
	/**
	 * Swaps both the class and the left icon, so the style and the icon always agree.
	 */
	private void setHealthy(Label label, boolean healthy) {
		if (healthy) {
			label.addClassName(HEALTHY);
			label.removeClassName(UNHEALTHY);
			label.setLeftIcon(passIcon());
		} else {
			label.addClassName(UNHEALTHY);
			label.removeClassName(HEALTHY);
			label.setLeftIcon(failIcon());
		}
	}
}
