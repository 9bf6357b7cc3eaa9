// Stand-in for the game's CombatLayeredRenderingPlugin: a plugin the combat engine advances and asks to render every frame.
package com.fs.starfarer.api.combat;

public interface CombatLayeredRenderingPlugin {
    void advance(float amount);

    void render(CombatEngineLayers layer, ViewportAPI viewport);

    float getRenderRadius();
}
