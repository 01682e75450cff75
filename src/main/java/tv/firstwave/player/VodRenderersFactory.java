/*
 * Sets up Media3's default renderers for on-demand playback so that a decoder which fails to
 * initialise falls back to another decoder.
 */
package tv.firstwave.player;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;

/** Renderers for movies and episodes: a decoder that fails to start gives way to the next one that can play the format. */
final class VodRenderersFactory extends DefaultRenderersFactory {
    VodRenderersFactory(Context context) {
        super(context);
        setEnableDecoderFallback(true);
    }
}
