// Stand-in for the game's DamageAPI: one shot's or beam's damage: the amount, its type, soft flux, a multiplier and the stats of the ship that deals it.
package com.fs.starfarer.api.combat;

public class DamageAPI {
    private float damage;
    private DamageType type;
    private boolean softFlux;
    private float dpsDuration;
    private final MutableStat modifier = new MutableStat(1f);
    private final MutableShipStatsAPI stats;

    /** Host side: damage of a type dealt by the ship of those stats (null when none). */
    public DamageAPI(float damage, DamageType type, MutableShipStatsAPI stats) {
        this.damage = damage;
        this.type = type;
        this.stats = stats;
    }

    /** The damage before the modifier (the same as getDamage). */
    public float getBaseDamage() {
        return damage;
    }

    /** The damage before the modifier. */
    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public DamageType getType() {
        return type;
    }

    public void setType(DamageType type) {
        this.type = type;
    }

    public boolean isSoftFlux() {
        return softFlux;
    }

    public void setSoftFlux(boolean softFlux) {
        this.softFlux = softFlux;
    }

    /** The multiplier applied when the damage is dealt (1 unless modified). */
    public MutableStat getModifier() {
        return modifier;
    }

    /** The stats of the ship that deals it, or null. */
    public MutableShipStatsAPI getStats() {
        return stats;
    }

    /** For a beam, the seconds of its damage per second this hit stands for; 0 for a shot. */
    public float getDpsDuration() {
        return dpsDuration;
    }

    void setDpsDuration(float dpsDuration) {
        this.dpsDuration = dpsDuration;
    }

    /** Host side: what the hit deals: the damage (times the beam's seconds) times the modifier. */
    float computeDamageDealt() {
        float base = dpsDuration > 0 ? damage * dpsDuration : damage;
        return base * modifier.getModifiedValue();
    }
}
