// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.exoplayer;

/** Nothing is rendered here, so the factory only marks the player's configuration. */
public interface RenderersFactory {
}
