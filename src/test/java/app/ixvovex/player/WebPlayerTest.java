/*
 * Drives WebPlayerActivity under Robolectric and checks it through the shadows of its WebView,
 * window, toasts and started intents. Each test opens a fresh screen through Page, then calls the
 * WebViewClient, WebChromeClient, bridge methods, back key or lifecycle directly and reads back
 * what was loaded, shown or started. Some tests switch on the debuggable flag of the shared
 * application info so that localhost start URLs are accepted, and notDebuggable clears it after
 * each test. The request helper builds a fake WebResourceRequest whose only varying part is
 * whether it targets the main frame.
 */
package app.ixvovex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web screen: its start, the page's loading, navigation, and the page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {
    /**
     * A play payload with an https URL; the first test shows it is accepted only from the expected
     * page, or from localhost in a debuggable build.
     */
    private static final String MOVIE = "{\"url\":\"https://cdn.example/movie.mp4\",\"kind\":\"movies\"}";

    /**
     * Shared by every screen a test opens, so a flag set on its ApplicationInfo affects all later
     * opens within that test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void notDebuggable() {
        // Clears the debuggable bit that some tests set, so each test begins as a non-debuggable
        // build.
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static String loaded(ActivityController<WebPlayerActivity> web) {
        // Reads the current webView field each call, so after a renderer crash it reports the
        // replacement's last load; after newIntent it shows whether that intent caused a load.
        return shadowOf(web.get().webView).getLastLoadedUrl();
    }

    private static WebViewClient client(ActivityController<WebPlayerActivity> web) {
        // Also reads the current webView field, so after a renderer crash it returns the
        // replacement's client.
        return shadowOf(web.get().webView).getWebViewClient();
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A GET for Page.URL with no headers and no redirect or gesture; only the main-frame flag
        // varies, which decides whether an error may show the error panel.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Page.URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void onlyTheTrustedPageReachesTheBridge() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        assertEquals(false, Page.call(web.get(), "play", "{\"url\":\"file:///sdcard/a.mp4\"}"));
        // Each URL differs from the expected origin in one part: another host, the http scheme, or
        // a www subdomain, and every bridge call from them must be refused.
        for (String url : new String[] {"https://evil.example/webplayer/", "http://player.ixvovex.app/webplayer/",
                "https://www.player.ixvovex.app/webplayer/"}) {
            Page.load(web.get(), url);
            assertEquals(url, false, Page.call(web.get(), "play", MOVIE));
            assertEquals(url, false, Page.call(web.get(), "miniExpand"));
            // uiLanguage gives nothing to check here; its refusal shows below as no stored code in
            // the ui_language preferences.
            Page.call(web.get(), "uiLanguage", "de");
        }
        // Neither the refused play nor the refused miniExpand started an activity.
        assertNull(shadowOf(web.get()).getNextStartedActivity());
        assertFalse(context.getSharedPreferences("ui_language", 0).contains("code"));

        // Once the app is debuggable, a localhost start URL is accepted, and another page under
        // that same origin may call play.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        web = Page.open(new Intent().putExtra("url", "http://localhost:8080/app/"));
        Page.load(web.get(), "http://localhost:8080/app/other");
        assertEquals(true, Page.call(web.get(), "play", MOVIE));
    }

    @Test
    public void startUrlFollowsTheLaunchAndNewIntents() {
        // With the leanback feature present the start page is loaded with ?tv=1 appended; the
        // feature is removed again so the later opens load as a phone.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(Page.URL + "?tv=1", loaded(Page.open()));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);

        // A VIEW link to the expected page is loaded as it is, with every query parameter kept.
        Uri link = Uri.parse(Page.URL + "?x=1&resume=m1&play=live%3A7");
        assertEquals(link.toString(), loaded(Page.open(new Intent(Intent.ACTION_VIEW, link))));
        // A VIEW link to another host falls back to the plain start page and its query is dropped.
        assertEquals(Page.URL, loaded(Page.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://evil.example/webplayer/?play=1")))));

        ActivityController<WebPlayerActivity> web = Page.open();
        // On a non-debuggable build the url extra of a new intent is not honoured; the loaded URL
        // stays the start page.
        web.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("url", "http://localhost:8080/app/"));
        assertEquals(Page.URL, loaded(web));
        web.newIntent(new Intent(Intent.ACTION_VIEW, link));
        // A VIEW link arriving through a new intent makes the open screen load it.
        assertEquals(link.toString(), loaded(web));

        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        web.newIntent(new Intent(Intent.ACTION_VIEW, link).putExtra("url", "http://localhost:8080/app/"));
        assertEquals("http://localhost:8080/app/?resume=m1&play=live%3A7", loaded(web));
    }

    @Test
    public void outsideLinksGoToOtherAppsAndTheRestIsToldByToast() {
        ActivityController<WebPlayerActivity> web = Page.open();
        WebView view = web.get().webView;
        // A link under the start page returns false, so the WebView loads it itself.
        assertFalse(client(web).shouldOverrideUrlLoading(view, Page.URL + "list"));
        // A foreign https link returns true and is handed to other apps as an ACTION_VIEW intent
        // with that URI.
        assertTrue(client(web).shouldOverrideUrlLoading(view, "https://news.example/a"));
        Intent started = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://news.example/a"), started.getData());

        assertTrue(client(web).shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;"
                + "package=com.example.scanner;component=com.example.scanner/.Inner;end"));
        started = shadowOf(web.get()).getNextStartedActivity();
        assertEquals("com.example.scanner", started.getPackage());
        assertNull(started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Without a package, the parsed intent is started through a chooser.
        client(web).shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;end");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(web.get()).getNextStartedActivity().getAction());

        // checkActivities makes startActivity fail when nothing resolves the intent, so the
        // package-bound link ends in the not-installed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client(web).shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals(context.getString(R.string.toast_app_not_installed), ShadowToast.getTextOfLatestToast());
        // Schemes such as mailto are consumed (true) and answered with the unsupported-link toast.
        assertTrue(client(web).shouldOverrideUrlLoading(view, "mailto:someone@example.com"));
        assertEquals(context.getString(R.string.toast_unsupported_link), ShadowToast.getTextOfLatestToast());
        // The download listener answers with the download-unavailable toast.
        shadowOf(view).getDownloadListener().onDownloadStart("https://cdn.example/a.apk", "", "", "", 1);
        assertEquals(context.getString(R.string.toast_download_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPanelShowsForMainFrameFailuresAndServerErrorsUntilAPageLoads() {
        ActivityController<WebPlayerActivity> web = Page.open();
        WebView view = web.get().webView;
        // The error panel is the third child of the WebView's parent; its own third child is the
        // control that reloads the page.
        ViewGroup panel = (ViewGroup) ((ViewGroup) view.getParent()).getChildAt(2);
        // A sub-frame error and a main-frame 404 both leave the panel hidden.
        client(web).onReceivedError(view, request(false), null);
        client(web).onReceivedHttpError(view, request(true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals(View.GONE, panel.getVisibility());
        // A main-frame 503 counts as a failure, and the panel is visible once the page finishes.
        client(web).onReceivedHttpError(view, request(true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        client(web).onPageFinished(view, Page.URL);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Clicking that control reloads the WebView exactly once.
        panel.getChildAt(2).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // A successful load hides the panel again.
        Page.load(web.get(), Page.URL);
        assertEquals(View.GONE, panel.getVisibility());
        // A main-frame network error shows the panel at once, without waiting for onPageFinished.
        client(web).onReceivedError(view, request(true), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void backClosesFullscreenVideoThenWalksHistoryThenLeaves() {
        ActivityController<WebPlayerActivity> web = Page.open();
        WebView view = web.get().webView;
        View video = new View(web.get());
        boolean[] hidden = {false};
        // Entering fullscreen hides the WebView and attaches the video view; hidden records
        // whether the custom-view callback ran.
        shadowOf(view).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(video.isAttachedToWindow());
        // The first back only leaves fullscreen: the callback runs, the WebView reappears and the
        // video view is detached.
        web.get().onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(video.isAttachedToWindow());

        // With history, back calls goBack once and the screen stays open; with none, back finishes
        // the activity.
        shadowOf(view).setCanGoBack(true);
        web.get().onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.get().isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.get().onBackPressed();
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void rendererCrashReplacesTheWebViewAndReloads() {
        ActivityController<WebPlayerActivity> web = Page.open();
        WebView crashed = web.get().webView;
        // Returning true reports the crash as handled; the crashed view is destroyed and a new
        // WebView loads the start page with the IxvoVexNative bridge attached again.
        assertTrue(client(web).onRenderProcessGone(crashed, null));
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertNotSame(crashed, web.get().webView);
        assertEquals(Page.URL, loaded(web));
        assertTrue(shadowOf(web.get().webView).getJavascriptInterface("IxvoVexNative") != null);
    }

    @Test
    public void pageVideosPauseAndResumeWithTheScreenWhichStaysOnWhilePlaying() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        // Pausing runs a script that marks each video with appPaused and pauses it, and also
        // pauses the WebView; resuming runs one that removes the mark and plays the video again.
        web.pause();
        assertTrue(Page.lastScript(web.get()).contains("v.dataset.appPaused='1';v.pause()"));
        assertTrue(shadowOf(web.get().webView).wasOnPauseCalled());
        web.resume();
        assertTrue(Page.lastScript(web.get()).contains("delete v.dataset.appPaused;v.play()"));

        // After Page.idle, the last evaluated script's callback gets whether a video plays: "true"
        // sets FLAG_KEEP_SCREEN_ON and "false" clears it.
        Page.idle();
        shadowOf(web.get().webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        int flags = web.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(web.get().webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        flags = web.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void uiLanguageChoosesTheNextScreensLabels() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        // The code is trimmed and lowercased, so " DE " is stored as de; pt-br is then not taken,
        // so de stays the choice.
        Page.call(web.get(), "uiLanguage", " DE ");
        Page.call(web.get(), "uiLanguage", "pt-br");
        // A newly opened screen uses the stored language as its locale.
        assertEquals("de", Page.open().get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The code no is turned into the nb locale.
        Page.call(web.get(), "uiLanguage", "no");
        assertEquals("nb", Page.open().get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
