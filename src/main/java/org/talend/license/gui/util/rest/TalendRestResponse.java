/*
 * Mutable holder filled by RestUtil.request: the status code, the reason phrase (set only for
 * non-200 codes) and the body text (null when there is no stream). The getters declare
 * RestException but never throw it.
 */
package org.talend.license.gui.util.rest;

import org.talend.license.gui.exception.RestException;

public class TalendRestResponse implements ITalendRestResponse {

	private int serverCode;

	private String serverMessage;

	private String responseText;

	@Override
	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public TalendRestResponse() {
		super();
	}

	public void setServerCode(int serverCode) {
		this.serverCode = serverCode;
	}

	@Override
	public int getServerCode() throws RestException {
		return this.serverCode;
	}

	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}

	@Override
	public String getServerMessage() throws RestException {
		return this.serverMessage;
	}

}
