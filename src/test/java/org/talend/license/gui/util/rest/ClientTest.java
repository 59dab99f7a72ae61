/*
 * Checks how Client turns a TalendRestResponse into either the body text or a RestException whose
 * message is meant for the user, and how it parses reply text into JSON.
 */
package org.talend.license.gui.util.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.talend.license.gui.exception.RestException;

class ClientTest {

    final Client client = new Client();

    /**
     * Builds a response from a status code, status message and body, expects getResponseText to
     * throw, and returns the exception's message.
     */
    String errorOf(int code, String statusMessage, String body) {
        TalendRestResponse response = new TalendRestResponse();
        response.setServerCode(code);
        response.setServerMessage(statusMessage);
        response.setResponseText(body);
        return assertThrows(RestException.class, () -> client.getResponseText(response)).getMessage();
    }

    @Test
    void everyStatusButOkBecomesTheMessageTheUserSees() throws Exception {
        // A 401 with a JSON body gives "The server refused the request: <errorMessage> (code
        // <errorCode>)". With a body that is not JSON, it falls back to a fixed login message.
        assertEquals("The server refused the request: Expired (code E42)",
                errorOf(401, "Unauthorized", "{\"errorCode\":\"E42\",\"errorMessage\":\"Expired\"}"));
        assertEquals("Login refused: check the login and the password.", errorOf(401, "Unauthorized", "not json"));
        // A 403 shows the status message when there is one and fixed text when it is empty. A 404
        // always gives fixed text, and a 502 gives its status message.
        assertEquals("Go away", errorOf(403, "Go away", null));
        assertEquals("Access to the licence is forbidden for this account.", errorOf(403, "", null));
        assertEquals("The licence service was not found at this URL.", errorOf(404, "Not Found", "{}"));
        assertEquals("Bad Gateway", errorOf(502, "Bad Gateway", ""));
        // 201 also fails, so only 200 counts as success. A null status message gives the fixed
        // no-message text.
        assertEquals("The server returned an error without a message.", errorOf(201, null, null));

        TalendRestResponse ok = new TalendRestResponse();
        ok.setServerCode(200);
        ok.setResponseText("{\"licenseKey\":\"k\"}");
        // A 200 returns the body as is.
        assertEquals("{\"licenseKey\":\"k\"}", client.getResponseText(ok));
    }

    @Test
    void anEmptyReplyIsAnEmptyObjectAndAnErrorKeyFailsEvenAfterOk() throws Exception {
        // Empty or null text gives an empty object instead of an error.
        assertFalse(client.getJsonObject("").has("licenseKey"));
        assertFalse(client.getJsonObject(null).has("licenseKey"));
        // A reply carrying an "error" key throws with that key's value as the message, even though
        // the text parsed as valid JSON.
        assertEquals("no licence", assertThrows(RestException.class,
                () -> client.getJsonObject("{\"error\":\"no licence\"}")).getMessage());
    }
}
