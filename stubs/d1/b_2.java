// Stand-in for Play in-app update's AppUpdateManager: answers that no update is available; only
// a test's own call to reportAvailability makes it report another availability.
package d1;

import android.app.Activity;

public final class b_2 {
    private static int availability = 1;
    private static int flowsStarted;

    /** For tests: the availability that later checks report (1 none, 2 available, 3 in progress). */
    public static void reportAvailability(int value) {
        availability = value;
    }

    /** For tests: how many update flows were started. */
    public static int flowsStarted() {
        return flowsStarted;
    }

    public UpdateTask a() {
        return new UpdateTask(new UpdateInfo(availability));
    }

    /**
     * The arguments are ignored: the call only counts itself and returns true, so no update screen
     * opens and no result comes back for the request code.
     */
    public boolean b(UpdateInfo info, Activity activity, d_2 options, int requestCode) {
        flowsStarted++;
        return true;
    }

    /** The pending update check; hands its answer to the listener. */
    public static final class UpdateTask {
        private final UpdateInfo info;

        UpdateTask(UpdateInfo info) {
            this.info = info;
        }

        public void b(Listener listener) {
            listener.onSuccess(info);
        }
    }

    public interface Listener {
        void onSuccess(UpdateInfo info);
    }

    /** The update info: its availability, and that any update type is allowed. */
    public static final class UpdateInfo {
        private final int availability;

        UpdateInfo(int availability) {
            this.availability = availability;
        }

        public int c() {
            return availability;
        }

        public boolean a(int updateType) {
            return true;
        }
    }
}
