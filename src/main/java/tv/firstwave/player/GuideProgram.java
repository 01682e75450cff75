/*
 * Holds one guide listing with times in epoch milliseconds and title and description that are
 * never null. parse() reads an epg_listings array, converts its second timestamps to milliseconds
 * and passes the text fields through text(), which decodes Base64 only when the result is clean
 * UTF-8.
 */
package tv.firstwave.player;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One guide listing; times in epoch milliseconds. */
final class GuideProgram {
    final long start, end; final String title, description;

    GuideProgram(long start, long end, String title, String description) {
        this.start = start; this.end = end; this.title = title == null ? "" : title; this.description = description == null ? "" : description;
    }

    /** Parses a player_api get_short_epg (or get_simple_data_table) reply; {} gives an empty list. */
    static List<GuideProgram> parse(JSONObject data) {
        List<GuideProgram> out = new ArrayList<>(); JSONArray listings = data == null ? null : data.optJSONArray("epg_listings");
        // Non-object entries are skipped, and a missing epg_listings array gives an empty list.
        for (int i = 0; listings != null && i < listings.length(); i++) { JSONObject l = listings.optJSONObject(i); if (l == null) continue;
            long start = l.optLong("start_timestamp"), stop = l.optLong("stop_timestamp");
            // Rows with a missing or zero start, or a stop not after start, are dropped. Seconds
            // become milliseconds, e.g. 100 and 160 give 100000 and 160000.
            if (start > 0 && stop > start) out.add(new GuideProgram(start * 1000L, stop * 1000L, text(l.optString("title")), text(l.optString("description"))));
        }
        return out;
    }

    /**
     * Xtream sends titles and descriptions as Base64 UTF-8. Text that is not strict Base64 of valid
     * UTF-8 without control characters is kept as it came.
     */
    static String text(String raw) {
        if (raw.isEmpty()) return raw;
        // A fresh UTF-8 decoder reports malformed bytes instead of replacing them, so undecodable
        // input falls into the catch and is returned unchanged.
        try { String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(raw.trim(), Base64.DEFAULT))).toString();
            // Any control character other than newline, carriage return or tab rejects the decoded
            // text and keeps the original.
            for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') return raw; }
            return s;
        } catch (Exception e) { return raw; }
    }
}
