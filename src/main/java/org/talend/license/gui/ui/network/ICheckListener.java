/*
 * Callback contract asking an implementer to refresh its buttons' state.
 */
package org.talend.license.gui.ui.network;

public interface ICheckListener {
	
	public void updateButtons();

}
