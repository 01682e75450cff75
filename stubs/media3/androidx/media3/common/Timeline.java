// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.common;

public abstract class Timeline {
    public abstract int getWindowCount();
    public abstract Window getWindow(int windowIndex, Window window);

    public static final class Window {
        /**
         * This starts null, while the library's Window starts with a placeholder item.
         */
        public MediaItem mediaItem;

        public Window() { }
    }
}
