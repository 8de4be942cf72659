/*
 * Runs a local HTTP server that takes the place of the Graph API host. Requests go to it through a
 * URL handler that start() installs once per JVM: https requests for graph.facebook.com are
 * rerouted to the loopback port through Connection, and other https hosts go to the JDK. answer()
 * records each request, then replies from answers by method and versionless path. A batch post is
 * expanded into one item for each entry. start() resets both maps, so tests set answers before
 * making calls and read requests or count() afterwards.
 */
package com.zenvira.library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook's Graph API in the tests' hands: a server on 127.0.0.1 that the SDK's
 * https://graph.facebook.com requests are sent to. It answers what a test set for "METHOD /path"
 * ("{}" otherwise, batches item by item) and keeps each request as "METHOD /path query form".
 */
final class GraphServer {

    /**
     * Keys are "METHOD /path" with any version prefix and the query removed; values are raw
     * response bodies.
     */
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Each entry joins method, path, raw query (the word null when there is none) and decoded form
     * with single spaces.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Created on the first start() and reused; later starts only reset the two maps.
     */
    private static HttpServer server;

    static synchronized void start() throws IOException {
        answers.clear();
        requests.clear();
        if (server == null) {
            // Port 0 lets the system choose a free port, which is published below as graph.port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", GraphServer::answer);
            server.start();
            // The factory is once per JVM: it reads the port of the newest server when it connects.
            if (System.getProperty("graph.port") == null) {
                // Built before the factory is installed, so it keeps the JDK's own https handler,
                // and other hosts are opened relative to it.
                final URL jdkHttps = new URL("https://graph.facebook.com/");
                // Only https is taken over; returning null keeps the defaults for other protocols.
                // setURLStreamHandlerFactory throws if called a second time in a JVM, hence the
                // graph.port guard.
                URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return "graph.facebook.com".equals(u.getHost())
                                ? new Connection(u, (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("graph.port") + u.getFile()).openConnection())
                                : new URL(jdkHttps, u.toString()).openConnection();
                    }
                });
            }
            System.setProperty("graph.port", "" + server.getAddress().getPort());
        }
    }

    /** The requests made so far that start with the given "METHOD /path". */
    static long count(String request) {
        // The trailing space keeps "GET /me" from also counting "GET /me/friends".
        return requests.stream().filter(r -> r.startsWith(request + " ")).count();
    }

    private static String path(String url) {
        // Strips a leading version segment and any query: "v2.5/me?x=1" becomes "/me", and "/v3.0"
        // becomes "/".
        return url.replaceFirst("^/?(v[0-9.]+(/|$))?", "/").replaceFirst("\\?.*", "");
    }

    private static void answer(HttpExchange x) throws IOException {
        // The SDK posts its form gzipped.
        String form = !x.getRequestMethod().equals("POST") ? "" : new String(new GZIPInputStream(x.getRequestBody()).readAllBytes(), UTF_8);
        String path = path(x.getRequestURI().getPath());
        requests.add(x.getRequestMethod() + " " + path + " " + x.getRequestURI().getQuery() + " " + URLDecoder.decode(form, UTF_8));
        String out = answers.getOrDefault(x.getRequestMethod() + " " + path, "{}");
        Matcher batch = Pattern.compile("batch=([^&]*)").matcher(form);
        try {
            // Only a root post with a batch field counts as a batch. The reply is a JSON array of
            // code 200 items, each body looked up by its own method and relative_url.
            if (path.equals("/") && batch.find()) {
                JSONArray in = new JSONArray(URLDecoder.decode(batch.group(1), UTF_8)), items = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    JSONObject item = in.getJSONObject(i);
                    String key = item.getString("method") + " " + path(item.getString("relative_url"));
                    items.put(new JSONObject().put("code", 200).put("body", answers.getOrDefault(key, "{}")));
                }
                out = items.toString();
            }
        } catch (Exception e) {
            // Any failure while reading the batch becomes a Graph-style error object.
            out = "{\"error\":{\"message\":\"" + e + "\"}}";
        }
        byte[] bytes = out.getBytes(UTF_8);
        // A set answer that itself starts with {"error" is also sent with status 400, so tests can
        // return API errors.
        x.sendResponseHeaders(out.startsWith("{\"error\"") ? 400 : 200, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** The SDK's connection as Android's would take it: the JDK's refuses a chunked GET, so it is not chunked. */
    static final class Connection extends HttpURLConnection {
        /**
         * The JDK connection to the local server that every call is forwarded to.
         */
        final HttpURLConnection d;

        Connection(URL u, HttpURLConnection d) {
            super(u);
            this.d = d;
        }

        /**
         * Ignored, so the delegate keeps its default unchunked mode.
         */
        @Override public void setChunkedStreamingMode(int n) { }
        @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return d.getRequestProperty(k); }
        @Override public void setRequestMethod(String m) throws ProtocolException { d.setRequestMethod(m); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void setDoOutput(boolean b) { d.setDoOutput(b); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getHeaderField(String k) { return d.getHeaderField(k); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return false; }
    }
}
