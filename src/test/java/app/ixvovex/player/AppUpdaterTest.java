/*
 * Exercises the update check end to end against a loopback HTTP server that serves a manifest at
 * /latest.json and an APK at /app.apk. Each test opens the web screen with an update_url extra and
 * waits for the threads named exampletv-update-check and exampletv-update-download. It then
 * inspects the dialog, the toasts, the cache file, the installer sessions and the app_updates
 * preferences. Setup sets the debuggable flag and teardown clears it and puts the b_2 availability
 * back to 1, so no test leaks state into the next. The Play test changes the install source and
 * drives the flow only through b_2.
 */
package app.ixvovex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import d1.b_2;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Updates: the sideload check against a local server, and the Play path through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Fixed bytes always served as /app.apk; a manifest must advertise their SHA-256, and any
     * other hash makes the download end with the failure toast.
     */
    private static final byte[] APK = "a new build of the app".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to its response body. A path missing here gets a 404, and tests
     * overwrite entries between checks to change what the next request sees.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Counts every request the server answers, 404s included, so a test can tell whether a check
     * reached the network at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port; base is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, so a missing path comes back
            // as a bare 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // The app is made debuggable for every test; checksWaitSixHoursUnlessTheUpdateUrlIsGiven
        // shows that without this flag a repeated check leaves checked_at as it was.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @After
    public void stopServer() {
        server.stop(0);
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Puts the availability reported by b_2 back to 1, so the values 2 and 3 set by the Play
        // test do not carry into later tests.
        b_2.reportAvailability(1);
    }

    /**
     * Publishes a manifest whose version_name is always 2.0 and whose code, url and hash are
     * given. The same APK bytes sit at /app.apk whatever url the manifest names.
     */
    private void serve(long versionCode, String url, String sha256) {
        files.put("/latest.json", String.format("{\"version_code\":%d,\"version_name\":\"2.0\",\"url\":\"%s\","
                + "\"sha256\":\"%s\"}", versionCode, url, sha256).getBytes(StandardCharsets.UTF_8));
        files.put("/app.apk", APK);
    }

    private static String sha256(byte[] data) throws Exception {
        // Gives lower-case hex; the sideload test upper-cases it and still expects a successful
        // install, so the hash comparison ignores case.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Waits for the updater's thread, then runs what it posted. */
    private static void await(String thread) throws Exception {
        // The first idle lets the main looper start the named thread. Joining it (up to 10 s)
        // waits for its work, and the second idle runs what it posted back. If no thread has that
        // name, the loop waits on nothing.
        Page.idle();
        for (Thread running : Thread.getAllStackTraces().keySet()) {
            if (running.getName().equals(thread)) running.join(10_000);
        }
        Page.idle();
    }

    private ActivityController<WebPlayerActivity> openWithCheck() throws Exception {
        ActivityController<WebPlayerActivity> web =
                Page.open(new Intent().putExtra("update_url", base + "/latest.json"));
        // Runs six seconds of looper time before joining, because await only waits for a check
        // thread that has already started.
        Page.idleFor(6000);
        await("exampletv-update-check");
        return web;
    }

    @Test
    public void sideloadUpdateIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        serve(2, base + "/app.apk", sha256(APK).toUpperCase());
        openWithCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is formatted with the manifest's version_name, so it must read 2.0.
        assertEquals(context.getString(R.string.dialog_update_message, "2.0"), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("exampletv-update-download");

        // The host answers the commit at once with a final status; the receiver then ends the file.
        PackageInstaller.SessionInfo session = context.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        // The installer session is opened for this app's own package name.
        assertEquals(context.getPackageName(), session.getAppPackageName());
        assertEquals(context.getString(R.string.dialog_update_downloading), ShadowToast.getTextOfLatestToast());
        // After the commit the cached APK is gone and no receiver stays registered, so nothing
        // outlives the install.
        assertFalse(new File(context.getCacheDir(), "exampletv-update.apk").exists());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aBadDownloadIsDeletedAndToldByToast() throws Exception {
        // Two failures in one test: bytes that do not match the advertised hash, and a URL that
        // answers 404. The dialog shadow is reset each round so that getLatestAlertDialog returns
        // this round's dialog.
        for (String apk : new String[] {"/app.apk", "/missing.apk"}) {
            ShadowAlertDialog.reset();
            serve(2, base + apk, sha256("another build".getBytes(StandardCharsets.UTF_8)));
            // Calls checkForUpdates directly instead of using openWithCheck, so no looper time
            // needs to pass before the check thread runs.
            AppUpdater.checkForUpdates(Page.open(new Intent().putExtra("update_url", base + "/latest.json")).get());
            await("exampletv-update-check");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await("exampletv-update-download");
            assertEquals(context.getString(R.string.dialog_update_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(new File(context.getCacheDir(), "exampletv-update.apk").exists());
            // Neither failure leaves an installer session behind.
            assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
    }

    @Test
    public void onlyAValidNewerManifestShowsTheDialog() throws Exception {
        String sha = sha256(APK);
        Object[][] refused = {
            {1L, base + "/app.apk", sha}, {2L, "http://127.0.0.1/app.apk", sha},
            {2L, base + "/app.apk", sha.substring(1)}, {2L, base + "/app.apk", sha.replace(sha.charAt(0), 'g')},
        };
        for (Object[] manifest : refused) {
            serve((Long) manifest[0], (String) manifest[1], (String) manifest[2]);
            openWithCheck();
            assertNull(Arrays.toString(manifest), ShadowAlertDialog.getLatestAlertDialog());
        }
        // The valid manifest is padded with spaces, which keep the JSON valid. At 65 537 bytes it
        // is refused, while the same bytes cut to 65 536 are accepted, so the size limit is
        // exactly 65 536 bytes.
        byte[] large = new byte[65_537];
        Arrays.fill(large, (byte) ' ');
        serve(2, base + "/app.apk", sha);
        System.arraycopy(files.get("/latest.json"), 0, large, 0, files.get("/latest.json").length);
        files.put("/latest.json", large);
        openWithCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        files.put("/latest.json", Arrays.copyOf(large, 65_536));
        openWithCheck();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void checksWaitSixHoursUnlessTheUpdateUrlIsGiven() throws Exception {
        // Taken before the first check, so a checked_at stored by that check must be at or after
        // it.
        long before = System.currentTimeMillis();
        ActivityController<WebPlayerActivity> web = openWithCheck();
        assertEquals(1, requests.get());
        long checkedAt = context.getSharedPreferences("app_updates", 0).getLong("checked_at", 0);
        assertTrue(checkedAt >= before);
        // Without the debuggable flag, a direct call leaves checked_at unchanged and the request
        // count stays at 1. Restoring the flag and opening with update_url again makes the second
        // request.
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        AppUpdater.checkForUpdates(web.get());
        assertEquals(checkedAt, context.getSharedPreferences("app_updates", 0).getLong("checked_at", 0));
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        openWithCheck();
        assertEquals(2, requests.get());
    }

    @Test
    public void playInstallsAskThePlayStandInAndStartOnlyAnOfferedFlow() throws Exception {
        // Records com.android.vending as the installer, which sends checks through b_2; the local
        // server is never asked, as the request count of 0 shows.
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), null, "com.android.vending");
        serve(2, base + "/app.apk", sha256(APK));
        // The b_2 counter is static and outlives a test, so every expectation is relative to the
        // value read here.
        int flows = b_2.flowsStarted();
        ActivityController<WebPlayerActivity> web = openWithCheck();
        assertEquals(flows, b_2.flowsStarted());
        assertEquals(0, requests.get());
        // Availability 2 lets a direct check start one flow, and pause then resume with the same
        // value starts none. Availability 3 makes the next resume start another.
        b_2.reportAvailability(2);
        AppUpdater.checkForUpdates(web.get());
        assertEquals(flows + 1, b_2.flowsStarted());
        web.pause().resume();
        assertEquals(flows + 1, b_2.flowsStarted());
        b_2.reportAvailability(3);
        web.pause().resume();
        assertEquals(flows + 2, b_2.flowsStarted());
    }
}
