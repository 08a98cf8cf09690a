package com.norsator.symmetric.console.impl;

/**
 * Contract the wizard uses to set button states, run lifecycle hooks and move between screens.
 */
public interface WizardScreen3 {

    boolean isNextEnabled();

    boolean isBackEnabled();

    boolean isCancelEnabled();

    boolean isHelpEnabled();

    boolean isSkippable();

    boolean isFinishEnabled();

    boolean isDisplayable();

    boolean isRefreshable();

    boolean isValidationRequired();

    void onShow();
    
    void onHide();

    boolean finish();

    WizardScreen3 nextScreen();

    void onFinish();

    void setInError(boolean inError);
}
