/*
 * Tests RemoteConfig: the fetch at launch stores the parsed config under "config", the raw body
 * under "remoteConfigBody" and an ETag under "remoteConfigEtag". A later fetch sends that ETag
 * and, on a 304 reply, reuses the cached body. Editing or clearing these preferences lets the
 * tests force the cached path, the served path and the failure path. The last test calls the
 * static validate, standaloneConfig and stamp methods directly, with no activity.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import java.io.IOException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service settings (RemoteConfig) from the service stand-in, their cache and their fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Left without its closing brace so each case can append fields and then close it; on its own
     * it carries only name and revision.
     */
    private static final String MINIMAL = "{\"name\":\"N\",\"revision\":1";

    @Test
    public void theConfigIsFetchedSavedAndRevalidatedWithItsEtag() throws Exception {
        MainActivity a = App.launch(true, false);
        App.until(() -> App.find("Activate this device") != null, 15000, "the activation screen");
        // The launch has already fetched the config and saved it as a JSON string.
        JSONObject saved = new JSONObject(a.prefs.getString("config", "{}"));
        assertEquals("Sidekick Player", saved.getString("name"));
        assertEquals(7, saved.getInt("revision"));
        assertNotNull("the config's https support link", App.find("Contact support"));
        // The next fetch sends the saved ETag; the stand-in answers 304 and the cached body is used.
        String body = a.prefs.getString("remoteConfigBody", "");
        // Changing only the cached body to revision 8 makes it visible whether fetchConfig read
        // the cache: getting 8 back proves the 304 path was taken.
        a.prefs.edit().putString("remoteConfigBody", new JSONObject(body).put("revision", 8).toString()).commit();
        assertEquals(8, a.remoteConfig.fetchConfig().getInt("revision"));
        // Without a cached body no ETag is sent: the served body comes back and is cached again.
        a.prefs.edit().putString("remoteConfigBody", "").commit();
        // Getting revision 7 shows the body came from the service, and the cached copy is then
        // identical to the original body.
        assertEquals(7, a.remoteConfig.fetchConfig().getInt("revision"));
        assertEquals(body, a.prefs.getString("remoteConfigBody", ""));
    }

    /** A 304 whose cached body no longer validates fails the fetch, as an unreachable service does. */
    @Test
    public void aFailedFetchUsesTheSavedConfigElseShowsTheConnectionScreen() throws Exception {
        MainActivity first = App.launch(true, false);
        App.until(() -> App.screen(first).contains("Activate this device to continue."), 15000, "the saved config");
        SharedPreferences prefs = first.prefs;
        // An empty object as the cached body fails validation, since it has neither name nor
        // revision, so the next 304 fails the fetch and the saved config is used instead.
        prefs.edit().putString("remoteConfigBody", "{}")
            .putString("config", new JSONObject(MINIMAL + "}").put("name", "Saved Player").toString()).commit();
        MainActivity saved = App.launch(true, false);
        App.until(() -> App.screen(saved).contains("Enter your Sidekick activation code"), 15000, "activation on the saved config");
        assertEquals("Saved Player", saved.config.getString("name"));

        // With no saved config left, a failed fetch has nothing to fall back on and shows the
        // connection screen.
        prefs.edit().remove("config").commit();
        MainActivity fresh = App.launch(true, false);
        App.until(() -> App.screen(fresh).contains("Sidekick Player could not be reached"), 15000, "the connection screen");
        // The service answers again: Check again fetches, saves the config and moves on to activation.
        prefs.edit().remove("remoteConfigEtag").commit();
        App.click("Check again");
        App.until(() -> App.screen(fresh).contains("Activate this device to continue."), 15000, "activation after Check again");
        assertEquals(7, new JSONObject(prefs.getString("config", "{}")).getInt("revision"));
    }

    @Test
    public void validationRulesAndTheBuildsOwnAccessMode() throws Exception {
        // Both pass: the minimal fields alone, and a server on host and port with managedOnly and
        // standaloneEnabled as booleans.
        RemoteConfig.validate(new JSONObject(MINIMAL + "}"));
        RemoteConfig.validate(new JSONObject(MINIMAL + ",\"serverUrl\":\"http://provider.example:8080\",\"managedOnly\":true,\"standaloneEnabled\":true}"));
        // Each of these must make validate throw IOException: a missing name, a missing revision,
        // a server address with a path, a non-boolean flag, managedOnly without a server, and
        // standaloneEnabled with a server but no managedOnly.
        for (String bad : new String[]{"{\"revision\":1}", "{\"name\":\"N\"}", MINIMAL + ",\"serverUrl\":\"http://provider.example/path\"}",
            MINIMAL + ",\"managedOnly\":\"true\"}", MINIMAL + ",\"managedOnly\":true}", MINIMAL + ",\"standaloneEnabled\":1}",
            MINIMAL + ",\"serverUrl\":\"http://provider.example\",\"standaloneEnabled\":true}"}) {
            try {
                RemoteConfig.validate(new JSONObject(bad));
                fail(bad);
            } catch (IOException expected) {
            }
        }
        // Whatever the service says, this build has no managed server and always requires access.
        JSONObject config = new JSONObject(MINIMAL + ",\"serverUrl\":\"http://provider.example\",\"managedOnly\":true,\"accessRequired\":false}");
        // Changes the object in place: the server is cleared, managedOnly turns off and
        // accessRequired turns on.
        RemoteConfig.standaloneConfig(config);
        assertEquals("", config.getString("serverUrl"));
        assertFalse(config.getBoolean("managedOnly"));
        assertTrue(config.getBoolean("accessRequired"));
        // Only browsing, revision and release make a fetched config pending.
        String stamp = RemoteConfig.stamp(config);
        // put returns the same object, so each stamp is taken from the config as changed: a new
        // name keeps the stamp, a new revision changes it.
        assertEquals(stamp, RemoteConfig.stamp(config.put("name", "Other")));
        assertNotEquals(stamp, RemoteConfig.stamp(config.put("revision", 2)));
    }
}
