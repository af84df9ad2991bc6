// Stand-in for media3's Player interface (androidx.media3 is served only by Google's Maven).
package F;

public interface Player {
    void t(MediaItem item);

    void b0(MediaItem item, long positionMs);

    void j();

    void m(boolean playWhenReady);

    boolean w();

    void h();

    void i();

    boolean E();

    int z();

    void L();

    void e0(long positionMs);

    long m0();

    long Y();

    void j0();

    void h0();

    void K(Listener listener);

    void u(Listener listener);

    void a();

    /** Playback reports: state changes, errors and is-playing changes. */
    interface Listener {
        void X(int state);

        void V(PlaybackException error);

        void t0(boolean isPlaying);
    }
}
