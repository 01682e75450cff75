// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.common;

/**
 * Unlike the library class, this holds only usage and content type.
 */
public final class AudioAttributes {
    public final int usage, contentType;

    AudioAttributes(int usage, int contentType) { this.usage = usage; this.contentType = contentType; }

    public static final class Builder {
        int usage = C.USAGE_MEDIA, contentType;

        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
