// Replacement for the builder that tvprovider's preview and watch-next programs share (Google's
// Maven only): each call sets one TvContract column of the program row.
package S0;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public abstract class ProgramBuilder<T extends ProgramBuilder<T>> {
    final ContentValues values = new ContentValues();

    @SuppressWarnings("unchecked")
    T put(String column, Object value) {
        // Every number is stored as a long here, where tvprovider's builders keep int values as
        // ints; a Uri or any other object goes in as its string, and null as a null column.
        if (value == null) values.putNull(column);
        else if (value instanceof Number) values.put(column, ((Number) value).longValue());
        else values.put(column, value.toString());
        return (T) this;
    }

    public T i(int type) {
        return put(PreviewPrograms.COLUMN_TYPE, type);
    }

    public T c(String title) {
        return put(PreviewPrograms.COLUMN_TITLE, title);
    }

    public T f(String internalProviderId) {
        return put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
    }

    public T e(Uri intentUri) {
        return put(PreviewPrograms.COLUMN_INTENT_URI, intentUri);
    }

    public T a(String description) {
        return put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
    }

    public T b(Uri posterArtUri) {
        return put(PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri);
    }

    public T h(int aspectRatio) {
        return put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, aspectRatio);
    }

    public T g(int lastPlaybackPositionMs) {
        return put(PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, lastPlaybackPositionMs);
    }

    public T d(int durationMs) {
        return put(PreviewPrograms.COLUMN_DURATION_MILLIS, durationMs);
    }
}
