/*
 * Stand-in licence server, for this machine only: no real licence server can be had. It answers the paths that the
 * licence dialog calls and refuses every request, as a server refuses a login that it won't grant: the REST licence
 * resource and the token check with HTTP 401 and a JSON error body, the servlet with a LOGINERROR: reply.
 * Start: java stubs/server/licenceserver/LicenceServer.java [port]   (default 8090)
 */
package licenceserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenceServer {

    public static final String REFUSAL = "Login refused: this licence server grants no licence.";

    private final HttpServer server;

    private final AtomicInteger requests = new AtomicInteger();

    private LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static LicenceServer start(int port) throws IOException {
        return new LicenceServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        int code;
        String body;
        if (path.endsWith("/metaServlet")) {
            code = 200;
            body = "LOGINERROR:" + REFUSAL;
        } else if (path.contains("/remoteService/")) {
            code = 401;
            body = "{\"errorCode\":\"401\",\"errorMessage\":\"" + REFUSAL + "\"}";
        } else {
            code = 404;
            body = "";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 401 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Licence server stand-in on http://localhost:" + server.port() + "/ (refuses every request)");
    }
}
