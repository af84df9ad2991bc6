/*
 * Checks for and installs newer builds of the app. checkForUpdates is the entry point: it
 * throttles itself with a timestamp in the app_updates preferences. It then either hands off to
 * the Play update flow when the Play Store installed the app, or, if the sideload flag allows,
 * fetches a JSON manifest on a background thread. A manifest naming a higher version code, an
 * accepted URL and a well-formed SHA-256 leads to a dialog on the main thread. Confirming it
 * downloads the APK into the cache directory, compares its hash and streams it into a
 * PackageInstaller session, whose status broadcast drives the confirmation screen and deletes the
 * cached file.
 */
package app.ixvovex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import d1.b_2;
import d1.c_2;
import d1.d_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * App updates. Builds installed from the Play Store use the Play update flow. Other builds,
 * when enabled by a resource flag, read a JSON manifest, download the APK it names, check the
 * APK against the manifest's SHA-256 and install it through PackageInstaller.
 */
abstract class AppUpdater {

  // Minimum time between two update checks: six hours
  private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;

  /**
   * Takes an Activity because both the Play path and the dialog need one; the network work is
   * moved off the calling thread by fetchUpdateManifest.
   */
  static void checkForUpdates(Activity activity) {
    // Debuggable builds may point the check at another manifest through the launch intent
    String overrideUrl = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ? activity.getIntent().getStringExtra("update_url")
        : null;
    SharedPreferences preferences = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // An override URL skips the throttle
    if (overrideUrl == null && now - preferences.getLong("checked_at", 0) < CHECK_INTERVAL_MS) {
      return;
    }
    // The timestamp is stored before the check runs, so a check that fails offline at time T still
    // blocks further checks until T plus six hours; a debug override also writes it.
    preferences.edit().putLong("checked_at", now).apply();
    // Play-installed builds return here and never reach the sideload path, even when the resource
    // flag is set.
    if (isInstalledFromPlayStore(activity)) {
      checkPlayUpdate(activity);
      return;
    }
    if (activity.getResources().getBoolean(R.bool.allow_sideload_updates)) {
      // The third argument lets only a debug override manifest name a plain http download on
      // localhost; the built-in manifest must name an https download.
      fetchUpdateManifest(activity,
          overrideUrl != null
              ? overrideUrl
              : "https://exampletv.example/static/webplayer/downloads/latest.json",
          overrideUrl != null);
    }
  }

  private static void checkPlayUpdate(Activity activity) {
    final b_2 manager = c_2.a(activity);
    manager.a().b(
        info -> {
          if (info.c() == 2 && info.a(1)) {
            try {
              // Any exception from starting the flow is caught and dropped, so the Activity keeps
              // running without an update prompt.
              manager.b(info, activity, d_2.d(1).a(), 41);
            } catch (Exception ignored) {
              // The update flow could not be started
            }
          }
        });
  }

  private static void fetchUpdateManifest(
      Activity activity, String manifestUrl, boolean allowLocalTestServer) {
    // Created before the worker starts; it posts the dialog back to the main looper because
    // dialogs must be shown from the UI thread.
    Handler handler = new Handler(Looper.getMainLooper());
    new Thread(
        () -> {
          try {
            // fetchBytes caps the body at 64 KiB, so an oversized response throws and is dropped
            // by the catch below instead of being parsed.
            JSONObject manifest = new JSONObject(
                new String(fetchBytes(manifestUrl, 64 * 1024), "UTF-8"));
            // Missing fields fall back to 0 or an empty string; an empty url or sha256 then fails
            // the checks below.
            long versionCode = manifest.optLong("version_code", 0);
            String versionName = manifest.optString("version_name", "");
            String downloadUrl = manifest.optString("url", "");
            // Lowercased so a manifest written in uppercase hex still equals the lowercase string
            // produced by sha256Hex.
            String sha256 = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
            // Plain http is accepted only for a localhost URL with an explicit port, and only when
            // the manifest came from the debug override.
            boolean urlOk = downloadUrl.startsWith("https://")
                || (allowLocalTestServer && downloadUrl.startsWith("http://localhost:"));
            // Only a strictly higher version code is offered, so an equal code shows nothing; the
            // pattern demands exactly 64 lowercase hex digits, the length of a SHA-256 digest. A
            // getVersionCode failure throws into the catch.
            if (versionCode <= getVersionCode(activity) || !urlOk
                || !sha256.matches("[0-9a-f]{64}")) {
              return;
            }
            // The Activity may have closed while the manifest was loading; showUpdateDialog checks
            // for that before building the dialog.
            handler.post(() -> showUpdateDialog(activity, versionName, downloadUrl, sha256));
          } catch (Exception ignored) {
            // Offline or malformed manifest: no dialog
          }
        },
        "exampletv-update-check")
        .start();
  }

  /**
   * Receives the application context from the dialog, so the download thread holds no reference to
   * the Activity.
   */
  private static void downloadUpdate(final Context context, final String url, final String sha256) {
    Toast.makeText(
        context,
        LocaleHelper.localizedContext(context).getString(R.string.dialog_update_downloading),
        Toast.LENGTH_SHORT).show();
    new Thread(
        () -> {
          // A fixed file name means each download overwrites any earlier one in the cache
          // directory.
          File apk = new File(context.getCacheDir(), "exampletv-update.apk");
          try {
            HttpURLConnection connection = openHttpConnection(url);
            try (InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(apk)) {
              byte[] buffer = new byte[64 * 1024];
              int read;
              while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
              }
            } finally {
              connection.disconnect();
            }
            // A mismatch, including a truncated download, throws into the catch block, which
            // deletes the file and shows the failure toast.
            if (!sha256.equals(sha256Hex(apk))) {
              throw new SecurityException("checksum");
            }
            // Returns once the session is committed; the file stays in the cache until the install
            // broadcast reports a final status.
            installApk(context, apk);
          } catch (Exception e) {
            apk.delete();
            new Handler(Looper.getMainLooper())
                .post(() -> Toast.makeText(
                    context,
                    LocaleHelper.localizedContext(context).getString(R.string.dialog_update_failed),
                    Toast.LENGTH_LONG)
                    .show());
          }
        },
        "exampletv-update-download")
        .start();
  }

  /**
   * Any lookup error returns false, which sends the app to the sideload path when that is allowed.
   */
  private static boolean isInstalledFromPlayStore(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      String installer;
      // getInstallSourceInfo exists from API 30; older releases use getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
      } else {
        installer = pm.getInstallerPackageName(context.getPackageName());
      }
      return "com.android.vending".equals(installer);
    } catch (Exception ignored) {
      return false;
    }
  }

  // Resumes a Play update flow that is already in progress (availability 3)
  static void resumePendingPlayUpdate(Activity activity) {
    // Without the Play installer nothing is resumed, so sideloaded builds never call the Play
    // update manager here.
    if (!isInstalledFromPlayStore(activity)) {
      return;
    }
    final b_2 manager = c_2.a(activity);
    manager.a().b(
        info -> {
          if (info.c() == 3) {
            try {
              manager.b(info, activity, d_2.d(1).a(), 41);
            } catch (Exception ignored) {
              // The update flow could not be resumed
            }
          }
        });
  }

  /**
   * Hashes the file in 64 KiB chunks, so the whole APK is never held in memory.
   */
  private static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      // %02x keeps leading zeros, so each of the 32 digest bytes becomes two characters and the
      // result has 64, matching the manifest check.
      hex.append(String.format(Locale.ROOT, "%02x", b));
    }
    return hex.toString();
  }

  /**
   * Any IOException or RuntimeException before the commit abandons the session and is rethrown to
   * downloadUpdate's catch.
   */
  private static void installApk(Context context, File apk) throws IOException {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(context.getPackageName());
    int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      try (InputStream in = new FileInputStream(apk);
          OutputStream out = session.openWrite("exampletv.apk", 0, apk.length())) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        // Flushes the written bytes to the session before the stream closes and the session is
        // committed.
        session.fsync(out);
      }
      Context application = context.getApplicationContext();
      application.registerReceiver(
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
              // A missing status counts as failure and therefore takes the cleanup branch.
              if (intent.getIntExtra(
                      PackageInstaller.EXTRA_STATUS,
                      PackageInstaller.STATUS_FAILURE)
                  == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The receiver stays registered after a confirmation request, so the final status
                // after the user answers still reaches the else branch.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                  // NEW_TASK is required because the receiver's context is not an Activity.
                  receiverContext.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
              } else {
                // Any final status, success or failure, unregisters the receiver and deletes the
                // cached APK.
                receiverContext.unregisterReceiver(this);
                apk.delete();
              }
            }
          },
          new IntentFilter("app.ixvovex.player.UPDATE_INSTALLED"),
          // Registered as not exported from API 33 on
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0);
      // From API 31 a PendingIntent must declare its mutability; it is mutable so the installer
      // can add its status extras to the broadcast.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
              : 0);
      // The session id doubles as the request code, giving each session its own PendingIntent;
      // setPackage keeps the broadcast inside this app, matching the not-exported receiver.
      session.commit(PendingIntent.getBroadcast(application, sessionId,
          new Intent("app.ixvovex.player.UPDATE_INSTALLED").setPackage(application.getPackageName()),
          flags).getIntentSender());
    } catch (IOException | RuntimeException error) {
      // A session that fails before its commit is abandoned, so none is left behind.
      installer.abandonSession(sessionId);
      throw error;
    }
  }

  private static long getVersionCode(Context context) throws PackageManager.NameNotFoundException {
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // getLongVersionCode exists from API 28; older releases read the int versionCode field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private static void showUpdateDialog(
      Activity activity, String versionName, String apkUrl, String sha256) {
    // The manifest thread can finish after the Activity is closing or gone; no dialog is shown then.
    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    // The cancel button has no listener and only dismisses; nothing records the refusal, so the
    // offer returns after the next six-hour interval.
    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(activity.getString(R.string.dialog_update_title))
        .setMessage(activity.getString(R.string.dialog_update_message, versionName))
        .setPositiveButton(
            activity.getString(R.string.dialog_update_download),
            (dialog, which) -> downloadUpdate(
                activity.getApplicationContext(), apkUrl, sha256))
        .setNegativeButton(activity.getString(R.string.label_cancel), null)
        .show();
  }

  /**
   * Waits up to 15 s to connect and 30 s per read, and follows redirects. getResponseCode sends
   * the request; any status other than 200 disconnects and throws, so callers only ever read a
   * successful body.
   */
  private static HttpURLConnection openHttpConnection(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    // HttpURLConnection does not follow redirects that switch protocol, so an https URL
    // redirecting to http ends with a non-200 status and throws.
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("User-Agent", "ExampleTVApp-Updater");
    int status = connection.getResponseCode();
    if (status != 200) {
      connection.disconnect();
      throw new IllegalStateException("HTTP " + status);
    }
    return connection;
  }

  /**
   * Stops as soon as more than limit bytes have arrived: with a limit of 65536, a 65536-byte body
   * is returned and a 65537-byte body throws.
   */
  private static byte[] fetchBytes(String url, int limit) throws IOException {
    HttpURLConnection connection = openHttpConnection(url);
    try (InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8 * 1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        if (out.size() > limit) {
          throw new IllegalStateException("too large");
        }
      }
      return out.toByteArray();
    } finally {
      // Runs both after a normal read and after the too-large throw.
      connection.disconnect();
    }
  }
}
