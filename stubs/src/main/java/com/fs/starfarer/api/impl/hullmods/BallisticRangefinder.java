// Stand-in for the game's BallisticRangefinder hull mod: its bonus tiers and the listener that lengthens small and medium ballistic weapons' base range up to a cap (the numbers are the stand-in's own).
package com.fs.starfarer.api.impl.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponBaseRangeModifier;

public class BallisticRangefinder extends BaseHullMod {
    /** Range added to small (and, in the top tier, medium) weapons; tier 1, 2, 3 by the largest ballistic slot. */
    public static float BONUS_SMALL_1 = 100f;
    public static float BONUS_SMALL_2 = 150f;
    public static float BONUS_SMALL_3 = 200f;
    public static float BONUS_MEDIUM_3 = 100f;
    /** No bonus takes a weapon's base range past this. */
    public static float BONUS_MAX_1 = 800f;
    public static float BONUS_MAX_2 = 900f;
    public static float BONUS_MAX_3 = 1000f;
    /** Hybrid slots: the bonus scaled by this, and at least the minimum. */
    public static float HYBRID_MULT = 0.5f;
    public static float HYBRID_BONUS_MIN = 50f;

    /** Adds the small or medium bonus to a ballistic weapon's base range, up to the cap. */
    public static class RangefinderRangeModifier implements WeaponBaseRangeModifier {
        public float small, medium, max;

        public RangefinderRangeModifier(float small, float medium, float max) {
            this.small = small;
            this.medium = medium;
            this.max = max;
        }

        public float getWeaponBaseRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
            return 0f;
        }

        public float getWeaponBaseRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
            return 1f;
        }

        public float getWeaponBaseRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
            if (weapon.getType() != WeaponAPI.WeaponType.BALLISTIC) return 0f;
            float bonus = weapon.getSize() == WeaponAPI.WeaponSize.SMALL ? small : weapon.getSize() == WeaponAPI.WeaponSize.MEDIUM ? medium : 0f;
            return Math.max(0f, Math.min(bonus, max - weapon.getSpec().getMaxRange()));
        }
    }
}
