// Stand-in for the game's ship system: a row of data/shipsystems/ship_systems.csv run through its states, applying its statsScript and driven by its aiScript.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript.State;

import org.json.JSONObject;

public class ShipSystemAPI {
    private final String id;
    private final float in, active, out, cooldown, regen;
    private final boolean toggle;
    private final int maxAmmo;
    private int ammo;
    private float regenProgress;
    private final ShipSystemStatsScript script;
    private final ShipSystemAIScript ai;
    private State state = State.IDLE;
    private float stateTime, cooldownRemaining;

    /** Host side: row is the system's row, or null for a system with no data (the travel drive). */
    public ShipSystemAPI(String id, JSONObject row) {
        this.id = id;
        in = row == null ? 0f : (float) row.optDouble("in", 0);
        active = row == null ? 0f : (float) row.optDouble("active", 0);
        out = row == null ? 0f : (float) row.optDouble("out", 0);
        cooldown = row == null ? 0f : (float) row.optDouble("cooldown", 0);
        toggle = row != null && row.optBoolean("toggle", false);
        maxAmmo = ammo = row == null ? Integer.MAX_VALUE : row.optInt("max uses", Integer.MAX_VALUE);
        regen = row == null ? 0f : (float) row.optDouble("regen", 0);
        script = row == null ? null : (ShipSystemStatsScript) WeaponAPI.create(row.optString("statsScript"));
        ai = row == null ? null : (ShipSystemAIScript) WeaponAPI.create(row.optString("aiScript"));
    }

    public enum SystemState {
        IDLE, IN, ACTIVE, OUT, COOLDOWN
    }

    public SystemState getState() {
        return SystemState.valueOf(state.name());
    }

    /** On: charging up or on. */
    public boolean isOn() {
        return state == State.IN || state == State.ACTIVE;
    }

    public String getId() {
        return id;
    }

    /** Running: charging up, on or winding down. */
    public boolean isActive() {
        return state == State.IN || state == State.ACTIVE || state == State.OUT;
    }

    public float getCooldownRemaining() {
        return cooldownRemaining;
    }

    public float getEffectLevel() {
        return switch (state) {
            case IN -> in <= 0 ? 1f : Math.min(1f, stateTime / in);
            case ACTIVE -> 1f;
            case OUT -> out <= 0 ? 0f : Math.max(0f, 1f - stateTime / out);
            default -> 0f;
        };
    }

    /** Host side: the aiScript, or null. */
    public ShipSystemAIScript getAI() {
        return ai;
    }

    /** Host side: what USE_SYSTEM does; an idle system with no cooldown left, a use left and a script that allows it starts (logged); a running toggle system stops. */
    void activate(ShipAPI ship) {
        if (toggle && (state == State.IN || state == State.ACTIVE)) {
            deactivate();
        } else if (state == State.IDLE && cooldownRemaining <= 0 && ammo > 0 && (script == null || ship == null || script.isUsable(this, ship))) {
            state = State.IN;
            stateTime = 0f;
            if (ammo != Integer.MAX_VALUE) ammo--;
            if (ship != null) org.apache.log4j.Logger.getLogger(ShipSystemAPI.class).info(ship.getHullSpec().getHullId() + " uses " + id);
        }
    }

    /** Uses left ("max uses" of the row; without one, unlimited), regaining "regen" uses a second. */
    public int getAmmo() {
        return ammo;
    }

    public int getMaxAmmo() {
        return maxAmmo;
    }

    public float getChargeUpDur() {
        return in;
    }

    public float getChargeActiveDur() {
        return active;
    }

    public void deactivate() {
        if (state == State.IN || state == State.ACTIVE) {
            state = State.OUT;
            stateTime = 0f;
        }
    }

    /** Host side: one frame of the state machine; the script applies while running and unapplies at the end. */
    void advance(float amount, MutableShipStatsAPI stats, String statsId) {
        if (ammo < maxAmmo && regen > 0) {
            regenProgress += regen * amount;
            if (regenProgress >= 1f) {
                regenProgress -= 1f;
                ammo++;
            }
        }
        if (state == State.COOLDOWN || state == State.IDLE) {
            cooldownRemaining = Math.max(0f, cooldownRemaining - amount);
            if (state == State.COOLDOWN && cooldownRemaining == 0f) state = State.IDLE;
            return;
        }
        stateTime += amount;
        if (state == State.IN && stateTime >= in) {
            state = State.ACTIVE;
            stateTime = 0f;
        } else if (state == State.ACTIVE && active > 0 && stateTime >= active) {
            state = State.OUT;
            stateTime = 0f;
        } else if (state == State.OUT && stateTime >= out) {
            state = State.COOLDOWN;
            cooldownRemaining = cooldown;
            if (script != null) script.unapply(stats, statsId);
            return;
        }
        if (script != null) script.apply(stats, statsId, state, getEffectLevel());
    }
}
