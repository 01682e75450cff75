/*
 * Loads poster and logo bitmaps off the UI thread and caches them by size and URL in a Store
 * shared between ArtworkCache instances. request() registers the caller's callback, then either
 * joins an in-flight download for the same key or starts one on the store's three-thread pool. The
 * worker fetches the bytes, decodes a downsampled bitmap and posts finished() to the main looper.
 * finished() records the bitmap or a failure time, then wakes every instance waiting on that key.
 * close() only silences one instance, so a download it started still fills the store for the
 * others.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Poster and logo loader. Bitmaps, failures and downloads in flight live in the shared Store, so
 * every screen sees what another one (or the warm-up) already fetched. All state is touched on the
 * UI thread only; workers just fetch and decode.
 */
final class ArtworkCache {
    /** Size used by get(url) and request(url, done): the prepared service's poster bucket. */
    static final int WIDTH = 256, HEIGHT = 384;

    static final class Store {
        /**
         * The budget is an eighth of the heap in bytes, capped to int. sizeOf reports each
         * bitmap's allocation size, so the LRU evicts by memory rather than by count.
         */
        final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
        };
        /** Failure times; a failed image is tried again only after two minutes. */
        final Map<String, Long> failed = new HashMap<>();
        /** Instances waiting for each download in flight. */
        final Map<String, List<ArtworkCache>> loading = new HashMap<>();
        /**
         * Three fixed threads with an unbounded queue, so extra requests wait instead of being
         * rejected. Idle threads end after 30 s because core-thread timeout is enabled.
         */
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        final Handler main = new Handler(Looper.getMainLooper());
        Store() { pool.allowCoreThreadTimeOut(true); }
    }

    final Store store;
    final MainActivity activity;
    /**
     * One pending callback per key for this instance; a later request for the same key replaces
     * the earlier one.
     */
    final Map<String, Runnable> callbacks = new HashMap<>();
    /**
     * Set by close(); later requests are ignored and finished() skips this instance's callbacks.
     */
    boolean closed;

    ArtworkCache(MainActivity activity) { this.activity = activity; store = activity.retainedArtwork; }
    ArtworkCache(Store store) { this.store = store; activity = null; }

    /**
     * Size leads the key, so the same URL at two sizes is cached as two bitmaps, for example
     * "256x384|" followed by the url.
     */
    static String key(String url, int width, int height) { return width + "x" + height + "|" + url; }
    Bitmap get(String url) { return get(url, WIDTH, HEIGHT); }
    /**
     * An empty url gives null without touching the cache.
     */
    Bitmap get(String url, int width, int height) { return url.isEmpty() ? null : store.memory.get(key(url, width, height)); }
    void request(String url, Runnable done) { request(url, WIDTH, HEIGHT, done); }

    /**
     * Calls done once, later, when a download this instance asked for ends. Cached, recently
     * failed and non-http urls give no callback; a repeat while in flight only replaces done.
     */
    void request(String url, int width, int height, Runnable done) {
        if (closed || !(url.startsWith("http://") || url.startsWith("https://"))) return;
        String key = key(url, width, height);
        Long failure = store.failed.get(key);
        // Skips the request when the bitmap is already cached, or when its last failure was under
        // 120 000 ms ago; after that window the key is tried again.
        if (store.memory.get(key) != null || failure != null && SystemClock.elapsedRealtime() - failure < 120_000) return;
        callbacks.put(key, done);
        List<ArtworkCache> waiting = store.loading.get(key);
        // A download for this key is already running, so this instance only joins its waiting
        // list. The contains check keeps one entry per instance, so done runs once.
        if (waiting != null) { if (!waiting.contains(this)) waiting.add(this); return; }
        waiting = new ArrayList<>(); waiting.add(this); store.loading.put(key, waiting);
        // Captured into a local so the worker thread reads no instance field.
        MainActivity source = activity;
        store.pool.execute(() -> {
            Bitmap bitmap = null;
            // Any exception or OutOfMemoryError leaves bitmap null, which finished() records as a
            // failure.
            try { bitmap = decode(fetch(source, url, width, height), width, height); } catch (Exception | OutOfMemoryError ignored) {}
            Bitmap result = bitmap;
            // Store state is touched only on the main thread, so the result goes back through the
            // main handler.
            store.main.post(() -> finished(key, result));
        });
    }

    void finished(String key, Bitmap bitmap) {
        // A success clears any older failure time; a null result stamps the time used by the
        // two-minute retry check.
        if (bitmap != null) { store.memory.put(key, bitmap); store.failed.remove(key); }
        else store.failed.put(key, SystemClock.elapsedRealtime());
        // Removing the entry ends the in-flight state, so later requests for this key go through
        // the cache and failure checks again.
        List<ArtworkCache> waiting = store.loading.remove(key);
        if (waiting != null) for (ArtworkCache cache : waiting) {
            Runnable done = cache.callbacks.remove(key);
            // The callback is removed before it runs, so each request calls done at most once; a
            // closed instance's callback is dropped silently.
            if (done != null && !cache.closed) done.run();
        }
    }

    /** Prepared accounts read through the browse service first; the provider URL is the fallback. */
    static byte[] fetch(MainActivity activity, String url, int width, int height) throws Exception {
        // Any failure on the browse-service path is swallowed, and the direct URL is tried
        // instead.
        if (activity != null && activity.prepared != null && activity.prepared.active())
            try { return activity.prepared.artwork(url, width, height); } catch (Exception ignored) {}
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
        if (activity != null) connection.setRequestProperty("User-Agent", activity.userAgent());
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Only 200 counts as success; for example, a 204 or 304 reply throws here and becomes
            // a failure.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            byte[] buffer = new byte[16384]; int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // Stops once more than 12 000 000 bytes have been read, so an oversized body fails
                // instead of filling memory.
                if (output.size() > 12_000_000) throw new IOException("Image too large");
            }
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    /** Halves the sample size while the image still covers width x height. */
    static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // After the bounds-only decode, non-positive dimensions mean the bytes were not a
        // decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        options.inJustDecodeBounds = false; options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Drops this instance's callbacks; the shared store and its downloads stay. */
    void close() { closed = true; callbacks.clear(); }
}
