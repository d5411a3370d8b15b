package de.garvatia.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in server for the hosts the app talks to, on loopback, serving plain files under stubs/data.
 * It stands in for: the content/index host (the index JSON "pib", the legal package, the content
 * package zips and movie files, connect index/covers/service zips, marketing JSON and thumbnails,
 * faq.json), the picture service, the bookmark sharing server, the analytics endpoint, the
 * develop-mode config host, the voice backend and its understandings host, and the dealer services.
 * Zips are made from folders when asked for, and the index's SHA-256 of the legal zip is computed at
 * request time; every URL in served JSON is built from the request's Host, so nothing is canned.
 *
 * Start in a test: {@code StubServer s = StubServer.start(0); s.url(); ... s.stop();} (127.0.0.1,
 * free port); s.pibUrl() is the index URL for the pref pg.intent.filter.url. Tests can read
 * s.requests, s.analytics, s.bookmarks and s.voiceQueries, and force error answers with
 * s.fail(path, status) or s.override(path, status, body) (e.g. other bytes for /legal.zip give a
 * checksum mismatch). As a process (prints its URL):
 * {@code java -cp <classes>:<gson.jar> de.garvatia.stub.StubServer [port] [dataDir]}.
 * The data folder is the system property "stub.data", else stubs/data found from the working
 * directory upwards.
 *
 * Routes ({base} = http://host:port/):
 *   GET  /p/pib, /p/<index>              index JSON from data/indexes/<index>.json ({{base}}, {{sha256:legal}} filled in)
 *   GET  /legal.zip                      zip of data/legal/
 *   GET  /packages/<name>.zip            zip of data/packages/<name>/
 *   GET  /packages/<name>/<file>         a file of data/packages/<name>/ (the voice answers' video thumbnails)
 *   GET  /movies/<file>                  data/movies/<file>
 *   GET  /connect/<pkg>/connect.pib      data/connect/connect.pib ({{base}}, {{pkg}} filled in)
 *   GET  /connect/covers/<file>          data/connect/covers/<file>
 *   GET  /connect/services/<svc>.zip     zip of data/connect/services/<svc>/
 *   GET  /marketing/<pkg>.json           data/marketing/marketing.json ({{base}} filled in)
 *   GET  /marketing/<file>               data/marketing/<file> (thumbs/*.png, pages/*.html)
 *   GET  /faq.json                       data/faq.json
 *   GET  /picserv/image-urls-vin-api/v1/<VIN>  compact XML listing data/pictures/<VIN>/<view>_<size>.png
 *   GET  /picserv/images/<VIN>/<file>    a picture (both picserv routes check the HMAC Authorization header)
 *   POST /api/bookmark                   stores a shared collection, answers {id, appLang, url, bookmarksCollection}
 *   GET  /api/bookmark/<code>            the stored collection
 *   POST /analytics                      stores a posted event batch
 *   GET  /g2k_develop_mode/develop_mode.json   develop-mode config listing the indexes of data/indexes/
 *   POST /voice                          voice backend (answers from the query and data/packages, see voice())
 *   GET  /understandings/dump/<lang>     data/understandings/<lang>.json
 *   GET  /p/dealers_<m>.json             all dealers of data/dealers.json (the dk/no static file; no point is asked)
 *   GET  /PD/connector/hook.php?action=getDealersLoc&country=&lat=&long=   nearest dealers, usa/can format
 *   GET  /all/DealerAppService/Enquiry.asmx/GetDealers?searchKey=lat|long  nearest dealers, default format
 */
public class StubServer {

    static final String HMAC_SECRET = "YOUR_HMAC_SECRET";
    static final String HMAC_CLIENT = "YOUR_CLIENT_ID";

    private final HttpServer server;
    private final ExecutorService executor;
    public final File data;
    private final Gson gson = new Gson();

    /** Shared bookmark collections by code. */
    public final Map<String, JsonObject> bookmarks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Posted analytics batches, in order. */
    public final List<String> analytics = Collections.synchronizedList(new ArrayList<>());
    /** Every request as "METHOD /path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The bodies posted to the voice backend, in order. */
    public final List<String> voiceQueries = Collections.synchronizedList(new ArrayList<>());
    /** Answers set by a test for an exact path (error paths: server error, bad checksum, broken zip). */
    private final Map<String, Object[]> overrides = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Voice sessions: session id to user id. */
    final Map<String, Integer> voiceSessions = Collections.synchronizedMap(new LinkedHashMap<>());
    private int nextUserId = 1;

    private StubServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0 = a free port) with the default data folder. */
    public static StubServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static StubServer start(int port, File data) throws IOException {
        return new StubServer(port, data);
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The index URL to put into the pref pg.intent.filter.url. */
    public String pibUrl() {
        return url() + "p/pib";
    }

    /** From now on answers the exact path with this status and body instead of its route. */
    public void override(String path, int status, byte[] body) {
        overrides.put(path, new Object[]{status, body});
    }

    /** From now on answers the exact path with this status and a short text. */
    public void fail(String path, int status) {
        override(path, status, ("stand-in failure " + status).getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : defaultDataDir();
        StubServer s = start(port, dir);
        System.out.println(s.url());
        System.out.flush();
    }

    static File defaultDataDir() {
        String prop = System.getProperty("stub.data");
        if (prop != null) {
            return new File(prop);
        }
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs/data");
            if (candidate.isDirectory()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        return new File("stubs/data");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String base = baseOf(ex);
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (raw != null ? "?" + raw : ""));
            Object[] override = overrides.get(path);
            if (override != null) {
                send(ex, (Integer) override[0], "application/octet-stream", (byte[]) override[1]);
                return;
            }
            if (path.matches("/p/[A-Za-z0-9_-]+")) {
                File f = new File(data, "indexes/" + path.substring(3) + ".json");
                if (!f.isFile()) {
                    send(ex, 404, "text/plain", "no index");
                    return;
                }
                send(ex, 200, "application/json", fill(read(f), base).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/legal.zip")) {
                send(ex, 200, "application/zip", zip(new File(data, "legal")));
            } else if (path.startsWith("/packages/") && path.endsWith(".zip")) {
                sendZip(ex, new File(data, "packages"), path.substring("/packages/".length(), path.length() - 4));
            } else if (path.startsWith("/packages/")) {
                sendFile(ex, new File(data, "packages"), path.substring("/packages/".length()));
            } else if (path.startsWith("/movies/")) {
                sendFile(ex, new File(data, "movies"), path.substring("/movies/".length()));
            } else if (path.startsWith("/connect/covers/")) {
                sendFile(ex, new File(data, "connect/covers"), path.substring("/connect/covers/".length()));
            } else if (path.startsWith("/connect/services/") && path.endsWith(".zip")) {
                sendZip(ex, new File(data, "connect/services"), path.substring("/connect/services/".length(), path.length() - 4));
            } else if (path.startsWith("/connect/") && path.endsWith("/connect.pib")) {
                String pkg = path.substring("/connect/".length(), path.length() - "/connect.pib".length());
                String text = fill(read(new File(data, "connect/connect.pib")), base).replace("{{pkg}}", pkg);
                send(ex, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/marketing/") && path.endsWith(".json")) {
                send(ex, 200, "application/json", fill(read(new File(data, "marketing/marketing.json")), base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/marketing/")) {
                sendFile(ex, new File(data, "marketing"), path.substring("/marketing/".length()));
            } else if (path.equals("/faq.json")) {
                sendFile(ex, data, "faq.json");
            } else if (path.startsWith("/picserv/")) {
                pictures(ex, path, base);
            } else if (path.equals("/api/bookmark") || path.startsWith("/api/bookmark/")) {
                bookmark(ex, path, method, base);
            } else if (path.equals("/analytics") && method.equals("POST")) {
                analytics.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "application/json", "{}");
            } else if (path.equals("/g2k_develop_mode/develop_mode.json")) {
                debugConfig(ex, base);
            } else if (path.equals("/voice")) {
                voice(ex, base);
            } else if (path.startsWith("/understandings/dump/")) {
                sendFile(ex, new File(data, "understandings"), path.substring("/understandings/dump/".length()) + ".json");
            } else if (path.startsWith("/p/dealers_") || path.startsWith("/PD/connector/") || path.contains("/DealerAppService/")) {
                dealers(ex, path);
            } else {
                send(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t));
            } catch (IOException ignored) {
                // the answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- routes

    private void pictures(HttpExchange ex, String path, String base) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("hmac " + HMAC_CLIENT + ":" + hmac(path))) {
            send(ex, 401, "text/plain", "bad authorization");
            return;
        }
        String listPrefix = "/picserv/image-urls-vin-api/v1/";
        if (path.startsWith(listPrefix)) {
            String vin = path.substring(listPrefix.length());
            File dir = new File(data, "pictures/" + vin);
            if (!safeName(vin) || !dir.isDirectory()) {
                send(ex, 404, "text/plain", "unknown VIN");
                return;
            }
            // Compact on purpose: the app's pull parser expects no whitespace between tags.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Vin>");
            String[] names = dir.list();
            Arrays.sort(names);
            for (String name : names) {
                int us = name.lastIndexOf('_');
                int dot = name.lastIndexOf('.');
                if (us <= 0 || dot < us) {
                    continue;
                }
                xml.append("<picture size=\"").append(name, us + 1, dot)
                        .append("\" view=\"").append(name, 0, us)
                        .append("\" uri=\"").append(base).append("picserv/images/").append(vin).append('/').append(name)
                        .append("\"/>");
            }
            xml.append("</Vin>");
            send(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/picserv/images/")) {
            sendFile(ex, new File(data, "pictures"), path.substring("/picserv/images/".length()));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void bookmark(HttpExchange ex, String path, String method, String base) throws IOException {
        if (method.equals("POST")) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String code;
            synchronized (bookmarks) {
                code = Integer.toString(1000 + bookmarks.size(), 36);
                JsonObject stored = new JsonObject();
                stored.addProperty("id", code);
                stored.add("appLang", body.get("appLang"));
                stored.addProperty("url", base + "api/bookmark/" + code);
                stored.add("bookmarksCollection", body.get("bookmarksCollection"));
                bookmarks.put(code, stored);
            }
            send(ex, 200, "application/json", gson.toJson(bookmarks.get(code)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/bookmark/")) {
            JsonObject stored = bookmarks.get(path.substring("/api/bookmark/".length()));
            if (stored == null) {
                send(ex, 404, "text/plain", "unknown code");
            } else {
                send(ex, 200, "application/json", gson.toJson(stored).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(ex, 405, "text/plain", "method");
        }
    }

    private void debugConfig(HttpExchange ex, String base) throws IOException {
        JsonArray pibs = new JsonArray();
        String[] names = new File(data, "indexes").list();
        Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith(".json")) {
                continue;
            }
            String id = name.substring(0, name.length() - 5);
            // The app lists only the entries of its own locale code, so each index is offered in each.
            for (String language : new String[]{"de", "en", "us", "cn"}) {
                JsonObject pib = new JsonObject();
                pib.addProperty("title", "Stand-in " + id);
                pib.addProperty("url", base + "p/" + id);
                pib.addProperty("description", "index " + id + " of the stand-in server");
                pib.addProperty("language", language);
                pibs.add(pib);
            }
        }
        JsonObject group = new JsonObject();
        group.addProperty("title", "Stand-in server");
        group.add("pibs", pibs);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject config = new JsonObject();
        config.add("pibGroups", groups);
        send(ex, 200, "application/json", gson.toJson(config).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers a query {request{query}, session{contentPackage, userID, capabilities, locale}, sessionId,
     * autoplayVideos} from the query itself and the sample package named in the session, first match wins:
     * "autoplay" or "automatically" gets setVars{autoPlayVideo} (false if the query also says off, no,
     * not, don't, never or stop); "my car (or vehicle) is (a) X", where X names the manifest's
     * displayModel, gets setVars{vehicleModel: X}; a video query (video, movie, film) gets the video
     * bubble of the movie chapter it names, else of the main movie (number 1337): the package's movie
     * and the chapter's thumbs/<number, two digits at least>.jpg as the app names them, with playVideo
     * of the movie unless autoplayVideos is false. These three end the session, so the app runs the
     * command. Otherwise the session stays open: query words that match page titles of the manifest give
     * a selection of those pages (url relative to dm/, as the app prefixes "dm/"), several pages also
     * their titles as follow-up phrases (possibleSuccessors); a word matching an ipicMain chapter
     * ("#<name>") gives its picture bubble with url "<page of its first dm/ hotspot, relative to
     * dm/>#../<name>.png" (the app shows the part after '#' below dm/ and opens dm/ + url); anything
     * else gets an output speech only. A new session id and user id are handed out when the request has
     * none, and kept.
     */
    private void voice(HttpExchange ex, String base) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "text/plain", "method");
            return;
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        voiceQueries.add(text);
        JsonObject body = JsonParser.parseString(text).getAsJsonObject();
        String query = "";
        if (body.has("request") && present(body.getAsJsonObject("request"), "query")) {
            query = body.getAsJsonObject("request").get("query").getAsString();
        }
        JsonObject session = body.has("session") ? body.getAsJsonObject("session") : new JsonObject();
        String pkg = present(session, "contentPackage") ? session.get("contentPackage").getAsString() : null;
        String sessionId = present(body, "sessionId") ? body.get("sessionId").getAsString() : null;
        int userId;
        synchronized (voiceSessions) {
            if (sessionId == null || !voiceSessions.containsKey(sessionId)) {
                if (sessionId == null) {
                    sessionId = java.util.UUID.randomUUID().toString();
                }
                userId = present(session, "userID") ? session.get("userID").getAsInt() : nextUserId++;
                voiceSessions.put(sessionId, userId);
            } else {
                userId = voiceSessions.get(sessionId);
            }
        }

        File packages = new File(data, "packages");
        String[] names = pkg != null && safeName(pkg) && new File(packages, pkg).isDirectory() ? new String[]{pkg} : packages.list();
        Arrays.sort(names);
        if (pkg == null || !new File(packages, pkg).isDirectory()) {
            pkg = names.length > 0 ? names[0] : "";
        }
        File manifest = new File(packages, pkg + "/manifest.json");
        JsonObject m = manifest.isFile() ? JsonParser.parseString(read(manifest)).getAsJsonObject() : new JsonObject();
        String lower = query.toLowerCase(Locale.ROOT);
        List<String> words = Arrays.asList(lower.split("[^\\p{L}\\p{N}]+"));
        Matcher owner = Pattern.compile("my (?:car|vehicle) is (?:an? )?(.+)", Pattern.CASE_INSENSITIVE).matcher(query);

        JsonObject response = new JsonObject();
        JsonObject speech = new JsonObject();
        speech.addProperty("type", "PlainText");
        JsonObject params = new JsonObject();
        params.addProperty("userId", Integer.toString(userId));
        String cmd = null;
        String intent;
        JsonArray successors = new JsonArray();
        if (lower.contains("autoplay") || lower.contains("automatically")) {
            boolean on = Collections.disjoint(words, Arrays.asList("off", "no", "not", "don", "never", "stop"));
            params.addProperty("autoPlayVideo", on);
            cmd = intent = "setVars";
            speech.addProperty("text", on ? "Videos will play automatically." : "Videos will not play automatically.");
        } else if (owner.find() && present(m, "displayModel") && owner.group(1).contains(m.get("displayModel").getAsString())) {
            params.addProperty("vehicleModel", owner.group(1).trim());
            cmd = intent = "setVars";
            speech.addProperty("text", "Your vehicle is a " + owner.group(1).trim() + ".");
        } else if (lower.contains("video") || lower.contains("movie") || lower.contains("film")) {
            JsonObject chapter = null;
            for (JsonElement e : array(m, "movieChapters")) {
                JsonObject c = e.getAsJsonObject();
                if (names(words, c.get("title").getAsString()) || chapter == null && c.get("number").getAsInt() == 1337) {
                    chapter = c;
                }
            }
            if (chapter != null) {
                JsonObject video = new JsonObject();
                video.add("title", chapter.get("title"));
                video.add("duration", chapter.get("duration"));
                video.addProperty("videoUrl", base + "movies/" + pkg + ".mp4");
                video.addProperty("thumbnailUrl", base + "packages/" + pkg + "/thumbs/" + String.format("%02d", chapter.get("number").getAsInt()) + ".jpg");
                response.add("video", video);
            }
            if (!present(body, "autoplayVideos") || body.get("autoplayVideos").getAsBoolean()) {
                params.addProperty("videoUrl", base + "movies/" + pkg + ".mp4");
                cmd = "playVideo";
            }
            intent = "playVideo";
            speech.addProperty("text", "Here is the video.");
        } else {
            JsonArray selection = new JsonArray();
            String picture = null;
            String pictureTitle = null;
            java.util.Set<String> seen = new java.util.HashSet<>(); // each page once
            for (JsonElement c : array(m, "components")) {
                boolean ipic = c.getAsJsonObject().get("name").getAsString().equals("ipicMain");
                for (JsonElement ch : c.getAsJsonObject().getAsJsonArray("chapters")) {
                    JsonObject o = ch.getAsJsonObject();
                    String title = o.get("title").getAsString();
                    if (!names(words, title)) {
                        continue;
                    }
                    if (present(o, "file") && o.get("file").getAsString().startsWith("dm/") && seen.add(o.get("file").getAsString())) {
                        JsonObject sel = new JsonObject();
                        sel.addProperty("title", title);
                        sel.addProperty("subtitle", pkg);
                        sel.addProperty("url", o.get("file").getAsString().substring(3));
                        sel.addProperty("image", false);
                        selection.add(sel);
                        successors.add(title);
                    } else if (ipic && picture == null) {
                        picture = pictureUrl(new File(packages, pkg), o.get("target").getAsString().substring(1));
                        pictureTitle = title;
                    }
                }
            }
            if (picture != null) {
                JsonObject image = new JsonObject();
                image.addProperty("url", picture);
                response.add("picture", image);
            }
            if (selection.size() > 0) {
                speech.addProperty("text", "I found " + selection.size() + (selection.size() == 1 ? " page." : " pages."));
                response.add("selection", selection);
            } else if (picture != null) {
                speech.addProperty("text", "Here is the picture " + pictureTitle + ".");
            } else {
                speech.addProperty("text", "Sorry, I found nothing about " + query + ".");
            }
            if (selection.size() < 2) {
                successors = new JsonArray();
            }
            intent = selection.size() > 0 ? "showPages" : picture != null ? "showPicture" : "None";
        }
        if (cmd != null) {
            JsonObject rpc = new JsonObject();
            rpc.addProperty("cmd", cmd);
            rpc.add("params", params);
            response.add("rpc", rpc);
        }
        speech.add("displayText", speech.get("text"));
        response.add("outputSpeech", speech);

        JsonObject answer = new JsonObject();
        answer.add("response", response);
        answer.add("possibleSuccessors", successors);
        answer.addProperty("shouldEndSession", intent.equals("setVars") || intent.equals("playVideo"));
        answer.addProperty("sessionId", sessionId);
        answer.addProperty("userID", userId);
        answer.add("_entities", new JsonArray());
        JsonObject top = new JsonObject();
        top.addProperty("intent", intent);
        top.addProperty("score", 1.0);
        answer.add("topScoringIntent", top);
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The picture bubble's url for the interactive picture <name> (ipicMain target "#<name>"; the app
     * reads <name>.png and <name>.json in the package): the page of its first hotspot into dm/, then
     * '#' and the picture relative to dm/; null without such a hotspot.
     */
    static String pictureUrl(File dir, String name) throws IOException {
        File dictionary = new File(dir, name + ".json");
        JsonArray dots = dictionary.isFile() ? array(JsonParser.parseString(read(dictionary)).getAsJsonObject(), "dots") : new JsonArray();
        for (JsonElement dot : dots) {
            String dest = dot.getAsJsonObject().get("dest").getAsString();
            if (dest.startsWith("dm/")) {
                return dest.substring(3) + "#../" + name + ".png";
            }
        }
        return null;
    }

    /** Whether a query word of three or more letters is part of the title. */
    static boolean names(List<String> words, String title) {
        String t = title.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (word.length() >= 3 && t.contains(word)) {
                return true;
            }
        }
        return false;
    }

    static JsonArray array(JsonObject o, String key) {
        return present(o, key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * The dealers of data/dealers.json nearest to the asked point (at most 5, nearest first), in the
     * format of the route: {"dealerSearchResult":[{city, mail, lat, long, name, phone, street, url,
     * postCode}]} for the default service and the dk/no files (those have no point: all dealers), a
     * top-level array of arrays of {dealerCity, dealerEmail, latitude, longitude, dealerName,
     * dealerPhone, dealerAddress, hostName, dealerZip} for the usa/can connector.
     */
    private void dealers(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex);
        JsonArray all = JsonParser.parseString(read(new File(data, "dealers.json"))).getAsJsonObject().getAsJsonArray("dealers");
        List<JsonObject> dealers = new ArrayList<>();
        for (JsonElement e : all) {
            dealers.add(e.getAsJsonObject());
        }
        double lat = Double.NaN;
        double lon = Double.NaN;
        if (path.startsWith("/PD/connector/")) {
            lat = Double.parseDouble(q.getOrDefault("lat", "NaN"));
            lon = Double.parseDouble(q.getOrDefault("long", "NaN"));
        } else if (q.containsKey("searchKey")) {
            String[] key = q.get("searchKey").split("\\|");
            lat = Double.parseDouble(key[0]);
            lon = Double.parseDouble(key.length > 1 ? key[1] : "NaN");
        }
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            final double la = lat;
            final double lo = lon;
            dealers.sort((a, b) -> Double.compare(distance(la, lo, a), distance(la, lo, b)));
            dealers = new ArrayList<>(dealers.subList(0, Math.min(5, dealers.size())));
        }
        JsonArray out = new JsonArray();
        if (path.startsWith("/PD/connector/")) {
            for (JsonObject d : dealers) {
                JsonObject o = new JsonObject();
                o.add("dealerCity", d.get("city"));
                o.add("dealerEmail", d.get("mail"));
                o.add("latitude", d.get("lat"));
                o.add("longitude", d.get("long"));
                o.add("dealerName", d.get("name"));
                o.add("dealerPhone", d.get("phone"));
                o.add("dealerAddress", d.get("street"));
                o.add("hostName", d.get("url"));
                o.add("dealerZip", d.get("postCode"));
                out.add(o);
            }
            JsonArray outer = new JsonArray();
            outer.add(out);
            send(ex, 200, "application/json", gson.toJson(outer).getBytes(StandardCharsets.UTF_8));
        } else {
            for (JsonObject d : dealers) {
                out.add(d);
            }
            JsonObject result = new JsonObject();
            result.add("dealerSearchResult", out);
            send(ex, 200, "application/json", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean present(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    /** Great-circle distance in km. */
    static double distance(double lat, double lon, JsonObject d) {
        double la2 = Math.toRadians(d.get("lat").getAsDouble());
        double la1 = Math.toRadians(lat);
        double dl = Math.toRadians(d.get("long").getAsDouble() - lon);
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---------------------------------------------------------------- helpers

    static String baseOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host + "/";
    }

    /** Fills the placeholders of a served template. */
    String fill(String text, String base) throws IOException {
        text = text.replace("{{base}}", base);
        if (text.contains("{{sha256:legal}}")) {
            text = text.replace("{{sha256:legal}}", sha256(zip(new File(data, "legal"))));
        }
        return text;
    }

    static boolean safeName(String name) {
        return !name.isEmpty() && !name.contains("..") && !name.startsWith("/") && !name.contains("\\");
    }

    private void sendFile(HttpExchange ex, File dir, String name) throws IOException {
        name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        File f = new File(dir, name);
        if (!safeName(name) || !f.isFile()) {
            send(ex, 404, "text/plain", "no file " + name);
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
    }

    private void sendZip(HttpExchange ex, File dir, String name) throws IOException {
        File folder = new File(dir, name);
        if (!safeName(name) || !folder.isDirectory()) {
            send(ex, 404, "text/plain", "no folder " + name);
            return;
        }
        send(ex, 200, "application/zip", zip(folder));
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json") || n.endsWith(".pib")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    /** Zips a folder's files, paths relative to the folder, in a fixed order with the files' own times. */
    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            addToZip(out, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        String[] names = dir.list();
        if (names == null) {
            return;
        }
        Arrays.sort(names);
        for (String name : names) {
            File f = new File(dir, name);
            if (f.isDirectory()) {
                addToZip(out, f, prefix + name + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + name);
                entry.setTime(f.lastModified());
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmac(String path) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(HMAC_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(path.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                String v = eq < 0 ? "" : part.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
