// Stand-in for the game's sound player: plays nothing, keeps the ids of the sounds asked for.
package com.fs.starfarer.api;

import java.util.ArrayList;
import java.util.List;

public class SoundPlayerAPI {
    private final List<String> played = new ArrayList<>();

    public void playUISound(String id, float pitch, float volume) {
        played.add(id);
    }

    public void playSound(String id, float pitch, float volume, org.lwjgl.util.vector.Vector2f loc, org.lwjgl.util.vector.Vector2f vel) {
        played.add(id);
    }

    /** A sound that plays while it is asked for every frame; the stand-in keeps its id like any other. */
    public void playLoop(String id, Object playingEntity, float pitch, float volume, org.lwjgl.util.vector.Vector2f loc, org.lwjgl.util.vector.Vector2f vel) {
        played.add(id);
    }

    public void playLoop(String id, Object playingEntity, float pitch, float volume, org.lwjgl.util.vector.Vector2f loc,
                         org.lwjgl.util.vector.Vector2f vel, float fadeIn, float fadeOut) {
        played.add(id);
    }

    /** Host side: the sounds asked for so far. */
    public List<String> getPlayed() {
        return played;
    }
}
