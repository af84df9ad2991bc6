/*
 * Checks the rows the app writes to the TV provider: a channel whose preview programs come from
 * the page's favourites, and watch-next programs written when the native screen closes. An
 * in-memory provider registered for the android.media.tv authority keeps inserted, updated and
 * deleted rows per table. Each read first waits on TvHomeHelper's executor, where the helper's
 * writes run. Launch links stored in rows are parsed back into intents and opened, to see which
 * page URL they lead to.
 */
package app.ixvovex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Android TV home rows: the favourites channel and Continue Watching. */
@RunWith(RobolectricTestRunner.class)
public class TvHomeTest {
    /** The system's TV provider, as far as the rows use it: rows in memory by table and id. */
    public static class TvProvider extends ContentProvider {
        /**
         * The table name is the first path segment. Rows keep insertion order, so tests read
         * programs back in the order they were written.
         */
        final Map<String, Map<Long, ContentValues>> tables = new HashMap<>();
        /**
         * One counter for all tables, so ids are never reused, even after a delete.
         */
        long nextId = 1;

        Map<Long, ContentValues> table(Uri uri) {
            return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new LinkedHashMap<>());
        }

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            table(uri).put(nextId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, nextId++);
        }

        /**
         * Supports two lookups only: by id when the URI has an id segment, and otherwise by the
         * channel query parameter matched against channel_id. Projection, selection and order are
         * ignored, and only _id is returned.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            String channel = uri.getQueryParameter("channel");
            table(uri).forEach((id, values) -> {
                if (uri.getPathSegments().size() > 1 ? id == ContentUris.parseId(uri)
                        : String.valueOf(values.get("channel_id")).equals(channel)) cursor.addRow(new Object[] {id});
            });
            return cursor;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            // Returns 1 or 0 so the caller can tell a removed row from a missing one.
            return table(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges into the stored row instead of replacing it, so columns missing from the
            // update keep their values; an unknown id updates nothing.
            ContentValues row = table(uri).get(ContentUris.parseId(uri));
            if (row == null) return 0;
            row.putAll(values);
            return 1;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("tv_home", Context.MODE_PRIVATE);
    private TvProvider provider;

    @Before
    public void onATv() {
        // Declares the leanback feature, as a TV does.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        provider = Robolectric.buildContentProvider(TvProvider.class).create("android.media.tv").get();
    }

    private Map<Long, ContentValues> rows(String table) throws Exception {
        // Reads the helper's private static executor and waits on an empty task in it before the
        // table is read.
        Field executor = TvHomeHelper.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
        return provider.table(Uri.parse("content://android.media.tv/" + table));
    }

    /** The web screen that a row's launch link opens, and the page it loads. */
    private String opened(ContentValues row, String column) throws Exception {
        // A non-null targetActivity shows the link resolves to an activity alias whose target is
        // the web screen.
        Intent launch = Intent.parseUri(row.getAsString(column), Intent.URI_INTENT_SCHEME);
        assertEquals(WebPlayerActivity.class.getName(), context.getPackageManager()
                .resolveActivity(launch, 0).activityInfo.targetActivity);
        return shadowOf(Page.open(launch).get().webView).getLastLoadedUrl();
    }

    @Test
    public void pageFavouritesBecomeTheChannelsPrograms() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        // Three channels: a full one, one with no id that gets no program, and id 9 with only an
        // http logo.
        Page.call(web.get(), "tvFavorites", "{\"channels\":[{\"id\":\"7\",\"name\":\"News\",\"now\":\"Weather\","
                + "\"logo\":\"https://cdn.example/7.png\"},{\"name\":\"No id\"},{\"id\":\"9\",\"logo\":\"http://cdn.example/9.png\"}]}");
        ContentValues channel = rows("channel").values().iterator().next();
        assertEquals("ExampleTV - My list", channel.getAsString("display_name"));
        assertEquals(Page.URL + "?tv=1", opened(channel, "app_link_intent_uri"));
        List<ContentValues> programs = new ArrayList<>(rows("preview_program").values());
        assertEquals(2, programs.size());
        assertEquals("News", programs.get(0).getAsString("title"));
        // Weights count down from 1000 by list position. The skipped entry still uses 999, so id 9
        // gets 998.
        assertEquals(1000, (long) programs.get(0).getAsLong("weight"));
        assertEquals("Now: Weather", programs.get(0).getAsString("short_description"));
        assertEquals("https://cdn.example/7.png", programs.get(0).getAsString("poster_art_uri"));
        // The link carries play=live:7, with the colon encoded, plus tv=1.
        assertEquals(Page.URL + "?play=live%3A7&tv=1", opened(programs.get(0), "intent_uri"));
        assertEquals(998, (long) programs.get(1).getAsLong("weight"));
        // The program for id 9 is expected to use the packaged tv_banner as its poster instead of
        // its http logo.
        assertEquals("android.resource://app.ixvovex.player/drawable/tv_banner",
                programs.get(1).getAsString("poster_art_uri"));
        // Syncing page favourites stores favorites_default as false.
        assertFalse(prefs.getBoolean("favorites_default", true));
    }

    @Test
    public void laterListsReplaceTheProgramsOfTheSameChannelAndAnEmptyListRemovesIt() throws Exception {
        // Builds a list of 35 channels with ids 0 to 34, and only the first 30 become programs.
        StringBuilder list = new StringBuilder("{\"channels\":[{\"id\":\"0\"}");
        for (int i = 1; i < 35; i++) list.append(",{\"id\":\"").append(i).append("\"}");
        TvHomeHelper.syncFavorites(context, "{\"channels\":[{\"id\":\"old\"}]}");
        long channelId = rows("channel").keySet().iterator().next();
        // The second sync reuses the channel made by the first and replaces its programs.
        // favorites_channel keeps the same id.
        TvHomeHelper.syncFavorites(context, list + "]}");
        assertEquals(1, rows("channel").size());
        assertEquals(channelId, prefs.getLong("favorites_channel", -1));
        assertEquals(30, rows("preview_program").size());
        assertEquals("0", rows("preview_program").values().iterator().next().getAsString("internal_provider_id"));

        // An empty list deletes the channel and forgets its stored id.
        TvHomeHelper.syncFavorites(context, "{\"channels\":[]}");
        assertTrue(rows("channel").isEmpty());
        assertFalse(prefs.contains("favorites_channel"));
    }

    /**
     * Closes a native screen for e1 at the given position with a 600 000 ms duration. Only the up
     * event of back is sent. Returns the watch-next row whose id is stored under watch:e1, or
     * null.
     */
    private ContentValues closeAt(long position, String kind) throws Exception {
        Intent intent = new Intent(context, NativePlayerActivity.class).putExtra("url", "https://cdn.example/e1.mp4")
                .putExtra("kind", kind).putExtra("key", "e1").putExtra("title", "Episode 1")
                .putExtra("subtitle", "Season 1").putExtra("poster", "https://cdn.example/e1.jpg");
        NativePlayerActivity screen = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
        ExoPlayer player = Page.player(screen);
        player.setDuration(600_000);
        player.e0(position);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Map<Long, ContentValues> rows = rows("watch_next_program");
        return rows.get(prefs.getLong("watch:e1", -1));
    }

    @Test
    public void closingTheNativeScreenKeepsContinueWatching() throws Exception {
        // An episode closed at 120 000 of 600 000 gives type 3 and watch_next_type 0. The subtitle
        // becomes the description, the poster aspect ratio is 4, and the link resumes e1.
        ContentValues row = closeAt(120_000, "episode");
        assertEquals(3, (long) row.getAsLong("type"));
        assertEquals(0, (long) row.getAsLong("watch_next_type"));
        assertEquals(120_000, (long) row.getAsLong("last_playback_position_millis"));
        assertEquals(600_000, (long) row.getAsLong("duration_millis"));
        assertEquals("Season 1", row.getAsString("short_description"));
        assertEquals(4, (long) row.getAsLong("poster_art_aspect_ratio"));
        assertEquals(Page.URL + "?resume=e1&tv=1", opened(row, "intent_uri"));
        long rowId = prefs.getLong("watch:e1", -1);

        // Closing again as a movie updates the same row in place: type becomes 0 and the stored id
        // is unchanged.
        assertEquals(0, (long) closeAt(300_000, "movies").getAsLong("type"));
        assertEquals(rowId, prefs.getLong("watch:e1", -1));
        assertEquals(1, rows("watch_next_program").size());
        // With the row cleared from the provider, the next close inserts a new row under a new id
        // instead of updating a missing one.
        rows("watch_next_program").clear();
        assertEquals(300_000, (long) closeAt(300_000, "movies").getAsLong("last_playback_position_millis"));
        assertNotEquals(rowId, prefs.getLong("watch:e1", -1));

        // At 95% (570 000 of 600 000) the row and its stored id are removed. A close at 29 000,
        // under thirty seconds, likewise removes the row just written at 120 000.
        closeAt(570_000, "movies");
        assertTrue(rows("watch_next_program").isEmpty());
        assertFalse(prefs.contains("watch:e1"));
        closeAt(120_000, "movies");
        closeAt(29_000, "movies");
        assertTrue(rows("watch_next_program").isEmpty());
    }
}
