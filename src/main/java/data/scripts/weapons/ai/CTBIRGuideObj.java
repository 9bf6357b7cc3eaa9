/*
 * An infrared seeker that picks and tracks a ship or missile inside a view cone and gives the
 * missile AI an aim point and an intercept point. The constructor registers it as both a ship
 * filter and a projectile filter with CTBCombatEntityChecker, which feeds it entities. While
 * updateTarget is set, these filters collect the best ship and best missile candidates. The next
 * guidance advance calls selectBestTarget, which weighs them against the current lock and then
 * clears them. A lock halves the cone, flares can steal locks, and a shared renderer can draw each
 * seeker's cone until isDone reports it finished.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBIRGuideObj implements CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {

    /**
     * Full width in degrees of the gimbal limit; updateAimAngle drops the lock when the aim point
     * or target center is more than half of it off the facing.
     */
    final float VIEW_ANGLE;
    /**
     * Startup delay in seconds, counted down by advance before any search; a negative value means
     * no delay, and reset restores one second.
     */
    public float init = 1.0F;
    float updateTimer = 0.0F;
    final float updateTargetRate;
    /**
     * Absolute world angle of the cone's axis; candidates without a lock are scored by how far off
     * it they lie.
     */
    float aimAngle = 0.0F;
    Vector2f aimTargetLocation = null;
    Vector2f sourceLocation = null;
    Vector2f interceptTargetLoc = null;

    public CombatEntityAPI lockedTarget = null;
    float currentFacing = 0.0F;
    final float range;

    boolean done = false;
    final float maxFOV;
    float FOV = 0.0F;
    /**
     * Sine of half the current FOV, so a distance times FOVSin gives the cone's half-width at that
     * distance.
     */
    float FOVSin;

    boolean updateTarget = false;
    /**
     * Liveness counter: each advance refills it to 5 and each unpaused isDone call lowers it, so a
     * seeker not advanced for five such calls counts as done.
     */
    int doneCheck = 5;
    final ShipAPI source;

    /**
     * ECCM halves both the reselection interval (0.1 s to 0.05 s) and the maximum cone. Both
     * filters are registered here, so entities start arriving at once and keep coming until done.
     */
    public CTBIRGuideObj(ShipAPI source, Vector2f missileLocation, float aimAngle, float range, float FOV, boolean fastInit, float VIEW_ANGLE, float facing) {
        this.source = source;
        if (!source.getVariant().hasHullMod("eccm")) {
            updateTargetRate = 0.1f;
            maxFOV = FOV;
        } else {
            updateTargetRate = 0.05f;
            maxFOV = FOV * 0.5f;
        }
        updateFOV(maxFOV);
        sourceLocation = missileLocation;
        this.aimAngle = aimAngle;
        this.range = range;
        if (fastInit) {
            init = -1;
        }
        this.VIEW_ANGLE = VIEW_ANGLE;
        currentFacing = facing;

        CTBCombatEntityChecker.getInstance().addProjFilter(this);
        CTBCombatEntityChecker.getInstance().addShipFilter(this);
    }

    private void updateFOV(float FOV) {
        this.FOV = FOV;
        // Example: an FOV of 20 gives sin(10°) ≈ 0.174, so at 1000 units the cone reaches about
        // 174 units either side of its axis.
        this.FOVSin = (float) Math.sin(Math.toRadians(FOV * 0.5));
    }

    /**
     * One renderer is shared through the engine's custom data under a fixed key. The first call
     * creates it on the under-ships layer; later calls only add this seeker.
     */
    public void showFOVRender() {
        CombatEngineAPI engine = Global.getCombatEngine();

        rPlugin plugin;
        if (engine.getCustomData().containsKey("CTBMissileFOVRender")) {
            plugin = (rPlugin) engine.getCustomData().get("CTBMissileFOVRender");
        } else {
            CTBCombatDataPlugin.CTB_RenderData renderData = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.UNDER_SHIPS_LAYER, Global.getSettings().getSprite("graphics/missiles/ctb_missile_default.png"));
            plugin = new rPlugin();
            renderData.setPlugin(plugin);
            engine.getCustomData().put("CTBMissileFOVRender", plugin);
            CjyToolClass.getRenders().add(renderData);
        }
        plugin.addMissile(this);
    }

    public void fastInit() {
        init = -1;
    }

    public void setDone() {
        done = true;
    }

    public void advance(float amount, Vector2f targetLoc, boolean ignoreRate, Vector2f sourceLocation, float facing, Vector2f velociity, float maxspeed) {
        // Position and facing are refreshed even during the startup delay, so drawing and gimbal
        // checks use current values.
        this.sourceLocation = sourceLocation;
        currentFacing = facing;
        doneCheck = 5;
        if (init > 0) {
            init -= amount;
            return;
        }
        // The update timer only runs once the startup delay has ended.
        updateTimer += amount;
        if (!updateTarget) {
            // the filters gather candidates during the following frame before a selection is made
            if (updateTimer >= updateTargetRate) {
                // Subtracting the rate instead of zeroing keeps the leftover time, so updates
                // average one per interval even with uneven frames.
                updateTimer -= updateTargetRate;
                updateTarget = true;
            }
            return;
        }
        // With ignoreRate the flag stays set, so the filters keep collecting and every later call
        // makes a selection.
        if (!ignoreRate) {
            updateTarget = false;
        }
        // A supplied location overrides the IR point. The lock is cleared first so
        // selectBestTarget takes its no-lock branch, and the aim point is never recomputed from
        // the chosen target.
        if (targetLoc != null) {
            lockedTarget = null;
            aimTargetLocation = targetLoc;
            interceptTargetLoc = aimTargetLocation;
            lockedTarget = selectBestTarget();
        } else {
            lockedTarget = selectBestTarget();
            if (lockedTarget != null) {
                aimTargetLocation = getBestIRLocation(lockedTarget, sourceLocation);
                if (velociity != null) {
                    // The intercept point uses the missile's max speed and the target's velocity;
                    // without a velocity the aim point is used directly.
                    interceptTargetLoc = CjyToolClass.getInterceptTargetLocSimple(maxspeed, sourceLocation, aimTargetLocation, lockedTarget.getVelocity(), 1);
                } else {
                    interceptTargetLoc = aimTargetLocation;
                }
            } else {
                // Losing every candidate restores the full cone for reacquisition.
                aimTargetLocation = null;
                interceptTargetLoc = null;
                updateFOV(maxFOV);
            }
        }
        if (aimTargetLocation != null) {
            aimAngle = updateAimAngle();
        } else {
            // Without an aim point the axis drifts back to the facing at 10 degrees per second.
            // For example, a 25° offset over a 0.1 s frame becomes 24°, and the offset stops at
            // zero instead of overshooting.
            float a = CjyToolClass.normalizeAngle(aimAngle - currentFacing);
            if (a > 0) {
                a = Math.max(0, a - 10 * amount);
                aimAngle = a + currentFacing;
            } else if (a < 0) {
                a = Math.min(0, a + 10 * amount);
                aimAngle = a + currentFacing;
            }
        }
    }

    public boolean isDone() {
        if (!done) {
            if (!Global.getCombatEngine().isPaused()) {
                doneCheck--;
            }
            if (doneCheck <= 0) {
                done = true;
            }
        }
        return done;
    }

    public void reset() {
        lockedTarget = null;
        aimTargetLocation = null;
        interceptTargetLoc = null;
        init = 1.0F;
    }

    /**
     * Locks directly onto an entity and aims at its IR point with no lead; later selections still
     * run against this lock.
     */
    public void setTarget(CombatEntityAPI entity) {
        this.lockedTarget = entity;
        this.aimTargetLocation = getBestIRLocation(entity, sourceLocation);
        this.interceptTargetLoc = aimTargetLocation;
    }

    /**
     * With no lock, a ship candidate wins unless the missile candidate is a flare. With a ship
     * lock, a flare or a dead locked ship lets the missile candidate in only if it passes the
     * proximity tests below; failing them leaves the result null, which drops the lock even when a
     * ship candidate exists. With a missile lock, a flare lock keeps following missile candidates,
     * and any other lock prefers a ship.
     */
    public CombatEntityAPI selectBestTarget() {
        CombatEntityAPI result = null;
        if (lockedTarget == null) {
            if (bestShipTarget != null) {
                if (bestMissileTarget != null && bestMissileTarget.isFlare()) {
                    result = bestMissileTarget;
                } else {
                    result = bestShipTarget;
                }
            } else if (bestMissileTarget != null) {
                result = bestMissileTarget;
            }
        } else if (lockedTarget instanceof ShipAPI) {
            ShipAPI l = (ShipAPI) lockedTarget;
            if (bestMissileTarget == null) {
                if (bestShipTarget != null) {
                    result = bestShipTarget;
                }
            } else {
                if ((bestMissileTarget.isFlare()) || !l.isAlive()) {
                    float dist = Misc.getDistance(sourceLocation, aimTargetLocation);
                    // The flare must lie within half of dist × FOVSin × 4, compared squared. With
                    // dist 1000 and FOVSin 0.174 that is about 347 units from the aim point.
                    float raidus = dist * FOVSin * 4;
                    if (CjyToolClass.getDistanceSquared(aimTargetLocation, bestMissileTarget.getLocation()) < (raidus * raidus * 0.5f * 0.5f)) {
                        result = bestMissileTarget;
                    } else {
                        float dist2 = CjyToolClass.getDistance(sourceLocation, bestMissileTarget, true);
                        // Otherwise, a flare at under half the aim distance is taken only if it
                        // lies within a quarter of the cone width off the axis.
                        if (dist2 * 2 < dist) {
                            float ang = VectorUtils.getAngle(sourceLocation, bestMissileTarget.getLocation()) - aimAngle;
                            ang = Math.abs(CjyToolClass.normalizeAngle(ang));
                            if (ang < FOV * 0.25f) {
                                result = bestMissileTarget;
                            }
                        }
                    }
                } else if (bestShipTarget != null) {
                    result = bestShipTarget;
                }
            }
        } else {
            if (bestShipTarget == null) {
                if (bestMissileTarget != null) {
                    result = bestMissileTarget;
                }
            } else {
                if (bestMissileTarget != null) {
                    MissileAPI l = (MissileAPI) lockedTarget;
                    if (l.isFlare()) {
                        result = bestMissileTarget;
                    } else {
                        result = bestShipTarget;
                    }
                } else {
                    result = bestShipTarget;
                }
            }
        }

        // A new or kept lock narrows the cone to half its maximum.
        if (result != null) {
            updateFOV(maxFOV * 0.5f);
        }

        // Clearing candidates and best angles means each selection uses only what the filters
        // gathered since the previous one.
        bestShipTarget = null;
        bestMissileTarget = null;
        bestAng = Float.MAX_VALUE;
        bestMissileAng = Float.MAX_VALUE;
        return result;
    }

    /**
     * For a ship with running engines, the aim point is a weighted mean of its center (weight 1)
     * and each engine location. Each engine is weighted by its bearing difference from the center,
     * seen from the source, divided by 90. Example: one engine 9° off gets 0.1, giving (center +
     * 0.1·engine) / 1.1. Flamed-out ships and non-ships yield their own location.
     */
    private static Vector2f getBestIRLocation(CombatEntityAPI target, Vector2f sourceLocation) {
        if (target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            if (!ship.getEngineController().isFlamedOut() && !ship.getEngineController().isFlamingOut()) {
                Vector2f location = target.getLocation();
                float x = location.x;
                float y = location.y;
                float weight = 1;

                float sourceAngle = VectorUtils.getAngle(sourceLocation, location);

                for (ShipEngineControllerAPI.ShipEngineAPI eng : ship.getEngineController().getShipEngines()) {
                    Vector2f engLoc = eng.getLocation();

                    float engAngle = VectorUtils.getAngle(sourceLocation, engLoc);
                    float angleWeight = CjyToolClass.normalizeAngle(engAngle - sourceAngle);
                    angleWeight = Math.abs(angleWeight);

                    angleWeight /= 90;
                    weight += angleWeight;

                    x += engLoc.x * angleWeight;
                    y += engLoc.y * angleWeight;
                }

                x /= weight;
                y /= weight;

                return new Vector2f(x, y);
            }
        }
        return target.getLocation();
    }

    private float updateAimAngle() {
        float angle = VectorUtils.getAngle(sourceLocation, aimTargetLocation) - currentFacing;
        float angle2 = 0;
        if (lockedTarget != null) {
            angle2 = VectorUtils.getAngle(sourceLocation, lockedTarget.getLocation()) - currentFacing;
        }
        angle = CjyToolClass.normalizeAngle(angle);
        angle2 = CjyToolClass.normalizeAngle(angle2);

        // Both the aim point and the target center must stay within half VIEW_ANGLE of the facing,
        // such as 45° for a view angle of 90. Otherwise the lock and aim point are cleared, the
        // cone widens again and the previous axis is kept.
        if ((Math.abs(angle) > (VIEW_ANGLE * 0.5f)) || (Math.abs(angle2) > (VIEW_ANGLE * 0.5f))) {
            aimTargetLocation = null;
            lockedTarget = null;
            updateFOV(maxFOV);
            return aimAngle;
        }
        return angle + currentFacing;
    }

    ShipAPI bestShipTarget = null;
    float bestAng = Float.MAX_VALUE;

    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI target, boolean isFirstInFrame, List<InputEventAPI> events) {
        // On the first entity of each frame, the candidate is reseeded with the ship lock while it
        // is in range, so the lock remains the default unless a rival beats it.
        if (isFirstInFrame) {
            if ((lockedTarget != null) && (lockedTarget instanceof ShipAPI)) {
                float dist = Misc.getDistance(sourceLocation, lockedTarget.getLocation());
                if (dist < range) {
                    bestShipTarget = (ShipAPI) lockedTarget;
                } else {
                    bestShipTarget = null;
                }
            } else {
                bestShipTarget = null;
            }
            bestAng = Float.MAX_VALUE;
        }

        if (!updateTarget) {
            return;
        }

        if (done) {
            return;
        }

        if ((target == null) || (target == source) || (target.getParentStation() == source) || (!target.isAlive()) || (target.isShuttlePod()) || (CjyToolClass.isReallyPhased(target))) {
            return;
        }

        if ((!Global.getCombatEngine().isEntityInPlay(target)) || (target.getCollisionClass() == CollisionClass.NONE)) {
            return;
        }

        if (CTBModPlugin.isCTBModuleShield(target)) {
            return;
        }

        // The lock is already the seeded candidate, so it is not compared with itself.
        if (lockedTarget == target) {
            return;
        }


        // With a lock, a rival ship qualifies when it lies within the cone's half-width (at the
        // aim distance) of the aim point and is over half the best's size; a rival nearer than the
        // best has its offset cut to a third. Example: dist 1000 and FOVSin 0.174 give 174 units,
        // so a nearer ship 400 units off counts as 132 and qualifies.
        if (lockedTarget != null) {
            Vector2f bestLoc = lockedTarget.getLocation();
            float bestRaidus = lockedTarget.getCollisionRadius();

            if (bestShipTarget != null) {
                bestLoc = bestShipTarget.getLocation();
                bestRaidus = bestShipTarget.getCollisionRadius();
            }

            float dist = Misc.getDistance(sourceLocation, aimTargetLocation);

            if (dist > range) {
                return;
            }

            float raidus = dist * FOVSin;
            dist = CjyToolClass.getDistanceSquared(bestLoc, sourceLocation);
            float dist2 = CjyToolClass.getDistanceSquared(sourceLocation, target.getLocation());
            float raidus2 = CjyToolClass.getDistance(aimTargetLocation, target, true);
            if (dist2 < dist) {
                raidus2 *= 0.33f;
            }
            if ((raidus2 <= raidus)
                    && ((target.getCollisionRadius()) > (0.5 * bestRaidus))) {
                bestShipTarget = target;
            }
        } else {
            // Without a lock, ships in range compete on angle off the axis, and once an aim point
            // exists they must also be within 250 units of it. The smallest angle under the full
            // FOV wins.
            float dist = CjyToolClass.getDistance(sourceLocation, target, false);
            float dist2 = 0;
            if (aimTargetLocation != null) {
                dist2 = CjyToolClass.getDistance(aimTargetLocation, target, false);
            }
            if ((dist < range) && (dist2 < 250)) {
                float ang = VectorUtils.getAngle(sourceLocation, target.getLocation()) - aimAngle;
                ang = Math.abs(CjyToolClass.normalizeAngle(ang));
                if ((ang < FOV) && ((ang < bestAng))) {
                    bestAng = ang;
                    bestShipTarget = target;
                }
            }
        }
    }

    @Override
    public boolean shouldRemove(float amount) {
        return done;
    }

    @Override
    public void Remove() {
    }
    MissileAPI bestMissileTarget = null;
    float bestMissileAng = Float.MAX_VALUE;

    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        if (isFirstInFrame) {
            // Reseeds with the missile lock only while it is in range and not fading.
            if ((lockedTarget != null) && (lockedTarget instanceof MissileAPI)) {
                float dist = Misc.getDistance(sourceLocation, lockedTarget.getLocation());
                if (dist < range) {
                    bestMissileTarget = (MissileAPI) lockedTarget;
                    if (bestMissileTarget.isFading()) {
                        bestMissileTarget = null;
                    }
                } else {
                    bestMissileTarget = null;
                }
            } else {
                bestMissileTarget = null;
            }
            bestMissileAng = Float.MAX_VALUE;
        }

        if (!updateTarget) {
            return;
        }
        if (done) {
            return;
        }

        if (!(projectile instanceof MissileAPI)) {
            return;
        }

        if ((!Global.getCombatEngine().isEntityInPlay(projectile)) || (projectile.getCollisionClass() == CollisionClass.NONE)) {
            return;
        }

        MissileAPI targetmissile = (MissileAPI) projectile;
        if (targetmissile.isFading()) {
            return;
        }
        // Missiles whose engine glow has not started yet stay invisible to the seeker.
        if (targetmissile.getElapsed() < targetmissile.getSpec().getNoEngineGlowTime()) {
            return;
        }

        if (lockedTarget != null) {
            // A ship lock can be contested here only by flares; a missile lock can be contested by
            // any missile.
            if ((lockedTarget instanceof MissileAPI) || (targetmissile.isFlare())) {
                Vector2f bestLoc = lockedTarget.getLocation();
                float bestRaidus = lockedTarget.getCollisionRadius();

                if (bestMissileTarget != null) {
                    bestLoc = bestMissileTarget.getLocation();
                    bestRaidus = bestMissileTarget.getCollisionRadius();
                }

                float dist = Misc.getDistance(sourceLocation, aimTargetLocation);
                if (dist > range) {
                    return;
                }

                float raidus = dist * FOVSin;
                dist = Misc.getDistance(bestLoc, sourceLocation);
                float dist2 = CjyToolClass.getDistance(sourceLocation, targetmissile, true);
                float raidus2 = CjyToolClass.getDistance(aimTargetLocation, targetmissile, true);

                // A rival missile must lie within the cone's half-width of the aim point, sit
                // nearer the source than the best by more than its own collision radius, and be
                // over half the best's size.
                if ((raidus2 <= raidus)
                        && (dist - targetmissile.getCollisionRadius() > dist2)
                        && ((targetmissile.getCollisionRadius()) > (0.5 * bestRaidus))) {
                    bestMissileTarget = targetmissile;
                }
            }
        } else {
            // Without a lock, missiles in range compete on angle off the axis as ships do, but
            // with no limit on distance from the aim point.
            float dist = CjyToolClass.getDistance(sourceLocation, targetmissile, false);
            if (dist < range) {
                float ang = VectorUtils.getAngle(sourceLocation, targetmissile.getLocation()) - aimAngle;
                ang = Math.abs(CjyToolClass.normalizeAngle(ang));

                if ((ang < FOV) && ((ang < bestMissileAng))) {
                    bestMissileAng = ang;
                    bestMissileTarget = targetmissile;
                }
            }
        }
    }

    @Override
    public boolean shouldRemove2(float amount) {
        return done;
    }

    @Override
    public void Remove2() {

    }

    /**
     * Holds every seeker that asked to be drawn. Each render pass prunes finished ones through
     * isDone, which also runs down their liveness counters, and draws the rest.
     */
    private static class rPlugin implements CTBCombatDataPlugin.renderPlugin {

        private final Set<CTBIRGuideObj> missiles = new HashSet<>();

        public void addMissile(CTBIRGuideObj obj) {
            missiles.add(obj);
        }

        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {
            Iterator<CTBIRGuideObj> iter = missiles.iterator();
            while (iter.hasNext()) {
                CTBIRGuideObj next = iter.next();
                if (next.isDone()) {
                    iter.remove();
                    continue;
                }

                float raidus = 0;
                if (next.lockedTarget != null) {
                    raidus = next.lockedTarget.getCollisionRadius();
                }

                renderSightLine(next.sourceLocation, next.aimAngle, next.aimTargetLocation, next.range, raidus, next.FOV, next.interceptTargetLoc);
            }
        }

        @Override
        public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {

        }

        /**
         * With a lock, the cone edges end at the aim point's distance, and a green circle 10 units
         * wider than the target's collision radius marks the aim point; otherwise the edges reach
         * full range. A red circle marks the intercept point.
         */
        private void renderSightLine(Vector2f start, float sightFacing, Vector2f targetLoc, float dist, float targetRaidus, float fov, Vector2f guideTarget) {
            if (targetRaidus != 0) {
                dist = Misc.getDistance(start, targetLoc);
                CjyToolClass.renderCircle(targetLoc, targetRaidus + 10, 0.5f, 8, Color.GREEN, 2);
            }
            if (guideTarget != null) {
                CjyToolClass.renderCircle(guideTarget, 10, 0.5f, 16, Color.RED, 2);
            }
            Vector2f end1 = (Vector2f) MathUtils.getPoint(start, dist, sightFacing + fov * 0.5f);
            Vector2f end2 = (Vector2f) MathUtils.getPoint(start, dist, sightFacing - fov * 0.5f);
            CjyToolClass.renderLine(start, end1, 0.5f, Color.GREEN, 1f);
            CjyToolClass.renderLine(start, end2, 0.5f, Color.GREEN, 1f);
        }
    }
}
