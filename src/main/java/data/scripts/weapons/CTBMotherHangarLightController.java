/*
 * Flickers a hangar light animation when the ship takes a burst of hull damage. While the ship
 * lives, the paused animation shows frame 1; once it dies it shows frame 0. Each unpaused frame
 * logs the hitpoint loss with its time and sums the losses from the last half second. A large
 * enough sum dims the light and starts a few further dimming steps, after which the alpha
 * recovers.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBMotherHangarLightController implements EveryFrameWeaponEffectPlugin {
    float hpRecord = 0;
    boolean init = false;
    int remaining = 0;
    IntervalUtil interval = new IntervalUtil(0.2f, 0.1f);
    float alpha = 1;
    float recoverRate = 2;

    Set<Vector2f> HPRecorder = new HashSet<Vector2f>();

    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null) {
            return;
        }
        if (weapon.getAnimation() == null) {
            return;
        }

        if (!weapon.getShip().isAlive()) {
            weapon.getAnimation().setFrame(0);
            return;
        }
        weapon.getAnimation().pause();
        weapon.getAnimation().setFrame(1);
        if (engine.isPaused()) {
            return;
        }

        if (!init) {
            init = true;
            hpRecord = weapon.getShip().getHitpoints();
        }

        float hp = weapon.getShip().getHitpoints();
        // The first frame reads a loss of 0, since hpRecord was just set to the current hitpoints;
        // only positive losses are logged.
        float delta = hpRecord - hp;
        hpRecord = hp;
        float t = engine.getTotalElapsedTime(false);

        if (delta > 0) {
            Vector2f v = new Vector2f(delta, t);
            HPRecorder.add(v);
        }
        delta = 0;
        Iterator<Vector2f> iter = HPRecorder.iterator();
        while (iter.hasNext()) {
            Vector2f v = iter.next();
            float x = v.x;
            float y = v.y;
            // Entries older than 0.5 seconds are dropped; the rest add up to the recent loss.
            if (t - y > 0.5) {
                iter.remove();
                continue;
            }
            delta += x;
        }
        // The threshold is the lower of 2500 and a tenth of current hitpoints, so at 10000 hp,
        // 1000 damage within half a second triggers it. A new flicker starts only when no steps
        // remain. nextInt(6) gives 0 to 5 further steps, each cutting alpha by 0.4 down to a floor
        // of 0.25.
        if (remaining == 0 && delta > Math.min(2500, hp * 0.1f)) {
            remaining = Misc.random.nextInt(6);
            alpha = 0.25f;
        }
        if (remaining > 0) {
            interval.advance(amount);
            if (interval.intervalElapsed()) {
                remaining -= 1;
                alpha = Math.max(0.25f, alpha - 0.4f);
            }
        }
        if (alpha < 1) {
            // Alpha climbs back at 2 per second, so from 0.25 alone it reaches 1 in 0.375 seconds.
            alpha = Math.min(1, amount * recoverRate + alpha);
        }
        weapon.getAnimation().setAlphaMult(alpha);
    }
}
