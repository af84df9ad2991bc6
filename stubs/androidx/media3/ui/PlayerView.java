// Stand-in for media3's PlayerView (Google's Maven only): a FrameLayout that holds the player and
// a controller that shows on request and hides after the show timeout, telling its listener.
package androidx.media3.ui;

import F.Player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;
    private boolean controllerVisible;
    private int showTimeoutMs = 5000;
    private ControllerVisibilityListener visibilityListener;
    private final Runnable hideController = () -> setControllerVisible(false);

    public PlayerView(Context context) {
        super(context);
    }

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * The player is only stored: no video is shown and no controls are bound to it, unlike the
     * real view, which draws the player's video and drives it from its controls.
     */
    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) setControllerVisible(false);
    }

    public void setControllerShowTimeoutMs(int timeoutMs) {
        showTimeoutMs = timeoutMs;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Whether the controller is fully visible. */
    public boolean H() {
        return controllerVisible;
    }

    /** Shows the controller and restarts its hide timeout. */
    public void S() {
        if (!useController) return;
        setControllerVisible(true);
        removeCallbacks(hideController);
        if (showTimeoutMs > 0) postDelayed(hideController, showTimeoutMs);
    }

    private void setControllerVisible(boolean visible) {
        if (controllerVisible == visible) return;
        controllerVisible = visible;
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visible ? View.VISIBLE : View.GONE);
        }
    }

    // Appearance settings that the stand-in draws nothing for.
    public void setResizeMode(int resizeMode) {
    }

    public void setShowBuffering(int showBuffering) {
    }

    public void setKeepContentOnPlayerReset(boolean keepContent) {
    }

    public void setShutterBackgroundColor(int color) {
    }

    public void setShowSubtitleButton(boolean show) {
    }

    public void setShowNextButton(boolean show) {
    }

    public void setShowPreviousButton(boolean show) {
    }

    public void setControllerAutoShow(boolean autoShow) {
    }
}
