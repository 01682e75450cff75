/*
 * Builds the library-preparation page inside a SettingsDrawer for the account that PreparedBrowse
 * reports. The opt-in is stored per account under a choice key, and the time of preparation under
 * a prepared-at key. The toggle writes both keys, passes the new state to PreparedBrowse through
 * setEnabled, and then rebuilds the page by calling settings again, so the status line and the
 * Prepare again action appear or vanish with the switch.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Switch;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

/**
 * Settings page for library preparation: the per-account opt-in that lets the browse service
 * prepare the catalogue (PreparedBrowse) and lets pages and posters be kept and warmed ahead.
 */
final class LibraryPreparation {
    final MainActivity a;

    LibraryPreparation(MainActivity activity) { a = activity; }

    void settings(SettingsDrawer d) { d.title("Library preparation"); PreparedBrowse prepared = a.prepared;
        if (prepared == null || !prepared.available()) { d.note("Library preparation is not offered for this account. Your library is browsed directly from your provider."); d.focus(); return; }
        String choice = "libraryPreparationChoice:" + prepared.account(), at = "libraryPreparedAt:" + prepared.account();
        // The switch shows as on only when PreparedBrowse reports the opt-in and the stored choice
        // is true; if either is missing, it shows off.
        boolean on = prepared.optedIn() && a.prefs.getBoolean(choice, false);
        d.note("When on, the service prepares your provider’s catalogue, posters and guide so Movies, Shows and the guide open faster. Your provider login is sent to the service for this. Off by default.");
        Switch toggle = new Switch(a); toggle.setText("Prepare my library"); toggle.setTextColor(Color.WHITE); toggle.setChecked(on);
        toggle.setOnCheckedChangeListener((v, checked) -> { SharedPreferences.Editor edit = a.prefs.edit().putBoolean(choice, checked);
            // Turning on stamps the current time as the preparation time, and turning off removes
            // the stamp, so every later switch-on starts with a fresh stamp.
            if (checked) edit.putLong(at, System.currentTimeMillis()); else edit.remove(at); edit.apply();
            prepared.setEnabled(checked); settings(d); });
        d.styleToggle(toggle); d.body.addView(toggle);
        // A zero read back means no stamp is stored, which is shown as not prepared yet.
        if (on) { long time = a.prefs.getLong(at, 0);
            d.note(time == 0 ? "Not prepared yet." : "Prepared " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time)) + ".");
            // invalidatePages drops every stored page and the prepared stamp, which is then set anew.
            d.action("Prepare again", () -> { prepared.invalidatePages(); a.prefs.edit().putLong(at, System.currentTimeMillis()).apply();
                Toast.makeText(a, "Your library will be prepared again", Toast.LENGTH_SHORT).show(); settings(d); }); }
        d.focus(); }
}
