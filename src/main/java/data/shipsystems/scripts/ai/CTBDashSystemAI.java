/*
 * Decides each frame whether a ship fires its dash system by summing a score and firing when it is
 * positive. The score comes from where the target sits ahead, relative hull size and mass, the
 * target's shield flux, the ship's negative AI flags, nearby ship threat and incoming damage. Two
 * scorers share this logic: the game-driven advance of CTBDashSystemAI, and the CTBDashAssaultAI
 * listener added by checkAssaultListener, which picks its own target and scales distances to the
 * system's reach. Both read one entityChecker per ship, kept in ship custom data and registered
 * with CTBCombatEntityChecker, which sums that data per frame. The scorers write their target and
 * distance back into the checker, and its ally test reads them.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.ShipwideAIFlags.AIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.everyframe.CTBCombatEntityChecker.CTBBeamFilter;
import data.scripts.everyframe.CTBCombatEntityChecker.CTBProjFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Ship system AI: init stores the ship, system, flags and engine and fixes the bias, then the game
 * calls advance with its chosen target.
 */
public class CTBDashSystemAI implements ShipSystemAIScript {
    private ShipSystemAPI system;

    private CombatEngineAPI engine;

    private ShipwideAIFlags flags;

    private ShipAPI ship;

    private static final Set<AIFlags> ACTIVE_FLAGS1 = new HashSet<>();
    private static final Set<AIFlags> ACTIVE_FLAGS2 = new HashSet<>();
    /**
     * AI flags that each make a dash less likely; how many are set decides the penalty in advance.
     */
    private static final Set<AIFlags> NEGETIVE_FLAGS1 = new HashSet<>();
    /**
     * Per-hull-size score, used as own minus target. Example: a cruiser (1.0) against a destroyer
     * (0.5) adds +0.5. Because a fighter scores 100, a frigate aiming at a fighter gets 0 - 100 =
     * -100, which in practice rules a dash out.
     */
    private static final Map<HullSize, Float> HULL_SIZE = new HashMap<>();
    /**
     * Per-hull-size threat, used as enemy minus own and floored in the checker. Example: a capital
     * seen by a frigate gives 1 - 0.1 = 0.9.
     */
    private static final Map<HullSize, Float> THREAT_MAP = new HashMap<>();

    /**
     * Bias added to the score when the target is close and straight ahead. Weapon range or safety
     * overrides give -0.2 to 0.4, and personality adds -0.5 to +0.5, so it ranges from -0.7 to
     * 0.9.
     */
    private float berserker = 0f;

    static {
        ACTIVE_FLAGS1.add(AIFlags.PURSUING);

        ACTIVE_FLAGS2.add(AIFlags.RUN_QUICKLY);
        ACTIVE_FLAGS2.add(AIFlags.PURSUING);

        NEGETIVE_FLAGS1.add(AIFlags.BACK_OFF);
        NEGETIVE_FLAGS1.add(AIFlags.WANTED_TO_SLOW_DOWN);
        NEGETIVE_FLAGS1.add(AIFlags.SAFE_VENT);
        NEGETIVE_FLAGS1.add(AIFlags.TURN_QUICKLY);
        NEGETIVE_FLAGS1.add(AIFlags.OK_TO_CANCEL_SYSTEM_USE_TO_VENT);
        NEGETIVE_FLAGS1.add(AIFlags.NEEDS_HELP);
        NEGETIVE_FLAGS1.add(AIFlags.DO_NOT_PURSUE);
        NEGETIVE_FLAGS1.add(AIFlags.HAS_POTENTIAL_MINE_TRIGGER_NEARBY);

        HULL_SIZE.put(HullSize.DEFAULT, 100f);
        HULL_SIZE.put(HullSize.FIGHTER, 100f);
        HULL_SIZE.put(HullSize.FRIGATE, 0f);
        HULL_SIZE.put(HullSize.DESTROYER, 0.5f);
        HULL_SIZE.put(HullSize.CRUISER, 1.0f);
        HULL_SIZE.put(HullSize.CAPITAL_SHIP, 1.5f);

        THREAT_MAP.put(HullSize.DEFAULT, 0f);
        THREAT_MAP.put(HullSize.FIGHTER, 0.05f);
        THREAT_MAP.put(HullSize.FRIGATE, 0.1f);
        THREAT_MAP.put(HullSize.DESTROYER, 0.25f);
        THREAT_MAP.put(HullSize.CRUISER, 0.4f);
        THREAT_MAP.put(HullSize.CAPITAL_SHIP, 1f);
    }

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.engine = engine;
        this.system = system;
        this.ship = ship;
        this.flags = flags;
        // Safety overrides fix the base bias at 0.4 and skip the weapon scan.
        if (ship.getVariant().hasHullMod("safetyoverrides")) {
            berserker = 0.4f;
        } else {
            float maxRange = 0f;
            // Finds the longest range among beams and non-missile guns that are not point defence.
            for (WeaponAPI weapon : ship.getAllWeapons()) {
                if (weapon != null
                        && (weapon.isBeam()
                        || !(weapon.getSpec().getProjectileSpec() instanceof MissileSpecAPI))
                        && !weapon.getSpec().getAIHints().contains(WeaponAPI.AIHints.PD)
                        && weapon.getRange() > maxRange
                ) {
                    maxRange = weapon.getRange();
                }
            }
            // Shorter reach means more eagerness: up to 500 gives 0.2, up to 800 gives 0.1, 800 to
            // 1100 leaves 0, over 1100 gives -0.2. With no qualifying weapon, maxRange stays 0 and
            // the bias is 0.2.
            if (maxRange <= 500) {
                berserker = 0.2f;
            } else if (maxRange <= 800) {
                berserker = 0.1f;
            } else if (maxRange > 1100f) {
                berserker = -0.2f;
            }
        }
        // Personality shifts the bias; any id other than the four below leaves it unchanged.
        if (ship.getCaptain() != null) {
            switch (ship.getCaptain().getPersonalityAPI().getId()) {
                case "timid":
                    berserker -= 0.5f;
                    break;
                case "cautious":
                    berserker -= 0.2f;
                    break;
                case "aggressive":
                    berserker += 0.2f;
                    break;
                case "reckless":
                    berserker += 0.5f;
                    break;
            }
        }
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        // Engine is null until init has run.
        if (this.engine == null) return;
        // Only ships driven by an AI are handled here.
        if (this.ship.getShipAI() == null) return;
        if (!this.engine.isPaused() && this.ship.isAlive() && this.system.getAmmo() != 0) {
            // With over half the engines disabled, the dash is not used.
            if (this.ship.getEngineController().computeDisabledFraction() > 0.5f) return;

            // Shared per-ship checker holding ship threat and incoming damage sums.
            entityChecker checker = getEntityChecker(this.ship);
            // While the system is active, useSystem is called again when front threat exceeds
            // twice the hull level or an ally is ahead. Example: at 40% hull, a front threat above
            // 0.8 triggers it.
            if (this.system.isActive() && (checker.frontThreat > this.ship.getHullLevel() * 2 || checker.allyStayFront)) {
                ship.useSystem();
            }
            // No scoring during cooldown or with an ally blocking the path.
            if (this.system.getCooldownRemaining() > 0 || checker.allyStayFront) return;
            float weight = 0.0f;
            if (target != null && target.isAlive() && target.getOwner() != this.ship.getOwner()) {
                // Target and distance are stored so the checker's ally test can size its search.
                checker.target = target;
                float dist = CjyToolClass.getDistance(this.ship, target, false);
                checker.targetDist = dist;
                // Absolute angle between the ship's facing and the bearing to the target.
                float angle = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(this.ship.getLocation(), target.getLocation()) - this.ship.getFacing()));
                if (angle < 10.0f && dist < 800f) {
                    // Triangle peaking at 400: distances 200 and 600 both map to 200 and score
                    // 0.5, 400 maps to 400 and scores 1, 0 and 800 score 0.
                    dist = 400f - Math.abs(dist - 400f);
                    weight += dist / 400f + berserker;
                    // Stations and modules of stations take -2, which nearly always keeps the
                    // score negative.
                    if (target.isStation()) weight -= 2f;
                    else if (target.getParentStation() != null && target.getParentStation().isStation()) weight -= 2f;
                } else if (angle < 20f && dist > 2000f) {
                    // A far target within 20 degrees of the nose earns +1 to close the gap.
                    weight += 1f;
                }
                float add = HULL_SIZE.get(this.ship.getHullSize()) - HULL_SIZE.get(target.getHullSize());
                // A heavier target costs 0.5, or 1 in total if it is over twice the mass; a
                // lighter or equal one adds 0.25.
                if (target.getMass() > this.ship.getMass()) {
                    add -= 0.5f;
                    if (target.getMass() > this.ship.getMass() * 2f) add -= 0.5f;
                } else {
                    add += 0.25f;
                }
                // Against raised shields, flux level minus 0.75 is added: flux 0.9 gives +0.15,
                // flux 0.2 gives -0.55.
                if ((target.getShield() != null && target.getShield().isOn())
                        || CTBModPlugin.isUsingCTBModuleShield(target)) add += target.getFluxLevel() - 0.75f;
                weight += add;
                if (target.getFluxTracker().isOverloadedOrVenting()) weight += 0.25f;
            } else {
                // Without a valid enemy target the score drops by 0.25 and the checker's target
                // data is cleared.
                weight -= 0.25f;
                checker.target = null;
                checker.targetDist = 0f;
            }
            // Negative flag penalty: the first set flag costs 0.8, each further one 0.2 while the
            // total is under 2, then 0.1. Example: three flags give 0.8, 1.0, 1.2.
            float a = 0f;
            for (AIFlags f : NEGETIVE_FLAGS1) {
                if (this.flags.hasFlag(f)) {
                    if (a == 0f) a = 0.8f;
                    else if (a < 2f) a += 0.2f;
                    else a += 0.1f;
                }
            }
            weight -= a;
            // Threat ahead holds the dash back; threat behind and the damage weight push it
            // forward.
            weight -= checker.frontThreat;
            weight += checker.backThreat;
            weight += checker.getIncomingDamageThreatWeight();
            // With more than one charge left and no ship threat counted, +1 is added if the ship
            // is already driving forward, judged in one of the ways below.
            if (this.system.getAmmo() > 1) {
                if (checker.frontThreat == 0 && checker.backThreat == 0) {
                    if (!this.ship.getEngineController().isDecelerating()) {
                        boolean acc = false;
                        if (this.flags.hasFlag(AIFlags.PURSUING)) acc = true;
                        // A movement destination within 5 degrees of the nose and farther than
                        // 1500 units (2250000 is 1500 squared) counts as driving forward.
                        if (!acc && this.flags.hasFlag(AIFlags.MOVEMENT_DEST)) {
                            Vector2f dest = ((Vector2f) (this.flags.getCustom(AIFlags.MOVEMENT_DEST)));
                            if (Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(this.ship.getLocation(), dest)
                                    - this.ship.getFacing())) < 5f &&
                                    CjyToolClass.getDistanceSquared(this.ship.getLocation(), dest) > 2250000f
                            ) {
                                acc = true;
                            }
                        }
                        // So does flying straight above 95% of max speed with no system target set
                        // and no backing, strafing or turning.
                        if (!acc && this.flags.getCustom(AIFlags.TARGET_FOR_SHIP_SYSTEM) == null &&
                                !this.ship.getEngineController().isAcceleratingBackwards() &&
                                !this.ship.getEngineController().isStrafingRight() &&
                                !this.ship.getEngineController().isStrafingLeft() &&
                                !this.ship.getEngineController().isTurningLeft() &&
                                !this.ship.getEngineController().isTurningRight() &&
                                this.ship.getVelocity().lengthSquared() >
                                        this.ship.getMaxSpeed() * this.ship.getMaxSpeed() * 0.95f * 0.95f
                        )
                            acc = true;
                        if (acc) weight += 1f;
                    }
                }
            }
            // Any positive total fires the system.
            if (weight > 0) {
                ship.useSystem();
            }
        }
    }

    @SuppressWarnings("unused")
    private void outPutFlags() {
        Global.getLogger(this.getClass()).info("//////////Output Ship Flags /////////");
        for (AIFlags f : AIFlags.values()) {
            if (this.flags.hasFlag(f)) {
                Object custom = this.flags.getCustom(f);
                Global.getLogger(this.getClass()).info("has Flag: " + f + " Custom: " + custom);
            }
        }
        Global.getLogger(this.getClass()).info("//////////Output Ship Flags Over/////////");
    }

    /**
     * Creates at most one checker per ship, stored under a fixed custom data key and added to all
     * three filter lists of CTBCombatEntityChecker. Later calls return the same object, so both
     * scorers on one ship read and write the same sums and target.
     */
    private static entityChecker getEntityChecker(ShipAPI ship) {
        if (ship.getCustomData().containsKey("CTBDashSYSAIFilter")) {
            return (entityChecker) ship.getCustomData().get("CTBDashSYSAIFilter");
        } else {
            entityChecker checker = new entityChecker(ship);
            ship.setCustomData("CTBDashSYSAIFilter", checker);
            CTBCombatEntityChecker.getInstance().addBeamFilter(checker);
            CTBCombatEntityChecker.getInstance().addProjFilter(checker);
            CTBCombatEntityChecker.getInstance().addShipFilter(checker);
            return checker;
        }
    }

    /**
     * Per-ship filter fed ships, projectiles and beams by CTBCombatEntityChecker. Each advance
     * resets its own sums on the first call of a frame, then adds to them for every entity passed
     * in.
     */
    private static class entityChecker implements CTBCombatEntityChecker.CTBShipFilter,
            CTBProjFilter, CTBBeamFilter {
        final ShipAPI s;

        public entityChecker(ShipAPI ship) {
            this.s = ship;
        }

        /**
         * Written by the scorers; the ally test reads targetDist as its search distance.
         */
        CombatEntityAPI target = null;
        float targetDist = 0f;

        /**
         * Sums over enemy ships within 2000 units, split by whether they lie ahead of or behind
         * the ship's facing.
         */
        private float frontThreat = 0f;

        private float backThreat = 0f;

        /**
         * True when an ally or hulk lies ahead within the search distance, which blocks the dash.
         */
        private boolean allyStayFront = false;

        public void setTarget(CombatEntityAPI target) {
            this.target = target;
        }

        /**
         * Turns incoming damage into a score change: damage ahead (within 30 degrees) lowers it,
         * damage from the sides raises it a little, damage from behind raises it most. Example:
         * 2500 ahead and 500 behind give -0.2 + 0.2 = 0.
         */
        float getIncomingDamageThreatWeight() {
            float add = 0f;
            float dmgFront = this.inComingProjDamageFront + this.inComingBeamDamageFront;
            if (dmgFront < 1000) {
            } else if (dmgFront < 2000) {
                add -= 0.1f;
            } else if (dmgFront < 4000) {
                add -= 0.2f;
            } else {
                add -= 0.4f;
            }
            float damageLR = this.inComingProjDamageLR + this.inComingBeamDamageLR;
            if (damageLR < 1000) {
            } else if (damageLR < 2000) {
                add += 0.05f;
            } else if (damageLR < 4000) {
                add += 0.1f;
            } else {
                add += 0.2f;
            }
            float damageBack = this.inComingBeamDamageBack + this.inComingProjDamageBack;
            // The rear band starts at 200, well below the 1000 used for the front and sides.
            if (damageBack < 200) {
            } else if (damageBack < 1000) {
                add += 0.2f;
            } else if (damageBack < 2000) {
                add += 0.4f;
            } else if (damageBack < 4000) {
                add += 0.6f;
            } else {
                add += 1f;
            }
            return add;
        }

        @Override
        public void advance(float ElapsedInLastFrame, ShipAPI t, boolean isFirstInFrame, List<InputEventAPI> events) {
            // First call of a frame clears the ship sums before new ones are added.
            if (isFirstInFrame) {
                this.allyStayFront = false;
                this.frontThreat = 0f;
                this.backThreat = 0f;
            }
            // Skips itself and phased ships, except hulls tagged module_hull_bar_only.
            if (t != null && this.s != t && (!t.isPhased() || t.getHullSpec().hasTag("module_hull_bar_only"))
            ) {
                // Allied ships and dead hulks of ship collision class are tested as obstacles
                // ahead, until one is found this frame.
                if (!this.allyStayFront &&
                        t.getCollisionClass() == CollisionClass.SHIP
                        && (t.getOwner() == this.s.getOwner() || !t.isAlive())
                ) {
                    //allies is front
                    if (target == null) targetDist = 500f;
                    float allyFrontDist = CjyToolClass.getDistanceSquared(this.s.getLocation(), t.getLocation());
                    // The search distance is capped at 1200 units.
                    float d = Math.min(targetDist, 1200);
                    if (allyFrontDist < d * d) {
                        float angle = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(this.s.getLocation(), t.getLocation()) - this.s.getFacing()));
                        float minDist = this.s.getShieldRadiusEvenIfNoShield() + t.getShieldRadiusEvenIfNoShield();
                        // Cone half-width is 90 - 6 x targetDist / minDist. Example: targetDist
                        // 500 and radii summing to 250 give a = 12, so a 78 degree cone; once a
                        // reaches 90 the cone is empty.
                        float a = 30f * 2f * (0.1f * this.targetDist / minDist);
                        if (angle < 90 - a) {
                            this.allyStayFront = true;
                        }
                    }
                    // An ally or hulk tested here never adds to the threat sums.
                    return;
                }
                float shipDist = CjyToolClass.getDistanceSquared(this.s.getLocation(), t.getLocation());
                // 2500 x 1600 is 2000 squared, so ships beyond 2000 units are ignored.
                if (shipDist > 2500f * 1600f) return;
                //inComing enemies
                float angle = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(this.s.getLocation(), t.getLocation()) - this.s.getFacing()));
                // Floor per ship: every non-fighter enemy in range adds at least 0.5, a fighter at
                // least 0.05.
                float minThreat = t.isFighter() ? 0.05f : 0.5f;
                if (angle < 90f) {
                    this.frontThreat += Math.max(minThreat, THREAT_MAP.get(t.getHullSize()) - THREAT_MAP.get(this.s.getHullSize()));
                } else {
                    this.backThreat += Math.max(minThreat, THREAT_MAP.get(t.getHullSize()) - THREAT_MAP.get(this.s.getHullSize()));
                }
            }
        }

        @Override
        public boolean shouldRemove(float amount) {
            // The filter is dropped once its ship is dead.
            return !this.s.isAlive();
        }

        @Override
        public void Remove() {
        }

        private float inComingProjDamageFront = 0f;
        private float inComingProjDamageLR = 0f;
        private float inComingProjDamageBack = 0f;

        @Override
        public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
            if (isFirstInFrame) {
                this.inComingProjDamageFront = 0f;
                this.inComingProjDamageLR = 0f;
                this.inComingProjDamageBack = 0f;
            }

            // Counts enemy projectiles, plus own-side ones whose collision class allows friendly
            // fire, apart from one excluded projectile spec.
            if (projectile != null &&
                    !"ctb_drone_r_shoot".equals(projectile.getProjectileSpecId()) &&
                    (projectile.getOwner() != this.s.getOwner() ||
                            (projectile.getCollisionClass() != CollisionClass.PROJECTILE_NO_FF &&
                            projectile.getCollisionClass() != CollisionClass.MISSILE_NO_FF &&
                            projectile.getCollisionClass() != CollisionClass.HITS_SHIPS_ONLY_NO_FF)
                    )) {
                float dist = Misc.getDistance(this.s.getLocation(), projectile.getLocation());
                float speed = projectile.getVelocity().length();
                // Only projectiles within two seconds of travel at their current speed are
                // counted.
                if (dist < speed * 2f) {
                    // Half-angle the ship's collision circle covers from the projectile. Example:
                    // radius 100 at distance 200 gives 30 degrees, with 36 allowed below. Inside
                    // the radius the ratio exceeds 1, asin gives NaN and the test below fails.
                    float angle = (float) Math.abs(Math.toDegrees(Math.asin(this.s.getCollisionRadius() / dist)));
                    float facing = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getFacing(projectile.getVelocity())
                            - VectorUtils.getAngle(projectile.getLocation(), this.s.getLocation())));
                    if (facing < angle * 1.2) {
                        // Damage is weighted by the damage type's armor multiplier.
                        float damage = projectile.getDamageType().getArmorMult() * projectile.getDamageAmount();
                        // Sector is measured from the ship's facing: under 30 degrees is front,
                        // under 150 is sides, else back.
                        float ta = CjyToolClass.normalizeAngle(VectorUtils.getAngle(this.s.getLocation(), projectile.getLocation()) - this.s.getFacing());
                        ta = Math.abs(ta);
                        if (ta < 30f) this.inComingProjDamageFront += damage;
                        else if (ta < 150f) this.inComingProjDamageLR += damage;
                        else this.inComingProjDamageBack += damage;
                    }
                }
            }
        }

        @Override
        public boolean shouldRemove2(float amount) {
            return !this.s.isAlive();
        }

        @Override
        public void Remove2() {
        }

        private float inComingBeamDamageFront = 0f;
        private float inComingBeamDamageLR = 0f;
        private float inComingBeamDamageBack = 0f;

        @Override
        public void advance(float ElapsedInLastFrame, BeamAPI beam, boolean isFirstInFrame) {
            if (isFirstInFrame) {
                this.inComingBeamDamageFront = 0f;
                this.inComingBeamDamageLR = 0f;
                this.inComingBeamDamageBack = 0f;
            }

            if (beam != null && beam.getFrom() != null && beam.getTo() != null) {
                // A beam counts when the ship is within 1.2 times the beam length of its origin.
                float dist = Misc.getDistance(this.s.getLocation(), beam.getFrom());
                if (dist < beam.getLength() * 1.2f) {
                    float angle = (float) Math.abs(Math.toDegrees(Math.asin(this.s.getCollisionRadius() / dist)));
                    // Angle between the beam's direction and the line from its origin to the ship,
                    // compared with the same angular width as for projectiles.
                    float facing = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(beam.getFrom(), beam.getTo())
                            - VectorUtils.getAngle(beam.getFrom(), this.s.getLocation())));
                    if (facing < angle * 1.2) {
                        // Beam damage is taken as DPS duration times damage.
                        float damage = beam.getDamage().getDpsDuration() * beam.getDamage().getDamage();
                        // The sector uses the beam's end point, not its origin.
                        float ta = CjyToolClass.normalizeAngle(VectorUtils.getAngle(this.s.getLocation(), beam.getTo()) - this.s.getFacing());
                        ta = Math.abs(ta);
                        if (ta < 30f) this.inComingBeamDamageFront += damage;
                        else if (ta < 150f) this.inComingBeamDamageLR += damage;
                        else this.inComingBeamDamageBack += damage;
                    }
                }
            }
        }

        @Override
        public boolean shouldRemove3(float amount) {
            return !this.s.isAlive();
        }

        @Override
        public void Remove3() {
        }
    }

    /**
     * Adds the assault listener once per ship; the class check prevents duplicates on repeated
     * calls.
     */
    public static void checkAssaultListener(ShipAPI ship) {
        if (!ship.hasListenerOfClass(CTBDashAssaultAI.class)) {
            CTBDashAssaultAI ai = new CTBDashAssaultAI(ship, ship.getSystem());
            ship.addListener(ai);
        }
    }

    /**
     * Listener that scores dashes each frame against a target it finds itself, with distance bands
     * scaled to the system's reach instead of the fixed 800.
     */
    private final static class CTBDashAssaultAI implements AdvanceableListener {
        final ShipAPI ship;
        final ShipSystemAPI system;

        /**
         * Same bias as CTBDashSystemAI, computed in the same way in the constructor.
         */
        private float berserker = 0f;

        private CTBDashAssaultAI(ShipAPI ship, ShipSystemAPI system) {
            this.ship = ship;
            this.system = system;
            if (ship.getVariant().hasHullMod("safetyoverrides")) {
                berserker = 0.4f;
            } else {
                float maxRange = 0f;
                for (WeaponAPI weapon : ship.getAllWeapons()) {
                    if (weapon != null
                            && (weapon.isBeam()
                            || !(weapon.getSpec().getProjectileSpec() instanceof MissileSpecAPI))
                            && !weapon.getSpec().getAIHints().contains(WeaponAPI.AIHints.PD)
                            && weapon.getRange() > maxRange
                    ) {
                        maxRange = weapon.getRange();
                    }
                }
                if (maxRange <= 500) {
                    berserker = 0.2f;
                } else if (maxRange <= 800) {
                    berserker = 0.1f;
                } else if (maxRange > 1100f) {
                    berserker = -0.2f;
                }
            }
            if (ship.getCaptain() != null) {
                switch (ship.getCaptain().getPersonalityAPI().getId()) {
                    case "timid":
                        berserker -= 0.5f;
                        break;
                    case "cautious":
                        berserker -= 0.2f;
                        break;
                    case "aggressive":
                        berserker += 0.2f;
                        break;
                    case "reckless":
                        berserker += 0.5f;
                        break;
                }
            }
        }


        @Override
        public void advance(float amount) {
            CombatEngineAPI engine = Global.getCombatEngine();
            // Stops when there is no combat engine, the game is paused, or no charges are left.
            if (engine == null || engine.isPaused() || system.getAmmo() == 0)
                return;
            if (system.getCooldownRemaining() > 0f) return;
            if (ship.getShipAI() == null) return;
            if (ship.getEngineController().computeDisabledFraction() > 0.5f) return;
            entityChecker checker = getEntityChecker(ship);
            // Reach of one dash; see getMaxRange.
            float range = getMaxRange();
            ShipAPI target = findTarget(ship, range);
            if (target == null || !target.isAlive() || target.getOwner() == ship.getOwner()) return;

            float dist = Misc.getDistance(ship.getLocation(), target.getLocation());
            float radSum = ship.getCollisionRadius() + target.getCollisionRadius();
            // Targets beyond 1.5 times the reach plus both collision radii are skipped. Example:
            // reach 500 and radii summing to 150 allow up to 900.
            if (dist > range * 1.5f + radSum) {
                //target too far
                return;
            }
            // Shares the target with the checker before its ally test is read.
            checker.target = target;
            checker.targetDist = dist;

            if (checker.allyStayFront) return;

            float weight = 0f;
            float a = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(ship.getLocation(), target.getLocation()) - ship.getFacing()));
            // Triangle peaking at half the reach. Example: reach 500 and distance 400 give 250 -
            // 150 = 100, so 0.4 plus the bias.
            if (a < 10f && dist < range) {
                dist = range * 0.5f - Math.abs(dist - range * 0.5f);
                weight += dist / (range * 0.5f) + berserker;
                if (target.isStation()) weight -= 2f;
                else if (target.getParentStation() != null && target.getParentStation().isStation()) weight -= 2f;
            } else if (a < 20f && dist > 2000f) {
                weight += 1f;
            }
            float add = HULL_SIZE.get(ship.getHullSize()) - HULL_SIZE.get(target.getHullSize());
            if (target.getMass() > ship.getMass()) {
                add -= 0.5f;
                if (target.getMass() > ship.getMass() * 2f) add -= 0.5f;
            } else {
                add += 0.25f;
            }
            if ((target.getShield() != null && target.getShield().isOn())
                    || CTBModPlugin.isUsingCTBModuleShield(target)) add += target.getFluxLevel() - 0.75f;
            weight += add;
            if (target.getFluxTracker().isOverloadedOrVenting()) weight += 0.25f;

            ShipwideAIFlags flags = ship.getAIFlags();
            // Flags can be null here, so the penalty is applied only when they exist.
            if (flags != null) {
                a = 0f;
                for (AIFlags f : NEGETIVE_FLAGS1) {
                    if (flags.hasFlag(f)) {
                        if (a == 0f) a = 0.8f;
                        else if (a < 2f) a += 0.2f;
                        else a += 0.1f;
                    }
                }
                weight -= a;
            }
            weight -= checker.frontThreat;
            weight += checker.backThreat;
            weight += checker.getIncomingDamageThreatWeight();
            if (weight > 0) {
                ship.useSystem();
            }
        }

        /**
         * Takes the ship target, replaced by the TARGET_FOR_SHIP_SYSTEM payload when the ship has
         * an AI and that flag is set. Failing both, the player ship takes the closest enemy to the
         * mouse within range, passing FRIGATE as the smallest size. An AI ship tries its maneuver
         * target first, then the closest enemy to itself.
         */
        private ShipAPI findTarget(ShipAPI ship, float range) {
            boolean player = ship == Global.getCombatEngine().getPlayerShip();
            ShipAPI target = ship.getShipTarget();
            if (ship.getShipAI() != null && ship.getAIFlags().hasFlag(AIFlags.TARGET_FOR_SHIP_SYSTEM)) {
                target = (ShipAPI) ship.getAIFlags().getCustom(AIFlags.TARGET_FOR_SHIP_SYSTEM);
            }
            if (target == null) {
                if (player) {
                    target = Misc.findClosestShipEnemyOf(ship, ship.getMouseTarget(), HullSize.FRIGATE, range, true);
                } else {
                    Object test = ship.getAIFlags().getCustom(AIFlags.MANEUVER_TARGET);
                    if (test instanceof ShipAPI) {
                        target = (ShipAPI) test;
                    }
                    if (target == null) {
                        target = Misc.findClosestShipEnemyOf(ship, ship.getLocation(), HullSize.FRIGATE, range, true);
                    }
                }
            }
            return target;
        }


        public float getMaxRange() {
            // 400 units per second over charge-up and active time. Example: 0.25 s plus 1.0 s
            // gives a reach of 500.
            return 400f * (this.system.getChargeUpDur() + this.system.getChargeActiveDur());
        }
    }
}
