/*
 * Sends JSON requests over HTTP or HTTPS with java.net connections and wraps the status code,
 * reason phrase and body text in a TalendRestResponse. The two public request overloads turn a map
 * or a JSON array into a string and pass it to the private request. That method installs a proxy
 * authenticator, sets up TLS from SSLUtils for https URLs, applies timeouts from
 * NetworkConfiguration, writes the body for PUT and POST, and reads the reply. On failure it asks
 * the user on the SWT display thread whether to retry, and a retry runs the whole request again.
 * The JVM-wide default Authenticator is shared state: it is saved before each request and put back
 * in the finally block.
 */
package org.talend.license.gui.util.rest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.osgi.util.tracker.ServiceTracker;
import org.talend.license.gui.exception.RestException;
import org.talend.json.JSONArray;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.license.gui.i18n.Messages;
import org.talend.license.gui.ui.network.NetworkConfiguration;
import org.talend.license.gui.ui.network.NetworkErrorRetryDialog;
import org.talend.license.gui.util.SSLUtils;

@SuppressWarnings("deprecation")
public class RestUtil {

	/**
	 * Used for the Content-Type header, for encoding the request bytes and for decoding the reply,
	 * so all three always agree.
	 */
	public static final String CHARSET = "UTF-8";

	/**
	 * Stripped from both ends of each segment and then used to join segments in createResourceUrl.
	 */
	public static final String SPLITOR = "/";

	/**
	 * The enum RequestType.
	 */
	public static enum RequestType {
		/**
		 * The constant name goes unchanged into setRequestMethod, so each name must be a valid
		 * HTTP method; only PUT and POST send a body.
		 */
		GET, PUT, POST, DELETE
	}

	/**
	 * Request
	 * 
	 * @param url
	 * @param requestHeaders
	 * @param requestBodys
	 * @param method
	 * @return
	 * @throws RestException
	 */
	public static ITalendRestResponse request(String url, Map<String, Object> requestHeaders,
			Map<String, Object> requestBodys, RequestType method) throws RestException {
		// A null map leaves the body as the empty string, so a PUT or POST still writes a
		// zero-length body.
		String requestString = "";
		if (requestBodys != null) {
			JSONObject requestBody;
			try {
				// buildJsonObject never returns null, so an empty map is sent as an empty JSON
				// object; a JSONException is wrapped so callers only see RestException.
				requestBody = buildJsonObject(requestBodys);
				if (requestBody != null) {
					requestString = requestBody.toString();
				}
			} catch (JSONException e) {
				throw new RestException(e);
			}
		}

		return request(url, requestHeaders, requestString, method);
	}

	/**
	 * Request
	 * 
	 * @param url
	 * @param requestHeaders
	 * @param requestBodys
	 * @param method
	 * @return
	 * @throws RestException
	 */
	public static ITalendRestResponse request(String url, Map<String, Object> requestHeaders, JSONArray requestBodys,
			RequestType method) throws RestException {
		// A null array gives an empty body, the same as a null map in the other overload.
		String requestString = "";
		if (requestBodys != null) {
			requestString = requestBodys.toString();
		}

		return request(url, requestHeaders, requestString, method);
	}

	/**
	 * Request
	 * 
	 * @param url:
	 *            the url resource
	 * @param requestHeaders:
	 *            request header parameters
	 * @param request:
	 *            request body entity
	 * @param method:
	 *            RequestType GET, PUT, POST, DELETE
	 * @return
	 * @throws RestException
	 */
	private static ITalendRestResponse request(String url, Map<String, Object> requestHeaders, String request,
			RequestType method) throws RestException {
		// Declared outside the try so the finally block can restore the authenticator and close
		// streams whether the request succeeds, fails or retries.
		Authenticator defaultAuth = null;
		HttpURLConnection con = null;
		OutputStream requestBodyStream = null;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			
			// Saved before loadAuthenticator replaces the JVM-wide default, so that change lasts
			// only for this request.
			defaultAuth = getDefaultAuthenticator();
			loadAuthenticator();
			boolean hasRequestBody = (RequestType.PUT == method || RequestType.POST == method);

			// The multi-argument URI constructor escapes illegal characters and always quotes '%',
			// so callers must pass unescaped text: "a b" becomes "a%20b", but "a%20b" would become
			// "a%2520b".
			URL resourceUrl = encodeUrl(url);
			// The scheme is checked case-insensitively on the raw string, and the cast to
			// HttpsURLConnection depends on that check matching the URL's protocol.
			if (url.toLowerCase().startsWith("https:")) {
				// SSLUtils is looked up by the install location path, and both the socket factory
				// and the hostname verifier come from that same instance.
				String userDir = Platform.getInstallLocation().getURL().getPath();
				   SSLSocketFactory socketFactory = SSLUtils.getInstance(userDir).getSSLContext().getSocketFactory();

				HttpsURLConnection sslCon = (HttpsURLConnection) resourceUrl.openConnection();
				con = sslCon;
				sslCon.setSSLSocketFactory(socketFactory);
				sslCon.setHostnameVerifier(SSLUtils.getInstance(userDir).getHostnameVerifier());
			} else {
				con = (HttpURLConnection) resourceUrl.openConnection();
			}

			// set timeout settings.
			con.setConnectTimeout(getConnectionTimeout());
			// Both helpers return milliseconds derived from configured seconds; 0 means wait
			// forever for HttpURLConnection.
			con.setReadTimeout(getReadTimeout());

			// set request method
			con.setRequestMethod(method.toString());
			// Set before the caller's headers, so a caller entry with the same key replaces this
			// value.
			con.setRequestProperty("Content-Type", "application/json; charset=" + CHARSET);

			if (requestHeaders != null && !requestHeaders.isEmpty()) {
				Set<Entry<String, Object>> entrys = requestHeaders.entrySet();
				for (Entry<String, Object> requestHeader : entrys) {
					String key = requestHeader.getKey();
					Object obj = requestHeader.getValue();
					// A null map value is passed on as a null header value rather than skipped.
					String value = null;
					if (obj != null) {
						value = obj.toString();
					}

					con.setRequestProperty(key, value);
				}
			}

			// This must come before getOutputStream or getResponseCode, because either of those
			// opens the connection, and the setting cannot change after that.
			con.setDoOutput(hasRequestBody);

			// PUT/POST request
			if (hasRequestBody) {
				// For PUT and POST the connection opens here, so connect errors and timeouts are
				// raised from this call.
				requestBodyStream = con.getOutputStream();

				// Write request body data.
				requestBodyStream.write(request.getBytes(CHARSET));
				requestBodyStream.flush();
			}

			// read the input stream for status < 400, the error stream otherwise
			TalendRestResponse response = new TalendRestResponse();
			// For GET and DELETE this call opens the connection, and it blocks until the status
			// line arrives, limited by the read timeout.
			response.setServerCode(con.getResponseCode());
			// For status 400 and above getInputStream would throw, so the error stream is read
			// instead; getErrorStream can return null when there is no body.
			if (response.getServerCode() < 400) {
				inputStream = con.getInputStream();
			} else {
				inputStream = con.getErrorStream();
			}

			// When there is no stream, responseText stays null instead of becoming an empty
			// string.
			if (inputStream != null) {
				// response
				inputStreamReader = new InputStreamReader(inputStream, CHARSET);
				bufferedReader = new BufferedReader(inputStreamReader);

				String line = "";
				StringBuffer strBuffer = new StringBuffer();
				// blocked here when no response
				while ((line = bufferedReader.readLine()) != null) {
					// readLine drops line breaks and blank lines are skipped, so the lines "{",
					// "", "\"a\":1", "}" give {"a":1}.
					if (line.isEmpty()) {
						continue;
					}
					strBuffer.append(line);
				}

				response.setResponseText(strBuffer.toString());
			}

			// Only a 200 leaves the reason phrase null; 201 or 204 still record one.
			if (response.getServerCode() != 200) {
				response.setServerMessage(con.getResponseMessage());
			}

			return response;
		} catch (Exception e) {
			// Every exception, including a RestException from encodeUrl, shows the retry dialog
			// before it is mapped.
			boolean retry = askRetryForNetworkIssue(e);
			if(retry ){
				// A retry calls this method again with the same arguments. The outer finally block
				// runs last, so the authenticator saved by the first attempt is the one left in
				// place.
				return request(url, requestHeaders, request, method);
			}else {
				// Refused connections and timeouts get localized messages, an existing
				// RestException is rethrown as is, and anything else is wrapped.
				RestException re = null;
				if( e instanceof RestException ) {
					re = (RestException) e;
				}else if(e instanceof ConnectException) {
					re = new RestException(Messages.getString("Client.business.error.message.cannotConnect"),e);
				}else if(e instanceof SocketTimeoutException) {
					re = new RestException(Messages.getString("Client.business.error.message.connect.timeout"),e);
				}else {
					re = new RestException(e);
				}
				
				throw re;
			}
			
		} finally {
			// reset authenticator
			Authenticator.setDefault(defaultAuth);
			
			// Each close is done separately and failures are only printed, so a close error never
			// hides the result or the exception from the try block.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					process(e);
				}
			}
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (Exception e) {
					process(e);
				}
			}

			if (bufferedReader != null) {

				try {
					bufferedReader.close();
				} catch (Exception e) {
					process(e);
				}
			}
			if (requestBodyStream != null) {
				try {
					requestBodyStream.close();
				} catch (Exception e) {
					process(e);
				}
			}
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					process(e);
				}
			}

		}
	}

	/**
	 * Transform map in to JSON Object
	 * 
	 * @param requestBodys
	 * @return JSONObject
	 * @throws JSONException
	 * @throws RestException
	 */
	private static JSONObject buildJsonObject(Map<String, Object> requestBodys) throws JSONException, RestException {

		// The loop only copies entries; conversion of nested values is left to JSONObject.put.
		JSONObject jsonObj = new JSONObject();

		if (requestBodys != null && !requestBodys.isEmpty()) {
			Set<Entry<String, Object>> bodysEntrys = requestBodys.entrySet();
			for (Entry<String, Object> requestBody : bodysEntrys) {
				String key = requestBody.getKey();
				Object value = requestBody.getValue();
				jsonObj.put(key, value);
			}
			return jsonObj;
		}

		return jsonObj;
	}

	/**
	 * Remove starting and ending separators of each string and join them, like a/b/c
	 * 
	 * @param strs:
	 *            resource strings for url
	 * @return
	 */
	public static String createResourceUrl(String... strs) {
		// Returns null, not an empty string, when there are no segments.
		if (strs == null || strs.length <= 0) {
			return null;
		}

		String strcat = "";
		for (String str : strs) {
			// ("/api/", "//v1", "users/") gives "api/v1/users"; ("a", "/", "b") gives "a//b",
			// because an all-slash segment becomes empty but is still joined. A null segment
			// throws NullPointerException.
			String newStr = removeStartingString(str, SPLITOR);
			newStr = RestUtil.removeEndingString(newStr, SPLITOR);
			if (strcat.isEmpty()) {
				strcat = newStr;
			} else {
				strcat = strcat + SPLITOR + newStr;
			}
		}

		return strcat;
	}

	/**
	 * @return the currently installed default authenticator, or null
	 */
	public static Authenticator getDefaultAuthenticator() {

		try {
			// read the private theAuthenticator field via reflection
			Class<Authenticator> clazz = Authenticator.class;
			// Reads the private static field of Authenticator by reflection; if the field is
			// missing or access is refused, the catch returns null, and request then resets the
			// default to null.
			Field theAuthenticatorField = clazz.getDeclaredField("theAuthenticator");
			if (theAuthenticatorField == null) {
				return null;
			}
			theAuthenticatorField.setAccessible(true);
			// The receiver is null because the field is static.
			return (Authenticator) theAuthenticatorField.get(null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Used only for failures while closing; they are printed and otherwise ignored.
	 */
	private static void process(Exception e) {
		e.printStackTrace();
	}

	private static String removeEndingString(String fullStr, String endingStr) {
		String newStr = fullStr;
		// remove ending splitor
		while (newStr.length() > 0 && newStr.endsWith(endingStr)) {
			newStr = newStr.substring(0, newStr.length() - endingStr.length());
		}

		return newStr;
	}

	private static String removeStartingString(String fullStr, String startingStr) {
		String newStr = fullStr;
		// remove starting splitor
		while (newStr.length() > 0 && newStr.startsWith(startingStr)) {
			newStr = newStr.substring(startingStr.length());
		}
		return newStr;
	}

	/**
	 * 
	 * @return if use rest api
	 */
	public static boolean useRestApi() {
		// Only a property value equal to "tacServlet", ignoring case, gives false; unset, empty or
		// any other value gives true.
		boolean useRest = true;// default rest api

		String clientType = System.getProperty("internal.studio.client.type");
		if (clientType != null && !clientType.isEmpty()) {
			if ("tacServlet".equalsIgnoreCase(clientType)) {
				useRest = false;
			} else {
				useRest = true;
			}
		}

		return useRest;

	}

	private static URL encodeUrl(String urlStr) throws RestException {
		try {
			// Parsing with URL first splits out the parts, then the URI rebuilds and escapes them;
			// any parse error becomes a RestException.
			URL url = new URL(urlStr);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			return uri.toURL();
		} catch (Exception e) {
			throw new RestException(e);
		}
	}

	/**
	 * 
	 * @param ex
	 * @return
	 * 
	 * Don't throw any Exception in the method.
	 */
	public static boolean askRetryForNetworkIssue(final Throwable ex) {
		// A final holder that the Runnable can write to; syncExec blocks until run returns, so the
		// value is set before get.
		final AtomicBoolean retry = new AtomicBoolean(false);
		// A null current display means the caller is not on the UI thread, so the dialog is moved
		// there; an exception in the dialog leaves false, which means no retry.
		if (Display.getCurrent() == null) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						retry.set(askRetryForNetworkIssueInDialog(ex));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			retry.set(askRetryForNetworkIssueInDialog(ex));
		}
		return retry.get();
	}

	private static boolean askRetryForNetworkIssueInDialog(Throwable ex) {
		// Only a return code of 0 counts as retry; any other code means give up.
		NetworkErrorRetryDialog dialog = new NetworkErrorRetryDialog(Display.getDefault().getActiveShell(), ex);
		int choice = dialog.open();
		if (choice == 0) {
			return true;
		}
		return false;
	}

	private static int getConnectionTimeout() {
		// The configured value is in seconds: 30 becomes 30000 ms, and a negative value becomes 0.
		int connectionTimeout = NetworkConfiguration.getInstance().getConnectionTimeout();
		if (connectionTimeout < 0) {
			connectionTimeout = 0;
		}
		return connectionTimeout * 1000;
	}

	private static int getReadTimeout() {
		// Same conversion as the connect timeout: seconds to milliseconds, with a negative value
		// clamped to 0.
		int readTimeout = NetworkConfiguration.getInstance().getReadTimeout();
		if (readTimeout < 0) {
			readTimeout = 0;
		}
		return readTimeout * 1000;
	}

	// load the specified proxy as the credentials for the HTTP sessions.
	public static void loadAuthenticator() {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		if (Boolean.getBoolean(PROP_HTTP_PROXY_SET)) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					String httpProxyHost = System.getProperty("http.proxyHost");
					String httpProxyPort = System.getProperty("http.proxyPort");
					String httpsProxyHost = System.getProperty("https.proxyHost");
					String httpsProxyPort = System.getProperty("https.proxyPort");

					String requestingHost = getRequestingHost();
					int requestingPort = getRequestingPort();
					String proxyHost = null;
					String proxyPort = null;

					boolean isHttp = false;
					// An http request uses the http.* proxy settings when http.proxyHost is set;
					// every other case, including http with no http proxy host, uses the https.*
					// settings.
					if ("http".equalsIgnoreCase(getRequestingProtocol())) {
						isHttp = true;
					}

					if (isHttp && httpProxyHost != null && !httpProxyHost.trim().isEmpty()) {
						proxyHost = httpProxyHost;
						proxyPort = httpProxyPort;
					} else {
						proxyHost = httpsProxyHost;
						proxyPort = httpsProxyPort;
					}

					// Credentials are given only when the challenge comes from the chosen proxy
					// host and port; the port is compared as text, for example "8080" against
					// 8080. A challenge from any other host gets null.
					if (proxyHost != null && proxyHost.equals(requestingHost) && proxyPort != null
							&& proxyPort.equals("" + requestingPort)) {
						String httpProxyUser = System.getProperty("http.proxyUser");
						String httpProxyPassword = System.getProperty("http.proxyPassword");
						String httpsProxyUser = System.getProperty("https.proxyUser");
						String httpsProxyPassword = System.getProperty("https.proxyPassword");

						String proxyUser = null;
						char[] proxyPassword = new char[0];
						// The http user wins over the https user even for https requests; a
						// missing password leaves an empty char array.
						if (httpProxyUser != null && !httpProxyUser.isEmpty()) {
							proxyUser = httpProxyUser;
							if (httpProxyPassword != null && !httpProxyPassword.isEmpty()) {
								proxyPassword = httpProxyPassword.toCharArray();
							}
						} else if (httpsProxyUser != null && !httpsProxyUser.isEmpty()) {
							proxyUser = httpsProxyUser;
							if (httpsProxyPassword != null && !httpsProxyPassword.isEmpty()) {
								proxyPassword = httpsProxyPassword.toCharArray();
							}
						}

						// No user name means no credentials, which the JDK treats as declining the
						// challenge.
						if (proxyUser == null || proxyUser.trim().isEmpty()) {
							return null;
						}

						return new PasswordAuthentication(proxyUser, proxyPassword);
					} else {
						return null;
					}
				}
			});
		} else {
			// Without a proxy flag the default is cleared; request restores the saved one
			// afterwards.
			Authenticator.setDefault(null);
		}

		// Runs after each authenticator change so the tunneling property follows the proxy flag.
		checkProxyAuthSupport();
	}

	/**
	 * When this property is true, checkProxyAuthSupport leaves the JRE property alone.
	 */
	private static final String PROP_DISABLEDSCHEMES_USE_DEFAULT = "talend.studio.jdk.http.auth.tunneling.disabledSchemes.useDefault";

	// JRE property listing the auth schemes disabled for https tunneling.
	private static final String PROP_JRE_DISABLEDSCHEMES = "jdk.http.auth.tunneling.disabledSchemes";

	private static final String PROP_JRE_DISABLEDSCHEMES_DFAULT = "";

	private static final String PROP_HTTP_PROXY_SET = "http.proxySet";

	private static void checkProxyAuthSupport() {
		if (!Boolean.getBoolean(PROP_DISABLEDSCHEMES_USE_DEFAULT)) {
			if (Boolean.getBoolean(PROP_HTTP_PROXY_SET)) {
				// Set only when the key is absent, so a value given on the command line is kept.
				if (!System.getProperties().containsKey(PROP_JRE_DISABLEDSCHEMES)) {
					System.setProperty(PROP_JRE_DISABLEDSCHEMES, PROP_JRE_DISABLEDSCHEMES_DFAULT);
				}
			} else {
				// With no proxy, the property is removed only if it still holds exactly the value
				// set above, so a user-supplied value survives.
				if (PROP_JRE_DISABLEDSCHEMES_DFAULT.equals(System.getProperty(PROP_JRE_DISABLEDSCHEMES))) {
					System.getProperties().remove(PROP_JRE_DISABLEDSCHEMES);
				}
			}
		}
	}

	/**
	 * Created and opened on first use, then reused for later lookups.
	 */
	private static ServiceTracker proxyTracker;

	private static String ORG_ECLIPSE_UI_NET_PLUGIN_ID = "org.eclipse.ui.net";

	private static IProxyService getProxyService() {
		if (proxyTracker == null) {
			proxyTracker = new ServiceTracker(Platform.getBundle(ORG_ECLIPSE_UI_NET_PLUGIN_ID).getBundleContext(),
					IProxyService.class.getName(), null);
			proxyTracker.open();
		}
		// getService returns null while no IProxyService is registered.
		return (IProxyService) proxyTracker.getService();
	}

	public static void initializeHttpProxy() {
		ProxyManager proxyManager = null;
		IProxyService service = getProxyService();
		if (service != null && service instanceof ProxyManager) {
			proxyManager = (ProxyManager) service;
		}

		// Only the fallback calls initialize; if the tracked service is already a ProxyManager,
		// nothing more is done.
		if (proxyManager == null) {
			proxyManager = (ProxyManager) ProxyManager.getProxyManager();
			proxyManager.initialize();
		}
	}

}
