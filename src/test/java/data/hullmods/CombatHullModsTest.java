/*
 * Tests the mod's combat hull mods by building ships from variants in a fresh combat engine and
 * reading their mutable stats, weapon values or applicability checks. Ships come from the
 * statically imported ship helper, which can change the variant first through a lambda. Tests of
 * per-frame effects advance the engine one frame at a time so those effects run. The campaign
 * sector set up first supplies the settings lookups and the player's cargo that some effects read.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.HullModEffect;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import data.scripts.ships.CTBMutableStats;

import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

/** The combat hull mods, each through a ship built from a variant that lists it. */
class CombatHullModsTest {
    /**
     * Replaced before every test, so no ship or flux state carries over between tests.
     */
    CombatEngineAPI engine;

    @BeforeEach
    void start() throws Exception {
        // the mod's text and stock lookups live in the sector, as in the game
        host.TestHost.campaign();
        // The campaign must exist before combat starts, since the comment above places the mod's
        // lookups in the sector.
        engine = host.HostExample.startCombat();
    }

    /**
     * Returns the first weapon in the slot with this id, or null when there is none, so a wrong
     * slot id fails the test as a null pointer.
     */
    WeaponAPI weapon(ShipAPI ship, String slot) {
        for (WeaponAPI w : ship.getAllWeapons()) if (w.getSlot().getId().equals(slot)) return w;
        return null;
    }

    /**
     * The effect comes from the hull mod spec in the global settings, so applicability is checked
     * on the spec's own effect.
     */
    HullModEffect mod(String id) {
        return Global.getSettings().getHullModSpec(id).getEffect();
    }

    @Test
    void apcbcNormalizesAndCutsPenetrationOrAsSModRaisesDamageAfterIt() {
        // Worked numbers: penetration 100 becomes 90, ricochet angle 50 becomes 60, and ammo
        // normalization is 0.2.
        CTBMutableStats stats = CTBMutableStats.getCTBMutableStats(ship(engine, "ctb_apprentice_standard"));
        assertEquals(90f, stats.getPenetration(100f), 1e-3);
        assertEquals(60f, stats.getRicochetAngle(50f), 1e-3);
        assertEquals(0.2f, stats.getAmmoNormalization().getModifiedValue(), 1e-6);
        // As an S-mod the penetration cut is gone (100 stays 100) and penetrated damage is
        // multiplied by 1.25.
        CTBMutableStats smod = CTBMutableStats.getCTBMutableStats(ship(engine, "ctb_apprentice_standard", v -> v.getSMods().add("CTBAPCBCHullMod")));
        assertEquals(100f, smod.getPenetration(100f), 1e-3);
        assertEquals(1.25f, smod.getPenetratedAmmoDamageMulti().getModifiedValue(), 1e-6);
    }

    @Test
    void ammoFeedDoublesRangeAndCutsCooldownOfItsSlotsOnly() {
        ShipAPI ship = ship(engine, "ctb_apprentice_standard");
        // Only slot WS 001 is fed, so WS 003 is the control: 1000 range against the fed slot's
        // 2000.
        WeaponAPI fed = weapon(ship, "WS 001"), other = weapon(ship, "WS 003");
        assertEquals(2000f, fed.getRange(), 1e-3);
        assertEquals(1000f, other.getRange(), 1e-3);
        assertEquals(75f, ship.getMutableStats().getBallisticWeaponFluxCostMod().computeEffective(100f), 1e-3);
        fed.setRemainingCooldownTo(fed.getCooldown());
        other.setRemainingCooldownTo(other.getCooldown());
        // Both cooldowns start full. One frame lets the hull mod cut the fed weapon's remainder,
        // and the tolerance of one frame allows for the normal countdown.
        engine.advance(1f / 60f);
        // at zero flux the remaining cooldown is cut to 1 - 0.3 of the whole
        assertEquals(0.7f * fed.getCooldown(), fed.getCooldownRemaining(), 1f / 60f + 1e-4);
        assertTrue(other.getCooldownRemaining() > 0.9f * other.getCooldown());
    }

    @Test
    void ballisticRangefinderAddsTheTopTierBonusUpToTheCap() {
        ShipAPI ship = ship(engine, "ctb_mother_standard", v -> {
            v.addMod("CTBBallisticRangefinder");
            v.addWeapon("WS 001", "ctb_chain_ac");
        });
        // a medium ballistic of 800: + 100, below the cap of 1000
        assertEquals(900f, weapon(ship, "WS 001").getRange(), 1e-3);
    }

    @Test
    void chariotArmorSlowsByEachLivingModuleAndDisplacesHeavyArmor() {
        ShipAPI ship = ship(engine, "ctb_gaecof_standard", v -> v.addMod("CTBChariotArmorHullMod"));
        MutableShipStatsAPI stats = ship.getMutableStats();
        assertEquals(120f - 9f, stats.getMaxSpeed().getModifiedValue(), 1e-3);
        // Before the first frame the speed is 120 less 9. After one frame it is 120 less 0.375 for
        // each child module.
        engine.advance(1f / 60f);
        assertEquals(120f - 0.375f * ship.getChildModulesCopy().size(), stats.getMaxSpeed().getModifiedValue(), 1e-3);
        // With the first module's hull at zero, one more frame brings the speed back to 120.
        ShipAPI.class.cast(ship.getChildModulesCopy().get(0)).setHitpoints(0f);
        engine.advance(1f / 60f);
        assertEquals(120f, stats.getMaxSpeed().getModifiedValue(), 1e-3);

        ShipAPI both = ship(engine, "ctb_gaecof_standard", v -> {
            v.addMod("CTBChariotArmorHullMod");
            v.addMod("heavyarmor");
        });
        // Heavy armor is listed together with the chariot armor, yet the built variant no longer
        // has it.
        assertFalse(both.getVariant().hasHullMod("heavyarmor"));
    }

    @Test
    void corePowerLimitShortensPeakAndOverloadAndNeedsAPlainCore() {
        ShipAPI ship = ship(engine, "ctb_gaecof_standard", v -> v.addMod("CTBCorePowerLimit"));
        // Peak time 100 becomes 80 and overload time 10 becomes 5.
        assertEquals(80f, ship.getMutableStats().getPeakCRDuration().computeEffective(100f), 1e-3);
        assertEquals(5f, ship.getMutableStats().getOverloadTimeMod().computeEffective(10f), 1e-3);
        assertTrue(mod("CTBCorePowerLimit").isApplicableToShip(ship));
        // Both mother ships are refused, with and without the mother energy core.
        assertFalse(mod("CTBCorePowerLimit").isApplicableToShip(ship(engine, "ctb_mother_standard", v -> v.addMod("CTBMotherEnergyCore"))));
        assertFalse(mod("CTBCorePowerLimit").isApplicableToShip(ship(engine, "ctb_mother_standard")));
    }

    @Test
    void motherEnergyCoreKeepsFluxHalvesOverloadAndLengthensCapitalEnergyRange() {
        MutableShipStatsAPI stats = ship(engine, "ctb_mother_standard", v -> v.addMod("CTBMotherEnergyCore")).getMutableStats();
        assertEquals(20000f, stats.getFluxCapacity().getModifiedValue(), 1e-3);
        assertEquals(5f, stats.getOverloadTimeMod().computeEffective(10f), 1e-3);
        // Energy weapon range 100 becomes 110.
        assertEquals(110f, stats.getEnergyWeaponRangeBonus().computeEffective(100f), 1e-3);
    }

    @Test
    void motherModuleHalvesItsDissipationAndDrawsFluxOffItsParent() {
        ShipAPI station = ship(engine, "ctb_station2_standard", v -> {
            // The module variant is changed and then set back into slot WS 011, so the built
            // station uses the modded module.
            var m = v.getModuleVariant("WS 011");
            m.addMod("CTBMotherModuleHullMod");
            v.setModuleVariant("WS 011", m);
        });
        ShipAPI module = host.TestHost.module(station, "ctb_station2_combat3");
        // Flux is put on the parent station, not the module. After one frame the module's own flux
        // is above zero.
        station.getFluxTracker().increaseFlux(10000f, false);
        engine.advance(1f / 60f);
        assertEquals(150f, module.getMutableStats().getFluxDissipation().getModifiedValue(), 1e-3);
        assertEquals(0.5f, module.getMutableStats().getEnergyWeaponFluxCostMod().computeEffective(1f), 1e-6);
        assertTrue(module.getFluxTracker().getCurrFlux() > 0f);
    }

    @Test
    void erosionFactoryBurstsErosionBallsWhenAQuarterOfTheHullGoesInASecond() {
        // a battle of the campaign: the burst's 2 to 11 rounds come from the player's cargo
        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_erosion_ammo", 20f);
        ShipAPI ship = ship(engine, "ctb_apprentice_standard", v -> v.addMod("CTBErosionFactoryEnable"));
        engine.setPlayerShip(ship);
        // The enemy is placed 5000 away.
        host.HostExample.spawn(engine, "ctb_apprentice_standard", 1, new Vector2f(5000f, 0f));
        // One frame runs at full hull. Then half the hull goes at once, over the quarter
        // threshold, and 120 frames (two seconds) let the burst fire.
        engine.advance(1f / 60f);
        ship.setHitpoints(ship.getHitpoints() * 0.5f);
        for (int i = 0; i < 120; i++) engine.advance(1f / 60f);
        assertTrue(engine.getMissiles().stream().anyMatch(m -> "ctb_erosion_effect_proj".equals(m.getProjectileSpecId())));
    }

    @Test
    void erosionFactoryOfAnEnemyPaysItsBurstFromItsFleetFactionsStockNotThePlayersCargo() {
        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_erosion_ammo", 20f);
        ship(engine, "ctb_apprentice_standard");
        // This time the ship under test is an enemy that carries the erosion line, while the
        // player's ship is plain.
        ShipAPI enemy = host.HostExample.spawn(engine, "ctb_queenbee_erosion", 1, new Vector2f(5000f, 0f));
        engine.advance(1f / 60f);
        enemy.setHitpoints(enemy.getHitpoints() * 0.5f);
        for (int i = 0; i < 120; i++) engine.advance(1f / 60f);
        // its pirate fleet holds no erosion ammo
        assertTrue(engine.getMissiles().stream().noneMatch(m -> "ctb_erosion_effect_proj".equals(m.getProjectileSpecId())));
        // The player's 20 rounds stay untouched, so the enemy's burst never takes from that cargo.
        assertEquals(20f, Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("ctb_erosion_ammo"));
    }

    @Test
    void noLaserGuideFitsOnlyShipsWithALaserGuidedMissile() {
        assertTrue(mod("CTBNoLaserGuide").isApplicableToShip(ship(engine, "ctb_icewalker_lgm")));
        ShipAPI plain = ship(engine, "ctb_tundrawalker_standard");
        assertFalse(mod("CTBNoLaserGuide").isApplicableToShip(plain));
        // Refusal comes with a reason, not just a false result.
        assertNotNull(mod("CTBNoLaserGuide").getUnapplicableReason(plain));
    }
}
