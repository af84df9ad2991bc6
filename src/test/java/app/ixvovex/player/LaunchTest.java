/*
 * Resolves the launcher intent for this package as the system would, builds whichever activity it
 * names, and checks that after setup the web screen has loaded the player page URL.
 */
package app.ixvovex.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher intent opens the web screen, which loads the player page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launcherIntentOpensThePlayerPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolving the intent instead of naming WebPlayerActivity catches a manifest that routes
        // the launcher elsewhere. The later cast fails if the target is not the web screen.
        ResolveInfo target = context.getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        WebPlayerActivity activity =
                (WebPlayerActivity) Robolectric.buildActivity(screen, launch).setup().get();
        // This is the last URL the WebView was asked to load during setup, and it is printed to
        // the test log before the comparison.
        String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        System.out.println("WebPlayerActivity loaded " + loaded);
        assertEquals("https://player.ixvovex.app/webplayer/", loaded);
    }
}
