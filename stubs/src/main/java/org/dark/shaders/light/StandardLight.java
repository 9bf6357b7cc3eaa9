// Stand-in for GraphicsLib's StandardLight (renderer): keeps its place, motion, anchor and settings, lights nothing.
package org.dark.shaders.light;

import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class StandardLight {
    private final Vector2f location, velocity, offset;
    private CombatEntityAPI anchor;
    private float size, intensity, lifetime = -1f, fadeOut;
    private Color color = Color.WHITE;

    /** A light at location moving with velocity, or held at offset from the anchor when there is one. */
    public StandardLight(Vector2f location, Vector2f velocity, Vector2f offset, CombatEntityAPI anchor) {
        this.location = new Vector2f(location);
        this.velocity = new Vector2f(velocity);
        this.offset = offset == null ? new Vector2f() : new Vector2f(offset);
        this.anchor = anchor;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /** Fades out over the given seconds. */
    public void fadeOut(float time) {
        fadeOut = time;
    }

    /** Seconds the light lasts before it fades. */
    public void setLifetime(float lifetime) {
        this.lifetime = lifetime;
    }

    public void attachTo(CombatEntityAPI anchor) {
        this.anchor = anchor;
    }
}
