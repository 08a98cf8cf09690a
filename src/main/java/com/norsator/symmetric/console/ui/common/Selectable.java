/*
 * Callbacks that tell an object it was selected or deselected.
 */
package com.norsator.symmetric.console.ui.common;

public interface Selectable {
	public void unSelected();
	public void selected();
}
