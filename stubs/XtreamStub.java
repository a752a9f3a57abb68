// Stand-in for an IPTV provider's Xtream player API server, for the tests and the start command; not the real server.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/** Answers are computed per request from the data file; urls point back at this server via the Host header. */
public class XtreamStub {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Xtream stand-in on http://127.0.0.1:" + s.getAddress().getPort());
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        // Unlike a real provider, this listens on loopback only; port 0 asks the system for a free
        // port.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/", ex -> {
            try {
                handle(ex, dataFile);
            } catch (IOException e) {
                // client went away
            } catch (RuntimeException e) {
                e.printStackTrace();
                try { send(ex, 500, "text/plain", bytes(String.valueOf(e))); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "xtream-stub"); t.setDaemon(true); return t; }));
        s.start();
        return s;
    }

    static void handle(HttpExchange ex, Path file) throws IOException {
        Map<String, Object> d = m(parse(Files.readString(file)));
        String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        String base = "http://" + host + "/";
        String[] p = path.substring(1).split("/");
        if (path.equals("/player_api.php")) {
            send(ex, 200, "application/json", bytes(write(api(d, query(ex.getRequestURI().getRawQuery()), base, host))));
        } else if (p.length == 4 && (p[0].equals("live") || p[0].equals("movie") || p[0].equals("series"))) {
            media(ex, d, p);
        } else if (p.length == 3 && p[0].equals("art")) {
            String[] wh = p[1].split("x");
            int w = wh.length == 2 && wh[0].matches("\\d{1,4}") ? Integer.parseInt(wh[0]) : 0;
            int h = wh.length == 2 && wh[1].matches("\\d{1,4}") ? Integer.parseInt(wh[1]) : 0;
            if (w < 1 || h < 1 || w > 4000 || h > 4000) send(ex, 400, "text/plain", bytes("bad size"));
            else send(ex, 200, "image/png", png(w, h, p[2]));
        } else if (path.equals("/update/version.json")) {
            Map<String, Object> u = m(d.get("update"));
            send(ex, 200, "application/json", bytes(write(obj("versionCode", u.get("versionCode"), "versionName", u.get("versionName"),
                    "url", base + "update/app.apk", "notes", u.get("notes")))));
        } else if (path.equals("/update/app.apk")) {
            byte[] b = new byte[(int) n(m(d.get("update")), "apk_size")];
            for (int i = 0; i < b.length; i++) b[i] = (byte) (i < 4 ? "PK\3\4".charAt(i) : i * 7 + 3);
            send(ex, 200, "application/vnd.android.package-archive", b);
        } else {
            send(ex, 404, "text/plain", bytes("not found"));
        }
    }

    static Object api(Map<String, Object> d, Map<String, String> q, String base, String host) {
        Map<String, Object> user = user(d, q.get("username"), q.get("password"));
        if (user == null) return obj("user_info", obj("auth", 0));
        long now = System.currentTimeMillis() / 1000;
        String cat = q.get("category_id"), id;
        List<Object> out = new ArrayList<>();
        switch (q.getOrDefault("action", "")) {
            case "": {
                int c = host.lastIndexOf(':');
                // Unlike a real account, the connection count is always "0", the expiry is always
                // exp_days from now and the timezone is fixed to UTC.
                return obj("user_info", obj("username", user.get("username"), "password", user.get("password"), "auth", 1,
                                "status", user.get("status"), "exp_date", String.valueOf(now + n(user, "exp_days") * 86400),
                                "max_connections", user.get("max_connections"), "active_cons", "0"),
                        "server_info", obj("url", c < 0 ? host : host.substring(0, c), "port", c < 0 ? "80" : host.substring(c + 1),
                                "server_protocol", "http", "timezone", "UTC", "timestamp_now", now));
            }
            case "get_live_categories": return categories(d, "live");
            case "get_vod_categories": return categories(d, "vod");
            case "get_series_categories": return categories(d, "series");
            case "get_live_streams": {
                List<Object> all = l(d.get("live"));
                for (int i = 0; i < all.size(); i++) {
                    Map<String, Object> c = m(all.get(i));
                    // Catch-up is never advertised: tv_archive is always 0.
                    if (cat == null || cat.equals(s(c, "cat"))) out.add(obj("num", i + 1, "name", c.get("name"), "stream_type", "live",
                            "stream_id", c.get("id"), "stream_icon", url(base, c.get("icon")), "epg_channel_id", c.get("epg"),
                            "added", added(c), "category_id", s(c, "cat"), "tv_archive", 0));
                }
                return out;
            }
            case "get_vod_streams": {
                List<Map<String, Object>> all = movies(d);
                for (int i = 0; i < all.size(); i++) {
                    Map<String, Object> v = all.get(i);
                    if (cat == null || cat.equals(s(v, "cat"))) out.add(obj("num", i + 1, "name", v.get("name"), "stream_type", "movie",
                            "stream_id", v.get("id"), "stream_icon", url(base, v.get("icon")), "rating", v.get("rating"),
                            "added", added(v), "category_id", s(v, "cat"), "container_extension", "mp4"));
                }
                return out;
            }
            case "get_series": {
                List<Object> all = l(d.get("series"));
                for (int i = 0; i < all.size(); i++) {
                    Map<String, Object> v = m(all.get(i));
                    if (cat == null || cat.equals(s(v, "cat"))) out.add(obj("num", i + 1, "name", v.get("name"), "series_id", v.get("id"),
                            "cover", url(base, v.get("cover")), "plot", v.get("plot"), "cast", v.get("cast"), "director", v.get("director"),
                            "genre", v.get("genre"), "releaseDate", v.get("date"), "rating", v.get("rating"),
                            "backdrop_path", urls(base, v.get("backdrop")), "category_id", s(v, "cat")));
                }
                return out;
            }
            case "get_vod_info": {
                Map<String, Object> v = find(new ArrayList<>(movies(d)), q.get("vod_id"));
                if (v == null) return obj();
                long secs = n(v, "secs");
                return obj("info", obj("name", v.get("name"), "plot", v.get("plot"), "genre", v.get("genre"), "releasedate", v.get("date"),
                                "rating", v.get("rating"), "duration", String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60),
                                "duration_secs", secs, "movie_image", url(base, v.get("icon")), "backdrop_path", urls(base, v.get("backdrop"))),
                        "movie_data", obj("stream_id", v.get("id"), "name", v.get("name"), "category_id", s(v, "cat"), "container_extension", "mp4"));
            }
            case "get_series_info": {
                Map<String, Object> v = find(l(d.get("series")), q.get("series_id"));
                if (v == null) return obj();
                List<Object> seasons = l(v.get("seasons"));
                Map<String, Object> episodes = obj();
                for (int s = 1; s <= seasons.size(); s++) {
                    out.add(obj("season_number", s, "name", "Season " + s));
                    List<Object> titles = l(seasons.get(s - 1)), eps = new ArrayList<>();
                    for (int e = 1; e <= titles.size(); e++) {
                        // Episode ids are computed, not stored: series 7, season 2, episode 3
                        // gives 723; media() recomputes them the same way to recognise a request.
                        long epId = n(v, "id") * 100 + s * 10 + e;
                        eps.add(obj("id", String.valueOf(epId), "episode_num", e, "title", titles.get(e - 1), "container_extension", "mp4",
                                "season", s, "info", obj("plot", "Season " + s + ", episode " + e + " of " + v.get("name") + ".",
                                        "duration_secs", v.get("ep_secs"), "movie_image", base + "art/1280x720/episode-" + epId + ".png")));
                    }
                    episodes.put(String.valueOf(s), eps);
                }
                return obj("info", obj("name", v.get("name"), "cover", url(base, v.get("cover")), "plot", v.get("plot"), "genre", v.get("genre"),
                                "releaseDate", v.get("date"), "rating", v.get("rating"), "backdrop_path", urls(base, v.get("backdrop"))),
                        "seasons", out, "episodes", episodes);
            }
            case "get_short_epg": {
                Map<String, Object> c = find(l(d.get("live")), id = q.get("stream_id"));
                if (c != null) {
                    int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 4;
                    List<Object> shows = l(c.get("shows"));
                    // One programme that has already ended, then `limit` from the one running now; 30-minute slots.
                    for (long slot = now / 1800 - 1; slot < now / 1800 + limit; slot++) {
                        // Titles come from the channel's short list in turn by slot number, so the
                        // guide repeats; with the default limit of 4 there are five entries, the
                        // one just ended, the current one and three more.
                        String title = (String) shows.get((int) (slot % shows.size()));
                        long st = slot * 1800, en = st + 1800;
                        out.add(obj("id", String.valueOf(slot * 1000 + n(c, "id")), "epg_id", id, "title", b64(title),
                                "description", b64(title + " on " + c.get("name") + " at " + TIME.format(Instant.ofEpochSecond(st)).substring(11, 16) + " UTC."),
                                "start", TIME.format(Instant.ofEpochSecond(st)), "end", TIME.format(Instant.ofEpochSecond(en)),
                                "start_timestamp", String.valueOf(st), "stop_timestamp", String.valueOf(en), "channel_id", c.get("epg")));
                    }
                }
                return obj("epg_listings", out);
            }
            default: return out;
        }
    }

    static void media(HttpExchange ex, Map<String, Object> d, String[] p) throws IOException {
        if (user(d, p[1], p[2]) == null) { send(ex, 401, "text/plain", bytes("unauthorized")); return; }
        int dot = p[3].lastIndexOf('.');
        String id = dot < 0 ? p[3] : p[3].substring(0, dot), ext = dot < 0 ? "" : p[3].substring(dot + 1);
        boolean known = false;
        if (p[0].equals("live")) known = ext.equals("ts") && find(l(d.get("live")), id) != null;
        else if (p[0].equals("movie")) known = find(new ArrayList<>(movies(d)), id) != null;
        else for (Object o : l(d.get("series"))) {
            Map<String, Object> v = m(o);
            List<Object> seasons = l(v.get("seasons"));
            for (int s = 1; s <= seasons.size(); s++)
                for (int e = 1; e <= l(seasons.get(s - 1)).size(); e++)
                    known |= id.equals(String.valueOf(n(v, "id") * 100 + s * 10 + e));
        }
        if (!known) { send(ex, 404, "text/plain", bytes("no such stream")); return; }
        long seed = Long.parseLong(id);
        if (p[0].equals("live")) {
            // Live channels give no real video but an endless stream of 87 packets of 188 bytes,
            // each opening with sync byte 0x47 and filled with a pattern from the id, written
            // every 100 ms until a write fails or the thread is interrupted.
            byte[] chunk = new byte[188 * 87];
            for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (i % 188 == 0 ? 0x47 : seed * 31 + i % 188 * 7);
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            OutputStream os = ex.getResponseBody();
            try {
                while (true) { os.write(chunk); os.flush(); Thread.sleep(100); }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            // Movies and episodes are 256 KiB of patterned bytes sent in one response, not a
            // playable file.
            byte[] b = new byte[256 * 1024];
            for (int i = 0; i < b.length; i++) b[i] = (byte) (seed * 13 + i * 5);
            send(ex, 200, "video/mp4", b);
        }
    }

    static byte[] png(int w, int h, String name) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        int c = name.hashCode();
        g.setColor(new Color(c & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(~c & 0xffffff));
        g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // Hand-written movies plus the generated archive reels.
    static List<Map<String, Object>> movies(Map<String, Object> d) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object o : l(d.get("vod"))) all.add(m(o));
        Map<String, Object> g = m(d.get("vod_generated"));
        for (int i = 1; i <= n(g, "count"); i++) {
            long year = n(g, "year_from") + (i - 1) % n(g, "years");
            all.add(obj("id", n(g, "first_id") + i - 1, "name", String.format(s(g, "name"), i, year), "cat", g.get("cat"),
                    "genre", g.get("genre"), "rating", g.get("rating"), "secs", g.get("secs"), "date", year + "-01-01",
                    "plot", String.format(s(g, "plot"), i, year), "icon", String.format(s(g, "icon"), i),
                    "backdrop", List.of(String.format(s(g, "backdrop"), i))));
        }
        return all;
    }

    static List<Object> categories(Map<String, Object> d, String type) {
        List<Object> out = new ArrayList<>();
        for (Object o : l(m(d.get("categories")).get(type)))
            out.add(obj("category_id", s(m(o), "id"), "category_name", m(o).get("name"), "parent_id", 0));
        return out;
    }

    static Map<String, Object> user(Map<String, Object> d, String name, String password) {
        for (Object o : l(d.get("users")))
            if (s(m(o), "username").equals(name) && s(m(o), "password").equals(password)) return m(o);
        return null;
    }

    static Map<String, Object> find(List<?> items, String id) {
        for (Object o : items) if (s(m(o), "id").equals(id)) return m(o);
        return null;
    }

    static String added(Map<String, Object> v) { return String.valueOf(1700000000L + n(v, "id") * 3600); }
    static String url(String base, Object path) { return path == null || path.toString().isEmpty() ? "" : base + path; }
    static List<Object> urls(String base, Object paths) {
        List<Object> out = new ArrayList<>();
        if (paths != null) for (Object p : l(paths)) out.add(url(base, p));
        return out;
    }
    static String b64(String s) { return Base64.getEncoder().encodeToString(bytes(s)); }
    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- a minimal JSON reader (to Map/List/String/Long/Double/Boolean/null) and writer ----
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    @SuppressWarnings("unchecked") static Map<String, Object> m(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static List<Object> l(Object o) { return (List<Object>) o; }
    static String s(Map<String, Object> m, String k) { return String.valueOf(m.get(k)); }
    static long n(Map<String, Object> m, String k) { return ((Number) m.get(k)).longValue(); }

    static Object parse(String s) { return value(s, new int[]{0}); }

    static Object value(String s, int[] i) {
        ws(s, i);
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            boolean isObj = c == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            i[0]++;
            ws(s, i);
            if (s.charAt(i[0]) == (isObj ? '}' : ']')) { i[0]++; return isObj ? m : l; }
            do {
                if (isObj) {
                    String k = (String) value(s, i);
                    ws(s, i);
                    i[0]++; // ':'
                    m.put(k, value(s, i));
                } else l.add(value(s, i));
                ws(s, i);
            } while (s.charAt(i[0]++) == ',');
            return isObj ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            i[0]++;
            for (char ch; (ch = s.charAt(i[0]++)) != '"'; ) {
                if (ch != '\\') { b.append(ch); continue; }
                ch = s.charAt(i[0]++);
                if (ch == 'u') { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                else b.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch);
            }
            return b.toString();
        }
        for (String lit : new String[]{"true", "false", "null"})
            if (s.startsWith(lit, i[0])) { i[0] += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
        int st = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String num = s.substring(st, i[0]);
        return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
    }

    static void ws(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }

    static String write(Object o) { StringBuilder b = new StringBuilder(); write(o, b); return b.toString(); }

    static void write(Object o, StringBuilder b) {
        if (o instanceof Map) {
            String sep = "";
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { b.append(sep); sep = ","; write(e.getKey().toString(), b); b.append(':'); write(e.getValue(), b); }
            b.append('}');
        } else if (o instanceof List) {
            String sep = "";
            b.append('[');
            for (Object v : (List<?>) o) { b.append(sep); sep = ","; write(v, b); }
            b.append(']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else b.append(o);
    }
}
