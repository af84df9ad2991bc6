/*
 * Publishes the app's rows on the Android TV home screen, doing all provider work on one
 * background executor in submission order. syncFavorites keeps a single channel whose id lives in
 * the tv_home preferences and rewrites its programs from the channels array of a JSON list on
 * every call. updateWatchNext keeps one row per content id, remembering each row id under a watch:
 * key in the same preferences so later calls can update or delete it. Both build launch URIs with
 * buildLaunchUri, which targets LauncherActivity with a web player URL.
 */
package app.ixvovex.player;

import S0.d_2;
import S0.e_2;
import S0.f_2;
import S0.h_2;
import S0.i_2;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android TV home screen rows: a favorites channel built from a JSON list of channels, and
 * the Continue Watching row kept from playback progress.
 *
 * <p>Every call is a no-op on devices without leanback, and every write runs on a
 * background thread.
 */
abstract class TvHomeHelper {

  /**
   * One thread runs every task from this class in order, so two syncs cannot both find no stored
   * channel and each create one, and watch: keys are not read and written at the same time.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Both the API 26 check and the leanback feature must hold; otherwise the public methods return
   * before queuing anything.
   */
  static boolean isTvDevice(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
  }

  /**
   * Walks the ids returned for the channel and deletes each program one by one; a null cursor
   * leaves the channel untouched.
   */
  private static void deleteChannelPrograms(Context context, long channelId) {
    try (Cursor cursor = context.getContentResolver().query(
        h_2.d(channelId), new String[]{"_id"}, null, null, null)) {
      if (cursor == null) {
        return;
      }
      while (cursor.moveToNext()) {
        context.getContentResolver().delete(h_2.c(cursor.getLong(0)), null, null);
      }
    }
  }

  // Replaces the channel's programs with the given list; a missing or empty list removes
  // the channel.
  static void syncFavorites(Context context, String watchlistJson) {
    if (!isTvDevice(context)) {
      return;
    }
    Context application = context.getApplicationContext();
    executor.execute(
        () -> {
          try {
            // Malformed JSON throws inside the try and is dropped, leaving the current channel and
            // its programs as they were.
            JSONArray items = new JSONObject(watchlistJson).optJSONArray("channels");
            e_2 channels = new e_2(application);
            SharedPreferences prefs = application.getSharedPreferences("tv_home", Context.MODE_PRIVATE);
            // -1 marks that no channel is stored; real ids are recognized by the >= 0 checks.
            long channelId = prefs.getLong("favorites_channel", -1);
            if (items == null || items.length() == 0) {
              if (channelId >= 0) {
                channels.b(channelId);
                prefs.edit().remove("favorites_channel").apply();
              }
              return;
            }
            // A stored id is reused only while channels.e returns non-null for it; otherwise a new
            // channel is built and its id replaces the stored one.
            if (channelId < 0 || channels.e(channelId) == null) {
              channelId = channels.f(new d_2.a_2()
                  .d("ExampleTV - " + LocaleHelper.localizedContext(application).getString(R.string.home_channel_my_list))
                  .b(buildLaunchUri(application, "https://player.ixvovex.app/webplayer/"))
                  .l(Uri.parse(
                      "android.resource://" + application.getPackageName() + "/drawable/tv_banner"))
                  .a());
              prefs.edit().putLong("favorites_channel", channelId).apply();
              // favorites_default starts true and is cleared after the first h_2.f call, so later
              // recreated channels skip that call.
              if (prefs.getBoolean("favorites_default", true)) {
                h_2.f(application, channelId);
                prefs.edit().putBoolean("favorites_default", false).apply();
              }
            }
            // Old programs are removed before writing, so entries dropped from the list disappear
            // instead of lingering.
            deleteChannelPrograms(application, channelId);
            // At most the first 30 entries are read; entries without an id are skipped but still
            // use up an index, so an id-less entry at index 2 leaves the entry at index 3 with
            // weight 997.
            for (int i = 0; i < items.length() && i < 30; i++) {
              JSONObject item = items.getJSONObject(i);
              String id = item.optString("id", "");
              if (id.isEmpty()) {
                continue;
              }
              f_2.a_2 program =
                  new f_2.a_2()
                      .k(channelId)
                      .i(6)
                      .c(item.optString("name", "Channel"))
                      .f(id)
                      // Earlier entries get a higher weight
                      .l(1000 - i)
                      .e(buildLaunchUri(
                          application,
                          "https://player.ixvovex.app/webplayer/?play="
                              + Uri.encode("live:" + id)));
              String now = item.optString("now", "");
              if (!now.isEmpty()) {
                program.a(LocaleHelper.localizedContext(application).getString(R.string.home_channel_now, now));
              }
              String logo = item.optString("logo", "");
              // Only https logos are used; an http, relative or empty value is replaced by the
              // packaged banner.
              if (!logo.startsWith("https://")) {
                // Fall back to the channel banner
                logo = "android.resource://" + application.getPackageName() + "/drawable/tv_banner";
              }
              program.b(Uri.parse(logo)).h(0);
              channels.g(program.j());
            }
          } catch (Exception ignored) {
            // Provider unavailable or malformed list
          }
        });
  }

  /**
   * The explicit class name makes the serialized intent: URI open this app's LauncherActivity with
   * the web URL as its data.
   */
  private static Uri buildLaunchUri(Context context, String webUrl) {
    Intent inner = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
        .setClassName(context.getPackageName(), context.getPackageName() + ".LauncherActivity");
    return Uri.parse(inner.toUri(Intent.URI_INTENT_SCHEME));
  }

  // Maintains the local "Continue Watching" row: add or update between 30 seconds and 95%
  // of the runtime, remove outside that range or once completion is reported.
  static void updateWatchNext(Context context, String id, String kind, String title,
      String subtitle, String poster, long positionMs, long durationMs, boolean completed) {
    // A zero or negative duration is rejected before any work, which keeps the 95 percent
    // threshold below meaningful.
    if (!isTvDevice(context) || id == null || id.isEmpty() || durationMs <= 0) {
      return;
    }
    Context application = context.getApplicationContext();
    executor.execute(
        () -> {
          try {
            SharedPreferences prefs =
                application.getSharedPreferences("tv_home", Context.MODE_PRIVATE);
            long existingRowId = prefs.getLong("watch:" + id, -1);
            // Example: with durationMs 3,600,000 the threshold is 3,420,000, so position 3,500,000
            // removes the row, 20,000 removes it as under 30 seconds, and 1,800,000 keeps it.
            if (completed || positionMs >= durationMs * 95 / 100 || positionMs < 30_000) {
              if (existingRowId >= 0) {
                application.getContentResolver()
                    .delete(h_2.e(existingRowId), null, null);
              }
              prefs.edit().remove("watch:" + id).apply();
              return;
            }
            // Position and duration are clamped to Integer.MAX_VALUE before the int cast, so very
            // long values cannot wrap negative.
            i_2.a_2 program =
                new i_2.a_2()
                    .i("episode".equals(kind) ? 3 : 0)
                    .l(0)
                    .k(System.currentTimeMillis())
                    .g((int) Math.min(Integer.MAX_VALUE, positionMs))
                    .d((int) Math.min(Integer.MAX_VALUE, durationMs))
                    .c(title)
                    .f(id)
                    .e(
                        buildLaunchUri(
                            application,
                            "https://player.ixvovex.app/webplayer/?resume=" + Uri.encode(id)));
            if (subtitle != null && !subtitle.isEmpty()) {
              program.a(subtitle);
            }
            // A poster is set only for an https URL; otherwise the row gets no image.
            if (poster != null && poster.startsWith("https://")) {
              program.b(Uri.parse(poster)).h(4);
            }
            // Update the existing row if there is one, else insert a new row
            int updated = 0;
            // If the stored row was deleted outside the app, the update reports 0 rows and the
            // code falls through to an insert that replaces the stored id.
            if (existingRowId >= 0) {
              updated =
                  application
                      .getContentResolver()
                      .update(h_2.e(existingRowId),
                          program.j().b(), null, null);
            }
            if (updated <= 0) {
              Uri inserted =
                  application.getContentResolver().insert(h_2.c_2.a,
                      program.j().b());
              // A null insert result stores no watch: key, so the next call tries a fresh insert.
              if (inserted != null) {
                prefs.edit().putLong("watch:" + id, ContentUris.parseId(inserted)).apply();
              }
            }
          } catch (Exception ignored) {
            // Provider unavailable: errors are ignored
          }
        });
  }
}
