// A stand-in for the maker's HTTPS services (player.example, service.example, support-desk.example,
// portal.example, reports.example), used for local runs and tests. It serves the config from
// stubs/config.json, a device activation (licence) server that always refuses, the support report
// endpoint, and the library preparation browse service answering from stubs/provider.json.
// It shares ProviderServer's JSON helpers, so stubs/start compiles both and runs it by class name.
// Env: SERVICE_PORT (443), SERVICE_KEYSTORE (target/stubs/keystore.p12, password changeit),
// BROWSE_PREPARING=false (no 202 on the first catalog or guide call of a session).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceServer {
    record Session(String host, AtomicBoolean preparing) {}

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    static final boolean PREPARING = !"false".equals(System.getenv("BROWSE_PREPARING"));

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getenv().getOrDefault("SERVICE_KEYSTORE", "target/stubs/keystore.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        int port = Integer.parseInt(System.getenv().getOrDefault("SERVICE_PORT", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            try { route(x); } catch (Exception e) {
                System.out.println("error " + e);
                try { reply(x, 500, ProviderServer.map("error", "Server error")); } catch (Exception ignored) {}
            } finally { x.close(); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Service stand-in on https://127.0.0.1:" + port);
    }

    static void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        byte[] body = x.getRequestBody().readAllBytes();
        System.out.println(method + " " + x.getRequestHeaders().getFirst("Host") + path);
        if (path.equals("/player/api/config") && method.equals("GET")) {
            // Keys starting with "_" are notes in the file, not config.
            Map<String, Object> config = new LinkedHashMap<>();
            ProviderServer.map(ProviderServer.json(Files.readString(Path.of("stubs/config.json")))).forEach((k, v) -> { if (!k.startsWith("_")) config.put(k, v); });
            byte[] out = ProviderServer.str(config).getBytes(StandardCharsets.UTF_8);
            String tag = "\"" + hex(out).substring(0, 16) + "\"";
            x.getResponseHeaders().set("ETag", tag);
            if (tag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) { x.sendResponseHeaders(304, -1); return; }
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, out.length);
            try (OutputStream o = x.getResponseBody()) { o.write(out); }
        } else if (path.startsWith("/base/api/device/") && method.equals("POST")) {
            // The licence server: it never grants, renews or releases a device.
            reply(x, 403, ProviderServer.map("error", switch (path.substring(17)) {
                case "activate" -> "This activation code is not valid.";
                case "check" -> "This device is not activated. Enter an activation code to continue.";
                default -> "This device could not be released.";
            }));
        } else if (path.equals("/player/api/support/report") && method.equals("POST")) {
            Object report;
            try { report = ProviderServer.json(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { report = null; }
            if (!(report instanceof Map)) reply(x, 400, ProviderServer.map("error", "Invalid report"));
            else reply(x, 200, ProviderServer.map("reference", hex(body).substring(0, 12)));
        } else if (path.startsWith("/app/api/browse/") && method.equals("POST")) {
            browse(x, path.substring(16), ProviderServer.map(ProviderServer.json(new String(body, StandardCharsets.UTF_8))));
        } else reply(x, 404, ProviderServer.map("error", "Not found"));
    }

    static void browse(HttpExchange x, String action, Map<String, Object> in) throws Exception {
        Map<String, Object> data = ProviderServer.map(ProviderServer.json(Files.readString(Path.of(System.getenv().getOrDefault("PROVIDER_DATA", "stubs/provider.json")))));
        if (action.equals("session")) {
            Map<String, Object> user = ProviderServer.map(data.get("user"));
            if (!user.get("username").equals(in.get("user")) || !user.get("password").equals(in.get("password"))) { reply(x, 401, ProviderServer.map("error", "Provider sign-in failed")); return; }
            if (!Boolean.TRUE.equals(in.get("consent"))) { reply(x, 403, ProviderServer.map("error", "Consent required")); return; }
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String token = HexFormat.of().formatHex(random);
            sessions.put(token, new Session(String.valueOf(in.get("host")).replaceAll("/+$", ""), new AtomicBoolean(PREPARING)));
            reply(x, 200, ProviderServer.map("token", token, "expires", System.currentTimeMillis() / 1000 + 3600));
            return;
        }
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        Session session = sessions.get(auth.replaceFirst("^Bearer ", ""));
        if (session == null) { reply(x, 401, ProviderServer.map("error", "Session expired")); return; }
        // The first catalog or guide call of a new session finds the preparation still running.
        if ((action.equals("catalog") || action.equals("guide")) && session.preparing().getAndSet(false)) { reply(x, 202, ProviderServer.map("status", "preparing")); return; }
        switch (action) {
            case "close" -> { sessions.remove(auth.replaceFirst("^Bearer ", "")); reply(x, 200, ProviderServer.map("ok", true)); }
            case "catalog" -> reply(x, 200, catalog(data, in, session.host()));
            case "artwork" -> {
                String url = String.valueOf(in.get("url"));
                HttpResponse<byte[]> image = url.matches("https?://.+") ? http.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofByteArray()) : null;
                if (image == null || image.statusCode() != 200) reply(x, 404, ProviderServer.map("error", "Artwork not found"));
                else reply(x, 200, ProviderServer.map("data", Base64.getEncoder().encodeToString(image.body()), "size", in.get("size")));
            }
            case "guide", "guide-search" -> {
                // guide: times in ms, channel is an epg_channel_id ("" = every channel); guide-search: title match over the next day.
                boolean search = action.equals("guide-search");
                long now = System.currentTimeMillis(), from = search ? now : number(in.get("start")), to = search ? now + 86_400_000L : number(in.get("end"));
                String channel = String.valueOf(in.getOrDefault("channel", "")), query = String.valueOf(in.getOrDefault("query", "")).toLowerCase();
                List<Object> programs = new ArrayList<>();
                for (Object item : ProviderServer.list(data.get("live"))) {
                    Map<String, Object> c = ProviderServer.map(item);
                    if (!channel.isEmpty() && !channel.equals(c.get("epg_channel_id"))) continue;
                    for (long[] slot : slots(c, Math.floorDiv(from, 1000), Math.floorDiv(to, 1000) + 1)) {
                        List<Object> e = ProviderServer.list(ProviderServer.list(c.get("_schedule")).get((int) slot[2]));
                        if (search && !String.valueOf(e.get(0)).toLowerCase().contains(query)) continue;
                        programs.add(ProviderServer.map("channel", c.get("epg_channel_id"), "stream_id", String.valueOf(c.get("stream_id")),
                                "start", slot[0] * 1000, "stop", slot[1] * 1000, "title", e.get(0), "description", e.get(1)));
                    }
                }
                reply(x, 200, ProviderServer.map("programs", programs));
            }
            default -> reply(x, 404, ProviderServer.map("error", "Unknown action"));
        }
    }

    /**
     * One page of a section. Sort: 0 newest modified, 1 name A-Z, 2 catalogue order, 3 rating,
     * 4 newest added; ids with idOrder keep the given order; group orders All by category.
     */
    static Map<String, Object> catalog(Map<String, Object> data, Map<String, Object> in, String base) {
        String kind = String.valueOf(in.get("kind")), idKey = kind.equals("series") ? "series_id" : "stream_id";
        if (!List.of("live", "vod", "series").contains(kind)) kind = "vod";
        List<Object> groups = in.get("groups") == null ? null : ProviderServer.list(in.get("groups")), ids = in.get("ids") == null ? null : ProviderServer.list(in.get("ids"));
        boolean hideAdult = Boolean.TRUE.equals(in.get("hideAdult"));
        String category = String.valueOf(in.getOrDefault("category", "")), query = String.valueOf(in.getOrDefault("query", "")).toLowerCase();
        List<Object> categories = new ArrayList<>(), categoryIds = new ArrayList<>();
        for (Object c : ProviderServer.list(data.get(kind + "_categories")))
            if ((groups == null || groups.contains(ProviderServer.map(c).get("category_id"))) && !(hideAdult && truthy(ProviderServer.map(c).get("is_adult")))) {
                categories.add(c);
                categoryIds.add(ProviderServer.map(c).get("category_id"));
            }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object item : ProviderServer.list(data.get(kind))) {
            Map<String, Object> m = ProviderServer.map(item);
            if (!categoryIds.contains(m.get("category_id")) || hideAdult && truthy(m.get("is_adult"))
                    || !category.isEmpty() && !category.equals(m.get("category_id"))
                    || !String.valueOf(m.get("name")).toLowerCase().contains(query)
                    || ids != null && !ids.contains(String.valueOf(m.get(idKey)))) continue;
            items.add(out(kind, m, base));
        }
        int sort = (int) number(in.getOrDefault("sort", 2L));
        if (ids != null && Boolean.TRUE.equals(in.get("idOrder"))) items.sort(Comparator.comparingInt(m -> ids.indexOf(String.valueOf(m.get(idKey)))));
        else if (sort == 0) items.sort(Comparator.comparingLong(m -> -number(m.getOrDefault("last_modified", m.getOrDefault("added", 0L)))));
        else if (sort == 1) items.sort(Comparator.comparing(m -> String.valueOf(m.get("name")), String.CASE_INSENSITIVE_ORDER));
        else if (sort == 3) items.sort(Comparator.comparingDouble(m -> -Double.parseDouble(String.valueOf(m.getOrDefault("rating", "0")))));
        else if (sort == 4) items.sort(Comparator.comparingLong(m -> -number(m.getOrDefault("added", 0L))));
        if (Boolean.TRUE.equals(in.get("group")) && category.isEmpty() && ids == null) items.sort(Comparator.comparingInt(m -> categoryIds.indexOf(m.get("category_id"))));
        int total = items.size(), limit = (int) Math.max(1, Math.min(500, number(in.getOrDefault("limit", 50L))));
        int offset = (int) Math.max(0, number(in.getOrDefault("offset", 0L))), anchor = -1;
        for (int i = 0; i < total && in.get("anchor") != null; i++) if (String.valueOf(items.get(i).get(idKey)).equals(String.valueOf(in.get("anchor")))) anchor = i;
        if (anchor >= 0) offset = anchor / limit * limit;
        List<Map<String, Object>> page = items.subList(Math.min(offset, total), Math.min(offset + limit, total));
        Map<String, Object> result = ProviderServer.map("categories", categories, "items", page, "total", total, "offset", offset,
                "nextOffset", offset + page.size(), "revision", hex(ProviderServer.str(data).getBytes(StandardCharsets.UTF_8)).substring(0, 8));
        if (anchor >= 0) result.put("anchorIndex", anchor);
        return result;
    }

    /** A catalogue entry as the provider stand-in lists it: internal "_" keys dropped, image URLs added. */
    static Map<String, Object> out(String kind, Map<String, Object> item, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        item.forEach((k, v) -> { if (!k.startsWith("_")) m.put(k, v); });
        Object id = item.get(kind.equals("series") ? "series_id" : "stream_id");
        if (kind.equals("live")) m.putAll(ProviderServer.map("stream_type", "live", "stream_icon", base + "/images/logo/" + id + ".png"));
        else if (kind.equals("vod")) m.putAll(ProviderServer.map("stream_type", "movie", "stream_icon", base + "/images/poster/" + id + ".png"));
        else m.putAll(ProviderServer.map("cover", base + "/images/cover/" + id + ".png", "backdrop_path", List.of(base + "/images/backdrop/" + id + ".png")));
        return m;
    }

    /** The channel's repeating schedule as {start, stop, entry index} in seconds, overlapping [from, to) (as in ProviderServer). */
    static List<long[]> slots(Map<String, Object> channel, long from, long to) {
        List<Object> schedule = ProviderServer.list(channel.getOrDefault("_schedule", List.of()));
        List<long[]> out = new ArrayList<>();
        long cycle = 0;
        for (Object e : schedule) cycle += ((Number) ProviderServer.list(e).get(2)).longValue() * 60;
        if (cycle == 0) return out;
        for (long t = Math.floorDiv(from, cycle) * cycle; t < to; )
            for (int i = 0; i < schedule.size(); i++) {
                long end = t + ((Number) ProviderServer.list(schedule.get(i)).get(2)).longValue() * 60;
                if (end > from && t < to) out.add(new long[]{t, end, i});
                t = end;
            }
        return out;
    }

    static long number(Object value) { return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value)); }
    static boolean truthy(Object value) { return value != null && !"0".equals(String.valueOf(value)) && !Boolean.FALSE.equals(value); }

    static String hex(byte[] bytes) {
        try { return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    static void reply(HttpExchange x, int status, Object value) throws IOException {
        byte[] out = ProviderServer.str(value).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }
}
