// A stand-in for the user's Xtream Codes provider, used for local runs and tests. It serves
// stubs/provider.json over plain HTTP: player_api.php, xmltv.php, M3U playlists, MPEG-TS streams
// and solid-colour placeholder images. Guide listings repeat each channel's schedule, so they
// are always current.
// stubs/start compiles it and runs it from the project root: ProviderServer [port] [data file]
// (port also from PROVIDER_PORT, default 8089; LIVE_SECONDS bounds a live stream, default 180).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

/**
 * Loads one JSON catalogue at start-up into static fields, then answers every request through a
 * single HTTP context. route parses the query and credentials and hands off to api, xmltv, m3u,
 * stream or image. Both api and xmltv take guide times from slots, which lays each channel's
 * schedule list end to end over a window around the current clock. json and str read and write the
 * data without outside libraries.
 */
public class ProviderServer {
    static Map<String, Object> data;
    static String user, pass;
    static ZoneId zone;
    static int port;
    static final long LIVE_MS = Long.parseLong(System.getenv().getOrDefault("LIVE_SECONDS", "180")) * 1000;
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        port = Integer.parseInt(args.length > 0 ? args[0] : System.getenv().getOrDefault("PROVIDER_PORT", "8089"));
        data = map(json(Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/provider.json"))));
        user = (String) map(data.get("user")).get("username");
        pass = (String) map(data.get("user")).get("password");
        zone = ZoneId.of((String) map(data.get("server")).get("timezone"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.createContext("/", x -> {
            try { route(x); } catch (Exception e) {
                System.out.println("error " + e);
                try { send(x, 500, "text/plain", "Server error".getBytes()); } catch (Exception ignored) {}
            } finally { x.close(); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Provider stand-in on http://127.0.0.1:" + port + " (user " + user + ")");
    }

    static void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port : host);
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println(x.getRequestMethod() + " " + path + " " + q.getOrDefault("action", ""));
        boolean ok = user.equals(q.get("username")) && pass.equals(q.get("password"));
        String[] p = path.split("/");
        if (path.startsWith("/images/") && p.length == 4) send(x, 200, "image/png", image(p[2]));
        else if (path.equals("/playlist.m3u")) send(x, 200, "audio/x-mpegurl", m3u(base, false).getBytes(StandardCharsets.UTF_8));
        else if (path.equals("/player_api.php")) send(x, 200, "application/json", str(ok ? api(q, base) : Map.of("user_info", Map.of("auth", 0))).getBytes(StandardCharsets.UTF_8));
        else if (path.equals("/xmltv.php") || path.equals("/get.php")) {
            if (!ok) { send(x, 401, "text/plain", "Unauthorized".getBytes()); return; }
            if (path.equals("/get.php")) { send(x, 200, "audio/x-mpegurl", m3u(base, true).getBytes(StandardCharsets.UTF_8)); return; }
            byte[] body = xmltv(base).getBytes(StandardCharsets.UTF_8);
            String accept = String.valueOf(x.getRequestHeaders().getFirst("Accept-Encoding"));
            if (accept.contains("gzip") || q.containsKey("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) { out.write(body); }
                body = zipped.toByteArray();
                if (accept.contains("gzip")) x.getResponseHeaders().set("Content-Encoding", "gzip");
                else { send(x, 200, "application/gzip", body); return; }
            }
            send(x, 200, "application/xml", body);
        } else if (p.length >= 5 && List.of("live", "movie", "series", "timeshift").contains(p[1])) {
            if (!p[2].equals(user) || !p[3].equals(pass)) send(x, 401, "text/plain", "Unauthorized".getBytes());
            else stream(x, p[1], p[p.length - 1], q.get("segment"), base);
        } else send(x, 404, "text/plain", "Not found".getBytes());
    }

    static Object api(Map<String, String> q, String base) {
        String action = q.getOrDefault("action", "");
        String category = q.get("category_id");
        switch (action) {
            case "": {
                Map<String, Object> info = new LinkedHashMap<>(map(data.get("user")));
                // active_cons is always the fixed string "0" here, whereas a real Xtream Codes
                // panel reports the account's current number of connections.
                info.putAll(map("message", "Welcome to the provider stand-in", "auth", 1, "status", "Active", "active_cons", "0",
                        "allowed_output_formats", List.of("m3u8", "ts")));
                long now = System.currentTimeMillis() / 1000;
                Map<String, Object> server = map("url", base.replaceAll("^http://|:\\d+$", ""), "port", String.valueOf(port), "server_protocol", "http");
                server.putAll(map(data.get("server")));
                server.putAll(map("timestamp_now", now, "time_now", time(now)));
                return map("user_info", info, "server_info", server);
            }
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                return data.get(action.split("_")[1] + "_categories");
            case "get_live_streams": case "get_vod_streams": case "get_series": {
                String kind = action.split("_")[1];
                List<Object> out = new ArrayList<>();
                for (Object item : list(data.get(kind))) if (category == null || category.isEmpty() || category.equals(map(item).get("category_id"))) out.add(out(kind, map(item), base));
                return out;
            }
            case "get_vod_info": {
                Map<String, Object> movie = find("vod", "stream_id", q.get("vod_id"));
                if (movie == null) return Map.of();
                Map<String, Object> info = out("vod", movie, base);
                info.putAll(map("movie_image", info.get("stream_icon"), "backdrop_path", List.of(base + "/images/backdrop/" + movie.get("stream_id") + ".png"), "youtube_trailer", ""));
                return map("info", info, "movie_data", map("stream_id", movie.get("stream_id"), "name", movie.get("name"), "added", movie.get("added"),
                        "category_id", movie.get("category_id"), "container_extension", movie.get("container_extension")));
            }
            case "get_series_info": {
                Map<String, Object> show = find("series", "series_id", q.get("series_id"));
                if (show == null) return Map.of();
                List<Object> seasons = new ArrayList<>();
                Map<String, Object> episodes = new LinkedHashMap<>();
                map(show.get("_episodes")).forEach((season, entries) -> {
                    List<Object> rows = new ArrayList<>();
                    for (int n = 1; n <= list(entries).size(); n++) {
                        List<Object> e = list(list(entries).get(n - 1));
                        String id = String.valueOf(((Number) show.get("series_id")).longValue() * 1000 + Integer.parseInt(season) * 100 + n);
                        rows.add(map("id", id, "episode_num", n, "title", e.get(0), "container_extension", e.get(2), "season", Integer.parseInt(season),
                                "added", show.get("last_modified"), "info", map("plot", e.get(1), "duration_secs", 1500, "duration", "00:25:00",
                                        "movie_image", base + "/images/backdrop/" + id + ".png")));
                    }
                    episodes.put(season, rows);
                    seasons.add(map("season_number", Integer.parseInt(season), "name", "Season " + season, "episode_count", rows.size(),
                            "cover", base + "/images/cover/" + show.get("series_id") + ".png"));
                });
                return map("seasons", seasons, "info", out("series", show, base), "episodes", episodes);
            }
            case "get_short_epg": case "get_simple_data_table": {
                Map<String, Object> channel = find("live", "stream_id", q.get("stream_id"));
                List<Object> listings = new ArrayList<>();
                if (channel == null) return map("epg_listings", listings);
                long now = System.currentTimeMillis() / 1000;
                boolean table = action.equals("get_simple_data_table");
                long archive = ((Number) channel.get("tv_archive_duration")).longValue() * 86400;
                for (long[] slot : slots(channel, table ? now - Math.max(archive, 86400) : now, now + 2 * 86400)) {
                    List<Object> s = list(channel.get("_schedule"));
                    List<Object> e = list(s.get((int) slot[2]));
                    Map<String, Object> row = map("id", channel.get("stream_id") + "" + slot[0], "epg_id", channel.get("epg_channel_id"),
                            "title", b64(e.get(0)), "lang", "en", "start", time(slot[0]), "end", time(slot[1]), "description", b64(e.get(1)),
                            "channel_id", channel.get("epg_channel_id"), "start_timestamp", String.valueOf(slot[0]), "stop_timestamp", String.valueOf(slot[1]),
                            "stream_id", String.valueOf(channel.get("stream_id")));
                    if (table) row.putAll(map("now_playing", slot[0] <= now && now < slot[1] ? 1 : 0,
                            "has_archive", archive > 0 && slot[1] <= now && slot[0] >= now - archive ? 1 : 0));
                    listings.add(row);
                    if (!table && listings.size() >= Integer.parseInt(q.getOrDefault("limit", "4"))) break;
                }
                return map("epg_listings", listings);
            }
            default: return List.of();
        }
    }

    /** The channel's repeating schedule as {start, stop, entry index} in seconds, overlapping [from, to). */
    static List<long[]> slots(Map<String, Object> channel, long from, long to) {
        List<Object> schedule = list(channel.getOrDefault("_schedule", List.of()));
        List<long[]> out = new ArrayList<>();
        long cycle = 0;
        for (Object e : schedule) cycle += ((Number) list(e).get(2)).longValue() * 60;
        if (cycle == 0) return out;
        for (long t = Math.floorDiv(from, cycle) * cycle; t < to; )
            for (int i = 0; i < schedule.size(); i++) {
                long end = t + ((Number) list(schedule.get(i)).get(2)).longValue() * 60;
                if (end > from && t < to) out.add(new long[]{t, end, i});
                t = end;
            }
        return out;
    }

    static String xmltv(String base) {
        StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);
        long now = System.currentTimeMillis() / 1000;
        for (Object item : list(data.get("live"))) {
            Map<String, Object> c = map(item);
            String id = xml(c.get("epg_channel_id"));
            if (id.isEmpty()) continue;
            channels.append("  <channel id=\"").append(id).append("\"><display-name>").append(xml(c.get("name")))
                    .append("</display-name><icon src=\"").append(base).append("/images/logo/").append(c.get("stream_id")).append(".png\"/></channel>\n");
            for (long[] slot : slots(c, now - 86400, now + 2 * 86400)) {
                List<Object> e = list(list(c.get("_schedule")).get((int) slot[2]));
                programmes.append("  <programme start=\"").append(format.format(Instant.ofEpochSecond(slot[0]))).append("\" stop=\"")
                        .append(format.format(Instant.ofEpochSecond(slot[1]))).append("\" channel=\"").append(id).append("\"><title>")
                        .append(xml(e.get(0))).append("</title><desc>").append(xml(e.get(1))).append("</desc></programme>\n");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv generator-info-name=\"provider stand-in\">\n"
                + channels + programmes + "</tv>\n";
    }

    /** Live channels, movies and episodes; get.php adds the url-tvg header naming the XMLTV guide. */
    static String m3u(String base, boolean header) {
        String credentials = "username=" + user + "&password=" + pass, guide = base + "/xmltv.php?" + credentials;
        StringBuilder out = new StringBuilder(header ? "#EXTM3U url-tvg=\"" + guide + "\" x-tvg-url=\"" + guide + "\"\n" : "#EXTM3U\n");
        for (String kind : List.of("live", "vod", "series"))
            for (Object item : list(data.get(kind))) {
                Map<String, Object> c = map(item);
                String group = "";
                for (Object category : list(data.get(kind + "_categories")))
                    if (map(category).get("category_id").equals(c.get("category_id"))) group = (String) map(category).get("category_name");
                String path = "/" + user + "/" + pass + "/";
                if (kind.equals("series")) {
                    for (Object season : map(c.get("_episodes")).keySet())
                        for (int n = 1; n <= list(map(c.get("_episodes")).get(season)).size(); n++) {
                            String name = c.get("name") + String.format(" S%02d E%02d", Integer.parseInt((String) season), n);
                            long id = ((Number) c.get("series_id")).longValue() * 1000 + Integer.parseInt((String) season) * 100 + n;
                            out.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"").append(name).append("\" tvg-logo=\"").append(base).append("/images/cover/")
                                    .append(c.get("series_id")).append(".png\" group-title=\"").append(group).append("\",").append(name).append('\n')
                                    .append(base).append("/series").append(path).append(id).append('.').append(list(list(map(c.get("_episodes")).get(season)).get(n - 1)).get(2)).append('\n');
                        }
                    continue;
                }
                boolean live = kind.equals("live");
                out.append("#EXTINF:-1 tvg-id=\"").append(live ? c.get("epg_channel_id") : "").append("\" tvg-name=\"").append(c.get("name"))
                        .append("\" tvg-logo=\"").append(base).append(live ? "/images/logo/" : "/images/poster/").append(c.get("stream_id"))
                        .append(".png\" group-title=\"").append(group).append("\",").append(c.get("name")).append('\n')
                        .append(base).append(live ? "/live" : "/movie").append(path).append(c.get("stream_id")).append('.')
                        .append(live ? "ts" : c.get("container_extension")).append('\n');
            }
        return out.toString();
    }

    /**
     * MPEG-TS for every stream; a live one keeps coming (about 4 KB every 100 ms) for LIVE_MS.
     * An HLS channel, a .m3u8 request or a segment playlist answers #EXTM3U instead.
     */
    static void stream(HttpExchange x, String kind, String file, String segment, String base) throws Exception {
        String id = file.replaceAll("\\..*$", ""), ext = file.substring(file.lastIndexOf('.') + 1);
        Map<String, Object> item = kind.equals("movie") ? find("vod", "stream_id", id) : kind.equals("series") ? episode(id) : find("live", "stream_id", id);
        if (item == null || kind.equals("timeshift") && ((Number) item.get("tv_archive")).intValue() != 1) {
            send(x, 404, "text/plain", "Stream not found".getBytes());
            return;
        }
        if (kind.equals("live") && segment == null && (ext.equals("m3u8") || Boolean.TRUE.equals(item.get("_hls")))) {
            long sequence = System.currentTimeMillis() / 10000;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
            for (long n = sequence; n < sequence + 3; n++)
                playlist.append("#EXTINF:10.0,\n").append(base).append("/live/").append(user).append('/').append(pass).append('/').append(id).append(".ts?segment=").append(n).append('\n');
            send(x, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes());
            return;
        }
        x.getResponseHeaders().set("Content-Type", "video/mp2t");
        int[] counter = {0};
        if (!kind.equals("live") || segment != null) {
            // Movie, episode, timeshift and HLS-segment bodies are fixed filler whatever the file,
            // timeshift start or segment number asks for. They are 5600 packets (1,052,800 bytes)
            // for movie and series, and 1400 packets (263,200 bytes) otherwise. A real provider
            // sends the actual recording or segment instead.
            byte[] body = packets(kind.equals("movie") || kind.equals("series") ? 5600 : 1400, counter);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
            return;
        }
        x.sendResponseHeaders(200, 0);
        // A live stream stops after LIVE_MS, 180 s by default, unlike a real channel, which keeps
        // sending until the client disconnects.
        long end = System.currentTimeMillis() + LIVE_MS;
        try (OutputStream out = x.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(packets(21, counter));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException closedByClient) {}
    }

    /** 188-byte transport packets: sync byte 0x47, PID 0x100, a running continuity counter, filler payload. */
    static byte[] packets(int count, int[] counter) {
        byte[] out = new byte[count * 188];
        Arrays.fill(out, (byte) 0xFF);
        for (int i = 0; i < out.length; i += 188) {
            // The fourth byte 0x10 marks a payload-only packet, and no PAT or PMT tables are ever
            // sent. Players get correct 188-byte framing but nothing they can decode into picture
            // or sound, unlike a real provider's streams.
            out[i] = 0x47; out[i + 1] = 0x01; out[i + 2] = 0x00; out[i + 3] = (byte) (0x10 | (counter[0]++ & 15));
        }
        return out;
    }

    /** A solid-colour PNG, one colour and size per kind (logo, poster, cover, backdrop). */
    static byte[] image(String kind) {
        return images.computeIfAbsent(kind, k -> {
            int[] spec = switch (k) {
                case "logo" -> new int[]{160, 160, 0x2F6FDB};
                case "poster" -> new int[]{200, 300, 0xE07B39};
                case "cover" -> new int[]{200, 300, 0x8A4FD1};
                case "backdrop" -> new int[]{640, 360, 0x3A9D5D};
                default -> new int[]{64, 64, 0x808080};
            };
            BufferedImage picture = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[spec[0] * spec[1]];
            Arrays.fill(pixels, spec[2]);
            picture.setRGB(0, 0, spec[0], spec[1], pixels, 0, spec[0]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(picture, "png", out); } catch (IOException e) { throw new RuntimeException(e); }
            return out.toByteArray();
        });
    }

    /** A catalogue entry as the provider lists it: internal "_" keys dropped, image URLs added. */
    static Map<String, Object> out(String kind, Map<String, Object> item, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        item.forEach((k, v) -> { if (!k.startsWith("_")) m.put(k, v); });
        Object id = item.get(kind.equals("series") ? "series_id" : "stream_id");
        if (kind.equals("live")) m.putAll(map("stream_type", "live", "stream_icon", base + "/images/logo/" + id + ".png"));
        else if (kind.equals("vod")) m.putAll(map("stream_type", "movie", "stream_icon", base + "/images/poster/" + id + ".png"));
        else m.putAll(map("cover", base + "/images/cover/" + id + ".png", "backdrop_path", List.of(base + "/images/backdrop/" + id + ".png")));
        return m;
    }

    static Map<String, Object> find(String kind, String key, String id) {
        for (Object item : list(data.get(kind))) if (String.valueOf(map(item).get(key)).equals(id)) return map(item);
        return null;
    }

    static Map<String, Object> episode(String id) {
        for (Object show : list(data.get("series")))
            for (Map.Entry<String, Object> season : map(map(show).get("_episodes")).entrySet())
                for (int n = 1; n <= list(season.getValue()).size(); n++)
                    if (id.equals(String.valueOf(((Number) map(show).get("series_id")).longValue() * 1000 + Integer.parseInt(season.getKey()) * 100 + n)))
                        return map("stream_id", id);
        return null;
    }

    static String time(long seconds) { return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zone).format(Instant.ofEpochSecond(seconds)); }
    static String b64(Object text) { return Base64.getEncoder().encodeToString(String.valueOf(text).getBytes(StandardCharsets.UTF_8)); }
    static String xml(Object text) { return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    // --- Minimal JSON (JDK only): objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.
    @SuppressWarnings("unchecked") static Map<String, Object> map(Object value) { return (Map<String, Object>) value; }
    @SuppressWarnings("unchecked") static List<Object> list(Object value) { return (List<Object>) value; }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    static Object json(String s) {
        var parser = new Object() {
            int i;
            char peek() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }
            Object value() {
                char c = peek();
                if (c == '{' || c == '[') {
                    i++;
                    Map<String, Object> object = new LinkedHashMap<>();
                    List<Object> array = new ArrayList<>();
                    while (peek() != (c == '{' ? '}' : ']')) {
                        if (c == '{') { String key = (String) value(); peek(); i++; object.put(key, value()); } else array.add(value());
                        if (peek() == ',') i++;
                    }
                    i++;
                    return c == '{' ? object : array;
                }
                if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
                        if (c == '\\') {
                            c = s.charAt(i++);
                            if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                            else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    return b.toString();
                }
                int start = i;
                while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
                String t = s.substring(start, i);
                return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
                        : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
            }
        };
        return parser.value();
    }

    static String str(Object v) {
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) v).forEach((k, x) -> j.add(str(k) + ":" + str(x)));
            return j.toString();
        }
        if (v instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : (List<?>) v) j.add(str(x));
            return j.toString();
        }
        if (!(v instanceof String)) return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) v).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
