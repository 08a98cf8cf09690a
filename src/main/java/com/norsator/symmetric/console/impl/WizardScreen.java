package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.upload.Upload;

/**
 * A screen of the Connect Database wizard (BaseWizardScreen and its screens, driven by
 * ConnectDatabaseWizard) or of the Add Tables wizard (AbstractWizardScreen2 and its screens,
 * driven by AddTablesWizard). Each wizard reads its own members; every member has a default so a
 * screen overrides only what it changes.
 * <p>
 * ConnectDatabaseWizard reads some members for other buttons than their names say:
 * getPreviousStep runs Finish, isFirstStep shows and isLastStep enables Test, canGoBack shows
 * Next, isValid shows and isSkippable enables Finish, isCancellable shows Upload, isDirty enables
 * Import, and onEnter runs Test.
 */
public interface WizardScreen {

    /* Connect Database wizard */

    default WizardScreen getNextStep() {
        return null;
    }

    default WizardScreen getPreviousStep() {
        return null;
    }

    default boolean showsProgress() {
        return true;
    }

    default boolean isFirstStep() {
        return false;
    }

    default boolean isLastStep() {
        return false;
    }

    default boolean isPreviousButtonVisible() {
        return isStepVisible();
    }

    default boolean isPreviousButtonEnabled() {
        return isStepEnabled();
    }

    default boolean isStepVisible() {
        return true;
    }

    default boolean isStepEnabled() {
        return true;
    }

    default boolean isCancellable() {
        return false;
    }

    default boolean isDirty() {
        return false;
    }

    default void configureUploadButtons(Button next, Button back, Button finish, Upload upload) {
    }

    default boolean isNextEnabled() {
        return false;
    }

    default boolean isBackEnabled() {
        return false;
    }

    default void onFinish() {
    }

    default boolean isFinalStep() {
        return false;
    }

    /* Both wizards */

    default void onEnter() {
    }

    default void onLeave() {
    }

    default boolean canGoBack() {
        return true;
    }

    default boolean canGoNext() {
        return true;
    }

    default boolean isValid() {
        return true;
    }

    default boolean isSkippable() {
        return false;
    }

    /* Add Tables wizard */

    default WizardScreen nextScreen() {
        return null;
    }

    default WizardScreen getParentStep() {
        return null;
    }

    default boolean isRequired() {
        return true;
    }

    default void configureButtons(Button nextButton, Button lastButton, Button finishButton, Upload upload) {
    }

    default void onShow() {
    }

    default boolean isBackDisabled() {
        return false;
    }

    default boolean isNextDisabled() {
        return false;
    }

    default boolean isFinishDisabled() {
        return false;
    }

    default boolean isCancelDisabled() {
        return false;
    }

    default boolean canFinish() {
        return true;
    }

    default boolean canCancel() {
        return true;
    }

    default boolean isHidden() {
        return false;
    }

    default boolean isLoading() {
        return false;
    }

    default boolean isReloadStep() {
        return false;
    }

}
