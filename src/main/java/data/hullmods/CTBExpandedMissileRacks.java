/*
 * Hullmod that raises missile ammo by 400 percent and removes the missleracks mod from the same
 * variant. As an S-mod it also multiplies missile rate of fire by 0.8, which is shown as a
 * penalty.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.CTBModPlugin;

public class CTBExpandedMissileRacks extends BaseHullMod {
    public static float AMMO_BONUS = 400f;
    public static float SMOD_ROF_MULT = 0.8f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getMissileAmmoBonus().modifyPercent(id, AMMO_BONUS);
        boolean sMod = isSMod(stats);

        if (sMod) {
            stats.getMissileRoFMult().modifyMult(id, SMOD_ROF_MULT);
        }

        // The two mods are not kept together. With MagicLib present, the removal goes through its
        // warning helper; otherwise the mod is removed directly and a warning sound plays.
        if (stats.getVariant().hasHullMod("missleracks")) {
            if (CTBModPlugin.hasMagicLib) {
                CTBMagicLibHullModAction.removeHullmodWithWarning(stats.getVariant(), "missleracks", spec.getId());
            } else {
                stats.getVariant().removeMod("missleracks");
                Global.getSoundPlayer().playUISound("cr_playership_warning", 1f, 100f);
            }
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "" + (int) AMMO_BONUS + "%";
        return null;
    }

    @Override
    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Shows the S-mod rate-of-fire loss: (1 - 0.8) * 100 rounds to 20%.
        if (index == 0) return "" + Math.round((1f - SMOD_ROF_MULT) * 100f) + "%";
        return null;
    }

    public boolean isSModEffectAPenalty() {
        return true;
    }
}
