/*
 * Refreshes the given view whenever a form reports a save or delete; a cleared form triggers
 * nothing.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleView;

public class RefreshFormListener {

	ConsoleView refreshable;
	
	public RefreshFormListener(ConsoleView refreshable) {
		this.refreshable = refreshable;
	}
	
	public void formSaved() {
		refreshable.onRefresh();
	}
	
	public void formDeleted() {
		refreshable.onRefresh();
	}

	public void formCleared() {		
	}
}
