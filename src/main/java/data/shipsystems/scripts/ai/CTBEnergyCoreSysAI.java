/*
 * Each frame, toggles the energy core ship system and sets a power override on the ship's
 * CTBEnergyCoreScript, taken from the combat data plugin. init sets a power ceiling from the
 * captain's personality. advance raises that ceiling with flux level, lowers it at low CR and
 * clamps it. It then compares the script's output power against the result to decide whether to
 * stop, keep or start the system. If the ship has no script, an active system is toggled off and
 * nothing else happens.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.ShipwideAIFlags.AIFlags;
import com.fs.starfarer.api.impl.campaign.ids.Personalities;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;

import org.lwjgl.util.vector.Vector2f;

public class CTBEnergyCoreSysAI implements ShipSystemAIScript {


    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    private ShipAPI ship;


    /**
     * Personality-based ceiling from 50 to 150, left at 150 with no captain or an unlisted
     * personality.
     */
    private float maxPow;


    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {

        CTBEnergyCoreScript script=CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
        if(script==null){
            if(system.isActive()){
                ship.useSystem();
            }
            return;
        }
        float pow = maxPow;
        // Example: steady (100) at flux level 0.5 gives 125; below 0.4 CR that drops to 25 and is
        // clamped up to 50.
        pow+=ship.getFluxLevel()*50;

        if(ship.getCurrentCR()<0.4){
            pow-=100;
        }
        pow=Math.min(Math.max(50, pow), 150);
        // With pow 125 this is 50; without the hull mod it triples to 150, then scales by 100/150
        // to 100 and is capped at 100. With the hull mod it ends at about 33.3.
        float overridePow=pow*0.4f;
        if(!ship.getVariant().hasHullMod("CTBCorePowerLimit")){
            overridePow*=3;
        }
        overridePow=Math.min(100,overridePow*100/150);
        
        
        if(system.isActive()){
            // Overload warning or output above the threshold ends the system and clears the
            // override.
            if(script.overLoadWarining()||script.getOutputPow()>pow){
                system.deactivate();
                script.setPowOverride(0);
            }else{
                // With no enemy in range the override is cleared but the system stays on.
                if(!ship.areAnyEnemiesInRange()){
                script.setPowOverride(0);
                }else{
                    script.setPowOverride(overridePow);
                }

            }
        }else{
            // Start only when there is no warning and output is below the threshold, and energy is
            // under 60% or the ship is pursuing or maneuvering on a target.
            if(!script.overLoadWarining() && script.getOutputPow()<pow && (script.getEnergyLevel()<0.6||flags.hasFlag(AIFlags.PURSUING) || flags.hasFlag(AIFlags.MANEUVER_TARGET))){
                ship.useSystem();
            }
        }
    }

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.engine=engine;
        this.system=system;
        this.ship=ship;
        this.flags=flags;
        maxPow=150;
        if(ship.getCaptain()!=null){
            switch (ship.getCaptain().getPersonalityAPI().getId()) {
                case Personalities.TIMID:
                    maxPow=50; break;
                case Personalities.CAUTIOUS:
                    maxPow=75; break;
                case Personalities.STEADY:
                    maxPow=100; break;
                case Personalities.AGGRESSIVE:
                    maxPow=125; break;
                case Personalities.RECKLESS:
                    maxPow=150; break;
            }
        }

    }
}
