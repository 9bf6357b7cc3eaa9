/*
 * Keeps one modifier set per ship in a static map, created lazily by getCTBMutableStats. The set
 * adjusts penetration, ricochet angle, fuse delay, armor and hit-angle normalization values
 * supplied by callers. Each calculation method takes a base value and applies this ship's
 * MutableStat modifiers to it, so modifiers registered on the shared instance affect every later
 * calculation for that ship.
 */
package data.scripts.ships;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;

import de.unkrig.commons.nullanalysis.NotNull;

import java.util.HashMap;
import java.util.Map;

public class CTBMutableStats {
    /**
     * Keyed by the ship object itself, so lookups depend on ShipAPI's equals and hashCode.
     */
    private static final Map<ShipAPI, CTBMutableStats> statsMap = new HashMap<>();

    private final ShipAPI source;
    // Upper limit of the ricochet angle, in degrees.
    public static final int R_Angle = 75;
    public CTBMutableStats (ShipAPI ship) {
        source = ship;
    }

    /**
     * Returns the cached instance for the ship, or creates and stores one on the first call; later
     * calls with the same ship return that same object, so modifiers added through it persist.
     */
    public static CTBMutableStats getCTBMutableStats(@NotNull ShipAPI ship) {
        if (statsMap.containsKey(ship)) {
            return statsMap.get(ship);
        }
        CTBMutableStats stats = new CTBMutableStats(ship);
        statsMap.put(ship, stats);
        return stats;
    }

    public ShipAPI getSource() {
        return source;
    }

    private final MutableStat penetrationFlatMod = new MutableStat(0);
    public MutableStat getPenetrationFlatMod () {
        return penetrationFlatMod;
    }

    private final MutableStat penetrationMultMod = new MutableStat(1f);
    public MutableStat getPenetrationMultMod () {
        return penetrationMultMod;
    }

    /**
     * Adds the flat modifier before multiplying, e.g. basic 100, flat 20 and mult 1.5 give
     * (100+20)*1.5 = 180.
     */
    public float getPenetration(float basic) {
        basic += getPenetrationFlatMod().getModifiedValue();
        basic *= getPenetrationMultMod().getModifiedValue();
        return basic;
    }

    private final MutableStat penetratedAmmoDamageMulti = new MutableStat(1f);
    public MutableStat getPenetratedAmmoDamageMulti () {
        return penetratedAmmoDamageMulti;
    }

    private final MutableStat ricochetAngleFlatMod = new MutableStat(0);

    public MutableStat getRicochetAngleFlatMod () {
        return ricochetAngleFlatMod;
    }

    /**
     * The result is capped at R_Angle but has no lower bound: basic 60 with flat 30 gives min(75,
     * 90) = 75.
     */
    public float getRicochetAngle(float basic) {
        return Math.min(R_Angle, basic + getRicochetAngleFlatMod().getModifiedValue());
    }


    // Fuse Delay
    private final MutableStat fuseDelayFlatMod = new MutableStat(0);
    public MutableStat getFuseDelayFlatMod () {
        return fuseDelayFlatMod;
    }

    /**
     * Purely additive: basic 0.5 with a flat modifier of 0.2 gives 0.7.
     */
    public float getFuseDelay(float basic) {
        return basic + fuseDelayFlatMod.getModifiedValue();
    }

    private final MutableStat armorHardnessMult = new MutableStat(1f);

    public MutableStat getArmorHardnessMult() {
        return armorHardnessMult;
    }

    /**
     * Scales armor by the hardness multiplier before penetration is compared, e.g. 500 armor at
     * 1.2 gives 600.
     */
    public float getArmorForPenetration(float basicArmor) {
        return basicArmor * armorHardnessMult.getModifiedValue();
    }

    private final MutableStat ammoNormalization = new MutableStat(0f);
    public MutableStat getAmmoNormalization() {
        return ammoNormalization;
    }
    // Pulls the angle toward 90 degrees by the normalization factor, clamped to [0, 1].
    public float getAngleAfterNormalization(float angle, float defNormalization) {
        // Example: angle 30 and normalization 0.5 give a deviation of 60, which is halved to 30,
        // so the result is 60; a factor of 1 always returns 90, and a factor of 0 returns the
        // angle unchanged.
        float normal = Math.min(1f, Math.max(0 ,ammoNormalization.getModifiedValue() + defNormalization));
        if (normal != 0) {
            float deviation = 90 - angle;
            deviation = deviation * (1 - normal);
            return 90 - deviation;
        }
        return angle;
    }

}
