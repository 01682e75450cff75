// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.common;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TrackSelectionParameters {
    public final List<String> preferredAudioLanguages, preferredTextLanguages;
    public final Set<Integer> disabledTrackTypes;

    TrackSelectionParameters(Builder b) {
        preferredAudioLanguages = list(b.audio); preferredTextLanguages = list(b.text);
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabled));
    }

    static List<String> list(String language) { return language == null ? Collections.emptyList() : Collections.singletonList(language); }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        String audio, text; final Set<Integer> disabled = new HashSet<>();

        /**
         * The context is ignored, while the library builder uses it to preset the text language
         * from the system caption settings.
         */
        public Builder(Context context) { }

        Builder(TrackSelectionParameters p) {
            audio = p.preferredAudioLanguages.isEmpty() ? null : p.preferredAudioLanguages.get(0);
            text = p.preferredTextLanguages.isEmpty() ? null : p.preferredTextLanguages.get(0); disabled.addAll(p.disabledTrackTypes);
        }

        /**
         * The tag is stored exactly as given, while the library normalizes language codes.
         */
        public Builder setPreferredAudioLanguage(String language) { audio = language; return this; }
        public Builder setPreferredTextLanguage(String language) { text = language; return this; }
        public Builder setTrackTypeDisabled(int trackType, boolean disabled) { if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType); return this; }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
