/*
 * Shows the web player page in a WebView and connects it to a native video player that can appear
 * either as a full screen of its own or as a small picture laid over the page. Navigation decides
 * per URL whether the WebView loads it or hands it to another app, and the JavaScript bridge
 * checks the current page URL before it acts. Bridge calls arrive off the main thread and post
 * their work to mainHandler, which also runs the keep-screen-on poll and the delayed update check.
 * The native screen is launched with request code 7; its result is stored in onActivityResult and
 * dispatched to the page as an 'ixvovex-native-closed' event in onResume. The running player is
 * shared through PlayerHolder, and nativeActive tells the lifecycle methods whether that player
 * belongs to the small picture or to the native screen.
 */
package app.ixvovex.player;

import F.PlaybackException;
import F.Player;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the IxvoVex web player page in a WebView and bridges it to the
 * native player:
 *   - web content may not reach content providers or the filesystem;
 *   - navigation that leaves the trusted origin is handed to other apps;
 *   - the JavaScript bridge only answers the trusted page.
 */
public class WebPlayerActivity extends Activity {

    /**
     * Shared by the decor view, the root layout, the WebView and the error panel, so each layer
     * shows the same dark tone.
     */
    private static final int BACKGROUND_COLOR = Color.rgb(17, 19, 21);
    /**
     * Fill of the retry button shape in both its plain and highlighted states.
     */
    private static final int ACCENT_COLOR = Color.rgb(239, 189, 114);

    /** The current instance, used by {@link #zapChannel(int)}. */
    private static WeakReference<WebPlayerActivity> activityRef = new WeakReference<>(null);

    /** Whether NativePlayerActivity is open on top of this screen. */
    private boolean nativeActive = false;

    /** Result of the native player as JSON, delivered to the page on resume. */
    private String closeResult;

    /** Keeps the screen on while something plays. */
    private final Runnable pollTask = new PlaybackPoller(this);

    /**
     * Package-private so PlaybackPoller can reach it. It is set to null in onDestroy and replaced
     * after a renderer crash, which is why readers check it for null.
     */
    WebView webView;
    private FrameLayout rootLayout;
    private FullscreenChromeClient chromeClient;
    private View customView;                       // in-page fullscreen video
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * createErrorPanel also assigns retryButton, so both are ready once onCreate has added the
     * panel.
     */
    private LinearLayout errorPanel;
    private Button retryButton;
    private PlayerView playerView;
    private FrameLayout playerContainer;           // small native picture

    /**
     * Set only from a debuggable build's "url" extra. Once set it stays for the life of this
     * instance, so later intents keep using it and keep allowedOrigin derived from it.
     */
    private String startUrl;
    private String allowedOrigin;                  // "scheme://host" stays in-app
    /**
     * Volatile because PageClient writes it on the main thread while the NativeBridge methods read
     * it on the WebView's bridge thread. It is updated on every page start and every history
     * update.
     */
    private volatile String currentPageUrl = "";

    /**
     * Main-looper handler. Bridge callbacks post here to return to the UI thread, and the poller,
     * the retry delays and the update check are scheduled on it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Retries of the small picture after network errors. */
    private int retryCount;
    /**
     * Set by showErrorPanel and cleared in onPageStarted. onPageFinished still fires after a
     * failed load, and this flag stops it from hiding the panel again.
     */
    private boolean loadFailed;
    /**
     * Chooses the retry limit in onMiniPlaybackFailed: six network retries once playback has been
     * ready, one before that.
     */
    private boolean playbackReady;
    /**
     * Passed to buildMediaItem by startPlayback and flipped by the error listener.
     */
    private boolean isHls;                   // which source format is tried
    /**
     * Reset in handleMiniIntent, so each new channel gets exactly one format switch.
     */
    private boolean switchedFormat;          // the other format was already tried

    /** Is this address our page — inside the app — rather than the outside web? */
    private boolean isTrustedUrl(Uri uri) {
        // The fixed host is accepted only over https. The port is not compared, so any explicit
        // port on that host also passes.
        if ("https".equalsIgnoreCase(uri.getScheme())
                && "player.ixvovex.app".equalsIgnoreCase(uri.getHost())) {
            return true;
        }
        // Otherwise the full origin must equal allowedOrigin, which exists only when a start URL
        // was configured. Because the port is part of the origin, the same host on another port is
        // rejected.
        return allowedOrigin != null && allowedOrigin.equals(originOf(uri));
    }

    private static String originOf(Uri uri) {
        // Scheme and host are lowercased so that case differences do not break the equality test
        // in isTrustedUrl.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // The port is appended only when it is written explicitly. A URL with ":443" therefore
        // yields a different origin string than the same URL without it.
        return scheme + "://" + host + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    }

    /**
     * Builds the same fields that onActivityResult sends (key, position, duration, ended, error,
     * mini), so the page handles a native close and a small-picture stop through one event.
     */
    private void notifyPageClosed(String error) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("key", "");
            detail.put("position", 0);
            detail.put("duration", 0);
            detail.put("ended", false);
            detail.put("error", error);
            detail.put("mini", false);
        } catch (JSONException ignored) {
            return;
        }
        // After onDestroy the WebView is gone and the event is dropped.
        if (webView != null) {
            // The JSON text of detail is pasted in as a JavaScript object literal, and JSONObject
            // escapes the error string inside it.
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('ixvovex-native-closed',{detail:"
                            + detail + "}))", null);
        }
    }

    /**
     * Sends a channel step to the page while the native player is open.
     * Returns whether the step was delivered.
     */
    static boolean zapChannel(int step) {
        // activityRef always points at the most recently created instance. It is a weak reference,
        // so the static field does not keep a destroyed screen alive.
        WebPlayerActivity activity = activityRef.get();
        // Callers get false when no instance exists, its WebView is destroyed, or no native screen
        // is open on top of it.
        if (activity == null || activity.webView == null
                || !activity.nativeActive) {
            return false;
        }
        // step is an int, so the script carries only a number. For example, a step of -1
        // dispatches {step:-1}.
        activity.webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('ixvovex-native-zap',{detail:{step:"
                        + step + "}}))", null);
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources of this activity, and so every getString call, come from the context that
        // LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.localizedContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance for zapChannel. A newer instance replaces the older one.
        activityRef = new WeakReference<>(this);

        getWindow().getDecorView().setBackgroundColor(BACKGROUND_COLOR);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(BACKGROUND_COLOR);
        // The page is inset from the system bars. A fullscreen custom view goes on the decor view
        // instead, so it covers those insets.
        rootLayout.setFitsSystemWindows(true);
        setContentView(rootLayout);

        // Remote WebView inspection is switched on only for debuggable builds.
        if (isDebuggable()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Must exist before setupWebView installs it. The same client is also reused when a
        // crashed WebView is rebuilt.
        chromeClient = new FullscreenChromeClient();
        setupWebView();

        playerView = createPlayerView();
        playerContainer = createPlayerContainer(playerView);
        // Starts as a hidden 1×1 px box at the top-left corner. applyMiniRect replaces these
        // params once the page reports its rectangle. The WebView sits at index 0 below it and the
        // error panel is added on top.
        rootLayout.addView(playerContainer, positionParams(0, 0, 1, 1));
        errorPanel = createErrorPanel();
        rootLayout.addView(errorPanel, fullScreenParams());

        // Resolved before the restore attempt because resolveStartUrl also sets allowedOrigin,
        // which isTrustedUrl needs even when restored history is used.
        String url = resolveStartUrl(getIntent());
        // restoreState returns null when nothing could be restored, and the resolved URL is loaded
        // instead.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(url);
        }

        // Deferred update check.
        // The update check is skipped when the screen closed or was rebuilt during the 6 s wait.
        mainHandler.postDelayed(() -> {
            // Runs six seconds later only if this screen is still alive.
            if (!isFinishing() && !isDestroyed()) AppUpdater.checkForUpdates(this);
        }, 6000);
    }

    private String resolveStartUrl(Intent intent) {
        Uri data = intent.getData();
        // Only debuggable builds accept a start URL from the intent.
        if (isDebuggable() && intent.getStringExtra("url") != null) {
            startUrl = intent.getStringExtra("url");
        }
        String url;
        // True when the current or an earlier intent supplied a start URL.
        if (startUrl != null) {
            // The configured URL's origin is the in-app trust root.
            allowedOrigin = originOf(Uri.parse(startUrl));
            url = startUrl;
            if (data != null) {
                // Pass the deep link's resume/play hints on to the page.
                Uri.Builder builder = Uri.parse(url).buildUpon();
                // Only resume and play are copied from the deep link; its other parameters are
                // dropped. For example, "?play=abc&x=1" adds only play=abc to the start URL.
                for (String key : new String[]{"resume", "play"}) {
                    if (data.getQueryParameter(key) != null) {
                        builder.appendQueryParameter(key, data.getQueryParameter(key));
                    }
                }
                url = builder.build().toString();
            }
        } else {
            // A deep link is only opened when it points at the trusted page.
            url = data != null && isTrustedUrl(data) ? data.toString()
                    : "https://player.ixvovex.app/webplayer/";
        }
        // Tells the page that it runs on a TV.
        return isTelevision()
                ? Uri.parse(url).buildUpon()
                    .appendQueryParameter("tv", "1").build().toString()
                : url;
    }

    /** Creates the WebView and puts it beneath the other layers. */
    private void setupWebView() {
        // Also called after a renderer crash. Index 0 keeps the WebView under the player container
        // and the error panel.
        webView = new WebView(this);
        webView.setBackgroundColor(BACKGROUND_COLOR);
        rootLayout.addView(webView, 0, fullScreenParams());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);   // our own player page is the app
        settings.setDomStorageEnabled(true);
        // Lets media start without a tap; onResume depends on this when it calls play() on paused
        // videos.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs are blocked, and https pages may not load http subresources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends the version name, or "0" when the package lookup fails, so the server can
        // recognise the app.
        settings.setUserAgentString(settings.getUserAgentString() + " IxvoVexApp/" + getAppVersion());

        // The bridge is exposed to every page the WebView loads, so each bridge method checks
        // currentPageUrl on its own.
        webView.addJavascriptInterface(new NativeBridge(), "IxvoVexNative");
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(chromeClient);
        // Downloads are handed to an external app.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> {
            if (!openExternal(Uri.parse(url))) {
                showToast(getString(R.string.toast_download_unavailable));
            }
        });
        // Focus starts on the page so D-pad keys reach it on TV.
        webView.setFocusable(true);
        webView.requestFocus();
    }

    /**
     * Handles navigation targets that leave the in-app origin and
     * reports whether the WebView may proceed itself.
     */
    private boolean handleUrl(Uri uri) {
        // false lets the WebView load the URL itself; true means the URL was handed off or refused
        // here.
        if (isTrustedUrl(uri)) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("intent".equals(scheme)) {
            openIntentUri(uri.toString());
            return true;
        }
        // The origin has already failed isTrustedUrl, so web links are sent to an external app.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // Everything outside our own origin belongs to the system
            // browser — never inside this WebView.
            if (!openExternal(uri)) {
                showToast(getString(R.string.toast_no_app_for_link));
            }
            return true;
        }
        // Any other scheme is tried as a plain VIEW intent, with a toast when no app accepts it.
        if (!openExternal(uri)) {
            showToast(getString(R.string.toast_unsupported_link));
        }
        return true;
    }

    /**
     * Hands off an intent URI: parsed here, browsable only, with a
     * chooser when it names no package and a store page when the named
     * package is missing.
     */
    private void openIntentUri(String spec) {
        Intent intent;
        try {
            // URISyntaxException from a malformed intent: URI becomes a toast instead of a crash.
            intent = Intent.parseUri(
                    spec, Intent.URI_INTENT_SCHEME);
        } catch (java.net.URISyntaxException error) {
            showToast(getString(R.string.toast_invalid_link));
            return;
        }
        // With the component and selector cleared and the browsable category added, the intent
        // resolves only through browsable intent filters, never to a class named in the URI.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        // Holds the package named in the URI. When it is null a chooser is shown; otherwise the
        // named package receives the intent directly.
        String missing = intent.getPackage();
        try {
            if (missing == null) {
                startActivity(Intent.createChooser(
                        intent, getString(R.string.label_open_with)));
            } else {
                startActivity(intent);
            }
        } catch (ActivityNotFoundException error) {
            // When the named package is not installed, its store page is tried through a market:
            // URI. The toast appears only if that also fails.
            if (missing != null
                    && openExternal(Uri.parse(
                            "market://details?id=" + missing))) {
                return;
            }
            showToast(getString(missing != null
                    ? R.string.toast_app_not_installed
                    : R.string.toast_no_app_for_link));
        }
    }

    private boolean openExternal(Uri uri) {
        // Returns whether some activity accepted the VIEW intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        }
    }

    /** Detach first: a torn-down root view must not keep its video. */
    private void detachPlayer() {
        // Only hides the container and unbinds the view. The player itself stays in PlayerHolder,
        // and releasePlayer does both steps.
        playerContainer.setVisibility(View.GONE);
        playerView.setPlayer(null);
    }

    private void showErrorPanel() {
        // The flag is set even when the panel is already visible, so a later onPageFinished cannot
        // hide it.
        loadFailed = true;
        if (errorPanel.getVisibility() == View.VISIBLE) return;
        errorPanel.setVisibility(View.VISIBLE);
        // Moves D-pad focus to the retry button.
        retryButton.requestFocus();
    }

    private void hideErrorPanel() {
        if (errorPanel.getVisibility() != View.VISIBLE) return;
        errorPanel.setVisibility(View.GONE);
        webView.requestFocus();
    }

    private FrameLayout getDecorLayout() {
        // The decor view is a FrameLayout on Android, and adding to it places a view above the
        // root layout and its insets.
        return (FrameLayout) getWindow().getDecorView();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. At density 2.0, dp(28) gives 56 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static FrameLayout.LayoutParams fullScreenParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Width, height and margins are raw pixels, measured from the top-start corner of the parent.
     */
    private static FrameLayout.LayoutParams positionParams(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    private boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Either the leanback feature or the current UI mode counts as a TV.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private TextView createLabel(String text, int sizeSp, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    /** Shown when the page could not be loaded; offers a reload. */
    private LinearLayout createErrorPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(BACKGROUND_COLOR);
        // Clickable, so touches on the panel do not fall through to the WebView beneath.
        panel.setClickable(true);
        panel.setVisibility(View.GONE);

        TextView title = createLabel(getString(R.string.error_title), 26, Color.rgb(243, 241, 237));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView message = createLabel(getString(R.string.error_message), 16, Color.rgb(164, 168, 172));
        message.setPadding(dp(24), dp(8), dp(24), dp(24));

        retryButton = new Button(this);
        retryButton.setText(getString(R.string.label_retry));
        retryButton.setAllCaps(false);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
        retryButton.setTextColor(Color.rgb(34, 22, 6));
        retryButton.setBackground(createButtonBackground());
        retryButton.setPadding(dp(32), dp(10), dp(32), dp(10));
        // The reload goes through onPageStarted, which clears loadFailed, and onPageFinished then
        // hides the panel.
        retryButton.setOnClickListener(view -> webView.reload());

        panel.addView(title);
        panel.addView(message);
        panel.addView(retryButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    private StateListDrawable createButtonBackground() {
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The empty set matches
        // everything, so it must come last, after the focused and pressed entries.
        background.addState(new int[]{android.R.attr.state_focused}, createButtonShape(true));
        background.addState(new int[]{android.R.attr.state_pressed}, createButtonShape(true));
        background.addState(new int[0], createButtonShape(false));
        return background;
    }

    private GradientDrawable createButtonShape(boolean highlighted) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ACCENT_COLOR);
        shape.setCornerRadius(dp(28));
        if (highlighted) {
            // Focused and pressed buttons get a white outline.
            shape.setStroke(dp(3), Color.WHITE);
        }
        return shape;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return "0";
        }
    }

    /**
     * Called by the poller, by the player listener and by onPause. The last caller decides the
     * flag.
     */
    final void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setSystemBarsHidden(boolean hidden) {
        // API 30 and later use the insets controller; older versions fall back to the legacy
        // system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) {
                return;
            }
            if (hidden) {
                // Hidden bars come back briefly on a swipe.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
                return;
            }
            controller.show(WindowInsets.Type.systemBars());
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(hidden
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : 0);
    }

    // --- Small native picture (ExoPlayer) ----------------------------

    private PlayerView createPlayerView() {
        PlayerView view = new PlayerView(this);
        // No on-screen controls, and the view takes no focus, so the D-pad stays with the page.
        view.setUseController(false);
        view.setResizeMode(0);      // fit
        view.setShowBuffering(1);   // while playing
        // Keeps the last frame visible while the player is reset.
        view.setKeepContentOnPlayerReset(true);
        view.setShutterBackgroundColor(Color.BLACK);
        view.setBackgroundColor(Color.BLACK);
        view.setFocusable(false);
        return view;
    }

    /** The player view with a click layer that opens the full native screen. */
    private FrameLayout createPlayerContainer(PlayerView view) {
        FrameLayout container = new FrameLayout(this);
        container.addView(view, fullScreenParams());
        // A transparent layer on top of the video catches taps and opens the full native screen.
        View clickLayer = new View(this);
        clickLayer.setFocusable(false);
        clickLayer.setOnClickListener(clicked -> launchNativePlayer());
        container.addView(clickLayer, fullScreenParams());
        container.setVisibility(View.GONE);
        return container;
    }

    /** Hands the running small picture over to the full native screen. */
    private boolean launchNativePlayer() {
        // This is the bundle the small picture was started with. Without it there is nothing to
        // hand over, and miniExpand then reports "unavailable".
        Bundle state = PlayerHolder.getSavedState();
        if (state == null) {
            return false;
        }
        // The view is unbound first so the native screen can adopt the player.
        detachPlayer();
        Intent intent = new Intent(this, NativePlayerActivity.class)
                .putExtras(state).putExtra("adopt", true);
        try {
            // Set before launching because onPause runs as the new screen covers this one. With
            // the flag set, onPause keeps the page running and onStop leaves the player alone.
            nativeActive = true;
            startActivityForResult(intent, 7);
            return true;
        } catch (ActivityNotFoundException error) {
            nativeActive = false;
            // If the launch fails, the player is released so nothing plays without a visible view.
            releasePlayer();
            return false;
        }
    }

    /** Places the small picture over the rectangle the page reserves for it. */
    private void applyMiniRect(JSONObject rect) {
        // Rectangles are ignored while no player exists or while the native screen owns the
        // player.
        if (!PlayerHolder.hasPlayer() || nativeActive) {
            return;
        }
        // scale converts page units to pixels. Values outside the open range 0.25 to 8, and NaN
        // (which fails both comparisons), fall back to the display density.
        double scale = rect.optDouble("scale", 1.0);
        if (!(scale > 0.25) || !(scale < 8.0)) {
            scale = getResources().getDisplayMetrics().density;
        }
        // For example, a width of 320 at a scale of 2.0 becomes 640 px.
        int width = (int) Math.round(rect.optDouble("width", 0.0) * scale);
        int height = (int) Math.round(rect.optDouble("height", 0.0) * scale);
        // Too small or invisible rectangles hide the picture. For example, a width of 15 at a
        // scale of 2.0 gives 30 px, which is below 40, so the picture is hidden.
        if (rect.optBoolean("visible", false) && width >= 40 && height >= 24) {
            int left = (int) Math.round(rect.optDouble("x", 0.0) * scale);
            int top = (int) Math.round(rect.optDouble("y", 0.0) * scale);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            // New params are set only when something changed, which avoids a relayout on every
            // report.
            if (params.leftMargin != left || params.topMargin != top || params.width != width
                    || params.height != height) {
                playerContainer.setLayoutParams(positionParams(left, top, width, height));
            }
            // Rebinds the view if PlayerHolder now holds a different player.
            if (playerView.getPlayer() != PlayerHolder.getPlayer()) {
                playerView.setPlayer(PlayerHolder.getPlayer());
            }
            playerContainer.setVisibility(View.VISIBLE);
            return;
        }
        playerContainer.setVisibility(View.GONE);
    }

    /**
     * Network errors are retried with a growing delay; anything else, or
     * too many retries, gives the channel back to the page.
     */
    private void onMiniPlaybackFailed(boolean networkError) {
        ExoPlayer player = PlayerHolder.getPlayer();
        if (player == null) {
            return;
        }
        if (networkError) {
            // Up to six network retries after playback has been ready, and only one before. Each
            // retry waits retryCount seconds, so the delays run from 1 s to 6 s.
            if (retryCount < (playbackReady ? 6 : 1)) {
                retryCount++;
                mainHandler.postDelayed(() -> {
                    // Skips the retry when the player was released or replaced during the delay.
                    if (PlayerHolder.getPlayer() != player) {
                        return;
                    }
                    // Calls L, j and then m(true) on the same player.
                    player.L();
                    player.j();
                    player.m(true);
                }, Math.min(8000L, retryCount * 1000L));
                return;
            }
        }
        // Once retries run out, or for a non-network error, the player is released and the page is
        // told why with "network" or "playback".
        Log.w("IxvoVexPlayer", "small native picture failed; the page takes the channel back");
        releasePlayer();
        notifyPageClosed(networkError ? "network" : "playback");
    }

    private void releasePlayer() {
        // Unbinds the view before releasing, so the view never holds a released player.
        detachPlayer();
        PlayerHolder.releasePlayer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent, such as in the renderer-crash rebuild, sees this
        // intent.
        setIntent(intent);
        // A new page is loaded only for a deep link or a debuggable build's "url" extra.
        if (intent.getData() != null || (isDebuggable() && intent.hasExtra("url"))) {
            webView.loadUrl(resolveStartUrl(intent));
        }
    }

    /** Whether the app was built debuggable. */
    private boolean isDebuggable() {
        return (getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7 is the request code used by both launchNativePlayer and the bridge's play.
        if (requestCode != 7) {
            return;
        }
        nativeActive = false;
        // The small picture is restored only when the result asks for it and PlayerHolder still
        // has a player.
        boolean mini = data != null && data.getBooleanExtra("mini", false) && PlayerHolder.hasPlayer();
        if (mini) {
            // Rebinding resets the retry state; the container stays hidden until the page sends a
            // rectangle.
            attachPlayer();
        }
        JSONObject result = new JSONObject();
        try {
            result.put("mini", mini);
            if (data != null) {
                result.put("key", data.getStringExtra("key"));
                result.put("position", data.getLongExtra("position", 0L));
                result.put("duration", data.getLongExtra("duration", 0L));
                result.put("ended", data.getBooleanExtra("ended", false));
                result.put("error", data.getStringExtra("error"));
            }
        } catch (JSONException error) {
            // Without a result, nothing is dispatched on resume.
            return;
        }
        // Kept until onResume, which runs after onActivityResult, and dispatched to the page
        // there.
        closeResult = result.toString();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves in-page fullscreen, then steps back in page history, and only then
        // closes the screen.
        if (customView != null) {
            chromeClient.onHideCustomView();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdater.resumePendingPlayUpdate(this);
        webView.onResume();
        // Undoes the pauseTimers from onPause. That pause affects every WebView in the process.
        webView.resumeTimers();
        // Only videos that onPause marked are resumed. A rejected play() is swallowed.
        webView.evaluateJavascript(
                "document.querySelectorAll('video[data-app-paused]').forEach(function(v){"
                        + "delete v.dataset.appPaused;v.play().catch(function(){});})", null);
        if (closeResult != null) {
            webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('ixvovex-native-closed',"
                            + "{detail:" + closeResult + "}))", null);
            // Cleared so the result is delivered only once.
            closeResult = null;
        }
        // The poller runs right away and then reschedules itself every 15 seconds until onPause or
        // onDestroy removes it.
        mainHandler.post(pollTask);
    }

    @Override
    protected void onPause() {
        // Polling is stopped before the flag is cleared, so a pending poll cannot set it again.
        mainHandler.removeCallbacks(pollTask);
        setKeepScreenOn(false);
        // Pause web playback so audio does not go on behind the app.
        webView.evaluateJavascript(
                "document.querySelectorAll('video').forEach(function(v){"
                        + "if(!v.paused){v.dataset.appPaused='1';v.pause();}})",
                null);
        // While the native player is open the page keeps running.
        if (!nativeActive) {
            // Skipped while the native screen is open, so the page can still handle zap events.
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page history into the bundle that onCreate tries to restore.
        webView.saveState(outState);
    }

    @Override
    protected void onStop() {
        // The small picture does not keep playing behind a hidden screen.
        if (!nativeActive && PlayerHolder.hasPlayer()) {
            releasePlayer();
            notifyPageClosed("");
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(pollTask);
        // While the native screen is open, the player stays in PlayerHolder for that screen.
        if (!nativeActive) {
            releasePlayer();
        }
        if (webView != null) {
            // The view is detached before it is destroyed. The field is nulled afterwards so the
            // poller, notifyPageClosed and zapChannel see it as gone.
            rootLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** Starts a live channel in the small picture instead of the full native screen. */
    private void handleMiniIntent(Intent intent) {
        // The intent extras become the saved state that startPlayback, launchNativePlayer and the
        // retries read.
        Bundle state = intent.getExtras();
        String url = intent.getStringExtra("url");
        if (state == null || url == null) return;
        Uri uri = Uri.parse(url.trim());
        // A missing mime turns into the text "null" through String.valueOf before it is
        // lowercased.
        String mime = String.valueOf(
                intent.getStringExtra("mime")).toLowerCase(Locale.ROOT);
        // A new player is built only if none exists; otherwise the existing player is kept and
        // only its saved state changes.
        if (PlayerHolder.getPlayer() == null) {
            PlayerHolder.setPlayer(NativePlayerActivity.buildPlayer(this), state);
        } else {
            PlayerHolder.saveState(state);
        }
        attachPlayer();
        // Reset after attachPlayer set it to true, so a new channel gets only one network retry
        // until it has been ready.
        playbackReady = false;
        switchedFormat = false;
        // The first format is chosen by isHlsSource; the error listener may flip it once.
        isHls = NativePlayerActivity.isHlsSource(uri, mime);
        startPlayback();
    }

    /**
     * Rebuilds the media item from the saved bundle, so the format switch can restart the same
     * channel without the intent.
     */
    private void startPlayback() {
        Bundle state = PlayerHolder.getSavedState();
        Player player = PlayerHolder.getPlayer();
        if (state == null || player == null) return;
        String url = state.getString("url", "");
        String mime = state.getString("mime", "").toLowerCase(Locale.ROOT);
        // Passes the item built with the current isHls to t, then calls j and m(true).
        player.t(NativePlayerActivity.buildMediaItem(
                Uri.parse(url.trim()), mime,
                state.getString("title", ""), isHls));
        player.j();
        player.m(true);
    }

    private void attachPlayer() {
        if (!PlayerHolder.hasPlayer()) return;
        // Clears the retry count and installs a fresh listener in PlayerHolder each time a player
        // is bound to this screen.
        retryCount = 0;
        playbackReady = true;
        PlayerHolder.setPlayerListener(new PlayerEventListener());
        playerContainer.setVisibility(View.GONE);
        // The container stays hidden until the page reports its rectangle.
        playerView.setPlayer(PlayerHolder.getPlayer());
    }

    /** Shows in-page fullscreen video above everything else. */
    private final class FullscreenChromeClient extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A blank 1×1 bitmap serves as the poster before a video starts.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            // A hide request while nothing is shown does nothing.
            if (customView == null) {
                return;
            }
            getDecorLayout().removeView(customView);
            customView = null;
            setSystemBarsHidden(false);
            webView.setVisibility(View.VISIBLE);
            if (customViewCallback != null) {
                // Tells the WebView that the fullscreen view is gone, then drops the callback.
                customViewCallback.onCustomViewHidden();
            }
            customViewCallback = null;
            webView.requestFocus();
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second show request is refused immediately while one is already shown.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            // Added to the decor view so it covers everything, including the system-bar insets.
            getDecorLayout().addView(view, fullScreenParams());
            setSystemBarsHidden(true);
            webView.setVisibility(View.GONE);
        }
    }

    /** JavaScript interface; every call is ignored unless the trusted page is shown. */
    private final class NativeBridge {
        @JavascriptInterface
        public boolean play(String json) {
            // Every bridge method repeats this check against the page URL known at the moment of
            // the call.
            if (!isTrustedUrl(Uri.parse(currentPageUrl))) {
                return false;
            }
            final Intent intent = new Intent(
                    WebPlayerActivity.this, NativePlayerActivity.class);
            boolean replacePlayback;
            boolean openMini;
            try {
                JSONObject data = new JSONObject(json);
                String streamUrl = data.optString("url", "");
                Uri streamUri = Uri.parse(streamUrl);
                // Only http and https streams are accepted; any other scheme gives false.
                if (!"https".equalsIgnoreCase(streamUri.getScheme())
                        && !"http".equalsIgnoreCase(streamUri.getScheme())) {
                    return false;
                }
                intent.putExtra("url", streamUrl);
                for (String field : new String[] {
                        "mime", "kind", "title", "subtitle", "key", "poster"}) {
                    // Missing fields are passed on as empty strings.
                    intent.putExtra(field, data.optString(field, ""));
                }

                intent.putExtra("position", data.optLong("position", 0));
                intent.putExtra("position_at", data.optLong("position_at", 0));
                // replace: hand the new stream to the open native screen.
                replacePlayback = data.optBoolean("replace", false);
                openMini = data.optBoolean("mini", false);
                // Live channels may start in the small picture.
                boolean startMini = openMini
                        && data.optBoolean("start_mini", false)
                        && "live".equals(data.optString("kind", ""));
                intent.putExtra("mini", openMini);
                // The launch runs on the main thread. true is returned as soon as the JSON parses,
                // before the launch outcome is known.
                mainHandler.post(() -> {
                    try {
                        // A live channel asked to start small plays in the small picture, unless
                        // the native screen is already open.
                        if (startMini && !nativeActive) {
                            handleMiniIntent(intent);
                            return;
                        }
                        // A running small picture is handed over, and "adopt" tells the native
                        // screen to take it.
                        if (PlayerHolder.hasPlayer() && !nativeActive) {
                            // The native screen takes over the running player.
                            detachPlayer();
                            intent.putExtra("adopt", true);
                        }
                        // With the native screen already open, SINGLE_TOP delivers the new stream
                        // to it as a new intent and no second result is awaited.
                        if (replacePlayback && nativeActive) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } else {
                            // Set before launching for the same lifecycle reason as in
                            // launchNativePlayer.
                            nativeActive = true;
                            startActivityForResult(intent, 7);
                        }
                    } catch (ActivityNotFoundException notFound) {
                        // A failed launch clears the flag so the lifecycle methods treat the page
                        // as in front again.
                        nativeActive = false;
                        showToast(getString(R.string.toast_player_unavailable));
                    }
                });
                return true;
            } catch (JSONException error) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean miniExpand() {
            if (!isTrustedUrl(Uri.parse(currentPageUrl))) {
                return false;
            }
            mainHandler.post(() -> {
                // launchNativePlayer gives false when there is no saved state or the launch fails.
                if (!launchNativePlayer()) {
                    // No player to hand over; the page handles it.
                    notifyPageClosed("unavailable");
                }
            });
            return true;
        }

        @JavascriptInterface
        public void miniStop() {
            if (!isTrustedUrl(Uri.parse(currentPageUrl))) return;
            // Released on the main thread, where the view is unbound.
            mainHandler.post(() -> releasePlayer());
        }

        @JavascriptInterface
        public void miniRect(String rect) {
            if (!isTrustedUrl(Uri.parse(currentPageUrl))) return;
            final JSONObject data;
            try {
                // Parsed on the bridge thread and applied on the main thread. Malformed JSON is
                // ignored.
                data = new JSONObject(rect);
            } catch (JSONException error) {
                return;
            }
            mainHandler.post(() -> applyMiniRect(data));
        }

        @JavascriptInterface
        public void subtitles(String settings) {
            if (isTrustedUrl(Uri.parse(currentPageUrl))) {
                // The settings text is passed unchanged to NativePlayerActivity.postTracks.
                NativePlayerActivity.postTracks(settings);
            }
        }

        @JavascriptInterface
        public void tvFavorites(String favorites) {
            if (isTrustedUrl(Uri.parse(currentPageUrl))) {
                TvHomeHelper.syncFavorites(WebPlayerActivity.this, favorites);
            }
        }

        @JavascriptInterface
        public void uiLanguage(String tag) {
            if (isTrustedUrl(Uri.parse(currentPageUrl))) {
                LocaleHelper.setUiLanguage(WebPlayerActivity.this, tag);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Keeps currentPageUrl in step with history updates as well as with page starts.
            currentPageUrl = url == null ? "" : url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished fires after a failed load too, so the panel is hidden only when no
            // error was recorded.
            if (!loadFailed) {
                hideErrorPanel();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new load clears the failure flag and updates the URL the bridge checks.
            loadFailed = false;
            currentPageUrl = url == null ? "" : url;
            // Navigating away stops the small picture, unless the native screen holds the player.
            if (!nativeActive) {
                releasePlayer();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors of subresources are ignored; only a failed main document shows the panel.
            if (request.isForMainFrame()) {
                showErrorPanel();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only 5xx responses count. Other statuses leave the page's own content on screen.
            if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                showErrorPanel();
            }
        }

        /** Replaces a crashed WebView with a fresh one. */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The fullscreen view belongs to the dead renderer, so it is removed and the bars are
            // shown again.
            if (customView != null) {
                getDecorLayout().removeView(customView);
                customView = null;
                customViewCallback = null;
                setSystemBarsHidden(false);
            }
            rootLayout.removeView(view);
            view.destroy();
            // A fresh WebView is built only if the crashed one is the current view. It reloads the
            // start URL from the latest intent.
            if (view == webView) {
                setupWebView();
                webView.loadUrl(resolveStartUrl(getIntent()));
            }
            // Returning true tells the system the crash was handled, so the app process keeps
            // running.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route through handleUrl; the String form is used by older WebView
            // versions.
            return handleUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }
    }

    private final class PlayerEventListener implements Player.Listener {
        @Override
        public void V(PlaybackException error) {
            int code = error.c;
            // Codes 3001 to 3004 are treated as parsing errors here.
            boolean parsingError = code == 3001 || code == 3002 || code == 3003 || code == 3004;
            // Anything else, or a parsing error after the switch was already used, goes to the
            // failure path. Code 1002 and codes 2000 to 3000 count as network errors. For example,
            // 2001 is retried, while 3002 seen a second time fails as playback.
            if (!parsingError || switchedFormat) {
                onMiniPlaybackFailed(code == 1002 || (code >= 2000 && code < 3001));
                return;
            }
            // A parsing error: try the other source format once.
            switchedFormat = true;
            // On the first parsing error, the other format is tried by rebuilding from the same
            // saved state.
            isHls = !isHls;
            startPlayback();
        }

        @Override
        public void X(int state) {
            // State 3 clears the retry count and raises the retry limit to six.
            if (state == 3) {
                retryCount = 0;
                playbackReady = true;
            }
            // State 4 goes through the network-retry path.
            if (state == 4) {
                onMiniPlaybackFailed(true);
            }
        }

        @Override
        public void t0(boolean playing) {
            // The flag passed in sets or clears keep-screen-on directly.
            setKeepScreenOn(playing);
        }
    }

}
