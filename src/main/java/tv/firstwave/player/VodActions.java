/*
 * Builds the playback address of a catalogue item from the signed-in account, and reads trailer
 * values for details pages, opening them in another app. address() prefers the item's own
 * direct_url. trailer() and trailerLabel() both use trailerValue(), so the label and the action
 * always agree.
 */
package tv.firstwave.player;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/** Stream addresses and trailers of library titles. */
final class VodActions {
    /**
     * A direct_url (M3U entries) is used as given. Otherwise the Xtream path: live channels as
     * .ts or .m3u8, episodes (their stream_id is the episode id) under /series/, movies under /movie/.
     */
    static String address(MainActivity a, JSONObject item, boolean vod) {
        String direct = item.optString("direct_url");
        if (!direct.isEmpty()) return direct;
        String path = "/" + a.enc(a.username) + "/" + a.enc(a.password) + "/" + a.enc(item.optString("stream_id")) + ".";
        // With vod false the live path is used even for a movie item. Live addresses end in .ts or
        // .m3u8, depending on the account's output format.
        if (!vod || item.optString("_kind").equals("live")) return a.host + "/live" + path + (XtreamOptions.preferTransportStream(a) ? "ts" : "m3u8");
        String extension = item.optString("container_extension");
        // For example, a movie with stream_id 42 and no container_extension becomes
        // host/movie/<user>/<password>/42.mp4, with each part passed through a.enc.
        return a.host + (item.optBoolean("_episode") || item.optString("_kind").equals("series") ? "/series" : "/movie") + path + (extension.isEmpty() ? "mp4" : extension);
    }

    /** The YouTube id or address from the details (preferred) or the item; null when there is none. */
    static Object trailerValue(JSONObject item, JSONObject info) {
        for (JSONObject source : new JSONObject[]{info, item}) {
            String value = source == null ? "" : source.optString("youtube_trailer").trim();
            // Empty values and the literal text null count as no trailer, so the next source is
            // tried.
            if (!value.isEmpty() && !value.equals("null")) return value;
        }
        return null;
    }

    static String trailerLabel(JSONObject item, JSONObject info) { return trailerValue(item, info) == null ? "No trailer" : "Watch trailer"; }

    static void trailer(MainActivity a, JSONObject item, JSONObject info) {
        Object value = trailerValue(item, info);
        if (value == null) { Toast.makeText(a, "This title has no trailer", Toast.LENGTH_SHORT).show(); return; }
        String trailer = value.toString();
        try {
            // A value starting with http is opened as an address. Anything else is treated as a
            // YouTube video id and encoded into a watch link.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trailer.startsWith("http") ? trailer : "https://www.youtube.com/watch?v=" + Uri.encode(trailer))));
        } catch (Exception e) { Toast.makeText(a, "No app can play the trailer", Toast.LENGTH_SHORT).show(); }
    }
}
