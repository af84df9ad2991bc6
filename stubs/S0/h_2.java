// Replacement for tvprovider's TvContractCompat (Google's Maven only): the TvContract URIs and
// the browsable request that TvHomeHelper uses.
package S0;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class h_2 {
    /** The programs of one preview channel. */
    public static Uri d(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    public static Uri c(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri e(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    public static void f(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }

    /** Watch-next programs. */
    public static final class c_2 {
        public static final Uri a = TvContract.WatchNextPrograms.CONTENT_URI;
    }
}
