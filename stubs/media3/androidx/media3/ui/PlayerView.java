// Stand-in for androidx.media3, written from this project's callers (the real library is not served by any registry here).
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

/** A black content view (nothing is decoded here) under the overlay frame; settings are stored. */
public class PlayerView extends FrameLayout {
    final View content; final FrameLayout overlay;
    Player player; int resizeMode, controllerShowTimeoutMs = 5000; boolean useController = true, keepContentOnPlayerReset, showSubtitleButton;

    public PlayerView(Context context) {
        super(context);
        content = new View(context); content.setBackgroundColor(Color.BLACK); addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = new FrameLayout(context); addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only stored here; media3 also attaches its video surface and a listener to the player.
     */
    public void setPlayer(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    /**
     * This and the setters below are only stored; nothing shows a controller or resizes.
     */
    public void setUseController(boolean useController) { this.useController = useController; }
    public void setShutterBackgroundColor(int color) { content.setBackgroundColor(color); }
    public void setKeepContentOnPlayerReset(boolean keepContentOnPlayerReset) { this.keepContentOnPlayerReset = keepContentOnPlayerReset; }
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
    public int getResizeMode() { return resizeMode; }
    public void setShowSubtitleButton(boolean showSubtitleButton) { this.showSubtitleButton = showSubtitleButton; }
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) { this.controllerShowTimeoutMs = controllerShowTimeoutMs; }
    public FrameLayout getOverlayFrameLayout() { return overlay; }
    /** The view the video is drawn on. */
    public View getVideoSurfaceView() { return content; }
}
