/*
 * Holds a per-hull thrust table and a listener bound to one ship, plus a nested engine record that
 * steers a module relative to its parent ship. Each engineObj captures its module's resting facing
 * as an offset from the source ship's facing. It also sorts the module's station slot into one of
 * nine zones by side and by front/back. Per frame it turns the turn, strafe and thrust flags into
 * a target facing, still as an offset from the source. getPow supplies the power value stored with
 * each record.
 */
package data.hullmods.listeners;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import data.libs.CjyToolClass;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBDroneEngineController implements AdvanceableListener {
    /**
     * Keyed by base hull id; the static block fills it, including the "default" fallback entry.
     */
    private static final Map<String, Float> Thruster = new HashMap<>();
    /**
     * Looks up the module's base hull id and falls back to "default". For example, a "hound"
     * module gets 80 and any unlisted hull gets 100.
     */
    private static float getPow(ShipAPI module) {
        String id = module.getHullSpec().getBaseHullId();
        if (Thruster.containsKey(id)) {
            return Thruster.get(id);
        } else {
            return Thruster.get("default");
        }
    }
    static {
        // getPow reads this entry for every unlisted hull. Without it, getPow would return null
        // and unboxing to float would throw NullPointerException.
        Thruster.put("default", 100f);
        Thruster.put("hound", 80f);
    }

    private final ShipAPI ship;
    private final MutableStat acc = new MutableStat(0f);
    private final MutableStat turnAcc = new MutableStat(0f);

    public CTBDroneEngineController (ShipAPI ship) {
        this.ship = ship;
    }

    @Override
    public void advance(float amount) {
    }

    private static class engineObj {
        private enum engineLoc {
            LeftFront,
            LeftMid,
            LeftBack,
            RightFront,
            RightMid,
            RightBack,
            MiddleFront,
            MiddleBack,
            MiddleMid
        }

        final ShipAPI module;
        final float pow;
        final ShipAPI source;
        /**
         * Facings here are offsets from the source ship's facing, not world angles, so they stay
         * valid as the parent ship rotates.
         */
        float currFacing = 0f;
        final float defaultFacing;
        float targetFacing = 0f;
        final engineLoc loc;

        private engineObj(ShipAPI module, float pow, ShipAPI source) {
            this.module = module;
            this.pow = pow;
            this.source = source;
            // Taken once at construction, so defaultFacing is the module's resting offset and
            // every turn offset below is measured from it.
            currFacing = CjyToolClass.normalizeAngle(module.getFacing() - source.getFacing());
            defaultFacing = currFacing;
            targetFacing = currFacing;

            module.ensureClonedStationSlotSpec();
            Vector2f loc = module.getStationSlot().getLocation();
            // Classify the slot position by side (x) and front/back (y)
            if (loc.x > module.getCollisionRadius() * 0.2f) {
                if (loc.y > module.getCollisionRadius() * 0.2f) {
                    this.loc = engineLoc.LeftFront;
                } else if (loc.y < -module.getCollisionRadius() * 0.2f) {
                    this.loc = engineLoc.LeftBack;
                } else {
                    this.loc = engineLoc.LeftMid;
                }
            } else if (loc.x < -module.getCollisionRadius() * 0.2f) {
                if (loc.y > module.getCollisionRadius() * 0.2f) {
                    this.loc = engineLoc.RightFront;
                } else if (loc.y < -module.getCollisionRadius() * 0.2f) {
                    this.loc = engineLoc.RightBack;
                } else {
                    this.loc = engineLoc.RightMid;
                }
            } else {
                if (loc.y > module.getCollisionRadius() * 0.2f) {
                    this.loc = engineLoc.MiddleFront;
                } else if (loc.y < -module.getCollisionRadius() * 0.2f) {
                    this.loc = engineLoc.MiddleBack;
                } else {
                    this.loc = engineLoc.MiddleMid;
                }
            }
        }

        /**
         * Turn and strafe inputs take priority over thrust inputs. In the turning branch, offsets
         * are added to defaultFacing each frame, so they do not accumulate. Mid and Middle engines are
         * not moved by turning.
         */
        public void advance(float amount, boolean acc, boolean accBack, boolean deAcc, float deAccAngle, boolean turnLeft, boolean turnRight, boolean sLeft, boolean sRight) {
            float turn = 0f;
            float ac = 0f;
            // Any turn or strafe flag takes this branch, so acc is ignored, and accBack only
            // changes the LeftFront angle during a left turn.
            if (turnLeft || turnRight || sLeft || sRight) {
                // Resetting to defaultFacing before adding offsets keeps each frame's result
                // independent of the last one.
                targetFacing = defaultFacing;
                // With both turn flags held this test fails, and the else-if below treats the
                // input as a right turn.
                if (turnLeft && !turnRight) {
                    if (loc == engineLoc.LeftFront) {
                        // With defaultFacing 0, a left turn puts LeftFront at 160 while reversing
                        // and at 135 otherwise.
                        if (accBack) {
                            targetFacing = targetFacing + 160f;
                        } else {
                            targetFacing = targetFacing + 135f;
                        }
                    } else if (loc == engineLoc.LeftBack) {
                        targetFacing = targetFacing - 135f;
                    } else if (loc == engineLoc.RightFront) {
                        targetFacing = targetFacing + 45f;
                    } else if (loc == engineLoc.RightBack) {
                        targetFacing = targetFacing - 45f;
                    }
                } else if (turnRight) {
                    if (loc == engineLoc.LeftFront) {
                        targetFacing = targetFacing - 45f;
                    } else if (loc == engineLoc.LeftBack) {
                        targetFacing = targetFacing + 45f;
                    } else if (loc == engineLoc.RightFront) {
                        targetFacing = targetFacing - 135f;
                    } else if (loc == engineLoc.RightBack) {
                        targetFacing = targetFacing + 135f;
                    }
                }
                // Strafing left adds 90 to every right-side engine, stacked on any turn offset.
                // For example, RightFront turning left while strafing left ends at default + 45 +
                // 90 = 135. sRight sets no offset, so with sRight alone every engine goes back to
                // defaultFacing.
                if (sLeft && (loc == engineLoc.RightFront || loc == engineLoc.RightMid || loc == engineLoc.RightBack)){
                    targetFacing = targetFacing + 90;
                }
            } else {
                // acc wins over accBack. The values 0 and 180 are set outright in the same
                // relative frame, not added to defaultFacing.
                if (acc) {
                    targetFacing = 0f;
                    ac = 1f;
                } else if (accBack) {
                    targetFacing = 180f;
                    ac = 1f;
                } else {
                    targetFacing = defaultFacing;
                }
            }
        }
    }
}
