// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    void addAnalyticsListener(AnalyticsListener listener);
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);
    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);

    final class Builder {
        final Context context; MediaSource.Factory mediaSources;

        /**
         * renderersFactory is ignored here, unlike media3, which builds the player's renderers
         * from it.
         */
        public Builder(Context context, RenderersFactory renderersFactory) { this.context = context; }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) { mediaSources = mediaSourceFactory; return this; }

        public ExoPlayer build() { return new StandInPlayer(context, mediaSources != null ? mediaSources : new DefaultMediaSourceFactory(context)); }
    }
}
