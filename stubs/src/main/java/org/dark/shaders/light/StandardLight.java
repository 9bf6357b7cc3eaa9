// Stand-in for GraphicsLib's StandardLight (renderer): a light that keeps nothing and lights nothing.
package org.dark.shaders.light;

import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class StandardLight {
    /** A light at location moving with velocity, or held at offset from the anchor when there is one. */
    public StandardLight(Vector2f location, Vector2f velocity, Vector2f offset, CombatEntityAPI anchor) {
    }

    public void setSize(float size) {
    }

    public void setIntensity(float intensity) {
    }

    public void setColor(Color color) {
    }

    /** Fades out over the given seconds. */
    public void fadeOut(float time) {
    }

    /** Seconds the light lasts before it fades. */
    public void setLifetime(float lifetime) {
    }

    public void attachTo(CombatEntityAPI anchor) {
    }
}
