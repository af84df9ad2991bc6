// Stand-in for media3's DefaultLoadControl: configuration that the player stand-in ignores.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public static final class Builder {
        /**
         * The four buffer durations are ignored here, while media3's builder checks them and
         * applies them to the control it builds.
         */
        public Builder b(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) {
            return this;
        }

        public DefaultLoadControl a() {
            return new DefaultLoadControl();
        }
    }
}
