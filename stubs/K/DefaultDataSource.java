// Stand-in for media3's DefaultDataSource: configuration that the player stand-in ignores.
package K;

import android.content.Context;

public final class DefaultDataSource {
    public static final class Factory {
        /**
         * Both arguments are ignored here; media3's factory keeps the context and upstream factory
         * to open sources.
         */
        public Factory(Context context, DefaultHttpDataSource.Factory upstream) {
        }
    }
}
