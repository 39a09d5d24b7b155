/*
 * Stand-in for the platform and game-site servers, which cannot be had (a game's server is not
 * rebuilt). It reads the app's string resources, listens on loopback at joshige_url and site_url,
 * and answers each request of the app in the form the app parses, from what it remembers of the
 * members it made. It serves no pages: under Robolectric the WebView loads none.
 *
 * Alone, from the project root: java -cp target/classes standin.PlatformServer
 * Error paths by hand while it runs: GET <joshige_url>/standin?maintenance=1 (or 0), ?fail=<path>
 * (answers 500; fail= with no path clears), ?popups=1,2, ?log_flag=0, ?<settings file>=<text>,
 * ?reset=1.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads every string resource, undoing backslash escapes, then calls reset (which needs those
 * strings to find the bundled settings files) before both listeners start, and the two listeners
 * share one handle method and one set of state. handle logs each request, merges query and body
 * parameters (body values win), finds the member by the jsgsid cookie and picks an answer by
 * matching the path against the path part of a string resource; most answers are JSON or a 302 to
 * the matching response URL with data appended. Game start and data recovery set that cookie. A
 * settings version is the CRC32 of the file's text, so a file changed through /standin gets a new
 * version.
 */
public class PlatformServer {

    private static final String STRINGS = "src/main/res/values/strings.xml";
    private static final String ASSETS = "src/main/assets/";
    private static final String SETTINGS_PATH = "/files/appli_downloads/androidapp/settings/bgm_conf/";
    /** Where JsgLogHelper posts its report. */
    private static final String PROBLEM_REPORT_PATH = "/api/problem_report";
    private static final String SESSION_COOKIE = "jsgsid";
    /** Per settings file: the name it is downloaded by, its version key, the bundled copy's string. */
    private static final String[][] SETTINGS = {
        {"battlemusic_play_url.txt", "battle_bgm_conf_file_version", "battle_conf_file"},
        {"shopmusic_play_url.txt", "shop_bgm_conf_file_version", "shop_conf_file"},
        {"music_stop_url.txt", "stop_bgm_conf_file_version", "stop_conf_file"},
        {"ignore_url.txt", "ignore_bgm_conf_file_version", "ignore_conf_file"},
    };

    private static PlatformServer instance;

    /** Each request received: method, path and query, then the body. */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** Paths answered with 500. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Popup banner ids handed out; settings files by download name (starting as the bundled ones). */
    public final List<String> popupIds = new CopyOnWriteArrayList<String>();
    public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
    public volatile boolean maintenance;
    public volatile String logFlag = "1";

    private final Map<String, String> strings = new HashMap<String, String>();
    private final Map<String, String> memberByTerminal = new ConcurrentHashMap<String, String>();
    private final Map<String, String> memberBySession = new ConcurrentHashMap<String, String>();
    private final AtomicInteger members = new AtomicInteger(100000);

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("platform and game-site stand-in listening");
    }

    /** Starts the stand-in once; later calls return the running one. */
    public static synchronized PlatformServer start() throws Exception {
        if (instance == null) {
            instance = new PlatformServer();
        }
        return instance;
    }

    private PlatformServer() throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Paths.get(STRINGS).toFile()).getElementsByTagName("string");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            strings.put(e.getAttribute("name"), e.getTextContent().replaceAll("\\\\(.)", "$1"));
        }
        reset();
        listen(strings.get("joshige_url"));
        listen(strings.get("site_url"));
    }

    private void listen(String url) throws IOException {
        URI uri = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Back to the start: no members, maintenance, failures or popups, log flag "1", the bundled settings. */
    public void reset() throws IOException {
        received.clear();
        failing.clear();
        popupIds.clear();
        maintenance = false;
        logFlag = "1";
        memberByTerminal.clear();
        memberBySession.clear();
        members.set(100000);
        for (String[] file : SETTINGS) {
            settings.put(file[0], new String(Files.readAllBytes(Paths.get(ASSETS + strings.get(file[2]))), StandardCharsets.UTF_8));
        }
    }

    /** A member made for a terminal; the terminal's earlier member, if any, is replaced. */
    public String newMember(String terminalKey) {
        String snsId = String.valueOf(members.incrementAndGet());
        memberByTerminal.put(terminalKey, snsId);
        return snsId;
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(ex.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
        Map<String, String> p = params(uri.getRawQuery());
        p.putAll(params(body));
        String member = memberBySession.get(cookie(ex));
        String terminal = p.getOrDefault("phone_identifier_key", "");

        if (failing.contains(path)) {
            send(ex, 500, "text/plain", new byte[0]);
        } else if (path.equals("/standin")) {
            control(p);
            json(ex, "{\"status\":\"0\"}");
        } else if (path.equals(path("session_check_url"))) {
            json(ex, "{\"status\":\"0\",\"member_status\":\"" + (member == null ? "0" : "1") + "\"}");
        } else if (path.equals(path("download_version_request_url"))) {
            StringBuilder data = new StringBuilder();
            StringBuilder all = new StringBuilder();
            for (String[] file : SETTINGS) {
                String version = crc(settings.get(file[0]));
                all.append(version);
                data.append(",\"").append(file[1]).append("\":\"").append(version).append('"');
            }
            redirect(ex, "download_version_response_url", "{\"download_file_version\":\"" + crc(all.toString()) + "\"" + data + "}");
        } else if (path.equals(path("jsg_maintenance_check_url"))) {
            json(ex, maintenance
                    ? "{\"status\":\"1\",\"message\":\"ただいまメンテナンス中です。\\nしばらくお待ちください。\"}"
                    : "{\"status\":\"0\",\"message\":\"\"}");
        } else if (path.equals(path("jsg_game_start_url"))) {
            if (terminal.isEmpty() || p.getOrDefault("app_id", "").isEmpty()) {
                redirect(ex, "jsg_game_start_response_url", "?status=1&call_back=");
            } else {
                String snsId = newMember(terminal);
                login(ex, snsId);
                redirect(ex, "jsg_game_start_response_url", "?status=0&call_back=" + encode(topUrl()) + "&sns_id=" + snsId);
            }
        } else if (path.equals(path("recovery_confirm_request_url"))) {
            String snsId = memberByTerminal.get(terminal);
            redirect(ex, "recovery_confirm_response_url", "{\"status\":\"0\",\"confirm_status\":\"" + (snsId == null ? "1" : "0")
                    + "\",\"sns_id\":\"" + (snsId == null ? "" : snsId) + "\"}");
        } else if (path.equals(path("data_recovery_request_url"))) {
            String snsId = memberByTerminal.get(terminal);
            if (snsId == null) {
                redirect(ex, "data_recovery_response_url", "{\"status\":\"0\",\"recovery_status\":\"0\"}");
            } else {
                login(ex, snsId);
                redirect(ex, "data_recovery_response_url", "{\"status\":\"0\",\"recovery_status\":\"1\",\"call_back\":\""
                        + encode(topUrl()) + "\",\"sns_id\":\"" + snsId + "\"}");
            }
        } else if (path.equals(path("jsg_app_start_url"))) {
            json(ex, "{\"sns_id\":\"" + (member == null ? "" : member) + "\",\"log_flag\":\"" + logFlag + "\"}");
        } else if (path.equals(path("terminal_regist_request_url"))) {
            redirect(ex, "terminal_regist_response_url", "status=" + (p.getOrDefault("terminal_key", "").isEmpty() ? "1" : "0"));
        } else if (path.equals(path("pop_up_banner_request_url"))) {
            StringBuilder ids = new StringBuilder();
            for (String id : popupIds) {
                ids.append(ids.length() == 0 ? "" : ",").append('"').append(id).append('"');
            }
            redirect(ex, "pop_up_banner_response_url", "{\"status\":\"0\",\"popup_ids\":[" + ids + "]}");
        } else if (path.equals(PROBLEM_REPORT_PATH)) {
            json(ex, "{\"result\":\"1\"}");
        } else if (path.startsWith(SETTINGS_PATH) && settings.containsKey(path.substring(SETTINGS_PATH.length()))) {
            // A Range of "bytes=N-" is honoured as a file server does; any other unit gets the whole file.
            byte[] file = settings.get(path.substring(SETTINGS_PATH.length())).getBytes(StandardCharsets.UTF_8);
            String range = String.valueOf(ex.getRequestHeaders().getFirst("Range"));
            int from = range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : -1;
            if (from < 0) {
                send(ex, 200, "text/plain", file);
            } else if (from >= file.length) {
                send(ex, 416, "text/plain", new byte[0]);
            } else {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
                send(ex, 206, "text/plain", Arrays.copyOfRange(file, from, file.length));
            }
        } else if (path.equals(path("room_status_request_url"))) {
            boolean released = memberByTerminal.containsValue(p.getOrDefault("opensocial_owner_id", ""));
            json(ex, "{\"status\":1,\"room_release_flag\":" + released + "}");
        } else if (path.equals(path("set_device_token_id_url"))) {
            boolean stored = !p.getOrDefault("token", "").isEmpty() && !p.getOrDefault("opensocial_owner_id", "").isEmpty();
            json(ex, "{\"result\":" + (stored ? 1 : 0) + "}");
        } else if (path.equals(path("ad_id_regist_request_url"))) {
            boolean stored = true;
            for (String key : new String[] {"sns_id", "ad_id", "terminal_key", "install_date"}) {
                stored &= !p.getOrDefault(key, "").isEmpty();
            }
            json(ex, "{\"result\":\"" + (stored ? 1 : 0) + "\"}");
        } else if (path.startsWith("/images/")) {
            // An image of the asked size (w, h), in a colour made from its name.
            BufferedImage image = new BufferedImage(Integer.parseInt(p.getOrDefault("w", "64")),
                    Integer.parseInt(p.getOrDefault("h", "64")), BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(path.hashCode()).getRGB();
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void control(Map<String, String> p) throws IOException {
        if (p.containsKey("reset")) {
            reset();
        }
        if (p.containsKey("maintenance")) {
            maintenance = p.get("maintenance").equals("1");
        }
        if (p.containsKey("fail")) {
            if (p.get("fail").isEmpty()) {
                failing.clear();
            } else {
                failing.add(p.get("fail"));
            }
        }
        if (p.containsKey("popups")) {
            popupIds.clear();
            for (String id : p.get("popups").split(",")) {
                if (!id.isEmpty()) {
                    popupIds.add(id);
                }
            }
        }
        if (p.containsKey("log_flag")) {
            logFlag = p.get("log_flag");
        }
        for (String[] file : SETTINGS) {
            if (p.containsKey(file[0])) {
                settings.put(file[0], p.get(file[0]));
            }
        }
    }

    private String path(String name) {
        return strings.get(name).split("\\?")[0];
    }

    private String topUrl() {
        return strings.get("joshige_url") + strings.get("top_url");
    }

    private void login(HttpExchange ex, String snsId) {
        String session = UUID.randomUUID().toString();
        memberBySession.put(session, snsId);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private void redirect(HttpExchange ex, String responseUrl, String data) throws IOException {
        String location = strings.get(responseUrl) + data;
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", location.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
