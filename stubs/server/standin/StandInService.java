/*
 * Stands in for the service's web server on 127.0.0.1 (the HTTP side of the stand-in service): the
 * pages, popup images and API that the app's remote-config URLs name, and the store listing that
 * the version check scrapes. Settings come from the app's own remote_config_defaults.xml; users and
 * rooms from users.json and rooms.json beside this file. Start: StandInService.start(...) in a
 * test, or main() alone. Later parts (server info, VOD info, chat logs) plug in via addHandler.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StandInService {
    public static final int PORT = 18080;
    public static final String DEFAULTS_XML = "src/main/res/xml/remote_config_defaults.xml";
    public static final String DATA_DIR = "stubs/server/standin";

    /** One request the plain-page handler saw. */
    public static final class Request {
        public final String method, path, query, body;
        Request(String method, String path, String query, String body) {
            this.method = method; this.path = path; this.query = query; this.body = body;
        }
        @Override public String toString() { return method + " " + path + (query == null ? "" : "?" + query) + " " + body; }
    }

    /** Every request the plain pages answered, in order. */
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    static volatile Map<String, String> settings = Map.of();
    private static volatile String storePackage, storeVersion, storeUpdated;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path root;
    private final Set<String> pages = new TreeSet<>();
    private final Set<String> images = new TreeSet<>();
    private BroadcastServer broadcast;
    private VodFtpServer vod;

    private StandInService(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(Paths.get(args.length > 0 ? args[0] : "."), port);
        System.out.println("stand-in service on http://127.0.0.1:" + port);
    }

    /** Starts on PORT with the project root as the working directory. */
    public static StandInService start() throws Exception {
        return start(Paths.get("."), PORT);
    }

    /** Reads settings and data afresh (clearing what earlier runs recorded) and starts serving. */
    public static StandInService start(Path root, int port) throws Exception {
        settings = readDefaults(root.resolve(DEFAULTS_XML));
        Matcher m = Pattern.compile("package=\"([^\"]+)\"[\\s\\S]*?android:versionName=\"([^\"]+)\"")
                .matcher(Files.readString(root.resolve("src/main/AndroidManifest.xml")));
        m.find();
        storePackage = m.group(1);
        setStoreVersion(m.group(2));
        requests.clear();
        Api.load(root.resolve(DATA_DIR));
        StandInService s = new StandInService(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), root);
        String site = setting("SERVER_DOMAIN");
        for (Map.Entry<String, String> e : settings.entrySet()) {
            String v = e.getValue();
            if (v.startsWith(site + "/")) (e.getKey().startsWith("POPUP_") ? s.images : s.pages).add(pathOf(v));
            else if (v.startsWith("/")) s.pages.add(v);                                   // DEFAULT_NAVI_DATA
            else if (v.startsWith("[\"/")) {                                               // PREMIUM_CONTENTS_URLS
                JSONArray a = new JSONArray(v);
                for (int i = 0; i < a.length(); i++) s.pages.add(a.getString(i));
            }
        }
        for (JSONObject room : Api.rooms) if (room.has("hostphoto")) s.images.add(pathOf(room.getString("hostphoto")));
        s.addHandler("/", s::page);
        s.addHandler("/store/apps/details", StandInService::storeListing);
        for (String img : s.images) s.addHandler(img, StandInService::image);
        s.addHandler(pathOf(setting("AUTH_USER_URL")), Api::login);
        s.addHandler(pathOf(setting("REG_PUSH_URL")), Api::registerPush);
        s.addHandler(pathOf(setting("LIVE_SCHEDULE_URL")), Api::schedule);
        ServerInfoRoute.register(s, root.resolve(DATA_DIR));
        s.broadcast = BroadcastServer.start(s, ServerInfoRoute.live);
        s.vod = VodFtpServer.start(s, ServerInfoRoute.live);
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        broadcast.stop();
        vod.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    /** A route's handler; anything it throws answers 500. */
    public interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    /** Registers another route (server info, VOD info, chat logs...). */
    public void addHandler(String path, Route handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    public Path root() { return root; }

    /** A remote-config default, as the app reads it. */
    public static String setting(String key) { return settings.get(key); }

    /** The version the store listing shows (null: the listing answers 404). */
    public static void setStoreVersion(String version) {
        storeVersion = version;
        storeUpdated = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(new Date());
    }

    public static String getStoreVersion() { return storeVersion; }

    /** The most recent plain-page request to path, or null. */
    public static Request lastRequest(String path) {
        Request last = null;
        for (Request r : requests) if (r.path.equals(path)) last = r;
        return last;
    }

    static Map<String, String> readDefaults(Path xml) throws IOException {
        try {
            NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile())
                    .getElementsByTagName("entry");
            Map<String, String> map = new LinkedHashMap<>();
            for (int i = 0; i < entries.getLength(); i++) {
                Element e = (Element) entries.item(i);
                map.put(e.getElementsByTagName("key").item(0).getTextContent().trim(),
                        e.getElementsByTagName("value").item(0).getTextContent().trim());
            }
            return map;
        } catch (Exception e) {
            throw new IOException("cannot read " + xml, e);
        }
    }

    static String pathOf(String url) { return URI.create(url).getPath(); }

    /** Play listing: rows of label + nested .htlgb values, as the version check's selector expects. */
    private static void storeListing(HttpExchange ex) throws IOException {
        String id = form(ex.getRequestURI().getRawQuery()).get("id");
        String version = storeVersion;
        if (version == null || !storePackage.equals(id)) {
            send(ex, 404, "text/html; charset=utf-8", "<html><body>We're sorry, the requested URL was not found on this server.</body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>").append(esc(id))
                .append(" - Apps on Google Play</title></head><body><h1>").append(esc(id)).append("</h1>");
        String[][] rows = {{"Updated", storeUpdated}, {"Current Version", version}};
        for (String[] row : rows)
            html.append("<div class=\"hAyfc\"><div class=\"BgcNfc\">").append(row[0])
                .append("</div><div class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">")
                .append(esc(row[1])).append("</span></div></div></div>");
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    /** A solid-colour PNG, its colour taken from its path. */
    private static void image(HttpExchange ex) throws IOException {
        BufferedImage img = new BufferedImage(360, 480, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((ex.getHttpContext().getPath().hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** Plain pages: records the request and answers a page showing what it got. */
    private void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(ex.getRequestMethod(), path, query, body));
        boolean known = false;
        for (String p : pages) known |= path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(path))
                .append("</title></head><body><h1>").append(esc(path)).append("</h1><p>")
                .append(known ? ex.getRequestMethod() : "404 Not Found").append("</p><dl>");
        Map<String, String> fields = form(query);
        fields.putAll(form(body));
        for (Map.Entry<String, String> f : fields.entrySet())
            html.append("<dt>").append(esc(f.getKey())).append("</dt><dd>").append(esc(f.getValue())).append("</dd>");
        send(ex, known ? 200 : 404, "text/html; charset=utf-8", html.append("</dl></body></html>").toString());
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
