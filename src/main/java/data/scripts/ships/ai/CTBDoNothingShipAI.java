/*
 * Implements every ship AI callback as a no-op, so the ship gets no commands from it; its only
 * state is a flags object that callers can read and write.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

/**
 * The AI of a detached module: it gives no orders, so the module drifts.
 */
public class CTBDoNothingShipAI implements ShipAIPlugin {
    /**
     * Created once and returned by every getAIFlags call, so flags set by other code persist while
     * this AI lives.
     */
    private final ShipwideAIFlags flags = new ShipwideAIFlags();

    /**
     * The ship argument is not stored or read.
     */
    public CTBDoNothingShipAI(ShipAPI ship) {
    }

    @Override
    public void advance(float amount) {
    }

    @Override
    public void setDoNotFireDelay(float amount) {
    }

    @Override
    public void forceCircumstanceEvaluation() {
    }

    @Override
    public boolean needsRefit() {
        // Always false: this AI never requests a refit.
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
        // No config object is supplied; callers get null.
        return null;
    }
}
