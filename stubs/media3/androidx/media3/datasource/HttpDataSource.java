// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    /**
     * Extends IOException directly; media3's extends HttpDataSourceException.
     */
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage) {
            super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage));
            this.responseCode = responseCode;
        }
    }
}
