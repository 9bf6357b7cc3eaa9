/*
 * Ship system script with two modes, chosen by whether the id contains "CTBBurndriveDeco". While
 * active it raises speed and acceleration, lowers turn acceleration and shield damage taken, and
 * narrows the shield through one per-ship shieldListener. Each frame it also pushes the ship
 * sideways to cancel drift between its velocity and its facing, with a strength set by hull size.
 * The shield arc is captured once into shieldArc on the first apply or unapply. unapply removes
 * the modifiers by id and lets the shield grow back toward a full 360 degrees.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import data.shipsystems.scripts.ai.CTBDashSystemAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBBurnDriveStats extends BaseShipSystemScript {

    /**
     * Sideways push in speed units per second, reached at top speed with 90 degrees of drift.
     * Smaller hulls are corrected harder.
     */
    private static final Map<ShipAPI.HullSize, Float> deacc = new HashMap<>();

    static {
        deacc.put(ShipAPI.HullSize.FIGHTER, 300.0F);
        deacc.put(ShipAPI.HullSize.FRIGATE, 240.0F);
        deacc.put(ShipAPI.HullSize.DESTROYER, 160.0F);
        deacc.put(ShipAPI.HullSize.CRUISER, 100.0F);
        deacc.put(ShipAPI.HullSize.CAPITAL_SHIP, 80.0F);
    }
    private Color color = new Color(255, 100, 255, 255);
    /**
     * -1 marks the arc as not yet captured.
     */
    private float shieldArc = -1.0f;
    /**
     * Makes checkAssaultListener run only once per script instance.
     */
    private boolean init = false;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {

        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) {
            return;
        }
        if (ship.getShield() != null) {
            if (shieldArc == -1.0f) {
                shieldArc = ship.getShield().getArc();
            }
            if (listener == null) {
                listener = getListener(ship);
            }

            float arc;
            if (id.contains("CTBBurndriveDeco")) {
                // The Deco arc shrinks with effectLevel but never below 60, so a 240 arc at effect
                // 0.9 gives 24, raised to 60. The shield centre is shifted by up to 20 on X as
                // effectLevel falls.
                arc = Math.max(60.0f, shieldArc * (1 - effectLevel));
                if (ship.getShield().isOn()) {
                    ship.getShield().setCenter(ship.getHullSpec().getShieldSpec().getCenterX() + (20.0f * (1 - effectLevel)),
                    ship.getHullSpec().getShieldSpec().getCenterY());
                }
            } else {
                // The other mode floors at half the arc, so 240 becomes at least 120.
                arc = Math.max(shieldArc * 0.5f, shieldArc * (1 - effectLevel));
            }
            // The listener applies this limit gradually rather than setting the arc directly.
            listener.setMaxArc(arc);
        }
        // During OUT only the speed bonus fades with effectLevel and the hull damage cut is
        // removed. Other modifiers keep their last values until unapply clears them.
        if (state == ShipSystemStatsScript.State.OUT) {
            stats.getMaxSpeed().modifyFlat(id, 130f * (effectLevel));
            stats.getHullDamageTakenMult().unmodify(id);
        } else {
            if (id.contains("CTBBurndriveDeco")) {
                if (!init) {
                    init = true;
                    CTBDashSystemAI.checkAssaultListener(ship);
                }
                // Ships with the safetyoverrides hull mod keep their own engine colour.
                if (!ship.getVariant().hasHullMod("safetyoverrides")) {
                    ship.getEngineController().fadeToOtherColor(this, color, null, effectLevel, 0.4f);
                }
                stats.getMaxSpeed().modifyFlat(id, 300f * (effectLevel));
                stats.getAcceleration().modifyFlat(id, 600f * (effectLevel));
                stats.getHullDamageTakenMult().modifyMult(id, 0.5f);
            } else {
                stats.getMaxSpeed().modifyFlat(id, 130f * (effectLevel));
                stats.getAcceleration().modifyFlat(id, 200f * (effectLevel));
                stats.getMaxTurnRate().modifyMult(id, (1 - effectLevel * 0.75f));
            }
            stats.getTurnAcceleration().modifyMult(id, (1 - effectLevel * 0.6f));
            stats.getShieldDamageTakenMult().modifyMult(id, (1 - effectLevel * 0.3f));
            List<ShipEngineControllerAPI.ShipEngineAPI> engines = ship.getEngineController().getShipEngines();
            // Any disabled engine ends apply before the drift push. The stat modifiers above still
            // hold for that frame.
            for (ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                if (eng.isDisabled()) {
                    return;
                }
            }

            float shipfac = ship.getFacing();
            Vector2f shipvel = ship.getVelocity();
            // A zero velocity has no heading to compare with the facing.
            if (shipvel.lengthSquared() == 0) {
                return;
            }
            float velfac = VectorUtils.getFacing(shipvel);

            // The drift angle of velocity relative to facing, which applyForce normalises again.
            float speedang = CjyToolClass.normalizeAngle(velfac) - CjyToolClass.normalizeAngle(shipfac);
            // Passing the frame time makes the push a per-second rate.
            applyForce(ship, speedang, deacc.get(ship.getHullSize()), Global.getCombatEngine().getElapsedInLastFrame());
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {

        stats.getMaxSpeed().unmodify(id);
        stats.getMaxTurnRate().unmodify(id);
        stats.getShieldDamageTakenMult().unmodify(id);
        stats.getTurnAcceleration().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getDeceleration().unmodify(id);
        stats.getHullDamageTakenMult().unmodify(id);
        stats.getShieldArcBonus().unmodify(id);
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship.getShield() != null) {
            if (shieldArc == -1.0f) {
                shieldArc = ship.getShield().getArc();
            }
            if (listener == null) {
                listener = getListener(ship);
            }
            // For the Deco mode this leaves the centre where apply puts it at effect 0.
            if (id.contains("CTBBurndriveDeco")) {
                ship.getShield().setCenter(ship.getHullSpec().getShieldSpec().getCenterX() + 20.0f,
                ship.getHullSpec().getShieldSpec().getCenterY());
            }
            // The listener then raises its limit toward 360 at releaseSpeed, so the shield widens
            // gradually.
            listener.setMaxArc(360f);
        }
    }

    @Override
    public ShipSystemStatsScript.StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) {
            return new ShipSystemStatsScript.StatusData(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBurnDriveStats_01", false), false);
        }

        return null;
    }

    // pushes the ship sideways to counter drift between its velocity and its facing
    private void applyForce(ShipAPI ship, float speedangle, float force, float amount) {

        speedangle = CjyToolClass.normalizeAngle(speedangle);
        float speed = ship.getVelocity().length();
        // Drift of 0 or 180 means moving straight along the facing, so there is nothing to
        // correct.
        if (speed <= 1f || speedangle == 0 || speedangle == 180) {
            return;
        }
        float maxspeed = ship.getMaxSpeed();
        float speedmult = speed / maxspeed;
        float mult2;
        float LorR;
        // The sign of the drift picks the side, pushing at facing -90 or facing +90.
        if (speedangle > 0) {
            LorR = -90f;
        } else {
            LorR = 90f;
        }
        speedangle = Math.abs(speedangle);
        // Angles past 90 fold back, so 135 degrees acts like 45.
        if (speedangle > 90f) {
            speedangle = 180f - speedangle;
        }
        mult2 = speedangle / 90f;
        // Example: speed 200 of max 400 with 45 degrees of drift gives 0.5 × 0.5 = 0.25. A
        // frigate's 240 then gives 60 per second, or 1 per frame at 1/60 s.
        speedmult = speedmult * mult2;

        Vector2f direction = MathUtils.getPointOnCircumference(ship.getLocation(), 1f, LorR + ship.getFacing());
        direction = VectorUtils.getDirectionalVector(ship.getLocation(), direction);
        Vector2f dir = new Vector2f();
        direction.normalise(dir);
        dir.scale(force * speedmult * amount);
        // The push is added into the ship's velocity vector in place.
        Vector2f.add(dir, ship.getVelocity(), ship.getVelocity());
    }

    private shieldListener listener = null;

    /**
     * Reuses a listener already on the ship. A new one takes the current max turn rate as its
     * regrowth speed and the current arc as its starting limit.
     */
    private shieldListener getListener(ShipAPI ship) {
        if (ship.hasListenerOfClass(shieldListener.class)) {
            return ship.getListeners(shieldListener.class).get(0);
        }
        shieldListener listener = new shieldListener(ship, ship.getMaxTurnRate(), ship.getShield().getArc());
        ship.addListener(listener);
        return listener;
    }

    /**
     * Limits the active shield arc to a moving currentArc that follows maxArc.
     */
    private static class shieldListener implements AdvanceableListener {

        final ShipAPI ship;
        final float releaseSpeed;
        float currentArc = 0.0f;
        float maxArc = 0.0f;

        public shieldListener(ShipAPI ship, float releaseSpeed, float arc) {
            this.ship = ship;
            // Degrees per second at which the allowed arc grows back, never below 30.
            this.releaseSpeed = Math.max(30f, releaseSpeed);
            maxArc = arc;
            currentArc = maxArc;
        }

        public void setMaxArc(float maxArc) {
            this.maxArc = maxArc;
        }

        @Override
        public void advance(float amount) {

            if (ship.getShield().isOn()) {
                // With a limit of 120, maxArc 360 and releaseSpeed 50, half a second raises the
                // limit to 145. A lower maxArc takes effect at once.
                if (currentArc < maxArc) {
                    currentArc += (amount * releaseSpeed);
                    currentArc = Math.min(currentArc, maxArc);
                } else if (currentArc > maxArc) {
                    currentArc = maxArc;
                }
                // The arc is only cut, never raised, so the shield's own unfolding still applies
                // below the limit.
                if (ship.getShield().getActiveArc() > currentArc) {
                    ship.getShield().setActiveArc(currentArc);
                }
            } else {
                // With the shield down the limit resets, so the next raise is capped only by
                // maxArc.
                currentArc = maxArc;
            }
        }
    }

}
