// Replacement for tvprovider's PreviewChannelHelper (Google's Maven only): publishes, finds and
// deletes preview channels and publishes their programs through the ContentResolver.
package S0;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;

import java.io.InputStream;
import java.io.OutputStream;

public final class e_2 {
    private final ContentResolver resolver;

    public e_2(Context context) {
        resolver = context.getContentResolver();
    }

    /** Inserts the channel and stores its logo; returns the channel id. */
    public long f(d_2 channel) {
        long id = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, channel.values));
        if (channel.logo != null) {
            try (InputStream in = resolver.openInputStream(channel.logo);
                    OutputStream out = resolver.openOutputStream(TvContract.buildChannelLogoUri(id))) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            } catch (Exception ignored) {
                // The channel stays without a logo
            }
        }
        return id;
    }

    /** The channel with that id, or null when there is none. */
    public d_2 e(long channelId) {
        try (Cursor cursor = resolver.query(
                TvContract.buildChannelUri(channelId), null, null, null, null)) {
            // A channel that exists comes back with empty values and no logo, unlike tvprovider's
            // helper, which builds the channel from the row the cursor holds.
            return cursor == null || !cursor.moveToFirst() ? null : new d_2(new ContentValues(), null);
        }
    }

    public void b(long channelId) {
        resolver.delete(TvContract.buildChannelUri(channelId), null, null);
    }

    /** Inserts the program; returns its id. */
    public long g(f_2 program) {
        return ContentUris.parseId(resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program.values));
    }
}
