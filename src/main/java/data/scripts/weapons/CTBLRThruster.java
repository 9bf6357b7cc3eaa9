/*
 * Drives the flame level of a ship engine that sits at the same point as this weapon, from the
 * ship's turn, thrust and strafe commands. The first active frame scans the ship's engines once.
 * On a match it registers this plugin in the ship's custom data and records the engine slot angle,
 * the weapon slot angle, the weapon turn rate and a side taken from the slot id, which the getters
 * then expose. Each later frame picks a target level and an Acc value, eases the current level
 * toward the target, and writes it with setFlameLevel.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

public class CTBLRThruster implements EveryFrameWeaponEffectPlugin, CTBEngineController {
    /**
     * Engine found at the weapon's location. It is null before the scan, and stays null if nothing
     * matched; every frame returns early while it is null.
     */
    ShipEngineControllerAPI.ShipEngineAPI CombinedEngine = null;
    /**
     * Flame level last applied. It is set to 0.4 when the engine is bound, then moved toward each
     * frame's target by at most one unit per second.
     */
    private float enginenowLenght = 0;
    private float target = 180f;
    private float engineDefAngle = 180f;
    /**
     * Set after a scan that found no engine, so the engine list is not scanned again every frame.
     */
    private boolean noEngine = false;
    /**
     * Stays MIDDLE unless the slot id contains "Left" or "Right". "Left" is tested first, so an id
     * holding both counts as LEFT.
     */
    private Side side = Side.MIDDLE;
    /**
     * Last classification chosen by the branches below. getAcc returns it whatever ship is passed,
     * and frames with the travel drive active keep the previous value.
     */
    private Acc AccelType = Acc.None;
    private float turnrate = 0f;

    @Override
    public float getTarget() {
        return target;
    }

    @Override
    public float getDefault() {
        return engineDefAngle;
    }

    @Override
    public Acc getAcc(ShipAPI ship) {
        return AccelType;
    }

    private enum Side {
        LEFT,
        MIDDLE,
        RIGHT
    }

    /**
     * Angular velocity from the previous frame, compared with the current one to spot a turn that
     * is slowing down.
     */
    private float angularVel = 0f;

    @Override
    public float getTurnRate() {
        return turnrate;
    }

    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) {
            return;
        }
        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive()) {
            return;
        }

        {
            if (CombinedEngine == null && !noEngine) {
                for (ShipEngineControllerAPI.ShipEngineAPI eng : weapon.getShip().getEngineController().getShipEngines()) {
                    // A distance under 1 unit means the engine and the weapon share a position;
                    // the first such engine wins.
                    if (Misc.getDistance(weapon.getLocation(), eng.getLocation()) < 1) {
                        CombinedEngine = eng;
                        // The key is the first two characters of the slot id plus "CTBEngine",
                        // e.g. slot id "WS0001Left" gives "WSCTBEngine".
                        ship.setCustomData((weapon.getSlot().getId()).substring(0, 2) + "CTBEngine", this);
                        engineDefAngle = eng.getEngineSlot().getAngle();
                        if (weapon.getSlot().getId().contains("Left")) {
                            side = Side.LEFT;
                        } else if (weapon.getSlot().getId().contains("Right")) {
                            side = Side.RIGHT;
                        }
                        enginenowLenght = 0.4f;
                        target = weapon.getSlot().getAngle();
                        turnrate = weapon.getTurnRate();
                        break;
                    }
                }
                if (CombinedEngine == null) {
                    noEngine = true;
                }
                // Seeds the previous velocity during the one-time scan, so the first comparison
                // below uses a real reading rather than zero.
                angularVel = ship.getAngularVelocity();
            }
            if (CombinedEngine == null) {
                return;
            }
            // A disabled engine gets no new level, so it keeps whatever level was last written.
            if (CombinedEngine.isDisabled()) {
                return;
            }

            ShipEngineControllerAPI Controller = ship.getEngineController();
            float needLength;

            //Treat a slowing rotation as turning the other way, so the engines also fire while a turn is being stopped
            boolean stopTurnLeft = false;
            boolean stopTurnRight = false;
            // E.g. previous 10, now 6: the rotation slowed, so stopTurnLeft is set and the
            // right-turn branch runs; previous -10, now -6 sets stopTurnRight. Going from 0 to -3
            // also sets stopTurnLeft, because 0 falls in the first case.
            if (angularVel >= 0) {
                if (ship.getAngularVelocity() < angularVel) {
                    stopTurnLeft = true;
                }
            } else {
                if (ship.getAngularVelocity() > angularVel) {
                    stopTurnRight = true;
                }
            }
            // Stored only after both comparisons, so the next frame compares against this frame's
            // value.
            angularVel = ship.getAngularVelocity();

            // The travel drive sends the flame toward 0 and leaves AccelType as it was.
            if (ship.getTravelDrive().isActive()) {
                needLength = 0;
            } else {
                // A left turn, or a right turn being stopped, is checked before right turns. The
                // left engine burns full, the right engine drops to 0.2 unless the ship thrusts or
                // strafes left, and a middle engine follows forward thrust alone.
                if (Controller.isTurningLeft() || stopTurnRight) {
                    if (side == Side.LEFT) {
                        needLength = 1;
                        AccelType = Acc.Acc;
                        if (Controller.isDecelerating() || Controller.isAcceleratingBackwards()) {
                            needLength = 0.6f;
                        }
                    } else if (side == Side.RIGHT) {
                        needLength = 0.2f;
                        AccelType = Acc.DeAcc;
                        if (Controller.isAccelerating() || Controller.isStrafingLeft()) {
                            needLength = 0.8f;
                            AccelType = Acc.Acc;
                        } else if (Controller.isDecelerating() || Controller.isAcceleratingBackwards()) {
                            needLength = 0.6f;
                            AccelType = Acc.None;
                        }
                    } else {
                        needLength = 0.4f;
                        AccelType = Acc.None;
                        if (Controller.isAccelerating()) {
                            needLength = 1;
                            AccelType = Acc.Acc;
                        } else if (Controller.isDecelerating() || Controller.isAcceleratingBackwards()) {
                            needLength = 0.6f;
                            AccelType = Acc.None;
                        }
                    }
                } else if (Controller.isTurningRight() || stopTurnLeft) {
                    if (side == Side.LEFT) {
                        needLength = 0.2f;
                        AccelType = Acc.DeAcc;
                        if (Controller.isAccelerating() || Controller.isStrafingRight()) {
                            needLength = 0.8f;
                            AccelType = Acc.Acc;
                        } else if (Controller.isDecelerating() || Controller.isAcceleratingBackwards()) {
                            needLength = 0.6f;
                            AccelType = Acc.None;
                        }
                    } else if (side == Side.RIGHT) {
                        needLength = 1;
                        AccelType = Acc.Acc;
                        if (Controller.isDecelerating() || Controller.isAcceleratingBackwards()) {
                            needLength = 0.6f;
                        }
                    } else {
                        needLength = 0.4f;
                        AccelType = Acc.None;
                        if (Controller.isAccelerating()) {
                            needLength = 1;
                            AccelType = Acc.Acc;
                        } else if (Controller.isDecelerating() || Controller.isAcceleratingBackwards()) {
                            needLength = 0.6f;
                            AccelType = Acc.None;
                        }
                    }
                } else {
                    // No turn: a side engine goes full when accelerating or strafing toward the
                    // opposite side, drops to 0.6 with DeAcc when braking or reversing, and
                    // otherwise idles at 0.4.
                    if (side == Side.LEFT) {
                        if (ship.getEngineController().isAccelerating() || Controller.isStrafingRight()) {
                            AccelType = Acc.Acc;
                            needLength = 1;
                        } else if (ship.getEngineController().isDecelerating() || ship.getEngineController().isAcceleratingBackwards()) {
                            needLength = 0.6f;
                            AccelType = Acc.DeAcc;
                        } else {
                            needLength = 0.4f;
                            AccelType = Acc.None;
                        }
                    } else if (side == Side.RIGHT) {
                        if (ship.getEngineController().isAccelerating() || Controller.isStrafingLeft()) {
                            needLength = 1;
                            AccelType = Acc.Acc;
                        } else if (ship.getEngineController().isDecelerating() || ship.getEngineController().isAcceleratingBackwards()) {
                            needLength = 0.6f;
                            AccelType = Acc.DeAcc;
                        } else {
                            needLength = 0.4f;
                            AccelType = Acc.None;
                        }
                    } else {
                        needLength = 0.4f;
                        AccelType = Acc.None;
                        if (Controller.isAccelerating()) {
                            needLength = 1;
                            AccelType = Acc.Acc;
                        } else if (Controller.isDecelerating() || Controller.isAcceleratingBackwards()) {
                            needLength = 0.6f;
                            AccelType = Acc.None;
                        }

                    }
                }
            }

            // Snaps to the target when within two frames' step; otherwise it moves by amount, i.e.
            // one level per second. At amount 0.016, going from 0.4 to 1 climbs 0.016 per frame
            // and takes about 0.6 seconds.
            if (Math.abs(enginenowLenght - needLength) < amount * 2f) {
                enginenowLenght = needLength;
            } else if (needLength - enginenowLenght > 0) {
                enginenowLenght += amount;
            } else {
                enginenowLenght -= amount;
            }

            ship.getEngineController().setFlameLevel(CombinedEngine.getEngineSlot(), enginenowLenght);
        }
    }
}
