/*
 * Runs a full-screen native player for one HTTP(S) stream named in the launching intent and
 * reports the outcome back to the caller as a result intent. onCreate parses the intent and builds
 * the views. onStart builds an ExoPlayer, or adopts one held by PlayerHolder, and begins a
 * periodic position save; onStop saves and drops the player again. Playback failures are retried,
 * switched to the other container guess once, or turned into an error kind that finishes the
 * activity. Resume positions persist in a private SharedPreferences file keyed by the intent's
 * "key". Live playback can instead be handed back to PlayerHolder for mini playback.
 */
package app.ixvovex.player;

import F.AudioAttributes;
import F.MediaItem;
import F.MediaMetadata;
import F.Player;
import F.PlaybackException;

import K.DefaultDataSource;
import K.DefaultHttpDataSource;

import M.e_2;

import V0.o_2;

import W.DefaultMediaSourceFactory;

import a0.DefaultLoadErrorHandlingPolicy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Plays a direct HTTP/HLS stream natively, falling back to the page on failure. */
public class NativePlayerActivity extends Activity {
    /**
     * Weak static handle to the latest created instance, so the static postTracks can reach it
     * without keeping a destroyed activity alive.
     */
    private static WeakReference<NativePlayerActivity> activityRef = new WeakReference<>(null);

    /**
     * Main-looper handler for the position saver, the title hider and delayed network retries;
     * finish and closeToMini clear all of its callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Subtitle configurations from applyTracks, attached to every item startPlayback builds;
     * emptied when a new intent arrives.
     */
    private final List<MediaItem.SubtitleConfiguration> subtitleTracks =
            new ArrayList<>();
    private PlayerView playerView;
    private TextView titleView;
    private ProgressBar loadingView;
    private ExoPlayer player;
    private PlayerListener playerListener;
    private Uri mediaUri;
    private String mimeType = "";
    /**
     * Compared with "live" by isLive and with "replay" in parseIntent; other values behave as
     * on-demand items.
     */
    private String kind = "movies";
    /**
     * Empty for live and replay items, which turns off both reading and writing of stored resume
     * positions.
     */
    private String resumeKey = "";
    /**
     * Empty while playback is healthy; otherwise "network", "decoder" or "playback", and sent back
     * as the result's "error" extra.
     */
    private String errorKind = "";
    /**
     * Start position in milliseconds for the next startPlayback, taken from resolveStartPosition
     * and refreshed in releasePlayer.
     */
    private long resumePositionMs;
    private boolean isHls;
    /**
     * Set after the one container switch that onPlayerFailure allows per intent.
     */
    private boolean switchedFormat;
    /**
     * Network retries made since the player last reached state 3; it also sets the retry delay.
     */
    private int retryCount;
    private boolean ended;
    /**
     * Last known position and duration, kept after the player is dropped so finishWithResult can
     * still report them.
     */
    private long lastPositionMs;
    private long durationMs;
    private boolean zapPending;
    private boolean isReady;
    /**
     * True when the intent's "mini" extra was set; only then can back on a live stream return to
     * mini playback.
     */
    private boolean fromMini;

    /**
     * Container choice puts forceHls first, then "matroska", then "mp4" in the lowercased mime;
     * any other mime sets no type. For example, forceHls false with "video/mp4" gives "video/mp4".
     */
    static MediaItem buildMediaItem(
            Uri uri, String mime, String title, boolean forceHls) {
        MediaItem.Builder builder = new MediaItem.Builder()
                .h(uri)
                .d(new MediaMetadata.Builder()
                                .q0(title)
                                .K());
        builder.b(new MediaItem.g_2.a_2().f());
        if (forceHls) {
            builder.e("application/x-mpegURL");
        } else if (mime.contains("matroska")) {
            builder.e("video/x-matroska");
        } else if (mime.contains("mp4")) {
            builder.e("video/mp4");
        }
        return builder.a();
    }

    /**
     * Builds the item from the current fields, so changing mediaUri, isHls, mimeType or
     * subtitleTracks only takes effect on the next call. It then shows the spinner until the
     * listener reports a state change.
     */
    private void startPlayback(long position) {
        MediaItem.Builder builder = new MediaItem.Builder()
                .h(mediaUri)
                .d(new MediaMetadata.Builder()
                                .q0(getTrimmedExtra(getIntent(), "title"))
                                .K());
        if (!subtitleTracks.isEmpty()) {
            builder.f(subtitleTracks);
        }
        if (isHls) {
            builder.e("application/x-mpegURL");
        } else if (mimeType.contains("matroska")) {
            builder.e("video/x-matroska");
        } else if (mimeType.contains("mp4")) {
            builder.e("video/mp4");
        }
        // Live streams always start at the default position.
        if (isLive()) builder.b(new MediaItem.g_2.a_2().f());
        // On-demand items with a positive position go through b0 with that position. Live items,
        // and position zero, use t and start at the default position.
        if (position > 0 && !isLive()) {
            player.b0(builder.a(), position);
        } else {
            player.t(builder.a());
        }
        player.j();
        player.m(true);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Matches on either the mime or the path suffix, case-insensitively for the path. For example,
     * "/a/index.M3U8" with an empty mime counts as HLS.
     */
    static boolean isHlsSource(Uri uri, String mime) {
        String path = uri.getPath();
        return mime.contains("mpegurl") ||
                (path != null && path.toLowerCase(
                        Locale.ROOT).endsWith(".m3u8"));
    }

    /**
     * Accepts numeric extras or numeric strings and truncates fractions, so "12.7" gives 12. A
     * missing or unparsable value gives 0.
     */
    private static long getLongExtra(Intent intent, String name) {
        Object raw = intent.getExtras() == null ? null : intent.getExtras().get(name);
        if (raw instanceof Number) return ((Number) raw).longValue();
        if (raw == null) return 0;
        try {
            return (long) Double.parseDouble(raw.toString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns false without changing any field when the URL is unusable. On success it sets every
     * per-item field from the intent, so callers reset other state before calling.
     */
    private boolean parseIntent(Intent intent) {
        String rawUrl = intent.getStringExtra("url");
        if (rawUrl == null) return false;
        Uri uri = Uri.parse(rawUrl.trim());
        String scheme = uri.getScheme() == null ? "" :
                uri.getScheme().toLowerCase(Locale.ROOT);
        // Only HTTP(S) URLs with a host and without a userinfo section are played here.
        if (!"http".equals(scheme) && !"https".equals(scheme)
                || uri.getHost() == null || uri.getUserInfo() != null) return false;
        mediaUri = uri;
        mimeType = getTrimmedExtra(intent, "mime").toLowerCase(Locale.ROOT);
        kind = getTrimmedExtra(intent, "kind");
        // Live and replay items get no key, so resolveStartPosition below returns 0 for them.
        resumeKey = (isLive() || "replay".equals(kind)) ? "" : getTrimmedExtra(intent, "key");
        fromMini = intent.getBooleanExtra("mini", false);

        isHls = isHlsSource(mediaUri, mimeType);
        // The "position" extra is in seconds and is scaled to milliseconds here, so 90 becomes
        // 90000. "position_at" is passed as given, for comparison with the stored timestamp.
        resumePositionMs = resolveStartPosition(getLongExtra(intent, "position") * 1000,
                getLongExtra(intent, "position_at"));
        return true;
    }

    /**
     * Each branch returns after handling one case. Only the last path gives up and finishes with
     * an error kind.
     */
    private void onPlayerFailure(PlaybackException error) {
        int code = error.c;
        // Behind the live window: jump back to the live edge.
        if (code == 1002) {
            player.L();
            player.j();
            return;
        }
        // Parsing errors: retry once with the other container guess.
        if (!switchedFormat && (code == 3003
                || code == 3001
                || code == 3002
                || code == 3004)) {
            switchedFormat = true;
            isHls = !isHls;
            // Restarts from the value m0 returns, the same value used elsewhere as the current
            // position.
            startPlayback(player.m0());
            return;
        }
        // Network errors are retried with a growing delay; more attempts once
        // playback has been ready, most of all for live streams.
        boolean transientNetwork = code >= 2000
                && code < 3001;
        // For example, a live stream that has reached ready gets 8 retries, a ready on-demand item
        // gets 3, and an item that never became ready gets 1.
        int maxRetries = isReady && isLive() ? 8 : (isReady ? 3 : 1);
        if (transientNetwork && retryCount < maxRetries) {
            // The delay grows by one second per attempt and is capped at eight: the first retry
            // waits 1000 ms, the third 3000 ms, and the eighth 8000 ms.
            retryCount++;
            long position = player.m0();
            handler.postDelayed(() -> {
                // The player may have been released by onStop before the delay ran out.
                if (player == null) return;
                if (isLive()) {
                    player.L();
                } else {
                    player.e0(position);
                }
                player.j();
            }, Math.min(8000L, retryCount * 1000L));
            return;
        }
        // Codes 4001 to 5000 become "decoder"; everything else that is not a network error becomes
        // "playback".
        errorKind = transientNetwork ? "network" :
                ((code >= 4001
                        && code < 5001)
                        ? "decoder" : "playback");
        Log.w("IxvoVexPlayer", "native playback failed (" + errorKind +
                ", code " + code + "); falling back to the page");
        finishWithResult(errorKind);
    }

    /**
     * Saves first while the player still exists. It then keeps the on-demand position so the next
     * onStart resumes there, and nulls the field so initPlayer builds or adopts a new player.
     */
    private void releasePlayer() {
        if (player == null) return;
        savePosition();
        if (!isLive() && player.m0() > 0) {
            resumePositionMs = player.m0();
        }
        playerView.setPlayer(null);
        player.a();
        player = null;
    }

    /**
     * Refreshes lastPositionMs and durationMs even when nothing is stored, because
     * finishWithResult reports them. The duration is skipped when it equals the sentinel or is not
     * positive.
     */
    private void savePosition() {
        if (player == null) return;
        long duration = player.Y();
        long position = player.m0();
        if (duration != -9223372036854775807L && duration > 0) durationMs = duration;
        if (position > 0) lastPositionMs = position;
        if (resumeKey.isEmpty() || durationMs <= 0) return;
        SharedPreferences.Editor editor = getResumePrefs().edit();
        // Stores "position|wall-clock millis" only between 30 s and 95 % of the duration. With a
        // duration of 3600000 the limit is 3420000, so a position of 3500000, or an ended item,
        // removes the entry instead.
        if (!ended && lastPositionMs < durationMs * 95 / 100 && lastPositionMs >= 30000) {
            editor.putString(resumeKey, lastPositionMs + "|" + System.currentTimeMillis());
        } else {
            editor.remove(resumeKey);
        }
        editor.apply();
        trimResumeEntries();
    }

    /**
     * Prefers the stored checkpoint when its timestamp is at least the hint's. For example, hint
     * 60000 at time T and stored "120000|U" with U >= T gives 120000. An entry without a timestamp
     * counts as time 0, and a missing "position_at" also reads as 0, so such an entry wins.
     */
    private long resolveStartPosition(long hint, long hintSavedAt) {
        if (resumeKey.isEmpty()) return 0;
        String stored = getResumePrefs().getString(resumeKey, null);
        long position = hint;
        if (stored != null) {
            String[] parts = stored.split("\\|");
            try {
                long storedPosition = Long.parseLong(parts[0]);
                long storedAt = parts.length > 1 ? Long.parseLong(parts[1]) : 0L;
                // A stored checkpoint at least as new as the hint replaces it.
                if (storedAt >= hintSavedAt) position = storedPosition;
            } catch (NumberFormatException ignored) {
                // Keep the hint.
            }
        }
        // Positions of 30 s or less start from the beginning, which matches the 30 s floor in
        // savePosition.
        return position > 30000 ? position : 0;
    }

    private SharedPreferences getResumePrefs() {
        return getSharedPreferences("native_resume", MODE_PRIVATE);
    }

    /**
     * Reschedules itself every 10 s once onStart posts it. onStop, finish and closeToMini stop the
     * chain by removing the callbacks.
     */
    private final Runnable positionSaver = new Runnable() {
        @Override public void run() {
            savePosition();
            handler.postDelayed(this, 10000L);
        }
    };

    /**
     * Removing the pending hide first restarts the 4 s countdown instead of letting an earlier one
     * cut it short.
     */
    private void showTitle() {
        titleView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideTitle);
        handler.postDelayed(hideTitle, 4000L);
    }

    /**
     * Leaves the title up while playerView.H() is true, the same value dispatchKeyEvent stores as
     * controllerVisible.
     */
    private final Runnable hideTitle = () -> {
        if (playerView != null && !playerView.H()) {
            titleView.setVisibility(View.GONE);
        }
    };

    /**
     * Removes at most one entry per call, and only when there are more than 200. The one removed
     * has the smallest timestamp; entries whose timestamp is missing or unparsable count as 0 and
     * go first.
     */
    private void trimResumeEntries() {
        SharedPreferences prefs = getResumePrefs();
        if (prefs.getAll().size() <= 200) return;
        String oldestKey = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String[] parts = String.valueOf(entry.getValue()).split("\\|");
            long time = 0;
            try {
                if (parts.length > 1) time = Long.parseLong(parts[1]);
            } catch (NumberFormatException ignored) {
            }
            if (time < oldestTime) {
                oldestTime = time;
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) prefs.edit().remove(oldestKey).apply();
    }

    /**
     * Never returns null, so callers can call isEmpty, contains or toLowerCase on the result
     * directly.
     */
    private static String getTrimmedExtra(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? "" : value.trim();
    }

    private void updateTitle() {
        String title = getTrimmedExtra(getIntent(), "title");
        String subtitle = getTrimmedExtra(getIntent(), "subtitle");
        // Adds a second line only when a subtitle is present; titleView allows at most two lines.
        titleView.setText(subtitle.isEmpty() ? title : title + "\n" + subtitle);
    }

    /**
     * Can be called from any thread. The work runs on the UI thread of the current instance, and
     * nothing happens if none exists.
     */
    static void postTracks(String json) {
        NativePlayerActivity self = activityRef.get();
        if (self != null) self.runOnUiThread(() -> self.applyTracks(json));
    }

    /**
     * Only runs when the intent asks with "adopt" and the holder has a player. Once it returns
     * true, initPlayer skips building a new player.
     */
    private boolean adoptExistingPlayer() {
        if (!getIntent().getBooleanExtra("adopt", false) || !PlayerHolder.hasPlayer()) {
            return false;
        }
        Bundle meta = PlayerHolder.getSavedState();
        String heldUrl = meta == null ? null : meta.getString("url");
        // Taken out of the holder, with the page's listener, so that neither releases it here.
        player = PlayerHolder.detachPlayer();
        playerListener = new PlayerListener();
        player.K(playerListener);
        playerView.setPlayer(player);
        // Same URL: playback continues where it is, and isReady and the spinner follow z()
        // compared with 3 and 2, the numbers the listener uses. A different URL replaces the item,
        // starting from resumePositionMs.
        if (heldUrl != null && Uri.parse(heldUrl.trim()).equals(mediaUri)) {
            isReady = player.z() == 3;
            loadingView.setVisibility(player.z() == 2
                    ? View.VISIBLE : View.GONE);
            if (!player.w()) player.m(true);
            showTitle();
        } else {
            startPlayback(resumePositionMs);
        }
        return true;
    }

    /**
     * Expects {"tracks":[{"url","language","label"}...],"automatic":bool}. Nothing is touched when
     * the JSON is malformed or the array is missing or empty.
     */
    private void applyTracks(String json) {
        if (player == null || isFinishing()) return;
        try {
            JSONObject payload = new JSONObject(json);
            JSONArray tracks = payload.optJSONArray("tracks");
            boolean automatic = payload.optBoolean("automatic", false);
            if (tracks == null || tracks.length() == 0) return;
            subtitleTracks.clear();
            // At most 12 entries are read, and those without an http or https scheme are skipped
            // without counting toward the list.
            for (int index = 0; index < tracks.length() && index < 12; index++) {
                JSONObject track = tracks.getJSONObject(index);
                Uri trackUri = Uri.parse(track.optString("url", ""));
                // Only HTTP(S) subtitle URLs are accepted.
                if (!"https".equalsIgnoreCase(trackUri.getScheme())
                        && !"http".equalsIgnoreCase(trackUri.getScheme())) continue;
                subtitleTracks.add(new MediaItem.SubtitleConfiguration.Builder(trackUri)
                        .m("application/x-subrip")
                        .l(track.optString("language", null))
                        .k(track.optString("label", getString(o_2.n)))
                        .n(automatic && subtitleTracks.isEmpty()
                                ? 1 : 0)
                        .i());
            }
            if (subtitleTracks.isEmpty()) return;
        } catch (JSONException ignored) {
            return;
        }
        // startPlayback always passes true to m, so the value w() had before is passed back
        // afterwards to keep a paused player paused.
        boolean wasPlaying = player.w();
        startPlayback(player.m0());
        player.m(wasPlaying);
    }

    /**
     * Static so other code can build a player with the same settings. The HTTP user agent is
     * assembled from the app's version name and the Android release.
     */
    static ExoPlayer buildPlayer(Context context) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .f("IxvoVex/" + getAppVersion(context)
                        + " (Linux; Android " + Build.VERSION.RELEASE + ") ExoPlayer")
                .d(15000)
                .e(20000)
                .c(true);
        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(context, httpFactory))
                .d(new DefaultLoadErrorHandlingPolicy(2));
        e_2 renderersFactory = new e_2(context)
                .o(true)
                .p(1);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .b(
                        15000,
                        50000,
                        1500,
                        3000)
                .a();
        return new ExoPlayer.Builder(context, renderersFactory)
                .k(sourceFactory)
                .j(loadControl)
                .l(10000L)
                .m(10000L)
                .h(
                        new AudioAttributes.Builder()
                                .c(1)
                                .b(3)
                                .a(),
                        true)
                .i(true)
                .g();
    }

    /** Returns the app's version name, or "0" if it cannot be read. */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Does nothing if a player already exists, which keeps repeated onStart calls from building a
     * second one.
     */
    private void initPlayer() {
        if (player != null) return;
        if (adoptExistingPlayer()) return;
        player = buildPlayer(this);
        playerListener = new PlayerListener();
        player.K(playerListener);
        playerView.setPlayer(player);
        startPlayback(resumePositionMs);
    }

    /**
     * Converts density-independent pixels to pixels, rounded; at density 1.5, dp(56) is 84.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static FrameLayout.LayoutParams matchParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Maps state callbacks onto the spinner, the retry bookkeeping and the screen-on flag;
     * registered by initPlayer and adoptExistingPlayer, removed by closeToMini.
     */
    private final class PlayerListener implements Player.Listener {
        // States: 2 buffering, 3 ready, 4 ended.
        @Override public void X(int state) {
            loadingView.setVisibility(
                    state == 2 ? View.VISIBLE : View.GONE);
            if (state == 3) {
                // Reaching state 3 resets the retry budget and marks the item ready, which raises
                // maxRetries in onPlayerFailure.
                retryCount = 0;
                errorKind = "";
                zapPending = false;
                isReady = true;
            }
            if (state == 4) {
                // Set before saving so savePosition removes the stored entry. Live streams stay
                // open at state 4 instead of finishing.
                ended = true;
                savePosition();
                if (!isLive()) finishWithResult("");
            }
        }

        @Override public void V(PlaybackException error) {
            onPlayerFailure(error);
        }

        /**
         * The window's keep-screen-on flag follows the boolean this callback receives.
         */
        @Override public void t0(boolean keepScreenOn) {
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private boolean isLive() {
        return "live".equals(kind);
    }

    /**
     * Unregisters the listener and detaches the view before handing over, then nulls player so
     * onStop's releasePlayer does nothing to the player now held by PlayerHolder. The result
     * carries "mini" instead of position data.
     */
    private void closeToMini() {
        handler.removeCallbacksAndMessages(null);
        if (playerListener != null) player.u(playerListener);
        playerListener = null;
        playerView.setPlayer(null);
        // Hand the running player over for mini playback.
        PlayerHolder.setPlayer(player, getIntent().getExtras());
        player = null;
        Intent result = new Intent();
        result.putExtra("key", resumeKey);
        result.putExtra("mini", true);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Any recorded error, a missing player or a non-live item leads to a normal finish with
     * errorKind.
     */
    private void onBackOrExit() {
        // Live playback opened from the mini player goes back to it.
        if (isLive() && fromMini && player != null && errorKind.isEmpty()) {
            closeToMini();
        } else {
            finishWithResult(errorKind);
        }
    }

    /**
     * Saves one last time while the player still exists, then reports to TvHomeHelper and the
     * caller from the cached lastPositionMs and durationMs.
     */
    private void finishWithResult(String error) {
        if (player != null) savePosition();
        TvHomeHelper.updateWatchNext(this, resumeKey, kind,
                getTrimmedExtra(getIntent(), "title"), getTrimmedExtra(getIntent(), "subtitle"),
                getTrimmedExtra(getIntent(), "poster"), lastPositionMs, durationMs, ended);
        Intent result = new Intent();
        result.putExtra("key", resumeKey);
        // Position and duration are sent in whole seconds, truncated; 125999 ms becomes 125.
        result.putExtra("position", lastPositionMs / 1000);
        result.putExtra("duration", durationMs / 1000);
        result.putExtra("ended", ended);
        result.putExtra("error", error == null ? "" : error);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * On Android R and later it uses the insets controller, which may be null before the window is
     * attached; older versions use the deprecated visibility flags.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override protected void attachBaseContext(Context base) {
        // The activity's resources come from the context LocaleHelper returns, so strings such as
        // the subtitle label follow it.
        super.attachBaseContext(LocaleHelper.localizedContext(base));
    }

    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Registered before the intent check, so postTracks can reach even an instance that is
        // about to finish.
        activityRef = new WeakReference<>(this);
        if (!parseIntent(getIntent())) {
            // Returns before any view exists, so mediaUri stays null and onStart skips initPlayer.
            finishWithResult("unsupported");
            return;
        }
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        playerView = new PlayerView(this);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setShowSubtitleButton(true);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setControllerShowTimeoutMs(4000);
        // Live streams do not pop the controller up on their own, which keeps D-pad up and down
        // free for channel zapping.
        playerView.setControllerAutoShow(!isLive());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) playerView.setDefaultFocusHighlightEnabled(false);
        // Resize mode fit; the buffering indicator is drawn by loadingView instead.
        playerView.setResizeMode(0);
        playerView.setShowBuffering(0);
        // The title shows and hides with the controller, alongside the timed hide in showTitle.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
                visibility -> titleView.setVisibility(
                        visibility == View.VISIBLE ? View.VISIBLE : View.GONE));
        root.addView(playerView, matchParams());

        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setShadowLayer(6, 0, 1, Color.BLACK);
        titleView.setPadding(dp(32), dp(24), dp(32), dp(8));
        titleView.setMaxLines(2);
        updateTitle();
        root.addView(titleView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        loadingView = new ProgressBar(this);
        loadingView.setIndeterminate(true);
        root.addView(loadingView, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        hideSystemUi();
    }

    /**
     * Paired with onStop: each visible period builds or adopts a player and starts the 10 s saver
     * chain.
     */
    @Override protected void onStart() {
        super.onStart();
        if (mediaUri != null) initPlayer();
        // Periodically save the playback position.
        handler.postDelayed(positionSaver, 10000L);
    }

    /**
     * Stops the saver before releasePlayer so no save runs against a player being dropped.
     */
    @Override protected void onStop() {
        handler.removeCallbacks(positionSaver);
        releasePlayer();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Clears the static handle only if it still points here, since a newer instance may
        // already have replaced it.
        if (activityRef.get() == this) activityRef = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        // Hides the system bars again, since they can come back while the activity is in the
        // background.
        hideSystemUi();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Saves under the old intent's key before setIntent and parseIntent replace resumeKey and
        // the other fields.
        if (player != null && !isLive()) savePosition();
        setIntent(intent);
        // All per-item state is reset before parsing, so a second item gets its own format switch
        // and retry budget.
        switchedFormat = false;
        retryCount = 0;
        errorKind = "";
        ended = false;
        lastPositionMs = 0;
        durationMs = 0;
        zapPending = false;
        isReady = false;
        subtitleTracks.clear();
        if (!parseIntent(intent)) return;
        updateTitle();
        playerView.setControllerAutoShow(!isLive());
        // Without a player, for example while stopped, playback of the new item begins in the next
        // onStart through initPlayer.
        if (player != null) startPlayback(resumePositionMs);
        showTitle();
    }

    @Override public void onBackPressed() {
        onBackOrExit();
    }

    @Override public void finish() {
        // Dropping every handler callback stops the saver, the title hider and any pending retry
        // from running after finish.
        handler.removeCallbacksAndMessages(null);
        if (player != null) savePosition();
        super.finish();
    }

    /**
     * Back is consumed on both down and up but acts only on an uncanceled up, so one press
     * triggers exactly one exit.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackOrExit();
            return true;
        }
        if (player != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            boolean controllerVisible = playerView.H();
            if (isLive()) {
                // Channel or page up, or D-pad up while the controller is hidden, gives +1; the
                // matching down keys give -1. The key is consumed only when zapChannel returns
                // true.
                int zap = (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_PAGE_UP
                        || !controllerVisible && key == KeyEvent.KEYCODE_DPAD_UP) ? 1
                        : ((key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_PAGE_DOWN
                                || !controllerVisible && key == KeyEvent.KEYCODE_DPAD_DOWN) ? -1 : 0);
                if (zap != 0 && WebPlayerActivity.zapChannel(zap)) {
                    zapPending = true;
                    loadingView.setVisibility(View.VISIBLE);
                    return true;
                }
            }
            // D-pad left and right, and center or enter below, are handled here only while the
            // controller is hidden; otherwise they go to super and reach the controller.
            if (!controllerVisible && !isLive()
                    && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) player.j0();
                else player.h0();
                playerView.S();
                return true;
            }
            // Calls i when E() returns true and h otherwise, then S() on the view, and consumes
            // the key.
            if (!controllerVisible && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
                if (player.E()) player.i();
                else player.h();
                playerView.S();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
