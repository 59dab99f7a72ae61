/*
 * Calls a remote license service over REST. It builds request URLs, attaches an Authorization
 * header, sends the request through RestUtil, and turns the reply into a JSONObject or a
 * RestException. The header form depends on the authType field: Basic with the encoded
 * user:password by default, or Bearer when set to token. setAuthorizationType must therefore be
 * called before a request for it to take effect. getLicenseKey passes the response to
 * getLicenseKeyResult, which checks the HTTP status in getResponseText and then parses the body in
 * getJsonObject; validatePAT only checks the status.
 */
package org.talend.license.gui.util.rest;

import java.util.HashMap;
import java.util.Map;

import org.talend.configurator.common.utils.EncryptionHelper;
import org.talend.json.JSONException;
import org.talend.json.JSONObject;
import org.talend.license.gui.exception.RestException;
import org.talend.license.gui.i18n.Messages;
import org.talend.license.gui.util.VersionUtils;

public class Client {

    protected static final String KEY_ERROR = "error";

    protected static final String KEY_BUSINESS_CODE = "errorCode";

    protected static final String KEY_BUSINESS_MESSAGE = "errorMessage";

    private AuthorizationType authType = AuthorizationType.userPassword;

    public enum AuthorizationType {
        userPassword,
        token
    }

    public AuthorizationType getAuthorizationType() {
        return authType;
    }

    public void setAuthorizationType(AuthorizationType authType) {
        this.authType = authType;
    }

    /**
     * Turns the parameter into bytes with the platform default charset and encodes them through
     * EncryptionHelper.encode64.
     */
    protected String encrypt(String parameter) {
        return EncryptionHelper.encode64(parameter.getBytes());
    }

    protected Map<String, Object> addAuthorizationHeader(Map<String, Object> requestHeaders, String userName, String password) {
        switch (authType) {
        case token:
            // In token mode the password argument carries the token and userName is not used.
            requestHeaders.put("Authorization", "Bearer " + password);
            break;
        case userPassword:
        default:
            // Example: user "a" and password "b" give "Basic " followed by the encoding of "a:b";
            // the map passed in is changed in place and also returned.
            requestHeaders.put("Authorization", "Basic "
                    + encrypt(userName + ":" + password));
            break;
        }
        return requestHeaders;
    }

    public JSONObject getLicenseKey(String url, String userId, String password) throws RestException {
        String requestUrl = RestUtil.createResourceUrl(url, "remoteService/license/project");

        // With the trailing slash and the version query, the URL ends in
        // remoteService/license/project/?version= followed by the internal version.
        requestUrl += '/';

        String queryParameter = "version=" + VersionUtils.getInternalVersion();
        requestUrl += "?" + queryParameter; //$NON-NLS-1$

        Map<String, Object> requestHeader = new HashMap<String, Object>();

        addAuthorizationHeader(requestHeader, userId, password);

        // A GET carries no body, so the body map stays null.
        Map<String, Object> requestBodys = null;

        ITalendRestResponse restResponse = RestUtil.request(requestUrl, requestHeader, requestBodys, RestUtil.RequestType.GET);

        return getLicenseKeyResult(restResponse);
    }

    /**
     * Asks the server whether it accepts the personal access token; true only when it answers 200.
     */
    public boolean validatePAT(String token, String url) throws RestException {
        String requestUrl = RestUtil.createResourceUrl(url, "remoteService/account/token");
        Map<String, Object> requestHeader = new HashMap<String, Object>();
        requestHeader.put("Authorization", "Bearer " + token);
        ITalendRestResponse restResponse = RestUtil.request(requestUrl, requestHeader, (Map<String, Object>) null,
                RestUtil.RequestType.GET);
        // Any status other than 200, including 401, yields false rather than an exception, and the
        // response body is not read.
        return 200 == restResponse.getServerCode();
    }

    /**
     * Rethrows RestException unchanged so its message and HTTP code survive, and wraps any other
     * failure in a new RestException.
     */
    protected JSONObject getLicenseKeyResult(ITalendRestResponse restResponse) throws RestException {
        try {
            String responseText = getResponseText(restResponse);

            return getJsonObject(responseText);
        } catch (RestException restExp) {
            throw restExp;
        } catch (Exception e) {
            throw new RestException(e);
        }
    }

    protected String getResponseText(ITalendRestResponse restResponse) throws RestException {
        try {
            int responseCode = restResponse.getServerCode();
            // Any non-200 status always ends in a throw; a 200 returns the raw body, which may be
            // null or empty.
            if (200 != responseCode) {
                RestException re = null;

                String responseErrorMessage = restResponse.getResponseText();
                // A JSON error body containing errorCode or errorMessage takes priority over the
                // status-based messages, and optString gives an empty string for whichever is
                // absent. A body that fails to parse is ignored, so the status fallback below
                // applies.
                if (responseErrorMessage != null && !responseErrorMessage.isEmpty()) {
                    try {
                        JSONObject jsonObj = new JSONObject(responseErrorMessage);
                        boolean hasCode = jsonObj.has(KEY_BUSINESS_CODE);
                        boolean hasMessage = jsonObj.has(KEY_BUSINESS_MESSAGE);
                        if (hasCode || hasMessage) {
                            String codeString = jsonObj.optString(KEY_BUSINESS_CODE);
                            String msg = jsonObj.optString(KEY_BUSINESS_MESSAGE);

                            re = new RestException(Messages
                                    .getString("Client.business.error.message", msg, codeString));
                        }
                    } catch (Exception e) {
                        // nothing to do
                    }
                }

                if (re == null) {
                    // Fallback by status: 401 and 404 use fixed localized texts, while 403 and
                    // every other code use the server's status message unless it is null or empty.
                    if (401 == responseCode) {
                        re = new RestException(Messages
                                .getString("Client.business.error.message.unauthorized.check"));
                    } else if (404 == responseCode) {
                        re = new RestException(Messages
                                .getString("Client.business.error.message.notFound"));
                    } else if (403 == responseCode) {
                        String errorMessage = restResponse.getServerMessage();
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = Messages.getString("Client.business.error.message.forbidden");
                        }
                        re = new RestException(errorMessage);
                    } else { // all other errors
                        String errorMessage = restResponse.getServerMessage();
                        if (errorMessage == null || errorMessage.isEmpty()) {
                            errorMessage = Messages.getString("Client.business.error.message.empty");
                        }
                        re = new RestException(errorMessage);
                    }
                }
                // The status is stored on every exception thrown here so callers can tell cases
                // apart, e.g. 401 from 404.
                re.setHttpCode(responseCode);

                throw re;
            }

            return restResponse.getResponseText();
        } catch (RestException e) {
            throw e;
        } catch (Exception e) {
            throw new RestException(e);
        }
    }

    /**
     * Null or empty text gives an empty JSONObject instead of failing.
     */
    protected JSONObject getJsonObject(String responseText) throws RestException {
        JSONObject result = null;
        try {
            if (responseText != null && !responseText.isEmpty()) {
                result = deserializeJsonObject(responseText);
            } else {
                // empty Json
                result = new JSONObject();
            }

            // check error
            if (result.has(KEY_ERROR)) {
                // A 200 reply can still report failure through an "error" field, whose value
                // becomes the message; e.g. {"error":"expired"} throws RestException("expired").
                throw new RestException(result.getString(KEY_ERROR));
            }

            return result;
        } catch (JSONException e) {
            throw new RestException(e);
        }
    }
    
    protected JSONObject deserializeJsonObject(String json) throws JSONException{
        return new JSONObject(new String(json));
    }
}
