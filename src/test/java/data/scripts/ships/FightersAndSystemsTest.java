package data.scripts.ships;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.ships.ai.CTBFighterControlAI;
import data.scripts.weapons.CTBFighterLauncherManagerEveryFrame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import host.HostExample;

import java.util.List;
import java.util.stream.Collectors;

import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

class FightersAndSystemsTest {
    CombatEngineAPI engine;

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    void run(float seconds) {
        for (int i = 0; i < Math.round(seconds * 60); i++) engine.advance(1f / 60f);
    }

    static WeaponAPI weapon(ShipAPI ship, String id) {
        for (WeaponAPI w : ship.getAllWeapons()) if (w.getId().equals(id)) return w;
        throw new AssertionError("no weapon " + id);
    }

    List<ShipAPI> hulls(String hullId) {
        return engine.getShips().stream().filter(s -> s.getHullSpec().getHullId().equals(hullId)).collect(Collectors.toList());
    }

    @Test
    void carrierFillsItsRunwaysThenItsSystemAILaunchesTheFighters() {
        ShipAPI bee = ship(engine, "ctb_queenbee_standard");
        HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(0f, 5000f));
        CTBFighterLauncherManagerEveryFrame tower = (CTBFighterLauncherManagerEveryFrame) weapon(bee, "ctb_carriermanager").getEffectPlugin();
        run(5f);
        // one fighter per runway, one every other launch check (a spawn waits 1.5 s after the last)
        assertEquals(2, hulls("ctb_scorpion").size());
        assertEquals(2, tower.getMaxFighterNum());
        assertTrue(bee.getSystem().isActive());
        run(3f);
        // both waiting and the enemy within 12000: the AI turned the system on, they took off, and
        // with none left waiting it turned the system off
        assertFalse(bee.getSystem().isActive());
        for (ShipAPI fighter : hulls("ctb_scorpion")) {
            assertTrue(Vector2f.sub(fighter.getLocation(), bee.getLocation(), null).length() > 250f);
            assertEquals(1f, fighter.getExtraAlphaMult());
        }
        assertEquals(0, tower.getWaitingForTakeoffNum());
    }
}
