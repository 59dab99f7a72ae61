/*
 * Builds "metaServlet" request URLs whose query string is a Base64-encoded JSON object with an
 * action and credentials. It fetches the response over HTTP or HTTPS with configured timeouts,
 * then reads protocol prefixes in the body. A typical flow is computeUrlForGetLicense or
 * computeMetaUrl, then getContent with an admin base URL, then handleError, handleLoginError and
 * handleResponse on the text.
 */
package org.talend.license.gui.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Base64.Decoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.core.runtime.Platform;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.license.gui.exception.LoginException;
import org.talend.license.gui.exception.PersistenceException;
import org.talend.license.gui.ui.network.NetworkConfiguration;
import org.talend.license.gui.util.rest.RestUtil;

public class ServletUtil {
	
	private static final String META_SERVLET = "/metaServlet";	
	private static final String META_ACTION = "actionName";
	private static final String META_AUTH_USER = "authUser";
	private static final String META_AUTH_PASS = "authPass";
	private static final String META_USER_LOGIN = "userLogin";
	
	private static final String SEP1 = "?";
	private static final String UTF8 = "UTF8";
	
	public static final String ERROR = "ERROR:";
	public static final String LOGIN_ERROR = "LOGINERROR:";
	public static final String RESPONSE = "RESPONSE:";
	
	public static String computeUrlForGetLicense( String action , String version, String login, String password )
			throws PersistenceException {
		JSONObject jsonObject = computeMetaUrl( action.toString(), version, login, password );
		return computeMetaUrl( jsonObject );
	}
	
	/**
	 * userLogin is always put, while authUser and authPass are added only when non-null. The
	 * version argument is not placed in the JSON.
	 */
	public static JSONObject computeMetaUrl( String action, String version, String login, String password)
			throws PersistenceException {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put( META_ACTION, action );
			jsonObject.put( META_USER_LOGIN, login );
			if( login!=null) {
				jsonObject.put( META_AUTH_USER, login );
			}
			if( password != null) {
				jsonObject.put( META_AUTH_PASS, password );
			}
			return jsonObject;
		} catch (JSONException e) {
			throw new PersistenceException(e);
		}
	}
	
	/**
	 * The result has the form "/metaServlet?" followed by the Base64 of the UTF-8 JSON text, with
	 * no parameter name, and is meant to be appended to a base URL.
	 */
	public static String computeMetaUrl( JSONObject jsonObject ) throws PersistenceException {
		StringBuffer buffer = new StringBuffer();
		buffer.append(META_SERVLET);
		buffer.append(SEP1);
		try {
			buffer.append(Base64.getEncoder().encodeToString(jsonObject.toString().getBytes(UTF8)));
		} catch (UnsupportedEncodingException e) {
			throw new PersistenceException(e);
		}
		return buffer.toString();
	}
	
	public static String getContent(String adminUrl, String urlString) throws PersistenceException {
		StringBuffer buffer = new StringBuffer();
		try {
			URL url = new URL(adminUrl + urlString);
			BufferedReader in;
			// HTTPS connections take their socket factory and hostname verifier from the SSLUtils
			// instance for the install location. Plain connections use the JVM defaults.
			if (adminUrl.toLowerCase().startsWith("https:")) {
				String userDir = Platform.getInstallLocation().getURL().getPath();

				SSLSocketFactory socketFactory = SSLUtils.getInstance(userDir).getSSLContext().getSocketFactory();
				HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
				httpsCon.setSSLSocketFactory(socketFactory);
				httpsCon.setHostnameVerifier(SSLUtils.getInstance(userDir).getHostnameVerifier());
				httpsCon.setConnectTimeout(getConnectionTimeout());
				httpsCon.setReadTimeout(getReadTimeout());
				httpsCon.connect();
				in = new BufferedReader(new InputStreamReader(httpsCon.getInputStream()));
			} else {
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(getConnectionTimeout());
				connection.setReadTimeout(getReadTimeout());
				in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}
			String inputLine;
			// Lines are joined with no separator, so line breaks in the response are lost.
			while ((inputLine = in.readLine()) != null)
				buffer.append(inputLine);
			in.close();
		} catch (Exception e) {
			// On any failure the user is asked whether to retry. Each yes starts a new recursive
			// call, and a no becomes a PersistenceException naming only the base URL.
			boolean retry = RestUtil.askRetryForNetworkIssue(e);
			if (retry) {
				return getContent(adminUrl, urlString);
			} else {
				throw new PersistenceException("Unable to access to url : " + adminUrl);
			}
		}
		return buffer.toString();
	}
	
	public static void handleError(String content) throws PersistenceException {
		// For "ERROR:bad key" this throws a PersistenceException with message "bad key". Content
		// without the prefix passes silently.
		if (content.startsWith(ERROR)) {
			String errorMessage = content.substring(ERROR.length());			
			throw new PersistenceException( errorMessage );
		}
	}
	
	public static void handleLoginError(String content) throws LoginException {
		if (content.startsWith(LOGIN_ERROR)) {
			String errorMessage = content.substring(LOGIN_ERROR.length());			
			throw new LoginException( errorMessage );
		}
	}

	public static String handleResponse(String content) {
		// "RESPONSE:42" returns "42". Content without the prefix is returned unchanged.
		if (content.startsWith(RESPONSE)) {	
			return content.substring(RESPONSE.length());
		}
		return content;
	}
	
	public static JSONObject deserializeJsonObject( String xmi ) throws JSONException {
	    Decoder decoder = Base64.getDecoder();
		// decode throws IllegalArgumentException when the input is not valid Base64, and the JSON
		// is then parsed from the argument text itself.
		decoder.decode(xmi);

		return new JSONObject(new String(xmi));
	}
	
	private static int getConnectionTimeout() {
		int connectionTimeout = NetworkConfiguration.getInstance().getConnectionTimeout();
		// Settings are in seconds and returned in milliseconds, for example 30 gives 30000.
		// Negative values clamp to 0, which URLConnection treats as no timeout.
		if (connectionTimeout < 0) {
			connectionTimeout = 0;
		}
		return connectionTimeout * 1000;
	}

	private static int getReadTimeout() {
		int readTimeout = NetworkConfiguration.getInstance().getReadTimeout();
		// Same conversion as the connect timeout: -5 becomes 0 (wait forever) and 10 becomes 10000
		// milliseconds.
		if (readTimeout < 0) {
			readTimeout = 0;
		}
		return readTimeout * 1000;
	}
}
