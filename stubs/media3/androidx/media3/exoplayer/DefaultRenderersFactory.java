// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    boolean decoderFallback;

    public DefaultRenderersFactory(Context context) { }

    /**
     * Only stored; nothing reads it here.
     */
    public final DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) { decoderFallback = enableDecoderFallback; return this; }
}
