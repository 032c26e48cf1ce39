// Stands in for the venue's HTTP server (the endpoints VenueApi and VenueAssetApi call): a loopback
// server on the JDK's com.sun.net.httpserver that serves one sample venue, code "demo", from the
// data files in venue/ beside this file, and keeps the analytics uploads it receives. The location
// data, current_data.zip, is zipped on request from the files in venue/offline_data/.
package com.galvetro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Paths are relative to the base URL that start() returns. GET endpoints answer with the file named
 * in FILES, or the tenants_TYPE, device_CODE and icons/NAME.png files; a missing file answers 404.
 * No list carries "latest_at", so the SDK stores every payload in full. There is no auth/token
 * endpoint: the SDK asks for a token only when credentials are configured.
 */
public class VenueServer {
    public static final String VENUE_CODE = "demo";
    /** The data directory as seen from the project root, the working directory of Maven runs. */
    public static final String DEFAULT_DATA_DIR = "stubs/com/galvetro/stubserver/venue";

    private static final Map<String, String> FILES = Map.ofEntries(
            Map.entry("api/venue/" + VENUE_CODE + "/info", "info.json"),
            Map.entry("api/venue/geo/" + VENUE_CODE + ".json", "geo.json"),
            Map.entry("api/venue/" + VENUE_CODE + "/levels", "levels.json"),
            Map.entry("api/venue/" + VENUE_CODE + "/categories", "categories.json"),
            Map.entry("api/venue/" + VENUE_CODE + "/pois", "pois.json"),
            Map.entry("api/venue/section/" + VENUE_CODE, "sections.json"),
            Map.entry("api/venue/" + VENUE_CODE + "/paths", "paths.json"),
            Map.entry("api/venue/" + VENUE_CODE + "/notifications", "notifications.json"),
            Map.entry("api/venue/" + VENUE_CODE + "/deals", "deals.json"),
            Map.entry("api/devices/" + VENUE_CODE + "/signage", "devices.json"),
            Map.entry("api/venue/generated_assets/" + VENUE_CODE + "/offline_data/version.json", "version.json"),
            Map.entry("api/venue/generated_assets/" + VENUE_CODE + "/offline_data/current_data.zip", "offline_data"));
    private static final List<String> TENANT_TYPES = Arrays.asList("office", "landmark", "hotel", "service", "special");
    private static final String TENANTS_PREFIX = "api/tenants/" + VENUE_CODE + "/";
    private static final String DEVICE_PREFIX = "api/device/";
    private static final String ICONS_PREFIX = "icons/";
    private static final String SYNC_PREFIX = "api/sync/";

    private final int port;
    private final File dataDir;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean failing;
    private final List<String> analytics = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    /** Port 0 picks a free port. */
    public VenueServer(int port) {
        this(port, new File(DEFAULT_DATA_DIR));
    }

    public VenueServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    /** Starts listening on the loopback address and returns the base URL, ending in '/'. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // The SDK sends its requests in parallel; daemon threads let a test JVM exit without stop().
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "VenueServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        if (address.getAddress() instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        return "http://" + host + ":" + address.getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** While failing, every request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The bodies of the analytics uploads received so far (JSON text), oldest first. */
    public List<String> getReceivedAnalytics() {
        synchronized (analytics) {
            return new ArrayList<>(analytics);
        }
    }

    /** "METHOD /path?query" of every request received so far, oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);
            synchronized (requests) {
                requests.add(method + " " + exchange.getRequestURI());
            }
            if (failing) {
                send(exchange, 500, "application/json", "{\"error\":\"server failing\"}".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.startsWith(SYNC_PREFIX) && path.length() > SYNC_PREFIX.length()) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (analytics) {
                    analytics.add(body);
                }
                send(exchange, 200, "application/json", "{\"result\":\"success\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                String name = method.equals("GET") ? fileFor(path) : null;
                File file = name == null ? null : new File(dataDir, name);
                if (file != null && file.isDirectory()) {
                    send(exchange, 200, "application/zip", zip(file));
                } else if (file == null || !file.isFile()) {
                    send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The data file that answers a GET of the path, or null when no endpoint has that path. */
    private static String fileFor(String path) {
        if (FILES.containsKey(path)) {
            return FILES.get(path);
        }
        if (path.startsWith(TENANTS_PREFIX) && TENANT_TYPES.contains(path.substring(TENANTS_PREFIX.length()))) {
            return "tenants_" + path.substring(TENANTS_PREFIX.length()) + ".json";
        }
        String rest;
        if (path.startsWith(DEVICE_PREFIX) && (rest = path.substring(DEVICE_PREFIX.length())).matches("[A-Za-z0-9_-]+")) {
            return "device_" + rest + ".json";
        }
        if (path.startsWith(ICONS_PREFIX) && (rest = path.substring(ICONS_PREFIX.length())).matches("[A-Za-z0-9_-]+\\.png")) {
            return ICONS_PREFIX + rest;
        }
        return null;
    }

    /** The files of a folder as a zip, each entry named by its file name. */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/json; charset=utf-8";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of 0 would mean "chunked"; -1 means no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Usage: VenueServer [port [dataDir]]. Port 8080 and the data directory under the project root
     * by default; runs until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        VenueServer venueServer = new VenueServer(port, dataDir);
        System.out.println("Venue server for venue \"" + VENUE_CODE + "\" at " + venueServer.start()
                + " (data " + dataDir.getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
