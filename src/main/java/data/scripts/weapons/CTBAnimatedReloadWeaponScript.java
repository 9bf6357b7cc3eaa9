/*
 * Plays a reload animation by hand on a paused weapon animation and decides, each frame, whether
 * the inherited ammo reloader may run. On the first advance it reads the charge-up end frame and
 * charge-down frame for the weapon id, defaulting to 0 and the last frame. It also rescales
 * reloading so that one reload refills the whole magazine. Turrets run IDLE, CHARGE_UP, RELOADING,
 * CHARGE_DOWN and back to IDLE once empty and locked. Medium turrets first swing to the slot's
 * rest angle. Hardpoints stay on frame 0 and reload with no gating.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

import java.util.HashMap;
import java.util.Map;

public class CTBAnimatedReloadWeaponScript extends CTBEmptyToReloadSystemEveryFrameEffectV2 {
    /**
     * Set once an empty turret is ready to reload: at once for non-medium sizes, after alignment
     * for medium. It starts CHARGE_UP and is cleared when CHARGE_DOWN ends.
     */
    boolean lock = false;

    //id--frame
    private static final Map<String, Integer> chargeUp = new HashMap<>();
    private static final Map<String, Integer> chargeDown = new HashMap<>();

    static {
        // For ctb_hydra, reload progress maps onto frames 10 to 22, and frames 23 onward play
        // after ammo returns.
        chargeUp.put("ctb_hydra_pod", 10);
        chargeDown.put("ctb_hydra_pod", 22);
        chargeUp.put("ctb_hydra", 10);
        chargeDown.put("ctb_hydra", 22);


        chargeUp.put("ctb_irgm_pod", 10);
        chargeDown.put("ctb_irgm_pod", 14);
        chargeUp.put("ctb_irgm", 10);
        chargeDown.put("ctb_irgm", 14);
    }

    //---------------adj------------------------
    //上膛开始帧
    int up = 0;
    //下膛结束帧
    int down = 0;


    private enum State {
        IDLE, CHARGE_UP, RELOADING, CHARGE_DOWN
    }

    private State state = State.IDLE;
    boolean initAimation = false;
    /**
     * current is the frame pushed to the animation each advance; timer holds fractional frames
     * between advances.
     */
    int current = 0;
    float timer = 0f;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused() || weapon.getShip() == null || !weapon.getShip().isAlive()) {
            return;
        }
        boolean allow = true;
        if (weapon.getAnimation() != null) {
            if (!initAimation) {
                initAimation = true;
                String id = weapon.getId();
                if (chargeUp.containsKey(id)) {
                    up = chargeUp.get(id);
                } else {
                    up = 0;
                }
                if (chargeDown.containsKey(id)) {
                    down = chargeDown.get(id);
                } else {
                    down = weapon.getAnimation().getNumFrames() - 1;
                }
                //自动调整reloadsize
                if (weapon.getAmmoTracker().getReloadSize() < weapon.getMaxAmmo()) {
                    float size = weapon.getAmmoTracker().getReloadSize();
                    float mult = weapon.getMaxAmmo() / size;
                    weapon.getAmmoTracker().setReloadSize(weapon.getMaxAmmo());
                    weapon.getAmmoTracker().setAmmoPerSecond(weapon.getAmmoTracker().getAmmoPerSecond() * mult);
                }
            }
            // Pausing leaves setFrame below as the only thing that moves the animation.
            weapon.getAnimation().pause();
            if (!weapon.getSlot().isHardpoint()) {
                allow = false;
                if (weapon.getAmmo() == 0) {
                    weapon.setSuspendAutomaticTurning(true);
                    if (weapon.getSize() == WeaponAPI.WeaponSize.MEDIUM) {
                        // Slot angle plus ship facing gives the slot's rest direction in world
                        // angle.
                        float target = weapon.getSlot().getAngle() + weapon.getShip().getFacing();
                        if (!lock) {
                            float facing = weapon.getCurrAngle();
                            float angle = CjyToolClass.normalizeAngle(facing - target);
                            // The turret steps toward the target by at most turnRate times amount,
                            // for example 30 deg/s over 0.1 s is 3 degrees. Within that it snaps
                            // and locks; once locked it is pinned to the target each frame as the
                            // ship turns.
                            float turn = weapon.getTurnRate() * amount;
                            if (Math.abs(angle) > turn) {
                                if (angle > 0) {
                                    facing -= turn;
                                } else {
                                    facing += turn;
                                }
                            } else {
                                facing = target;
                                lock = true;
                            }
                            weapon.setCurrAngle(facing);
                        } else {
                            weapon.setCurrAngle(target);
                        }
                    } else {
                        if (!lock) {
                            lock = true;
                        }
                    }
                }
                //开始上膛
                if (state == State.IDLE && lock) {
                    state = State.CHARGE_UP;
                    timer = 0f;
                }
                if (state == State.CHARGE_UP) {
                    if (current < up) {
                        // Each whole unit of timer advances one frame. At 20 fps with a 0.1 s
                        // step, two frames advance and the remainder carries over.
                        timer += weapon.getAnimation().getFrameRate() * amount;
                        while (timer >= 1.0f) {
                            timer -= 1.0f;
                            current++;
                        }
                    }
                    if (current >= up) {
                        current = up;
                        state = State.RELOADING;
                    }
                }
                if (state == State.RELOADING) {
                    allow = true;

                    float progress = weapon.getAmmoTracker().getReloadProgress();
                    float frameSpan = down - up;
                    // Example: up 10, down 22, progress 0.5 gives frame 16.
                    current = (int) (frameSpan * progress + up);
                    // Once ammo is back the frame jumps to down, and the rest plays out in
                    // CHARGE_DOWN.
                    if (weapon.getAmmo() > 0) {
                        current = down;
                        state = State.CHARGE_DOWN;
                        timer = 0f;
                    }
                }
                if (state == State.CHARGE_DOWN) {
                    int fin = weapon.getAnimation().getNumFrames() - 1;
                    if (current <= fin) {
                        timer += weapon.getAnimation().getFrameRate() * amount;
                        while (timer >= 1.0f) {
                            timer -= 1.0f;
                            current++;
                        }
                    }
                    // Once past the last frame, the turret returns to frame 0, goes idle, unlocks
                    // and resumes automatic turning.
                    if (current > fin) {
                        current = 0;
                        state = State.IDLE;
                        lock = false;
                        weapon.setSuspendAutomaticTurning(false);
                    }
                }
            } else {
                // Hardpoints keep frame 0, and allow stays true.
                current = 0;
            }
            weapon.getAnimation().setFrame(current);
        }
        // allow is true with no animation, on hardpoints and while RELOADING; otherwise turrets
        // pass false.
        super.advanceAmmoReloader(amount, engine, weapon, allow);
    }

    @Override
    public void init(WeaponAPI weapon) {
        super.initBasic(weapon);
    }

}
