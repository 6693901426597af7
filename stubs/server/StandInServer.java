// Stand-in for the app's servers, which can't be reached here: the feedback server (FeedbackActivity
// posts its form and expects the answer "ok") and the version check's version, lock and info files
// (VersionCheckTask fetches them with GET). It runs on 127.0.0.1; the app is pointed at it through
// the setting "pref_server_url", under which each file is named by the app's encoded literal.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private final HttpServer http;
    private final Map<String, String> files = new ConcurrentHashMap<String, String>();
    /** The forms posted so far, field by field. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = "ok";
                if ("POST".equals(exchange.getRequestMethod())) {
                    received.add(parseForm(readAll(exchange.getRequestBody())));
                } else {
                    answer = files.get(exchange.getRequestURI().getPath().substring(1));
                }
                byte[] body = answer != null ? answer.getBytes("UTF-8") : new byte[0];
                exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length > 0 ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        http.start();
    }

    /** The base URL for the setting "pref_server_url". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves content under the given name (the path without its leading "/"). */
    public void serve(String name, String content) {
        files.put(name, content);
    }

    public void stop() {
        http.stop(0);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
