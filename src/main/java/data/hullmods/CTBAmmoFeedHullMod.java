/*
 * Cuts ballistic weapon flux cost and, for non-beam ballistic weapons in a fixed set of four slot
 * ids, doubles their range and shortens their cooldown each frame. The cooldown cut grows with the
 * ship's flux level. The s-mod check picks the stronger flux and cooldown values in both the stats
 * pass and the ship pass. The per-frame work lives in a listener that gathers the matching weapons
 * once, when it is built, and then caps their remaining cooldown in advance. Only the
 * ctb_apprentice hull accepts this hullmod, and the refit picker never lists it.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CTBAmmoFeedHullMod extends BaseHullMod {

    /**
     * Percent cooldown cut at zero flux; advance scales it by (1 + flux level), so at full flux it
     * doubles, which is why description param 2 shows ROF_BONUS * 2.
     */
    public static final int ROF_BONUS = 30;
    public static final int ROF_BONUS_S_MOD = 40;

    /**
     * Percent taken off ballistic flux cost: 25 becomes the multiplier (100 - 25) * 0.01 = 0.75,
     * and the s-mod value 35 gives 0.65.
     */
    public static final int FLUX_REDUCTION = 25;
    public static final int FLUX_REDUCTION_S_MOD = 35;

    /**
     * Slot ids whose weapons get both the range and the cooldown effect.
     */
    private static final Set<String> SLOTS = new HashSet<>();

    static {
        SLOTS.add("WS 001");
        SLOTS.add("WS 002");
        SLOTS.add("WS 004");
        SLOTS.add("WS 005");
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        if (isSMod(stats)) {
            stats.getBallisticWeaponFluxCostMod().modifyMult(id, (100f - FLUX_REDUCTION_S_MOD) * 0.01f);
        } else {
            stats.getBallisticWeaponFluxCostMod().modifyMult(id, (100f - FLUX_REDUCTION) * 0.01f);
        }

    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (isSMod(ship)) {
            ship.addListener(new ammoFeedListener(ship, ROF_BONUS_S_MOD));
        } else {
            ship.addListener(new ammoFeedListener(ship, ROF_BONUS));
        }

        // This filter must stay identical to the one in the listener constructor, so that the same
        // weapons get both effects; e.g. a 700 range weapon in a listed slot becomes 1400.
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getType() == WeaponAPI.WeaponType.BALLISTIC && !weapon.isBeam() && !weapon.isBurstBeam()) {
                if (SLOTS.contains(weapon.getSlot().getId())) {
                    weapon.ensureClonedSpec();
                    weapon.getSpec().setMaxRange(weapon.getSpec().getMaxRange() * 2.0f);
                }
            }
        }
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Any other hull is refused before the inherited check runs.
        if (!CjyToolClass.getTrueHullId(ship).equals("ctb_apprentice")) return false;
        return super.isApplicableToShip(ship);
    }

    @Override
    public boolean showInRefitScreenModPickerFor(ShipAPI ship) {
        return false;
    }


    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Index 0 is the flux cut, 1 the zero-flux cooldown cut and 2 the full-flux cut; any other
        // index yields null.
        if (index == 0) return FLUX_REDUCTION + "%";
        if (index == 1) return ROF_BONUS + "%";
        if (index == 2) return ROF_BONUS * 2 + "%";
        return null;
    }

    @Override
    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return FLUX_REDUCTION_S_MOD + "%";
        if (index == 1) return ROF_BONUS_S_MOD + "%";
        if (index == 2) return ROF_BONUS_S_MOD * 2 + "%";
        return null;
    }

    /**
     * The weapon list is filled only in the constructor, so weapons present after the listener is
     * added are not tracked.
     */
    private static class ammoFeedListener implements AdvanceableListener {
        final ShipAPI ship;
        List<WeaponAPI> weapons = new ArrayList<>();
        final int ROF;

        public ammoFeedListener(ShipAPI ship, int rofBonus) {
            this.ship = ship;
            this.ROF = rofBonus;
            for (WeaponAPI weapon : ship.getAllWeapons()) {
                if (weapon.getType() == WeaponAPI.WeaponType.BALLISTIC && !weapon.isBeam() && !weapon.isBurstBeam()) {
                    if (SLOTS.contains(weapon.getSlot().getId())) {
                        weapons.add(weapon);
                    }
                }
            }
        }

        @Override
        public void advance(float amount) {
            float level = ship.getFluxLevel();
            // Example with bonus 30 at flux level 0.5: (1.5 * 30) * 0.01 = 0.45, so the factor is
            // 0.55; at full flux it is 0.4, and with the s-mod bonus 40 at full flux it is 0.2.
            float ROF = ((1f + level) * this.ROF) * 0.01f;
            ROF = 1f - ROF;

            for (WeaponAPI weapon : weapons) {
                // Weapons mid-burst are skipped. Remaining cooldown is only ever lowered to the
                // scaled full cooldown, so repeating this each frame caps the value instead of
                // compounding; e.g. cooldown 2, factor 0.55 gives a cap of 1.1, and once below
                // that the weapon counts down untouched.
                if (!weapon.isInBurst()) {
                    float coolDown = weapon.getCooldown() * ROF;
                    float t = weapon.getCooldownRemaining();
                    if (coolDown < t) {
                        weapon.setRemainingCooldownTo(coolDown);
                    }
                }
            }
        }
    }
}
