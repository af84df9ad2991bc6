// Stand-in for Play in-app update's AppUpdateManagerFactory (an app-store service that Google's
// Maven alone serves).
package d1;

import android.content.Context;

public final class c_2 {
    /**
     * The context is ignored, and each call gives a new manager.
     */
    public static b_2 a(Context context) {
        return new b_2();
    }
}
