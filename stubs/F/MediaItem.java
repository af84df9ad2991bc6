// Stand-in for media3's MediaItem: keeps what the item is built from.
package F;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class MediaItem {
    public final Uri uri;
    public final MediaMetadata metadata;
    public final g_2 liveConfiguration;
    public final String mimeType;
    public final List<SubtitleConfiguration> subtitles;

    MediaItem(Builder builder) {
        uri = builder.uri;
        metadata = builder.metadata;
        liveConfiguration = builder.liveConfiguration;
        mimeType = builder.mimeType;
        subtitles = builder.subtitles;
    }

    public static final class Builder {
        private Uri uri;
        private MediaMetadata metadata;
        private g_2 liveConfiguration;
        private String mimeType;
        private List<SubtitleConfiguration> subtitles = new ArrayList<>();

        public Builder h(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder d(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder b(g_2 liveConfiguration) {
            this.liveConfiguration = liveConfiguration;
            return this;
        }

        public Builder e(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder f(List<SubtitleConfiguration> subtitles) {
            this.subtitles = new ArrayList<>(subtitles);
            return this;
        }

        /**
         * Metadata and live configuration left unset stay null here, whereas media3's build fills
         * in empty metadata and a default live configuration.
         */
        public MediaItem a() {
            return new MediaItem(this);
        }
    }

    /** Live configuration; the default one is all that is built. */
    public static final class g_2 {
        public static final class a_2 {
            /**
             * The built live configuration holds no values here, unlike media3's default, which
             * carries unset offsets and playback speeds.
             */
            public g_2 f() {
                return new g_2();
            }
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final String label;
        public final int selectionFlags;

        SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            language = builder.language;
            label = builder.label;
            selectionFlags = builder.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String language;
            private String label;
            private int selectionFlags;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder m(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder l(String language) {
                this.language = language;
                return this;
            }

            public Builder k(String label) {
                this.label = label;
                return this;
            }

            public Builder n(int selectionFlags) {
                this.selectionFlags = selectionFlags;
                return this;
            }

            public SubtitleConfiguration i() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
