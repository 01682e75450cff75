/*
 * Builds the Home lanes from the section catalogues and saved preferences. build() reads all
 * preferences once and walks each section's items into deduplicated Cards. Those cards fill
 * Continue watching, My list, Recently watched channels and one newest lane per section.
 * snapshot(), encode() and decode() save and restore just the items the lanes show as {section:
 * {categories, items}}. decode() returns the same two-element arrays that build() reads, so Home
 * can be drawn again before the catalogues load.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the TV Home lanes from the section catalogues and the saved favourite, progress and
 * recent-channel state. Pure data, so HomeScreen runs it on its worker.
 */
final class HomeCatalog {
    static final String[] SECTIONS = {"TV", "Movies", "Shows"}, KINDS = {"live", "vod", "series"};
    /** Recent-additions order per section: TV keeps channel order, movies by added, shows by update. */
    static final int[] ORDERS = {2, 4, 0};
    static final String[] NEWEST = {"Live channels", "Recently added movies", "Recently updated shows"};
    /**
     * The cap applies to recent channels and the newest lanes only; Continue watching and My list
     * are not limited.
     */
    static final int LANE_SIZE = 20;

    static final class Lane {
        final String title; final List<Card> cards;
        Lane(String title, List<Card> cards) { this.title = title; this.cards = cards; }
    }

    static final class Card {
        final String key; final JSONObject item; final long resume, duration;
        Card(String key, JSONObject item, long resume, long duration) { this.key = key; this.item = item; this.resume = resume; this.duration = duration; }
    }

    /** Same as MainActivity.key: series by series_id, everything else by stream_id. */
    static String key(String account, String kind, JSONObject item) { return account + ":" + kind + ":" + item.optString(kind.equals("series") ? "series_id" : "stream_id"); }
    /**
     * Anything that is not a Number, including a missing preference, counts as 0.
     */
    static long number(Object value) { return value instanceof Number ? ((Number) value).longValue() : 0; }

    /**
     * Lanes: Continue watching (movies with a resume point, shows still in progress, newest played
     * first), My list, recently watched channels, then the newest titles of each section. Lanes
     * without cards are left out. `filter` receives the kind ("live", "vod", "series").
     */
    static List<Lane> build(String account, Map<String, JSONArray[]> catalogs, SharedPreferences prefs, BiPredicate<String, JSONObject> filter) {
        Map<String, ?> saved = prefs.getAll();
        Object stored = saved.get("favorites");
        // A missing favorites entry or one of another type gives an empty set.
        Set<?> favorites = stored instanceof Set ? (Set<?>) stored : Collections.emptySet();
        List<String> recent = new ArrayList<>();
        // Recent channel ids are stored per account as a JSON array; a malformed value leaves the
        // list empty.
        try { JSONArray ids = new JSONArray(prefs.getString("recent:" + account, "[]")); for (int i = 0; i < ids.length(); i++) recent.add(ids.getString(i)); } catch (Exception ignored) {}
        List<Card> resumed = new ArrayList<>(), mine = new ArrayList<>(), channels = new ArrayList<>();
        List<Lane> newest = new ArrayList<>();
        for (int s = 0; s < SECTIONS.length; s++) {
            JSONArray[] pair = catalogs.get(SECTIONS[s]);
            // A section with no item array is skipped and contributes no lanes.
            if (pair == null || pair.length < 2 || pair[1] == null) continue;
            String kind = KINDS[s];
            Map<String, Card> cards = new LinkedHashMap<>();
            for (int i = 0; i < pair[1].length(); i++) {
                JSONObject item = pair[1].optJSONObject(i);
                if (item == null || !filter.test(kind, item)) continue;
                String key = key(account, kind, item);
                // When keys repeat, the first occurrence wins.
                if (cards.containsKey(key)) continue;
                // Movies use their stored resume position and shows use 1 as a marker when
                // seriesActive is true; channels get 0, so they never enter Continue watching.
                long resume = kind.equals("vod") ? number(saved.get("resume:" + key)) : kind.equals("series") && Boolean.TRUE.equals(saved.get("seriesActive:" + key)) ? 1 : 0;
                // Each card holds a copy tagged with _kind, which snapshot() later uses to find
                // its section.
                try { cards.put(key, new Card(key, new JSONObject(item.toString()).put("_kind", kind), resume, number(saved.get("duration:" + key)))); } catch (Exception ignored) {}
            }
            List<JSONObject> order = new ArrayList<>();
            for (Card card : cards.values()) {
                if (card.resume > 0) resumed.add(card);
                if (favorites.contains(card.key)) mine.add(card);
                order.add(card.item);
            }
            if (kind.equals("live")) for (String id : recent) {
                Card card = cards.get(account + ":live:" + id);
                // Recent order is kept; ids missing from the catalogue or rejected by the filter
                // are skipped, up to LANE_SIZE.
                if (card != null && channels.size() < LANE_SIZE) channels.add(card);
            }
            // Sorting a separate list leaves the cards map in catalogue order for the other lanes.
            ShowOrder.apply(order, ORDERS[s]);
            List<Card> top = new ArrayList<>();
            // The sorted items are the cards' own copies, so recomputing the key finds the
            // matching card.
            for (int i = 0; i < Math.min(LANE_SIZE, order.size()); i++) top.add(cards.get(key(account, kind, order.get(i))));
            newest.add(new Lane(NEWEST[s], top));
        }
        // Newest lastPlayed first; a card without one counts as 0 and sorts last.
        resumed.sort((a, b) -> Long.compare(number(saved.get("lastPlayed:" + b.key)), number(saved.get("lastPlayed:" + a.key))));
        List<Lane> lanes = new ArrayList<>();
        lanes.add(new Lane("Continue watching", resumed));
        lanes.add(new Lane("My list", mine));
        lanes.add(new Lane("Recently watched channels", channels));
        lanes.addAll(newest);
        lanes.removeIf(lane -> lane.cards.isEmpty());
        return lanes;
    }

    /** The items the lanes show, per section, so a later start can draw Home before loading. */
    static Map<String, JSONArray[]> snapshot(List<Lane> lanes) {
        Map<String, Map<String, JSONObject>> items = new LinkedHashMap<>();
        for (Lane lane : lanes) for (Card card : lane.cards) {
            String kind = card.item.optString("_kind");
            String section = kind.equals("live") ? "TV" : kind.equals("series") ? "Shows" : "Movies";
            // A card shown in several lanes is stored once per section, keyed by its card key.
            items.computeIfAbsent(section, s -> new LinkedHashMap<>()).putIfAbsent(card.key, card.item);
        }
        Map<String, JSONArray[]> result = new HashMap<>();
        for (Map.Entry<String, Map<String, JSONObject>> entry : items.entrySet())
            result.put(entry.getKey(), new JSONArray[]{new JSONArray(), new JSONArray(entry.getValue().values())});
        return result;
    }

    static JSONObject encode(Map<String, JSONArray[]> catalogs) {
        JSONObject result = new JSONObject();
        try { for (Map.Entry<String, JSONArray[]> entry : catalogs.entrySet())
            result.put(entry.getKey(), new JSONObject().put("categories", entry.getValue()[0]).put("items", entry.getValue()[1]));
        } catch (Exception ignored) {}
        return result;
    }

    static Map<String, JSONArray[]> decode(JSONObject value) {
        Map<String, JSONArray[]> result = new HashMap<>();
        for (Iterator<String> names = value.keys(); names.hasNext(); ) {
            String name = names.next(); JSONObject section = value.optJSONObject(name);
            // Sections without an items array are skipped, and missing categories become an empty
            // array.
            if (section != null && section.optJSONArray("items") != null) result.put(name, new JSONArray[]{
                    section.optJSONArray("categories") == null ? new JSONArray() : section.optJSONArray("categories"), section.optJSONArray("items")});
        }
        return result;
    }
}
