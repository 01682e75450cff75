// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final String mediaId;
    /** Null when the item has no URI. */
    public final LocalConfiguration localConfiguration;

    MediaItem(String mediaId, Uri uri) { this.mediaId = mediaId; localConfiguration = uri == null ? null : new LocalConfiguration(uri); }

    public static MediaItem fromUri(Uri uri) { return new MediaItem("", uri); }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class Builder {
        String mediaId = "", uri;

        public Builder setUri(String uri) { this.uri = uri; return this; }
        /**
         * A null id is kept as null here, while the library's builder rejects null with an
         * exception.
         */
        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public MediaItem build() { return new MediaItem(mediaId, uri == null ? null : Uri.parse(uri)); }
    }
}
