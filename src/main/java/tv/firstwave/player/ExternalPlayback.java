/*
 * Hands a title's stream address to another installed player through a chooser. The demo refuses,
 * allowPlayback can stop it, and a launch failure becomes a toast.
 */
package tv.firstwave.player;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/** Hands a title's stream to another installed player. */
final class ExternalPlayback {
    /** The same playback lock applies as in the app's own player. */
    static void choose(MainActivity a, JSONObject item, boolean vod) {
        if (a.demo) { Toast.makeText(a, "External players are not available in the demo", Toast.LENGTH_SHORT).show(); return; }
        if (!a.allowPlayback(item)) return;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(VodActions.address(a, item, vod)), "video/*")
                .putExtra("title", item.optString("name"));
        // The chooser shows the app picker every time; if no activity can handle the intent, the
        // exception is caught and reported.
        try { a.startActivity(Intent.createChooser(view, "Open with")); }
        catch (Exception e) { Toast.makeText(a, "No external video player is installed", Toast.LENGTH_SHORT).show(); }
    }
}
