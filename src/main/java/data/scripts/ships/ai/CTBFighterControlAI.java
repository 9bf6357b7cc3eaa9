/*
 * Drives a fighter that docks at a launcher weapon on another ship, using a state machine held in
 * aiMode. STAY, RELOAD and RESPAWN pin the fighter at a stored offset on the launcher ship.
 * TAKE_OFF pushes it away until it is clear and then sets DONE. RETURN flies it back, LANDING
 * shrinks and fades it in, RESPAWN hides it for 12 seconds, REPAIR restores it in one frame, and
 * RELOAD refills ammo and fades it back in before STAY. Other code picks the launcher with
 * setNewLauncher and the state with setState, and advance runs the current state each frame. DONE
 * and NOTUSE have no branch, so advance gives no commands in them.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.CTBUseErosionAmmo;
import data.libs.CjyToolClass;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBFighterControlAI implements ShipAIPlugin {

    final private ShipAPI ship;
    /**
     * Fighter position in the launcher ship's frame, taken in setNewLauncher; OffSetToLocation
     * turns it back into a world point on every pinned frame.
     */
    private Vector2f offset = new Vector2f();
    /**
     * Fighter facing minus launcher-ship facing at capture; e.g. 100 and 90 give 10, so the
     * fighter keeps a 10 degree turn relative to the ship as the ship rotates.
     */
    private float facing_ = 0f;
    /**
     * Original sprite height and width, read on the first LANDING frame (0 means not yet read), so
     * RESPAWN can undo the shrinking done by LANDING.
     */
    private float txH = 0f;
    private float txW = 0f;
    private Vector2f taxiloc = new Vector2f();
    /**
     * Launcher-ship velocity from the previous TAKE_OFF frame; null outside take-off, so the first
     * take-off frame adds no velocity change.
     */
    private Vector2f lastship = null;
    private ShipAIPlugin oldAI;
    /**
     * Seconds spent in the current timed state, shared by RELOAD (0.49 s), LANDING (0.9 s) and
     * RESPAWN (12 s); each of them sets it back to 0 when it ends.
     */
    private float takingoff = 0f;
    /**
     * Origin used to take the heading of a velocity vector.
     */
    private static final Vector2f ZERO = new Vector2f();
    private final ShipwideAIFlags flags = new ShipwideAIFlags();

    public enum FState {
        STAY, TAKE_OFF, DONE, NOTUSE, RETURN, RELOAD, LANDING, RESPAWN, REPAIR
    }

    /**
     * Starts docked in STAY; oldAI is kept so that resetAI can hand the ship back to it.
     */
    public CTBFighterControlAI(ShipAPI ship, ShipAIPlugin oldAI) {
        this.ship = ship;
        this.oldAI = oldAI;
        aiMode = FState.STAY;
        ship.setCustomData("AGC_doNotReplaceShipAI", true);
    }

    /**
     * Hands control back: to the engine's default AI when no previous AI was given, otherwise to
     * oldAI with tg as the ship target.
     */
    public void resetAI(ShipAPI tg) {
        if (oldAI == null) {
            ship.resetDefaultAI();
        } else {
            ship.setShipTarget(tg);
            ship.setShipAI(oldAI);
        }

    }

    public void setState(FState state) {
        aiMode = state;
    }

    public FState getState() {
        return aiMode;
    }

    /**
     * Accepts only a weapon whose ship is alive, and records the fighter's current offset and
     * relative facing so the pinned states keep it at that spot on the ship.
     */
    public void setNewLauncher(WeaponAPI weapon) {
        if (weapon != null && weapon.getShip().isAlive()) {
            Launcher = weapon;
            offset = CjyToolClass.LocationToOffSet(Launcher.getShip(), ship.getLocation());
            facing_ = ship.getFacing() - Launcher.getShip().getFacing();
        }
    }

    /**
     * Clears the reference once the launcher ship dies, so the null check in advance reacts to the
     * loss.
     */
    public WeaponAPI GetLauncher() {
        if (Launcher != null && !Launcher.getShip().isAlive()) {
            Launcher = null;
        }
        return Launcher;
    }

    /**
     * Weapon the fighter docks at; every state follows this weapon's ship.
     */
    private WeaponAPI Launcher = null;
    private FState aiMode;

    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // A dead fighter gets the SHIP collision class back, since RELOAD and RESPAWN change it to
        // FIGHTER and NONE; nothing else runs.
        if (!ship.isAlive()) {
            if (ship != null && ship.getCollisionClass() != CollisionClass.SHIP) {
                ship.setCollisionClass(CollisionClass.SHIP);
            }
            return;
        }
        // The launcher ship is gone: a fighter in RETURN gets its earlier AI back and any other
        // fighter is destroyed. This check runs even while the engine is paused.
        if (this.GetLauncher() == null) {
            if (aiMode == FState.RETURN) {
                this.resetAI(null);
            } else {
                suicide(engine, ship);
            }
            return;
        }
        ShipAPI launcherShip = Launcher.getShip();
        if (engine == null || engine.isPaused()) {
            return;
        }

        // Docked: the -99% range keeps weapons from firing, and velocity, position and facing are
        // copied from the launcher ship each frame so the fighter rides it exactly.
        if (aiMode == FState.STAY) {
            //停靠时压低武器射程，防止开火。
            ship.getMutableStats().getBallisticWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
            ship.getMutableStats().getMissileWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
            ship.getMutableStats().getEnergyWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
            ship.getVelocity().set(launcherShip.getVelocity());
            Vector2f loc = CjyToolClass.OffSetToLocation(launcherShip, offset);
            ship.getLocation().set(loc);
            ship.setFacing(launcherShip.getFacing() + facing_);
        } else if (aiMode == FState.TAKE_OFF) {
            // p is the change in launcher-ship velocity since the last frame; adding it lets the
            // fighter inherit the ship's acceleration on top of its own thrust.
            if (lastship == null) {
                lastship = new Vector2f(launcherShip.getVelocity());
            }
            Vector2f p = new Vector2f();
            p.set(launcherShip.getVelocity().getX() - lastship.getX(), launcherShip.getVelocity().getY() - lastship.getY());
            lastship.set(launcherShip.getVelocity());
            ship.getVelocity();
            Vector2f.add(ship.getVelocity(), p, ship.getVelocity());
            ship.giveCommand(ShipCommand.ACCELERATE, ship.getLocation(), 1);
            // Release once the helper's value passes 62500 (250 squared) from the launch weapon.
            // The range penalty is removed, lastship is cleared for the next launch, and the state
            // becomes DONE.
            if (CjyToolClass.getDistanceSquared(ship.getLocation(), Launcher.getLocation()) > 62500f) {//离开使用范围则脱离控制。
                ship.getMutableStats().getBallisticWeaponRangeBonus().unmodify("CTB_FAI");
                ship.getMutableStats().getMissileWeaponRangeBonus().unmodify("CTB_FAI");
                ship.getMutableStats().getEnergyWeaponRangeBonus().unmodify("CTB_FAI");
                lastship = null;
                this.setState(FState.DONE);
            }
        } else if (aiMode == FState.RELOAD) {
            ship.getMutableStats().getBallisticWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
            ship.getMutableStats().getMissileWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
            ship.getMutableStats().getEnergyWeaponRangeBonus().modifyPercent("CTB_FAI", -99f);
            ship.setCollisionClass(CollisionClass.FIGHTER);
            List<WeaponAPI> wps = ship.getAllWeapons();
            for (WeaponAPI wp : wps) {
                if (wp.getAmmo() < wp.getMaxAmmo()) {
                    wp.setAmmo(wp.getMaxAmmo());
                }
            }
            ship.getVelocity().set(launcherShip.getVelocity());
            Vector2f loc = CjyToolClass.OffSetToLocation(launcherShip, offset);
            ship.getLocation().set(loc);
            ship.setFacing(launcherShip.getFacing() + facing_);
            ship.setExtraAlphaMult(takingoff * 2f);
            takingoff += amount;
            if (takingoff >= 0.49f) {
                takingoff = 0f;
                ship.setExtraAlphaMult(1f);
                setState(FState.STAY);
                // Tops up the count from the CTBUseErosionAmmo hullmod to 2: a count of 0 asks
                // getAmmoFromQB for 2, a count of 1 asks for 1, and 2 or more asks for none.
                CTBUseErosionAmmo effect = (CTBUseErosionAmmo) Global.getSettings().getHullModSpec("CTBUseErosionAmmo").getEffect();
                int ammo = effect.checkAmmo(ship);
                if (ammo < 2) {
                    ammo = 2 - ammo;
                    effect.getAmmoFromQB(ship, ammo);
                }
            }
        } else if (aiMode == FState.RETURN) {
            // Shields are raised only while the nearest objective belongs to another owner and
            // lies within 360000 (600 squared) on the helper's scale; every other case, including
            // no objective, lowers them.
            CombatEntityAPI objective = AIUtils.getNearestObjective(ship);
            if (objective != null) {
                if (objective.getOwner() != ship.getOwner() && CjyToolClass.getDistanceSquared(objective.getLocation(), ship.getLocation()) < 360000f) {
                    if (ship.getShield() != null && ship.getShield().isOff()) {
                        ship.getShield().toggleOn();
                    }
                } else {
                    if (ship.getShield() != null && ship.getShield().isOn()) {
                        ship.getShield().toggleOff();
                    }
                }
            } else {
                if (ship.getShield() != null && ship.getShield().isOn()) {
                    ship.getShield().toggleOff();
                }
            }
            // Flies on until within 900 (30 squared) of the launch weapon, and keeps flying while
            // flamed out. getRunLoc may give an escape point; without one the fighter heads
            // straight for the weapon with a close range of 500.
            if (CjyToolClass.getDistanceSquared(ship.getLocation(), Launcher.getLocation()) > 900f || ship.getEngineController().isFlamedOut()) {
                Vector2f run = this.getRunLoc(ship, engine, Launcher.getLocation());
                if (run == null) {
                    flytotargetAlt(Launcher.getLocation(), true, 500f);
                } else {
                    flytotargetAlt(run, true, 10f);
                }
            } else {
                setState(FState.LANDING);
                // Speed relative to the launcher ship at arrival, reused as the landing speed;
                // e.g. fighter (120,0) and ship (100,0) give 20.
                landingspeed = new Vector2f(ship.getVelocity().getX() - launcherShip.getVelocity().getX(), ship.getVelocity().getY() - launcherShip.getVelocity().getY()).length();
            }
        } else if (aiMode == FState.LANDING) {//飞入舰内
            takingoff += amount;
            // Alpha and sprite size both scale by 1 - takingoff, so when the 0.9 s limit is
            // reached they end near 10 percent.
            ship.setExtraAlphaMult(1f * (1f - takingoff));
            if (txH == 0f) {
                txH = ship.getSpriteAPI().getHeight();
            }
            if (txW == 0f) {
                txW = ship.getSpriteAPI().getWidth();
            }
            float ang = VectorUtils.getAngle(ship.getLocation(), Launcher.getLocation());
            float dist = Misc.getDistance(ship.getLocation(), Launcher.getLocation());
            // Speed falls off linearly inside 30 units; e.g. at 15 units it is half of
            // landingspeed.
            float speed = landingspeed * Math.min(1f, dist / 30f);
            Vector2f p = MathUtils.getPointOnCircumference(ship.getLocation(), speed * amount, CjyToolClass.middleAngle(ang, Math.abs(30f - dist), ship.getFacing(), dist, true));
            ship.getLocation().set(p.x, p.y);
            // The step is written to the location directly while velocity matches the ship, so the
            // fighter moves with the launcher plus this step.
            ship.getVelocity().set(launcherShip.getVelocity());
            ship.getSpriteAPI().setHeight(txH * (1f - takingoff));
            ship.getSpriteAPI().setWidth(txW * (1f - takingoff));
            if (ship.getShield() != null && ship.getShield().isOn()) {
                ship.getShield().toggleOff();
            }
            flytotargetAlt(launcherShip.getLocation(), true, 50f);
            if (takingoff >= 0.9f) {
                takingoff = 0f;
                // Ballistic range is cut to 1 percent under the same CTB_FAI id before the hidden
                // phase.
                ship.getMutableStats().getBallisticWeaponRangeBonus().modifyMult("CTB_FAI", 0.01f);
                setState(FState.RESPAWN);
            }
        } else if (aiMode == FState.RESPAWN) {
            ship.setCollisionClass(CollisionClass.NONE);
            if (txH != 0f && ship.getSpriteAPI().getHeight() != txH) {
                ship.getSpriteAPI().setHeight(txH);
            }
            if (txW != 0f && ship.getSpriteAPI().getWidth() != txW) {
                ship.getSpriteAPI().setWidth(txW);
            }
            ship.setExtraAlphaMult(0f);
            ship.getVelocity().set(launcherShip.getVelocity());
            Vector2f loc = CjyToolClass.OffSetToLocation(launcherShip, offset);
            ship.getLocation().set(loc);
            ship.setFacing(launcherShip.getFacing() + facing_);
            takingoff += amount;
            if (takingoff >= 12f) {
                takingoff = 0f;
                setState(FState.REPAIR);
            }
        } else if (aiMode == FState.REPAIR) {
            //修理
            float[][] cells = ship.getArmorGrid().getGrid();
            // Dimensions come from the cell array. Every cell is set to the per-cell maximum, then
            // flux, CR and hull are fully restored in the same frame and the state moves to
            // RELOAD.
            float x = cells.length;
            float y = cells[0].length;
            for (int j = 0; j < y; j++) {
                for (int i = 0; i < x; i++) {
                    ship.getArmorGrid().setArmorValue(i, j, ship.getArmorGrid().getMaxArmorInCell());
                }
            }
            ship.clearDamageDecals();
            ship.getFluxTracker().setCurrFlux(0f);
            ship.getFluxTracker().setHardFlux(0f);
            ship.setCurrentCR(1f);
            ship.setHitpoints(ship.getMaxHitpoints());
            setState(FState.RELOAD);
        }
    }

    /**
     * Plain steering: turns toward the target by the shortest rotation, then accelerates, or with
     * deacc brakes whenever it is moving.
     */
    void flytotarget(Vector2f Tlocation, boolean deacc) {
        if (Tlocation == null) {
            return;
        }
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        ship.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        if (!deacc) {
            ship.giveCommand(ShipCommand.ACCELERATE, Tlocation, 1);
        } else {
            if (ship.getVelocity().lengthSquared() > 0) {
                ship.giveCommand(ShipCommand.DECELERATE, Tlocation, 1);
            }
        }
    }

    /**
     * Steering with turn braking and strafing, followed by one throttle command chosen by the
     * angle to the target, the distance and closerange.
     */
    void flytotargetAlt(Vector2f Tlocation, boolean deacc, float closerange) {
        if (Tlocation == null) {
            return;
        }
        CombatEntityAPI entity = ship;
        float angularVelocity = entity.getAngularVelocity();
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng = Math.abs(angularDistance);
        float Maxspeed = ship.getMaxSpeed();
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());
        // Reference velocity for strafing: a speed at or below a quarter of max becomes half max
        // along the facing, and a speed up to half max is scaled to half max.
        if (calculationVelocity.lengthSquared() <= Maxspeed * Maxspeed * 0.5f * 0.5f) {
            if (calculationVelocity.lengthSquared() <= Maxspeed * Maxspeed * 0.25f * 0.25f) {
                calculationVelocity.set(Maxspeed * 0.5f, 0f);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale((Maxspeed * 0.5f) / (calculationVelocity.length()));
            }
        }
        // Turns toward the target while the remaining angle exceeds angular velocity squared over
        // turn deceleration. Inside that bound the turn command opposes the current spin to brake
        // it, and the ship strafes if its facing and the reference heading differ by more than 5
        // degrees.
        if ((absDAng > angularVelocity * angularVelocity / ship.getTurnDeceleration())) {
            ship.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        } else {
            ship.giveCommand(angularVelocity > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);
            if (Math.abs(MFlightCC) > 5f) {
                ship.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation, 1);
            }
        }
        float dac = ship.getDeceleration();
        boolean stop = false;
        if (deacc) {
            // Braking is wanted when distance + 50 is below speed squared over deceleration, or
            // when within 30 units.
            stop = MathUtils.getDistance(ship, Tlocation) + 50 < (ship.getVelocity().lengthSquared()) / dac || CjyToolClass.getDistanceSquared(ship.getLocation(), Tlocation) < 900f;
        }
        if (stop && ship.getVelocity().lengthSquared() > 0 && deacc) {
            ship.giveCommand(ShipCommand.DECELERATE, Tlocation, 1);
        } else if (absDAng < Math.min(60 * MathUtils.getDistance(ship, Tlocation) / closerange, 90)) {
            if (Math.abs(ship.getFacing() - VectorUtils.getFacing(ship.getVelocity())) > 5 || ship.getVelocity().length() < Maxspeed && !stop) {
                ship.giveCommand(ShipCommand.ACCELERATE, Tlocation, 1);
            }
        } else if (absDAng > Math.min(60 * closerange / MathUtils.getDistance(ship, Tlocation) + 90, 170)) {
            ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, Tlocation, 1);
        } else if (deacc) {
            ship.giveCommand(ShipCommand.DECELERATE, Tlocation, 1);
        }

    }

    /**
     * Returns true for a null target, or while turning toward the target once it is within 5
     * degrees. While braking the spin it returns false.
     */
    boolean turnTo(Vector2f Tlocation) {
        if (Tlocation == null) {
            return true;
        }
        CombatEntityAPI entity = ship;
        float angularVelocity = entity.getAngularVelocity();
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng = Math.abs(angularDistance);
        if ((absDAng > angularVelocity * angularVelocity / ship.getTurnDeceleration())) {
            ship.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            return absDAng < 5;
        } else {
            ship.giveCommand(angularVelocity > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            return false;
        }
    }

    /**
     * Destroys the fighter with high-explosive damage equal to twice its max hull, applied at its
     * own location.
     */
    void suicide(CombatEngineAPI engineAPI, ShipAPI ship) {
        float damage = ship.getMaxHitpoints() * 2f;
        engineAPI.applyDamage(ship, ship.getLocation(), damage, DamageType.HIGH_EXPLOSIVE, 0, true, false, null);
    }

    @Override
    public void setDoNotFireDelay(float amount) {
    }

    @Override
    public void forceCircumstanceEvaluation() {
    }

    @Override
    public boolean needsRefit() {
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {

        return flags;
    }

    @Override
    public void cancelCurrentManeuver() {
    }

    @Override
    public ShipAIConfig getConfig() {
        return null;
    }

    /**
     * Distance beyond both collision radii at which getRunLoc places its escape point.
     */
    float SAFE_RANGE = 1000f;
    private float landingspeed = 0f;

    /**
     * Finds an escape point away from the nearest enemies for a returning fighter, or returns null
     * when no detour is needed or no enemy is found.
     */
    Vector2f getRunLoc(ShipAPI ship, CombatEngineAPI engine, Vector2f launcher) {
        if (ship == null) {
            return null;
        }
        ShipAPI nearstEnemy = CjyToolClass.getNearestEnemy(ship, false, null);
        if (nearstEnemy == null) {
            return null;
        }
        Vector2f nearstLocation = nearstEnemy.getLocation();
        float nearstRadius = nearstEnemy.getCollisionRadius();
        // A second enemy, if found, moves the threat point to the midpoint of the two, and the
        // larger of the two radii is kept.
        nearstEnemy = CjyToolClass.getNearestEnemy(ship, false, null, nearstEnemy);
        if (nearstEnemy != null) {
            nearstLocation = new Vector2f((nearstLocation.x + nearstEnemy.getLocation().x) / 2f, (nearstLocation.y + nearstEnemy.getLocation().y) / 2f);
            if (nearstEnemy.getCollisionRadius() > nearstRadius) {
                nearstRadius = nearstEnemy.getCollisionRadius();
            }
        }
        // No detour when the threat is beyond SAFE_RANGE plus both radii, or is farther away than
        // half the distance to the launcher.
        if (Misc.getDistance(ship.getLocation(), nearstLocation) > SAFE_RANGE + ship.getCollisionRadius() + nearstRadius) {
            return null;
        }
        if (Misc.getDistance(ship.getLocation(), nearstLocation) > Misc.getDistance(ship.getLocation(), launcher) * 0.5f) {
            return null;
        }
        // The threat-to-fighter angle is pulled toward the threat-to-launcher angle by half their
        // difference, capped at 90 degrees; e.g. 0 and 60 give 30, and 0 and 150 give 60. The
        // point lies in that direction from the fighter.
        float launcherangle = VectorUtils.getAngle(nearstLocation, launcher);
        float angle = VectorUtils.getAngle(nearstLocation, ship.getLocation());
        float angleDiff = CjyToolClass.normalizeAngle(angle - launcherangle);
        float add = Math.abs(angleDiff / 2f);
        if (Math.abs(angleDiff) > 90f) {
            add = 90f;
        }
        if (angleDiff >= 0f) {
            angle = angle - add;
        } else {
            angle = angle + add;
        }
        return MathUtils.getPointOnCircumference(ship.getLocation(), SAFE_RANGE + ship.getCollisionRadius() + nearstRadius, angle);
    }
}
