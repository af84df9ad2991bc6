// Stand-in for media3's PlaybackException: carries the error code only.
package F;

public class PlaybackException extends Exception {
    public final int c;

    public PlaybackException(int code) {
        super("playback error " + code);
        c = code;
    }
}
