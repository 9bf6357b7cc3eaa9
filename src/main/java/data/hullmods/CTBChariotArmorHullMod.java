/*
 * Lowers max speed and turn rate by a fixed amount for each child module. Before ship creation it
 * assumes 24 modules. In combat it recomputes the penalty each frame from the modules still alive,
 * so losing modules restores mobility. When stats are built, any hullmod in the conflict set is
 * stripped with a warning, and that conflict is also reported as the reason it cannot be applied.
 * The tooltip adds a shield_shunt line that depends on whether the variant has that mod.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.util.HashSet;
import java.util.Set;

/**
 *	转换模块数量影响移动性
 */
public class CTBChariotArmorHullMod extends BaseHullMod {

    /**
     * With 24 modules: 24 * 0.375 = 9 speed and 24 * 0.25 = 6 turn rate taken off.
     */
    private static final float SPEED_PER_MODULE = .375f;
    private static final float TURN_RATE_PER_MODULE = .25f;

    private static final int DEFAULT_MODULE_NUM = 24;

    private static final Set<String> UNAPPLICABLE = new HashSet<>();
    static {
        UNAPPLICABLE.add("heavyarmor");
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        float speed = DEFAULT_MODULE_NUM * SPEED_PER_MODULE;
        float turn = DEFAULT_MODULE_NUM * TURN_RATE_PER_MODULE;
        // The modifiers are keyed by spec id, the same key advanceInCombat uses, so the combat
        // value replaces this one instead of stacking.
        stats.getMaxSpeed().modifyFlat(spec.getId(), -speed);
        stats.getMaxTurnRate().modifyFlat(spec.getId(), -turn);

        for (String hullMod : UNAPPLICABLE) {
            if (stats.getVariant().hasHullMod(hullMod)) {
            	// With MagicLib present, removal goes through its helper; otherwise the mod is
            	// removed directly and a UI warning sound plays.
            	if (CTBModPlugin.hasMagicLib) {
            		CTBMagicLibHullModAction.removeHullmodWithWarning(stats.getVariant(), hullMod, spec.getId());
            	} else {
		            stats.getVariant().removeMod(hullMod);
		            Global.getSoundPlayer().playUISound("cr_playership_warning", 1f, 100f);
            	}
            }
        }
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // A null ship is rejected here, whereas checkApplicable returns null (no reason) for it.
        return ship != null && checkApplicable(ship) == null;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        return checkApplicable(ship);
    }

    private String checkApplicable(ShipAPI ship) {
        if (ship == null) return null;
        for (String id : UNAPPLICABLE) {
            if (ship.getVariant().hasHullMod(id)) {
                // The conflict reason names the first conflicting mod found, by its display name.
                return "与" + Global.getSettings().getHullModSpec(id).getDisplayName() + "冲突！";
            }
        }
        return null;
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        float speed = DEFAULT_MODULE_NUM * SPEED_PER_MODULE;
        float turn = DEFAULT_MODULE_NUM * TURN_RATE_PER_MODULE;
        // Float concatenation renders these as "9.0" and "6.0".
        if (index == 0) return speed + "";
        if (index == 1) return turn + "";
        if (index == 2) return Global.getSettings().getHullModSpec("heavyarmor").getDisplayName();
        return null;
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        if (!ship.isAlive()) return;

        float speed = 0f, turn = 0f;
        // Null or dead modules add nothing; e.g. 10 living modules give -3.75 speed and -2.5 turn
        // rate.
        for (ShipAPI module : ship.getChildModulesCopy()) {
            if (module == null || !module.isAlive()) continue;
            speed += SPEED_PER_MODULE;
            turn += TURN_RATE_PER_MODULE;
        }
        // With no living module, the modifier is removed entirely, so no penalty remains.
        if (speed > 0f) {
            ship.getMutableStats().getMaxSpeed().modifyFlat(spec.getId(), -speed);
        } else {
            ship.getMutableStats().getMaxSpeed().unmodify(spec.getId());
        }
        if (turn > 0f) {
            ship.getMutableStats().getMaxTurnRate().modifyFlat(spec.getId(), -turn);
        } else {
            ship.getMutableStats().getMaxTurnRate().unmodify(spec.getId());
        }
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // Shown only for an actual ship, not for the mod spec view.
        if (isForModSpec || ship == null) return;

        HullModSpecAPI spec = Global.getSettings().getHullModSpec("shield_shunt");
        boolean has = ship.getVariant().hasHullMod("shield_shunt");

        TooltipMakerAPI text = tooltip.beginImageWithText(spec.getSpriteName(), 32);
        if (has) {
            // A fixed 15% is shown highlighted when shield_shunt is installed.
            int dmg = 15;
            text.addPara(spec.getDisplayName() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBChariotArmorHullMod_01", false), 10, Misc.getPositiveHighlightColor(), new String[]{
                    dmg + "%"
            });
        } else {
            text.addPara(spec.getDisplayName() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBChariotArmorHullMod_02", false), 10);
        }
        tooltip.addImageWithText(10);
    }
}
