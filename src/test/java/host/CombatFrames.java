package host;

import com.fs.starfarer.api.combat.CombatEngineAPI;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A test class's battle, advanced in frames of 1/60 s as the game runs them. */
public abstract class CombatFrames {
    protected CombatEngineAPI engine;

    protected void run(float seconds) {
        for (int i = 0; i < Math.round(seconds * 60); i++) engine.advance(1f / 60f);
    }

    protected void runUntil(BooleanSupplier done, float seconds) {
        for (int i = 0; i < Math.round(seconds * 60) && !done.getAsBoolean(); i++) engine.advance(1f / 60f);
        assertTrue(done.getAsBoolean(), "not within " + seconds + " s");
    }
}
