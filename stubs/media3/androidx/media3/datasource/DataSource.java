// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Reduced to opening a URI as a stream. */
public interface DataSource {
    /**
     * The library's open takes a DataSpec and returns a length.
     */
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
