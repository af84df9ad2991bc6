// Stand-in for media3's AudioAttributes: configuration that the player stand-in ignores.
package F;

public final class AudioAttributes {
    public static final class Builder {
        public Builder c(int usage) {
            return this;
        }

        public Builder b(int contentType) {
            return this;
        }

        /**
         * Usage and content type are dropped here; media3's builder keeps both in the attributes
         * it builds.
         */
        public AudioAttributes a() {
            return new AudioAttributes();
        }
    }
}
