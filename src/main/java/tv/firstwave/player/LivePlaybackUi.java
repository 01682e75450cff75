/*
 * Shows at most one toast over live playback: a new notice first cancels the one still showing,
 * and close cancels it.
 */
package tv.firstwave.player;

import android.widget.Toast;

/** Short notices over live playback. */
final class LivePlaybackUi {
    final LiveGuide guide; Toast notice;

    LivePlaybackUi(LiveGuide guide) { this.guide = guide; }

    void unavailableSeek() { close(); notice = Toast.makeText(guide.activity, "Rewind and fast-forward are not available on live TV", Toast.LENGTH_SHORT); notice.show(); }

    void close() { if (notice != null) { notice.cancel(); notice = null; } }
}
