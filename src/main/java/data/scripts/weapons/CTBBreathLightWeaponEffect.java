/*
 * Pulses a decorative weapon sprite as a breathing light by ramping its alpha between 0 and 1 and
 * back, at a per-weapon rate taken from a static table (default 1 per second). breath and facing
 * persist between frames to carry the current alpha and direction.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.HashMap;
import java.util.Map;

public class CTBBreathLightWeaponEffect implements EveryFrameWeaponEffectPlugin{

    float breath = 0f;
    /**
     * +1 while the alpha is brightening and -1 while it is dimming; it flips at each end of the
     * range.
     */
    int facing = 1;

    //呼吸灯使用，武器id-呼吸速率
    private static final Map<String, Float> BREATH_RATE = new HashMap<>();
    static {
        BREATH_RATE.put("ctb_mother_deco",0.25f);
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine==null || engine.isPaused()) return;

        if (weapon.getAnimation()==null) return;

        // 船死了动画恢复frame 0
        if (!weapon.getShip().isAlive()) {
            // On ship death the animation shows frame 0 and the pulse stops, because the method
            // returns before any alpha change.
            weapon.getAnimation().setFrame(0);
            return;
        }

        // The animation is held on frame 1 and only its alpha changes.
        weapon.getAnimation().pause();
        weapon.getAnimation().setFrame(1);
        // 呼吸灯效果，速率
        float rate = 1f;
        if (BREATH_RATE.containsKey(weapon.getId())) rate = BREATH_RATE.get(weapon.getId());

        // With rate 0.25, the alpha takes 4 seconds to go from 0 to 1, so one full pulse lasts 8
        // seconds; the clamps below keep it in 0 to 1 when a frame overshoots.
        breath+= amount*rate*facing;
        if (breath<=0){
            breath=0;
            facing = 1;
        }
        if (breath>=1){
            breath=1;
            facing = -1;
        }

        weapon.getAnimation().setAlphaMult(breath);
    }


}
