/*
 * Tests the sign-in flow in Robolectric by launching MainActivity, waiting for its remote config
 * to start, then finding, clicking and typing into views by their visible text through App
 * helpers. Each test then checks the activity's fields and preferences. press searches only the
 * top-most window, so a dialog's button is chosen over the same words on the screen behind it. The
 * remember-me test launches twice in one test and expects the second activity to read the
 * preferences and saved credentials the first one wrote.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayDeque;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in screens on TV and phone, a remembered login restored at the next start, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Returns as soon as remoteConfig.started is set, waiting at most 15000 ms; a slower start
     * fails with the given description.
     */
    static MainActivity signInScreen(boolean tv) {
        MainActivity a = App.launch(tv, true);
        App.until(() -> a.remoteConfig.started, 15000, "the sign-in screen");
        return a;
    }

    /** Clicks the view showing text in the top-most window (a dialog over a screen with the same words). */
    static void press(String text) {
        // Breadth-first search from the last root view, which is taken as the top-most window, so
        // the first match by depth is the one clicked.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(App.roots().get(App.roots().size() - 1));
        while (!views.isEmpty()) {
            View view = views.poll();
            // contentEquals needs the exact text, including case and spacing, so a label with
            // extra spaces or an arrow must be passed exactly as shown.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                // Lets the work posted by the click run before the caller checks the result.
                App.settle(0);
                return;
            }
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
        // The message includes every window's text so a missing label can be diagnosed from the
        // failure alone.
        throw new AssertionError("no \"" + text + "\" on top in:\n" + App.everything());
    }

    @Test
    public void theTvSignInScreenAsksForAProviderWhenTheConfigGivesNoServer() {
        MainActivity a = signInScreen(true);
        for (String shown : new String[]{"Welcome to your screen", "Enter your username", "Enter your password", "Remember me", "Show password",
            "Sign in  \u2192", "Add your own provider", "Saved playlists"}) {
            assertNotNull(shown, App.find(shown));
        }
        // The toggle is expected to drop the password field's transformation method, leaving it
        // null so the text shows in plain form.
        App.click("Show password");
        assertNull(a.pass.getTransformationMethod());
        // With no server from the config, signing in only sets a status that points to the
        // provider option.
        App.click("Sign in  \u2192");
        assertEquals("Choose Add your own provider to get started.", a.status.getText().toString());
    }

    @Test
    public void thePhoneAccessFormOffersProviderPlaylistsAndAppAccess() {
        MainActivity a = signInScreen(false);
        for (String shown : new String[]{"Bring your TV together.", "Add your provider", "Saved playlists", "App access"}) {
            assertNotNull(shown, App.find(shown));
        }
        // The phone form has no username field, so user stays null.
        assertNull(a.user);
    }

    /** This build's config never names a server, so the test gives the host a managed config would. */
    @Test
    public void rememberMeSavesALoginThatTheNextStartRestores() throws Exception {
        MainActivity a = signInScreen(true);
        // Seeds a last playlist so the test can show that a successful remembered login removes
        // it.
        a.prefs.edit().putString("lastPlaylist", "an-earlier-playlist").commit();
        // The config gives no server, so host is set before login() builds the form that will use
        // it.
        a.host = App.PROVIDER;
        a.login();
        App.type("Enter your username", "alice");
        App.type("Enter your password", "wonderland");
        // Remember me must be ticked before Sign in, or the credentials are not saved.
        App.click("Remember me");
        App.click("Sign in  \u2192");
        App.until(() -> a.guide != null, 15000, "the live guide");
        JSONObject saved = a.credentials.saved();
        assertEquals(App.PROVIDER + " alice wonderland", saved.getString("host") + " " + saved.getString("username") + " " + saved.getString("password"));
        assertFalse("the next start must not reopen a playlist", a.prefs.contains("lastPlaylist"));

        // Preferences persist across the two launches, so restoreLogin can fill the form from the
        // saved credentials, tick Remember me and sign in without any typing.
        MainActivity next = signInScreen(true);
        next.host = App.PROVIDER;
        next.login();
        next.restoreLogin();
        assertEquals("alice", next.user.getText().toString());
        assertTrue(next.remember.isChecked());
        App.until(() -> next.guide != null, 15000, "the restored login's guide");
        assertEquals("alice", next.username);
    }

    @Test
    public void signOutEndsAPlaylistSessionAndReturnsToSignIn() throws Exception {
        MainActivity a = signInScreen(true);
        App.click("Add your own provider");
        App.click("M3U playlist URL");
        App.type("Playlist address (http or https)", App.PROVIDER + "/playlist.m3u");
        // The provider dialog sits over the screen, so Connect is pressed in the top window only.
        press("Connect");
        App.until(() -> a.guide != null, 15000, "the playlist's guide");
        assertTrue(a.isM3u());
        a.settings();
        App.click("Sign out");
        // The first Sign out opens a confirmation whose button has the same words, so the second
        // press must target the dialog.
        press("Sign out");
        assertTrue(App.screen(a).contains("Signed out."));
        assertNotNull(App.find("Sign in  \u2192"));
        assertFalse(a.isM3u());
        assertEquals("", a.username);
        // Signing out ends M3U mode, empties username and removes every stored playlist account.
        assertEquals(0, a.playlistManager.store.accounts().length());
    }
}
