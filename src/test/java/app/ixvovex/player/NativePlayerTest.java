/*
 * Drives the native player screen and the small picture through the app's own entry points. These
 * are bridge calls made via Page, intents carrying url, mime, kind, key and position extras, key
 * events, and fail or end reports raised on the ExoPlayer. Outcomes are read from the finishing
 * screen's result intent and from scripts evaluated in the web view. Resume checkpoints live in
 * the native_resume preferences as value|stamp strings keyed by item key, and the stamp is
 * compared with the position_at extra. PlayerHolder's player is shared between the web and native
 * screens, so every test releases it afterwards.
 */
package app.ixvovex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import F.MediaItem;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The native screen and the small picture, from the page's bridge calls and the player's reports. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {
    /**
     * On-demand bridge payload with key m1; the result, checkpoint and closed-event checks all
     * look for this key.
     */
    private static final String MOVIE = "{\"url\":\"https://cdn.example/movie.mp4\",\"mime\":\"video/mp4\","
            + "\"kind\":\"movies\",\"key\":\"m1\",\"title\":\"Movie\",\"position\":95}";
    /**
     * Live payload with no key or mime. With mini and start_mini set, play keeps the item in the
     * small picture, held by PlayerHolder, and opens no native screen; one test turns mini off to
     * reach the native screen instead.
     */
    private static final String LIVE = "{\"url\":\"https://cdn.example/news/index.m3u8\",\"kind\":\"live\","
            + "\"title\":\"News\",\"mini\":true,\"start_mini\":true}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences checkpoints =
            context.getSharedPreferences("native_resume", Context.MODE_PRIVATE);

    @After
    public void releaseHeldPlayer() {
        // PlayerHolder would otherwise keep one test's small-picture player alive into the next.
        PlayerHolder.releasePlayer();
    }

    /**
     * Builds the native screen straight from an intent without the page, then idles so that work
     * posted during setup has run.
     */
    private NativePlayerActivity start(String url, String mime, String kind, String key, long position, long at) {
        Intent intent = new Intent(context, NativePlayerActivity.class).putExtra("url", url)
                .putExtra("mime", mime).putExtra("kind", kind).putExtra("key", key)
                .putExtra("position", position).putExtra("position_at", at);
        NativePlayerActivity screen = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
        Page.idle();
        return screen;
    }

    private NativePlayerActivity movie() {
        return start("https://cdn.example/movie.mp4", "video/mp4", "movies", "m1", 0, 0);
    }

    private static Intent result(NativePlayerActivity screen) {
        // A result intent only counts once the screen is finishing, so every result read first
        // asserts that.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent();
    }

    private static void press(NativePlayerActivity screen, int key) {
        // Sends both halves of a press, since the screen may act on either the down or the up
        // event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void pagePlaysOnTheNativeScreenAndGetsItsResult() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        assertEquals(true, Page.call(web.get(), "play", MOVIE));
        NativePlayerActivity screen = Page.nativeScreen(web);
        ExoPlayer player = Page.player(screen);
        assertEquals(Uri.parse("https://cdn.example/movie.mp4"), player.getMediaItem().uri);
        assertEquals("video/mp4", player.getMediaItem().mimeType);
        assertEquals("Movie", player.getMediaItem().metadata.title);
        assertEquals(95_000, player.m0());
        Page.idle();
        assertTrue(player.E());

        // With a 600 000 ms duration and e0(120_000), back reports position 120 and duration 600
        // in seconds, while the checkpoint keeps 120000 before the separator.
        player.setDuration(600_000);
        player.e0(120_000);
        press(screen, KeyEvent.KEYCODE_BACK);
        Intent result = result(screen);
        assertEquals(120, result.getLongExtra("position", 0));
        assertEquals(600, result.getLongExtra("duration", 0));
        assertTrue(checkpoints.getString("m1", "").startsWith("120000|"));

        // The page learns of the close only after the web screen receives the result. The news
        // arrives as an ixvovex-native-closed CustomEvent whose detail carries key, position in
        // seconds, ended and mini.
        Page.returnTo(web, screen);
        String script = Page.lastScript(web.get());
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('ixvovex-native-closed'")
                && script.contains("\"key\":\"m1\"") && script.contains("\"position\":120")
                && script.contains("\"ended\":false") && script.contains("\"mini\":false"));
    }

    @Test
    public void unusableUrlsEndWithUnsupported() {
        // Each URL ends in the unsupported error before playback: a non-HTTP scheme, https:/ with
        // a single slash and so no host, and a URL with user info.
        for (String url : new String[] {"ftp://cdn.example/a.mp4", "https:/a.mp4", "https://user:pw@cdn.example/a.mp4"}) {
            NativePlayerActivity screen = start(url, "", "movies", "m1", 0, 0);
            assertEquals(url, "unsupported", result(screen).getStringExtra("error"));
        }
    }

    @Test
    public void itemTypeFollowsHlsPathThenMime() {
        // Rows are url, mime and expected item mime. An .m3u8 path wins over any mime and is
        // matched ignoring case, and the Apple mpegurl mime also maps to HLS. Otherwise the mime
        // is trimmed, lower-cased and cut at its parameters, and video/webm is expected to leave
        // the item mime unset.
        String[][] cases = {
            {"https://cdn.example/live/INDEX.M3U8", "video/mp4", "application/x-mpegURL"},
            {"https://cdn.example/stream", "application/vnd.apple.mpegurl", "application/x-mpegURL"},
            {"https://cdn.example/a", "video/x-matroska; codecs=mp4", "video/x-matroska"},
            {"https://cdn.example/a", " Video/MP4 ", "video/mp4"},
            {"https://cdn.example/a.webm", "video/webm", null},
        };
        for (String[] item : cases) {
            MediaItem played = Page.player(start(item[0], item[1], "movies", "", 0, 0)).getMediaItem();
            assertEquals(item[0] + " " + item[1], item[2], played.mimeType);
        }
    }

    @Test
    public void startPositionIsTheNewerOfHintAndCheckpointAboveThirtySeconds() {
        // Seeds m1 with 200 000 stamped 1000 and m2 with 20 000 stamped 1000.
        checkpoints.edit().putString("m1", "200000|1000").putString("m2", "20000|1000").apply();
        // With position_at 500, m1's checkpoint stamp of 1000 is newer, so 200 000 is expected;
        // with position_at 2000 the hint is newer and 95 becomes 95 000.
        assertEquals(200_000, Page.player(start("https://cdn.example/a.mp4", "", "movies", "m1", 95, 500)).m0());
        assertEquals(95_000, Page.player(start("https://cdn.example/a.mp4", "", "movies", "m1", 95, 2000)).m0());
        // For m2 the newer checkpoint is 20 000, which is under thirty seconds, so 0 is expected.
        // For m3 there is no checkpoint and the hint of 30 s is not above thirty seconds, so 0
        // again. The live and replay kinds ignore both.
        assertEquals(0, Page.player(start("https://cdn.example/a.mp4", "", "movies", "m2", 95, 0)).m0());
        assertEquals(0, Page.player(start("https://cdn.example/a.mp4", "", "movies", "m3", 30, 0)).m0());
        assertEquals(0, Page.player(start("https://cdn.example/a.m3u8", "", "live", "m1", 95, 0)).m0());
        assertEquals(0, Page.player(start("https://cdn.example/a.mp4", "", "replay", "m1", 95, 0)).m0());
    }

    private String checkpointAfterClosingAt(long position) {
        // Seeds a placeholder so that a null result means the close removed m1, not that nothing
        // was ever written.
        checkpoints.edit().putString("m1", "1|1").apply();
        NativePlayerActivity screen = movie();
        Page.player(screen).setDuration(600_000);
        Page.player(screen).e0(position);
        press(screen, KeyEvent.KEYCODE_BACK);
        return checkpoints.getString("m1", null);
    }

    @Test
    public void checkpointsStayBetweenThirtySecondsAndNinetyFivePercentAndAreTrimmed() {
        // With a 600 000 ms duration, 95% is 570 000. A close below 30 000 or at 570 000 and above
        // removes the checkpoint, while closes at 30 000 and 569 999 keep it.
        assertNull(checkpointAfterClosingAt(29_999));
        assertNull(checkpointAfterClosingAt(570_000));
        assertTrue(checkpointAfterClosingAt(30_000).startsWith("30000|"));
        assertTrue(checkpointAfterClosingAt(569_999).startsWith("569999|"));

        // A value with no separator (stale) and 200 entries stamped 1000 to 1199 make the save
        // trim. The malformed entry is dropped, the new m1 stays, and at most 201 entries remain.
        SharedPreferences.Editor editor = checkpoints.edit().putString("stale", "40000");
        for (int i = 0; i < 200; i++) editor.putString("old" + i, "40000|" + (1000 + i));
        editor.apply();
        checkpointAfterClosingAt(60_000);
        assertFalse(checkpoints.contains("stale"));
        assertTrue(checkpoints.contains("m1"));
        assertTrue(checkpoints.getAll().size() <= 201);
    }

    @Test
    public void errorCodesGoBackToLiveEdgeSwitchContainerRetryOrFallBack() {
        NativePlayerActivity screen = movie();
        ExoPlayer player = Page.player(screen);
        player.e0(50_000);
        // Each fail is followed by an idle so that the screen's posted reaction runs before the
        // next assertion.
        player.fail(1002);
        Page.idle();
        assertEquals(0, player.m0());
        assertEquals(3, player.z());

        // 3001 keeps the screen open and switches the item to HLS, but a 3003 after that switch
        // finishes with the playback error.
        player.fail(3001);
        Page.idle();
        assertEquals("application/x-mpegURL", player.getMediaItem().mimeType);
        player.fail(3003);
        Page.idle();
        assertEquals("playback", result(screen).getStringExtra("error"));

        screen = movie();
        player = Page.player(screen);
        player.e0(70_000);
        player.fail(2001);
        // idleFor(1000) runs whatever the screen scheduled within a second of the 2001, and the
        // test expects the earlier 70 000 to be kept.
        Page.idleFor(1000);
        assertEquals(3, player.z());
        assertEquals(70_000, player.m0());
        // Three 2004 reports after the 2001 leave the screen open; the fourth finishes it with the
        // network error.
        for (int attempt = 0; attempt < 3; attempt++) {
            player.fail(2004);
            Page.idle();
            assertFalse(screen.isFinishing());
        }
        player.fail(2004);
        Page.idle();
        assertEquals("network", result(screen).getStringExtra("error"));

        screen = movie();
        // 4001 finishes the screen at once with the decoder error.
        Page.player(screen).fail(4001);
        Page.idle();
        assertEquals("decoder", result(screen).getStringExtra("error"));
    }

    @Test
    public void endOfANonLiveItemEndsWithItsResultWhileLiveStaysOpen() {
        // A checkpoint seeded before the end report must be deleted, because the item was watched
        // to the end.
        checkpoints.edit().putString("m1", "40000|1").apply();
        NativePlayerActivity screen = movie();
        Page.player(screen).setDuration(600_000);
        Page.player(screen).end();
        Page.idle();
        Intent result = result(screen);
        assertTrue(result.getBooleanExtra("ended", false));
        assertEquals(600, result.getLongExtra("duration", 0));
        assertFalse(checkpoints.contains("m1"));

        // A live item that reports its end stays open instead of finishing.
        screen = start("https://cdn.example/a.m3u8", "", "live", "", 0, 0);
        Page.player(screen).end();
        Page.idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void keysSeekAndPauseItemsAndStepLiveChannelsOnThePage() throws Exception {
        NativePlayerActivity screen = movie();
        ExoPlayer player = Page.player(screen);
        player.e0(60_000);
        // The first right press steps forward 10 000 ms, from 60 000 to 70 000.
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(70_000, player.m0());
        // The controller now shows and takes the D-pad itself until it hides.
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(70_000, player.m0());
        // Four seconds lets the controller hide again, so the left press reaches the screen and
        // steps back from 70 000 to 60 000.
        Page.idleFor(4000);
        press(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(60_000, player.m0());
        Page.idleFor(4000);
        press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.E());

        ActivityController<WebPlayerActivity> web = Page.open();
        // With mini off, play opens the native screen for the live channel. Channel up and D-pad
        // down then send zap events with step 1 and -1 to the page instead of seeking.
        Page.call(web.get(), "play", LIVE.replace("\"mini\":true", "\"mini\":false"));
        screen = Page.nativeScreen(web);
        press(screen, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(Page.lastScript(web.get()).contains("'ixvovex-native-zap',{detail:{step:1}}"));
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Page.lastScript(web.get()).contains("'ixvovex-native-zap',{detail:{step:-1}}"));
    }

    @Test
    public void pageSubtitlesReloadTheItemWithUpToTwelveHttpTracks() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        Page.call(web.get(), "play", MOVIE);
        NativePlayerActivity screen = Page.nativeScreen(web);
        ExoPlayer player = Page.player(screen);
        player.e0(70_000);
        // The first track uses ftp and the second is https with no language or label; twelve
        // labelled https tracks follow. The test expects the item to carry 11 tracks, starting
        // with the unlabelled https one.
        StringBuilder tracks = new StringBuilder("{\"url\":\"ftp://cdn.example/x.srt\"},{\"url\":\"https://cdn.example/0.srt\"}");
        for (int i = 1; i < 13; i++) {
            tracks.append(",{\"url\":\"https://cdn.example/").append(i).append(".srt\",\"language\":\"de\",\"label\":\"L\"}");
        }
        Page.call(web.get(), "subtitles", "{\"automatic\":true,\"tracks\":[" + tracks + "]}");
        MediaItem item = player.getMediaItem();
        assertEquals(11, item.subtitles.size());
        assertEquals(Uri.parse("https://cdn.example/0.srt"), item.subtitles.get(0).uri);
        // A track with no label is named Unknown, and with automatic set only the first kept track
        // has selection flag 1. The .srt tracks are loaded as SubRip.
        assertEquals("Unknown", item.subtitles.get(0).label);
        assertEquals(1, item.subtitles.get(0).selectionFlags);
        assertEquals(0, item.subtitles.get(1).selectionFlags);
        assertEquals("application/x-subrip", item.subtitles.get(1).mimeType);
        assertEquals(70_000, player.m0());
    }

    @Test
    public void newIntentPlaysTheNewItem() {
        ActivityController<NativePlayerActivity> screen = Robolectric.buildActivity(NativePlayerActivity.class,
                new Intent().putExtra("url", "https://cdn.example/movie.mp4")).setup();
        ExoPlayer player = Page.player(screen.get());
        // A new intent to a running screen replaces the item in the same player, taking the new
        // url and mime.
        screen.newIntent(new Intent().putExtra("url", "https://cdn.example/next.mkv")
                .putExtra("mime", "video/x-matroska").putExtra("kind", "movies").putExtra("key", "m9"));
        assertEquals(Uri.parse("https://cdn.example/next.mkv"), player.getMediaItem().uri);
        assertEquals("video/x-matroska", player.getMediaItem().mimeType);
    }

    @Test
    public void smallPictureExpandsToTheNativeScreenAndComesBackPlaying() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        Page.call(web.get(), "play", LIVE);
        // In the small picture the player lives in PlayerHolder, and the .m3u8 URL makes the item
        // HLS even though the payload gives no mime.
        ExoPlayer player = PlayerHolder.getPlayer();
        assertEquals("application/x-mpegURL", player.getMediaItem().mimeType);
        assertTrue(player.E());

        FrameLayout container = (FrameLayout) web.get().webView.getRootView()
                .findViewById(android.R.id.content);
        // Page values are multiplied by scale: x 10, y 20 and 160×90 at scale 2 become margins 20
        // and 40 and a size of 320×180.
        Page.call(web.get(), "miniRect", "{\"visible\":true,\"x\":10,\"y\":20,\"width\":160,\"height\":90,\"scale\":2}");
        // The picture is the second child of the first frame inside the content view.
        View picture = ((FrameLayout) container.getChildAt(0)).getChildAt(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) picture.getLayoutParams();
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(320, params.width);
        assertEquals(180, params.height);
        // The minimum size is checked before scaling: 39 wide is hidden even at scale 100, while
        // 40 by 24 is shown.
        Page.call(web.get(), "miniRect", "{\"visible\":true,\"width\":39,\"height\":90,\"scale\":100}");
        assertEquals(View.GONE, picture.getVisibility());
        Page.call(web.get(), "miniRect", "{\"visible\":true,\"width\":40,\"height\":24,\"scale\":100}");
        assertEquals(View.VISIBLE, picture.getVisibility());

        // Expanding moves the same player out of PlayerHolder into the native screen. Back then
        // reports mini true, and once the result returns the holder gets that player back,
        // unreleased.
        assertEquals(true, Page.call(web.get(), "miniExpand"));
        NativePlayerActivity screen = Page.nativeScreen(web);
        assertSame(player, Page.player(screen));
        assertFalse(PlayerHolder.hasPlayer());
        press(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("mini", false));
        Page.returnTo(web, screen);
        assertTrue(Page.lastScript(web.get()).contains("\"mini\":true"));
        Page.idle();
        assertSame(player, PlayerHolder.getPlayer());
        assertFalse(player.isReleased());
        assertTrue(player.E());
    }

    @Test
    public void smallPictureRetriesSwitchesFormatOnceThenHandsTheChannelBack() throws Exception {
        ActivityController<WebPlayerActivity> web = Page.open();
        Page.call(web.get(), "play", LIVE);
        ExoPlayer player = PlayerHolder.getPlayer();
        // In the small picture a 3001 switches the format once and leaves the item mime unset
        // instead of HLS.
        player.fail(3001);
        Page.idle();
        assertNull(player.getMediaItem().mimeType);
        // After three 2001 failures the holder still has the same player. After six more, nine in
        // all, it is released and the page is told of the network error.
        player.fail(2001);
        Page.idleFor(1000);
        assertEquals(3, player.z());
        player.fail(2001);
        Page.idle();
        player.fail(2001);
        Page.idle();
        assertSame(player, PlayerHolder.getPlayer());
        for (int attempt = 0; attempt < 6; attempt++) {
            player.fail(2001);
            Page.idle();
        }
        assertFalse(PlayerHolder.hasPlayer());
        assertTrue(player.isReleased());
        assertTrue(Page.lastScript(web.get()).contains("\"error\":\"network\""));

        Page.call(web.get(), "play", LIVE);
        // A 4001 in the small picture hands the channel back at once with the playback error.
        PlayerHolder.getPlayer().fail(4001);
        Page.idle();
        assertFalse(PlayerHolder.hasPlayer());
        assertTrue(Page.lastScript(web.get()).contains("\"error\":\"playback\""));
    }
}
