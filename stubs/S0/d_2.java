// Replacement for tvprovider's PreviewChannel (Google's Maven only): a channel row's values.
package S0;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

public final class d_2 {
    final ContentValues values;
    final Uri logo;

    d_2(ContentValues values, Uri logo) {
        this.values = values;
        this.logo = logo;
    }

    public static final class a_2 {
        private final ContentValues values = new ContentValues();
        private Uri logo;

        public a_2() {
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        }

        public a_2 d(String displayName) {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public a_2 b(Uri appLinkIntentUri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, appLinkIntentUri.toString());
            return this;
        }

        public a_2 l(Uri logo) {
            this.logo = logo;
            return this;
        }

        public d_2 a() {
            return new d_2(values, logo);
        }
    }
}
