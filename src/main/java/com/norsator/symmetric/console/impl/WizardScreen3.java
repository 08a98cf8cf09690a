/*
 * Contract each wizard screen meets: visibility and enabled flags for the wizard's buttons, show
 * and hide callbacks, and the finish and next-screen steps.
 */
package com.norsator.symmetric.console.impl;

public interface WizardScreen3 {

    boolean isFinishVisible();

    boolean isFinishEnabled();

    boolean isNextVisible();

    boolean isNextEnabled();

    boolean isPreviousEnabled();

    boolean isPreviousVisible();

    boolean isDisplayable();

    boolean isRefreshable();

    boolean isDoNotShowVisible();

    void onShow();
    
    void onHide();

    boolean finish();

    WizardScreen3 nextScreen();

    void onFinish();

    void setInError(boolean inError);
}
