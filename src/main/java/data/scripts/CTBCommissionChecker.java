/*
 * Once each in-game day it checks whether the player holds a ctb_trader commission. It sets the
 * "ExStart" combat item data for ctb_red_crystal and ctb_erosion_ammo to 24 if so, and to 0
 * otherwise. It never asks to be removed.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

public class CTBCommissionChecker implements CTBObjRunner.CTBRunner {
    public static String Checker_id = "CTBCommissionChecker";
    long timestamp;
    /**
     * Never changed, so the check fires whenever more than one day has passed since the last run.
     */
    float days = 1f;
    public CTBCommissionChecker() {
        timestamp = Global.getSector().getClock().getTimestamp();
    }
    @Override
    public void advance(float amount) {
        if(Global.getSector() == null || Global.getSector().isPaused()) {
            return;
        }
        if(Global.getSector().getClock().getElapsedDaysSince(timestamp) > days){
            // The timestamp restarts at each run, so intervals count from the last check and not
            // from fixed calendar days.
            timestamp = Global.getSector().getClock().getTimestamp();
            // A player with no commission gets null here; the null test sends that case to the
            // else branch before contentEquals is reached.
            if(Misc.getCommissionFactionId() != null && Misc.getCommissionFactionId().contentEquals("ctb_trader")) {
                CjyToolClass.setCombatItemData("player", "ctb_red_crystal", 24, "ExStart",false);
                CjyToolClass.setCombatItemData("player", "ctb_erosion_ammo", 24, "ExStart",false);

            } else {
                CjyToolClass.setCombatItemData("player", "ctb_red_crystal", 0, "ExStart",false);
                CjyToolClass.setCombatItemData("player", "ctb_erosion_ammo", 0, "ExStart",false);

            }
        }
    }

    @Override
    public void whenRemove() {
    }

    @Override
    public boolean shouldRemove() {
        return false;
    }

    @Override
    public String getId() {
        return Checker_id;
    }
}
