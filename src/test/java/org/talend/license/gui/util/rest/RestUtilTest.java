/*
 * Tests RestUtil's URL joining, which request methods send a body, and the proxy authenticator
 * built from the system properties. The proxy properties and the default Authenticator are
 * JVM-wide, so the AfterEach clears them to keep them from reaching other tests.
 */
package org.talend.license.gui.util.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talend.license.gui.TestPlatform;

import com.sun.net.httpserver.HttpServer;

class RestUtilTest {

    static final List<String> PROXY_PROPERTIES = List.of("http.proxySet", "http.proxyHost", "http.proxyPort",
            "http.proxyUser", "http.proxyPassword");

    @AfterEach
    void clearProxy() {
        PROXY_PROPERTIES.forEach(System::clearProperty);
        Authenticator.setDefault(null);
    }

    @Test
    void resourceUrlsJoinTheirPartsWithOneSlash() {
        // Leading and trailing slashes of each part are dropped and the parts are joined with one
        // slash, so "/a/", "b//" and "c" give "a/b/c". The "//" after "http:" sits inside a part
        // and is kept.
        assertEquals("http://host:8080/licence/remoteService/license/project",
                RestUtil.createResourceUrl("http://host:8080/licence/", "/remoteService/license/project"));
        assertEquals("a/b/c", RestUtil.createResourceUrl("/a/", "b//", "c"));
        // An empty part still adds its separator, so "a", "" and "b" give "a//b". Calling with no
        // parts at all gives null.
        assertEquals("a//b", RestUtil.createResourceUrl("a", "", "b"));
        assertNull(RestUtil.createResourceUrl());
    }

    @Test
    void onlyPutAndPostSendTheBodyAndAnEmptyMapIsAnEmptyObject() throws Exception {
        TestPlatform.start();
        Map<String, String> received = new HashMap<>();
        // Port 0 picks a free port. The handler stores the body each method sent, keyed by the
        // method name, and replies 200 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.put(exchange.getRequestMethod(), new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/echo";
            Map<String, Object> body = new HashMap<>(Map.of("user", "u"));
            assertEquals(200, RestUtil.request(url, null, (Map<String, Object>) null, RestUtil.RequestType.PUT).getServerCode());
            // PUT with a null map sends an empty body, while POST with an empty map sends "{}".
            assertEquals("", received.get("PUT"));
            RestUtil.request(url, null, new HashMap<String, Object>(), RestUtil.RequestType.POST);
            assertEquals("{}", received.get("POST"));
            // GET and DELETE send no body even when given a map.
            RestUtil.request(url, null, body, RestUtil.RequestType.GET);
            assertEquals("", received.get("GET"));
            RestUtil.request(url, null, body, RestUtil.RequestType.DELETE);
            assertEquals("", received.get("DELETE"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Asks the default Authenticator for proxy credentials for this host, port and protocol. The
     * JDK returns null when no default is set or the authenticator gives none.
     */
    static PasswordAuthentication askProxy(String host, int port, String protocol) {
        return Authenticator.requestPasswordAuthentication(host, null, port, protocol, "", "basic", null,
                RequestorType.PROXY);
    }

    @Test
    void theProxyCredentialsGoToTheConfiguredProxyOnly() {
        System.setProperty("http.proxySet", "true");
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "3128");
        System.setProperty("http.proxyUser", "me");
        System.setProperty("http.proxyPassword", "pw");
        // loadAuthenticator reads the properties when it is called, so it must run after they are
        // set, and again after http.proxySet changes.
        RestUtil.loadAuthenticator();
        PasswordAuthentication credentials = askProxy("proxy.local", 3128, "http");
        assertEquals("me", credentials.getUserName());
        assertEquals("pw", new String(credentials.getPassword()));
        // Credentials go only to the configured host and port: a different port or a different
        // host gets null.
        assertNull(askProxy("proxy.local", 8080, "http"));
        assertNull(askProxy("licence.server", 3128, "http"));

        // With http.proxySet false, even the configured proxy gets no credentials.
        System.setProperty("http.proxySet", "false");
        RestUtil.loadAuthenticator();
        assertNull(askProxy("proxy.local", 3128, "http"));
    }
}
