/*
 * Callback contract for background refreshes: the engine computes a result, the UI then applies
 * it, and errors are reported.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.symmetric.ISymmetricEngine;

public interface BackgroundRefreshListener<T> {
    
    public T onBackgroundDataRefresh(ISymmetricEngine engine);

    public void onBackgroundUIRefresh(T result);
        
    public void onUIError(Throwable t);
    
}
