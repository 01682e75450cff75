/*
 * Sends the launch to MainActivity in television UI mode and to MobileActivity otherwise, then
 * finishes itself.
 */
package tv.firstwave.player;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public final class PlayLauncherActivity extends Activity {
    static Class<? extends Activity> destination(int uiMode) {
        return uiMode == Configuration.UI_MODE_TYPE_TELEVISION ? MainActivity.class : MobileActivity.class;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // A missing UiModeManager is treated as normal mode, which opens the mobile screen.
        startActivity(new Intent(this, destination(mode == null
            ? Configuration.UI_MODE_TYPE_NORMAL : mode.getCurrentModeType())));
        finish();
    }
}
