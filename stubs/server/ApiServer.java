// Stand-in for the app's servers, which can't be had: the API server (the module/method requests
// of api.ApiClient and the Retrofit services of database.DatabaseHelper) and the hosts the code
// names directly (traffic, speech, panorama, place and camera images, map tiles, the app update and
// the plugin downloads). It answers each request from its values and a small data set (Store),
// listening on 127.0.0.1 only, on a free port.
//
// The app reaches it through two settings, no code change: the system property api.base.url (the
// API server's address, read by api.ApiClient and DatabaseHelper) and the JVM's standard HTTP proxy
// properties http.proxyHost/http.proxyPort, which send the requests to the literal http:// hosts
// of the code (http://traffic.example/, http://update.example/, http://tts.speech.example/ ...)
// here; a request is served by its path whatever host it names. pointAppHere() sets all three.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private static HttpServer server;
    private static String baseUrl;
    private static volatile ApiServer running;

    final Store store;
    final String base;
    final Accounts accounts;
    final Places places;
    final Transit transit;
    final Media media;

    private ApiServer(Store store, String base) {
        this.store = store;
        this.base = base;
        accounts = new Accounts(this);
        places = new Places(this);
        transit = new Transit(this);
        media = new Media(this);
    }

    /**
     * Starts the server once in this process (later calls return the same one) and returns its
     * base URL, e.g. http://127.0.0.1:40123/. The system property server.port picks the port; 0 or
     * none takes a free one.
     */
    public static synchronized String start() throws IOException {
        if (server != null) return baseUrl;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.getInteger("server.port", 0)), 0);
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        ApiServer handler;
        try {
            handler = new ApiServer(new Store(), url);
        } catch (java.sql.SQLException e) {
            throw new IOException(e);
        }
        // each request goes to the data set running now (reset() puts a fresh one in place)
        http.createContext("/", exchange -> running.handle(exchange));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        server = http;
        baseUrl = url;
        running = handler;
        return url;
    }

    /**
     * The requests of one method that the server only keeps as a record (comments, device
     * information, GPS reports ...), oldest first, each as its parameters plus "method".
     */
    public static List<Map<String, Object>> received(String method) {
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (running.places) {
            for (Map<String, Object> r : running.places.received) if (method.equals(r.get("method"))) list.add(r);
        }
        return list;
    }

    /** What players sent through the server: user reports and where-is locations, oldest first. */
    public static List<Map<String, Object>> reports() {
        synchronized (running.accounts) {
            return new ArrayList<>(running.accounts.reports);
        }
    }

    /**
     * Starts the server and points this process's app at it: api.base.url for the API server,
     * the HTTP proxy properties for the hosts the code names itself.
     */
    public static String pointAppHere() throws IOException {
        // a later caller (the next test class in this process) starts from the shipped data
        if (server != null) reset();
        String url = start();
        System.setProperty("api.base.url", url);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return url;
    }

    /** Puts the shipped data set back in place of what the requests so far have changed. */
    public static synchronized void reset() throws IOException {
        try {
            running = new ApiServer(new Store(), baseUrl);
        } catch (java.sql.SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Runs the server alone until the process is stopped; prints the settings that point an app
     * at it. The system property server.log=true prints each request and its status.
     */
    public static void main(String[] args) throws Exception {
        String url = start();
        int port = server.getAddress().getPort();
        System.out.println("server at " + url);
        System.out.println("-Dapi.base.url=" + url + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
        Thread.currentThread().join();
    }

    // ---- one request ----

    /** A request's parts: its query, form (url-encoded or multipart) and JSON body. */
    static final class Request {
        final String method, path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        byte[] body = new byte[0];

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String key) {
            return params.get(key);
        }

        String get(String key, String fallback) {
            String v = params.get(key);
            return v == null ? fallback : v;
        }

        int getInt(String key, int fallback) {
            try {
                return (int) Double.parseDouble(params.get(key));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        double getDouble(String key, double fallback) {
            try {
                return Double.parseDouble(params.get(key));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        boolean flag(String key) {
            String v = params.get(key);
            return "1".equals(v) || "true".equalsIgnoreCase(v);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer: a status, a content type and the bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String type, byte[] bytes) {
            return new Reply(200, type, bytes);
        }

        static Reply status(int status) {
            return new Reply(status, "text/plain", new byte[0]);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String what = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            Request request = read(exchange);
            if (request.get("method") != null) what += " " + request.get("module") + "/" + request.get("method");
            // one request at a time: the parts answer from shared state
            synchronized (this) {
                reply = route(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (Boolean.getBoolean("server.log"))
            System.err.println("server: " + what + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private static final Pattern IMAGE = Pattern.compile(".*/map/Image/(\\d+)/getImage");
    private static final Pattern PICTURE = Pattern.compile("/image/(\\w+)/([\\w-]+)\\.png");
    private static final Pattern TILE = Pattern.compile("/(\\w+)/(\\d+)/(\\d+)/(\\d+)(\\.\\w+)?");
    private static final Pattern UPDATE = Pattern.compile("/(\\w+)/(version\\.json|[\\w.-]+\\.apk)");
    private static final Pattern OVERLAY = Pattern.compile("/overlay/(\\w+)\\.json");

    Reply route(Request r) {
        String module = r.get("module"), method = r.get("method");
        if (module != null && method != null) return Api.call(this, module, method, r);
        if (r.path.endsWith("/tts")) return media.speech(r);
        if (r.path.endsWith("/GetPanoDataInLayers")) return media.panorama(r);
        if (r.path.endsWith("/PanoSphereProvider.ashx")) return media.panoramaImage(r);
        if (r.path.startsWith("/plugins/")) return media.plugin(r.path.substring("/plugins/".length()));
        Matcher m;
        if ((m = IMAGE.matcher(r.path)).matches()) return places.image(Integer.parseInt(m.group(1)));
        if ((m = PICTURE.matcher(r.path)).matches()) return media.picture(m.group(1), m.group(2));
        if ((m = TILE.matcher(r.path)).matches())
            return media.tile(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), m.group(5));
        if ((m = OVERLAY.matcher(r.path)).matches()) return places.overlay(m.group(1));
        if ((m = UPDATE.matcher(r.path)).matches()) return media.update(m.group(1), m.group(2));
        return Reply.status(404);
    }

    private static Request read(HttpExchange exchange) throws IOException {
        // a proxied request names its whole address; its path is what counts here
        URI uri = exchange.getRequestURI();
        Request r = new Request(exchange.getRequestMethod(), uri.getRawPath() == null ? "/" : uri.getRawPath());
        parseQuery(uri.getRawQuery(), r.params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            r.body = bytes.toByteArray();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseQuery(r.text(), r.params);
        else if (type != null && type.startsWith("multipart/form-data")) parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).split(";")[0]);
        return r;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The parts of a multipart form: text fields into params, files into files. */
    private static void parseMultipart(Request r, String boundary) {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) r.files.put(name.group(1), bytes);
            else r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
