/*
 * Keeps a still of the outgoing channel inside the PlayerView until the next channel renders.
 * change takes the still, either from a TextureView's bitmap or from a PixelCopy of a SurfaceView,
 * shows it in an ImageView and then runs the caller's start action. rendered and clear hide the
 * still again. Every change and clear bumps the capture counter, and a PixelCopy result is shown
 * only if no later call has bumped it, so a slow copy cannot put an old picture back over a newer
 * channel.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

/**
 * Holds the last picture of the previous channel on screen until the new channel draws its first
 * frame, so zapping shows no black gap. The still sits under the player's overlay frame.
 */
final class LiveChannelFrame {
    final PlayerView view; final ImageView image; final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Generation counter that the PixelCopy callback compares; any newer change or clear makes an
     * earlier copy's bitmap be dropped.
     */
    int capture;

    LiveChannelFrame(PlayerView view) {
        this.view = view; image = new ImageView(view.getContext()); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK); image.setVisibility(View.GONE);
        // Inserting at the overlay frame's index puts the still above the video but below the
        // overlay; with no overlay child, the still goes on top.
        int overlay = view.indexOfChild(view.getOverlayFrameLayout());
        view.addView(image, overlay < 0 ? view.getChildCount() : overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void rendered() { clear(); }

    void clear() { capture++; image.setVisibility(View.GONE); image.setImageDrawable(null); }

    /**
     * A still already shown is kept. Otherwise the video surface is copied when it can be: a
     * TextureView at once, a SurfaceView through PixelCopy, which delays the start until the copy
     * is done. Where nothing can be copied the new source simply starts.
     */
    void change(boolean hasPicture, Runnable startNewSource) {
        int id = ++capture; View surface = view.getVideoSurfaceView();
        if (hasPicture && image.getVisibility() != View.VISIBLE) {
            if (surface instanceof TextureView) show(((TextureView) surface).getBitmap());
            else if (surface instanceof SurfaceView && surface.getWidth() > 0 && surface.getHeight() > 0 && ((SurfaceView) surface).getHolder().getSurface().isValid()) {
                Bitmap still = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
                try {
                    // The callback starts the source whether the copy failed, succeeded or was
                    // outdated, so this path starts the new source exactly once.
                    PixelCopy.request((SurfaceView) surface, still, result -> { if (id == capture && result == PixelCopy.SUCCESS) show(still); startNewSource.run(); }, handler);
                    // Returning skips the direct start below, because the callback will start the
                    // source instead.
                    return;
                } catch (RuntimeException ignored) { }
            }
        }
        startNewSource.run();
    }

    void show(Bitmap still) { if (still == null) return; image.setImageBitmap(still); image.setVisibility(View.VISIBLE); }
}
