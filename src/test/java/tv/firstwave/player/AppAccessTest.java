/*
 * Tests the licence check on screen and through AppAccess's static rules. Screen tests start with
 * App.launch, with or without the granted lease, and then replace a.appAccess with an instance
 * from stored. stored saves a lease record through the app's own Store and wires in a chosen
 * Transport, and with no Transport the configured service answers and refuses. The rule tests call
 * validActivationCode, accept, validOffline and checkDue directly, using fixed clock readings, so
 * every offset in minutes can be traced by hand.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App access, the licence check. The licence stand-in refuses every device; the app is begun
 * behind the check only through App.launch(..., true) and leases stored with AppAccess.Store.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAccessTest {
    /**
     * T is a fixed wall-clock reading in milliseconds, E a small elapsed-since-boot reading, and
     * MIN one minute in milliseconds.
     */
    private static final long T = 1_800_000_000_000L, E = 50_000L, MIN = 60_000L;

    /**
     * Lease times are in seconds. In these tests an expires of 0 passes both accept and
     * validOffline, while an expires already reached fails.
     */
    static JSONObject lease(long serverTime, long offlineUntil, long expires) throws Exception {
        return new JSONObject().put("active", true).put("serverTime", serverTime).put("offlineUntil", offlineUntil).put("expires", expires);
    }

    /** Stores a lease through the app's Store and returns an AppAccess that loads it, with the given service. */
    static AppAccess stored(MainActivity a, JSONObject lease, long checkedWall, AppAccess.Transport service) throws Exception {
        // The record holds the token, the lease, the wall time of the check in milliseconds, and
        // the elapsed-clock reading at save time. With no service, new AppAccess(a) loads the
        // record through the app's own transport; otherwise the given transport shares the same
        // Store.
        a.appAccess.store.save(new JSONObject().put("token", "test-token").put("lease", lease)
            .put("checkedWall", checkedWall).put("checkedElapsed", SystemClock.elapsedRealtime()));
        return service == null ? new AppAccess(a) : new AppAccess(a, a.appAccess.store, true, service);
    }

    @Test
    public void activationChecksTheCodeFormatThenShowsTheServicesRefusal() {
        // With no lease the TV app opens on activation. "ABC" fails the local format check and
        // shows a hint without a request. "ABCD-EF23" passes the format, goes to the service, and
        // is refused, leaving the token empty.
        MainActivity a = App.launch(true, false);
        App.until(() -> App.find("Activate this device") != null, 15000, "the activation screen");
        App.type("Sidekick Player activation code", "ABC");
        App.click("Activate this device");
        assertNotNull(App.find(a.getString(R.string.ui_enter_all_8_characters_of_your_short_code_or_your_complete_longer)));
        App.type("Sidekick Player activation code", "ABCD-EF23");
        App.click("Activate this device");
        App.until(() -> App.find("This activation code is not valid.") != null, 15000, "the stand-in's refusal");
        assertTrue(a.appAccess.token.isEmpty());
    }

    @Test
    public void theAppAccessPageShowsTheLeaseAndItsCheckGetsTheRefusal() throws Exception {
        // Phone layout with the granted lease, waiting for the form shown once access is allowed.
        MainActivity a = App.launch(false, true);
        App.until(() -> App.find("Add your provider") != null, 15000, "the access form");
        // expires is 30 * 86400 = 2,592,000 seconds after now, and the offline window is one hour.
        long now = System.currentTimeMillis() / 1000, expires = now + 30 * 86400;
        a.appAccess = stored(a, lease(now, now + 3600, expires).put("label", "Family plan"), System.currentTimeMillis(), null);
        assertTrue(a.appAccess.allowed());
        App.click("App access");
        // The page shows the lease's label and its expiry in the default locale's "MMM d, yyyy"
        // form; expires * 1000 turns seconds into milliseconds.
        assertNotNull(App.find("Family plan\nExpires " + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(expires * 1000))));
        // This check goes through the app's own transport, which the service refuses. The lease is
        // dropped, and a fresh AppAccess reading the same preferences is not allowed, so the
        // refusal was saved.
        App.click("Check app access");
        App.until(() -> App.screen(a).contains("This device is not activated."), 15000, "the refusal");
        assertEquals(0, a.appAccess.lease.length());
        assertFalse(new AppAccess(a).allowed());
    }

    /** With a saved config the check answering after the config still ends start-up; only then does the monitor run. */
    @Test
    public void aCheckSlowerThanTheConfigFetchStillEndsAtSignIn() {
        // The first launch, without a lease, exists only to leave a saved config in prefs. The
        // second launch's granting answer arrives 1500 ms late, and until then the monitor holds
        // no tick callback.
        MainActivity first = App.launch(true, false);
        App.until(() -> first.prefs.contains("config"), 15000, "the saved config");
        MainActivity a = App.launch(true, true, 1500);
        assertFalse(a.appAccess.monitor.hasCallbacks(a.appAccess.tick));
        App.until(() -> App.find("Add your own provider") != null, 15000, "the sign-in screen");
        assertTrue(a.appAccess.monitor.hasCallbacks(a.appAccess.tick));
    }

    @Test
    public void aLeaseWhoseOfflineWindowHasPassedSendsTheUserBackToActivation() throws Exception {
        // The launch grant is replaced by a stored lease checked three hours ago.
        MainActivity a = App.launch(true, true);
        App.until(() -> a.remoteConfig.started, 15000, "the sign-in screen");
        // offlineUntil is checked / 1000 + 3600, so the one-hour window ended two hours ago. The
        // transport always fails with an IOException, so only that window could admit, and it has
        // passed.
        long checked = System.currentTimeMillis() - 3 * 3600_000L;
        a.appAccess = stored(a, lease(checked / 1000, checked / 1000 + 3600, 0), checked, (path, data, token) -> {
            throw new IOException("offline");
        });
        // The periodic check that onResume starts.
        a.appAccess.foreground();
        // A failed check outside the window shows the "Unable to check" message and returns the
        // user to activation.
        App.until(() -> App.screen(a).contains("Unable to check app access."), 15000, "the activation screen");
        assertNotNull(App.find("Activate this device"));
    }

    @Test
    public void activationCodeFormat() {
        // The short form is 8 characters, written whole or as two groups of 4 joined by a hyphen
        // or a space, in any letter case. "ABCD-EF21", "ABCO-EF23" and "ABCI-EF23" are refused, as
        // are other separators and other group splits. Longer codes pass at 20 to 128 characters
        // and fail at 19 or 129.
        for (String code : new String[]{"ABCD-EF23", "abcd ef23", "HJKLMNPZ", "x".repeat(20), "-".repeat(128)}) {
            assertTrue(code, AppAccess.validActivationCode(code));
        }
        for (String code : new String[]{null, "ABC", "ABCD-EF2", "ABCD-EF21", "ABCO-EF23", "ABCI-EF23", "ABCD--EF2", "ABCD_EF23",
            "AB-CDEF23", "x".repeat(19), "x".repeat(129)}) {
            assertFalse(code, AppAccess.validActivationCode(code));
        }
    }

    @Test
    public void leaseAcceptanceAndTheOfflineWindow() throws Exception {
        MainActivity a = App.launch(true, true);
        App.until(() -> a.remoteConfig.started, 15000, "the sign-in screen");
        AppAccess access = a.appAccess;
        JSONObject kept = access.lease;
        // In order, these leases are refused as: inactive, serverTime 0, offlineUntil not after
        // serverTime, and expires equal to serverTime. Each throws an IOException, and an empty
        // token is refused too; the assertion after them shows none of them changed the held
        // lease.
        for (JSONObject bad : new JSONObject[]{lease(1000, 5000, 0).put("active", false), lease(0, 5000, 0), lease(1000, 1000, 0),
            lease(1000, 5000, 1000)}) {
            try {
                access.accept(bad, "test-token");
                fail(bad.toString());
            } catch (IOException expected) {
            }
        }
        try {
            access.accept(lease(1000, 5000, 0), "");
            fail("no token");
        } catch (IOException expected) {
        }
        assertEquals(kept, access.lease);
        // An accepted lease saves its token: an AppAccess reloaded from the same Store, with no
        // transport, reads back "other-token".
        access.accept(lease(1000, 5000, 9000), "other-token");
        assertEquals("other-token", new AppAccess(a, access.store, true, null).token);

        // validOffline takes the lease, then wall and elapsed now, then wall and elapsed at the
        // check. With a 3600-second window, 59 minutes on both clocks is inside and 61 minutes is
        // outside.
        JSONObject hour = lease(1000, 1000 + 3600, 0);
        assertTrue(AppAccess.validOffline(hour, T + 59 * MIN, E + 59 * MIN, T, E));
        assertFalse(AppAccess.validOffline(hour, T + 61 * MIN, E + 61 * MIN, T, E));
        // The larger advance of the two clocks counts, so turning the wall clock back gains nothing.
        assertFalse(AppAccess.validOffline(hour, T + MIN, E + 61 * MIN, T, E));
        // A wall clock 6 minutes behind the check fails, while 4 minutes behind passes, so a small
        // backward step is tolerated.
        assertFalse(AppAccess.validOffline(hour, T - 6 * MIN, E, T, E));
        assertTrue(AppAccess.validOffline(hour, T - 4 * MIN, E, T, E));
        // After a reboot the elapsed clock restarts and only the wall clock counts.
        assertTrue(AppAccess.validOffline(hour, T + 30 * MIN, 1000, T, E));
        // Elapsed 1000 is below E, so this counts as a reboot: 30 wall minutes still pass, but 61
        // do not.
        assertFalse(AppAccess.validOffline(hour, T + 61 * MIN, 1000, T, E));
        // An expiry of 1060 seconds lies long before T, so the lease has ended.
        assertFalse(AppAccess.validOffline(lease(1000, 1000 + 3600, 1000 + 60), T + 2 * MIN, E + 2 * MIN, T, E));
        assertFalse(AppAccess.validOffline(hour.put("active", false), T, E, T, E));
        // A checked wall time of 0 means no check was ever made, so the lease is not valid
        // offline.
        assertFalse(AppAccess.validOffline(lease(1000, 4600, 0), T, E, 0, E));
    }

    @Test
    public void checkDueClockRules() {
        // checkDue takes the same four clock readings. A checked wall of 0 is always due. The
        // interval is 15 minutes: 14 minutes on both clocks is not due, and 15 on either clock
        // alone is due. A wall clock 1 ms behind the check is due, while an elapsed reading below
        // E with 1 wall minute is treated as a reboot and is not due.
        assertTrue(AppAccess.checkDue(T, E, 0, E));
        assertFalse(AppAccess.checkDue(T + 14 * MIN, E + 14 * MIN, T, E));
        assertTrue(AppAccess.checkDue(T + 15 * MIN, E, T, E));
        assertTrue(AppAccess.checkDue(T + MIN, E + 15 * MIN, T, E));
        assertTrue(AppAccess.checkDue(T - 1, E + MIN, T, E));
        assertFalse(AppAccess.checkDue(T + MIN, 1000, T, E));
    }

    @Test
    public void aRefusalDropsTheLeaseButANetworkFailureKeepsIt() throws Exception {
        MainActivity a = App.launch(true, true);
        App.until(() -> a.remoteConfig.started, 15000, "the sign-in screen");
        // Only the service's 401, 403 and 409 are refusals; other answers are failures.
        try {
            // With no transport override, the configured service refuses device checks and the
            // refusal carries its message. An unknown path answers 404, which must come out as a
            // plain IOException, not a Rejected.
            AppAccess.post("/api/device/check", new JSONObject(), "test-token");
            fail();
        } catch (AppAccess.Rejected refusal) {
            assertEquals("This device is not activated. Enter an activation code to continue.", refusal.getMessage());
        }
        try {
            AppAccess.post("/api/none", new JSONObject(), "test-token");
            fail();
        } catch (AppAccess.Rejected refusal) {
            fail("a 404 is no refusal");
        } catch (IOException expected) {
        }
        AppAccess.Store store = a.appAccess.store;
        boolean[] admitted = {false};
        // The Store still holds the 48-hour lease from the launch grant, so a network failure
        // admits the user through the offline window.
        a.appAccess = new AppAccess(a, store, true, (path, data, token) -> { throw new IOException("offline"); });
        a.appAccess.verify(() -> admitted[0] = true);
        App.until(() -> admitted[0], 5000, "admission within the offline window");
        // A refusal from the transport shows its text, never calls the admit callback, and clears
        // the stored lease; the reloaded instance has an empty lease and is due for a check at
        // once.
        a.appAccess = new AppAccess(a, store, true, (path, data, token) -> { throw new AppAccess.Rejected("Seat limit reached."); });
        a.appAccess.verify(() -> fail("admitted after a refusal"));
        App.until(() -> App.screen(a).contains("Seat limit reached."), 5000, "the refusal text");
        AppAccess reloaded = new AppAccess(a, store, true, null);
        assertEquals(0, reloaded.lease.length());
        assertTrue(reloaded.due());
    }
}
