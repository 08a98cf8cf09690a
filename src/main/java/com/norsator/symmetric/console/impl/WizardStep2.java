/*
 * Contract each wizard screen fulfils: activation, completion and skip checks, next step,
 * finishing and help link.
 */
package com.norsator.symmetric.console.impl;

public interface WizardStep2 {
    void activate();
    boolean isComplete();
    boolean isSkippable();
    WizardStep2 getNextStep();
    boolean canFinish();
    String getHelpUrl();
}
