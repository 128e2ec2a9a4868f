/*
 * Each start call binds a new server to a free loopback port and returns its base URL, with no
 * trailing slash. A cached thread pool serves the requests, so a /slow request does not hold up
 * others. Every response sets a Set-Cookie header whose number comes from a counter shared by all
 * servers in the JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

// Stands in for the app's back end: a server on 127.0.0.1 that answers each request
// with JSON of what it got, a path starting with /error with status 500, and one starting
// with /slow after 300 ms.
public class BackEnd {

    private static int cookies;

    public static String start() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Includes the query, so a GET for /slow?id=1 is reported with ?id=1 and still
                // matches /slow.
                String path = exchange.getRequestURI().toString();
                JSONObject json = new JSONObject();
                try {
                    if (path.startsWith("/slow")) {
                        Thread.sleep(300);
                    }
                    if (path.startsWith("/error")) {
                        json.put("error", path);
                    } else {
                        // The cookie field echoes the request's own Set-Cookie header, or JSON
                        // null when it is absent, so tests can check it with isNull.
                        json.put("method", exchange.getRequestMethod()).put("path", path)
                                .put("body", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))
                                .put("cookie", exchange.getRequestHeaders().containsKey("Set-Cookie")
                                        ? exchange.getRequestHeaders().getFirst("Set-Cookie") : JSONObject.NULL);
                    }
                } catch (JSONException | InterruptedException e) {
                    // handle may only throw IOException, so JSON and sleep failures are wrapped.
                    throw new IOException(e);
                }
                byte[] body = json.toString().getBytes("UTF-8");
                // Error responses get a new cookie as well, and the pre-increment makes the first
                // value session=1.
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + ++cookies);
                exchange.sendResponseHeaders(path.startsWith("/error") ? 500 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        // A cached pool lets each request run on its own thread, so the 300 ms sleep blocks only
        // its own request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
