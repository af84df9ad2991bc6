// Stand-in for media3's DefaultMediaSourceFactory: configuration that the player stand-in ignores.
package W;

import K.DefaultDataSource;
import a0.DefaultLoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory {
    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSourceFactory) {
    }

    /**
     * The data source factory and the policy are ignored here; media3 uses both when it loads
     * media.
     */
    public DefaultMediaSourceFactory d(DefaultLoadErrorHandlingPolicy policy) {
        return this;
    }
}
