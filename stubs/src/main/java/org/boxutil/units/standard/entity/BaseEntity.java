// Stand-in for the common part of BoxUtil's render entities (renderer): keeps their timer, place and layer, draws nothing.
package org.boxutil.units.standard.entity;

import com.fs.starfarer.api.combat.CombatEngineLayers;

import org.lwjgl.util.vector.Vector2f;

public class BaseEntity {
    private float fadeIn, full, fadeOut;
    private final Vector2f location = new Vector2f();
    private CombatEngineLayers layer;

    public void setGlobalTimer(float fadeIn, float full, float fadeOut) {
        this.fadeIn = fadeIn;
        this.full = full;
        this.fadeOut = fadeOut;
    }

    public void setLocation(Vector2f location) {
        this.location.set(location);
    }

    public void setLayer(CombatEngineLayers layer) {
        this.layer = layer;
    }
}
