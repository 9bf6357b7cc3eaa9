// Stand-in for the game's orbit: a circular orbit around a focus (angle, radius, days per turn) that moves the entity it belongs to.
package com.fs.starfarer.api.campaign;

import org.lwjgl.util.vector.Vector2f;

public class OrbitAPI {
    private final SectorEntityToken focus;
    private final float radius, orbitDays;
    private float angle;
    private SectorEntityToken entity;

    /** See FactoryAPI.createCircularOrbit. */
    public OrbitAPI(SectorEntityToken focus, float angle, float radius, float orbitDays) {
        this.focus = focus;
        this.angle = angle;
        this.radius = radius;
        this.orbitDays = orbitDays;
    }

    public SectorEntityToken getFocus() {
        return focus;
    }

    /** The current angle in degrees. */
    public float getAngle() {
        return angle;
    }

    void setAngle(float angle) {
        this.angle = angle;
    }

    public float getRadius() {
        return radius;
    }

    /** The entity this orbit moves. */
    public void setEntity(SectorEntityToken entity) {
        this.entity = entity;
    }

    /** A copy at the same angle, bound to no entity. */
    public OrbitAPI makeCopy() {
        return new OrbitAPI(focus, angle, radius, orbitDays);
    }

    /** Where the orbit is now: on the circle around the focus at the current angle. */
    public Vector2f computeCurrentLocation() {
        double a = Math.toRadians(angle);
        Vector2f f = focus.getLocation();
        return new Vector2f(f.x + radius * (float) Math.cos(a), f.y + radius * (float) Math.sin(a));
    }

    /** Puts the entity (if any) at the current place on the orbit. */
    public void updateLocation() {
        if (entity != null) entity.getLocation().set(computeCurrentLocation());
    }

    /** Host side: the days pass and the angle moves on by a whole turn every orbitDays. */
    void advance(float days) {
        if (orbitDays > 0f) angle = (angle + 360f * days / orbitDays) % 360f;
        updateLocation();
    }
}
