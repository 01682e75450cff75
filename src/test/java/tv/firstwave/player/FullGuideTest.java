/*
 * Tests the full XMLTV guide on the TV layout. signIn connects an account through the screens a
 * user sees and waits until no guide update runs or waits. Tests then read rows in a.fullEpg.db,
 * the saved preferences, and the texts on the EPG settings pages. The small helpers act only on
 * the top-most window, searched breadth-first, so a settings dialog is driven rather than the
 * screen beneath it. Time parsing, import and source rules are also checked directly through
 * FullEpg.time, importXml and GuideSourceStore.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The full XMLTV guide, its sources and the EPG settings pages, on TV. */
@RunWith(RobolectricTestRunner.class)
public class FullGuideTest {
    /**
     * The playlist address carries the account in its query and asks for the m3u_plus type.
     */
    static final String M3U = App.PROVIDER + "/get.php?username=alice&password=wonderland&type=m3u_plus";

    /** Connects the stand-in account the way a new user does, and waits for the Live TV guide and the full guide. */
    static MainActivity signIn(boolean m3u) {
        // Launches on TV with the granted lease. With m3u it switches to the playlist form;
        // otherwise it fills server, username and password. It waits for at least one channel and
        // then for the guide update to finish.
        MainActivity a = App.launch(true, true);
        App.until(() -> App.find("Add your own provider") != null, 15000, "the sign-in screen");
        App.click("Add your own provider");
        if (m3u) { press("M3U playlist URL"); field("Playlist address (http or https)", M3U); }
        else { field("Server, e.g. http://provider.example:8080", App.PROVIDER); field("Username", "alice"); field("Password", "wonderland"); }
        press("Connect");
        App.until(() -> a.guide != null && !a.guide.channels.isEmpty(), 15000, "the Live TV guide");
        settled(a);
        return a;
    }

    /** Waits until no guide update runs or waits to run. */
    static void settled(MainActivity a) { App.until(() -> !a.fullEpg.busy && !a.fullEpg.refreshQueued, 20000, "the guide update"); }

    /** The first visible view in the top-most window that matches. */
    static View top(Predicate<View> match) {
        // The search is breadth-first from the last root, skipping hidden views with their
        // subtrees, so the shallowest match wins. When nothing matches it fails with every
        // window's text.
        ArrayDeque<View> queue = new ArrayDeque<>(); queue.add(App.roots().get(App.roots().size() - 1));
        while (!queue.isEmpty()) {
            View v = queue.poll(); if (v.getVisibility() != View.VISIBLE) continue;
            if (match.test(v)) return v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) queue.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("not on screen:\n" + App.everything());
    }

    /**
     * Fields are matched by an exact hint only; unlike App.type, their text is not compared.
     */
    static void field(String hint, String value) { ((EditText) top(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())))).setText(value); }

    /** Clicks a button or settings row of the top-most window by its text (a row's first line). */
    static void press(String text) {
        // A view matches when its text equals the label, or when the label is its first line:
        // "EPG" matches "EPG\nGuide status: ..." but not "EPG sources", since that needs "EPG\n".
        View v = top(x -> x instanceof TextView && (((TextView) x).getText().toString().equals(text) || ((TextView) x).getText().toString().startsWith(text + "\n")));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // After the click, 50 ms of real time pass so background work it starts can progress.
        v.performClick(); App.settle(50);
    }

    /** Picks an item of the top-most list dialog. */
    static void choose(String text) {
        // Items are compared through String.valueOf. getChildAt(i) is the on-screen child, which
        // equals position i only while the list shows its first item, as these short dialogs do.
        ListView list = (ListView) top(v -> v instanceof ListView);
        for (int i = 0; i < list.getCount(); i++) if (text.equals(String.valueOf(list.getItemAtPosition(i)))) { list.performItemClick(list.getChildAt(i), i, i); App.settle(50); return; }
        throw new AssertionError("no item " + text + " in:\n" + App.everything());
    }

    /**
     * Opens the settings, lets them show, then opens the EPG row.
     */
    static void epgPage(MainActivity a) { a.settings(); App.settle(50); press("EPG"); }

    static int rows(MainActivity a, String account) {
        // Counts stored programmes for one account scope; try-with-resources closes the cursor.
        try (Cursor c = a.fullEpg.db.rawQuery("SELECT COUNT(*) FROM programs WHERE account=?", new String[]{account})) { c.moveToFirst(); return c.getInt(0); }
    }

    static String xmltv(long start, long stop, String title) {
        // The format writes XMLTV times with a +0200 offset, so an import must apply the offset to
        // get back the same instant. The format has no milliseconds, so stored starts are
        // truncated to whole seconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US); f.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
        return "<programme channel=\"firstnews.uk\" start=\"" + f.format(new Date(start)) + "\" stop=\"" + f.format(new Date(stop)) + "\"><title>" + title + "</title><desc>About it</desc></programme>";
    }

    /**
     * Last successful update time for the current scope, or 0 when there has been none.
     */
    static long updated(MainActivity a) { return a.prefs.getLong("xmltvUpdated:" + a.fullEpg.account(), 0); }

    /** Lets a second pass on the main looper, so the settings page refreshes its guide status. */
    static void second() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    /** The first listing the Live TV guide shows for its first channel. */
    static String shown(MainActivity a) { List<GuideProgram> listings = a.guide.programs(a.guide.channels.get(0)); return listings == null || listings.isEmpty() ? "" : listings.get(0).title; }

    /**
     * Wraps a string as a UTF-8 stream for importXml.
     */
    static ByteArrayInputStream in(String body) { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }

    @Test
    public void connectingDownloadsTheProviderGuide() {
        MainActivity a = signIn(false);
        String account = a.fullEpg.account();
        // The account scope is the provider address, a colon, and the username.
        assertEquals(App.PROVIDER + ":alice", account);
        epgPage(a);
        // The stand-in answers the app's Accept-Encoding with a gzip body.
        Matcher status = Pattern.compile("Guide status: Updated · 7 channels · (\\d+) listings").matcher(App.everything());
        // The pattern pulls the listing count from the status text, and the database must hold at
        // least that many rows for the account.
        assertTrue(App.everything(), status.find());
        int listings = Integer.parseInt(status.group(1));
        assertTrue(listings > 0 && rows(a, account) >= listings);
        // The programme may be any of three titles, and its description must not be empty.
        GuideProgram first = a.fullEpg.read("firstnews.uk").get(0);
        assertTrue(first.title.matches("Morning Headlines|Business Update|Weather Watch") && !first.description.isEmpty());
    }

    @Test
    public void aCustomSourceReplacesTheProviderGuideUntilUndone() throws Exception {
        MainActivity a = signIn(false);
        long now = System.currentTimeMillis();
        // One programme runs from an hour before now to an hour after, for the channel the guide
        // reads below.
        byte[] guide = ("<?xml version=\"1.0\"?><tv>" + xmltv(now - 3_600_000L, now + 3_600_000L, "Custom Show") + "</tv>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the address is typed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/guide.xml", x -> { x.sendResponseHeaders(200, guide.length); x.getResponseBody().write(guide); x.close(); });
        server.start();
        try {
            epgPage(a); press("EPG sources"); press("Add custom XMLTV source");
            // An ftp address is refused with a toast and nothing is saved; the http address on the
            // real port is then saved and updated.
            field("https://example.com/guide.xml", "ftp://127.0.0.1/guide.xml"); press("Save and update");
            assertEquals("Enter a valid HTTP or HTTPS guide address", ShadowToast.getTextOfLatestToast());
            field("https://example.com/guide.xml", "http://127.0.0.1:" + server.getAddress().getPort() + "/guide.xml"); press("Save and update");
            // second() lets the settings page refresh its status after the update ends.
            settled(a); second();
            // A custom source gets its own scope after "|xmltv:", so its rows stay apart from the
            // provider's.
            assertTrue(a.fullEpg.account().startsWith(App.PROVIDER + ":alice|xmltv:"));
            assertEquals("Custom Show", a.fullEpg.read("firstnews.uk").get(0).title);
            App.until(() -> shown(a).equals("Custom Show"), 10000, "the custom listings in the guide");
            String page = App.everything();
            assertTrue(page, page.contains("Using custom guide from 127.0.0.1/guide.xml") && page.contains("Updated · 1 channels · 1 listings"));
            // Undoing asks for a confirmation. The scope returns to the plain account, and the
            // guide shows provider listings again.
            press("Use provider guide"); press("Use provider"); settled(a);
            assertEquals(App.PROVIDER + ":alice", a.fullEpg.account());
            App.until(() -> !shown(a).isEmpty() && !shown(a).equals("Custom Show"), 10000, "the provider listings in the guide");
            assertTrue(App.everything().contains("Using the provider’s built-in guide."));
        } finally { server.stop(0); }
    }

    @Test
    public void anM3uPlaylistOffersTheGuideNamedInItsHeader() {
        MainActivity a = signIn(true);
        // Before a source is chosen, an M3U account only gets this hint as its summary.
        assertEquals("Add an XMLTV source for this M3U playlist", a.fullEpg.summary());
        // The playlist header names one guide. Picking it makes it the custom source, shown
        // without its query.
        epgPage(a); press("EPG sources"); press("Guides found in playlist · 1");
        choose("Guide 1 · 127.0.0.1/xmltv.php"); settled(a);
        assertTrue(App.everything().contains("Using custom guide from 127.0.0.1/xmltv.php"));
        assertTrue(a.fullEpg.summary().startsWith("Updated · 7 channels"));
        assertFalse(a.fullEpg.read("firstnews.uk").isEmpty());
    }

    @Test
    public void epgSettingsSetPastDaysDescriptionsIntervalAndUpdateOrClear() {
        MainActivity a = signIn(false);
        String account = a.fullEpg.account();
        epgPage(a);
        long before = updated(a);
        // The default is 7 days. Choosing 1 re-imports at once, so the update time grows.
        press("Past days to keep EPG"); choose("1"); settled(a);
        assertEquals(1, a.prefs.getInt("epgPastDays", 7));
        assertTrue(updated(a) > before);
        // Turning descriptions off re-imports with empty descriptions.
        press("Store program descriptions"); settled(a);
        assertEquals("", a.fullEpg.read("firstnews.uk").get(0).description);
        // Two hours on, a guide is still fresh for the 24-hour interval but due for a 1-hour one.
        a.prefs.edit().putLong("xmltvUpdated:" + account, System.currentTimeMillis() - 7_200_000L).putLong("xmltvAttempt:" + account, 0).putLong("epgInvalidated", 0).apply();
        // The last update is set two hours back, and the attempt and invalidation marks are
        // cleared, so only the interval decides. At 24 hours no update starts, and after switching
        // to 1 hour one does.
        a.fullEpg.update(false);
        assertFalse(a.fullEpg.busy);
        press("Update interval"); choose("1 hour");
        assertEquals(1, a.prefs.getInt("epgHours", 24));
        a.fullEpg.update(false);
        assertTrue(a.fullEpg.busy); settled(a);
        // Clearing deletes the account's rows and changes the status; Update EPG refills them.
        press("Clear EPG"); App.until(() -> rows(a, account) == 0, 5000, "the cleared guide");
        assertTrue(App.everything().contains("Guide status: Guide cleared"));
        press("Update EPG"); settled(a);
        assertTrue(a.fullEpg.summary(), a.fullEpg.summary().startsWith("Updated · 7 channels"));
    }

    @Test
    public void xmltvImportRules() throws Exception {
        MainActivity a = App.launch(true, true);
        // day is 86,400,000 ms.
        FullEpg epg = a.fullEpg; String account = "rules"; long now = System.currentTimeMillis(), day = 86_400_000L;
        // Times: an offset moves the instant, none means UTC, anything unreadable is 0.
        assertEquals(1_797_386_400_000L, FullEpg.time("20261216020000 +0000"));
        // An offset of +0100 gives an instant 3,600,000 ms earlier: 1_797_386_400_000 - 3_600_000
        // = 1_797_382_800_000.
        assertEquals(1_797_382_800_000L, FullEpg.time("20261216020000 +0100"));
        assertEquals(1_797_386_400_000L, FullEpg.time("20261216020000"));
        assertEquals(0L, FullEpg.time("16/12/2026"));
        assertEquals(0L, FullEpg.time(null));
        // Old ends ten days ago, and current starts now. Its title uses &amp;, which is stored
        // decoded as "Fish & Chips".
        String old = xmltv(now - 10 * day, now - 10 * day + 3_600_000L, "Old"), current = xmltv(now, now + 3_600_000L, "Fish &amp; Chips");
        String doc = "<?xml version=\"1.0\"?><!DOCTYPE tv SYSTEM \"xmltv.dtd\"><tv>" + old + current + "</tv>";
        // The arguments are the stream, scope, past days, whether to store descriptions, and
        // revision. Keeping 14 days stores both programmes.
        assertEquals(2, epg.importXml(in(doc), account, 14, true, epg.revision));
        // Past days prune what is older, in the same import.
        assertEquals(1, epg.importXml(in(doc), account, 7, false, epg.revision));
        // The second import stored no descriptions, and the start keeps only whole seconds, now /
        // 1000 * 1000.
        assertEquals(1, rows(a, account));
        try (Cursor c = epg.db.rawQuery("SELECT title, description, start FROM programs WHERE account=?", new String[]{account})) {
            c.moveToFirst(); assertEquals("Fish & Chips", c.getString(0)); assertEquals("", c.getString(1)); assertEquals(now / 1000 * 1000, c.getLong(2));
        }
        // Unsafe declarations and entities, other documents and truncated files fail and keep what was stored.
        String[][] refused = {
            {"<!DOCTYPE tv [<!ENTITY x \"y\">]><tv>" + current + "</tv>", "Unsupported XML guide declaration"},
            {"<tv>" + current.replace("Fish &amp; Chips", "&x;") + "</tv>", null},
            {"<rss>" + current + "</rss>", "Not XMLTV"},
            {"<tv>" + xmltv(now + 3_600_000L, now + 7_200_000L, "Later"), null},
            {"<tv></tv>", "No usable listings"}};
        // A null expected message checks only that the import fails. After every failure the
        // account still holds its single row, so a failed import leaves earlier rows in place.
        for (String[] bad : refused) {
            try { epg.importXml(in(bad[0]), account, 7, true, epg.revision); fail(bad[0]); }
            catch (Exception e) { if (bad[1] != null) assertEquals(bad[1], e.getMessage()); }
            assertEquals(1, rows(a, account));
        }
        // A newer revision (source change, pause, clear) cancels an import.
        try { epg.importXml(in(doc), account, 7, true, epg.revision - 1); fail(); } catch (Exception e) { assertEquals("Canceled", e.getMessage()); }
    }

    @Test
    public void guideSourceRules() throws Exception {
        MainActivity a = App.launch(true, true);
        // The scheme may be http or https in any letter case, and a host is required. An empty
        // address, a missing scheme, ftp, an empty host, and a host with a space all fail.
        assertTrue(GuideSourceStore.valid("http://guide.example/x.xml") && GuideSourceStore.valid("HTTPS://guide.example/x.xml.gz"));
        for (String bad : new String[]{"", "guide.example/x.xml", "ftp://guide.example/x.xml", "http:///x.xml", "http://bad host/"}) assertFalse(bad, GuideSourceStore.valid(bad));
        // The shown address leaves out the query, which often holds the password.
        assertEquals("guide.example/xmltv.php", GuideSourceStore.display("http://guide.example:8080/xmltv.php?username=u&password=secret"));
        // Each custom source has its own scope; none means the account itself.
        assertEquals("host:user", GuideSourceStore.scope("host:user", ""));
        // Different source addresses under the same account give different scopes.
        String one = GuideSourceStore.scope("host:user", "http://a.example/g.xml");
        assertTrue(one.startsWith("host:user|xmltv:") && !one.equals(GuideSourceStore.scope("host:user", "http://b.example/g.xml")));
        // Sources are kept per account, not in plain text, and follow an account copy.
        a.guideSources.set("host:user", "http://a.example/g.xml?password=secret");
        // The stored preferences never contain the password from the source address.
        assertFalse(a.getSharedPreferences("guide_sources", Context.MODE_PRIVATE).getAll().toString().contains("secret"));
        assertEquals("", a.guideSources.get("host:other"));
        // Copying moves the source to the new account unchanged, and setting an empty source
        // clears it.
        a.guideSources.copy("host:user", "host2:user");
        assertEquals("http://a.example/g.xml?password=secret", a.guideSources.get("host2:user"));
        a.guideSources.set("host:user", "");
        assertEquals("", a.guideSources.get("host:user"));
    }
}
