/*
 * Two static helpers for single sign-on, each on a fresh Client: one exchanges an authorization
 * code and PKCE code verifier for a TokenMode, the other queries the user behind a token at a
 * given URL.
 */
package org.talend.license.gui.util;

import org.talend.configurator.common.connections.rest.Client;
import org.talend.signon.util.SSOClientUtil;
import org.talend.signon.util.TokenMode;

public class CloudSignOnLoginUtil {

	public static TokenMode getToken(String authCode, String codeVerifier, String dataCenter) throws Exception {

		Client client = new Client();
		// The client ID comes from the SSOClientUtil singleton, so it has to be set up before this
		// call.
		return client.getAccessToken(SSOClientUtil.getInstance().getClientID(), authCode, codeVerifier, dataCenter);

	}

	public static String getTokenUser(String url, String token) throws Exception {

		Client client = new Client();
		// Token authorization is set before the call so that getTmcUser sends the token in that
		// mode.
		client.setAuthorizationType(Client.AuthorizationType.token);
		return client.getTmcUser(url, token);

	}
}
