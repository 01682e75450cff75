// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    DataSource.Factory dataSources;

    public DefaultMediaSourceFactory(Context context) { dataSources = new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory()); }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) { dataSources = dataSourceFactory; return this; }

    @Override public MediaSource createMediaSource(MediaItem mediaItem) {
        DataSource.Factory factory = dataSources;
        // Only opens the URI here; media3 picks a progressive, HLS or DASH source.
        return () -> factory.createDataSource().open(mediaItem.localConfiguration.uri);
    }
}
