// Stand-in for the game's sound player: plays nothing.
package com.fs.starfarer.api;

public class SoundPlayerAPI {
    public void playUISound(String id, float pitch, float volume) {
    }

    public void playSound(String id, float pitch, float volume, org.lwjgl.util.vector.Vector2f loc, org.lwjgl.util.vector.Vector2f vel) {
    }

    /** A sound that plays while it is asked for every frame. */
    public void playLoop(String id, Object playingEntity, float pitch, float volume, org.lwjgl.util.vector.Vector2f loc, org.lwjgl.util.vector.Vector2f vel) {
    }

    public void playLoop(String id, Object playingEntity, float pitch, float volume, org.lwjgl.util.vector.Vector2f loc,
                         org.lwjgl.util.vector.Vector2f vel, float fadeIn, float fadeOut) {
    }
}
