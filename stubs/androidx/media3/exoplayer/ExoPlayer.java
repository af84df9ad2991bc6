// Stand-in for media3's ExoPlayer, a playback engine that Google's Maven alone serves. It keeps
// what it is told and reports state and is-playing changes to its listeners on the main looper;
// it decodes nothing, so a test tells it a duration, an error or the end of the media.
package androidx.media3.exoplayer;

import F.AudioAttributes;
import F.MediaItem;
import F.PlaybackException;
import F.Player;
import M.e_2;
import W.DefaultMediaSourceFactory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {
    /**
     * Listeners always hear back on the main looper here, while the real player uses the looper of
     * the thread that created its builder.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final long seekBackMs;
    private final long seekForwardMs;
    private MediaItem item;
    /**
     * No clock moves this position: only a set item, a seek or end() changes it, while the real
     * player's position grows as it plays.
     */
    private long positionMs;
    private long durationMs = -9223372036854775807L;
    private boolean playWhenReady;
    private int state = 1;
    private boolean released;

    ExoPlayer(Builder builder) {
        seekBackMs = builder.seekBackMs;
        seekForwardMs = builder.seekForwardMs;
    }

    /** The item last set, for a test to read. */
    public MediaItem getMediaItem() {
        return item;
    }

    /** What only decoding the media learns: its duration. */
    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    /** What only decoding the media learns: an error, after which the player is idle. */
    public void fail(int errorCode) {
        if (!released) change(1, playWhenReady, new PlaybackException(errorCode));
    }

    /** What only decoding the media learns: its end. */
    public void end() {
        if (released) return;
        if (durationMs > 0) positionMs = durationMs;
        change(4, playWhenReady, null);
    }

    // Applies the new state and reports it, with any error and is-playing change, after the call
    // returns.
    private void change(int newState, boolean newPlayWhenReady, PlaybackException error) {
        boolean wasPlaying = E();
        int oldState = state;
        state = newState;
        playWhenReady = newPlayWhenReady;
        boolean playing = E();
        mainHandler.post(() -> {
            for (Listener listener : new ArrayList<>(listeners)) {
                if (error != null) listener.V(error);
                if (oldState != newState) listener.X(newState);
                if (wasPlaying != playing) listener.t0(playing);
            }
        });
    }

    @Override public void t(MediaItem item) {
        b0(item, 0);
    }

    @Override public void b0(MediaItem item, long positionMs) {
        if (released) return;
        this.item = item;
        this.positionMs = positionMs;
    }

    @Override public void j() {
        if (!released && item != null && (state == 1 || state == 4)) change(3, playWhenReady, null);
    }

    @Override public void m(boolean playWhenReady) {
        if (!released) change(state, playWhenReady, null);
    }

    @Override public boolean w() {
        return playWhenReady;
    }

    @Override public void h() {
        m(true);
    }

    @Override public void i() {
        m(false);
    }

    @Override public boolean E() {
        return !released && playWhenReady && state == 3;
    }

    @Override public int z() {
        return state;
    }

    @Override public void L() {
        e0(0);
    }

    @Override public void e0(long positionMs) {
        if (!released) this.positionMs = positionMs;
    }

    @Override public long m0() {
        return positionMs;
    }

    @Override public long Y() {
        return durationMs;
    }

    @Override public void j0() {
        e0(Math.max(0, positionMs - seekBackMs));
    }

    @Override public void h0() {
        long target = positionMs + seekForwardMs;
        e0(durationMs > 0 ? Math.min(durationMs, target) : target);
    }

    @Override public void K(Listener listener) {
        if (!released) listeners.add(listener);
    }

    @Override public void u(Listener listener) {
        listeners.remove(listener);
    }

    @Override public void a() {
        released = true;
        listeners.clear();
        state = 1;
    }

    public boolean isReleased() {
        return released;
    }

    public static final class Builder {
        private long seekBackMs = 5000;
        private long seekForwardMs = 15000;

        /**
         * These arguments are ignored, as are the media source factory, load control, audio
         * attributes and noisy-audio flag given to the setters below; the real builder applies
         * each one.
         */
        public Builder(Context context, e_2 renderersFactory) {
        }

        public Builder k(DefaultMediaSourceFactory mediaSourceFactory) {
            return this;
        }

        public Builder j(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder l(long seekBackMs) {
            this.seekBackMs = seekBackMs;
            return this;
        }

        public Builder m(long seekForwardMs) {
            this.seekForwardMs = seekForwardMs;
            return this;
        }

        public Builder h(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public Builder i(boolean handleAudioBecomingNoisy) {
            return this;
        }

        public ExoPlayer g() {
            return new ExoPlayer(this);
        }
    }
}
