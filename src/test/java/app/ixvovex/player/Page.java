/*
 * Plays the part of the player page. It opens the web screen, replays the WebViewClient callbacks
 * of a load of URL, calls IxvoVexNative bridge methods by reflection and reads back the last
 * evaluated script. It also walks screens through the lifecycle order a real start-for-result
 * gives, and reaches the ExoPlayer through the native screen's view tree. All waiting is done by
 * running the main looper, so helpers that trigger work idle afterwards.
 */
package app.ixvovex.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Acts as the player page in the web screen, and starts the screens as the app starts them. */
final class Page {
    /**
     * The page's address; load reports it, and the TV row tests expect their launch links to be
     * built on it.
     */
    static final String URL = "https://player.ixvovex.app/webplayer/";

    static ActivityController<WebPlayerActivity> open(Intent intent) {
        ActivityController<WebPlayerActivity> controller =
                Robolectric.buildActivity(WebPlayerActivity.class, intent).setup();
        load(controller.get(), URL);
        return controller;
    }

    static ActivityController<WebPlayerActivity> open() {
        return open(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Replays the client callbacks in a real load's order: started, history update, then finished.
     */
    static void load(WebPlayerActivity activity, String url) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, url, null);
        client.doUpdateVisitedHistory(activity.webView, url, false);
        client.onPageFinished(activity.webView, url);
    }

    /** Calls a method of the IxvoVexNative bridge as the page's script does, then runs what it posted. */
    static Object call(WebPlayerActivity activity, String name, String... args) throws Exception {
        Object bridge = shadowOf(activity.webView).getJavascriptInterface("IxvoVexNative");
        // Matches by name only, so the first method found with that name is used and every
        // argument is passed as a String.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, (Object[]) args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String lastScript(WebPlayerActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /** Starts the native screen that the web screen asked for, which goes behind it. */
    static NativePlayerActivity nativeScreen(ActivityController<WebPlayerActivity> web) {
        // Pausing before the native screen is created and stopping after it matches the order in
        // which Android moves the web screen behind a new one.
        Intent started = shadowOf(web.get()).getNextStartedActivityForResult().intent;
        web.pause();
        NativePlayerActivity screen =
                Robolectric.buildActivity(NativePlayerActivity.class, started).setup().get();
        web.stop();
        return screen;
    }

    /** Hands the native screen's result back to the web screen, which comes to the front again. */
    static void returnTo(ActivityController<WebPlayerActivity> web, NativePlayerActivity screen) {
        // Restart, result, then resume follows the system's order, so the web screen has its
        // result before onResume runs.
        web.restart();
        shadowOf(web.get()).receiveResult(screen.getIntent(),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        web.resume();
    }

    static ExoPlayer player(NativePlayerActivity activity) {
        // Expects the PlayerView to be the first child of the content view's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ExoPlayer) ((PlayerView) root.getChildAt(0)).getPlayer();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Page() {
    }
}
