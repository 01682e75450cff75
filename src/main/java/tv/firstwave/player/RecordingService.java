/*
 * Records a stream URL to a file on the device for a bounded time, as a foreground service.
 * onStartCommand checks the start intent, claims a new recording id in the static active field,
 * posts a timed cancel on the main handler and starts a worker thread that runs record. record
 * saves metadata and checks access and free space, then download follows redirects and copies the
 * body through RecordingTransfer while polling canceled and a cached access check. When the worker
 * ends it saves a final status and reports it to the schedule. On the main thread it then clears
 * the shared state and either starts the one queued intent or stops the service.
 */
package tv.firstwave.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordingService extends Service {
  static final String START = "record.start";
  static final String STOP = "record.stop";
  /**
   * Empty means idle; otherwise it holds the current recording's UUID, which isActive and running
   * read from any thread.
   */
  static volatile String active = "";
  static volatile long startedAt;
  /**
   * Wall-clock end of the current recording, reset to 0 when it finishes; the queuing check in
   * onStartCommand only queues while it is above 0.
   */
  static volatile long endsAt;
  final Handler handler = new Handler(Looper.getMainLooper());
  PowerManager.WakeLock wake;
  Thread worker;
  volatile HttpURLConnection connection;
  volatile boolean canceled;
  volatile boolean destroyed;
  /**
   * accessDenied and nextAccessCheck cache the last accessAllowed result until an elapsedRealtime
   * deadline, so the transfer's frequent polling stays cheap.
   */
  boolean accessDenied;
  long nextAccessCheck;
  String recordingOwner = "";
  /**
   * Holds at most one scheduled start waiting for the current recording; the worker's cleanup
   * replays it, or onDestroy marks it Missed.
   */
  Intent queued;

  static boolean isActive(String id) { return !id.isEmpty() && id.equals(active); }
  static boolean running() { return !active.isEmpty(); }

  /**
   * Sets the flag that download and the transfer control poll, then disconnects any live
   * connection on its own thread so a blocked read ends now instead of at the read timeout, and
   * the caller, often the main thread, does not wait on it.
   */
  void cancel() {
    canceled = true;
    HttpURLConnection current = connection;
    if (current != null) new Thread(current::disconnect, "record-stop").start();
  }

  @SuppressWarnings("deprecation")
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    if (STOP.equals(intent.getAction())) {
      cancel();
      // When a worker exists, its finally block stops the service after saving the final status.
      if (worker == null) stopSelf();
      return START_NOT_STICKY;
    }
    if (!START.equals(intent.getAction())) return START_NOT_STICKY;
    if (running()) {
      // A scheduled recording may wait for the current one if that ends within 10 seconds.
      if (intent.hasExtra("schedule") && queued == null && endsAt > 0 && endsAt - System.currentTimeMillis() <= 10_000) {
        queued = intent;
        return START_NOT_STICKY;
      }
      scheduleStatus(intent, "Missed", "Another recording was already running.");
      return START_NOT_STICKY;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        "recordings", "Recordings", NotificationManager.IMPORTANCE_LOW));
    PendingIntent stop = PendingIntent.getService(this, 0,
        new Intent(this, RecordingService.class).setAction(STOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, "recordings")
        .setSmallIcon(android.R.drawable.presence_video_online)
        .setContentTitle("Sidekick Player recording")
        .setContentText("A channel is being saved on this device")
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Stop recording", stop).build())
        .build();
    try {
      // Foreground must start before the long work begins; if the system refuses, the schedule is
      // marked Missed and nothing is recorded.
      startForeground(32, notification);
    } catch (Exception error) {
      scheduleStatus(intent, "Missed", "The device did not allow recording to start.");
      stopSelf(); return START_NOT_STICKY;
    }
    int minutes = intent.getIntExtra("minutes", 0);
    String sourceUrl = intent.getStringExtra("url");
    // Duration must be 1 to 180 minutes and the URL must pass GuideSourceStore.valid; otherwise
    // foreground is dropped and the service stops.
    if (minutes < 1 || minutes > 180 || sourceUrl == null || !GuideSourceStore.valid(sourceUrl)) {
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A scheduleEnd extra overrides the end derived from minutes, e.g. 30 minutes gives now plus
    // 1,800,000 ms; an end already past is reported Missed.
    long fallbackEnd = System.currentTimeMillis() + minutes * 60_000L;
    long scheduledEnd = intent.getLongExtra("scheduleEnd", fallbackEnd);
    if (scheduledEnd <= System.currentTimeMillis()) {
      scheduleStatus(intent, "Missed", "The recording window has ended.");
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    endsAt = scheduledEnd;
    canceled = false;
    destroyed = false;
    accessDenied = false;
    nextAccessCheck = 0;
    // active is set before the worker starts so running() rejects other starts at once, and the
    // worker gets this id for its file and metadata.
    String id = active = UUID.randomUUID().toString();
    startedAt = System.currentTimeMillis();
    try {
      wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "FirstWave:Recording");
      // The timeout is the duration plus one minute, e.g. 30 minutes gives 1,860,000 ms, so the
      // lock lapses even if it is never released.
      wake.acquire((minutes * 60L + 60L) * 1000L);
    } catch (Exception ignored) { }
    recordingOwner = intent.getStringExtra("owner");
    scheduleStatus(intent, "Recording", "");
    // Reaching endsAt triggers cancel, which record reports as Finished; Math.max keeps the delay
    // at least 1 ms.
    handler.postDelayed(this::cancel,
        Math.max(1L, endsAt - System.currentTimeMillis()));
    worker = new Thread(() -> record(id, intent, minutes), "firstwave-recording");
    worker.start();
    return START_NOT_STICKY;
  }

  /**
   * Runs on the worker thread. If download returns without a cancel, the stream ended early and
   * the result is Interrupted; a cancel from the timer or a stop gives Finished.
   */
  void record(String id, Intent intent, int minutes) {
    RecordingStore store = new RecordingStore(this);
    JSONObject metadata = new JSONObject();
    String status = "Finished";
    String failure = "";
    try {
      metadata.put("id", id).put("owner", intent.getStringExtra("owner"))
          .put("name", intent.getStringExtra("name"))
          .put("channel", intent.getStringExtra("channel"))
          .put("group", intent.getStringExtra("group"))
          .put("locked", intent.getBooleanExtra("locked", false))
          .put("started", System.currentTimeMillis()).put("minutes", minutes)
          .put("status", "Recording");
      store.save(metadata);
      // Access is checked before any data is written; a denial seen later during the copy sets
      // accessDenied and also ends as Blocked.
      if (!recordingAccessAllowed()) throw new GeneralSecurityException();
      if (store.directory.getUsableSpace() < RecordingTransfer.RESERVE)
        throw new RecordingTransfer.SpaceException();
      download(intent.getStringExtra("url"), intent.getStringExtra("agent"), store.file(id));
      if (accessDenied) throw new GeneralSecurityException();
      if (canceled) status = "Finished";
      else {
        status = "Interrupted";
        failure = "The provider ended the stream before the selected duration.";
      }
    } catch (GeneralSecurityException rejected) {
      status = "Blocked";
      failure = "App access or the managed DNS policy does not allow this recording. Open the app to check your service.";
    } catch (RecordingTransfer.FormatException unsupported) {
      status = "Unsupported";
      failure = "This stream is not a supported direct MPEG-TS stream. HLS recording is not included yet.";
    } catch (RecordingTransfer.SpaceException stopped) {
      status = "Stopped";
      failure = "Storage is low or the 4 GB recording limit was reached.";
    } catch (Exception ignored) {
      if (canceled) status = "Finished";
      else status = "Interrupted";
      failure = canceled ? "" : "Connection or storage failure. Any captured portion has been kept.";
    } finally {
      // onDestroy sets destroyed and cancels, so a download ended by the system would otherwise
      // look Finished.
      if (destroyed && "Finished".equals(status)) {
        status = "Interrupted";
        failure = "The device stopped the recording service.";
      }
      try {
        File file = store.file(id);
        // An empty file is deleted; a cancel before any data arrived turns Finished into Canceled,
        // while failure statuses keep their label.
        if (file.length() == 0) {
          file.delete();
          if ("Finished".equals(status)) status = "Canceled";
        }
        metadata.put("status", status).put("message", failure)
            .put("ended", System.currentTimeMillis()).put("bytes", file.length());
        store.save(metadata);
      } catch (Exception ignored) { }
      scheduleStatus(intent, status, failure);
      // Cleanup runs on the main thread, in order with onStartCommand and onDestroy, which also
      // read queued and active. Clearing active first lets the replayed intent pass running(), and
      // removing callbacks drops a pending timed cancel.
      handler.post(() -> {
        active = ""; startedAt = 0; endsAt = 0; handler.removeCallbacksAndMessages(null);
        if (wake != null && wake.isHeld()) wake.release();
        Intent next = queued;
        queued = null;
        if (next != null && !destroyed) onStartCommand(next, 0, 0);
        else { stopForeground(true); stopSelf(); }
      });
    }
  }

  void scheduleStatus(Intent intent, String status, String message) {
    if (intent != null && intent.hasExtra("schedule")) {
      new RecordingSchedule(this).setStatus(
          intent.getStringExtra("schedule"), status, message);
    }
  }

  /**
   * The result holds for 30 seconds of elapsedRealtime: a check at 100,000 ms is reused by every
   * call until 130,000 ms.
   */
  boolean recordingAccessAllowed() {
    long elapsed = SystemClock.elapsedRealtime();
    if (elapsed < nextAccessCheck) return !accessDenied;
    nextAccessCheck = elapsed + 30L * 1000L;
    boolean allowed = accessAllowed();
    accessDenied = !allowed;
    return allowed;
  }

  /**
   * Any exception yields false. For installs that need activation, a stored token is required, and
   * the lease is refreshed when AppAccess.checkDue says so before validOffline judges it.
   */
  boolean accessAllowed() {
    try {
      JSONObject config = new JSONObject(getSharedPreferences("viewer", MODE_PRIVATE)
          .getString("config", "{}"));
      JSONArray recordingAccounts = recordingAccounts();
      boolean managedOwner = managedRecordingAllowed(recordingAccounts, recordingOwner);
      if (recordingOwner == null || recordingOwner.isEmpty() || managedOwner) return false;
      if ((managedOwner || !config.optBoolean("standaloneEnabled")) &&
          !AppAccess.requiresActivation(config, !"https://portal.example/app".isEmpty()))
        return true;
      AppAccess.Store store = accessStore();
      JSONObject state = store.load();
      String token = state.optString("token");
      if (token.isEmpty()) return false;
      if (AppAccess.checkDue(System.currentTimeMillis(), SystemClock.elapsedRealtime(),
          state.optLong("checkedWall"), state.optLong("checkedElapsed"))) {
        try {
          JSONObject lease = AppAccess.post("/api/device/check",
              new JSONObject().put("version", "1.0.7-preview"), token);
          state.put("lease", lease).put("checkedWall", System.currentTimeMillis())
              .put("checkedElapsed", SystemClock.elapsedRealtime());
          store.save(state);
        } catch (AppAccess.Rejected rejection) {
          store.deny();
          return false;
        } catch (Exception ignored) { }
      }
      JSONObject lease = state.optJSONObject("lease");
      return lease != null && AppAccess.validOffline(lease, System.currentTimeMillis(),
          SystemClock.elapsedRealtime(), state.optLong("checkedWall"),
          state.optLong("checkedElapsed"));
    } catch (Exception ignored) { return false; }
  }

  JSONArray recordingAccounts() throws Exception {
    return new PlaylistStore(getSharedPreferences("playlist_accounts", MODE_PRIVATE),
        new CredentialStore.DeviceCryptography()).accounts();
  }

  AppAccess.Store accessStore() {
    return new AppAccess.Store(getSharedPreferences("app_access", MODE_PRIVATE),
        new CredentialStore.DeviceCryptography());
  }

  /**
   * Returns false for an empty owner or when the owner equals the hash of "playlist:" plus any
   * stored account id, and true otherwise.
   */
  static boolean managedRecordingAllowed(JSONArray accounts, String owner) throws Exception {
    if (owner == null || owner.isEmpty()) return false;
    for (int i = 0; i < accounts.length(); i++) {
      if (M3uPlaylist.hash("playlist:" + accounts.getJSONObject(i).getString("id"))
          .equals(owner)) return false;
    }
    return true;
  }

  void download(String source, String agent, File file) throws Exception {
    String next = source;
    // At most six requests; if none returns 200 before the limit, or the loop exits on cancel, the
    // call fails unless canceled.
    for (int redirect = 0; redirect < 6 && !canceled; redirect++) {
      if (!GuideSourceStore.valid(next)) throw new IOException();
      connection = (HttpURLConnection) new URL(next).openConnection();
      connection.setConnectTimeout(12_000);
      connection.setReadTimeout(15_000);
      // Redirects are followed by hand so each target passes GuideSourceStore.valid again before
      // it is fetched.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", PlayerUserAgent.normalize(agent));
      try {
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP ||
            code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new IOException();
          // A relative Location is resolved against the URL just requested, so a path-only
          // redirect keeps the scheme and host.
          next = new URI(next).resolve(location).toString();
          continue;
        }
        if (code != HttpURLConnection.HTTP_OK) throw new IOException();
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(file)) {
          // The copy stops once stopped() turns true; freeBytes reads space on the recording
          // directory so the transfer can stop before storage runs out.
          RecordingTransfer.copy(input, output, new RecordingTransfer.Control() {
            @Override public boolean stopped() {
              return canceled || !recordingAccessAllowed();
            }
            @Override public long freeBytes() {
              return file.getParentFile().getUsableSpace();
            }
          });
        }
        // One copy ends the download whether it stopped or the stream closed; record tells the
        // cases apart through canceled.
        return;
      } finally {
        connection.disconnect();
        // Clearing the field keeps a later cancel from disconnecting a connection that is already
        // closed.
        connection = null;
      }
    }
    if (!canceled) throw new IOException();
  }

  @Override
  public void onDestroy() {
    // destroyed is set before cancel so the worker reports Interrupted and its cleanup does not
    // replay a queued intent; that intent is marked Missed here instead.
    destroyed = true;
    Intent next = queued; queued = null;
    scheduleStatus(next, "Missed", "The device stopped the recording service.");
    cancel(); handler.removeCallbacksAndMessages(null);
    if (wake != null && wake.isHeld()) wake.release();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
