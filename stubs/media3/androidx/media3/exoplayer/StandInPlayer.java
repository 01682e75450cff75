// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The player behind ExoPlayer.Builder. prepare() opens a network item on a worker thread and
 * reads its first bytes to tell MPEG-TS, an HLS playlist or a common container from anything
 * else; local items are ready at once. Nothing is decoded: the position follows the clock while
 * playing. Progressive media is read on to its end, as a player buffers it; once its data has
 * ended the duration is known (the data taken at BYTES_PER_SECOND) and playing ends there. Until
 * then, and for HLS, the duration is unknown. Calls are made on the main thread, where every
 * callback is delivered, in order, before the call returns.
 */
final class StandInPlayer implements ExoPlayer {
    static final long BYTES_PER_SECOND = 125_000;
    final MediaSource.Factory mediaSources; final Handler main = new Handler(Looper.getMainLooper());
    final CopyOnWriteArrayList<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<AnalyticsListener> analytics = new CopyOnWriteArrayList<>();
    final ArrayDeque<Runnable> queue = new ArrayDeque<>(); boolean delivering, released, playWhenReady;
    TrackSelectionParameters parameters; AudioAttributes audioAttributes; boolean handleAudioFocus, handleNoisy;
    MediaItem item; int state = STATE_IDLE; volatile int generation; PlaybackException error; Tracks tracks = Tracks.EMPTY;
    long position, since = SystemClock.elapsedRealtime(), duration = C.TIME_UNSET;
    final Runnable ending = () -> { if (isPlaying() && getCurrentPosition() >= duration) setState(STATE_ENDED); else schedule(); };

    StandInPlayer(Context context, MediaSource.Factory mediaSources) { this.mediaSources = mediaSources; parameters = new TrackSelectionParameters.Builder(context).build(); }

    @Override public void addListener(Player.Listener listener) { if (!released) listeners.add(listener); }
    @Override public void addAnalyticsListener(AnalyticsListener listener) { if (!released) analytics.add(listener); }
    @Override public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) { audioAttributes = attributes; this.handleAudioFocus = handleAudioFocus; }
    @Override public void setHandleAudioBecomingNoisy(boolean handle) { handleNoisy = handle; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }

    /** A new item replaces the old one; a player that is not idle loads it at once. */
    @Override public void setMediaItem(MediaItem mediaItem) {
        if (released) return; generation++; item = mediaItem; position = 0; duration = C.TIME_UNSET; since = SystemClock.elapsedRealtime();
        if (state != STATE_IDLE) load(); else setTracks(Tracks.EMPTY);
    }
    @Override public void prepare() { if (!released && state == STATE_IDLE && item != null) load(); }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    /**
     * Listeners get only an empty onEvents here, not onPlayWhenReadyChanged or onIsPlayingChanged
     * as in media3.
     */
    @Override public void setPlayWhenReady(boolean value) { if (released || playWhenReady == value) return; rebase(); playWhenReady = value; send(null); schedule(); }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    @Override public int getPlaybackState() { return state; }
    @Override public PlaybackException getPlayerError() { return error; }
    @Override public Tracks getCurrentTracks() { return tracks; }
    @Override public long getDuration() { return duration; }
    @Override public long getCurrentPosition() {
        long at = position + (isPlaying() ? SystemClock.elapsedRealtime() - since : 0);
        return duration == C.TIME_UNSET ? at : Math.min(at, duration);
    }
    /**
     * No onPositionDiscontinuity follows a seek here, unlike media3; listeners get only an empty
     * onEvents.
     */
    @Override public void seekTo(long positionMs) { if (released) return; position = Math.max(0, positionMs); since = SystemClock.elapsedRealtime(); send(null); schedule(); }

    @Override public void stop() { if (released) return; generation++; error = null; setTracks(Tracks.EMPTY); setState(STATE_IDLE); }

    /** After release no callback arrives and a worker's late result is dropped. */
    @Override public void release() { if (released) return; rebase(); released = true; generation++; playWhenReady = false; state = STATE_IDLE; listeners.clear(); analytics.clear(); queue.clear(); main.removeCallbacksAndMessages(null); }

    void rebase() { position = getCurrentPosition(); since = SystemClock.elapsedRealtime(); }

    void setState(int value) { if (state == value) return; rebase(); state = value; send(l -> l.onPlaybackStateChanged(value)); schedule(); }

    /** While playing with a known duration, the end is checked for when the position should reach it. */
    void schedule() {
        main.removeCallbacks(ending);
        if (!released && duration != C.TIME_UNSET && isPlaying()) main.postDelayed(ending, Math.max(0, duration - getCurrentPosition()));
    }

    /** Data that took longer to arrive than it lasts (a live stream) has been played to its end already. */
    void dataEnded(int attempt, long ms) { if (released || attempt != generation) return; duration = Math.max(ms, getCurrentPosition()); schedule(); }

    void setTracks(Tracks value) { if (tracks == value) return; tracks = value; send(l -> l.onTracksChanged(value)); }

    /** Events raised by a callback wait for the current one, and onEvents closes each batch. */
    void send(Consumer<Player.Listener> event) {
        if (event != null) queue.add(() -> { for (Player.Listener l : listeners) event.accept(l); });
        if (delivering) return; delivering = true;
        try {
            while (!released && !queue.isEmpty()) queue.poll().run();
            // Always empty here, unlike media3, whose Events lists the flags raised in the batch.
            Player.Events events = new Player.Events();
            for (Player.Listener l : listeners) l.onEvents(this, events);
        } finally { delivering = false; }
    }

    void load() {
        int attempt = ++generation; MediaItem media = item; error = null; duration = C.TIME_UNSET; setTracks(Tracks.EMPTY); setState(STATE_BUFFERING);
        Uri uri = media.localConfiguration == null ? null : media.localConfiguration.uri; String scheme = uri == null ? null : uri.getScheme();
        // Non-network items become ready with video and audio tracks without being opened, unlike
        // media3, which reads them.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) { main.post(() -> loaded(attempt, media, new Tracks(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO), null)); return; }
        MediaSource source = mediaSources.createMediaSource(media);
        Thread worker = new Thread(() -> {
            Tracks found = null; PlaybackException failure; InputStream in = null; long read = 0; boolean progressive = false;
            try {
                in = source.open();
                byte[] head = new byte[4096]; int n = 0, r;
                while (n < 376 && (r = in.read(head, n, head.length - n)) > 0) n += r;
                found = recognise(head, n); String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
                read = n; progressive = found != null && !new String(head, 0, Math.min(n, 16), StandardCharsets.ISO_8859_1).contains("#EXTM3U");
                failure = found != null ? null : path.endsWith(".m3u8") || path.endsWith(".m3u")
                        ? new PlaybackException("Input does not start with the #EXTM3U header", null, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)
                        : new PlaybackException("None of the available extractors could read the stream", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
            } catch (HttpDataSource.InvalidResponseCodeException e) { failure = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            } catch (ConnectException | UnknownHostException e) { failure = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            } catch (SocketTimeoutException e) { failure = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
            } catch (IOException | RuntimeException e) { failure = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED); }
            Tracks result = found; PlaybackException problem = failure;
            main.post(() -> loaded(attempt, media, result, problem));
            if (in != null) try (InputStream data = in) {
                byte[] buffer = new byte[16384];
                for (int r; progressive && attempt == generation && (r = data.read(buffer)) > 0; ) read += r;
                // Duration comes from the byte count at a fixed rate, not from the media: 250,000
                // bytes gives 250,000 * 1000 / 125,000 = 2000 ms.
                long ms = read * 1000 / BYTES_PER_SECOND;
                if (progressive && attempt == generation) main.post(() -> dataEnded(attempt, ms));
            } catch (IOException ignored) {}
        }, "StandInPlayer");
        // A live stream is read for as long as it plays; the reader never holds the process open.
        worker.setDaemon(true); worker.start();
    }

    /** MPEG-TS sync bytes, an HLS playlist, or the signature of MP4, Matroska/WebM or FLV; ID3 means audio only. */
    static Tracks recognise(byte[] b, int n) {
        String text = new String(b, 0, Math.min(n, 16), StandardCharsets.ISO_8859_1).replace("\u00ef\u00bb\u00bf", "").trim();
        boolean ts = n >= 1 && b[0] == 0x47 && (n <= 188 || b[188] == 0x47);
        boolean video = ts || text.startsWith("#EXTM3U") || n >= 8 && new String(b, 4, 4, StandardCharsets.ISO_8859_1).matches("ftyp|moov|mdat|free|skip|wide")
                || n >= 4 && (b[0] & 0xff) == 0x1a && b[1] == 0x45 && (b[2] & 0xff) == 0xdf && (b[3] & 0xff) == 0xa3 || text.startsWith("FLV");
        return video ? new Tracks(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO) : text.startsWith("ID3") ? new Tracks(C.TRACK_TYPE_AUDIO) : null;
    }

    void loaded(int attempt, MediaItem media, Tracks found, PlaybackException failure) {
        if (released || attempt != generation) return;
        if (failure != null) { error = failure; send(l -> l.onPlayerError(failure)); setState(STATE_IDLE); return; }
        setTracks(found); setState(STATE_READY);
        if (!found.isTypeSelected(C.TRACK_TYPE_VIDEO) || released || attempt != generation) return;
        Timeline timeline = new Timeline() {
            @Override public int getWindowCount() { return 1; }
            @Override public Window getWindow(int index, Window window) { window.mediaItem = media; return window; }
        };
        AnalyticsListener.EventTime time = new AnalyticsListener.EventTime(timeline, 0);
        // Fired as soon as a video item is ready, with the player as output; media3 fires it after
        // decoding and passes the output surface.
        for (AnalyticsListener l : analytics) l.onRenderedFirstFrame(time, this, SystemClock.elapsedRealtime());
    }
}
