/*
 * Defines the methods a wizard screen provides so the hosting dialog can set its navigation
 * buttons, fetch the next screen, check whether going back is allowed, and finish.
 */
package com.norsator.symmetric.console.impl;

public interface WizardStep {
        
    boolean isFinishVisible();
    
    boolean isFinishEnabled();
    
    boolean isNextVisible();
    
    boolean isNextEnabled();
    
    boolean isPreviousEnabled();

    boolean isPreviousVisible();

    boolean isStartable();
    
    boolean isComplete();
    
    boolean isDoNotShowVisible();
    
    void prepare();
    
    void reset();
    
    boolean canGoBack();
    
    WizardStep getNextScreen();
    
    void finish();

    void setActive(boolean active);

}
