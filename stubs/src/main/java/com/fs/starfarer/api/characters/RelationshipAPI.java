// Stand-in for the game's relationship: a value from -1 to 1 and the reputation level it falls in.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.RepLevel;

public class RelationshipAPI {
    private float rel;

    public float getRel() {
        return rel;
    }

    /** Kept within -1 to 1. */
    public void setRel(float rel) {
        this.rel = Math.max(-1f, Math.min(1f, rel));
    }

    public RepLevel getLevel() {
        return RepLevel.getLevelFor(rel);
    }

    /** Moves the value into the level, to the level's bound nearest the current value; a value already in it stays. */
    public void setLevel(RepLevel level) {
        if (getLevel() == level) return;
        setRel(rel < level.getMin() ? level.getMin() : level.getMax());
    }

    public boolean isHostile() {
        return getLevel() == RepLevel.HOSTILE;
    }

    /**
     * Adds delta, but not past the limit level: a rise stops at the limit's highest value, a fall
     * at its lowest (a value already past the limit does not move). True if the value changed.
     */
    public boolean adjustRelationship(float delta, RepLevel limit) {
        float before = rel;
        float target = rel + delta;
        if (limit != null) {
            if (delta > 0) target = Math.min(target, Math.max(rel, limit.getMax()));
            else target = Math.max(target, Math.min(rel, limit.getMin()));
        }
        setRel(target);
        return rel != before;
    }
}
