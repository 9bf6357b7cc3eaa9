/*
 * Handles a charged weapon in three ways. While the weapon charges (firing, no cooldown, charge
 * below 1), it plays a looping sound, shows a warning for the player ship, and keeps the ship
 * system from being used. While the ship vents flux, the weapon's cooldown runs down faster.
 * frameController then drives the weapon animation from cooldown or charge progress and tints the
 * sprite. The tint is blue when idle, red while cooling or disabled, and green while venting, with
 * the glow alpha fading in and out. hasCover and setReady let other code hold that display back
 * for a delay.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class CTBVentCoolingEveryFrameEffect implements EveryFrameWeaponEffectPlugin
{
    private static final float CooldownMulti = 2; //冷却时间缩短乘子,  2= 降温时冷却时间加速到2倍
    /**
     * One key per instance, so the status line is kept and updated as a single entry while it is
     * refreshed each frame.
     */
    Object KEY = new Object();
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine == null || engine.isPaused() || engine.isCombatOver())
        {
            return;
        }
        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive() || ship.isHulk())
        {
            return;
        }
        
        // The charging window: the weapon is firing, its cooldown is finished, and its charge has
        // not yet reached 1.
        if (weapon.isFiring() && weapon.getCooldownRemaining() == 0f && weapon.getChargeLevel() < 1f)
        {
            Global.getSoundPlayer().playLoop("ctb_superbeam_charge", weapon, 1f, 1f, weapon.getLocation(), ship.getVelocity());
            
            if (ship == engine.getPlayerShip())
            {
                engine.maintainStatusForPlayerShip(KEY, "graphics/icons/hullsys/emp_emitter.png", weapon.getDisplayName(), "===WARNING===", true);
                
            }
            
            // During the charge, an idle system is blocked for this frame and an active one is
            // turned off.
            if (ship.getSystem() != null)
            {
                if (!ship.getSystem().isActive())
                {
                    ship.blockCommandForOneFrame(ShipCommand.USE_SYSTEM);
                }
                else
                {
                    ship.getSystem().deactivate();
                }
            }
        }

        float t = weapon.getCooldownRemaining();
        if (t > 0 && ship.getFluxTracker().isVenting())
        {
            // While venting, (CooldownMulti - 1) × amount is taken off the cooldown each frame on top
            // of the engine's own countdown, never going below 0. For example, (2 - 1) × 0.016
            // removes an extra 0.016 s per frame.
            t = Math.max(0, t - (CooldownMulti - 1) * amount);
            if (Global.getSettings().getGameVersion().contains("0.96"))
            {
                t += 0.5f;
            }
            weapon.setRemainingCooldownTo(t);
        }

        frameController(amount, engine, weapon);
    }
    
    Color defaultColor = new Color(102, 176, 255, 255);
    Color defaultDangerColor = new Color(184, 50, 0, 220);
    Color defaultColor2 = new Color(0, 182, 0, 220);
    
    boolean init = false;
    /**
     * frame is the animation's frame count, read once on the first call. curr is the frame picked
     * this call.
     */
    int frame = 0;
    int curr = 0;
    boolean notReady = false;
    /**
     * After hasCover, the display stays at the default color until ready reaches exactly 0. Its
     * starting value of -1 never counts down, so setReady must be called to release it;
     * setReady(0) releases at once.
     */
    float ready = -1f;
    
    private void frameController(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (weapon.getSlot().isHidden())
        {
            return;
        }
        if (weapon.getAnimation() == null)
        {
            return;
        }
        
        if (!init)
        {
            init = true;
            frame = weapon.getAnimation().getNumFrames();
            curr = 0;
        }
        if (notReady)
        {
            if (ready > 0)
            {
                ready = Math.max(0, ready - amount);
            }
            if (ready != 0)
            {
                setColor(weapon, defaultColor);
                return;
            }
        }
        // An animation with no frames has nothing to drive.
        if (frame == 0)
        {
            return;
        }
        // Paused so the frame is set only from progress, not from the animation's own playback.
        weapon.getAnimation().pause();
        Color color = defaultColor;
        if (weapon.getCooldownRemaining() > 0f)
        {
            color = defaultDangerColor;
            // Remaining cooldown as a share of frames. For example, 4 s left of 10 s with 8 frames
            // gives 3.2, which truncates to frame 3. A full cooldown gives 8, which is clamped to
            // 7 further down.
            curr = (int) (weapon.getCooldownRemaining() / weapon.getCooldown() * frame);

            //降温变绿
            if (weapon.getShip().getFluxTracker().isVenting())
            {
                color = defaultColor2;
            }

            //冷却时弧光
            if (curr > 0)
            {
                // The glow rises at 5 per second, reaching full in 0.2 s, and falls at 2 per
                // second, clearing in 0.5 s.
                if (alpha < 1)
                {
                    alpha = Math.min(1, amount * 5 + alpha);
                }
            }
            else
            {
                if (alpha > 0)
                {
                    alpha = Math.max(0, alpha - amount * 2);
                }
            }
        }
        else
        {
            // A disabled weapon shows red on the last frame with the glow at full.
            if (weapon.isDisabled())
            {
                color = defaultDangerColor;
                curr = frame - 1;
                if (alpha != 1)
                {
                    alpha = 1;
                }
            }
            // Charge progress replaces the disabled frame. For example, a charge of 0.5 with 8
            // frames shows frame 4.
            if (weapon.getChargeLevel() > 0f)
            {
                curr = (int) (weapon.getChargeLevel() * frame);
                //蓄能时弧光
                if (alpha < 1)
                {
                    alpha = Math.min(1, amount * 5 + alpha);
                }
            }
            else if (!weapon.isDisabled())
            {
                // In this branch the cooldown is not above zero, so curr comes out 0 and the glow
                // fades.
                curr = (int) (weapon.getCooldownRemaining() / weapon.getCooldown() * frame);
                //冷却时弧光
                if (curr > 0)
                {
                    if (alpha < 1)
                    {
                        alpha = Math.min(1, amount * 5 + alpha);
                    }
                }
                else
                {
                    if (alpha > 0)
                    {
                        alpha = Math.max(0, alpha - amount * 2);
                    }
                }
            }
        }
        curr = Math.min((frame - 1), curr);
        weapon.getAnimation().setFrame(curr);
        setColor(weapon, color);
    }
    
    private void setColor(WeaponAPI weapon, Color color)
    {
        // The fade alpha is applied to every color, so hasCover's zero alpha hides the sprite.
        color = Misc.scaleAlpha(color, alpha);
        weapon.getSprite().setColor(color);
    }
    
    private float alpha = 1f;

    // Hides the glow and holds the animation until setReady's delay has run out
    public void hasCover()
    {
        notReady = true;
        alpha = 0;
    }

    /**
     * delay is in seconds and is counted down only while notReady is set.
     */
    public void setReady(float delay)
    {
        ready = delay;
    }
}
