/*
 * Sorts library rows in place by the order index saved for Movies or Shows, matching LABELS by
 * position.
 */
package tv.firstwave.player;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Sort orders of the Movies and Shows libraries, indexed by the saved moviesSort / showsSort. */
final class ShowOrder {
    static final String[] LABELS = {"Recently updated", "Name A–Z", "Provider order", "Top rated", "Recently added"};

    /** Series carry last_modified; movies only have added. Both are epoch seconds. */
    static long modified(JSONObject item) { return item.optLong("last_modified", item.optLong("added", 0)); }

    /** Stable in-place sort; order 2 (and any unknown order) keeps the catalogue order. */
    static void apply(List<JSONObject> rows, int order) {
        // Orders 0, 3 and 4 are descending: modified 200 sorts before 100, and rating 8.5 before
        // 7, with missing values counting as 0. Order 1 compares names ignoring case.
        Comparator<JSONObject> comparator = order == 0 ? (a, b) -> Long.compare(modified(b), modified(a))
                : order == 1 ? (a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name"))
                : order == 3 ? (a, b) -> Double.compare(b.optDouble("rating", 0), a.optDouble("rating", 0))
                : order == 4 ? (a, b) -> Long.compare(b.optLong("added", 0), a.optLong("added", 0)) : null;
        // A null comparator means no sort, so the list keeps the provider's order.
        if (comparator != null) rows.sort(comparator);
    }
}
