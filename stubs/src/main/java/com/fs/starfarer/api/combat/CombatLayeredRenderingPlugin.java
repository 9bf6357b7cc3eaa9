// Stand-in for the game's CombatLayeredRenderingPlugin: a plugin the combat engine advances and asks to render every frame.
package com.fs.starfarer.api.combat;

import java.util.EnumSet;

public interface CombatLayeredRenderingPlugin {
    void advance(float amount);

    void render(CombatEngineLayers layer, ViewportAPI viewport);

    float getRenderRadius();

    /** Whether it is done; the engine then drops it. */
    boolean isExpired();

    /** The layers the engine asks it to render on. */
    EnumSet<CombatEngineLayers> getActiveLayers();
}
