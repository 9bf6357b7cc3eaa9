/*
 * Spends a weapon's whole ammo on one beam shot and animates the charge. The weapon-side advance
 * blocks firing when ammo is zero or CTBRevolverWeaponEffect.AIFireHelper returns false. It also
 * keeps reload progress at zero while charging or cooling down, and steps a paused animation
 * toward a frame matching the ammo level. The beam-side advance, on its first frame, turns the
 * ammo into damage, tint and width, empties the ammo, and records the multiplier per weapon in the
 * ship's custom data. Afterwards it narrows the beam and adds flux for each extra charge.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CTBMegaBeamWeaponEffect implements BeamEffectPlugin, EveryFrameWeaponEffectPlugin {
    private boolean init = false;
    int damageMult = 1;
    float width = 1f;
    float widthMult = 2f;
    private final static Color colorExtra = new Color(225,0,150,255);
    private final static Color colorFull = new Color(105,0,225,255);
    private final static Color color = new Color(100,220,200, 255);
    int extra = 0;
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if(!init){
            init = true;
            width = beam.getWidth();
            if(beam.getWeapon().getMaxAmmo() < Integer.MAX_VALUE) {
                // The multiplier is ammo plus one, at least 1: ammo 5 gives 6 and extra 5. Up to 8
                // the tint runs from color toward colorFull by mult/8 (6 gives 0.75); above 8 it
                // runs from colorFull toward colorExtra across the range from 8 to max ammo.
                damageMult = Math.max(1,beam.getWeapon().getAmmo()+1);
                if(damageMult>8){
                    beam.setFringeColor(CjyToolClass.interpolateColor(colorFull,colorExtra,1f*(damageMult-8)/(beam.getWeapon().getMaxAmmo()-8)));
                }else {
                    beam.setFringeColor(CjyToolClass.interpolateColor(color,colorFull,1f*damageMult/8f));
                }
                beam.getWeapon().setAmmo(0);
                extra = damageMult-1;
                if(extra>0)beam.getDamage().getModifier().modifyMult("beamInit",damageMult);

                if(!beam.getWeapon().getShip().getCustomData().containsKey("CTB_MegaBeam_Level")){
                    beam.getWeapon().getShip().setCustomData("CTB_MegaBeam_Level",new HashMap<WeaponAPI,Integer>());
                }
                Map<WeaponAPI,Integer> chargeMap = (Map<WeaponAPI, Integer>) beam.getWeapon().getShip().getCustomData().get("CTB_MegaBeam_Level");
                chargeMap.put(beam.getWeapon(),damageMult);
                // Width scales by mult/8 clamped to 0.25..1: mult 1 gives a quarter, 6 gives three
                // quarters, and 8 or more gives full width.
                width = beam.getWidth()*Math.min(1,Math.max(damageMult/8f,0.25f));
                beam.setWidth(width);
            }
        }
        // widthMult starts at 2 and falls one per second, so the beam keeps its width for a
        // second, then narrows to a tenth by 1.9 seconds.
        widthMult -= amount;
        beam.setWidth(Math.max(0.1f,Math.min(1,widthMult))*width);
        // Each extra charge adds another copy of the weapon's flux per second.
        if(extra>0)beam.getSource().getFluxTracker().increaseFlux(beam.getWeapon().getDerivedStats().getFluxPerSecond()*amount*extra,false);
    }

    private int current = 0;
    private boolean initA = false;
    float timer = 0;
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) {
            return;
        }
        int bestFrame = current;

        if (!initA) {
            initA = true;
            weapon.ensureClonedSpec();
        }
        float ammoLevel = Math.min(1, weapon.getAmmo() * 1f / weapon.getMaxAmmo());

        if (weapon.getAmmo() == 0 || !CTBRevolverWeaponEffect.AIFireHelper(weapon)) {
            weapon.setForceNoFireOneFrame(true);
        }
        if (weapon.getChargeLevel() > 0 || weapon.getCooldownRemaining() > 0) {
            weapon.getAmmoTracker().setReloadProgress(0);
        }

        if (weapon.getAnimation() == null) {
            return;
        }

        if (!weapon.isFiring() && weapon.getCooldownRemaining() == 0) {
            // While idle, the frame follows ammo: 5 frames with ammo 3 of 6 give frame 2. During
            // cooldown it follows the remaining cooldown fraction but never rises above the
            // current frame.
            bestFrame = (int) (ammoLevel * (weapon.getAnimation().getNumFrames() - 1));
        } else if (weapon.getCooldownRemaining() > 0) {
            bestFrame = (int) Math.min(current, (weapon.getCooldownRemaining() / weapon.getCooldown()) * (weapon.getAnimation().getNumFrames() - 1));
        }

        if (bestFrame != current) {
            timer += amount * weapon.getAnimation().getFrameRate();
            // Moves one frame per accumulated timer unit at the animation frame rate, so jumps
            // play out frame by frame.
            while (timer >= 1 && bestFrame != current) {
                timer -= 1;
                if (bestFrame > current) {
                    current += 1;
                } else {
                    current -= 1;
                }
            }
        }

        weapon.getAnimation().pause();
        weapon.getAnimation().setFrame(current);
    }
}
