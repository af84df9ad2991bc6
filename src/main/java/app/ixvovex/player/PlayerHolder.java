package app.ixvovex.player;

import F.Player;

import android.os.Bundle;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Keeps the ExoPlayer alive across Activity instances, together with its saved state and
 * the listener registered on it.
 */
abstract class PlayerHolder {

  private static ExoPlayer player;
  // Saved state of the held player; handed out only as copies
  private static Bundle savedState;
  // The listener bound to the current player; detached with it
  private static Player.Listener listener;

  /** True while a player is held. */
  static boolean hasPlayer() {
    return player != null;
  }

  // Releases any held player, then holds the given one
  static void setPlayer(ExoPlayer player, Bundle state) {
    // Releasing first also detaches the old listener and clears the old state before the new
    // player is held.
    releasePlayer();
    PlayerHolder.player = player;
    // Defensive copy of the caller's bundle
    savedState = state == null ? new Bundle() : new Bundle(state);
  }

  // Swaps the listener registered on the held player; does nothing without a player
  static void setPlayerListener(Player.Listener newListener) {
    // Without a player, the new listener is dropped rather than kept for later.
    if (player != null) {
      if (listener != null) {
        player.u(listener);
      }
      listener = newListener;
      if (listener != null) {
        player.K(listener);
      }
    }
  }

  static ExoPlayer getPlayer() {
    return player;
  }

  static void releasePlayer() {
    ExoPlayer toRelease = detachPlayer();
    if (toRelease != null) {
      toRelease.a();
    }
  }

  /** Replaces the saved state while a player is held. */
  static void saveState(Bundle state) {
    if (player != null && state != null) {
      savedState = new Bundle(state);
    }
  }

  /** A copy of the saved state, or null if there is none. */
  static Bundle getSavedState() {
    return savedState == null ? null : new Bundle(savedState);
  }

  /** Detaches and returns the held player without releasing it. */
  static ExoPlayer detachPlayer() {
    // The listener is removed before the fields are cleared, so the detached player no longer
    // calls it.
    if (player != null && listener != null) {
      player.u(listener);
    }
    ExoPlayer detached = player;
    player = null;
    // State is cleared together with the player, so getSavedState returns null after a detach or
    // release.
    savedState = null;
    listener = null;
    return detached;
  }
}
