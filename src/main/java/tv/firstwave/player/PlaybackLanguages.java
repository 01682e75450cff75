/*
 * Turns saved language choices into Media3 TrackSelectionParameters and builds the drawer page
 * that edits them. The four preference keys follow the pattern
 * preferred[Live]{Audio|Subtitle}Language: choose() builds the key it writes, and apply and
 * applyLive read the same keys. An empty code means Automatic and is passed to the player as no
 * preference.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionParameters;

import java.util.Locale;

/** Preferred audio and subtitle languages, kept apart for Live TV and for Movies & Shows. */
final class PlaybackLanguages {
    private PlaybackLanguages() {
    }

    /** ISO 639-1 codes offered; "" leaves the choice to the stream. */
    static final String[] CODES = {"", "en", "es", "fr", "de", "it", "pt", "nl", "pl", "tr", "ar", "ru", "el", "sv", "hi", "zh"};

    /** Captions start off for each movie or episode; the player's subtitle button turns them on. */
    static TrackSelectionParameters apply(SharedPreferences prefs, TrackSelectionParameters parameters) {
        return parameters.buildUpon().setPreferredAudioLanguage(value(prefs, "preferredAudioLanguage"))
                .setPreferredTextLanguage(value(prefs, "preferredSubtitleLanguage"))
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build();
    }

    static TrackSelectionParameters applyLive(SharedPreferences prefs, TrackSelectionParameters parameters) {
        return parameters.buildUpon().setPreferredAudioLanguage(value(prefs, "preferredLiveAudioLanguage"))
                .setPreferredTextLanguage(value(prefs, "preferredLiveSubtitleLanguage"))
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.getBoolean("liveCaptionsEnabled", false)).build();
    }

    /**
     * The empty Automatic code becomes null, which clears the preferred language in the builder.
     */
    static String value(SharedPreferences prefs, String key) { String code = prefs.getString(key, ""); return code.isEmpty() ? null : code; }

    static String label(SharedPreferences prefs, String prefKey) { return name(prefs.getString(prefKey, "")); }

    /**
     * The language name is always given in English; for example "de" gives "German".
     */
    static String name(String code) { return code.isEmpty() ? "Automatic" : new Locale(code).getDisplayLanguage(Locale.ENGLISH); }

    /** A drawer page listing the languages; picking one saves it and returns to the languages page. */
    static void choose(SettingsDrawer drawer, boolean subtitles, boolean live) {
        // For example, live subtitles give the key "preferredLiveSubtitleLanguage", the key
        // applyLive reads.
        String key = (live ? "preferredLive" : "preferred") + (subtitles ? "SubtitleLanguage" : "AudioLanguage"), title = subtitles ? "Subtitle language" : "Audio language";
        String current = drawer.a.prefs.getString(key, "");
        // Back from this page returns to the languages page for the same section, live or not.
        drawer.title(title); drawer.parentPage = () -> drawer.playbackLanguages(live);
        for (String code : CODES) drawer.action((code.equals(current) ? "✓  " : "") + name(code), () -> {
            drawer.a.prefs.edit().putString(key, code).apply(); drawer.playbackLanguages(live);
            // applyLiveLanguages is only called when a live language was picked.
            if (live) drawer.applyLiveLanguages();
        });
        // Focus starts on the saved choice.
        drawer.focusedRows.put(title, name(current)); drawer.focus();
    }
}
