// Stand-in for media3's MediaMetadata: keeps the title.
package F;

/**
 * Only a title, unlike media3's full metadata.
 */
public final class MediaMetadata {
    public final CharSequence title;

    MediaMetadata(CharSequence title) {
        this.title = title;
    }

    public static final class Builder {
        private CharSequence title;

        public Builder q0(CharSequence title) {
            this.title = title;
            return this;
        }

        public MediaMetadata K() {
            return new MediaMetadata(title);
        }
    }
}
