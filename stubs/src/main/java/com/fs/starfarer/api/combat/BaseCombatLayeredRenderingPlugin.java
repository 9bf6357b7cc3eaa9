// Stand-in for the game's BaseCombatLayeredRenderingPlugin: a layered rendering plugin on one layer that does nothing by default.
package com.fs.starfarer.api.combat;

import java.util.EnumSet;

public class BaseCombatLayeredRenderingPlugin implements CombatLayeredRenderingPlugin {
    protected CombatEngineLayers layer = CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER;

    public void advance(float amount) {
    }

    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
    }

    public float getRenderRadius() {
        return 0f;
    }

    public boolean isExpired() {
        return false;
    }

    /** The layers the engine renders it on: its own layer. */
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        return EnumSet.of(layer);
    }
}
