// Stand-in for media3's DefaultHttpDataSource: configuration that the player stand-in ignores.
package K;

public final class DefaultHttpDataSource {
    /**
     * Every setting is dropped here, while media3 applies the user agent, timeouts and redirect
     * choice to the connections it opens.
     */
    public static final class Factory {
        public Factory f(String userAgent) {
            return this;
        }

        public Factory d(int connectTimeoutMs) {
            return this;
        }

        public Factory e(int readTimeoutMs) {
            return this;
        }

        public Factory c(boolean allowCrossProtocolRedirects) {
            return this;
        }
    }
}
