// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.common;

/** Reduced to the types of the selected tracks, which is all a caller can ask here. */
public final class Tracks {
    public static final Tracks EMPTY = new Tracks();
    final int[] selectedTypes;

    public Tracks(int... selectedTypes) { this.selectedTypes = selectedTypes.clone(); }

    /**
     * Empty here means no type is selected, not that there are no track groups.
     */
    public boolean isEmpty() { return selectedTypes.length == 0; }

    public boolean isTypeSelected(int trackType) {
        for (int type : selectedTypes) if (type == trackType) return true;
        return false;
    }
}
