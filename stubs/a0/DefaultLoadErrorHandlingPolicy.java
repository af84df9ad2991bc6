// Stand-in for media3's DefaultLoadErrorHandlingPolicy: configuration that the player stand-in ignores.
package a0;

public final class DefaultLoadErrorHandlingPolicy {
    /**
     * The retry count is ignored here; media3's policy uses it as the minimum number of retries
     * for failed loads.
     */
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
    }
}
