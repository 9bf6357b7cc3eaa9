/*
 * Checks the effects of the mod's hull mods on ships built by the test host, each in a fresh
 * combat engine made before each test. Each test builds a ship or station from a variant id,
 * sometimes editing the variant first through a lambda, and reaches station modules by hull id
 * with module(). Some tests then advance the engine to let per-frame effects run, and all of them
 * assert on stats, sprites, slot angles, collision classes, weapons or custom data.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.scripts.ships.CTBMutableStats;

import static host.TestHost.module;
import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

class ShipHullModsTest {
    /**
     * Replaced before every test by start(), so no ship or frame state carries over between tests.
     */
    CombatEngineAPI engine;

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    /**
     * Returns the first weapon whose slot id matches and null when none does, which lets the deco
     * test assert that a slot ended up empty.
     */
    WeaponAPI weapon(ShipAPI ship, String slot) {
        for (WeaponAPI w : ship.getAllWeapons()) if (w.getSlot().getId().equals(slot)) return w;
        return null;
    }

    @Test
    void heavyArmorAndAPBuffRaiseTheModulesOwnStats() {
        ShipAPI station = ship(engine, "ctb_station2_standard");
        // The under module gets the same doubling as the combat module, so an armor value of 100
        // counts as 200 against penetration.
        assertEquals(200f, CTBMutableStats.getCTBMutableStats(module(station, "ctb_station2_under")).getArmorForPenetration(100f), 1e-3);
        // CTBEnhancedArmorModule doubles hardness, CTBAPBuffForStationHullMod adds 200 penetration.
        CTBMutableStats combat = CTBMutableStats.getCTBMutableStats(module(station, "ctb_station2_combat2"));
        assertEquals(210f, combat.getPenetration(10f), 1e-3);
        assertEquals(200f, combat.getArmorForPenetration(100f), 1e-3);
    }

    @Test
    void anchorRotationTurnsTheModulesOwnSlotAndDropsUnderCollision() {
        ShipAPI station = ship(engine, "ctb_station2_standard");
        ShipAPI under = module(station, "ctb_station2_under"), combat = module(station, "ctb_station2_combat2");
        // Only the under module starts with collision turned off; the combat module keeps ship
        // collision.
        assertEquals(CollisionClass.NONE, under.getCollisionClass());
        assertEquals(CollisionClass.SHIP, combat.getCollisionClass());
        // The multiplier of 3 lifts the station's turn rate to 30 (checked at the end), but the
        // expected angles still use the base rate of 10, so the rotation ignores this modifier.
        station.getMutableStats().getMaxTurnRate().modifyMult("other", 3f);
        // Sixty frames of 1/60 s make one second, so each per-second rate shows up directly as
        // degrees.
        for (int i = 0; i < 60; i++) engine.advance(1f / 60f);
        // listed: 2 + the parent hull's base turn rate 10; unlisted "_under": 5 + 10
        assertEquals(12f, combat.getStationSlot().getAngle(), 1e-2);
        // The under slot is expected at 90 plus one second at 5 + 10 = 15 degrees per second.
        assertEquals(90f + 15f, under.getStationSlot().getAngle(), 1e-2);
        // The hull spec's own slot stays at 0, so the rotation turns the module's slot and leaves
        // the shared spec alone.
        assertEquals(0f, station.getHullSpec().getWeaponSlotAPI("WS 010").getAngle(), 1e-6);
        assertEquals(30f, station.getMutableStats().getMaxTurnRate().getModifiedValue(), 1e-6);
    }

    @Test
    void anchorRotationWeightCountsLivingCombatSiblings() {
        // Puts a weight module and a combat module into the station1 variant's slots WS 010 and WS
        // 011 before the ship is built.
        ShipAPI station = ship(engine, "ctb_station1_Standard", v -> {
            v.getStationModules().put("WS 010", "ctb_station1_weight_Hull");
            v.getStationModules().put("WS 011", "ctb_station2_combat2_standard");
        });
        ShipAPI weight = module(station, "ctb_station1_weight"), combat = module(station, "ctb_station2_combat2");
        engine.advance(1f);
        // After one second the weight slot is expected at 10 + 20 + 0.25 = 30.25 degrees.
        assertEquals(10f + 20f + 0.25f, weight.getStationSlot().getAngle(), 1e-3);
        // Zero hitpoints is how the test marks the combat sibling as no longer living before the
        // next second runs.
        combat.setHitpoints(0f);
        engine.advance(1f);
        assertEquals(2 * 30f + 0.25f, weight.getStationSlot().getAngle(), 1e-3);
    }

    @Test
    void carrierCruWithoutWingsSwapsSpriteAndDoublesFlux() {
        ShipAPI ship = ship(engine, "ctb_tundrawalker_standard");
        assertEquals("graphics/ships/ctb_tundrawalker_red.png", ship.getSpriteAPI().getFileName());
        assertEquals(80f, ship.getSpriteAPI().getCenterX());
        assertEquals(120f, ship.getSpriteAPI().getCenterY());
        // 16000 is twice the 8000 capacity that the same hull has once a wing is fitted.
        assertEquals(16000f, ship.getMutableStats().getFluxCapacity().getModifiedValue(), 1e-3);
        assertEquals(800f, ship.getMutableStats().getFluxDissipation().getModifiedValue(), 1e-3);
        assertEquals(false, ship.getCustomData().get("CTB_CTBFluxRadiatorLightEffect_KEY"));

        // Fitting a single wing reverts the sprite, halves flux capacity and sets the light-effect
        // flag to true.
        ShipAPI withWings = ship(engine, "ctb_tundrawalker_standard", v -> v.getWings().add("some_wing"));
        assertEquals("graphics/ships/ctb_tundrawalker.png", withWings.getSpriteAPI().getFileName());
        assertEquals(8000f, withWings.getMutableStats().getFluxCapacity().getModifiedValue(), 1e-3);
        assertEquals(true, withWings.getCustomData().get("CTB_CTBFluxRadiatorLightEffect_KEY"));
    }

    @Test
    void enhancedArmorModuleCutsExplosionAndArmorDamageAndReactsToShieldShunt() {
        ShipAPI station = ship(engine, "ctb_station2_standard");
        MutableShipStatsAPI stats = module(station, "ctb_station2_combat2").getMutableStats();
        // The explosion damage and radius multipliers are read from the stats' dynamic values
        // under these string keys.
        assertEquals(0f, stats.getDynamic().getValue("explosion_damage_mult"), 1e-6);
        assertEquals(0.25f, stats.getDynamic().getValue("explosion_radius_mult"), 1e-6);
        assertEquals(0.8f, stats.getArmorDamageTakenMult().getModifiedValue(), 1e-6);
        // The hull damage multiplier is only checked after a frame runs, because the shield-shunt
        // reaction is expected to appear during the frame.
        engine.advance(0.1f);
        assertEquals(1f, stats.getHullDamageTakenMult().getModifiedValue(), 1e-6);

        ShipAPI shunted = ship(engine, "ctb_station2_standard", v -> v.addMod("shield_shunt"));
        MutableShipStatsAPI s2 = module(shunted, "ctb_station2_combat2").getMutableStats();
        engine.advance(0.1f);
        // With shield_shunt, hull damage taken drops from 1 to 0.85 and armor damage taken from
        // 0.8 to 0.65.
        assertEquals(0.85f, s2.getHullDamageTakenMult().getModifiedValue(), 1e-6);
        assertEquals(0.65f, s2.getArmorDamageTakenMult().getModifiedValue(), 1e-6);
    }

    @Test
    void expandedMissileRacksQuintuplesMissileAmmoAndDisplacesMissleracks() {
        ShipAPI ship = ship(engine, "ctb_tundrawalker_standard");
        // The missile slot WS 001 is expected to hold 20 rounds.
        assertEquals(20, weapon(ship, "WS 001").getMaxAmmo());
        assertEquals(1f, ship.getMutableStats().getMissileRoFMult().getModifiedValue(), 1e-6);

        ShipAPI both = ship(engine, "ctb_tundrawalker_standard", v -> v.addMod("missleracks"));
        // The missleracks mod is added to the variant but is gone once the ship is built.
        assertFalse(both.getVariant().hasHullMod("missleracks"));

        ShipAPI smod = ship(engine, "ctb_tundrawalker_standard", v -> v.getSMods().add("CTBExpandedMissileRacks"));
        // Only the s-modded version lowers the missile rate-of-fire multiplier, from 1 to 0.8.
        assertEquals(0.8f, smod.getMutableStats().getMissileRoFMult().getModifiedValue(), 1e-6);
    }

    @Test
    void freeOPBoostTurnsUnusedOrdnanceIntoHandling() {
        ShipAPI ship = ship(engine, "ctb_tundrawalker_standard");
        // With 3 unused OP, speed is multiplied by 1.15 and turn rate and acceleration by 1.3.
        assertEquals(3, ship.getVariant().getUnusedOP(ship.getCaptain().getStats()));
        assertEquals(60f * 1.15f, ship.getMutableStats().getMaxSpeed().getModifiedValue(), 1e-3);
        assertEquals(10f * 1.3f, ship.getMutableStats().getMaxTurnRate().getModifiedValue(), 1e-3);
        assertEquals(30f * 1.3f, ship.getMutableStats().getAcceleration().getModifiedValue(), 1e-3);

        // Removing CTBMslBuff leaves more unused OP, which raises the multipliers to 1.2 for speed
        // and 1.5 for turn rate.
        ShipAPI roomy = ship(engine, "ctb_tundrawalker_standard", v -> v.removeMod("CTBMslBuff"));
        assertEquals(60f * 1.2f, roomy.getMutableStats().getMaxSpeed().getModifiedValue(), 1e-3);
        assertEquals(10f * 1.5f, roomy.getMutableStats().getMaxTurnRate().getModifiedValue(), 1e-3);
    }

    @Test
    void mslBuffSpeedsUpMissileTurning() {
        MutableShipStatsAPI stats = ship(engine, "ctb_tundrawalker_standard").getMutableStats();
        // A base of 100 becomes 200 for missile turn rate and 150 for missile turn acceleration.
        assertEquals(200f, stats.getMissileMaxTurnRateBonus().computeEffective(100f), 1e-3);
        assertEquals(150f, stats.getMissileTurnAccelerationBonus().computeEffective(100f), 1e-3);
    }

    @Test
    void decoWeaponSwitcherPicksTheDecoByTheMainWeapon() {
        // The deco in WS 002 follows the main weapon in WS 001: the default fit gives variant e, a
        // harpoon gives m and a heavy mauler gives b.
        assertEquals("ctb_blade_deco_e", weapon(ship(engine, "ctb_mother_standard"), "WS 002").getId());
        assertEquals("ctb_blade_deco_m", weapon(ship(engine, "ctb_mother_standard", v -> v.addWeapon("WS 001", "harpoon")), "WS 002").getId());
        assertEquals("ctb_blade_deco_b", weapon(ship(engine, "ctb_mother_standard", v -> v.addWeapon("WS 001", "heavymauler")), "WS 002").getId());
        // With WS 001 empty, a deco placed by hand in WS 002 is removed, so the lookup finds
        // nothing.
        assertNull(weapon(ship(engine, "ctb_mother_standard", v -> {
            v.clearSlot("WS 001");
            v.addWeapon("WS 002", "ctb_blade_deco_b");
        }), "WS 002"));
    }

    @Test
    void queenBeeTradesHullForCargoFluxAndBays() {
        ShipAPI ship = ship(engine, "ctb_queenbee_standard");
        MutableShipStatsAPI stats = ship.getMutableStats();
        // The queen bee hull is expected at 7000 hitpoints, with 500 cargo, 12500 flux capacity,
        // 600 dissipation and 6 fighter bays.
        assertEquals(7000f, ship.getMaxHitpoints(), 1e-3);
        assertEquals(500f, stats.getCargoMod().getModifiedValue(), 1e-3);
        assertEquals(12500f, stats.getFluxCapacity().getModifiedValue(), 1e-3);
        assertEquals(600f, stats.getFluxDissipation().getModifiedValue(), 1e-3);
        assertEquals(6f, stats.getNumFighterBays().getModifiedValue(), 1e-3);
    }

    @Test
    void switchModuleSpriteSwapsOnTheKillingHitOnly() {
        ShipAPI station = ship(engine, "ctb_station2_standard");
        ShipAPI combat = module(station, "ctb_station2_combat2");
        // A 3000 high-explosive hit that does not kill the module leaves the normal sprite in
        // place.
        engine.applyDamage(combat, combat.getLocation(), 3000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        assertEquals("graphics/ships/station/ctb_station2/ctb_station_module_firebase.png", combat.getSpriteAPI().getFileName());
        // A 100000-damage hit kills the module, which swaps in the shadowless sprite, moves its
        // center to 60 and removes the module's damage listeners.
        engine.applyDamage(combat, combat.getLocation(), 100000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        assertFalse(combat.isAlive());
        assertEquals("graphics/ships/station/ctb_station2/ctb_station_module_firebase_noshad.png", combat.getSpriteAPI().getFileName());
        assertEquals(60f, combat.getSpriteAPI().getCenterX());
        assertTrue(combat.getListeners(DamageListener.class).isEmpty());
    }
}
