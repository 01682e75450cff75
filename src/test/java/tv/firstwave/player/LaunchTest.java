/*
 * Checks that the launcher activity routes by UI mode type: the UiModeManager shadow is set to a
 * mode, PlayLauncherActivity runs through setup, and the started intent is read back. Television
 * starts MainActivity, normal and desk modes start MobileActivity, and the launcher is finishing
 * after each.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher routes by UI mode and finishes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * launched is an out-parameter so the caller can check the controller while the intent is
     * returned; getNextStartedActivity takes the intent off the shadow's queue, so each call sees
     * only the latest launch.
     */
    private static Intent launchIn(int mode, ActivityController<?>[] launched) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(mode);
        launched[0] = Robolectric.buildActivity(PlayLauncherActivity.class).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void televisionOpensTheTvLayoutAndOtherModesThePhoneLayout() {
        ActivityController<?>[] launched = new ActivityController<?>[1];
        assertEquals(MainActivity.class.getName(), launchIn(Configuration.UI_MODE_TYPE_TELEVISION, launched).getComponent().getClassName());
        assertTrue(launched[0].get().isFinishing());
        // Both non-television modes fall back to the phone layout.
        for (int mode : new int[]{Configuration.UI_MODE_TYPE_NORMAL, Configuration.UI_MODE_TYPE_DESK}) {
            assertEquals(MobileActivity.class.getName(), launchIn(mode, launched).getComponent().getClassName());
            assertTrue(launched[0].get().isFinishing());
        }
    }
}
