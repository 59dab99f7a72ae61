package org.talend.license.gui.ui.network.proxy;

/**
 * Proxy page whose apply, OK and defaults actions do nothing until its control has been created.
 */
public class LoginProxyPreferencePage extends ProxyPreferencePage {

	/**
	 * Applies the proxy settings only once the page control has been created.
	 */
	@Override
	protected void performApply() {
		if (isControlCreated()) {
			super.performApply();
		}
	}

	/**
	 * Delegates only once the page control has been created; otherwise reports success.
	 */
	@Override
	public boolean performOk() {
		if (isControlCreated()) {
			return super.performOk();
		}
		return true;
	}

	/**
	 * Same guard as performApply: defaults are restored only once the control exists.
	 */
	@Override
	protected void performDefaults() {
		if (isControlCreated()) {
			super.performDefaults();
		}
	}


}
