/*
 * Turns a media3 playback failure into a user-facing Problem and shows it in a dialog, with an
 * optional retry and an opt-in diagnostic report. describe sets the category first from any HTTP
 * status found in the exception's cause chain and then from the playback error code. show offers
 * retry or close callbacks. confirmReport builds the payload through report, asks for consent,
 * sends it on the activity's io executor through send, and then posts the result dialog back
 * through activity.ui. Every dialog path that ends the flow, including cancel, calls close.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PlaybackHelp {
    private PlaybackHelp() {
    }

    /**
     * Immutable result of describe. It is read both by the dialogs and by the report payload.
     */
    static final class Problem {
        final String category;
        final String title;
        final String advice;
        final int errorCode;
        /**
         * Stays 0 when no InvalidResponseCodeException appears anywhere in the cause chain.
         */
        final int httpStatus;
        /**
         * Decides whether show adds a "Try again" button.
         */
        final boolean retry;

        Problem(String category, String title, String advice, int errorCode, int httpStatus, boolean retry) {
            this.category = category;
            this.title = title;
            this.advice = advice;
            this.errorCode = errorCode;
            this.httpStatus = httpStatus;
            this.retry = retry;
        }
    }

    static Problem describe(PlaybackException exception) {
        int status = 0;
        // An identity-based set stops the walk if a cause chain loops back on itself. Identity is
        // used rather than equals, so distinct exceptions that happen to compare equal still get
        // visited.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        // Walks outward from the top-level exception, and the first HTTP response-code exception
        // found wins.
        for (Throwable cause = exception; cause != null && seen.add(cause); cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                break;
            }
        }
        int code = exception.errorCode;
        // The HTTP status checks run before the error-code checks. A 404 that media3 also reports
        // as an I/O error is therefore classed as missing_stream, not connection.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
            return new Problem("provider_rejected", "Provider declined playback",
                    "Check your provider subscription and connection allowance. If another channel works, this title may be restricted. Your saved login has not been changed.",
                    code, status, false);
        }
        if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
            return new Problem("missing_stream", "This stream is unavailable",
                    "The provider could not find this stream. Try another title or refresh the playlist in Settings.",
                    code, status, false);
        }
        // 429 is Too Many Requests. HttpURLConnection has no named constant for it.
        if (status == 429) {
            return new Problem("provider_busy", "Provider is busy",
                    "Wait a moment and close any other streams using this provider account, then try again.",
                    code, status, true);
        }
        // Any 5xx status counts here. For example, 503 is treated as a provider problem that is
        // worth retrying.
        if (status >= 500 && status <= 599) {
            return new Problem("provider_unavailable", "Provider is not responding normally",
                    "Try another channel or wait a moment before retrying. This can be a temporary provider problem.",
                    code, status, true);
        }
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            return new Problem("connection", "Could not reach the stream",
                    "Check this device’s Wi-Fi or Ethernet connection. If other apps work, the provider may be unreachable.",
                    code, status, true);
        }
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT || code == PlaybackException.ERROR_CODE_TIMEOUT) {
            return new Problem("timeout", "The connection took too long",
                    "Check your connection, then try again. A slow or unavailable provider can also cause this.",
                    code, status, true);
        }
        // The range 3000 to 4999 covers media3's parsing (3xxx) and decoding (4xxx) error codes.
        // Retrying the same stream would not help, so retry is false.
        if (code >= 3000 && code < 5000) {
            return new Problem("format", "This format could not be played",
                    "Try another version of this title or channel. Its video, audio or stream format may not be supported by this device.",
                    code, status, false);
        }
        // Fallback for every other code. It still offers a retry.
        return new Problem("playback", "Playback stopped",
                "Try again or choose another title. If the problem continues, you can send a short diagnostic report.",
                code, status, true);
    }

    /**
     * Builds only the fields listed here. dnsRevision falls back to 0 when it is missing and is
     * clamped to 0 when negative.
     */
    static JSONObject report(MainActivity activity, Problem problem) throws JSONException {
        return new JSONObject().put("category", problem.category).put("errorCode", problem.errorCode)
                .put("httpStatus", problem.httpStatus).put("appVersion", "1.0.7-preview")
                .put("deviceModel", safeModel(Build.MODEL)).put("androidApi", Build.VERSION.SDK_INT)
                .put("dnsRevision", Math.max(0L, activity.config.optLong("dnsRevision", 0L)))
                .put("playback", activity.lastPlaybackKind);
    }

    /**
     * Strips every character outside letters, digits, space and ._()- and keeps at most 80
     * characters. For example, "Pixel™ 7" becomes "Pixel 7". A null model, or one stripped to
     * nothing, gives "Unknown".
     */
    static String safeModel(String value) {
        String safe = value == null ? "Unknown" : value.replaceAll("[^A-Za-z0-9 ._()-]", "");
        return safe.isEmpty() ? "Unknown" : safe.substring(0, Math.min(80, safe.length()));
    }

    /**
     * Back and cancel both run close. "Try again" runs only retry, so the caller must handle both
     * outcomes.
     */
    static void show(MainActivity activity, Problem problem, Runnable retry, Runnable close) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(problem.title)
                .setMessage(problem.advice).setNegativeButton("Back", (dialog, id) -> close.run())
                .setOnCancelListener(dialog -> close.run());
        if (problem.retry) {
            builder.setPositiveButton("Try again", (dialog, id) -> retry.run());
        }
        if (!"https://support-desk.example/player".isEmpty()) {
            // The report flow carries close forward, not retry, so finishing a report always ends
            // in close.
            builder.setNeutralButton("Send report", (dialog, id) -> confirmReport(activity, problem, close));
        }
        builder.show();
    }

    static void confirmReport(MainActivity activity, Problem problem, Runnable close) {
        final JSONObject payload;
        try {
            // The payload is built before the consent dialog appears, so the body that gets sent
            // is fixed at this point. If building it fails, the flow ends with close and no dialog
            // is shown.
            payload = report(activity, problem);
        } catch (JSONException ignored) {
            close.run();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Send a playback report?")
                .setMessage("Send the issue type, app version, device model, Android version and DNS version to Sidekick support. Channel and movie names, provider addresses, usernames and passwords are excluded.\n\n"
                        + problem.title + "\n1.0.7-preview · " + safeModel(Build.MODEL))
                .setNegativeButton("Cancel", (dialog, id) -> close.run()).setOnCancelListener(dialog -> close.run())
                .setPositiveButton("Send report", (dialog, id) -> {
                    Toast.makeText(activity, "Sending report…", Toast.LENGTH_SHORT).show();
                    // The network call runs on the io executor, because Android forbids network
                    // access on the main thread.
                    activity.io.execute(() -> {
                        String reference = "";
                        try {
                            // Any failure in send leaves reference empty, and the result dialog
                            // uses that to choose its wording.
                            reference = send("https://support-desk.example/player/api/support/report", payload);
                        } catch (Exception ignored) {
                            // An empty reference is reported as a failed send below.
                        }
                        // The lambda below can capture only an effectively final local, so the
                        // value is copied here.
                        final String finalReference = reference;
                        // Dialogs must be created on the UI thread, so the result is handed back
                        // through activity.ui.
                        activity.ui(() -> new AlertDialog.Builder(activity)
                                .setTitle(finalReference.isEmpty() ? "Report was not sent" : "Report sent")
                                .setMessage(finalReference.isEmpty()
                                        ? "Check your connection and try again later. No saved login or settings were changed."
                                        : "Your support reference is " + finalReference + ". Share it with your administrator when asking for help.")
                                .setPositiveButton("Done", (done, which) -> close.run())
                                .setOnCancelListener(done -> close.run()).show());
                    });
                }).show();
    }

    static String send(String endpoint, JSONObject payload) throws Exception {
        URL url = new URL(endpoint);
        // Only https URLs without embedded user info are accepted. Anything else fails before a
        // connection is opened.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new IOException();
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // With redirects off, a 3xx response fails the check against 200 below instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends a Content-Length header and writes the body directly
        // instead of buffering it.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            // Exactly 200 is required. Any other status, including other 2xx codes, becomes an
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    raw.write(buffer, 0, count);
                    // Caps the response body. Once more than 8192 bytes have been read, the send
                    // fails instead of growing the buffer further.
                    if (raw.size() > 8192) {
                        throw new IOException();
                    }
                }
                // optString returns an empty string when "reference" is missing, and the pattern
                // check below then rejects it.
                String reference = new JSONObject(raw.toString("UTF-8")).optString("reference");
                // The reference must be exactly 12 characters, each an uppercase letter A to F or
                // a digit. Anything else is treated as a failed send.
                if (!reference.matches("[A-F0-9]{12}")) {
                    throw new IOException();
                }
                return reference;
            }
        } finally {
            // Runs on both success and failure, so the connection is released even when one of the
            // checks above throws.
            connection.disconnect();
        }
    }
}
