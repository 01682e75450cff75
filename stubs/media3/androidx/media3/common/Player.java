// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.common;

/**
 * Declares only the calls this project makes; the library interface has many more, such as
 * getCurrentTimeline.
 */
public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) { }
        default void onTracksChanged(Tracks tracks) { }
        default void onPlayerError(PlaybackException error) { }
        default void onEvents(Player player, Events events) { }
    }

    /** The stand-in reports no event flags: onEvents only says that something changed. */
    final class Events {
        public Events() { }
    }

    void addListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    void prepare();
    void play();
    void pause();
    void stop();
    void release();
    void seekTo(long positionMs);
    boolean isPlaying();
    boolean getPlayWhenReady();
    void setPlayWhenReady(boolean playWhenReady);
    int getPlaybackState();
    PlaybackException getPlayerError();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    long getCurrentPosition();
    long getDuration();
}
