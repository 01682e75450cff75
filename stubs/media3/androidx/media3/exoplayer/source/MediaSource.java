// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

import java.io.IOException;
import java.io.InputStream;

/** Reduced to opening the item's data. */
public interface MediaSource {
    /**
     * Media3's MediaSource has no such method.
     */
    InputStream open() throws IOException;

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
