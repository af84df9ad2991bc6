// Replacement for tvprovider's WatchNextProgram (Google's Maven only): a Continue Watching row.
package S0;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;

public final class i_2 {
    private final ContentValues values;

    i_2(ContentValues values) {
        this.values = values;
    }

    /** The row's values, for the content resolver. */
    public ContentValues b() {
        return new ContentValues(values);
    }

    public static final class a_2 extends ProgramBuilder<a_2> {
        public a_2 k(long lastEngagementTimeUtcMillis) {
            return put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
                    lastEngagementTimeUtcMillis);
        }

        public a_2 l(int watchNextType) {
            return put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
        }

        public i_2 j() {
            return new i_2(new ContentValues(values));
        }
    }
}
