// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSource implements HttpDataSource {
    final String userAgent; final boolean crossProtocolRedirects;

    DefaultHttpDataSource(String userAgent, boolean crossProtocolRedirects) { this.userAgent = userAgent; this.crossProtocolRedirects = crossProtocolRedirects; }

    /** Follows up to 20 redirects itself, so a change between http and https needs the factory's permission. */
    @Override public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int hop = 0; ; hop++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(false);
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            int code = c.getResponseCode(); String location = c.getHeaderField("Location");
            // Any 3xx with a Location header is followed, while the library follows only 300 to
            // 303, 307 and 308.
            if (code >= 300 && code < 400 && location != null && hop < 20) {
                URL next = new URL(url, location); c.disconnect();
                if (!crossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) throw new IOException("Disallowed cross-protocol redirect");
                url = next; continue;
            }
            // A redirect still pending after 20 hops ends here as a status error, while the
            // library reports too many redirects.
            if (code < 200 || code > 299) { String message = c.getResponseMessage(); c.disconnect(); throw new InvalidResponseCodeException(code, message); }
            return c.getInputStream();
        }
    }

    public static final class Factory implements DataSource.Factory {
        String userAgent; boolean crossProtocolRedirects;

        public Factory() { }

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { crossProtocolRedirects = allow; return this; }
        @Override public DataSource createDataSource() { return new DefaultHttpDataSource(userAgent, crossProtocolRedirects); }
    }
}
