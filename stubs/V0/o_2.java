// Stand-in for media3 UI's string resources: the label of an unnamed track.
package V0;

public final class o_2 {
    /**
     * A fixed platform string id replaces media3 UI's own resource, so an unnamed track shows the
     * platform's label instead.
     */
    public static final int n = android.R.string.unknownName;
}
