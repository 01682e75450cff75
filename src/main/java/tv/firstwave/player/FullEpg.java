/*
 * Keeps an XMLTV programme guide per account scope in a local SQLite table and refreshes it on one
 * background thread. A main-thread timer calls update every minute while the activity is in the
 * foreground. update uses preferences to decide whether a refresh is due. It then waits for the
 * library-prepared guide, or downloads the XMLTV feed and streams it through importXml inside one
 * transaction. A revision counter, bumped by background, sourceChanged, clear and close, cancels
 * in-flight work, because valid compares it with the value captured at start. read and search
 * query the cached rows for the current scope, and summary combines the per-scope status with
 * saved preferences.
 */
package tv.firstwave.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** SQLite-backed XMLTV guide cache. */
final class FullEpg {
    final MainActivity activity;
    final SQLiteDatabase db;
    /**
     * A single thread runs downloads, clear's delete and close's database close in submission
     * order, so they never overlap.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy is true while a refresh runs. refreshQueued records a forced update requested
     * meanwhile, which is replayed when the refresh finishes.
     */
    volatile boolean busy, closed, refreshQueued;
    /**
     * Each increment makes valid fail for work that captured the old value.
     */
    volatile int revision;
    /**
     * status is shown only while statusScope matches the current account scope.
     */
    volatile String status = "Not updated yet", statusScope = "";
    final Handler timer = new Handler(Looper.getMainLooper());
    final Runnable scheduled = new Runnable() { public void run() {
        // The chain reposts itself only while open and foregrounded. Once either check fails it
        // stops until foreground posts it again.
        if (!closed && activity.foreground) { update(false); timer.postDelayed(this, 60_000L); }
    }};

    FullEpg(MainActivity activity) { this.activity = activity;
        db = activity.openOrCreateDatabase("full-guide.db", Context.MODE_PRIVATE, null);
        db.enableWriteAheadLogging();
        // The key (account,channel,start) makes a re-imported programme replace its earlier row.
        // Write-ahead logging lets UI-thread reads proceed during the worker's import transaction.
        db.execSQL("CREATE TABLE IF NOT EXISTS programs ("
                + "account TEXT, channel TEXT, start INTEGER, stop INTEGER, title TEXT, description TEXT, "
                + "PRIMARY KEY(account,channel,start))");
    }
    /**
     * Removing before posting keeps repeated calls from starting parallel timer chains.
     */
    void foreground() { timer.removeCallbacks(scheduled); timer.post(scheduled); }
    void background() { timer.removeCallbacks(scheduled); refreshQueued = false; revision++;
        // Clearing the attempt stamp of an interrupted refresh lets it restart on return instead
        // of waiting out the five-minute throttle.
        if (busy) { String a=account(); activity.prefs.edit().remove("xmltvAttempt:"+a).apply(); report(a,"Update paused · Resumes when Sidekick is open"); }}
    boolean valid(int expected, String account) { return !closed && expected == revision && account.equals(account()) && XtreamOptions.enabled(activity, "TV"); }
    /**
     * Messages for another scope are dropped, so a late worker cannot overwrite the status of a
     * different account.
     */
    void report(String account, String value) { if (account.equals(account())) { statusScope=account; status=value; } }
    String summary() { String a = account(); long u = activity.prefs.getLong("xmltvUpdated:"+a, 0);
        // A matching live status wins; otherwise saved data is inferred from the success
        // timestamp.
        String available = statusScope.equals(a) ? status : u > 0 ? "Saved guide available" : "Not updated yet";
        String history = activity.prefs.getString("xmltvSummary:"+a, "");
        // The stored history line is omitted when it repeats the availability line.
        return available + (u > 0 ? "\nLast successful update: " + DateFormat.format("MMM d, h:mm a", u)
                + (history.isEmpty() || history.equals(available) ? "" : "\n" + history) : "");
    }

    void completed(int expected, String account, String value, String origin) { activity.ui(() -> {
        // valid is rechecked on the UI thread, so a cancel between the worker finishing and this
        // post saves nothing. origin "server" or "local" feeds update's skip rule.
        if (valid(expected, account)) { activity.prefs.edit().putLong("xmltvUpdated:"+account, System.currentTimeMillis())
                .putString("xmltvSummary:"+account, value).putString("xmltvOrigin:"+account, origin).apply();
            report(account, value); if (activity.guide != null) activity.guide.invalidateEpg(); } });
    }
    String baseAccount() { return activity.demo ? "demo" : activity.host + ":" + activity.username; }
    /**
     * Failures become "", while sourceAddress lets the same failure propagate so update can report
     * it.
     */
    String customSource() { try { return activity.guideSources.get(baseAccount()); } catch (Exception ignored) { return ""; } }
    /**
     * Including the custom source in the scope keeps rows from different sources apart.
     */
    String account() { return GuideSourceStore.scope(baseAccount(), customSource()); }
    String sourceAddress() throws Exception {
        String custom = activity.guideSources.get(baseAccount()); if (!custom.isEmpty()) return custom;
        // An M3U playlist with no custom source has no address, and update reports that.
        if (activity.isM3u()) return "";
        return activity.host + "/xmltv.php?username=" + activity.enc(activity.username) + "&password=" + activity.enc(activity.password);
    }
    void sourceChanged() { revision++; String account=account();
        // Removing both stamps defeats the freshness and throttle checks. epgInvalidated also
        // marks every scope's older update as stale.
        activity.prefs.edit().remove("xmltvUpdated:"+account).remove("xmltvAttempt:"+account)
                .putLong("epgInvalidated", System.currentTimeMillis()).putBoolean("xmltvEnabled", true).apply();
        report(account, "Guide source changed"); if (activity.guide != null) activity.guide.invalidateEpg(); update(true); }

    static long time(String s) { try { if (s == null) return 0;
        // A value containing a space is parsed with a trailing numeric offset, and one without is
        // read as UTC.
        SimpleDateFormat f = new SimpleDateFormat(s.trim().contains(" ") ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US);
        f.setLenient(false); f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Null, lenient-only or malformed input yields 0, which importXml rejects because it
        // requires start > 0.
        return f.parse(s.trim()).getTime(); } catch (Exception e) { return 0L; } }

    List<GuideProgram> read(String channel) { List<GuideProgram> out = new ArrayList<>();
        if (channel.isEmpty() || closed || !XtreamOptions.enabled(activity, "TV")) return out;
        // With the default 7 days the cutoff is now − 604,800,000 ms, and rows that stopped
        // earlier are skipped.
        long oldest = System.currentTimeMillis() - (activity.prefs.getInt("epgPastDays",7) * 86_400_000L);
        try (Cursor c = db.rawQuery("SELECT start,stop,title,description FROM programs WHERE account=? AND channel=? AND stop>? ORDER BY start LIMIT 2000",
                new String[]{account(), channel, String.valueOf(oldest)})) { while (c.moveToNext()) out.add(new GuideProgram(c.getLong(0), c.getLong(1), c.getString(2),
                activity.prefs.getBoolean("epgDescriptions", true) ? c.getString(3) : "")); }
        return out;
    }

    List<JSONObject> search(String query) { List<JSONObject> out = new ArrayList<>();
        if (closed || query.trim().isEmpty() || !XtreamOptions.enabled(activity, "TV")) return out;
        // instr over lower() gives a case-insensitive substring match on titles of programmes that
        // have not ended. Up to 1000 rows are returned, and a row that fails JSON building is
        // skipped.
        try (Cursor c = db.rawQuery("SELECT channel,start,stop,title,description FROM programs WHERE account=? AND stop>? AND instr(lower(title),lower(?))>0 ORDER BY start LIMIT 1000",
                new String[]{account(), String.valueOf(System.currentTimeMillis()), query.trim()})) { while (c.moveToNext()) try { out.add(new JSONObject().put("channel", c.getString(0))
                .put("start", c.getLong(1)).put("stop", c.getLong(2)).put("title", c.getString(3))
                .put("description", activity.prefs.getBoolean("epgDescriptions", true)?c.getString(4):"")); } catch (JSONException ignored) { } }
        return out;
    }

    void update(boolean force) {
        if (closed || !XtreamOptions.enabled(activity, "TV") || activity.demo || activity.host.isEmpty() || activity.username.isEmpty() || !activity.prefs.getBoolean("xmltvEnabled", true)) return;
        // While busy, a forced request is queued and a non-forced one is dropped.
        if (busy) { if (force) refreshQueued = true; return; }
        String account = account();
        long now=System.currentTimeMillis();
        long updated=activity.prefs.getLong("xmltvUpdated:"+account, 0), invalidated=activity.prefs.getLong("epgInvalidated", 0);
        boolean prepared = activity.prepared != null && activity.prepared.guideActive();
        boolean owned = activity.prefs.getString("xmltvOrigin:"+account, "").equals("server");
        // A non-forced call is skipped when a success exists, is no older than epgInvalidated, is
        // not in the future, and is younger than epgHours (24 h = 86,400,000 ms by default). A
        // server-origin cache without an active prepared guide always refreshes.
        if (!force && (!owned || prepared) && updated > 0 && updated >= invalidated && now >= updated && now-updated < activity.prefs.getInt("epgHours",24)*3_600_000L) return;
        long lastAttempt = activity.prefs.getLong("xmltvAttempt:"+account, 0);
        // Attempts are throttled to one per 300,000 ms, and a future-dated stamp does not
        // throttle.
        if (!force && now >= lastAttempt && now-lastAttempt < 5*60_000L) return;
        final String source;
        try { source = sourceAddress(); } catch (Exception e) { report(account, "Saved guide address could not be opened"); return; }
        if (source.isEmpty()) { report(account, "Add an XMLTV source for this M3U playlist"); return; }
        // The attempt is stamped before work starts, so failed attempts are throttled too.
        busy = true; report(account, "Updating guide…"); activity.prefs.edit().putLong("xmltvAttempt:"+account, now).apply();
        int expected = revision;
        // Preferences are read here on the calling thread and passed into the worker.
        final String userAgent = activity.userAgent(); final int pastDays=activity.prefs.getInt("epgPastDays",7); final boolean descriptions=activity.prefs.getBoolean("epgDescriptions", true);
        worker.execute(() -> {
            try {
                // Prefer the library-prepared guide; fall back to a direct download if it isn't ready in time.
                if (prepared && !force) {
                    try {
                        // The prepared guide is polled every two seconds for up to 30 s. Any
                        // exception other than Preparing falls through to the direct download.
                        long deadline=SystemClock.elapsedRealtime()+30_000L;
                        while (valid(expected, account)) { try {
                            activity.prepared.guide("", System.currentTimeMillis()-3_600_000L, System.currentTimeMillis()+86_400_000L);
                            completed(expected, account, "Full guide available through library preparation", "server"); return;
                        } catch (PreparedBrowse.Preparing ignored) { report(account, "Preparing full guide · Current listings remain available");
                            if (SystemClock.elapsedRealtime()>=deadline) break; Thread.sleep(2_000L); } }
                    } catch (Exception ignored) { }
                }
                if (!valid(expected, account)) return;
                report(account, "Downloading full guide…");
                HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                // Redirects are not followed, so a 3xx response fails as a non-200 code.
                c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", userAgent); c.setRequestProperty("Accept-Encoding", "gzip");
                try { int code = c.getResponseCode(); if (code != 200) throw new GuideFailure("Provider returned HTTP " + code);
                    try (InputStream raw = c.getInputStream(); PushbackInputStream pushback = new PushbackInputStream(raw, 2)) { int first = pushback.read();
                        // Two bytes are peeked and pushed back in reverse order, so the stream
                        // starts again at the first byte.
                        int second = pushback.read(); if (second >= 0) pushback.unread(second);
                        if (first >= 0) pushback.unread(first);
                        // 31,139 is the gzip magic number, so compression is detected from the
                        // body instead of response headers.
                        InputStream in = (first == 31 && second == 139) ? new GZIPInputStream(pushback) : pushback;
                        int count; try (InputStream closing = in) { count = importXml(in, account, pastDays, descriptions, expected); }
                        // Count the distinct channels now stored for this account.
                        try (Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT channel) FROM programs WHERE account=?",
                                new String[]{account})) { int channels=cursor.moveToFirst()?cursor.getInt(0):0;
                        // The channel count covers every row stored for the scope, not only this
                        // import.
                        completed(expected, account, "Updated · " + channels + " channels · " + count + " listings", "local"); }
                    } } finally { c.disconnect(); }
                } catch (Exception e) { if (BuildConfig.VERSION_NAME.endsWith("-preview")) Log.i("SidekickGuide", e instanceof GuideFailure ? e.getMessage() : e.getClass().getSimpleName());
                    // A GuideFailure message is shown as is, and other causes map to fixed texts.
                    // Nothing is reported after a cancel.
                    if (valid(expected, account)) report(account, (e instanceof GuideFailure ? e.getMessage() : e instanceof SocketTimeoutException ? "Guide download timed out" : e instanceof XmlPullParserException ? "Provider guide could not be read" : "Full guide unavailable") + " · Previous listings kept; retrying automatically");
                    }
            finally { busy=false; if(refreshQueued && !closed){refreshQueued=false;activity.ui(()->{ if(activity.foreground)update(true);});}}
        });
    }

    static final class GuideFailure extends IOException { GuideFailure(String message) { super(message); } }
    /**
     * Only "tv", optionally with SYSTEM and a quoted xmltv.dtd, is accepted. The backreference
     * requires matching quotes.
     */
    static boolean safeDeclaration(String value) { return value != null && value.trim().matches("tv(?:\\s+SYSTEM\\s+([\"'])xmltv\\.dtd\\1)?"); }
    /**
     * Only the five predefined entities and numeric character references that the parser resolved
     * to text pass.
     */
    static boolean safeEntity(XmlPullParser parser) { String name=parser.getName(); return parser.getText()!=null && name!=null && name.matches("amp|lt|gt|apos|quot|#[0-9]+|#x[0-9a-fA-F]+"); }

    int importXml(InputStream source, String account, int pastDays, boolean keepDescriptions, int expected) throws Exception {
        InputStream bounded = new FilterInputStream(source) { private long bytes;
            @Override public int read() throws IOException { int b=super.read(); check(b<0?0:1); return b; }
            @Override public int read(byte[] buffer, int off, int len) throws IOException { int n=in.read(buffer, off, len); check(n); return n; }
            // Past 100,000,000 bytes the import aborts. read() counts one per byte, and EOF counts
            // nothing.
            private void check(int n) throws IOException { if (n>0 && (bytes += n) > 100_000_000L) throw new GuideFailure("Guide exceeds import limit"); }
        };
        // With declaration processing off, DOCDECL and entity references surface as tokens from
        // nextToken and are vetted below.
        XmlPullParser p = Xml.newPullParser(); p.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false); p.setInput(bounded, null); long old = System.currentTimeMillis() - pastDays*86_400_000L;
        String id = "", title = "", desc = ""; long start=0, stop=0; int count = 0; boolean sawTv=false, sawTvEnd=false;
        // Any exception rolls back the whole import, so the previous listings stay intact.
        db.beginTransaction(); try {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.nextToken()) {
                // The revision check runs once per token, so cancellation takes effect mid-stream.
                if (expected != revision || closed || !XtreamOptions.enabled(activity, "TV")) throw new IOException("Canceled");
                if ((e == XmlPullParser.DOCDECL && !safeDeclaration(p.getText())) || (e == XmlPullParser.ENTITY_REF && !safeEntity(p))) throw new GuideFailure(e == XmlPullParser.DOCDECL ? "Unsupported XML guide declaration" : "Unsupported XML guide entity");
                // The root element must be tv.
                if (e == XmlPullParser.START_TAG) { String n=p.getName(); if(p.getDepth()==1){if(!"tv".equals(n))throw new GuideFailure("Not XMLTV"); sawTv=true;}
                    // A missing channel attribute leaves id null, and the title and desc branches
                    // then ignore the element.
                    if ("programme".equals(n)) { id=p.getAttributeValue(null,"channel"); start=time(p.getAttributeValue(null,"start")); stop=time(p.getAttributeValue(null,"stop")); title=desc=""; }
                    else if ("title".equals(n) && id!=null && !id.isEmpty()) title = p.nextText();
                    else if ("desc".equals(n) && id!=null && !id.isEmpty()) { desc=p.nextText(); if(!keepDescriptions) desc=""; }
                }
                if (e==XmlPullParser.END_TAG && p.getDepth()==1 && "tv".equals(p.getName())) sawTvEnd=true;
                // A row is stored only with a channel, start > 0, stop > start and stop after the
                // cutoff. The 500,001st listing aborts the import.
                if (e == XmlPullParser.END_TAG && "programme".equals(p.getName())) { if (id!=null&&!id.isEmpty()&&start>0&&stop>start&&stop>old) { if(++count>500_000) throw new GuideFailure("Too many listings");
                    // Resetting id stops title or desc elements outside a programme from being
                    // captured.
                    db.execSQL("INSERT OR REPLACE INTO programs VALUES(?,?,?,?,?,?)", new Object[]{account,id,start,stop,title,desc}); } id=""; }
            }
            // A truncated feed lacking the closing tv tag, or one with no stored listings, rolls
            // back.
            if(!sawTv||!sawTvEnd||count==0)throw new GuideFailure("No usable listings");
            // Rows are pruned only after a complete parse. Older rows that are still current and
            // absent from the new feed remain.
            db.execSQL("DELETE FROM programs WHERE account=? AND stop<=?", new Object[]{account, old});
            db.setTransactionSuccessful(); return count;
        } finally { db.endTransaction(); }
    }

    void clear() { refreshQueued=false; revision++; String a=account();
        activity.prefs.edit().remove("xmltvUpdated:"+a).remove("xmltvAttempt:"+a).remove("xmltvSummary:"+a).remove("xmltvOrigin:"+a).apply();
        // The revision bump makes a running import throw and roll back, and the queued delete runs
        // after it on the same thread.
        report(a, "Guide cleared"); worker.execute(() -> db.delete("programs", "account=?", new String[]{a})); }
    /**
     * The close is queued behind current work, and shutdown still lets queued tasks run.
     */
    void close() { timer.removeCallbacks(scheduled); closed = true; revision++; worker.execute(db::close); worker.shutdown(); }
}
