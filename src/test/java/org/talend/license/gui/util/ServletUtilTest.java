/*
 * Tests how ServletUtil builds the servlet request URL and how it reads the prefixed replies of
 * the servlet.
 */
package org.talend.license.gui.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.talend.license.gui.exception.LoginException;
import org.talend.license.gui.exception.PersistenceException;

class ServletUtilTest {

    @Test
    void theMetaUrlCarriesTheRequestAsBase64Json() throws Exception {
        String url = ServletUtil.computeUrlForGetLicense("getLicenseKey", "1.0.0", "me", "pw");
        assertTrue(url.startsWith("/metaServlet?"), url);
        // "/metaServlet?" is 13 characters, so substring(13) leaves the Base64 text of the JSON
        // request, decoded as UTF-8.
        JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(url.substring(13)), "UTF-8"));
        assertEquals("getLicenseKey", request.get("actionName"));
        assertEquals("me", request.get("userLogin"));
        // The login is sent both as userLogin and as authUser, with the password as authPass.
        assertEquals("me", request.get("authUser"));
        assertEquals("pw", request.get("authPass"));

        JSONObject anonymous = new JSONObject(new String(Base64.getDecoder().decode(
                ServletUtil.computeUrlForGetLicense("getLicenseKey", "1.0.0", null, null).substring(13)), "UTF-8"));
        // With a null login and password, actionName is the only key, so the "1.0.0" argument does
        // not appear in this JSON.
        assertEquals("[actionName]", anonymous.keySet().toString());
    }

    @Test
    void errorAndLoginErrorRepliesFailAndResponsesLoseTheirPrefix() {
        // A reply starting with ERROR: throws a PersistenceException whose message is the text
        // after the prefix. LOGINERROR: does the same with a LoginException.
        assertEquals("broken", assertThrows(PersistenceException.class, () -> ServletUtil.handleError("ERROR:broken"))
                .getMessage());
        assertEquals("refused", assertThrows(LoginException.class,
                () -> ServletUtil.handleLoginError("LOGINERROR:refused")).getMessage());
        // Each handler reacts only to its own prefix and lets other replies pass.
        assertDoesNotThrow(() -> ServletUtil.handleError("LOGINERROR:refused"));
        assertDoesNotThrow(() -> ServletUtil.handleLoginError("RESPONSE:{}"));
        // handleResponse strips a leading RESPONSE: and returns any other reply unchanged.
        assertEquals("{}", ServletUtil.handleResponse("RESPONSE:{}"));
        assertEquals("{}", ServletUtil.handleResponse("{}"));
    }
}
