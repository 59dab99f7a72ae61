package org.talend.license.gui.util;

import org.talend.configurator.common.connections.rest.Client;
import org.talend.signon.util.SSOClientUtil;
import org.talend.signon.util.TokenMode;

public class CloudSignOnLoginUtil {

	public static TokenMode getToken(String authCode, String codeVerifier, String dataCenter) throws Exception {

		Client client = new Client();
		TokenMode token = client.getAccessToken(SSOClientUtil.getInstance().getClientID(), authCode, codeVerifier, dataCenter);
		return token;

	}

	public static String getTokenUser(String url, String token) throws Exception {

		Client client = new Client();
		client.setAuthorizationType(Client.AuthorizationType.token);
		String response = client.getTmcUser(url, token);

		return response;

	}
}
