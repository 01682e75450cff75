/*
 * Parses M3U text in the constructor into catalogs, which maps each section name to a pair of
 * category array and item array, and gathers guide addresses from the header into guides. Each
 * #EXTINF line's attributes and title are held until the next non-comment line, which becomes one
 * item; an address line without a preceding #EXTINF is skipped. Items carry the fields stream_id,
 * num, category_id and stream_icon plus direct_url, so other code can list them like provider
 * catalogues. Group ids are numbered from 1 within each section, in the order groups are first
 * seen.
 */
package tv.firstwave.player;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An #EXTM3U playlist turned into in-memory catalogues keyed like CatalogLoader's: "TV" for
 * streams, "Movies" for entries whose address is a video file, and an empty "Shows".
 */
final class M3uPlaylist {
    /**
     * Matches key="value" pairs; a value cannot contain a double quote.
     */
    static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");
    static final Pattern VIDEO = Pattern.compile("(?i).*\\.(mp4|mkv|avi|mov|m4v|webm)(\\?.*)?$");

    final Map<String, JSONArray[]> catalogs = new HashMap<>();
    final Set<String> guides = new LinkedHashSet<>();

    /**
     * Lowercase hex of the SHA-256 digest; any failure becomes an unchecked IllegalStateException.
     */
    static String hash(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Map<String, String> attributes(String line) {
        Map<String, String> out = new HashMap<>(); Matcher m = ATTRIBUTE.matcher(line);
        while (m.find()) out.put(m.group(1).toLowerCase(java.util.Locale.ROOT), m.group(2).trim());
        return out;
    }

    M3uPlaylist(String text) throws Exception {
        // A byte-order mark is removed, and \r\n, \n or \r each end a line.
        String[] lines = text.replace("\uFEFF", "").split("\r?\n|\r");
        if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U")) throw new IOException("This address is not an M3U playlist");
        Map<String, String> header = attributes(lines[0]);
        for (String key : new String[]{"url-tvg", "x-tvg-url"})
            for (String url : header.getOrDefault(key, "").split(","))
                if (GuideSourceStore.valid(url.trim())) guides.add(url.trim());
        Map<String, Map<String, String>> groups = new HashMap<>();
        Map<String, JSONArray> items = new HashMap<>();
        for (String section : new String[]{"TV", "Movies", "Shows"}) { groups.put(section, new LinkedHashMap<>()); items.put(section, new JSONArray()); }
        Map<String, String> info = null; String name = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                // A new #EXTINF replaces an earlier one that never got an address line.
                info = attributes(line); boolean quoted = false; int comma = -1;
                // The title follows the first comma outside attribute quotes.
                for (int i = 0; i < line.length() && comma < 0; i++) { char c = line.charAt(i); if (c == '"') quoted = !quoted; else if (c == ',' && !quoted) comma = i; }
                name = comma < 0 ? "" : line.substring(comma + 1).trim();
            } else if (!line.isEmpty() && !line.startsWith("#") && info != null) {
                // An address ending in a listed video extension, optionally followed by a query,
                // is a movie; every other address is a TV stream.
                String section = VIDEO.matcher(line).matches() ? "Movies" : "TV";
                String group = info.getOrDefault("group-title", ""); if (group.isEmpty()) group = "Uncategorized";
                // Without a title, the tvg-name attribute is used, and then the address itself.
                if (name.isEmpty()) name = info.getOrDefault("tvg-name", line);
                Map<String, String> ids = groups.get(section);
                // Example: groups News, Sports, News in TV give category ids 1, 2, 1.
                String categoryId = ids.get(group); if (categoryId == null) ids.put(group, categoryId = Integer.toString(ids.size() + 1));
                JSONArray list = items.get(section);
                // The id is the first 16 hex digits of hash(name|address), so an entry with the
                // same title and address gets the same id on every parse; num is the 1-based
                // position within its section.
                JSONObject item = new JSONObject().put("stream_id", hash(name + "|" + line).substring(0, 16)).put("name", name)
                        .put("num", list.length() + 1).put("category_id", categoryId).put("stream_icon", info.getOrDefault("tvg-logo", ""))
                        .put("direct_url", line);
                if (section.equals("TV")) item.put("epg_channel_id", info.getOrDefault("tvg-id", ""));
                else item.put("container_extension", line.replaceAll("(?i)^.*\\.([a-z0-9]+)(\\?.*)?$", "$1").toLowerCase(java.util.Locale.ROOT));
                // Clearing info means any further address lines are ignored until the next
                // #EXTINF.
                list.put(item); info = null;
            }
        }
        // Shows never receives items, so only TV and Movies count toward the empty check.
        if (items.get("TV").length() + items.get("Movies").length() == 0) throw new IOException("The playlist has no channels");
        // Every section, the empty Shows included, gets a {categories, items} pair.
        for (String section : items.keySet()) {
            JSONArray categories = new JSONArray();
            for (Map.Entry<String, String> group : groups.get(section).entrySet())
                categories.put(new JSONObject().put("category_id", group.getValue()).put("category_name", group.getKey()));
            catalogs.put(section, new JSONArray[]{categories, items.get(section)});
        }
    }
}
