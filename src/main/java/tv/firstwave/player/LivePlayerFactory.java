/*
 * Builds the guide's live ExoPlayer, which fetches over HTTP with the activity's user agent and
 * follows redirects between http and https.
 */
package tv.firstwave.player;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

final class LivePlayerFactory {
    private LivePlayerFactory() {
    }

    /** The guide's preview player. The media source factory picks HLS or MPEG-TS from the URL and the data. */
    static ExoPlayer create(MainActivity a) {
        ExoPlayer player = new ExoPlayer.Builder(a, new DefaultRenderersFactory(a))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(a)
                        .setDataSourceFactory(new DefaultDataSource.Factory(a,
                        new DefaultHttpDataSource.Factory().setUserAgent(a.userAgent())
                                .setAllowCrossProtocolRedirects(true))))
                .build();
        // The true argument lets the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        return player;
    }
}
