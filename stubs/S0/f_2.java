// Replacement for tvprovider's PreviewProgram (Google's Maven only): a preview program row.
package S0;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;

public final class f_2 {
    final ContentValues values;

    f_2(ContentValues values) {
        this.values = values;
    }

    public static final class a_2 extends ProgramBuilder<a_2> {
        public a_2 k(long channelId) {
            return put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        }

        public a_2 l(int weight) {
            return put(PreviewPrograms.COLUMN_WEIGHT, weight);
        }

        public f_2 j() {
            return new f_2(new ContentValues(values));
        }
    }
}
