/*
 * Marks targets for a targeting beam. On each frame the beam hits something, the hit point, owner,
 * target and source go to the combat data plugin under a key built from the firing ship's id and
 * the weapon slot id. The beam is then recolored every frame: red by default, or with a random
 * color pair chosen once per ship when the firing ship has the CTBNoLaserGuide hullmod.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class CTBTargetingBeamOnhit implements BeamEffectPlugin {
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        // Runs once per plugin instance. The pair is cached in the source's custom data, so every
        // targeting beam from one ship shares the same colors; only this branch sets source.
        if (!init) {
            init = true;
            if (beam.getWeapon().getShip().getVariant().hasHullMod("CTBNoLaserGuide")){
                Color[] c;
                if (beam.getSource().getCustomData().containsKey("CTBTargetingBeamOnhitColors")) c = (Color[]) beam.getSource().getCustomData().get("CTBTargetingBeamOnhitColors");
                else {
                    c = picker.pick();
                    beam.getSource().setCustomData("CTBTargetingBeamOnhitColors", c);
                }
                core = c[0];
                fringe = c[1];
                source = beam.getSource();
            }
        }
        //瞄准光束直接判定 目标
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        // Ship id followed by slot id, giving one key per weapon slot on each ship.
        String key = beam.getSource().getId() + beam.getWeapon().getSlot().getId();
        int owner = beam.getSource().getOwner();
        CombatEntityAPI target = beam.getDamageTarget();
        if (target != null) {
            Vector2f loc = beam.getTo();
            // source is null here unless the hullmod branch ran.
            dataplugin.setTargetingData(key, loc, owner, target, source);
        }
        // Colors are applied every frame, not only at init.
        beam.setCoreColor(core);
        beam.setFringeColor(fringe);
    }

    private ShipAPI source = null;
    boolean init = false;
    /**
     * Default red fringe and core, kept when the hullmod is absent.
     */
    Color fringe = new Color(160, 60, 60, 255);
    Color core = new Color(255, 10, 10, 255);
    Color c = new Color(250, 50, 200, 255);
    Color f = new Color(60, 10, 40, 255);

    /**
     * Shared by all instances and holding nine {core, fringe} pairs added with the default weight,
     * so each is equally likely; pick leaves them in place, so ships may repeat a pair.
     */
    private static final WeightedRandomPicker<Color[]> picker = new WeightedRandomPicker<Color[]>();

    static {
        picker.add(new Color[]{new Color(250, 50, 250, 255), new Color(60, 10, 60, 255)});
        picker.add(new Color[]{new Color(200, 50, 250, 255), new Color(40, 10, 60, 255)});
        picker.add(new Color[]{new Color(250, 50, 200, 255), new Color(60, 10, 40, 255)});
        picker.add(new Color[]{new Color(50, 200, 50, 255), new Color(20, 120, 20, 255)});
        picker.add(new Color[]{new Color(70, 200, 120, 255), new Color(20, 120, 20, 255)});
        picker.add(new Color[]{new Color(100, 250, 150, 255), new Color(20, 70, 20, 255)});
        picker.add(new Color[]{new Color(60, 60, 255, 255), new Color(10, 10, 160, 255)});
        picker.add(new Color[]{new Color(120, 60, 255, 255), new Color(50, 10, 120, 255)});
        picker.add(new Color[]{new Color(120, 120, 255, 255), new Color(50, 50, 120, 255)});
    }

}
