package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import host.HostExample;

import java.util.Map;

import static data.scripts.weapons.WeaponEffectsTest.weapon;
import static org.junit.jupiter.api.Assertions.*;

/** The energy and damage every-frame weapon effects, through combat frames. */
class EveryFrameEnergyEffectsTest extends host.CombatFrames {

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    /** The shooter at the origin facing east, toward its targets, as the host deploys a member of the player's fleet. */
    ShipAPI shooter(String variant) {
        return host.TestHost.ship(engine, variant, v -> {
        });
    }

    /** An enemy ahead of the shooter, east. */
    ShipAPI enemyAhead(float distance) {
        return HostExample.spawn(engine, "ctb_queenbee_standard", 1, new Vector2f(distance, 0f));
    }

    @Test
    void coreGunReloadsTwelveRoundsASecondFromItsStoredEnergyThenAtTheCoresPace() {
        ShipAPI ship = shooter("ctb_bexhed_core");
        WeaponAPI gun = weapon(ship, "ctb_chargesys_gun_small");
        run(0.1f);
        gun.setAmmo(0);
        // 8 a second, half again without a power limit: a round every fifth or sixth frame
        run(0.5f);
        assertTrue(gun.getAmmo() >= 5 && gun.getAmmo() <= 6, "ammo " + gun.getAmmo());
        run(0.5f);
        assertEquals(10, gun.getAmmo());
        // the store of 10 × 70 is spent: the next magazine waits on the core
        gun.setAmmo(0);
        run(1f);
        assertTrue(gun.getAmmo() < 10, "ammo " + gun.getAmmo());
    }

    @Test
    void ionBeamsStoreRefillsFromTheCoreAtItsCostOfOnePointTwoADamagePoint() {
        ShipAPI ship = shooter("ctb_bexhed_core");
        enemyAhead(800f);
        WeaponAPI beam = weapon(ship, "ctb_chargesys_ionbeam");
        for (ShipAPI s : engine.getShips()) for (WeaponAPI w : s.getAllWeapons()) if (w != beam) w.disable(true);
        run(0.5f);
        CTBEnergyCoreScript core = CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
        float level = core.getEnergyLevel();
        run(5f);
        // firing costs 200 DPS × 1.2 a second, against the core's 150: 90 of its 6000 a second
        assertTrue(beam.isFiring());
        assertEquals(level - 5f * 90f / 6000f, core.getEnergyLevel(), 1e-4);
    }

    @Test
    void chargedWeaponOverlayShowsItsChargeAndGoesWithTheShip() {
        ShipAPI ship = shooter("ctb_bexhed_core");
        WeaponAPI gun = weapon(ship, "ctb_chargesys_lageweapon");
        run(0.1f);
        var overlays = CjyToolClass.getRenders().stream()
                .filter(r -> r.getSprite().getFileName().startsWith("graphics/weapons/ctb_chargesys_lageweapon")).toList();
        assertEquals(1, overlays.size());
        var overlay = overlays.get(0);
        // not charging: image 8
        assertEquals("graphics/weapons/ctb_chargesys_lageweapon8.png", overlay.getSprite().getFileName());
        gun.setAmmo(0);
        run(1f / 60f);
        assertEquals("graphics/weapons/ctb_chargesys_lageweapon0.png", overlay.getSprite().getFileName());
        // gone 0.2 s after it was last refreshed
        ship.setHitpoints(0f);
        run(0.3f);
        assertFalse(CjyToolClass.getRenders().contains(overlay));
    }

    @Test
    void erosionCannonChargesOnTheCoresFuelFiresAndItsShotBurstsIntoABallSizedByTheFuelItCarried() {
        // the core refuels from the crystals in the player's cargo
        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_red_crystal", 100f);
        ShipAPI ship = shooter("ctb_bexhed_core");
        ShipAPI target = HostExample.spawn(engine, "ctb_mother_standard", 1, new Vector2f(1000f, 0f));
        for (WeaponAPI w : target.getAllWeapons()) w.disable(true);
        WeaponAPI cannon = weapon(ship, "ctb_chargesys_erosioncannon");
        runUntil(() -> engine.getProjectiles().stream().anyMatch(p -> p.getWeapon() == cannon), 30f);
        runUntil(() -> engine.getProjectiles().stream().anyMatch(p -> p.getCustomData().containsKey("ExpRaidus")), 2f);
        DamagingProjectileAPI ball = engine.getProjectiles().stream().filter(p -> p.getCustomData().containsKey("ExpRaidus")).findFirst().orElseThrow();
        // a 1.5 s charge draws 30 fuel a second: 45 × 2 / 25 = 3, the fourth ball
        assertEquals("ctb_erosion_damage4_proj", ball.getProjectileSpecId());
        assertEquals(3, ball.getCustomData().get("ExpRaidus"));
        assertEquals(100, ball.getOwner());
    }

    @Test
    void coreLightRampsUpOnAShipWithoutACoreAndGoesDarkWithTheShip() {
        ShipAPI ship = shooter("ctb_bexhed_cap");
        WeaponAPI light = weapon(ship, "ctb_core_light");
        run(5f);
        assertEquals(1, light.getAnimation().getFrame());
        assertEquals(127, light.getSprite().getColor().getAlpha(), 1);
        ship.setHitpoints(0f);
        run(0.1f);
        assertEquals(0, light.getAnimation().getFrame());
    }

    @Test
    void capacitorLeavesItsGroupSetsTheRadarSlotAndTurnsItsShotsIntoCharge() {
        ShipAPI ship = shooter("ctb_bexhed_cap");
        WeaponAPI cap = weapon(ship, "ctb_cap_medium");
        run(0.5f);
        assertNull(ship.getWeaponGroupFor(cap));
        assertEquals(ShipAPI.HullSize.CRUISER, ((Map<?, ?>) ship.getCustomData().get("CTB_RadarSizeOverride")).get("WS 005"));
        // forced to fire while flux is low and the store not full; each shot is taken back
        assertTrue(ship.getFluxTracker().getHardFlux() > 0f);
        assertTrue(engine.getProjectiles().stream().noneMatch(p -> p.getWeapon() == cap));
        // 1800 stored at 100 a shot: 18 shots, then it stops
        run(5f);
        float flux = ship.getCurrFlux();
        run(0.5f);
        assertTrue(ship.getCurrFlux() < flux);
    }

    @Test
    void megaBeamSpendsItsWholeMagazineOnAShotThatWindsDownOverItsChargedown() {
        ShipAPI ship = shooter("ctb_bexhed_cap");
        ShipAPI target = HostExample.spawn(engine, "ctb_mother_Empty", 1, new Vector2f(1000f, 0f));
        WeaponAPI beam = weapon(ship, "ctb_megabeam");
        float health = target.getHitpoints() + target.getArmor();
        run(4.9f);
        // ten rounds: x11 on its first frame, then held at 0 ammo the shot fades over 5 s, still hitting
        assertEquals(11, ((Map<?, ?>) ship.getCustomData().get("CTB_MegaBeam_Level")).get(beam));
        // and x11 flux: the beam's own 500 a second and ten times it again fill the ship's flux
        assertEquals(ship.getFluxTracker().getMaxFlux(), ship.getCurrFlux());
        assertTrue(engine.getBeams().stream().anyMatch(b -> b.getWeapon() == beam));
        run(0.2f);
        assertTrue(engine.getBeams().isEmpty());
        // 500 a second times 11, falling from full to nothing over 5 s: about 13750
        assertEquals(13750f, health - target.getHitpoints() - target.getArmor(), 50f);
        // the magazine refills only once the shot is over, a round a second
        assertEquals(0, beam.getAmmo());
        run(3f);
        assertEquals(3, beam.getAmmo(), 1);
    }
}
