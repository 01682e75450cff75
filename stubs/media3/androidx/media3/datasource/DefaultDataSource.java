// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.datasource;

import android.content.Context;

/** Network URIs go to the given upstream factory; the stand-in player does not open local URIs. */
public final class DefaultDataSource {
    private DefaultDataSource() { }

    public static final class Factory implements DataSource.Factory {
        final DataSource.Factory upstream;

        public Factory(Context context, DataSource.Factory upstreamFactory) { upstream = upstreamFactory; }

        /**
         * Returns the upstream source itself, so every URI scheme reaches it.
         */
        @Override public DataSource createDataSource() { return upstream.createDataSource(); }
    }
}
