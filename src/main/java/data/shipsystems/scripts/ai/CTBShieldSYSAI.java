/*
 * Decides each frame whether a ship's AI should raise its shield or phase-cloak system. It sums a
 * threat weight, then adjusts it for flux and hull. On first use a per-ship threatChecker is
 * cached in custom data and registered with CTBCombatEntityChecker as a projectile, beam and
 * asteroid filter; it keeps danger totals that advance reads. A DamageTakenListener added at the
 * same time marks recent damage in custom data, and advance uses that mark when no
 * CTBShieldManager is found. A positive weight sends the toggle command while the cloak-slot
 * system is off, and a weight of zero or less deactivates it while it is on.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.energycore.CTBShieldManager;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBShieldSYSAI implements ShipSystemAIScript {

    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    private ShipAPI ship;
    /**
     * Threat rating per hull size. advance subtracts the ship's own rating from its target's, so
     * only a target of a larger class adds weight. Example: a frigate (0.15) facing a capital
     * (0.4) gives 0.25.
     */
    private static final Map<ShipAPI.HullSize, Float> threatMap = new HashMap<ShipAPI.HullSize, Float>();

    static {
        threatMap.put(ShipAPI.HullSize.DEFAULT, 0f);
        threatMap.put(ShipAPI.HullSize.FIGHTER, 0.1f);
        threatMap.put(ShipAPI.HullSize.FRIGATE, 0.15f);
        threatMap.put(ShipAPI.HullSize.DESTROYER, 0.2f);
        threatMap.put(ShipAPI.HullSize.CRUISER, 0.3f);
        threatMap.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.4f);
    }

    static final boolean debug = false;
    float debugTextDelay;

    /**
     * Builds threatWeight from sensed threats, recent damage, asteroids, pursuit and the target's
     * size, capped at 2. It then adds the flux and hull adjustments to get weight, whose sign
     * decides the toggle.
     */
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        CTBShieldManager manager;
        // Prefers the shield manager from the energy core script and falls back to one stored in
        // the combat data map under the ship id plus a suffix. Either path may leave manager null.
        if (dataplugin.getEnergyCoreScript(ship, false) != null) {
            manager = dataplugin.getEnergyCoreScript(ship, false).getShield(false);
        } else {
            manager = (CTBShieldManager) dataplugin.getCTBCombatData().get(ship.getId() + "CTBShieldManager");
        }

        // No decision is made while overloaded or venting, so the damage marker below does not
        // decay during that time either.
        if (ship.getFluxTracker().isOverloadedOrVenting()) {
            return;
        }
        float hasdamage = 0f;
        // The listener writes 1 when damage lands, and each call subtracts amount. The marker
        // therefore fades to zero after about one second of elapsed time; for example, 0.4 is left
        // after 0.6 seconds.
        if (ship.getCustomData().containsKey("CTBShieldAIDamageTakenListener")) {
            hasdamage = (Float) ship.getCustomData().get("CTBShieldAIDamageTakenListener");
        }
        if (hasdamage > 0f) {
            hasdamage -= amount;
            ship.setCustomData("CTBShieldAIDamageTakenListener", hasdamage);
        } else {
            hasdamage = 0f;
        }


        float weight = 0f;
        float threatWeight = 0f;


        // The first call creates and registers the checker. Its totals come from the filter pass,
        // not from this call.
        threatChecker checker = getThreatChecker(ship);
        // Raw damage sums are clamped to 0..2, so a single 100-damage shot already fills the whole
        // projectile share.
        threatWeight = Math.min(2f, Math.max(0f, threatWeight + checker.projThreat));
        threatWeight = Math.min(2f, Math.max(0f, threatWeight + checker.beamThreat));
        if (manager != null) {
            // With a manager, any damage in the last half second adds a flat 0.5. Without one, the
            // decaying listener marker (up to 1) is added instead.
            if (manager.getSinceLastDamageTaken() < 0.5f) {
                threatWeight = Math.min(2f, threatWeight + 0.5f);
            }
        } else {
            if (hasdamage > 0f) {
                threatWeight = Math.min(2f, threatWeight + hasdamage);
            }
        }
        if (checker.asteroidsThreat) {
            threatWeight = Math.min(2f, threatWeight + 0.25f);
        }
        // Pursuing lowers the weight with no lower clamp, so with no other threat threatWeight
        // becomes -0.5 and the system is turned off.
        if (flags.hasFlag(ShipwideAIFlags.AIFlags.PURSUING)) {
            threatWeight -= 0.5f;
        }
        if (target != null) {
            // Gap between the two hulls, edge to edge; a closer band gives a larger multiplier.
            // Example: threat 0.25 at a gap of 500 adds 3 × 0.25 = 0.75, and a gap beyond 1600
            // adds nothing.
            float targetDist = Misc.getDistance(ship.getLocation(), target.getLocation()) - ship.getCollisionRadius() - target.getCollisionRadius();
            float threat = threatMap.get(target.getHullSize()) - threatMap.get(ship.getHullSize());
            if (threat > 0f) {
                if (targetDist < 400f) {
                    threatWeight += 4f * threat;
                } else if (targetDist < 800f) {
                    threatWeight += 3f * threat;
                } else if (targetDist < 1200f) {
                    threatWeight += 2f * threat;
                } else if (targetDist < 1600f) {
                    threatWeight += 1f * threat;
                }
            }
        }
        // The size-based additions can push the total past 2, so it is clamped again here.
        threatWeight = Math.min(2f, threatWeight);
        weight += threatWeight;

        float fluxLevel = ship.getFluxLevel();
        //Don't raise the shield if flux is too high
        if (fluxLevel > 0.75f) {
            // The penalties stack: above 0.9 flux the weight drops by 3. With the maximum threat
            // of 2 the result stays positive only if hull is under 10 percent (2 + 2.5 - 3 = 1.5).
            weight -= 1f;
        }
        if (fluxLevel > 0.85f) {
            weight -= 1f;
        }
        if (fluxLevel > 0.9f) {
            weight -= 1f;
        }

        float hullLevel = ship.getHullLevel();
        // Low hull raises the weight: below 20 percent adds 1, and below 10 percent adds 2.5 in
        // total.
        if (hullLevel < 0.2) {
            weight += 1f;
        }
        if (hullLevel < 0.1) {
            weight += 1.5f;
        }

        String debugText = "";

        // The command is a toggle, so it is sent only while the system is off and the weight is
        // positive. An active system is switched off through deactivate instead of a second
        // toggle.
        if (ship.getPhaseCloak().isActive()) {
            if (weight <= 0f) {
                ship.getPhaseCloak().deactivate();
            }
        } else if (weight > 0f) {
            //Use Shield
            useSystem();
        }
    }

    private void useSystem() {
        ship.giveCommand(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK, ship.getLocation(), 0);
    }

    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.engine = engine;
        this.system = system;
        this.ship = ship;
        this.flags = flags;
    }

    /**
     * getThreatChecker attaches one per ship. Any hit with positive damage resets the marker to 1,
     * and the damage itself is not altered.
     */
    private static class DamageTakenListener implements DamageTakenModifier {

        final ShipAPI ship;

        public DamageTakenListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            float dmg = damage.getDamage();
            if (dmg > 0f) {
                ship.setCustomData("CTBShieldAIDamageTakenListener", 1f);
            }
            return null;
        }
    }

    /**
     * The custom-data key works as the once-only guard. Without it, each call would register the
     * checker again and add another listener.
     */
    private static threatChecker getThreatChecker(ShipAPI ship) {
        if (ship.getCustomData().containsKey("CTBShieldSYSAIFilter")) {
            return (threatChecker) ship.getCustomData().get("CTBShieldSYSAIFilter");
        } else {
            threatChecker checker = new threatChecker(ship);
            ship.setCustomData("CTBShieldSYSAIFilter", checker);
            CTBCombatEntityChecker.getInstance().addBeamFilter(checker);
            CTBCombatEntityChecker.getInstance().addProjFilter(checker);
            CTBCombatEntityChecker.getInstance().addAsteroidFilter(checker);
            ship.addListener(new DamageTakenListener(ship));
            return checker;
        }

    }

    /**
     * Keeps one ship's threat totals. Each advance resets its own total when isFirstInFrame is
     * true, so CTBShieldSYSAI reads only the latest pass.
     */
    private static class threatChecker implements CTBCombatEntityChecker.CTBProjFilter, CTBCombatEntityChecker.CTBBeamFilter, CTBCombatEntityChecker.CTBAsteroidFilter {

        private final ShipAPI ship;

        public threatChecker(ShipAPI ship) {
            this.ship = ship;
        }

        float projThreat = 0f;

        @Override
        public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
            if (isFirstInFrame) {
                projThreat = 0f;
            }
            // Nothing is counted when the ship has no ship AI, which leaves the total at zero.
            if (projectile == null || ship == null || ship.getShipAI() == null) {
                return;
            }
            // Friendly projectiles are ignored only when their collision class cannot hit friendly
            // ships; those that can still count.
            if (projectile.getOwner() == ship.getOwner()) {
                if (projectile.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_NO_FF
                        || projectile.getCollisionClass() == CollisionClass.MISSILE_NO_FF
                        || projectile.getCollisionClass() == CollisionClass.PROJECTILE_NO_FF) {
                    return;
                }
            }

            float dist = Misc.getDistance(ship.getLocation(), projectile.getLocation()) - ship.getCollisionRadius();
            // Half-angle the shield circle covers as seen from the projectile. Example: a radius
            // of 100 at a distance of 200 gives asin(0.5) = 30 degrees. When dist is below the
            // radius the ratio exceeds 1, asin gives NaN and the angle test fails, so such
            // projectiles count only through the distance test.
            float angle = (float) Math.abs(Math.toDegrees(Math.asin(ship.getShieldRadiusEvenIfNoShield() / dist)));
            // Difference between the projectile's heading and its bearing to the ship. A value
            // under the half-angle means it is flying at the shield.
            float facing = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getFacing(projectile.getVelocity()) - VectorUtils.getAngle(projectile.getLocation(), ship.getLocation())));
            if (facing < angle || dist < ship.getShieldRadiusEvenIfNoShield() * 2f) {

                // Threat is the base damage weighted by the damage type's armor multiplier.
                float damage = projectile.getDamageType().getArmorMult() * projectile.getBaseDamageAmount();

                projThreat += damage;
            }



        }

        /**
         * Reports that the filter can be dropped once the ship is no longer alive. The beam and
         * asteroid parts use the same check.
         */
        public boolean shouldRemove2(float amount) {
            return !ship.isAlive();
        }

        public void Remove2() {
        }
        float beamThreat = 0f;

        @Override
        public void advance(float ElapsedInLastFrame, BeamAPI beam, boolean isFirstInFrame) {
            if (isFirstInFrame) {
                beamThreat = 0f;
            }
            if (beam == null || ship == null || ship.getShipAI() == null) {
                return;
            }
            if (beam.getTo() == null) {
                return;
            }
            float r = ship.getShieldRadiusEvenIfNoShield();
            // A beam counts only while its end point lies inside the shield radius around the
            // ship's centre. The comparison is squared, which avoids a square root.
            if (CjyToolClass.getDistanceSquared(ship.getLocation(), beam.getTo()) < (r * r)) {
                // 0.05 of the 30-second damage equals 1.5 seconds of the weapon's sustained
                // output, scaled by the armor multiplier.
                float damage = beam.getWeapon().getDamageType().getArmorMult() * beam.getWeapon().getDerivedStats().getDamageOver30Sec() * 0.05f;

                beamThreat += damage;

            }

        }

        public boolean shouldRemove3(float amount) {
            return !ship.isAlive();
        }

        public void Remove3() {
        }
        private boolean asteroidsThreat = false;

        @Override
        public void advance(float ElapsedInLastFrame, CombatEntityAPI asteroid, boolean isFirstInFrame) {
            if (isFirstInFrame) {
                asteroidsThreat = false;
            }
            // Once one asteroid within three quarters of the shield radius is found, the rest of
            // the pass is skipped. The flag adds a flat 0.25 in advance.
            if (asteroid != null && ship.getShipAI() != null && !asteroidsThreat) {
                float dist = CjyToolClass.getDistance(ship, asteroid, false);

                if (dist < ship.getShieldRadiusEvenIfNoShield() * 0.75f) {
                    asteroidsThreat = true;
                }
            }
        }

        public boolean shouldRemove4(float amount) {
            return !ship.isAlive();
        }

        public void Remove4() {
        }
    }
}
