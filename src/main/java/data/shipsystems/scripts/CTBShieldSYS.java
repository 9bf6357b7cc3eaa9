/*
 * Turns a ship's custom shield on and off as a ship system, sending each call to one of two shield
 * controllers. If the combat data plugin holds an energy core script with a shield for the ship,
 * that shield is toggled. Otherwise a CTBShieldManager is used, stored in the plugin's combat data
 * under the ship id plus "CTBShieldManager" and created on first need. apply enables the shield,
 * unapply disables it, and isUsable asks the chosen controller whether the shield can be enabled.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.hullmods.energycore.CTBShieldManager;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBObjRunner;

public class CTBShieldSYS extends BaseShipSystemScript {

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        // apply does nothing for a ship that is not in play.
        if (stats.getEntity() == null || !Global.getCombatEngine().isEntityInPlay(stats.getEntity())) {
            return;
        }

        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        if (dataplugin != null) {
            // The energy core shield, when present, takes priority over any stored manager.
            CTBEnergyCoreScript script = dataplugin.getEnergyCoreScript((ShipAPI) stats.getEntity(), false);
            if (script != null && script.getShield(false) != null) {
                script.getShield(false).Toogle(true);
            } else {
                ShipAPI ship = (ShipAPI) stats.getEntity();
                if (dataplugin.getCTBCombatData().containsKey(ship.getId() + "CTBShieldManager")) {
                    ((CTBShieldManager) dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager")).Toogle(true);
                } else {
                    // Storing the new manager means later apply, unapply and isUsable calls find
                    // and reuse the same instance under the same key.
                    CTBShieldManager manager = new CTBShieldManager(ship);
                    manager.Toogle(true);
                    dataplugin.addCTBCombatData(ship.getId() + "CTBShieldManager", manager);
                }
            }
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        if (dataplugin != null) {
            // unapply mirrors apply but has no in-play check, so it toggles off even for an entity
            // that apply would skip.
            CTBEnergyCoreScript script = dataplugin.getEnergyCoreScript((ShipAPI) stats.getEntity(), false);
            if (script != null && script.getShield(false) != null) {
                script.getShield(false).Toogle(false);
            } else {
                ShipAPI ship = (ShipAPI) stats.getEntity();
                if (dataplugin.getCTBCombatData().containsKey(ship.getId() + "CTBShieldManager")) {
                    ((CTBShieldManager) dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager")).Toogle(false);
                } else {
                    // If no manager existed yet, one is still created and stored in the off state
                    // so later calls find it.
                    CTBShieldManager manager = new CTBShieldManager(ship);
                    manager.Toogle(false);
                    dataplugin.addCTBCombatData(ship.getId() + "CTBShieldManager", manager);
                }
            }
        }
    }

    @Override
    public boolean isUsable(ShipSystemAPI system, ShipAPI ship) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        if (dataplugin != null) {
            CTBEnergyCoreScript script = dataplugin.getEnergyCoreScript(ship, false);
            // Usability is delegated to whichever controller applies, with the same priority as in
            // apply.
            if (script != null && script.getShield(false) != null) {
                return script.getShield(false).canEnableShield();
            } else {
                if (dataplugin.getCTBCombatData().containsKey(ship.getId() + "CTBShieldManager")) {
                    return ((CTBShieldManager) dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager")).canEnableShield();
                } else {
                    // A missing manager is created and stored here too, so the first usability
                    // check also sets up the controller.
                    CTBShieldManager manager = new CTBShieldManager(ship);
                    dataplugin.addCTBCombatData(ship.getId() + "CTBShieldManager", manager);
                    return manager.canEnableShield();
                }
            }
        }
        // Without the combat data plugin the system is never usable.
        return false;
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        // Only index 0 yields a status line, text from the text manager with the second argument
        // false; any other index returns null, ending the list.
        if (index == 0) {
            return new StatusData(CTBObjRunner.getInstance().getTextManagerInstance().
                            GenerateRandomTexts("CTBShieldSYS_01", false),
                    false);
        }


        return null;
    }
}
